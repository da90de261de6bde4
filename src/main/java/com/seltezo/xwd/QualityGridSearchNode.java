package com.seltezo.xwd;

import java.lang.ref.WeakReference;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Objects;

public class QualityGridSearchNode extends GridSearchNode {
	private static final float DEFAULT_VARIETY_FACTOR = 0.1f;
	public static final int DEFAULT_DEPTH_FIRST_FACTOR = 1 << 16;
	private int depthFirstFactor = DEFAULT_DEPTH_FIRST_FACTOR;
	private float varietyFactor = DEFAULT_VARIETY_FACTOR;
	/**
	 * Score for each character slot
	 */
	private float[] charScores;
	private CharacterScore[][] wordScores;
	// Used by conditionalSuccessor as temporaries
	WeakReference<float[]> extraCharScores;
	WeakReference<CharacterScore[][]> extraWordScores;
	/**
	 * Cells whose character is forced, keyed by cell index.
	 */
	public HashMap<Integer, Character> forcedChars;
	
	@Override
	public synchronized GridSearchNode.GSNProxy conditionalSuccessor
			(int wordIndex, String attempt, float bound) {
		GridState newState = new GridState(state);
		newState.setString(wordIndex, attempt);
		char[] chars = newState.getChars();
		WordGrid grid = newState.getGrid();
		WordGrid.Word ourWord = grid.getWord(wordIndex);
		int ourLength = ourWord.getLetterCount();
		long depthFirstFactor = getDepthFirstFactor();
		BitSet lettersChanged = new BitSet(chars.length);
		float myScore = depthFirstFactor * options.wordList.getWordScore(attempt) * varietyMult();
		
		CharacterScore[][] wScores = extraWordScores == null
				? null
			    : extraWordScores.get();
		if (wScores == null)
			extraWordScores = new WeakReference<CharacterScore[][]>(wScores = new CharacterScore[grid.getWordCount()][]);
		for (int i = 0; i < wScores.length; i++)
			wScores[i] = wordScores[i];

		wScores[wordIndex] = new CharacterScore[ourLength];
		for (int j = 0; j < ourLength; j++)
			wScores[wordIndex][j] = new SingleCharacterScore(attempt.charAt(j),
					myScore);
			
		float minScore = options.minCandidateScore;
		for (int i = 0; i < ourLength; i++) {
			int letterIndex = ourWord.getLetterIndex(i);
			lettersChanged.set(letterIndex);
			
			for (int j = 0; j < grid.getCrossWordCount(letterIndex); j++) {
				int crossIndex = grid.getCrossWord(letterIndex, j);
				if (crossIndex == wordIndex)
					continue;
				// Already complete; no need to search again
				if (newState.isComplete(crossIndex))
					continue;
				WordGrid.Word crossWord = grid.getWord(crossIndex);
				int crossLength = crossWord.getLetterCount();
				for (int k = 0; k < crossLength; k++)
					lettersChanged.set(crossWord.getLetterIndex(k));
				wScores[crossIndex] = new CharacterScore[crossLength];
				WordList.MatchInfo matchInfo = options.wordList.search(newState, crossIndex, 
						minScore);
				
				// No candidate fits this crossing word
				if (matchInfo.getMatchCount() == 0)
					return null;
				for (int k = 0; k < crossLength; k++) {
					// Score range for each letter of the crossing word
					CharacterRangeScore score = new CharacterRangeScore(
							matchInfo, k, false);
					wScores[crossIndex][k] = score;
					if (score.getMaxScore() == 0.0f)
						return null;
				}
			}
		}
		// Forced characters found while scoring, keyed by cell index
		HashMap<Integer,Character> minimalCooccurrences = new HashMap<Integer,Character>();
		// Pre-allocate in case we need it
		CharacterScore[] scoresTemp = new CharacterScore[2];
	
		
		float cScores[] = extraCharScores == null
				? null
				: extraCharScores.get();
		if (cScores == null)
			extraCharScores = new WeakReference<float[]>(cScores = new float[charScores.length]);
		
		for (int i = 0; i < cScores.length; i++)
			cScores[i] = charScores[i];

		for (int i = lettersChanged.nextSetBit(0); i >= 0; i = lettersChanged.nextSetBit(i+1))
			cScores[i] = computeCharScore(i, wScores, minimalCooccurrences, scoresTemp);
		float score = recomputeScore(cScores);
		if (score > bound) {
			return new GSNProxy(score, this, wordIndex, attempt);
		} else
			return null;
	}

	/**
	 * @param depthFirstFactor the depthFirstFactor to set
	 */
	public void setDepthFirstFactor(int depthFirstFactor) {
		this.depthFirstFactor = depthFirstFactor;
	}

	/**
	 * @param varietyFactor the varietyFactor to set
	 */
	public void setVarietyFactor(float varietyFactor) {
		this.varietyFactor = varietyFactor;
	}
	
	private float varietyMult() {
		float varietyMult = 1;
		if (varietyFactor != 0)
			varietyMult -= varietyFactor * rand.nextFloat();
		return varietyMult;
	}
	
	@Override
	protected GridSearchNode makeSuccessor(GridState gridState) {
		QualityGridSearchNode newNode = (QualityGridSearchNode) super.makeSuccessor(gridState);
		
		newNode.charScores = charScores.clone();
		newNode.wordScores = wordScores.clone();
		
		return newNode;
	}
	
	private float recomputeScore(float[] charScores) {
		int cellCount = charScores.length;
		
		float score = 0.0f;
		for (int i = 0; i < cellCount; i++)
			score += charScores[i];
		
		return score;
	}
	
	private synchronized void initWordScores() {
		HashMap<Integer,Character> hash = new HashMap<Integer,Character>();
		forcedChars = hash;
		char[] chars = state.getChars();
		long depthFirstFactor = getDepthFirstFactor();
		WordGrid grid = state.getGrid();
		int wordCount = grid.getWordCount();
		
		wordScores = new CharacterScore[wordCount][];
		charScores = new float[chars.length];
		
		float minCandidateScore = options.minCandidateScore;
		for (int i = 0; i < wordCount; i++) {
			WordGrid.Word w = grid.getWord(i);
			int letterCount = w.getLetterCount();
			
			wordScores[i] = new CharacterScore[letterCount];
			
			if (state.isComplete(i)) {
				float s = depthFirstFactor * options.wordList.getWordScore(w.getString(chars)) 
						* varietyMult();
				if (s < 1.0f)
					s = 1.0f;
				for (int j = 0; j < letterCount; j++) 
					wordScores[i][j] = new SingleCharacterScore(w.getLetter(j, chars),
							s);
			} else { 
				WordList.MatchInfo matchInfo = options.wordList.search(state, i, minCandidateScore);
				if (matchInfo.getMatchCount() > 300) {
					float score = matchInfo.highestMatchScore() * varietyMult();
					CharacterScore cs = new ConstantCharacterScore(score,
							options.wordList);
					for (int j = 0; j < letterCount; j++)
						wordScores[i][j] = cs;
				} else
					for (int j = 0; j < letterCount; j++)
						wordScores[i][j] = new CharacterRangeScore(
								matchInfo, j, false);
			}
		}
		for (int i = 0; i < chars.length; i++)
			charScores[i] = computeCharScore(i, wordScores, hash, null);
		
		priority = recomputeScore(charScores);
	}
	
	private long getDepthFirstFactor() {
		return depthFirstFactor;
	}
	
	private float computeCharScore(int slot, CharacterScore[][] wordScores, 
			HashMap<Integer,Character> hash, CharacterScore[] temp) {
		WordGrid grid = state.getGrid();
		int wordCount = grid.getCrossWordCount(slot);
		if (wordCount == 0)
			return 0.0f;
		
		// Intersection of the character ranges of all crossing words
		char availableCharMin = '\u0000';
		char availableCharMax = '\u0100';
		int scoreCount = 0;
		CharacterScore[] charScores = temp != null && temp.length >= wordCount
				? temp : new CharacterScore[wordCount];
		
		for (int i = 0; i < wordCount; i++) {
			int wordIndex = grid.getCrossWord(slot, i);
			WordGrid.Word w = grid.getWord(wordIndex);
			
			for (int j = 0, jLimit = w.getLetterCount(); j < jLimit; j++) {
				if (w.getLetterIndex(j) != slot) 
					continue;
				CharacterScore cs = wordScores[wordIndex][j];
				charScores[scoreCount++] = cs;
				availableCharMin = (char) Math.max(availableCharMin, cs.rangeStart());
				availableCharMax = (char) Math.min(availableCharMax, cs.rangeEnd());
				break;
			}
		}
		float maxCommon = 0.0f;
		
		for (int i = 0; i + availableCharMin < availableCharMax; i++) {
			float score = 1.0f;
			char curChar = (char) (i + availableCharMin);
			for (int j = 0; j < scoreCount; j++)
				score *= charScores[j].getScore(curChar);
			if (score > maxCommon)
				maxCommon = score;
		}
	
		if (maxCommon == 0.0f) {
			if (state.getChars()[slot] == 0)
				hash.put(slot, ' ');
			return Float.NEGATIVE_INFINITY;
		}
		if (availableCharMax == availableCharMin + 1 && hash != null) {
			if (state.getChars()[slot] == 0) {
				hash.put(slot, availableCharMin);
			}
		}
		
		return (float) Math.sqrt(maxCommon);
	}
	
	@Override
	public synchronized void setString(int slot, String attempt) {
		super.setString(slot, attempt);
		latestWord = slot;
		char[] chars = state.getChars();
		WordGrid grid = state.getGrid();
		WordGrid.Word ourWord = grid.getWord(slot);
		int ourLength = ourWord.getLetterCount();
		long depthFirstFactor = getDepthFirstFactor();
		BitSet lettersChanged = new BitSet(chars.length);
		float myScore = depthFirstFactor * options.wordList.getWordScore(ourWord.getString(chars)) 
				* varietyMult();

		if (myScore < 1.0f)
			myScore = 1.0f;
		wordScores[slot] = new CharacterScore[ourLength];
		for (int j = 0; j < ourLength; j++)
			wordScores[slot][j] = 
					new SingleCharacterScore(ourWord.getLetter(j, chars), myScore);
		
		float minScore = options.minCandidateScore;
		for (int i = 0; i < ourWord.getLetterCount(); i++) {
			int letterIndex = ourWord.getLetterIndex(i);
			lettersChanged.set(letterIndex);
			
			for (int j = 0; j < grid.getCrossWordCount(letterIndex); j++) {
				int crossIndex = grid.getCrossWord(letterIndex, j);
				WordGrid.Word crossWord = grid.getWord(crossIndex);
				int crossLength = crossWord.getLetterCount();
				if (crossIndex == slot) 
					continue;
				// Already complete; no need to search again
				if (state.isComplete(crossIndex))
					continue;
				for (int k = 0; k < crossLength; k++)
					lettersChanged.set(crossWord.getLetterIndex(k));
				
				wordScores[crossIndex] = new CharacterScore[crossLength];
				WordList.MatchInfo matchInfo = options.wordList.search(state, crossIndex, 
						minScore);
				int matchCount = matchInfo.getMatchCount();
				// No candidate fits this crossing word
				if (matchCount == 0)  {
					priority = Float.NEGATIVE_INFINITY;
					return;
				}
				if (matchCount > 300) {
					float score = matchInfo.highestMatchScore() * varietyMult();
					CharacterScore cs = new ConstantCharacterScore(score,
							options.wordList);
					for (int k = 0; k < crossLength; k++)
						wordScores[crossIndex][k] = cs;
				} else 
				for (int k = 0; k < crossLength; k++) {
					wordScores[crossIndex][k]	= new CharacterRangeScore(
							matchInfo, k, false);
				}
			}
		}
		
		HashMap<Integer,Character> letterValues = new HashMap<Integer,Character>();
		
		for (int i = lettersChanged.nextSetBit(0); i >= 0; i = lettersChanged.nextSetBit(i+1)) {
			float letterScore = computeCharScore(i, wordScores, letterValues, null);
			charScores[i] = letterScore;
		}
		
		priority = recomputeScore(charScores);
	}
	

	public QualityGridSearchNode(GridSearchNode parent, GridState newState,
			final SharedOptions options) {
		this(parent, newState, options, DEFAULT_DEPTH_FIRST_FACTOR, DEFAULT_VARIETY_FACTOR);
	}
	
	public QualityGridSearchNode(GridSearchNode parent, GridState newState,
			final SharedOptions options, int depthFirstFactor, float varietyFactor) {
		super(parent, newState, options);
		this.depthFirstFactor = depthFirstFactor;
		this.varietyFactor = varietyFactor;
		
		if (options.orderStrategy == FillOrder.UNSPECIFIED)
			options.orderStrategy = FillOrder.QUALITY;
		
		initWordScores();
	}
	
	@Override
	public String toString() {
		return String.format("%4.2f:%s", getPriority(), dumpSequence());
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass())
			return false;
		QualityGridSearchNode q = (QualityGridSearchNode) o;
		return latestWord == q.latestWord
				&& priority == q.priority
				&& chooseWordToFill() == q.chooseWordToFill();
		
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(latestWord, priority, chooseWordToFill());
	}

	public String dumpSequence() {
		if (parent == null)
			return "<ROOT>";
		else
			return ((QualityGridSearchNode) parent).dumpSequence() + ":" +
					(latestWord == -1 ? "???" : state.getGrid().getWord(latestWord).getDebugString(state.getChars()));
	}
}
