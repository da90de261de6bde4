/*
 * Reads the configured dictionary list, loads the listed files into one word list, and writes
 * per-dictionary edits back to them. Configuration entries are split on the platform path
 * separator, and each starts with a one-character prefix: "-" leaves the entry out and "*" marks
 * the primary. CCWordList keeps one change map per dictionary index and lays those maps over
 * lookups. Loading and saving both rely on a file's position in the list matching its change-map
 * index. Saving merges each changed map with its file, backs the file up, rewrites it, then clears
 * all recorded changes.
 */
package com.seltezo.xwd;

import com.seltezo.util.FileUtil;
import com.seltezo.util.FileUtil13;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class CCDictionaries {

	/**
	 * Strips the prefix character from each kept entry, so "+words.txt" resolves to words.txt
	 * relative to the current directory; dropping "-" entries shifts later positions down.
	 */
	public static ArrayList<File> getDictionaries() {
		String rawDictionaries = CCConfig.getRawDictionaries();
		String[] dicts = rawDictionaries.split(Pattern.quote(System
				.getProperty("path.separator")));
		ArrayList<File> list = new ArrayList<File>(dicts.length);
		for (String dict : dicts) {
			if (!dict.startsWith("-")) {
				list.add(FileUtil13.fromCurrentDir(dict.substring(1)));
			}
		}
		return list;
	}

	/**
	 * Counts "+" entries before the first "*" entry, so "+a:+b:*c" (with ":" as separator) yields
	 * 2; "-" entries are not counted, and with no "*" entry the result is 0.
	 */
	public static int getPrimaryIndex() {
		String rawDictionaries = CCConfig.getRawDictionaries();
		String[] dicts = rawDictionaries.split(Pattern.quote(System
				.getProperty("path.separator")));
		int value = 0;
		for (String dict : dicts) {
			if (dict.startsWith("*")) {
				return value;
			}
			if (dict.startsWith("+"))
				value++;
		}
		return 0;
	}

	public static char[] getPreserveChars() {
		return CCConfig.getPreservedChars().toCharArray();
	}

	public static CCWordList loadDictionaries(List<File> dictSettings,
			char[] preserve) throws BadDictionaryException,
			NoDictionaryWordsException {
		char[] letterConv = WordList.makeLetterConv(preserve);
		WordList.UniqueWordMap words = new WordList.UniqueWordMap(letterConv);
		int index = -1;
		for (File file : dictSettings) {
			// The index advances even for files skipped as missing, so every word is tagged with
			// its file's position in dictSettings, the same position changesByDict uses.
			index++;

			if (!file.exists())
				continue;

			try {
				words.extendUniqueMap(file, null, false, index);
			} catch (IOException e) {
				throw new BadDictionaryException(e, file);
			}
		}
		// Missing files add nothing, so a list in which every file is absent also ends here.
		if (words.size() == 0)
			throw new NoDictionaryWordsException();

		return new CCWordList(words, letterConv);
	}

	public static CCWordList loadDictionaries()
			throws BadDictionaryException, NoDictionaryWordsException {
		return loadDictionaries(getDictionaries(), getPreserveChars());
	}

	/**
	 * Merges the given changes with the words already in the file, backs up
	 * the file and writes the merged list back to it.
	 */
	public static void saveDictionaryChanges(File file,
			WordList.UniqueWordMap words) throws BadDictionaryException {
		try {
			if (file.exists()) {
				// The file's existing words are added into the same map as the changes, with -1 as
				// their dictionary index, so the rewritten file keeps words the change map did not
				// touch.
				words.extendUniqueMap(file, null, false, -1);
			}
			WordList wordList = new BuffWordList(words);

			// The backup is made before the file is overwritten.
			FileUtil.createBackup(file, ".bak");
			wordList.writeTextFile(file.getCanonicalPath());
		} catch (IOException e) {
			throw new BadDictionaryException(e, file);
		}
	}

	public static boolean saveDictionaryChanges(Component component,
			CCWordList wordList, boolean backup) {
		return saveDictionaryChanges(getDictionaries(), component, wordList,
				backup);
	}

	public static boolean saveDictionaryChanges(List<File> dictConfig,
			Component component, CCWordList wordList, boolean backup) {
		// With no recorded edits, nothing is written.
		if (!wordList.isDirty()) {
			return true;
		}

		ArrayList<WordList.UniqueWordMap> changesByDict = wordList.changesByDict;
		ArrayList<File> readOnly = new ArrayList<File>();

		int nDictionaries = changesByDict.size();
		for (int i = 0; i < nDictionaries; i++) {
			WordList.UniqueWordMap dict = changesByDict.get(i);
			if (dict.size() == 0)
				continue;

			// Change map i belongs to the file at position i of dictConfig, matching the indexes
			// assigned at load time.
			File file = dictConfig.get(i);
			if (file.exists() && !file.canWrite()) {
				readOnly.add(file);

			} else {
				try {
					saveDictionaryChanges(file, dict);
				} catch (BadDictionaryException e) {
					readOnly.add(file);
				}
			}
		}

		// Clearing the dirty flag also discards every change map, including those whose file could
		// not be written; the dialog below is the only notice of that loss.
		wordList.setDirty(false);

		if (!readOnly.isEmpty()) {
			StringBuilder message = new StringBuilder();
			message
					.append("<HTML>")
					.append(
							"The following file(s) appear to be read-only and could not be updated.  As a result, some of your dictionary edits <br>may seem to disappear next time you reload your dictionaries:")
					.append("<UL>");
			int size = readOnly.size();
			for (int i = 0; i < size; i++) {
				message.append("<LI>").append(readOnly.get(i).getName());
			}
			message.append("</UL>").append("</HTML>");
			JOptionPane.showMessageDialog(component, message.toString(),
					"File(s) not written", JOptionPane.ERROR_MESSAGE);
		}
		// The result is true on every path, including when files were read-only.
		return true;
	}

	@SuppressWarnings("serial")
	public static class CCWordList extends BuffWordList {
		ArrayList<WordList.UniqueWordMap> changesByDict = new ArrayList<WordList.UniqueWordMap>();

		/**
		 * Grows changesByDict with empty maps up to index i, so change can address any dictionary;
		 * with two maps present, getMap(4) adds maps 2, 3 and 4.
		 */
		private WordList.UniqueWordMap getMap(int i) {
			for (int j = changesByDict.size(); j <= i; j++) {
				changesByDict
						.add(new WordList.UniqueWordMap(this.letterConv));
			}
			return changesByDict.get(i);
		}

		public CCWordList(WordList.UniqueWordMap map, char[] preserve) {
			super(map);
		}

		@Override
		public void setDirty(boolean isDirty) {
			super.setDirty(isDirty);
			if (!isDirty) {
				changesByDict = new ArrayList<WordList.UniqueWordMap>();
			}
		}

		/**
		 * Records the word in the change map of every dictionary whose bit is set in include;
		 * dictionaries whose bit is clear get no entry.
		 */
		public void change(String newCrunched, String newDisplayMixed,
				float score, BitSet include) {
			this.setDirty(true);
			for (int i = include.nextSetBit(0); i != -1; i = include
					.nextSetBit(i + 1)) {
				getMap(i).put(newCrunched, newDisplayMixed, score);
			}
		}

		@Override
		public BitSet getWordDictionaries(String word) {
			BitSet result = super.getWordDictionaries(word);
			int nDicts = changesByDict.size();

			for (int i = 0; i < nDicts; i++) {
				// -5.0 is the default returned for absent words and so means no change; a stored
				// score of -1.0 removes the word from dictionary i, and any non-negative score
				// adds it, overriding the loaded membership.
				float score = changesByDict.get(i).getScore(word, -5.0f);

				if (score == -1.0f) {
					result.clear(i);
				} else if (score >= 0) {
					result.set(i);
				} else {
					// Not found in this changes dictionary.
				}
			}
			return result;
		}

		public WordList.WordInfo findWordInfo(int dictNum, String word)
				throws IOException {
			// Unsaved changes take precedence over the file: a word found in the change map is
			// answered from it, with 5.0 as the score default.
			if (dictNum < changesByDict.size()) {
				WordList.UniqueWordMap changes = changesByDict.get(dictNum);

				String displayMixed = changes.getOrig(word, null);
				if (displayMixed != null) {
					return new WordList.WordInfo(word, displayMixed, changes
							.getScore(word, 5.0f));
				}
			}

			// Falls back to searching the file at dictNum in the list read from configuration at
			// call time, not the list the word list was loaded from.
			File dictFile = CCDictionaries.getDictionaries().get(dictNum);
			return WordList.UniqueWordMap.findWordInfo(dictFile, word,
					letterConv);
		}
	}

	public static class NoDictionaryWordsException extends Exception {
	}

	public static class BadDictionaryException extends Exception {
		/**
		 * The dictionary file whose read or write failed, kept for error reporting.
		 */
		private final File dict;

		public File getDictionary() {
			return dict;
		}

		public BadDictionaryException(IOException e, File dict) {
			super("Could not load dictionary: " + dict, e);
			this.dict = dict;
		}
	}
}
