package com.seltezo.util.closedhash;

public class IntSet extends IntHash {

	public IntSet() {
		super();
	}

	/**
	 * @param loadFactor
	 *            maximum average number of entries per bucket before the
	 *            table grows
	 */
	public IntSet(int initialCapacity, double loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Adding a key that is already present leaves the set and its size unchanged.
	 */
	public void add(int key) {
		currentKey = key;
		IntHashCell entry = (IntHashCell) findCell(key);
		if (entry != null) // found existing entry
			return;
		auxPut(new IntHashCell(key));
	}

	public boolean contains(int key) {
		return hasKey(key);
	}

	@Override
	public Iter getIterator() {
		return new Iter();
	}

	/**
	 * getKey is valid only after advance() has returned true.
	 */
	public class Iter extends GenericHash.Iter {
		public int getKey() {
			return ((IntHashCell) this.getCell()).key;
		}

		@Override
		protected void appendString(StringBuilder buff) {
			buff.append(getKey());
		}
	}

}
