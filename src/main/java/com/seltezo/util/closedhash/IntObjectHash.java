/*
 * Map from int keys to object values on top of IntHash; lookups, updates and iteration mirror the
 * int-valued map, with the value typed by V.
 */
package com.seltezo.util.closedhash;

public class IntObjectHash<V> extends IntHash {

	private static class IntObjectHashCell<V> extends IntHashCell {
		V value;

		public IntObjectHashCell(int key, V value) {
			super(key);
			this.value = value;
		}
	}

	public IntObjectHash() {
		super();
	}

	/**
	 * @param loadFactor
	 *            maximum average number of entries per bucket before the
	 *            table grows
	 */
	public IntObjectHash(int initialCapacity, double loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Passes null as the default, so a key mapped to null and an absent key both return null.
	 */
	public V get(int key) {
		return get(key, null);
	}

	@SuppressWarnings("unchecked")
	public V get(int key, V defaultValue) {
		// currentKey is set first because findCell compares cells against it.
		this.currentKey = key;
		IntObjectHashCell<V> entry = (IntObjectHashCell<V>) findCell(key);
		return entry == null ? defaultValue : entry.value;
	}

	/**
	 * Null values are stored like any other; an existing key is overwritten without changing the
	 * size.
	 */
	public void put(int key, V value) {
		this.currentKey = key;
		@SuppressWarnings("unchecked")
		IntObjectHashCell<V> entry = (IntObjectHashCell<V>) findCell(key);
		if (entry != null) // found existing entry
			entry.value = value;
		else
			auxPut(new IntObjectHashCell<V>(key, value));
	}

	@Override
	public void remove(int key) {
		currentKey = key;
		auxRemove(key);
	}

	@Override
	public Iter getIterator() {
		return new Iter();
	}

	public class Iter extends GenericHash.Iter {
		public int getKey() {
			return ((IntHashCell) getCell()).key;
		}

		@SuppressWarnings("unchecked")
		public V getValue() {
			// The cast holds because put is the only creator of cells here, always with a V value.
			return ((IntObjectHashCell<V>) this.getCell()).value;
		}

		@Override
		protected void appendString(StringBuilder buff) {
			buff.append(getKey()).append("=>").append(getValue());
		}
	}

}
