/*
 * Converts crossword grids between the in-memory GridState and the iPuz JSON format. The GridState
 * constructor takes a snapshot of letters, circles, rebuses, clues keyed by printed number, and
 * cell numbers keyed by cell index, and write turns those fields into a JSON document. The static
 * read parses a document and removes each field it recognizes with the eat helpers, so
 * reportUnhandled can collect whatever is left as non-fatal reports. It then builds an instance
 * through the field-by-field constructor, and maybeReportIssues can later show those reports.
 * Cells are stored row-major, at index y*width + x.
 */
package com.seltezo.xwd;

import com.seltezo.util.StringUtil;
import com.seltezo.util.closedhash.IntObjectHash;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IPuzGrid {
   private static final String INTRO_KEY = "intro";
   private static final String DIMENSIONS_KEY = "dimensions";
   private static final String HEIGHT_KEY = "height";
   private static final String WIDTH_KEY = "width";
   private static final String BLOCK_KEY = "block";
   private static final String EMPTY_KEY = "empty";
   private static final String STYLE_KEY = "style";
   private static final String CELL_KEY = "cell";
   private static final String ORIGIN_PREFIX = "CrossFire encoder v";
   private static final String ORIGIN_KEY = "origin";
   private static final String NOTES_KEY = "notes";
   private static final String AUTHOR_KEY = "author";
   private static final String TITLE_KEY = "title";
   private static final String COPYRIGHT_KEY = "copyright";
   private static final String PUZZLE_KEY = "puzzle";
   private static final String SOLUTION_KEY = "solution";
   private static final String CLUES_KEY = "clues";
   private static final String DOWN_DIR = "Down";
   private static final String ACROSS_DIR = "Across";
   private static final String DEFAULT_KIND = "http://ipuz.org/crossword";
   private static final String DEFAULT_KIND_FRAGMENT = "#1";
   private static final String KIND_KEY = "kind";
   private static final String DEFAULT_VERSION = "http://ipuz.org/v2";
   private static final String ANY_VERSION_PREFIX = "http://ipuz.org/v";
   private static final String VERSION_KEY = "version";
   protected static final String NO_CLUE = "<<NO CLUE>>";
   /**
    * Appended to the origin prefix when writing, so the written origin ends in "v1".
    */
   private static final int ENCODER_VERSION = 1;

   protected String title;
   protected String author;
   protected String copyright;
   protected String notePad;
   protected int width;
   protected int height;
   /**
    * One char per cell in row-major order: WordGrid.BLACK_SQUARE for a block, '\0' for an unfilled
    * cell, otherwise a letter or a rebus input char.
    */
   protected char[] chars;
   /**
    * One bit per cell index, set when the cell has a circle background.
    */
   protected BitSet circles;
   /**
    * Clue text keyed by label, which is the printed number as a string, for example "12".
    */
   protected Map<String, String> acrossClues;
   protected Map<String, String> downClues;
   public RebusState rebuses;

   //  Map from cell index to clue number. Only present for cells that have numbers.
   public final Map<Integer,String> cellNumbers; // ipuz writer only
   private String origin;
   /**
    * Distinct messages gathered during read; because this is a set, the same issue found in many
    * cells is reported once.
    */
   private Set<String> reports;

   /**
    * Copies the grid state field by field; origin and reports are set only by the other
    * constructor.
    */
   public IPuzGrid(GridState gs) {
      title = gs.getTitle();
      author = gs.getAuthor();
      copyright = gs.getCopyright();
      notePad = gs.getNotepad();
      WordGrid g = gs.getGrid();
      width = g.getWidth();
      height = g.getHeight();
      chars = gs.getChars();
      circles = gs.circles;
      rebuses = gs.getRebuses();

      cellNumbers = new HashMap<Integer,String>(); // ipuz writer only
      acrossClues = new HashMap<String,String>();
      downClues = new HashMap<String,String>();

      // The cell number is recorded before the direction switch, so a word with an unknown
      // direction still numbers its first cell and only its clue is dropped.
      int count = gs.getWordCount();
      for (int i = 0; i < count; i++) {
         WordGrid.Word w = gs.getWord(i);
         if (w.getLetterCount() > 0) {
            // ipuz writer only
            cellNumbers.put(w.getLetterIndex(0), Integer.toString(w.getPrintNumber()));
         }
         Map<String,String> m;
         // Direction 0 is across, 1 is down.
         switch (w.getDirection())
         {
            case 0: m = acrossClues; break;
            case 1: m = downClues; break;
            default: continue;  // Don't know how to handle ipuz.
         }
         // Clues are keyed by printed number, so a later word with the same number and direction
         // replaces the earlier clue.
         m.put(Integer.toString(w.getPrintNumber()), gs.getClue(w.getWordIndex()));
      }
   }

   /**
    * Stores the given references as they are, so the array, bit set and maps are shared with the
    * caller.
    */
   public IPuzGrid(String title, String author, String copyright, String notePad, int width, int height, char[] chars,
                   BitSet circles, Map<Integer, String> cellNumbers, Map<String, String> acrossClues, Map<String,String> downClues,
                   RebusState rebuses, String origin, Set<String> reports) {

      this.title = title;
      this.author = author;
      this.copyright = copyright;
      this.notePad = notePad;
      this.width = width;
      this.height = height;
      this.chars = chars;
      this.circles = circles;
      this.cellNumbers = cellNumbers;
      this.acrossClues = acrossClues;
      this.downClues = downClues;
      this.rebuses = rebuses;
      this.origin = origin;
      this.reports = reports;
   }

   /**
    * Lists the reports in sorted order, one per line, under a heading that names the origin; shows
    * no dialog when there are none, and uses p as the dialog's parent.
    */
   public void maybeReportIssues(Component p) {
      if (reports.isEmpty()) {
         return;
      }
      StringBuilder builder = new StringBuilder();
      builder.append("Ignored non-fatal issues in '").append(origin).append("' puzzle file");
      reports.stream().sorted().forEach(s -> builder.append("\n  ").append(s));
      JOptionPane.showMessageDialog(p, builder.toString(), "Output error", JOptionPane.WARNING_MESSAGE);
   }

   /// Helpers for JSON-parsing

   public static <T> T getArrayObject(JSONArray outer, int index, Class<T> clazz) {
      // A bad index or any other JSONException gives the same IllegalArgumentException as a type
      // mismatch. JSONObject.NULL passes the check only when clazz accepts it, as Object.class
      // does, and then comes back as Java null.
      try {
         Object part = outer.get(index);
         if (!clazz.isInstance(part)) {
            throw new IllegalArgumentException("Element '" + index + "' is malformed");
         }
         return (part == JSONObject.NULL) ? null : clazz.cast(part);
      } catch (JSONException e) {
         throw new IllegalArgumentException("Element '" + index + "' is malformed");
      }
   }

   /**
    * Removes the field once it is read, so a later reportUnhandled does not list it; a missing key
    * or a value of the wrong type throws IllegalArgumentException.
    */
   public static <T> T eatRequired(JSONObject outer, String field, Class<T> clazz) {
      if (!outer.has(field)) {
         throw new IllegalArgumentException("Missing required field: " + field);
      }
      try {
         Object part = outer.get(field);
         if (!clazz.isInstance(part)) {
            throw new IllegalArgumentException("Field '" + field + "' is malformed");
         }
         outer.remove(field);
         return (part == JSONObject.NULL) ? null : clazz.cast(part);
      } catch (JSONException e) {
         throw new IllegalArgumentException("Field '" + field + "' is malformed");
      }
   }

   /**
    * Leaves the setter uncalled when the field is absent, but throws when the field is present
    * with the wrong type; a field that is read is removed from outer.
    */
   public static <T> void eatOptional(JSONObject outer, String field, Class<T> clazz, Consumer<T> setter) {
      if (!outer.has(field)) {
         return;
      }
      try {
         Object part = outer.get(field);
         if (!clazz.isInstance(part)) {
            throw new IllegalArgumentException("Field '" + field + "' is malformed");
         }
         outer.remove(field);
         setter.accept((part == JSONObject.NULL) ? null : clazz.cast(part));
      } catch (JSONException e) {
         throw new IllegalArgumentException("Field '" + field + "' is malformed");
      }
   }

   /**
    * Converts any value with toString, so the number 5 gives "5" and a JSON null gives "null"; the
    * key is removed when present.
    */
   public static String eatString(JSONObject outer, String field, String dflt) throws JSONException {
      if (outer.has(field)) {
         String value = outer.get(field).toString();
         outer.remove(field);
         return value;
      }
      return dflt;
   }

   /**
    * getInt throws JSONException when the value cannot be read as an int; read turns that into
    * "Invalid file format".
    */
   public static int eatInt(JSONObject outer, String field, int dflt) throws JSONException {
      if (outer.has(field)) {
         int value = outer.getInt(field);
         outer.remove(field);
         return value;
      }
      return dflt;
   }

   /**
    * Returns the stored value as it is, JSONObject.NULL included, so callers must check for NULL;
    * only the default is mapped from NULL to null.
    */
   public static Object eatObject(JSONObject outer, String field, Object dflt) {
      if (outer.has(field)) {
         return outer.remove(field);
      }
      return (dflt == JSONObject.NULL) ? null : dflt;
   }


   /// Simplify an object

   public static Object simplify(String input) {
      try {
         return Integer.parseInt(input);
      } catch (NumberFormatException e) {
         return input;
      }
   }

   /// Write grid as ipuz file

   public void write(Writer out) throws IOException { // ipuz writer only
      try {
         JSONObject root = new JSONObject();
         root.put(VERSION_KEY, DEFAULT_VERSION);
         root.put(KIND_KEY, Collections.singletonList(DEFAULT_KIND + DEFAULT_KIND_FRAGMENT));
         root.put(ORIGIN_KEY, ORIGIN_PREFIX + ENCODER_VERSION);
         condPut(root, COPYRIGHT_KEY, copyright);
         condPut(root, TITLE_KEY, title);
         condPut(root, AUTHOR_KEY, author);
         // The note pad is written as intro; read joins intro and notes back into one note pad.
         condPut(root, INTRO_KEY, notePad);

         // Compute values of block and empty which don't overlap with anything in the
         // puzzle.
         Set<String> seen = new HashSet<String>();
         // Collects every rebus letter string and every cell char as text, so the chosen markers
         // can be told apart from any cell value.
         for (RebusInfo info : rebuses.getRebuses()) {
            seen.add(info.letters);
         }
         for (char ch : chars) {
            seen.add(Character.toString(ch));
         }
         // Both markers share one counter, so block can never equal empty. For example, if the
         // cells contain both '0' and '#', empty becomes "-1" and block becomes "-2".
         int next = -1;
         String empty = "0";
         while (seen.contains(empty)) {
            empty = Integer.toString(next--);
         }
         condPut(root, EMPTY_KEY, empty);
         String block = "#";
         while (seen.contains(block)) {
            block = Integer.toString(next--);
         }
         condPut(root, BLOCK_KEY, block);
         root.put(DIMENSIONS_KEY, new JSONObject().put(WIDTH_KEY, width).put(HEIGHT_KEY, height));

         // Translate rebus input characters.
         IntObjectHash<String> rebusMap = new IntObjectHash<String>();
         for (int i = 0, count = rebuses.getRebusCount(); i < count; i++) {
            RebusInfo info = rebuses.getRebus(i);
            rebusMap.put(info.inputChar, info.letters);
         }

         // Write puzzle
         JSONArray rows = new JSONArray();
         for (int y = 0, index = 0; y < height; y++) {
            JSONArray row = new JSONArray();
            for (int x = 0; x < width; x++, index++) {
               char ch = chars[index];
               String cellValue = null;
               // '\u007f' marks a block cell.
               if (ch == WordGrid.BLACK_SQUARE) {
                  cellValue = block;
               } else {
                  // The puzzle grid holds no letters: a non-block cell shows its clue number if a
                  // word starts there, and otherwise the empty marker.
                  String number = cellNumbers.get(index);
                  if (number != null) {
                     cellValue = number;
                  } else {
                     cellValue = empty;
                  }
               }
               // A circled cell is written as an object holding its value under "cell" plus a
               // circle shapebg style, which is the form read turns back into a circle bit.
               if (circles.get(index)) {
                  row.put(new JSONObject()
                        .put("cell", simplify(cellValue))
                        .put("style", new JSONObject().put("shapebg", "circle")));
               } else {
                  row.put(simplify(cellValue));
               }
            }
            rows.put(row);
         }
         root.put(PUZZLE_KEY, rows);

         // Write solution
         rows = new JSONArray();
         for (int y = 0, index = 0; y < height; y++) {
            JSONArray row = new JSONArray();
            for (int x = 0; x < width; x++, index++) {
               char ch = chars[index];
               String value = null;
               // '\u007f' marks a block cell, '\0' an unfilled one.
               if (ch == WordGrid.BLACK_SQUARE) {
                  value = block;
               } else if (ch == '\0') {
                  value = empty;
               } else if (rebusMap.hasKey(ch)) {
                  // A rebus cell writes its full letter string in upper case, for example an input
                  // char mapped to "heart" gives "HEART".
                  value = rebusMap.get(ch).toUpperCase();
               } else {
                  value = Character.toString(Character.toUpperCase(ch));
               }
               // Simplify can turn a digit cell into a JSON number; read accepts both numbers and
               // strings as solution values.
               row.put(simplify(value));
            }
            rows.put(row);
         }
         root.put(SOLUTION_KEY, rows);

         // Write Clues
         JSONObject clues = new JSONObject();
         addClues(clues, ACROSS_DIR, acrossClues);
         addClues(clues, DOWN_DIR, downClues);
         root.put(CLUES_KEY, clues);

         // Output
         out.write(root.toString(2));
         out.close();

      } catch (JSONException e) {
         // Shouldn't happen.
         throw new RuntimeException(e);
      }
   }

   /// Create grid from ipuz file

   static IPuzGrid read(Reader reader) {
      try {
         Set<String> reports = new HashSet<String>();
         // Reuses a BufferedReader and wraps any other reader.
         BufferedReader buffered = reader instanceof BufferedReader ? (BufferedReader)reader : new BufferedReader(reader);
         JSONTokener tokener = new JSONTokener(buffered);
         JSONObject root = new JSONObject(tokener);

         // A missing version falls back to "unknown", which fails the prefix check, so the version
         // field is effectively required.
         String version = eatString(root, VERSION_KEY, "unknown");
         if (!version.startsWith(ANY_VERSION_PREFIX)) {
            throw new IllegalArgumentException("IPuz version '" + version + "' unrecognized.");
         }

         // For example, origin "X" and version v2 give "X (<version>)"; a missing origin gives
         // "unknown (...)".
         String origin = eatString(root, ORIGIN_KEY, "unknown") + " (" + version + ")";

         // Kind may be a string or a one-element array. The "unknown" default is a string that
         // then fails the base comparison below, so kind is effectively required.
         Object kindObj = eatObject(root, KIND_KEY, "unknown");
         String kindStr;
         if (kindObj instanceof String) {
            kindStr = (String)kindObj;
         } else if (kindObj instanceof JSONArray && ((JSONArray)kindObj).length() == 1) {
            kindStr = ((JSONArray)kindObj).getString(0);
         } else {
            throw new IllegalArgumentException("Cannot read non-American puzzle kind: " + kindObj);
         }
         // Only the part before '#' is compared, so any fragment, such as the "#1" that write
         // adds, is accepted.
         String[] kindParts = kindStr.split("#");
         if (!kindParts[0].equals(DEFAULT_KIND)) {
            throw new IllegalArgumentException("Cannot read non-American puzzle kind: " + kindParts[0]);
         }

         String author = eatString(root, AUTHOR_KEY, "");
         String title = eatString(root, TITLE_KEY, "");
         String copyright = eatString(root, COPYRIGHT_KEY, "");
         // Intro and notes are each null when absent and are passed to StringUtil.join2 with a
         // blank line as separator.
         String notePad = StringUtil.join2("\n\n",
            eatString(root, INTRO_KEY, null),
            eatString(root, NOTES_KEY, null));

         // These defaults match the first markers write tries, "0" and "#".
         String emptyStr = eatString(root, EMPTY_KEY, "0");
         String blockStr = eatString(root, BLOCK_KEY, "#");

         JSONObject dimensions = eatRequired(root, DIMENSIONS_KEY, JSONObject.class);
         // Missing sizes default to 0; any other keys left in dimensions are reported.
         int width = eatInt(dimensions, WIDTH_KEY, 0);
         int height = eatInt(dimensions, HEIGHT_KEY, 0);
         reportUnhandled(reports, dimensions);

         BitSet circles = new BitSet();
         Map<Integer,String> cellNumbers = new HashMap<Integer,String>();
         Object cellValue;
         JSONArray rows = eatRequired(root, PUZZLE_KEY, JSONArray.class);
         // The puzzle array must have exactly height rows, and each row exactly width cells,
         // before cells are indexed, so chars cannot overflow.
         if (height != rows.length()) {
            throw new IllegalArgumentException("Grid height doesn't match declaration");
         }

         char[] chars = new char[width*height];
         for (int y = 0, index = 0; y < height; y++) {
            JSONArray row = rows.getJSONArray(y);
            if (width != row.length()) {
               throw new IllegalArgumentException("Grid width doesn't match declaration");
            }
            for (int x = 0; x < width; x++, index++) {
               // Asking for Object.class lets a JSON null come back as Java null, which the check
               // below treats as a block.
               cellValue = getArrayObject(row, x, Object.class);
               // An effectively final copy of index, needed by the lambda below.
               final int trueIndex = index;
               if (cellValue instanceof JSONObject) {
                  JSONObject inner = (JSONObject)cellValue;
                  // Style
                  eatOptional(inner, STYLE_KEY, JSONObject.class,
                       (shapeObj) -> {
                          eatOptional(shapeObj, "shapebg", String.class,
                                  (shape) -> {
                                     if (shape.equals("circle")) {
                                       circles.set(trueIndex);
                                    } else {
                                        reports.add("Unsupported shape '" + shape + "'");
                                    }
                                  });
                       });

                  // Value
                  cellValue = eatObject(inner, CELL_KEY, null);
                  if (cellValue == JSONObject.NULL) {
                     cellValue = null;
                  }
                  // Reports any keys left in the cell object other than style and cell.
                  reportUnhandled(reports, inner);
               }
               if (cellValue == null || cellValue instanceof JSONArray) {
                  reports.add("Omitted cell interpreted as block.");
                  cellValue = blockStr;
               }
               // Values are compared as text, so a numeric marker matches a string marker: a block
               // of "-2" matches the integer -2.
               if (blockStr.equals(cellValue.toString())) {
                  chars[index] = WordGrid.BLACK_SQUARE;
               } else {
                  // Cell is non-block, as there are no block styles in the IPuz format.
                  chars[index] = '\0';
                  // Any value other than the two markers becomes a cell number, for example 5 is
                  // stored as "5".
                  if (!emptyStr.equals(cellValue.toString())) {
                     cellNumbers.put(index, cellValue.toString());
                  }
               }
            }  // For each cell in row
         }

         // Solution
         Map<String, RebusInfo> rebusInputMap = new HashMap<String, RebusInfo>();
         rows = eatRequired(root, SOLUTION_KEY, JSONArray.class);
         if (rows.length() != height) {
            throw new IllegalArgumentException("Solution height doesn't match puzzle height");
         }
         for (int y = 0, index = 0; y < height; y++) {
            JSONArray row = rows.getJSONArray(y);
            if (row.length() != width) {
               throw new IllegalArgumentException("Solution width doesn't match puzzle width.");
            }
            for (int x = 0; x < width; x++, index++) {
               cellValue = getArrayObject(row, x, Object.class);
               // Null, an array, or the block marker counts as a block, matching how the puzzle
               // grid treated the same values.
               if (blockStr.equals(String.valueOf(cellValue)) || cellValue == null || cellValue instanceof JSONArray) {
                  // Cell is block
                  if (chars[index] != WordGrid.BLACK_SQUARE) {
                     throw new IllegalArgumentException("Solution structure doesn't match puzzle structure.");
                  }
               } else {
                  // Cell is non-block, as there are no block styles in the IPuz format.
                  if (chars[index] != '\0') {
                     throw new IllegalArgumentException("Solution structure doesn't match puzzle structure.");
                  }
                  // Values other than strings and numbers, and the empty marker, leave the cell
                  // unfilled ('\0'). Single letters are stored lowercase.
                  if ((cellValue instanceof String || cellValue instanceof Number) && !emptyStr.equals(cellValue.toString())) {
                     String letters = cellValue.toString().toLowerCase();
                     if (letters.length() > 1) {
                        // Cell is a rebus.
                        RebusInfo rebus = rebusInputMap.get(letters);
                        if (rebus == null) {
                           // New rebus
                           int rebusCount = rebusInputMap.size();
                           if (rebusCount < RebusConstants.REBUS_INPUTS.length) {
                              char inputChar = RebusConstants.REBUS_INPUTS[rebusCount];
                              rebus = new RebusInfo(letters, inputChar, letters.charAt(0));
                              rebusInputMap.put(letters, rebus);
                           } else {
                              throw new IllegalArgumentException("Too many rebuses.");
                           }
                        }
                        chars[index] = rebus.inputChar;
                     } else if (letters.length() == 1) {
                        chars[index] = letters.charAt(0);
                     }
                  }
               }
            }
         }

         // The rebus state is built from every distinct rebus found in the solution.
         RebusState rebuses = new RebusState(rebusInputMap.values());

         JSONObject clues = eatRequired(root, CLUES_KEY, JSONObject.class);
         // Both Across and Down arrays are required; any other direction left in clues is reported
         // as unrecognized.
         Map<String,String> acrossClues = readClues(eatRequired(clues, ACROSS_DIR, JSONArray.class), reports);
         Map<String,String> downClues = readClues(eatRequired(clues, DOWN_DIR, JSONArray.class), reports);
         reportUnhandled(reports, clues);

         // Report any top-level fields that were not consumed above.
         reportUnhandled(reports, root);

         return new IPuzGrid(title, author, copyright, notePad, width, height, chars, circles, cellNumbers, acrossClues, downClues, rebuses, origin, reports);

      } catch (JSONException e) {
         throw new IllegalArgumentException("Invalid file format.");
      }
   }

   /**
    * JSONObject.getNames returns null for an object with no keys, which is why an empty object
    * returns early.
    */
   private static void reportUnhandled(Set<String> reports, JSONObject obj) {
      if (obj.length() == 0) {
         return;
      }
      for (String field : JSONObject.getNames(obj)) {
         reports.add("Unrecognized field '" + field + "'");
      }
   }

   /**
    * Labels are turned into text, so a numeric label 12 becomes "12", matching the keys the
    * GridState constructor uses. An entry that is not an array with a string at position 1 raises
    * JSONException.
    */
   private static Map<String,String> readClues(JSONArray cluesJSON, Set<String> reports) throws JSONException {
      Map<String,String> clues = new HashMap<String, String>();
      for (int i = 0, len = cluesJSON.length(); i < len; i++) {
         JSONArray elem = cluesJSON.getJSONArray(i);
         // Decoding "&lt;" and "&gt;" before "&amp;" keeps an escaped "&amp;lt;" as the literal text "&lt;"
         // instead of turning it into "<". Each entry must be an array of label then text. A
         // repeated label overwrites the earlier clue.
         final String clue = elem.getString(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
         clues.put(elem.get(0).toString(), clue);
      }
      return clues;
   }

   /**
    * Skips null and empty values, so missing metadata is left out of the file rather than written
    * as "".
    */
   protected void condPut(JSONObject out, String field, String value) throws JSONException {
      if (value != null && value.length() > 0) {
         out.put(field, value);
      }
   }

   /**
    * Writes clues in LabelSorter order and skips null or empty clues. A numeric label is written
    * as a number, and the array is written even when it is empty, because read requires both
    * directions.
    */
   private void addClues(JSONObject clues, String label, Map<String,String> input) throws JSONException {
      List<String> keys = input.keySet().stream()
            .map(s -> new LabelSorter(s))
            .sorted()
            .map(l -> l.label)
            .collect(Collectors.toList());
      JSONArray arr = new JSONArray();
      for (String key : keys) {
         String clue = input.get(key);
         if (clue != null && clue.length() > 0) {
            JSONArray tmp = new JSONArray();
            tmp.put(simplify(key));
            tmp.put(quoteHTML(clue));
            arr.put(tmp);
         }
      }
      clues.put(label, arr);
   }

   public String quoteHTML(String in) {
      // "&" must be replaced first, or the "&" introduced by "&lt;" would be escaped again. For
      // example, "a<b&c" becomes "a&lt;b&amp;c".
      return in.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }

   /// Helper class to sort labels by integer value (ascending) then string value (ascending).

   static class LabelSorter implements Comparable<LabelSorter> {
      String label;
      int intValue;

      public LabelSorter(String label) {
         this.intValue = Integer.MAX_VALUE;
         this.label = label;
         try {
            this.intValue = Integer.parseInt(label);
         } catch (NumberFormatException e) {}
      }

      @Override
      public int compareTo(LabelSorter other) {
         // Equal integer values, such as two non-numeric labels, fall back to string order, so "A"
         // comes before "B".
         return intValue < other.intValue ? -1
                : (intValue > other.intValue ? 1
                : label.compareTo(other.label));
      }
   }
}
