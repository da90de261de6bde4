/*
 * Int-keyed base: the key itself is the cell's raw hash, and a match is plain int equality with
 * currentKey.
 */
package com.seltezo.util.closedhash;

abstract class IntHash extends GenericHash {

	protected static class IntHashCell extends GenericHashCell {
		protected int key;

		public IntHashCell(int key) {
			super(key);
			this.key = key;
		}
	}

	protected int currentKey;

	public IntHash() {
		super();
	}

	/**
	 * @param loadFactor
	 *            maximum average number of entries per bucket before the
	 *            table grows
	 */
	public IntHash(int initialCapacity, double loadFactor) {
		super(initialCapacity, loadFactor);
	}

	@Override
	protected boolean matchesCurrentKey(GenericHashCell cell) {
		IntHashCell intCell = (IntHashCell) cell;
		return intCell.key == currentKey;
	}

	/**
	 * currentKey must be set before findCell, which calls matchesCurrentKey against it.
	 */
	public boolean hasKey(int key) {
		currentKey = key;
		IntHashCell entry = (IntHashCell) findCell(key);
		return entry != null;
	}

	public void remove(int key) {
		currentKey = key;
		// Whether a cell was removed is discarded; a missing key is a no-op.
		auxRemove(key);
	}

}
