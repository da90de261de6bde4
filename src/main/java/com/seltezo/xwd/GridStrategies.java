package com.seltezo.xwd;

/**
 * Stores strategy flags (like with useForceWords)
 * for a word list recognizer.
 */
public class GridStrategies {
	/**
	 * When determining the order to fill words, gives priority to
	 * the edges of the grid.
	 */
	public boolean fillEdgesFirst = true;
	
	/**
	 * When scoring squares, only allows score 1 for square in same
	 * column as existing letters.
	 */
	public boolean demoteParallels = false;
	
	/**
	 * When scoring a square, favors squares that extend a parallel.
	 */
	public boolean preferParallels = true;

	/** Uses the simple quick-fill pass. */
	public static boolean simpleQuickFill = true;
	
	/**
	 * When doing a minor fill, preferentially resurect words
	 * with more force, where force is word length times the
	 * limiting length of any associated word.
	 */
	public boolean useForceWords = true;
	/** Exert force based on attached words longer than pow(latched,1/n). */
	public boolean gentlerForceWords = false;
	
	/**
	 * When nothing is done for a while, deepen the depth and rejuvenate
	 * stuff from the lower depth.
	 */
	public static final boolean heuristicsWhenDeepening = false;
	
	/**
	 * Sorts candidates from a recognizer when filling in gaps,
	 * to give preferential treatment to words instead of non-words.
	 */
	public boolean sortCandidates = true;
	
	/**
	 * When creating a temporary force word in preparation for
	 * an audible grid, do you mandate the force word?
	 */
	public boolean temporaryForcedWord = false;
	
	/**
	 * Before an audible mutation, whether a word with a blank older than
	 * the make-or-break timestamp may cross words newer than the make-or-break.
	 */
	public boolean crossOlderWords = false;
	
	/*
	 * Improves the ordering of under-cued or frustrated words when picking next word.
	 */
	public boolean hyperAgressiveChoose = false;
	
	/*
	 * Early in an under-cued word, or when we have a place-holder,
	 * favor the neighbors as next move.
	 */
	public boolean emphasizeNeighborhoods = false;
	
	/**
	 * When on, allows states:
	 * One potential partner for an isolate theme word.
	 */
	public static boolean USE_1_1_STRATEGIES = true;
	
	/** Preferential treatment to a possible single theme word crossing a fill word */
	public static boolean USE_1_2_STRATEGIES = true;
	/**
	 * This is read from the static USE_1_2_STRATEGIES once per instance, when the object is built,
	 * so flipping that flag afterwards leaves existing GridStrategies objects with their old
	 * depth; only objects created later see the change. With the flag on the depth is 3; with it
	 * off the depth is Integer.MAX_VALUE, which no other int exceeds.
	 */
	public int softAdjacencyDepth = USE_1_2_STRATEGIES ? 3 : Integer.MAX_VALUE;
	
	/** When checking words against a word list, take the geometric mean of
	 * letter scores rather than the product of letter scores.
	 */
	public static boolean AVERAGE_LETTER_SCORES = false;

	/**
	 * Store all possible next words and always choose the next one by
	 * highest score.
	 */
	public static final boolean useBestFirst = false;
}
