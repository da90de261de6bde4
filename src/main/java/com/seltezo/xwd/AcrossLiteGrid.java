/*
 * Converts crossword puzzles into one set of fields, either from a GridState or by parsing the
 * binary or the tagged text layout of an Across Lite file. Both parsers build a row-major solution
 * array holding lowercase letters, WordGrid.BLACK_SQUARE or 0 for an empty cell, a matching user
 * array, a BitSet of circled cells and separate across and down clue arrays. Rebus cells are
 * rewritten in the solution to a character from RebusConstants.REBUS_INPUTS, and a RebusInfo with
 * answer, input character and display character is added to a RebusState. The binary parser hands
 * out clues by scanning cells in reading order, giving a cell's across clue before its down clue.
 */
package com.seltezo.xwd;

import com.seltezo.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

public class AcrossLiteGrid
{
  /**
   * Section markers of the text layout; the text reader compares lines against matching string
   * literals.
   */
  protected static final String NOTEPAD_HDR = "<NOTEPAD>";
  protected static final String DOWN_HDR = "<DOWN>";
  protected static final String ACROSS_HDR = "<ACROSS>";
  protected static final String GRID_HDR = "<GRID>";
  protected static final String REBUS_HDR = "<REBUS>";
  protected static final String MARK_LINE = "MARK;";
  protected static final String SIZE_HDR = "<SIZE>";
  protected static final String COPYRIGHT_HDR = "<COPYRIGHT>";
  protected static final String AUTHOR_HDR = "<AUTHOR>";
  protected static final String TITLE_HDR = "<TITLE>";
  private static final String OLD_PUZZLE_HDR = "<ACROSS PUZZLE>";
  protected static final String PUZZLE_HDR = "<ACROSS PUZZLE V2>";
  protected static final String PAD = "    ";
  protected static final String NO_CLUE = "<<NO CLUE>>";
  // the binary format stores each grid dimension in a single byte
  private static final int MAX_DIMENSION = 0xFF;
  protected String title;
  protected String author;
  protected String copyright;
  protected String notePad;
  protected int width;
  protected int height;
  /**
   * Solution cells in row-major order, index row * width + col; circles and userChars use the same
   * indexing.
   */
  protected char[] chars;
  protected BitSet circles;
  protected String[] acrossClues;
  protected String[] downClues;
  /**
   * Set only by the binary reader; the text reader and the GridState constructor leave it false.
   */
  public boolean isEncrypted;
  public char[] userChars;
  public RebusState rebuses;

  /**
   * Reads two bytes low-first into a signed short; bytes 0x34 then 0x12 give 0x1234, while 0xFF,
   * 0xFF give -1, so callers mask with 0xFFFF to get an unsigned count.
   */
  public static short littleEndianShort(InputStream inputStream)
    throws IOException
  {
    int lower = inputStream.read();
    int upper = inputStream.read();
    // read returns -1 at end of stream, and OR-ing the two results is negative if either one is.
    if ((lower | upper) < 0)
      throw new EOFException();
    return (short)((upper << 8) + (lower << 0));
  }

  /**
   * Copies metadata and cell arrays from the state; clues are looked up by each word's index in
   * the order getSortedWords yields for lists 0 and 1, which fill the across and down arrays, with
   * a missing clue stored as an empty string.
   */
  public AcrossLiteGrid(GridState state)
  {
    this.title = state.getTitle();
    this.author = state.getAuthor();
    this.copyright = state.getCopyright();
    this.notePad = state.getNotepad();
    WordGrid grid = state.getGrid();
    this.width = grid.getWidth();
    this.height = grid.getHeight();
    this.chars = state.getChars();
    this.circles = state.circles;
    this.userChars = grid.getInitChars();
    this.isEncrypted = false;
    this.rebuses = state.getRebuses();
    List acrossWords = state.getSortedWords(0);
    List downWords = state.getSortedWords(1);
    this.acrossClues = new String[acrossWords.size()];
    int index = 0;
    for (int count = this.acrossClues.length; index < count; ++index)
    {
      String clue = state.getClue(((WordGrid.Word)acrossWords.get(index)).getWordIndex());
      this.acrossClues[index] = (clue == null ? "" : clue);
    }
    this.downClues = new String[downWords.size()];
    index = 0; for (int count = this.downClues.length; index < count; ++index)
    {
      String clue = state.getClue(((WordGrid.Word)downWords.get(index)).getWordIndex());
      this.downClues[index] = (clue == null ? "" : clue);
    }
  }

  /**
   * Stores every argument as given; arrays and the BitSet are kept by reference, so later changes
   * by the caller show through.
   */
  public AcrossLiteGrid(String title, String author, String copyright, String notePad, int width, int height, char[] chars, char[] userChars, BitSet circles, String[] acrossClues, String[] downClues, RebusState rebuses, boolean isEncrypted) 
  { 
    this.title = title; 
    this.author = author; 
    this.copyright = copyright; 
    this.notePad = notePad; 
    this.width = width; 
    this.height = height; 
    this.chars = chars; 
    this.circles = circles;
    this.acrossClues = acrossClues; 
    this.downClues = downClues; 
    this.userChars = userChars; 
    this.rebuses = rebuses; 
    this.isEncrypted = isEncrypted; 
  }

  /**
   * Loads the whole stream into memory, closes it, then parses the binary layout by seeking to
   * absolute offsets through MyInputStream. Throws IllegalArgumentException for a wrong magic
   * string, too few clues, excess or unparseable rebus entries, or a truncated string.
   */
  public static AcrossLiteGrid readBinary(InputStream inputStream) throws IOException
  {
    int total = 0;
    ArrayList<byte[]> blocks = new ArrayList<byte[]>();
    byte[] block = new byte[65536];
    blocks.add(block);
    int count;
    int offset = 0;
    // Fills 64 KiB blocks, starting a new block whenever one is full; total counts every byte
    // read.
    while ((count = inputStream.read(block, offset, block.length - offset)) > 0)
    {
      total += count;
      offset += count;
      if (offset == block.length) {
        block = new byte[65536];
        blocks.add(block);
        offset = 0;
      }
    }
    inputStream.close();
    byte[] data = new byte[total];
    int dataPos = 0;
    Iterator<byte[]> blockIterator = blocks.iterator();
    while (blockIterator.hasNext())
    {
      byte[] nextBlock = blockIterator.next();
      // Each block contributes at most 65536 of the bytes still left; with total = 70000 the first
      // copy takes 65536 and the second 4464.
      int size = total > 65536 ? 65536 : total;
      System.arraycopy(nextBlock, 0, data, dataPos, size);
      dataPos += size;
      total -= size;
    }
    MyInputStream in = new MyInputStream(data);
    Throwable primaryError = null;
    try
    {
      in.reset();
      // The magic string is read as a NUL-terminated string starting at byte 2.
      in.skip(2L);
      String magic = getString(in);
      if (!magic.equals("ACROSS&DOWN"))
        throw new IllegalArgumentException("Illegal input file: not across lite input");
      in.reset();
      in.skip(30L);
      in.reset();
      // Bytes 44 and 45 hold width and height, 46 and 47 the clue count, and the short at 50 sets
      // the encrypted flag; the grids therefore start at byte 52.
      in.skip(44L);
      int width = in.read();
      int height = in.read();
      int clueCount = littleEndianShort(in) & 0xFFFF;
      in.reset();
      in.skip(50L);
      boolean encrypted = littleEndianShort(in) == 4;
      // The solution grid is width * height bytes in reading order, and a user grid of the same
      // size follows it.
      char[] solution = new char[width * height];
      BitSet circles = new BitSet(solution.length);
      int cell = 0;
      for (int row = 0; row < height; ++row)
      {
        for (int col = 0; col < width; ++col)
        {
          char c = (char)in.read();
          switch (c)
          {
          case '.':
            solution[cell] = WordGrid.BLACK_SQUARE;
            break;
          case '-':
            solution[cell] = 0;
            break;
          default:
            solution[cell] = Character.toLowerCase(c);
          }
          ++cell;
        }
      }
      // The user grid is decoded like the solution: '.' black, '-' empty, anything else
      // lowercased.
      char[] userChars = new char[solution.length];
      cell = 0;
      for (int row = 0; row < height; ++row)
      {
        for (int col = 0; col < width; ++col)
        {
          char c = (char)in.read();
          switch (c)
          {
          case '.':
            userChars[cell] = WordGrid.BLACK_SQUARE;
            break;
          case '-':
            userChars[cell] = 0;
            break;
          default:
            userChars[cell] = Character.toLowerCase(c);
          }
          ++cell;
        }
      }
      // count the across words; the remaining clues belong to down words
      int acrossCount = 0;
      cell = 0;
      for (int row = 0; row < height; ++row)
      {
        for (int col = 0; col < width; ++col)
        {
          // A cell starts an across word when it is open, sits at the left edge or right of a
          // black cell, and has an open cell to its right, so a lone open cell gets no clue; in
          // the row ".AB.C" only A starts one.
          if ((solution[cell] != WordGrid.BLACK_SQUARE) && ((col == 0) || (solution[(cell - 1)] == WordGrid.BLACK_SQUARE)) && (col != width - 1) && (solution[(cell + 1)] != WordGrid.BLACK_SQUARE)) {
            ++acrossCount;
          }
          ++cell;
        }
      }
      if (clueCount < acrossCount)
        throw new IllegalArgumentException("Bad across lite file -- too few clues: " + clueCount);
      // All remaining clues are taken to be down clues; the assignment loop below checks this
      // count again.
      int downCount = clueCount - acrossCount;

      in.reset();
      in.skip(52 + width * height * 2);
      String title = getString(in).trim();
      String author = getString(in).trim();
      String copyright = getString(in).trim();
      String[] clues = new String[clueCount];
      for (int i = 0; i < clueCount; ++i)
      {
        clues[i] = getString(in);
      }
      String notepad = getString(in);
      String rebusTable = null;
      byte[] rebusGrid = null;
      // Extra sections follow the notepad, each laid out as a four-character name, a length short,
      // two unused bytes, the data and one trailing byte that nextSection steps past.
      while (in.remaining() >= 4)
      {
        StringBuilder sectionName = new StringBuilder(4);
        for (int i = 0; i < 4; ++i)
        {
          sectionName.append((char)in.read());
        }
        int sectionLength = littleEndianShort(in) & 0xFFFF;
        // the next two bytes are not used
        littleEndianShort(in);
        
        int nextSection = in.position() + sectionLength + 1;
        if (sectionName.toString().equals("GEXT"))
        {
          for (int i = 0; i < sectionLength; ++i)
          {
            // Flag bytes are indexed like solution cells, one byte per cell.
            int flags = in.read() & 0xFF;
            // The 128 bit marks a circle, whatever other bits are set in the flag byte.
            if ((flags & 0x80) != 0)
              circles.set(i);
          }
        }
        else if (sectionName.toString().equals("GRBS"))
        {
          // Rebus grid bytes are kept raw and matched against rebus-table keys below.
          rebusGrid = new byte[sectionLength];
          for (int i = 0; i < sectionLength; ++i)
            rebusGrid[i] = (byte)in.read();
        }
        else if (sectionName.toString().equals("RTBL"))
          rebusTable = getString(in);
        // The rebus table is one NUL-terminated string of semicolon-separated entries; seeking by
        // absolute position makes unknown sections, and bytes a handler left unread, harmless.
        in.position(nextSection);
      }

      RebusState rebuses = new RebusState();
      // Rebuses are applied only when both the grid and the table sections were present.
      if ((rebusTable != null) && (rebusGrid != null))
      {
        String[] entries = StringUtil.split(rebusTable, ';');
        // Each table entry takes its REBUS_INPUTS character by position, so there can be no more
        // entries than inputs, and an empty entry still uses up its slot.
        if (entries.length > RebusConstants.REBUS_INPUTS.length)
          throw new IllegalArgumentException("Crossfire currently only supports " + RebusConstants.REBUS_INPUTS.length + " rebus entries");
        for (int i = 0; i < entries.length; ++i)
        {
          String entry = entries[i];
          if (entry.length() == 0)
            continue;
          String[] parts = StringUtil.split(entry, ':');
          if (parts.length < 2)
            throw new IllegalArgumentException("Can't parse rebus entry: " + entry);
          // An entry such as "0:HEART" has key 0 and answer "heart"; grid cells storing key + 1,
          // here 1, belong to that rebus.
          int key = Integer.parseInt(parts[0].trim());
          String answer = parts[1].toLowerCase();
          byte marker = (byte)(key + 1);
          char inputChar = RebusConstants.REBUS_INPUTS[i];
          char displayChar = '\0';
          // Only positions present in both arrays are scanned, so a rebus grid of another length
          // cannot index past either.
          int rebusCells = Math.min(rebusGrid.length, solution.length);
          for (int j = 0; j < rebusCells; ++j)
          {
            if (rebusGrid[j] == marker)
            {
              char upper = Character.toUpperCase(solution[j]);
              // Every cell of one rebus must hold the same solution letter, which becomes the
              // display character; the check is skipped for encrypted files.
              if ((displayChar != 0) && (displayChar != upper) && !encrypted)
                throw new IllegalArgumentException("Rebus characters are inconsistent.");
              displayChar = upper;
              solution[j] = inputChar;
            }
          }
          // An entry that matches no cell adds no RebusInfo.
          if (displayChar != 0)
            rebuses.addRebus(new RebusInfo(answer, inputChar, displayChar));
        }
      }

      String[] acrossClues = new String[acrossCount];
      String[] downClues = new String[downCount];
      int acrossIndex = 0;
      int downIndex = 0;
      int clueIndex = 0;
      cell = 0;
      // Clues are handed out in reading order: at each cell the across clue comes before the down
      // clue, using the same word-start tests as the count above.
      for (int row = 0; row < height; ++row)
      {
        for (int col = 0; col < width; ++col)
        {
          if (solution[cell] != WordGrid.BLACK_SQUARE)
          {
            if (((col == 0) || (solution[(cell - 1)] == WordGrid.BLACK_SQUARE)) && (col != width - 1) && (solution[(cell + 1)] != WordGrid.BLACK_SQUARE))
              acrossClues[(acrossIndex++)] = clues[(clueIndex++)];
            // Down starts mirror the across test with width as the step: top row or below a black
            // cell, not the last row, open cell beneath.
            if (((row == 0) || (solution[(cell - width)] == WordGrid.BLACK_SQUARE)) && (row != height - 1) && (solution[(cell + width)] != WordGrid.BLACK_SQUARE))
            {
              // Guards the down array, since acrossCount only bounded the across clues.
              if (downIndex >= downCount)
                throw new IllegalArgumentException("Bad across lite file -- too few clues: " + clueCount);
              downClues[(downIndex++)] = clues[(clueIndex++)];
            }
          }
          ++cell;
        }
      }
      return new AcrossLiteGrid(title, author, copyright, notepad, width, height, solution, userChars, circles, acrossClues, downClues, rebuses, encrypted); 
    }
    catch (Throwable error)
    {
      primaryError = error;
      throw error;
    }
    finally
    {
      // Closes the stream in both cases; when parsing already failed, an error from close is
      // attached to that failure as suppressed instead of replacing it.
      if (primaryError != null) try { in.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else in.close();
    }
  }

  	/**
  	 * Reads bytes up to a NUL as one char per byte, mapping 0x91 to 0x94 to the curly quotes
  	 * U+2018, U+2019, U+201C and U+201D; reaching end of stream first throws
  	 * IllegalArgumentException.
  	 */
  	private static String getString(InputStream inputStream) throws IOException
	{
		StringBuffer buffer = new StringBuffer();
		int read;
		while ((read = inputStream.read()) >= 0) {
			if (read == 0) {
				String result = 
				buffer
						.toString()
						.replace('\u0092', '\u2019')
						.replace('\u0091', '\u2018')
						.replace('\u0093', '\u201c')
						.replace('\u0094', '\u201d');
				return result;
			}
			buffer.append((char)read);
		}
		throw new IllegalArgumentException("Read error -- probable truncated file.");
	}

  static AcrossLiteGrid read(Reader reader)
  {
    try
    {
      BufferedReader bufferedReader = reader instanceof BufferedReader ? (BufferedReader)reader : 
    	  new BufferedReader(reader);
      String str = bufferedReader.readLine();
      if (str == null)
        throw new IllegalArgumentException("Illegal header -- this is not an Across Lite file: expected <ACROSS PUZZLE V2>");
      str = str.trim();
      if (!"<ACROSS PUZZLE V2>".equals(str)) {
        if (!"<ACROSS PUZZLE>".equals(str)) {
          throw new IllegalArgumentException("Illegal header -- this is not an Across Lite file:" + str);
        }
      }

      checkHeader(bufferedReader, "<TITLE>");
      String title = bufferedReader.readLine().trim();
      checkHeader(bufferedReader, "<AUTHOR>");
      String author = bufferedReader.readLine().trim();
      checkHeader(bufferedReader, "<COPYRIGHT>");
      String copyright = bufferedReader.readLine().trim();
      checkHeader(bufferedReader, "<SIZE>");
      // Size is written as width x height, for example "15x15".
      String[] size = StringUtil.split(bufferedReader.readLine().trim(), 'x');
      int width = Integer.parseInt(size[0]);
      int height = Integer.parseInt(size[1]);
      // Keeps both dimensions within what one byte can hold, the limit of the binary layout.
      if (width < 0 || width > MAX_DIMENSION || height < 0 || height > MAX_DIMENSION)
        throw new IllegalArgumentException("Bad across lite file -- illegal grid size: " + width + "x" + height);

      char[] solution = new char[width * height];
      char[] userChars = new char[width * height];
      BitSet circles = new BitSet(solution.length);
      // Records cells written in lowercase, so a MARK; line can later circle them.
      BitSet lowerCaseCells = new BitSet(solution.length);

      checkHeader(bufferedReader, "<GRID>");

      int cell = 0;
      for (int row = 0; row < height; row++) 
      {
        str = bufferedReader.readLine().trim();
        // Longer rows are rejected; shorter rows are padded, each missing cell read as a space.
        if (str.length() > width)
          throw new IllegalArgumentException("Bad across lite file -- wrong grid width:" + width + " vs. " + str);
        for (int col = 0; col < width; col++) 
        {
          char c = (str.length() <= col) ? ' ' : str.charAt(col);
          switch (c) 
          {
          // ':' and '.' both mark black cells, while '-' and '_' both mark empty ones.
          case ':':
          case '.':
            solution[cell] = WordGrid.BLACK_SQUARE;
            break;
          case '-':
          		 solution[cell] = 0; 
          		break;
          case '_':
          		 solution[cell] = 0; 
          		break;
          default:
            if (Character.isLowerCase(c)) 
            	lowerCaseCells.set(cell);
            solution[cell] = Character.toLowerCase(c);
          }
          // The user grid starts empty except where the solution cell is '\177', which is copied
          // over.
          userChars[cell] = (solution[cell] == '\177' ? '\177' : '\000');

          cell++;
        }
      }

      RebusState rebuses = new RebusState();
      
      // The line after the grid is either the rebus header or is taken, unchecked, as the across
      // header, so across clues begin on the next line.
      str = bufferedReader.readLine().trim();
      if (str.equals("<REBUS>")) 
      {
        while ((str = bufferedReader.readLine()) != null) 
        {
          str = str.trim();
          if (str.equals("<ACROSS>"))
            break;
          // A MARK; line circles every cell that was lowercase in the grid.
          if (str.equals("MARK;"))
            circles.or(lowerCaseCells);
          else {
            // A rebus line has three colon-separated parts; "1:HEART:H" rewrites every solution
            // cell holding '1' to the next REBUS_INPUTS character, with answer "heart" and display
            // character 'H'.
            String[] parts = str.split(":");
            if (parts.length != 3)
              throw new IllegalArgumentException("Can't parse REBUS line: " + str);
            int maxRebuses = RebusConstants.REBUS_INPUTS.length;
            // Input characters are assigned in order of appearance, so the length of REBUS_INPUTS
            // caps the number of rebuses.
            if (rebuses.getRebusCount() >= maxRebuses)
              throw new IllegalArgumentException("CrossFire only supports " + maxRebuses + " rebuses per puzzle.");

            RebusInfo info = new RebusInfo(parts[1].toLowerCase(), RebusConstants.REBUS_INPUTS[rebuses.getRebusCount()], parts[2].charAt(0));
            rebuses.addRebus(info);
            char c = parts[0].toLowerCase().charAt(0);
            char inputChar = info.inputChar;
            int cellCount = solution.length;
            for (int index = 0; index < cellCount; index++)
              if (solution[index] == c)
                solution[index] = inputChar;
          }
        }
      }

      // Reached only when the rebus section ran to end of input without an across header.
      if (str == null) {
        throw new IllegalArgumentException("Illegal header -- this is not an Across Lite file: expected <ACROSS>");
      }

      List<String> acrossList = new ArrayList<String>();

      while (true) { str = bufferedReader.readLine().trim();
        if ("<DOWN>".equals(str))
          break;
        // Across clues run up to the down header; the no-clue marker is stored as an empty string.
        acrossList.add(str.equals("<<NO CLUE>>") ? "" : str);
      }

      String[] acrossClues = acrossList.toArray(new String[acrossList.size()]);
      List downList = new ArrayList();
      boolean hasNotepad = false;
      // Down clues run until the notepad header or end of input, with the same no-clue handling.
      while (true) 
      { 
    	  str = bufferedReader.readLine(); 
	      if (str == null)
	          break;
        str = str.trim();
        if ("<NOTEPAD>".equals(str)) {
          hasNotepad = true;
          break;
        }
        downList.add((str.equals("<<NO CLUE>>")) ? "" : str);
      }

      String[] downClues = (String[])downList.toArray(new String[downList.size()]);
      String notepad = null;
      if ((hasNotepad)) 
      {
        StringBuilder notepadBuilder = new StringBuilder();
        // Each notepad line is trimmed and followed by the platform line separator, so the text
        // ends with one; without a notepad header it stays null.
        while ((str = bufferedReader.readLine()) != null) {
          notepadBuilder.append(str.trim()).append(System.getProperty("line.separator"));
        }

        notepad = notepadBuilder.toString();
      }
      bufferedReader.close();

      return new AcrossLiteGrid(title, author, copyright, notepad, width, height, solution, userChars, circles, acrossClues, downClues, rebuses, false);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads one line and requires it to equal the expected header after trimming; end of input or
   * any other text throws IllegalArgumentException.
   */
  private static void checkHeader(BufferedReader reader, String expected)
    throws IOException
  {
    String str = reader.readLine();
    if (str == null)
      throw new IllegalArgumentException("Illegal header -- this is not an Across Lite file: expected " + expected);
    str = str.trim();
    if (!expected.equals(str))
      throw new IllegalArgumentException("Illegal header -- this is not an Across Lite file:" + str);
  }

  /**
   * Byte-array stream with random access; position and remaining expose the protected cursor and
   * length fields.
   */
  private static class MyInputStream extends ByteArrayInputStream
  {
    public MyInputStream(byte[] bytes)
    {
      super(bytes);
    }

    public int remaining()
    {
      return this.count - this.pos;
    }

    public int position()
    {
      return this.pos;
    }

    /**
     * reset returns to the mark, which stays 0 since no mark is set here, so reset plus skip moves
     * to an absolute offset.
     */
    public void position(int position)
    {
      reset();
      skip(position);
    }
  }

}
