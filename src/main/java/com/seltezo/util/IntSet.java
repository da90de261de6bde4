package com.seltezo.util;

public class IntSet {
	double loadFactor;

	int rehashCountThreshold;

	int elementCount;

	/**
	 * ( modMask + 1 ) == total number of buckets. 1 bits indicate the LSBs used
	 * for the mod. The number of LSBs set to 1 is the hash size in bits.
	 */
	int modMask;

	private IntHashCell[] cells;

	/**
	 * Create table based on default max number of elements and load factor.
	 */
	public IntSet() {
		this(8, 1.5);
	}

	/**
	 * Create table taking in max number of elements and load factor.
	 * 
	 * @param maxElements
	 *            Value determines length of array of IntHashCells.
	 * @param loadFactor
	 *            Determines when to rehash.
	 */
	public IntSet(int maxElements, double loadFactor) {
		super();
		this.loadFactor = loadFactor;

		// Buckets needed so that maxElements stays within loadFactor entries per bucket.
		// loadFactor may exceed 1 because buckets chain. With the defaults, 8 / 1.5 gives 5, so 8
		// buckets and a rehash threshold of (int)(1.5 * 8) = 12.
		int reqTableSize = (int) ((maxElements / loadFactor));

		// The table length is always a power of two, at least 4, so that key & modMask yields a
		// valid bucket index.
		int startingSize = 4;
		while (startingSize < reqTableSize)
			startingSize = startingSize * 2;

		this.rehashCountThreshold = (int) (loadFactor * startingSize);

		init(startingSize);
	}

	private void init(int startingSize) {
		cells = new IntHashCell[startingSize];
		this.modMask = startingSize - 1;
	}

	public void add(int id) {
		if (findCell(id) != null)
			return;

		auxPut(new IntHashCell(id));
	}

	public boolean contains(int id) {
		return hasKey(id);
	}

	public Iter getIterator() {
		return new Iter();
	}

	public class Iter {
		private int nextIndex = -1;

		private IntHashCell currCell = NULL_CELL;

		public int getKey() {
			return getCell().key;
		}

		protected void appendString(StringBuilder sb) {
			sb.append(getKey());
		}

		/**
		 * Starts from NULL_CELL, whose chain is null, so the first call moves to bucket 0. Call
		 * advance before getKey. It returns false once every bucket has been passed.
		 */
		public boolean advance() {
			currCell = currCell.chain;

			while (currCell == null) {
				nextIndex++;
				if (nextIndex < cells.length)
					currCell = cells[nextIndex];
				else
					return false;
			}

			return true;
		}

		protected IntHashCell getCell() {
			return currCell;
		}
	}

	/**
	 * Test if something is already mapped to id in the table
	 * 
	 * @param id the key to look for
	 * @return true if there is something mapped to this id
	 */
	public boolean hasKey(int id) {
		return findCell(id) != null;
	}

	public void remove(int id) {
		auxRemove(id);
	}

	public int size() {
		return elementCount;
	}

	public String toString() {
		StringBuilder buff = new StringBuilder("{");

		Iter iter = getIterator();
		while (iter.advance()) {
			if (buff.length() > 1)
				buff.append(", ");
			iter.appendString(buff);
		}

		buff.append("}");
		return buff.toString();
	}

	private void rehash(int newTableSize) {

		IntHashCell[] newTable;
		IntHashCell oldTable[];

		oldTable = cells;

		/* Allocate new table. */
		newTable = new IntHashCell[newTableSize];

		this.cells = newTable;

		/* Mask for the new table size. */
		this.modMask = newTableSize - 1;

		/* Move objects from old to new table. */
		for (int i = 0; i < oldTable.length; i++) {
			IntHashCell nextElem;
			for (IntHashCell elem = oldTable[i]; elem != null; elem = nextElem) {
				nextElem = elem.chain;

				// Reindexed with the new mask. Negative keys work because & keeps only the low
				// bits. Order within a chain is reversed.
				int index = elem.key & modMask;

				elem.chain = newTable[index];
				newTable[index] = elem;
			}
		}
	}

	private void incrementSize(int numAdded) {
		elementCount += numAdded;
		// Only growth is possible. Removals lower the count but never shrink the table.
		if (elementCount > rehashCountThreshold) {
			int newTableSize = cells.length * 2;

			this.rehashCountThreshold = (int) (loadFactor * newTableSize);

			rehash(newTableSize);
		}
	}

	protected void auxPut(IntHashCell cell) {
		// Must run before the index is computed, since a rehash here changes modMask and cells.
		// auxPut does not check for duplicates; add does.
		incrementSize(1);

		int index = cell.key & modMask;

		cell.chain = cells[index];
		cells[index] = cell;
	}

	protected boolean auxRemove(int id) {
		int pos = id & modMask;

		IntHashCell prevCell = cells[pos];

		if (prevCell == null) {
			return false;
		} else if (prevCell.key == id) {
			cells[pos] = prevCell.chain;
		} else {
			IntHashCell currCell;

			while ((currCell = prevCell.chain) != null && currCell.key != id)
				prevCell = currCell;

			if (currCell == null)
				return false;

			prevCell.chain = currCell.chain;
		}

		incrementSize(-1);

		return true;
	}

	/**
	 * Table size and rehash threshold are kept.
	 */
	public void clear() {
		for (int i = 0; i < cells.length; i++)
			cells[i] = null;
		elementCount = 0;
	}

	protected static class IntHashCell {
		/* Key associated with the data. */
		protected int key;

		private IntHashCell chain = null;

		public IntHashCell(int key) {
			this.key = key;
		}
	}

	protected IntHashCell findCell(int id) {
		int pos = id & modMask;

		IntHashCell ret = cells[pos];
		while (ret != null) {
			if (ret.key == id)
				return ret;

			ret = ret.chain;
		}

		return null;
	}

	/**
	 * Shared sentinel that is never put into a bucket, so its chain stays null.
	 */
	private static final IntHashCell NULL_CELL = new IntHashCell(0);
}
