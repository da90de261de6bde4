/*
 * Shows a modal dialog where the user picks an output file, builds and orders a list of input word
 * lists, and chooses how words are scored and how duplicates are settled, then merges the lists
 * into one text word list. The OK handler turns the radio buttons into the FIXED/FILE/DB and
 * ORIG/BEST codes through selectedButtonValue and passes them, with the list model, to
 * doMergeOperation, which runs inside GUIUtil.operationDialog. doMergeOperation folds the inputs
 * into one UniqueWordMap in list order, writes the result, and disposes the dialog. Any failure
 * comes back as a message string, which the handler shows while the dialog stays open; on success
 * writtenFile is set.
 */
package com.seltezo.xwd;

import com.seltezo.gui.BoldLabel;
import com.seltezo.gui.BrowseButton;
import com.seltezo.util.GUIUtil;
import com.seltezo.util.GridHelper;
import com.seltezo.util.NumberVerifier;
import com.seltezo.util.SystemUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Dialog for joining two or more dictionaries into one. */
public class MergeDictionaryDialog extends JDialog
{
    /**
     * Codes for the word-score strategy; selectedButtonValue maps the three score radio buttons to
     * these values, and doMergeOperation switches on them.
     */
    private static final int FIXED = 0;
    private static final int FILE = 1;
    private static final int DB = 2;
    
    /**
     * Codes for settling duplicate words, shared by the score and punctuation choices; ORIG is 0
     * and BEST is 2.
     */
    private static final int ORIG = 0;
    private static final int BEST = 2;
    
    /** If the operation was completed and a single output file was 
     created, this holds the name of the output file; otherwise it
     is null. */
    public String writtenFile = null;
    
    /** Merges the dict lists in the input files into one list. Returns a 
     non-null error message on failure, null on success.
     @param outputFile The file which will receive the merged results.
     @param fixedScoreField The text field with the number to use as a score
     when the fixed score is chosen.
     @param fixedScorePanel The dialog's main panel; not used.
     @param scoreStrategy How to score the input words
     (can be {@link #FIXED}, {@link #FILE}, or {@link #DB}).
     @param dupScoreStrategy How to score words that appeared in more than
     one dicitionary (can be {@link #ORIG} or {@link #BEST}).
     @param dupPunctStrategy How to punctuate words that appeared in more than
     one dicitionary (can be {@link #ORIG} or {@link #BEST}).
     @param inputFiles A {@link DefaultListModel} containing the filenames of
     the dicts to merge (strings). */
    private String doMergeOperation(String outputFile, JTextField fixedScoreField,
        JPanel fixedScorePanel, int scoreStrategy, int dupScoreStrategy,
        int dupPunctStrategy, DefaultListModel<String> inputFiles)
    {
        // Set up classes to do the operation
        char[] conv = WordList.makeLetterConv(CCDictionaries.getPreserveChars());
        // Collects the merged words; every input map and this one use the same letter conversion,
        // so a word read from any file lands on the same key.
        WordList.UniqueWordMap dest = new WordList.UniqueWordMap(conv);
        // Read only on the FIXED path; on the other paths this 5 is never used.
        float fixedScore = 5; // irrelevant if not needed
        ScoreDatabase.ScoreDBHash scoreDB = null;
        // The score database is loaded only for DB, and only once per merge, before any file is
        // read.
        if (scoreStrategy == FIXED)
            fixedScore = Float.parseFloat(fixedScoreField.getText());
        else if (scoreStrategy == DB)
        {
            try
            {
                scoreDB = ScoreDatabase.readScoreStream(getClass().
                    getResourceAsStream("resources/CrossFire.scores"));
            }
            catch (IOException e)
            {
                // A missing or unreadable score resource is not turned into a message string; it
                // escapes as an unchecked exception.
                throw new RuntimeException(e);
            }
        }

        // Merge word lists into memory
        for (int i = 0, numInputs = inputFiles.size(); i < numInputs; ++i)
        {
            // Files are taken in list order, so index 0, the topmost entry, is merged first, and
            // its entries are the ones the ORIG choices keep.
            File file = new File(inputFiles.get(i));
            try
            {
                WordList.UniqueWordMap dict = WordList.createUniqueMap(file,
                    null, true, conv);
                WordList.UniqueWordMap.Iter iter = dict.getIterator();
                // The iterator yields each word once per file, with its key, its original
                // punctuated form and its file score.
                while (iter.advance())
                {
                    String word = iter.getKey();
                    String orig = iter.getOrig();

                    // Find score for the word.
                    float score;
                    // Any strategy other than FILE or FIXED falls to the database lookup, so DB is
                    // handled by the default branch.
                    switch (scoreStrategy)
                    {
                    case FILE:
                        score = iter.getScore();
                        break;
                    case FIXED:
                        score = fixedScore;
                        break;
                    default:
                        score = ScoreDatabase.getScoreForWord(word, scoreDB);
                        break;
                    }
                    // The -1 default marks a word not yet in dest; any other value means an
                    // earlier file already supplied it.
                    float origScore = dest.getScore(word, -1);
                    if (origScore != -1)
                    {
                        // Word has currently been seen.  Handle duplication.
                        switch (dupScoreStrategy)
                        {
                        // ORIG keeps the score from the earlier, higher file; for example, an
                        // earlier 30 against a new 50 stays 30, while BEST gives 50.
                        case ORIG:
                            score = origScore;
                            break;
                        case BEST:
                            score = Math.max(origScore, score);
                            break;
                        }
                        // The empty default is never used here, since this branch runs only for
                        // words already stored in dest.
                        String origOrig = dest.getOrig(word, "");
                        switch (dupPunctStrategy)
                        {
                        case ORIG:
                            orig = origOrig;
                            break;
                        case BEST:
                            // Ties go to the earlier entry: "ab cd" (5 chars) already stored
                            // against a new "abcd" (4) keeps "ab cd", and two 4-char forms keep
                            // the first.
                            if (origOrig.length() >= orig.length())
                                orig = origOrig;
                            break;
                        }
                    }
                    
                    // Put the word in the dest dict.
                    dest.put(word, orig, score);
                }
                dict = null; // free up all memory associated with it
            }
            catch (OutOfMemoryError e)
            {
                // Returning here stops the merge at this file, so nothing is written and the
                // dialog is not disposed.
                String shortName = file.getName();
                return "<HTML>Word list too large:<br>" +
                    "CrossFire has insufficient memory to load<br>word list " +
                    shortName + ".  Please try a smaller<br>" +
                    "set of words.</HTML>";
            }
            catch (IOException e)
            {
                // The message names the file that failed; the files before it were merged in
                // memory only, and nothing has been written yet.
                return "Couldn't read word list: " + file;
            }
        }
        
        // Write out the word list.
        try
        {
            // The merged map is wrapped in a CCWordList with the same conversion table, so the
            // words it writes use the same letter conversion they were read with.
            CCDictionaries.CCWordList outList = new CCDictionaries.CCWordList(dest, conv);
            outList.setDirty(true);
            outList.writeTextFile(outputFile);
        }
        catch (OutOfMemoryError e)
        {
            // This catch covers running out of memory while building or writing the output list,
            // after every input has already been merged.
            return "<HTML>Word list too large:<br>" +
                "CrossFire has insufficient memory to store<br>merged word list.  " +
                "Please try a smaller<br>set of words.</HTML>";
        }
        catch (IOException e)
        {
            return "Couldn't write word list: " + outputFile;
        }

        // The dialog closes only on full success; each error path returns earlier so that the user
        // can change settings and retry.
        dispose();
        return null;
    }

    /** Returns value corresponding to button which is selected; or -1 if none.
        @param buttons array of buttons to check.
        @param values value corresponding to each button. */
    int selectedButtonValue(JRadioButton[] buttons, int[] values)
    {
        // Buttons and values are parallel arrays; the first selected button in array order decides
        // the result.
        for (int i = 0, n = buttons.length; i < n; ++i)
            if (buttons[i].isSelected())
                return values[i];
        return -1;
    }
    
    public MergeDictionaryDialog(CrosswordCreator parent)
    {
        // Modal over the frame that holds the parent's panel, so the OK handler's code runs while
        // the rest of the window is blocked.
        super(JOptionPane.getFrameForComponent(parent.getPanel()), "Merge Dictionaries", true /*modal*/);

        final JTextField outputField = new JTextField("", 40);
        BrowseButton outputBrowseButton = new BrowseButton(outputField, true,
            "Word lists (.dict)", "txt", "dict");

        // Input-file list panel
        final DefaultListModel<String> listModel = new DefaultListModel<String>();
        final String sep = System.getProperty("path.separator");
        final JList inputList = new JList<String>(listModel);
        JScrollPane listScroll = new JScrollPane(inputList);
        // Never placed in the layout; the Add button writes the chosen file names into it, and the
        // success listener reads them out.
        final JTextField hiddenFileField = new JTextField();
        BrowseButton hiddenAddButton = new BrowseButton(hiddenFileField, false,
            "Word lists (.dict)", "txt", "dict");
        hiddenAddButton.setText("Add");
        hiddenAddButton.setMultiSelectEnabled(true);
        hiddenAddButton.addSuccessListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // With multiple selection the chosen names arrive in one string joined by the
                    // path separator; splitting restores one list entry per file.
                    String[] files = hiddenFileField.getText().split(sep);
                    for (int i = 0; i < files.length; ++i)
                        listModel.addElement(files[i]);
                    // Clearing the field means the next Add starts empty, so names picked earlier
                    // are not added again.
                    hiddenFileField.setText("");
                }
	        });
        final JButton delButton = new JButton(new AbstractAction("Delete")
            {
                public void actionPerformed(ActionEvent e)
                {
                    int[] indices = inputList.getSelectedIndices();
                    // Removes from the highest index down so the remaining selected indices still
                    // point at the right rows; for [1, 3], row 3 goes first, then row 1.
                    for (int i = indices.length - 1; i >= 0; --i)
                        listModel.remove(indices[i]);
                }
		    });
        final JButton upButton = new JButton(new AbstractAction("Up")
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Counts selected rows already packed at the top, which cannot move; indices
                    // ascend, so for [0, 1, 3] rows 0 and 1 stay, row 3 swaps with row 2, and the
                    // selection becomes [0, 1, 2].
                    int offset = 0;
                    
                    int[] indices = inputList.getSelectedIndices();
                    for (int i = 0, n = indices.length; i < n; ++i)
                        if (indices[i] - offset == 0)
                            ++offset;
                        else
                        {
                            String tmp = listModel.get(indices[i] - 1);
                            listModel.set(indices[i] - 1, listModel.get(indices[i]));
                            listModel.set(indices[i], tmp);
                            indices[i]--;
                        }
                    // Reselects the moved rows at their new positions so repeated clicks keep
                    // moving the same entries.
                    inputList.setSelectedIndices(indices);
                }
	        });
        final JButton downButton = new JButton(new AbstractAction("Down")
            {
                public void actionPerformed(ActionEvent ev)
                {
                    // Mirror of Up, walking from the last index; with 5 rows and [1, 4], row 4 is
                    // at the bottom and stays, row 1 swaps with row 2, giving [2, 4].
                    int offset = 1;
                    
                    int[] indices = inputList.getSelectedIndices();
                    for (int i = indices.length - 1; i >= 0; --i)
                        if (indices[i] + offset == listModel.size())
                            ++offset;
                        else
                        {
                            String tmp = listModel.get(indices[i] + 1);
                            listModel.set(indices[i] + 1, listModel.get(indices[i]));
                            listModel.set(indices[i], tmp);
                            indices[i]++;
                        }
                    inputList.setSelectedIndices(indices);
                }
	        });
        ListSelectionListener selListener = new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    // Skips intermediate events while a selection is still being dragged; only the
                    // final selection updates the buttons.
                    if (e.getValueIsAdjusting())
                        return;
                    
                    int numSelected = inputList.getSelectedIndices().length;
                    delButton.setEnabled(numSelected > 0);
                    upButton.setEnabled(numSelected > 0);
                    downButton.setEnabled(numSelected > 0);
                }
            };
        inputList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Called once by hand with a non-adjusting event so Delete, Up and Down start disabled
        // before any row is picked.
        selListener.valueChanged(new ListSelectionEvent(inputList, 0, 0, false));
        inputList.addListSelectionListener(selListener);
        
        // Score panel
        JRadioButton fixedScoreChoice = new JRadioButton("Use fixed score: ", true);
        final JTextField fixedScoreField = new JTextField("5");
        // Only the fixed score uses this verifier; the OK handler calls it explicitly before
        // Float.parseFloat reads the field.
        fixedScoreField.setInputVerifier(new NumberVerifier("fixed score", true, false, 0, Integer.MAX_VALUE));
        JRadioButton fileScore = new JRadioButton("Use score from file (format: 'word;score')");
        JRadioButton dbScore = new JRadioButton("Use CrossFire score database");
        GUIUtil.groupButtons(fixedScoreChoice, fileScore, dbScore);
        // File score ends as the default; fileScore also comes first in the OK handler's array, so
        // it wins there too.
        fileScore.setSelected(true);
        
        // Duplicate score panel
        JRadioButton origScoreChoice = new JRadioButton("Use score from topmost dictionary");
        JRadioButton bestScoreChoice = new JRadioButton("Use highest score", true);
        GUIUtil.groupButtons(origScoreChoice, bestScoreChoice);
        // Topmost-dictionary score ends as the default, and origScoreChoice is first in the OK
        // handler's array as well.
        origScoreChoice.setSelected(true);
        
        // Duplicate punctuation panel
        JRadioButton origPunctChoice = new JRadioButton("Use punctuation from topmost dictionary");
        JRadioButton longPunctChoice = new JRadioButton("Use longest punctuation", true);
        GUIUtil.groupButtons(origPunctChoice, longPunctChoice);
        // Topmost punctuation ends as the default, and is likewise first in the OK handler's
        // array.
        origPunctChoice.setSelected(true);
        
        // Lower buttons
        AbstractAction cancelAction = new AbstractAction("Cancel")
            {
                public void actionPerformed(ActionEvent ev)
                {
                    dispose();
                }
            };
        JButton cancelButton = new JButton(cancelAction);
        cancelButton.setRequestFocusEnabled(false);
        JButton okButton = new JButton("OK");
        
        // General layout
        final JPanel panel = new JPanel();
        GridHelper gh1 = new GridHelper(panel);
        gh1.space().stretch().space().advance();
        
        gh1.add(new BoldLabel("Output file: "));
        gh1.add(outputField);
        gh1.add(outputBrowseButton).advance();
        gh1.advance(10);
        
        gh1.add(new BoldLabel("Input files: "));
        // The input list spans several rows so that the Add, Delete, Up and Down buttons can be
        // stacked beside it.
        gh1.size(1, 7).add(listScroll);
        gh1.add(hiddenAddButton).advance();
        gh1.space().space().add(delButton).advance().advance(8);
        gh1.space().space().add(upButton).advance();
        gh1.space().space().add(downButton).advance().advance(8);
        gh1.advance();
        
        gh1.advance(10);
        gh1.size(3, 1).add(new JSeparator()).advance();
        gh1.advance(10);
        
        gh1.size(3, 1).add(new BoldLabel("For word scores:")).advance();
        
        GridHelper gh2 = new GridHelper();
        gh2.add(fixedScoreChoice).weight(1, 0).add(fixedScoreField).advance();
        gh1.size(3, 1).add(gh2.getContainer()).advance();
        gh1.size(3, 1).add(fileScore).advance();
        gh1.size(3, 1).add(dbScore).advance();
        
        gh1.advance(10);
        gh1.size(3, 1).add(new JSeparator()).advance();
        gh1.advance(10);
        
        gh1.size(3, 1).add(new BoldLabel("If duplicate words have different scores:")).advance();
        gh1.size(3, 1).add(origScoreChoice).advance();
        gh1.size(3, 1).add(bestScoreChoice).advance();
        
        gh1.advance(10);
        gh1.size(3, 1).add(new JSeparator()).advance();
        gh1.advance(10);
        
        gh1.size(3, 1).add(new BoldLabel("If duplicate words have different punctuation:")).advance();
        gh1.size(3, 1).add(origPunctChoice).advance();
        gh1.size(3, 1).add(longPunctChoice).advance();
        
        gh1.advance(10, 1);
        gh1.size(3, 1).add(GUIUtil.createButtonBox(okButton, cancelButton));
        
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        getContentPane().add(panel, BorderLayout.CENTER);
        
        // Dialog maintenance
        panel.registerKeyboardAction(cancelAction, SystemUtil.
            makeShortcut("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Closing the window disposes it as Cancel does, leaving writtenFile null.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        pack();

        // Button event-handling
        okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    final int newScoreStrategy = selectedButtonValue(new JRadioButton[] {
                        fileScore, dbScore, fixedScoreChoice},
                        new int[] { FILE, DB, FIXED });
                    // Only the fixed strategy reads the text field, so the verifier is consulted
                    // only then; a rejected value returns at once and leaves the dialog open.
                    if (newScoreStrategy == FIXED &&
                        !fixedScoreField.getInputVerifier().shouldYieldFocus(fixedScoreField))
                        return;
                    final int dupScoreStrategy = selectedButtonValue(new JRadioButton[] {
                        origScoreChoice, bestScoreChoice},
                        new int[] { ORIG, BEST });
                    final int dupPunctStrategy = selectedButtonValue(new JRadioButton[] {
                        origPunctChoice, longPunctChoice},
                        new int[] { ORIG, BEST });
                    
                    // A one-element array so the anonymous Runnable can hand its result back to
                    // this handler.
                    final String[] errMsg = new String[1];
                    String outputFileName = outputField.getText().trim();
                    // A blank name never reaches the merge; it goes straight to the error message
                    // below.
                    if (outputFileName.length() == 0)
                        errMsg[0] = "No output file specified";
                    else
                    {
                        Runnable r = new Runnable()
                            {
                                public void run()
                                {                            
                                    errMsg[0] = doMergeOperation(outputFileName,
                                        fixedScoreField, panel, newScoreStrategy,
                                        dupScoreStrategy, dupPunctStrategy, listModel);
                                }
                            };

                        String msg = "Merging dictionaries into " + outputField.getText();
                        // The merge runs through operationDialog with the Runnable; errMsg is read
                        // only after this call returns.
                        GUIUtil.operationDialog(panel, "Merging", msg, r);
                    }
                    
                    // A null message means success; only then is writtenFile set to the trimmed
                    // output name.
                    if (errMsg[0] != null)
                        JOptionPane.showMessageDialog(panel, errMsg[0], 
                            "Operation aborted.", JOptionPane.ERROR_MESSAGE);
                    else
                        writtenFile = outputFileName;
                }
            });
    }
    
}
