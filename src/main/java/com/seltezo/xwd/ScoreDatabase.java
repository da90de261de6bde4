/*
 * Turns a word list into a compact binary score file and loads such files back into a hash keyed
 * by MD5 digests of words. Writing stores the smallest positive score once, then a digest and
 * score for each positive word whose score differs from it. Reading rebuilds a ScoreDBHash whose
 * lookups fall back to that minimum for absent digests. getScoreForWord digests a word the same
 * way before the lookup.
 */
package com.seltezo.xwd;

import com.seltezo.util.closedhash.GenericHash;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Reads and writes compact mappings of words to their scores
 * (words with zero or negative scores are left out).
 * 
 * The file holds the minimum score as a 4-byte int, followed by the MD5
 * digest of each word whose score differs from the minimum and its 4-byte
 * score.
 */
public class ScoreDatabase {

	/**
	 * MessageDigest keeps internal state between calls, so both methods that use this shared
	 * instance are synchronized on the class.
	 */
	static MessageDigest digest;
	
	static {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public synchronized static void writeScoreFile(File destFile,
			WordList.UniqueWordMap scoreMap) throws IOException
	{
		DataOutputStream dos = new DataOutputStream(
				new BufferedOutputStream(
				new FileOutputStream(destFile)));
		try {
				
		ArrayList<String> keys = new ArrayList<String>(scoreMap.size());
		
		// Stays at Integer.MAX_VALUE when no word has a positive score, and that value is then
		// written as the minimum.
		int minValue = Integer.MAX_VALUE;
		for (WordList.UniqueWordMap.Iter it = scoreMap.getIterator(); it.advance(); ) {
			// Truncated to int, so a score such as 0.9 becomes 0 and the word is left out of the
			// file.
			int value = (int) it.getScore();
			if (value < 1)
				continue;
			keys.add(it.getKey());
			if (value < minValue)
				minValue = value;
		}
		
		Collections.shuffle(keys);
		
		dos.writeInt(minValue);
		
		for (String s : keys) {
			int score = (int) scoreMap.getScore(s, 0.0f);
			// Words at the minimum are not stored; on reading they get the minimum returned for
			// absent keys.
			if (score == minValue)
				continue;
			
			// Each record is the 16-byte digest of the word's UTF-8 bytes followed by its 4-byte
			// score.
			dos.write(digest.digest(s.getBytes("UTF-8")));
			dos.writeInt(score);
		}

		} finally {
			dos.close();
		}
	}
	
	public static ScoreDBHash readScoreFile(File hashFile) throws IOException {
		return readScoreStream(new FileInputStream(hashFile));
	}
	
	public static ScoreDBHash readScoreStream(InputStream raw) throws IOException {
		
		DataInputStream is = new DataInputStream(
				raw instanceof BufferedInputStream
				? raw
				: new BufferedInputStream(raw));
		
		ScoreDBHash hash = new ScoreDBHash();
		try {
		hash.minScore = is.readInt();
		
		// Reads records until the stream ends; a trailing partial key ends the loop quietly, while
		// a full key with no score after it makes readInt throw EOFException.
		while (true) {
			byte[] key = new byte[16];
			int offset = 0;
			int remaining = 16;
			
			// read may return fewer bytes than asked, so this keeps filling the key until all 16
			// bytes arrive or the stream ends.
			while (remaining > 0) {
				int readCount = is.read(key, offset, remaining);
				if (readCount < 0)
					break;
				remaining -= readCount;
				offset += readCount;
			}
			
			if (remaining > 0) 
				break;
			
			int score = is.readInt();
			hash.put(key, score);
		}
		
		} finally {
			raw.close();
		}
		
		return hash;
	}
	

	
	synchronized public static float getScoreForWord(String s, 
			ScoreDBHash scoreSource) {
		
		try {
			return scoreSource.get(digest.digest(s.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Command-line entry: the first argument is the dictionary to read, the second the score file
	 * to write; any failure, including missing arguments, prints the stack trace and a usage line.
	 */
	public static void main(String[] argv) {
		try {
			File inputFile = new File(argv[0]);
			File outputFile = new File(argv[1]);
			
			WordList.UniqueWordMap wordScores = WordList.createUniqueMap(
					inputFile, null, false, WordList.GENERIC_CONV);
			
			writeScoreFile(outputFile, wordScores);
		} catch (Throwable t) {
			t.printStackTrace();
			
			System.err.printf("%nUsage: ScoreDatabase dictionaryIn scoreFileOut%n");
		}
		
	}
	
	public static class ScoreDBHash 
			extends GenericHash
	{
		// Score returned for words not in the hash
		private int minScore = 5;
		
		public ScoreDBHash() {
			super();
		}

		public ScoreDBHash(int loadCriteria, double desiredLoadFactor) {
			super(loadCriteria, desiredLoadFactor);
		}
		
		/**
		 * Key of the lookup in progress; matchesCurrentKey compares cells against it, so each
		 * lookup sets it before calling findCell.
		 */
		protected byte[] currentKey;
		
		@Override
		protected boolean matchesCurrentKey(GenericHashCell cell) {
			return Arrays.equals(((ScoreDBHashCell) cell).key, currentKey);
		}
		
		public boolean hasKey(byte[] key) {
			this.currentKey = key;
			return this.findCell(Arrays.hashCode(key)) != null; 
		}
		
		public void remove(byte[] key) {
			this.currentKey = key;
			auxRemove(Arrays.hashCode(key));
		}
		
		public int get(byte[] key) {
			this.currentKey = key;
			ScoreDBHashCell cell = (ScoreDBHashCell) findCell(Arrays.hashCode(key));
			return cell == null ? minScore : cell.value;
		}
		
		public void put(byte[] key, int score) {
			this.currentKey = key;
			ScoreDBHashCell cell = (ScoreDBHashCell) findCell(Arrays.hashCode(key));
			// An existing key has its score overwritten instead of gaining a second cell.
			if (cell != null)
				cell.value = score;
			else
				auxPut(new ScoreDBHashCell(key, score));
		}
		
		@Override
		public Iter getIterator() {
			return new Iter();
		}		
		
		public class Iter extends GenericHash.Iter {
			
			public Iter() {
				super();
			}
			
			public byte[] getKey() {
				return ((ScoreDBHashCell) getCell()).key;
			}
			
			public int getValue() {
				return ((ScoreDBHashCell) getCell()).value;
			}
			
			@Override
			protected void appendString(StringBuilder b) {
				b.append(Arrays.toString(getKey())).append("=>").append(getValue());
			}
			
		}
		
		// Hash table cell keyed by a word digest
		protected static class ScoreDBHashCell
			extends GenericHashCell {
			
			protected byte key[]; // Hash value and key must match for this to match
			int value;
			
			public ScoreDBHashCell(byte[] key, int score) {
				super(Arrays.hashCode(key));
				this.key = key;
				this.value = score;
			}
			
			
		}
			
	}
}
