/*
 * Records, for each character at one position of a word set, the highest score of any word with
 * that character there. The scores are kept in a float array offset by baseChar, and getScore
 * returns 0 outside that range. Both scanning constructors fill the static tmpScores buffer while
 * holding a lock on the class. They zero the entries they touched before leaving, which the next
 * scan relies on, because it treats a stored value as the best score so far. Characters at or
 * above 256 are skipped.
 */
package com.seltezo.xwd;

import java.util.Arrays;

public class CharacterRangeScore extends CharacterScore {
    public char baseChar;
    public float[] scores;
    private float maxScore;
    /**
     * Scratch space indexed by character, shared by every instance and touched only inside
     * synchronized (CharacterRangeScore.class).
     */
    private static float[] tmpScores = new float[256];
    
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
        return (char)(baseChar + scores.length);
    }
    
    /**
     * Uses the given array directly. maxScore becomes its largest positive entry, or 0 if no entry
     * is positive.
     */
    public CharacterRangeScore(char baseChar, float[] scores) {
        this.baseChar = baseChar;
        this.scores = scores;
        for (int i = 0; i < scores.length; i++) {
            float f = scores[i];
            if (f > maxScore) {
                maxScore = f;
            }
        }
    }
    
    /**
     * For example, "ab" scored 0.5 and "ac" scored 0.8 give, at position 1, baseChar 'b', scores
     * {0.5, 0.8} and maxScore 0.8.
     */
    public CharacterRangeScore(String[] strings, float[] scores, int position) {
        // Do it this way to avoid instantiating a whole extra array. We
        // only care about the parts where we have characters. We know the
        // size of the array based on the minimum and maximum character.
        char min = 0xff, max = 0;
        
        synchronized (CharacterRangeScore.class) {
            int n = strings.length;
            
            for (int i = 0; i < n; i++) {
                char c = strings[i].charAt(position);
                
                if (c < 256) {
                    float score = scores[i];
                    
                    // The negated >= lets a higher score replace the stored one. Because the
                    // buffer starts at 0, a character whose best score is 0 or less is never
                    // recorded and never widens min or max.
                    if (!(tmpScores[c] >= score)) {
                        tmpScores[c] = score;
                        if (min > c) {
                            min = c;
                        }
                        if (max < c) {
                            max = c;
                        }
                        if (score > maxScore) {
                            maxScore = score;
                        }
                    }
                }
            }
            // With no recorded character, min stays 255 and max 0; setting max to 254 yields a
            // zero-length array and an empty fill.
            if (max < min) {
                max = (char)(min - 1); // no entries
            }
            this.scores = new float[max - min + 1];
            baseChar = min;
            System.arraycopy(tmpScores, baseChar, this.scores, 0, this.scores.length);
            // Clearing only [min, max] is enough, since min and max are widened on every write to
            // the buffer.
            Arrays.fill(tmpScores, baseChar, max + 1, 0);
        }
    }
    
    public CharacterRangeScore(WordList.MatchInfo match, int pos,
                                      boolean allowLimit) {
        // More than 300 matches with allowLimit skips the scan: every character below 256 gets the
        // highest match score, and baseChar is 0.
        if (allowLimit && match.getMatchCount() > 300) {
            this.scores = new float[256];
            baseChar = 0;
            maxScore = match.highestMatchScore();
            Arrays.fill(this.scores, maxScore);
            return;
        }
        char min = 0xff, max = 0;
        
        synchronized (CharacterRangeScore.class) {
            int n = match.getMatchCount();
            
            // Same scan as the string constructor, with each score taken from the match list; this
            // path scans every match, with no 300 cap.
            for (int i = 0; i < n; i++) {
                char c = match.getMatch(i).charAt(pos);
                
                if (c < 256) {
                    float score = match.getScore(i);
                    
                    if (!(tmpScores[c] >= score)) {
                        tmpScores[c] = score;
                        if (min > c) {
                            min = c;
                        }
                        if (max < c) {
                            max = c;
                        }
                        if (score > maxScore) {
                            maxScore = score;
                        }
                    }
                }
            }
            if (max < min) {
                max = (char)(min - 1); // no entries
            }
            this.scores = new float[max - min + 1];
            baseChar = min;
            System.arraycopy(tmpScores, baseChar, this.scores, 0,
                                    this.scores.length);
            Arrays.fill(tmpScores, baseChar, max + 1, 0);
        }
    }
}
