/*
 * Holds a crossword word list in memory, grouped by letter count. Each length has parallel arrays
 * of letter strings, scores, bit masks, position masks and dictionary bytes, plus offsets of each
 * word's original spelling in UTF-8 byte segments. It is built either from a UniqueWordMap, where
 * each length row is sorted by descending score, or from an existing list by folding rebus strings
 * into single chars. Pattern searches narrow a length row in stages (mask prescan, position-mask
 * scan, score floor, exact letter check) and keep results in 31 small move-to-front caches chosen
 * by mask. A read-write lock guards searches and lookups against addWord, setWordScore and
 * setOrigWord, and a separate monitor serializes reads of the shared byte segments.
 */
package com.seltezo.xwd;

import com.seltezo.util.Starlog;
import com.seltezo.util.StringTable;
import com.seltezo.util.StringUtil;
import com.seltezo.util.closedhash.IntObjectHash;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

@SuppressWarnings("hiding")
public class BuffWordList extends WordList {
	/**
	 * Optional logger for progress and cache statistics; every use checks it for null first.
	 */
	private static final Starlog VERBOSE = Starlog.get(4);
	/**
	 * Size of a chunk of the original words array.
	 */
	private static final int SEGMENT_SIZE = 32768;
	/**
	 * Set by addWord, setWordScore and setOrigWord, and cleared after either writeTextFile closes
	 * its file.
	 */
	private boolean dirty;
	/**
	 * Searches, getWordIndex and origin reads take the read side; addWord, setWordScore and
	 * setOrigWord take the write side because they replace per-length arrays or reset caches.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	// original words from the word list
	private ByteBuffer[] origBuff = new ByteBuffer[128];
	// index into origBuff of next free byte
	private int origBuffNext = 0;
	// words by length
	private String[][] words;
	// indexes for original words
	private int[][] origWords;
	// scores by length
	private float[][] scores;
	// masks by length
	private int[][] masks;
	// position masks by length
	private int[][] posMasks;
	// other masks, by length and character
	private int[][][] byCharMasks;
	// map of rebus characters to their strings
	private final IntObjectHash<String> rebusMap;
	/**
	 * Rebus strings and their replacement chars, as parallel arrays in the same order: inherited
	 * pairs first, then this list's own; getLetters folds each string into its char in that order.
	 */
	final String[] rebusStrings;
	final char[] rebusChars;
	// bucket scheme for looking up word indexes by mask
	private static final int LOOKUP_SIZE = 511;
	/**
	 * Bucket i holds word indexes whose mask modulo 511 is i; indexes are positions within their
	 * own length row and buckets mix lengths, so getWordIndex re-checks row bounds, mask and text.
	 */
	private final int[][] lookupTable = new int[LOOKUP_SIZE][];
	/**
	 * Root list this one was derived from by the rebus constructor, or null for a list built from
	 * a UniqueWordMap.
	 */
	private BuffWordList source;
	// dictionary info
	private byte[][] dictSets;
	// Internal search cache
	private static final int SEARCH_CACHE_SIZE = 128;
	/**
	 * Counters behind getCacheHitRate: cacheTries counts every cached search call, cacheHits those
	 * answered from a cache.
	 */
	public volatile int cacheHits = 0;
	public volatile int cacheTries = 0;
	/**
	 * Length of the longest length row; each Cache sizes its searchBuffer from this value when
	 * created, so it must be set before caches are built or rebuilt.
	 */
	private int searchBufferLen = -1;
	/**
	 * A search picks one of these by its mask modulo 31 and holds only that cache's monitor, so
	 * searches landing in different buckets can run side by side.
	 */
	private Cache[] caches = new Cache[31];
	/**
	 * Notified of score and spelling changes by the mutators, when set.
	 */
	private WordList.WordListChangeMonitor changeMonitor;

	// Number of dictSets bytes per word
	private int dictSetChunk;
	ThreadLocal<char[]> foo = new ThreadLocal<>();

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Encodes word into a scratch buffer of at least three bytes per char, then appends the bytes
	 * and a 0 terminator at global offset origBuffNext and returns that offset. A word never
	 * straddles two segments: if it and its terminator don't fit, origBuffNext jumps to the next
	 * segment start and the method retries. Example: at offset 32760 a 10-byte word needs 11
	 * bytes, which passes 32768, so it is stored at 32768, segment 1, position 0.
	 */
	private int addToOrigBuff(String word) {
		int wordLen = word.length();
		ByteBuffer wordBuffer = ByteBuffer.allocate(512);
		if (wordBuffer.capacity() >= wordLen * 3) {
			wordBuffer.clear();
		} else {
			wordBuffer = ByteBuffer.allocate(wordLen * 3);
		}
		// write in UTF-8
		for (int ix = 0; ix < wordLen; ix++) {
			writeUTFChar(wordBuffer, word.charAt(ix));
		}
		wordBuffer.flip();
		// now copy to orig buff
		int w = wordBuffer.remaining();
		// Split the global offset into segment index and position within that segment.
		int bx = origBuffNext / SEGMENT_SIZE;
		int phys = origBuffNext % SEGMENT_SIZE;
		// Grow the segment table by 128 slots when the offset runs past it; the segments
		// themselves are allocated lazily below.
		if (bx >= origBuff.length) {
			ByteBuffer bb[] = new ByteBuffer[origBuff.length + 128];
			System.arraycopy(origBuff, 0, bb, 0, origBuff.length);
			origBuff = bb;
		}
		if (origBuff[bx] == null) {
			origBuff[bx] = ByteBuffer.allocate(SEGMENT_SIZE);
		}
		// have a block to copy into. Do we have enough room in it?
		if (phys + w + 1 > SEGMENT_SIZE) {
			// An encoded word longer than a whole segment can never fit, so it is rejected instead
			// of retried.
			if (w > SEGMENT_SIZE) {
				throw new IllegalArgumentException("Max size for strings is " + SEGMENT_SIZE);
			}
			// try again on next block
			origBuffNext = (bx + 1) * SEGMENT_SIZE;
			return addToOrigBuff(word);
		}
		int dataIx = origBuffNext;
		// Position the shared segment buffer explicitly, since getOrigBuffer also moves it.
		origBuff[bx].position(phys);
		origBuff[bx].put(wordBuffer);
		origBuff[bx].put((byte)0);
		// update next block pointer
		origBuffNext += w + 1;
		return dataIx;
	}

	/**
	 * Returns the shared segment, positioned at offset ix, with its limit reset to the full
	 * segment. Reading moves that shared position, so callers hold this monitor while they read.
	 */
	private ByteBuffer getOrigBuffer(int ix) {
		// Example: offset 40000 gives segment 1, position 7232.
		int bx = ix / SEGMENT_SIZE;
		int phys = ix % SEGMENT_SIZE;
		ByteBuffer src = origBuff[bx];
		src.limit(SEGMENT_SIZE);
		src.position(phys);
		return src;
	}

	/**
	 * Add a word. <b>Note: </b>This method is expensive, as it will invalidate all the length arrays
	 */
	public void addWord(String word, float score) {
		// Under the write lock, appends the word to the end of each parallel array for its letter
		// count. The new entry gets index wordCount, after the existing score-sorted entries, and
		// that index is also added to its per-letter lists and lookup bucket.
		lock.writeLock().lock();
		try {
			// Key on the rebus-folded letter form, interned through the shared string table; the
			// original text is stored separately in origBuff.
			String wordLetters = StringTable.getDefault().intern(getLetters(word), false);
			int wordLen = wordLetters.length();
			// first, grow the data structures if need be
			if (wordLen >= words.length) {
				int oldLen = words.length;
				String[][] newWords = new String[wordLen + 1][];
				System.arraycopy(words, 0, newWords, 0, oldLen);
				words = newWords;
				for (int i = oldLen; i <= wordLen; i++) {
					words[i] = new String[] {};
				}
				int[][] newOrigWords = new int[wordLen + 1][];
				System.arraycopy(origWords, 0, newOrigWords, 0, oldLen);
				origWords = newOrigWords;
				for (int i = oldLen; i <= wordLen; i++) {
					origWords[i] = new int[] {};
				}
				float[][] newScores = new float[wordLen + 1][];
				System.arraycopy(scores, 0, newScores, 0, oldLen);
				scores = newScores;
				for (int i = oldLen; i <= wordLen; i++) {
					scores[i] = new float[] {};
				}
				int[][] newMasks = new int[wordLen + 1][];
				System.arraycopy(masks, 0, newMasks, 0, oldLen);
				masks = newMasks;
				for (int i = oldLen; i <= wordLen; i++) {
					masks[i] = new int[] {};
				}
				int[][][] newByCharMasks = new int[wordLen + 1][][];
				System.arraycopy(byCharMasks, 0, newByCharMasks, 0, oldLen);
				byCharMasks = newByCharMasks;
				for (int j = oldLen; j <= wordLen; j++) {
					byCharMasks[j] = new int[26][];
					for (int k = 0; k < 26; k++) {
						byCharMasks[j][k] = new int[] {};
					}
				}
				int[][] newPosMasks = new int[wordLen + 1][];
				System.arraycopy(posMasks, 0, newPosMasks, 0, oldLen);
				posMasks = newPosMasks;
				for (int i = oldLen; i <= wordLen; i++) {
					posMasks[i] = new int[] {};
				}
				if (dictSets != null) {
					byte[][] newDictSets = new byte[wordLen + 1][];
					System.arraycopy(dictSets, 0, newDictSets, 0, oldLen);
					dictSets = newDictSets;
					for (int i = oldLen; i <= wordLen; i++) {
						dictSets[i] = new byte[] {};
					}
				}
			}
			// add to words array
			String[] wlst = words[wordLen];
			// wordCount is the index the new word will have in every parallel array for this
			// length.
			int wordCount = wlst.length;
			String[] nsilst = new String[wordCount + 1];
			System.arraycopy(wlst, 0, nsilst, 0, wordCount);
			nsilst[nsilst.length - 1] = wordLetters;
			words[wordLen] = nsilst;
			// search buffer length
			if (nsilst.length > searchBufferLen) {
				searchBufferLen = nsilst.length;
			}
			// add to orig words array
			int[] olst = origWords[wordLen];
			int[] nolst = new int[wordCount + 1];
			System.arraycopy(olst, 0, nolst, 0, wordCount);
			nolst[nolst.length - 1] = addToOrigBuff(word);
			origWords[wordLen] = nolst;
			// add to scores array
			float[] slst = scores[wordLen];
			float[] nslst = new float[wordCount + 1];
			System.arraycopy(slst, 0, nslst, 0, wordCount);
			nslst[nslst.length - 1] = score;
			scores[wordLen] = nslst;
			// add to masks array
			int[] mlst = masks[wordLen];
			int[] nmlst = new int[wordCount + 1];
			System.arraycopy(mlst, 0, nmlst, 0, wordCount);
			int mask = computeMask(wordLetters);
			nmlst[nmlst.length - 1] = mask;
			masks[wordLen] = nmlst;
			// add to per-character lists, once per distinct letter
			int[][] bcm = byCharMasks[wordLen];
			for (int ix = 0; ix < wordLetters.length(); ix++) {
				char c = wordLetters.charAt(ix);
				// Rebus chars and other chars outside a–z have no per-letter list.
				if (c >= 'a' && c <= 'z') {
					int[] dup = bcm[c - 'a'];
					// The new index is larger than any existing one, so if the list already ends
					// with it, this letter was seen earlier in the same word; the three d's of
					// "added" add one entry to the d list.
					if (dup.length == 0 || dup[dup.length - 1] != wordCount) {
						int[] lst = new int[dup.length + 1];
						System.arraycopy(dup, 0, lst, 0, dup.length);
						lst[dup.length] = wordCount;
						bcm[c - 'a'] = lst;
					}
				}
			}
			// add to position masks array
			int[] lst = posMasks[wordLen];
			nmlst = new int[wordCount + 1];
			System.arraycopy(lst, 0, nmlst, 0, wordCount);
			nmlst[nmlst.length - 1] = computePosMask(wordLetters);
			posMasks[wordLen] = nmlst;
			// add to dictSets
			if (dictSets != null) {
				byte[] da = dictSets[wordLen];
				// The new word's dictionary bytes are left zero, so getWordDictionaries reports no
				// dictionary for it.
				byte[] nda = new byte[wordCount * dictSetChunk + dictSetChunk];
				System.arraycopy(da, 0, nda, 0, da.length);
				dictSets[wordLen] = nda;
			}
			// update lookup table
			int hash = mask % LOOKUP_SIZE;
			olst = lookupTable[hash];
			nolst = new int[olst.length + 1];
			System.arraycopy(olst, 0, nolst, 0, olst.length);
			nolst[nolst.length - 1] = wordCount;
			lookupTable[hash] = nolst;

			dirty = true;
			// invalidate hit caches
			for (int ix = 0; ix < caches.length; ix++) {
				// No search can hold the read lock while the write lock is held, so replacing the
				// caches cannot race a lookup. New ones size their searchBuffer to the grown
				// searchBufferLen.
				caches[ix] = new Cache();
			}
			// Listeners see the addition as a score change from 0 and a new spelling.
			if (changeMonitor != null) {
				changeMonitor.announceScoreChange(wordLetters, 0, score);
				changeMonitor.announceSpellingChange(wordLetters, word, true);
			}
		} finally {
			lock.writeLock().unlock();
		}

	}

	/**
	 * Builds a list from base in which each string of oldRebusWords is folded into the matching
	 * char of newRebusChars, on top of base's own rebus pairs. Words whose letter count drops are
	 * regrouped under the shorter length. Spellings, scores and dictionary bytes carry over by old
	 * position, and masks, letter lists and the lookup table are rebuilt. Throws if the arrays
	 * differ in length or a rebus string or char repeats an earlier one.
	 */
	public BuffWordList(BuffWordList base, String[] oldRebusWords, char[] newRebusChars) {
		super(base.letterConv);
		// copy source and rebus info
		this.source = base.getSource() == null ? base : base.getSource();
		if (newRebusChars.length != oldRebusWords.length) {
			throw new IllegalArgumentException("Mismatched rebus info.");
		}
		// Combined rebus arrays, base's pairs first, so getLetters applies base folds before the
		// new ones.
		rebusStrings = new String[oldRebusWords.length + base.rebusStrings.length];
		rebusChars = new char[oldRebusWords.length + base.rebusStrings.length];
		System.arraycopy(base.rebusStrings, 0, rebusStrings, 0, base.rebusStrings.length);
		System.arraycopy(base.rebusChars, 0, rebusChars, 0, base.rebusStrings.length);
		int ixMax = oldRebusWords.length;
		for (int ix = 0; ix < ixMax; ix++) {
			String nsiRebus = oldRebusWords[ix];
			char nsiLetter = newRebusChars[ix];
			int boundary = ix + base.rebusStrings.length;
			// Each new pair is checked against every base pair and every earlier new pair.
			for (int iy = 0; iy < boundary; iy++) {
				if (rebusStrings[iy].equals(nsiRebus)) {
					throw new IllegalArgumentException("Duplicate rebus string:" + nsiRebus);
				}
				if (rebusChars[iy] == nsiLetter) {
					throw new IllegalArgumentException("Duplicate rebus char:" + nsiLetter);
				}
			}
			rebusStrings[ix + base.rebusStrings.length] = nsiRebus;
			rebusChars[ix + base.rebusStrings.length] = nsiLetter;
		}
		// Only the new pairs go into rebusMap, which getOrigWord uses to expand rebus chars back
		// to strings.
		rebusMap = new IntObjectHash<String>(newRebusChars.length, 1.5);
		for (int ix = 0; ix < newRebusChars.length; ix++) {
			rebusMap.put(newRebusChars[ix], oldRebusWords[ix]);
		}
		// copy orig words, so that original text is available. But, don't assume that the base is
		// still unchanged from the time it was processed.
		base.lock.readLock().lock();
		try {
			// Copy the byte store under base's read lock so addWord on base cannot change it
			// mid-copy.
			origBuffNext = base.origBuffNext;
			origBuff = new ByteBuffer[base.origBuff.length];
			// Example: origBuffNext 70000 gives two full segments (0 and 1) and 4464 bytes used in
			// segment 2.
			int complete = origBuffNext / BuffWordList.SEGMENT_SIZE;
			int late = origBuffNext % BuffWordList.SEGMENT_SIZE;
			// shallow copy is ok on all but the last, partially filled one
			for (int ix = 0; ix < complete; ix++) {
				// Segments before the one holding origBuffNext are not written again, so duplicate
				// views share their contents; each view keeps its own position.
				origBuff[ix] = base.origBuff[ix].duplicate();
			}
			// The partly filled segment is copied whole, since base may still append to its copy
			// and this list appends to its own.
			if (late > 0) {
				// copy of last entry
				ByteBuffer bb = ByteBuffer.allocate(BuffWordList.SEGMENT_SIZE);
				ByteBuffer orig = base.origBuff[complete];
				orig.clear(); // resets position and clears the mark
				bb.put(orig); // copies remaining()
				origBuff[complete] = bb;
			}
		} finally {
			base.lock.readLock().unlock();
		}
		// collect all the existing words with their original positions
		ArrayList<ArrayList<RebusMapping>> sil2 = new ArrayList<ArrayList<RebusMapping>>(base.words.length);
		for (int len = 0; len < base.words.length; len++) {
			sil2.add(new ArrayList<RebusMapping>());
		}
		for (int len = 0; len < base.words.length; len++) {
			String[] silst = base.words[len];
			int silstMax = silst.length;
			for (int ix = 0; ix < silstMax; ix++) {
				String word = silst[ix];
				// Example: with rebus "the" mapped to a char X, "bathe" becomes the three-letter
				// "baX" and moves from the length-5 row to length 3.
				String nsiWord = rebusReplace(word, oldRebusWords, newRebusChars);
				if (!nsiWord.equals(word)) {
					// Only changed words need interning; unchanged ones are already base's
					// strings.
					nsiWord = StringTable.getDefault().intern(nsiWord);
				}
				// Each mapping keeps the old word and its old index so per-word data can be copied
				// from base below.
				sil2.get(nsiWord.length()).add(new RebusMapping(word, nsiWord, ix));
			}
		}
		if (VERBOSE != null) {
			VERBOSE.logf("strings...");
		}
		int maxLen = 0;
		int sil2Max = sil2.size();
		// maxLen is the highest length with any word; all tables are trimmed to it.
		for (int ix = 0; ix < sil2Max; ix++) {
			if (!sil2.get(ix).isEmpty()) {
				maxLen = ix;
			}
		}
		// use base to inform some of the auxiliary structures
		dictSetChunk = base.dictSetChunk;
		words = new String[maxLen + 1][];
		origWords = new int[maxLen + 1][];
		scores = new float[maxLen + 1][];
		if (dictSetChunk > 0) {
			dictSets = new byte[maxLen + 1][];
		}
		int searchBufferLen = 0;
		for (int i = 0; i < words.length; i++) {
			ArrayList<RebusMapping> sil = sil2.get(i);
			int sz = sil.size();
			words[i] = new String[sz];
			origWords[i] = new int[sz];
			scores[i] = new float[sz];
			if (dictSets != null) {
				dictSets[i] = new byte[sz * dictSetChunk];
			}
			// Track the largest row to size the shared search buffer.
			if (sz > searchBufferLen) {
				searchBufferLen = sz;
			}
			int pos = 0;
			// Order within a length follows old length, then old index; no score sort is redone
			// here.
			for (RebusMapping wi : sil) {
				// we'll need both word and original word for each position
				String oldWord = wi.oldWord;
				words[i][pos] = wi.newWord;
				int oldLen = oldWord.length();
				int oldIx = wi.oldIndex;
				// The old word's length and index locate its row in base's parallel arrays.
				origWords[i][pos] = base.origWords[oldLen][oldIx];
				scores[i][pos] = base.scores[oldLen][oldIx];
				// Single-byte chunks copy directly; wider chunks copy dictSetChunk bytes from
				// offset oldIx*chunk to pos*chunk.
				if (dictSetChunk == 1) {
					dictSets[i][pos] = base.dictSets[oldLen][oldIx];
				} else if (dictSets != null) {
					byte[] oldDS = base.dictSets[oldLen];
					byte[] newDS = dictSets[i];
					int px = pos * dictSetChunk;
					int ps = oldIx * dictSetChunk;
					for (int ix = 0; ix < dictSetChunk; ix++) {
						newDS[px + ix] = oldDS[ps + ix];
					}
				}
				++pos;
			}
		}
		// step 3: buildup masks
		this.searchBufferLen = searchBufferLen;
		int[] searchBuffer = new int[this.searchBufferLen];
		if (VERBOSE != null) {
			VERBOSE.logf("chars...");
		}
		masks = new int[maxLen + 1][];
		for (int i = 0; i < words.length; i++) {
			String[] sil = words[i];
			int[] lst = new int[sil.length];
			masks[i] = lst;
			for (int j = 0; j < sil.length; j++) {
				lst[j] = computeMask(sil[j]);
			}
		}
		// step 4: build per:character lists
		byCharMasks = new int[maxLen + 1][][];
		for (int i = 0; i < words.length; i++) {
			int[][] bcmLevel = new int[26][];
			byCharMasks[i] = bcmLevel;
			for (char c = 'a'; c <= 'z'; c++) {
				int charMask = MASK_BITS[c];
				// Query mask for the letter: the low four bits of the length in bits 26–29, OR the
				// letter's MASK_BITS entry. searchPrescan collects every index of this length
				// whose mask has all those bits, giving the candidate list for that letter.
				int mask = (i & 0x0f) << 26 | charMask;
				int cnt = searchPrescan(mask, i, searchBuffer);
				int[] lst = new int[cnt];
				System.arraycopy(searchBuffer, 0, lst, 0, cnt);
				bcmLevel[c - 'a'] = lst;
			}
		}

		// step 5: build position masks
		if (VERBOSE != null) {
			VERBOSE.logf("char pos...");
		}
		posMasks = new int[maxLen + 1][];
		for (int i = 0; i < words.length; i++) {
			String[] sil = words[i];
			int[] lst = new int[sil.length];
			posMasks[i] = lst;
			for (int j = 0; j < sil.length; j++) {
				lst[j] = computePosMask(sil[j]);
			}
		}
		if (VERBOSE != null) {
			VERBOSE.logf("lookup....");
		}
		// init lookup table

		int[] lookupCounts = new int[LOOKUP_SIZE];
		for (int i = 0; i < words.length; i++) {
			int[] bcIx = masks[i];
			for (int j = 0; j < bcIx.length; j++) {
				lookupCounts[bcIx[j] % LOOKUP_SIZE]++;
			}
		}
		for (int i = 0; i < LOOKUP_SIZE; i++) {
			lookupTable[i] = new int[lookupCounts[i]];
			lookupCounts[i] = 0;
		}
		for (int i = 0; i < words.length; i++) {
			int[] bcIx = masks[i];
			for (int j = 0; j < bcIx.length; j++) {
				int hs = bcIx[j] % LOOKUP_SIZE;
				// Store the index within its length row; entries from different lengths share
				// buckets.
				lookupTable[hs][lookupCounts[hs]++] = j;
			}
		}
		for (int i = 0; i < caches.length; i++) {
			caches[i] = new Cache();
		}
		if (VERBOSE != null) {
			VERBOSE.log("done.");
		}
	}

	/**
	 * Applies each rebus replacement in array order, so an earlier pair's fold happens before
	 * later pairs are matched.
	 */
	private String rebusReplace(String word, String oldRebusWords[], char[] newRbsChars) {
		int rMax = oldRebusWords.length;
		String nsiWord = word;
		for (int ix = 0; ix < rMax; ix++) {
			String nsiRebus = oldRebusWords[ix];
			nsiWord = StringUtil.fastReplaceAll(nsiWord, nsiRebus, newRbsChars[ix]);
		}
		return nsiWord;
	}

	//
	// Normal population, using UniqueMap
	//

	public BuffWordList(WordList.UniqueWordMap uniqueMap) {
		// Builds from a UniqueWordMap in passes over its iterator: find the longest key, count
		// keys per length, then fill the rows. It then sorts each length by score and derives
		// masks, per-letter lists, position masks and the lookup table. This list has no rebus
		// pairs of its own.
		super(uniqueMap.mLetterConv);
		rebusStrings = new String[] {};
		rebusChars = new char[] {};
		rebusMap = new IntObjectHash<String>(0, 1.5);
		// step 1: find the max word length
		if (VERBOSE != null) {
			VERBOSE.logf("Processing word list...");
		}
		if (VERBOSE != null) {
			VERBOSE.logf("lengths...");
		}
		int maxLen = 0;
		WordList.UniqueWordMap.Iter it = uniqueMap.getIterator();
		while (it.advance()) {
			maxLen = Math.max(maxLen, it.getKey().length());
		}
		// step 2: count length of each word, so we can preallocate arrays
		if (VERBOSE != null) {
			VERBOSE.logf("counts...");
		}
		// cnts first holds the word count per length; after allocation each entry is reset to 0
		// and reused as the fill cursor for that length.
		int[] cnts = new int[maxLen + 1];
		it = uniqueMap.getIterator();
		while (it.advance()) {
			cnts[it.getKey().length()]++;
		}
		// step 2: populate arrays of strings by length
		if (VERBOSE != null) {
			VERBOSE.logf("strings...");
		}
		words = new String[maxLen + 1][];
		origWords = new int[maxLen + 1][];
		scores = new float[maxLen + 1][];
		int searchBufferLen = 0;
		dictSetChunk = uniqueMap.getDictSetBytes();
		byte[] uniqueWordDS = uniqueMap.getDictSetData();
		if (dictSetChunk > 0) {
			dictSets = new byte[maxLen + 1][];
		}
		for (int i = 0; i < cnts.length; i++) {
			int cnt = cnts[i];
			words[i] = new String[cnt];
			origWords[i] = new int[cnt];
			scores[i] = new float[cnt];
			if (cnt > searchBufferLen) {
				searchBufferLen = cnt;
			}
			cnts[i] = 0;
			if (dictSets != null) {
				dictSets[i] = new byte[cnt * dictSetChunk];
			}
		}
		this.searchBufferLen = searchBufferLen;
		int[] searchBuffer = new int[this.searchBufferLen];
		it = uniqueMap.getIterator();
		while (it.advance()) {
			String letters = it.getKey();
			String word = it.getOrig();
			float score = it.getScore();
			int wLen = letters.length();
			// Post-increment gives the next free slot in this length's row.
			int ix = cnts[wLen]++;
			words[wLen][ix] = letters;
			origWords[wLen][ix] = addToOrigBuff(word);
			scores[wLen][ix] = score;
			// Dictionary bytes come from the map's shared array at getDictSetIndex()*chunk.
			if (dictSetChunk == 1) {
				dictSets[wLen][ix] = uniqueWordDS[it.getDictSetIndex()];
			} else if (dictSets != null) {
				byte[] ds = dictSets[wLen];
				int px = ix * dictSetChunk;
				int ps = it.getDictSetIndex() * dictSetChunk;
				for (int j = 0; j < dictSetChunk; j++) {
					ds[j + px] = uniqueWordDS[j + ps];
				}
			}
		}
		// step 2.5: sort the arrays such that higher scoring words are earlier
		for (int wLen = 0; wLen < cnts.length; wLen++) {
			String[] lst = words[wLen];
			if (lst.length != 0) {
				final float[] lsc = scores[wLen];
				final int[] lNS = origWords[wLen];
				final String[] lst2 = words[wLen];
				Integer[] ixMap = new Integer[lst.length];
				for (int i = 0; i < ixMap.length; i++) {
					ixMap[i] = i;
				}
				// Sort an index permutation rather than the arrays, so one ordering can be applied
				// to all parallel rows. Higher score comes first, ties by ascending letters;
				// cab:5, abc:9, zzz:9 sort to abc, zzz, cab.
				Arrays.sort(ixMap, new Comparator<Integer>() {
					public int compare(Integer o1, Integer o2) {
						float s1 = lsc[o1];
						float s2 = lsc[o2];
						float dif = s2 - s1;
						if (dif < 0) {
							return -1;
						}
						if (dif > 0) {
							return 1;
						}
						return lst2[o1].compareTo(lst2[o2]);
					}
				});
				String[] rawLst = new String[lst.length];
				float[] rawScores = new float[lst.length];
				int[] rawNS = new int[lst.length];
				byte[] rawDS = null;
				byte[] oldDS = null;
				if (dictSets != null) {
					oldDS = dictSets[wLen];
					rawDS = new byte[oldDS.length];
				}
				// Row i of the new arrays takes row ixMap[i] of the old ones, including its
				// dictSetChunk dictionary bytes.
				for (int i = 0; i < rawLst.length; i++) {
					int iNew = ixMap[i];
					rawLst[i] = lst[iNew];
					rawScores[i] = lsc[iNew];
					rawNS[i] = lNS[iNew];
					if (dictSetChunk == 1) {
						rawDS[i] = oldDS[iNew];
					} else if (rawDS != null) {
						int px = iNew * dictSetChunk;
						int ps = i * dictSetChunk;
						for (int j = 0; j < dictSetChunk; j++) {
							rawDS[ps + j] = oldDS[px + j];
						}
					}
				}
				words[wLen] = rawLst;
				scores[wLen] = rawScores;
				origWords[wLen] = rawNS;
				if (oldDS != null) {
					dictSets[wLen] = rawDS;
				}
			}
		}
		// step 3: buildup masks
		if (VERBOSE != null) {
			VERBOSE.logf("chars...");
		}
		masks = new int[maxLen + 1][];
		for (int i = 0; i < cnts.length; i++) {
			String[] sil = words[i];
			int[] lst = new int[sil.length];
			masks[i] = lst;
			for (int j = 0; j < sil.length; j++) {
				lst[j] = computeMask(sil[j]);
			}
		}
		// step 4: build per:character lists
		byCharMasks = new int[maxLen + 1][][];
		for (int i = 0; i < words.length; i++) {
			int[][] bcmLevel = new int[26][];
			byCharMasks[i] = bcmLevel;
			for (char c = 'a'; c <= 'z'; c++) {
				int charMask = MASK_BITS[c];
				// Same per-letter candidate lists as in the rebus constructor.
				int mask = (i & 0x0f) << 26 | charMask;
				int cnt = searchPrescan(mask, i, searchBuffer);
				int[] lst = new int[cnt];
				System.arraycopy(searchBuffer, 0, lst, 0, cnt);
				bcmLevel[c - 'a'] = lst;
			}
		}

		// step 5: build position masks
		if (VERBOSE != null) {
			VERBOSE.logf("char pos...");
		}
		posMasks = new int[maxLen + 1][];
		for (int i = 0; i < cnts.length; i++) {
			String[] sil = words[i];
			int[] lst = new int[sil.length];
			posMasks[i] = lst;
			for (int j = 0; j < sil.length; j++) {
				lst[j] = computePosMask(sil[j]);
			}
		}
		if (VERBOSE != null) {
			VERBOSE.logf("lookup....");
		}
		// init lookup table

		int[] uniqueCnts = new int[LOOKUP_SIZE];
		for (int i = 0; i < cnts.length; i++) {
			int[] bcIx = masks[i];
			for (int j = 0; j < bcIx.length; j++) {
				uniqueCnts[bcIx[j] % LOOKUP_SIZE]++;
			}
		}
		for (int i = 0; i < LOOKUP_SIZE; i++) {
			lookupTable[i] = new int[uniqueCnts[i]];
			uniqueCnts[i] = 0;
		}
		for (int i = 0; i < cnts.length; i++) {
			int[] bcIx = masks[i];
			for (int j = 0; j < bcIx.length; j++) {
				int hs = bcIx[j] % LOOKUP_SIZE;
				lookupTable[hs][uniqueCnts[hs]++] = j;
			}
		}
		for (int i = 0; i < caches.length; i++) {
			caches[i] = new Cache();
		}
		if (VERBOSE != null) {
			VERBOSE.log("done.");
		}
	}

	/**
	 * Sums all length rows, negative-score words included.
	 */
	public int getWordCount() {
		int total = 0;
		for (String[] lst : words) {
			total += lst.length;
		}
		return total;
	}

	/**
	 * Highest letter count with a row; shorter lengths may still have empty rows.
	 */
	public int getMaxLength() {
		return words.length - 1;
	}

	public int getWordCount(int length) {
		// Lengths beyond the tables have no words.
		if (length >= words.length) {
			return 0;
		}
		return words[length].length;
	}

	/**
	 * Default minScore 1 excludes words scoring below 1.
	 */
	public MatchInfo search(GridState state, int wordId) {
		return search(state, wordId, 1);
	}

	public MatchInfo search(GridState state, int wordId, float minScore) {
		WordGrid.Word w = state.getWord(wordId);
		return search(state.getChars(), w, minScore);
	}

	public MatchInfo search(char[] state, WordGrid.Word w) {
		return search(state, w, 1);
	}

	/**
	 * Builds the pattern mask from the slot's letters (non-zero chars below 128) and adds the
	 * letter count in bits 26–29. It then looks the pattern up in one of 31 caches before running
	 * rawSearch. The cache key is mask, length, minScore and the slot's getDebugLetter text,
	 * compared to a pattern stored from getDebugString on a miss.
	 */
	public MatchInfo search(char[] state, WordGrid.Word w, float minScore) {
		lock.readLock().lock();
		MatchInfo ret = null;
		try {
			++cacheTries;
			int len = w.getLetterCount();
			int mask = 0;
			for (int ix = 0; ix < len; ix++) {
				char c = w.getLetter(ix, state);
				if (c < 128 && c != 0) {
					mask |= MASK_BITS[c];
				}
			}
			mask = (len & 0x0f) << 26 | mask;
			// Cache bucket by mask modulo 31; only this bucket's monitor is held, together with
			// the read lock.
			Cache cache = caches[mask % caches.length];
			synchronized (cache) {
				int sz = cache.size;
				MatchInfo[] cacheI = cache.cacheInfo;
				int[] searchBuffer = cache.searchBuffer;
				// fetch the info from the cache
				MatchInfo prev = null;
				for (int ix = 0; ix < sz; ix++) {
					MatchInfo tmp = cacheI[ix];
					cacheI[ix] = prev;
					prev = tmp;
					if (tmp.mask == mask && tmp.pattern.length() == len && tmp.minScore == minScore) {
						// tentative match
						String pat = tmp.pattern;
						boolean matched = true;
						for (int i = 0; i < len; i++) {
							if (w.getDebugLetter(i, state) != pat.charAt(i)) {
								matched = false;
								break;
							}
						}
						if (matched) {
							// Cache hit
							++cacheHits;
							cacheI[0] = tmp;
							return tmp;
						}
					}
				}
				// With room left, keep the displaced last entry by growing the cache; slot 0 is
				// then filled with the new result.
				if (sz < SEARCH_CACHE_SIZE) {
					cacheI[sz++] = prev;
					cache.size = sz;
				}
				String pat = w.getDebugString(state);
				// The cache's searchBuffer is scratch space for rawSearch and may be reused only
				// while this cache's monitor is held.
				int[] data = rawSearch(pat, mask, minScore, searchBuffer);
				ret = new MatchInfo(data, pat, mask, minScore);
				cacheI[0] = ret;
			}
		} finally {
			lock.readLock().unlock();
			// Every 1000th try logs the running hit rate when logging is on.
			if (VERBOSE != null && (cacheTries % 1000) == 0) {
				VERBOSE.log("Cache hit rate: " + getCacheHitRate());
			}
		}
		return ret;
	}

	public MatchInfo search(String pattern) {
		return search(pattern, 1);
	}

	/**
	 * Same cache protocol as the slot search, with the mask built from every char below 128 except
	 * the '_' wildcard.
	 */
	public MatchInfo search(String pattern, float minScore) {
		lock.readLock().lock();
		MatchInfo ret = null;
		try {
			++cacheTries;
			MatchInfo prev;
			boolean matched;
			int len = pattern.length();
			int mask = 0;
			for (int ix = 0; ix < len; ix++) {
				char c = pattern.charAt(ix);
				if (c < 128 && c != '_') {
					mask |= MASK_BITS[c];
				}
			}
			mask = (len & 0x0f) << 26 | mask;
			Cache cache = caches[mask % caches.length];
			synchronized (cache) {
				int sz = cache.size;
				MatchInfo[] cacheI = cache.cacheInfo;
				int[] searchBuffer = cache.searchBuffer;
				// fetch the info from the cache
				prev = null;
				for (int ix = 0; ix < sz; ix++) {
					MatchInfo tmp = cacheI[ix];
					cacheI[ix] = prev;
					prev = tmp;
					if (tmp.mask == mask && tmp.pattern.length() == len && tmp.minScore == minScore) {
						// tentative match
						String pat = tmp.pattern;
						matched = true;
						for (int i = 0; i < len; i++) {
							if (pattern.charAt(i) != pat.charAt(i)) {
								matched = false;
								break;
							}
						}
						if (matched) {
							// Cache hit
							++cacheHits;
							cacheI[0] = tmp;
							return tmp;
						}
					}
				}
				if (sz < SEARCH_CACHE_SIZE) {
					cacheI[sz++] = prev;
					cache.size = sz;
				}
				// not there, so Raw search
				int[] data = rawSearch(pattern, mask, minScore, searchBuffer);
				ret = new MatchInfo(data, pattern, mask, minScore);
				cacheI[0] = ret;
			}
		} finally {
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Narrows the word indexes of the pattern's length in four stages, each compacting
	 * searchBuffer in place and returning the new count: mask prescan, position-mask scan, score
	 * floor, exact letter check. Returns an exactly sized copy; a length beyond the tables yields
	 * an empty result.
	 */
	private int[] rawSearch(String pattern, int mask, float minScore, int[] searchBuffer) {
		int len = pattern.length();
		if (len >= words.length) {
			return new int[0];
		}
		// scan the words with that length
		int cnt;
		// see if we should use a character-specific search to find our starting point:
		// pick the pattern letter with the shortest per-character list
		int bestMatch = Integer.MAX_VALUE;
		int[] prescan = null;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c < 'a' || c > 'z') {
				continue;
			}
			int[] ptmp = byCharMasks[len][c - 'a'];
			int cand = ptmp.length;
			if (cand < bestMatch) {
				bestMatch = cand;
				prescan = ptmp;
			}
		}
		// Example: 1000 five-letter words and pattern "a_e__", with 400 words in the 'a' list and
		// 600 in 'e'. Since 400 is not above 500, only the 'a' list is prescanned. If the best
		// list exceeds half the row, or the pattern has no a–z letter (bestMatch stays MAX_VALUE),
		// the full row is scanned.
		if (bestMatch > masks[len].length / 2) {
			// too many words contain the character, so there's not much to
			// gain from matching
			prescan = null;
		}
		if (prescan == null) {
			cnt = searchPrescan(mask, len, searchBuffer);
		} else {
			cnt = searchPrescan(prescan, mask, len, searchBuffer);
		}
		// check with max pos mask
		int posMask = computePosMask(pattern);
		cnt = searchPosScan(posMask, len, cnt, searchBuffer);
		// filter by score, then check with actual char scan
		cnt = scoreFilter(len, cnt, minScore, searchBuffer);
		cnt = searchCheckChars(pattern, len, cnt, searchBuffer);
		// return array of the correct size
		int[] ret = new int[cnt];
		System.arraycopy(searchBuffer, 0, ret, 0, cnt);
		return ret;
	}

	/**
	 * For each non-'_' position, keeps only candidates whose letter there equals the pattern's,
	 * compacting the buffer each pass; surviving indexes keep their order.
	 */
	private int searchCheckChars(String pattern, int len, int cnt, int[] searchBuffer) {
		int matchCount = cnt;
		String[] silst = words[len];
		for (int i = 0; i < len; i++) {
			char c = pattern.charAt(i);
			if (c != '_') {
				int pos = 0;
				for (int ax = 0; ax < matchCount; ax++) {
					int ix = searchBuffer[ax];
					if (silst[ix].charAt(i) == c) {
						searchBuffer[pos++] = ix;
					}
				}
				matchCount = pos;
			}
		}
		return matchCount;
	}

	/**
	 * Keeps candidates whose score is at least minScore, preserving order.
	 */
	private int scoreFilter(int len, int cnt, float minScore, int[] searchBuffer) {
		int matchCount = 0;
		float[] slst = scores[len];
		for (int ax = 0; ax < cnt; ax++) {
			int ix = searchBuffer[ax];
			if (slst[ix] >= minScore) {
				searchBuffer[matchCount++] = ix;
			}
		}
		return matchCount;
	}

	/**
	 * Full-row prescan without branches: every index is written at searchBuffer[matchCount], but
	 * matchCount advances only when all mask bits are present, so a rejected index is overwritten
	 * by the next. val is 0 exactly on a match, and (val>>>31)|(-val>>>31) is 1 for any non-zero
	 * val. Example: mask 0110 and word mask 0111 give val 0, counted; word 0100 gives 0010,
	 * skipped.
	 */
	private int searchPrescan(int mask, int len, int[] searchBuffer) {
		int[] mlst = masks[len];
		int matchCount = 0;
		int max = mlst.length;
		for (int ix = 0; ix < max; ix++) {
			searchBuffer[matchCount] = ix;
			int val = (mlst[ix] & mask) ^ mask;
			matchCount = matchCount + 1 - ((val >>> 31) | (-val >>> 31));
		}
		return matchCount;
	}

	/**
	 * Same subset test, limited to the indexes in array, such as a per-letter list.
	 */
	private int searchPrescan(int[] array, int mask, int len, int[] searchBuffer) {
		int[] mlst = masks[len];
		int matchCount = 0;
		for (int i = 0; i < array.length; i++) {
			int ix = array[i];
			if ((mlst[ix] & mask) == mask) {
				searchBuffer[matchCount++] = ix;
			}
		}
		return matchCount;
	}

	/**
	 * Keeps candidates whose position mask contains all bits of mask.
	 */
	private int searchPosScan(int mask, int len, int cnt, int[] searchBuffer) {
		int matchCount = 0;
		int[] mlst = posMasks[len];
		for (int ax = 0; ax < cnt; ax++) {
			int ix = searchBuffer[ax];
			if ((mlst[ix] & mask) == mask) {
				searchBuffer[matchCount++] = ix;
			}
		}
		return matchCount;
	}

	/**
	 * Finds a word by its letter form: computes its mask and scans that mask's lookup bucket.
	 * Entries past this length's row or with a different mask are skipped before the text is
	 * compared. Returns the index in the length row, or -1. The lock is reentrant, so setWordScore
	 * and setOrigWord can call this while holding the write lock.
	 */
	private int getWordIndex(String lower) {
		lock.readLock().lock();
		try {
			int len = lower.length();
			if (len >= words.length) {
				return -1;
			}
			int mask = computeMask(lower);
			int bIx = mask % LOOKUP_SIZE;
			int[] lookupBucket = lookupTable[bIx];
			int[] masks = this.masks[len];
			String[] words = this.words[len];
			if (lookupBucket.length == 0) {
				return -1;
			}
			for (int ix = 0; ix < lookupBucket.length; ix++) {
				int wIx = lookupBucket[ix];
				// Bucket entries come from all lengths, so an index may exceed this row's size.
				if (wIx >= masks.length) {
					continue;
				}
				if (masks[wIx] != mask) {
					continue;
				}
				if (words[wIx].equals(lower)) {
					return wIx;
				}
			}
			return -1;
		} finally {
			lock.readLock().unlock();
		}
	}

	public void setChangeMonitor(WordList.WordListChangeMonitor cm) {
		changeMonitor = cm;
	}

	public WordList.WordListChangeMonitor getChangeMonitor() {
		return changeMonitor;
	}

	public boolean hasWord(String word) {
		return getWordIndex(word) != -1;
	}

	/**
	 * Letter form used as the key everywhere: non-letters deleted, then rebus strings folded to
	 * their chars.
	 */
	public String getLetters(String word) {
		return rebusReplace(deleteNonLetters(word), rebusStrings, rebusChars);
	}

	/**
	 * Letter form without this list's rebus folding, as the base class computes it.
	 */
	public String getTrueLetters(String word) {
		return super.getLetters(word);
	}

	/**
	 * Missing words and negative scores both report 0.
	 */
	public float getWordScore(String word) {
		int windex = getWordIndex(word);
		if (windex == -1) {
			return 0;
		} else {
			float score = scores[word.length()][windex];
			return score < 0 ? 0 : score;
		}
	}

	/**
	 * Byte j, bit k of the word's dictionary chunk becomes bit j*8+k, so chunk bytes 0x05,0x80 set
	 * bits 0, 2 and 15. Missing words, or lists without dictionary data, give an empty set.
	 */
	public BitSet getWordDictionaries(String word) {
		BitSet bs = new BitSet();
		int windex = getWordIndex(word);
		if (windex == -1 || dictSets == null) {
			return bs;
		}
		byte[] my = dictSets[word.length()];
		int px = windex * dictSetChunk;
		for (int j = 0; j < dictSetChunk; j++) {
			int val = my[px + j] & 255;
			int bit = 1;
			for (int k = 0; k < 8; k++) {
				if ((val & bit) != 0) {
					// turn on the bit
					bs.set(j * 8 + k);
				}
				bit = bit << 1;
			}
		}
		return bs;
	}

	/**
	 * Changes the score in place under the write lock; every cache is emptied because cached
	 * results were filtered by score. Unknown words throw.
	 */
	public void setWordScore(String word, float score) {
		lock.writeLock().lock();
		try {
			int windex = getWordIndex(word);
			if (windex == -1) {
				throw new IllegalArgumentException("No such word: " + word);
			}
			float oldScore = scores[word.length()][windex];
			scores[word.length()][windex] = score;
			// invalidate the search cache
			for (int ix = 0; ix < caches.length; ix++) {
				caches[ix].size = 0;
			}
			dirty = true;
			if (changeMonitor != null) {
				changeMonitor.announceScoreChange(word, oldScore, score);
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns the stored original spelling when the word exists with a non-negative score.
	 * Otherwise rebus chars found in rebusMap are expanded back to their strings; the builder is
	 * created at the first such char, seeded with the prefix before it. With X mapped to "the",
	 * "baX" returns "bathe"; a word with no rebus chars comes back unchanged.
	 */
	public String getOrigWord(String word) {
		int windex = getWordIndex(word);
		int wlen = word.length();
		// get it only if the score isn't negative.
		if (windex == -1 || scores[wlen][windex] < 0) {
			if (rebusChars.length > 0) {
				StringBuilder sb = null;
				for (int ix = 0; ix < word.length(); ix++) {
					char c = word.charAt(ix);
					String str = rebusMap.get(c);
					if (str != null) {
						if (sb == null) {
							sb = new StringBuilder(word.substring(0, ix));
						}
						sb.append(str);
					} else {
						if (sb != null) {
							sb.append(c);
						}
					}
				}
				if (sb != null) {
					return sb.toString();
				}
			}
			return word;
		} else {
			return getOrigWord(origWords[wlen][windex]);
		}
	}

	/**
	 * Decodes the 0-terminated UTF-8 bytes at offset m in two passes: count chars up to the
	 * terminator, then rewind and build a string of that capacity. Holding this monitor keeps
	 * another reader from moving the shared segment's position mid-read.
	 */
	private String getOrigWord(int m) {
		String w;
		synchronized (this) {
			ByteBuffer bb = getOrigBuffer(m);
			int off = bb.position();
			int cnt = 0;
			while (readUTFChar(bb) != 0) {
				++cnt;
			}
			StringBuilder sb = new StringBuilder(cnt);
			bb.position(off);
			for (int ix = 0; ix < cnt; ix++) {
				sb.append((char)readUTFChar(bb));
			}
			w = sb.toString();
		}
		return w;
	}

	/**
	 * Replaces the stored original spelling after checking that newOrig reduces to the same letter
	 * form as word. The new bytes are appended to origBuff, and the old bytes stay in place, no
	 * longer referenced.
	 */
	public void setOrigWord(String word, String newOrig) {
		lock.writeLock().lock();
		try {
			String rebusWord = rebusReplace(word, rebusStrings, rebusChars);
			String l2 = rebusReplace(deleteNonLetters(newOrig), rebusStrings, rebusChars);
			if (!l2.equals(rebusWord)) {
				throw new IllegalArgumentException(String.format(
						"Original value '%s' doesn't match word '%s'", newOrig, word));
			}
			int windex = getWordIndex(rebusWord);
			if (windex == -1) {
				throw new IllegalArgumentException("No such word: " + rebusWord);
			}
			origWords[rebusWord.length()][windex] = addToOrigBuff(newOrig);
			// invalidate the search cache
			for (int i = 0; i < caches.length; i++) {
				caches[i].size = 0;
			}
			dirty = true;
			if (changeMonitor != null) {
				changeMonitor.announceSpellingChange(rebusWord, newOrig, false);
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns a cache hit rate
	 */
	public float getCacheHitRate() {
		// Before any cached search both counters are 0, and float division gives NaN.
		return (float)cacheHits / (float)cacheTries;
	}

	public static WordList readTextFile(File file, char rebusChars[]) throws IOException,
			NumberFormatException {
		return readTextFile(file, new String[] {}, 0f, rebusChars);
	}

	/**
	 * Builds the unique map from the file, drops entries below absoluteScoreFloor via pruneScores,
	 * then indexes the result.
	 */
	public static WordList readTextFile(File file, String[] rebusStrings, float absoluteScoreFloor, char rebusChars[]) throws IOException,
			NumberFormatException {
		UniqueWordMap uwm = createUniqueMap(file, rebusStrings, false, makeLetterConv(rebusChars));
		uwm.pruneScores(absoluteScoreFloor);
		return new BuffWordList(uwm);
	}

	@Override
	public void writeTextFile(String filename) throws IOException {
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");
		PrintWriter w = new PrintWriter(new BufferedWriter(writer));
		for (int i = 0; i < words.length; i++) {
			int[] olst = origWords[i];
			float[] scores = this.scores[i];
			for (int j = 0; j < olst.length; j++) {
				if (scores[j] < 0) {
					continue;
				}
				// get original version of word, so we don't lose the accents
				lock.readLock().lock();
				try {
					w.print(getOrigWord(olst[j]));
				} finally {
					lock.readLock().unlock();
				}
				w.print(';');
				w.print((int)scores[j]);
				w.println();
			}
		}
		w.close();
		dirty = false;
	}

	@Override
	public UniqueWordMap createUniqueMap() {
		// Rebuilds a unique map from every row, negative scores included, with original spellings
		// decoded from origBuff.
		UniqueWordMap uwm = new UniqueWordMap(letterConv, getWordCount(), 1.5);
		for (int i = 0; i < words.length; i++) {
			String[] slst = words[i];
			int[] olst = origWords[i];
			float[] scores = this.scores[i];
			for (int j = 0; j < olst.length; j++) {
				uwm.put(slst[j], getOrigWord(olst[j]), scores[j]);
			}
		}
		return uwm;
	}

	/**
	 * Like writeTextFile, but each letter form is rewritten with the regex. Unchanged words keep
	 * their original spelling, and changed ones are written as the replaced letters.
	 * Negative-score words are not skipped here.
	 */
	public void writeTextFile(String filename, String pat, String replacement) throws IOException {
		Pattern regex = Pattern.compile(pat);
		PrintWriter w = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(filename), "UTF-8")));
		for (int i = 0; i < words.length; i++) {
			String[] slst = words[i];
			int[] olst = origWords[i];
			float[] scores = this.scores[i];
			for (int j = 0; j < olst.length; j++) {
				String l = slst[j];
				String n = regex.matcher(l).replaceAll(replacement);
				if (n.equals(l)) {
					w.printf("%s;%d%n", getOrigWord(olst[j]), (int)scores[j]);
				} else {
					w.printf("%s;%d%n", n, (int)scores[j]);
				}
			}
		}
		w.close();
		dirty = false;
	}

	/**
	 * A small move-to-front list of search results plus the scratch buffer that rawSearch filters
	 * into; all use happens under the instance's monitor.
	 */
	class Cache {
		protected int size = 0;
		protected boolean inUse;
		protected final int maskInfo[] = new int[SEARCH_CACHE_SIZE];
		protected final MatchInfo cacheInfo[] = new MatchInfo[SEARCH_CACHE_SIZE];
		/**
		 * Sized from searchBufferLen when the cache is created, so caches are rebuilt after
		 * addWord grows a row.
		 */
		protected final int searchBuffer[] = new int[searchBufferLen];
	}

	/**
	 * Result of one search: indexes into the length row captured at creation, with the pattern,
	 * mask and minScore that key it in the cache. Scores and original spellings are read live from
	 * the list. The two score summaries are computed on first call and kept, with
	 * NEGATIVE_INFINITY marking not yet computed.
	 */
	public class MatchInfo extends WordList.MatchInfo {
		private final int matches[];
		private final String pattern;
		private final int mask;
		private final String[] lenWords;
		private final float minScore;
		private float highestMatchScore = Float.NEGATIVE_INFINITY;
		private float averageMatchScore = Float.NEGATIVE_INFINITY;

		public MatchInfo(int matches[], String pattern, int mask, float minScore) {
			this.matches = matches;
			this.pattern = pattern;
			this.mask = mask;
			this.minScore = minScore;
			int len = pattern.length();
			if (len >= words.length) {
				lenWords = new String[] {};
			} else {
				// Holds this row array; addWord installs a new array with the same prefix, so the
				// kept indexes still name the same words.
				lenWords = words[len];
			}
		}

		/**
		 * Shows up to the first 10 matches as letters:score, then "..." when more exist.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder("{");
			int len = pattern.length();
			int cnt = Math.min(matches.length, 10);
			for (int ix = 0; ix < cnt; ix++) {
				if (ix > 0) {
					sb.append(", ");
				}
				int mIx = matches[ix];
				sb.append(lenWords[mIx]);
				sb.append(":");
				sb.append((int)scores[len][mIx]);
			}
			if (matches.length > 10) {
				sb.append("...");
			}
			sb.append("}");
			return sb.toString();
		}

		public String getMatchString() {
			return pattern;
		}

		public int getMatchCount() {
			return matches.length;
		}

		public String getMatch(int i) {
			return lenWords[matches[i]];
		}

		public String getOrig(int i) {
			int len = pattern.length();
			// The read lock keeps setOrigWord from replacing origWords entries during the read.
			lock.readLock().lock();
			try {
				return getOrigWord(origWords[len][matches[i]]);
			} finally {
				lock.readLock().unlock();
			}
		}

		public float getScore(int i) {
			return scores[pattern.length()][matches[i]];
		}

		/**
		 * Starts from 0, so a result with only negative scores, or none, reports 0.
		 */
		public float highestMatchScore() {
			float ret = highestMatchScore;
			if (ret == Float.NEGATIVE_INFINITY) {
				ret = 0.0f;
				int len = pattern.length();
				float[] scores = BuffWordList.this.scores[len];
				for (int i = 0; i < matches.length; i++) {
					ret = Math.max(ret, scores[matches[i]]);
				}
				highestMatchScore = ret;
			}
			return ret;
		}

		/**
		 * Mean score of the matches, so scores 10 and 20 give 15. With no matches, 0/0 gives NaN,
		 * which is then kept because it differs from the sentinel.
		 */
		public float averageMatchScore() {
			float ret = averageMatchScore;
			if (ret == Float.NEGATIVE_INFINITY) {
				int len = pattern.length();
				float[] scores = BuffWordList.this.scores[len];
				ret = 0.0f;
				for (int i = 0; i < matches.length; i++) {
					ret += scores[matches[i]];
				}
				ret /= matches.length;
				averageMatchScore = ret;
			}
			return ret;
		}
	}

	/**
	 * Command-line rewrite: loads inFile with no rebus chars and writes outFile with the pattern
	 * replacement applied to letter forms; any failure prints the trace and usage.
	 */
	public static class Convert {
		public static void main(String[] args) {
			try {
				String sIn = args[0];
				String sOut = args[1];
				String pat = args[2];
				String replace = args[3];
				WordList wl = readTextFile(new File(sIn), null);
				wl.writeTextFile(sOut, pat, replace);
			} catch (Throwable e) {
				e.printStackTrace();
				System.err.printf("%nUsage: Convert inFile outFile pat replace%n");
			}
		}
	}

	/**
	 * Loads the file loadCount times, default 10, discarding each result; failures print a trace
	 * and usage.
	 */
	public static void main(String[] args) {
		try {
			File f = new File(args[0]);
			int cnt = args.length <= 1 ? 10 : Integer.parseInt(args[1]);
			for (int ix = 0; ix < cnt; ix++) {
				readTextFile(f, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.printf("%nUsage: WordList file [loadCount]%n");
		}
	}

	/**
	 * Pairs a base word with its rebus-folded form and its index in base's row, so the rebus
	 * constructor can copy per-word data.
	 */
	private static class RebusMapping {
		String oldWord;
		String newWord;
		int oldIndex;

		public RebusMapping(String oldWord, String newWord, int oldIndex) {
			super();
			this.oldWord = oldWord;
			this.newWord = newWord;
			this.oldIndex = oldIndex;
		}
	}

	/**
	 * Root list of a rebus-derived chain, or null when built from a UniqueWordMap.
	 */
	public BuffWordList getSource() {
		return source;
	}

}
