/*
 * Interns strings so equal values come back as one instance that can be compared with ==. Entries
 * live in a chained hash table of weak-reference cells; when an interned string is collected, the
 * reference cleanup thread calls the cell's cleanup, which unlinks it under the table's lock.
 * Lookup, insertion, rehashing and cleanup all derive a bucket the same way, passing the cell's
 * stored raw hashCode through ClosedHashUtil.rehash1 and masking with modMask.
 */
package com.seltezo.util;

import com.seltezo.util.closedhash.ClosedHashUtil;

/**
 * Intern strings.  Satisfy ==.
 * 
 */

public class StringTable {
    /**
     * Always capacity minus one; capacities stay powers of two, so masking picks a bucket.
     */
    int modMask;

    int elementCount;

    /**
     * Element count above which the table doubles; kept at loadFactor times capacity, so chains
     * average up to 1.5 cells.
     */
    int rehashCountThreshold;

    double loadFactor;

    private HashCell[] cells;

    private final boolean ensureHashQuality = true;

    private static final StringTable DEFAULT_TABLE = new StringTable();
    static public StringTable getDefault () { return DEFAULT_TABLE; }

    public StringTable () {
        loadFactor = 1.5;
        // With a load factor of 1.5 this targets 682 cells and rounds up to the power of two 1024,
        // giving a threshold of 1536 entries.
        int iCap = (int) (1024/loadFactor);
        int initialCap = 4;
        while( initialCap < iCap ) initialCap *= 2;

        rehashCountThreshold = (int) (loadFactor * initialCap);
        init(initialCap);
    }

    private void init (int initialCapacity) {
        cells = new HashCell[initialCapacity];
        modMask = initialCapacity - 1;
    }

    private void rehash (int newCapacity) {
        HashCell[] oldCells = cells;
        cells = new HashCell[newCapacity];
        modMask = newCapacity - 1;

        for( int i = 0; i < oldCells.length; i++ ) {
            HashCell cell = oldCells[i];

            while( cell != null ) {
                // Saved first because relinking the cell at its new bucket head overwrites chain.
                HashCell rehashedChain = cell.chain;
                int rehash1 = ClosedHashUtil.rehash1(cell.hash);
                int index = rehash1 & modMask;
                cell.chain = cells[index];
                cells[index] = cell;
                cell = rehashedChain;
            }
        }
    }

    private void incrementSize (int direction) {
        elementCount += direction;

        if( elementCount > rehashCountThreshold ) {
            int newCapacity = cells.length * 2;
            rehashCountThreshold = (int) (loadFactor * newCapacity);
            rehash(newCapacity);
        }
    }

    protected HashCell findCell (String key, int hash) {
        int oldHash = hash;
        hash = ClosedHashUtil.rehash1(hash);
        int index = hash & modMask;
        HashCell j = cells[index];

        while( j != null ) {
            // Compares the raw hash before equals, and skips cells whose string was already
            // collected but not yet cleaned up.
            if( j.hash == oldHash ) {
                String old = j.get();
                if( old != null ) {
                    if( old.equals(key) ) {

                        return j;
                    }
                }
            }

            j = j.chain;
        }

        return null;
    }

    // aux. put (no check, increment size);
    protected void auxPut (HashCell twofer) {
        incrementSize(1);
        int hash = ClosedHashUtil.rehash1(twofer.hash);
        hash = hash & modMask;
        twofer.chain = cells[hash];
        cells[hash] = twofer;
    }

    public int size () {
        return elementCount;
    }

    public synchronized String intern(String key, boolean force) {
        // Return the live interned copy if there is one; otherwise store
        // a weak reference to the new (optionally copied) string.
        int hash = key.hashCode();

        HashCell j = findCell(key, hash);

        // A cell whose string has been collected is ignored, and a fresh cell is added alongside
        // it until cleanup unlinks the old one.
        if( j != null ) {
            String alias = j.get();
            if( alias != null ) {
                return alias;
            }
        }

        // With force the stored copy is a new String, so the instance returned differs from the
        // argument.
        String result = force ? new String(key) : key;
        auxPut(new HashCell(result, hash));
        return result;
    }

    public String intern(String key) {
        return intern(key, true);
    }

    protected class HashCell extends ReferenceManager.WeakReference<String> {
        public String key;

        private final int hash;

        private HashCell chain;

        public HashCell (String key, int hash) {
            super(key);
            this.hash = hash;
            chain = null;
        }

        public void cleanup () {
            // Runs on the cleanup thread, so it takes the same lock as intern to keep the chains
            // consistent.
            synchronized( StringTable.this ) {
                int oldHash = this.hash;
                int hash = ClosedHashUtil.rehash1(this.hash);
                hash = hash & modMask;
                HashCell table = cells[hash];

                if( table == null ) {
                    throw new IllegalStateException();
                }

                // Special case: this cell is the head of its bucket.
                if( table == this ) {
                    cells[hash] = table.chain;
                } else {
                    while( true ) {
                        // If the chain is null, something bad has happened.
                        HashCell c = table.chain;

                        if( c == null ) {
                            throw new IllegalStateException();
                        }

                        // Patch it up.
                        if( c == this ) {
                            table.chain = c.chain;
                            break;
                        }

                        table = c;
                    }
                }
                incrementSize(-1);
            }
        }
    }
}
