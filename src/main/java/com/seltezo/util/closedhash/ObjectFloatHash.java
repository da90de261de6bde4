/*
 * Map from object keys to float values, built on ObjectHash; the key's hashCode is the raw hash
 * and equality decides matches, and Iter reads keys and values cell by cell.
 */
package com.seltezo.util.closedhash;

public class ObjectFloatHash<K> extends ObjectHash<K> {

	private static class ObjectFloatHashCell extends ObjectHashCell {
		private float value;

		public ObjectFloatHashCell(Object key, float value) {
			super(key);
			this.value = value;
		}
	}

	public ObjectFloatHash() {
		super();
	}

	/**
	 * @param loadFactor
	 *            maximum average number of entries per bucket before the
	 *            table grows
	 */
	public ObjectFloatHash(int initialCapacity, double loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * A null key throws NullPointerException from hashCode; a missing key returns defaultValue.
	 */
	public float get(K key, float defaultValue) {
		this.currentKey = key;
		ObjectFloatHashCell entry = (ObjectFloatHashCell) findCell(key
				.hashCode());
		return entry == null ? defaultValue : entry.value;
	}

	/**
	 * The key's hashCode is read here and again in the cell constructor, and stored; it must not
	 * change while the key is in the table or findCell will search the wrong bucket.
	 */
	public void put(K key, float value) {
		this.currentKey = key;
		ObjectFloatHashCell entry = (ObjectFloatHashCell) findCell(key.hashCode());
		if (entry != null) // found existing entry
			entry.value = value;
		else
			auxPut(new ObjectFloatHashCell(key, value));
	}

	@Override
	public Iter getIterator() {
		return new Iter();
	}

	public class Iter extends GenericHash.Iter {
		@SuppressWarnings("unchecked")
		public K getKey() {
			return (K) ((ObjectHashCell) this.getCell()).key;
		}

		public float getValue() {
			return ((ObjectFloatHashCell) this.getCell()).value;
		}

		@Override
		protected void appendString(StringBuilder buff) {
			buff.append(getKey()).append("=>").append(getValue());
		}
	}

}
