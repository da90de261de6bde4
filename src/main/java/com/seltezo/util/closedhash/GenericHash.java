/*
 * Chained hash table core shared by the typed maps and sets: buckets are a power-of-two array of
 * singly linked cells, and a bucket index is the raw hash, optionally mixed by rehash1, masked
 * with modMask. Subclasses store the key being sought in their own currentKey field, then call
 * findCell, auxPut or auxRemove, which compare cells against it through matchesCurrentKey, so that
 * field must be set first on every call. Inserts past rehashCountThreshold double the array. Iter
 * walks buckets in index order and each chain front to back.
 */
package com.seltezo.util.closedhash;

public abstract class GenericHash {

	protected static abstract class GenericHashCell {
		/**
		 * Raw hash from the subclass, kept unmixed; compared before the costlier key check and
		 * remixed on every rehash.
		 */
		private final int hash;
		/**
		 * Next cell in the same bucket, null at the end of the chain.
		 */
		private GenericHashCell chain;

		public GenericHashCell(int hash) {
			this.hash = hash;
			this.chain = null;
		}
	}

	/**
	 * Bucket heads; the length is always a power of two, so hash & modMask is a valid index.
	 */
	private GenericHashCell[] cells;
	int elementCount;
	int modMask;
	/**
	 * Element count above which incrementSize doubles the table.
	 */
	int rehashCountThreshold;
	double loadFactor;
	/**
	 * Changing this while entries exist leaves them in buckets computed the other way, so findCell
	 * can miss them; set it on an empty table.
	 */
	private boolean ensureHashQuality = true;
	/**
	 * When true, findCell moves each found cell to the head of its bucket.
	 */
	private boolean exploitLocality = false;

	public boolean getEnsureHashQuality() {
		return ensureHashQuality;
	}

	public void setEnsureHashQuality(boolean ensureHashQuality) {
		this.ensureHashQuality = ensureHashQuality;
	}

	public boolean getExploitLocality() {
		return exploitLocality;
	}

	public void setExploitLocality(boolean exploitLocality) {
		this.exploitLocality = exploitLocality;
	}

	public GenericHash() {
		this(8, 1.5);
	}

	/**
	 * @param loadFactor
	 *            maximum average number of entries per bucket before the
	 *            table grows
	 */
	public GenericHash(int initialCapacity, double loadFactor) {
		this.loadFactor = loadFactor;
		// With the defaults 8 and 1.5: capacity becomes (int)(8/1.5)=5, m doubles from 4 to 8, and
		// the threshold is (int)(1.5*8)=12, so the 13th insert triggers growth.
		initialCapacity = (int) (initialCapacity / loadFactor);
		int m = 4;
		while (m < initialCapacity)
			m = m << 1;
		this.rehashCountThreshold = (int) (loadFactor * m);
		init(m);
	}

	private void init(int initialCapacity) {
		this.cells = new GenericHashCell[initialCapacity];
		this.modMask = (initialCapacity - 1);
	}

	/**
	 * Reuses the existing cells, pushing each onto the front of its new bucket, so chain order can
	 * change.
	 */
	private void rehash(int newCapacity) {
		GenericHashCell[] oldCells = this.cells;
		this.cells = new GenericHashCell[newCapacity];
		this.modMask = (newCapacity - 1);
		for (int i = 0, imax = oldCells.length; i < imax; i++) {
			GenericHashCell entry = oldCells[i];
			GenericHashCell next;
			while (entry != null) {
				next = entry.chain;
				int h = entry.hash;
				if (this.ensureHashQuality)
					h = ClosedHashUtil.rehash1(h);
				int m = h & this.modMask;
				entry.chain = this.cells[m];
				this.cells[m] = entry;
				entry = next;
			}
		}
	}

	protected abstract boolean matchesCurrentKey(GenericHashCell cell);

	public abstract Iter getIterator();

	/**
	 * Grows only; a negative delta never shrinks the table. With 8 buckets and threshold 12, the
	 * 13th element gives 16 buckets and threshold 24.
	 */
	private void incrementSize(int delta) {
		this.elementCount += delta;
		if (this.elementCount > this.rehashCountThreshold) {
			int num = this.cells.length * 2;
			this.rehashCountThreshold = (int) (loadFactor * num);
			rehash(num);
		}
	}

	protected GenericHashCell findCell(int hash) {
		int h = hash;
		if (ensureHashQuality)
			h = ClosedHashUtil.rehash1(h);
		int m = h & this.modMask;
		if (!this.exploitLocality) {
			GenericHashCell cell = cells[m];
			while (cell != null) {
				// Equal raw hashes are checked first, so matchesCurrentKey runs only on likely
				// matches.
				if (cell.hash == hash && matchesCurrentKey(cell))
					return cell;
				cell = cell.chain;
			}
		} else {
			// The head needs no move, so it is tested apart from the rest of the chain.
			GenericHashCell cellPrev = cells[m];
			if (cellPrev == null)
				return null;
			else if (cellPrev.hash == hash && matchesCurrentKey(cellPrev))
				return cellPrev;
			GenericHashCell cell = cellPrev.chain;
			while (cell != null) {
				if (cell.hash == hash && matchesCurrentKey(cell)) {
					// move to front of chain
					cellPrev.chain = cell.chain;
					cell.chain = this.cells[m];
					this.cells[m] = cell;
					return cell;
				}
				cellPrev = cell;
				cell = cellPrev.chain;
			}
		}
		return null;
	}

	protected void auxPut(GenericHashCell cell) {
		// Growth happens before the index is taken so it uses the new modMask; the other way round
		// the cell would land in a bucket lookups never search.
		incrementSize(1);
		int h = cell.hash;
		if (ensureHashQuality)
			h = ClosedHashUtil.rehash1(h);
		int m = h & this.modMask;
		// New cells go to the chain front; put and add in the subclasses look the key up first, so
		// an existing key is not added twice.
		cell.chain = this.cells[m];
		this.cells[m] = cell;
	}

	/**
	 * Removes the cell matching the current key.
	 * 
	 * @return False if no such cell exists.
	 */
	protected boolean auxRemove(int hash) {
		int h = hash;
		if (this.ensureHashQuality)
			h = ClosedHashUtil.rehash1(hash);
		int m = h & this.modMask;
		GenericHashCell cell = cells[m];
		if (cell == null)
			return false;
		else if (cell.hash == hash && matchesCurrentKey(cell)) {
			this.cells[m] = cell.chain;
		} else {
			GenericHashCell cellPrev = cells[m];
			cell = cellPrev.chain;
			while (cell != null) {
				if (cell.hash == hash && matchesCurrentKey(cell)) {
					// jump over this cell in the chain
					cellPrev.chain = cell.chain;
					break;
				}
				cellPrev = cell;
				cell = cellPrev.chain;
			}
			if (cell == null)
				return false;
		}
		// Size drops only when a cell was actually unlinked.
		incrementSize(-1);
		return true;
	}

	/**
	 * Capacity and threshold stay at their grown sizes.
	 */
	public void clear() {
		for (int i = 0, max = this.cells.length; i < max; i++)
			this.cells[i] = null;
		this.elementCount = 0;
	}

	public int size() {
		return this.elementCount;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder().append("{");
		Iter iter = getIterator();
		while (iter.advance()) {
			// A length above 1 means an entry already follows the opening brace, so a separator is
			// needed.
			if (buff.length() > 1)
				buff.append(", ");
			iter.appendString(buff);
		}
		buff.append("}");
		return buff.toString();
	}

	/**
	 * Sentinel with a null chain: the first advance() reads that null and starts scanning at
	 * bucket 0.
	 */
	private static final GenericHashCell NULL_CELL = new GenericHashCell(0) {
	};

	protected abstract class Iter {

		// default is before first
		private int nextIndex = -1;
		private GenericHashCell currCell = NULL_CELL;

		/**
		 * Moves to the next item in the search. If you are on the last item,
		 * then move off the edge of the array to nulls and return false.
		 * 
		 * @return True if there is a next item to look at, otherwise false.
		 */
		public boolean advance() {
			// Follows the current chain, then scans forward past empty buckets; cells is read
			// live, so growth, or moves made by lookups with exploitLocality on, during a walk can
			// skip or repeat cells.
			this.currCell = this.currCell.chain;
			while (this.currCell == null) {
				this.nextIndex++;
				if (this.nextIndex >= cells.length)
					return false;
				this.currCell = cells[this.nextIndex];
			}
			return true;
		}

		protected GenericHashCell getCell() {
			return this.currCell;
		}

		protected abstract void appendString(StringBuilder buff);
	}
}
