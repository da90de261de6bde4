package com.seltezo.xwd;

public abstract class CharacterScore {
    public abstract float getScore(char ch);
    public abstract float getMaxScore();
    public abstract char rangeStart();
    public abstract char rangeEnd();
    /**
     * rangeEnd is exclusive. A single character prints with its score, and a wider range prints
     * with the max.
     */
    public String toString() {
        char start = rangeStart();
        char end = (char)(rangeEnd() - 1);
        if (start == end) {
            return start + " == " + getScore(start);
        } else {
            return start + ".." + end + " <= " + getMaxScore();
        }
    }
    /** gets the score that is useful to the user for choosing the next character */
    public float getChooseNextScore(char ch) {
        // By default this is the plain score; subclasses may override it.
        return getScore(ch);
    }
}
