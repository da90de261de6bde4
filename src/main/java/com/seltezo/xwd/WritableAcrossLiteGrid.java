/*
 * Serializes a crossword grid to two formats: a little-endian binary file with checksums and
 * optional extra sections, and a tagged plain-text format. The binary writer assembles the whole
 * file in one ByteBuffer, leaving checksum slots empty and patching them once the covered bytes
 * are in place; regionChecksum computes every checksum and putString writes every NUL-terminated
 * string. The text writer turns rebus squares into spare digits before printing the tagged
 * sections. Both writers read the grid, clue and markup fields inherited from AcrossLiteGrid, and
 * both close the stream they are given.
 */
package com.seltezo.xwd;

import com.seltezo.util.closedhash.IntIntHash;
import com.seltezo.util.closedhash.IntSet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.BitSet;

public class WritableAcrossLiteGrid extends AcrossLiteGrid {

    public WritableAcrossLiteGrid(String title, String author, String copyright, String notePad, int width, int height,
                                  char[] chars, char[] solution, BitSet circles, String[] acrossClues, String[] downClues,
                                  RebusState rebuses, boolean autoNumberClues) {
        super(title, author, copyright, notePad, width, height, chars, solution, circles, acrossClues, downClues, rebuses, autoNumberClues);
    }

    public WritableAcrossLiteGrid(GridState state) {
        super(state);
    }

    /**
     * Writes the header, the solution grid, a grid of blank guesses, the strings, the clues in
     * grid order and the notepad, then LTIM, GEXT and rebus sections. Squares holding 0 make it
     * throw IllegalArgumentException. The stream is closed when writing succeeds.
     */
    public void writeBinary(OutputStream os) throws IOException {

        final int headerSize = 4 +
                acrossClues.length + downClues.length;

        // Defaults for missing strings
        final String authorStr = (author == null || author.length() == 0) ? "(unknown)" : author;
        final String titleStr = (title == null || title.length() == 0) ? "(unknown)" : title;
        final String copyrightStr = (copyright == null || copyright.length() == 0) ? "(unknown)" : copyright;

        int stringSize = titleStr.length() + authorStr.length() + 4 +
                copyrightStr.length() +
                2 + (notePad == null ? 0 : notePad.length());

        for (int i = 0; i < acrossClues.length; i++) {
            String clue = acrossClues[i];
            if (clue.length() == 0) {
                clue = NO_CLUE;
            }
            stringSize += clue.length();
        }
        for (int i = 0; i < downClues.length; i++) {
            String clue = downClues[i];
            if (clue.length() == 0) {
                clue = NO_CLUE;
            }
            stringSize += clue.length();
        }

        // Collect the set of rebuses, and their mapping to characters
        IntIntHash m = new IntIntHash();
        // This copy may get more entries below, since digit squares in the solution are added to
        // it as rebuses of themselves.
        ArrayList<RebusInfo> rebuses2 = new ArrayList<RebusInfo>(this.rebuses.getRebuses());
        for (RebusInfo rebus : rebuses2) {
            // m maps each rebus input character to its uppercased display character, which is the
            // byte written for that square in the solution grid.
            m.put(rebus.inputChar, Character.toUpperCase(rebus.displayChar));
        }

        // Generous estimate of the buffer size
        int bufferSize = 52 /* fixed header */
                + width * height * 2 + headerSize + stringSize * 3;

        // The buffer is never grown, so every later put must fit inside this estimate.
        ByteBuffer b = ByteBuffer.allocate(bufferSize);
        b.order(ByteOrder.LITTLE_ENDIAN);

        short checksumSoFar = 0;
        final CharsetEncoder winCharEnc = Charset.forName("windows-1252").newEncoder();

        // Offsets 0-1 hold the overall checksum, which is written only after all the covered
        // regions are known.
        b.position(2); // leave a blank slot for checksum

        putString("ACROSS&DOWN", b, winCharEnc);

        // After the 11-byte magic and its NUL (offsets 2-13), offset 14 keeps the header checksum
        // and offsets 16-23 the masked checksums, all patched later.
        b.position(24);
        b.put((byte) '1').put((byte) '.').put((byte) '2').put((byte) 0);
        b.putShort((short) 0);
        b.putShort((short) 0);
        for (int i = 0; i < 12; i++) {
            b.put((byte) 0);
        }

        // Traced from offset 24: the 4-byte version string ends at 28, two shorts end at 32 and
        // twelve zero bytes end at 44, so width sits at 44, height at 45, the clue count at 46-47
        // and two shorts at 48-51, ending the fixed header at 52 (0x34).
        final byte rws = (byte) width;
        b.put(rws);
        final byte cls = (byte) height;
        b.put(cls);
        final short flc = (short) (acrossClues.length + downClues.length);
        b.putShort(flc);
        b.putShort((short) 1);
        b.putShort((short) 0);

        // Write out a checksum for a false header

        checksumSoFar = regionChecksum(b, 44, 8, checksumSoFar);
        b.putShort(14, checksumSoFar);

        // Write out the contents of the grid with the solution chars.
        // Allocate digits and letters.
        int offset = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                char ch = Character.toUpperCase(chars[offset++]);
                switch (ch) {
                    case 0:
                        throw new IllegalArgumentException("Empty squares not permitted.");
                    case WordGrid.BLACK_SQUARE:
                        b.put((byte) '.');
                        break;
                    default:
                        // A digit that is not already a rebus input becomes a rebus of itself, so
                        // it gets an entry in the rebus sections. Any other character is written
                        // as its mapped display character, or as itself when unmapped.
                        if (ch >= '0' && ch <= '9' && m.get(ch, 0) == 0) {
                            m.put(ch, ch);
                            rebuses2.add(new RebusInfo(Character.toString(ch), ch, ch));
                        }
                        b.put((byte) m.get(ch, ch));
                        break;
                }
            }
        }

        // Write out a checksum for the region

        checksumSoFar = regionChecksum(b, 0x34, width * height, checksumSoFar);

        // Write out the contents of the grid with the guesses
        offset = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final char c = chars[offset++];
                switch (c) {
                    case 0:
                        throw new IllegalArgumentException("Empty squares not permitted.");
                    case WordGrid.BLACK_SQUARE:
                        b.put((byte) '.');
                        break;
                    default:
                        b.put((byte) '-');
                }
            }
        }

        // Write out a checksum for the region
        checksumSoFar = regionChecksum(b, 0x34 + width * height, width * height, checksumSoFar);

        // Write out the strings
        int len = putString(titleStr, b, winCharEnc);
        // The region starts at the first string byte (position minus length minus the NUL) and
        // covers the NUL as well. lowChecksum covers only the strings, starting from zero.
        checksumSoFar = regionChecksum(b, b.position() - len - 1, len + 1, checksumSoFar);
        int lowChecksum = regionChecksum(b, b.position() - len - 1, len + 1, (short) 0);

        // The author is stored with two spaces padded on each side.
        len = putString("  " + authorStr + "  ", b, winCharEnc);
        checksumSoFar = regionChecksum(b, b.position() - len - 1, len + 1, checksumSoFar);
        lowChecksum = regionChecksum(b, b.position() - len - 1, len + 1, (short) lowChecksum);

        // Prefix the copyright symbol if the string lacks one.

        String s2 = copyrightStr;
        if (s2.length() > 0 && s2.indexOf('\u00a9') == -1) {
            s2 = "\u00a9 " + copyrightStr;
        }

        len = putString(s2, b, winCharEnc);
        checksumSoFar = regionChecksum(b, b.position() - len - 1, len + 1, checksumSoFar);
        lowChecksum = regionChecksum(b, b.position() - len - 1, len + 1, (short) lowChecksum);


        // Write out the clues in grid order, across before down for each square
        int x = 0;
        int iAcross = 0;
        int iDown = 0;
        offset = 0;
        for (int y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                if (chars[offset] == WordGrid.BLACK_SQUARE) {
                    // no clue for a black square
                    offset++;
                    continue;
                }

                // A square starts an across word when the square to its left is the edge or black
                // and there is an open square to its right; for example, in the row A B # C the
                // clues are taken at A only, since C has no right neighbour. The short-circuit
                // order keeps offset - 1 and offset + 1 inside the row.
                if ((x == 0 || chars[offset - 1] == WordGrid.BLACK_SQUARE) &&
                        (x != width - 1 && chars[offset + 1] != WordGrid.BLACK_SQUARE)) {
                    // Clues are consumed in order, so acrossClues must hold exactly one entry per
                    // across start found here, or the array index fails.
                    String clue = acrossClues[iAcross++];
                    if (clue.length() == 0) {
                        clue = NO_CLUE;
                    }

                    len = putString(clue, b, winCharEnc);
                    checksumSoFar = regionChecksum(b, b.position() - len - 1, len, checksumSoFar);
                    lowChecksum = regionChecksum(b, b.position() - len - 1, len, (short) lowChecksum);
                }
                // The down test mirrors the across one, using the square above and the square
                // below (offset ± width).
                if ((y == 0 || chars[offset - width] == WordGrid.BLACK_SQUARE) &&
                        (y != height - 1 && chars[offset + width] != WordGrid.BLACK_SQUARE)) {
                    String clue = downClues[iDown++];
                    if (clue.length() == 0) {
                        clue = NO_CLUE;
                    }

                    len = putString(clue, b, winCharEnc);
                    checksumSoFar = regionChecksum(b, b.position() - len - 1, len, checksumSoFar);
                    lowChecksum = regionChecksum(b, b.position() - len - 1, len, (short) lowChecksum);
                }
                offset++;
            }
        }

        // Write out the notepad string
        len = putString(notePad == null ? "" : notePad, b, winCharEnc);

        // Now write out any extra sections.

        // Write out the overall checksum
        b.putShort(0, checksumSoFar);

        // The LTIM section
        b.put((byte) 'L').put((byte) 'T').put((byte) 'I').put((byte) 'M');
        short blocksize = 3;
        b.putShort(blocksize);
        short extrasum = 0;
        int checksum_pos = b.position();
        b.putShort(extrasum);
        b.put((byte) '0').put((byte) ',').put((byte) '1');
        b.put((byte) 0);
        // The checksum covers only the 3 data bytes, not the tag, length or trailing NUL.
        extrasum = regionChecksum(b, checksum_pos + 2, 3, extrasum);
        b.putShort(checksum_pos, extrasum);

        // Write out the markup bits

        if (circles.cardinality() > 0) {
            b.put((byte) 'G').put((byte) 'E').put((byte) 'X').put((byte) 'T');
            blocksize = (short) (width * height);
            b.putShort(blocksize);
            extrasum = 0;
            checksum_pos = b.position();
            b.putShort(extrasum);

            int ct = width * height;
            for (int i = 0; i < ct; i++) {
                // One byte per square in row-major order: 0x80 for a circled square, 0 otherwise.
                b.put((byte) (circles.get(i) ? 0x80 : 0));
            }
            b.put((byte) 0);
            extrasum = regionChecksum(b, checksum_pos + 2, width * height, extrasum);
            b.putShort(checksum_pos, extrasum);
        }

        if (rebuses2.size() > 0) {

            final IntIntHash rebusMap = new IntIntHash();
            int rebusNumber = 1;
            StringBuffer rebusStringKey = new StringBuffer();
            for (RebusInfo info : rebuses2) {
                int n = rebusNumber++;
                rebusMap.put(info.inputChar, n);
                // Numbers count up from 1 in list order, so a first rebus with letters heart adds
                // " 1:HEART;" to the key.
                rebusStringKey.append(String.format("%2d:%s;", n, info.letters.toUpperCase()));
            }

            b.put((byte) 'G').put((byte) 'R').put((byte) 'B').put((byte) 'S');
            blocksize = (short) (width * height);
            b.putShort(blocksize);
            extrasum = 0;
            checksum_pos = b.position();
            b.putShort(extrasum);
            int ct = width * height;
            for (int i = 0; i < ct; i++) {
                // Squares are looked up by their raw grid character; any square that is not a
                // rebus input stores 0.
                int n = rebusMap.get(chars[i], -1);
                if (n == -1) {
                    b.put((byte) 0);
                } else {
                    b.put((byte) (n + 1));
                }
            }
            b.put((byte) 0);
            extrasum = regionChecksum(b, checksum_pos + 2, width * height, extrasum);
            b.putShort(checksum_pos, extrasum);

            b.put((byte) 'R').put((byte) 'T').put((byte) 'B').put((byte) 'L');
            int lengthPos = b.position();
            b.putShort((short) 0);
            b.putShort((short) 0);
            // The recorded length is the key's byte count without its NUL, and the checksum covers
            // the same bytes, starting 4 bytes past the length slot.
            int lengthApprox = putString(rebusStringKey.toString(), b, winCharEnc);
            short rebsum = regionChecksum(b, lengthPos + 4, lengthApprox, (short) 0);
            b.putShort(lengthPos, (short) lengthApprox);
            b.putShort(lengthPos + 2, rebsum);
        }

        // Finally, fix-up the checksums

        final short headerChecksum = regionChecksum(b, 0x2c, 8, (short) 0);

        final short gridChecksum = regionChecksum(b, 0x34, width * height, (short) 0);
        final short anotherGridChecksum = regionChecksum(b, 0x34 + width * height, width * height, (short) 0);

        // Offsets 16-19 hold the low bytes of the four checksums and offsets 20-23 the high bytes,
        // each XORed with a fixed letter.
        b.put(16, (byte) ('I' ^ (headerChecksum & 0xff)));
        b.put(17, (byte) ('C' ^ (gridChecksum & 0xff)));
        b.put(18, (byte) ('H' ^ (anotherGridChecksum & 0xff)));
        b.put(19, (byte) ('E' ^ (lowChecksum & 0xff)));

        b.put(20, (byte) ('A' ^ ((headerChecksum >> 8) & 0xff)));
        b.put(21, (byte) ('T' ^ ((gridChecksum >> 8) & 0xff)));
        b.put(22, (byte) ('E' ^ ((anotherGridChecksum >> 8) & 0xff)));
        b.put(23, (byte) ('D' ^ ((lowChecksum >> 8) & 0xff)));

        // flip sets the limit to the last byte written and the position to 0, so only the written
        // bytes go out.
        b.flip();
        if (os instanceof FileOutputStream) {
            FileChannel fos = ((FileOutputStream) os).getChannel();
            // The channel is positioned at 0 first, so the file is written from its start.
            fos.position(0);
            fos.write(b);
        } else if (b.hasArray()) {
            os.write(b.array(), b.arrayOffset() + b.position(), b.remaining());
        } else {
            byte[] buf = new byte[b.remaining()];
            b.get(buf);
            os.write(buf);
        }
        os.close();
    }

    /**
     * Writes the grid as tagged text sections. Empty squares print as '-', black squares as '.',
     * and each rebus input is replaced by a spare digit listed in the REBUS section. The Writer is
     * closed, and a recorded error becomes IllegalStateException.
     */
    public void write(Writer os) {
        PrintWriter writer = (os instanceof PrintWriter) ? (PrintWriter) os : new PrintWriter(os);

        // s collects every character placed in the grid, so a rebus is never given a digit that
        // already appears as an ordinary square.
        IntSet s = new IntSet();

        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (ch != 0 && ch != WordGrid.BLACK_SQUARE) {
                s.add(ch);
            }
        }

        // Provide a rebus for each input mapping and ensure that there are a
        // sufficient number of digits to map to.  Ignore any numeric digits used
        // as regular squares, because we want to preserve those in the input.

        IntIntHash m = new IntIntHash();
        for (RebusInfo info : rebuses.getRebuses()) {
            int freeDigit = -1, potentialFreeDigit;
            // Takes the lowest digit not yet used; if the grid uses '1' and there are two rebuses,
            // they get '0' and '2'. Adding each chosen digit to s keeps the next rebus off it.
            for (char ch = '0'; ch <= '9'; ch++) {
                potentialFreeDigit = ch;
                if (!s.hasKey(potentialFreeDigit) && !m.hasKey(potentialFreeDigit)) {
                    freeDigit = potentialFreeDigit;
                    break;
                }
            }
            if (freeDigit == -1) {
                throw new IllegalArgumentException("Insufficient digits available for representing rebuses.");
            }
            s.add(freeDigit);
            m.put(info.inputChar, freeDigit);
        }

        writer.println("<ACROSS PUZZLE V2>");
        writer.println("<TITLE>");
        writer.print("    ");
        writer.println(title);
        writer.println("<AUTHOR>");
        writer.print("    ");
        writer.println(author);
        writer.println("<COPYRIGHT>");
        writer.print("    ");
        writer.println(copyright);
        writer.println("<SIZE>");
        writer.print("    ");
        writer.print(width);
        writer.print("x");
        writer.println(height);
        writer.println("<GRID>");
        int offset = 0;
        for (int y = 0; y < height; y++) {
            writer.print("    ");
            for (int x = 0; x < width; x++) {
                final char ch = chars[offset++];
                switch (ch) {
                    case 0:
                        writer.print('-');
                        break;
                    case WordGrid.BLACK_SQUARE:
                        writer.print('.');
                        break;
                    default:
                        // Circled squares are written in lower case and others in upper case; the
                        // case-adjusted character is then looked up in m, so a rebus input prints
                        // as its digit.
                        final char r = circles.get(offset - 1) ? Character.toLowerCase(ch) : Character.toUpperCase(ch);
                        writer.print((char) m.get(r, r));
                        break;
                }
            }
            writer.println();
        }
        if (circles.cardinality() > 0 || rebuses.getRebusCount() > 0) {
            writer.println("<REBUS>");
            if (circles.cardinality() > 0) {
                writer.println("MARK;");
            }
            if (rebuses.getRebusCount() > 0) {
                for (RebusInfo info : rebuses.getRebuses()) {
                    // Each line is digit:LETTERS:DISPLAY, using the digit assigned above.
                    writer.printf("%s:%s:%s%n", Character.toString ((char) m.get(info.inputChar, 0)),
                                info.letters.toUpperCase(), Character.toString(info.displayChar).toUpperCase());
                }
            }
        }
        writer.println("<ACROSS>");
        int n = acrossClues.length;
        for (int i = 0; i < n; i++) {
            writer.print("    ");
            writer.println(acrossClues[i].length() == 0 ? NO_CLUE : acrossClues[i]);
        }
        writer.println("<DOWN>");
        n = downClues.length;
        for (int i = 0; i < n; i++) {
            writer.print("    ");
            writer.println(downClues[i].length() == 0 ? NO_CLUE : downClues[i]);
        }
        if (notePad != null && notePad.length() != 0) {
            writer.println("<NOTEPAD>");
            // The pattern splits on both CRLF and LF line endings.
            String[] lines = notePad.split("\r?\n");
            for (String line : lines) {
                writer.println(line);
            }
        }
        writer.close();
        // PrintWriter reports I/O failures only through checkError rather than by throwing, so
        // this check is the only way a failed write surfaces.
        if (writer.checkError()) {
            throw new IllegalStateException("Failed to write puzzle text.");
        }

    }

    /**
     * Rotates the 16-bit running value right by one bit, then adds the next byte, for len bytes
     * from position. From basis 0 with bytes 0x41, 0x42: 0 stays 0, plus 0x41 gives 0x41; 0x41 is
     * odd, so it rotates to 0x8020, plus 0x42 gives 0x8062. The buffer's limit and position are
     * restored, so calling it while writing leaves the write position unchanged.
     */
    protected short regionChecksum(ByteBuffer b, int position, int len, short basis) {
        final int oldlimit = b.limit();
        final int oldposition = b.position();
        // Masking treats a negative short basis as its unsigned 16-bit value.
        int ck = basis & 0xFFFF;
        for (b.limit(position + len), b.position(position); b.hasRemaining();) {
            if ((ck & 0x1) == 1) {
                ck = (((ck >> 1) + 0x8000) & 0xFFFF);
            } else {
                ck = (ck >> 1) & 0xFFFF;
            }
            ck = (ck + (b.get() & 0xFF)) & 0xFFFF;
        }
        b.limit(oldlimit);
        b.position(oldposition);
        return (short) ck;
    }

    /**
     * Encodes the string at the buffer's position, appends a NUL and returns the byte count
     * without the NUL. With windows-1252 that count equals the string length, which the callers
     * rely on when they step back over the string.
     */
    protected int putString(String string, ByteBuffer b, CharsetEncoder charEncoder) {
        final int starting_position = b.position();
        // A string outside the Windows charset (windows-1252) throws before any byte is written.
        if (!charEncoder.canEncode(CharBuffer.wrap(string))) {
            throw new IllegalArgumentException("String '" + string + "' can't be encoded in windows charset");
        }

        charEncoder.encode(CharBuffer.wrap(string), b, true);
        charEncoder.flush(b);
        // Resetting after the flush lets the same encoder be reused for the next string.
        charEncoder.reset();

        b.put((byte) 0);
        return b.position() - starting_position - 1;
    }

}
