package com.seltezo.xwd;

/**
 * A score that returns the same constant for every character that is its
 * own converted letter, and 0 for any other character.
 */
public class ConstantCharacterScore extends CharacterScore {
  float score;
  private final char[] convLetters;
  private final char start, end;

  public ConstantCharacterScore(float score, WordList wordList) {
    this.score = score;
    this.convLetters = wordList.letterConv;
    this.start = wordList.minConv;
    this.end = (char) (wordList.maxConv + 1);
  }

  /** The range starts at {@link WordList#minConv}. */
  public char rangeStart() {
    return start;
  }

  /** The range ends one past {@link WordList#maxConv} (exclusive). */
  public char rangeEnd() { 
    return end;
  }

  public float getScore(char ch) {
    // Only a character that letterConv maps to itself scores. ch must be a valid index into
    // letterConv.
    if (convLetters[ch] == ch) {
      return score;
    }
    return 0f;
  }

  /** Returns the maximum score a single letter can give */
  public float getMaxScore() {
    return score;
  }
}
