/*
 * Shows and edits the clues of the current crossword grid as rows of number, word and clue text
 * area, Across first and then Down, above a split-off panel of clue database suggestions. Typed or
 * picked clues are written into the display's GridState, and a run of edits on one row costs only
 * one undo entry. A daemon thread waits on this panel's monitor; state, selection and show events
 * wake it with notifyAll, and it rebuilds the suggestion list whenever the selected word's text
 * changes. Selection runs both ways: a grid selection highlights and scrolls to its row, and
 * focusing a clue selects its word in the grid, with roboFocusing stopping the focus from bouncing
 * back. The arrays currentWords, currentOrigs, currentClues and currentNums share row indices and
 * are rebuilt together by doUpdate.
 */
package com.seltezo.xwd;

import com.seltezo.util.CompatibilityUtil;
import com.seltezo.util.GUIUtil.RightLabel;
import com.seltezo.util.GridHelper;
import com.seltezo.xwd.WordGrid.Word;
import com.seltezo.xwd.WordList.WordListListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

public final class CCCluePanel extends JPanel
{
    /**
     * Two-letter day abbreviations with slot 0 left null, so a day number starting at 1 indexes
     * the array directly.
     */
    protected static final String  DAYS[] = { null, "Mo", "Tu", "We", "Th", "Fr",
                                              "Sa" };
    /**
     * Divider thickness in pixels while a clue database exists; updateClueVisibility sets it to 0
     * when there is none, hiding the divider along with the suggestion panel.
     */
    private static final int       DIVIDER_SIZE = 9;

    /**
     * Clue editor for one row; lineIndex is its position in the sorted row arrays and wordIndex
     * the grid's own word index, and keyboard navigation between rows wraps around at both ends.
     */
    public class MyTextArea extends JTextArea implements ActionListener
    {
        /**
         * Row position in currentClues, used for navigation and for the lastChanged undo grouping.
         */
        private final int             lineIndex;
        /**
         * Grid word index read once at construction, so the area must be rebuilt whenever the grid
         * changes, which doUpdate does.
         */
        private final int             wordIndex;
        /**
         * Moves focus to the previous row; bound to shift TAB and UP.
         */
        private final ActionListener  upAction;

        public MyTextArea( String text, Font f, int lineIndex )
        {
            // One row and 20 columns to start with; line wrapping lets the area grow taller as the
            // clue gets longer.
            super( text, 1, 20 );
            this.upAction = new AbstractAction( "Move up" )
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    int index = (MyTextArea.this.lineIndex
                        + currentClues.length - 1) % currentClues.length;
                    currentClues[index].requestFocusInWindow();
                }
            };

            // An empty clue gets a gray underline and a filled one a white underline, so the line
            // shows whether a clue is present; the empty border adds 2 pixels of top padding.
            Color theColor = ( text == null || text.length() == 0 ) ? Color.gray
                                                                   : Color.white;
            setBorder( BorderFactory.createCompoundBorder( BorderFactory
                .createEmptyBorder( 2, 0, 0, 0 ), BorderFactory
                .createMatteBorder( 0, 0, 1, 0, theColor ) ) );
            this.lineIndex = lineIndex;
            // Needs currentWords to be filled for this row already; doUpdate fills the whole array
            // before it constructs any text area.
            wordIndex = currentWords[lineIndex].getWordIndex();
            // An empty adjustVisibility stops the caret from scrolling the viewport on its own;
            // scrolling is left to ensureSelectionVisible, which also shows some of the
            // neighbouring rows.
            setCaret( new DefaultCaret()
            {
                @Override
                protected void adjustVisibility( Rectangle r )
                {
                }
            } );
            setFont( f );
            setLineWrap( true );
            setWrapStyleWord( true );
            // Binding these keys WHEN_FOCUSED replaces the text area's default newline and tab
            // insertion: ENTER, TAB and DOWN move to the next row through actionPerformed.
            registerKeyboardAction( this, KeyStroke.getKeyStroke( "ENTER" ),
                WHEN_FOCUSED );
            registerKeyboardAction( this, KeyStroke.getKeyStroke( "TAB" ),
                WHEN_FOCUSED );
            registerKeyboardAction( upAction,
                KeyStroke.getKeyStroke( "shift TAB" ), WHEN_FOCUSED );
            registerKeyboardAction( this, KeyStroke.getKeyStroke( "DOWN" ),
                WHEN_FOCUSED );
            registerKeyboardAction( upAction, KeyStroke.getKeyStroke( "UP" ),
                WHEN_FOCUSED );
            // Runs after each key release so the state always matches the text: first the border
            // is updated for a change between empty and filled, then the text is written to the
            // state, with an undo entry only on the first change to this row.
            addKeyListener( new KeyAdapter()
            {
                @Override
                public void keyReleased( KeyEvent e )
                {
                    GridState state = cc.getDisplay().getState();
                    String curClue = state.getClue( wordIndex );
                    // Emptiness is judged from the stored clue, since the area already shows the
                    // new keystroke by the time the key is released.
                    boolean hadText = ( curClue.length() != 0 );
                    super.keyReleased( e );
                    // Change style when text turns white or gray for emptiness
                    String newText = MyTextArea.this.getText();
                    if ( hadText != ( newText.length() != 0 ) )
                    {
                        Color theColor = newText.length() == 0 ? Color.gray
                                                              : Color.white;
                        MyTextArea.this.setBorder( BorderFactory
                            .createCompoundBorder( BorderFactory
                                .createEmptyBorder( 2, 0, 0, 0 ),
                                BorderFactory.createMatteBorder( 0, 0, 1, 0,
                                    theColor ) ) );
                    }
                    newText = MyTextArea.this.getText();
                    curClue = state.getClue( wordIndex );
                    // lastChanged holds the last edited row, so every later keystroke on the same
                    // row skips the undo push; moving to another row, or any state change that
                    // runs doUpdate (which resets it to -1), starts a new undo entry.
                    if ( lineIndex != lastChanged
                        && !newText.equals( curClue ) )
                    {
                        cc.pushUndo();
                        cc.cloneState();
                        // Fetched again after cloneState so the clue goes into the state the
                        // display now holds, not into the reference taken before the undo push.
                        state = cc.getDisplay().getState();
                        lastChanged = lineIndex;
                    }
                    state.setClue( wordIndex, newText );
                    // curClue still holds the clue from before this write, so the unclued count is
                    // recomputed only when the row changes between empty and filled.
                    hadText = ( curClue.length() != 0 );
                    if ( hadText != ( newText.length() != 0 ) )
                        updateClueCount( state );
                    // Deferred so the scroll uses the area's height after wrapping has laid out
                    // the new text.
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        public void run()
                        {
                            ensureSelectionVisible( lineIndex );
                        }
                    } );
                }
            } );
            // On focus the whole clue is selected so typing replaces it, and the grid selection is
            // moved to this row's word.
            addFocusListener( new FocusAdapter()
            {
                @Override
                public void focusGained( FocusEvent e )
                {
                    // Holds the same monitor as doUpdate, showSelection and the clue thread, so
                    // the row arrays aren't swapped out while they are read here.
                    synchronized ( CCCluePanel.this )
                    {
                        JTextComponent c = (JTextComponent) e.getComponent();
                        c.selectAll();
                        int index2 = currentWords[lineIndex].getWordIndex();
                        int idx = cc.getDisplay().getSelectedWord();
                        // fullyShowing keeps focus events during componentShown from pushing a
                        // selection back to the grid; roboFocusing is raised around the call so
                        // that, if the selection listener reaches showSelection inside it, no
                        // automatic focus request follows.
                        if ( fullyShowing && idx != index2 )
                        {
                            roboFocusing = true;
                            cc.getDisplay().setSelectedWord( index2 );
                            roboFocusing = false;
                        }
                    }
                }
            } );
        }

        /**
         * Keeps the border color in step with emptiness when text is set from code (doUpdate, a
         * picked suggestion); it doesn't touch the GridState.
         */
        @Override
        public void setText( String text )
        {
            String curClue = getText();
            boolean hadText = ( curClue.length() != 0 );
            super.setText( text );
            String newText = getText();
            // Change style when text turns white or gray for emptiness
            if ( hadText != ( newText.length() != 0 ) )
            {
                Color theColor = newText.length() == 0 ? Color.gray
                                                      : Color.white;
                setBorder( BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder( 2, 0, 0, 0 ),
                    BorderFactory.createMatteBorder( 0, 0, 1, 0, theColor ) ) );
            }
        }

        public void actionPerformed( ActionEvent e )
        {
            currentClues[(lineIndex + 1) % currentClues.length]
                .requestFocusInWindow();
        }
    }

    /**
     * Added to a row's number and word labels so a click on them focuses that row's clue, which in
     * turn selects the word in the grid through focusGained.
     */
    public class RefocusListener extends MouseAdapter
    {
        private final int  index;

        public RefocusListener( int i )
        {
            this.index = i;
        }

        @Override
        public void mouseClicked( MouseEvent e )
        {
            currentClues[index].requestFocusInWindow();
        }
    }

    /**
     * Scrollable holder for the rows: it tracks the viewport width so clue areas wrap to the
     * visible width instead of scrolling sideways, and doesn't track height so long lists scroll
     * vertically.
     */
    public static class SPanel extends JPanel implements Scrollable
    {
        public Dimension getPreferredScrollableViewportSize()
        {
            return getPreferredSize();
        }

        public int getScrollableBlockIncrement( Rectangle visibleRect,
            int orientation, int direction )
        {
            // A page scroll keeps two lines of overlap: a 400 pixel view with a 16 pixel font
            // height scrolls by 400 - 32 = 368.
            return visibleRect.height - getFontMetrics( getFont() ).getHeight()
                * 2;
        }

        public boolean getScrollableTracksViewportHeight()
        {
            return false;
        }

        public boolean getScrollableTracksViewportWidth()
        {
            return true;
        }

        public int getScrollableUnitIncrement( Rectangle visibleRect,
            int orientation, int direction )
        {
            // An arrow or wheel step scrolls one line of the panel's font.
            return getFontMetrics( getFont() ).getHeight();
        }
    }

    /** Grid and clue array corresponding to currentGrid for action editing. */
    private WordGrid.Word[]        currentWords;
    /**
     * Word labels, one per row in the same order as currentWords; their text is the word list's
     * original form of the grid word.
     */
    private JLabel[]               currentOrigs;
    /**
     * Clue editors, one per row; its length is the row count that navigation wraps around.
     */
    private JTextArea[]            currentClues;
    /**
     * Row currently highlighted, or -1 when none; reset to -1 whenever the rows are rebuilt.
     */
    private int                    currentSelection;
    /**
     * Number labels, highlighted together with the word label of the selected row.
     */
    private RightLabel[]           currentNums;
    /**
     * Grid the rows were built for; doUpdate compares it by reference to decide between a full
     * rebuild and an in-place refresh.
     */
    private WordGrid               currentGrid;
    final String[]                 columns = { "#", "Word", "Clue" };
    /** Reference to parent CrosswordCreator container. */
    private final CrosswordCreator cc;
    /** Panel displayed allowing clue editing. */
    private final JPanel           wordPanel, cluePanel;
    /** Split pane between two panels. */
    private final JSplitPane       split;
    /** Listener informed when the selection in the grid changes. */
    private final Runnable         gridSelectionListener;
    /**
     * Shows the unclued-word count, refreshed by updateClueCount after edits and updates.
     */
    private final JLabel           uncluedLabel;
    /**
     * Indication of the last line in which the clue panel was used for editing.
     * This is used so that multiple edits to the same line only produce one
     * item on the "undo" stack.
     */
    protected int                  lastChanged;
    /**
     * True only between componentShown finishing and componentHidden; while false, focusing a clue
     * doesn't change the grid selection.
     */
    protected boolean              fullyShowing;
    /**
     * Raised while a clue's focus handler sets the grid selection, so showSelection skips its
     * automatic focus request.
     */
    boolean                        roboFocusing;
    /**
     * Background worker that builds the suggestion list for the selected word; it sleeps on this
     * panel's monitor until a notifyAll, so it costs nothing between events.
     */
    Thread                         clueThread = new Thread("Clue update thread")
                                              {
                                                  public void run()
                                                  {
                                                      // The last selected word text seen; a rebuild
                                                      // happens only when the new selection's text differs
                                                      // from it.
                                                      int lastSelection = -1, selWord;
                                                      String lastSelectedWord = null;
                                                      while ( true )
                                                      {
                                                          int id, idx;
                                                          ClueData clueData;
                                                          synchronized ( CCCluePanel.this )
                                                          {
                                                              do
                                                              {
                                                                  clueData = cc
                                                                      .getClueData();
                                                                  selWord = cc
                                                                      .getDisplay()
                                                                      .getSelectedWord();
                                                                  String selectedWord = selWord == -1 ? null
                                                                                                     : cc
                                                                                                         .getDisplay()
                                                                                                         .getState()
                                                                                                         .getString( selWord );
                                                                  // A rebuild needs rows to exist, clue data to be
                                                                  // loaded and the selected text to differ from the
                                                                  // last pass; lastSelectedWord is recorded on every
                                                                  // pass, so one word text triggers at most one
                                                                  // rebuild in a row.
                                                                  boolean update = currentClues != null
                                                                      && clueData != null
                                                                      && !Objects
                                                                          .equals(
                                                                              lastSelectedWord,
                                                                              selectedWord );
                                                                  lastSelectedWord = selectedWord;
                                                                  if ( update )
                                                                  {
                                                                      // -1 stays when no row holds the selected word, for
                                                                      // example selWord -1, and leads to the clear branch
                                                                      // below.
                                                                      idx = -1;
                                                                      break;
                                                                  }
                                                                  try
                                                                  {
                                                                      // wait releases the monitor so the EDT can run
                                                                      // doUpdate and showSelection; an interrupt simply
                                                                      // starts another check.
                                                                      CCCluePanel.this
                                                                          .wait();
                                                                  }
                                                                  catch ( InterruptedException ie )
                                                                  {
                                                                  }
                                                              } while ( true );
                                                          }
                                                          // Searched outside the monitor so the slower clue
                                                          // list construction doesn't block the UI thread.
                                                          for ( id = 0; id < currentClues.length; id++ )
                                                              if ( currentWords[id]
                                                                  .getWordIndex() == selWord )
                                                              {
                                                                  idx = id;
                                                                  break;
                                                              }
                                                          if ( idx != -1 )
                                                          {
                                                              // Valid word
                                                              int index = selWord;
                                                              // Copied into locals that the anonymous
                                                              // ClueListPanel below captures for its click
                                                              // handler.
                                                              int num = idx;
                                                              String selected = cc
                                                                  .getDisplay()
                                                                  .getState()
                                                                  .getString( index );
                                                              // Suggestions are looked up by the word list's
                                                              // original form of the grid text.
                                                              String orig = cc
                                                                  .getWordList()
                                                                  .getOrigWord( selected );
                                                              ClueListPanel clist = new ClueListPanel(
                                                                  orig,
                                                                  clueData )
                                                              {
                                                                  // Picking a suggestion fills this row's clue, moves
                                                                  // focus to the next row and records the change with
                                                                  // the same one-undo-per-row rule as typing.
                                                                  protected void clueClicked(
                                                                      String clue )
                                                                  {
                                                                      currentClues[num]
                                                                          .setText( clue );
                                                                      currentClues[(num + 1)
                                                                          % currentClues.length]
                                                                              .requestFocusInWindow();
                                                                      GridState state = cc
                                                                          .getDisplay()
                                                                          .getState();
                                                                      String curClue = state
                                                                          .getClue( index );
                                                                      if ( num != lastChanged
                                                                          && !clue
                                                                              .equals( curClue ) )
                                                                      {
                                                                          cc.pushUndo();
                                                                          cc.cloneState();
                                                                          state = cc
                                                                              .getDisplay()
                                                                              .getState();
                                                                          lastChanged = num;
                                                                      }
                                                                      state
                                                                          .setClue(
                                                                              index,
                                                                              clue );
                                                                      updateClueCount(
                                                                          state );
                                                                  }
                                                              };
                                                              // The small preferred size lets the split pane, not
                                                              // the length of the suggestion list, decide the
                                                              // panel's height.
                                                              JScrollPane cluePane = new JScrollPane(
                                                                  clist );
                                                              cluePane
                                                                  .getViewport()
                                                                  .setBackground(
                                                                      Color.white );
                                                              cluePane
                                                                  .setPreferredSize(
                                                                      new Dimension(
                                                                          10,
                                                                          10 ) );
                                                              // The list was built outside the lock, so it is
                                                              // installed only if the grid still has the same word
                                                              // index selected; otherwise it is dropped and the
                                                              // next wake-up builds a fresh one.
                                                              synchronized ( CCCluePanel.this )
                                                              {
                                                                  if ( cc
                                                                      .getDisplay()
                                                                      .getSelectedWord() == index )
                                                                  {
                                                                      cluePanel
                                                                          .removeAll();
                                                                      cluePanel
                                                                          .add(
                                                                              cluePane,
                                                                              BorderLayout.CENTER );
                                                                      cluePane
                                                                          .invalidate();
                                                                      cluePanel
                                                                          .validate();
                                                                      cluePanel
                                                                          .repaint();
                                                                      cluePanel
                                                                          .setVisible( true );
                                                                  }
                                                              }
                                                          }
                                                          else
                                                          {
                                                              // Clear panel
                                                              cluePanel.removeAll();
                                                              cluePanel.validate();
                                                              cluePanel.repaint();
                                                              cluePanel.setVisible( true );
                                                          }
                                                          // Hides the suggestion panel and divider if the clue
                                                          // data has gone away.
                                                          updateClueVisibility();
                                                      }
                                                  }
                                              };

    /**
     * Create a new CCCluePanel.
     * @param cc
     *            the parent CrosswordCreator instance
     */
    public CCCluePanel( final CrosswordCreator cc )
    {
        // The worker is started right away; it checks currentClues for null, so it stays idle
        // until doUpdate has built the rows.
        this.cc = cc;
        // As a daemon thread its endless loop doesn't keep the JVM alive on exit.
        clueThread.setDaemon( true );
        clueThread.start();
        // A small preferred size leaves the surrounding layout to decide the panel's size.
        setPreferredSize( new Dimension( 10, 10 ) );
        // Label for unclued words
        uncluedLabel = new JLabel( "0 unclued words." );
        uncluedLabel
            .setFont( uncluedLabel.getFont().deriveFont( Font.BOLD ) );
        // words in one half...
        wordPanel = new JPanel( new BorderLayout() );
        wordPanel.setBorder( BorderFactory.createTitledBorder( "Words" ) );
        // and clues in the other.
        cluePanel = new JPanel( new BorderLayout() );
        cluePanel.setBorder( BorderFactory.createTitledBorder( "DB" ) );
        // The suggestion panel keeps at least 120 pixels of height whenever it is shown.
        cluePanel.setPreferredSize( new Dimension( 10, 120 ) );
        cluePanel.setMinimumSize( new Dimension( 10, 120 ) );
        cluePanel.setVisible( true );
        split = new JSplitPane( JSplitPane.VERTICAL_SPLIT, wordPanel, cluePanel );
        // Weight 1.0 gives all extra height to the word list, so the suggestion panel stays at its
        // minimum unless the divider is dragged.
        split.setResizeWeight( 1.0 );
        split.setOneTouchExpandable( true );
        split.setDividerSize( DIVIDER_SIZE );
        split.setContinuousLayout( true );
        split.setBorder( null );
        GridHelper helper = new GridHelper( this );
        helper.size( 2, 1 ).stretch().advance();
        helper.space( 5 ).add( uncluedLabel ).advance();
        helper.size( 2, 1 ).add( split ).advance( 0, 1.0 );
        // Update when a state change is triggered
        cc.addStateAction( new Runnable()
        {
            public void run()
            {
                doUpdate();
                synchronized ( CCCluePanel.this )
                {
                    CCCluePanel.this.notifyAll();
                }
            }
        } );
        // Update spelling in displayed clues without regeneration
        cc.getWordMonitor().addListener( new WordListListener()
        {
            // Changes only the labels of rows whose raw grid text equals the old spelling, leaving
            // clue areas and focus alone; skipped while hidden because componentShown runs a full
            // doUpdate anyway.
            public void spellingChanged( String prevWord, String fixed,
                boolean wasTheme )
            {
                if ( !isShowing() )
                    return;
                GridState state = cc.getDisplay().getState();
                for ( int i = 0; i < currentWords.length; i++ )
                {
                    String orig = state.getDebugString( currentWords[i]
                        .getWordIndex() );
                    if( prevWord.equals( orig ) )
                        currentOrigs[i].setText( fixed );
                }
            }

            // Word list changes may alter every original form, so all rows are refreshed.
            public void wordListChanged()
            {
                doUpdate();
            }
        } );
        // Create listener and install
        gridSelectionListener = new Runnable()
        {
            public void run()
            {
                if ( !isShowing() )
                    return;
                int w = cc.getDisplay().getSelectedWord();
                showSelection( w, false );
                synchronized ( CCCluePanel.this )
                {
                    CCCluePanel.this.notifyAll();
                }
            }
        };
        cc.getDisplay().addSelectionListener( gridSelectionListener );
        // Showing the panel hides the letter panel and brings rows, selection and suggestions up
        // to date; fullyShowing is set only after that refresh.
        addComponentListener( new ComponentAdapter()
        {
            @Override
            public void componentShown( ComponentEvent e )
            {
                cc.getLetterPanel().setVisible( false );
                updateClueVisibility();
                int w = cc.getDisplay().getSelectedWord();
                doUpdate();
                showSelection( w, false );
                synchronized ( CCCluePanel.this )
                {
                    CCCluePanel.this.notifyAll();
                }
                fullyShowing = true;
            }

            @Override
            public void componentHidden( ComponentEvent e )
            {
                fullyShowing = false;
            }
        } );
    }

    /**
     * Update the panel when the grid has changed. This updates the number of
     * unclued words, and regenerates the word and clue list if the currently
     * selected grid has changed.
     */
    private synchronized void doUpdate()
    {
        // Reset on every update so the first edit after any state change pushes a new undo entry;
        // it's reset even when hidden.
        lastChanged = -1;
        // Hidden panels skip the work; componentShown calls doUpdate before the panel can be used.
        if ( !isShowing() )
            return;
        GridState state = cc.getDisplay().getState();
        updateClueCount( state );
        WordGrid g = state.getGrid();
        Font labelf = UIManager.getDefaults().getFont( "Label.font" );
        Font bf = labelf.deriveFont( Font.BOLD );
        // A new grid means a new word set, so every row, listener and the layout are rebuilt; the
        // same grid only needs labels, fonts and clue text refreshed in place.
        if ( g != currentGrid )
        {
            // Recreate word/clue list
            currentGrid = g;
            currentSelection = -1;
            int total = g.getWordCount();
            currentWords = new Word[total];
            for ( int i = 0; i < total; i++ )
                currentWords[i] = g.getWord( i );
            // Sorted by Word's natural order; the Across loop further down stops at the first word
            // whose direction isn't 0, so it relies on this order putting every direction 0 word
            // first.
            Arrays.sort( currentWords );
            currentOrigs = new JLabel[total];
            currentClues = new JTextArea[total];
            currentNums = new RightLabel[total];
            RightLabel[] nums = new RightLabel[total];
            JLabel[] origs = new JLabel[total];
            JTextArea[] clues = new JTextArea[total];
            int maxWidthNum = 0, maxWidthOrig = 0;
            // Without Java 6 features there's no baseline alignment, so each row is its own small
            // grid whose spacer columns are sized to the widest number and word labels measured
            // here, keeping columns aligned across rows.
            boolean simple = !CompatibilityUtil.HAS_1_6_FEATURES;
            for ( int i = 0; i < total; i++ )
            {
                final Word w = currentWords[i];
                int index = w.getWordIndex();
                // Raw grid text, captured per row for the popup menu and mapped to its original
                // form for the label.
                final String rawWord = state.getDebugString( index );
                MouseAdapter ma = new MouseAdapter()
                {
                    @Override
                    public void mousePressed( MouseEvent e )
                    {
                        if ( e.isPopupTrigger() )
                            doPopupMenu( e, rawWord );
                    }

                    @Override
                    public void mouseReleased( MouseEvent e )
                    {
                        if ( e.isPopupTrigger() )
                            doPopupMenu( e, rawWord );
                    }
                };
                RefocusListener rl = new RefocusListener( i );
                // Text such as " 12. ", right-aligned so the numbers line up.
                RightLabel num = new RightLabel( " " + w.getPrintNumber()
                    + ". " );
                num.addMouseListener( rl );
                num.setBackground( Color.white );
                num.setOpaque( true );
                if ( simple )
                {
                    Dimension min = num.getMinimumSize();
                    maxWidthNum = Math.max( maxWidthNum, min.width );
                }
                nums[i] = num;
                JLabel orig = new JLabel( cc.getWordList().getOrigWord(rawWord) );
                orig.addMouseListener( rl );
                orig.setBackground( Color.white );
                orig.setOpaque( true );
                // Theme words get the bold font.
                if ( state.isTheme( index ) )
                    orig.setFont( bf );
                if ( simple )
                {
                    Dimension min = orig.getMinimumSize();
                    maxWidthOrig = Math.max( maxWidthOrig, min.width );
                }
                origs[i] = orig;
                // Built after currentWords is filled, as MyTextArea reads its word index at
                // construction.
                JTextArea clue = new MyTextArea( state.getClue( index ),
                    labelf, i );
                // The popup is checked on both press and release, because which of the two is the
                // popup trigger varies by platform.
                num.addMouseListener( ma );
                orig.addMouseListener( ma );
                clue.addMouseListener( ma );
                clues[i] = clue;
                currentOrigs[i] = orig;
                currentClues[i] = clue;
                currentNums[i] = num;
            }
            // Always need to change layout when changing which words
            JPanel p = new SPanel();
            p.setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 5 ) );
            p.setBackground( Color.white );
            // In the Java 6 layout all rows share one grid anchored on the text baseline, so
            // number, word and clue of a row line up.
            GridHelper gh = new GridHelper( p ).anchor( CompatibilityUtil.GRID_BASELINE );
            Box box = Box.createVerticalBox();
            JLabel label = new JLabel( "<html><b>Across</b></html>", SwingConstants.LEFT );
            if ( simple )
            {
                p.setLayout( new BorderLayout() );
                p.add( box, BorderLayout.CENTER );
                GridHelper gh2 = new GridHelper();
                gh2.add( label ).stretch();
                box.add( gh2.getContainer() );
            }
            else
                gh = gh.space().space().space( 5 ).stretch().advance();
            if ( !simple )
                gh.size( 4, 1 ).add( label ).advance();
            int j;
            for ( j = 0; j < total; j++ )
            {
                // The first word with a direction other than 0 ends the Across rows; j carries on
                // from there into the Down loop.
                if ( currentWords[j].getDirection() != 0 )
                    break;
                RightLabel num = nums[j];
                JLabel orig = origs[j];
                JTextArea clue = clues[j];
                if ( simple )
                {
                    GridHelper p2 = new GridHelper()
                        .anchor( GridBagConstraints.NORTHEAST )
                        .fill( GridBagConstraints.HORIZONTAL )
                        .anchor( CompatibilityUtil.GRID_BASELINE );
                    p2.space( maxWidthNum ).space( maxWidthOrig ).space( 5 )
                        .stretch().advance();
                    p2.add( num ).add( orig ).space().add( clue ).advance();
                    box.add( p2.getContainer() );
                }
                else
                {
                    gh.fill( GridBagConstraints.HORIZONTAL ).add( num );
                    gh.fill( GridBagConstraints.HORIZONTAL ).add( orig );
                    gh.space();
                    gh.add( clue ).advance();
                }
            }
            label = new JLabel( "<html><b>Down</b></html>", SwingConstants.LEFT );
            if ( simple )
            {
                // 15 pixels of gap between the Across and Down sections.
                box.add( Box.createVerticalStrut( 15 ) );
                GridHelper gh2 = new GridHelper();
                gh2.add( label ).stretch();
                box.add( gh2.getContainer() );
            }
            else
            {
                gh.advance( 15 );
                gh.size( 4, 1 ).add( label ).advance();
            }
            for ( ; j < total; j++ )
            {
                RightLabel num = nums[j];
                JLabel orig = origs[j];
                JTextArea clue = clues[j];
                if ( simple )
                {
                    GridHelper p2 = new GridHelper();
                    p2.space( maxWidthNum ).space( maxWidthOrig ).space( 5 )
                        .stretch().advance();
                    p2.add( num ).add( orig ).space().add( clue ).advance();
                    box.add( p2.getContainer() );
                }
                else
                {
                    gh.fill( GridBagConstraints.HORIZONTAL ).add( num );
                    gh.fill( GridBagConstraints.HORIZONTAL ).add( orig );
                    gh.space();
                    gh.add( clue ).advance();
                }
            }
            // Glue or a weighted last row takes any leftover height, so the rows stay at the top.
            if ( simple )
                box.add( Box.createVerticalGlue() );
            else
                gh.advance( 0, 1.0 );
            JScrollPane pane = new JScrollPane( p );
            pane.setPreferredSize( new Dimension( 10, 10 ) );
            // Replaces the previous list and validates so the new rows are laid out and painted at
            // once.
            wordPanel.removeAll();
            wordPanel.add( pane, BorderLayout.CENTER );
            pane.invalidate();
            wordPanel.validate();
            wordPanel.repaint();
        }
        else
            for ( int i = 0; i < currentWords.length; i++ )
            {
                Word w = currentWords[i];
                int index = w.getWordIndex();
                // Same grid: the row order and text areas stay, so focus and scroll position are
                // kept while labels, fonts and clues follow the state.
                currentOrigs[i].setText( cc.getWordList().getOrigWord(
                    state.getDebugString( index ) ) );
                currentOrigs[i].setFont( state.isTheme( index ) ? bf : labelf );
                // Goes through the setText override, so borders follow emptiness, but nothing is
                // written back to the state.
                currentClues[i].setText( state.getClue( index ) );
            }
    }

    /** Update the count of unclued words. */
    private void updateClueCount( GridState state )
    {
        // A null state counts as 0 unclued words.
        int unclued = state == null ? 0 : state.countUncluedWords();
        uncluedLabel.setText( unclued + " unclued words." );
    }

    /** Make the clue panel visible if there is a clue database. */
    private void updateClueVisibility()
    {
        ClueData data = cc.getClueData();
        // The suggestion panel and its divider are shown only while clue data is loaded.
        cluePanel.setVisible( data != null );
        split.setDividerSize( data != null ? DIVIDER_SIZE : 0 );
    }

    /** Present a popup panel to edit the word. */
    protected void doPopupMenu( MouseEvent e, String word )
    {
        // The menu comes from CrosswordCreator for the raw grid text and opens at the mouse
        // position inside the clicked component.
        JPopupMenu menu = cc.createWordPopup( this, word );
        menu.show( e.getComponent(), e.getX(), e.getY() );
    }

    /**
     * Show the selection marked at the specified word index.
     * @param word
     *            the word index in the current grid, or -1 to deselect all
     * @param focus
     *            whether to assign keyboard focus to the current selection
     */
    public synchronized void showSelection( int word, boolean focus )
    {
        // Linear search for the row holding the grid word index; a word not in the rows, including
        // -1, falls through to clearing the highlight.
        for ( int i = 0, max = currentWords.length; i < max; i++ )
            if ( currentWords[i].getWordIndex() == word )
            {
                final JTextArea clue = currentClues[i];
                // Only on a row change is the old highlight cleared and the new one set, so
                // repeated calls for the same word just scroll and maybe focus.
                if ( currentSelection != i )
                {
                    if ( currentSelection != -1 )
                    {
                        currentOrigs[currentSelection].setBackground( Color.white );
                        currentNums[currentSelection].setBackground( Color.white );
                    }
                    currentSelection = i;
                    if ( currentSelection != -1 )
                    {
                        // Light blue background on the number and word labels marks the selected
                        // row.
                        Color theColor = new Color( 0xddeeff );
                        currentOrigs[currentSelection].setBackground( theColor );
                        currentNums[currentSelection].setBackground( theColor );
                    }
                }
                ensureSelectionVisible( i );
                // Focus is requested when the caller asks, or when the auto-select setting is on
                // and this call didn't come from a clue's own focus handler; invokeLater defers it
                // until the current event has finished.
                if ( focus || CCConfig.getAutoSelectClues() && !roboFocusing )
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        public void run()
                        {
                            clue.requestFocusInWindow();
                        }
                    } );
                return;
            }
        // If not a valid word, select nothing at all
        if ( currentSelection != -1 )
        {
            currentOrigs[currentSelection].setBackground( Color.white );
            currentNums[currentSelection].setBackground( Color.white );
        }
        currentSelection = -1;
    }

    /** Make sure the selected word is visible to the user. */
    private void ensureSelectionVisible( int i )
    {
        JTextArea clue = currentClues[i];
        // The rectangle reaches 20 pixels above and below the area so nearby lines show too: a 30
        // pixel area asks for y -20 to 50.
        clue.scrollRectToVisible( new Rectangle( 0, -20, clue.getWidth(),
            clue.getHeight() + 40 ) );
    }
}
