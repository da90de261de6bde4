/*
 * Map from object keys to int values, built on ObjectHash; get, put and Iter follow the same
 * pattern as the float-valued map.
 */
package com.seltezo.util.closedhash;

public class ObjectIntHash<K> extends ObjectHash<K> {

	private static class ObjectIntHashCell extends ObjectHashCell {
		private int value;

		public ObjectIntHashCell(Object key, int value) {
			super(key);
			this.value = value;
		}
	}

	public ObjectIntHash() {
		super();
	}

	/**
	 * @param loadFactor
	 *            maximum average number of entries per bucket before the
	 *            table grows
	 */
	public ObjectIntHash(int initialCapacity, double loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Missing keys give defaultValue, so when absence matters pick a default that cannot be a real
	 * value.
	 */
	public int get(K key, int defaultValue) {
		this.currentKey = key;
		ObjectIntHashCell entry = (ObjectIntHashCell) findCell(key.hashCode());
		return entry == null ? defaultValue : entry.value;
	}

	/**
	 * findCell runs before auxPut so an equal key updates the existing cell; a new key adds a cell
	 * and may double the bucket array.
	 */
	public void put(K key, int value) {
		this.currentKey = key;
		ObjectIntHashCell entry = (ObjectIntHashCell) findCell(key.hashCode());
		if (entry != null) // found existing entry
			entry.value = value;
		else
			auxPut(new ObjectIntHashCell(key, value));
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

		public int getValue() {
			return ((ObjectIntHashCell) this.getCell()).value;
		}

		@Override
		protected void appendString(StringBuilder buff) {
			buff.append(getKey()).append("=>").append(getValue());
		}
	}

}
