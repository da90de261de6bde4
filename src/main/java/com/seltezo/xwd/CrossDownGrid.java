package com.seltezo.xwd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * This class supports reading the old Crossword file format used by
 * the CrossDown puzzle composition tool.  The data is
 * primarily represented as:
 *
 * <ul>
 *     <li>width for square matrix sizes</li>
 *
 *     <li>grid for solution characters</li>
 *     <li>userChars for player's input</li>
 *     <li>acrossIndices for the index of each across word's clue</li>
 *     <li>downIndices for the index of each down word's clue</li>
 * </ul>
 *
 * One of the most remarkable facts about the CrossDown format is that
 * the grids stored on disk are 23 x 23.  The declared size is stored on
 * disk, and it is assumed the board is square.  To check the actual size
 * of the board, we search through the solution matrix: the first 0 (dead
 * character) in the leftmost column gives one side, and the first 0
 * after the leftmost column in each row above it gives the other.
 * Intermediate 0 elements are not expected in the grid or userChars.
 * If it is found that the row sizes are inconsistent or the sizes do not
 * match the declared size, an exception is thrown.
 *
 * <p>Other built-in limits include the maximum length of title,
 * author and copyright, and the number of clues is hard-coded at 180.
 */

public class CrossDownGrid {

    /** The size of all of the arrays (matrices) */
    private static final int SIDE_COUNT = 23;

    /**
     * Number of bytes in each on-disk matrix, 23 * 23 = 529.
     */
    private static final int SQUARE_COUNT = SIDE_COUNT * SIDE_COUNT;

    /** The max number of bytes in a clue. */
    private static final int CLUE_LENGTH = 80;

    /** The exact number of words in the clue table. */
    private static final int CLUE_COUNT = 180;

    /** The max number of bytes in the title/author/copyright string */
    private static final int TITLE_LENGTH = 61;

    /**
     * The title string which we assemble using CrossDown conventions.
     */
    public String title;

    /** An array of CLUE_COUNT clue strings.  */
    public String clues[];

    /**
     * Per-square clue numbers, -1 where no word starts. On disk they are stored plus one, so 0
     * means none.
     */
    public int downIndices[], acrossIndices[];

    /** The solution grid */
    public char[] grid;

    /** The width and height of the square grid. */
    public int widthHeight;

    /**
     * Player letters in the same layout as grid, with dead squares copied from the solution.
     */
    public char userChars[];

    public CrossDownGrid(int widthHeight, char grid[], char userChars[],
                String clues[], int acrossIndices[], int downIndices[],
                String title) {
        this.widthHeight = widthHeight;
        this.grid = grid;
        this.userChars = userChars;
        this.clues = clues;
        this.acrossIndices = acrossIndices;
        this.downIndices = downIndices;
        this.title = title;
    }

    /**
     * Reads the low byte first; bytes 0x0F 0x00 give 15.
     */
    public static short littleEndianShort(InputStream is) throws IOException {
        int ch0 = is.read();
        int ch1 = is.read();
        // Either read returning -1 makes the OR negative, so a short stream fails with
        // EOFException.
        if ((ch0 | ch1) < 0) {
            throw new EOFException();
        }

        return (short) ((ch1 << 8) + (ch0 << 0));
    }

    public static void writeLittleEndianShort(OutputStream os, short value)
            throws IOException {
        // OutputStream.write keeps only the low 8 bits, so this writes low byte then high byte,
        // the inverse of littleEndianShort.
        os.write(value);
        os.write(value >> 8);
    }

    /**
     * Constructs the grid from the given input stream.  The stream is
     * closed when reading is done.
     */
    public static CrossDownGrid read(InputStream is) throws IOException {
        // The file is read in this fixed order: size, 529 solution bytes, 529 user bytes, 529
        // pairs of index shorts, 180 clues of 1 + 80 bytes, and a 1 + 61 byte title.
        DataInputStream dis = is instanceof DataInputStream ?
            (DataInputStream) is : new DataInputStream(is);

        short firstShort = littleEndianShort(dis);

        byte solutionGrid[] = new byte[SQUARE_COUNT];

        int ix = 0;
        int width = -1, height = -1;
        boolean needWidth = true;

        // Every one of the 529 bytes is read, whatever the declared size, so the later sections
        // start at fixed offsets.
        for (int gridY = 0; gridY < SIDE_COUNT; gridY++) {
            // Row lengths are only checked until the width has been found.
            boolean needHeight = needWidth;
            for (int gridX = 0; gridX < SIDE_COUNT; gridX++, ix++) {
                byte ch = dis.readByte();
                solutionGrid[ix] = ch;
                if (ch != 0) {
                    continue;
                }
                // A 0 in the first column ends the count of outer rows, and later rows are no
                // longer measured.
                if (gridX == 0) {
                    if (needWidth) {
                        needWidth = false;
                        needHeight = false;
                        width = gridY;
                    }
                } else if (needHeight) {
                    needHeight = false;
                    if (height == -1) {
                        height = gridX;
                    } else if (height != gridX) {
                        throw new IllegalArgumentException("Row heights are not " +
                            "consistent.");
                    }
                }
            }
        }
        // A grid that fills all 23 squares has no terminating 0, which leaves width at -1, so it
        // is rejected here.
        if (width != firstShort || height != firstShort) {
            throw new IllegalArgumentException("Grid size doesn't match " +
                "declared width/height.");
        }

        //
        // Construct chars[], our grid of solution characters.
        //
        char chars[] = new char[firstShort * firstShort];
        int newIx = 0;
        // Disk position a * 23 + b becomes b * n + a in memory; every section is transposed this
        // way, and write applies the inverse.
        for (int col = 0; col < height; col++) {
            for (int row = 0, tmpIx = col; row < width; row++, 
                    tmpIx += SIDE_COUNT) {
                int b = solutionGrid[tmpIx] & 0xFF;
                if (b == 219) {
                    chars[newIx] = WordGrid.BLACK_SQUARE;
                } else if (b == 0) {
                    chars[newIx] = '\0';
                } else {
                    chars[newIx] = Character.toLowerCase((char) b);
                }
                newIx++;
            }
        }

        //
        // Now read in the user characters.
        //
        char userChars[] = new char[firstShort * firstShort];
        for (int col = 0; col < SIDE_COUNT; col++) {
            for (int row = 0, tmpIx = col; row < SIDE_COUNT; row++,
                    tmpIx += firstShort) {
                int b = dis.read();
                if (col < width && row < height) {
                    // Dead squares come from the solution, whatever the user byte holds.
                    if (chars[tmpIx] == WordGrid.BLACK_SQUARE) {
                        userChars[tmpIx] = WordGrid.BLACK_SQUARE;
                    } else if (b == 0) {
                        userChars[tmpIx] = '\0';
                    } else {
                        userChars[tmpIx] = Character.toLowerCase((char) b);
                    }
                }
            }
        }

        int acrossIndices[] = new int[chars.length];
        int downIndices[] = new int[chars.length];

        for (int col = 0; col < SIDE_COUNT; col++) {
            for (int row = 0, tmpIx = col; row < SIDE_COUNT; row++,
                    tmpIx += firstShort) {
                int acrossWX = littleEndianShort(dis);
                int downWX = littleEndianShort(dis);

                if (col < width && row < height) {
                    // Subtracting one maps the on-disk 0 for no clue to -1.
                    acrossIndices[tmpIx] = acrossWX - 1;
                    downIndices[tmpIx] = downWX - 1;
                }
            }
        }

        String clues[] = new String[CLUE_COUNT];
        byte clueBuffer[] = new byte[CLUE_LENGTH];
        for (int clueX = 0; clueX < CLUE_COUNT; clueX++) {
            // A -1 from read at end of stream is followed by readFully, which then throws
            // EOFException.
            int lim = dis.read();
            dis.readFully(clueBuffer);
            String clue = new String(clueBuffer, 0, lim, "ISO-8859-1");
            clues[clueX] = clue;
        }

        byte tbuf[] = new byte[TITLE_LENGTH];
        int lim = dis.read();
        dis.readFully(tbuf);
        String title = new String(tbuf, 0, lim, "ISO-8859-1");
        // Closing dis also closes the caller's stream.
        dis.close();

        return new CrossDownGrid(firstShort, chars, userChars, clues,
            acrossIndices, downIndices, title);
    }

    /**
     * Writes the same layout read expects and closes the stream. Characters are written as their
     * low 8 bits, to match the ISO-8859-1 decoding on read.
     */
    public void write(OutputStream os) throws IOException {
        DataOutputStream dos = (os instanceof DataOutputStream) ?
            (DataOutputStream) os : new DataOutputStream(os);
        writeLittleEndianShort(dos, (short) widthHeight);

        for (int col = 0; col < SIDE_COUNT; col++) {
            for (int row = 0, tmpIx = col; row < SIDE_COUNT; row++,
                        tmpIx += widthHeight) {
                // Squares outside the n by n grid are padded with 0 to keep every section at 529
                // entries.
                if (col >= widthHeight || row >= widthHeight) {
                    dos.write(0);
                    continue;
                }
                char ch = grid[tmpIx];
                if (ch == 0) {
                    dos.write(0);
                } else if (ch == WordGrid.BLACK_SQUARE) {
                    dos.write(219);
                } else {
                    dos.write(Character.toUpperCase(ch));
                }
            }
        }

        for (int col = 0; col < SIDE_COUNT; col++) {
            for (int row = 0, tmpIx = col; row < SIDE_COUNT; row++,
                        tmpIx += widthHeight) {
                if (col >= widthHeight || row >= widthHeight) {
                    dos.write(0);
                    continue;
                }

                char ch = userChars[tmpIx];
                if (ch == 0) {
                    dos.write(0);
                } else if (ch == WordGrid.BLACK_SQUARE) {
                    // Dead squares are written as 0 in the user matrix; read restores them from
                    // the solution.
                    dos.write(0);
                } else {
                    dos.write(Character.toUpperCase(ch));
                }
            }
        }

        // Write out the acrossIndices and downIndices arrays.
        for (int col = 0; col < SIDE_COUNT; col++) {
            for (int row = 0, tmpIx = col; row < SIDE_COUNT; row++,
                        tmpIx += widthHeight) {
                short acrossIx = 0, downIx = 0;
                if (col < widthHeight && row < widthHeight) {
                    // -1, meaning no clue, becomes 0 on disk.
                    acrossIx = (short) (acrossIndices[tmpIx] + 1);
                    downIx = (short) (downIndices[tmpIx] + 1);
                }
                writeLittleEndianShort(dos, acrossIx);
                writeLittleEndianShort(dos, downIx);
            }
        }

        for (int clueIx = 0; clueIx < CLUE_COUNT; clueIx++) {
            int ix;
            if (clues[clueIx] == null) {
                // Writes 81 zeros: a zero length byte plus the 80 clue bytes.
                for (ix = 0; ix <= CLUE_LENGTH; ix++) {
                    dos.write(0);
                }
            } else {
                String clueVal = clues[clueIx];
                int lim = clueVal.length();
                // Longer clues are cut to 80 characters so every clue record stays exactly 81
                // bytes.
                if (lim > CLUE_LENGTH) {
                    clueVal = clueVal.substring(0, CLUE_LENGTH);
                    lim = CLUE_LENGTH;
                }
                dos.write(lim);
                for (ix = 0; ix < lim; ix++) {
                    dos.write(clueVal.charAt(ix));
                }
                for (; ix < CLUE_LENGTH; ix++) {
                    dos.write(0);
                }
            }
        }

        String title = this.title;
        int lim = title.length();
        if (lim > TITLE_LENGTH) {
            title = title.substring(0, TITLE_LENGTH);
            lim = TITLE_LENGTH;
        }
        // The title record is always 62 bytes, a length byte plus 61 bytes with padding.
        dos.write(lim);
        int ix;
        for (ix = 0; ix < lim; ix++) {
            dos.write(title.charAt(ix));
        }
        for (; ix < TITLE_LENGTH; ix++) {
            dos.write(0);
        }
        dos.close();
    }

    /**
     * Builds a CrossDown grid from a solved state. It throws if the grid is not square, or if it
     * has more than 180 words.
     */
    public CrossDownGrid(GridState completionState) {
        grid = completionState.getChars().clone();
        WordGrid wg = completionState.getGrid();
        userChars = wg.getInitChars().clone();
        widthHeight = wg.getWidth();
        if (wg.getHeight() != widthHeight) {
            throw new IllegalArgumentException("CrossDown only supports square " +
                "grids.");
        }

        title =completionState.getTitle();
        String author = completionState.getAuthor();
        if (author.length() > 0) {
            title = "\"" + title + "\" by " + author;
        }
        String copyright = completionState.getCopyright();
        if (copyright.length() > 0) {
            if (!copyright.startsWith("\u00A9")) {
                copyright = "\u00A9 " + copyright;
            }
            title += " (" + copyright + ")";
        }

        clues = new String[CLUE_COUNT];

        acrossIndices = new int[grid.length];
        Arrays.fill(acrossIndices, -1);

        downIndices = new int[grid.length];
        Arrays.fill(downIndices, -1);

        // Clues are numbered in square order, with the across word before the down word at the
        // same square; only the square where a word starts gets an index.
        int clueX = 0;
        for (int chX = 0; chX < grid.length; chX++) {
            WordGrid.Word w;
            w = wg.getWordAt(chX, 0, true);
            if (w != null && w.getLetterIndex(0) == chX) {
                acrossIndices[chX] = clueX;
                clues[clueX++] = completionState.getClue(w.getWordIndex());
            }
            w = wg.getWordAt(chX, 1, true);
            if (w != null && w.getLetterIndex(0) == chX) {
                downIndices[chX] = clueX;
                clues[clueX++ ] = completionState.getClue(w.getWordIndex());
            }
        }
    }

    /**
     * Round-trip check: reads a file, converts it through GridState and writes it beside the input
     * with a test- prefix. Any failure, including a missing argument, prints the trace and the
     * usage line.
     */
    public static void main(String args[]) {
        try {
            File in = new File(args[0]);
            FileInputStream fis = new FileInputStream(in);
            CrossDownGrid xw;
            try {
                xw = read(fis);
            } finally {
                fis.close();
            }

            GridState grid = new GridState(xw);
            CrossDownGrid testXW = new CrossDownGrid(grid);
            File out = new File(in.getParentFile(), "test-" + in.getName());
            testXW.write(new FileOutputStream(out));
            System.out.println(grid);
        } catch (Throwable t) {
            t.printStackTrace();
            System.err.printf("%nUsage: CrossDownGrid file%n");
        }
    }
}
