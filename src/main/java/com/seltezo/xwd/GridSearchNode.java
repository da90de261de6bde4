/*
 * Drives a beam-limited fill of a crossword grid. chooseWordToFill picks an unfilled slot.
 * generateSuccessors then walks the word list's matches for that slot through a CandidateGenerator
 * and keeps the best candidates as lightweight GSNProxy objects, which build a real node only when
 * getNode is called. All nodes of one search share a SharedOptions object and change its counters,
 * forced word and bad-word map inside synchronized blocks. When a branch dead-ends, markDead
 * merges this node's explored and blocking sets into its parent, and branchFailed throws a
 * BadStateError whose acceptableState test decides which earlier nodes still count as acceptable.
 */
package com.seltezo.xwd;

import com.seltezo.util.OpenHashUtil;
import com.seltezo.util.Starlog;
import com.seltezo.util.closedhash.ObjectSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Formatter;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

public abstract class GridSearchNode extends SearchNode implements Cloneable {
	/**
	 * Every use is guarded by a null check, so logging is skipped when Starlog.get returns null.
	 */
	private static final Starlog DEBUG = Starlog.get(5);
	protected GridState state;
	/**
	 * clone() copies this into each successor, and GSNProxy.getNode overwrites it with the score
	 * measured when the proxy was made.
	 */
	protected float priority;
	protected SharedOptions options;

	@Override public float getPriority() {
		return priority;
	}

	public SharedOptions getOptions() {
		return options;
	}

	public void setOptions(SharedOptions options) {
		this.options = options;
	}

	@Override public GridSearchNode clone() {
		try { return (GridSearchNode) super.clone(); }
		catch (CloneNotSupportedException e) { throw new RuntimeException(e); }
	}
	
	/**
	 * A negative value means nothing is cached; setString and makeSuccessor both reset it to -1,
	 * so the next call recomputes it from the word list.
	 */
	@Override public float getQuality() {
		if (cachedQuality < 0)
			cachedQuality = state.getQuality(options.wordList);
		return cachedQuality;
	}

	/**
	 * Replaces this node's reference with a copy, so that later field assignments on the copy
	 * (beam, forcedNext, counter arrays) are not seen through other nodes that still hold the old
	 * object.
	 */
	public void cloneOptions() {
		this.options = this.options.clone();
	}

	/**
	 * With a neighborhood set, only the word slots whose bits are set must be complete. Otherwise
	 * every slot from 0 to getWordCount()-1 must be complete.
	 */
	@Override public boolean isGoalNode() {
		BitSet neighborhood = options.neighborhood;
		if (neighborhood != null) {
			for (int i = neighborhood.nextSetBit(0); i != -1; i = neighborhood.nextSetBit(i+1)) {
				if (!state.isComplete(i))
					return false;
			}
		}
		else {
			for (int i = 0; i < state.getWordCount(); i++) {
				if (!state.isComplete(i))
					return false;
			}
		}
		return true;
	}
		
	
	// Protected Data
	protected int childBranchCount = 1; // The number of children
	/**
	 * Slot index most recently filled by setString, or -1 on a node that has not filled any slot.
	 * compareTo, markDead, the fill-order choosers and createSuccessorSequence all read it.
	 */
	int latestWord = -1;
	/**
	 * Written by the fill-order choosers. Descendants read it to find slots that an ancestor
	 * preferred but did not fill.
	 */
	int[] nextWords = new int[0]; // prefered candidate words in descending order of preference
	protected BitSet nodesExplored; // word indices whose filling has been explored; used by branchFailed
	protected BitSet blockingDuplicates; // completed words that blocked candidates as duplicates; used by branchFailed
	/**
	 * Shared by all nodes. markDead uses it only to pick a random backtrack level.
	 */
	protected static Random rand = new Random();
	private float cachedQuality = -1;
	protected FrontierPrint fingerPrint;

	/**
	 * When null, every slot may be chosen. makeSuccessor resets it to null on each child, and only
	 * chooseWordToFillStd reads it.
	 */
	protected BitSet acceptableWords;

	/**
	 * The superclass ordering wins. Ties between grid nodes fall back to the latest filled string,
	 * then to the difference of absolute hash codes of the whole letter array.
	 */
	@Override public int compareTo(SearchNode node) {
		int ret = super.compareTo(node);
		if (ret != 0 || !(node instanceof GridSearchNode))
			return ret;

		GridSearchNode gsn = (GridSearchNode) node;
		int strx = state.getString(latestWord).compareTo(gsn.state.getString(gsn.latestWord));
		if (strx != 0)
			return strx;
		return Math.abs(Arrays.hashCode(state.getChars())) - Math.abs(Arrays.hashCode(gsn.state.getChars()));
	}

	@Override public String toString() {
		return String.format("%s -- Depth = %d; Score = %3.2f",
												 "<<GridSearchNode>>", depth, priority);
	}


	/**
	 * This optimization avoids the cost of creating a bunch of full-fledged
	 * objects and instead just creates an inert proxy object.
	 * The proxy object can later be "expanded" if it is really needed.
	 */
	public GSNProxy conditionalSuccessor(int forcedNext, String nextWord, float minScore) {
		// Builds a full successor with its own GridState copy only so that its priority can be
		// read once the word is placed; only that number and the inputs are kept.
		GridSearchNode ret = makeSuccessor();
		ret.setString(forcedNext, nextWord);
		// The comparison is strict, so a candidate whose score equals minScore is dropped. When
		// minScore is the current worst beam entry, a tie never displaces it.
		if (ret.getPriority() > minScore)
			return new GSNProxy(ret.getPriority(), this, forcedNext, nextWord);
		else
			return null;
	}

	/**
	 * Returns an ordered array of successor nodes.
	 * Returned nodes have the greatest priority and have
	 * priority > minScore.
	 */
	@Override public SearchNodeProxy[] generateSuccessors(float minScore) {
		int forcedNext = chooseWordToFill();
		// -1 means no slot can be filled, so the node has no children.
		if (forcedNext == -1)
			return new SearchNodeProxy[0];
		int beam = options.beam;
		// The node at depth 0 uses rootBeam, unless rootBeam is left at -1.
		if (depth == 0 && options.rootBeam != -1) {
			beam = options.rootBeam;
		}
		return generateSuccessors(forcedNext, beam, minScore, null);
	}

	public SearchNodeProxy[] generateSuccessors(int forcedNext) {
		int beam = options.beam;
		if (depth == 0 && options.rootBeam != -1) {
			beam = options.rootBeam;
		}
		// Passes negative infinity, so no score floor applies and only the beam width limits the
		// result.
		return generateSuccessors(forcedNext, beam, Float.NEGATIVE_INFINITY, null);
	}

	public SearchNodeProxy[] generateSuccessors(int forcedNext, int beamWidth, float minScore, Pattern filter) {
		return generateSuccessors(forcedNext, beamWidth, minScore, filter, options.beamMultiplier);
	}

	/**
	 * Collects, in one pass, the matches for slot forcedNext that pass the same checks as
	 * CandidateGenerator.checkCandidate. Each completed slot that rejects a word has its bit set
	 * in blocking.
	 */
	ArrayList<String> generateCandidateWords(int forcedNext, Pattern filter, BitSet blocking) {
		WordList.MatchInfo mi = options.wordList.search(state, forcedNext);
		
		if (DEBUG != null && mi.getMatchCount() > 1000) {
			DEBUG.logf("Evaluating %d successors for %s:",
												 mi.getMatchCount(),
												 this);
		}
		int wordCount		 = state.getWordCount();
		
		// build array of grid-acceptable words
		
		ArrayList<String> list = new ArrayList<>(mi.getMatchCount());
		// The label lets the duplicate checks nested below skip straight to the next match.
		word:
		for (int j = 0, limit = mi.getMatchCount(); j < limit; j++) {
			String word = mi.getMatch(j);
			// check for score threshold
			if (mi.getScore(j) < options.minCandidateScore)
				continue;
			
			// check for overlapping words
			for (int k = 0; k < wordCount; k++) {
				String checkWord = state.getCompleteWord(k);
				if (checkWord == null)
					continue;
				if (word.equals(checkWord)) {
					blocking.set(k);
					continue word;
				}
			}
			// check for substring duplication
			int ccl = options.longestSubstring;
			// Compares runs of longestSubstring+1 letters. With ccl = 3, a shared 4-letter run
			// such as "ring" blocks the word. With the default Integer.MAX_VALUE, word.length() -
			// ccl is negative, so the check never runs.
			for (int k = 0; k < word.length() - ccl; k++) {
				for (int m = 0; m < wordCount; m++) {
					String checkWord = state.getCompleteWord(m); 
					if (checkWord == null)
						continue;

					if (checkWord.length() > ccl) {
						outer:
						for (int p = 0, range = checkWord.length() - ccl; p < range; p++) {
							for (int n = 0; n <= ccl; n++) {
								if (word.charAt(k+n) != checkWord.charAt(p+n))
									continue outer;
							}
							blocking.set(m);
							continue word;
						}
					}
				}
			}
			// find() accepts a match anywhere in the word, so the pattern need not cover the whole
			// word.
			if (filter != null && !filter.matcher(word).find())
				continue;
			// This is a second floor beside minCandidateScore: a match must also score at least
			// 1.0 to be listed.
			if (mi.getScore(j) >= 1.0f)
				list.add(word);
		}
		return list;
	}
	
	
	
	/**
	 * Returns an ordered array of successor nodes.
	 * Returned nodes have the greatest priority and have
	 * priority > minScore.
	 *
	 * filter prunes successors which do not match a supplied regex
	 */
	public SearchNodeProxy[] generateSuccessors(int forcedNext, int beamWidth, float minScore, Pattern filter, int beamMultiplier) {
		// Recorded before any candidate is tried, so even a slot that yields no children counts as
		// explored. markDead later merges this into the parent, and branchFailed reads it there.
		nodesExplored.set(forcedNext);
		
		// Stays -1 until the beam is full. It then becomes allChoices * beamMultiplier, and the
		// scan stops once more candidates than that have been seen. Example: beam 20, multiplier
		// 5, 30 candidates seen when the beam fills gives 150, so the scan stops after the 151st
		// candidate.
		int minCardinality = -1;
		int numAccepted = 0;
		BitSet blocking = new BitSet(state.getWordCount());
		CandidateGenerator g = new CandidateGenerator(forcedNext, filter, blocking);
		// Sorted by GSNProxy.compareTo, highest priority first, so last() is always the weakest
		// entry. Proxies that compare equal collapse into one.
		SortedSet<GSNProxy> list = new TreeSet<>();
		int allChoices = 0;

		while (g.advance()) {
			String word = g.getValue();
			GSNProxy endOfList;
			// Once the beam is full, each new candidate must beat the weakest kept entry, which it
			// then replaces. The set size therefore never grows past beamWidth.
			if (numAccepted >= beamWidth) {
				if (minCardinality == -1)
					minCardinality = allChoices * beamMultiplier;
				else if (allChoices > minCardinality)
					break;
				endOfList = list.last();
				GSNProxy menExcluded = conditionalSuccessor(forcedNext, word, endOfList.getPriority());
				if (menExcluded != null) {
					list.remove(endOfList);
					list.add(menExcluded);
				}
			}
			else {
				GSNProxy menWhoGetToUseFork = conditionalSuccessor(forcedNext, word, minScore);
				if (menWhoGetToUseFork != null) {
					list.add(menWhoGetToUseFork);
					++numAccepted;
				}
			}
			++allChoices;
		}
		if (DEBUG != null) {
			int i = 0;
			for (GSNProxy pr : list) {
				if (i ++ >= 15) break;
				DEBUG.log("  " + pr.word);
			}
		}

		SearchNodeProxy[] nodeList = list.toArray(new SearchNodeProxy[list.size()]);
		// The nodes are already in descending priority order, as the TreeSet iterates.
		childBranchCount = nodeList.length;

		// Synchronized because the counters and forcedNext live in the options object that other
		// nodes share.
		synchronized(options) {
			// Allocated on first use after initForSearch nulls them. Success counts start at 1, so
			// the ratio below never divides by zero.
			if (options.failureCounts == null) {
				options.failureCounts = new int[state.getWordCount()];
				options.successCounts = new int[state.getWordCount()];
				options.persistentFailureCounts = new int[state.getWordCount()];
				options.persistentSuccessCounts = new int[state.getWordCount()];
				Arrays.fill(options.successCounts, 1);
				Arrays.fill(options.persistentSuccessCounts, 1);
			}
			if (nodeList.length == 0) {
				++options.failureCounts[forcedNext]; 
				++options.persistentFailureCounts[forcedNext];
			}
			else {
				++options.successCounts[forcedNext];
				++options.persistentSuccessCounts[forcedNext];
			}

			// Integer division. Example: 10 failures over 2 successes gives 5, which meets the
			// normal threshold of 5 but not the gentler one of 15.
			int failureRatio = options.failureCounts[forcedNext] / options.successCounts[forcedNext];
			if (options.useForceWords && failureRatio >= (options.gentlerForceWords ? 15 : 5)) {
				// Makes the slot that keeps failing the forced word that chooseWordToFillQuality
				// favors. Only the non-persistent counters restart; the persistent ones keep
				// growing.
				options.forcedNext = forcedNext;
				Arrays.fill(options.successCounts, 1);
				Arrays.fill(options.failureCounts, 0);
			}
			// Keeps the blocking set only when this call returned fewer than max(beamWidth, 500)
			// children and at least one completed word blocked a candidate.
			if (options.trackBlockingWords && nodeList.length < Math.max(beamWidth, 500) && blocking.cardinality() > 0) 
				blockingDuplicates = blocking; // don't record excessively.
		}
		return nodeList;
	}

	 
	// Implementation Stuff

	@Override public FrontierPrint getFingerprint() {
		// Built lazily and cached. setString and makeSuccessor clear it, because it depends on the
		// grid letters.
		if (fingerPrint == null)
			fingerPrint = new FrontierPrint(state, options.neighborhood);
		return fingerPrint;
	}

	protected GridSearchNode makeSuccessor() {
		// The child gets its own copy of the grid state, so filling a word in the child leaves
		// this node's letters unchanged.
		return makeSuccessor(new GridState(state));
	}

	protected GridSearchNode makeSuccessor(GridState state) {
		// clone() copies every field, including depth and the options reference. The lines below
		// then reset each per-node cache and set, so the child starts with nothing explored and no
		// cached quality, fingerprint or preferred words.
		GridSearchNode next	= clone();
		next.state					= state;
		next.assignID();
		next.parent					= this;
		next.depth++;
		next.acceptableWords = null;
		next.cachedQuality = -1;
		next.fingerPrint		= null;
		next.nextWords	    = EMPTY_NEXT_WORDS;
		next.nodesExplored = new BitSet(this.state.getWordCount());
		next.blockingDuplicates = new BitSet(this.state.getWordCount());
		return next;
	}

	/**
	 * Reset all the dead-ends etc.
	 */
	@Override public void initForSearch() {
		// Sizes fresh explored and blocking sets to the grid. It also nulls the shared counters,
		// so the next generateSuccessors reallocates them, and clears any forced word.
		nodesExplored = new BitSet(state.getWordCount());
		blockingDuplicates = new BitSet(state.getWordCount());
		options.failureCounts = null;
		options.successCounts = null;
		options.persistentFailureCounts = null;
		options.persistentSuccessCounts = null;
		options.forcedNext = -1;
	}
	
	/**
	 * Always ends by throwing. It takes every incomplete slot crossing an explored slot, then
	 * every incomplete slot crossing those, keeps the part inside the failing slot's island, and
	 * widens that with findIslandNeighbors. Completed blocking duplicates are added to the set
	 * that checkNeighborsAccessible tests.
	 */
	@Override public void branchFailed(final int backtrackLevel) throws BadStateError {
		// A nonzero backtrack level only takes effect when aggressive backtracking is on.
		final int severity = options.aggressiveBacktracking ? backtrackLevel : 0;
		int failingWord = chooseWordToFill(); // The word which dead-ended
		final int wordIndex = failingWord; 
		WordGrid grid                           = state.getGrid();
		final BitSet neighbors = state.findIsland(failingWord);
		BitSet beenThereDoneThat  = nodesExplored;
		BitSet ttBeenTo					= new BitSet(state.getWordCount());
		for (int i = beenThereDoneThat.nextSetBit(0); i != -1; i = beenThereDoneThat.nextSetBit(i+1)) {
			WordGrid.Word cuttofLLex      = grid.getWord(i); 
			for (int j = 0; j < cuttofLLex.getLetterCount(); j++) {
				int ndx			 = cuttofLLex.getLetterIndex(j);
				for (int k = 0, ncwc = grid.getCrossWordCount(ndx); k < ncwc; k++) {
					int cword = grid.getCrossWord(ndx, k);
					if (state.isComplete(cword))
						continue;
					ttBeenTo.set(cword);
				}
			}
		}
		BitSet badCorners = new BitSet(state.getWordCount());
		for (int i = ttBeenTo.nextSetBit(0); i != -1; i = ttBeenTo.nextSetBit(i+1)) {
			WordGrid.Word cuttofLLex      = grid.getWord(i); 
			for (int j = 0; j < cuttofLLex.getLetterCount(); j++) {
				int ndx			 = cuttofLLex.getLetterIndex(j);
				for (int k = 0, ncwc = grid.getCrossWordCount(ndx); k < ncwc; k++) {
					int cword = grid.getCrossWord(ndx, k);
					if (state.isComplete(cword))
						continue;
					badCorners.set(cword);
				}
			}
		}			
		// The union now holds slots one or two crossings away from the explored slots, counting
		// only incomplete ones.
		ttBeenTo.or(badCorners);
		neighbors.and(ttBeenTo);
		
		BitSet cnctd = state.findIslandNeighbors(neighbors);
		// Adds the completed words that blocked candidates as duplicates, so that unfilling them
		// also counts toward acceptance.
		for (int i = blockingDuplicates.nextSetBit(0); i != -1; i = blockingDuplicates.nextSetBit(i+1)) {
			if (state.isComplete(i))
				cnctd.set(i);
		}

		final BitSet neighborsConnected = cnctd;

		// Captures severity, the slot set and the failing slot as finals, so the error can judge
		// other nodes after this method has returned.
		throw new BadStateError() {
			@Override public boolean acceptableState(SearchNode node, SearchNode badNode) {
				return checkNeighborsAccessible(severity, neighborsConnected, node, badNode);
			}
			
			@Override public int failingWord() { return wordIndex;	}

			@Override public SearchNode getSource() { return GridSearchNode.this; }
		};
	}

	@Override public void markFinished() {
		super.markFinished();
	}

	/**
	 * Holds the options lock throughout, because it changes both the parent's sets and the shared
	 * bad-word map. Merging into the parent comes first, so even a node with no latest word passes
	 * its explored and blocking sets upward.
	 */
	@Override public void markDead(boolean propagate) throws BadStateError {
		synchronized(options) {
			if (parent != null) {
				GridSearchNode gsnParent = (GridSearchNode) parent;
				gsnParent.nodesExplored.or(nodesExplored);
				gsnParent.blockingDuplicates.or(blockingDuplicates);
			}
			if (latestWord == -1)
				return;
			String string = state.getString(latestWord);
			// Only strings longer than BAD_WORD_THRESH (7 by default) are counted per (slot,
			// string) pair.
			if (string.length() > BAD_WORD_THRESH) {
				WordGrid.Word word = state.getWord(latestWord);
				// With the heuristic off (badWords null), the count stays 0 and no entry is
				// stored.
				int badCount = options.badWords == null ? 0 : options.badWords.get(word, string, 0);
				// The 20th death of the same long string in the same slot, with propagate set,
				// clears the whole map and throws. The error accepts only nodes no deeper than
				// this one's depth.
				if (propagate && badCount >= BAD_WORD_COUNT_THRESH) {
					// forget all bad words and back out of this subtree
					WordStringIntMap.Iter it = options.badWords.getIterator();
					while (it.advance())
						options.badWords.remove(it.getWord(), it.getString());
					throw new BadStateError() {
						@Override public boolean acceptableState(SearchNode node, SearchNode badNode) {
							return node.depth <= badNode.depth;
						}

						@Override public SearchNode getSource() { return GridSearchNode.this; }

						@Override public int failingWord() { return GridSearchNode.this.latestWord; }
					};
				}
				if (options.badWords != null)
					options.badWords.put(word, string, badCount + 1);
			}
			if (propagate) {
				int matching = 0;
				FrontierPrint fingerprint = getFingerprint();
				// matching counts the ancestors visited up to and including the first one whose
				// fingerprint differs. A value above 1 therefore means at least the parent matched
				// this node's fingerprint.
				for (SearchNode s = parent; s != null; s = s.parent) {
					matching++;
					if (!fingerprint.matches(s))
						break;
				}
				if (matching > 1) {
					int level = 0;
					if (options.aggressiveBacktracking) {
						// Each extra level is taken with probability about 0.2. Level 0 comes
						// about 80% of the time, level 1 about 16%, and so on.
						while (rand.nextFloat() > 0.8f)
							level++;
					}
					branchFailed(level);
				}
			}
		}
	}

	/**
	 * Always reports success and ignores the set.
	 */
	@Override public boolean reconcileWithDeadStates(ObjectSet<SearchNode.Fingerprint> set) {
		return true;
	}



	/**
	 * These two constants only seed the public thresholds BAD_WORD_THRESH and
	 * BAD_WORD_COUNT_THRESH.
	 */
	private static final int MAX_WORD_SIZE_TO_STRANGLE = 7;
	private static final int MIN_BAD_STRINGS = 20;


	/**
	 * Open-addressing map from a (slot object, string) pair to a count, held in three parallel
	 * arrays. The inherited findIndex, auxPut and auxRemove probe by hash code. They call back
	 * into hasNullKey, hasDeletedKey and matchesCurrentKey, which compare against wordKey and
	 * stringKey, so those fields must be set before each lookup.
	 */
	public static class WordStringIntMap extends OpenHashUtil.GenericDoubleHash {
		@Override public Iter getIterator() { return new Iter(); }
		@Override protected boolean hasDeletedKey(int i) {
			return wordArray[i] == DELETED_WORD;
		}

		@Override protected boolean hasNullKey(int i) {
			return wordArray[i] == null;
		}

		@Override protected boolean matchesCurrentKey(int i) {
			// The slot object is compared by reference and the string by equals.
			return wordArray[i] == wordKey	&& stringArray[i].equals(stringKey);
		}


		// In Parallel
		WordGrid.Word[] wordArray;
		String[] stringArray;
		int[] intArray;

		@Override protected void init(int tabSize) {
			wordArray = new WordGrid.Word[tabSize];
			stringArray = new String[tabSize];
			intArray		= new int[tabSize];
		}

		/**
		 * put overwrites the key fields, so they are saved first and restored afterwards. Without
		 * this, a get or put that triggered the rehash would continue with the last reinserted
		 * key. Empty slots and tombstones are not carried over.
		 */
		@Override protected void rehash(int tabSize) {
			final WordGrid.Word origWordKey		 = wordKey;
			final String origStringKey = stringKey;
			final WordGrid.Word[] origWordArray = wordArray;
			final String[] origStringArray = stringArray;
			final int[] origIntArray		 = intArray;
			init(tabSize);
			for (int i = 0; i < origWordArray.length; i++) {
				if (origWordArray[i] != null && origWordArray[i] != DELETED_WORD)
					put(origWordArray[i], origStringArray[i], origIntArray[i]);
			}
			this.wordKey		= origWordKey;
			this.stringKey = origStringKey;
		}

		private WordGrid.Word wordKey;
		private String stringKey;
		public int get(WordGrid.Word word, String string, int defaultVal) {
			this.wordKey		= word;
			this.stringKey = string;
			final int hc = hash(word, string);
			final int fi = findIndex(hc);
			// findIndex returns -1 when the pair is absent, which yields defaultVal.
			return fi == -1	? defaultVal : intArray[fi];
		}

		public void put(WordGrid.Word word, String string, int value) {
			this.wordKey		= word;
			this.stringKey = string;
			final int hc = hash(word, string);
			final int ai = auxPut(hc);
			wordArray[ai] = word;
			stringArray[ai] = string;
			intArray[ai] = value;
		}

		/**
		 * Tombstone. It is a distinct object, so the reference comparison in matchesCurrentKey
		 * never mistakes it for a real slot.
		 */
		private static final WordGrid.Word DELETED_WORD = new WordGrid.Word(-1, null);
		public void remove(WordGrid.Word word, String string) {
			this.wordKey		= word;
			this.stringKey = string;
			final int hc = hash(word, string);
			// Only the key arrays are cleared; the stale count stays in intArray, and tombstones
			// are never read as live entries.
			final int ai = auxRemove(hc);
			if (ai != -1) {
				wordArray[ai] = DELETED_WORD;
				stringArray[ai] = null;
			}
		}

		private int hash(WordGrid.Word word, String string) {
			// Combines the slot index with the string's hash; int arithmetic wraps on overflow.
			return ( word.getWordIndex() * 57 + string.hashCode()); 
		}

		public class Iter extends OpenHashUtil.GenericDoubleHash.Iter	{
			public Iter() {
				super();
			}

			@Override protected void appendString(StringBuilder sb, int i) {
				// Renders an entry as {slotIndex,string}=>count.
				try (Formatter f = new Formatter(sb)){
					f.format("{%d,%s}=>%d", wordArray[i].getWordIndex(),
									 stringArray[i], intArray[i]);
				}
			}

			public WordGrid.Word getWord() {
				return wordArray[getIndex()];
			}

			public String getString() {
				return stringArray[getIndex()];
			}

			public int getCount() {
				return intArray[getIndex()];
			}
		}
	}

	///////////////////
	public static class SharedOptions extends GridStrategies implements Cloneable {
		/**
		 * Number of successors kept per expansion when rootBeam does not apply.
		 */
		public int beam								      = 20;
		/**
		 * Scales the candidate scan limit once the beam is full; see generateSuccessors.
		 */
		public int beamMultiplier             = 5;
		/**
		 * Matches scoring below this are rejected, along with any below 1.0.
		 */
		public int minCandidateScore				= 1;
		public boolean aggressiveBacktracking = false;
		public boolean generousParallels			= false;

		/**
		 * The default Integer.MAX_VALUE turns the shared-substring check off. A value n rejects
		 * words that share a run of n+1 letters with a completed word.
		 */
		public int longestSubstring						= Integer.MAX_VALUE;
		public FillOrder orderStrategy			      = FillOrder.QUALITY;

		/**
		 * null turns the bad-word heuristic off; see setBadWordsHeuristic.
		 */
		protected WordStringIntMap badWords;

		public void setBadWordsHeuristic(boolean usebadwords) {
			if (usebadwords)
				badWords = new WordStringIntMap();
			else
				badWords = null;
		}

		public boolean getBadWordsHeuristic() {
			return badWords != null;
		}

		protected final ArrayList<WordGrid.Word> fillOrder = new ArrayList<>();
		public WordList wordList;
		/**
		 * null makes isGoalNode require every slot; otherwise only the slots set here must be
		 * complete.
		 */
		public BitSet neighborhood;

		/**
		 * Indexed by slot, created on demand in generateSuccessors. Success counts start at 1. The
		 * two non-persistent arrays are reset when a forced word is chosen or released; the
		 * persistent ones are only cleared by initForSearch.
		 */
		public int[] failureCounts;
		public int[] successCounts;
		public int[] persistentFailureCounts;
		public int[] persistentSuccessCounts;

		/**
		 * Slot index that the quality chooser favors, or -1. Read and written only under the
		 * options lock.
		 */
		public int forcedNext             = -1; // global variable for forced words

		/**
		 * Beam used at depth 0; -1 means use beam.
		 */
		public int rootBeam               = -1; // special beam for search from scratch

		public boolean fastCount          = true;
		/**
		 * When false, generateSuccessors never stores a blocking set.
		 */
		public boolean trackBlockingWords = true;

		@Override public SharedOptions clone() {
			try { return (SharedOptions) super.clone(); }
			catch (CloneNotSupportedException e) { throw new RuntimeException(e); }
		}

		/**
		 * The word list given here is the one every candidate search and match count uses.
		 */
		public SharedOptions(int beam, WordList wordList) {
			super();
			this.wordList = wordList;
			this.beam = beam;
		}
	}

	/**
	 * FRONTIER currently gives the same choice as QUALITY, and UNSPECIFIED makes
	 * auxChooseWordToFill throw IllegalStateException.
	 */
	enum FillOrder { STANDARD, QUALITY, FRONTIER, UNSPECIFIED }

	public static final int[] EMPTY_NEXT_WORDS = new int[0];
	public static int BAD_WORD_THRESH = MAX_WORD_SIZE_TO_STRANGLE;
	public static int BAD_WORD_COUNT_THRESH = MIN_BAD_STRINGS;

	/**
	 * Allocates empty explored and blocking sets sized to the given state, so branchFailed and
	 * markDead can use them before initForSearch is called.
	 */
	public GridSearchNode(GridSearchNode copy, GridState state, SharedOptions options) {
		super (copy);
		this.state = state;
		this.options = options;
		this.nodesExplored = new BitSet(state.getWordCount());
		this.blockingDuplicates = new BitSet(state.getWordCount());
	}

	/**
	 * Sets the string at index in pattern.
	 */
	public void setString(int index, String string) {
		// Remembers the slot for fill-order choice and backtracking, and drops the cached
		// fingerprint and quality, since both depend on the letters.
		state.setString(index, string);
		latestWord = index;
		fingerPrint = null;
		cachedQuality = -1.0f;
	}

	/**
	 * Returns the index of a fillable word, or -1 if none exist.
	 */
	public int chooseWordToFill() {
		int word = auxChooseWordToFill();

		if (word == -1)
			return word;
		return word;
	}

	public int auxChooseWordToFill() {
		// Dispatches on orderStrategy; any value other than the three handled ones throws.
		switch (options.orderStrategy) {
		case STANDARD: return chooseWordToFillStd();
		case QUALITY: return chooseWordToFillQuality();
		case FRONTIER: return chooseWordToFillFrontier();
		default: throw new IllegalStateException();}
	}

	protected int chooseWordToFillFrontier() {
		return chooseWordToFillQuality();
	}


	/**
	 * Indexed by char code. Listed letters get -100/(rank+1): 'e' gets -100, 't' gets -50, 'z'
	 * about -3.85. Every other code below 128 gets -5, and charScore returns 0 for codes of 128
	 * and up.
	 */
	static float[] LETTER_SCORES = new float[128];
	public static final String LETTER_FREQUENCY = "etaoinshrdlucmfgypwbvkxjqz"; 
	static {
		Arrays.fill(LETTER_SCORES, -5);
		for (int i = 0; i < LETTER_FREQUENCY.length(); i++) {
			LETTER_SCORES[LETTER_FREQUENCY.charAt(i)] = -100.0f / (i+1);
		}
	}

	protected static float charScore(char c) {
		if (c < LETTER_SCORES.length)
			return LETTER_SCORES[c];
		else
			return 0;
	}
	
	/**
	 * Each cell first gets the product of the match counts of every incomplete slot through it. A
	 * slot's base score is -sqrt(sum / n³) over its n cells: three cells at 10 each give
	 * -sqrt(30/27) ≈ -1.05. Scores are negative, so each later division moves a score toward zero
	 * and raises it. Slots with fewer matches score higher.
	 */
	protected int chooseWordToFillQuality() {
		int maxScoreIndex = -1;

		char[] charsVec = state.getChars();
		float[] likelyLetters = new float[charsVec.length];
		Arrays.fill(likelyLetters, 1.0f);
		int wordCount = state.getWordCount();
		for (int w = 0; w < wordCount; w++) {
			if (state.isComplete(w))
				continue;
			WordGrid.Word wordLex	= state.getWord(w);
			float n = options.wordList.search(state, w).getMatchCount();

			for (int k = 0; k < wordLex.getLetterCount(); k++) {
				likelyLetters[wordLex.getLetterIndex(k)] *= n;
			}
		}
		float[] scores = new float[wordCount];
		WordGrid grid		 = state.getGrid();
		// Basically, we compute for a word, sum scores for letters.
		// We get score averages for each word.
		// Then, we divide the previous scores by counts of recent proximity.
		// Then check proximity to any forced words

		for (int i = 0; i < scores.length; i++) {
			// Complete slots get negative infinity, so the fallback scan's strict > test never
			// picks them.
			if (state.isComplete(i)) {
				scores[i] = Float.NEGATIVE_INFINITY;
				continue; // full words arent to be re-filled.
			}
			WordGrid.Word word = state.getWord(i); 
			int	nlcl   = word.getLetterCount();
			float sum = 0;
			for (int k = 0; k < word.getLetterCount(); k++) {
				sum += likelyLetters[word.getLetterIndex(k)];
			}
			float avg = (float) - Math.sqrt(sum / nlcl / nlcl / nlcl);
			float divisor = 1;

			int j = 1;
			// j is the distance to the ancestor, 1 for the parent. A slot that appears in an
			// ancestor's nextWords raises the divisor: by DEPTH_DIVISORS[j] (or 5 from j = 17 on)
			// with crossOlderWords, otherwise by 1.
			for (SearchNode s = parent; s != null; s = s.parent, ++j) {
				final int loc = word.getWordIndex();
				final int[] nwords = ((GridSearchNode)s).nextWords;
				for (int k = 0; k < nwords.length; k++) {
					if (nwords[k] == loc) {
						if (options.crossOlderWords)
							divisor += j >= DEPTH_DIVISORS.length ? 5 : DEPTH_DIVISORS[j];
						else
							++divisor;
						break;
					}
				}
			}
			if (options.fillEdgesFirst) {
				divisor += (float) grid.edgeCount(i);
			}
			scores[i] = avg / divisor;
		}

		if (latestWord != -1) {
			// cts starts as every slot crossing the latest word and gathers the candidate set for
			// nextWords.
			BitSet cts = state.allCrosses(latestWord);
			if (options.demoteParallels) {
				for (int c = cts.nextSetBit(0); c != -1; c = cts.nextSetBit(c+1)) {
					scores[c] /= 2.5;
				}
			}
			int alwaysnext;
			synchronized(options) {
				alwaysnext = options.forcedNext;
			}
			// The forced word's own crosses that are still incomplete get their scores divided by
			// 4 or 16, which raises them. They also join the candidate set.
			if (alwaysnext != -1 && !state.isComplete(alwaysnext)) {
				BitSet ctx = state.allCrosses(alwaysnext);
				for (int forced = ctx.nextSetBit(0); forced != -1; forced = ctx.nextSetBit(forced+1)) {
					if (!state.isComplete(forced)) {
						if (options.gentlerForceWords)
							scores[forced] /= 4;
						else
							scores[forced] /= 16;
						cts.set(forced);
					}
				}
			}
			// find words parallel and adjacent to the latest word
			WordGrid.Word wlex  = state.getWord(latestWord);
			WordGrid	 wobble = state.getGrid();
			int wdth						= wobble.getWidth();
			int hght						= wobble.getHeight();
			int[] weldability = new int[wobble.getWordCount()];
			int dir = wlex.getDirection();
			boolean allowparl = options.generousParallels; 
			for (int mj = 0, nltrl = wlex.getLetterCount(); mj < nltrl; mj++) {
				// find welds
				int mndx = wlex.getLetterIndex(mj);
				int mx = mndx % wdth;
				int my = mndx / wdth;	
				// Direction 0 scans the column through each letter; the other direction scans the
				// row. Without generousParallels, only the adjacent line on each side is scanned.
				// A black square switches the bias to -1000 for the rest of that scan.
				if (dir == 0) {
					int sgn = 1;
					int lim = hght;
					if (!allowparl && my + 2 < hght)
						lim = my + 2;
					for (int z = my + 1; z < lim; z++) {
						if (charsVec[mx + z * wdth] == WordGrid.BLACK_SQUARE)
							sgn = -1000;
						else
							incrAdj(wobble, weldability, mx,	z,	dir, charsVec, true, sgn);
					}
					sgn = 1;
					lim = 0;
					if (!allowparl && my - 1 > 0)
						lim = my - 1;

					for (int z = my - 1; z >= lim; z--) {
						if (charsVec[mx + z * wdth] == WordGrid.BLACK_SQUARE)
							sgn = -1000;
						else
							incrAdj(wobble, weldability, mx,	z,	dir, charsVec, true, sgn);
					}
				}
				else {				 // dn -- add intersections
					int sgn = 1;
					int lim = wdth;
					if (!allowparl && mx + 2 < wdth)
						lim = mx + 2;
					for (int z = mx + 1; z < lim; z++) {
						if (charsVec[z + my * wdth] == WordGrid.BLACK_SQUARE)
							sgn = -1000;
						else
							incrAdj(wobble, weldability, z,	my,	dir, charsVec, true, sgn);
					}
					sgn = 1;
					lim = 0;
					if (!allowparl && mx - 1 > 0)
						lim = mx - 1;
					for (int z = mx - 1; z >= lim; z--) {
						if (charsVec[z + my * wdth] == WordGrid.BLACK_SQUARE)
							sgn = -1000;
						else
							incrAdj(wobble, weldability, z,	my,	dir, charsVec, true, sgn);
					}
				}
			}
			// A parallel slot counts as welded when it touches empty cells beside at least two of
			// the latest word's letters.
			for (int z = 0; z < weldability.length; z++) {
				if (weldability[z] > 1)
					cts.set(z);
			}
			int nreal = 0;
			for (int i = cts.nextSetBit(0); i != -1; i = cts.nextSetBit(i+1)) {
				if (!state.isComplete(i) && checkAcceptable(i))
					++nreal;
			}
			if (nreal > 0) {
				WordGrid.Word lesLex[] = new WordGrid.Word[nreal];
				int  j = 0;
				for (int c = cts.nextSetBit(0); c != -1; c = cts.nextSetBit(c+1)) {
					if (!state.isComplete(c) && checkAcceptable(c)) {
						lesLex[j++] = grid.getWord(c);
					}
				}
				// Sorts in descending score order, so nextWords lists the preferred slots first
				// and the first finite score becomes the choice.
				Arrays.sort(lesLex, new Comparator<WordGrid.Word>() {
						@Override public int compare(WordGrid.Word o1, WordGrid.Word o2) {
							float dif = scores[o1.getWordIndex()] - scores[o2.getWordIndex()];
							if (dif < 0)
								return 1;
							else if (dif == 0)
								return 0;
							else return -1;
						}
					});

				nextWords = new int[j];
				for (int i = 0; i < j; i++)
					nextWords[i] = lesLex[i].getWordIndex();

				if (maxScoreIndex == -1) {
					for (int i = 0; i < nextWords.length; i++) { 
						if (scores[nextWords[i]] != Float.NEGATIVE_INFINITY) {
							maxScoreIndex = nextWords[i];
							break;
						}
					}
				}
			}
		}

		// Fallback when no candidate exists: the highest-scoring acceptable slot overall, or -1 if
		// every slot is complete.
		if (maxScoreIndex == -1) {
			// scan in scores
			float maxScore = Float.NEGATIVE_INFINITY;
			for (int i = 0; i < scores.length; i++) {
				if (scores[i] > maxScore && checkAcceptable(i)) {
					maxScore = scores[i];
					maxScoreIndex = i;
				}
			}
		}
		return maxScoreIndex;
	}

	/**
	 * Adds bias to the adjacency count of every word in direction dir crossing
	 * the cell (mx, my); filled cells are skipped when completedAreVertical is set.
	 */
	protected void incrAdj(WordGrid grid, int[] adj, int mx, int my, int dir, char[] cpat, boolean completedAreVertical, int bias) {
		// Cells outside the grid are ignored, so callers may pass coordinates one step past an
		// edge.
		if (mx < 0 || mx >= grid.getWidth())
			return;
		if (my < 0 || my >= grid.getHeight())
			return;
		int intrnloc = mx + grid.getWidth() * my;
		// A nonzero character marks a filled cell; only empty cells add to adjacency.
		if (completedAreVertical && cpat[intrnloc] != '\0')
			return;

		for (int k = 0, ncwc = grid.getCrossWordCount(intrnloc); k < ncwc; k++) {
			int cword = grid.getCrossWord(intrnloc, k);
			if (grid.getWord(cword).getDirection() == dir)
				adj[cword] += bias;
		}
	}

	/**
	 * Indexed by ancestor distance in chooseWordToFillQuality; index 0 is never read, because the
	 * distance starts at 1.
	 */
	protected static final int[] DEPTH_DIVISORS		 = { 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4};

	/**
	 * dead collects incomplete slots that any ancestor preferred. The cost of a slot is its match
	 * count divided by (1 + edge count) in integer math: 40 matches with 3 edges cost 10. The
	 * cheapest incomplete cross of the latest word is chosen first. Otherwise the cheapest dead
	 * slot in cost order is chosen, then the cheapest slot overall.
	 */
	protected int chooseWordToFillStd() {
		int maxScoreIndex = -1;

		BitSet dead = new BitSet(state.getWordCount());
		for (SearchNode s = parent; s != null; s = s.parent) {
			final int[] nwords = ((GridSearchNode)s).nextWords;
			for (int k = 0; k < nwords.length; k++) {
				if (!state.isComplete(nwords[k]))
					dead.set(nwords[k]);
			}
		}

		WordGrid grid								= state.getGrid();
		if (latestWord != -1) {
			int count										 = 0;
			WordGrid.Word wordLex	= grid.getWord(latestWord);
			for (int j = 0; j < wordLex.getLetterCount(); j++) {
				int ndx			 = wordLex.getLetterIndex(j);
				for (int k = 0, ncwc = grid.getCrossWordCount(ndx); k < ncwc; k++) {
					int cword = grid.getCrossWord(ndx, k);
					if (cword == latestWord || state.isComplete(cword)
							|| (acceptableWords != null && !acceptableWords.get(cword)))
						continue;
					++count;
				}
			}

			if (count > 0) {
				// This local array shadows the field until it is stored into this.nextWords below.
				// It is filled from the end because count is decremented.
				int[] nextWords			= new int[count];
				int[] nextWordCosts = new int[count];
				for (int j = 0; j < wordLex.getLetterCount(); j++) {
					int ndx			 = wordLex.getLetterIndex(j);
					for (int k = 0, ncwc = grid.getCrossWordCount(ndx); k < ncwc; k++) {
						int cword = grid.getCrossWord(ndx, k);
						if (cword == latestWord || state.isComplete(cword) || (acceptableWords != null
																																	 && !acceptableWords.get(cword)))
							continue;
						--count;
						nextWords[count] = cword;
						nextWordCosts[count] = options.wordList.search(state,
																													cword).getMatchCount();
						nextWordCosts[count] /= (1 + grid.edgeCount(cword));
					}
				}

				sortCandidates(nextWords, nextWordCosts);
				this.nextWords = nextWords;
				if (maxScoreIndex == -1) {
					maxScoreIndex = nextWords[0];
				}
			}
		}

		if (maxScoreIndex == -1) {
			int count = 0;

			for (int j = 0, limit = grid.getWordCount(); j < limit; j++) {
				int cword = grid.getWord(j).getWordIndex();
				if (state.isComplete(cword) || (acceptableWords != null && !acceptableWords.get(cword)))
					continue;
				++count;
			}
			if (count > 0) {
				int[] nextWords			= new int[count];
				int[] nextWordListorder = new int[count];

				for (int j = 0, limit = grid.getWordCount(); j < limit; j++) {
					int cword = grid.getWord(j).getWordIndex();
					if (state.isComplete(cword) || (acceptableWords != null && !acceptableWords.get(cword)))
						continue;
					--count;
					nextWords[count] = cword;
					nextWordListorder[count] = options.wordList.search(state, cword).getMatchCount();
					nextWordListorder[count] /=
						(1 + grid.edgeCount(cword));

				}
				sortCandidates(nextWords, nextWordListorder);
				if (!dead.isEmpty()) {
					for (int i = 0; i < nextWords.length; i++) { 
						if (dead.get(nextWords[i])) {
							maxScoreIndex = nextWords[i];
							break;
						}
					}
				}
				if (maxScoreIndex == -1)
					maxScoreIndex = nextWords[0];
			}
		}
		return maxScoreIndex;
	}

	/**
	 * Selection sort, ascending by cost, applying each swap to both arrays so slot and cost stay
	 * paired. An array of 0 or 1 elements is left unchanged.
	 */
	private void sortCandidates(int[] nextWords, int[] nextWordListorder) {
		final int mlim = nextWords.length - 1;
		for (int j = 0; j < mlim; j++) {
			int min = nextWordListorder[j];
			int ndx = j;
			for (int k = j + 1, nLims = nextWords.length; k < nLims; ++k) {
				if (nextWordListorder[k] < min) {
					ndx = k;
					min = nextWordListorder[k]; 
				}
			}
			// exchange
			int tt = nextWords[ndx];
			nextWords[ndx] = nextWords[j];
			nextWordListorder[ndx] = nextWordListorder[j];
			nextWords[j] = tt;
			nextWordListorder[j] = min;
		}
	}

	/**
	 * Walks depth parents and collects each one's latestWord, so the result lists filled slots
	 * from the root outward. The parent chain must be at least depth long.
	 */
	public int[] createSuccessorSequence() {
		int[] ret = new int[depth];
		GridSearchNode mptyPlace = this;
	 
		for (int j = depth - 1; j >= 0; j--) {
			ret[j] = mptyPlace.latestWord;
			mptyPlace = (GridSearchNode) mptyPlace.parent;
		}
		return ret;
	}

	/**
	 * Same as above with filr appended as the final step.
	 */
	public int[] createSuccessorSequence(int filr) {
		int[] ret = new int[depth + 1];
		GridSearchNode mptyPlace = this;

		for (int j = depth - 1; j >= 0; j--) {
			ret[j] = mptyPlace.latestWord;
			mptyPlace = (GridSearchNode) mptyPlace.parent;
		}
		ret[depth] = filr;
		return ret;
	}

	/**
	 * Accepts every slot here; both choosers consult it before preferring a slot.
	 */
	protected boolean checkAcceptable(int candidateWord) {
		return true;
	}

	public static class GSNProxy implements SearchNodeProxy, Comparable<GSNProxy> {
		public GSNProxy(float priority, GridSearchNode parent,
										int wordNum, String word) {
			this.priority = priority;
			this.parent = parent;
			this.wordNum = wordNum;
			this.word = word;
		}
		@Override public int getDepth() { return parent.getDepth() + 1; }
		@Override public SearchNode getParent() { return parent; }
		/**
		 * Each call builds a new node from the parent and stamps it with the stored priority
		 * rather than recomputing it.
		 */
		@Override public SearchNode getNode() {
			GridSearchNode ng = parent.makeSuccessor();
			ng.setString(wordNum, word);
			ng.priority = priority;
			return ng;
		}
		@Override public float getPriority() { return priority; }
		float priority;
		int wordNum;
		String word;
		final GridSearchNode parent;
		@Override public String toString() {
			return word;
		}

		@Override public boolean equals(Object o) {
			return o instanceof GSNProxy && compareTo((GSNProxy) o) == 0;
		}
		/**
		 * Higher priority sorts first. Equal priorities fall back to slot index, then to the word,
		 * so two proxies are equal only if all three match.
		 */
		@Override public int compareTo(GSNProxy arg0) {
			float dif = getPriority() - arg0.getPriority();
			if (dif < 0) {
				return 1; // pretend this is the other way to invert the order for priority-queues
			}
			else if (dif > 0) {
				return -1;
			}
			else {
				int wrdx = wordNum - arg0.wordNum;
				if (wrdx != 0)
					return wrdx;
				else
					return word.compareTo(arg0.word);
			}
		}
	}

	/**
	 * Walks the word list's matches for one slot lazily. Each advance() moves to the next match
	 * that passes checkCandidate, and getValue() returns it.
	 */
	public class CandidateGenerator {
		String value;
		int thisIndex = -1;
		WordList.MatchInfo match;
		BitSet blocking;
		Pattern filter;

		public CandidateGenerator(int forcedNext, 
															Pattern filter, BitSet blocking) {
			this.filter = filter;
			this.blocking = blocking;
			match = options.wordList.search(state, forcedNext);
		}

		/**
		 * Sets the bit of the completed slot that causes the rejection, either an identical word
		 * or a shared run of longestSubstring+1 letters. It stops at the first hit, so at most one
		 * bit is set per word.
		 */
		boolean hasDuplicates(String word) {
			int wordCount = state.getWordCount();
			for (int k = 0; k < wordCount; k++) {
				String checkWord = state.getCompleteWord(k);
				if (checkWord == null)
					continue;

				if (word.equals(checkWord)) {
					blocking.set(k);
					return true;
				}
			}
			int ccl = options.longestSubstring;
			for (int k = 0; k < word.length() - ccl; k++) {
				for (int m = 0; m < wordCount; m++) {
					String checkWord = state.getCompleteWord(m);
					if (checkWord == null)
						continue;
					if (checkWord.length() > ccl) {
						outer:
						for (int p = 0, range = checkWord.length() - ccl; p < range; p++) {
							// Checks the first letter alone before the inner loop; the outcome
							// matches comparing all ccl+1 letters.
							if (word.charAt(k) != checkWord.charAt(p))
								continue;
							for (int n = 1; n <= ccl; n++) {
								if (word.charAt(k+n) != checkWord.charAt(p+n))
									continue outer;
							}
							blocking.set(m);
							return true;
						}
					}
				}
			}
			return false;
		}

		public boolean checkCandidate(String newWord) {
			// The score is read at thisIndex, so newWord must be the match at that index, as
			// advance() guarantees.
			float score = match.getScore(thisIndex);
			// check for score threshold
			if (score < 1.0f || score < options.minCandidateScore) {
				return false;
			}
			if (hasDuplicates(newWord))
				return false;
			if (filter != null && !filter.matcher(newWord).find())
				return false;
			return true;
		}

		public boolean advance() {
			String newWord;
			while (true) {
				++thisIndex;
				// Stops at the end of the match list and leaves value holding the last accepted
				// word.
				if (thisIndex == match.getMatchCount())
					return false;
				else {
					newWord = match.getMatch(thisIndex);
					if (checkCandidate(newWord)) {
						value = newWord;
						return true;
					}
				}
			}
		}

		public String getValue() { return value; }
	}

	// special BACKTRACKING algorithms for grids

	private boolean checkNeighborsAccessible(int severity, BitSet neighbors, 
																					 SearchNode neo, SearchNode bad) {
		// neigO counts slots in the set still incomplete in the failed node, and neigN those
		// incomplete in the node being judged. With a positive severity at least neigO, only
		// direct children of the failed node are accepted. Otherwise the node is accepted when
		// more than severity of those slots are still open.
		GridState neoState = ((GridSearchNode) neo).state;
		GridState badState = ((GridSearchNode) bad).state;
		int neigN	= 0;
		int neigO = 0;

		for (int i = neighbors.nextSetBit(0); i >= 0; i = neighbors.nextSetBit(i+1)) {
			if (!badState.isComplete(i))
				neigO++;
		}
		if (severity > 0 && severity >= neigO)
			return neo.parent == bad;
		for (int i = neighbors.nextSetBit(0); i >= 0; i = neighbors.nextSetBit(i+1)) {
			if (!neoState.isComplete(i))
				neigN++;
		}

		if (neigN > severity || (DONT_FAIL_ENTIRELY && neigN == neigO))
			return true;
		
		// When temporaryForcedWord is on and a forced word is set, a rejection checks whether
		// getWordAt at any letter of the throwing node's latest word returns the forced slot. If
		// so, it drops the forced word and resets the non-persistent counters.
		synchronized(options) {
			if (options.temporaryForcedWord && options.forcedNext != -1) {
				int alwaysnext	  = options.forcedNext;
				WordGrid grid		= state.getGrid(); 
			
				WordGrid.Word w = state.getWord(latestWord);
				final int llim = w.getLetterCount();
				for (int j = 0; j < llim; j++) {													
					WordGrid.Word oh = grid.getWordAt(w.getLetterIndex(j), w.getDirection(), false);
					if (oh.getWordIndex() == alwaysnext) {
						options.forcedNext = -1;
						Arrays.fill(options.successCounts, 1);
						Arrays.fill(options.failureCounts, 0);
					}
				}
			}
		}
		return false;
	}
		
	/**
	 * When true, a node with the same number of open slots in the set as the failed node is also
	 * accepted.
	 */
	boolean DONT_FAIL_ENTIRELY = false;
}
