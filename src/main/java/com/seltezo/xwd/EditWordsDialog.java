/*
 * Builds a modal Swing dialog that either steps through a given array of words for editing or
 * accepts new words one after another, and writes each entry's spelling, score and dictionary
 * membership back to the active word list and its underlying dictionary list. The Next action,
 * fired by its button or by Enter in either text field, validates the fields, applies the changes,
 * then advances and calls showCurrentWord. showCurrentWord fills the labels and fields and then
 * resets the per-dictionary Change and Delete check boxes through updateFieldSelections. The
 * shared isChanged flag, set by the key and check-box listeners, decides whether a Change box is
 * pre-checked, while ignoreFieldChanges is raised around programmatic updates so they do not count
 * as user edits. The Advanced button shows or hides the check-box panel, resizes the dialog to
 * match, and saves that choice in user preferences.
 */
package com.seltezo.xwd;

import com.seltezo.util.GUIUtil;
import com.seltezo.util.GridHelper;
import com.seltezo.util.NumberVerifier;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Helper class for making the "add words" and "edit words" dialog boxes.
 */
public class EditWordsDialog extends JDialog {

    /**
     * User preference node that keeps the Advanced panel's shown or hidden state between runs,
     * under ADVANCED_KEY.
     */
    final Preferences prefsNode = Preferences.userRoot().node 
                                          ("/beekeeper labs/crossfire");

    private static final String ADVANCED_KEY = "advanced edit";

    private final String[] words;
    /**
     * Letter-only forms of words, from list.getLetters, at the same indexes. These, not the
     * displayed spellings, are the keys for list lookups. Null in add mode.
     */
    private final String[] compWords;
    private final BuffWordList list;
    /**
     * Dictionary-level list that per-dictionary changes go to: the active list itself, or the
     * list's source when the active list wraps another.
     */
    private final CCDictionaries.CCWordList baseList;
    private JLabel letterLabel;
    private JLabel clueLabel;
    private JTextField scoreField;
    private JTextField wordField;
    private JButton advancedButton;
    private JButton nextButton;
    /**
     * Position in words of the entry being shown; stays 0 in add mode.
     */
    private int currentIndex;
    private JComponent dictBox;
    private Component stretchBox;
    private final ClueData clueData;
    /**
     * Index of the primary dictionary, read once when the panel is built. It is the fallback row
     * whose Change box gets pre-checked.
     */
    private int primaryIndex;
    /**
     * Cached panel height; 0 means getDictHeight has not computed it yet.
     */
    private int dictHeight;
    /**
     * One box per dictionary, in the order of CCDictionaries.getDictionaries(), so bit ix of every
     * dictionary BitSet here refers to row ix.
     */
    private ArrayList<JCheckBox> dictChecks;
    private ArrayList<JCheckBox> dictDelChecks;
    private final boolean isAddDialog;
    /**
     * True once the current entry counts as edited, which makes updateFieldSelections pre-check a
     * Change box. It is always true in add mode and reset to false for each new word in edit mode.
     */
    protected boolean isChanged;
    private boolean ignoreFieldChanges;
    /**
     * Set only when the Next action calls baseList.change; spelling or score edits that touch only
     * the lists' entries do not set it.
     */
    private boolean changeMade = false;

    /**
     * Values of changeType in the Next action. A negative value instead encodes a dictionary index
     * ix as -1 - ix.
     */
    private static final int UNCHANGED = 0;
    private static final int CHANGED = 1;
    private static final int DELETE = 2;

    public boolean wasChangeMade() {
        return changeMade;
    }

    public EditWordsDialog(Component parent, String[] wordList, 
                           BuffWordList activeList, ClueData newClueData,
                           boolean isAddDialog) {

        super (JOptionPane.getFrameForComponent (parent), 
               isAddDialog ? "Add words" : "Edit words", true);
        words = wordList;
        currentIndex = 0;
        list = activeList;
        // Throws ClassCastException unless the active list, or its source, is a CCWordList.
        baseList = (list instanceof CCDictionaries.CCWordList) ? ((CCDictionaries.CCWordList) list) :
                   (CCDictionaries.CCWordList) list.getSource();
        clueData = newClueData;
        this.isAddDialog = isAddDialog;

        // Letter forms are computed once up front, because the stored entries may be respelled as
        // the dialog advances.
        if (!isAddDialog) {
            compWords = new String [words.length];
            for (int s = 0; s < words.length; s++)
                compWords[s] = list.getLetters (words[s]);
        } else {
            compWords = null;
        }

        // The same action serves the Exit button and the Escape key registered below.
        AbstractAction exitAction = new AbstractAction ("Exit") { 
            public void actionPerformed (ActionEvent ae) { dispose(); }
        };

        JPanel mainPanel = new JPanel();
        buildMainPanel (mainPanel, exitAction);

        // Fills the labels and fields before pack, so the packed size allows for the first word's
        // text.
        showCurrentWord (false);
        mainPanel.setBorder (BorderFactory.createEmptyBorder (15, 15, 15, 15));
        getContentPane().add (mainPanel);
        mainPanel.registerKeyboardAction 
             (exitAction, KeyStroke.getKeyStroke ("ESCAPE"), 
              JComponent.WHEN_IN_FOCUSED_WINDOW);

        setDefaultCloseOperation (JDialog.DISPOSE_ON_CLOSE);
        pack();

        // Read after pack so the Advanced action grows the packed height by the panel height.
        // doClick runs that action as a click would, which also writes the same preference value
        // back.
        boolean showAdv = prefsNode.getBoolean(ADVANCED_KEY, false);
        if (showAdv) advancedButton.doClick();
    }

    private void buildMainPanel (JPanel mainPanel, Action exitAction) {

        GridHelper gh = new GridHelper (mainPanel);
        GUIUtil.SelectAllFocusAdapter adapter = 
                new GUIUtil.SelectAllFocusAdapter();

        letterLabel = new JLabel ("");
        clueLabel = new JLabel ("");

        scoreField = new JTextField (6);
        // Next also calls this verifier directly, so a rejected score blocks applying changes as
        // well as leaving the field.
        scoreField.setInputVerifier (new NumberVerifier ("word score", true, 
                                                         false));
        scoreField.addFocusListener (adapter);
        wordField = new JTextField (35);
        wordField.addFocusListener (adapter);

        AbstractAction nextAction = makeNextAction();
        nextButton = new JButton (nextAction);
        JButton exitButton = new JButton (exitAction);
        advancedButton = new JButton (makeAdvancedAction());
        advancedButton.setFocusable (false);

        // Enter in either text field runs Next.
        wordField.addActionListener (nextAction);
        scoreField.addActionListener (nextAction);

        if (isAddDialog) {

            wordField.addKeyListener (makeAddKeyListener());

            // In add mode every entry is new, so a Change box is always pre-checked for it.
            isChanged = true;
        } else {
            KeyListener kl = makeEditKeyListener();
            wordField.addKeyListener (kl);
            scoreField.addKeyListener (kl);
        }

        gh.space().stretch().space().advance();
        gh.add (new GUIUtil.RightLabel ("Letters: ")).add (letterLabel).advance();
        if (clueData != null)
            gh.add (new GUIUtil.RightLabel ("Clue: ")).add (clueLabel).advance();
        gh.advance (10);
        // The score row comes before the spelling in edit mode and after it in add mode.
        if (!isAddDialog)
            gh.add (new GUIUtil.RightLabel ("Score: ")).add (scoreField).advance();
        gh.add (new GUIUtil.RightLabel ("Spelling: ")).add (wordField).advance();
        if (isAddDialog)
            gh.add (new GUIUtil.RightLabel ("Score: ")).add (scoreField).advance();
        // The strut takes the vertical slack while dictBox is hidden; the Advanced action swaps
        // their visibility.
        stretchBox = Box.createVerticalStrut (20);
        gh.weight (0.0, 1.0).add (stretchBox).advance();
        dictBox = buildBoxPanel();
        gh.size (3, 1).weight (1.0, 1.0).add (dictBox).advance();
        dictBox.setVisible (false);
        JPanel bottomPanel = new JPanel();
        GridHelper gh2 = new GridHelper (bottomPanel);
        gh2.add (advancedButton).stretch();
        gh2.add (nextButton).space (5).add (exitButton);
        gh.size(3, 1).add (bottomPanel);
    }


    private KeyListener makeAddKeyListener() {

        return new KeyAdapter() {
        
            public void keyTyped (KeyEvent e) {
                // keyTyped fires before the character reaches the field's document, so the refresh
                // is deferred with invokeLater to read the updated text. showCurrentWord then
                // recomputes letters, clue and dictionary boxes for the partial word.
                SwingUtilities.invokeLater (new Runnable () {
                    public void run() {
                        showCurrentWord (false);
                    }
                });
                super.keyTyped(e);
            }
        };
    }


    private KeyListener makeEditKeyListener() {

        return new KeyAdapter() {
            public void keyTyped (KeyEvent e) {
                super.keyTyped (e);
                // Only the first non-Enter keystroke after a reset counts; Enter is left out
                // because it fires Next. The deferred updateFieldSelections then pre-checks the
                // best dictionary's Change box for the current word.
                if ((!ignoreFieldChanges) && (!isChanged) && 
                    (e.getKeyChar() != '\n')) {

                    isChanged = true;
                    SwingUtilities.invokeLater (new Runnable () {
                        public void run() {
                            updateFieldSelections (compWords[currentIndex]);
                        }
                    });
                }
            }
        };
    }


    private AbstractAction makeAdvancedAction() {

        return new AbstractAction (">> Advanced") {
            // The toggle state lives in this action instance and starts false, meaning hidden.
            private boolean isAdvancedShowing;
            public void actionPerformed (ActionEvent ae) {
                Dimension size = getSize();
                if (isAdvancedShowing) {
                    isAdvancedShowing = false;
                    advancedButton.setText (">> Advanced");
                    dictBox.setVisible (false);
                    stretchBox.setVisible (true);
                    // Shrinks by the same amount it grew, because getDictHeight is cached after
                    // its first call.
                    setSize(new Dimension(size.width, 
                                      size.height - getDictHeight()));
                    prefsNode.putBoolean (ADVANCED_KEY, false);
                } else {
                    isAdvancedShowing = true;
                    advancedButton.setText ("<< Advanced");
                    dictBox.setVisible (true);
                    stretchBox.setVisible (false);
                    setSize(new Dimension(size.width, 
                                          size.height + getDictHeight()));
                    prefsNode.putBoolean (ADVANCED_KEY, true);
                }
            }
        };
    }

    private JComponent buildBoxPanel() {

        primaryIndex = CCDictionaries.getPrimaryIndex();

        JPanel bp = new JPanel();
        JScrollPane sp = new JScrollPane(bp);
        sp.setPreferredSize(new Dimension(10, 100));
        sp.setBorder(null);

        GridHelper gh = new GridHelper(bp);
        gh.space().stretch().space();
        gh.space(10).space();
        gh.advance();

        dictChecks = new ArrayList<JCheckBox>();
        dictDelChecks = new ArrayList<JCheckBox>();
        // Row dix and the BitSet index dix both refer to element dix of this list.
        ArrayList dictFiles = CCDictionaries.getDictionaries();
        gh.add(new JLabel("Dictionary")).space().add(new JLabel("Change"));
        gh.space().add(new JLabel("Delete"));
        gh.advance();

        gh.size(5, 1).add(new JSeparator()).advance();

        int size = dictFiles.size();
        for (int dix = 0; dix < size; dix++) {
            String dictName = ((File) dictFiles.get(dix)).getName();
            if (dix == primaryIndex) {
                // HTML markup shows the primary dictionary's name in bold italic.
                dictName = "<html><b><i>" + dictName + "</i></b></html>";
            }
            gh.add(new JLabel(dictName));
            JCheckBox cb = new JCheckBox();
            cb.setOpaque(false);
            gh.space().add(cb);
            dictChecks.add(cb);
            JCheckBox db = new JCheckBox();
            db.setOpaque(false);
            gh.space().add(db);
            gh.advance();
            dictDelChecks.add(db);
            // Each box gets its own listener that names itself first, so checking either box of a
            // row clears the other box in that row.
            cb.addItemListener(new XorListener(cb, db));
            db.addItemListener(new XorListener(db, cb));
            cb.setFocusable(false);
            db.setFocusable(false);
        }
        gh.advance(0, 1.0);
        JPanel tPanel = new JPanel();
        GridHelper gh2 = new GridHelper(tPanel);
        gh2.stretch().advance(20);
        gh2.add(sp).advance(0, 1.0);
        gh2.advance(20);
        return tPanel;
    }



    /**
     * Keeps a row's Change and Delete boxes from both being checked, and records user toggles in
     * isChanged. As constructed in buildBoxPanel, mCb is always the box the listener is attached
     * to and mDb is the other box of the row, so the source test holds for each event. When the
     * source becomes checked while its partner is checked, the partner is cleared. That fires the
     * partner's listener, which changes nothing further because its box is now unchecked.
     */
    private final class XorListener implements ItemListener {
        
        private final JCheckBox mDb;
        private final JCheckBox mCb;

        private XorListener(JCheckBox checkBox, JCheckBox delBox) {
            mDb = delBox;
            mCb = checkBox;
        }

        public void itemStateChanged(ItemEvent ie) {
            if (ie.getSource() == mCb) {
                if (mCb.isSelected() && mDb.isSelected())
                    mDb.setSelected(false);
            }
            if (!ignoreFieldChanges)
                isChanged = true;
        }
    }

    /**
     * Height the dialog grows by when the check-box panel is shown. It is 20, plus the preferred
     * height of the grid holding the boxes, plus the top and bottom insets of that grid and of its
     * three enclosing containers (viewport, scroll pane, outer panel), capped at 200. For example,
     * a grid of height 150 with 4 pixels of insets in total gives 174, and a grid of height 300
     * gives 200. It is computed once and needs at least one dictionary, since it starts from
     * dictChecks.get(0).
     */
    public int getDictHeight() {
        if (dictHeight == 0) {
            dictHeight = 20;
            Container c1 = dictChecks.get(0).getParent();
            dictHeight += c1.getPreferredSize().height;
            Insets i = c1.getInsets();
            dictHeight += i.top + i.bottom;
            c1 = c1.getParent();
            i = c1.getInsets();
            dictHeight += i.top + i.bottom;
            c1 = c1.getParent();
            i = c1.getInsets();
            dictHeight += i.top + i.bottom;
            c1 = c1.getParent();
            i = c1.getInsets();
            dictHeight += i.top + i.bottom;
            if (dictHeight > 200) dictHeight = 200;
        }
        return dictHeight;
    }

    private AbstractAction makeNextAction() {

        return new AbstractAction ("Next") { 

            // Applies the current entry and moves on. Each early return inside the try leaves the
            // dialog on the same word. An empty add-mode entry returns after dispose instead.
            public void actionPerformed (ActionEvent ae) {

                try {
                    // An invalid score stops here, before parsing, and nothing is applied.
                    InputVerifier nv = scoreField.getInputVerifier();
                    if (!nv.shouldYieldFocus (scoreField))
                        return;

                    float score = Float.parseFloat (scoreField.getText());
                    String newWord = wordField.getText();
                    String compNewWord = list.getLetters (newWord);
                    String compOrigWord;
                    String origOrigWord;
                    if (isAddDialog) {
                        compOrigWord = compNewWord;
                        origOrigWord = newWord;
                        // Next with a blank entry closes the add dialog.
                        if (newWord.trim().length() == 0) {
                            dispose();
                            return;     // user clicked next with empty word
                        }
                    } else {
                        compOrigWord = compWords[currentIndex];
                        origOrigWord = words[currentIndex];
                    }

                    String compBaseNewWord;
                    // The base list may reduce spellings differently, so it gets its own lookup
                    // key.
                    if (list != baseList) {
                        compBaseNewWord = baseList.getLetters (newWord);
                    } else {
                        compBaseNewWord = compNewWord;
                    }
                    // In edit mode the new spelling may differ from the original only in what
                    // getLetters drops. In add mode both sides are the same value, so this never
                    // fires.
                    if (!compNewWord.equals (compOrigWord)) {
                        JOptionPane.showMessageDialog (EditWordsDialog.this,
                                            "Misspelled word: " + newWord + 
                                            " vs. " + origOrigWord);
                        return;
                    }
                    // Bit ix is set when dictionary ix currently holds the word.
                    BitSet origWS = list.getWordDictionaries (compOrigWord);
                    BitSet changeWS = new BitSet (dictChecks.size());
                    BitSet deleteWS = new BitSet (dictChecks.size());
                    int changeType = UNCHANGED;
                    int size = dictChecks.size();
                    for (int ix = 0; ix < size; ix++) {
                        if (dictChecks.get(ix).isSelected()) changeWS.set(ix);
                        if (dictDelChecks.get(ix).isSelected()) 
                            deleteWS.set(ix);
                    }

                    // Scans dictionaries in index order. A checked Change box before the first
                    // holding dictionary gives CHANGED. Reaching a holding dictionary that is not
                    // marked for deletion ends the scan: it gives UNCHANGED, or -1 - ix if every
                    // earlier holder was marked Delete. For example, a word in dictionaries 0 and
                    // 2 with only Delete 0 checked gives DELETE at 0 and then -3 at 2. If every
                    // holder is marked Delete, the result is DELETE.
                    int cardinality = dictChecks.size();
                    for (int ix = 0; ix < cardinality; ix++) {
                        if (changeWS.get(ix)) {
                            changeType = CHANGED;
                            break;
                        }
                        if (origWS.get(ix)) {
                            if (deleteWS.get(ix)) {
                                changeType = DELETE;
                            } else {
                                if (changeType == DELETE) {
                                    changeType = -1 - ix;
                                } else {
                                    changeType = UNCHANGED;
                                }
                                break;
                            }
                        }
                    }
                    float newScore = score;
                    String realWord = newWord;
                    // A score of -1 is used as the deletion marker, the same value passed to
                    // baseList.change below.
                    if (changeType == DELETE) {
                        newScore = -1f;
                    } else if (changeType < 0) {
                        // Decodes -3 back to dictionary 2 and takes the score and original
                        // spelling the word has there. On IOException the typed spelling and score
                        // are kept.
                        try {
                            WordList.WordInfo oldInfo = 
                                baseList.findWordInfo (-1 - changeType, 
                                                       compBaseNewWord);
                            newScore = oldInfo.score;
                            realWord = oldInfo.orig;
                        } catch (IOException ioe) {
                            // ignore
                        }
                    }
                    // This local shadows the field; it tracks list entry edits only and feeds the
                    // test at the next change call.
                    boolean changeMade = false;
                    if (changeType != UNCHANGED) {
                        // A word the list lacks is added, except when its score is 0 and its
                        // spelling equals its letter form.
                        if (!list.hasWord (compOrigWord)) {
                            if ((newScore != 0) || (!newWord.equals 
                                                        (compOrigWord))) {
                                list.addWord (newWord, newScore);
                                if (baseList != list)
                                    baseList.addWord (realWord, newScore);
                                changeMade = true;
                            }
                        } else {
                            // For an existing entry, spelling and score are updated separately,
                            // and each is mirrored to baseList under the base key.
                            if (!realWord.equals (list.getOrigWord 
                                                            (compOrigWord))) {
                                list.setOrigWord (compOrigWord, realWord);
                                if (baseList != list)
                                    baseList.setOrigWord (compBaseNewWord, 
                                                          realWord);
                                changeMade = true;
                            }
                            if (newScore != list.getWordScore (compOrigWord)) {
                                list.setWordScore (compOrigWord, newScore);
                                if (baseList != list)
                                    baseList.setWordScore (compBaseNewWord, 
                                                           newScore);
                                changeMade = true;
                            }
                        }
                    }
                    // Calls change unless it would only restate membership. It is skipped only
                    // when exactly one Change box is checked, that box is the first dictionary
                    // already holding the word, and no entry edit was made above.
                    if (!changeWS.isEmpty()) {
                        int newWordIx = origWS.nextSetBit(0);
                        if ((newWordIx == -1) || (changeWS.cardinality() != 1) || 
                            (!changeWS.get(newWordIx)) || (changeMade)) {
                            baseList.change (compBaseNewWord, newWord, score, 
                                             changeWS);
                            EditWordsDialog.this.changeMade = true;
                        }
                    }
                    // Each dictionary whose Delete box is checked gets the word with score -1.
                    if (!deleteWS.isEmpty()) {
                        baseList.change (compBaseNewWord, newWord, -1, deleteWS);
                        EditWordsDialog.this.changeMade = true;
                    }
                } catch (Exception e) {
                    // Any exception, such as an unparseable score, is shown with its stack trace,
                    // and the code below still advances.
                    GUIUtil.showStackTraceDialog (EditWordsDialog.this, e);
                }
                if (!isAddDialog) {
                    // Edit mode closes after the last word; otherwise the next word starts as
                    // unedited.
                    currentIndex++;
                    if (currentIndex >= words.length) {
                        dispose();
                        return;
                    }
                    isChanged = false;
                } else {
                    // Add mode clears only the spelling, so the score carries over. isChanged
                    // stays true so the next entry's Change box is pre-checked.
                    ignoreFieldChanges = true;
                    wordField.setText("");
                    ignoreFieldChanges = false;
                    isChanged = true;
                }
                showCurrentWord (true);
            }
        };
    }

    /**
     * Refreshes labels, fields and check boxes for the current entry. In edit mode that entry is
     * compWords[currentIndex] as the list now spells it; in add mode it is whatever the spelling
     * field holds. The clue shows "???" when there is no clue data or no clue for the word.
     */
    private void showCurrentWord (boolean setFocus) {

        String compWord;
        String word;
        String letterStr;
        String clueStr = "???";
        if (!isAddDialog) {
            compWord = compWords[currentIndex];
            word = list.getOrigWord (compWord);
            letterStr = list.deleteNonLetters (word);
        } else {
            word = wordField.getText();
            compWord = list.deleteNonLetters (word);
            letterStr = compWord;
        }
        float score = list.getWordScore (compWord);
        if (clueData != null) {
            ClueData.Clue clue = clueData.getBestClue (word);
            if (clue != null) {
                clueStr = clue.definition;
            }
        }
        letterLabel.setText (letterStr);
        clueLabel.setText (clueStr);

        ignoreFieldChanges = true;
        if (!isAddDialog) {
            wordField.setText (word);
            // The score is shown truncated to an integer, so a stored 7.9 appears as 7.
            scoreField.setText (Integer.toString ((int) score));
            if (setFocus) {
                scoreField.requestFocusInWindow();
                scoreField.selectAll();
            }
        } else {
            // The default of 5 applies only when the field is blank, so an earlier typed score
            // stays for later entries.
            if (scoreField.getText().trim().length() == 0)
                scoreField.setText ("5");
            if (setFocus) {
                wordField.requestFocusInWindow();
                wordField.selectAll();
            }
        }
        ignoreFieldChanges = false;

        updateFieldSelections (compWord);
    }

    /**
     * Pre-checks at most one Change box and clears all Delete boxes, showing Delete only for
     * dictionaries that hold the word. The pre-checked row is the first holding dictionary, or the
     * primary one if no dictionary holds the word or the first holder comes after the primary. For
     * example, with primary 1, a word in dictionaries 2 and 3 gets row 1, and a word in 0 gets row
     * 0. That box is checked only while isChanged is true.
     */
    private void updateFieldSelections (String compWord) {

        BitSet ws = list.getWordDictionaries (compWord);
        // Raised so that the setSelected calls, which fire XorListener, do not mark the entry as
        // changed.
        ignoreFieldChanges = true;
        int bestIndex = ws.nextSetBit(0);
        if ((bestIndex == -1) || (bestIndex > primaryIndex)) 
            bestIndex = primaryIndex;
        int size = dictChecks.size();
        for (int dix = 0; dix < size; dix++) {
            boolean v = ws.get(dix);
            JCheckBox cb = dictChecks.get(dix);
            JCheckBox dcb = dictDelChecks.get(dix);
            cb.setSelected(isChanged && (dix == bestIndex));
            dcb.setSelected(false);
            dcb.setVisible(v);
        }
        ignoreFieldChanges = false;
    }
}
