package com.seltezo.xwd;

import com.seltezo.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class CFPGrid {
    
    private static final String ROOT_TAG = "CROSSFIRE";
    private static final String GRID_TAG = "GRID";
    private static final String CIRCLES_TAG = "CIRCLES";
    private static final String WORDS_TAG = "WORDS";
    private static final String WORD_TAG = "WORD";
    private static final String REBUSES_TAG = "REBUSES";
    private static final String REBUS_TAG = "REBUS";
    private static final String COPYRIGHT_TAG = "COPYRIGHT";
    private static final String AUTHOR_TAG = "AUTHOR";
    private static final String TITLE_TAG = "TITLE";
    private static final String NOTES_TAG = "NOTES";
    private static final String VERSION_TAG = "VERSION";
    
    private static final int CURRENT_VERSION = 1;
    
    String title;
    String author;
    String copyright;
    String notePad;
    int width;
    int height;
    /**
     * Row-major cells, so the cell at row r, column c is at index r*width + c. A '\0' is an empty
     * cell and WordGrid.BLACK_SQUARE is a block.
     */
    char[] chars;
    /**
     * Bit k set means cell chars[k] is circled; the same indices appear in the CIRCLES list.
     */
    final BitSet circles;
    final RebusState rebuses;
    /**
     * Sorted by direction and number when built from a GridState; read keeps the order of the
     * file.
     */
    Clue[] clues;
    
    /**
     * Absolute XPath prefix, so WORD_PATH becomes "/CROSSFIRE/WORDS/WORD" and matches each WORD
     * under WORDS.
     */
    private static final String FORMAT_STRING = "/" + ROOT_TAG + "/%s";
    private static final String TITLE_PATH = String.format(FORMAT_STRING, TITLE_TAG);
    private static final String AUTHOR_PATH = String.format(FORMAT_STRING, AUTHOR_TAG);
    private static final String COPYRIGHT_PATH = String.format(FORMAT_STRING, COPYRIGHT_TAG);
    private static final String GRID_PATH = String.format(FORMAT_STRING, GRID_TAG);
    private static final String CIRCLES_PATH = String.format(FORMAT_STRING, CIRCLES_TAG);
    private static final String REBUS_PATH = String.format(FORMAT_STRING, REBUSES_TAG + "/" + REBUS_TAG);
    private static final String WORD_PATH = String.format(FORMAT_STRING, WORDS_TAG + "/" + WORD_TAG);
    private static final String NOTES_PATH = String.format(FORMAT_STRING, NOTES_TAG);

    /**
     * One clue as stored in WORDS. userNumber is the printed number, direction is an index into
     * WordGrid.DIR_NAMES, and cfNumber is written as the id attribute.
     */
    static public class Clue implements Comparable<Clue> {
        int userNumber;
        int direction;
        int cfNumber;
        String text;
        boolean isTheme;
        
        public Clue(int userNumber, int direction, int cfNumber, String text, boolean isTheme) {
            this.cfNumber = cfNumber;
            this.direction = direction;
            this.text = text;
            this.userNumber = userNumber;
            this.isTheme = isTheme;
        }
        
        @Override
        public int compareTo(Clue o) {
            // Orders by direction first and printed number second, so (direction 0, number 12)
            // sorts before (direction 1, number 1).
            int c = direction - o.direction;
            if (c != 0) {
                return c;
            }
            return userNumber - o.userNumber;
        }
    }
    
    public CFPGrid(GridState buffer) {
        title = buffer.getTitle();
        author = buffer.getAuthor();
        copyright = buffer.getCopyright();
        notePad = buffer.getNotepad();
        
        WordGrid wordGrid = buffer.getGrid();
        width = wordGrid.getWidth();
        height = wordGrid.getHeight();
        chars = buffer.getChars();
        rebuses = buffer.getRebuses();
        // A fresh BitSet OR'd with the buffer's bits gives this object its own copy of the
        // circles, so later changes to the buffer's BitSet do not reach it.
        circles = new BitSet(chars.length);
        
        circles.or(buffer.circles);
        
        // cfNumber keeps each word's index in the buffer before sorting, so the id attribute still
        // names the word after the clues are reordered.
        clues = new Clue[buffer.getWordCount()];
        for (int i = 0; i < clues.length; i++) {
            WordGrid.Word word = buffer.getWord(i);
            clues[i] = new Clue(word.getPrintNumber(),
                    word.getDirection(), i, buffer.getClue(i),
                        buffer.isTheme(i));
        }
        
        Arrays.sort(clues);
    }
    
    /**
     * Stores every argument as given, without copying; read uses this constructor after parsing.
     */
    public CFPGrid(String title, String author, String copyright, String notePad,
            int width, int height, char[] chars, Clue[] clues, BitSet circles,
                           RebusState rebuses) {
        this.title = title;
        this.author = author;
        this.copyright = copyright;
        this.notePad = notePad;
        this.width = width;
        this.height = height;
        this.chars = chars;
        this.clues = clues;
        this.circles = circles;
        this.rebuses = rebuses;
    }
    
    /**
     * Builds the whole DOM in memory, then prints it. The stream is closed on success and on
     * failure, so callers must not reuse it. An IOException is rethrown wrapped in a
     * RuntimeException.
     */
    public void write(OutputStream o) {
        
        Document doc = XmlUtil.createDOMDocument();
        Element root = XmlUtil.appendElement(doc, ROOT_TAG);
        Element e;
        XmlUtil.appendTextElement(root, VERSION_TAG, Integer.toString(CURRENT_VERSION));
        XmlUtil.appendTextElement(root, TITLE_TAG, title);
        XmlUtil.appendTextElement(root, AUTHOR_TAG, author);
        XmlUtil.appendTextElement(root, COPYRIGHT_TAG, copyright);
        
        // The text starts with a newline and ends each row with one, so each row sits on its own
        // line; read strips all whitespace before decoding.
        StringBuffer gridBuffer = new StringBuffer("\n");
        
        for (int i = 0, k = 0; i < height; i++) {
            for (int j = 0; j < width; j++, k++) {
                // k walks chars row-major alongside i and j. '\0' becomes '-', a black square
                // becomes '.', and anything else is uppercased, so the row {'a', '\0',
                // BLACK_SQUARE} becomes "A-.".
                char c = chars[k];
                switch (c) {
                case 0: 
                    c = '-';
                    break;
                case WordGrid.BLACK_SQUARE: 
                    c = '.';
                    break;
                default: 
                    c = Character.toUpperCase(c);
                }
                gridBuffer.append(c);
            }
            gridBuffer.append("\n");
        }
        
        // The width attribute is the only way read recovers the row length, because it discards
        // the line breaks.
        e = XmlUtil.appendElement(root, GRID_TAG, "width",
                Integer.toString(width));
        
        XmlUtil.appendTextNode(e, gridBuffer.toString());
        
        // length() is zero only when no bit is set, so an uncircled grid gets no CIRCLES element;
        // an empty list would not parse back, since "" is not an integer.
        if (circles.length() > 0) {
            StringBuilder sb = new StringBuilder();
            
            // Set indices are written in ascending order and separated by commas, so bits 3 and 10
            // give "3,10".
            for (int i = circles.nextSetBit(0); i != -1;
                    i = circles.nextSetBit(i + 1)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(i);
            }
            XmlUtil.appendTextElement(root, CIRCLES_TAG, sb.toString());
        }
        
        if (rebuses.getRebusCount() > 0) {
            // Each rebus becomes an empty REBUS element whose attributes carry its letters, its
            // input character and its display character.
            e = XmlUtil.appendElement(root, REBUSES_TAG);
            for (RebusInfo rebus : rebuses.getRebuses()) {
                XmlUtil.appendElement(e, REBUS_TAG, "letters", rebus.letters,
                    "input", Character.toString(rebus.inputChar),
                        "display", Character.toString(rebus.displayChar));
            }
        }
        
        // WORDS is written even when there are no clues.
        e = XmlUtil.appendElement(root, WORDS_TAG);
        
        for (int i = 0; i < clues.length; i++) {
            Clue clue = clues[i];
            // direction indexes DIR_NAMES here, and read turns the name back into an index with
            // WordGrid.parseDirection.
            Element wordElement = XmlUtil.appendElement(e, WORD_TAG,  "num",
                    Integer.toString(clue.userNumber), "dir", WordGrid.DIR_NAMES[
                    clue.direction], "id", Integer.toString(clue.cfNumber),
                        "isTheme", Boolean.toString(clue.isTheme));
            XmlUtil.appendTextNode(wordElement, clue.text);
        }
        
        // A null notepad leaves out NOTES, and read then leaves notePad null.
        if (notePad != null) {
            XmlUtil.appendTextElement(root, NOTES_TAG, notePad);
        }
        
        try {
            XmlUtil.printDOM(o, doc);
            o.close();
        } catch (IOException x) {
            try {
                o.close();
            } catch (IOException ignored) {
            }
            throw new RuntimeException(x);
        }
    }
    
    /**
     * Returns the trimmed text of the node's first child, or "" when it has no children. A null
     * node, or a first child that is not text, raises a RuntimeException.
     */
    static String text(Node n) {
        if (n == null) {
            throw new RuntimeException("Missing expected element");
        }
        Node c = n.getFirstChild();
        if (c == null) {
            return "";
        } else if (c instanceof Text) {
            return c.getTextContent().trim();
        } else {
            throw new RuntimeException("Expected text value");
        }
    }
    
    static CFPGrid read(InputStream i) {
        try {
            Document doc = XmlUtil.parseToDOM(i);
            
            String title = text(XmlUtil.xpathFirst(doc, TITLE_PATH));
            String author = text(XmlUtil.xpathFirst(doc, AUTHOR_PATH));
            String copyright = text(XmlUtil.xpathFirst(doc, COPYRIGHT_PATH));
            String notePad = null;
            Node n = XmlUtil.xpathFirst(doc, NOTES_PATH);
            if (n != null) {
                notePad = text(n);
            }
            n = XmlUtil.xpathFirst(doc, GRID_PATH);
            int width = Integer.parseInt(((Element) n).getAttribute("width"));
            // Width must be positive because it divides the cell count below.
            if (width <= 0) {
                throw new RuntimeException("Bad input file: bad grid width");
            }
            // Removing every whitespace character, including the row breaks that write adds,
            // leaves the cells as one row-major string.
            String charStrings = text(n).replaceAll("\\s", "");
            
            // Integer division: 15 cells with width 5 give height 3.
            int height = charStrings.length() / width;
            char[] chars = new char[charStrings.length()];
            
            for (int j = 0, length = chars.length; j < length; j++) {
                char c = charStrings.charAt(j);
                // Accepts '-' or '_' for an empty cell and '.' or ':' for a block, and lowercases
                // everything else, so "A-." decodes to {'a', '\0', BLACK_SQUARE}.
                switch (c) {
                case '-':
                case '_':
                    chars[j] = '\0';
                    break;
                case ':':
                case '.':
                    chars[j] = WordGrid.BLACK_SQUARE;
                    break;
                default:
                    chars[j] = Character.toLowerCase(c);
                }
            }
            BitSet circles = new BitSet(chars.length);
            n = XmlUtil.xpathFirst(doc, CIRCLES_PATH);
            
            if (n != null) {
                // Each comma-separated index must lie inside the grid, so "3,10" sets bits 3 and
                // 10. An index out of range throws here, and a non-numeric one throws
                // NumberFormatException.
                String[] s = text(n).split(",");
                
                for (String t : s) {
                    int index = Integer.parseInt(t);
                    if (index < 0 || index >= chars.length) {
                        throw new RuntimeException(
                                "Bad input file: badly formed 'circles' field");
                    }
                    circles.set(index);
                }
            }
            List<RebusInfo> rebusList = new ArrayList<RebusInfo>();
            
            for (Node m : XmlUtil.xpathMatches(doc, REBUS_PATH)) {
                Element elem = (Element) m;
                String rebus = elem.getAttribute("letters");
                // Only the first character of the input and display attributes is kept.
                char input = elem.getAttribute("input").charAt(0);
                char display = elem.getAttribute("display").charAt(0);
                
                rebusList.add(new RebusInfo(rebus, input, display));
            }
            RebusState rebuses = new RebusState(rebusList);
            List<Node> wordNodes = XmlUtil.xpathMatches(doc, WORD_PATH);
            Clue[] clues = new Clue[wordNodes.size()];
            int index = 0;
            
            // Clues are stored in file order and are not sorted again; the id attribute becomes
            // cfNumber.
            for (Node node : wordNodes) {
                String text = text(node);
                Element elem = (Element) node;
                int userNumber = Integer.parseInt(elem.getAttribute("num"));
                int direction = WordGrid.parseDirection(
                        elem.getAttribute("dir"));
                int cfNumber = Integer.parseInt(elem.getAttribute("id"));
                boolean isTheme = Boolean.parseBoolean(elem.
                        getAttribute("isTheme"));
                
                clues[index++] = new Clue(userNumber, direction, cfNumber,
                        text, isTheme);
            }
            return new CFPGrid(title, author, copyright, notePad, width,
                    height, chars, clues, circles, rebuses);
        } catch (NumberFormatException ex) {
            throw new RuntimeException(
                    "Bad input file: badly formed 'circles' field");
        } catch (NullPointerException ex) {
            throw new RuntimeException("Bad input file: could not parse fields");
        }
    }
}
