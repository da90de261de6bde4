/*
 * Map from int keys to int values built on IntHash; values live in the cells, and Iter exposes
 * each cell's key and value.
 */
package com.seltezo.util.closedhash;

public class IntIntHash extends IntHash {

	private static class IntIntHashCell extends IntHashCell {
		int value;

		public IntIntHashCell(int key, int value) {
			super(key);
			this.value = value;
		}
	}

	public IntIntHash() {
		super();
	}

	/**
	 * @param loadFactor
	 *            maximum average number of entries per bucket before the
	 *            table grows
	 */
	public IntIntHash(int initialCapacity, double loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Missing keys yield defaultValue, so a stored value equal to it looks the same as an absent
	 * key.
	 */
	public int get(int key, int defaultValue) {
		this.currentKey = key;
		IntIntHashCell entry = (IntIntHashCell) findCell(key);
		return entry == null ? defaultValue : entry.value;
	}

	/**
	 * One lookup serves both cases: an existing cell is updated in place with the size unchanged;
	 * otherwise a new cell is linked, which may grow the table.
	 */
	public void put(int key, int value) {
		currentKey = key;
		IntIntHashCell entry = (IntIntHashCell) findCell(key);
		if (entry != null) // found existing entry
			entry.value = value;
		else
			auxPut(new IntIntHashCell(key, value));
	}

	@Override
	public Iter getIterator() {
		return new Iter();
	}

	public class Iter extends GenericHash.Iter {
		public int getKey() {
			return ((IntIntHashCell) this.getCell()).key;
		}

		public int getValue() {
			return ((IntIntHashCell) this.getCell()).value;
		}

		@Override
		protected void appendString(StringBuilder buff) {
			buff.append(getKey()).append("=>").append(getValue());
		}
	}

}
