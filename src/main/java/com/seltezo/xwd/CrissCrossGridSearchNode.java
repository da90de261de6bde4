package com.seltezo.xwd;

import com.seltezo.util.closedhash.IntIntHash;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Objects;

/**
 * Search node that scores every grid square from the words crossing it; priority is the negated
 * sum of those square scores, so lower square scores rank a node higher.
 */
public class CrissCrossGridSearchNode extends GridSearchNode {

    /**
     * Word scores below this are awful and pick crossFactors row or column 2.
     */
    private final float awfulThreshold = 15.0f;
    
    /**
     * Word scores below this but not awful are fair and pick crossFactors row or column 1;
     * anything else is good and picks 0.
     */
    private final float goodThreshold = 50.0f;

    /**
     * Penalties indexed by the across score class (good 0, fair 3, awful 6)
     * plus the down score class (good 0, fair 1, awful 2).
     */
    private final float crossFactors[] = new float[] {
        0, 10, 1000,
        10, 50, 1000000,
        1000, 1000000, 1000000000,
    };

    /**
     * With this at zero the averaging term in computeCrossScore reduces to (across + down) / 200.
     */
    private final float scoreSmooth = 0.0f;

    /** The default value for varietyFactor. */
    private static final float DEFAULT_VARIETY_FACTOR = 0.10f;

    /** The default value for depthFirstFactor. */
    public static final int DEFAULT_DEPTH_FIRST_FACTOR = 65536;

    /**
     * The score of each character in the grid.
     */
    private float charScores[];

    /**
     * The scores for each character in each word.
     */
    private CharacterScore wordScores[][];

    /** The quality factor for search. */
    private int qualityFactor = 10;

    /**
     * Reference to an array of character scores available for reuse.
     */
    WeakReference<float[]> extraCharScores;

    /**
     * Reference to an array of word scores available for reuse.
     */
    WeakReference<CharacterScore[][]> extraWordScores;

    /**
     * Reference to an array of char available for reuse.
     */
    private WeakReference<char[]> extraChars;

    /**
     * The class penalty dominates and the averaged scores only break ties within a class. For
     * example, across 40 and down 80 give index 3 + 0 = 3, so the result is 10 + 120 / 200 = 10.6.
     */
    private float computeCrossScore(float acrossScore, float downScore) {
        int crossFactorIx = acrossScore < awfulThreshold ? 6 :
            acrossScore < goodThreshold ? 3 : 0;
        crossFactorIx += downScore < awfulThreshold ? 2 : 
            downScore < goodThreshold ? 1 : 0;
        return crossFactors[crossFactorIx] +
            (acrossScore + downScore + scoreSmooth) / (2 * (100.0f + scoreSmooth));
    }

    /**
     * Returns the quality factor.
     * The default value is 10.
     */
    public int getQualityFactor() {
        return qualityFactor;
    }

    /**
     * Sets the quality factor.
     * The default value is 10.
     */
    public void setQualityFactor(int qualityFactor) {
        this.qualityFactor = qualityFactor;
    }

    /**
     * Fills word wx and rescores only the squares of wx and of incomplete crossing words. A
     * crossing word with no match leaves the node at negative infinity.
     */
    public void setString(int wx, String value) {
        super.setString(wx, value);
        latestWord = wx;

        char ch[] = state.getChars();
        WordGrid grid = state.getGrid();
        WordGrid.Word w = grid.getWord(wx);
        int wLen = w.getLetterCount();

        float wScore = options.wordList.getWordScore(value);
        // Collects every square whose score must be recomputed, so untouched squares keep their
        // earlier charScores.
        BitSet needCharScore = new BitSet(ch.length);
        wordScores[wx] = new CharacterScore[wLen];
        for (int ix = 0; ix < wLen; ix++) {
            wordScores[wx][ix] = new SingleCharacterScore(value.charAt(ix),
                        wScore);
        }
        float minWordScore = options.minCandidateScore;
        for (int ix = 0; ix < w.getLetterCount(); ix++) {
            int chx = w.getLetterIndex(ix);
            needCharScore.set(chx);

            WordGrid.Word fw = grid.getWordAt(chx, w.getDirection(), false);
            if (fw != null) {
                int fwx = fw.getWordIndex();
                if (!state.isComplete(fwx)) {
                    int fwLen = fw.getLetterCount();
                    for (int jx = 0; jx < fwLen; jx++) {
                        int fChar = fw.getLetterIndex(jx);
                        needCharScore.set(fChar);
                    }
                    // Rescore the word's characters; give up if nothing matches.
                    WordList.MatchInfo mi =
                        options.wordList.search(state, fwx, minWordScore);
                    // Returns before charScores and priority are recomputed; the negative infinity
                    // alone marks the node as a dead end.
                    if (mi.getMatchCount() == 0) {
                        priority = Float.NEGATIVE_INFINITY;
                        return;
                    }
                    wordScores[fwx] = new CharacterScore[fwLen];
                    for (int jx = 0; jx < fwLen; jx++) {
                        CharacterRangeScore s = new CharacterRangeScore(mi, jx,
                                    options.fastCount);
                        wordScores[fwx][jx] = s;
                        // A position that no candidate letter can fill makes the crossing word
                        // impossible.
                        if (s.getMaxScore() == 0.0f) {
                            priority = Float.NEGATIVE_INFINITY;
                            return;
                        }
                    }
                }
            }
        }
        // Only the marked squares are rescored; the rest of charScores still holds valid values.
        for (int chx = needCharScore.nextSetBit(0);
                    chx >= 0; chx = needCharScore.nextSetBit(chx + 1)) {
            float score = computeCharScore(chx, wordScores, null, false);
            charScores[chx] = score;
        }
        // A full re-sum rather than a delta, so any earlier drift in priority is discarded.
        priority = recomputeScore(charScores);
    }

    /**
     * Scores a candidate fill without building a node and returns null when it cannot beat
     * minScore. It is synchronized because extraChars and extraWordScores are scratch buffers
     * shared by all calls on this node.
     */
    public synchronized GSNProxy conditionalSuccessor(int wx, String value,
            float minScore) {
        char ch[] = state.getChars();
        // The scratch grid may have been cleared by the garbage collector, so it is recreated on
        // demand.
        char[] newGrid = extraChars == null ? null : extraChars.get();
        if (newGrid == null) {
            extraChars = new WeakReference<char[]>(newGrid = new char[ch.length]);
        }

        // The new grid starts as a copy of this node's letters, so this node's state is never
        // written.
        System.arraycopy(ch, 0, newGrid, 0, newGrid.length);
        WordGrid.Word w = state.getWord(wx);
        for (int ix = 0; ix < value.length(); ix++) {
            newGrid[w.letterIndices[ix]] = value.charAt(ix);
        }
        WordGrid grid = state.getGrid();

        int wLen = w.getLetterCount();

        float wScore = options.wordList.getWordScore(value);
        BitSet needCharScore = new BitSet(newGrid.length);

        CharacterScore extraWS[][] = extraWordScores == null ? null : 
            extraWordScores.get();
        if (extraWS == null) {
            extraWordScores = new WeakReference<CharacterScore[][]>(
                    extraWS = new CharacterScore[grid.getWordCount()][]);
        }
        // Copies only the row references, so unchanged words share rows with wordScores. Only rows
        // replaced below differ, and this node's wordScores stays untouched.
        for (int ix = 0, lim = extraWS.length; ix < lim; ix++) {
            extraWS[ix] = wordScores[ix];
        }

        extraWS[wx] = new CharacterScore[wLen];
        for (int ix = 0; ix < wLen; ix++) {
            extraWS[wx][ix] = new SingleCharacterScore(value.charAt(ix), wScore);
        }

        float minWordScore = options.minCandidateScore;

        for (int ix = 0; ix < wLen; ix++) {
            int chx = w.getLetterIndex(ix);
            needCharScore.set(chx);

            for (int jx = 0; jx < grid.getCrossWordCount(chx); jx++) {
                int fwx = grid.getCrossWord(chx, jx);
                // The word being placed also crosses its own squares and is skipped, since it was
                // scored above with SingleCharacterScore.
                if (fwx != wx && !state.isComplete(fwx)) {
                    WordGrid.Word fw = grid.getWord(fwx);
                    int fwLen = fw.getLetterCount();
                    for (int kx = 0; kx < fwLen; kx++) {
                        int fChar = fw.getLetterIndex(kx);
                        needCharScore.set(fChar);
                    }
                    // Rescore the crossing word's characters; give up if
                    // nothing matches.
                    extraWS[fwx] = new CharacterScore[fwLen];
                    WordList.MatchInfo mi =
                        options.wordList.search(newGrid, fw, minWordScore);
                    if (mi.getMatchCount() == 0) {
                        return null;
                    }
                    for (int kx = 0; kx < fwLen; kx++) {
                        CharacterRangeScore s = new CharacterRangeScore(mi, kx,
                                    options.fastCount);
                        extraWS[fwx][kx] = s;
                        if (s.getMaxScore() == 0.0f) {
                            return null;
                        }
                    }
                }
            }
        }
        // Priority is the negated sum, so replacing a square's old score with the new one shifts
        // it by old - new.
        float np = priority;
        for (int chx = needCharScore.nextSetBit(0);
                    chx >= 0; chx = needCharScore.nextSetBit(chx + 1)) {
            np -= computeCharScore(chx, extraWS, null, false);
            np += charScores[chx];
            // Stops at the first square that drops the running estimate to minScore, without
            // scoring the remaining squares.
            if (np <= minScore) {
                return null;
            }
        }
        if (np > minScore) {
            return new GSNProxy(np, this, wx, value);
        }
        return null;
    }

    /**
     * Overrides <code>super.makeSuccessor()</code> to copy the character
     * scores and word scores arrays.
     */
    protected GridSearchNode makeSuccessor(GridState state) {
        CrissCrossGridSearchNode result =
            (CrissCrossGridSearchNode) super.makeSuccessor(state);
        // Each successor needs its own charScores, because setString writes into it element by
        // element.
        result.charScores = charScores.clone();
        // Only the outer array is copied and the inner rows are shared; setString therefore always
        // assigns fresh rows instead of writing into existing ones.
        result.wordScores = wordScores.clone();
        return result;
    }

    /**
     * Compute the score of the grid given character scores.
     *
     * @param  charScores  the scores for all of the characters.
     */
    private float recomputeScore(float charScores[]) {
        float result = 0.0f;
        for (int ix = 0; ix < charScores.length; ix++) {
            result += charScores[ix];
        }
        // An empty grid yields zero.
        return -result;
    }

    /**
     * Builds wordScores and charScores from scratch and sets the starting priority. Unlike
     * setString, a word with no matches does not end the search here.
     */
    private void initWordScores() {
        char ch[] = state.getChars();
        WordGrid grid = state.getGrid();
        wordScores = new CharacterScore[grid.getWordCount()][];
        charScores = new float[ch.length];
        float minWordScore = options.minCandidateScore;

        for (int wx = 0; wx < grid.getWordCount(); wx++) {
            WordGrid.Word w = grid.getWord(wx);

            // If a word is incomplete, we score each of its characters from
            // the range of matching words.

            // If a word is complete, we take the word's score for each of
            // its element characters.
            int wLen = w.getLetterCount();
            wordScores[wx] = new CharacterScore[wLen];
            if (!state.isComplete(wx)) {
                WordList.MatchInfo mi =
                    options.wordList.search(state, wx, minWordScore);
                for (int ix = 0; ix < wLen; ix++) {
                    // fastCount is not used for the initial scoring, unlike the incremental paths.
                    CharacterRangeScore s = new CharacterRangeScore(mi, ix, false);
                    wordScores[wx][ix] = s;
                }
            } else {
                float wScore = options.wordList.getWordScore(w.getString(ch));
                for (int ix = 0; ix < wLen; ix++) {
                    wordScores[wx][ix] =
                        new SingleCharacterScore(w.getLetter(ix, ch), wScore);
                }
            }
        }
        for (int chx = 0; chx < ch.length; chx++) {
            float score = computeCharScore(chx, wordScores, null, false);
            charScores[chx] = score;
        }
        priority = recomputeScore(charScores);
    }

    /**
     * Returns 0 for a square in no word. It throws when the square lies in more than two words, or
     * when its only word does not contain it.
     */
    private float computeCharScore(int chx, CharacterScore wordScores[][],
                IntIntHash pointers, boolean forced) {
        WordGrid grid = state.getGrid();
        int cwLen = grid.getCrossWordCount(chx);
        if (cwLen == 0) {
            return 0.0f;
        }

        if (cwLen == 1) {
            int cw = grid.getCrossWord(chx, 0);
            WordGrid.Word w = grid.getWord(cw);
            int wLen = w.getLetterCount();

            for (int ix = 0; ix < wLen; ix++) {
                if (w.getLetterIndex(ix) == chx) {
                    float wmax = wordScores[cw][ix].getMaxScore();
                    // With a single word the other direction is treated as a perfect 100. For
                    // example, a max of 40 gives 10 + 140 / 200 = 10.7.
                    return computeCrossScore(wmax, 100.0f);
                }
            }
            throw new IllegalStateException();
        } else if (cwLen > 2) {
            throw new IllegalArgumentException();
        }
        // Starts from the full 0 to 256 character span and narrows it to the letters both crossing
        // words allow.
        int rangeStart = 0;
        int rangeEnd = 256;
        CharacterScore range[] = new CharacterScore[2];
        for (int ix = 0; ix < 2; ix++) {
            int cw = grid.getCrossWord(chx, ix);
            WordGrid.Word w = grid.getWord(cw);
            int wLen = w.getLetterCount();

            for (int jx = 0; jx < wLen; jx++) {
                if (w.getLetterIndex(jx) != chx) {
                    continue;
                }
                range[ix] = wordScores[cw][jx];
                rangeStart = Math.max(rangeStart, range[ix].rangeStart());
                rangeEnd = Math.min(rangeEnd, range[ix].rangeEnd());
                break;
            }
        }
        // Take the lowest cross score over the characters both words allow.
        float minXChScore = Float.POSITIVE_INFINITY;
        // If the intersected range is empty, or a word did not supply a score, the result stays
        // positive infinity.
        for (char tch = (char) rangeStart; tch < rangeEnd; tch++) {
            if (range[0] == null || range[1] == null) {
                continue;
            }
            float score0 = range[0].getScore(tch);
            float score1 = range[1].getScore(tch);
            score0 = computeCrossScore(score0, score1);
            if (score0 < minXChScore) {
                minXChScore = score0;
            }
        }

        // When exactly one letter fits an empty square, that letter is recorded in pointers.
        if (pointers != null && rangeEnd == rangeStart + 1) {
            char ch[] = state.getChars();
            if (ch[chx] == 0) {
                pointers.put(chx, (char) rangeStart);
            }
        }

        return minXChScore;
    }

    /**
     * Create a new search node for the given grid and initial word.
     *
     * @param  parent    the parent of the new node.
     * @param state   the current state of the grid.
     *
     * @param options    options which are shared amongst peers.
     */
    public CrissCrossGridSearchNode(GridSearchNode parent, GridState state,
                SharedOptions options) {
        this(parent, state, options, DEFAULT_DEPTH_FIRST_FACTOR,
                    DEFAULT_VARIETY_FACTOR);
    }

    /**
     * Create a new search node for the given grid and initial word.
     *
     * @param  parent         the parent of the new node.
     * @param  state     the current state of the grid.
     * @param  options        options which are shared amongst peers.
     * @param  depthFirstFactor  the depth-first factor (currently ignored).
     * @param  varietyFactor  the variety factor (currently ignored).
     */
    public CrissCrossGridSearchNode(GridSearchNode parent, GridState state,
                SharedOptions options, int depthFirstFactor,
                float varietyFactor) {
        super(parent, state, options);
        // Runs after super because crossFactors and the thresholds are only assigned once the
        // superclass constructor has returned.
        initWordScores();
    }

    public String toString() {
        return String.format("%4.2f:%s", getPriority(), dumpSequence());
    }

    /**
     * Must stay consistent with hashCode, which combines the same four values.
     */
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CrissCrossGridSearchNode o = (CrissCrossGridSearchNode) obj;
        return latestWord == o.latestWord && priority == o.priority &&
                chooseWordToFill() == o.chooseWordToFill() &&
                Arrays.equals(state.getChars(), o.state.getChars());
    }

    public int hashCode() {
        return Objects.hash(latestWord, priority, chooseWordToFill()) ^
            Arrays.hashCode(state.getChars());
    }

    public String dumpSequence() {
        if (parent == null) {
            return "<ROOT>";
        }
        // Recurses up to the root, so every ancestor must also be a CrissCrossGridSearchNode; a
        // latestWord of -1 prints as ???.
        return ((CrissCrossGridSearchNode) parent).dumpSequence() + ":" +
            (latestWord == -1 ? "???" :
            state.getGrid().getWord(latestWord).getDebugString(state.getChars()));
    }
}
