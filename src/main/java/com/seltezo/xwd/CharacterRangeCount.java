/*
 * Counts how often each character appears at one position across a set of candidate words. The
 * counts are stored in an int array offset by baseChar, so getScore is a bounds-checked lookup
 * that returns 0 outside the stored range. rangeEnd is exclusive, and maxScore is the largest
 * count. Every constructor skips characters at or above 256.
 */
package com.seltezo.xwd;

import java.util.Arrays;

public class CharacterRangeCount extends CharacterScore {
    public char baseChar;
    /**
     * scores[x] is the count for the character baseChar + x.
     */
    public int[] scores;
    private float maxScore;
    
    @Override
    public float getScore(char c) {
        int x = c - baseChar;
        
        if (x >= 0 && x < scores.length) {
            return scores[x];
        } else {
            return 0;
        }
    }
    
    @Override
    public float getMaxScore() {
        return maxScore;
    }
    
    @Override
    public char rangeStart() {
        return baseChar;
    }
    
    @Override
    public char rangeEnd() {
        // Exclusive end: baseChar 'c' with two entries gives 'e'.
        return (char)(baseChar + scores.length);
    }
    
    /**
     * A string is counted only when its score is positive, and it counts once whatever that score
     * is. For example, "cat", "car" and "dog" at position 0 give baseChar 'c', scores {2, 1} and
     * maxScore 2. Every string must be longer than position.
     */
    public CharacterRangeCount(String[] strings, float[] scores, int position) {
        // The size of the result array is given by the minimum and maximum character.
        char min = 0xff, max = 0;
        int[] allScores = new int[256];
        int n = strings.length;
        
        for (int i = 0; i < n; i++) {
            char c = strings[i].charAt(position);
            
            if (c < 256 && scores[i] > 0) {
                allScores[c]++;
                if (min > c) {
                    min = c;
                }
                if (max < c) {
                    max = c;
                }
                if (allScores[c] > maxScore) {
                    maxScore = allScores[c];
                }
            }
        }
        // With nothing counted, min stays 255 and max stays 0, so Math.max clamps the length to 0
        // and the range is empty.
        this.scores = new int[Math.max(0, max - min + 1)];
        baseChar = min;
        System.arraycopy(allScores, baseChar, this.scores, 0, this.scores.length);
        Arrays.fill(allScores, baseChar, Math.max(baseChar, max + 1), 0);
    }
    
    public CharacterRangeCount(WordList.MatchInfo match, int pos,
            boolean allowLimit) {
        // With allowLimit, only the first 300 matches are counted. When there are more than 300
        // matches, every character below 256 also scores at least 1.
        this(match, pos, allowLimit ? 300 : Integer.MAX_VALUE,
                allowLimit && match.getMatchCount() > 300 ? 1 : 0);
    }
    
    public CharacterRangeCount(WordList.MatchInfo match, int pos,
            int limit, int minScore) {
        
        // Sparse path: count the characters, then trim the range to the first and last nonzero
        // character. With nothing counted, baseChar runs to 256 while maxChar stays 255, which
        // gives an empty array.
        if (minScore == 0) {
            int[] allScores = new int[256];
            int n = Math.min(match.getMatchCount(), limit);
            
            for (int i = 0; i < n; i++) {
                char c = match.getMatch(i).charAt(pos);
                if (c < 256) {
                    allScores[c]++;
                }
            }
            // find the min & max value index
            baseChar = 0;
            while (baseChar < 256 && allScores[baseChar] == 0) {
                baseChar++;
            }
            char maxChar = 255;
            while (maxChar >= baseChar && allScores[maxChar] == 0) {
                maxChar--;
            }
            scores = new int[maxChar - baseChar + 1];
            for (int i = 0, r = baseChar, k = scores.length; i < k; i++, r++) {
                final int v = allScores[r];
                if (v > maxScore) {
                    maxScore = v;
                }
                scores[i] = v;
                allScores[r] = 0;
            }
        } else {
            // Dense path: all 256 characters start at minScore and gain one per occurrence, so
            // baseChar is 0. For example, minScore 1 and 40 counted matches with 'e' give
            // scores['e'] = 41.
            baseChar = 0;
            scores = new int[256];
            for (int i = 0; i < 256; i++) {
                scores[i] = minScore;
            }
            int n = Math.min(match.getMatchCount(), limit);
            
            for (int i = 0; i < n; i++) {
                char c = match.getMatch(i).charAt(pos);
                if (c < 256) {
                    scores[c]++;
                }
            }
            
            for (int i = 0; i < 256; i++) {
                final int v = scores[i];
                if (v > maxScore) {
                    maxScore = v;
                }
            }
        }
    }
}
