package com.seltezo.xwd;

import com.seltezo.util.Starlog;
import com.seltezo.xwd.JPZGrid.WordInfo;
import com.seltezo.xwd.WordGrid.Word;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Contains a crossword fill (an attempt at filling a grid with words)
 * plus clues and other information provided by AcrossLite, JPZ, or CrossDown files.
 */
public class GridState {
	private static final Starlog WARNINGS = Starlog.get(1);
	
	/** Has information on the layout of words within the grid. */
	private final WordGrid grid;

	/**
	 * Array of characters filled in this grid.
	 * Includes both completed words and incomplete partial words (which
	 * have inital characters filled in).
	 * An array entry of '\0' represents a blank square, while an array
	 * entry of '\u007f' represents a black square.
	 * Array indexes go left-to-right, then top-to-bottom.
	 */
	private final char[] gridChars;
	
	/**
	 * Strings giving words on the grid.
	 * Array indexes go Across clues then Down clues, both left-to-right and
	 * then top-to-bottom.
	 */
	private final String[] completeWords;

	/**
	 * Clue for each answer.  Array index order is same as completeWords.
	 * Has a null entry for each empty clue.
	 */
	private final String[] clues;


	/** Puzzle title. */
	private String title = "";

	/** Puzzle author. */
	private String author = "";

	/** Puzzle copyright. */
	private String copyright = "";

	/** Note on the puzzle. */
	private String notepad;

	/**
	 * Bitset saying which words are theme answers, indexed like completeWords.
	 */
	private BitSet themes;

	/**
	 * Bitset saying which cells are circled, indexed like gridChars.
	 */
	public BitSet circles;



	/**
	 * Bitset is true for completed words (indexed like completeWords).
	 */
	private final boolean[] completeSet;
	
	private boolean storeCompleteWords = true;
	
	private boolean isEncrypted;
	
	private RebusState rebuses;
	
	/** Placeholder so that we don't have to always do null checks. */
	private static final RebusState EMPTY_REBUSES = new RebusState();
	
	/**
	 * @return full description of which words go where in the grid
	 */
	public WordGrid getGrid() {
		return grid;
	}

	/**
	 * @return characters <em>currently</em> stored in each grid square.
	 * This does <em>not</em> include any hidden solutions.
	 */
	public char[] getChars() {
		return gridChars;
	}


	/**
	 * @return number of words in the puzzle (not counting partial words)
	 */
	public int getWordCount() {
		return grid.getWordCount();
	}

	/** @return the word with the given index */
	public WordGrid.Word getWord(int wordIdx) {
		return grid.getWord(wordIdx);
	}

	/** Puts all the words of a given direction into a sorted list. */
	public ArrayList<WordGrid.Word> getSortedWords(int direction) {
		ArrayList<WordGrid.Word> sortedWords = new ArrayList<WordGrid.Word>();
		final int wordCount = getWordCount();
		for (int i = 0; i < wordCount; i++) {
			WordGrid.Word w = getWord(i);
			if (w.getDirection() == direction)
				sortedWords.add(w);
		}
		Collections.sort(sortedWords);
		return sortedWords;
	}
	
	/** @return true for a puzzle with an encrypted grid */
	public boolean isEncrypted() {
		return isEncrypted;
	}
	
	public void setEncrypted(boolean isEncrypted) {
		this.isEncrypted = isEncrypted;
	}

	/**
	 * Determines whether objects of this class should cache completed words
	 * as Strings in a separate space from the char array, to reduce later
	 * String allocation overhead.
	 */
	public void setStoreCompleteWords(boolean storeCompleteWords) {
		this.storeCompleteWords = storeCompleteWords;
	}
	

	/** @return true if the word is fully spelled out */
	public boolean isComplete(int wordIdx) {
		return completeSet[wordIdx];
	}

	public void setComplete(int wordIdx, boolean complete) {
		completeSet[wordIdx] = complete;
		if (complete && storeCompleteWords) {
			Word word = getWord(wordIdx);
			completeWords[wordIdx] = word.getString(getChars());
		}
		else {
			completeWords[wordIdx] = null;
		}
	}



	/**
	 * @return whether this word is a theme answer
	 */
	public boolean isTheme(int wordIdx) {
		return themes.get(wordIdx);
	}
	
	/**
	 * Sets the flag indicating whether this word is a theme answer.
	 */
	public void setTheme(int wordIdx, boolean theme) {
		themes.set(wordIdx,theme);
	}



	
	/**
	 * @return flag indicating whether this cell is supposed to be circled
	 */
	public boolean isCircle(int gridIdx) {
		return circles.get(gridIdx);
	}
	
	/**
	 * Sets the flag indicating whether this cell is supposed to be circled
	 */
	public void setCircle(int gridIdx, boolean circle) {
		circles.set(gridIdx,circle);
	}

	/** @return char at the given position within the word */
	public char getLetter(int wordIdx, int subIdx) {
		return getWord(wordIdx).getLetter(subIdx, gridChars);
	}



	/** @return Hex digit or letter */
	public char getDebugLetter(int wordIdx, int subIdx) {
		return getWord(wordIdx).getDebugLetter(subIdx, gridChars);
	}




	/** Instantiates a memory-hungry string.  Very commonly needed. */
	public String getString(int wordIdx) {
		String completeWord = completeWords[wordIdx];
		if (completeWord != null)
			return completeWord;
		
		String ret = getWord(wordIdx).getString(getChars());
		if (storeCompleteWords && isComplete(wordIdx))
			completeWords[wordIdx] = ret;
		return ret;
	}

	public String getDebugString(int wordIdx) {
		return getWord(wordIdx).getDebugString(getChars());
	}


	/** Writes the string into the word's squares and marks the word complete. */
	public void setString(int wordIdx, String str) {
		getWord(wordIdx).setString(gridChars, str);
		setComplete(wordIdx, true);
	}




	/** @return clue for the given word in the puzzle */
	public String getClue(int wordIdx) {
		return clues[wordIdx] == null ? "" : clues[wordIdx];
	}

	/** Sets the text of the clue. */
	public void setClue(int wordIdx, String clue) {
		clues[wordIdx] = clue;
	}

	/** Compares two grid fills to see if they're the same fill. */
	public boolean equals(Object other)
	{
		if (!(other instanceof GridState))
			return false;
		GridState puz = (GridState)other;

		if (gridChars.length != puz.gridChars.length)
			return false;
		if (grid != puz.grid)
			return false;
		for (int c = 0; c < gridChars.length; c++)
			if (gridChars[c] != puz.gridChars[c])
				return false;
		if (!Arrays.equals(completeSet, puz.completeSet))
			return false;
		return true;
	}



	/** Makes hash code from the fill. */
	public int hashCode() {
		int prime = 17;
		int accum = 0;
		for (int c = 0; c < gridChars.length; c++)
			accum = prime*accum + gridChars[c];
		prime = 19;
		final int wordCount = getWordCount();
		for (int i = 0; i < wordCount; i++)
			accum = prime*accum + (completeSet[i]?3:0);

		//TODO: hash more than the grid itself, which comes with a huge amount of stuff
		return accum;
	}








	/**
	 * Constructor for a new blank puzzle.
	 */
	public GridState(WordGrid grid) {
		this(grid, grid.getInitChars().clone());
	}

	/** Instantiates a grid and a fill  */
	public GridState(WordGrid grid, char[] initChars) {
		this.grid = grid;
		this.gridChars = initChars;
		completeWords = new String[grid.getWordCount()];
		completeSet = new boolean[grid.getWordCount()];
		clues = new String[grid.getWordCount()];
		themes = new BitSet(grid.getWordCount());
		this.circles = new BitSet(initChars.length);
		computeComplete();
	}

	/** Instantiates a grid state with the clues and grid of another but a different fill */
	public GridState(GridState src, char[] trialGrid) {
		this.grid = src.grid;
		this.gridChars = trialGrid;
		clues = src.clues.clone();
		themes = new BitSet(grid.getWordCount());
		circles = new BitSet(trialGrid.length);
		rebuses = new RebusState(src.getRebuses());
		completeWords = new String[grid.getWordCount()];
		completeSet = new boolean[grid.getWordCount()];
		computeComplete();
		updateClues(src);
	}

	/** Copies attributes (particularly clues) of another grid into this grid.
	 * Try to do this when two grids agree on the shapes of their answers.
	 */
	public void updateClues(GridState src) {
		this.title = src.title;
		this.author = src.author;
		this.copyright = src.copyright;
		this.notepad = src.notepad;
		this.rebuses = new RebusState(src.getRebuses());

		themes = new BitSet(grid.getWordCount());
		if (grid == src.grid) {
			for (int i = 0; i < completeWords.length; i++) {
				clues[i] = src.clues[i];
				if (! isComplete(i)) {
					if (src.isComplete(i)) {
						// Complete on the old grid but not on our new grid
						clues[i] = "";
					}
				} else {
					if (! getCompleteWord(i).equals(src.getCompleteWord(i)))
						clues[i] = "";
				}
			}
			themes.or(src.themes);
			circles.or(src.circles);
		} else {
			final int length = completeWords.length;
			for (int i = 0; i < length; i++) {
				WordGrid.Word w = getWord(i);
				WordGrid.Word oldWord = src.getGrid().getWordAt(
						w.getLetterIndex(0), w.getDirection(), true);
				boolean shapeMatches = (oldWord != null &&
						w.getLetterCount() == oldWord.getLetterCount());
				if (shapeMatches) {
					int wLength = w.getLetterCount();
					for (int subIdx = 0; subIdx < wLength; subIdx++) {
						int wIdx = w.getLetterIndex(subIdx);
						if (wIdx != oldWord.getLetterIndex(subIdx) ||
								gridChars[wIdx] != src.gridChars[wIdx]) {
							shapeMatches = false;
							break;
						}
					}
				}

				clues[i] = shapeMatches ? src.clues[oldWord.getWordIndex()] : "";
				themes.set(i, shapeMatches ? src.themes.get(oldWord.getWordIndex()) : false);
			}

			for (int i = src.circles.nextSetBit(0);
					i != -1;
					i = src.circles.nextSetBit(i + 1)) {
				if (gridChars[i] != WordGrid.BLACK_SQUARE)
					circles.set(i);
			}
		}
	}


	private void computeComplete() {
		for (int i = 0; i < getWordCount(); i++) {
			boolean wComplete = true;
			for (int j = 0; j < getWord(i).getLetterCount(); j++) {
				if (getLetter(i, j) == '\0')
					wComplete = false;
			}
			completeSet[i] = wComplete;
		}
	}

	/**
	 * Copy constructor.
	 */
	public GridState(GridState src) {
		this.grid = src.grid;
		gridChars = new char[src.gridChars.length];
		System.arraycopy(src.gridChars, 0, gridChars, 0, gridChars.length);
		completeWords = new String[src.completeWords.length];
		System.arraycopy(src.completeWords, 0, completeWords, 0, completeWords.length);
		completeSet = new boolean[completeWords.length];
		System.arraycopy(src.completeSet, 0, completeSet, 0, completeSet.length);
		clues = new String[src.clues.length];
		System.arraycopy(src.clues, 0, clues, 0, clues.length);
		title = src.title;
		author = src.author;
		copyright = src.copyright;
		notepad = src.notepad;
		themes = (BitSet)src.themes.clone();
		rebuses = new RebusState(src.getRebuses());
		
		circles = new BitSet(gridChars.length);
		circles.or(src.circles);
	}


	public GridState(IPuzGrid src) {
		this(src.width, src.height, src.chars, null, src.title, src.author, src.copyright, 
				src.notePad, src.circles, src.rebuses);

		Map<Integer, String> indexToLabel = src.cellNumbers;
		Map<String, Integer> labelToIndex = new HashMap<String, Integer>();
		for (Map.Entry<Integer, String> entry : indexToLabel.entrySet()) {
			labelToIndex.put(entry.getValue(), entry.getKey());
		}

		for (Map.Entry<String, String> entry : src.acrossClues.entrySet()) {
			Integer labelIndex = labelToIndex.get(entry.getKey());
			if (labelIndex != null) {
				Word w = grid.getWordAt(labelIndex, 0, true);
				if (w != null && w.getLetterCount() > 0 &&
						w.getLetterIndex(0) == labelIndex) {
					// Only take the clue if the word really starts at the labeled cell.
					setClue(w.getWordIndex(), entry.getValue());
				}
			}
		}
		for (Map.Entry<String, String> entry : src.downClues.entrySet()) {
			Integer labelIndex = labelToIndex.get(entry.getKey());
			if (labelIndex != null) {
				Word w = grid.getWordAt(labelIndex, 1, true);
				if (w != null && w.getLetterCount() > 0 &&
						w.getLetterIndex(0) == labelIndex) {
					// Only take the clue if the word really starts at the labeled cell.
					setClue(w.getWordIndex(), entry.getValue());
				}
			}
		}
	}

	/** Transforms a data file structure representing a grid into a GridState object. */
	public GridState(AcrossLiteGrid src) {
		this(src.width, src.height, src.chars, src.userChars, src.title, 
				src.author, src.copyright, src.notePad, src.circles, src.rebuses);
		setEncrypted(src.isEncrypted);
		ArrayList<Word> acrossWords = getSortedWords(0);
		int acrossWordCount = acrossWords.size();
		for (int i = 0; i < acrossWordCount; i++)
			setClue(acrossWords.get(i).getWordIndex(), src.acrossClues[i]);

		ArrayList<Word> downWords = getSortedWords(1);
		int downWordCount = downWords.size();
		for (int i = 0; i < downWordCount; i++)
			setClue(downWords.get(i).getWordIndex(), src.downClues[i]);
	}

	/** Transforms a data file structure representing a grid into a GridState object. */
	public GridState(CrossDownGrid src) {
		this(src.widthHeight, src.widthHeight, src.grid, src.userChars, src.title, "", "", "", 
				null, null);
			
		// Try to get copyright info from the title, and then try to get 
		// the author.
		
		int copyrightI = title.indexOf("(\u00A9");
		if (copyrightI != -1) {
			int copyrightEmdI = title.indexOf(")",copyrightI+1);
			if (copyrightEmdI != -1) {
				// Copyright is the text inside the parentheses, starting at the \u00A9
				copyright = title.substring(copyrightI+1, copyrightEmdI);
				
				title = title.substring(0, copyrightI).trim() 
					+ " "
					+ title.substring(copyrightEmdI+1).trim();
				title = title.trim();
			}
		}
			
	
		// Try to get the author information from the title
		int autorI = title.indexOf("by ");
		if (autorI > -1) {
			author = title.substring(autorI + 3).trim();
			title = title.substring(0, autorI).trim();
			
		}

		if (title.length() > 2 && title.startsWith("\"") && title.endsWith("\"")) {
			// Strip quotes from the puzzle name
			title = title.substring(1, title.length() - 1);
		}
		
		for (int i = 0; i < gridChars.length; i++) {
			int acrossIndex = src.acrossIndices[i];
			if (acrossIndex != -1)
				clues[grid.getWordAt(i, 0, true).getWordIndex()] 
				      	= src.clues[acrossIndex];
			int downIndex = src.downIndices[i];
			if (downIndex != -1)
				clues[grid.getWordAt(i, 1, true).getWordIndex()] 
				      	= src.clues[downIndex];
		}
	}

	/**
	 * General constructor from raw grid data.
	 */
	public GridState(int width, int height, char[] chars, char[] userChars, 
			String title, String author, String copyright, String notepad, 
			BitSet circles, RebusState rebuses) {
		
		if (userChars == null) {
			userChars = new char[chars.length];
			for (int c = 0, sz = userChars.length; c < sz; c++)
				if (chars[c] == WordGrid.BLACK_SQUARE) {
					userChars[c] = WordGrid.BLACK_SQUARE;
				} else {
					userChars[c] = '\u0000';
				}
		}

		grid = new WordGrid(width, height, userChars);
		gridChars = chars.clone();
		completeWords = new String[grid.getWordCount()];
		completeSet = new boolean[completeWords.length];
		computeComplete();
		this.title = title;
		this.author = author;
		this.copyright = copyright;
		this.notepad = notepad;
		clues = new String[grid.getWordCount()];
		themes = new BitSet(grid.getWordCount());
		this.circles = circles == null ? new BitSet(chars.length) : ((BitSet) circles.clone());
		this.rebuses = (rebuses == null) ? (new RebusState()) : (new RebusState(rebuses));
	}

	public GridState(JPZGrid src, boolean storeCompleteWords) {
		this(src.width, src.height, src.gridChars, null, src.title, src.author, src.copyright, 
				src.notepad, src.circles, new RebusState(src.rebuses.values()));
		setStoreCompleteWords(storeCompleteWords);

		for (WordInfo srcWord : src.words) {
			if (srcWord == null)
				continue;
			Word dstWord = grid.getWordAt(srcWord.square, srcWord.dir, true);
			if (srcWord.clue != null && dstWord.getPrintNumber() != srcWord.number) {
				if (WARNINGS != null)
					WARNINGS.logf("Number mismatch: %d vs. %d%n", 
							dstWord.getPrintNumber(), srcWord.number);
			}
			setClue(dstWord.getWordIndex(), srcWord.clue);
		}
	}

	/**
	 * Transforms a data file's Word structure into a GridState object.
	 */
	public GridState(CFPGrid src) {
		this(src.width, src.height, src.chars, null, src.title, src.author, src.copyright, 
				src.notePad, src.circles, src.rebuses);

		for (int i  = 0, sz = src.clues.length; i < sz; i++) {
			CFPGrid.Clue c = src.clues[i];

			setClue(c.cfNumber, c.text);
			if (c.isTheme)
				setTheme(c.cfNumber, true);
		}
	}

	/** @return crossword title */
	public String getTitle() {
		return title;
	}

	/** @return puzzle author */
	public String getAuthor() {
		return author;
	}

	/** @return copyright information */
	public String getCopyright() {
		return copyright;
	}

	/** @return authors comments/notes concerning the puzzle available for solver */
	public String getNotepad() {
		return notepad == null ? "" : notepad;
	}


	/** Sets the puzzle title on the grid (not necessarily the filename!) */
	public void setTitle(String s) {
		title = s;
	}

	/** Sets the puzzle author */
	public void setAuthor(String s) {
		author = s;
	}

	/** Sets the puzzle copyright info */
	public void setCopyright(String s) {
		copyright = s;
	}


	/** Sets the puzzle author's comments or notes for the grid */
	public void setNotepad(String s) {
		notepad = s;
	}


	/**
	 * @return a BitSet of all words that cross the indexed word.
	 * This includes the word itself.  And it includes crosses that have already
	 * been filled up.  And it includes crosses that are theme answers.
	 */
	public BitSet allCrosses(int wordIndex) {
		WordGrid.Word word = grid.getWord(wordIndex);
		BitSet crosses = new BitSet(getWordCount());

		for (int l = 0; l < word.getLetterCount(); l++) {
			int letter = word.getLetterIndex(l);
			for (int c = 0; c < grid.getCrossWordCount(letter); c++)
				crosses.set(grid.getCrossWord(letter, c));
		}
		return crosses;
	}

	/**
	 * Finds a group of words crossing the indexed word, all of which need
	 * to be filled up for the word to be usable.
	 * If the word is finished, returns an empty bitset.
	 */
	public BitSet findIsland(int wordIndex) {
		BitSet island = new BitSet(getWordCount());
		if (isComplete(wordIndex))
			return island;

		// Flood fill
		ArrayList<Word> todoList = new ArrayList<Word>();
		todoList.add(grid.getWord(wordIndex));
		island.set(wordIndex);
		while (! todoList.isEmpty()) {
			Word w = todoList.remove(todoList.size() - 1);
			int direction = w.getDirection();
			int length = w.getLetterCount();
			for (int l = 0; l < length; l++) {
				int letter = w.getLetterIndex(l);
				if (gridChars[letter] != '\0')
					continue;
				Word word = grid.getWordAt(letter, direction, false);
				if (word == null)
					continue; // block
				int newIdx = word.getWordIndex();
				if (island.get(newIdx) || isComplete(newIdx))
					continue;
				island.set(newIdx);
				todoList.add(word);
			}
		}
		return island;
	}



	/**
	 * Finds the complete answers crossing the answers in an island.
	 */
	public BitSet findIslandNeighbors(BitSet island) {
		BitSet neighbors = new BitSet(getWordCount());

		for (int wordIndex = island.nextSetBit(0);
		wordIndex != -1;
		wordIndex = island.nextSetBit(wordIndex+1)) {
			Word w = grid.getWord(wordIndex);
			int direction = w.getDirection();
			int length = w.getLetterCount();
			for (int l = 0; l < length; l++) {
				int letter = w.getLetterIndex(l);
				WordGrid.Word word = grid.getWordAt(letter,direction,false);
				if (word == null)
					continue;
				int newIdx = word.getWordIndex();
				if (neighbors.get(newIdx) || (! isComplete(newIdx)))
					continue;
				neighbors.set(newIdx);
			}
		}

		return neighbors;
	}




	/**
	 * @return null if the word isn't complete
	 */
	public String getCompleteWord(int wordIdx) {
		return isComplete(wordIdx) ? getString(wordIdx) : null;
	}


	/**
	 * For debug purposes.
	 * Makes the text of the puzzle.
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		int index = 0;
		for (int y = 0, h = grid.getHeight(); y < h; y++) {
			for (int x = 0, w = grid.getWidth(); x < w; x++) {
				char ch = gridChars[index++];
				if (ch == '\0')
					buf.append('_');
				else if (ch == WordGrid.BLACK_SQUARE)
					buf.append('#');
				else
					buf.append(ch);
			}
			buf.append('\n');
		}
		return buf.toString();
	}





	boolean isThemeLetter(int letterIdx) {
		for (int i = 0, sz = grid.getCrossWordCount(letterIdx); i < sz; i++)
			if (isTheme(grid.getCrossWord(letterIdx, i)))
				return true;
		return false;
	}
	
	public RebusState getRebuses() {
		return  (rebuses == null) ? EMPTY_REBUSES : rebuses;
	}
	
	public void setRebuses(RebusState rebuses) {
		this.rebuses = rebuses;
	}

	public int countUncluedWords() {
		int count = 0;
		for (int i = 0, sz = clues.length; i < sz; i++) {
			String clue = clues[i];
			if (clue == null || clue.length() == 0)
				count++;
		}
		return count;
	}
	
	/**
	 * Power mean (exponent -0.1) over all squares of the product of the
	 * scores of the words crossing each square.
	 */
	float getQuality(WordList wordlist) {
		float[] wordScores = new float[getWordCount()];
		for (int i = 0, sz = wordScores.length; i < sz; i++)
			if (! isComplete(i))
				wordScores[i] = 1.f;
			else
				wordScores[i] = Math.max(1.f, wordlist.getWordScore(getCompleteWord(i)));
		float accum = 0;
		for (int i = 0, sz = getChars().length; i < sz; i++) {
			float colScore = 1.f;
			for (int j = 0, count = grid.getCrossWordCount(i); j < count; j++)
				colScore *= wordScores[grid.getCrossWord(i, j)];
			accum += Math.pow(colScore, -0.1);
		}
		return (float) Math.pow(accum / getChars().length, -10.0);
	}
}
