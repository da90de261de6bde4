/*
 * Lists and ranks candidate words for the grid word selected in the crossword display, runs
 * background fill searches to score them, and previews a chosen candidate's letters on the grid.
 * Grid, selection, filter and word-score changes call updateFillStatus, which posts an
 * UpdateTarget and interrupts FillUpdateThread. That thread clears the table, builds a sorted word
 * list and hands it to CandidateThread, which turns words into short-searched StateInfo entries in
 * a shared sorted set that the fill thread drains with longer searches. Both threads publish rows
 * through addTableEntry on the event thread and share results through the stateMap/savedStates
 * cache, guarded by the panel lock plus a lock on each StateInfo. Selecting a row draws preview
 * layers and may start a thread that computes forced letters; entering a row pushes undo and sets
 * the grid state.
 */
package com.seltezo.xwd;

import com.seltezo.util.GUIUtil;
import com.seltezo.util.GridHelper;
import com.seltezo.util.IntSet;
import com.seltezo.util.Introspected;
import com.seltezo.util.RecordTableModel;
import com.seltezo.util.Starlog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;

public final class CCFillPanel extends JPanel implements CrosswordCreator.CCTab {

    /**
     * Row colors indexed by Status.ordinal() in the table renderer, so the order here must follow
     * NEW, VISITED, GOOD, BAD.
     */
    private static final Color[] STATUS_COLORS =
            {
                    new Color(0xFFFFFF), // NEW
                    new Color(0xFFEEAA), // VISITED
                    new Color(0xBBFFBB), // GOOD
                    new Color(0xFFCCCC), // BAD
            };
    /**
     * Every use of these loggers is checked against null first, so any of them may be absent and
     * logging then does nothing.
     */
    public static final Starlog VERBOSE = Starlog.get(4);
    public static final Starlog DEBUG = Starlog.get(5);
    /**
     * To produce clean candidate fills, limit this to low value, like 100
     */
    private final int solutionBeamWidth = 100;    // to create fill (finite and small)
    private static final boolean DIAGNOSE = false;
    GridDisplay auxDisplay = null;
    /**
     * Values of showLettersMode: NEVER skips the forced-letters thread, ALWAYS lets
     * showForcedWords show up to nine candidate letters per square, and SOMETIMES does so only
     * when no sample fill is being drawn.
     */
    public static final int NEVER_SHOW_LETTERS = 0;
    public static final int SOMETIMES_SHOW_LETTERS = 1;
    public static final int ALWAYS_SHOW_LETTERS = 2;
    private final JLabel fpCantFill;
    protected GridState fpPendingState;
    protected int fpPendingWord;
    WordList fpWordList;
    private Table15 fpTable;
    private RecordTableModel<TableData> fpModel;
    private final JLabel fpWorking;
    private final CrosswordCreator cc;
    /**
     * Holds one of the *_SHOW_LETTERS constants; before any setter runs it is 0, which is
     * NEVER_SHOW_LETTERS.
     */
    int showLettersMode; // TODO read initial default from config
    boolean showSampleFill;
    boolean showEliminated;
    /**
     * Both worker threads are daemons and are started at the end of the constructor, after every
     * field they read has been set.
     */
    private final FillUpdateThread updateThread = new FillUpdateThread();
    private final CandidateThread candidateThread = new CandidateThread();
    /**
     * Both update fields are read and written only while holding the updateThread monitor; a
     * non-null pendingUpdate is what sends the fill thread into doUpdateOp.
     */
    private UpdateTarget currentUpdate; // last completed update
    private UpdateTarget pendingUpdate; // next update
    /**
     * Queue of word-score threshold crossings, guarded by the updateThread monitor; the fill
     * thread serves these before any pendingUpdate.
     */
    private final LinkedList<WordTarget> currentWords = new LinkedList<WordTarget>();
    /**
     * Row state whose preview is on the grid; showForcedWords compares against it at each step and
     * abandons its work once another row is previewed, and the setters null it to force a redraw.
     */
    private GridState currentDisplayedState;
    /**
     * Set on the event thread while addTableEntry adds or refreshes a row, so selection events
     * caused by re-sorting don't restart the preview.
     */
    private boolean ignoreSelectionChanges = false;
    /**
     * Also the lock that updateGridDisplayForced and the posted display update in showForcedWords
     * both hold, so a stale forced-letters result can't overwrite a newer preview.
     */
    private final ListSelectionListener selectionListener = new ListSelectionListener() {
        @Override
        public void valueChanged(final ListSelectionEvent listSelectionEvent) {
            updateGridDisplay(listSelectionEvent);
        }
    };
    private final Action selectAction = new AbstractAction("Enter selected word") {
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            doSelectWord();
        }
    };
    private final int INIT_QUICK_COUNT = 0;
    /** Don't keep more than this many states in memory */
    public static final int MAX_SAVED_STATES = 100000;
    protected static final boolean SELECT_FIRST = false;
    public static final Starlog WARNINGS = Starlog.get(1);
    /**
     * Caps the rows filled by the extra phases of doUpdateOp, the entries CandidateThread
     * produces, its batch size, and the size of a level in showForcedWords.
     */
    private final int maxCandidateCount = 100;
    /**
     * Shared counter bumped under the StateInfo.class lock; the resulting id breaks ties in
     * StateInfo.compareTo, so older entries sort first.
     */
    private int nextStateID = 0;
    /**
     * Cache of search results per state: the map gives lookup, the list keeps insertion order so
     * getStateInfo evicts the oldest entry once more than MAX_SAVED_STATES are held. Both are
     * guarded by the panel lock.
     */
    Map<GridState, StateInfo> stateMap = new HashMap<GridState, StateInfo>();
    LinkedList<StateInfo> savedStates = new LinkedList<StateInfo>();
    private final JTextField filterField;

    /**
     * Builds a new options object on each call, so every FindSolutionNode can change its beam,
     * neighborhood or other options without affecting other nodes.
     */
    private static GridSearchNode.SharedOptions makeSolutionOpts(final CrosswordCreator cc, final int beam) {
        final GridSearchNode.SharedOptions opts =
                new GridSearchNode.SharedOptions(beam, cc.getWordList());
        opts.aggressiveBacktracking = false;
        opts.setBadWordsHeuristic(false);
        opts.longestSubstring = cc.getLongestSubstring();
        opts.minCandidateScore = cc.getMinAutofillScore();
        return opts;
    }

    public int getShowLettersMode() {
        return showLettersMode;
    }

    public boolean getShowSampleFill() {
        return showSampleFill;
    }

    public boolean getShowEliminated() {
        return showEliminated;
    }

    /**
     * Nulling currentDisplayedState defeats the early return in updateGridDisplayForced, so the
     * preview is rebuilt even when the same row stays selected.
     */
    public void setShowLettersMode(final int mode) {
        this.showLettersMode = mode;
        currentDisplayedState = null;
        updateGridDisplay(null);
    }

    public void setShowSampleFill(final boolean show) {
        this.showSampleFill = show;
        currentDisplayedState = null;
        updateGridDisplay(null);
    }

    /**
     * A change restarts the fill update because eliminated candidates are either kept as
     * struck-through rows or removed while the table is built; an unchanged value leaves the
     * running update alone.
     */
    public void setShowEliminated(final boolean show) {
        final boolean oldShow = this.showEliminated;
        this.showEliminated = show;
        if (show != oldShow)
            resetFillThread();
    }

    /**
     * Returns the cached entry for a state only if it was made for the same area (both null or
     * equal); otherwise a fresh entry replaces it in the map and is appended to the eviction list.
     * Once 100001 entries have been added, the oldest is dropped from both the list and the map.
     */
    private synchronized StateInfo getStateInfo(final GridState state, final BitSet area) {
        StateInfo info = stateMap.get(state);
        if (info == null || (area == null && info.area != null) || (area != null && !area.equals(info.area))) {
            info = new StateInfo(state, area);
            stateMap.put(state, info);
            savedStates.addLast(info);
            while (savedStates.size() > MAX_SAVED_STATES) {
                final StateInfo rem = savedStates.removeFirst();
                stateMap.remove(rem.state);
            }
        }
        return info;
    }

    /**
     * Runs a depth-plus search when the width exceeds one, otherwise a depth-first search.
     */
    private GridSearchNode doSearch(final GridSearchNode node, final int maxRepeats, final int width) {
        // Either search returns the goal node it reached or null when it found none; maxRepeats is
        // passed through unchanged as the search budget.
        final GridSearchNode goal;
        if (width > 1) {
            final DepthPlusSearch search = new DepthPlusSearch(node, width);
            goal = (GridSearchNode)search.search(maxRepeats);
        } else {
            final DepthFirstSearch search = new DepthFirstSearch(node);
            goal = (GridSearchNode)search.search(maxRepeats);
        }
        return goal;
    }

    /**
     * Linear scan of the model comparing states with equals, under the model lock; returns the
     * model index, or -1 when no row holds the state.
     */
    int findModelIndex(final GridState state) {
        synchronized (fpModel) {
            final int size = fpModel.getRowCount();
            for (int i = 0; i < size; i++) {
                final TableData data = fpModel.getValueAt(i);
                if (data.getState().equals(state)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Publishes one candidate row. Fields are copied under the info lock, a found fill is handed
     * up to the parent, then (with 1_1 strategies) spread to sibling states, and finally the row
     * is added or refreshed on the event thread. Runs on both worker threads and blocks until the
     * event thread has finished.
     */
    private void addTableEntry(final int wordIndex, final StateInfo info, final StateInfo parent) {
        final GridState state;
        final float completeScore;
        final GridState completeState;
        final int completeBranch;
        synchronized (info) {
            if (info.depthState == null && VERBOSE != null)
                VERBOSE.log("null depthstate");
            state = info.state;
            completeScore = info.completeScore;
            completeState = info.completeState;
            completeBranch = info.completeBranch;
        }

        final GridState parentGrid;
        synchronized (parent) {
            // A fill found for the child is also a fill for the parent, since the child is the
            // parent plus one word; giving the parent its first fill also hides the unfillable
            // banner.
            if (parent.completeScore == -1 && info.completeScore != -1) {
                parent.completeScore = completeScore;
                parent.completeState = completeState;
                parent.completeBranch = completeBranch;
                parent.isBad = false;
                setCantFill(false);
            }
            parentGrid = parent.state;
        }

        // For each incomplete word of the parent, the state "parent plus that word taken from the
        // fill" is cached with the same fill, so when that word later comes up as a candidate it
        // already has a complete score. Entries that already have a score keep it.
        if (GridStrategies.USE_1_1_STRATEGIES && completeState != null) {
            int max = parentGrid.getWordCount();
            for (int i = 0; i < max; i++) {
                if (!parentGrid.isComplete(i)) {
                    final GridState newState = new GridState(parentGrid);
                    final String chosen;
                    chosen = completeState.getCompleteWord(i);
                    if (chosen != null) {
                        newState.setString(i, chosen);
                        final StateInfo newInfo = getStateInfo(newState, parent.area);
                        synchronized (newInfo) {
                            if (newInfo.completeScore == -1f) {
                                newInfo.completeScore = completeScore;
                                newInfo.completeState = completeState;
                                newInfo.completeBranch = completeBranch;
                            }
                        }
                    }
                }
            }
        }
        final String word = state.getString(wordIndex);
        try {
            // invokeAndWait so the row exists before the worker continues; failure or interruption
            // of the wait is ignored, in which case the row may not be added.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    ignoreSelectionChanges = true;
                    final int modelIndex;
                    synchronized (fpModel) {
                        modelIndex = findModelIndex(state);
                        if (modelIndex == -1)
                            fpModel.addRow(new TableData(word, info, parent));
                        else
                            fpModel.fireTableRowsUpdated(modelIndex, modelIndex);
                        final int size = fpModel.getRowCount();
                    }
                    ignoreSelectionChanges = false;

                    // An existing row was refreshed; if it is the selected one, nulling
                    // currentDisplayedState forces its preview to be rebuilt with the new data.
                    if (modelIndex != -1) {
                        final int viewIndex = fpTable.getSelectedRow();
                        if (viewIndex != -1 && fpTable.convertRowIndexToModel(viewIndex) == modelIndex) {
                            currentDisplayedState = null; // in case state changed
                            updateGridDisplayForced();
                        }
                    }
                    fpTable.repaint();
                }
            });
        } catch (InvocationTargetException e) {
            // ignored
        } catch (InterruptedException e) {
            // ignored
        }
    }

    /**
     * Called from worker threads, so the label change is posted to the event thread.
     */
    private void setCantFill(final boolean cantFill) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                fpCantFill.setVisible(cantFill);
            }
        });
    }

    public CCFillPanel(final CrosswordCreator cc) {
        this.cc = cc;
        setPreferredSize(new Dimension(10, 10));
        fpWorking = new JLabel("Ready", SwingConstants.CENTER);
        fpWorking.setFont(UIManager.getDefaults().getFont("Table.font").deriveFont(Font.BOLD));
        // Asks a fresh search node which word it would fill next, selects that word in the display
        // and moves focus to the table.
        final JButton solveButton = new JButton(new AbstractAction("Best location") {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final GridSearchNode node =
                        new FindSolutionNode(cc.getDisplay().getState());
                final int bestWord = node.chooseWordToFill();
                cc.getDisplay().setSelectedWord(bestWord);
                fpTable.requestFocusInWindow();
            }
        });
        final JPanel labels = new JPanel();
        new GridHelper(labels).add(new JLabel("Status: ")).add(fpWorking).stretch();
        final JPanel filter = new JPanel();
        final GridHelper fh = new GridHelper(filter);
        filterField = new JTextField("", 3);
        // Pressing Enter in the filter field nulls currentUpdate so the request is not dropped as
        // a repeat of the last one, and doUpdateOp then reads the new filter text.
        filterField.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                currentUpdate = null;
                updateFillStatus(cc.getDisplay().getState(),
                        cc.getDisplay().getSelectedWord(),
                        cc.getDisplay().getAreaSelection(),
                        false);
            }
        });
        fh.space().stretch().space().space().advance();
        fh.add(new JLabel("Filter: ")).add(filterField).space(5);
        fh.add(solveButton);
        fpCantFill = new JLabel("*** Unfillable Grid ***", SwingConstants.LEFT);
        fpCantFill.setFont(UIManager.getDefaults().getFont("Table.font").deriveFont(Font.BOLD));
        fpCantFill.setForeground(Color.red);
        setCantFill(false);
        createTable();
        final GridHelper helper = new GridHelper(this);
        helper.stretch().advance();
        helper.add(labels).advance().advance(5);
        helper.add(fpCantFill).advance();
        helper.add(new JScrollPane(fpTable)).advance(0, 1.0).advance(5);
        helper.add(filter).advance();

        // Showing the tab starts an update for the current grid; hiding it posts a stop request,
        // because updateFillStatus ignores calls while the panel is hidden.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(final ComponentEvent e) {
                updateFillStatus(cc.getDisplay().getState(),
                        cc.getDisplay().getSelectedWord(),
                        cc.getDisplay().getAreaSelection(),
                        false);

                cc.getLetterPanel().setVisible(true);
            }

            @Override
            public void componentHidden(final ComponentEvent e) {
                stopUpdate();
            }
        });
        // Registered both as a grid state action and as a selection listener, so either change
        // requests an update; repeats of the last request are dropped by updateFillStatus.
        final Runnable stateAction = new Runnable() {
            public void run() {
                updateFillStatus(cc.getDisplay().getState(),
                        cc.getDisplay().getSelectedWord(),
                        cc.getDisplay().getAreaSelection(),
                        false);
            }
        };
        cc.addStateAction(stateAction);

        cc.getWordMonitor().addListener(new WordList.WordListListener() {
            // Refreshes only the first row whose stored word equals orgWord, and only while the
            // panel is visible.
            public void spellingChanged(final String orgWord, final String origWord, final boolean isRare) {
                if (!isShowing())
                    return;
                synchronized (fpModel) {
                    if (fpModel.getRowCount() > 0) {
                        for (int i = 0; i < fpModel.getRowCount(); i++) {
                            final TableData data = fpModel.getValueAt(i);
                            if (data.word.equals(orgWord)) {
                                // todo check *all* tabledata, value could be different
                                fpModel.fireTableRowsUpdated(i, i);
                                break;
                            }
                        }
                    }
                }
            }

            public void scoreChanged(final String word, final float oldScore, final float newScore) {
                // A score crossing getMinAutofillScore queues a WordTarget: falling below it
                // queues a removal, rising to or above it queues an addition. With a minimum of
                // 50, a change from 60 to 40 queues (word, false); a change from 40 to 45 only
                // repaints the rows.
                if (oldScore >= cc.getMinAutofillScore() && newScore < cc.getMinAutofillScore()) {
                    synchronized (updateThread) {
                        currentWords.add(new WordTarget(word, false));
                        resetFillThread();
                    }
                } else if (oldScore < cc.getMinAutofillScore() && newScore >= cc.getMinAutofillScore()) {
                    synchronized (updateThread) {
                        currentWords.add(new WordTarget(word, true));
                        resetFillThread();
                    }
                } else {
                    if (!isShowing())
                        return;
                    synchronized (fpModel) {
                        if (fpModel.getRowCount() == 0) {
                            return;
                        }
                        fpModel.fireTableRowsUpdated(0, fpModel.getRowCount() - 1);
                    }
                }
                if (newScore < oldScore) {
                    // word gone down in value, could give results better than currently found exhaustive result
                    synchronized (CCFillPanel.this) {
                        // Cached fills marked exhaustive that contain the word lose that mark, so
                        // the exhaustive phase of doUpdateOp searches them again.
                        for (final StateInfo info : savedStates) {
                            synchronized (info) {
                                if (info.isExhaustive && info.completeState != null && hasWord(info.completeState, word)) {
                                    info.isExhaustive = false;
                                }
                            }
                        }
                    }
                }
                if (!isShowing())
                    return;
                // resetFillThread nulls currentUpdate first, so the unchanged grid is searched
                // again with the new scores.
                synchronized (updateThread) {
                    resetFillThread();
                }
            }

            // A new word list invalidates every cached result, so the whole cache is dropped
            // before restarting.
            public void wordListChanged() {
                fpWordList = cc.getWordList();
                synchronized (CCFillPanel.this) {
                    savedStates.clear();
                    stateMap.clear();
                }
                if (!isShowing())
                    return;
                resetFillThread();
            }
        });
        cc.getDisplay().addSelectionListener(stateAction);

        // Enter inside the table enters the selected word, the same as a double click.
        fpTable.registerKeyboardAction(selectAction,
                KeyStroke.getKeyStroke("ENTER"),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        updateThread.start();
        candidateThread.start();
    }

    /**
     * True when any complete word of the state equals the given word.
     */
    protected boolean hasWord(final GridState state, final String word) {
        final int max = state.getWordCount();
        for (int i = 0; i < max; i++) {
            if (word.equals(state.getCompleteWord(i)))
                return true;
        }
        return false;
    }

    /**
     * True when both states use the same grid object and every word complete in parent has the
     * same text in child; words incomplete in parent are not checked. A parent with only word 0
     * set to CAT is an ancestor of any child whose word 0 is CAT.
     */
    public boolean isAncestor(final GridState parent, final GridState child) {
        if (parent.getGrid() != child.getGrid()) {
            return false;
        }
        final int max = parent.getWordCount();
        for (int word = 0; word < max; word++) {
            final String ancestorWord = parent.getCompleteWord(word);
            if (ancestorWord != null && !ancestorWord.equals(child.getCompleteWord(word))) {
                return false;
            }
        }
        return true;
    }

    private void createTable() {
        fpModel = RecordTableModel.create(TableData.class, new String[]{
                "Word", "Word Score", "Grid Score", "Final Score",
        });
        // Rows are read-only; entering a word goes through doSelectWord.
        fpTable = new Table15(fpModel) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // One renderer for all column types: unselected rows get the status color as background,
        // selected rows use it as text color; the word column is struck through for bad states and
        // bold when a complete fill exists, and the final-score column is bold when that fill came
        // from an exhaustive search.
        final DefaultTableCellRenderer gridscorer = new DefaultTableCellRenderer() {
            Font stdFont;
            Font boldFont;

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                final Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Plain and bold fonts are derived once, from the first component rendered.
                if (stdFont == null) {
                    stdFont = result.getFont().deriveFont(Font.PLAIN);
                    boldFont = result.getFont().deriveFont(Font.BOLD);
                }
                final int modelColumn = table.convertColumnIndexToModel(column);
                final TableData data = fpModel.getValueAt(fpTable.convertRowIndexToModel(row));
                final Color c = STATUS_COLORS[data.wordInfo.status.ordinal()];
                if (isSelected) {
                    result.setForeground(c);
                } else {
                    result.setBackground(c);
                    setForeground(Color.black);
                }
                if (modelColumn == 0) {
                    if (data.isBad()) {
                        result.setFont(result.getFont().deriveFont(Collections.singletonMap(
                                TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON)));
                    } else if (data.isComplete()) {
                        result.setFont(boldFont);
                    } else {
                        result.setFont(stdFont);
                    }
                } else if (modelColumn == 3) {
                    if (data.isExhaustive()) {
                        result.setFont(boldFont);
                    } else {
                        result.setFont(stdFont);
                    }
                }
                return result;
            }
        };
        fpTable.setDefaultRenderer(Object.class, gridscorer);
        fpTable.setDefaultRenderer(Number.class, gridscorer);
        fpTable.setDefaultRenderer(Float.class, gridscorer);
        final DefaultTableColumnModel columnModel = (DefaultTableColumnModel)fpTable.getColumnModel();
        final FontRenderContext context = new FontRenderContext(new AffineTransform(), false, false);
        final Font tableFont = UIManager.getDefaults().getFont("Table.font");
        // Column 0 gets the width of twenty letters and every other column the width of its
        // header, plus 10 pixels each, measured with the table font.
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            final String sizeString = i > 0 ? fpModel.getColumnName(i) : "ABCDEFGHIJKLMNOPQRST";
            final Rectangle2D bounds =
                    tableFont.getStringBounds(sizeString, context);
            columnModel.getColumn(i).
                    setPreferredWidth(10 + (int)bounds.getWidth());
        }
        fpTable.setAutoCreateRowSorter(true);
        fpTable.setSortOnUpdate(true);
        fpTable.setUpdateSelectionOnSort(true);
        // sort descending by final, grid and word score
        fpTable.setSorting(new int[]{
                3, -1,
                2, -1,
                1, -1
        });
        // Double click enters the selected row; the popup trigger is checked on both press and
        // release because platforms differ in which event carries it.
        fpTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent mouseEvent) {
                mouseEvent.consume();
                if (mouseEvent.getClickCount() == 2) {
                    doSelectWord();
                }
            }

            public void mousePressed(final MouseEvent e) {
                if (e.isPopupTrigger()) {
                    doPopupMenu(e);
                }
            }

            public void mouseReleased(final MouseEvent e) {
                if (e.isPopupTrigger()) {
                    doPopupMenu(e);
                }
            }
        });
        final ListSelectionModel lsm = fpTable.getSelectionModel();
        lsm.addListSelectionListener(selectionListener);
    }

    /**
     * Builds the word popup for the row under the mouse; insert actions are offered only when no
     * other operation is active, and the insert-fill action only for rows with a complete fill.
     */
    protected void doPopupMenu(final MouseEvent e) {
        final JTable table = fpTable;
        final int viewRow = table.rowAtPoint(e.getPoint());
        if (viewRow < 0) {
            return;
        }
        final int row = table.convertRowIndexToModel(viewRow);
        final TableData data;
        synchronized (fpModel) {
            data = fpModel.getValueAt(row);
        }
        final String word = data.word;
        final JPopupMenu popup = cc.createWordPopup(this, word);

        if (!cc.getActiveOperation()) {
           popup.add(new AbstractAction("Insert word in grid") {
                    {
                        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("ENTER"));
                    }

                    public void actionPerformed(final ActionEvent e) {
                        doSelectWord(data);
                    }
                });
            if (data.isComplete()) {
                popup.add(new AbstractAction("Insert complete fill") {
                    public void actionPerformed(final ActionEvent e) {
                        // Inserting the fill pushes an undo point, replaces the grid with the
                        // row's complete fill and clears the filter.
                        cc.pushUndo();
                        cc.setState(data.wordInfo.completeState, null);
                        filterField.setText("");
                    }
                });
            }
        }
        final JMenu markMenu = new JMenu("Mark as");
        // Loops over ordinals GOOD through BAD, so the mark menu offers only those two statuses;
        // the loop relies on GOOD preceding BAD in the enum.
        for (int i = Status.GOOD.ordinal(); i <= Status.BAD.ordinal(); i++) {
            final Status status = Status.values()[i];
            markMenu.add(new JMenuItem(new AbstractAction(status.toString().
                    toLowerCase()) {
                public void actionPerformed(final ActionEvent e) {
                    data.wordInfo.status = status;
                    fpTable.repaint();
                }
            }));
        }
        popup.add(markMenu);
        popup.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Posts the request and interrupts the fill thread; calls made before it wakes overwrite
     * pendingUpdate, so only the latest request runs. Calls while the panel is hidden are dropped.
     */
    private void updateFillStatus(final GridState state, final int selectedWord, final BitSet selArea,
                                  boolean wasAdded) {
        synchronized (updateThread) {
            if (!isShowing()) {
                return;
            }
            // If no request is pending and this one matches the last update taken (same state
            // object, word and area), the table is left as is. resetFillThread clears
            // currentUpdate to force a rerun.
            if (pendingUpdate == null && currentUpdate != null && state == currentUpdate.state && selectedWord == currentUpdate.selectedWord &&
                    (selArea == null ? currentUpdate.area == null : selArea.equals(currentUpdate.area))) {
                return;
            }
            pendingUpdate = new UpdateTarget(state, selectedWord, selArea);
            if (VERBOSE != null) {
                VERBOSE.log("Sending interrupt");
            }
            updateThread.setInterrupting();
        }
    }

    /**
     * Posts a request with no selected word, which makes doUpdateOp clear the table and stop;
     * unlike updateFillStatus it runs while the panel is hidden.
     */
    private void stopUpdate() {
        synchronized (updateThread) {
            pendingUpdate = new UpdateTarget(cc.getDisplay().getState(), -1, null);
            if (VERBOSE != null) {
                VERBOSE.log("Sending interrupt");
            }
            updateThread.setInterrupting();
        }
    }

    /**
     * Does nothing while another operation is active or when no row is selected.
     */
    private void doSelectWord() {
        if (cc.getActiveOperation()) {
            return;
        }
        final int viewRow = fpTable.getSelectedRow();
        if (viewRow < 0) {
            return;
        }
        final int row = fpTable.convertRowIndexToModel(viewRow);
        final TableData data;
        synchronized (fpModel) {
            data = fpModel.getValueAt(row);
        }
        doSelectWord(data);
    }

    /**
     * Enters the row's word into the grid. NEW rows become VISITED; the fill history node is
     * reused only if its word list, minimum score, next word choice and neighborhood still match,
     * otherwise a new root is made for the current grid. After setting the state, selection moves
     * to the next word the new node would fill, and only inside the neighborhood when one exists.
     */
    private void doSelectWord(final TableData data) {
        if (!EventQueue.isDispatchThread()) {
            throw new IllegalStateException();
        }
        if (data.wordInfo.status == Status.NEW) {
            data.wordInfo.status = Status.VISITED;
        }
        GridState state = data.getState();

        // With auto-enter enabled, a new state is built from the row state and its characters
        // before it is entered.
        if (CCConfig.getAutoEnterComplete()) {
            state = new GridState(state, state.getChars());
        }
        final int wordToFill = cc.getDisplay().getSelectedWord();
        if (wordToFill == -1)
            return;
        cc.pushUndo();
        GridSearchNode fillHistory = cc.getFillHistory();
        final GridState startState = cc.getDisplay().getState();
        final BitSet selArea = cc.getDisplay().getAreaSelection();
        final BitSet neighborhood;
        // With more than one square selected, the neighborhood holds every word crossing a
        // non-black selected square; for two selected squares each crossed by one across and one
        // down word, that is up to four word indices.
        if (selArea != null && selArea.cardinality() > 1) {
            neighborhood = new BitSet();
            final WordGrid grid = startState.getGrid();
            for (int i = selArea.nextSetBit(0); i != -1; i = selArea.nextSetBit(i+1)) {
                if (startState.getChars()[i] == WordGrid.BLACK_SQUARE) {
                    continue;
                }
                final int max = grid.getCrossWordCount(i);
                for (int j = 0; j < max; j++) {
                    final int word = grid.getCrossWord(i, j);
                    neighborhood.set(word);
                }
            }
        } else {
            neighborhood = null;
        }
        if (fillHistory == null || fillHistory.options.wordList != cc.getWordList()
                || fillHistory.options.minCandidateScore != cc.getMinAutofillScore()
                || fillHistory.chooseWordToFill() != wordToFill
                || (neighborhood == null && fillHistory.options.neighborhood != null) 
                || (neighborhood != null && !neighborhood.equals(fillHistory.options.neighborhood))) {
            fillHistory = new FindSolutionNode(startState);
            fillHistory.options.neighborhood = neighborhood;
            fillHistory.options.softAdjacencyDepth = Integer.MAX_VALUE;
        }
        final GridSearchNode newNode;
        newNode = fillHistory.makeSuccessor(state);
        // The successor carries the candidate word at the selected index; cc.setState receives
        // both the state and this node as the new fill history.
        newNode.setString(wordToFill, state.getString(wordToFill));
        {
            cc.setState(state, newNode);
        }
        final int nextWord = newNode.chooseWordToFill();
        if (nextWord != -1 && (neighborhood == null || neighborhood.get(nextWord))) {
            cc.getDisplay().setSelectedWord(nextWord, true);
        }
        filterField.setText("");
    }

    /**
     * For each selected row, the text that row's state has at the grid's selected word; an empty
     * array when no row is selected.
     */
    @Override
    public String[] getSelectedWords() {
        final int[] rows = fpTable.getSelectedRows();
        if (rows.length == 0) {
            return new String[0];
        }
        final String[] list = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            final int row = rows[i];
            final int rModel = fpTable.convertRowIndexToModel(row);
            final GridState state;
            synchronized (fpModel) {
                state = fpModel.getValueAt(rModel).getState();
            }
            list[i] = state.getString(cc.getDisplay().getSelectedWord());
        }
        return list;
    }

    /**
     * Index of the first complete word equal to the given word, or -1.
     */
    private int findCompleteWord(final String word, final GridState state) {
        int result = -1;
        final int max = state.getWordCount();
        for (int i = 0; i < max; i++) {
            if (word.equals(state.getCompleteWord(i))) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Runs on its own thread for one selected row. It builds a small search tree level by level,
     * each level filling the word chosen by the first node of the level above, then records for
     * each open square the letters the words at a level agree on, and adds crossing words reached
     * directly from the start node. Each check against currentDisplayedState aborts the work once
     * a different row is previewed.
     */
    private void showForcedWords(final int latestWord, final GridState currState,
                                 final char[] userChars, final boolean showSliceOfOne) {
        // With maxOptionWidth 9 a square can show up to nine alternative letters; with 1 a square
        // is shown only when all words at that level share its letter. For CAT and CAR, the first
        // two squares get one letter each and the last gets {T, R} only with width 9.
        final int maxOptionWidth = showSliceOfOne ? 9 : 1;
        final GridSearchNode start = new FindSolutionNode(currState);
        // The previewed row may already have changed while the node was built.
        if (currState != currentDisplayedState) {
            return;
        }
        start.latestWord = latestWord; // fake root node last word to this one
        start.options.beam = 200;
        start.options.beamMultiplier = 1;
        final List<List<GridSearchNode>> levels = new ArrayList<List<GridSearchNode>>();
        final List<Integer> levelWords = new ArrayList<Integer>();
        levels.add(new ArrayList<GridSearchNode>(Collections.singletonList(start)));
        levelWords.add(latestWord);
        int nodes = 0;
        int children = 0;
        final int CHILD_LIMIT = 200;
        final int NODE_LIMIT = 200;
        // Stops after 200 levels, 200 expanded nodes or 200 children in total, when no word is
        // left to fill, when a level comes out empty, or when a level reaches maxCandidateCount
        // nodes.
        LoopLevels: for (int i = 1; i < CHILD_LIMIT; i++) {
            if (currState != currentDisplayedState) {
                return;
            }
            final List<GridSearchNode> prevLevel = levels.get(i - 1);
            final int nextWord = prevLevel.get(0).chooseWordToFill();
            if (nextWord == -1)
                break;
            final List<GridSearchNode> newLevel = new ArrayList<GridSearchNode>();
            final Iterator<GridSearchNode> parentIter = prevLevel.iterator();
            while (parentIter.hasNext()) {
                final GridSearchNode parent = parentIter.next();
                if (++nodes > NODE_LIMIT)
                    break LoopLevels;
                final SearchNodeProxy[] newChildren =
                        parent.generateSuccessors(nextWord);
                for (final SearchNodeProxy newChild : newChildren) {
                    if (currState != currentDisplayedState) {
                        return;
                    }
                    final GridSearchNode node = (GridSearchNode)newChild.getNode();
                    newLevel.add(node);
                    if (++children > CHILD_LIMIT)
                        break LoopLevels;
                }
                parent.setLiveChildCount(newChildren.length);
                if (parent.getLiveChildCount() == 0) {
                    // dead end: drop it and every ancestor left without live children
                    parentIter.remove();
                    // The parent sits at level i-1, so its own parent is at level i-2; for i = 3
                    // the walk starts at level 1 and climbs while each ancestor has no live
                    // children left.
                    int level = i - 2;
                    if (parent.parent != null)
                        parent.parent.setLiveChildCount(parent.parent.getLiveChildCount() - 1);
                    for (GridSearchNode parent2 = (GridSearchNode)parent.parent;
                         level >= 0 && parent2.getLiveChildCount() <= 0;
                         parent2 = (GridSearchNode)parent2.parent, level--) {
                        levels.get(level).remove(parent2);
                        if (parent2.parent != null)
                            parent2.parent.setLiveChildCount(parent2.parent.getLiveChildCount() - 1);
                        else if (VERBOSE != null)
                            VERBOSE.log("selection dead-end node: depth = " + i);
                    }
                }
            }
            if (currState != currentDisplayedState) {
                return;
            }
            if (newLevel.size() == 0)
                break;
            levels.add(newLevel);
            if (newLevel.size() >= maxCandidateCount) {
                // candidate ceiling
                break;
            }
        }
        if (currState != currentDisplayedState) {
            return;
        }
        // wordSets.get(k) is the set of words placed at level k; level 0 holds only the word
        // already in the candidate row.
        final List<Set<String>> wordSets = new ArrayList<Set<String>>();
        final GridState wordStartState = currState;
        final String curWord = wordStartState.getString(latestWord);
        wordSets.add(Collections.singleton(curWord));
        for (int level = 1; level < levels.size(); level++) {
            if (currState != currentDisplayedState) {
                return;
            }
            final List<GridSearchNode> nodes2 = levels.get(level);
            final Set<String> words = new HashSet<String>();
            for (final GridSearchNode node : nodes2) {
                final String newWord = node.state.getString(node.latestWord);
                words.add(newWord);
            }
            wordSets.add(words);
        }
        if (currState != currentDisplayedState) {
            return;
        }
        // figure out common letters
        final HashMap<Integer, List<String>> wordMap = new HashMap<Integer, List<String>>();
        final HashMap<Integer, IntSet> charMap = new HashMap<Integer, IntSet>();
        final WordGrid.Word cw = wordStartState.getWord(latestWord);
        // The candidate word itself gets its letters on every square the user has not filled ('\0'
        // in userChars).
        wordMap.put(latestWord, new ArrayList<String>(Collections.singletonList(curWord)));
        {

            for (int i = 0; i < cw.getLetterCount(); i++) {
                if (currState != currentDisplayedState) {
                    return;
                }
                final int cindex = cw.getLetterIndex(i);
                if (userChars[cindex] == '\0') {
                    final IntSet set = new IntSet();
                    set.add(curWord.charAt(i));
                    charMap.put(cindex, set);
                }
            }
        }
        if (currState != currentDisplayedState) {
            return;
        }
        if (!(levels.isEmpty() || levels.get(0).isEmpty())) {
            final int levelMax = wordSets.size();
            for (int i = 1; i < levelMax; i++) {
                if (currState != currentDisplayedState) {
                    return;
                }
                final List<GridSearchNode> nodeSet = levels.get(i);
                final GridSearchNode firstNode = nodeSet.get(0);
                final Set<String> wordSet = wordSets.get(i);
                final int word = firstNode.latestWord;
                final WordGrid.Word cw2 = wordStartState.getWord(word);
                final List<String> wordArray = new ArrayList<String>(wordSet);
                Collections.sort(wordArray);
                wordMap.put(word, wordArray);
                // A level that placed one word fixes its letters and overwrites earlier entries; a
                // level with several words adds a square only if no letter is recorded there yet
                // and the alternatives fit maxOptionWidth.
                if (wordSet.size() == 1) {
                    final String curWord2 = wordSet.iterator().next();

                    for (int j = 0; j < cw2.getLetterCount(); j++) {
                        final int cindex2 = cw2.getLetterIndex(j);
                        if (userChars[cindex2] == '\0') {
                            final IntSet set = new IntSet();
                            set.add(curWord2.charAt(j));
                            charMap.put(cindex2, set);
                        }
                    }
                } else {


                    for (int j = 0; j < cw2.getLetterCount(); j++) {
                        final int cindex2 = cw2.getLetterIndex(j);

                        if (userChars[cindex2] == '\0' && charMap.get(cindex2) == null) {
                            final IntSet set = new IntSet();
                            for (final String wd : wordSet) {
                                set.add(wd.charAt(j));
                            }
                            if (set.size() <= maxOptionWidth) {
                                charMap.put(cindex2, set);
                            }
                        }
                    }
                }
            }
        }
        if (currState != currentDisplayedState) {
            return;
        }

        // go crosswise
        for (int i = 0; i < cw.getLetterCount(); i++) {
            if (currState != currentDisplayedState) {
                return;
            }
            final int cindex = cw.getLetterIndex(i);
            // find crossword not in tree
            final WordGrid grid = wordStartState.getGrid();
            final int max = grid.getCrossWordCount(cindex);
            // Takes the first crossing word other than latestWord; a square with no such word is
            // skipped.
            int otherWord = -1;
            for (int j = 0; j < max; j++) {
                final int word = grid.getCrossWord(cindex, j);
                if (word != latestWord) {
                    otherWord = word;
                    break;
                }
            }
            if (otherWord == -1)
                continue;

            // Only crossing words that are still open and were not reached by the tree are
            // expanded, one step directly from the start node.
            if (!wordStartState.isComplete(otherWord)) {
                if (!wordMap.containsKey(otherWord)) {
                    // find letters at this square in multiple words, add to maps
                    final SearchNodeProxy[] nodes2 = start.generateSuccessors(otherWord);
                    final Set<String> wordSet = new HashSet<String>();
                    for (final SearchNodeProxy newChild : nodes2) {
                        if (currState != currentDisplayedState) {
                            return;
                        }
                        final GridSearchNode.GSNProxy gproxy = (GridSearchNode.GSNProxy)newChild;
                        final String wd = gproxy.word;
                        wordSet.add(wd);
                    }
                    if (currState != currentDisplayedState) {
                        return;
                    }
                    final List<String> wordArray = new ArrayList<String>(wordSet);
                    Collections.sort(wordArray);
                    wordMap.put(otherWord, wordArray);
                    for (final SearchNodeProxy newChild : nodes2) {
                        if (currState != currentDisplayedState) {
                            return;
                        }
                        final WordGrid.Word cw2 = wordStartState.getWord(otherWord);
                        if (wordSet.size() == 1) {
                            final String curWord2 = wordSet.iterator().next();

                            for (int j = 0; j < cw2.getLetterCount(); j++) {
                                final int cindex2 = cw2.getLetterIndex(j);
                                if (userChars[cindex2] == '\0') {
                                    final IntSet set = new IntSet();
                                    set.add(curWord2.charAt(j));
                                    charMap.put(cindex2, set);
                                }
                            }
                        } else {

                            for (int j = 0; j < cw2.getLetterCount(); j++) {
                                final int cindex2 = cw2.getLetterIndex(j);
                                if (userChars[cindex2] == '\0' && charMap.get(cindex2) == null) {
                                    final IntSet set = new IntSet();
                                    for (final String wd : wordSet) {
                                        set.add(wd.charAt(j));
                                    }
                                    if (set.size() <= maxOptionWidth) {
                                        charMap.put(cindex2, set);
                                    }
                                }
                            }
                        }
                    }
                    if (currState != currentDisplayedState) {
                        return;
                    }
                }

            }
        }
        // The result is posted to the event thread and applied only if the same row is still
        // previewed, checked under the same lock updateGridDisplayForced takes.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                synchronized (selectionListener) {
                    if (currState != currentDisplayedState) {
                        return;
                    }
                    // Replaces the "candidate" layer drawn by updateGridDisplayForced, which held
                    // only the candidate word's own letters.
                    cc.getDisplay().addDisplay("candidate", charMap, 
                            4, Color.gray, new Color(0, true), wordMap);
                    cc.getDisplay().repaint();
                }
            }
        });
    }

    /**
     * Called from worker threads, so the status text is set on the event thread.
     */
    private void setWorkingText(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                fpWorking.setText(text);
            }
        });
    }

    /**
     * Skips events raised while addTableEntry updates rows and while the selection is still
     * adjusting; a null event, from the setters, always refreshes.
     */
    private void updateGridDisplay(final ListSelectionEvent listSelectionEvent) {
        if (ignoreSelectionChanges) {
            return;
        }
        if (listSelectionEvent != null && listSelectionEvent.getValueIsAdjusting()) {
            return;
        }
        updateGridDisplayForced();
    }

    /**
     * Redraws the preview for the selected row: no row or no selected grid word removes both
     * layers, the same row as before leaves them, otherwise the optional "solution" layer shows
     * the row's sample fill and the "candidate" layer its word, and a thread may refine the
     * candidate layer. clearTooltip records whether the tool-tip computing flag still needs
     * resetting in the finally block.
     */
    private void updateGridDisplayForced() {
        boolean clearTooltip = false;
        try {
            final int wordToFill = cc.getDisplay().getSelectedWord();
            final int viewRow = fpTable.getSelectedRow();
            if (viewRow == -1) {
                clearTooltip = true;
                cc.getDisplay().setComputingToolTipInfo(true);
                cc.getDisplay().removeDisplay("solution");
                cc.getDisplay().removeDisplay("candidate");
                cc.getDisplay().repaint();
                currentDisplayedState = null;
                return;
            }
            final int row = fpTable.convertRowIndexToModel(viewRow);
            final GridState currState;
            final GridState userState;
            synchronized (fpModel) {
                final TableData data = fpModel.getValueAt(row);
                currState = data.getState();
                userState = data.getCompleteState();
            }
            if (currState == currentDisplayedState) {
                return;
            }
            synchronized (selectionListener) {
                currentDisplayedState = currState;
                final GridState currState2 = currState;
                final GridState startState = cc.getDisplay().getState();
                final char[] userChars = startState.getChars();
                if (wordToFill == -1) {
                    clearTooltip = true;
                    cc.getDisplay().setComputingToolTipInfo(true);
                    cc.getDisplay().removeDisplay("solution");
                    cc.getDisplay().removeDisplay("candidate");
                    cc.getDisplay().repaint();
                    return;
                }
                // The computing flag is raised only when forced letters will be computed; in NEVER
                // mode it is not touched.
                clearTooltip = showLettersMode != NEVER_SHOW_LETTERS;
                if (clearTooltip) {
                    cc.getDisplay().setComputingToolTipInfo(true);
                }
                // The sample fill needs both the option and a complete fill for the row.
                final boolean success = (showSampleFill && userState != null);
                {
                    if (success) {
                        final HashMap<Integer, List<String>> wordMap = new HashMap<Integer, List<String>>();
                        final HashMap<Integer, IntSet> charMap = new HashMap<Integer, IntSet>();
                        final char[] chars = userState.getChars();
                        // Sample letters go only on squares empty in the grid, and words are
                        // listed only where the grid word is open but the fill completes it.
                        for (int i = 0; i < chars.length; i++) {
                            if (userChars[i] == '\0'
                                    && chars[i] != '\0') {
                                final IntSet set = new IntSet();
                                set.add(chars[i]);
                                charMap.put(i, set);
                            }
                        }
                        final int max = userState.getWordCount();
                        for (int i = 0; i < max; i++) {
                            if (!startState.isComplete(i) && userState.isComplete(i)) {
                                wordMap.put(i, Collections.singletonList(userState.getCompleteWord(i)));
                            }
                        }
                        cc.getDisplay().addDisplay("solution", charMap, 1,
                                new Color(128, 128, 128, 48),
                                new Color(0, true),
                                wordMap);
                    } else {
                        cc.getDisplay().removeDisplay("solution");
                    }
                }
                {
                    final HashMap<Integer, List<String>> wordMap = new HashMap<Integer, List<String>>();
                    final HashMap<Integer, IntSet> charMap = new HashMap<Integer, IntSet>();
                    final String curWord = currState.getString(wordToFill);
                    final WordGrid.Word cw = currState.getWord(wordToFill);
                    final List<String> prefixList =
                            new ArrayList<String>(Collections.singletonList(curWord));
                    wordMap.put(wordToFill, prefixList);
                    for (int i = 0; i < cw.getLetterCount(); i++) {
                        if (currState != currentDisplayedState) {
                            return;
                        }
                        final int cindex = cw.getLetterIndex(i);
                        if (userChars[cindex] == '\0') {
                            final IntSet set = new IntSet();
                            set.add(curWord.charAt(i));
                            charMap.put(cindex, set);
                        }
                    }

                    cc.getDisplay().addDisplay("candidate", charMap, 4, Color.gray, new Color(0, true), wordMap);
                    cc.getDisplay().repaint();

                    // The flag is lowered before the thread starts, so the finally block does not
                    // need to reset it.
                    if (showLettersMode != NEVER_SHOW_LETTERS) {
                        cc.getDisplay().setComputingToolTipInfo(false);
                        clearTooltip = false;
                        // Wide letter sets are used in ALWAYS mode, or in SOMETIMES mode when no
                        // sample fill is drawn.
                        final boolean showSliceOfOne = showLettersMode == ALWAYS_SHOW_LETTERS || !success;
                        new Thread("Show forced words") {
                            @Override
                            public void run() {
                                showForcedWords(wordToFill, currState2, userChars, showSliceOfOne);
                            }
                        }.start();
                    }
                }
            }
        } finally {
            if (clearTooltip) {
                cc.getDisplay().setComputingToolTipInfo(false);
            }
        }
    }

    /**
     * The order is used by STATUS_COLORS and by the mark menu loop in doPopupMenu.
     */
    public static enum Status {NEW, VISITED, GOOD, BAD}

    /**
     * Nulling currentUpdate makes updateFillStatus post a request even for the same state, word
     * and area.
     */
    private void resetFillThread() {
        currentUpdate = null;
        updateFillStatus(cc.getDisplay().getState(),
                cc.getDisplay().getSelectedWord(),
                cc.getDisplay().getAreaSelection(),
                false);
    }

    /**
     * Product of childBranchCount from the node up to the root. Both factors are checked against
     * Short.MAX_VALUE before each multiply, so each product fits in an int; once one exceeds it,
     * 32768 is returned. Counts 3, 4 and 2 give 24.
     */
    protected static int computeBranchCount(GridSearchNode node) {
        int log = 1;
        while (node != null) {
            if (log > Short.MAX_VALUE || node.childBranchCount > Short.MAX_VALUE) {
                // overflow risk
                return Short.MAX_VALUE+1;
            }
            log *= node.childBranchCount;
            node = (GridSearchNode)node.parent;
        }
        return log;
    }

    /**
     * Row record for the table: the candidate word, the StateInfo of the state it produces and the
     * StateInfo of the grid it was generated from. Getters read StateInfo fields under that info's
     * lock because worker threads write them.
     */
    public class TableData implements Introspected {
        String word;
        StateInfo wordInfo;
        StateInfo parentInfo;

        public TableData(final String word, final StateInfo wordInfo, final StateInfo parentInfo) {
            this.word = word;
            this.wordInfo = wordInfo;
            this.parentInfo = parentInfo;
        }

        public GridState getState() {
            synchronized (wordInfo) {
                return wordInfo.state;
            }
        }

        public GridState getCompleteState() {
            synchronized (wordInfo) {
                return wordInfo.completeState;
            }
        }

        public boolean isBad() {
            synchronized (wordInfo) {
                return wordInfo.isBad;
            }
        }

        public boolean isExhaustive() {
            synchronized (wordInfo) {
                return wordInfo.isExhaustive;
            }
        }

        public boolean isComplete() {
            synchronized (wordInfo) {
                return wordInfo.completeState != null;
            }
        }

        /**
         * Displays the word list's original spelling of the stored word.
         */
        public String getWord() {
            return cc.getWordList().getOrigWord(word);
        }

        public int getWordScore() {
            return (int) cc.getWordList().getWordScore(word);
        }

        /**
         * Returns 0 when the row has no depth state; for depth quality 1.5 against parent quality
         * 2.0 the result is 0.75.
         */
        public float getGridScore() {
            final GridState depthState;
            synchronized (wordInfo) {
                depthState = wordInfo.depthState;
            }
            final GridState parentState;
            synchronized (parentInfo) {
                parentState = parentInfo.state;
            }
            if (depthState != null && parentState != null) {
                // ratio to the parent, rounded to three decimals
                return (float) Math.rint(depthState.getQuality(cc.getWordList())
                        / parentState.getQuality(cc.getWordList()) * 1000f) / 1000f;
            }
            return 0f;
        }

        /**
         * Bad rows return -1 so they sort below all others in the descending sort; rows without a
         * fill, or whose parent has none, return 0. For fill quality 3.3 against parent fill
         * quality 3.0 the result is 1.1.
         */
        public float getFinalScore() {
            final GridState completeState;
            synchronized (wordInfo) {
                if (wordInfo.isBad) {
                    return -1f;
                }
                completeState = wordInfo.completeState;
            }
            final GridState parentComplete;
            synchronized (parentInfo) {
                parentComplete = parentInfo.completeState;
            }
            if (completeState != null && parentComplete != null) {
                return (float) Math.rint(completeState.getQuality(cc.getWordList())
                        / parentComplete.getQuality(cc.getWordList()) * 1000f) / 1000f;
            }
            return 0f;
        }
    }

    /**
     * Cached search results for one grid state within one area, shared by both worker threads and
     * the table and normally accessed under the object's own lock. Score fields use -1 to mean not
     * yet computed.
     */
    private class StateInfo implements Comparable<StateInfo> {

        /**
         * Branch count of the search path that found completeState, from computeBranchCount; -1
         * after the fill is invalidated.
         */
        public int completeBranch;
        public final GridState state;
        public Status status = Status.NEW;
        private final BitSet area;
        public boolean isBad = false;
        /**
         * Number of times the entry was requeued without a fill; passed to SafeSearchNode to
         * demote successors that came first before.
         */
        public int reorderCount;
        /**
         * Quality of depthState, the result of a short search limited to the candidate-quality
         * depth; -1 when not computed.
         */
        public float depthScore = -1;
        /**
         * Sets the repeat budget of doSafeSearch to 600 times 3 to this power, and lower values
         * sort first in compareTo.
         */
        public int searchLevel = 0;
        public GridState depthState;
        /**
         * Quality of completeState, a full fill reached from this state; -1 when none is known.
         */
        public float completeScore = -1;
        public GridState completeState;
        /**
         * Set when completeState came from the exhaustive search; cleared when a word in that fill
         * loses score or is removed.
         */
        public boolean isExhaustive;
        public int id;
        /**
         * Turned on after a search returns nothing or after five retries; an empty search with it
         * on marks the entry bad.
         */
        public boolean shouldTrackBlocking;

        public StateInfo(final GridState state, final BitSet area) {
            this.state = state;
            this.area = area;
            synchronized (StateInfo.class) {
                id = nextStateID++;
            }
        }

        /**
         * Orders candidates for the fill thread: good before bad, then lower searchLevel first,
         * then higher depthScore first, then lower id. The id tie-break keeps distinct entries
         * from comparing equal in the TreeSet. Levels 0 and 1 order by level alone, whatever the
         * depth scores.
         */
        @Override
        public int compareTo(final StateInfo o) {
            if (isBad != o.isBad) {
                return isBad ? 1 : -1;
            }
            if (!isBad) {
                // favor lower search levels
                final int value = searchLevel - o.searchLevel;
                if (value != 0)
                    return value;
                final float delta = depthScore - o.depthScore;
                // descending
                if (delta < 0) {
                    return 1;
                } else if (delta > 0) {
                    return -1;
                }
            }
            return id - o.id;
        }
    }

    /**
     * Single worker that serves queued word-score changes and update requests. Cancellation is
     * cooperative: setInterrupting raises a flag and interrupts the thread, and checkInterrupting
     * throws at the next checkpoint, which unwinds to the top of run.
     */
    private class FillUpdateThread extends Thread {
        /**
         * Shared list that depth-tracking searches on this thread write into; it is cleared before
         * each search and its last element read afterwards.
         */
        final List<DepthTrackerSearchNode> depthNodes = new ArrayList<DepthTrackerSearchNode>();
        /**
         * Guarded by this thread object's lock, which is also the updateThread monitor that run
         * holds when clearing it.
         */
        boolean isInterrupting = false;

        synchronized void setInterrupting() {
            isInterrupting = true;
            interrupt();
        }

        synchronized void checkInterrupting() throws InterruptedException {
            if (isInterrupting)
                throw new InterruptedException();
        }

        public FillUpdateThread() {
            super("Update fill info");
            setPriority(MIN_PRIORITY + 2);
            setDaemon(true);
        }

        public void run() {
            while (true) {
                try {
                    final List<String> nullwords = Collections.emptyList();
                    // An empty word list with no output makes a running generateCandidates stop at
                    // its next cancel check and gives the candidate thread nothing new to do.
                    candidateThread.setCandidateInfo(null, 0, nullwords,
                            null, null, new TreeSet<GridSearchNode.GSNProxy>());
                    setWorkingText("Ready");
                    WordTarget wordTarget = null;
                    UpdateTarget updateTarget = null;
                    synchronized (updateThread) {
                        while (currentWords.isEmpty() && pendingUpdate == null) {
                            try {
                                // No notify is sent; setInterrupting's interrupt wakes this wait
                                // with an exception, and the loop rechecks the queue and the
                                // pending request.
                                updateThread.wait();
                            } catch (InterruptedException e) {
                                // keep waiting
                            }
                        }
                        // Clears the interrupt status and flag so an interrupt meant for the
                        // previous job does not abort this one.
                        interrupted();
                        isInterrupting = false;
                        if (!currentWords.isEmpty()) {
                            wordTarget = currentWords.removeFirst();
                        } else {
                            updateTarget = currentUpdate = pendingUpdate;
                            pendingUpdate = null;
                        }
                    }
                    // Any InterruptedException returns to the loop top, which starts over with the
                    // newest request; other errors are shown in a dialog and the loop continues.
                    if (wordTarget != null) {
                        doUpdateWord(wordTarget);
                    } else {
                        doUpdateOp(updateTarget);
                    }
                } catch (InterruptedException ie) {
                    /* ok */
                } catch (Throwable throwable) {
                    GUIUtil.showStackTraceDialog(CCFillPanel.this, throwable);
                }
            }
        }

        /**
         * An added word clears isBad on every cached entry so eliminated states can be tried
         * again. A removed word drops any cached fill or depth state that uses it, unless the word
         * already sits complete in the current grid and that result extends the grid, so fills
         * that keep the user's entries stay cached.
         */
        private void doUpdateWord(final WordTarget wordTarget) {
            // Walks a copy, so the panel lock is not held while each entry's lock is taken.
            final List<StateInfo> infos;
            synchronized (CCFillPanel.this) {
                infos = new ArrayList<StateInfo>(savedStates);
            }
            if (wordTarget.wasAdded) {
                // todo remove?
                for (final StateInfo info : infos) {
                    synchronized (info) {
                        if (info.isBad) {
                            info.isBad = false;
                        }
                    }
                }
            } else {
                for (final StateInfo info : infos) {
                    final String word = wordTarget.word;
                    final GridState state = cc.getDisplay().getState();
                    final int index = findCompleteWord(word, state);
                    synchronized (info) {
                        {
                            final GridState complete = info.completeState;
                            if (complete != null) {
                                final int complIndex = findCompleteWord(word, complete);
                                if (complIndex != -1) {
                                    boolean reevaluate = true;
                                    if (index != -1) {
                                        if (isAncestor(state, complete)) {
                                            reevaluate = false;
                                        }
                                    }
                                    if (reevaluate) {
                                        info.isExhaustive = false;
                                        info.completeState = null;
                                        info.completeScore = -1;
                                        info.completeBranch = -1;
                                    }
                                }
                            }
                        }
                        {
                            final GridState depth = info.depthState;
                            if (depth != null) {
                                final int depthIndex = findCompleteWord(word, depth);
                                if (depthIndex != -1) {
                                    boolean reevaluate = true;
                                    if (index != -1) {
                                        if (isAncestor(state, depth)) {
                                            reevaluate = false;
                                        }
                                    }
                                    if (reevaluate) {
                                        info.depthState = null;
                                        info.depthScore = -1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Rebuilds the table for one request. It clears the table, and for an open selected word
         * reads the filter, builds the sorted candidate list, seeds a row from the parent's known
         * fill, lets CandidateThread feed a sorted set that this thread drains with doSafeSearch,
         * then checks leftover candidates, optional eliminated words, an exhaustive pass when few
         * words remain open, and finally selects the first row.
         */
        public void doUpdateOp(final UpdateTarget target)
                throws InterruptedException {
            final GridState startState = target.state;
            final int wordToFill = target.selectedWord;
            final BitSet selArea = target.area;
            final BitSet neighborhood;
            // Same neighborhood rule as doSelectWord: words crossing any non-black selected
            // square, only when more than one square is selected.
            if (selArea == null || selArea.cardinality() <= 1) {
                neighborhood = null;
            } else {
                neighborhood = new BitSet();
                final WordGrid grid = startState.getGrid();
                for (int i = selArea.nextSetBit(0); i != -1; i = selArea.nextSetBit(i+1)) {
                    if (startState.getChars()[i] == WordGrid.BLACK_SQUARE) {
                        continue;
                    }
                    final int max = grid.getCrossWordCount(i);
                    for (int j = 0; j < max; j++) {
                        final int word = grid.getCrossWord(i, j);
                        neighborhood.set(word);
                    }
                }
            }
            resetVisibleInterface();
            checkInterrupting();

            if (wordToFill != -1 && !startState.isComplete(wordToFill)) {
                final float quality;
                final boolean isBad;
                final StateInfo parent = getStateInfo(startState, neighborhood);
                synchronized (parent) {
                    quality = parent.completeScore;
                    isBad = parent.isBad;
                }
                // The array carries the compiled pattern out of the event-thread runnable; an
                // invalid expression shows a message and leaves the pattern null, so no filtering
                // happens.
                final Pattern[] patternHolder = new Pattern[1];
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            if (filterField.getText().length() != 0) {
                                try {
                                    final Pattern p = Pattern.compile(filterField.getText());
                                    patternHolder[0] = p;
                                } catch (PatternSyntaxException e) {
                                    JOptionPane.showMessageDialog(CCFillPanel.this,
                                            "Invalid filter expression: " + filterField.getText());
                                }
                            }
                        }
                    });
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
                final Pattern pattern = patternHolder[0];
                // solutionWords is the island of the selected word; otherWords gathers the islands
                // of every other open word, each taken once; both are cut to the neighborhood when
                // one exists.
                final BitSet solutionWords = startState.findIsland(wordToFill);
                final BitSet otherWords = new BitSet();
                final int max = startState.getWordCount();
                for (int i = 0; i < max; i++) {
                    if (!startState.isComplete(i)) {
                        if (!solutionWords.get(i) && !otherWords.get(i)) {
                            otherWords.or(startState.findIsland(i));
                        }
                    }
                }
                if (neighborhood != null) {
                    solutionWords.and(neighborhood);
                    otherWords.and(neighborhood);
                }
                final GridSearchNode start =
                        new DepthTrackerSearchNode(startState, null);
                start.options.neighborhood = neighborhood;
                // The same checkedWords set is passed again when eliminated words are listed
                // later, so both calls share it.
                final BitSet checkedWords = new BitSet(startState.getWordCount());
                final List<String> wordList = start.generateCandidateWords(wordToFill, pattern, checkedWords);
                // ** TODO REWRITE WITH PROXY to reduce memory
                final BuffWordList wl = cc.getWordList();
                // Highest score first; Collections.sort is stable, so equal scores keep the
                // generated order.
                Collections.sort(wordList, new Comparator<String>() {
                    public int compare(final String o1, final String o2) {
                        final float diff = wl.getWordScore(o1) - wl.getWordScore(o2);
                        if (diff < 0) {
                            return 1;
                        } else if (diff > 0) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });

                setCantFill(isBad);
                // If the parent already has a fill, the word that fill uses here becomes the first
                // candidate, reusing the parent's fill and getting a short depth search bounded by
                // the candidate-quality setting; it is shown only if it passes the filter.
                if (quality != -1) {
                    final GridState parentState;
                    final int branch;
                    synchronized (parent) {
                        parentState = parent.completeState;
                        branch = parent.completeBranch;
                    }
                    final String chosen = parent.completeState.getCompleteWord(wordToFill);
                    if (chosen != null) {
                        final GridState newState1 = new GridState(startState);
                        newState1.setString(wordToFill, chosen);
                        final StateInfo info = getStateInfo(newState1, neighborhood);
                        if (info.completeScore == -1) {
                            info.completeScore = quality;
                            info.completeState = parentState;
                            info.completeBranch = branch;
                            info.isBad = false;
                        }
                        if (info.depthScore == -1) {
                            final DepthTrackerSearchNode node =
                                    new DepthTrackerSearchNode(newState1, depthNodes);
                            node.options.neighborhood = neighborhood;
                            node.maxDepth = CCConfig.getCandidateQuality();
                            depthNodes.clear();
                            doSearch(node, Integer.MAX_VALUE, cc.getOptWidth());
                            checkInterrupting();
                            node.maxDepth = Integer.MAX_VALUE;
                            // last result has actual count
                            final DepthTrackerSearchNode node1 = depthNodes.get(depthNodes.size() - 1);
                            info.depthState = node1.state;
                            info.depthScore = node1.getQuality();
                        }
                        if (pattern == null || pattern.matcher(chosen).matches()) {
                            if (info.depthScore != -1) {
                                addTableEntry(wordToFill, info, parent);
                            }
                        }
                    }
                }
                checkInterrupting();
                final String waitText = "*Generating candidates*";
                setWorkingText(waitText);
                checkInterrupting();
                // The tree is shared with CandidateThread, which adds entries and notifies on it;
                // extraSet receives the successors CandidateThread left unprocessed.
                final SortedSet<StateInfo> candidateTree = new TreeSet<StateInfo>();
                final SortedSet<GridSearchNode.GSNProxy> extraSet = new TreeSet<GridSearchNode.GSNProxy>();
                candidateThread.setCandidateInfo(start, wordToFill, wordList, candidateTree, parent, extraSet);
                boolean cantFill2 = false;
                boolean haveSetWaitText = false;
                while (true) {
                    final StateInfo info;
                    checkInterrupting();
                    synchronized (candidateTree) {
                        // Waits while words remain and nothing is queued; CandidateThread clears
                        // wordList, the same list object, when it is done, which ends the wait.
                        while (!wordList.isEmpty() && candidateTree.isEmpty()) {
                            candidateTree.wait();
                        }
                        checkInterrupting();
                        if (!haveSetWaitText && wordList.isEmpty()) {
                            setWorkingText("*Evaluating candidates*");
                            haveSetWaitText = true;
                        }
                        // No queued entry and no words left means candidate processing is over; no
                        // rows without a filter means the grid can't be filled.
                        if (candidateTree.isEmpty()) {
                            final int rows;
                            synchronized(fpModel) {
                                rows = fpModel.getRowCount();
                            }
                            if (rows == 0 && pattern == null) {
                                cantFill2 = true;
                            }
                            break;
                        }
                        info = candidateTree.first();
                        candidateTree.remove(info);
                    }
                    doSafeSearch(wordToFill, info, parent, otherWords, neighborhood);
                    checkInterrupting();
                    if (info.completeScore == -1 && !info.isBad) {
                        synchronized (info) {
                            // retry later with a longer search
                            info.searchLevel++;
                            // From level 5 on, blocking-word tracking is used; the next search
                            // runs 600 × 3^level repeats, 1800 at level 1 and 5400 at level 2.
                            if (info.searchLevel >= 5) {
                                info.shouldTrackBlocking = true;
                            }
                            info.reorderCount++;
                        }
                        // Reinsertion puts the entry after others with lower levels, since
                        // compareTo sorts by searchLevel first.
                        synchronized (candidateTree) {
                            candidateTree.add(info);
                        }
                    }
                }
                // Leftover successors fill the table up to maxCandidateCount: entries with a known
                // fill are added directly, bad ones skipped, and unsearched ones given one search
                // at level 4 (48600 repeats); entries already past level 4 are skipped.
                if (fpModel.getRowCount() < maxCandidateCount && !extraSet.isEmpty()) {
                    setWorkingText("*Checking additional candidates*");
                    while (!extraSet.isEmpty() && fpModel.getRowCount() < maxCandidateCount) {
                        final GridSearchNode.GSNProxy node1 = extraSet.first();
                        extraSet.remove(node1);
                        final DepthTrackerSearchNode node2 =
                                (DepthTrackerSearchNode)node1.getNode();
                        final GridState newState = node2.state;
                        final StateInfo info = getStateInfo(newState, neighborhood);
                        final boolean found;
                        synchronized (info) {
                            if (info.isBad)
                                continue;
                            if (info.completeState != null) {
                                found = true;
                            } else {
                                if (info.searchLevel > 4)
                                    continue;
                                info.searchLevel = 4;
                                found = false;
                            }
                        }
                        checkInterrupting();
                        if (!found) {
                            doSafeSearch(wordToFill, info, parent, otherWords, neighborhood);
                            checkInterrupting();
                            synchronized (info) {
                                if (info.completeState != null) {
                                    cantFill2 = false;
                                } else {
                                    info.searchLevel++;
                                }
                            }
                            continue;
                        }
                        cantFill2 = false;
                        addTableEntry(wordToFill, info, parent);
                    }
                }
                // With eliminated rows shown, further candidate words are listed and each state
                // not yet in the table is added as a bad row with unknown scores.
                if (fpModel.getRowCount() < maxCandidateCount && showEliminated) {
                    setWorkingText("*Checking additional candidates*");
                    final List<String> words2 = start.generateCandidateWords(wordToFill, pattern, checkedWords);
                    Collections.sort(words2, new Comparator<String>() {
                        public int compare(final String o1, final String o2) {
                            final float diff = wl.getWordScore(o1) - wl.getWordScore(o2);
                            if (diff < 0) {
                                return 1;
                            } else if (diff > 0) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
                    for (int i = 0; i < words2.size() && fpModel.getRowCount() < maxCandidateCount; i++) {
                        final GridState newState = new GridState(startState);
                        newState.setString(wordToFill, words2.get(i));
                        if (findModelIndex(newState) == -1) {
                            final StateInfo parent2 = getStateInfo(newState, neighborhood);

                            parent2.isBad = true;
                            parent2.depthScore = -1;
                            parent2.completeScore = -1;
                            addTableEntry(wordToFill, parent2, parent);
                        }

                    }
                }

                // Counts open words in the selected word's part of the grid (outside otherWords)
                // and inside the neighborhood; the exhaustive pass runs only when this is at most
                // 10 and the grid was not found unfillable.
                int unfilled = 0;
                {
                    final int max2 = startState.getWordCount();
                    for (int otherWord = 0; otherWord < max2; otherWord++) {
                        if (!otherWords.get(otherWord) && (neighborhood == null || neighborhood.get(otherWord))) {
                            if (!startState.isComplete(otherWord)) {
                                unfilled++;
                            }
                        }
                    }
                }

                if (!cantFill2 && unfilled <= 10) {
                    setWorkingText("*Finding best fills*");
                    final List<GridState> savedList = new ArrayList<GridState>();
                    // candidate is the first row in model order that has a complete fill; its
                    // words fill otherWords so the exhaustive search varies only the selected
                    // word's part.
                    GridState candidate = null;
                    {
                        final int max2 = fpModel.getRowCount();
                        for (int i = 0; i < max2; i++) {
                            checkInterrupting();
                            savedList.add(fpModel.getValueAt(i).getState());
                            if (candidate == null) {
                                candidate = fpModel.getValueAt(i).getCompleteState();
                            }
                        }
                    }
                    // Each row not yet exhaustive gets an unbounded-beam exhaustive search; its
                    // result replaces the cached fill even when worse, which is only logged.
                    for (final GridState newState : savedList) {
                        checkInterrupting();
                        final StateInfo parent2 = getStateInfo(newState, neighborhood);
                        synchronized (parent2) {
                            if (parent2.isExhaustive) {
                                continue;
                            }
                        }
                        GridState startState2 = newState;
                        if (otherWords.cardinality() > 0 && candidate != null) {
                            startState2 = new GridState(startState2);
                            for (int i = otherWords.nextSetBit(0); i != -1; i = otherWords.nextSetBit(i + 1)) {
                                startState2.setString(i, candidate.getCompleteWord(i));
                            }
                        }
                        GridSearchNode startNode = new FindSolutionNode(startState2);
                        startNode.options.beam = Integer.MAX_VALUE;
                        startNode.options.beamMultiplier = 1;
                        startNode.options.neighborhood = neighborhood;
                        final GridSearchNode goal;
                        if (cc.getOptWidth() > 1) {
                            final DepthPlusSearch search = new DepthPlusSearch(startNode);
                            search.maxWidth = Integer.MAX_VALUE;
                            search.setExhaustive(true);
                            checkInterrupting();
                            goal = (GridSearchNode)search.search();
                        } else {
                            final DepthFirstSearch search = new DepthFirstSearch(startNode);
                            search.maxWidth = Integer.MAX_VALUE;
                            search.setExhaustive(true);
                            checkInterrupting();
                            goal = (GridSearchNode)search.search();
                        }
                        if (goal == null)
                            continue;
                        checkInterrupting();
                        // Branch count, quality and state all come from the exhaustive goal node.
                        final int branch = computeBranchCount(goal);
                        synchronized (parent2) {
                            final float completeScore = goal.getQuality();
                            if (completeScore < parent2.completeScore) {
                                if (WARNINGS != null) {
                                    WARNINGS.log("Exhaustive search produced worse result.");
                                }
                            }
                            parent2.completeScore = completeScore;
                            parent2.completeState = goal.state;
                            parent2.completeBranch = branch;
                            parent2.isExhaustive = true;
                        }
                        addTableEntry(wordToFill, parent2, parent);
                    }
                }

                // The parent is marked bad only when it has no cached fill.
                if (cantFill2) {
                    setCantFill(true);
                    synchronized (parent) {
                        if (parent.completeState == null) {
                            parent.isBad = true;
                        } else {
                            if (DEBUG != null) {
                                DEBUG.log("Good node gone bad");
                            }
                        }
                    }
                }
                // Selects the top row of the sorted view if nothing is selected, which triggers
                // the preview.
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            if (fpTable.getSelectedRow() == -1 && fpModel.getRowCount() > 0) {
                                fpTable.changeSelection(0, 0, false, false);
                            }
                        }
                    });
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Searches one candidate for a complete fill and records the outcome. The first empty
         * result turns on blocking-word tracking, a later one marks the entry bad and removes or
         * refreshes its row; a result that is not a goal records nothing; a goal records fill,
         * score, branch count and any missing depth state. Returns false only when no result came
         * back.
         */
        private boolean doSafeSearch(final int wordToFill, final StateInfo info,
                                  final StateInfo parent, final BitSet otherWords, final BitSet neighborhood) 
                throws InterruptedException
        {
            final int depth;
            final int rrCount;
            final GridState pstate;
            final boolean shouldTrackBlocking;
            final int width;
            synchronized (info) {
                width = cc.getOptWidth();
                // 600 repeats at level 0, 1800 at level 1, 5400 at level 2; from level 14 on the
                // double exceeds the int range and the cast yields Integer.MAX_VALUE.
                depth = (int) (600.0 * Math.pow(3.0, info.searchLevel));
                rrCount = info.reorderCount;
                shouldTrackBlocking = info.shouldTrackBlocking;
            }
            synchronized (parent) {
                pstate = parent.completeState;
            }
            if (VERBOSE != null)
                VERBOSE.log("Searching " + info.state.getString(wordToFill) + " for " + depth + " repeats");
            final GridState startState;
            // When other parts of the grid exist and the parent has a fill, those parts are copied
            // from it, so the search fills only this candidate's part.
            if (otherWords.cardinality() > 0 && pstate != null) {
                startState = new GridState(info.state);
                for (int i = otherWords.nextSetBit(0); i != -1; i = otherWords.nextSetBit(i + 1)) {
                    startState.setString(i, pstate.getCompleteWord(i));
                }
            } else {
                startState = info.state;
            }
            final DepthTrackerSearchNode node =
                    new SafeSearchNode(startState, depthNodes, rrCount);
            node.options.neighborhood = neighborhood;
            node.options.trackBlockingWords = shouldTrackBlocking;
            depthNodes.clear();
            node.latestWord = wordToFill;
            final GridSearchNode goal =
                    doSearch(node, depth, width);
            checkInterrupting();
            final boolean cantFill;
            final boolean badEntry;
            badEntry = goal == null;
            cantFill = !badEntry && !goal.isGoalNode();
            if (badEntry) {
                boolean mustShowBad = false;
                synchronized (info) {
                    if (shouldTrackBlocking) {
                        info.isBad = true;
                        mustShowBad = true;
                    } else {
                        info.shouldTrackBlocking = true;
                    }
                }
                if (mustShowBad) {
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                synchronized (fpModel) {
                                    final int visibleIndex = findModelIndex(info.state);
                                    if (visibleIndex != -1) {
                                        if (showEliminated) {
                                            fpModel.fireTableRowsUpdated(visibleIndex, visibleIndex);
                                        } else {
                                            fpModel.removeRow(visibleIndex);
                                        }
                                        fpTable.repaint();
                                    }
                                }
                            }
                        });
                    } catch (InterruptedException ignored) {
                        // ok
                    } catch (InvocationTargetException ignored) {
                        // ok
                    }
                }
            } else if (!cantFill) {
                final int branch = computeBranchCount(goal);
                synchronized (info) {
                    info.completeScore = goal.getQuality();
                    info.completeState = goal.state;
                    info.completeBranch = branch;
                    if (info.depthState == null) {
                        // depthResults is indexed by depth; the candidate-quality index is used,
                        // or the deepest recorded node if fewer depths were reached.
                        final DepthTrackerSearchNode bestDepth = node.depthResults
                                .get(Math.min(CCConfig.getCandidateQuality(),
                                        node.depthResults.size() - 1));
                        info.depthState = bestDepth.state;
                        info.depthScore = bestDepth.getQuality();
                    }
                    info.isBad = false;
                }
                addTableEntry(wordToFill, info, parent);
            }
            return !badEntry;
        }

        /**
         * Clears the selection and empties the table on the event thread and waits, so rows from
         * the previous request are gone before new ones arrive.
         */
        private void resetVisibleInterface() {
            setWorkingText("*Preparing*");
            setCantFill(false);
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        fpTable.clearSelection();
                        synchronized (fpModel) {
                            final TableData[] datas = {};
                            fpModel.setData(datas);
                        }
                    }
                });
            } catch (InterruptedException e) {
                // ignored
            } catch (InvocationTargetException e) {
                // ignored
            }
        }

        /**
         * Search node used by doSafeSearch that, under 1_1 strategies, divides the priority of the
         * first successors so entries retried several times try other branches first. With reorder
         * count 3 at depth 0, the first three priorities are divided by 4, 3 and 2; at depth 2
         * only the first two, by 3 and 2; when reorder count minus half the depth is at most 0
         * nothing changes.
         */
        private final class SafeSearchNode extends DepthTrackerSearchNode {
            private final int rrCount;

            private SafeSearchNode(final GridState state, final List<DepthTrackerSearchNode> depthResults,
                                   final int rrCount) {
                super(state, depthResults);
                this.rrCount = rrCount;
            }

            @Override
            public SearchNodeProxy[] generateSuccessors(final int latestWord, final int ceiling,
                                                        final float minQuality, final Pattern pattern,
                                                        final int minLookahead) {
                final SearchNodeProxy[] successors =
                        super.generateSuccessors(latestWord, ceiling, minQuality, pattern, minLookahead);
                if (GridStrategies.USE_1_1_STRATEGIES) {
                    // push back top of list next round, but not too far back
                    final int rrCount2 = rrCount - depth / 2;
                    final int adjust = Math.min(rrCount2, successors.length);
                    for (int i = 0; i < adjust; i++) {
                        ((GridSearchNode.GSNProxy) successors[i]).priority /= (rrCount2 - i + 1);
                    }
                }
                return successors;
            }
        }
    }

    /**
     * Worker that turns a word list into candidate entries. setCandidateInfo stores a job and
     * notifies; a non-null input also serves as the cancel signal that the running job checks
     * between steps.
     */
    private class CandidateThread extends Thread {
        List<String> input;
        SortedSet<StateInfo> output;
        final List<DepthTrackerSearchNode> depthNodes = new ArrayList<DepthTrackerSearchNode>();
        StateInfo parentInfo;
        private GridSearchNode parentNode;
        private int wordIndex;
        private SortedSet<GridSearchNode.GSNProxy> extraOut;

        public CandidateThread() {
            super("Generate candidates");
            setPriority(MIN_PRIORITY + 2);
            setDaemon(true);
        }

        /**
         * Holding this lock means the call waits while generateDepthNode or the row-adding block
         * in generateCandidates holds it.
         */
        public synchronized void setCandidateInfo(final GridSearchNode parentNode, final int wordIndex, final List<String> input, final SortedSet<StateInfo> output,
                                                  final StateInfo parentInfo, final SortedSet<GridSearchNode.GSNProxy> extraOut) {
            this.input = input;
            this.output = output;
            this.parentInfo = parentInfo;
            this.parentNode = parentNode;
            this.wordIndex = wordIndex;
            this.extraOut = extraOut;
            notifyAll();
        }

        public void run() {
            while (true) {
                try {
                    final List<String> input;
                    final SortedSet<StateInfo> output;
                    final StateInfo parentInfo;
                    final GridSearchNode parentNode;
                    final int wordIndex;
                    final SortedSet<GridSearchNode.GSNProxy> extraOut;
                    synchronized (this) {
                        while (this.input == null) {
                            try {
                                wait();
                            } catch (InterruptedException ignored) {
                                // keep waiting
                            }
                        }
                        input = this.input;
                        output = this.output;
                        parentInfo = this.parentInfo;
                        parentNode = this.parentNode;
                        wordIndex = this.wordIndex;
                        extraOut = this.extraOut;
                        // Nulling input marks the job taken, so a later non-null value means a
                        // newer job.
                        this.input = null;
                    }
                    generateCandidates(parentNode, wordIndex, input, output, parentInfo, extraOut);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        /**
         * With candidate quality 0 the node is used as is. Otherwise a clone limited to that depth
         * is searched: a newer job returns null, no result marks the entry bad, a result that is
         * not a goal returns null, else the deepest recorded node is returned. Runs under this
         * thread's lock, which holds off setCandidateInfo for the whole search.
         */
        private synchronized DepthTrackerSearchNode generateDepthNode(final DepthTrackerSearchNode node, final StateInfo info) {
            final DepthTrackerSearchNode result;
            final boolean doFull = CCConfig.getCandidateQuality() == 0;
            if (doFull) {
                result = node;
            } else {
                final DepthTrackerSearchNode node1 = (DepthTrackerSearchNode)node.clone();
                node1.maxDepth = CCConfig.getCandidateQuality();
                node1.cloneOptions();
                node1.options.aggressiveBacktracking = false;
                depthNodes.clear();
                node1.depthResults = depthNodes;
                final GridSearchNode result1 = doSearch(node1, Integer.MAX_VALUE, cc.getOptWidth());
                if (input != null) {
                    return null; // cancel operation
                }
                if (result1 == null) {
                    synchronized (info) {
                        info.isBad = true;
                    }
                }
                if (result1 == null || !result1.isGoalNode()) {
                    return null;
                }
                // last result has actual count
                result = depthNodes.get(depthNodes.size() - 1);
            }
            return result;
        }

        /**
         * Converts words in batches into successor proxies held in a sorted buffer, processes the
         * best buffered proxy next, and stops after maxCandidateCount entries or when input and
         * buffer are both exhausted. Batch size is max(10, ceil(n / 100)): 2500 words give 25 per
         * round, 300 words give 10.
         */
        private void generateCandidates(final GridSearchNode parentNode, final int wordIndex,
                                        final List<String> candidates,
                                        final SortedSet<StateInfo> output,
                                        final StateInfo parentInfo,
                                        final SortedSet<GridSearchNode.GSNProxy> extraOut)
        {
            final int minAutofillScore = cc.getMinAutofillScore();
            int found = 0;
            Iterator<String> wordIter = candidates.iterator();
            final int batch = Math.max(10, (candidates.size() + maxCandidateCount - 1) / maxCandidateCount);
            // The buffer is the extraOut set, so proxies still in it at the end are left for the
            // fill thread's extra phase.
            SortedSet<GridSearchNode.GSNProxy> buff = extraOut;
            final int minLook = parentNode == null ? 1 : cc.getOptWidth();
            while ((wordIter.hasNext() || !buff.isEmpty()) && found < maxCandidateCount) {
                if (input != null)
                    return; // canceled
                for (int subc = 0; subc < batch; subc++) {
                    if (wordIter.hasNext()) {
                        final String wordText = wordIter.next();
                        final GridSearchNode.GSNProxy nodeProxy =
                                parentNode.conditionalSuccessor(wordIndex, wordText, minAutofillScore);
                        if (nodeProxy != null) {
                            buff.add(nodeProxy);
                        }
                    } else
                        break;
                }
                if (buff.isEmpty())
                    continue;
                final GridSearchNode.GSNProxy nodeProxy = buff.first();
                buff.remove(nodeProxy);
                final DepthTrackerSearchNode node = (DepthTrackerSearchNode)nodeProxy.getNode();
                final int word = node.latestWord;
                final GridState gstate = node.state;
                final StateInfo childInfo = getStateInfo(gstate, node.options.neighborhood);
                final int maxRows;
                synchronized (fpModel) {
                    maxRows = fpModel.getRowCount();
                }
                // Later candidates start at a higher searchLevel (repeats - 1): over 15 rows gives
                // level 2 and over 50 rows level 4, so their first search uses 5400 or 48600
                // repeats.
                int repeats = 1;
                if (maxRows > 50) {
                    repeats = 5;
                } else if (maxRows > 15) {
                    repeats = 3;
                }
                // A bad entry counts toward the cap only if it has a depth score, and appears only
                // when eliminated rows are shown.
                if (childInfo.isBad) {
                    if (childInfo.depthScore != -1) {
                        found++;
                    }
                    if (showEliminated) {
                        addTableEntry(word, childInfo, parentInfo);
                    }
                    continue;
                }
                // Entries first seen here get a depth search; when it yields no node they are
                // skipped without counting.
                if (childInfo.depthScore == -1) {
                    final DepthTrackerSearchNode depthNode = generateDepthNode(node, childInfo);
                    if (input != null)
                        return; // cancel operation
                    if (depthNode == null)
                        continue;
                    synchronized (childInfo) {
                        childInfo.depthState = depthNode.state;
                        childInfo.depthScore = depthNode.getQuality();
                        childInfo.searchLevel = repeats - 1;
                    }
                }
                found++;
                // The lock keeps a new job from being set between the cancel check and adding the
                // row.
                synchronized (this) {
                    if (input != null)
                        return; // cancel operation
                    addTableEntry(word, childInfo, parentInfo);
                }
                // Entries without a fill go to the fill thread's queue, which is woken at once.
                if (childInfo.completeScore == -1) {
                    synchronized (output) {
                        output.add(childInfo);
                        output.notifyAll();
                    }
                }
            }
            // Under 1_1 strategies, buffered successors that already have a fill, such as those
            // seeded by addTableEntry, are added as rows and taken out of the buffer.
            if (GridStrategies.USE_1_1_STRATEGIES) {
                for (Iterator<GridSearchNode.GSNProxy> bufIter = buff.iterator(); bufIter.hasNext();) {
                    if (input != null)
                        return;
                    final GridSearchNode.GSNProxy nodeProxy = bufIter.next();
                    final DepthTrackerSearchNode node = (DepthTrackerSearchNode)nodeProxy.getNode();
                    final int word = node.latestWord;
                    final GridState gstate = node.state;
                    final StateInfo childInfo = getStateInfo(gstate, node.options.neighborhood);
                    if (childInfo.completeScore != -1) {
                        if (childInfo.depthState == null) {
                            final DepthTrackerSearchNode depthNode = generateDepthNode(node, childInfo);
                            if (input != null)
                                return; // cancel operation
                            if (depthNode == null) {
                                continue;
                            }
                            childInfo.depthState = depthNode.state;
                            childInfo.depthScore = depthNode.getQuality();
                        }
                        if (input != null)
                            return; // cancel operation
                        addTableEntry(word, childInfo, parentInfo);
                        bufIter.remove();
                    }
                }
            }
            // Clearing the shared list tells the fill thread that generation is done; the notify
            // wakes it to see that.
            candidates.clear();
            if (output != null) {
                synchronized (output) {
                    output.notifyAll();
                }
            }
        }
    }

    /**
     * Snapshot of one request; updateFillStatus compares its state by reference, not with equals.
     */
    private class UpdateTarget {
        GridState state;
        int selectedWord;
        private final BitSet area;

        public UpdateTarget(final GridState state, final int selectedWord, final BitSet area) {
            this.state = state;
            this.selectedWord = selectedWord;
            this.area = area;
        }
    }

    /**
     * Search node that counts as a goal once maxDepth is reached, so a bounded search stops there.
     * isGoalNode appends the node when its depth is at least the list's size, so with depths
     * reached in order the list holds one node per depth and its last element is the deepest.
     */
    private class DepthTrackerSearchNode extends FindSolutionNode {
        private List<DepthTrackerSearchNode> depthResults;
        public int maxDepth = Integer.MAX_VALUE;

        public DepthTrackerSearchNode(final GridState state, final List<DepthTrackerSearchNode> depthResults) {
            super(state);
            this.depthResults = depthResults;
        }

        @Override
        public boolean isGoalNode() {
            // record the first node reached at each depth
            if (depthResults != null && depth >= depthResults.size())
                depthResults.add(this);
            if (depth >= maxDepth) {
                return true; // certainly at or past candidate quality
            }
            return super.isGoalNode();
        }
    }

    /**
     * Greedy search node set up through makeSolutionOpts with solutionBeamWidth; each instance
     * gets its own options object.
     */
    public class FindSolutionNode extends GreedyGridSearchNode {
        public FindSolutionNode(final GridState state) {
            super(null, state, makeSolutionOpts(cc, solutionBeamWidth), 1, 0);
        }

        @Override
        public boolean isGoalNode() {
            return super.isGoalNode();
        }
    }

    /**
     * Queued score change: the word and whether it rose to the minimum autofill score (true) or
     * fell below it (false).
     */
    public class WordTarget {
        String word;
        boolean wasAdded;

        public WordTarget(final String word, final boolean wasAdded) {
            this.word = word;
            this.wasAdded = wasAdded;
        }
    }
}
