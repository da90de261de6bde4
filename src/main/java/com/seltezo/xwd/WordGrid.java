package com.seltezo.xwd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds contents of crossword grid.
 */
public class WordGrid {
	private final Word words[];
	private final int crossWords[][];
	private final char initChars[];

	/**
	 * Gets the number of words in this grid.
	 */
	public int getWordCount() {
		return words.length;
	}

	/**
	 * Gets a word by index.
	 *
	 * @param index Index of the word
	 */
	public Word getWord(int index) {
		return words[index];
	}

	/**
	 * Gets the number of words which cross a specified square.
	 *
	 * @param square Index of square to check
	 */
	public int getCrossWordCount(int square) {
		if (crossWords[square] == null)
			return 0;
		else
			return crossWords[square].length;
	}

	/**
	 * Gets the index of a word which crosses a specified square.
	 *
	 * @param square Index of the square to check
	 * @param k      Index of which crossword to get
	 */
	public int getCrossWord(int square, int k) {
		return crossWords[square][k];
	}

	/**
	 * Gets an array of the initial letters in each square of the grid.  This
	 * array is the same size as the grid.  Each element contains the initial
	 * letter in the corresponding square.  If no letter was defined for a
	 * square, the value will be EMPTY_SQUARE or BLACK_SQUARE.
	 */
	public char[] getInitChars() {
		return initChars;
	}

	public void setInitChar(int x, int y, char c) {
		// Refuses to add or remove a black square, because the word layout was fixed when the grid
		// was built.
		if (c == BLACK_SQUARE)
			throw new IllegalArgumentException();
		final int srcOffset = y * width + x;
		if (initChars[srcOffset] == BLACK_SQUARE)
			throw new IllegalArgumentException();
		initChars[srcOffset] = c;
	}

	/**
	 * Creates a wordGrid.
	 *
	 * @param width     Width of grid in characters
	 * @param height    Height of grid in characters
	 * @param words     Array of words
	 * @param initChars Initial contents of grid
	 */
	public WordGrid(int width, int height, Word words[], char[] initChars) {
		this.width = width;
		this.height = height;
		this.words = words;
		this.initChars = initChars;

		// First pass sizes each square's list by how many words use that square; squares that no
		// word covers get a zero-length list.
		int counts[] = new int[initChars.length];
		for (int i = 0; i < words.length; i++) {
			final Word word = words[i];
			for (int j = 0; j < word.getLetterCount(); j++)
				counts[word.getLetterIndex(j)]++;
		}

		crossWords = new int[counts.length][];
		int number = 0;
		for (int s = 0; s < counts.length; s++)
			crossWords[s] = new int[counts[s]];

		for (int i = 0; i < words.length; i++) {
			final Word word = words[i];
			for (int j = 0; j < word.getLetterCount(); j++) {
				final int letterIndex = word.getLetterIndex(j);
				final int[] cross = crossWords[letterIndex];
				// Counts are used up as slots fill, so each square's list gets word indices in
				// ascending order: with two words on a square, the first goes to slot 2-2=0 and
				// the next to slot 2-1=1.
				cross[cross.length - counts[letterIndex]--] = i;
			}
		}

		// Number each square where at least one word starts
		for (int s = 0; s < crossWords.length; s++) {
			// A square where both an across and a down word start gets a single number shared by
			// both words, and numbers rise in row-major square order, e.g. 1 at the top-left
			// start, then 2 at the next start to its right.
			boolean assigned = false;
			final int[] cross = crossWords[s];
			for (int wordId : cross) {
				final Word word = words[wordId];
				// A word starts at its first letter's square, so only that square can give it a
				// number.
				if (word.letterIndices[0] == s) {
					if (!assigned) {
						assigned = true;
						number++;
					}
					word.setPrintNumber(number);
				}
			}
		}
	}

	/**
	 * Creates a wordGrid from an array of character values.
	 *
	 * @param width     Width of grid in characters
	 * @param height    Height of grid in characters
	 * @param initChars Initial contents of grid
	 */
	public WordGrid(int width, int height, char[] initChars) {
		this(width, height, computeWords(width, height, initChars), initChars);
	}

	/**
	 * Builds a grid edge squares wide and wordCount rows high. With edge 3 and wordCount 2, words
	 * 0 and 1 are the three-letter rows and words 2 to 4 are the two-letter columns.
	 */
	public static WordGrid createWordSquare(int edge, int wordCount) {
		final Word words[] = new Word[edge + wordCount];
		for (int r = 0; r < wordCount; r++) {
			final int letterIndices[] = new int[edge];
			for (int c = 0; c < edge; c++) {
				letterIndices[c] = r * edge + c;
			}
			words[r] = new Word(r, letterIndices);
		}
		for (int c = 0; c < edge; c++) {
			final int letterIndices[] = new int[wordCount];
			for (int r = 0; r < wordCount; r++) {
				letterIndices[r] = r * edge + c;
			}
			words[c + wordCount] = new Word(c + wordCount, letterIndices);
		}
		final char[] initChars = new char[edge * wordCount];
		Arrays.fill(initChars, EMPTY_SQUARE);
		return new WordGrid(edge, wordCount, words, initChars);
	}

	public static WordGrid readGrid(File file)
			throws IOException {
		try (FileInputStream inputStream = new FileInputStream(file)) {
			return readGrid(inputStream);
		}
	}

	public static WordGrid readGrid(InputStream inputStream)
			throws IOException {
		// Bytes are decoded with the platform default charset.
		return readGrid(new InputStreamReader(inputStream));
	}

	public static WordGrid readGrid(Reader reader1)
			throws IOException {

		// The first line sets the width, and every later line must match it. Letters are
		// lowercased, a space or '_' means an empty square, '#' means black, and any other
		// character is kept as the square's letter.
		final BufferedReader reader = new BufferedReader(reader1);
		ArrayList<String> list = new ArrayList<String>();
		int width = -1;
		for (;;) {
			final String line = reader.readLine();
			if (line == null)
				break;
			if (width == -1) {
				width = line.length();
			} else {
				if (line.length() != width)
					throw new IllegalArgumentException(
							"Inconsistent line widths in file");
			}
			list.add(line.toLowerCase());
		}
		final int height = list.size();
		if (height == 0)
			throw new IllegalArgumentException("Empty file");
		final char cells[] = new char[width * height];
		int offset = 0;
		for (int r = 0; r < height; r++) {
			final String line = list.get(r);
			for (int c = 0; c < width; c++) {
				char ch = line.charAt(c);
				if (ch == ' ')
					ch = WordGrid.EMPTY_SQUARE;
				else if (ch == '_')
					ch = WordGrid.EMPTY_SQUARE;
				else if (ch == '#')
					ch = WordGrid.BLACK_SQUARE;
				cells[offset++] = ch;
			}
		}
		return new WordGrid(width, height, cells);
	}

	private static Word[] computeWords(int width, int height, char[] initChars) {
		if (initChars.length != width * height)
			throw new IllegalArgumentException();
		// One run can never be longer than a full row or column.
		int buf[] = new int[Math.max(width, height)];
		int n;
		ArrayList<Word> list = new ArrayList<Word>();
		// Do across
		for (int r = 0; r < height; r++) {
			n = 0;
			for (int c = 0; c < width; c++) {
				if (initChars[c + r * width] != BLACK_SQUARE)
					buf[n++] = c + r * width;
				else
					n = addWord(buf, list, n, WordGrid.ACROSS);
			}
			// Flushes a run that reaches the end of the row without meeting a black square; the
			// same applies for columns below.
			addWord(buf, list, n, WordGrid.ACROSS);
		}
		// Do down
		for (int c = 0; c < width; c++) {
			n = 0;
			for (int r = 0; r < height; r++) {
				if (initChars[c + r * width] != BLACK_SQUARE)
					buf[n++] = c + r * width;
				else
					n = addWord(buf, list, n, WordGrid.DOWN);
			}
			addWord(buf, list, n, WordGrid.DOWN);
		}

		return list.toArray(new Word[list.size()]);

	}

	/**
	 * Only runs of two or more open squares become words; single squares are dropped. Returns 0 so
	 * the caller can restart its run at the same time.
	 */
	private static int addWord(int buf[], ArrayList<Word> list, int n, int dir) {
		if (n > 1) {
			int letterIndices[] = new int[n];
			System.arraycopy(buf, 0, letterIndices, 0, n);
			// Word index is the list position, so across words come first, then down words, and
			// each index matches its place in the final array.
			list.add(new Word(list.size(), letterIndices, dir));
		}
		return 0;
	}

	public void writeGrid(OutputStream outputStream, char initChars[]) {
		writeGrid(new OutputStreamWriter(outputStream), initChars);
	}

	public void writeGrid(Writer writer1, char initChars[]) {
		// Uses the reverse of the readGrid mapping so the output can be read back in. The writer
		// is flushed but not closed, so the caller keeps ownership of the stream.
		final PrintWriter writer = new PrintWriter(writer1);
		for (int r = 0; r < height; r++) {
			for (int c = 0; c < width; c++) {
				char ch = initChars[c + r * width];
				if (ch == WordGrid.EMPTY_SQUARE)
					ch = '_';
				else if (ch == WordGrid.BLACK_SQUARE)
					ch = '#';
				writer.print(ch);
			}
			writer.println();
		}
		writer.flush();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The result runs from 0 to 2: one for touching the left or right column, plus one for
	 * touching the top or bottom row.
	 */
	public int edgeCount(int wordIndex) {
		final Word wordElement = getWord(wordIndex);
		int edgeCount = 0;
		for (int i = 0, count = wordElement.getLetterCount(); i < count; i++) {
			if (isLRChar(wordElement.getLetterIndex(i))) {
				edgeCount++;
				break;
			}
		}
		for (int i = 0, count = wordElement.getLetterCount(); i < count; i++) {
			if (isTBChar(wordElement.getLetterIndex(i))) {
				edgeCount++;
				break;
			}
		}
		return edgeCount;
	}

	private boolean isLRChar(int index) {
		final int x = index % width;
		if (x == 0 || x == width - 1)
			return true;
		else
			return false;
	}

	private boolean isTBChar(int index) {
		final int y = index / width;
		if (y == 0 || y == height - 1)
			return true;
		else
			return false;
	}

	/**
	 * Gets a word crossing a given square.
	 * <p/>
	 * If <code>wantDir</code> is true, returns the first crossing word in the
	 * given direction; otherwise the first crossing word in another direction.
	 * Returns null if there is no such word.
	 *
	 * @param wordIndex Index of the square
	 * @param direction Direction to compare against
	 * @param wantDir   Whether the word should be in the given direction
	 */
	public Word getWordAt(int wordIndex, int direction, boolean wantDir) {
		// Lists are in ascending word order, so the lowest-indexed matching word wins.
		for (int w = 0, c = getCrossWordCount(wordIndex); w < c; w++) {
			final Word elt = getWord(getCrossWord(wordIndex, w));
			if (wantDir == (elt.direction == direction))
				return elt;
		}
		return null;
	}

	/**
	 * Returns the direction whose name is <code>dir</code>.
	 *
	 * @param dir Name of the direction
	 */
	public static int parseDirection(String dir) {
		for (int i = 0, size = DIR_NAMES.length; i < size; i++) {
			if (WordGrid.DIR_NAMES[i].equals(dir))
				return i;
		}
		throw new IllegalArgumentException(
				"Unrecognized direction name: " + dir);
	}

	public static final int ACROSS = 0;
	public static final int DOWN = 1;
	public static final int OTHER = 2;

	public static final String DIR_NAMES[] = {
			"ACROSS",
			"DOWN",
			"OTHER",
	};

	private static final boolean NUMBER_SINGLE_LETTERS = false;

	/** Value of an empty square. */
	public static final char EMPTY_SQUARE = '\0';
	/** Value of a black square. */
	public static final char BLACK_SQUARE = 127;

	private final int width;
	private final int height;

	public static class Word implements Comparable<Word> {
		int[] letterIndices;
		private final int wordIndex;
		private int printNumber;
		private int direction;

		public int getLetterCount() {
			return letterIndices.length;
		}

		public int getWordIndex() {
			return wordIndex;
		}

		public int getLetterIndex(int i) {
			return letterIndices[i];
		}

		public char getLetter(int i, char[] initChars) {
			return initChars[letterIndices[i]];
		}

		public char getDebugLetter(int i, char[] initChars) {
			char ch = getLetter(i, initChars);
			if (ch == EMPTY_SQUARE)
				ch = '_';
			else if (ch == BLACK_SQUARE)
				ch = '#';
			return ch;
		}

		public String getString(char[] initChars) {
			char[] cs = new char[letterIndices.length];
			for (int i = 0; i < cs.length; i++) {
				cs[i] = getLetter(i, initChars);
			}
			return new String(cs);
		}

		public String getDebugString(char[] initChars) {
			char[] cs = new char[letterIndices.length];
			for (int i = 0; i < cs.length; i++) {
				char ch = getLetter(i, initChars);
				if (ch == EMPTY_SQUARE)
					ch = '_';
				else if (ch == BLACK_SQUARE)
					ch = '#';
				cs[i] = ch;
			}
			return new String(cs);
		}

		public void setString(char[] initChars, String word) {
			for (int i = 0; i < word.length(); i++) {
				initChars[letterIndices[i]] = word.charAt(i);
			}
		}

		public Word(int wordIndex, int[] letterIndices) {
			this(wordIndex, letterIndices, guessDirection(letterIndices));
		}

		/**
		 * Consecutive square indices mean across; with fewer than two letters the word is also
		 * taken as across. In a grid one square wide, a vertical run also steps by 1 and is
		 * guessed as across.
		 */
		private static int guessDirection(int[] letterIndices) {
			int direction;
			if (letterIndices == null) {
				direction = WordGrid.OTHER;
			} else if (letterIndices.length < 2
					|| letterIndices[1] == letterIndices[0] + 1) {
				direction = WordGrid.ACROSS;
			} else {
				direction = WordGrid.DOWN;
			}
			return direction;
		}

		public Word(int wordIndex, int[] letterIndices, int direction) {
			this.wordIndex = wordIndex;
			this.letterIndices = letterIndices;
			this.direction = direction;
		}

		public int getPrintNumber() {
			return printNumber;
		}

		public void setPrintNumber(int printNumber) {
			this.printNumber = printNumber;
		}

		public int getDirection() {
			return direction;
		}

		public void setDirection(int direction) {
			this.direction = direction;
		}

		@Override
		public String toString() {
			return String.format("%d %s (%d)", printNumber, DIR_NAMES[direction], wordIndex);
		}

		@Override
		public int compareTo(Word that) {
			// Sorts by direction first, then by printed number within a direction.
			int d = this.direction - that.direction;
			if (d != 0) {
				return d;
			}
			return this.printNumber - that.printNumber;
		}
	}
}

// End WordGrid.java
