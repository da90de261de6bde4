/*
 * Base for object-keyed tables: cells keep the key and its hashCode, and lookups match by identity
 * or equals against currentKey.
 */
package com.seltezo.util.closedhash;

public abstract class ObjectHash<K> extends GenericHash {

	protected static class ObjectHashCell extends GenericHashCell {
		public Object key;

		public ObjectHashCell(Object key) {
			super(key.hashCode());
			this.key = key;
		}
	}

	protected Object currentKey;

	public ObjectHash() {
		super();
	}

	/**
	 * @param loadFactor
	 *            maximum average number of entries per bucket before the
	 *            table grows
	 */
	public ObjectHash(int initialCapacity, double loadFactor) {
		super(initialCapacity, loadFactor);
	}

	@Override
	protected boolean matchesCurrentKey(GenericHashCell cell) {
		ObjectHashCell objCell = (ObjectHashCell) cell;
		// Identity is tried first, so a key found by reference skips equals; the stored key's
		// equals is called, not the probe's.
		return objCell.key == currentKey
				|| objCell.key.equals(currentKey);
	}

	public boolean hasKey(K key) {
		currentKey = key;
		ObjectHashCell entry = (ObjectHashCell) findCell(key.hashCode());
		return entry != null;
	}

	public void remove(K key) {
		this.currentKey = key;
		// Removing an absent key does nothing.
		auxRemove(key.hashCode());
	}

}
