/*
 * Open-addressing hash tables that use double hashing, keyed by objects or ints, and holding int
 * values, object values or no values. GenericDoubleHash owns the probe path, the capacity and the
 * grow-or-clean rehash, and calls into subclasses through init, rehash and three cell tests.
 * ObjectHash and IntHash supply the key arrays and tombstones, and the leaf classes add value
 * arrays that run parallel to the keys. Every public lookup first stores its key in currentKey,
 * because the probe loops compare cells against that field, so calls on one table must not
 * overlap. Two main methods exercise removal and compare speed and memory against HashMap.
 */
package com.seltezo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Collection of util classes using open-addressing.
 */
public class OpenHashUtil {

	static int[] rehashLookup = new int[128];

	/**
	 * Marks an empty cell in int key arrays. A real key with this value can't live in a cell, so
	 * the int tables record it in nullKeyPresent instead.
	 */
	public static final int INT_NULL_KEY = Integer.MIN_VALUE;
	/**
	 * Marks a removed cell (tombstone) in int key arrays. A real key with this value is likewise
	 * kept in the delKeyPresent flag.
	 */
	public static final int INT_DEL_KEY = Integer.MIN_VALUE + 1;

	/**
	 * Tombstone for object key arrays, recognized by identity; empty object cells are plain null.
	 */
	private static final Object OBJ_DEL_KEY = new Object();

	static {
		// The fixed seed 0 makes every run fill rehashLookup with the same 128 values.
		Random random = new Random(0);
		for (int i = 0; i < rehashLookup.length; i++) {
			rehashLookup[i] = random.nextInt();
		}
	}

	/** Rotates x left by a */

	public static int rot(int x, int a) {
		// The unsigned shift brings the high bits back in at the bottom. For a of 0, Java masks
		// the shift count 32 to 0, so the result is x itself.
		return (x << a) | (x >>> (32 - a));
	}

	/** Primary Hash */

	public static int rehash1(int p0) {
		// Start-index mixer: the chain of xor, subtract and rotate steps lets every bit of p0
		// influence the result, so masking with modMask does not depend on the low key bits alone.
		int a, b, c;
		a = b = c = Integer.MIN_VALUE;
		a += p0;
		c ^= b;
		c -= rot(b, 14);
		a ^= c;
		a -= rot(c, 11);
		b ^= a;
		b -= rot(a, 25);
		c ^= b;
		c -= rot(b, 16);
		a ^= c;
		a -= rot(c, 4);
		b ^= a;
		b -= rot(a, 14);
		c ^= b;
		c -= rot(b, 24);
		return c;
	}

	/** Secondary Hash */

	public static int rehash2(int p0) {
		int a, b, c;
		// Runs the same steps as rehash1 from a different starting constant, so the probe step is
		// a second function of the key. Two keys that share a start cell usually get different
		// steps, and their probe paths then separate.
		a = b = c = 0x6df78000;
		a += p0;
		c ^= b;
		c -= rot(b, 14);
		a ^= c;
		a -= rot(c, 11);
		b ^= a;
		b -= rot(a, 25);
		c ^= b;
		c -= rot(b, 16);
		a ^= c;
		a -= rot(c, 4);
		b ^= a;
		b -= rot(a, 14);
		c ^= b;
		c -= rot(b, 24);
		return c;
	}

	public static void main(String[] args) {
		try {
			for (int i = 0; i < 10; i++) {
				System.out.printf("hash %d: %d, %d%n", i, rehash1(i), rehash2(i));
			}

			// keys 0..255 get removed again while the others are inserted
			ObjectIntHash<Integer> hash = new ObjectIntHash<Integer>(8, 0.8);
			// Trace: step i adds key i and removes key i/2. Each key k up to 255 is removed at
			// step 2k or 2k+1, never before it was added at step k. After 511 steps, keys 0..255
			// are gone and the 255 keys 256..510 remain. Starting from 16 cells, this forces
			// repeated grow and same-size rehashes while tombstones are present.
			for (int i = 0; i < 511; i++) {
				hash.put(i, i);
				hash.remove(i / 2);
			}
			for (int i = 0; i < 511; i++) {
				int value = hash.get(i, -1);
				// A removed key is told apart from a present one only by the default -1, which
				// works here because every stored value is non-negative.
				if (i >= 256 && value != i) throw new IllegalStateException();
				if (i < 256 && value != -1) throw new IllegalStateException();
				System.out.printf("retrieve: %d => %d%n", i, value);
			}
			// Should print 255, and the iterator loop below should count the same number.
			System.out.printf("Size = %d%n", hash.size());

			ObjectIntHash<Integer>.Iter it = hash.getIterator();
			int count = 0;
			while (it.advance()) {
				count++;
				System.out.printf("retrieve: %d => %d%n", it.getKey(), it.getValue());
			}
			System.out.printf("Count = %d%n", count);
			hash.get(510, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Benchmark. It reads lines of key;number from the file named by args[0], stores every second
	 * key, then looks up the second half of the key list for the given number of rounds (default
	 * 100). It does this first in a HashMap and then in an ObjectObjectHash, reporting time and
	 * memory for each.
	 */
	public static class TestPerformance {

		public static void main(String[] args) {
			try {
				File dictFile = new File(args[0]);
				int rounds = args.length > 1 ? Integer.parseInt(args[1]) : 100;

				List<String> keys = new ArrayList<String>();
				List<Integer> vals = new ArrayList<Integer>();

				try (BufferedReader in = new BufferedReader(new FileReader(dictFile))) {
					String line;
					while ((line = in.readLine()) != null) {
						// Each line needs a ';' followed by a float. A line without one makes
						// parts[1] throw, which ends the run through the catch below.
						String[] parts = line.split(";");
						keys.add(parts[0]);
						float value = Float.parseFloat(parts[1]);
						vals.add(new Integer(Math.round(value)));
					}
				}

				// Collecting before each memory reading reduces the chance that leftover garbage
				// is counted.
				System.gc();
				System.gc();
				long freeMemoryBefore = SystemUtil.memoryUsed();
				long now = System.currentTimeMillis();

				HashMap<String, Integer> map = new HashMap<String, Integer>(keys.size()/2+1);
				for (int i = 0, size = keys.size(); i < size; i+=2) {
					map.put(keys.get(i), vals.get(i));
				}
				for (int j = 0; j < rounds; j++) {
					// This half of the list holds even indices, which were stored above, and odd
					// ones, which were not, so about half of these lookups hit.
					for (int i = keys.size()/2, size = keys.size(); i < size; i++) {
						map.get(keys.get(i));
					}
				}

				long standardTime = System.currentTimeMillis() - now;
				System.gc();
				System.gc();
				long freeMemoryAfter = SystemUtil.memoryUsed();
				long standardAmount = freeMemoryAfter - freeMemoryBefore;

				now = System.currentTimeMillis();
				// Sized for the stored half at load factor 0.5. For example, 1000 keys give 501
				// expected, a minimum of 1002 cells, so 1024 cells with a threshold of 512.
				ObjectObjectHash<String, Integer> hash = new ObjectObjectHash<String, Integer>(keys.size()/2+1, 0.5);
				for (int i = 0, size = keys.size(); i < size; i+=2) {
					hash.put(keys.get(i), vals.get(i));
				}
				for (int j = 0; j < rounds; j++) {
					for (int i = keys.size()/2, size = keys.size(); i < size; i++) {
						hash.get(keys.get(i));
					}
				}

				long myTime = System.currentTimeMillis() - now;
				System.gc();
				System.gc();
				long myMemoryAfter = SystemUtil.memoryUsed();
				// The baseline is the reading taken while map is still reachable, so the HashMap's
				// memory is in both readings and largely cancels out.
				long myAmount = myMemoryAfter - freeMemoryAfter;

				// to avoid optimization removes lines below
				map.get("foo");
				// These calls, together with the one on map just above, keep all four objects
				// reachable past the last memory reading.
				hash.get("foo");
				keys.get(0);
				vals.get(0);

				System.out.printf("Standard: %f secs, %d bytes%n", standardTime / 1000.0f, standardAmount);
				System.out.printf("Custom:   %f secs, %d bytes%n", myTime / 1000.0f, myAmount);
			} catch (Throwable t) {
				t.printStackTrace();
				// Any failure, including a missing args[0] or a malformed line, prints the trace
				// and then this hint.
				System.err.printf("%nUsage: TestPerformance dictFile%n");
			}
		}

	}

	/**
	 * Object keys mapped to int values; a key and its value share one index in keyCells and
	 * valueCells.
	 */
	public static class ObjectIntHash<K> extends ObjectHash<K> {

		int[] valueCells;

		public ObjectIntHash() {
		}

		public ObjectIntHash(int expectedSize, double loadFactor) {
			super(expectedSize, loadFactor);
		}

		protected void init(int numCells) {
			super.init(numCells);
			valueCells = new int[numCells];
		}

		/**
		 * init replaces both arrays, so the old ones are held in locals and every live key is put
		 * again. This drops tombstones and counts elementCount back up from the zero that
		 * newUsedCell set.
		 */
		protected void rehash(int numCells) {
			Object currentKey = this.currentKey;
			Object[] keyCells = this.keyCells;
			int[] valueCells = this.valueCells;
			init(numCells);
			for (int i = 0; i < keyCells.length; i++) {
				Object key = keyCells[i];
				if (key != null && key != OBJ_DEL_KEY) {
					put((K) key, valueCells[i]);
				}
			}
			// Each put above overwrote currentKey. It must be restored because auxPut, which
			// triggered this rehash, searches again for the key it was inserting.
			this.currentKey = currentKey;
		}

		/**
		 * A null key throws on hashCode. An absent key yields def.
		 */
		public int get(K key, int def) {
			currentKey = key;
			int index = findIndex(key.hashCode());
			return index == -1 ? def : valueCells[index];
		}

		/**
		 * auxPut returns either the cell that already holds an equal key, which is then
		 * overwritten, or a free or tombstone cell already counted as a new element.
		 */
		public void put(K key, int value) {
			currentKey = key;
			int index = auxPut(key.hashCode());
			keyCells[index] = key;
			valueCells[index] = value;
		}

		public Iter getIterator() {
			return new Iter();
		}

		/**
		 * getKey and getValue read the current cell, so they are meaningful only after advance has
		 * returned true.
		 */
		public class Iter extends GenericDoubleHash.Iter {

			public K getKey() {
				return (K) keyCells[getIndex()];
			}

			public int getValue() {
				return valueCells[getIndex()];
			}

			@Override
			protected void appendString(StringBuilder s, int i) {
				s.append(getKey()).append("=>").append(getValue());
			}

		}
	}

	/**
	 * Object set built on the same probing, with only keyCells. Adding a key that is already
	 * present rewrites its cell and leaves the size unchanged.
	 */
	public static class ObjectSet<K> extends ObjectHash<K> {

		public ObjectSet() {
		}

		public ObjectSet(int expectedSize, double loadFactor) {
			super(expectedSize, loadFactor);
		}

		protected void rehash(int numCells) {
			Object currentKey = this.currentKey;
			Object[] keyCells = this.keyCells;
			init(numCells);
			for (int i = 0; i < keyCells.length; i++) {
				Object key = keyCells[i];
				if (key != null && key != OBJ_DEL_KEY) {
					add((K) key);
				}
			}
			this.currentKey = currentKey;
		}

		public void add(K key) {
			currentKey = key;
			int index = auxPut(key.hashCode());
			keyCells[index] = key;
		}

		public boolean contains(K key) {
			return hasKey(key);
		}

		public Iter getIterator() {
			return new Iter();
		}

		public class Iter extends GenericDoubleHash.Iter {

			public K getKey() {
				return (K) keyCells[getIndex()];
			}

			@Override
			protected void appendString(StringBuilder s, int i) {
				s.append(getKey());
			}

		}
	}

	/**
	 * Object key storage, where null is an empty cell and OBJ_DEL_KEY a removed one. Keys must not
	 * be null, since each entry point calls key.hashCode().
	 */
	public static abstract class ObjectHash<K> extends GenericDoubleHash {

		protected Object[] keyCells;
		protected Object currentKey;

		public ObjectHash() {
		}

		public ObjectHash(int expectedSize, double loadFactor) {
			super(expectedSize, loadFactor);
		}

		protected void init(int numCells) {
			keyCells = new Object[numCells];
		}

		/**
		 * The probe loops test hasNullKey first, so key is never null here. On a tombstone,
		 * Object.equals compares identity and cannot match a caller's key.
		 */
		protected boolean matchesCurrentKey(int index) {
			Object key = keyCells[index];
			return key == currentKey || key.equals(currentKey);
		}

		protected boolean hasDeletedKey(int index) {
			return keyCells[index] == OBJ_DEL_KEY;
		}

		protected boolean hasNullKey(int index) {
			return keyCells[index] == null;
		}

		public boolean hasKey(K key) {
			currentKey = key;
			return findIndex(key.hashCode()) != -1;
		}

		public void remove(K key) {
			currentKey = key;
			int index = auxRemove(key.hashCode());
			if (index >= 0) {
				// A tombstone rather than null is written so that keys further along this probe
				// path stay reachable, because findIndex stops at the first null cell.
				keyCells[index] = OBJ_DEL_KEY;
			}
		}
	}

	/**
	 * Object keys mapped to object values. The one-argument get returns null both for an absent
	 * key and for a stored null.
	 */
	public static class ObjectObjectHash<K, V> extends ObjectHash<K> {

		Object[] valueCells;

		public ObjectObjectHash() {
		}

		public ObjectObjectHash(int expectedSize, double loadFactor) {
			super(expectedSize, loadFactor);
		}

		protected void init(int numCells) {
			super.init(numCells);
			valueCells = new Object[numCells];
		}

		protected void rehash(int numCells) {
			Object currentKey = this.currentKey;
			Object[] keyCells = this.keyCells;
			Object[] valueCells = this.valueCells;
			init(numCells);
			for (int i = 0; i < keyCells.length; i++) {
				Object key = keyCells[i];
				if (key != null && key != OBJ_DEL_KEY) {
					put((K) key, (V) valueCells[i]);
				}
			}
			this.currentKey = currentKey;
		}

		public V get(K key) {
			return get(key, null);
		}

		public V get(K key, V def) {
			currentKey = key;
			int index = findIndex(key.hashCode());
			return index == -1 ? def : (V) valueCells[index];
		}

		public void put(K key, V value) {
			currentKey = key;
			int index = auxPut(key.hashCode());
			keyCells[index] = key;
			valueCells[index] = value;
		}

		public void remove(K key) {
			currentKey = key;
			int index = auxRemove(key.hashCode());
			if (index >= 0) {
				keyCells[index] = OBJ_DEL_KEY;
				// Clearing the value drops the table's reference to it.
				valueCells[index] = null;
			}
		}

		public Iter getIterator() {
			return new Iter();
		}

		public class Iter extends GenericDoubleHash.Iter {

			public K getKey() {
				return (K) keyCells[getIndex()];
			}

			public V getValue() {
				return (V) valueCells[getIndex()];
			}

			@Override
			protected void appendString(StringBuilder s, int i) {
				s.append(getKey()).append("=>").append(getValue());
			}

		}
	}

	/**
	 * Int set. The two sentinel ints are kept as flags, and all other keys go in keyCells.
	 */
	public static class IntSet extends IntHash {

		public IntSet() {
		}

		public IntSet(int expectedSize, double loadFactor) {
			super(expectedSize, loadFactor);
		}

		protected void rehash(int numCells) {
			int currentKey = this.currentKey;
			int[] keyCells = this.keyCells;
			init(numCells);
			for (int i = 0; i < keyCells.length; i++) {
				int key = keyCells[i];
				if (key != INT_NULL_KEY && key != INT_DEL_KEY) {
					add(key);
				}
			}
			this.currentKey = currentKey;
		}

		public void add(int key) {
			// Either sentinel written into a cell would read as empty or removed, so each one only
			// sets its flag.
			if (key == INT_NULL_KEY) {
				nullKeyPresent = true;
				return;
			}
			if (key == INT_DEL_KEY) {
				delKeyPresent = true;
				return;
			}
			currentKey = key;
			int index = auxPut(key);
			keyCells[index] = key;
		}

		public boolean contains(int key) {
			return hasKey(key);
		}

		public Iter getIterator() {
			return new Iter();
		}

		/**
		 * While the iterator reports flagged sentinels, getIndex yields -3 or -2, which map back
		 * to the sentinel keys themselves.
		 */
		public class Iter extends IntHash.Iter {

			public int getKey() {
				int index = getIndex();
				if (index == -3) {
					return INT_NULL_KEY;
				} else if (index == -2) {
					return INT_DEL_KEY;
				} else {
					return keyCells[index];
				}
			}

			@Override
			protected void appendString(StringBuilder s, int i) {
				s.append(getKey());
			}

		}
	}

	/**
	 * Int keys mapped to object values. Sentinel keys keep their values in nullKeyValue and
	 * delKeyValue instead of in a cell.
	 */
	public static class IntObjectHash<V> extends IntHash {

		Object[] valueCells;

		protected V nullKeyValue;
		protected V delKeyValue;

		public IntObjectHash() {
		}

		public IntObjectHash(int expectedSize, double loadFactor) {
			super(expectedSize, loadFactor);
		}

		protected void init(int numCells) {
			super.init(numCells);
			valueCells = new Object[numCells];
		}

		protected void rehash(int numCells) {
			int currentKey = this.currentKey;
			int[] keyCells = this.keyCells;
			Object[] valueCells = this.valueCells;
			init(numCells);
			for (int i = 0; i < keyCells.length; i++) {
				int key = keyCells[i];
				if (key != INT_NULL_KEY && key != INT_DEL_KEY) {
					put(key, (V) valueCells[i]);
				}
			}
			this.currentKey = currentKey;
		}

		public V get(int key) {
			return get(key, null);
		}

		public V get(int key, V def) {
			// Sentinel keys bypass probing; their flag decides between the stored value and def.
			if (key == INT_NULL_KEY) return nullKeyPresent ? nullKeyValue : def;
			if (key == INT_DEL_KEY) return delKeyPresent ? delKeyValue : def;

			currentKey = key;
			int index = findIndex(key);
			return index == -1 ? def : (V) valueCells[index];
		}

		public void put(int key, V value) {
			if (key == INT_NULL_KEY) {
				nullKeyPresent = true;
				nullKeyValue = value;
				return;
			}
			if (key == INT_DEL_KEY) {
				delKeyPresent = true;
				delKeyValue = value;
				return;
			}
			currentKey = key;
			int index = auxPut(key);
			keyCells[index] = key;
			valueCells[index] = value;
		}

		/**
		 * Unlike IntHash.remove, this also clears the value, both for sentinel keys and for cells.
		 */
		public void remove(int key) {
			if (key == INT_NULL_KEY) {
				nullKeyPresent = false;
				nullKeyValue = null;
				return;
			}
			if (key == INT_DEL_KEY) {
				delKeyPresent = false;
				delKeyValue = null;
				return;
			}
			currentKey = key;
			int index = auxRemove(key);
			if (index >= 0) {
				keyCells[index] = INT_DEL_KEY;
				valueCells[index] = null;
			}
		}

		public Iter getIterator() {
			return new Iter();
		}

		public class Iter extends IntHash.Iter {

			public int getKey() {
				int index = getIndex();
				if (index == -3) {
					return INT_NULL_KEY;
				}
				if (index == -2) {
					return INT_DEL_KEY;
				}
				return keyCells[index];
			}

			public V getValue() {
				int index = getIndex();
				if (index == -3) {
					return nullKeyValue;
				}
				if (index == -2) {
					return delKeyValue;
				}
				return (V) valueCells[index];
			}

			@Override
			protected void appendString(StringBuilder s, int i) {
				s.append(getKey()).append("=>").append(getValue());
			}

		}
	}

	/**
	 * Int keys mapped to int values. Removal is inherited from IntHash, which clears the flag or
	 * writes the tombstone; the old int value stays where it was.
	 */
	public static class IntIntHash extends IntHash {

		int[] valueCells;

		protected int nullKeyValue;
		protected int delKeyValue;

		public IntIntHash() {
		}

		public IntIntHash(int expectedSize, double loadFactor) {
			super(expectedSize, loadFactor);
		}

		protected void init(int numCells) {
			super.init(numCells);
			valueCells = new int[numCells];
		}

		protected void rehash(int numCells) {
			int currentKey = this.currentKey;
			int[] keyCells = this.keyCells;
			int[] valueCells = this.valueCells;
			init(numCells);
			for (int i = 0; i < keyCells.length; i++) {
				int key = keyCells[i];
				if (key != INT_NULL_KEY && key != INT_DEL_KEY) {
					put(key, valueCells[i]);
				}
			}
			this.currentKey = currentKey;
		}

		public int get(int key, int def) {
			if (key == INT_NULL_KEY) return nullKeyPresent ? nullKeyValue : def;
			if (key == INT_DEL_KEY) return delKeyPresent ? delKeyValue : def;

			currentKey = key;
			int index = findIndex(key);
			return index == -1 ? def : valueCells[index];
		}

		public void put(int key, int value) {
			if (key == INT_NULL_KEY) {
				nullKeyPresent = true;
				nullKeyValue = value;
				return;
			}
			if (key == INT_DEL_KEY) {
				delKeyPresent = true;
				delKeyValue = value;
				return;
			}
			currentKey = key;
			int index = auxPut(key);
			keyCells[index] = key;
			valueCells[index] = value;
		}

		public Iter getIterator() {
			return new Iter();
		}

		public class Iter extends IntHash.Iter {

			public int getKey() {
				int index = getIndex();
				if (index == -3) {
					return INT_NULL_KEY;
				}
				if (index == -2) {
					return INT_DEL_KEY;
				}
				return keyCells[index];
			}

			public int getValue() {
				int index = getIndex();
				if (index == -3) {
					return nullKeyValue;
				}
				if (index == -2) {
					return delKeyValue;
				}
				return valueCells[index];
			}

			@Override
			protected void appendString(StringBuilder s, int i) {
				s.append(getKey()).append("=>").append(getValue());
			}

		}

	}

	/**
	 * Int key storage. A real key equal to either marker is tracked by a flag, counted in size and
	 * reported first by the iterator.
	 */
	private static abstract class IntHash extends GenericDoubleHash {

		boolean nullKeyPresent = false;
		protected boolean delKeyPresent = false;

		protected int currentKey;
		protected int[] keyCells;

		public IntHash() {
		}

		public IntHash(int expectedSize, double loadFactor) {
			super(expectedSize, loadFactor);
		}

		protected void init(int numCells) {
			keyCells = new int[numCells];
			// A fresh int array holds zeros, and 0 is a valid key, so every cell is set to the
			// empty marker.
			Arrays.fill(keyCells, INT_NULL_KEY);
		}

		protected boolean matchesCurrentKey(int index) {
			return keyCells[index] == currentKey;
		}

		protected boolean hasDeletedKey(int index) {
			return keyCells[index] == INT_DEL_KEY;
		}

		protected boolean hasNullKey(int index) {
			return keyCells[index] == INT_NULL_KEY;
		}

		public boolean hasKey(int key) {
			if (key == INT_NULL_KEY) return nullKeyPresent;
			if (key == INT_DEL_KEY) return delKeyPresent;

			currentKey = key;
			// The int key is its own hash; rehash1 and rehash2 do the mixing.
			return findIndex(key) != -1;
		}

		public void remove(int key) {
			if (key == INT_NULL_KEY) {
				nullKeyPresent = false;
				return;
			}
			if (key == INT_DEL_KEY) {
				delKeyPresent = false;
				return;
			}

			currentKey = key;
			int index = auxRemove(key);
			if (index >= 0) {
				keyCells[index] = INT_DEL_KEY;
			}
		}

		/**
		 * elementCount counts only keys held in cells, so each present sentinel key adds one.
		 */
		public int size() {
			int size = super.size();
			if (nullKeyPresent) size++;
			if (delKeyPresent) size++;
			return size;
		}

		/*
		 * The sentinel keys are stored outside the cells. The iterator first walks the
		 * special indices -4 (not started), -3 (null key) and -2 (deleted key) before
		 * continuing with the regular cells.
		 */
		public abstract class Iter extends GenericDoubleHash.Iter {

			private int specialIndex = -4;

			public boolean advance() {
				if (specialIndex == -4) {
					specialIndex++;
					if (nullKeyPresent) {
						// report the null key at index -3
						return true;
					}
				}
				if (specialIndex == -3) {
					specialIndex++;
					if (delKeyPresent) {
						// report the deleted key at index -2
						return true;
					}
				}
				// Moves past -2 so that getIndex falls back to the cell index. This increment also
				// runs on every later call, which keeps specialIndex at -1 or above.
				specialIndex++;
				return super.advance();
			}

			/**
			 * -3 and -2 tell the subclasses' getKey and getValue to return a sentinel key and its
			 * value.
			 */
			protected int getIndex() {
				if (specialIndex < -1) {
					return specialIndex;
				}
				return super.getIndex();
			}

		}
	}

	/**
	 * Double-hashing core. The cell count is always a power of two, and a key's probe path starts
	 * at firstCellIndex and moves by an odd step, so it visits every cell before repeating.
	 */
	public static abstract class GenericDoubleHash {

		int cellCount; // capacity
		int modMask; // bit mask for mod operations
		int elementCount; // number of stored elements
		/**
		 * How many more empty cells may be filled before a rehash. Reusing a tombstone doesn't
		 * consume it, so it bounds live keys plus tombstones together.
		 */
		int rehashCellThreshold;
		double loadFactor;

		public GenericDoubleHash() {
			this(8, 0.8);
		}

		public GenericDoubleHash(int expectedSize, double loadFactor) {
			this.loadFactor = loadFactor;
			// Example: expectedSize 8 and loadFactor 0.8 give a minimum of 10, so cellCount
			// doubles 4, 8, 16 and the threshold is (int)12.8 = 12.
			int minimumCellCount = (int)(expectedSize / loadFactor);
			// calculate the size.
			cellCount = 4;
			while (cellCount < minimumCellCount) cellCount <<= 1;
			modMask = cellCount - 1;
			// maximum size that the hash should have before rehashing.
			rehashCellThreshold = (int)(loadFactor * cellCount);
			// Capping at cellCount - 1 keeps at least one cell empty, which the probe loops need
			// in order to end. With loadFactor 1.0 and 4 cells, the threshold of 4 becomes 3.
			if (rehashCellThreshold > modMask) rehashCellThreshold = modMask;
			// allocate the cells.
			init(cellCount);
		}

		/**
		 * Runs from the constructor before subclass field initializers, so arrays it assigns must
		 * be held in fields without initializers.
		 */
		protected abstract void init(int numCells);

		protected abstract void rehash(int max);

		protected abstract boolean hasNullKey(int index);

		protected abstract boolean hasDeletedKey(int index);

		protected abstract boolean matchesCurrentKey(int index);

		public abstract Iter getIterator();

		/* The skip step is forced to be odd, so it is never 0. */
		public int getSkipStep(int hash) {
			// & binds tighter than |, so this is the masked hash with its low bit set. An odd step
			// shares no factor with the power-of-two cell count.
			return rehash2(hash) & modMask | 0x1;
		}

		public int firstCellIndex(int hash) {
			return rehash1(hash) & modMask;
		}

		/* This method should be called whenever a new cell is used. */

		public boolean newUsedCell() {
			rehashCellThreshold--;

			// At this point elementCount holds the live keys, not counting the one being inserted.
			// With 16 cells at 0.8, seven or more (more than 6.4) double the table to 32 cells
			// with threshold 25; six or fewer rebuild at 16 cells only to clear tombstones.
			if (rehashCellThreshold < 0) { // we have used all the free cells
				// grow only if enough live elements remain, otherwise rehash
				// at the same size to drop the deleted cells

				if (elementCount > (cellCount * loadFactor) / 2) {
					// increment the cell count.
					cellCount = cellCount << 1;
				}
				// precalculate the mod mask.
				modMask = cellCount - 1;
				// maximum size that the hashtable can have
				// before rehashing
				rehashCellThreshold = (int)(loadFactor * cellCount);
				if (rehashCellThreshold > modMask) rehashCellThreshold = modMask;
				// reset the element count, the rehash puts every element again.
				elementCount = 0;
				// The re-puts decrement the new threshold once per live key and raise elementCount
				// back to the live count.
				rehash(cellCount);
				// since we are creating the first element after the rehash,
				// we make the threshold be one smaller.
				rehashCellThreshold--;
				return true;
			} else
				return false;
		}

		/**
		 * Tombstones are stepped over because the key may sit further along the path. The empty
		 * cell kept by the threshold cap ends the loop.
		 */
		protected int findIndex(int hash) {
			int skipStep = getSkipStep(hash);

			int i = firstCellIndex(hash);
			while (true) {
				if (hasNullKey(i)) {
					break;
				} else if (matchesCurrentKey(i)) {
					return i;
				}
				i = getNextCellIndex(i, skipStep);
			}
			return -1;
		}

		/**
		 * In auxPut, this runs only after findIndex has missed, so reusing the first tombstone
		 * cannot create a second copy of the key.
		 */
		protected int findInsertIndex(int hash) {
			int skipStep = getSkipStep(hash);

			int i = firstCellIndex(hash);
			while (true) {
				if (hasNullKey(i)) {
					return i;
				} else if (hasDeletedKey(i)) {
					return i;
				} else if (matchesCurrentKey(i)) {
					return i;
				}

				i = getNextCellIndex(i, skipStep);
			}
		}

		public int getNextCellIndex(int i, int skipStep) {
			// Masking wraps the sum around the table; for example, 14 + 5 in 16 cells gives 3.
			return (i + skipStep) & modMask;
		}

		/**
		 * An existing match is returned without changing the size. Otherwise a free cell is
		 * returned with elementCount raised by one, and the caller writes into it.
		 */
		protected int auxPut(int hash) {
			int index;
			if ((index = findIndex(hash)) != -1) {
				return index;
			}
			index = findInsertIndex(hash);

			// a fresh cell is used; if that caused a rehash, look up the slot again
			if (hasNullKey(index) && newUsedCell()) {
				index = findInsertIndex(hash);
			}
			incrementSize(1);
			return index;
		}

		/**
		 * Returns -1 and leaves the count unchanged when the key is absent; on a hit, the caller
		 * writes the tombstone.
		 */
		protected int auxRemove(int hash) {
			int index = findIndex(hash);
			if (index >= 0) {
				incrementSize(-1);
			}
			return index;
		}

		private void incrementSize(int size) {
			elementCount += size;
		}

		public int size() {
			return elementCount;
		}

		/**
		 * Renders entries in iteration order, for example {1=>2, 3=>4}. The length check puts the
		 * separator before every entry except the first.
		 */
		public String toString() {
			StringBuilder s = new StringBuilder("{");
			Iter it = getIterator();
			while (it.advance()) {
				if (s.length() > 1) s.append(", ");
				it.appendString(s, it.getIndex());
			}
			s.append("}");
			return s.toString();
		}

		/**
		 * The first increment in advance moves the index from here to cell 0.
		 */
		protected static final int NOT_STARTED = -1;

		protected abstract class Iter {

			private int index = NOT_STARTED;

			/**
			 * Skips empty and tombstone cells and returns false once the index passes the last
			 * cell. The order follows cell positions, not insertion order.
			 */
			public boolean advance() {
				while (true) {
					index++;
					if (index < cellCount) {
						if (hasNullKey(index)) {
							continue;
						}
						if (hasDeletedKey(index)) {
							continue;
						}
						break;
					} else {
						return false;
					}
				}
				return true;
			}

			protected int getIndex() {
				return index;
			}

			protected abstract void appendString(StringBuilder s, int i);

		}

	}
}
