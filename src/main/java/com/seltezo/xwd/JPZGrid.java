package com.seltezo.xwd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/** A crossword grid represented in the program's standard (RebusConstants)
    layout. */
public class JPZGrid implements RebusConstants
{
    /**
     * Both stay 0 until a grid tag is read. The cell and word square indices depend on width, so a
     * grid tag must come before any cell or word tag.
     */
    public int width = 0;
    public int height = 0;
    
    public char[] gridChars;
    /**
     * The bit index is the same square index used for gridChars.
     */
    public BitSet circles;
    /**
     * Keyed by the lowercased solution text, so each distinct rebus string gets exactly one entry.
     */
    public Map<String, RebusInfo> rebuses;
    /**
     * Indexed by word id minus one. Stays null until the first word tag, and gaps left by missing
     * ids hold null.
     */
    public ArrayList<WordInfo> words;
    
    public String title = "", author = "", copyright = "", notepad;
    
    /** Information needed to number a Standard crossword. */
    public static class WordInfo
    {
        /** Constructor. */
        public WordInfo(int square, int len, int dir)
        {
            this.square = square;
            this.len = len;
            this.dir = dir;
        }
        /** Zero-based index in the grid of the first square of this word
            (row * width + column). */
        public final int square;
        /** Length of the word, in squares.  */
        public final int len;
        /** 0 = across, 1 = down. */
        public final int dir;
        /** Clue number.*/
        public int number;
        
        /** Clue for this word. */
        public String clue;
    }

    public JPZGrid(File jpzFile) throws IOException, SAXException
    {
        InputStream in = new FileInputStream(jpzFile);
        try
        {
            read(in);
        }
        finally
        {
            in.close();
        }
    }

    public JPZGrid(InputStream jpzStream) throws IOException, SAXException
    {
        read(jpzStream);
    }

    private void read(InputStream jpzStream) throws IOException, SAXException
    {
        circles = new BitSet();
        rebuses = new HashMap<String, RebusInfo>();
        // Reads only the first zip entry. Without getNextEntry the stream is not positioned on any
        // entry and the parser would see no data.
        ZipInputStream zipStream = new ZipInputStream(jpzStream);
        zipStream.getNextEntry();
        
        XMLReader xr = XMLReaderFactory.createXMLReader();
        // Don't load external entities or DTDs referenced by the puzzle file.
        disableFeature(xr, "http://xml.org/sax/features/external-general-entities");
        disableFeature(xr, "http://xml.org/sax/features/external-parameter-entities");
        disableFeature(xr, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
        JPZTextHandler handler = new JPZTextHandler();
        xr.setContentHandler(handler);
        xr.setErrorHandler(handler);
        InputSource src = new InputSource(zipStream);
        xr.parse(src);
    }
    
    /**
     * Features the parser rejects are skipped, so parsing still proceeds with whatever defaults
     * that parser has.
     */
    private static void disableFeature(XMLReader xr, String feature)
    {
        try
        {
            xr.setFeature(feature, false);
        }
        catch (SAXException e)
        {
            // Parser doesn't know this feature; leave its default.
        }
    }
    
    private class JPZTextHandler extends DefaultHandler
    {
        // Stack of tag names.
        private final LinkedList<String> tagStack = new LinkedList<String>();
        
        // Keeps track of information parsed from the current XML tags.
        private final LinkedList<Object> dataStack = new LinkedList<Object>();
        
        // Keeps track of whether the corresponding tag was handled or not.
        // If not, we raise an exception and give up.
        private Boolean handled = Boolean.FALSE;
        /**
         * Gets one push per startElement and one pop per endElement, nested text markup included,
         * so it stays aligned with tagStack.
         */
        private final LinkedList<Boolean> handledStack = new LinkedList<Boolean>();
        
        // Accumulates text content, including any markup nested inside it.
        StringBuilder charBuff;
        /**
         * Depth of tagStack when the first non-whitespace text appeared. Deeper tags are treated
         * as markup inside the text. A clue starts the collection at its own depth, so a nested tag
         * at its start is kept as markup.
         */
        int buffLevel;
        
        @Override
        public void startElement(String uri, String localName, String qName,
            Attributes attributes)
        {
            // Pushed before the text-collection early return, because endElement pops both stacks
            // on every path.
            handledStack.addFirst(handled);

            tagStack.addFirst(localName);
            
            // Nested start tags are written back as text, e.g. <b> inside a clue becomes "<b>" in
            // the clue string. Attribute values are appended as given.
            if (charBuff != null)
            {
                // We're in the midst of collecting text; keep nested markup as text.
                charBuff.append("<").append(localName);
                int numAttrs = attributes.getLength();
                for (int i = 0; i < numAttrs; ++i)
                    charBuff.append(" ").append(attributes.getLocalName(i)).append("=\"").
                        append(attributes.getValue(i)).append("\"");
                charBuff.append(">");
                return;
            }
            
            handled = Boolean.TRUE;

            if (localName.equals("grid"))
                doGrid(attributes);
            
            else if (localName.equals("cell"))
                doCell(attributes);
            
            else if (localName.equals("word"))
                doWord(attributes);

            else if (localName.equals("clue"))
            {
                // Make current top element the WordInfo clue we're about to get.
                int obj = Integer.parseInt(attributes.getValue("word")) - 1;
                // The clue's word attribute is a 1-based word id, so the word tag it names must
                // already have been parsed. A clue before any word tag finds words null.
                int num = Integer.parseInt(attributes.getValue("number"));
                if (obj >= words.size())
                    throw new IllegalStateException("Clue without word: " + attributes);
                WordInfo clueWord = words.get(obj);
                if (clueWord == null)
                    throw new IllegalStateException("Clue without word: " + attributes);
                clueWord.number = num;
                // Collect the text from here, so that markup opening the clue is kept too.
                charBuff = new StringBuilder();
                buffLevel = tagStack.size();
                // Popped again by the clue branch of endElement, which attaches the collected
                // text.
                dataStack.addFirst(clueWord);
            }
        }
        
        /**
         * Coordinates are 1-based. A range in x such as x="3-7" y="2" makes an across word; with
         * width 15 it starts at square (2-1)*15+(3-1)=17 with len 5. When x has no dash, y must
         * hold the range, otherwise the tag is rejected.
         */
        private void doWord(Attributes attributes)
        {
            int id = Integer.parseInt(attributes.getValue("id")) - 1;
            String x = attributes.getValue("x");
            String y = attributes.getValue("y");
            
            int ca = x.indexOf('-');
            int startX, startY, len, orient;
            if (ca != -1)
            {
                // Across word.
                startX = Integer.parseInt(x.substring(0, ca));
                int endX = Integer.parseInt(x.substring(ca + 1));
                startY = Integer.parseInt(y);
                len = endX - startX + 1;
                orient = 0;
            }
            else
            {
                ca = y.indexOf('-');
                if (ca == -1)
                    throw new IllegalStateException("Ill formed word: " + attributes);

                startX = Integer.parseInt(x);
                startY = Integer.parseInt(y.substring(0, ca));
                int endY = Integer.parseInt(y.substring(ca + 1));
                len = endY - startY + 1;
                orient = 1;
            }

            WordInfo wi = new WordInfo((startY - 1) * width + (startX - 1),
                len, orient);
            if (words == null)
                words = new ArrayList<WordInfo>();
            // Pads with nulls so that set(id, ...) places the word at index id, whatever order the
            // ids arrive in.
            while (words.size() <= id)
                words.add(null);
            words.set(id, wi);
        }
        
        private void doCell(Attributes attributes)
        {
            int cellX = Integer.parseInt(attributes.getValue("x"));
            int cellY = Integer.parseInt(attributes.getValue("y"));
            String contents = attributes.getValue("solution");
            
            // For example, x=4, y=3, width 15 gives square (3-1)*15+(4-1)=33.
            int pos = (cellY - 1) * width + (cellX - 1);
            if (contents != null)
            {
                contents = contents.toLowerCase();
                // Any solution other than a single character is a rebus. An empty solution also
                // takes this branch and fails at charAt(0).
                if (contents.length() != 1)
                {
                    // Allocate rebus.
                    RebusInfo info = rebuses.get(contents);
                    if (info == null)
                    {
                        // Each new rebus string uses the next REBUS_INPUTS char, in order of first
                        // appearance, so the table length caps the number of distinct rebuses.
                        if (rebuses.size() >= REBUS_INPUTS.length)
                            throw new IllegalArgumentException("No more than " +
                                REBUS_INPUTS.length + " rebuses allowed.");
                        
                        char outputPattern = contents.charAt(0);
                        char inputChar = REBUS_INPUTS[rebuses.size()];

                        info = new RebusInfo(contents, inputChar, outputPattern);
                        rebuses.put(contents, info);
                    }
                    gridChars[pos] = info.inputChar;
                }
                else
                    gridChars[pos] = contents.charAt(0);
            }
            else 
            {
                String type = attributes.getValue("type");
                // A cell without a solution must be a block; any other type aborts the parse.
                if ("block".equals(type))
                    gridChars[pos] = WordGrid.BLACK_SQUARE;
                else
                    throw new IllegalArgumentException("Bad cell declaration: " + attributes);
            }

            // Set circles.
            String bgShape = attributes.getValue("background-shape");
            // Checked whether or not the cell has a solution, so blocks can be circled too.
            if ("circle".equals(bgShape))
                circles.set(pos);
        }
        
        private void doGrid(Attributes attributes)
        {
            width = Integer.parseInt(attributes.getValue("width"));
            height = Integer.parseInt(attributes.getValue("height"));
            
            // A second grid tag reallocates this array and drops any cells read before it.
            gridChars = new char[width * height];
            Arrays.fill(gridChars, '\0');
        }
        
        @Override
        public void endElement(String uri, String localName, String qName)
        {
            // Stays "" when the element had no non-whitespace text.
            String text = "";
            
            if (charBuff != null)
            {
                // tagStack still includes the tag being closed. For example, text first seen at
                // depth 3 sets buffLevel 3; a nested <b> closes at depth 4 and is appended as
                // "</b>".
                if (tagStack.size() > buffLevel)
                {
                    // Closing a tag nested inside the text.
                    charBuff.append("</").append(localName).append(">");
                    handledStack.removeFirst();
                    tagStack.removeFirst();
                    return;
                }
                else
                {
                    // Finished collecting the text.
                    text = charBuff.toString();
                    charBuff = null;
                }
            }

            boolean handledTag = true;
            
            if (localName.equals("clue"))
            {
                // Attach the collected text to the WordInfo pushed when the
                // clue tag started.
                WordInfo clueWord = (WordInfo) dataStack.removeFirst();
                clueWord.clue = text;
            }
            
            else if (localName.equals("title"))
            {
                // Overall crossword title.
                if (tagStack.get(1/*index*/).equals("metadata"))
                    title = text;
            }
            
            else if (localName.equals("creator"))
                author = text;
            
            else if (localName.equals("copyright"))
                copyright = text;
            
            else if (localName.equals("description"))
                notepad = text;
            
            else
                handledTag = false;
            
            if (handledTag)
                handled = Boolean.TRUE;

            if (!handled)
                throw new IllegalStateException("Unhandled tag: " + localName);

            // Finish processing this tag.
            handledStack.removeFirst();
            tagStack.removeFirst();
        }
        
        @Override
        public void characters(char[] ch, int start, int length)
        {
            // Ignore whitespace
            boolean filled = false;
            // A chunk made only of whitespace is dropped unless text is being collected. SAX may
            // also split text into separate chunks.
            if (length > 0)
                for (int i = 0; i < length; ++i)
                    if (!Character.isWhitespace(ch[start + i]))
                    {
                        filled = true;
                        break;
                    }
            
            if (!filled && charBuff == null)
                return;
            
            if (charBuff == null)
            {
                charBuff = new StringBuilder();
                // Recorded once when collection starts; endElement compares the depth against it
                // to find the end of the text.
                buffLevel = tagStack.size();
            }
            charBuff.append(ch, start, length);
        }

    }
    
    /**
     * Parses one puzzle and prints heap use after parsing and again after building a GridState.
     * Any failure prints the trace and the usage line.
     */
    public static void main(String[] args)
    {
        try
        {
            File f = new File(args[0]);
            JPZGrid gr = new JPZGrid(f);
            
            long total, free;
            total = Runtime.getRuntime().totalMemory();
            free = Runtime.getRuntime().freeMemory();
            System.out.printf("Memory: %d-%d = %d%n", total, free, total - free);

            System.gc();
            System.gc();
            total = Runtime.getRuntime().totalMemory();
            free = Runtime.getRuntime().freeMemory();
            System.out.printf("Memory: %d-%d = %d%n", total, free, total - free);

            GridState st = new GridState(gr, false);
            
            System.gc();
            System.gc();
            total = Runtime.getRuntime().totalMemory();
            free = Runtime.getRuntime().freeMemory();
            System.out.printf("Memory: %d-%d = %d%n", total, free, total - free);

               System.out.printf("%dx%d%n", st.getGrid().getWidth(), st.getGrid().getHeight());
  
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            System.out.printf("%nUsage: JPZGrid file%n");
        }
    }
}
