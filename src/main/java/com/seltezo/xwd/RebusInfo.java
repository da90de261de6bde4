/*
 * Holds one rebus entry: a string of letters paired with the character used to enter it and the
 * character used to show it, with value equality over all three fields.
 */
package com.seltezo.xwd;

public class RebusInfo {

	public String letters;
	public char inputChar, displayChar;
	
	public RebusInfo(String letters, char inputChar, char displayChar) {
		this.letters = letters;
		this.inputChar = inputChar;
		this.displayChar = displayChar;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + displayChar;
		result = prime * result + inputChar;
		// A null letters string hashes as zero, matching equals, which treats two null letters
		// strings as equal.
		result = prime * result + ((letters == null) ? 0 : letters.hashCode());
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
		RebusInfo other = (RebusInfo) obj;
		if (displayChar != other.displayChar)
			return false;
		if (inputChar != other.inputChar)
			return false;
		if (letters == null) {
			if (other.letters != null)
				return false;
		} else if (!letters.equals(other.letters))
			return false;
		return true;
	}
}
