/*
 * Splits text at spaces and certain dashes by computing every break offset once in setText, then
 * walking that sorted array. The index bi is the shared cursor that first, last, next, previous
 * and following move, and out-of-range moves return DONE without changing it.
 */
package com.seltezo.util;

import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.util.Arrays;

/**
 * A BreakIterator that understands spaces and a few other things.
 * 
 */

public class SpaceBreakIterator extends BreakIterator {
    CharacterIterator text;
    int[] boundaries;
    int bi = 0;

    public int current() {
        return boundaries[bi];
    }

    public int first() {
        bi = 0;
        return boundaries[bi];
    }

    public int last() {
        bi = boundaries.length-1; 
        return boundaries[bi];
    }

    public CharacterIterator getText() {
        return text;
    }

    /**
     * Linear scan for the first boundary strictly after off; with boundaries 0,5,10 and off 5 it
     * moves to 10, and past the last boundary it returns DONE.
     */
    public int following(int off) {
        for( int i=0;i<boundaries.length;i++ ) {
            if( boundaries[i] > off ) {
                bi = i;
                return boundaries[i];
            }
        }
        return DONE;
    }

    public int next() {
        if( bi+1 >= boundaries.length ) {
            return DONE;
        }

        return boundaries[++bi];
    }

    public int next(int off) {
        if( bi+off >= boundaries.length || bi+off < 0 ) {
            return DONE;
        }

        bi += off;
        return boundaries[bi];
    }

    public int previous() {
        if( bi <= 0 ) {
            return DONE;
        }

        return boundaries[--bi];
    }

    public void setText(CharacterIterator text0) {
        text = text0;
        // Starting prev as a space makes the first character always hit one of the first two
        // rules, so the begin index is added a second time.
        char prev = (char)0x20;
        char c;
        boolean hyphen = false;

        IntSet bounds = new IntSet();
        bounds.add(text.getBeginIndex());
        bounds.add(text.getEndIndex());
        // Index of the current character, starting at text.getBeginIndex().
        int us = text.getBeginIndex();

        for( c=text.first(); c != CharacterIterator.DONE; us++,c = text.next() ) {
            // Break before every whitespace character.
            if( Character.isWhitespace(c) ) {
                bounds.add(us);
            }
            else if( Character.isWhitespace(prev) ) {
                bounds.add(us);
            }
            else if( Character.isLetterOrDigit(c) && hyphen ) {
                bounds.add(us);

                // It would be nice to track the digits separately,
                // so you can search on thing then find it at the
                // bottom of a range.
            }
            else if ((c == '\u1806') || (c == '\u2014')) {
                // Break before these dash characters.
                bounds.add(us);
            }

            // Marks a dash that directly follows a letter or digit, so a break goes before the
            // next letter or digit; a plain '-' after a digit is excluded, so "3-4" stays whole
            // while "well-known words" yields 0,5,10,11,16.
            hyphen = (Character.isLetterOrDigit(prev) && ((c == '-' && !Character.isDigit(prev)) 
                    || (c == (char)0xAD) || (c == '\u058A') || (c == '\u2012') || (c == '\u2013') || (c == '\u2014')));
            prev = c;
        }

        boundaries = new int[bounds.size()];
        int i = 0;

        IntSet.Iter ints = bounds.getIterator();

        while( ints.advance() ) {
            boundaries[i++]=ints.getKey();
        }

        // Sorting puts the offsets in ascending order for the navigation methods.
        Arrays.sort(boundaries);
    }
}
