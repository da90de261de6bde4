package com.seltezo.xwd;

import com.seltezo.util.closedhash.IntIntHash;
import com.seltezo.xwd.WordGrid.Word;
import com.seltezo.xwd.WordList.MatchInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * Search node that uses a character-by-character approach to make its
 * decisions: start with the character score (# words that could possibly fill
 * it), and multiply by available words for the crossing words. Emphasize
 * the most-constrained uncompleted island. 
 * 
 * We like two knobs: ensuring "variety", and emphasizing depth-first vs 
 * breadth-first.
 */
public class GreedyGridSearchNode extends GridSearchNode {
    private static final float DEFAULT_VARIETY_FACTOR = .1f;
    public static final int DEFAULT_DEPTH_FIRST_FACTOR = 1<<16;
    private float varietyFactor = DEFAULT_VARIETY_FACTOR;
    private int depthFirstFactor = DEFAULT_DEPTH_FIRST_FACTOR;
 
    /**
     * Score for each character in the grid
     */
    private float charScores[];
    
    /**
     * # of words available for each character in each word
     */
    private CharacterScore wordScores[][];
    
    /**
     * Lower values value wordlist coverage (dictionary size) over quality of words
     */
    private int qualityFactor = 10;
    
    public int getQualityFactor() {
        return qualityFactor;
    }

    /**
     * Lower values value wordlist coverage (dictionary size) over quality of words
     */
    public void setQualityFactor(int qualityFactor) {
        this.qualityFactor = qualityFactor;
    }

    /**
     * Speed hack: start with a Map with weak references.
     */
    private final Map<MatchInfo,CharacterScore[]> rangeCache =
            Collections.synchronizedMap(new WeakHashMap<>());
    
    /**
     * Cache results here when chooseNext is called
     */
    private float chooseNextCharScores[];
    
    /**
     * Cache results here when chooseNext is called
     */
    private float chooseNextScores[];
    /**
     * Whether words whose letters are all filled in count as complete
     */
    static boolean useEffectivelyComplete = false;
    
    /**
     * Return true if every letter of the word is already filled in.
     */
    private boolean effectivelyComplete(int word) {
        // useEffectivelyComplete is static, so it applies to every node at once; when it is off,
        // no word counts as effectively complete.
        if (! useEffectivelyComplete) return false;
        final Word w = state.getWord(word);
        char chars[] = state.getChars();
        int n = w.getLetterCount();
        for (int i = 0; i < n; i++) {
            // A char of 0 is an empty cell.
            if (w.getLetter(i, chars) == 0) return false;
        }
        return true;
    }
    /**
     * This is a depth first factor, which we'd like to put at the top of
     * the operator precedence below, yet it must be big relative to the value
     * of a word (which hopefully includes score logs etc and isn't too small).
     */
    public void setDepthFirstFactor(int depthFirstFactor) {
        // The new factor applies only to scores computed afterwards; existing rows keep their
        // values.
        this.depthFirstFactor = depthFirstFactor;
    }
    
    /**
     * Values from 0 -> 1+ are possible, and affect the search. Setting it to 0
     * is helpful for deterministic creation of the same puzzle multiple times
     * with the same wordlist, e.g. for debugging.
     */
    public void setVarietyFactor(float varietyFactor) {
        this.varietyFactor = varietyFactor;
    }
    /**
     * Variety factor is legal to exceed 1, having e.g. a variety factor
     * of 4.4 means to get a mult by (0-1) 4 times and again for underflow 
     */
    private float varietyMult() {
        float multNow = 1.0f;
        float varianceLeft = varietyFactor;
        // Each whole unit above 1 multiplies by a fresh random value in [0, 1), and the remainder
        // r then gives a factor in (1 - r, 1]. Example: 2.5 gives r1 * r2 * (1 - 0.5 * r3). The
        // default 0.1 gives a factor in (0.9, 1], and 0 gives exactly 1, so there is no
        // randomness.
        while (varianceLeft > 1.0f) {
            multNow *= rand.nextFloat();
            varianceLeft -= 1.0f;
        }
        float multUnderflow = 1.0f;
        if (varietyFactor != 0) multUnderflow -= varianceLeft * rand.nextFloat();
        return multNow * multUnderflow;
    }

    /**
     * Introduce the next, latest guess.
     * This is our chance to recompute all of our our charScores
     * and wordScores, which will be cached and used in the future by
     * our conditionalSuccessor and chooseNext.
     */
    @Override
    public void setString(int word, String string) {
        super.setString(word, string);
        latestWord = word;
        char chars[] = state.getChars();
        WordGrid grid = state.getGrid();
        Word w = grid.getWord(word);
        int n = w.getLetterCount();
        
        long depthFirstFac = getDepthFirstFactor();
        // The depth-first factor is added to every placed word's score before scaling by
        // varietyMult. Example with the defaults: a word score of 50 gives (65536 + 50 * 10) *
        // mult, about 62734 when mult is 0.95.
        float score =
                (depthFirstFac + options.wordList.getWordScore(string)*qualityFactor)
                * varietyMult();            
        // The row is replaced, not written into, so nodes that share rows through the shallow
        // clone in makeSuccessor are unaffected.
        wordScores[word] = new CharacterScore[n];
        Arrays.setAll(wordScores[word], i->new SingleCharacterScore(string.charAt(i), score));

        // Try to determine which characters just got more or fewer possible words
        // in their cross words, and compare those cross words too. Complexity
        // should be proportional to the number of cells in this word.
        
        // Handle each word one character at a time
        float minScore = options.minCandidateScore;
        // Track which char scores to update at the end
        BitSet recompute = new BitSet(chars.length);
        for (int i = 0; i < w.getLetterCount(); i++) {
            int cIndex = w.getLetterIndex(i);
            // Every cell of this word and of each updated cross word is marked, because each of
            // those cells reads a row that changed.
            recompute.set(cIndex);
            int dir = w.getDirection();
            Word crossWord = grid.getWordAt(cIndex, dir, false);
            if (crossWord == null) continue; // self can be complete already
            int crossWordIndex = crossWord.getWordIndex();
            if (state.isComplete(crossWordIndex)) continue;
            // Store charScores in cell index order
            n = crossWord.getLetterCount();
            for (int j = 0; j < n; j++) {
                int crossCharIndex = crossWord.getLetterIndex(j);
                recompute.set(crossCharIndex);
            }
            // Search for the new count in the cross word
            MatchInfo mi = options.wordList.search(state, crossWordIndex, minScore);
            n = mi.getMatchCount();
            // Returning here leaves charScores unrecomputed and some rows possibly already
            // replaced; the negative-infinite priority is what marks the node as dead.
            if (n == 0) { // Fail fast if we killed off all remaining words
                priority = Float.NEGATIVE_INFINITY;
                return;
            }
            // rangeCache holds its MatchInfo keys weakly, so an entry lasts only while its key is
            // held elsewhere. Cached arrays are shared between nodes and with
            // conditionalSuccessor, so they must not be changed once stored.
            CharacterScore ranges[] = rangeCache.get(mi);
            if (ranges == null) {
                // Store word scores in word index order
                ranges = new CharacterScore[crossWord.getLetterCount()];
                // Store score for each character in this word
                for (int j = 0; j < ranges.length; j++) {
                    final CharacterRangeCount drr = 
                            new CharacterRangeCount(
                                    mi, j, options.fastCount);
                    ranges[j] = drr;
                    if (drr.getMaxScore() == 0.0f) { // Fail fast if we killed off all remaining words
                        priority = Float.NEGATIVE_INFINITY;
                        return;
                    }
                }
                rangeCache.put(mi, ranges);
            }
            wordScores[crossWordIndex] = ranges;
        }
        // Now recompute the priority scores and make them available to next call to chooseNext
        int maxIntersections = 0;
        for (int i = 0, len = chars.length; i < len; i++) {
            maxIntersections = Math.max(maxIntersections, grid.getCrossWordCount(i));
        }
        // Scratch buffer for computeCharScore, sized to the most words crossing any one cell.
        CharacterScore allCharScores[] = new CharacterScore[maxIntersections];
        for (int i = recompute.nextSetBit(0); i >= 0; i = recompute.nextSetBit(i+1)) {
            charScores[i] = computeCharScore(i, wordScores, null, false, allCharScores);
        }
        
        // Priority is the sum over all cells, not just the recomputed ones.
        priority = recomputeScore(charScores);
    }
    
    /**
     * Similar to add string above. *Please* consider the need for activeChars
     * to be right in your state, since we'll end up calling search with
     * chars as well.
     */
    @Override
    public GSNProxy conditionalSuccessor(int s, String word, float threshold) {
        // chars, wordScores and charScores are copied so the trial leaves this node unchanged. The
        // wordScores copy is shallow, so rows are only ever replaced, never written into.
        char chars[] = state.getChars().clone();
        Word w = state.getWord(s);
        // word must have one character per letter of slot s.
        for (int i = 0; i < word.length(); i++) {
            int j = w.letterIndices[i];
            chars[j] = word.charAt(i);
        }
        WordGrid grid = state.getGrid();
        int n = w.getLetterCount();
        long depthFirstFac = getDepthFirstFactor();
        float score = (depthFirstFac + options.wordList.getWordScore(word)*qualityFactor)
                * varietyMult();            
        // Track which char scores to update at the end
        BitSet recompute = new BitSet(chars.length);
        CharacterScore wordScores[][] = this.wordScores.clone();
        // Store charScores in cell index order
        wordScores[s] = new CharacterScore[n];
        Arrays.setAll(wordScores[s], i->new SingleCharacterScore(word.charAt(i), score));

        // Try to determine which characters just got more or fewer possible words
        // in their cross words, and compare those cross words too. Complexity
        // should be proportional to the number of cells in this word.
        // Handle each word one character at a time
        float minScore = options.minCandidateScore;
        for (int i = 0; i < n; i++) {
            int cIndex = w.getLetterIndex(i);
            recompute.set(cIndex);
            int crossWordCount = grid.getCrossWordCount(cIndex);
            for (int ii = 0; ii < crossWordCount; ii++) {
                int crossWordIndex = grid.getCrossWord(cIndex, ii);
                // The slot being tried is skipped, since its row was just replaced above.
                if (crossWordIndex == s) continue;
                if (state.isComplete(crossWordIndex)) continue;
                Word crossWord = grid.getWord(crossWordIndex);
                // Store charScores in cell index order
                int crossLen = crossWord.getLetterCount();
                for (int j = 0; j < crossLen; j++) {
                    int crossCharIndex = crossWord.getLetterIndex(j);
                    recompute.set(crossCharIndex);
                }
                // Search for the new count in the cross word
                MatchInfo mi = options.wordList.search(chars, crossWord, minScore);
                // null means the trial leaves some cross word with no candidate.
                if (mi.getMatchCount() == 0) return null; // Fail fast if we killed off all remaining words
                CharacterScore ranges[] = rangeCache.get(mi);
                if (ranges == null) {
                    // Store word scores in word index order
                    ranges = new CharacterScore[crossWord.getLetterCount()];
                    // Store score for each character in this word
                    for (int j = 0; j < ranges.length; j++) {
                        final CharacterRangeCount drr = 
                                new CharacterRangeCount(
                                        mi, j, options.fastCount);
                        ranges[j] = drr;
                        if (drr.getMaxScore() == 0.0f) return null; // Fail fast if we killed off all remaining words
                    }
                    rangeCache.put(mi, ranges);
                }
                wordScores[crossWordIndex] = ranges;
            }
        }
        // Now compute the priority scores and hope they meet our minimums
        int maxIntersections = 0;
        for (int i = 0, len = chars.length; i < len; i++) {
            maxIntersections = Math.max(maxIntersections, grid.getCrossWordCount(i));
        }
        CharacterScore allCharScores[] = new CharacterScore[maxIntersections];
        float charScores[] = this.charScores.clone();
        for (int i = recompute.nextSetBit(0); i >= 0; i = recompute.nextSetBit(i+1)) {
            charScores[i] = computeCharScore(i, wordScores, null, false, allCharScores);
        }
        // TODO: this can go really wrong, allowing search with chars that
        // can never find a proper set of intersecting words
        
        float r = recomputeScore(charScores);
        // Only a total strictly above threshold yields a proxy; anything else returns null, just
        // like a dead end.
        return r > threshold ? new GSNProxy(r, this, s, word) : null;
    }
    
    /**
     * This overrides the parent method in GridSearchNode
     */
    @Override
    public int chooseWordToFillQuality() {
        return chooseWordToFillGreedy();
    }
    
    /**
     * This overrides the parent method in GridSearchNode
     */
    @Override
    public int chooseWordToFillStd() {
        return chooseWordToFillGreedy();
    }
    
    /**
     * Prefer going with a strategy that works on the "frontier" or edge of the
     * islands of a partially filled grid. Choose a word that is:
     * 1. On an edge... or min # of edges.
     */
    @Override
    protected int chooseWordToFillFrontier() {
        // -1 means no word has been placed in this node yet, so there is no latest word to build
        // from.
        if (latestWord == -1) return chooseWordToFillGreedy();
        WordGrid grid = state.getGrid();
        char puzzleChars[] = state.getChars();
        Word latest = state.getWord(latestWord);
        int w = grid.getWidth();
        int h = grid.getHeight();
        
        // Allow some simple neighborhood tracking to build on itself
        // We can't just require it because deterministic search is not 
        // powerful enough. We could conditionalSuccessor/score for each
        // required neighborhood
        BitSet neighborhood = options.neighborhood;
        // Emphasize parallels to build into longer chains
        if (options.emphasizeNeighborhoods) {
            // Find smallest (chain of) nonempty neighborhoods that intersect
            ArrayList<BitSet> nhs = new ArrayList<>();
            int minCard = Integer.MAX_VALUE;
            BitSet minBits = null;
            for (int i = 0, nw = state.getWordCount(); i < nw; i++) {
                if (state.isComplete(i)) continue;
                if (neighborhood != null && ! neighborhood.get(i)) continue;
                // Each island is measured once: a word already inside a recorded island is
                // skipped.
                boolean known = false;
                for (BitSet knownBits : nhs) {
                    if (knownBits.get(i)) {
                        known = true;
                        break;
                    }
                }
                if (! known) {
                    // Measure neighborhood. Take smallest combined cardinality
                    BitSet nh = state.findIsland(i);
                    if (neighborhood != null) nh.and(neighborhood);
                    if (nh.cardinality() == 0) continue;
                    nhs.add(nh);
                    if (nh.cardinality() < minCard) {
                        minCard = nh.cardinality();
                        minBits = nh;
                    }
                }
            }
            // If no nonempty island was found, minBits is null, and no neighborhood restriction
            // applies below.
            neighborhood = minBits;
        }
        
        // Score each word by the unused cells on its edges
        int unusedEdges[] = new int [grid.getWordCount()];
        for (int i = 0, nw = grid.getWordCount(); i < nw; i++) {
            if (state.isComplete(i)) {
                // MAX_VALUE marks words that are complete or outside the neighborhood; the pick
                // after the sort skips them.
                unusedEdges[i] = Integer.MAX_VALUE; // Don't count this word
                continue;
            }
            // Measure neighborhood
            if (neighborhood != null && ! neighborhood.get(i)) {
                unusedEdges[i] = Integer.MAX_VALUE; // Don't count this word
                continue;
            }
            // Cound unused cell edges
            Word word = grid.getWord(i);
            int n = word.getLetterCount();
            int score = 0;
            int dir = word.getDirection();
            int c = word.getLetterIndex(0);
            int x = c % w;
            int y = c / w;
            boolean prevEmpty = false;
            int numEmpty = 0;
            for (int j = 0; j < n; j++) {
                boolean empty = puzzleChars[c] == 0;
                // Assume open parallel word starts from each empty cell
                if (empty) {
                    // Each run of empty cells costs 2 at its first cell. Each empty cell then
                    // counts its two side neighbours here and again below: +1 if open, -1 if
                    // filled or off the grid. Example: a lone empty cell with both sides open
                    // scores -2 + 2 + 2 = 2, and a filled cell with both sides filled scores -2.
                    if (! prevEmpty) score -= 2; // Can't count this start if contiguous
                    numEmpty++;
                    // Direction 0 walks along a row (c++), so the sides are the cells above and
                    // below. Direction 1 walks down a column, so the sides are left and right. x
                    // and y are tracked so the bound checks never wrap across rows.
                    switch (dir) {
                    case 0:
                        // Count open edges
                        if (y != 0 && puzzleChars[c-w] == 0) {
                            score++;
                        } else score--;
                        if (y != h-1 && puzzleChars[c+w] == 0) { 
                            score++;
                        } else score--;
                        break;
                    case 1:
                        // Count open edges
                        if (x != 0 && puzzleChars[c-1] == 0) {
                            score++;
                        } else score--;
                        if (x != w-1 && puzzleChars[c+1] == 0) { 
                            score++;
                        } else score--;
                        break;
                    }
                }
                // Current word must call out each unused cell in this area for us to be interested
                switch (dir) {
                case 0:
                    // Count open edges
                    if (y != 0 && puzzleChars[c-w] == 0) {
                        score++;
                    } else score--;
                    if (y != h-1 && puzzleChars[c+w] == 0) { 
                        score++;
                    } else score--;
                    // Move to next cell
                    c++;
                    x++;
                    break;
                case 1:
                    // Count open edges
                    if (x != 0 && puzzleChars[c-1] == 0) {
                        score++;
                    } else score--;
                    if (x != w-1 && puzzleChars[c+1] == 0) { 
                        score++;
                    } else score--;
                    // Move to next cell
                    c+=w;
                    y++;
                    break;
                }
                prevEmpty = empty;
            }
            // Store the edge score; MIN_VALUE if we have no work to do
            unusedEdges[i] = score;
            // A word with no empty cell gets MIN_VALUE, so it sorts first below.
            if (numEmpty == 0) unusedEdges[i] = Integer.MIN_VALUE;
        }
        
        BitSet crosses = state.allCrosses(latestWord);
        
        // If we just did a forced word like forcedNext, then allow the next word to flow
        // to any of its crosses as well as to the crosses of the latest word.
        int fn = options.forcedNext;
        // The forced word's crosses are added only while that word is still incomplete.
        if (fn != -1 && ! state.isComplete(fn)) {
            BitSet xcrosses = state.allCrosses(fn);
            for (int i = xcrosses.nextSetBit(0); i != -1; i = xcrosses.nextSetBit(i+1)) {
                if (! state.isComplete(i)) crosses.set(i);
            }
        }
        // Check for open edges even if we used no letters from them.
        // Basically favor unused parallels and peninsulas at the same priority
        int crossCounts[] = cwFindAdjacentParallels(grid, puzzleChars, latest, w, h);
        for (int i = 0; i < crossCounts.length; i++) {
            // Only words that gathered more than one adjacency count here. A cell past a wall adds
            // -1000, which keeps that word out.
            if (crossCounts[i] > 1) {
                crosses.set(i);
            }
        }
        
        int partialWords = -1;
        int achieved = cwCountCrossesOrEquivalent(crosses);
        
        if (achieved > 0) {
            int chosen = -1;
            // tmp is sized by cwCountCrossesOrEquivalent, which applies the same filter as the
            // loop below. So tmpi ends equal to achieved, and the sort sees no null entries.
            Word tmp[] = new Word[achieved];
            int tmpi = 0;
            for (int i = crosses.nextSetBit(0); i != -1; 
                    i = crosses.nextSetBit(i+1)) {
                if (state.isComplete(i) || effectivelyComplete(i) || ! checkAcceptable(i)) continue;
                tmp[ tmpi++] = grid.getWord( i);
            }
            // Scores are compared as floats so that subtracting MIN_VALUE from MAX_VALUE cannot
            // overflow. Ascending order puts words with fewer open edges first, and words with no
            // empty cell (MIN_VALUE) ahead of all others.
            Arrays.sort(tmp, new Comparator<Word>() {
                @Override
                public int compare(Word o1, Word o2) {
                    float us1 = unusedEdges[o1.getWordIndex()];
                    float us2 = unusedEdges[o2.getWordIndex()];
                    float score = us1 - us2;
                    if (score < 0) return -1;
                    if (score == 0) return 0;
                    return 1;
                }
            });
            cwSetNextWords(tmpi, tmp);
            for (int i = 0; i < nextWords.length; i++) {
                // The first sorted candidate not marked MAX_VALUE wins. If there is none, chosen
                // stays -1 and the greedy choice is used instead.
                if (unusedEdges[nextWords[i]] != Integer.MAX_VALUE) {
                    chosen = nextWords[i];
                    break;
                }
            }
            partialWords = chosen;
        }
        // Try simpler w/crosses approach if this is fruitless
        if (partialWords == -1) return chooseWordToFillGreedy();
        return partialWords;            
    }
    
    /**
     * Choose the next word to fill, preferring crosses of the latest word
     * and otherwise the best-scoring word overall.
     */
    public int chooseWordToFillGreedy() {
        int partialWords = -1;
        WordGrid grid = state.getGrid();
        char chars[] = state.getChars();
        // Recalculate the choose-next scores for the current state
        synchronized (chooseNextCharScores) {
            cwComputeCharScores(grid, chars);
            cwBasicWordScores();
            // Adjust the word scores for word length
            cwAdjustForLength();
            cwRewardHistoricalFavoritesAndEdges(grid);
            // Allow some simple neighborhood tracking to build on itself
            // We can't just require it because deterministic search is not 
            // powerful enough. We could conditionalSuccessor/score for each
            // required neighborhood
            BitSet neighborhood = options.neighborhood;
            // Emphasize parallels to build into longer chains
            if (options.emphasizeNeighborhoods) {
                ArrayList<BitSet> alternativeNeighborhoods = cwFindNeighborhoods(neighborhood);
                neighborhood = cwSmallestNeighborhood(alternativeNeighborhoods);
            }
            cwStronglyPreferRequiredNeighborhood(neighborhood);
            
            if (latestWord != -1) {
                BitSet crosses = state.allCrosses(latestWord);
                Word latest = state.getWord(latestWord);
                if (options.demoteParallels) {
                    // Slightly reward crossing our latest word 
                    cwRewardCrossLatest(crosses);
                }
                // Reward specification of additional constrained words
                cwRewardCrossForced(crosses);
                int w = grid.getWidth();
                int h = grid.getHeight();
                // Check for open edges even if we used no letters from them.
                // Basically favor unused parallels and peninsulas at the same priority
                int crossCounts[] = cwFindAdjacentParallels(grid, chars, latest, w, h);
                boolean longWord = latest.getLetterCount() >= 7;
                cwAdjustForParallels(crosses, crossCounts, longWord);
                if (options.hyperAgressiveChoose) {
                    int badWord = cwExpensiveDeadEndCheck(crosses);
                    // With hyperAgressiveChoose, a cross with no successors at all is returned at
                    // once, so the dead end is hit immediately.
                    if (badWord != -1) return badWord;
                }
                int achieved = cwCountCrossesOrEquivalent(crosses);
                if (achieved > 0) {
                    // The sort below uses the scores after cwGatherAndRewardCrosses has divided
                    // them.
                    Word[] tmp = cwGatherAndRewardCrosses(grid, crosses, achieved);
                    // Decreasing order of score
                    Arrays.sort(tmp, Comparator.comparingDouble( 
                            (Word w2)->chooseNextScores[ w2.getWordIndex()]).reversed());
                    cwSetNextWords(achieved, tmp);
                    // Up to softAdjacencyDepth the best cross is taken outright. Deeper than that,
                    // crosses only get their divided score and compete with every word.
                    if (depth <= options.softAdjacencyDepth)
                        partialWords = cwChooseBestFromCrosses(partialWords);
                }
            }
            if (partialWords == -1)
                partialWords = cwChooseBestFromAllScores();
        }
        return partialWords;
    }
    private int cwChooseBestFromAllScores() {
        int score = -1;
        float max = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < chooseNextScores.length; i++) {
            // The strict comparison, starting from negative infinity, means complete words are
            // never chosen and ties go to the lowest index. Returns -1 when no word is acceptable.
            if (chooseNextScores[i] > max && checkAcceptable(i)) {
                max = chooseNextScores[i];
                score = i;
            }
        }
        return score;
    }
    private int cwChooseBestFromCrosses(int score) {
        if (score == -1) {
            for (int i = 0; i < nextWords.length; i++) {
                // Negative-infinite crosses are passed over. If all of them are, -1 is returned
                // and the caller falls back to the full scan.
                if (chooseNextScores[nextWords[i]] == Float.NEGATIVE_INFINITY) continue;
                return nextWords[i]; // Choose first, the highest score
            }
        }
        return score;
    }
    private void cwSetNextWords(int tmpi, Word[] tmp) {
        nextWords = new int[tmpi];
        Arrays.setAll(nextWords, i->tmp[i].getWordIndex());
    }
    private Word[] cwGatherAndRewardCrosses(WordGrid grid, BitSet crosses, int achieved) {
        // achieved must come from cwCountCrossesOrEquivalent with the same filter used below, so
        // every slot of tmp gets filled.
        Word tmp[] = new Word[achieved];
        int tmpi = 0;
        for (int i = crosses.nextSetBit(0); i != -1; 
                i = crosses.nextSetBit(i+1)) {
            // Past softAdjacencyDepth, each gathered cross is lifted by dividing its score by 8
            // rather than being taken outright.
            if (state.isComplete(i) || effectivelyComplete(i) || ! checkAcceptable(i)) continue;
            // We have an opportunity to reward some words here big-time
            tmp[ tmpi++] = grid.getWord( i);
            // Negative scores, so we can't just multiply by a constant
            // Also we might not punish a parallel word of the latestWord too much,
            // since they may commonly occur over a few rows in crossword puzzles.
            // Reward it depending on depth levels of possible backup decisions
            if (depth > options.softAdjacencyDepth)
                chooseNextScores[i] /= 8;
        }
        return tmp;
    }
    private int cwCountCrossesOrEquivalent(BitSet crosses) {
        int achieved = 0;
        for (int i = crosses.nextSetBit(0); i != -1; i = crosses.nextSetBit(i+1)) {
            if (state.isComplete(i) || effectivelyComplete(i) || ! checkAcceptable(i)) continue;
            achieved++;
        }
        return achieved;
    }
    private int cwExpensiveDeadEndCheck(BitSet crosses) {
        for (int i = crosses.nextSetBit(0); i != -1; i = crosses.nextSetBit(i+1)) {
            if (state.isComplete(i) || effectivelyComplete(i) || ! checkAcceptable(i)) continue;
            SearchNodeProxy tries[] = generateSuccessors(i, 1, 
                    Float.NEGATIVE_INFINITY, null, 1); // Get all possible successors at depth 1
            if (tries.length == 0) {
                return i; // No successors -- we just found a failure
            }
        }
        return -1;
    }
    private void cwAdjustForParallels(BitSet crosses, int[] crossCounts, boolean longWord) {
        for (int i = 0; i < crossCounts.length; i++) {
            if (crossCounts[i] > 1) {
                crosses.set(i);
                // Decide whether to go with the neighbor or this. If this word
                // is long enough, maybe it should be a cross word instead
                if (longWord && options.preferParallels) {
                    WordGrid grid = state.getGrid();
                    Word crossParallel = grid.getWord(i);
                    int xlen = crossParallel.getLetterCount();
                    // A parallel is lifted by dividing by 5 only when the latest word has 7 or
                    // more letters and the parallel has more than 6.
                    if (xlen > 6)
                        chooseNextScores[i] /= 5;
                }
            }
        }
    }
    /**
     * Count, for each word, the cells beside the latest word that it covers.
     * Cells past a wall ('\u007f') are counted with a heavy penalty instead.
     */
    private int[] cwFindAdjacentParallels(WordGrid grid, char chars[], Word latest, int w, int h) {
        int crossCounts[] = new int[grid.getWordCount()];
        int dir = latest.getDirection();
        boolean generousParallels = options.generousParallels;
        int n = latest.getLetterCount();
        for (int i = 0; i < n; i++) {
            int ci = latest.getLetterIndex(i);
            int xi = ci % w;
            int yi = ci / w;
            if (dir == 0) {
                int score = 1;
                // Down
                int mx = generousParallels ? h : (yi+2 < h ? yi+2 : h);
                // Unless generousParallels is set, only the row directly below is scanned here,
                // and only the row directly above in the next loop. Generous scans run to the grid
                // edge. Example: an across word on row 3 looks at rows 4 and 2 only.
                for (int y = yi + 1; y < mx; y++) {
                    if (chars[xi+y*w] == WordGrid.BLACK_SQUARE) {
                        // Knock down the score of the rest of the cells,
                        // because we'll never get to use it as a parallel given 
                        // its constraints.
                        score = -1000;
                        continue;
                    }
                    incrAdj(grid, crossCounts, xi, y, dir, chars, true, score);
                }
                score = 1;
                // When yi is 0 the next loop starts at -1 and does not run.
                mx = generousParallels ? 0 : (yi-1 > 0 ? yi-1 : 0);
                for (int y = yi - 1; y >= mx; y--) {
                    if (chars[xi+y*w] == WordGrid.BLACK_SQUARE) {
                        score = -1000;
                        continue;
                    }
                    incrAdj(grid, crossCounts, xi, y, dir, chars, true, score);
                }
            } else {
                // Right
                int score = 1;
                int mx = generousParallels ? w : (xi+2 < w ? xi+2 : w);
                for (int x = xi + 1; x < mx; x++) {
                    if (chars[x+yi*w] == WordGrid.BLACK_SQUARE) {
                        score = -1000;
                        continue;
                    }
                    incrAdj(grid, crossCounts, x, yi, dir, chars, true, score);
                }
                // Left
                score = 1;
                mx = generousParallels ? 0 : (xi-1 > 0 ? xi-1 : 0);
                for (int x = xi - 1; x >= mx; x--) {
                    if (chars[x+yi*w] == WordGrid.BLACK_SQUARE) {
                        score = -1000;
                        continue;
                    }
                    incrAdj(grid, crossCounts, x, yi, dir, chars, true, score);
                }
            }
        }
        return crossCounts;
    }
   private void cwRewardCrossForced(BitSet crosses) {
        int fn = options.forcedNext;
        if (fn != -1 && ! state.isComplete(fn)) {
            // Accept these crosses as prioritized choose
            BitSet xcrosses = state.allCrosses(fn);
            for (int i = xcrosses.nextSetBit(0); i != -1; i = xcrosses.nextSetBit(i+1)) {
                if (state.isComplete(i)) continue;
                if (options.gentlerForceWords) {
                    // Allow this word to beat anything too low quality
                    chooseNextScores[i] /= 4;
                } else {
                    // Forcewords must be up at the top I guess
                    chooseNextScores[i] /= 16;
                }
                // Crosses of the forced word join the candidate set even when they do not cross
                // the latest word.
                crosses.set(i);
            }
        }
    }
    private void cwRewardCrossLatest(BitSet crosses) {
        for (int i = crosses.nextSetBit(0); i != -1; i = crosses.nextSetBit(i+1)) {
            // Slightly reward crossing our latest word
            chooseNextScores[i] /= 2.5;
        }
    }
   private void cwStronglyPreferRequiredNeighborhood(BitSet neighborhood) {
        if (neighborhood == null) return;
        for (int i = neighborhood.nextSetBit(0); i != -1; i = neighborhood.nextSetBit(i+1)) {
            // Dividing by a million lifts any finite neighborhood score close to zero, above every
            // word outside the neighborhood. Negative infinity stays negative infinity.
            chooseNextScores[i] /= 1000000.0f; // to the end of the world
        }
    }

    /**
     * Return the neighborhood with the lowest cardinality.
     */
    private BitSet cwSmallestNeighborhood(ArrayList<BitSet> neighborhoods) {
        BitSet minBits = null;
        int minCard = Integer.MAX_VALUE;
        for (BitSet knownBits : neighborhoods) {
            if (knownBits.cardinality() < minCard) {
                minCard = knownBits.cardinality();
                minBits = knownBits;
            }
        }
        return minBits;
    }
    /**
     * Return the nonempty islands of uncompleted words, each restricted to
     * the given neighborhood if there is one.
     */
    private ArrayList<BitSet> cwFindNeighborhoods(BitSet neighborhood) {
        ArrayList<BitSet> nhs = new ArrayList<>();
        for (int i = 0, nw = state.getWordCount(); i < nw; i++) {
            if (state.isComplete(i)) continue;
            if (neighborhood != null && ! neighborhood.get(i)) continue;
            boolean known = false;
            for (BitSet knownBits : nhs) {
                if (knownBits.get(i)) {
                    known = true;
                    break;
                }
            }
            if (! known) {
                // Measure neighborhood
                BitSet nh = state.findIsland(i);
                if (neighborhood != null) nh.and(neighborhood);
                if (nh.cardinality() == 0) continue;
                nhs.add(nh);
            }
        }
        return nhs;
    }

    /**
     * Favor words that earlier nodes also wanted to fill next, and
     * optionally words on the edges.
     */
    private void cwRewardHistoricalFavoritesAndEdges(WordGrid grid) {
        for (int i = 0; i < chooseNextScores.length; i++) {
            // Infinite scores are left alone, so complete words stay at negative infinity.
            if (Float.isInfinite(chooseNextScores[i])) continue;
            float divisor = 1;
            int depthLevel = 1;
            SearchNode p = parent;
            while (p != null) {
                // Every ancestor must be a GridSearchNode. The walk covers the whole path to the
                // root, so its cost grows with depth.
                GridSearchNode gsn = (GridSearchNode)p;
                int nw[] = gsn.nextWords;
                for (int j = 0; j < nw.length; j++) {
                    if (nw[j] == i) {
                        // An ancestor at depthLevel adds DEPTH_DIVISORS[depthLevel], or 5 once
                        // past the end of that table; otherwise each listing ancestor adds 1.
                        // Example: without crossOlderWords, a word listed by two ancestors gets
                        // divisor 3.
                        if (options.crossOlderWords)
                            divisor += depthLevel >= DEPTH_DIVISORS.length ? 5 : DEPTH_DIVISORS[depthLevel];
                        else divisor++;
                        break;
                    }
                }
                p = p.parent;
                depthLevel++;
            }
            // Also favor edges to build inwards
            if (options.fillEdgesFirst)
                divisor += grid.edgeCount(i);
            chooseNextScores[i] /= divisor;
        }
    }

    private void cwAdjustForLength() {
        for (int i = 0; i < chooseNextScores.length; i++) {
            float cs = chooseNextScores[i];
            // Negative-infinite scores of complete words pass through unchanged, so they stay
            // below every other word.
            if (cs < 0) continue;
            int len = state.getWord(i).getLetterCount();
            double l = GridStrategies.USE_1_1_STRATEGIES ? Math.pow(len, -1.8) : 
                Math.pow(len, -2.8);
            // Scores become zero or negative here, so every later step rewards a word by dividing
            // by a divisor above 1, which moves the score toward zero; the highest value wins.
            // Example with the 2.8 exponent: a sum of 1000 on a 5-letter word gives -sqrt(1000 *
            // 5^-2.8), about -3.32, while on a 10-letter word it gives about -1.26, so for equal
            // sums longer words rank higher.
            float d = (float)Math.sqrt(cs * l);
            chooseNextScores[i] = -d;
        }
    }
   /**
     * chooseNextScores are based on cross scores and then adjusted for length. 
     */
    private void cwBasicWordScores() {
        for (int i = 0; i < chooseNextScores.length; i++) {
            if (state.isComplete(i)) {
                // Clobber/knockout out any contributions from the grid
                chooseNextScores[i] = Float.NEGATIVE_INFINITY;
            } else {
                Word w = state.getWord(i);
                int n = w.getLetterCount();
                // Erase any penalties from chooseNextCharScores
                float score = 0;
                for (int j = 0; j < n; j++) {
                    score += chooseNextCharScores[w.getLetterIndex(j)];
                }
                // A cell whose char score is negative infinity makes the sum negative, and that is
                // clamped to 0. After the length step it stays 0, the highest possible score, so
                // words holding such a cell come first.
                chooseNextScores[i] = score < 0 ? 0 : score;
            }
        }
    }

    private void cwComputeCharScores(WordGrid grid, char chars[]) { 
        int maxIntersections = 0;
        for (int i = 0, len = chars.length; i < len; i++) {
            maxIntersections = Math.max(maxIntersections, grid.getCrossWordCount(i));
        }
        CharacterScore allCharScores[] = new CharacterScore[maxIntersections];
        for (int i = 0; i < chars.length; i++) {
            chooseNextCharScores[i] = computeCharScore(i, wordScores, null, true, allCharScores);
        }
    }
 
    @Override
    protected GridSearchNode makeSuccessor(GridState childState) {
        GreedyGridSearchNode r = (GreedyGridSearchNode) super.makeSuccessor(childState);
        // Initialize charScores and wordScores from parent data
        r.charScores = this.charScores.clone();
        r.wordScores = this.wordScores.clone();
        return r;
    }
    private float recomputeScore(float[] charScores) {
        float sum = 0;
        for (int i = 0; i < charScores.length; i++) {
            sum += charScores[i];
        }
        return sum;
    }

    /**
     * Build the initial word scores and character scores for this node.
     */
    private void initWordScores() {
        char chars[] = state.getChars();

        long depthFirstFac = getDepthFirstFactor();
        WordGrid grid = state.getGrid();
        wordScores = new CharacterScore[grid.getWordCount()][];
        charScores = new float[chars.length];
        chooseNextCharScores = new float[chars.length];
        chooseNextScores = new float[state.getWordCount()];
        float minScore = options.minCandidateScore;
        // The constructor calls this, so building a node runs one word-list search per incomplete
        // word.
        for (int i = 0; i < grid.getWordCount(); i++) {
            Word w = grid.getWord(i);
            int n = w.getLetterCount();
            // Store charScores in cell index order
            wordScores[i] = new CharacterScore[n];
            // Complete words get fixed-character rows using the same score formula as setString.
            // Incomplete words get per-position candidate ranges from a fresh search.
            if (state.isComplete(i)) {
                float score = (depthFirstFac + options.wordList.getWordScore(
                        w.getString(chars)) * qualityFactor) * varietyMult();
                Arrays.setAll(wordScores[i], p->new SingleCharacterScore(
                        w.getLetter(p, chars), score));
            } else {
                // Count the # of words that would fill in a character
                MatchInfo mi = options.wordList.search(state, i, minScore);
                Arrays.setAll(wordScores[i], p->new CharacterRangeCount(mi, p, Integer.MAX_VALUE, 0));
            }
        }
        int maxIntersections = 0;
        for (int i = 0, len = chars.length; i < len; i++) {
            maxIntersections = Math.max(maxIntersections, grid.getCrossWordCount(i));
        }
        CharacterScore allCharScores[] = new CharacterScore[maxIntersections];
        // Handle charScores at the end now that all wordscores are available
        for (int i = 0; i < chars.length; i++) {
            charScores[i] = computeCharScore(i, wordScores, null, false, allCharScores);
        }

        priority = recomputeScore(charScores);
    }
    private long getDepthFirstFactor() {
        return depthFirstFactor;
    }

    /**
     * Score one cell: the sum, over the characters allowed by every crossing
     * word, of the product of the crossing words' scores for that character.
     */
    private float computeCharScore(int i, CharacterScore wordScores[][], 
            IntIntHash banAcross, boolean chooseNext, CharacterScore allCharScores[]) {
        // Intersect the character ranges of each crossing word
        WordGrid grid = state.getGrid();
        int nIntersect = grid.getCrossWordCount(i);
        // A cell that no word crosses adds nothing to the sum.
        if (nIntersect == 0) return 0;
        char lowestStart = '\0';
        // The bounds start at the full span from 0 up to 0x100; each crossing word can only narrow
        // them.
        char highestEnd = '\u0100';
        int k = 0;
        int nn = 1; // measure characters examined
        for (int j = 0; j < nIntersect; j++) {
            int crossIndex = grid.getCrossWord(i, j);
            Word intersect = grid.getWord(crossIndex);
            // nn is the product of the crossing words' lengths; for example, 5 and 3 give 15. It
            // divides the result only under the 1.1 strategies.
            nn *= intersect.getLetterCount();
            int l = 0;
            for (int n = intersect.getLetterCount(); l < n; l++) {
                int ww = intersect.getLetterIndex(l);
                if (ww != i) continue;
                CharacterScore rc = wordScores[crossIndex][l];
                // allCharScores is a buffer reused for every cell. Its length is the largest
                // crossing count in the grid, so k never runs past it.
                allCharScores[k++] = rc;
                char start = rc.rangeStart();
                char end = rc.rangeEnd();
                if (start > lowestStart) lowestStart = start;
                if (end < highestEnd) highestEnd = end;
                break;
            }
        }
        float scoreSum = 0;
        // lowestStart holds the largest range start and highestEnd the smallest exclusive end, so
        // this loop walks the intersection of all crossing ranges. If the ranges do not overlap,
        // the loop does not run, scoreSum stays 0 and the cell scores negative infinity. Example:
        // ranges [65,70) and [67,75) give characters 67 to 69.
        for (char c = lowestStart; c < highestEnd; c++) {
            float fullScore = 1.0f;
            if (chooseNext) {
                for (int j = 0; j < k; j++) {
                    fullScore *= allCharScores[j].getChooseNextScore(c);
                }
            } else {
                for (int j = 0; j < k; j++) {
                    fullScore *= allCharScores[j].getScore(c);
                }
            }
            scoreSum += fullScore;
        }
        if (GridStrategies.AVERAGE_LETTER_SCORES) {
            scoreSum /= highestEnd - lowestStart + 1;
        }
        if (scoreSum == 0) return Float.NEGATIVE_INFINITY;
        // Record cells that are forced to a single character
        if (highestEnd == lowestStart + 1) {
            // Reached only when the intersection holds exactly one character. The cell is recorded
            // only if it is still empty and a map was passed.
            if (banAcross != null && state.getChars()[i] == 0) {
                banAcross.put(i, lowestStart);
            }
        }

        return GridStrategies.USE_1_1_STRATEGIES ? scoreSum/nn : scoreSum;
    }

    public GreedyGridSearchNode(GridSearchNode parentSearchNode, GridState childState,
            SharedOptions opts) {
        this(parentSearchNode, childState, opts, DEFAULT_DEPTH_FIRST_FACTOR,
                DEFAULT_VARIETY_FACTOR);
    }
    public GreedyGridSearchNode(GridSearchNode parentSearchNode, GridState childState,
            SharedOptions opts, int depthFirstFactor, float varietyFactor) {
        super(parentSearchNode, childState, opts);
        // Both factors must be set before initWordScores runs, because it scores complete words
        // with them.
        this.depthFirstFactor = depthFirstFactor;
        this.varietyFactor = varietyFactor;
        // Pre-compute the priority/health score for this node
        initWordScores();
    }
    @Override
    public String toString() {
        return String.format("%4.2f:%s", getPriority(), dumpSequence());
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }
        GreedyGridSearchNode g = (GreedyGridSearchNode) o;
        // equals and hashCode both call chooseWordToFill, so comparing or hashing a node runs the
        // word choice.
        return latestWord == g.latestWord && priority == g.priority
                && chooseWordToFill() == g.chooseWordToFill()
                && Arrays.equals(state.getChars(), g.state.getChars());
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(latestWord, priority, chooseWordToFill())
                & Arrays.hashCode(state.getChars());
    }
    /**
     * Return a string describing the history of this search node path
     */
    public String dumpSequence() {
        if (parent == null) return "<ROOT>";
        // Every ancestor must be a GreedyGridSearchNode. The recursion is as deep as the path to
        // the root.
        return (((GreedyGridSearchNode) parent).dumpSequence()) + ":" + 
                (latestWord == -1 ? "???" : state.getGrid().getWord(latestWord).getDebugString(state.getChars()));
    }
}
