package com.seltezo.xwd;

import com.seltezo.util.StringTable;
import com.seltezo.util.closedhash.ObjectFloatHash;
import com.seltezo.util.closedhash.ObjectIntHash;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Manages clues for words.  The clue data format is described within,
 * and is currently at version 4, which allows easy access to clues for
 * any word.  Also includes confusable words (words that could be valid in
 * the same grid location).
 */
public class ClueData {

  /**
   * Holds only the first entry for each word: in version 2 the start of its first line, in
   * versions 3 and 4 the start of its first 16-byte entry.
   */
  private final ObjectIntHash<String> map;  // word (text) -> byte offset
  private final FileChannel channel;
  private final ByteBuffer buffer;  // maps to the file
  private int version;
  private int[] clueOffsets; // clue index -> byte offset
  private String[] words;    // index -> word (text)
  private final boolean includeThesaurus;
  private static final String THESAURUS = "Thesaurus";
  private static final String UNKNOWN = "UNK";

  /*
   * Publication names, indexed by the source byte of each entry.
   * "UNK" marks a publication whose name isn't known; clues from
   * "Thesaurus" are skipped unless includeThesaurus is set.
   */
  String[] pubNames = {"CHE", "CSy", "Jon", "LAT", null, "NYS", "NYT",
		       "Rea", "Tau", null, "WaP", "WSJ", UNKNOWN, THESAURUS};

  // The authority value for a given source.  Used to rank clues.
  float[] pubAuthorities = {0.8f, 0.8f, 0.5f, 1.0f, 0.0f, 1.0f, 1.0f, 0.8f, 0.8f, 0.0f, 1.0f, 0.8f, 0.2f, 0.01f};

  // version 2 -- ASCII lines of space-separated fields: word, #times, difficulty total, year, theme,
  //              (unused), source, clue text optionally followed by " @@ " and the confusers
  // version 3/4 -- little-endian binary: u32 #words, then (u8 length, UTF-8 bytes) per word;
  //               u32 #clues, then per clue (u8 length, text, u32 #confusers, u32 confuser entries);
  //               then 16-byte entries: u32 word index, u16 times used, u16 solutions, u16 year,
  //               u8 theme, u8 source, u32 clue index

  /**
   * Attempts to load a clue file (with the channel already set up).
   * Needs to account for changes in the format across versions.  See
   * constructor.
   */
  private void tryVersion3() throws UnsupportedEncodingException {
    int wordCount;
    int offset, maxLength;
    int length;

    // Read all the words into the String table.
    wordCount = buffer.getInt();
    words = new String[wordCount];
    maxLength = 30;
    byte[] b = new byte[maxLength];
    for (int i = 0; i < wordCount; i++) {
      // Masked so lengths from 128 to 255 stay positive.
      length = buffer.get() & 0xFF;
      if (length > maxLength) {
        maxLength = length;
        // The scratch array only grows and is reused for every word.
        b = new byte[maxLength];
      }
      buffer.get(b, 0, length);
      // Words are stored lowercased, and the map keys below come from this array.
      String s = StringTable.getDefault().intern(new String(b, 0, length, "utf-8").toLowerCase(), false);
      words[i] = s;
    }

    // Read the offsets of all the clue blocks
    int clueCount = buffer.getInt();
    clueOffsets = new int[clueCount];
    for (int i = 0; i < clueCount; i++) {
      // A clue block is one length byte, the text, a 4-byte confuser count and 4 bytes per
      // confuser. A 5-byte clue with 2 confusers spans 1 + 5 + 4 + 8 = 18 bytes.
      offset = buffer.position();
      clueOffsets[i] = offset;
      length = buffer.get() & 0xff;
      buffer.position(offset + length + 1);
      int nconfusers = buffer.getInt();
      buffer.position(buffer.position() + 4 * nconfusers);
    }

    // Read the clue entries, remembering the first entry for each word.
    while (buffer.hasRemaining()) {
      offset = buffer.position();
      int wordNumber = buffer.getInt();
      // Only the first entry is kept, so all entries for one word must be adjacent. getClues reads
      // forward from it until the word index changes.
      if (map.hasKey(words[wordNumber]) == false) {
        map.put(words[wordNumber], offset);
      }
      // Each entry is 4 + 2 + 2 + 2 + 1 + 1 + 4 = 16 bytes.
      buffer.position(offset + 16);
    }

    // Assume version 4; getClues drops to version 3 when it finds a
    // version 3 entry (unknown source with no solutions).
    version = 4;
  }

  /**
   * Each line's key is the text before its first space, lowercased. A line with no space runs
   * charAt past its end and throws, and the constructor then rejects the file.
   */
  private void tryVersion2() {
    int offset;
    StringBuilder sb = new StringBuilder();
    for (;;) {
      offset = buffer.position();
      String s = readLine();
      if (s == null) {
	break;
      }
      int i = 0;
      for (;;) {
	char ch = s.charAt(i++);
	if (ch == ' ') {
	  String key = StringTable.getDefault().intern(sb.toString());
	  sb.setLength(0);
	  if (map.hasKey(key) == false) {
	    map.put(key, offset);
	  }
	  break;
	}
	sb.append(Character.toLowerCase(ch));
      }
    }
    version = 2;
  }

  /**
   * Creates a new ClueData object from a clue file.
   */
  public ClueData(File file) throws IOException {
    includeThesaurus = false;
    map = new ObjectIntHash<String>();
    RandomAccessFile randfile = new RandomAccessFile(file, "r");
    try {
      channel = randfile.getChannel();
      // The mapping stays valid after the file is closed in the finally block, so buffer outlives
      // randfile.
      buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
      // All binary integers in versions 3 and 4 are little-endian.
      buffer.order(ByteOrder.LITTLE_ENDIAN);
  
      try {
	// Resets the position to 0, so each attempt reads from the start of the file.
	buffer.clear();
	tryVersion3();
	return;
      }
      catch (Throwable t) { }
  
      try {
	buffer.clear();
	tryVersion2();
	return;
      } catch (Throwable t) { }
    } finally {
      if (randfile != null) {
        randfile.close();
      }
    }
    // Reached only when both readers threw.
    throw new IllegalArgumentException("Couldn't read clue file:" + file);
  }

  /**
   * Reads a single line of clue text from the clue file (for version 2).
   */
  public String readLine() {
    String s;
    char ch;

    if (buffer.hasRemaining() == false) {
      return null;
    }
    StringBuilder sb = new StringBuilder(80);
    for (;;) {
      if (buffer.hasRemaining() == false) {
	break;
      }
      // Each byte becomes one char from 0 to 255. Only LF ends a line and is dropped; a CR stays
      // in the text. The last line needs no LF.
      ch = (char) (buffer.get() & 0xff);
      if (ch == 0x0a) {
	break;
      }
      sb.append(ch);
    }
    s = sb.toString();
    return s;
  }

  /**
   * Return an array of clues for a particular word.  Must be synchronized
   * since we're using the stateful "buffer".
   */
  public synchronized List<Clue> getClues(String word) {
    int offset;
    short solutions, times, yearI, pubI;
    int clueI;
    byte b;

    ArrayList<Clue> result = new ArrayList<Clue>();
    word = WordList.deleteNonLettersGeneric(word);
    offset = map.get(word, -1);
    if (version == 2) {
      if (offset == -1) {
        return result;
      }
      buffer.position(offset);
      for (;;) {
        String s = readLine();
        if (s == null) {
          break;
        }
        // The limit of 8 keeps the spaces inside the clue text, which is field 7.
        String[] ss = s.split(" ++", 8);
        // Lines for one word must be adjacent, and the first line for another word ends the list.
        if (ss[0].equalsIgnoreCase(word) == false) {
          break;
        }
        int times1 = Integer.parseInt(ss[1]);
        // Difficulty is the total over the times used, so a total of 12 over 4 uses gives 3. Zero
        // uses gives Infinity or NaN, not an exception.
        float diff = (float) Integer.parseInt(ss[2]) / times1;
        // Any text after " @@ " is the space-separated confuser list.
        String[] st = ss[7].split(" @@ ");
        String[] confusers = st.length == 1 ? new String[0] : st[1].split(" ++");
        String pubName = ss[6];
        if (pubName == null) {
          pubName = "Unknown";
        }
        if (!includeThesaurus && THESAURUS.equals(pubName)) {
            continue;
        }
        result.add(new Clue(word, times1, diff, ss[3],
                ss[4].equals("1") ? true : false,
                pubName, 1.0f, st[0], -1, confusers));
      }
      return result;
    }
    else if (version <= 4) {
      if (offset == -1) {
        return result;
      }
      buffer.position(offset);
      // nextWord takes the first entry's word index, and a different index ends the list.
      for (int nextWord = -1;;) {
        if (buffer.hasRemaining() == false) {
          break;
        }
        int wordNumber = buffer.getInt();
        if (nextWord == -1)
          nextWord = wordNumber;
        else if (nextWord != wordNumber)
          break;
        // Read as signed shorts, so counts above 32767 come out negative.
        times = buffer.getShort();
        solutions = buffer.getShort();
        yearI = buffer.getShort();
        b = buffer.get();
        boolean isTheme =  (b == 1) ? true : false;
        pubI = buffer.get();
        if (pubI == 12) {
          if (version == 4) {
            // An unknown source with no solutions marks a version 3 file.
            if(solutions == 0) {
                // This holds for every later call on this object. From then on, every source 12 is
                // read as Thesaurus.
                version = 3;
            }
          }
          if(version < 4) { // before version 4, source 12 is read as 13
            pubI = 13;
          }
        }
        clueI = buffer.getInt();  // index into clueOffsets
        // A source past the table, or one with a null slot, becomes "Unknown".
        String publication = pubI >= pubNames.length ? null : pubNames[pubI];
        if (publication == null) {
           publication = "Unknown";
        }
        if (!includeThesaurus && THESAURUS.equals(publication)) {
           continue;
        }
        // Sources beyond the table get no authority.
        float pubAuth = (pubI < pubNames.length) ? pubAuthorities[pubI] : 0f;
        // Difficulty here is solutions over times. The clue text and confusers are filled in by
        // the second pass.
        result.add(new Clue(word, times,
			    (float) solutions / times,
			    Integer.toString(yearI),
			    isTheme, publication, pubAuth, null, clueOffsets[clueI], null));
      }

      // This is a second pass because reading a clue block moves the buffer away from the entries.
      for (Clue c : result) {
        buffer.position(c.defOffset);
        int dl = buffer.get() & 0xff;
        byte[] b2 = new byte[dl];
        buffer.get(b2);
        c.definition = guessEncoding(b2, 0, dl);
        int nconfusers = buffer.getInt();
        // A count of exactly one gives an empty list, and its entry is never read.
        if (nconfusers == 1) {
          c.setConfusers(new String[0]);
        }
        else {
          List<String> l = new ArrayList<String>();
          for (int i = 0; i < nconfusers; i++) {
            int confuserIndex = buffer.getInt();
            // The low bit marks a thesaurus confuser; the rest is the word index.
            boolean theme = (confuserIndex % 2) != 0;
            if (!includeThesaurus && theme) {
               continue;
            }
            confuserIndex /= 2;
            String confuser = words[confuserIndex];
            // The word itself is never listed as its own confuser.
            if (confuser.equals(word) == false) {
              l.add(confuser);
            }
          }
          c.setConfusers(l.toArray(new String[l.size()]));
        }
      }
    }
    else {
      throw new IllegalStateException("Unknown database version.");
    }
    return result;
  }

  /**
   * Decodes one UTF-8 character at a time. Where readUTFChar gives -1, gives a value above 256, or
   * runs out of bytes, that single byte is taken as a char from 0 to 255 and decoding resumes
   * after it.
   */
  private String guessEncoding(byte[] b, int off, int len) {
    boolean okay;
    int ch;

    ByteBuffer test = ByteBuffer.wrap(b, off, len);
    StringBuilder sb = new StringBuilder();
    while (test.remaining() > 0) {
      int startPos = test.position();
      okay = false;
      try {
	ch = WordList.readUTFChar(test);
	if (ch != -1 && ch <= 256) {
	  okay = true;
	  sb.append((char) ch);
	}
      }
      catch (BufferUnderflowException e) { }
      if (okay == false) {
	test.position(startPos);
	sb.append((char) (test.get() & 0xFF));
      }
    }
    return sb.toString();
  }

  /**
   * Returns the best clue for the given word, or null if none are found.
   */
  public Clue getBestClue(String word) {
    ObjectFloatHash defs = new ObjectFloatHash<String>();
    String bestDef = null;
    float score, bestScore = -1f;
    List<Clue> clues;

    clues = getClues(word);
    if (clues.isEmpty()) {
      return null;
    }
    for (Clue clue : clues) {
      // Scores add up per definition text. Authority 1.0 at difficulty 3 gives 0.25, so two such
      // clues give 0.5.
      score = clue.sourceAuthority / (1f + clue.difficulty);
      defs.put(clue.definition,
	       defs.get(clue.definition, 0f) + score);
    }
    for (ObjectFloatHash.Iter iter = defs.getIterator(); iter.advance();) {
      String def = (String) iter.getKey();
      // Higher score is good.
      score = iter.getValue();
      // Starting from -1, any real score wins. A NaN score never wins, and if all scores are NaN
      // no text is picked and null is returned. On ties, the first in hash order stays.
      if (score > bestScore) {
	bestDef = def;
	bestScore = score;
      }
    }
    Clue bestClue = null;
    bestScore = -1f;
    for (Clue clue : clues) {
      if (clue.definition.equals(bestDef)) {
	// Among clues with the winning text, the one with the highest authority is returned.
	if (clue.sourceAuthority > bestScore) {
	  bestScore = clue.sourceAuthority;
	  bestClue = clue;
	}
      }
    }
    return bestClue;
  }

  /**
   * Container for a clue.
   */
  public static class Clue {
    public String word;
    public int timesUsed;
    public float difficulty;
    public String year;
    public boolean isTheme;
    public String publication;
    public float sourceAuthority;
    public String definition;
    public String[] confusers;
    /**
     * Byte offset of the clue block, or -1 for version 2 clues.
     */
    public int defOffset;
    /**
     * Sum of squared ranks computed by setConfusers.
     */
    public int confusionRank;

    public Clue(String word, int timesUsed, float difficulty,
		String year, boolean isTheme, String publication,
		float sourceAuthority, String definition, int defOffset,
		String[] confusers)
    {
      this.word = word;
      this.timesUsed = timesUsed;
      this.difficulty = difficulty;
      this.year = year;
      this.isTheme = isTheme;
      this.publication = publication;
      this.sourceAuthority = sourceAuthority;
      this.definition = definition;
      this.defOffset = defOffset;
      setConfusers(confusers);
    }

    /**
     * Sets the list of confusers, creating a rank based on how many
     * letters are the same.
     */
    private void setConfusers(String[] confusers) {
      this.confusionRank = 0;
      this.confusers = confusers;
      if (confusers != null) {
	for (String s : confusers) {
	  // Only same-length confusers count. Each adds (1 + matching positions) squared: "oleo"
	  // against "oreo" matches in 3 places, so it adds 16.
	  if (s.length() == word.length()) {
	    int rank;
	    rank = 1;
	    for (int i = 0, length = s.length(); i < length; i++) {
	      if (s.charAt(i) == word.charAt(i)) {
	        rank++;
	      }
	    }
	    this.confusionRank += rank * rank;
	  }
	}
      }
    }
  }

  /**
   * Used only to rank words.
   */
  static public class RankWords {
    /**
     * For each length from 3 to 15, sums the non-theme uses per word, sorts by that count
     * descending and prints a rank from 5 to 50.
     */
    public static void main(String[] args) {
      try {
	ClueData cd;
	cd = new ClueData(new File(args[0]));
	for (int len = 3; len <= 15; len++) {
	  ObjectIntHash hash = new ObjectIntHash();
	  int times;
	  List<Clue> clues;
	  ArrayList<String> names = new ArrayList<String>();
	  for (ObjectIntHash.Iter iter = cd.map.getIterator(); iter.advance();) {
	    String word = (String) iter.getKey();
	    if (word.length() != len) {
	      continue;
	    }
	    clues = cd.getClues(word);
	    times = 0;
	    for (Clue clue : clues) {
	      if (clue.isTheme == false) {
		times += clue.timesUsed;
	      }
	    }
	    if (times == 0) {
	      continue;
	    }
	    names.add(word);
	    hash.put(word, times);
	  }
	  final ObjectIntHash hash2 = hash;
	  Collections.sort(names,
			   new Comparator<String>() {
		@Override
	        public int compare(String o1, String o2) {
		  return hash2.get(o2, 0) - hash2.get(o1, 0);
		}
	      });
	  // If no word of this length has uses, names.get(0) throws and the catch ends the whole run.
	  double value;
	  // 5 * (1 + (9 * Math.log(times) / target))

	  double target =
	    Math.log((float) hash.get(names.get(0), 0));

	  int n = names.size();
	  for (int i = 0; i < n; i++) {
	    String word = names.get(i);
	    times = hash.get(word, 0);
	    // The top word gets 5 * (1 + 9) = 50, and a word used once gets 5. Adding 0.9999 before
	    // the cast rounds up.
	    value =
	      5 * (1 + (9 * Math.log(times) / target));
	    System.out.printf("%s;%d%n", word, (int) (value + 0.9999));
	  }


	  // Now print out 49 words, from 0 to #words - 1
	  int step = names.size() / 48;
	  // With fewer than 48 names, step is 0 and the sample repeats the top word. The last name is
	  // printed separately as entry 49.
	  for (int i = 0, j = 0; j < 48; j++, i += step) {
	    String word = names.get(i);
	    times = hash.get(word, 0);
	    value =
	      5 * (1 + (9 * Math.log(times) / target));
	    System.err.printf("%d: %s - %d (%f)%n", j + 1, word, times, value);
	  }
	  String word = names.get(names.size() - 1);
	  times = hash.get(word, 0);
	  value =
	    5 * (1 + (9 * Math.log(times) / target));
	  System.err.printf("%d: %s - %d (%f)%n", 49, word, times, value);
	}
      }
      catch (Throwable t) {
	t.printStackTrace();
	System.err.printf("%nUsage: RankWords dbFile%n");
      }
    }
  }

  public static void main(String[] args) {
    try {
      ClueData cd;
      cd = new ClueData(
	  new File("C:/program files/clue database/cluedata"));
      cd.getBestClue("duck");
      cd.getBestClue("RSA");
      cd.getBestClue("oreo");
      cd.getBestClue("oleo");
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }
}
