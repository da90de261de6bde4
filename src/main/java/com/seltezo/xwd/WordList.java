package com.seltezo.xwd;

import com.seltezo.util.StringTable;
import com.seltezo.util.closedhash.GenericHash;
import com.seltezo.util.closedhash.IntIntHash;
import com.seltezo.util.closedhash.ObjectHash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * WordList is the abstract base for classes implementing a word list, and
 * some incidental tools for use by word lists.
 * <p>
 * The createUniqueMap() methods produce a UniqueWordMap, which maps the
 * condensed form of each word to its original spelling and score.
 *
 * @see WordGrid
 * @see WordList.MatchInfo
 * @see UniqueWordMap
 */
public abstract class WordList
{
   /** A fixed list of common letters with diacritical marks or accents.
    *  This is the set of characters whose conversions GENERIC_CONV can
    *  do for us.
    */
   public static final String ACCENTED =
      "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5" +
      "\u00e7" +
      "\u00e8\u00e9\u00ea\u00eb" +
      "\u00ec\u00ed\u00ee\u00ef" +
      "\u00f1" +
      "\u00f2\u00f3\u00f4\u00f5\u00f6" +
      "\u00f8" +
      "\u00f9\u00fa\u00fb\u00fc" +
      "\u00fd" +
      "\u00ff";

   /** The plain [a-z] letters that the ACCENTED characters convert into,
    *  at the same index.
    */
   private static final String  UNACCENTED =
      "aaaaaaceeeeiiiinoooooouuuuyy";

   /** A string of all the characters that should be preserved in filtering:
    *  the accented letters and a set of punctuation marks.
    */
   public static final String PRESERVABLE =
           ACCENTED + ",.?!;:~@#$%^&|_=-+*/\\`'\"<>()[]{}";

   /** Conversion array which converts any accented latin characters that
    *  are in it to unaccented equivalents. (e.g. accented 'e' gets
    *  converted to unaccented 'e'.)
    */
   public static final char[] GENERIC_CONV = makeLetterConv(null);

   /** The array of character conversions used by this word list.
    */
   protected char[] letterConv;

   // Smallest and largest nonzero values in letterConv.
   protected char minConv, maxConv;

   // Latin-1 characters that have some sort of accent attached.
   protected static boolean[] LETTER_DETECT = new boolean[256];
   static
   {
      try
      {
         // Each accented letter is encoded as a single ISO-8859-1 byte. Java bytes are signed, so
         // 0xff & av[i] turns the byte back into an index from 0 to 255.
         byte[] av = ACCENTED.getBytes("ISO-8859-1");
         int   avlen = av.length;

         for (int i = 0; i < avlen; i++)
            LETTER_DETECT[0xff & av[i]] = true;

         // The uppercase forms are marked too, so capitalised accented words also count as Latin-1
         // text when the encoding is detected.
         av = ACCENTED.toUpperCase().getBytes("ISO-8859-1");
         avlen = av.length;
         for (int i = 0; i < avlen; i++)
            LETTER_DETECT[0xff & av[i]] = true;

         // Bytes 145 to 148 count as detected too.
         for (int i = 145, iu = i+3; i <= iu; i++)
            LETTER_DETECT[i] = true;
      }
      catch (UnsupportedEncodingException uee)
      {
         // ISO-8859-1 is a charset every Java platform must support, so this is not expected to
         // run.
         throw new RuntimeException(uee);
      }
   }

   /** In an array created in the static initializer, the mask value corresponding
    *  to the position of each letter in the alphabet.  The index is the literal
    *  character value. The value is 2 to the power of it's position in the alphabet,
    *  counting on 0-base and starting with a as the 0.
    */
   protected static final int[] MASK_BITS;

   // Convert string index to single-bit mask
   static
   {
      // Only 'a' to 'z' get a bit. Every other index below 128 stays 0 and adds nothing to a mask.
      MASK_BITS = new int[128];
      int mask = 1;
      for (char ch = 'a'; ch <= 'z'; ch++)
      {
         MASK_BITS[ch] = mask;
         // Doubling moves the bit up one place, so 'a' is 1 << 0 and 'z' is 1 << 25, just under
         // the length field at bit 26.
         mask += mask;
      }
   }

   /**
    * Compute bit mask from word
    *
    * This bit mask consists of 26 bits for letter [a-z] matching bits,
    * which are one bit apiece. This is followed by 4 bits for the word's
    * total length. The topmost 2 bits are not used.
    *
    * @param word the word which is to have a set-of-letters mask bits
    *             computed.
    *
    * @return the 32 bit mask.
    */
   protected static int computeMask(String word)
   {
      // Example: "cab" gives 1|2|4 = 7 for the letters, plus 3 << 26 for its length. Repeated
      // letters set the same bit only once.
      int mask = 0;
      for (int n = 0, nu = word.length(); n < nu; n++)
      {
         char ch = word.charAt(n);
         // Characters at or above 128, which includes accented ones, add no bit. Uppercase ASCII
         // adds nothing either, because MASK_BITS is zero there.
         if (ch < 128)
            mask |= MASK_BITS[ch];
      }

      // Only the low four bits of the length are kept, so lengths of 16 and more wrap (length 17
      // stores 1).
      mask |= (word.length() & 0x0f) << 26;

      return mask;
   }

   /** The letters in order of frequency. Each letter gets one of four
    *  code bits in LETTER_CODES, cycling through the bits in this order,
    *  so letters share bits.
    */
   public static final String LETTER_FREQUENCY = "etaoinshrdlucmfgypwbvkxjqz";

   /** Conversion table, from ASCII character codes to four-bit code values.
    *  Filled in by the constructor.
    */
   public static final int[]  LETTER_CODES;

   static
   {
      // Every entry stays 0 until a WordList is constructed. computePosMask gives 0 for every word
      // before that.
      LETTER_CODES = new int[128];
   }

   /**
    * Compute a bit mask for the first eight characters of the word,
    * with four bit value for each character. The low-order four bits
    * are for the 8th character, and the high-order four bits are for
    * the first character.
    *
    * @param word the word to be masked up.
    *
    * @return the 32 bit mask.
    */
   protected static int computePosMask(String word)
   {
      int mask = 0;

      // Words shorter than eight characters are not padded. A two-letter word ends up in the low
      // eight bits, not the high ones.
      for (int i = 0, iu = Math.min(8, word.length()); i < iu; i++)
      {
         // Shifting before each OR puts the first character in the highest nibble used. Example:
         // "ab" gives 'a' = 4, then (4 << 4) | 8 = 0x48, because 'b' is 19th in LETTER_FREQUENCY
         // and 19 % 4 = 3.
         mask <<= 4;
         char ch = word.charAt(i);
         // Non-ASCII characters and letters not in LETTER_FREQUENCY still take up a nibble, but it
         // is 0.
         if (ch < 0x80)
            mask |= LETTER_CODES[ch];
      }

      return mask;
   }

   /** Determine whether a character is a "letter" for crossword puzzle
    *  purposes.
    */
   public static boolean isXwdLetter(char ch)
   {
      // Digits count as letters, so they survive condensing.
      return Character.isLetterOrDigit(ch);
   }

   /** Create a array for converting accented letters to unaccented ones,
    *  and optionally preserving special letters. This array can be used
    *  to translate a character value to its lowercase, accent-free
    *  conversion. Characters that are not letters or digits map to 0.
    *
    *  @param specialLetters An array of the Latin-1 extended characters
    *         that are to be preserved as themselves (lowercased). This is
    *         a convenience to create language-specific handling of
    *         accented letters. May be null.
    *
    *  @return an array indexed from 0 to 255.
    */
   public static char[] makeLetterConv(char[] specialLetters)
   {
      // This is easy. The accent-free conversion is on the same index
      // in UNACCENTED as it is in ACCENTED.
      char[] conv = new char[256];

      // Keys are accented characters and values are their plain letters. Lowercase characters
      // without an entry fall back to themselves in get(un, un).
      IntIntHash ch2conv = new IntIntHash();
      for (int i = 0, iu = ACCENTED.length(); i < iu; i++)
         ch2conv.put(ACCENTED.charAt(i), UNACCENTED.charAt(i));

      // Special letters are matched against the lowercased character. An uppercase character whose
      // lowercase form is listed is also kept, as that lowercase form.
      BitSet keepAlive = new BitSet(256);
      if (specialLetters != null)
         for (char ch: specialLetters)
         {
            keepAlive.set(ch);
         }

      // A char loop stops at 256 here because char cannot be negative. Every Latin-1 index from 0
      // to 255 gets filled.
      for (char ch = 0; ch < 256; ch++)
      {
         char un = Character.toLowerCase(ch);
         // Special letters are kept even when isXwdLetter would reject them. That check is only
         // made for the other characters.
         if (keepAlive.get(un))
            conv[ch] = un;
         else if (isXwdLetter(ch))
            conv[ch] = (char)ch2conv.get(un, un);
      }

      return conv;
   }

   /**
    * Basic WordList constructor. Fills in LETTER_CODES and records the
    * range of the conversion array.
    *
    * @param letterConv The array of character converters to be used.
    */
   public WordList(char[] letterConv)
   {
      // This writes the shared static table every time an instance is built. The values are the
      // same each time: 'e' = 1, 't' = 2, 'a' = 4, 'o' = 8, 'i' = 1 again, and so on.
      for (int i = 0, iu = LETTER_FREQUENCY.length(); i < iu; i++)
         LETTER_CODES[LETTER_FREQUENCY.charAt(i)] = 1 << (i % 4);

      this.letterConv = letterConv;
      // 256 is above any table value, so if every entry is zero, minConv stays 256 and maxConv
      // stays 0.
      minConv = 256;
      maxConv = 0;
      for (char ch: letterConv)
      {
         if (ch != 0)
         {
            if (ch < minConv)
               minConv = ch;
            if (ch > maxConv)
               maxConv = ch;
         }
      }
   }

   /**
    * Convert a character by its table value. No attribute or handling of
    * accent marks; just pick a character as defined.
    *
    * @return the default representative character.
    */
   public char translatedCharacter(char ch)
   {
      // Characters above Latin-1 skip the table and are only lowercased. Table entries of zero
      // return the character unchanged, whereas deleteNonLetters drops them.
      if (ch >= 256)
         return Character.toLowerCase(ch);
      else if (letterConv[ch] != 0)
         return letterConv[ch];
      else
         return ch;
   }

    /**
     * Delete any non-letter characters from a word. Applies the default
     * conversion table of the particular WordList instance, assigned at
     * WordList construction.
     *
     * @param s The word to have characters stripped from it.
     *
     * @return the word, that should just have letters and numbers.
     *
     * @see #deleteNonLettersGeneric(String)
     */
   public String deleteNonLetters(String s)
   {
      return deleteNonLetters(s, this.letterConv);
   }

   /**
    * Delete any non-letter characters from a word, using the generic
    * conversion table GENERIC_CONV.
    */
   public static String deleteNonLettersGeneric(String s)
   {
      return deleteNonLetters(s, GENERIC_CONV);
   }

   private static String deleteNonLetters(String s, char[] conv)
   {
      int slen = s.length();
      StringBuilder sb = new StringBuilder(slen);

      for (int i = 0; i < slen; i++)
      {
         char ch = s.charAt(i);
         // The table has only 256 entries, so higher characters are tested directly and
         // lowercased.
         if (ch >= 256)
         {
            if (isXwdLetter(ch))
            {
               sb.append(Character.toLowerCase(ch));
            }
         }
         else
         {
            // A zero entry means the character is dropped.
            char cc = conv[ch];
            if (cc != 0)
               sb.append(cc);
         }
      }

      return sb.toString();
   }

   /** Consume a Unicode character encoded in UTF-8 from a ByteBuffer.
    *  The return value is the Unicode value of the next UTF-8 encoded
    *  character in the ByteBuffer, which is either a literal character
    *  for values below 128 decimal or a character represented by
    *  anywhere from 2 to 4 bytes. Returns -1 if the first byte cannot
    *  start a character.
    */
   public static int readUTFChar(ByteBuffer bb)
   {
      // Masking with 0xff keeps the lead byte from 0 to 255, so the nibble switch below sees the
      // unsigned value.
      int ch = 0xff & bb.get();

      if (ch < 0x80)
         return (char)ch;
      else
         switch ((ch >> 4) & 0x0f)
         {
         // A lead byte 110xxxxx starts a two-byte sequence. Example: C3 A9 gives (3 << 6) | 0x29 =
         // 233, which is e-acute.
         case 12:
         case 13:
            return  (ch & 0x1f) << 6
                 |  (bb.get() & 0x3f);

         // A lead byte 1110xxxx starts a three-byte sequence carrying 16 bits.
         case 14:
            return  (ch & 0x0f) << 12
                 |  (bb.get() & 0x3f) << 6
                 |  (bb.get() & 0x3f);

         // A lead byte 11110xxx starts a four-byte sequence. The result can be above 0xFFFF, which
         // does not fit a single char.
         case 15:
            return  (ch & 0x07) << 18
                 |  (bb.get() & 0x3f) << 12
                 |  (bb.get() & 0x3f) << 6
                 |  (bb.get() & 0x3f);

         // Nibbles 8 to 11 are continuation bytes and cannot start a character. Continuation bytes
         // after a valid lead are not checked. A sequence cut off by the end of the buffer throws
         // BufferUnderflowException.
         default:
            return -1;
         }
   }

   /** Write a character out onto a ByteBuffer, encoded in UTF-8. This
    *  method is easily applied to tasks like appending a string to a
    *  ByteBuffer or writing a ByteBuffer to a FileChannel. This method
    *  would write one byte of UTF-8 to the stream for char values under
    *  128, and writes up to three bytes for codepoints under 65536.
    */
   public static void writeUTFChar(ByteBuffer bb, char ch)
   {
      // The buffer needs room for up to three bytes, or put throws BufferOverflowException.
      // Surrogate chars get three bytes each.
      if (ch < 0x80)
         bb.put((byte)ch);
      else if (ch < 0x0800)
      {
         // Example: 233 gives 0xc0 + 3 = 0xC3, then 0x80 + 41 = 0xA9.
         bb.put((byte)(0xc0 + ch / 64));
         bb.put((byte)(0x80 + ch % 64));
      }
      else
      {
         bb.put((byte)(0xe0 + ch / 4096));
         bb.put((byte)(0x80 + (ch / 64) % 64));
         bb.put((byte)(0x80 + ch % 64));
      }
   }

   /** Take the next word line from a ByteBuffer. Assumes that each line
    *  in the buffer is terminated by an ASCII carriage return or line
    *  feed, or a CRLF combination. Does not support the Unicode LS, LF
    *  or Next Line characters as line delimiters. A line containing an
    *  invalid UTF-8 byte is skipped.
    */
   public static String readUTFLine(ByteBuffer bb)
   {
      // An empty buffer means there are no more lines. A last line without a terminator is still
      // returned, and a trailing newline does not produce an extra empty line.
      if (bb.remaining() == 0)
         return null;

      StringBuilder sb = new StringBuilder();
      int ch = 0;

      while (bb.hasRemaining())
      {
         ch = readUTFChar(bb);
         // A bad lead byte throws away the whole line. The rest of it is skipped byte by byte, and
         // the partial text is cleared so reading goes on with the next line.
         if (ch == -1)
         {
            ch = 0;
            while (bb.hasRemaining())
            {
               ch = 0xff & bb.get();
               if (ch == '\r' || ch == '\n')
                  break;
            }
            // The LF of a CRLF pair is consumed so that it is not read later as an empty line.
            if (ch == '\r' && bb.hasRemaining())
            {
               int next = bb.position();
               if ((0xff & bb.get()) != '\n')
                  bb.position(next);
            }
            // If the skipped line was the last one, null is returned, the same as at end of input.
            if (bb.remaining() == 0)
               return null;
            sb.setLength(0);
         }
         else if (ch == '\n' || ch == '\r')
         {
            break;
         }
         else
         {
            sb.append((char)ch);
         }
      }

      // The LF after a CR is consumed only if it follows directly. Otherwise the position is
      // restored so the next read sees that byte.
      if (ch == '\r' && bb.hasRemaining())
      {
         int next = bb.position();
         if (readUTFChar(bb) != '\n')
            bb.position(next);
      }

      return sb.toString();
   }

   /** Take the next word line from a byte buffer, reading each byte as
    *  one ISO-8859-1 character. Lines end with an ASCII carriage return
    *  or line feed, or a CRLF combination.
    */
   public static String readWindowsLine(ByteBuffer bb)
   {
      if (bb.remaining() == 0)
         return null;

      StringBuilder sb = new StringBuilder();
      int ch = 0;

      while (bb.hasRemaining())
      {
         // Each byte maps straight to the char of the same value, which is how ISO-8859-1 decodes.
         ch = 0xff & bb.get();
         if (ch == '\n' || ch == '\r')
            break;
         sb.append((char)ch);
      }

      if (ch == '\r' && bb.hasRemaining())
      {
         int next = bb.position();
         if ((0xff & bb.get()) != '\n')
            bb.position(next);
      }

      return sb.toString();
   }

   /** Read a text word list file into a new UniqueWordMap, leaving out
    *  any word whose condensed form is in the given set of words.
    *
    *  @param wordThes the file that contains the text word list
    *  @param words the condensed words that are to be left out. May be null.
    *  @param detectEncoding callers could turn this off if there's
    *     some way to know for sure whether the input is from ISO-8859-1
    *     or from UTF-8.
    *  @param conv the array of character converters used to condense
    *     the words.
    *
    *  @return the word dictionary.
    *
    *  @throws FileNotFoundException
    *  @throws IOException
    */
   public static UniqueWordMap createUniqueMap(
      File wordThes, String[] words,
      boolean detectEncoding, char[] conv
   ) throws FileNotFoundException, IOException
   {
      // A null exclusion list gives an empty set, so nothing is left out.
      Set<String> wordSet = new HashSet<String>(words == null ? 0 : words.length);

      if (words != null)
         for (int i = 0, iu = words.length; i < iu; i++)
         {
            wordSet.add(words[i]);
         }

      // An id of -1 means no dictSet bits are recorded.
      UniqueWordMap convDict = new UniqueWordMap(conv);
      convDict.extendUniqueMap(wordThes, wordSet, detectEncoding,
         -1);

      return convDict;
   }

   public abstract boolean isDirty();

   public abstract void setDirty(boolean setDirty);

   /**
    * Add a word to this word list.
    *
    * @param word the word to be added.
    *
    * @param score the score for this word.
    */
   public abstract void addWord(String word, float score);

   /**
   * Method to get the number of 'word' elements in the word
   * list.
   *
   * @return The number of words in the list.
   */
   public abstract int getWordCount();

   /**
    * Get the length of the longest word in the word list.
    *
    * @return the length of the longest word in this word list.
    */
   public abstract int getMaxLength();

   /**
    * Get the number of words of a specific length.
    *
    * @param len The length, in characters, of the words to be counted.
    *
    * @return the number of words in the word list of that length.
    */
   public abstract int getWordCount(int len);

   /**
    * Word list search, to find words that fit the letters already
    * assigned in a slot of the grid.
    *
    * @param gridState The state of the grid in the slot.
    * @param slotNo The desired slot,
    * @return the matches found.
    */
   public abstract MatchInfo search(GridState gridState, int slotNo);

   /**
    * Word list search, to find words that fit the letters already
    * assigned in a slot of the grid.
    *
    * @param gridState The state of the grid
    * @param slotNo The desired slot,
    * @param minSc The score threshold.
    * @return the matches found.
    */
    public abstract MatchInfo search(GridState gridState, int slotNo, float minSc);

   /**
    * Word list search, to find words that fit the letters already
    * assigned to a word's cells in the grid characters.
    *
    * @param gridChars The character array to extract letters from.
    * @param word The desired word slot.
    * @return the matches found.
    */
   public abstract MatchInfo search(char[] gridChars, WordGrid.Word word);

   /**
    * Word list search, to find words that fit the letters already
    * assigned to a word's cells in the grid characters.
    *
    * @param gridChars The character array to extract letters from.
    * @param word The desired word slot.
    * @param minSc The score threshold.
    * @return the matches found.
    */
   public abstract MatchInfo search(char[] gridChars, WordGrid.Word word, float minSc);

   /**
    * Word list search, to find words that fit the given pattern.
    *
    * @param pattern The pattern to be scanned.
    * @return the matches found.
    */
   public abstract MatchInfo search(String pattern);


   /**
    * Word list search, to find words that fit the given pattern.
    *
    * @param pattern The pattern to be scanned.
    * @param minSc The score threshold.
    * @return the matches found.
    */
   public abstract MatchInfo search(String pattern, float minSc);

   /**
    * Set the optional change monitor used for word list change detection.
    *
    * @param listen The new value for the change monitor.
    */
   public abstract void setChangeMonitor(WordListChangeMonitor listen);

   public abstract WordListChangeMonitor getChangeMonitor();

   /**
    * Test for the word's presence in the word list.
    *
    * @param word The word to be searched for.
    *
    * @return true if the word is in the word list.
    */
   public abstract boolean hasWord(String word);

   /**
    * Get the score for the word in the word list.
    *
    * @param word The word to be searched for.
    *
    * @return The score that this word has in the word list.
    */
   public abstract float getWordScore(String word);

   /**
    * Set the score for a specific word.
    *
    * @param curWord The word whose score is being set.
    * @param newScore The value of the score that is to be put or changed.
    */
   public abstract void setWordScore(String curWord, float newScore);

   /**
    * Get the original spelling of the given word in the word list.
    *
    * @param slotDesc The word that is to be looked up and mapped to the
    *             original spelling.
    * @return     The original word spelling.
    */
   public abstract String getOrigWord(String slotDesc);

   /** Associate a spelling in the word list with an original spelling.
    *
    *  @param curWord The word in the dictionary.
    *  @param origWord The original spelling of the word.
    */
   public abstract void setOrigWord(String curWord, String origWord);

   /** Returns the rate of playing back requests from the cache.
    */
   public abstract float getCacheHitRate();

   /**
    * Write the contents of this WordList to the named file.
    */
   public abstract void writeTextFile(String fname) throws IOException;

   /** Create a map of all the unambiguous condensed word strings (lowercase
    *  letters and digits) that identify one word each.
    *
    *  @return an initialized UniqueWordMap containing all the words in the
    *          WordList, mapping each condensed string to the original
    *          spelling and score.
    */
   public abstract UniqueWordMap createUniqueMap();

   /**
    * Write the contents of this WordList to the named file, with the
    * given record separator and encoding.
    */
   public abstract void writeTextFile(
      String fname, String recSep, String encoding
   ) throws IOException;

   /**
    * Get the condensed string. Just calls deleteNonLetters().
    *
    * @param word The word to delete non-letter character from.
    *
    * @return the condensed word.
    */
   public String getLetters(String word)
   {
      return deleteNonLetters(word);
   }

   /**
    * Get the condensed string of 'true' letters. By default the same
    * as getLetters().
    *
    * @param word The word to delete non-letter character from.
    *
    * @return the condensed word.
    */
   public String getTrueLetters(String word)
   {
      return getLetters(word);
   }

   /**
    * Class used to produce a table of conversions mapping Latin-1
    * letters to their unaccented counterparts.
    */
   public static class FixMappings
   {
      public static void main(String[] args)
      {
         // Print ACCENTED as a string literal using unicode escapes.
         System.out.print("\"");
         for (int i = 0, iu = ACCENTED.length(); i < iu; i++)
         {
            char ch = ACCENTED.charAt(i);
            if (ch < 128)
               System.out.print(ch);
            else if (ch < 256)
            {
               System.out.print("\\u");
               System.out.printf("%04x", (int)ch);
            }
         }
         System.out.println("\"");

         // Print out this as an ascii mapping table.
         System.out.print("\"");
         for (int i = 0, iu = ACCENTED.length(); i < iu; i++)
            if (ACCENTED.charAt(i) < 256)
               System.out.print(UNACCENTED.charAt(i));
         System.out.println("\"");
      }
   }

   /**
    * Observer class for word list change notification.
    */
   public abstract static class WordListListener
   {
      /** For notification when a word's spelling changes while clients of
       *  this word list are looking at it.
       */
      public void spellingChanged(String oldSpelling, String newSpelling, boolean match) {}

      /** For notification when a word's score changes while clients of this
       *  word list are looking at it.
       */
      public void scoreChanged(String word, float oldScore, float newScore) {}

      /** For notification when whole words start appearing or disappearing
       *  about the word list.
       */
      public void wordListChanged() {}
   }

   /**
    * Observer subject class for word list change notification.
    */
   public static class WordListChangeMonitor
   {
      /** The list of listeners which have been attached to the
       * WordListChangeMonitor. Not synchronized.
       */
      protected ArrayList<WordListListener> listeners =
         new ArrayList<WordListListener>();

      public void addListener(WordListListener listener)
      {
         listeners.add(listener);
      }
      public void removeListener(WordListListener listener)
      {
         listeners.remove(listener);
      }

      /** Notify all listeners that a word's spelling has changed.
       *
       * @param oldWord Parameter to be passed back
       * @param newWord Parameter to be passed back
       */
      public void announceSpellingChange(
         String oldWord, String newWord, boolean match
      ) {
         // The listener list must not change from inside a callback. ArrayList iterators are
         // fail-fast and would throw ConcurrentModificationException.
         Iterator<WordListListener> it = listeners.iterator();
         while (it.hasNext())
            it.next().spellingChanged(
               oldWord, newWord, match
            );
      }

      /** Notify all listeners that a word's score has changed.
       *
       * @param word Parameter to be passed back
       * @param oldScore Parameter to be passed back
       * @param newScore Parameter to be passed back
       */
      public void announceScoreChange(
         String word, float oldScore, float newScore
      ) {
         Iterator<WordListListener> it = listeners.iterator();
         while (it.hasNext())
            it.next().scoreChanged(
               word, oldScore, newScore
            );
      }

      /** Notification from a WordList that its contains have changed, and
       *  clients that are represented for this word list may need to do so too.
       */
      public void announceWordListChange()
      {
         // The same rule applies here: no adding or removing listeners while this loop runs.
         for (WordListListener aListen: listeners)
            aListen.wordListChanged();
      }
   }

   /** A UniqueWordMap is a an object which efficiently maps condensed words
    *  into information about those words, including the original spelling and
    *  the score. Words can be added to or removed from the object at any time.
    *  Iteration over the elements is done with UniqueWordMap.Iter.
    */
   public static class UniqueWordMap extends ObjectHash<String>
   {
      protected final char[] mLetterConv;

      // Index given to the next new cell.
      protected int nextIndex;

      public UniqueWordMap(char[] letterConv)
      {
         this(letterConv, 8, 1.50d);
      }

      public UniqueWordMap(char[] letterConv, int initSize, double initLoadFactor)
      {
         super(initSize, initLoadFactor);
         mLetterConv = letterConv;
      }

      public String getOrig(String text, String prevValue)
      {
         // The lookup key is passed through the currentKey field, and findCell gets only its hash.
         // Calls on one map must not interleave across threads.
         currentKey = text;
         UniqueWordHashCell curCell = (UniqueWordHashCell)findCell(currentKey.hashCode());

         return curCell == null ? prevValue : curCell.orig;
      }

      public float getScore(String text, float prevValue)
      {
         currentKey = text;
         UniqueWordHashCell curCell = (UniqueWordHashCell)findCell(currentKey.hashCode());

         return curCell == null ? prevValue : curCell.score;
      }

      public void put(String text, String orig, float score)
      {
         currentKey = text;
         UniqueWordHashCell curCell = (UniqueWordHashCell)findCell(currentKey.hashCode());

         // A new word gets the next index. An existing word keeps its index and only has its
         // spelling and score replaced.
         if (curCell == null)
            auxPut(new UniqueWordHashCell(currentKey, orig, score, nextIndex++));
         else
         {
            curCell.orig = orig;
            curCell.score = score;
         }
      }

      /**
       * dictSet is a table of rows. Row k belongs to the cell whose idx is k and is idxBytes bytes
       * wide. Bit id in a row records that the word was loaded with that id.
       */
      int idxBytes = 0;
      byte[] dictSet;
      void addToDictSet(UniqueWordHashCell ce, int id)
      {
         // Example: id 10 is byte 1, bit 2 of the row.
         int byteIndex = id / 8;
         int bitIndex  = id % 8;

         // The first call sizes each row to hold id and allocates at least 8 rows, or enough rows
         // to reach ce.idx if that is more.
         if (idxBytes == 0)
         {
            idxBytes = byteIndex + 1;
            dictSet = new byte[idxBytes * Math.max(8, ce.idx+1)];
         }
         // A larger id widens every row. Old bytes go to the start of each wider row, and the new
         // bytes start at zero.
         if (idxBytes <= byteIndex)
         {
            // Widen every row to newLen bytes, copying the old rows over.
            int newLen = byteIndex + 1;
            int limColumn = dictSet.length / idxBytes;
            byte[] newDictSet = new byte[limColumn * newLen];
            int oi = 0, ni = 0;
            for (int scanRow = 0; scanRow < limColumn; scanRow++)
            {
               for (int i = 0; i < idxBytes; i++)
                  newDictSet[ni++] = dictSet[oi++];
               ni += newLen - idxBytes;
            }
            dictSet = newDictSet;
            idxBytes = newLen;

         }

         // The array length is always a whole number of rows, so once the start of the row fits,
         // the whole row fits. Growth at least doubles the array to keep reallocations rare.
         if (ce.idx * idxBytes >= dictSet.length)
         {
            int nbl = Math.max((ce.idx + 1) * idxBytes, 2 * dictSet.length);
            byte[] newDictSet = new byte[nbl];
            System.arraycopy(dictSet, 0, newDictSet, 0, dictSet.length);
            dictSet = newDictSet;
         }

         // Each cell owns a row of idxBytes bytes; set bit 'id' in the
         // row of this cell.
         dictSet[ce.idx * idxBytes + byteIndex] |= (1 << bitIndex);
      }

      public Iter getIterator()
      {
         return new Iter();
      }

      /** Map a condensed filtered word to the original spelling and score,
       *  by scanning a word list file.
       *
       *  @return a WordInfo of the original word whose condensation matches
       *          'word', or null if there is none.
       */
      public static WordInfo findWordInfo(
         File file, String word, char[] letterConv
      ) throws IOException
      {
         RandomAccessFile rafReader = new RandomAccessFile(file, "r");
         FileChannel fcReader = rafReader.getChannel();
         // The whole file is read into memory, and it is always decoded as UTF-8 here.
         ByteBuffer bbuf = ByteBuffer.allocate((int)fcReader.size());
         fcReader.read(bbuf);
         bbuf.flip();
         rafReader.close();

         String readBuf;
         while ((readBuf = readUTFLine(bbuf)) != null)
         {
            String w2 = readBuf.trim();
            String score = null;
            // The last ';' splits off the score. A ';' at position 0 does not count, and the text
            // before it is not trimmed when a score is present.
            int scIdx = readBuf.lastIndexOf(';');

            if (scIdx > 0)
            {
               score = readBuf.substring(scIdx + 1);
               w2 = readBuf.substring(0, scIdx);
            }

            if (deleteNonLetters(w2, letterConv).equals(word))
            {
               // A missing or unparsable score becomes 5, the same default the map loader uses.
               // '#' lines are not skipped here.
               float scrF = 5.0f;
               if (score != null)
               {
                  try
                  {
                     scrF = Float.parseFloat(score);
                  }
                  catch (NumberFormatException nfe) {}
               }
               return new WordInfo(word, w2, scrF);
            }
         }

         return null;
      }

      public void extendUniqueMap(
         File wordThes, Set<String> wordSet,
         boolean detectEnc, int id
      ) throws FileNotFoundException, IOException
      {
         RandomAccessFile rafReader = new RandomAccessFile(wordThes, "r");
         FileChannel fcReader = rafReader.getChannel();
         ByteBuffer bbuf = ByteBuffer.allocate((int)fcReader.size());
         fcReader.read(bbuf);
         bbuf.flip();

         int             latin = 0;
         int             nonlatin = 0;
         boolean r = false;

         // Treat the file as single-byte text when its high bytes are
         // mostly accented Latin-1 letters.
         if (detectEnc)
         {
            for (int i = 0, lim = bbuf.limit(); i < lim; i++)
            {
               int ch = 0xff & bbuf.get(i);
               if (ch >= 128)
                  if (WordList.LETTER_DETECT[ch])
                     latin++;
                  else
                     nonlatin++;
            }
            // Example: 30 accented Latin-1 high bytes against 2 other high bytes gives 30 > 20, so
            // each byte is read as one character. With detection off, the file is read as UTF-8.
            r = nonlatin == 0 || latin > nonlatin * 10;
         }

         try
         {
            while (uniqueMapOneLine(bbuf, wordSet, r, id))
               ;
         }
         finally
         {
            rafReader.close();
         }
      }

      private boolean uniqueMapOneLine(
         ByteBuffer bbuf, Set<String> wordSet,
         boolean readAsWindows, int id
      ) {
         String readBuf = readAsWindows
            ? readWindowsLine(bbuf)
            : readUTFLine(bbuf);
         if (readBuf == null)
            return false;

         String w2 = readBuf.trim();
         String score = null;
         float scrF = 5;

         // Skip lines with hash-marks as comments.
         if (readBuf.startsWith("#"))
            return true;

         int scIdx = readBuf.lastIndexOf(';');
         if (scIdx > 0)
         {
            score = readBuf.substring(scIdx + 1);
            // The score is not caught here. A non-numeric score throws NumberFormatException out
            // of extendUniqueMap.
            scrF = Float.parseFloat(score);
            w2 = readBuf.substring(0, scIdx);
         }

         String condensed = deleteNonLetters(w2, mLetterConv);

         condensed = StringTable.getDefault().intern(condensed, false);

         // Skip words in the exclusion set.
         if (wordSet != null && wordSet.contains(condensed))
            return true;

         uniqueMapPopulateMap(w2, scrF, condensed, id);

         return true;
      }

      private void uniqueMapPopulateMap(
         String orig, float score, String word, int id
      ) {
         // If two or more words produce the same condensed key, the first
         // one is kept and the others are not.
         currentKey = word;
         // If the key is already present, the first spelling and score stay. The id bit is still
         // added to that existing cell.
         UniqueWordHashCell ce = (UniqueWordHashCell)findCell(currentKey.hashCode());

         if (ce == null)
         {
            // Reuse the key string when the spelling equals it.
            String r2 = orig.equals(word) ? word : new String(orig);
            auxPut(ce = new UniqueWordHashCell(word, r2, score, nextIndex++));
         }

         if (id != -1)
            addToDictSet(ce, id);
      }

      /** Remove all words with scores less than 'minScore', in order to
       *  generate a stripped-down dictionary from the current state of
       *  the object.
       */
      public void pruneScores(float minScore)
      {
         // Keys are collected first and removed afterwards, so the hash is not changed while the
         // iterator walks it.
         ArrayList<String> never = new ArrayList<String>();
         Iter ie = getIterator();
         while (ie.advance())
            if ((ie.getScore()) < minScore)
               never.add(ie.getKey());

         for (String w: never)
            remove(w);
      }

      public class Iter extends GenericHash.Iter
      {
         public String getKey()
         {
            return (String)((ObjectHashCell)getCell()).key;
         }

         public String getOrig()
         {
            return ((UniqueWordHashCell)getCell()).orig;
         }

         public float getScore()
         {
            return ((UniqueWordHashCell)getCell()).score;
         }

         public int getDictSetIndex()
         {
            return ((UniqueWordHashCell)getCell()).idx;
         }

         protected void appendString(StringBuilder sb)
         {
            sb.append(getKey())
               .append("=>")
               .append(getOrig())
               .append(":")
               .append(getScore());
         }
      }

      private static class UniqueWordHashCell extends ObjectHashCell
      {
         // Mutable fields
         private float score;
         private String orig;

         /**
          * This is the row number of the cell in dictSet. It is fixed when the cell is made and is
          * not reused by later puts.
          */
         private final int idx;

         public UniqueWordHashCell(Object key, String s, float s2, int id)
         {
            super(key);

            orig = s;
            score = s2;
            idx = id;
         }
      }

      public int getDictSetBytes()
      {
         return idxBytes;
      }

      /**
       * This returns the live array. Its rows are getDictSetBytes() wide, and it is null until a
       * word has been added with an id.
       */
      public byte[] getDictSetData()
      {
         return dictSet;
      }
   }

   /**
    * A class which holds a condensed word which is produced as the
    * filtered result of words in a word file. The 'orig' word and its
    * corresponding score are returned alongside as well.
    */
   public static class WordInfo
   {
      public String condensed;
      public String orig;
      public float score;

      public WordInfo(String condensed, String orig, float score)
      {
         this.condensed = condensed;
         this.orig = orig;
         this.score = score;
      }
   }

   /**
    * MatchInfo is an abstract class to manage a number of found words.
    * It is used to return search hits in a word list.
    */
   public abstract class MatchInfo
   {
      /** Get just the buffer associated with this MatchInfo. This is a convenience
       * function for callers who work only with fully specified words.
       */
      abstract public String getMatchString();

      /** Get the count of the number of matches contained.
       */
      abstract public int getMatchCount();

      /** Get the string of the Nth match.
       */
      abstract public String getMatch(int n);

      /** Get the original spelling of the Nth match index.
       */
      abstract public String getOrig(int n);

      /** Get the score of the Nth match index.
       */
      abstract public float getScore(int n);

      abstract public float highestMatchScore();

      abstract public float averageMatchScore();
   }
}
