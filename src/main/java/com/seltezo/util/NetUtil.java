package com.seltezo.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

public class NetUtil {
	/**
	 * Characters passed through unescaped: ASCII letters, digits and "._/~-@". Everything else,
	 * including space, is percent-encoded.
	 */
	private static final BitSet URL_CHARS;

	static {
		URL_CHARS = new BitSet();
		for (int i = 'A'; i <= 'Z'; i++)
			URL_CHARS.set(i);
		for (int i = 'a'; i <= 'z'; i++)
			URL_CHARS.set(i);
		for (int i = '0'; i <= '9'; i++)
			URL_CHARS.set(i);
		String other = "._/~-@";
		for (int i = 0; i < other.length(); i++)
			URL_CHARS.set(other.charAt(i));
	}

	/**
	 * Simply calls the {@link #encodeURIString(String, String)} method using the
	 * charset name "UTF-8".
	 * 
	 * @param s A char sequence that represents text which can be encoded as a
	 *          URI.
	 * @see #encodeURIString(String, String)
	 * @return The given character sequence as a string where all illegal characters
	 *         are encoded as hexadecimal.
	 */
	public static String encodeURIString(String s) {
		return encodeURIString(s, "UTF-8");
	}

	/**
	 * Encode any illegal characters in a character sequence into its hexadecimal
	 * equivalent. From left to right start appending the characters of the char
	 * sequence {@code s} to a new string, a {@code StringBuilder}. Once a char
	 * that is not a letter (A-Za-z), number, or one of the chars "._/~-@" is found
	 * then convert the rest of the string, using the given charset, to a byte
	 * sequence. For each byte, if it is one of those allowed chars then append it
	 * as is. Otherwise, if the byte value is in [0x10,0xff] then append to the new
	 * string the '%' followed by the hexadecimal of the byte value. If the value
	 * is in [0x0,0x10) then append to the string "%0" followed by the value in
	 * hexadecimal. <br/>
	 * Finally, return the string from the {@code StringBuilder}. If no characters
	 * were found that didn't fit with the letter/number/chars rule then return the
	 * given string {@code s}.
	 * 
	 * @param s            The character sequence to encode/escape illegal
	 *                     characters.
	 * @param charsetName
	 *            The name of charset to use for building the byte representation of
	 *            the unsupported char in the sequence.
	 * @see Charset#forName(String)
	 * @return The given character sequence as a string where all illegal characters
	 *         are encoded as hexadecimal.
	 */
	public static String encodeURIString(String s, String charsetName) {
		ByteBuffer in;

		for (int i = 0; i < s.length(); i++)
			if (!URL_CHARS.get(s.charAt(i))) {
				StringBuilder out = new StringBuilder(2 * s.length() - i);
				
				// The prefix before the first disallowed char is copied unchanged. Only the rest
				// goes through the charset.
				out.append(s.substring(0, i));
				in = Charset.forName(charsetName).encode(s.substring(i));

				while (in.hasRemaining()) {
					// Masking gives 0..255, so a negative byte such as -61 becomes 0xc3 and is
					// written "%c3". Hex digits are lowercase. A tab (9) becomes "%09" and a space
					// "%20".
					char c = (char) (in.get() & 0xff);

					if (!URL_CHARS.get(c)) {
						if (c < 0x10)
							out.append("%0").append(Integer.toString(c, 16));
						else
							out.append('%').append(Integer.toString(c, 16));
					} else
						out.append(c);
				}

				return out.toString();
			}

		return s;
	}

	/**
	 * Sends a fixed User-Agent header. Reads until the stream ends or the declared length is
	 * reached.
	 */
	public static byte[] readURL(String url) throws IOException {
		URL theURL = new URL(url);
		InputStream is;
		URLConnection connection = theURL.openConnection();
		connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)");
		is = connection.getInputStream();
		try {
		int len = connection.getContentLength();

		// Length unknown: fill 64 KiB chunks until read returns 0 or less, then join them.
		if (len == -1) {
			int totalRead = 0; // total byte read so far.
			ArrayList<byte[]> buffs = new ArrayList<byte[]>();
			byte[] buff = new byte[64 * 1024];
			buffs.add(buff);
			int buffPos = 0;
			for (;;) {
				int read = is.read(buff, buffPos, buff.length - buffPos);
				if (read > 0) {
					totalRead += read;
					buffPos += read;
					if (buffPos == buff.length) {
						buff = new byte[64 * 1024];
						buffs.add(buff);
						buffPos = 0;
					}
				} else
					break;
			}

			byte[] ret = new byte[totalRead];

			List<byte[]> subArrays = buffs;

			int retPos = 0;
			int leftToCopy = totalRead;
			for (byte[] curr : subArrays) {
				// Every chunk is buff.length long, so only the last copy is partial. For example,
				// 150000 bytes copy as 65536, 65536 and 18928.
				int toCopy = leftToCopy > buff.length ? buff.length : leftToCopy;
				System.arraycopy(curr, 0, ret, retPos, toCopy);
				leftToCopy -= toCopy;
				retPos += toCopy;
			}

			return ret;
		} else {
			int totalRead = 0;
			byte[] buff = new byte[len];
			while (totalRead < len) {
				int read = is.read(buff, totalRead, buff.length - totalRead);
				if (read > 0)
					totalRead += read;
				else
					break;
			}
			// If the stream ends before the declared length, a shorter array is returned.
			if (totalRead < len)
				return Arrays.copyOf(buff, totalRead);
			else
				return buff;
		}
		} finally {
			is.close();
		}
	}

	public static class Fetch {
		public Fetch() {
		}

		// Prints the lines read from each URL given on the command line.
		public static void main(String[] args) {
			URL url;
			try {
				for (String arg : args) {
					url = new URL(arg);
					DataInputStream dis = new DataInputStream(url.openStream());
					String s;
					while ((s = dis.readLine()) != null)
						System.out.println(s);
					dis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure stops processing of the remaining URLs.
				System.out.printf("%nUsage: NetUtil$Fetch url....");
			}

		}
	}
}
