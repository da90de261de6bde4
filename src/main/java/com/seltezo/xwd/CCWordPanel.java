/*
 * Builds a tab that lists the grid's completed words with their word-list score and a cross score,
 * and marks runs of letters that one completed word shares with another. doUpdate drives
 * everything: it rebuilds the per-word shared-string lists in sharedStrings, recomputes the two
 * averages shown in the General labels, and replaces the table rows in MyModel. The table renderer
 * and updateHighlights both read sharedStrings, so doUpdate must run before either uses it. Grid
 * state changes, word-list edits, option changes and the tab being shown all call doUpdate. Row
 * selection and the display's selected word are kept in step in both directions.
 */
package com.seltezo.xwd;

import com.seltezo.util.GridHelper;
import com.seltezo.util.PersistentComboBox;
import com.seltezo.util.PersistentSpinner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;

@SuppressWarnings("serial")
public class CCWordPanel extends JPanel implements CrosswordCreator.CCTab {
    /**
     * Header text for each model column, indexed by the column number that MyModel.getColumnName
     * receives.
     */
    final String[] columns = new String[] {"Word","Score","XScore","Length"};
    private final CrosswordCreator cc;
    private final JLabel wordScoreLabel = new JLabel("");
    private final JLabel crossScoreLabel = new JLabel("");
    private Table15 table;
    private final MyModel model = new MyModel(new TableData[0]);
    private final boolean showRepeatedLetters = true;
    private boolean onlyShowRepeatedLetters = true;
    /**
     * One list per word number, rebuilt on every doUpdate; an empty list means that word shares no
     * run of at least minRepeat letters with another completed word.
     */
    private ArrayList<List<SharedStringInfo>> sharedStrings;
    /**
     * Shortest shared run that counts, taken from the spinner.
     */
    private int minRepeat = 3;
    
    
    /**
     * One table row: the stored word, its rounded cross score and the grid word number used to map
     * a row back to the display.
     */
    private class TableData {
        public TableData(String word2, float crossScore2, int wordNum) {
            word = word2; 
            crossScore = crossScore2;
            this.wordNum = wordNum;
        }
        public String word;
        public float crossScore;
        public int wordNum;
    }
    
    /**
     * One match between a run in the first word and a run in secondWord; secondStart and len are
     * positions in the second word's own characters.
     */
    private static class SharedStringInfo {
        int secondWord;
        int secondStart;
        int len;
        /**
         * rebusFirst and rebusLen give the same run in the first word after each rebus character
         * is widened to its full letters, so they line up with the letters-only spelling used for
         * highlighting.
         */
        private final int rebusLen;
        private final int rebusFirst;

        public SharedStringInfo(int secondWord, int len, int secondStart, int rebusLen, int rebusFirst) {
            this.len = len;
            this.secondStart = secondStart;
            this.secondWord = secondWord;
            this.rebusLen = rebusLen;
            this.rebusFirst = rebusFirst;
        }
    }
    
    /**
     * Compares the complete word wordNum against every other complete word, trying every start
     * pair (i, j) and recording each run of at least minLen equal characters. A run longer than
     * minLen is also recorded again from later start pairs, so one four-letter overlap with minLen
     * 3 yields entries at (i, j) and (i+1, j+1). Incomplete words and words shorter than minLen
     * give an empty result.
     */
    List<SharedStringInfo> findSharedWords(int wordNum, GridState state, int minLen) {
        List<SharedStringInfo> rtn = new ArrayList<SharedStringInfo>();
        String word1 = state.getCompleteWord(wordNum);
        if(word1 == null) return rtn;
        if(word1.length() < minLen) return rtn;
        final int wordCount = state.getWordCount();
        for(int wordNum2=0; wordNum2<wordCount; wordNum2++) {
            if(wordNum2 == wordNum) continue;
            String word2 = state.getCompleteWord(wordNum2);
            if(word2 == null) continue;
            if(word2.length() < minLen) continue;
            // Starting later than length minus minLen in either word could not leave room for a
            // run of minLen, so those starts are skipped.
            for(int i=0; i<=word1.length() - minLen; i++) {
                int totalMaxLen = word1.length() - i;
                for(int j=0; j<=word2.length() - minLen; j++) {
                    int this_len = 0;
                    // The run is capped by whichever word ends first, so charAt never reads past
                    // either string.
                    int maxLen=Math.min(word2.length()-j,totalMaxLen);
                    while(this_len < maxLen &&
                            word1.charAt(i+this_len) == word2.charAt(j+this_len))
                        this_len++;
                    if(this_len >= minLen) {
                        int rebusLen = this_len;
                        int rebusFirst = i;
                        // Rebus squares stand for several letters, so widen the range accordingly
                        for(RebusInfo info : cc.getRebusPanel().getRebuses().getRebuses()) {
                            for(int lastIn = word1.lastIndexOf(info.inputChar, i-1);
                                    lastIn != -1;
                                    lastIn = word1.lastIndexOf(info.inputChar, lastIn-1))
                                rebusFirst += info.letters.length()-1;
                            for(int lastIn = word1.lastIndexOf(info.inputChar, i+this_len-1);
                                    lastIn >= i;
                                    lastIn = word1.lastIndexOf(info.inputChar, lastIn-1))
                                rebusLen += info.letters.length()-1;
                        }

                        // The second word is stored with its unwidened start and length, because
                        // updateHighlights maps those to grid squares one character per square.
                        rtn.add(new SharedStringInfo(wordNum2, this_len, j, rebusLen, rebusFirst));
                    }
                }
                
            }
        }
        return rtn;
    }

    /**
     * Indexes the result by word number, so every word, complete or not, gets a list and
     * sharedStrings.get(wordNum) is always in range.
     */
    ArrayList<List<SharedStringInfo>> findSharedWords(GridState state, int minRepeat) {
        ArrayList<List<SharedStringInfo>> rtn = new ArrayList<List<SharedStringInfo>>(state.getWordCount());
        final int wordCount = state.getWordCount();
        for(int wordNum=0; wordNum<wordCount; wordNum++) {
            rtn.add(findSharedWords(wordNum, state, minRepeat));
        }
        
        return rtn;
    }

    
    
    /**
     * Works on the row under the pointer rather than the selected row, so right-clicking an
     * unselected row still acts on that row.
     */
    protected void doPopupMenu(MouseEvent e) {
        int rowIndex = table.rowAtPoint(e.getPoint());
        if(rowIndex < 0) return;
        // The table may be sorted, so the view row has to be converted before it indexes the model
        // data.
        rowIndex = table.convertRowIndexToModel(rowIndex);
        TableData word;
        synchronized(model) {
            word = model.getValueAt(rowIndex);
        }
        String s = word.word;
        cc.createWordPopup(this, s).show(e.getComponent(),
                e.getX(), e.getY());
    }


    /**
     * Does nothing while the tab is hidden; componentShown calls it again so the contents catch up
     * when the tab appears.
     */
    private void doUpdate() {
        final GridState state = cc.getDisplay().getState();
        if(state == null) return;
        if(!isShowing()) return;
        // Recomputed first because the counting loop below and the renderer both depend on the
        // current lists.
        sharedStrings = findSharedWords(state, minRepeat);
        final WordGrid grid = state.getGrid();
        final int wordCount = grid.getWordCount();
        int[] lengths = new int[Math.max(grid.getWidth(), grid.getHeight())+1];
        int wordScore=0;
        int foundWords = 0;
        int repeatedWords = 0;
        float[] scores = new float[wordCount];
        // First pass: stores each complete word's score for the cross-score passes and counts how
        // many rows the table will need.
        for(int wordNum=0; wordNum<wordCount; wordNum++) {
            lengths[grid.getWord(wordNum).getLetterCount()]++;
            if(!state.isComplete(wordNum)) continue;
            foundWords ++;
            String word = state.getString(wordNum);
            final float score = cc.getWordList().getWordScore(word);
            scores[wordNum]=score;
            wordScore += score;
            // This filter must match the one in the row-building loop below, or result would be
            // left with null entries or overflow.
            if(!onlyShowRepeatedLetters || !sharedStrings.get(wordNum).isEmpty())
                repeatedWords++;
        }
        // wordScore is an int, so each score is truncated as it is added; the integer division
        // then keeps two decimals, e.g. 250*100/3 = 8333 shown as 83.33.
        wordScoreLabel.setText(foundWords == 0 ? "N/A" : Float.toString(wordScore*100/foundWords/100f));
        final char[] chars = state.getChars();
        int found=0;
        float crossScore=0;
        // For each filled square, multiplies the scores of all words crossing it and takes the
        // square root; two crossing words scoring 50 and 32 give sqrt(1600) = 40. Squares with any
        // incomplete crossing word are left out of the average.
        for(int linNum=0; linNum<chars.length; linNum++) {
            final char chr = chars[linNum];
            if(chr==WordGrid.BLACK_SQUARE || chr==0) continue;
            float this_score = 1;
            final int crossCount = grid.getCrossWordCount(linNum);
            boolean found_this=true;
            for(int i=0; i<crossCount; i++) {
                final int wordNum = grid.getCrossWord(linNum, i);
                if(state.isComplete(wordNum)) {
                    this_score *= scores[wordNum];
                } else {
                    found_this=false;
                    break;
                }
            }
            if(found_this) {
                found++;
                crossScore += Math.sqrt(this_score);
            }
        }
        crossScoreLabel.setText(found == 0 ? "N/A" : String.format("%4.2f", crossScore/found));
        // Sized by repeatedWords so the second pass fills every slot exactly once.
        TableData[] result = new TableData[repeatedWords];
        int destWordIndex = 0;
        for(int wordNum=0; wordNum<wordCount; wordNum++) {
            if(!state.isComplete(wordNum)) continue;
            if(onlyShowRepeatedLetters && sharedStrings.get(wordNum).isEmpty())
                continue;
            WordGrid.Word word = grid.getWord(wordNum);
            float wordScoreSum = scores[wordNum];
            int termCount = 1;
            final int linCount = word.getLetterCount();
            // A word's XScore averages its own score with the square terms of each of its fully
            // crossed squares; score 50 with terms 40, 45 and 50 gives 185/4 = 46.25.
            for(int wordIndex=0; wordIndex<linCount; wordIndex++) {
                int linNum = word.getLetterIndex(wordIndex);
                final char chr = chars[linNum];
                if(chr==WordGrid.BLACK_SQUARE || chr==0) continue;
                float this_score = 1;
                final int crossCount = grid.getCrossWordCount(linNum);
                boolean found_this=true;
                for(int i=0; i<crossCount; i++) {
                    final int crossWordNum = grid.getCrossWord(linNum, i);
                    if(state.isComplete(crossWordNum)) {
                        this_score *= scores[crossWordNum];
                    } else {
                        found_this=false;
                        break;
                    }
                }
                if(found_this) {
                    wordScoreSum += Math.sqrt(this_score);
                    termCount++;
                }

            }
            // Rounds to two decimals by scaling by 100, rounding to the nearest integer and
            // scaling back.
            wordScoreSum = (float)Math.rint(wordScoreSum/termCount*100)/100f;
            result[destWordIndex++] = new TableData(state.getString(wordNum), wordScoreSum, wordNum);
            
        }
        model.setData(result);
        // setData replaced the rows, so the row for the display's selected word is reselected; the
        // check avoids reselecting a row that is already selected.
        int selectedWord = cc.getDisplay().getSelectedWord();
        final int count = model.getRowCount();
        for(int i=0; i<count; i++) {
            if(model.getRowObject(i).wordNum == selectedWord) {
                int rowIndex = table.getSelectedRow();
                if(rowIndex == -1 || table.convertRowIndexToModel(rowIndex) != i)
                    table.changeSelection(table.convertRowIndexToView(i), 1, false, false);
            }
        }
        updateHighlights();
    }

    /**
     * Reads the persisted combo and spinner values into the fields after attaching their
     * listeners, so the first doUpdate uses the saved options.
     */
    public CCWordPanel(final CrosswordCreator cc) {
        this.cc = cc;
        setPreferredSize(new Dimension(10, 10));
        createTable(cc);
        JPanel generalPanel = new JPanel();
        generalPanel.setBorder(BorderFactory.createTitledBorder("General"));
        GridHelper generalGroup = new GridHelper(generalPanel);
        generalGroup.space().stretch().advance();
        generalGroup.add(new JLabel("Avg. Word Score: ", SwingConstants.RIGHT)).add(wordScoreLabel).advance();
        generalGroup.add(new JLabel("Avg. Cross Score: ", SwingConstants.RIGHT)).add(crossScoreLabel).advance();
        String[] options = new String[] { "Highlight shared strings", "Show shared strings" };
        final PersistentComboBox combo = new PersistentComboBox(options,
                    "/beekeeper labs/crossfire", "show shared option");
        final PersistentSpinner spin = new PersistentSpinner(3, 2, 99,
                "/beekeeper labs/crossfire", "show shared len");
        combo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Index 1 is "Show shared strings", which limits the table to words that share a
                // run; index 0 lists every complete word and only highlights.
                onlyShowRepeatedLetters = combo.getSelectedIndex() == 1;
                doUpdate();
            }
        });
        spin.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                minRepeat = (Integer) spin.getValue();
                doUpdate();
            }
        });
        onlyShowRepeatedLetters = combo.getSelectedIndex() == 1;
        minRepeat = (Integer) spin.getValue();
        
        JPanel wordPanel = new JPanel();
        wordPanel.setBorder(BorderFactory.createTitledBorder("Words"));
        GridHelper group = new GridHelper(wordPanel);
        group.stretch().space().space().space().advance();
        group.size(4, 1).add(new JScrollPane(table)).advance(0,1.0);
        group.advance(4);
        group.add(combo).add(new JLabel(" at least ")).add(spin).add(new JLabel(" letters long")).advance();

        GridHelper lay = new GridHelper(this).motion(3);
        lay.add(generalPanel).space(10).weight(1.0,1.0).add(wordPanel);
        
        // Recomputes whenever the crossword state changes.
        cc.addStateAction(new Runnable() {
            @Override
            public void run() {
                doUpdate();
            }
        });
        
        cc.getWordMonitor().addListener(new WordList.WordListListener() {
            @Override
            public void spellingChanged(String goodSpelling, String badSpelling, boolean change) {
                doUpdate();
            }
            @Override
            public void scoreChanged(String spelling, float oldScore, float newScore) {
                doUpdate();
            }
            @Override
            public void wordListChanged() {
                doUpdate();
            }
        });

        // Follows selection changes made in the display by selecting the matching table row, using
        // the same check as the end of doUpdate.
        cc.getDisplay().addSelectionListener(new Runnable() {
            @Override
            public void run() {
                int selectedWord = cc.getDisplay().getSelectedWord();
                final int count = model.getRowCount();
                for(int i=0; i<count; i++) {
                    if(model.getRowObject(i).wordNum == selectedWord) {
                        int rowIndex = table.getSelectedRow();
                        if(rowIndex == -1 || table.convertRowIndexToModel(rowIndex) != i)
                            table.changeSelection(table.convertRowIndexToView(i), 1, false, false);
                    }
                }
            }
        });
        // On show, hides the letter panel and refreshes; on hide, removes the overlay this tab
        // adds under the key "count3".
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                cc.getLetterPanel().setVisible(false);
                doUpdate();
            }
            @Override
            public void componentHidden(ComponentEvent e) {
                cc.getDisplay().removeDisplay("count3");
            }
        });
    }


    private void createTable(final CrosswordCreator cc) {
        table = new Table15(model);
        DefaultTableColumnModel colModel = (DefaultTableColumnModel) table.getColumnModel();
        FontRenderContext frc = new FontRenderContext(new AffineTransform(), false, false);
        final Font stdFont = UIManager.getDefaults().getFont("Table.font");
        final Font boldFont = stdFont.deriveFont(Font.BOLD);
        for(int i=0; i<colModel.getColumnCount(); i++) {
            // The word column is sized to fit a twenty-letter sample string and the other columns
            // to their header text, each with 12 pixels of padding.
            int width = (int) stdFont.getStringBounds(i > 0 ? model.getColumnName(i) : "ABCDEFGHIJKLMNOPQRST", frc).getWidth() + 12;
            colModel.getColumn(i).setPreferredWidth(width);
        }
        
        table.setAutoCreateRowSorter(true);
        table.setUpdateSelectionOnSort(true);
        table.setSorting(new int[] { 2, 1, 1, 1, 0, 1 });
        // Waits for the final selection event and ignores changes while hidden, then redraws the
        // shared-square overlay for the new row.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if(e.getValueIsAdjusting()) return;
                if(!isShowing())
                    return;
                updateHighlights();                
            }
        });
        // Checks for the popup trigger on both press and release because platforms differ in which
        // event reports it.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if(e.isPopupTrigger())
                    doPopupMenu(e);
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                if(e.isPopupTrigger())
                    doPopupMenu(e);
            }
        });

        // Separate renderer instances for selected and unselected cells, so a component returned
        // for one state is not reconfigured for the other.
        final DefaultTableCellRenderer selRenderer = new DefaultTableCellRenderer();
        final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        TableCellRenderer tcr = new TableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus, int row,
                    int column) {
                DefaultTableCellRenderer used;
                int columnIndex = CCWordPanel.this.table.convertColumnIndexToModel(column);
                int rowIndex = CCWordPanel.this.table.convertRowIndexToModel(row);
                int wordNum = model.getValueAt(rowIndex).wordNum;
                boolean isTheme=false;
                // Only the word column changes: words with shared runs get HTML-highlighted text,
                // and theme words are rendered in bold.
                if(columnIndex == 0) {
                    isTheme = cc.getDisplay().getState().isTheme(wordNum);
                    if(!sharedStrings.get(wordNum).isEmpty())
                        value = model.getHighlightedWord(rowIndex, isTheme);
                }
                if(isSelected) 
                    used = selRenderer;
                else 
                    used = renderer;
                Component comp = used.getTableCellRendererComponent(table, value,
                        isSelected, hasFocus, row, column);
                if(columnIndex == 0) 
                    comp.setFont(isTheme ? boldFont : stdFont);
                return comp;
            }
        };
        table.setDefaultRenderer(Object.class, tcr);
    }

    /**
     * Returns the original spellings of all selected rows in view order, or an empty array when
     * nothing is selected.
     */
    @Override
    public String[] getSelectedWords() {
        int[] selectedRows = table.getSelectedRows();
        if(selectedRows.length == 0) return new String[0];
        String[] selectedWords = new String[selectedRows.length];
        for(int i=0; i<selectedRows.length; i++)
            selectedWords[i] = model.getWord(table.convertRowIndexToModel(selectedRows[i]));
        return selectedWords;
    }
    
    /**
     * Selecting a row also selects that word in the display, then overlays every square of the
     * other words that share a run with it.
     */
    private void updateHighlights() {
        int rowIndex = table.getSelectedRow();
        // Removed before any early return so the previous row's overlay disappears even when
        // nothing is selected now.
        cc.getDisplay().removeDisplay("count3");
        if(rowIndex == -1) return;
        int wordNum = model.getRowObject(table.convertRowIndexToModel(rowIndex)).wordNum;
        // Only sets the display selection when it differs, so the display's selection listener
        // does not reselect a row needlessly.
        if(cc.getDisplay().getSelectedWord() != wordNum)
            cc.getDisplay().setSelectedWord(wordNum);
        List<SharedStringInfo> list = sharedStrings.get(wordNum);
        if(list.isEmpty()) {
            return;
        }
        // Keys are grid square indexes; a square shared by several matches is added once because
        // the map replaces duplicates.
        HashMap<Integer, Character> map = new HashMap<Integer, Character>();
        for(SharedStringInfo info : list) {
            WordGrid.Word word = cc.getDisplay().getState().getWord(info.secondWord);
            int end = info.secondStart + info.len;
            for(int i = info.secondStart; i<end; i++) {
                int index = word.getLetterIndex(i);
                map.put(index, ' ');
            }
        }
        // Replaces the overlay under the same "count3" key that updateHighlights and
        // componentHidden remove.
        cc.getDisplay().addCharDisplay("count3",
                map,
                1, 
                new Color(0, true),
                new Color(0x77aaffaa,true),
                null);
        
        
    }

    /**
     * Holds the current rows; setData swaps the whole array and fires a full change, and rows are
     * only read after that.
     */
    private final class MyModel extends AbstractTableModel {
        private TableData[] data;
        
        protected MyModel(TableData[] data) {
            this.data = data;
        }


        @Override
        public int getColumnCount() {
            return 4;
        }
    
        @Override
        public String getColumnName(int column) {
            return columns[column];
        }
        
        @Override
        public int getRowCount() {
            return data.length;
        }
    
        public TableData getValueAt(int rowIndex) {
            return data[rowIndex];
        }
        
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            switch(columnIndex) {
                case 0: return getWord(rowIndex);
                case 1: return getScore(rowIndex);
                case 2: return getCrossScore(rowIndex);
                case 3: return getWordLength(rowIndex);
                default: throw new IllegalStateException();
            }
            
        }

        private float getCrossScore(int rowIndex) {
            return data[rowIndex].crossScore;
        }

        /**
         * The score is looked up from the word list on each read rather than stored, so it follows
         * the list's current value.
         */
        private float getScore(int rowIndex) {
            return cc.getWordList().getWordScore(data[rowIndex].word);
        }

        /**
         * Rows store the grid's word, but the table shows the word list's original spelling.
         */
        private String getWord(int rowIndex) {
            String word = data[rowIndex].word;
            return cc.getWordList().getOrigWord(word);
        }   
        
        private int getWordLength(int rowIndex) {
            return data[rowIndex].word.length();
        }

        /**
         * Builds HTML for the word column, colouring the letters covered by any shared run. The
         * highlight positions count letters of the letters-only spelling, so the loop walks that
         * spelling and the original spelling side by side, copying original characters with no
         * letter counterpart as they come. If the original is shorter than its letters-only form,
         * the letters-only form is returned with no markup.
         */
        private String getHighlightedWord(int rowIndex, boolean isTheme) {
            String word = data[rowIndex].word;
            WordList wordList = cc.getWordList();
            String origWord = wordList.getOrigWord(word);
            String delNonLet = wordList.deleteNonLetters(origWord);
            if(origWord.length() < delNonLet.length()) {
                return delNonLet;
            }
            
            int wordIndex = data[rowIndex].wordNum;
            List<SharedStringInfo> list = sharedStrings.get(wordIndex);
            if(list.isEmpty()) {
                if(isTheme)
                    return "<html><b>" + origWord + "</b></html>";
                return origWord;
            }
            // Each match sets its widened range; overlapping matches merge into one span of set
            // bits.
            BitSet highlightSet = new BitSet();
            for(SharedStringInfo info : list) {
                highlightSet.set(info.rebusFirst, info.rebusFirst+info.rebusLen);
            }
            StringBuilder sb = new StringBuilder("<html>");
            if(isTheme)
                sb.append("<B>");
            int wordIn = 0;
            boolean isHighlighted = false;
            for(int delLetIn=0; delLetIn < delNonLet.length(); delLetIn++) {
                char chr = delNonLet.charAt(delLetIn);
                char origChar = origWord.charAt(wordIn);
                // Assuming the word list maps letters to themselves and a space to no letter, "ICE
                // AGE" with positions 3 to 5 set produces "ICE " and then opens the span before
                // "AGE".
                while(wordList.translatedCharacter(origChar) != chr) {
                    sb.append(origChar);
                    wordIn++;
                    origChar = origWord.charAt(wordIn);
                }
                // A span opens at the first highlighted letter of each run and closes at the first
                // letter after it, so adjacent highlighted letters share one span.
                if(highlightSet.get(delLetIn)) {
                    if(!isHighlighted) {
                        isHighlighted = true;
                        sb.append("<span color='#ff8800'>");
                    }
                } else {
                    if(isHighlighted) {
                        isHighlighted = false;
                        sb.append("</span>");
                    }
                }
                sb.append(origChar);
                wordIn++;
            }
            if(isHighlighted)
                sb.append("</span>");
            // Appends any characters left after the last letter, such as trailing punctuation.
            sb.append(origWord.substring(wordIn));
            if(isTheme)
                sb.append("</B>");
            sb.append("</html>");
            return sb.toString();
        }
        
        /**
         * fireTableDataChanged makes the table and its sorter reread every row.
         */
        public void setData(TableData[] data) {
            this.data = data;
            this.fireTableDataChanged();
        }


        public TableData getRowObject(int i) {
            return data[i];
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
        
        @Override
        public Class<?> getColumnClass(int column) {
            switch(column) {
                case 0: return String.class;
                case 1: case 2: return Float.class;
                case 3: return Integer.class;
                default: throw new IllegalStateException();
            }
        }        
        
    }
}
