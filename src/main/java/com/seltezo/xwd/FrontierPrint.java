/*
 * Fingerprints a grid state by the letters already placed in unfinished words, so states that
 * agree on those squares compare equal, and a stored print can be tested against a search node.
 * The print is a flat array of (square index, letter) pairs in ascending index order, so equality
 * and hashing depend only on content.
 */
package com.seltezo.xwd;

import com.seltezo.util.closedhash.IntIntHash;

import java.util.Arrays;
import java.util.BitSet;

public class FrontierPrint extends SearchNode.Fingerprint {
    private final char[] chars;
    
    /**
     * A null freeWords considers every word; otherwise only words whose bit is set are considered.
     */
    public FrontierPrint (GridState state, BitSet freeWords) {
        this (getStateChars (state, freeWords));
    }
    
    private static char[] getStateChars (GridState state, BitSet freeWords) {
        char[] chars = state.getChars();
        IntIntHash letterHash = new IntIntHash (chars.length, 0.7);
        int nWords = state.getWordCount();
        for (int w = 0; w < nWords; w++) {
            if ((freeWords != null) && (!freeWords.get (w))) 
                continue;
            WordGrid.Word word = state.getWord (w);
            int nLetters = word.getLetterCount();
            int nFrontier = 0;
            for (int l = 0; l < nLetters; l++) {
                if (isFrontierSquare (chars, word, l)) ++nFrontier;
            }

            // Complete words and words with no letters yet add nothing.
            if ((nFrontier == 0) || (state.isComplete (w))) continue;
            
            for (int l = 0; l < nLetters; l++) {
                if (isFrontierSquare (chars, word, l)) {
                    letterHash.put (word.getLetterIndex (l), word.getLetter (l, chars));
                }
            }
        }
        // Pairs are emitted by scanning square indexes upward, so 'A' at 7 and 'B' at 3 give
        // {3,'B',7,'A'} whatever order the words came in. A square shared by two words is stored
        // once.
        char[] stateChars = new char[letterHash.size() * 2];
        int ix = 0;
        for (char i = 0; i < chars.length; i++) {
            int lv = letterHash.get (i, -1);
            if (lv != -1) {
                stateChars[ix++] = i;
                stateChars[ix++] = (char) lv;
            }
        }
        if (ix != stateChars.length) throw new IllegalStateException();
        return stateChars;
    }
    
    private static boolean isFrontierSquare (char[] chars, WordGrid.Word word, int l) {
        // A frontier square is one that already holds a letter.
        return (word.getLetter (l, chars) != '\0');
    }

    public char[] getChars() {
        return chars;
    }

    public FrontierPrint (char[] chars) {
        this.chars = chars;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(chars);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FrontierPrint other = (FrontierPrint) obj;
        if (!Arrays.equals(chars, other.chars))
            return false;
        return true;
    }

    @Override
    public boolean matches (SearchNode searchNode) {
        char[] nodeChars = ((GridSearchNode) searchNode).state.getChars();
        
        // True when the node's grid has each recorded letter at its recorded square; all other
        // squares are ignored.
        for (int i = 0; i < chars.length; i+=2) {
            if (nodeChars[chars[i]] != chars[i+1])
                return false;
        }

        return true;
    }
}
