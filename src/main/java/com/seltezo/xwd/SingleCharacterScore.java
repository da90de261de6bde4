/*
 * Scores exactly one character: the half-open range from the target to the next character holds
 * only the target, which gets the fixed score while every other character scores zero.
 */
package com.seltezo.xwd;

/**
 * Fixed score for only one character
 *
 */
public class SingleCharacterScore extends CharacterScore {
	private final char targetChar;
	private final float score;

	@Override
	public float getScore(char c) {
		if (c == targetChar)
			return score;
		else
			return 0;
	}	
	@Override
	public float getChooseNextScore(char c) {
		return 1.0f;
	}
	@Override
	public float getMaxScore() {
		return score;
	}
	@Override
	public char rangeStart() {
		return targetChar;
	}
	@Override
	public char rangeEnd() {
		return (char) (targetChar + 1);
	}
	public SingleCharacterScore(char targetChar, float score) {
		this.targetChar = targetChar;
		this.score = score;
	}
}
