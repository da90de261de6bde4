/*
 * Runs the crossword construction window: a grid editor driven by keyboard and mouse, side tabs
 * for statistics, words, fill, clues, lookup and rebus entries, and menus for saving, exporting,
 * printing and dictionary work. Edits follow one pattern: pushUndo snapshots the display's current
 * GridState, the caller builds a new GridState for its change, and setState installs it, marks the
 * puzzle modified, recomputes forced-letter highlights and runs every registered state action,
 * such as the statistics and letter-count refreshers. Undo and redo move UndoState snapshots
 * between two stacks, and fileStatusListeners hear about changes to the modified flag or the save
 * file so the window title can follow. The constructor checks registration, builds the interface,
 * loads dictionaries and clue data, then asks for a grid if none was passed in. Unregistered
 * sessions have saving, exporting and printing disabled and are closed by a timer after an hour.
 */
package com.seltezo.xwd;

import com.seltezo.gui.FileEntryField;
import com.seltezo.util.CompatibilityUtil;
import com.seltezo.util.DPIUtil;
import com.seltezo.util.FileUtil;
import com.seltezo.util.FileUtil13;
import com.seltezo.util.GUIUtil;
import com.seltezo.util.GridHelper;
import com.seltezo.util.NetUtil;
import com.seltezo.util.NumberVerifier;
import com.seltezo.util.PersistentCheckBoxMenuItem;
import com.seltezo.util.PersistentTextField;
import com.seltezo.util.StringUtil;
import com.seltezo.util.SystemUtil;
import com.seltezo.util.UnscaledImagePane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.xml.sax.SAXException;

/**
 * Crossword constructor main GUI class.
 */
public class CrossFire {
	/**
	 * Snapshot of the editor state for undo/redo
	 */
	public static final class UndoState {
		/**
		 * 
		 * @param state Current grid state
		 * @param selectedChar Current highlighted grid element
		 * @param selectVertical True for vertical word orientation
		 * @param areaSelection Set of grid elements which are highlighted
		 * @param fillHistory Intermediate fill data
		 * @param modified True if the file has been changed
		 */
		public UndoState(GridState state, int selectedChar, boolean selectVertical, BitSet areaSelection, GridSearchNode fillHistory, boolean modified) {
			// Stores each argument as given, with no copying here; pushUndo, popUndo and doRedo
			// clone the area selection before passing it, so later selection changes on the
			// display cannot alter a stored snapshot.
			this.state = state;
			this.selectedChar = selectedChar;
			this.selectionVertical = selectVertical;
			this.areaSelection = areaSelection;
			this.fillHistory = fillHistory;
			this.modified = modified;
		}
		
		/**
		 * Word grid being copied
		 */
		GridState state;
		/**
		 * Currently-selected grid element
		 */
		int selectedChar;
		/**
		 * Orientation (across or down) of selected word
		 */
		boolean selectionVertical;
		/**
		 * Set of selected characters in grid
		 */
		public BitSet areaSelection;
		/**
		 * State of filling algorithm
		 */
		public GridSearchNode fillHistory;
		/**
		 * true if file has been changed
		 */
		boolean modified;
	}
	
	/**
	 * Stored sequence of actions for undo operation
	 */
	private final LinkedList<UndoState> undoStack = new LinkedList<UndoState>();
	/**
	 * Stored sequence of actions for redo operation
	 */
	private final LinkedList<UndoState> redoStack = new LinkedList<UndoState>();
	/**
	 * State of puzzle since file last written
	 */
	private boolean modified = false;

	/**
	 * Grid of squares which must be entered to solve puzzle
	 */
	private CCGridDisplay gridDisplay;
	/**
	 * Word list used to construct crossword entries
	 */
	protected BuffWordList wordList;
	/**
	 * Clues data of puzzle
	 */
	private ClueData clues;
	
	/**
	 * GUI panel for word assistance menu
	 */
	private JPanel wordsPanel;
	/**
	 * GUI panel for grid filling operations
	 */
	private CCFillPanel fillPanel;
	/**
	 * GUI panel summarizing word frequency in grid
	 */
	private JPanel statsPanel;
	/**
	 * GUI panel for value clue entry 
	 */
	private CCCluePanel cluesPanel;

	/**
	 * Panel containing interface elements
	 */
	private final JPanel panel;
	/**
	 * Menu bar and all sub-menus.
	 */
	private JMenuBar menuBar;
	/**
	 * Status bar at bottom of window with informational message
	 */
	private final JLabel statusBar = new JLabel("");
	/**
	 * true if unable to perform normal user-interaction functions
	 */
	public boolean activeOperation = false;
	/**
	 * true if file regarded as new and not previously associated with any other file
	 */
	protected static boolean neverBeenSaved;
	/**
	 * Function to be called when grid modification state changes (i.e. when a puzzle goes from saved to unsaved, or vice-versa)
	 * (e.g. to display a '*' in the window title)
	 */
	private List<Runnable> fileStatusListeners = new ArrayList<Runnable>();
	/**
	 * Name of save file for current session
	 */
	private static String sessionSaveFile = null;
	
	/**
	 * Indicate if program has been registered
	 */
	private boolean isRegistered;
	
	/**
	 * GUI panel to associate symbols with texts for representation in spell-check output
	 */
	private CCRebusPanel rebusPanel;
	/**
	 * Check for 'Lookup' tab
	 */
	private PersistentCheckBoxMenuItem lookupCheck;
	/**
	 * Check for 'Rebus' tab
	 */
	private PersistentCheckBoxMenuItem rebusCheck;
	/**
	 * GUI panel for reference word lookup
	 */
	private JPanel lookupPanel;

	/**
	 * Clear undo and redo history
	 */
	public final synchronized void clearUndo() {
		// Called when a different grid replaces the session, so undo can no longer step back into
		// the previous puzzle; both toolbar and menu entries are disabled because they share these
		// two Action objects.
		undoStack.clear();
		redoStack.clear();
		undoAction.setEnabled(false);
		redoAction.setEnabled(false);
	}


	/**
	 * Save current state to stack of undo states
	 * 
	 * @return State stored for undo/redo (not a copy)
	 */
	public final synchronized GridState pushUndo() {
		// The display's GridState object is stored itself, not copied, so callers must install a
		// new GridState for their change rather than mutating this one, or the snapshot would
		// change along with it; the returned reference is the base each caller copies from.
		GridState state = gridDisplay.getState();
		undoStack.addLast(new UndoState(
			state, 
			gridDisplay.getSelection(), gridDisplay.isSelectionVertical(), (BitSet)gridDisplay.getAreaSelection().clone(), fillHistory,
			modified));
		// A fresh edit makes the redo history meaningless, so it is dropped and redo disabled,
		// while undo is enabled because the stack now holds at least this entry.
		redoStack.clear();
		undoAction.setEnabled(true);
		redoAction.setEnabled(false);
		return state;		
	}

	/**
	 * Remove last saved state from undo stack
	 * 
	 * @param pushRedo true to save the current state on the redo stack
	 * @return UndoState stored for undo/redo (not a copy)
	 */
	public final synchronized UndoState popUndo(boolean pushRedo) {
		// removeLast throws NoSuchElementException on an empty stack; callers rely on undoAction
		// being disabled whenever undoStack is empty, which the two setEnabled calls below keep in
		// step.
		UndoState state = undoStack.removeLast();
		// With pushRedo the present state is saved first, so doRedo can return to exactly what the
		// user saw before undoing.
		if (pushRedo)
			redoStack.addLast(new UndoState(
				gridDisplay.getState(), 
				gridDisplay.getSelection(), gridDisplay.isSelectionVertical(), (BitSet)gridDisplay.getAreaSelection().clone(), fillHistory,
				modified));
		undoAction.setEnabled(!undoStack.isEmpty());
		redoAction.setEnabled(!redoStack.isEmpty());
		return state;
	}

	/**
	 * Restore the last saved undo state
	 */
	private synchronized void doUndo() {
		// Pops with pushRedo true, then restores through setState(UndoState), which also restores
		// the selection, area selection, rebus entries and the saved modified flag.
		setState(popUndo(true));
	}
	/**
	 * Restore the last saved redo state
	 */
	private synchronized void doRedo() {
		// Mirror of doUndo: the present state goes onto the undo stack directly instead of through
		// pushUndo, because pushUndo would clear the remaining redo entries and break repeated
		// redo.
		UndoState state = redoStack.removeLast();
		undoStack.addLast(new UndoState(
				gridDisplay.getState(), 
				gridDisplay.getSelection(), gridDisplay.isSelectionVertical(), (BitSet)gridDisplay.getAreaSelection().clone(), fillHistory,
				modified));
		undoAction.setEnabled(true);
		redoAction.setEnabled(!redoStack.isEmpty());
		setState(state);
	}

	/**
	 * Fill grid action
	 */
	private final Action fillAction = new CCFillAction(this);
	/**
	 * Set if state is different from previously saved
	 * @param modified Is true if puzzle has been modified
	 */
	public final void setModified(boolean modified) {
		// Listeners run only on a real transition, so calling setModified(true) on an already
		// modified puzzle does not retitle the window again.
		boolean oldModified = this.modified;
		this.modified = modified;
		if (this.modified != oldModified) {
			for (Runnable fileStatusListener : fileStatusListeners) {
				fileStatusListener.run();
			}
		}
	}
	/**
	 * @return Is true if puzzle has been modified
	 */
	public final boolean isModified() {
		return modified;
	}
	/**
	 * Name of the file the grid is saved to
	 * 
	 * @param useSession unused
	 * @return Name of grid file
	 */
	public static String getFileName(boolean useSession) {
		// Takes the session save file, or the stored last save file; for a puzzle never saved it
		// substitutes "New Grid.cfp" in that file's folder, so save and export dialogs suggest a
		// fresh name instead of overwriting the previous puzzle.
		String fileName = getSaveFile(true);
		if (neverBeenSaved) {
			File newFile = new File(FileUtil13.fromCurrentDir(fileName).getParentFile(), "New Grid.cfp");
			fileName = newFile.getPath();
		}
		return fileName;
	}

	/**
	 * Replace current state with other specified one
	 * 
	 * @param newState The new grid state
	 * @param newSearchNode Fill history for the new state
	 */
	public final synchronized void setState(GridState newState, GridSearchNode newSearchNode) {
		// Order matters: the modified flag is set first, the display gets the state, the fill
		// history is replaced (null for manual edits, discarding any fill search progress), the
		// status bar is cleared, forced letters are recomputed, and state actions run last so they
		// read the newly installed state.
		setModified(true);
		gridDisplay.setState(newState, false);
		fillHistory = newSearchNode;
		status("");

		showForcedChars(newState);
		
		for (Runnable stateAction : stateActions) {
			stateAction.run();
		}
	}

	/**
	 * Toggle theme status of the selected word
	 */
	private final Action themeAction = new AbstractAction("Mark selected word as (not) theme") {
		{
			putValue(Action.ACCELERATOR_KEY, SystemUtil.makeShortcut("control T"));
		}
		public final void actionPerformed(ActionEvent e) {
			// getSelectedWord returns -1 when no word is selected, in which case nothing is pushed
			// to the undo stack.
			int selectedWord = -1;
			if ((selectedWord = getDisplay().getSelectedWord()) == -1)
				return;

			// The theme flag is flipped on a copy, leaving the pushed snapshot untouched.
			GridState state = pushUndo();	
			GridState newState = new GridState(state);						
			newState.setTheme(selectedWord, !state.isTheme(selectedWord));			
			setState(newState, null);
		}
	};

	/**
	 * Toggle the circle in the selected square
	 */
	private final Action toggleCircleAction = new AbstractAction("Toggle circle in selected square") {
		{
			putValue(Action.ACCELERATOR_KEY, SystemUtil.makeShortcut("control O"));
		}
		// -1 means no square is selected; block squares are also skipped because they cannot carry
		// a circle.
		public final void actionPerformed(ActionEvent a) {
			int selectedChar;
			if ((selectedChar = getDisplay().getSelection()) == -1)
				return;

			if (getDisplay().getState().getChars()[selectedChar] == '\u007f') 
				return;

			// Circle membership is toggled on a copy; afterwards the selection advances one square
			// along the current direction, as typing a letter does, so circles can be placed in a
			// run.
			GridState state = pushUndo();
			GridState newState = new GridState(state);						
			newState.circles.set(selectedChar, !state.isCircle(selectedChar));
			setState(newState, null);
			selectNextSquare(selectedChar, newState);
		}
	};

	/**
	 * Clear letters (not blocks or theme letters) in the selection or whole grid
	 */
	private final Action clearLettersAction = new AbstractAction("Clear (selected) letters") {
		{
			putValue(Action.ACCELERATOR_KEY, SystemUtil.makeShortcut("control L"));
		}
		public final void actionPerformed(ActionEvent e) {
			// The undo entry is pushed before the selection is inspected, so even a clear that
			// changes nothing adds one undo step.
			GridState state = pushUndo();
	
			BitSet selection = null;
			// An area selection of fewer than two squares counts as none, so with a single
			// selected square the whole grid is cleared.
			if ((selection = getDisplay().getAreaSelection()).cardinality() < 2)
				selection = null;
			
			char[] newChars = state.getChars().clone();
			for (int i = 0; i < newChars.length; i++) {
				if (selection != null && !selection.get(i))
					continue;
				// Blocks and theme letters survive; only ordinary letters become the empty
				// character '\0'. Because blocks are unchanged, the copy keeps the same word
				// layout and can be built from the existing state.
				if (newChars[i] != '\u007f' && !state.isThemeLetter(i))
					newChars[i] = '\0';
			}
			setState(new GridState(state, newChars), null);
		}
	};
	
	/**
	 * Clear all squares in the selection or whole grid
	 */
	private final Action clearGridAction = new AbstractAction("Clear (selected) squares") {
		{
			putValue(Action.ACCELERATOR_KEY, SystemUtil.makeShortcut("control G"));
		}
		public final void actionPerformed(ActionEvent e) {
			// Unlike clearLettersAction, blocks are cleared too, so the word layout may change.
			GridState state = pushUndo();
	
			BitSet selection = null;
			if ((selection = getDisplay().getAreaSelection()).cardinality() < 2)
				selection = null;
	
			char[] newChars = state.getChars().clone();
			// The symmetry option is read once, before the loop, and applies to every square
			// cleared.
			boolean optKeepSym = symmetryCheck.isSelected();
			for (int i = 0; i < newChars.length; i++) {
				if (selection != null && !selection.get(i))
					continue;
				if (optKeepSym) {
					// When a cleared block's 180-degree partner, at index length - 1 - i, is also
					// a block, the partner is emptied too, even outside the selection. Example on
					// a 15x15 grid: clearing a block at 0 also clears a block at 224.
					if (newChars[i] == '\u007f' &&
						newChars[newChars.length - i - 1] == '\u007f') {
						newChars[newChars.length - i - 1] = '\0';
					}
				}
				newChars[i] = '\0';
			}
			// A new WordGrid is built because the block layout may have changed; unlike the
			// block-editing paths in the key and mouse handlers, no updateClues call carries clues
			// over from the old state.
			setState(new GridState(new WordGrid(state.getGrid().getWidth(), state.getGrid().getHeight(), newChars)), null);
			if (selection == null) {
				// Clearing the whole grid treats the result as a new, unsaved puzzle, so the next
				// quick save opens a file dialog rather than overwriting the previous file.
				neverBeenSaved = true;
				announceFileStatusChange();
			}
		}
	};

	/**
	 * Load or create a grid
	 */
	private final Action newGridAction = new AbstractAction("New grid") {
		{
			putValue(Action.ACCELERATOR_KEY, SystemUtil.makeShortcut("control N"));
			putValue(Action.SHORT_DESCRIPTION, "New grid");
			putValue(Action.LARGE_ICON_KEY, new DPIUtil.ImageIcon(CrossFire.class.getResource("resources/load-icon.png")));
		}
		public final void actionPerformed(ActionEvent e) {
			// Offers to save a changed grid or dictionary first; declining, a failed save or
			// cancelling stops the action before any dialog opens.
			if (!checkChangedDataPermission(null, "replacing?", true, true))
				return;
				
			NewCrosswordDialog newGridDialog = new NewCrosswordDialog(panel);
			newGridDialog.setVisible(true);
			GridState newState = newGridDialog.getState();
			// A null state means the dialog was cancelled or loading failed, and the current grid
			// stays as it is.
			if (newState == null)
				return;

			// Undo history is dropped and the selection reset before installing the new grid,
			// since old indices and snapshots belong to the previous puzzle, which may have a
			// different size.
			clearUndo();
			getDisplay().setSelection(-1);
			setState(newState, null);
			rebusPanel.setRebuses(newState.getRebuses());
			// setState always marks the puzzle modified; this corrects it, so a loaded file starts
			// unmodified while a newly created grid counts as unsaved.
			setModified(!newGridDialog.isOldGrid());
			if (!newGridDialog.isOldGrid()) {
				neverBeenSaved = true;
			} else {
				neverBeenSaved = false;
			}
			announceFileStatusChange();
		}
	};

	/**
	 * Quick save action
	 */
	private final Action saveFileAction = new AbstractAction("Quick save") {
		{
			putValue(Action.ACCELERATOR_KEY, SystemUtil.makeShortcut("control S"));
			putValue(Action.SHORT_DESCRIPTION, "Quick save");
			putValue(Action.LARGE_ICON_KEY, new DPIUtil.ImageIcon(CrossFire.class.getResource("resources/save-icon.png")));
		}
		public final void actionPerformed(ActionEvent e) {
			// Quick save writes straight to the current .cfp file when one exists; see doSaveFile
			// for when it falls back to a dialog.
			doSaveFile(true);
		}
	};
	
	private final Action saveFileAsAction = new AbstractAction("Save file as...") {
		{
			putValue(Action.ACCELERATOR_KEY, SystemUtil.makeShortcut("control shift S"));
			putValue(Action.SHORT_DESCRIPTION, "Save file");
		}
		public final void actionPerformed(ActionEvent e) {
			// Passing false makes doSaveFile show the file dialog every time.
			doSaveFile(false);
		}
	};
	/**
	 * Undo action
	 */
	private final Action undoAction = new AbstractAction("Undo") {
		{
			putValue(Action.ACCELERATOR_KEY, SystemUtil.makeShortcut("control Z"));
			putValue(Action.SHORT_DESCRIPTION, "Undo");
			putValue(Action.LARGE_ICON_KEY, new DPIUtil.ImageIcon(CrossFire.class.getResource("resources/left-icon.png")));
		}
		public final void actionPerformed(ActionEvent e) {
			doUndo();
		}
	};
	/**
	 * Redo action
	 */
	private final Action redoAction = new AbstractAction("Redo") {
		{
			putValue(Action.ACCELERATOR_KEY, SystemUtil.makeShortcut("control Y"));
			putValue(Action.SHORT_DESCRIPTION, "Redo");
			putValue(Action.LARGE_ICON_KEY, new DPIUtil.ImageIcon(CrossFire.class.getResource("resources/right-icon.png")));
		}
		public final void actionPerformed(ActionEvent e) {
			doRedo();
		}
	};
	/**
	 * Notifies listeners of word list changes
	 */
	protected WordList.WordListChangeMonitor wordListMonitor = new WordList.WordListChangeMonitor();
	/**
	 * Shows the configuration dialog and applies changed settings
	 */
	private final Runnable configHandler = new Runnable() {
		// Every setting that later triggers reloading is captured before the dialog opens, so
		// changes can be detected afterwards and the raw dictionary setting restored if the user
		// backs out.
		public final void run() {
			ArrayList<File> oldDicts = CCDictionaries.getDictionaries();
			int oldPrimaryDict = CCDictionaries.getPrimaryIndex();
			String oldPreservedChars = CCConfig.getPreservedChars();
			String oldRawDicts = CCConfig.getRawDictionaries();

			int oldOptWidth = CCConfig.getOptWidth();
			String oldClueFile = CCConfig.getClueFile();
			
			CCConfig.showDialog(panel);

			List<File> newDicts = CCDictionaries.getDictionaries();
			String newPreservedChars = CCConfig.getPreservedChars();
			boolean scoreChanged = false;
			{ // handle minAutoFillScore
				// First pass at the minimum score; it is read again after the dictionary and clue
				// loops below, because those loops may reopen the configuration dialog.
				int newMinAutofillScore = CCConfig.getMinAutoScore();
				if (newMinAutofillScore != minAutoFillScore) {
					scoreChanged = true;
				}
				minAutoFillScore = newMinAutofillScore;
			}
			boolean widthChanged = false;
			{ // optimal width
				optWidth = CCConfig.getOptWidth();
				if (optWidth != oldOptWidth) {
					widthChanged = true;
				}
			}
			boolean dictChanged = false;
			// Dictionaries reload only when the file list or the preserved characters changed; the
			// user is first offered to save unsaved dictionary changes, and refusing restores both
			// previous settings and skips the reload.
			if (!newDicts.equals(oldDicts) || !newPreservedChars.equals(oldPreservedChars)) {
				boolean cancelled = false;
				if (!checkChangedDataPermission(oldDicts, "changing?", false, true)) {
					CCConfig.setRawDictionaries(oldRawDicts);
					cancelled = true;

					CCConfig.setPreservedChars(oldPreservedChars);
				}

				// Retry loop: a load failure shows the error and reopens configuration; cancelling
				// that dialog restores the old raw dictionaries and ends the loop, and re-entering
				// the original settings ends it without reloading.
				while (!cancelled) {
					try {
						final List<File> setDictionaries = newDicts;
						Runnable runnable = new Runnable() {
							public final void run() {
								try {
									// Runnable.run cannot throw checked exceptions, so they are
									// wrapped in RuntimeException while runtime exceptions pass
									// through unchanged; the catch below receives either as a
									// Throwable.
									setWordList(setDictionaries);
								} catch (RuntimeException e) {
									throw e;
								} catch (Exception e) {
									throw new RuntimeException(e);
								}
							}
						};
						GUIUtil.operationDialog(panel, "Loading file", "Loading " + newDicts.size() + " dictionary files.", runnable);
						dictChanged = true;
						break;
					} catch (Throwable e) {
						dictChanged = false;
						showDictionaryError(newDicts, e);
						if (!CCConfig.showDialog(panel)) {
							// set dictionary data back to what it was
							cancelled = true;
							CCConfig.setRawDictionaries(oldRawDicts);
							continue;
						}
						newDicts = CCDictionaries.getDictionaries();
						String attemptPreservedChars = CCConfig.getPreservedChars();

						if (newDicts.equals(oldDicts) && attemptPreservedChars.equals(oldPreservedChars))
							break;
						if (!checkChangedDataPermission(oldDicts, "changing?", false, true)) {
							CCConfig.setRawDictionaries(oldRawDicts);
							cancelled = true;
						}
					}
				}
			}
			// An empty clue file path removes clue data from the session and the grid; an
			// unreadable file reopens configuration until a readable file or an empty path is
			// given.
			if (!CCConfig.getClueFile().equals(oldClueFile)) {
				while (true) {
					String newClueFile;
					if ((newClueFile = CCConfig.getClueFile()).length() == 0) {
						clues = null;
						gridDisplay.setClueData(null);
						break;
					}
					try {
						clues = new ClueData(new File(newClueFile));
						gridDisplay.setClueData(clues);
						break;
					} catch (Throwable t) {
						JOptionPane.showMessageDialog(panel, "Can't read clue file: " + newClueFile);
						CCConfig.showDialog(panel);
					}
				}
			}
			{ // handle minAutoFillScore
				// Re-read because the configuration dialog may have been reopened by the loops
				// above, changing the score or width again.
				int newMinAutofillScore = CCConfig.getMinAutoScore();
				if (newMinAutofillScore != minAutoFillScore) {
					scoreChanged = true;
				}
				minAutoFillScore = newMinAutofillScore;

				optWidth = CCConfig.getOptWidth();
				if (optWidth != oldOptWidth) {
					widthChanged = true;
				}
			}
			// The grid's minimum word score is pushed only when it actually changed.
			if (scoreChanged) {
				gridDisplay.setMinWordScore(minAutoFillScore);
			}
			// Any change that alters candidate words notifies word list listeners and recomputes
			// forced letters; the state check covers a handler run before any grid has been set.
			if (scoreChanged || dictChanged || widthChanged) {
				wordListMonitor.announceWordListChange();
				if (getDisplay().getState() != null)
					showForcedChars(getDisplay().getState());
			}
			// These two settings are applied on every run, changed or not; numbering is only
			// touched when it differs from the display.
			longestSubstring = CCConfig.getLongestSubstring();
			if (CCConfig.getShowWordNumbers() != getDisplay().getShowWordNumbers()) {
				getDisplay().setShowWordNumbers(CCConfig.getShowWordNumbers());
			}
		}
	};
  /**
   * Show configuration dialog
   */
  private final AbstractAction configAction = new AbstractAction("Config") {
    public final void actionPerformed(ActionEvent e) {
    	// Delegates to configHandler, which is also handed to SystemUtil.setMacParameters in
    	// createMenubar.
    	configHandler.run();
    }
	};
	/**
	 * Merge word lists and reload dictionaries if needed
	 */
	private Action mergeListAction = new AbstractAction("Merge word lists") {
		public final void actionPerformed(ActionEvent e) {
			// Unsaved dictionary changes are offered for saving before merging; refusing or
			// cancelling stops the merge.
			final List<File> dicts = CCDictionaries.getDictionaries();
			int primaryIndex = CCDictionaries.getPrimaryIndex();

			if (!checkChangedDataPermission(dicts, "merging?", false, true))
				return;

			MergeDictionaryDialog mergeDialog = new MergeDictionaryDialog(CrossFire.this);
			mergeDialog.setVisible(true);
			// A reload happens only when the merge dialog wrote a file, no dictionary changes are
			// pending, and the written file is one of the active dictionaries, compared by
			// absolute path.
			if (!baseWordList.isDirty() && mergeDialog.writtenFile != null) {
				if (dicts.contains(new File(mergeDialog.writtenFile).getAbsoluteFile())) {
					Runnable runnable = new Runnable() {
						public final void run() {
							try {
								setWordList(dicts);
							} catch (RuntimeException e) {
								throw e;
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					};
					GUIUtil.operationDialog(panel, "Loading file", "Loading " + dicts.size() + " dictionary files.", runnable);
				}
			}
		}
	};
	/**
	 * Reload dictionaries from disk, dropping unsaved changes
	 */
	private Action revertDictionaryAction = new AbstractAction("Revert from saved dictionary") {
		public final void actionPerformed(ActionEvent e) {
			// Confirmation is asked only when the dictionary has unsaved changes; a clean
			// dictionary is reloaded without a prompt.
			if (baseWordList.isDirty()) {
				int opt = JOptionPane.showConfirmDialog(panel, "Throw away changes to dictionary?", "Revert?", JOptionPane.YES_NO_OPTION);
				if (opt != JOptionPane.YES_OPTION)
					return;
			}

			List<File> dicts = CCDictionaries.getDictionaries();
			try {
				final List<File> dicts2 = dicts;
				Runnable runnable = new Runnable() {
					public final void run() {
						try {
							setWordList(dicts2);
						} catch (RuntimeException e) {
							throw e;
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				};
				// Loads inside GUIUtil.operationDialog; any failure, wrapped or not, reaches the
				// catch below and is reported by showDictionaryError.
				GUIUtil.operationDialog(panel, "Loading file", "Loading " + dicts.size() + " dictionaries.", runnable);

				return;
			} catch (Throwable t) {
				showDictionaryError(dicts, t);
				return;
			}
		}
	};
	/**
	 * Show the clues tab for the selected word
	 */
	private final Action selectClueAction = new AbstractAction("Select clue for word") {
		{
			putValue(Action.ACCELERATOR_KEY, SystemUtil.makeShortcut("control C"));
		}
		public final void actionPerformed(ActionEvent e) {
			// -1 means no word is selected, and the tab is left unchanged.
			final int word = getDisplay().getSelectedWord(); 
			if (word == -1)
				return;
			// The clue tab is selected first; showing the clue is posted with invokeLater so it
			// runs after the tab switch has been handled by the event queue.
			tabbed.setSelectedComponent(cluesPanel);
			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					cluesPanel.showSelection(word, true);
				}
			});
		}
	};
	/**
	 * Edit the words selected in the current tab or grid
	 */
	private final Action editWordsAction = new AbstractAction("Edit selected words") {
		{
			putValue(Action.ACCELERATOR_KEY, SystemUtil.makeShortcut("control E"));
		}
		public final void actionPerformed(ActionEvent e) {
			String[] selectedWords = null;

			// The selected tab's words take priority when it implements CCTab; otherwise the
			// grid's selected word is used, but only if every square of it is filled.
			Component selComponent = tabbed.getSelectedComponent();
			if (selComponent instanceof CCTab) {
				selectedWords = ((CCTab)selComponent).getSelectedWords();
			}
			if (selectedWords == null) {
				int word = getDisplay().getSelectedWord(); 
				if (word != -1 && getDisplay().getState().isComplete(word)) {
					String selectedWord = getDisplay().getState().getString(word);
					selectedWords = new String[] {selectedWord};
				}
			}
			// Neither a tab selection nor a complete grid word means the editor is not opened.
			if (selectedWords == null || selectedWords.length == 0)
				return;
			
			EditWordsDialog editWordsDialog = new EditWordsDialog(panel, selectedWords, getWordList(), getClueData(), false);
			editWordsDialog.setVisible(true);					
		}
	};
	/**
	 * Add new words to the dictionary
	 */
	private final Action addWordAction = new AbstractAction("Add new word(s)") {
		public final void actionPerformed(ActionEvent e) {
		  // Opens the word editor with no starting words and the final flag set to true, unlike
		  // the edit paths, which pass false.
		  EditWordsDialog editWordsDialog = new EditWordsDialog(panel, null, getWordList(), getClueData(), true);
			editWordsDialog.setVisible(true);
		}
	};
	/**
	 * Container Panel
	 */
	private JPanel sidePanel;
	
	/**
	 * Actions run whenever the grid state is replaced
	 */
	private final ArrayList<Runnable> stateActions = new ArrayList<Runnable>();
	
	/**
	 * Starts from configuration and is refreshed by configHandler and the constructor; read by
	 * other panels through getLongestSubstring.
	 */
	private int longestSubstring = CCConfig.getLongestSubstring();

	/**
	 * File extensions which can be loaded
	 */
	private static final String[] LOAD_EXTS = {"cfp", "grid", "TXT", "puz", "jpz", "ipuz"};

	/**
	 * Exposed so main can route window closing through the same confirm-and-exit path as the menu
	 * entry.
	 */
	public final Action getExitAction() {
		return exitAction;
	}

	/**
	 * Tabbed pane of side panels
	 */
	private JTabbedPane tabbed;

	public final JPanel getPanel() {
		return panel;
	}
	/**
	 * Show a message in the status bar
	 */
	public final void status(String message) {
		// Replaces the whole status text; setState clears it with an empty string on every grid
		// change.
		statusBar.setText(message);
	}

	public final ConstructorGridDisplay getDisplay() { return gridDisplay; }
	/**
	 * Export numbers, clues and words as text
	 */
	private final Action exportWordsAction = new AbstractAction("Numbers, Clues & Words") {
		// Lists are written as tab-separated lines of number, clue and word, with Across entries
		// first and Down entries after a blank line, in UTF-8.
		public final void actionPerformed(ActionEvent e) {
			if (!checkIncompleteClues(getDisplay().getState()))
				return;
			
			SaveFileDialog sfd = new SaveFileDialog("Export numbers, clues & words", "Export textual information", ".txt", "Text files", "txt") {
				// Appends ".txt" unless the name already ends with it, ignoring case. Example:
				// "puzzle" becomes "puzzle.txt", while "PUZZLE.TXT" is kept as is.
				public final String rationalizeFile(String file) {
					if (file.toLowerCase().endsWith(".txt"))
						return file;
					return file + ".txt";
				}
				
				public final String processFile(String file) throws FileNotFoundException, IOException {
					GridState state = getDisplay().getState();
					WordList wordList = getWordList();

					// getSortedWords is called with 0 for the Across list and 1 for the Down list,
					// matching the section headings printed below.
					ArrayList<WordGrid.Word> acrossWords = state.getSortedWords(0);
					ArrayList<WordGrid.Word> downWords = state.getSortedWords(1);

					File out = FileUtil13.fromCurrentDir(file);
					PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), "UTF-8")));
					pw.println("Across");
					for (WordGrid.Word w : acrossWords) {
						// Each word is converted from its grid string through the word list's
						// getOrigWord before printing.
						pw.printf("%s\t%s\t%s%n", w.getPrintNumber(), state.getClue(w.getWordIndex()), wordList.getOrigWord(state.getDebugString(w.getWordIndex())));
					}
					
					pw.println();
					pw.println("Down");
					for (WordGrid.Word w : downWords) {
						pw.printf("%s\t%s\t%s%n", w.getPrintNumber(), state.getClue(w.getWordIndex()), wordList.getOrigWord(state.getDebugString(w.getWordIndex())));
					}
					pw.close();
					return out.getAbsolutePath();
				}
			};
			sfd.setVisible(true);
		}
	};
	/**
	 * Export grid in Across Lite text format
	 */
	private final Action exportTextAction = new AbstractAction("Across Lite Text") {
		public final void actionPerformed(ActionEvent e) {
			final GridState state = getDisplay().getState();
			if (state.getTitle() == null || state.getTitle().length() == 0
					|| state.getAuthor() == null || state.getAuthor().length() == 0
					|| state.getCopyright() == null || state.getCopyright().length() == 0) {
				JOptionPane.showMessageDialog(panel, "Across Lite puzzles must include title, author, and copyright.", "Incomplete puzzle", JOptionPane.ERROR_MESSAGE);
				return;
			}
			char[] chars = state.getChars();
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == '\0') {
					JOptionPane.showMessageDialog(panel, "Across Lite puzzles must be completely filled.", "Incomplete puzzle", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			if (!checkIncompleteClues(state))
				return;

			// Rebus entries from the rebus panel are copied into the state before writing, so the
			// export includes the current table.
			state.setRebuses(new StringUtil(rebusPanel.rebuses));
			SaveFileDialog sfd = new SaveFileDialog("Export Across Lite text", "Export grid as Across Lite text format", ".TXT", "Text files", "txt") {
				public final String rationalizeFile(String file) {
					if (file.toLowerCase().endsWith(".txt"))
						return file;
					// A missing extension is added in upper case; a name already ending in .txt in
					// any case is kept.
					return file + ".TXT";
				}

				public final String processFile(String file) throws FileNotFoundException, IOException {
					try {
						File out = FileUtil13.fromCurrentDir(file);
						// Written as ISO-8859-1 rather than UTF-8.
						Writer writer = new OutputStreamWriter(new FileOutputStream(out), "ISO-8859-1");
						new WritableAcrossLiteGrid(state).write(writer);
						writer.close();
						return out.getAbsolutePath();
					} catch (RuntimeException re) {
						JOptionPane.showMessageDialog(panel, re.getMessage(), "Output error", JOptionPane.ERROR_MESSAGE);
						return null;
					}
				}
			};
			sfd.setVisible(true);
		}
	};
	/**
	 * Export grid in Across Lite binary format
	 */
	private final Action exportBinaryAction = new AbstractAction("Across Lite Binary") {
		public final void actionPerformed(ActionEvent e) {
			final GridState state = getDisplay().getState();
			if (state.getTitle() == null || state.getTitle().length() == 0
					|| state.getAuthor() == null || state.getAuthor().length() == 0
					|| state.getCopyright() == null || state.getCopyright().length() == 0) {
				JOptionPane.showMessageDialog(panel, "Across Lite puzzles must include title, author, and copyright.", "Incomplete puzzle", JOptionPane.ERROR_MESSAGE);
				return;
			}
			char[] chars = state.getChars();
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == '\0') {
					JOptionPane.showMessageDialog(panel, "Across Lite puzzles must be completely filled.", "Incomplete puzzle", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			if (!checkIncompleteClues(state))
				return;

			state.setRebuses(new StringUtil(rebusPanel.rebuses));
			SaveFileDialog sfd = new SaveFileDialog("Export Across Lite binary", "Export grid as Across Lite binary format", ".puz", "Across Lite files", "puz") {
				public final String rationalizeFile(String file) {
					if (file.toLowerCase().endsWith(".puz"))
						return file;
					return file + ".puz";
				}

				// The binary writer receives the raw stream; a runtime exception is reported and
				// null returned, as in the text export.
				public final String processFile(String file) throws FileNotFoundException, IOException {
					try {
						File out = FileUtil13.fromCurrentDir(file);
						FileOutputStream fos = new FileOutputStream(out);
						new WritableAcrossLiteGrid(state).writeBinary(fos);
						fos.close();
						return out.getAbsolutePath();
					} catch (RuntimeException re) {
						JOptionPane.showMessageDialog(panel, re.getMessage(), "Output error", JOptionPane.ERROR_MESSAGE);
						return null;
					}
				}
			};
			sfd.setVisible(true);
		}
	};
	/**
	 * Export grid in ipuz format
	 */
	private final Action exportIPuzAction = new AbstractAction("iPuz") {
		public final void actionPerformed(ActionEvent e) {
			final GridState state = getDisplay().getState();
			if (!checkIncompleteClues(state))
				return;

			state.setRebuses(new StringUtil(rebusPanel.rebuses));
			SaveFileDialog sfd = new SaveFileDialog("Export ipuz", "Export grid as ipuz format", ".ipuz", "ipuz files", "ipuz") {
				public final String rationalizeFile(String file) {
					if (file.toLowerCase().endsWith(".ipuz"))
						return file;
					return file + ".ipuz";
				}

				public final String processFile(String file) throws FileNotFoundException, IOException {
					File out = FileUtil13.fromCurrentDir(file);
					FileOutputStream fos = new FileOutputStream(out);
					Writer writer = new OutputStreamWriter(fos, "UTF-8");
					// The writer is closed in a finally block, so the file handle is released even
					// if IPuzGrid.write throws.
					try {
						new IPuzGrid(state).write(writer);
					} finally {
						writer.close();
					}
					return out.getAbsolutePath();
				}
			};
			sfd.setVisible(true);
		}
	};
	/**
	 * Ask about unsaved changes before exiting
	 * 
	 * @return true if the program may exit
	 */
	private synchronized boolean doExitActions(boolean exit) {
		// Once the user has agreed to exit, later calls return true at once, so the menu exit and
		// the window close do not ask twice.
		try {
			if (exitActionsProcessed)
				return true;
	
			List<File> dicts = CCDictionaries.getDictionaries();
			int dictIndex = CCDictionaries.getPrimaryIndex();
	
			// Refusal or a failed save keeps the program running; any Throwable thrown while
			// asking is swallowed and exiting is allowed.
			if (!checkChangedDataPermission(dicts, "exiting?", true, true)) {
				return false;
			}
	
			exitActionsProcessed = true;
		} catch (Throwable t) {
		}
		return true;
	}
	/**
	 * Handler to exit program
	 */
	private final Runnable exitHandler = new Runnable() {
		public final void run() {
			if (doExitActions(true)) {
				// Exits with status -1 once doExitActions agrees.
				System.exit(-1);
			}
		}
	};
	private final AbstractAction exitAction = new AbstractAction("Exit") {
		public final void actionPerformed(ActionEvent e) {
			exitHandler.run();
		}
	};

	/**
	 * Save dictionary changes
	 */
	private final AbstractAction saveWordsAction = new AbstractAction("Save dictionary") {
		public final void actionPerformed(ActionEvent e) {
			final List<File> dicts = CCDictionaries.getDictionaries();
			int dictIndex = CCDictionaries.getPrimaryIndex();

			// Saves all active dictionaries through doSaveWordList, which reports its own
			// failures.
			doSaveWordList(dicts);						
		}
	};

	/**
	 * State of filling algorithm for the current grid
	 */
	private GridSearchNode fillHistory;
	public final BuffWordList getBaseWordList() { return baseWordList; }
	public final BuffWordList getWordList() { return wordList; }
	public final ClueData getClueData() { return clues; }
	public final void addStateAction(Runnable action) { stateActions.add(action); }
	/**
	 * The field shares a line with its getter; it starts from configuration and is refreshed by
	 * configHandler.
	 */
	public final int getMinAutofillScore() { return minAutoFillScore; } private int minAutoFillScore = CCConfig.getMinAutoScore();
	public final int getOptWidth() { return optWidth; } private int optWidth = CCConfig.getOptWidth();
	public final int getLongestSubstring() { return longestSubstring; }
	public final GridSearchNode getFillHistory() { return fillHistory; }

	/**
	 * @return true if all words are clued or the user chooses to continue
	 */
	private boolean checkIncompleteClues(GridState state) {
		// check that all entries are clued appropriately.
		int uncluedWords = state.countUncluedWords();
		// No unclued words means no prompt at all.
		if (uncluedWords == 0)
			return true;
		
		// Only an explicit Yes continues; No or closing the dialog returns false and the calling
		// export or print stops.
		int opt = JOptionPane.showConfirmDialog(panel, uncluedWords + " words are unclued.  Continue? ", "Continue?", JOptionPane.YES_NO_OPTION);
		if (opt == JOptionPane.YES_OPTION)
			return true;
		
		return false;
	}

	/**
	 * Offer to save a changed grid and/or changed dictionary.
	 * 
	 * @return false if the user cancelled or saving failed
	 */
	private boolean checkChangedDataPermission(List<File> dicts, String action, boolean checkFile, boolean allowCancel) {
		// Callers choose whether a Cancel button is offered; closing the dialog counts as
		// cancelling in either case.
		int optionType = JOptionPane.YES_NO_OPTION;
		if (allowCancel)
			optionType = JOptionPane.YES_NO_CANCEL_OPTION;

		// The grid is checked only when requested, the session is registered (unregistered
		// sessions cannot save) and the puzzle has changed; No continues without saving.
		if (checkFile && isRegistered && isModified()) {
			int opt = JOptionPane.showConfirmDialog(panel, "The puzzle grid has changed.  Save before " + action, "Save puzzle?", optionType);
			if (opt == JOptionPane.CANCEL_OPTION || opt == JOptionPane.CLOSED_OPTION) {
				return false;
			} else if (opt == JOptionPane.YES_OPTION) {
				// Saving through the quick path may still open a file dialog; a null result, from
				// cancelling it or a write failure, stops the caller.
				if (doSaveFile(true) == null) {
					return false;
				}
			}
		}
		// Dictionary changes are checked only when the caller passes a dictionary list; a failed
		// save returns false so nothing is discarded.
		if (dicts != null && baseWordList.isDirty()) {
			int opt = JOptionPane.showConfirmDialog(panel, "The dictionary has changed.  Save before " + action, "Save dictionary?", optionType);
			if (opt == JOptionPane.CANCEL_OPTION || opt == JOptionPane.CLOSED_OPTION) {
				return false;
			} else if (opt == JOptionPane.YES_OPTION) {
				int dictIndex = CCDictionaries.getPrimaryIndex();
				if (!doSaveWordList(dicts)) {
					return false;
				}
			}
		}
		
		return true;
	}

	public final WordList.WordListChangeMonitor getWordMonitor() {
		return wordListMonitor;
	}

	/**
	 * Dialog asking for a file name and writing the file
	 */
	abstract class SaveFileDialog extends JDialog {
		/**
		 * Stays null until processFile returns a path; callers read it after the modal dialog
		 * closes to learn whether anything was written.
		 */
		String fileWritten;
		
		public SaveFileDialog(final String title, String explain, final String ext, final String filterText, final String... filterExts) {
			// Modal, so setVisible blocks the caller until the dialog is disposed.
			super(JOptionPane.getFrameForComponent(panel), title, true);
			JPanel panel = new JPanel();
			final JTextField fileField = new JTextField("", 40);
			{ // starting suggestion for filename.
				// Suggests the current file name with a known load extension swapped for this
				// dialog's one. Example: "puzzle.cfp" in the grid image export becomes
				// "puzzle-grid.png".
				String saveFile = getFileName(true);
				String saveFileLC = saveFile.toLowerCase();
				for (String loadExt : LOAD_EXTS) {
					int len1 = saveFileLC.length();
					int len2 = loadExt.length();
					// The length test requires at least one character before the dot, and the dot
					// check makes sure the extension is a real suffix. Example: "mycfp" is left as
					// is because no dot precedes "cfp".
					if (len1 > len2 + 1 && saveFileLC.endsWith(loadExt.toLowerCase()) && saveFileLC.charAt(len1 - len2 - 1) == '.') {
						saveFile = saveFile.substring(0, len1 - len2 - 1) + ext;
						break;
					}
				}
				fileField.setText(saveFile);
			}
			// Subclasses may add a settings panel; it is built here, during construction, so
			// overrides must create their fields inside getConfigPanel rather than rely on them
			// existing earlier.
			final JPanel configPanel = getConfigPanel();
			
			AbstractAction cancelAction = new AbstractAction("Cancel") {
				public final void actionPerformed(ActionEvent e) {
					dispose();
				}
			};
			final JButton cancelButton = new JButton(cancelAction);
			AbstractAction okAction = new AbstractAction("OK") {
				public final void actionPerformed(ActionEvent e) {
					try {
						// Steps on OK: adjust the extension, confirm overwriting an existing file,
						// then let the subclass write.
						String file = rationalizeFile(fileField.getText());
						File realFile = FileUtil13.fromCurrentDir(file);
						String shortFileName = realFile.getName();
						if (realFile.exists()) {
							int confirmOpt = JOptionPane.showConfirmDialog(SaveFileDialog.this, "File " + shortFileName + " already exists.  Overwrite?", "Overwrite file?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
							// Declining the overwrite returns without disposing, so the user can
							// edit the name and try again.
							if (confirmOpt != JOptionPane.YES_OPTION)
								return;
						}
						
						String newFile = processFile(file);
						if (newFile != null) {
							SaveFileDialog.this.fileWritten = newFile;
							// Only .cfp saves change the remembered save file and refresh the
							// title; exports leave them untouched.
							if (ext.equals(".cfp")) {
								setSaveFile(newFile);
								announceFileStatusChange();
							}
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
						JOptionPane.showMessageDialog(SaveFileDialog.this, "Couldn't write grid to file: " + fileField.getText() + "\nYou are probably trying to save to a read-only folder.");
					} catch (RuntimeException re) {
						re.printStackTrace();
						JOptionPane.showMessageDialog(SaveFileDialog.this, "Couldn't write grid to file: " + fileField.getText());
					}
					// Reached after success and after a reported failure, so the dialog closes
					// either way; fileWritten stays null on failure.
					dispose();
				}
			};
			final JButton okButton = new JButton(okAction);
			// Pressing Enter in the name field runs the same OK action.
			fileField.addActionListener(okAction);

			GridHelper helper = new GridHelper(panel);
			helper.add(new GUIUtil.DialogHeaderLabel(explain)).advance(30);
			helper.add(new FileEntryField(fileField, true, filterText, filterExts)).advance();
			if (configPanel != null) {
				helper.advance(10);
				helper.add(configPanel).advance();
			}
			helper.advance(20);
			helper.add(GUIUtil.createButtonBox(okButton, cancelButton)).advance();
			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			getContentPane().add(panel);
			// Escape anywhere in the dialog runs cancelAction and disposes it without writing.
			panel.registerKeyboardAction(cancelAction, SystemUtil.makeShortcut("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();
		}
		/**
		 * @return the file name adjusted to the expected extension
		 */
		public String rationalizeFile(String file) { return file; }
		/**
		 * Write the file.
		 * @return absolute path of the written file, or null on failure
		 */
		public abstract String processFile(String file) throws FileNotFoundException, IOException;
		/**
		 * @return extra settings panel for the dialog, or null
		 */
		public JPanel getConfigPanel() { return null; }
	}
	
	/**
	 * Save the grid, either directly to the current file or via a file dialog
	 * 
	 * @return path of the written file, or null
	 */
	private String doSaveFile(final boolean quick) {
		// The dialog is used for Save As, for a puzzle never saved, or when the current file is
		// not a .cfp file (for example a loaded .puz), so a quick save never writes grid data over
		// a file of another format.
		if (!quick || neverBeenSaved || !getSaveFile(true).endsWith(".cfp")) {
			SaveFileDialog sfd = new SaveFileDialog("Save file", "Save grid to file", ".cfp", "Crossword grids", "cfp") {
				public final String processFile(String file) throws FileNotFoundException, IOException {
					return writeSaveFile(file);
				}
			};
			sfd.setVisible(true);
			// Returns null when the user cancelled or writing failed.
			return sfd.fileWritten;
		} else {
			// A one-element array lets the runnable pass the written path back, because locals
			// captured by an anonymous class must be final.
			final String[] result = new String[1];
			final String saveFile = getFileName(true);

			Runnable runnable = new Runnable() {
				public final void run() {
					try {
						result[0] = writeSaveFile(saveFile);
					} catch (IOException ioe) {
						throw new RuntimeException(ioe);
					}
				}
			};
			// writeSaveFile's IOException arrives wrapped in a RuntimeException and is reported
			// here; result[0] then stays null.
			try {
				GUIUtil.operationDialog(panel, "Saving file", "Saving file: " + saveFile, runnable);
			} catch (RuntimeException re) {
				re.printStackTrace();
				JOptionPane.showMessageDialog(panel, "Couldn't write grid to file: " + saveFile + "\nYou are probably trying to overwrite a read-only file.");
			}
			return result[0];
		}
	}

	/**
	 * Save dictionary changes
	 * 
	 * @return true if the dictionaries were written
	 */
	protected final boolean doSaveWordList(final List<File> dicts) {
		// Every failure from saving is wrapped so it escapes the runnable; true is returned only
		// when the operation dialog finished without throwing.
		try {
			Runnable runnable = new Runnable() {
				public final void run() {
					try {
						CCDictionaries.saveDictionaryChanges(dicts, panel, baseWordList);
					} catch (Throwable t) {
						throw new RuntimeException(t);
					}
				}
			};
			GUIUtil.operationDialog(panel, "Save file", "Saving dictionary changes.", runnable);
			return true;
		} catch (RuntimeException re) {
			re.printStackTrace();
			Throwable cause;
			// Walks the cause chain to the innermost cause, stopping when a cause is null or
			// refers to itself, then picks the message by its type.
			for (cause = re; cause.getCause() != null && cause.getCause() != cause; cause = cause.getCause());
			if (cause instanceof CCDictionaries.BadDictionaryException) {
				JOptionPane.showMessageDialog(panel, "Couldn't write dictionary to " + ((CCDictionaries.BadDictionaryException)cause).getDictionary());
			} else if (cause instanceof OutOfMemoryError) {
				JOptionPane.showMessageDialog(panel, "Couldn't write dictionary: insufficient memory.");
			} else {
				JOptionPane.showMessageDialog(panel, "Couldn't write dictionary.");
			}
			return false;
		}
	}

	private void showDictionaryError(List<File> dicts, Throwable e) {
		// Only RuntimeException wrappers are unwrapped, so an error thrown directly, such as
		// OutOfMemoryError, is matched as it stands.
		for (;e instanceof RuntimeException && e.getCause() != null && e.getCause() != e; e = e.getCause());
		if (e instanceof OutOfMemoryError) {
			JOptionPane.showMessageDialog(panel, "<HTML>Dictionary too large:<br>CrossFire has insufficient memory to load<br>dictionaries " + dicts + ".  Please try a smaller<br>set of words.</HTML>", "Dictionary too large", JOptionPane.ERROR_MESSAGE);
		} else if (e instanceof CCDictionaries.NoDictionaryWordsException) {
			JOptionPane.showMessageDialog(panel, "<HTML>No words found in dictionaries.<br>Please make sure that at least one<br>non-empty dictionary is selected.</HTML>");
		} else if (e instanceof CCDictionaries.BadDictionaryException) {
			JOptionPane.showMessageDialog(panel, "Can't read dictionary file: " + ((CCDictionaries.BadDictionaryException)e).getDictionary());
		} else {
			JOptionPane.showMessageDialog(panel, "Can't read dictionary files: " + dicts);
		}
	}
	/**
	 * Create a popup menu for a dictionary word
	 */
	public final JPopupMenu createWordPopup(final Component popupParent, final String word) {
		// Builds a popup headed by the word as returned by getOrigWord, followed by its best clue
		// when clue data is loaded.
		final JPopupMenu popupMenu = new JPopupMenu();
		final String orig = wordList.getOrigWord(word);
		StringBuilder labelText = new StringBuilder("<html><strong>").append(orig).append("</strong>");
		final ClueData localClues;
		{ // append clue information to word menu
			ClueData.Clue clue;
			// clues is read once into localClues, so the header and the clue action below both use
			// the clue data present when the menu was built.
			if ((localClues = clues) != null && (clue = localClues.getBestClue(word)) != null) {
				labelText.append(": ").append(clue.definition);
			}
		}
		labelText.append("</html>");
		JLabel wordLabel = new JLabel(labelText.toString());
		wordLabel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
		wordLabel.setBackground(Color.darkGray);
		popupMenu.add(wordLabel);
		popupMenu.add(new JSeparator());
		{ // edit word
			Action action = new AbstractAction("Edit word") {
				public final void actionPerformed(ActionEvent e) {
					String[] selectedWords = new String[] {word};
					EditWordsDialog editWordsDialog = new EditWordsDialog(popupParent, selectedWords, getWordList(), getClueData(), false);
					editWordsDialog.setVisible(true);					
				}
			};
			popupMenu.add(action);
		}
		{ // clues for word
			// The clue entry is added only when clue data exists.
			if (localClues != null) {
				Action action = new AbstractAction("Clues for word") {
					public final void actionPerformed(ActionEvent e) {
						CluesDialog d = new CluesDialog(popupMenu, word, getWordList(), localClues);
						d.setVisible(true);
					}
				};
				popupMenu.add(action);
			}
		}
		{ // lookup
			Action action = new AbstractAction("Lookup word on web") {
				public final void actionPerformed(ActionEvent e) {
					String wordURI = NetUtil.encodeURIString(orig);
					// Every "%s" in the configured lookup URL is replaced by the URI-encoded word
					// before the browser is opened.
					String escapedURI = CCConfig.getWebLookupURL().replaceAll("%s", wordURI);
					SystemUtil.openInBrowser(escapedURI);
				}
			};
			popupMenu.add(action);
		}
		return popupMenu;
	}

	/**
	 * Enable or disable user actions while a long operation runs
	 */
	public final void setActiveOperation(boolean active) {
		// While a long operation runs, editing, saving, exporting and printing are disabled and
		// grid highlights hidden.
		activeOperation = active;

		if (active) {
			newGridAction.setEnabled(false);
			saveFileAction.setEnabled(false);
			saveFileAsAction.setEnabled(false);
			undoAction.setEnabled(false);
			redoAction.setEnabled(false);
			exportMenu.setEnabled(false);
			printMenu.setEnabled(false);
			clearLettersAction.setEnabled(false);
			clearGridAction.setEnabled(false);
			gridDisplay.setShowHighlights(false);
		} else {
			// Re-enabling restores the rules in force outside an operation: save, export and print
			// follow registration, and undo and redo follow whether their stacks hold anything.
			newGridAction.setEnabled(true);
			saveFileAction.setEnabled(isRegistered);
			saveFileAsAction.setEnabled(isRegistered);
			undoAction.setEnabled(undoStack.size() > 0);
			redoAction.setEnabled(redoStack.size() > 0);
			exportMenu.setEnabled(isRegistered);
			printMenu.setEnabled(isRegistered);
			clearLettersAction.setEnabled(true);
			clearGridAction.setEnabled(true);
			gridDisplay.setShowHighlights(true);
		}
	}
	/**
	 * Write the grid as a .cfp file, keeping a backup of any existing file
	 */
	private String writeSaveFile(String file) throws FileNotFoundException, IOException {
		// Normalises the name to .cfp: a .grid or .txt ending is replaced and any other name gets
		// .cfp appended. Example: "a.grid" becomes "a.cfp" and "notes" becomes "notes.cfp".
		if (file.toLowerCase().endsWith(".grid"))
			file = file.replaceAll("(?i).grid$", ".cfp");
		if (file.toLowerCase().endsWith(".txt"))
			file = file.replaceAll("(?i).txt$", ".cfp");		
		if (!file.toLowerCase().endsWith(".cfp"))
			file = file + ".cfp";

		File realFile = null;
		GridState newState = gridDisplay.getState();
		// The rebus table from the panel is copied into the state so the saved file carries it.
		newState.setRebuses(new StringUtil(rebusPanel.rebuses));
		// An existing file is backed up with a ".bak" suffix before it is overwritten.
		if ((realFile = FileUtil13.fromCurrentDir(file)).exists())
			FileUtil.createBackup(realFile, ".bak");

		FileOutputStream fos = new FileOutputStream(realFile);
		// The stream is closed in a finally block; if writing throws, the exception propagates and
		// the flags below are left unchanged.
		try {
			new CFPGrid(newState).write(fos);
		} finally {
			fos.close();
		}
		// Only after a complete write is the puzzle marked unmodified, tied to this file and
		// remembered across sessions.
		setModified(false);
		neverBeenSaved = false;
		setSaveFile(realFile.getAbsolutePath());
		return realFile.getAbsolutePath();
	}
	/**
	 * Move the selection one square in the current direction
	 */
	private void selectNextSquare(int startPos, GridState state) {
		// Moves one square right, or down for a vertical selection; at the last column or row the
		// selection stays where it is.
		int width = state.getGrid().getWidth();
		int height = state.getGrid().getHeight();

		// Row-major index arithmetic. Example with width 15: index 29 is column 14 of row 1, so a
		// horizontal move stops here, while a vertical move selects 29 + 15 = 44.
		int xSub = startPos % width;
		int ySub = startPos / width;
		if (gridDisplay.isSelectionVertical()) {
			if (++ySub == height)
				return;
		} else {
			if (++xSub == width)
				return;
		}
		
		gridDisplay.setSelection(xSub + ySub * width);
	}
	
	private static synchronized String getSaveFile(boolean useSession) {
		// The compound assignment keeps useSession true only when a session file exists; otherwise
		// the stored preference is used, with "" when none is stored.
		if (useSession &= sessionSaveFile != null) {
			return sessionSaveFile;
		} else {
			return Preferences.userRoot().node("/beekeeper labs/crossfire").get("last save file", "");
		}
	}
	private static synchronized void setSaveFile(String newSaveFile) {
		// The file is stored both for this session and in preferences under the same key the load
		// field of NewCrosswordDialog persists, so both suggest it next time.
		sessionSaveFile = newSaveFile;
		Preferences.userRoot().node("/beekeeper labs/crossfire").put("last save file", newSaveFile);
	}
	
	public final CCRebusPanel getRebusPanel() { return rebusPanel; }
	
	/**
	 * Notify listeners that the file status changed
	 */
	protected final void announceFileStatusChange() {
		// Unlike setModified, this notifies unconditionally; used when the save file or
		// neverBeenSaved changes without the modified flag changing.
		for (Runnable fileStatusListener : fileStatusListeners)
			fileStatusListener.run();
	}

	/**
	 * CrossFire grid display panel with grid popup menus pertaining to editing.
	 */
	public static final class CCGridDisplay extends ConstructorGridDisplay {
		public CCGridDisplay() {
			// Grid squares are drawn with a bold 24-point SansSerif font.
			super(new Font("SansSerif", Font.BOLD, 24));
		}

		/**
		 * Add a menu item which opens a dialog listing the matches for a word
		 */
		private void addMatcherToMenu(JMenu menu, final WordGrid.Word word, final WordList.MatchInfo match, final CrossFire cc) {
			// Builds a menu item titled with the word number, direction, current letter pattern
			// and match count; choosing it opens a non-modal list of matches.
			final String dialogTitle = String.format("Words for %d %s", word.getPrintNumber(), WordGrid.DIR_NAMES[word.getDirection()]);
			
			String menuTitle;
			{
				GridState state = cc.getDisplay().getState();
				char[] chars = state.getChars();
				String openedFor = word.getDebugString(chars);
				menuTitle = String.format("%d %s: %s (%d)", word.getPrintNumber(), WordGrid.DIR_NAMES[word.getDirection()], openedFor, match.getMatchCount());
			}
	
			menu.add(new AbstractAction(menuTitle) {
				public final void actionPerformed(ActionEvent e) {
					final JDialog matchDialog = new JDialog(JOptionPane.getFrameForComponent(cc.getDisplay()), dialogTitle, false);
					WordListPanel listPanel = new WordListPanel(match) {
						// The grid structure is captured when the dialog opens; a click is ignored
						// once the structure differs, so letters are never written into square
						// indices of another layout.
						private WordGrid grid = cc.getDisplay().getState().getGrid();
						protected final void wordClicked(WordList.MatchInfo info, int index) {
							if (!grid.equals(cc.getDisplay().getState().getGrid()))
								return;
							
							String newWord = info.getMatch(index);

							// Letters are copied from the display's state at click time, not from
							// when the dialog opened, so later edits elsewhere are kept.
							char[] newChars = CCGridDisplay.this.state.getChars().clone();
							for (int i = 0; i < word.letterIndices.length; i++)
								newChars[word.letterIndices[i]] = newWord.charAt(i);

							// Pushes an undo entry before installing the filled word, following
							// the same edit pattern as the rest of the editor.
							cc.pushUndo();
							cc.setState(new GridState(CCGridDisplay.this.state, newChars), null);
						}
					};
					listPanel.setPreferredSize(new Dimension(300, 200));
					ActionListener closeListener = new ActionListener() {
						public final void actionPerformed(ActionEvent e) {
							matchDialog.dispose();
						}
					};
					JButton closeButton = new JButton("OK");
					closeButton.addActionListener(closeListener);

					JPanel mainPanel = new JPanel();
					mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

					GridHelper helper = new GridHelper(mainPanel);
					helper.weight(1, 1).size(2, 1).add(listPanel).advance();
					helper.advance(20);
					helper.stretch().add(closeButton).advance();

					matchDialog.getContentPane().add(mainPanel);
					GUIUtil.packDialog(matchDialog, cc.getPanel(), false);
					matchDialog.setResizable(true);
					matchDialog.setVisible(true);
				}
			});
		}
	
		/**
		 * @return menu of matching words for the incomplete words through a square, or null
		 */
		public final JMenuItem createMatchMenu(int selectedChar, final CrossFire cc) {
			// Returns null for an index outside the grid, a block square, no loaded word list, or
			// no incomplete word through the square that has at least one match.
			if (!(selectedChar >= 0 && selectedChar < state.getChars().length))
				return null;
	
			// if the selected square is a block, then don't show a word menu
			if (state.getChars()[selectedChar] == '\u007f')
				return null;

			BuffWordList wordList;
			// The field is read once into a local, so the search below uses a single word list
			// even if the field is replaced meanwhile.
			if ((wordList = this.wordList) == null) {
				return null;
			}

			boolean matchNotFound = true;
	
			JMenu matchesMenu = new JMenu("Show matching words");
			{ // get any across matches
				WordGrid grid = state.getGrid();
				// Direction 0 is checked first and direction 1 below, so a square crossing two
				// incomplete words can list both.
				WordGrid.Word word = grid.getWordAt(selectedChar, 0, true);
				if (word != null && !state.isComplete(word.getWordIndex())) {
					int wordIndex = word.getWordIndex();

					BuffWordList.MatchInfo matchesForWord;
					// Complete words are skipped; only words with at least one match get an entry.
					if ((matchesForWord = wordList.search(state, wordIndex, 1.0f)).getMatchCount() > 0) {
						matchNotFound = false;
						addMatcherToMenu(matchesMenu, word, matchesForWord, cc);
					}
				}
				if ((word = grid.getWordAt(selectedChar, 1, true)) != null && !state.isComplete(word.getWordIndex())) {
					int wordIndex = word.getWordIndex();

					BuffWordList.MatchInfo matchesForWord;
					if ((matchesForWord = wordList.search(state, wordIndex, 1.0f)).getMatchCount() > 0) {
						matchNotFound = false;
						addMatcherToMenu(matchesMenu, word, matchesForWord, cc);
					}
				}
			}
			if (matchNotFound)
				return null;
	
			return matchesMenu;
		}

		/**
		 * Kinds of word menus
		 */
		public static enum MenuType {
			INSERT, EDIT, CLUES, WEB_LOOKUP
		}
	
		/**
		 * @return menu of words for the words through a square, or null
		 */
		public final JMenuItem createWordMenu(int selectedChar, final MenuType type, final CrossFire cc) {
			// Same early exits as createMatchMenu, plus clue menus are not offered without clue
			// data.
			if (!(selectedChar >= 0 && selectedChar < state.getChars().length))
				return null;
	
			// if the selected square is a block, then don't show a word menu
			if (state.getChars()[selectedChar] == '\u007f')
				return null;

			if (type == MenuType.CLUES && clueData == null)
				return null;

			BuffWordList wordList;
			if ((wordList = this.wordList) == null) {
				return null;
			}

			boolean matchNotFound = true;

			String title = "";
			// The menu title follows the requested kind; the items beneath are words through the
			// selected square.
			switch (type) {
				case INSERT:
					title = "Insert word";
					break;
				case EDIT:
					title = "Edit word";
					break;
				case CLUES:
					title = "Clues for word";
					break;
				case WEB_LOOKUP:
					title = "Lookup word on web";
					break;
			}
			
			JMenu wordsMenu = new JMenu(title);	
			{ // handle across words
				WordGrid grid = state.getGrid();
				WordGrid.Word word = grid.getWordAt(selectedChar, 0, true);
				// For INSERT, complete words are skipped because there is nothing to insert; other
				// kinds include complete words too.
				if (word != null && (type != MenuType.INSERT || !state.isComplete(word.getWordIndex()))) {
					matchNotFound = false;
					int wordIndex = word.getWordIndex();

					{ // assemble list of words and add them
						boolean wordsAdded = false;
						// The first display set holding words for this entry supplies up to 10 of
						// them; later sets are not consulted.
						for (GridDisplay.DisplaySet displaySet : displays) {
							if (displaySet.wordValues != null && displaySet.wordValues.containsKey(wordIndex)) {
								List<String> chosenWords = displaySet.wordValues.get(wordIndex);
								int cnt = Math.min(chosenWords.size(), 10);
								for (int i = 0; i < cnt; i++)
									addWordToMenu(type, wordsMenu, word, chosenWords.get(i), cc);
								wordsAdded = true;
								break;
							}
						}
						// Without display-set words, a complete entry contributes its own text and
						// an incomplete one its first 10 search matches.
						if (!wordsAdded) {
							if (state.isComplete(wordIndex)) {
								addWordToMenu(type, wordsMenu, word, state.getString(wordIndex), cc);
							} else {
								WordList.MatchInfo matchesForWord = wordList.search(state, wordIndex, 1.0f);
								int cnt = Math.min(matchesForWord.getMatchCount(), 10);
								for (int i = 0; i < cnt; i++)
									addWordToMenu(type, wordsMenu, word, matchesForWord.getMatch(i), cc);
							}
						}
					}
				}
				// Same assembly for the crossing word in direction 1.
				if ((word = grid.getWordAt(selectedChar, 1, true)) != null && (type != MenuType.INSERT || !state.isComplete(word.getWordIndex()))) {
					matchNotFound = false;
					int wordIndex = word.getWordIndex();

					{ // assemble list of words and add them
						boolean wordsAdded = false;
						for (GridDisplay.DisplaySet displaySet : displays) {
							if (displaySet.wordValues != null && displaySet.wordValues.containsKey(wordIndex)) {
								List<String> chosenWords = displaySet.wordValues.get(wordIndex);
								int cnt = Math.min(chosenWords.size(), 10);
								for (int i = 0; i < cnt; i++)
									addWordToMenu(type, wordsMenu, word, chosenWords.get(i), cc);
								wordsAdded = true;
								break;
							}
						}
						if (!wordsAdded) {
							if (state.isComplete(wordIndex)) {
								addWordToMenu(type, wordsMenu, word, state.getString(wordIndex), cc);
							} else {
								WordList.MatchInfo matchesForWord = wordList.search(state, wordIndex, 1.0f);
								int cnt = Math.min(matchesForWord.getMatchCount(), 10);
								for (int i = 0; i < cnt; i++)
									addWordToMenu(type, wordsMenu, word, matchesForWord.getMatch(i), cc);
							}
						}
					}
				}
			}
			if (matchNotFound)
				return null;

			return wordsMenu;
		}
	
		/**
		 * Add a word item of the given kind to the menu
		 */
		private void addWordToMenu(MenuType type, JMenu wordsMenu, WordGrid.Word word, String listWord, CrossFire cc) {
			// Chooses the item builder for the menu kind; only INSERT uses the CrossFire argument,
			// which is why doGridPopup passes null for the others.
			switch (type) {
				case INSERT:
					wordInsertAction(wordsMenu, word, listWord, cc);
					break;
				case EDIT:
					wordEditAction(wordsMenu, listWord);
					break;
				case CLUES:
					wordClueAction(wordsMenu, listWord);
					break;
				case WEB_LOOKUP:
					webLookupAction(wordsMenu, listWord);
					break;
			}
		}
	
		/**
		 * Add a menu item which inserts the word into the grid
		 */
		private void wordInsertAction(JMenu wordsMenu, final WordGrid.Word word, final String wordString, final CrossFire cc) {		
			// The item is labelled with the getOrigWord form, while the letters written into the
			// grid come from getLetters on that form.
			final String listWord = wordList.getOrigWord(wordString);
			final String trueWord = wordList.getLetters(listWord);
			wordsMenu.add(new AbstractAction(listWord) {
				public final void actionPerformed(ActionEvent e) {
					char[] newChars = CCGridDisplay.this.state.getChars().clone();
					for (int i = 0; i < word.letterIndices.length; i++)
						newChars[word.letterIndices[i]] = trueWord.charAt(i);
					// An undo entry is pushed at click time, then a copy with the word's squares
					// overwritten is installed with no fill history.
					cc.pushUndo();
					cc.setState(new GridState(CCGridDisplay.this.state, newChars), null);
				}
			});
		}

		private void wordClueAction(final JMenu wordsMenu, final String wordString) {		
			// Opens the clue dialog for the chosen word using this display's clue data.
			final String word = wordList.getOrigWord(wordString);
			wordsMenu.add(new AbstractAction(word) {
				public final void actionPerformed(ActionEvent e) {
					CluesDialog d = new CluesDialog(wordsMenu, word, wordList, clueData);
					d.setVisible(true);
				}
			});
		}

		private void webLookupAction(JMenu wordsMenu, final String wordString) {		
			// Same lookup as the word popup: each "%s" in the configured URL is replaced by the
			// encoded word.
			final String word = wordList.getOrigWord(wordString);
			wordsMenu.add(new AbstractAction(word) {
				public final void actionPerformed(ActionEvent e) {
					String wordURI = NetUtil.encodeURIString(word);
					String escapedURI = CCConfig.getWebLookupURL().replaceAll("%s", wordURI);
					SystemUtil.openInBrowser(escapedURI);
				}
			});
		}
	
		/**
		 * Add a menu item which opens the word editor
		 */
		private void wordEditAction(final JMenu wordsMenu, final String wordString) {		
			// Opens the word editor for one word; nothing else happens unless the dialog reports a
			// change.
			final String word = wordList.getOrigWord(wordString);
			wordsMenu.add(new AbstractAction(word) {
				public final void actionPerformed(ActionEvent ae) {
					EditWordsDialog editWordsDialog = new EditWordsDialog(wordsMenu, new String[] {word}, wordList, clueData, false);
					editWordsDialog.setVisible(true);
					if (!editWordsDialog.wasChangeMade())
						return;

					// After a change, lastToolTipChar is reset to -1 while holding the display's
					// lock.
					synchronized (CCGridDisplay.this) {
						lastToolTipChar = -1;
					}
				}
			});
		}
		
	}

	/**
	 * Panel of letter counts
	 */
	private JPanel letterPanel;
	/**
	 * Labels of letter counts, one per letter
	 */
	private JLabel[] letterArray;

	public final JPanel getLetterPanel() {
		return letterPanel;
	}
	
	/**
	 * Apply the fill view options from the menu
	 */
	private void updateFillView() {
		// The selected radio item's index is the mode: 0 "Never", 1 "When forced", 2 "Always"; 1
		// is used if none is selected.
		int showLettersMode = 1;
		for (int i = 0; i < possibleLettersItems.length; i++) {
			if (possibleLettersItems[i].isSelected()) {
				showLettersMode = i;
			}
		}
		fillPanel.setShowLettersMode(showLettersMode);
		fillPanel.setShowSampleFill(showFillCheck.isSelected());
		fillPanel.setShowEliminated(showEliminatedCheck.isSelected());

		boolean oldNeverShowForced = neverShowForced;
		// Mode 0 turns forced-letter display off; it is recomputed only when that on/off state
		// flips and a grid exists.
		if ((neverShowForced = showLettersMode == 0) != oldNeverShowForced) {
			if (gridDisplay != null && gridDisplay.getState() != null)
				showForcedChars(gridDisplay.getState());
		}
	}
	
	/**
	 * Read by every block-editing path: when selected, adding or removing a block also changes the
	 * square at index length - 1 - i.
	 */
	private JCheckBoxMenuItem symmetryCheck;
	private JCheckBoxMenuItem uncheckedCheck;
	private PersistentCheckBoxMenuItem tooltipCheck;
	private PersistentCheckBoxMenuItem showFillCheck;
	private PersistentCheckBoxMenuItem showEliminatedCheck;
	private ButtonModel[] possibleLettersItems;
	/**
	 * Kept so the unchecked-squares toggle can rerun the statistics refresh without a grid change.
	 */
	private Runnable statsListener;

	/**
	 * Show or hide side tabs according to the menu settings
	 */
	private void updateTabs() {
		// Tabs keep the fixed order Summary, Words, Fill, Clues, then the optional Lookup and
		// Rebus tabs; tabIndex counts the tabs present, so a re-enabled tab is inserted at its
		// proper place.
		int tabIndex = 0;
		if (tabbed.indexOfComponent(statsPanel) == -1)
			tabbed.insertTab("Summary", null, statsPanel, null, tabIndex);
		tabIndex++;
		if (tabbed.indexOfComponent(wordsPanel) == -1)
			tabbed.insertTab("Words", null, wordsPanel, null, tabIndex);
		tabIndex++; 
		if (tabbed.indexOfComponent(fillPanel) == -1)
			tabbed.insertTab("Fill", null, fillPanel, null, tabIndex);
		tabIndex++;
		if (tabbed.indexOfComponent(cluesPanel) == -1)
			tabbed.insertTab("Clues", null, cluesPanel, null, tabIndex);
		tabIndex++;
		// Unchecking removes the tab; checking inserts it only if it is absent, so repeated calls
		// leave one copy.
		if (lookupCheck.isSelected()) {
			if (tabbed.indexOfComponent(lookupPanel) == -1)
				tabbed.insertTab("Lookup", null, lookupPanel, null, tabIndex);
			tabIndex++;
		} else {
			tabbed.remove(lookupPanel);
		}
		if (rebusCheck.isSelected()) {
			if (tabbed.indexOfComponent(rebusPanel) == -1)
				tabbed.insertTab("Rebus", null, rebusPanel, null, tabIndex);
		} else {
			tabbed.remove(rebusPanel);
		}
	}
	/**
	 * true once exit confirmation has succeeded
	 */
	private boolean exitActionsProcessed = false;

	/**
	 * Most recent input events on the grid
	 */
	private final LinkedList<InputEvent> keyLog = new LinkedList<InputEvent>();

	/**
	 * Letter currently highlighted in the grid, or 0
	 */
	protected char curCharHighlight = (char)0;

	/**
	 * Word length currently highlighted in the grid, or -1
	 */
	private int curLenHighlight = -1;
	/**
	 * The word-count label currently highlighted; reassigned when the statistics panel rebuilds
	 * its labels and cleared when the highlight is turned off.
	 */
	private JLabel curLenLabel = null;
	/**
	 * The dictionaries as loaded; wordList may be a rebus-aware list created from it, while the
	 * unsaved-change checks use this base list.
	 */
	private CCDictionaries.CCWordList baseWordList;
	
	private void createLetterPanel() {
		// 26 letter labels in a 4 by 7 grid, leaving the last two cells empty.
		letterPanel = new JPanel();
		letterPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createTitledBorder("Letter counts")));
		letterArray = new JLabel[26];
		letterPanel.setLayout(new GridLayout(4, 7));
		for (int i = 0; i < 26; i++) {
			final char c = (char)('A' + i);
			final JLabel label = new JLabel(c + ":0");
			label.setOpaque(true);
			label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
			letterArray[i] = label; 

			Box box = Box.createHorizontalBox();
			box.add(label);
			box.add(Box.createHorizontalGlue());
			letterPanel.add(box);

			// Clicking a letter highlights it and clears any other highlighted letter; clicking
			// the highlighted letter again turns highlighting off.
			MouseAdapter mouseListener = new MouseAdapter() {
				public final void mousePressed(MouseEvent e) {
					if (curCharHighlight != c) {
						if (curCharHighlight != (char)0) {
							int charIndex = curCharHighlight - 'A';
							letterArray[charIndex].setBackground(UIManager.getColor("Label.background"));
							letterArray[charIndex].setForeground(UIManager.getColor("Label.foreground"));
							letterArray[charIndex].repaint();
						}
						// curCharHighlight holds the uppercase label letter, or 0 when none is
						// chosen.
						curCharHighlight = c;
						Color bc = UIManager.getColor("List.selectionBackground");
						Color fc = UIManager.getColor("List.selectionForeground");
						label.setBackground(bc);
						label.setForeground(fc);
						label.repaint();
					} else {
						curCharHighlight = (char)0;
						label.setBackground(UIManager.getColor("Label.background"));
						label.setForeground(UIManager.getColor("Label.foreground"));
						label.repaint();
					}
					
					// The grid overlay is refreshed after every click, whether the letter was
					// chosen or cleared.
					updateCharHighlight();
				}
			};
			letterArray[i].addMouseListener(mouseListener);
		}
		// Bold marks letters with a count of zero, so all labels start bold.
		plainFont = letterArray[0].getFont().deriveFont(Font.PLAIN);
		boldFont = letterArray[0].getFont().deriveFont(Font.BOLD);
		for (int i = 0; i < 26; i++) {
			letterArray[i].setFont(boldFont);
		}

		// Registered as a state action, so counts are recomputed after every grid change.
		addStateAction(new Runnable() {
			public final void run() {
				int[] charFreq = new int[26];

				GridState state = gridDisplay.getState();
				char[] chars = state.getChars();

				// Grid letters are stored in lower case, so the index is c - 'a'; blocks, empty
				// squares, digits and other symbols fall outside 0 to 25 and are not counted.
				// Example: 'c' adds to index 2.
				for (char c : chars) {
					int index = c - 'a';
					if (index < 26 && index >= 0)
						charFreq[index]++;
				}
				
				// Letters that appear are shown plain and missing ones bold.
				for (int i = 0; i < 26; i++) {
					letterArray[i].setText(((char)(i + 'A')) + ":" + charFreq[i]);
					if (charFreq[i] == 0) {
						letterArray[i].setFont(boldFont);
					} else {
						letterArray[i].setFont(plainFont);
					}
				}

				updateCharHighlight();
			}		
		});
	}
	private Font plainFont;
	private Font boldFont;
	
	protected final void updateCharHighlight() {
		// Marks every square holding the highlighted letter, lower-cased to match storage, under
		// the display name "count"; choosing no letter removes that display.
		if (curCharHighlight != 0) {
			GridState state = gridDisplay.getState();
			char[] chars = state.getChars();
			HashMap<Integer,Character> charMap = new HashMap<Integer,Character>();

			char findChar = Character.toLowerCase(curCharHighlight);
			for (int i = 0; i < chars.length; i++)
				if (chars[i] == findChar)
					charMap.put(i, ' ');

			gridDisplay.addCharDisplay("count", charMap, 2, new Color(0, true), new Color(2005467016, true), null);
		} else {
			gridDisplay.removeDisplay("count");
		}
	}
	private void updateLenHighlight() {
		// Marks every square of every word with the chosen length under "count2"; -1 removes the
		// display.
		if (curLenHighlight != -1) {
			WordGrid grid = gridDisplay.getState().getGrid();
			HashMap<Integer,Character> charMap = new HashMap<Integer,Character>();

			int count = grid.getWordCount();
			for (int i = 0; i < count; i++) {
				WordGrid.Word word = grid.getWord(i);
				
				// Word length is the number of letter indices, so the inner loop below covers the
				// whole word.
				if (word.letterIndices.length != curLenHighlight)
					continue;

				for (int j = 0; j < curLenHighlight; j++) {
					charMap.put(word.letterIndices[j], ' ');
				}
			}
			gridDisplay.addCharDisplay("count2", charMap, 2, new Color(0, true), new Color(2007695274, true), null);
		} else {
			gridDisplay.removeDisplay("count2");
		}
	}
	/**
	 * Scrollable panel of word length counts
	 */
	static final class WCPanel extends JPanel implements Scrollable {

		/**
		 * @see Scrollable#getPreferredScrollableViewportSize()
		 */
		public final Dimension getPreferredScrollableViewportSize() {
			// The viewport asks for the panel's full preferred size.
			return getPreferredSize();
		}

		/**
		 * @see Scrollable#getScrollableBlockIncrement(Rectangle, int, int)
		 */
		public final int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			// A block scroll moves one visible height minus a line, so one line of the previous
			// view stays visible.
			return visibleRect.height - getFontMetrics(getFont()).getHeight();
		}

		/**
		 * @see Scrollable#getScrollableTracksViewportHeight()
		 */
		public final boolean getScrollableTracksViewportHeight() {
			// Height is not forced to the viewport, so the vertical scroll bar can appear when the
			// rows exceed it.
			return false;
		}

		/**
		 * @see Scrollable#getScrollableTracksViewportWidth()
		 */
		public final boolean getScrollableTracksViewportWidth() {
			// Width follows the viewport, which matches the scroller built with no horizontal
			// scroll bar.
			return true;
		}

		/**
		 * @see Scrollable#getScrollableUnitIncrement(Rectangle, int, int)
		 */
		public final int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			// Unit scrolling moves one text line.
			return getFontMetrics(getFont()).getHeight();
		}
	}

	/**
	 * Last puzzle info field edited since the state was replaced
	 */
	JTextComponent lastModifiedField = null;

	/**
	 * Copy edits in a puzzle info field into the grid state
	 * @param field Text entry field
	 * @param getFunction Function which reads the value from the grid state
	 * @param setFunction Function which writes the value to the grid state
	 */
	private void addFieldListener(JTextComponent field, Function<GridState,String> getFunction, BiConsumer<GridState,String> setFunction) {
		// Checked on key release, after the field's text has changed.
		field.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				super.keyReleased(e);
				
				String value = getFunction.apply(getDisplay().getState());
				String newValue = field.getText();

				// Only real differences from the state are recorded, so arrow keys or other keys
				// that change nothing create no undo entry.
				if (!value.equals(newValue)) {
					// The first change in a field since the last state replacement pushes undo and
					// swaps in a cloned state; later keystrokes in the same field mutate that
					// clone without new undo entries. Example: typing "ab" into the title pushes
					// once, on "a".
					if (field != lastModifiedField) {
						pushUndo();
						cloneState();
						
						lastModifiedField = field;
					}
					// The value is written into the display's current state, which after
					// cloneState is the copy, not the undo snapshot.
					setFunction.accept(getDisplay().getState(), newValue);
				}
			}
		});
	}

	/**
	 * Build the menu bar
	 */
	private void createMenubar() {
		menuBar = new JMenuBar();
		// On macOS the exit, about and configuration handlers are registered with the system, and
		// the matching menu items are left out below.
		boolean isMac = SystemUtil.setMacParameters(exitHandler, aboutHandler, configHandler);

		exportMenu = new JMenu("Export as...");
		exportMenu.add(exportTextAction);
		exportMenu.add(exportBinaryAction);
		exportMenu.add(exportIPuzAction);
		exportMenu.add(exportWordsAction);
		exportMenu.add(exportGridAction);
		exportMenu.add(exportSolutionAction);
		exportMenu.add(exportPuzzleAction);

		printMenu = new JMenu("Print...");
		printMenu.add(printGridAction);
		printMenu.add(printSolutionAction);
		printMenu.add(printNYTAction);
		printMenu.add(printPuzzleAction);

		JMenu fileMenu = new JMenu("File");
		fileMenu.add(newGridAction);
		fileMenu.add(saveFileAction);
		fileMenu.add(saveFileAsAction);
		fileMenu.add(saveWordsAction);
		fileMenu.add(new JSeparator());
		fileMenu.add(exportMenu);
		fileMenu.add(printMenu);
		numberedSolutionCheck = new PersistentCheckBoxMenuItem("Show numbers in solutions", false, "/beekeeper labs/crossfire", "numbered solutions");
		fileMenu.add(numberedSolutionCheck);
		// Exit appears in the File menu only off macOS, where the system application menu is not
		// used.
		if (!isMac) {
			fileMenu.add(new JSeparator());
			fileMenu.add(exitAction);
		}
		menuBar.add(fileMenu);

		JMenu editMenu = new JMenu("Edit");
		editMenu.add(undoAction);
		editMenu.add(redoAction);
		// Undo and redo start disabled because both stacks are empty.
		undoAction.setEnabled(false);
		redoAction.setEnabled(false);
		if (!isMac) {
			editMenu.add(configAction);
		}
		menuBar.add(editMenu);

		JMenu gridMenu = new JMenu("Grid");
		// Persistent check boxes keep their state in preferences across sessions.
		symmetryCheck = new PersistentCheckBoxMenuItem("Preserve symmetry", true, "/beekeeper labs/crossfire", "preserve symmetry");
		uncheckedCheck = new PersistentCheckBoxMenuItem("Report unchecked squares", true, "/beekeeper labs/crossfire", "report unchecked");
		// Toggling unchecked-square reporting reruns the statistics refresh at once, since it
		// changes both counts and highlights.
		uncheckedCheck.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				statsListener.run();
			}
		});
		tooltipCheck = new PersistentCheckBoxMenuItem("Show tool-tips", true, "/beekeeper labs/crossfire", "grid tooltips");
		tooltipCheck.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				getDisplay().setShowTooltips(tooltipCheck.isSelected());
			}
		});
		gridMenu.add(fillAction);
		gridMenu.add(themeAction);
		gridMenu.add(toggleCircleAction);
		gridMenu.add(clearLettersAction);
		gridMenu.add(clearGridAction);
		gridMenu.add(selectClueAction);
		gridMenu.add(tooltipCheck);
		gridMenu.add(symmetryCheck);
		gridMenu.add(uncheckedCheck);
		menuBar.add(gridMenu);

		JMenu dictionaryMenu = new JMenu("Dictionary");
		dictionaryMenu.add(mergeListAction);
		dictionaryMenu.add(revertDictionaryAction);
		dictionaryMenu.add(editWordsAction);
		dictionaryMenu.add(addWordAction);
		menuBar.add(dictionaryMenu);

		JMenu fillMenu = new JMenu("Fill");
		showFillCheck = new PersistentCheckBoxMenuItem("Show sample fill", true, "/beekeeper labs/crossfire", "show sample fill");
		Preferences prefs = Preferences.userRoot().node("/beekeeper labs/crossfire");
		int lettersMode;
		// -1 means the mode preference was never stored; the older boolean then maps true to 2
		// ("Always") and false to 1 ("When forced").
		if ((lettersMode = prefs.getInt("possible letters mode", -1)) == -1) {
			// fall back to the older boolean setting
			lettersMode = prefs.getBoolean("show possible letters", false) ? 2 : 1;
		}
		showEliminatedCheck = new PersistentCheckBoxMenuItem("Show eliminated candidates", false, "/beekeeper labs/crossfire", "show eliminated candidates");
		ActionListener fillViewListener = new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				updateFillView();
			}
		};
		JMenu lettersMenu = new JMenu("Show possible letters...");
		ButtonGroup lettersGroup = new ButtonGroup();
		String[] lettersModes = {"Never", "When forced", "Always"};
		// The radio items' models are kept so updateFillView can find the selected mode by index.
		possibleLettersItems = new ButtonModel[3];
		for (int i = 0; i < 3; i++) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(lettersModes[i]);
			lettersMenu.add(item);
			item.addActionListener(fillViewListener);
			lettersGroup.add(item);
			possibleLettersItems[i] = item.getModel();
			if (lettersMode == i)
				item.setSelected(true);
		}
		fillMenu.add(showFillCheck);
		fillMenu.add(lettersMenu);
		fillMenu.add(showEliminatedCheck);
		showFillCheck.addActionListener(fillViewListener);
		showEliminatedCheck.addActionListener(fillViewListener);
		menuBar.add(fillMenu);

		JMenu tabsMenu = new JMenu("Tabs");
		ActionListener tabsListener = new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				updateTabs();
			}
		};
		// Both tab switches share one listener that rebuilds the tab set.
		lookupCheck = new PersistentCheckBoxMenuItem("Lookup", true, "/beekeeper labs/crossfire", "show lookup tab");
		lookupCheck.addActionListener(tabsListener);
		rebusCheck = new PersistentCheckBoxMenuItem("Rebus", true, "/beekeeper labs/crossfire", "show rebus tab");
		rebusCheck.addActionListener(tabsListener);
		tabsMenu.add(lookupCheck);
		tabsMenu.add(rebusCheck);
		menuBar.add(tabsMenu);

		JMenu helpMenu = new JMenu("Help");
		helpMenu.add(registrationAction);
		helpMenu.add(memoryStatusAction);
		helpMenu.add(viewDocsAction);
		if (!isMac) {
			helpMenu.add(aboutDialogAction);
		}
		menuBar.add(helpMenu);
	}

	/**
	 * Mouse handling for the grid: selection, area selection, block toggling and popups
	 */
	final class GridMouseListener implements MouseListener, MouseMotionListener {
		/**
		 * Press, drag and release share these fields; mouseReleased resets them in its finally
		 * block for the next gesture.
		 */
		private int startSquare;
		private boolean hadCtrl;
		private int startSelection;
		private BitSet startAreaSelection;
		private boolean didPopup = false;
		private boolean moved = false;
		private boolean pressed = false;

		public final void mousePressed(MouseEvent e) {
			// The last 30 input events are kept; the oldest is dropped once the log exceeds 30.
			keyLog.addLast(e);
			if (keyLog.size() > 30) {
				keyLog.removeFirst();
			}
			// Consumed so the display's own handling does not also act on the press.
			e.consume();
			pressed = true;
			int squareIndex = gridDisplay.getSquareIndex(e.getPoint());
			startSelection = getDisplay().getSelection();
			startSquare = squareIndex;
			startAreaSelection = getDisplay().getAreaSelection();
			// A press outside any square records the starting state but changes nothing.
			if (squareIndex == -1)
				return;

			// On platforms where the press is the popup trigger, the menu opens here and didPopup
			// stops the release from also acting.
			if (e.isPopupTrigger()) {
				doGridPopup(e, squareIndex);
				didPopup = true;
				return;
			}
			if (e.getButton() == MouseEvent.BUTTON1) {
				// Ctrl or Alt adds to the existing area selection instead of replacing it.
				if ((e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) != 0)
					hadCtrl = true;

				if (startSquare != -1) {
					gridDisplay.setSelection(startSquare);
					BitSet selection = new BitSet();
					if (hadCtrl)
						selection.or(startAreaSelection);
					// At press time the rectangle is just the pressed square, because startSquare
					// equals squareIndex.
					int width = getDisplay().getState().getGrid().getWidth();
					int x1 = startSquare % width;
					int y1 = startSquare / width;
					int x2 = squareIndex % width;
					int y2 = squareIndex / width;
					if (x2 < x1) {
						int tmp = x2;
						x2 = x1;
						x1 = tmp;
					}
					if (y2 < y1) {
						int tmp = y2;
						y2 = y1;
						y1 = tmp;
					}
					for (int y = y1; y <= y2; y++) {
						for (int x = x1; x <= x2; x++) {
							selection.set(y * width + x);
						}
					}
					// A one-square area is cleared, so a plain click leaves no area selection.
					// Example: Ctrl-clicking square 5 with {1, 2} already selected gives {1, 2,
					// 5}, but with nothing selected gives {5}, which is cleared.
					if (selection.cardinality() == 1)
						selection.clear();
					gridDisplay.setAreaSelection(selection, false);
				}
				gridDisplay.requestFocusInWindow();
			}
		}

		public final void mouseDragged(MouseEvent e) {
			// moved stops the release from treating this gesture as a click that flips the word
			// direction.
			moved = true;
			int squareIndex;
			// Dragging off the grid restores the area selection from the press.
			if ((squareIndex = gridDisplay.getSquareIndex(e.getPoint())) == -1 && startAreaSelection != null) {
				getDisplay().setAreaSelection(startAreaSelection, false);
				return;
			}
			// Shift without Ctrl is kept for block toggling on release, so no rectangle is drawn
			// for it.
			if (!didPopup && !e.isPopupTrigger() && (!e.isShiftDown() || hadCtrl)) {
				// Dragging back to the starting square, which is also the selection, clears the
				// area selection.
				if (squareIndex == gridDisplay.getSelection() && squareIndex == startSquare) {
					gridDisplay.setAreaSelection(new BitSet(0), false);
					return;
				}
				// Corners are sorted so the rectangle works in any drag direction. Example with
				// width 15: from square 16 (column 1, row 1) to 48 (column 3, row 3) selects 9
				// squares.
				if (startSquare != -1 && squareIndex != -1) {
					BitSet selection = new BitSet();
					if (hadCtrl)
						selection.or(startAreaSelection);
					int width = getDisplay().getState().getGrid().getWidth();
					int x1 = startSquare % width;
					int y1 = startSquare / width;
					int x2 = squareIndex % width;
					int y2 = squareIndex / width;
					if (x2 < x1) {
						int tmp = x2;
						x2 = x1;
						x1 = tmp;
					}
					if (y2 < y1) {
						int tmp = y2;
						y2 = y1;
						y1 = tmp;
					}
					for (int y = y1; y <= y2; y++) {
						for (int x = x1; x <= x2; x++) {
							selection.set(y * width + x);
						}
					}
					if (selection.cardinality() == 1)
						selection.clear();
					gridDisplay.setAreaSelection(selection, false);
				}
			}
		}

		public final void mouseReleased(MouseEvent e) {
			keyLog.addLast(e);
			if (keyLog.size() > 30) {
				keyLog.removeFirst();
			}
			e.consume();
			// A release without a matching press, such as one arriving after a popup, is ignored.
			if (!pressed)
				return;
			pressed = false;
			try {
				int squareIndex;
				// Releasing off the grid restores the area selection from the press and does
				// nothing else.
				if ((squareIndex = gridDisplay.getSquareIndex(e.getPoint())) == -1 && startAreaSelection != null) {
					getDisplay().setAreaSelection(startAreaSelection, false);
					return;
				}
				// On platforms where the release is the popup trigger, the menu opens only if the
				// release is on the pressed square.
				if (e.isPopupTrigger() && squareIndex == startSquare) {
					doGridPopup(e, squareIndex);
					didPopup = true;
				}
				if (!didPopup) {
					// Shift-click without Ctrl toggles a block, and with symmetry also sets the
					// mirrored square, at index length - 1 - i, to the same value.
					if (e.isShiftDown() && !hadCtrl) {
						// shift-click toggles a block
						GridState state = gridDisplay.getState();
						char[] newChars = state.getChars().clone();
						char newChar = '\u007f';
						if (newChars[squareIndex] == '\u007f')
							newChar = '\0';
						newChars[squareIndex] = newChar;
						if (symmetryCheck.isSelected())
							newChars[newChars.length - 1 - squareIndex] = newChar;
						WordGrid newGrid = new WordGrid(state.getGrid().getWidth(), state.getGrid().getHeight(), newChars);
						pushUndo();
						// The block layout changed, so a new WordGrid is built and updateClues
						// carries clues over from the previous state.
						GridState newState = new GridState(newGrid);
						newState.updateClues(state);
						setState(newState, null);
						gridDisplay.setSelection(gridDisplay.getSelection());
					} else if (!moved && startSelection == squareIndex) {
						getDisplay().setSelection(squareIndex, !getDisplay().isSelectionVertical(), true);
					}
				}
			} finally {
				// Reset in finally so an early return above cannot leave stale gesture state for
				// the next press.
				moved = false;
				didPopup = false;
				hadCtrl = false;
				startSquare = -1;
				startAreaSelection = null;
			}
		}

		public final void mouseClicked(MouseEvent e) {
		}

		public final void mouseEntered(MouseEvent e) {
		}

		public final void mouseExited(MouseEvent e) {
		}

		public final void mouseMoved(MouseEvent e) {
		}
	}

	/**
	 * Show the popup menu for a grid square
	 */
	private void doGridPopup(MouseEvent e, int squareIndex) {
		// Fill and clear actions are always offered; word submenus follow, each only when it
		// applies to the clicked square.
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(fillAction);
		popupMenu.add(clearLettersAction);
		popupMenu.add(clearGridAction);
		// Insert entries are withheld during a long operation, since they would change the grid.
		JMenuItem insertMenu = activeOperation ? null : gridDisplay.createWordMenu(squareIndex, CCGridDisplay.MenuType.INSERT, this);
		// Only INSERT uses the CrossFire argument, so the other kinds pass null.
		JMenuItem editMenu = gridDisplay.createWordMenu(squareIndex, CCGridDisplay.MenuType.EDIT, null);
		JMenuItem cluesMenu = gridDisplay.createWordMenu(squareIndex, CCGridDisplay.MenuType.CLUES, null);
		JMenuItem lookupMenu = gridDisplay.createWordMenu(squareIndex, CCGridDisplay.MenuType.WEB_LOOKUP, null);
		JMenuItem matchMenu = gridDisplay.createMatchMenu(squareIndex, this);
		// The separator appears only when at least one submenu exists.
		if (insertMenu != null || editMenu != null || cluesMenu != null || lookupMenu != null || matchMenu != null)
			popupMenu.add(new JSeparator());
		if (insertMenu != null)
			popupMenu.add(insertMenu);
		if (editMenu != null)
			popupMenu.add(editMenu);
		if (cluesMenu != null)
			popupMenu.add(cluesMenu);
		if (lookupMenu != null)
			popupMenu.add(lookupMenu);
		if (matchMenu != null)
			popupMenu.add(matchMenu);
		popupMenu.show(e.getComponent(), e.getX(), e.getY());
	}

	public static void main(String[] args) {
		// The frame is created first so the exception handler below can parent its dialogs to it.
		final JFrame frame = new JFrame("CrossFire");
		GUIUtil.initGUI(frame, CrossFire.class, "resources/xwd-icon.png");
		// Exceptions whose stack trace includes a charsWidth call in a class ending in
		// FontDesignMetrics are dropped silently; every other uncaught exception is shown in a
		// stack trace dialog.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public final void uncaughtException(Thread thread, Throwable t) {
				// ignore failures inside font metrics width calculation
				for (StackTraceElement element : t.getStackTrace()) {
					if (element.getClassName().endsWith("FontDesignMetrics") && element.getMethodName().equals("charsWidth"))
						return;
				}
				GUIUtil.showStackTraceDialog(frame, t);
			}
		});
		try {
			GridState state = null;
			// A command-line argument is read as a .cfp file; any failure is ignored and the
			// constructor then shows the new-grid dialog.
			if (args.length > 0) {
				File file = new File(args[0]);
				try {
					FileInputStream fis = new FileInputStream(file);
					CFPGrid grid = CFPGrid.read(fis);
					fis.close();
					state = new GridState(grid);
					setSaveFile(file.getAbsolutePath());
				} catch (Exception e) {
				}
			}
			// The constructor blocks on its modal dialogs, so registration, configuration and the
			// first grid are settled before the frame is shown.
			final CrossFire cc = new CrossFire(state, false, frame);
			JPanel mainPanel = cc.panel;
			// The title shows the file name without its .cfp ending, prefixed with "*" while the
			// puzzle has unsaved changes.
			Runnable titleUpdater = new Runnable() {
				public final void run() {
					String name = new File(getFileName(true)).getName();
					if (name.toLowerCase().endsWith(".cfp"))
						name = name.substring(0, name.length() - 4);
					frame.setTitle("CrossFire - " + (cc.isModified() ? "*" : "") + name);
				}
			};
			titleUpdater.run();
			cc.fileStatusListeners.add(titleUpdater);
			// Closing does nothing by itself; the listener below routes it through the exit
			// action, which may refuse, and any exception there forces an exit.
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.setJMenuBar(cc.menuBar);
			frame.getContentPane().add(mainPanel);
			frame.addWindowListener(new WindowAdapter() {
				public final void windowClosing(WindowEvent e) {
					try {
						cc.getExitAction().actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "Exit"));
					} catch (Throwable t) {
						System.exit(-1);
					}
				}
			});
			frame.pack();
			// The packed sizes are fixed as preferred and minimum sizes.
			frame.setPreferredSize(frame.getPreferredSize());
			frame.setMinimumSize(frame.getMinimumSize());
			frame.setVisible(true);
		} catch (Throwable t) {
			GUIUtil.showStackTraceDialog(frame, t);
		}
	}

	/**
	 * Ask the user for a registration key
	 * 
	 * @return the trimmed key, or null if cancelled
	 */
	private static String showSimpleRegistrationDialog(String code, boolean registered) {
		String entered = (String)JOptionPane.showInputDialog(null,
				"<html><table width='250px'><tr><td>"
				+ (registered ? "This program is fully registered." : "This program has not yet been registered.")
				+ "<BR><BR>Please enter the key you were provided when you purchased the program.</table></html>",
				"Enter registration key", JOptionPane.PLAIN_MESSAGE, null, null, code);
		// null means the dialog was cancelled; any entered key is returned trimmed.
		if (entered == null)
			return null;
		return entered.trim();
	}

	private CrossFire(GridState state, boolean modified, JFrame frame) {
		new Random();
		
		// Created first because the registration dialogs below use it as their parent.
		panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

		Preferences prefs = Preferences.userRoot().node("/beekeeper labs/crossfire");
		String savedCode = prefs.get("registration code", "");
		final String registerString = "last save file";
		boolean isRegisteredLocal = false;
		// check registration code
		while (true) {
			// The stored code is checked first; a match registers the session and ends the loop
			// without showing a dialog.
			try {
				int suffixLen = savedCode.length() - 20;
				if (suffixLen > 0) {
					MessageDigest md5 = MessageDigest.getInstance("MD5");
					StringBuilder sb = new StringBuilder(registerString);
					sb.append(savedCode, 0, suffixLen);
					String plainText = sb.toString();

					byte[] digest = md5.digest(plainText.getBytes("UTF-8"));

					sb.setLength(0);
					for (int i = 6; i < 16; i++) {
						String substring = Integer.toString(digest[i] & 0xFF, 16);
						if (substring.length() == 1)
							substring = "0" + substring;
						sb.append(substring);
					}
					String savedEnd = savedCode.substring(suffixLen);
					String ourEnd = sb.toString();

					if (ourEnd.equals(savedEnd)) {
						isRegisteredLocal = true;
						break;
					}
				}
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			// The error appears only when a non-empty code failed; a first run with no stored code
			// goes straight to the dialog.
			if (savedCode.length() > 0) {
				JOptionPane.showMessageDialog(panel, "The registration code you entered was not recognized.  Please try again.", "Invalid registration code", JOptionPane.ERROR_MESSAGE);
			}

			// Modal, so the loop waits here for the user's choice.
			final JDialog regDialog = new JDialog(JOptionPane.getFrameForComponent(panel), "Enter registration code.", true);
			final JRadioButton regBox = new JRadioButton("Registration code:", true);
			final JRadioButton trialBox = new JRadioButton("Run for one hour with limited capabilities.", false);
			final JTextField numberField = new JTextField(savedCode == null ? "" : savedCode, 32);
			GUIUtil.groupButtons(regBox, trialBox);
			final JButton okButton = new JButton("OK");
			ActionListener closeListener = new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					regDialog.dispose();
				}
			};
			okButton.addActionListener(closeListener);
			numberField.addActionListener(closeListener);
			trialBox.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					okButton.requestFocusInWindow();
				}
			});
			// Closing the dialog counts as choosing the trial session.
			regDialog.addWindowListener(new WindowAdapter() {
				public final void windowClosing(WindowEvent e) {
					trialBox.setSelected(true);
					regDialog.dispose();
				}
			});
			// Focusing the code field selects the registration option and selects its text for
			// replacement.
			numberField.addFocusListener(new FocusAdapter() {
				public final void focusGained(FocusEvent e) {
					regBox.setSelected(true);
					numberField.selectAll();
				}
			});

			JPanel regPanel = new JPanel();
			GridHelper regHelper = new GridHelper(regPanel);
			regHelper.space().space().stretch().advance();
			regHelper.size(3, 1).add(new GUIUtil.DialogHeaderLabel("Registration Information")).advance(30);
			regHelper.size(2, 1).add(regBox);
			regHelper.add(numberField).advance();
			regHelper.size(3, 1).add(trialBox).advance();
			regHelper.advance(30, 1.0);
			regHelper.size(3, 1).add(GUIUtil.createButtonBox(okButton)).advance();
			regPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			regDialog.getContentPane().add(regPanel);
			regDialog.pack();
			numberField.requestFocusInWindow();
			regDialog.setVisible(true);

			// Choosing the trial ends the loop unregistered; an entered code is trimmed and
			// checked on the next pass.
			if ((savedCode = regBox.isSelected() ? numberField.getText().trim() : null) == null)
				break;

			// The entered code is stored before checking, so it is shown again if it fails.
			prefs.put("registration code", savedCode);
		}

		JToolBar toolBar = new JToolBar(JToolBar.HORIZONTAL);
		toolBar.setRollover(true);
		toolBar.setFloatable(false);
		// Toolbar buttons share Action objects with the menus, so enabling and disabling affect
		// both.
		addTool(toolBar, newGridAction);
		toolBar.add(Box.createHorizontalStrut(2));
		addTool(toolBar, saveFileAction);
		toolBar.add(Box.createHorizontalStrut(5));
		addTool(toolBar, undoAction);
		toolBar.add(Box.createHorizontalStrut(2));
		addTool(toolBar, redoAction);
		toolBar.add(Box.createHorizontalStrut(5));
		addTool(toolBar, fillAction);
		
		// Toolbar and status bar share one row, the status bar taking the stretched space.
		GridHelper helper = new GridHelper();
		helper.add(toolBar).stretch().add(statusBar);

		// Must run before the grid display is set up, which reads tooltipCheck, and before
		// setRegistered, which enables exportMenu and printMenu.
		createMenubar();
		
		gridDisplay = new CCGridDisplay();
		// The preferred square size is scaled by the estimated screen scaling.
		gridDisplay.setPreferredSquareSize((int)(gridDisplay.getPreferredSquareSize() * DPIUtil.ESTIMATED_SCALING));
		
		gridDisplay.setShowTooltips(tooltipCheck.isSelected());
		// Focus traversal keys are disabled so Tab reaches keyPressed, where it switches word
		// direction.
		gridDisplay.setFocusTraversalKeysEnabled(false);

		{
			GridMouseListener mouseListener = new GridMouseListener();
			gridDisplay.addMouseMotionListener(mouseListener);
			gridDisplay.addMouseListener(mouseListener);
			gridDisplay.addKeyListener(
				new KeyAdapter() {
					public final void keyPressed(KeyEvent e) {
						keyLog.addLast(e);
						if (keyLog.size() > 30) {
							keyLog.removeFirst();
						}

						// Key handling needs a selected square; with none, keys are ignored.
						int selectedChar = -1;
						if ((selectedChar = gridDisplay.getSelection()) == -1)
							return;

						GridState state = null;
						state = gridDisplay.getState();
						int width = state.getGrid().getWidth();
						int height = state.getGrid().getHeight();
						int xSub = selectedChar % width;
						int ySub = selectedChar / width;

						// Delete, Backspace and Tab are handled in this first chain; the arrow
						// chain below runs for the same event.
						int keyCode = e.getKeyCode();
						if (keyCode == KeyEvent.VK_DELETE) {
							e.consume();
							// The event is consumed even while a long operation blocks the edit.
							if (activeOperation)
								return;
								
							// Without an area selection, only the selected square is affected.
							BitSet selection = null;
							if ((selection = getDisplay().getAreaSelection()).isEmpty()) {
								selection = new BitSet();
								selection.set(getDisplay().getSelection());
							}

							// only clear letters if any are selected, otherwise clear blocks too
							boolean doClear = false;
							// First pass: wrotePlainChar records whether anything is non-empty,
							// and doClear whether any ordinary letter is present. Letters are
							// cleared before blocks or theme letters. Example: a selection holding
							// the letter 'a' and a block clears only 'a'; a second Delete clears
							// the block.
							boolean wrotePlainChar = false;
							for (int i = selection.nextSetBit(0); i != -1; i = selection.nextSetBit(i + 1)) {
								char curChar = state.getChars()[i];
								if (curChar == '\0')
									continue;
								wrotePlainChar = true;

								if (curChar != '\u007f' && !state.isThemeLetter(i))
									doClear = true;
							}
							// An all-empty selection changes nothing, so no undo entry is pushed.
							if (wrotePlainChar) {
								boolean deletedBlock = false;
								pushUndo();
								char[] newChars = state.getChars().clone();
								for (int i = selection.nextSetBit(0); i != -1; i = selection.nextSetBit(i + 1)) {
									char curChar = state.getChars()[i];
									// When doClear holds, blocks and theme letters are kept;
									// otherwise they are cleared along with everything else.
									if (doClear && (curChar == '\u007f' || state.isThemeLetter(i)))
										continue;
									newChars[i] = '\0';

									// Removing a block also removes its mirrored block when
									// symmetry is on.
									if (curChar == '\u007f') {
										deletedBlock = true;
										if (symmetryCheck.isSelected() && newChars[newChars.length - 1 - i] == '\u007f') {
											newChars[newChars.length - 1 - i] = '\0';
										}
									}
								}
								// Removing a block changes the word layout, so a new WordGrid is
								// built with clues carried over by updateClues; otherwise a copy
								// on the same grid is enough.
								if (deletedBlock) {
									WordGrid newGrid = new WordGrid(state.getGrid().getWidth(), state.getGrid().getHeight(), newChars);
									GridState newState = new GridState(newGrid);
									newState.updateClues(state);
									setState(newState, null);									
								} else {
									setState(new GridState(state, newChars), null);									
								}
							}
						} else if (keyCode == KeyEvent.VK_BACK_SPACE) {
							// Backspace leaves theme letters alone and clears the selected square
							// otherwise.
							e.consume();
							if (activeOperation)
								return;
								
							if (!state.isThemeLetter(selectedChar)) {
								char origChar;
								// An undo entry is pushed only when the square held something;
								// clearing an empty square still installs a new state.
								if ((origChar = state.getChars()[selectedChar]) != '\0') {
									pushUndo();
								}
								char[] newChars = state.getChars().clone();
								newChars[selectedChar] = '\0';
								// Clearing a block clears its mirror too under symmetry and
								// rebuilds the grid, as Delete does.
								if (origChar == '\u007f') {
									if (symmetryCheck.isSelected())
										newChars[newChars.length - 1 - selectedChar] = '\0';
									WordGrid newGrid = new WordGrid(state.getGrid().getWidth(), state.getGrid().getHeight(), newChars);
									GridState newState = new GridState(newGrid);
									newState.updateClues(state);
									setState(newState, null);									
								} else {
									setState(new GridState(state, newChars), null);									
								}
								// The same square is reselected here; the second chain below then
								// moves the selection back one square, so Backspace clears and
								// steps back.
								gridDisplay.setSelection(selectedChar);
							}
						} else if (keyCode == KeyEvent.VK_TAB) {
							// Tab switches word direction without moving.
							e.consume();
							gridDisplay.setSelectionVertical(!gridDisplay.isSelectionVertical());
						}

						// An arrow across the current direction first switches direction without
						// moving; an arrow along it moves one square, stopping at the grid edge.
						if (keyCode == KeyEvent.VK_LEFT) {
							e.consume();
							if (gridDisplay.isSelectionVertical()) {
								gridDisplay.setSelectionVertical(false);
							} else {
								xSub = Math.max(0, xSub - 1);
							}
						} else if (keyCode == KeyEvent.VK_RIGHT) {
							e.consume();
							if (gridDisplay.isSelectionVertical()) {
								gridDisplay.setSelectionVertical(false);
							} else {
								xSub = Math.min(width - 1, xSub + 1);
							}
						} else if (keyCode == KeyEvent.VK_UP) {
							e.consume();
							if (!gridDisplay.isSelectionVertical()) {
								gridDisplay.setSelectionVertical(true);
							} else {
								ySub = Math.max(0, ySub - 1);
							}
						} else if (keyCode == KeyEvent.VK_DOWN) {
							e.consume();
							if (!gridDisplay.isSelectionVertical()) {
								gridDisplay.setSelectionVertical(true);
							} else {
								ySub = Math.min(height - 1, ySub + 1);
							}
						} else if (keyCode == KeyEvent.VK_BACK_SPACE) {
							// Backspace's step back follows the current direction and stops at the
							// first row or column.
							e.consume();
							if (gridDisplay.isSelectionVertical()) {
								ySub = Math.max(0, ySub - 1);
							} else {
								xSub = Math.max(0, xSub - 1);
							}
						}
						// The selection is updated only when the position actually changed.
						int newSel = xSub + ySub * width;
						if (newSel != selectedChar)
							gridDisplay.setSelection(newSel);
					}

					public final void keyTyped(KeyEvent e) {
						keyLog.addLast(e);
						if (keyLog.size() > 30) {
							keyLog.removeFirst();
						}

						// Key chords with the menu shortcut modifier are left for menu
						// accelerators.
						if ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)
							return;

						e.consume();
						if (activeOperation)
							return;
							
						// Typed letters are stored in lower case. Example: typing 'Q' stores 'q'.
						char keyChar = Character.toLowerCase(e.getKeyChar());
						 
						// Space empties a square and '.' makes a block; any other character is
						// accepted only if it is a letter, a digit or a key of the rebus table.
						if (keyChar == ' ') {
							keyChar = '\0';
						} else if (keyChar == '.') {
							keyChar = '\u007f';
						} else if (!rebusPanel.rebusHash.hasKey(keyChar) && !Character.isLetterOrDigit(keyChar)) {
							return;
						}

						int selectedChar = gridDisplay.getSelection();
						GridState state = gridDisplay.getState();
						
						if (selectedChar == -1)
							return;

						GridState newState = null;
						char[] newChars = state.getChars().clone();
						// Making a block, or typing over one, changes the word layout; with
						// symmetry the mirrored square becomes a block or is emptied to match.
						if (keyChar == '\u007f' || newChars[selectedChar] == '\u007f') {
							if (symmetryCheck.isSelected())
								newChars[newChars.length - 1 - selectedChar] = keyChar == '\u007f' ? keyChar : '\0';
							newChars[selectedChar] = keyChar;
							WordGrid newGrid = new WordGrid(state.getGrid().getWidth(), state.getGrid().getHeight(), newChars);
							newState = new GridState(newGrid);
							newState.updateClues(state);
						} else {
							// A plain letter over a non-block keeps the layout, so a copy on the
							// same grid is installed.
							newChars[selectedChar] = keyChar;
							newState = new GridState(state, newChars);
						}
						// pushUndo runs after the new state is built but before it is installed,
						// so the snapshot is still the old state.
						pushUndo();
						setState(newState, null);
						// The old state is passed to selectNextSquare, which uses it only for the
						// grid's width and height.
						selectNextSquare(selectedChar, state);
					}
				}
			);
		}

		statsPanel = new JPanel();
		final JTextField t_titleField = new JTextField("Title", 20);
		final JTextField t_authorField = new JTextField("Author", 20);
		final JTextField t_copyrightField = new JTextField("Copyright", 20);
		final JTextArea t_notesField = new DPIUtil.JTextArea("Notes", 3, 20);

		// Each puzzle info field is linked to a getter and setter of GridState through
		// addFieldListener, so edits reach the state and the undo history.
		addFieldListener(t_titleField, GridState::getTitle, GridState::setTitle);
		addFieldListener(t_authorField, GridState::getAuthor, GridState::setAuthor);
		addFieldListener(t_copyrightField, GridState::getCopyright, GridState::setCopyright);
		addFieldListener(t_notesField, GridState::getNotepad, GridState::setNotepad);

		final JLabel numWords = new JLabel("");
		final JLabel avgLength = new JLabel("");
		final JLabel numBlocks = new JLabel("");
		final JLabel numLetters = new JLabel("");
		final JLabel avgScore = new JLabel("");

		JPanel generalPanel = new JPanel();
		generalPanel.setBorder(BorderFactory.createTitledBorder("General"));

		GridHelper statsHelper = new GridHelper(generalPanel);
		statsHelper.space().stretch().advance();
		statsHelper.add(new JLabel("# Words: ", JLabel.RIGHT)).add(numWords).advance();
		statsHelper.add(new JLabel("Avg. Length: ", JLabel.RIGHT)).add(avgLength).advance();
		statsHelper.add(new JLabel("# Blocks: ", JLabel.RIGHT)).add(numBlocks).advance();
		statsHelper.add(new JLabel("# Letters: ", JLabel.RIGHT)).add(numLetters).advance();
		statsHelper.add(new JLabel("Avg. Score: ", JLabel.RIGHT)).add(avgScore).advance();

		JPanel puzzlePanel = new JPanel();
		puzzlePanel.setBorder(BorderFactory.createTitledBorder("Puzzle info"));

		t_notesField.setLineWrap(true);
		t_notesField.setWrapStyleWord(true);

		GridHelper puzzleHelper = new GridHelper(puzzlePanel);
		puzzleHelper.space().stretch().advance();
		puzzleHelper.add(new GUIUtil.RightLabel("Title: ")).add(t_titleField).advance();
		puzzleHelper.add(new GUIUtil.RightLabel("Author: ")).add(t_authorField).advance();
		puzzleHelper.add(new GUIUtil.RightLabel("Copyright: ")).add(t_copyrightField).advance();
		GUIUtil.RightLabel notesLabel = new GUIUtil.RightLabel("Note: ");
		// A vertical strut the height of the label's descent sits above the notes area, which
		// spans three rows beside the label.
		puzzleHelper.add(Box.createVerticalStrut(notesLabel.getFontMetrics(notesLabel.getFont()).getDescent())).size(1, 3).add(new JScrollPane(t_notesField)).advance();
		puzzleHelper.add(notesLabel).advance();

		final WCPanel wordCountPanel = new WCPanel();
		// Fills horizontally so each count row uses the panel width.
		final GridHelper wordCountHelper = new GridHelper(wordCountPanel).fill(GridBagConstraints.HORIZONTAL);
		JScrollPane wcScroller = new JScrollPane(wordCountPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		wcScroller.setBorder(BorderFactory.createTitledBorder("Word counts"));
		Insets wcInsets = wcScroller.getInsets(); 
		int wcHeight = numWords.getFontMetrics(numWords.getFont()).getHeight();
		// The word-count area is tall enough for four text rows plus the scroller's border insets.
		Dimension lenDim = new Dimension(10, 4 * (2 + wcHeight) + wcInsets.top + wcInsets.bottom);
		wcScroller.setMinimumSize(lenDim);
		wcScroller.setPreferredSize(lenDim);
		wcScroller.setOpaque(false);
		wcScroller.setBackground(UIManager.getColor("Label.background"));
		// The viewport is non-opaque, so its white background is not painted.
		wcScroller.getViewport().setOpaque(false);
		wcScroller.getViewport().setBackground(Color.white);
		{
			GridHelper statsPanelHelper = new GridHelper(statsPanel);
			statsPanelHelper.stretch().advance();
			statsPanelHelper.add(generalPanel).advance();
			statsPanelHelper.advance(8);
			statsPanelHelper.add(wcScroller).advance(0, 1);
			statsPanelHelper.advance(8);
			statsPanelHelper.add(puzzlePanel).advance();
		}

		// Runs after each state replacement, being registered as a state action, and when
		// unchecked-square reporting is toggled.
		statsListener = new Runnable() {
			public final void run() {
				GridState state = gridDisplay.getState();

				// Cleared so the next edit in any info field starts a new undo step against the
				// new state.
				lastModifiedField = null;
				t_titleField.setText(state.getTitle());
				t_authorField.setText(state.getAuthor());
				t_copyrightField.setText(state.getCopyright());
				t_notesField.setText(state.getNotepad());

				HashMap<Integer,Character> statHash = new HashMap<Integer,Character>();

				WordGrid grid = state.getGrid();
				int area = state.getChars().length;

				// Counts block squares.
				int numSquares = 0;
				for (char c : state.getChars()) {
					if (c == '\u007f') {
						numSquares++;
					}
				}
				// Percentage with two decimals, truncated by integer division. Example: 38 blocks
				// of 225 gives 380000 / 225 = 1688, shown as 16.88.
				float pctBlocks = (numSquares * 10000 / area) / 100f; // truncate to two decimal places

				int aWordCount = grid.getWordCount();
				// Indexed by word length, so the array needs one slot beyond the longer grid side.
				int[] lenFreq = new int[Math.max(grid.getWidth(), grid.getHeight()) + 1];
				int dCompWords = 0;
				int dQualWords = 0;
				int dQualWordScore = 0;
				// Sums word lengths for the average, and scores of complete words only for the
				// average score.
				for (int j = 0; j < aWordCount; j++) {
					WordGrid.Word word = grid.getWord(j);
					int len = word.letterIndices.length;
					dCompWords += len;
					lenFreq[len]++;
					if (state.isComplete(j)) {
						dQualWords++;
						dQualWordScore += wordList.getWordScore(state.getString(j));
					}
					// Letters of words shorter than three squares are collected for the warning
					// overlay.
					if (len < 3) { // highlight words shorter than three letters
						for (int c : word.letterIndices) {
							statHash.put(c, ' ');
						}
					}
				}
				// Squares crossed by only one word are counted in the length-1 slot and added to
				// the warning overlay.
				if (uncheckedCheck.isSelected()) {				
					int count = grid.getInitChars().length;
					for (int i = 0; i < count; i++) {
						if (grid.getCrossWordCount(i) == 1) {
							lenFreq[1]++;
							statHash.put(i, ' ');
						}
					}
				}

				String pNumWords = Integer.toString(aWordCount);
				// Average word length with two decimals.
				String pAvgLen = String.format("%4.2f", (float)dCompWords / aWordCount);
				String pNumBlocks = Integer.toString(numSquares) + "  (" + pctBlocks + "%)";
				String pNumLetters = Integer.toString(area - numSquares);
				// Average score truncated to two decimals, or "N/A" without complete words.
				// Example: total 250 over 3 words gives 25000 / 3 = 8333, shown as 83.33.
				String pAvgScore = dQualWords == 0 ? "N/A" : Float.toString((dQualWordScore * 100 / dQualWords) / 100f);
				numWords.setText(pNumWords);
				avgLength.setText(pAvgLen);
				numBlocks.setText(pNumBlocks);
				numLetters.setText(pNumLetters);
				avgScore.setText(pAvgScore);

				wordCountPanel.removeAll();
				// The length-1 slot, holding unchecked squares, is listed only while unchecked
				// reporting is on.
				int startAt = uncheckedCheck.isSelected() ? 0 : 1;
				// Rows needed for five entries per row, rounded up. Example on a 15x15 grid with
				// reporting off: (16 - 1 - 1 + 4) / 5 = 3 rows, and columns (15 + 2) / 3 = 5.
				int wcRows = (lenFreq.length - 1 - startAt + 5 - 1) / 5;
				int wcCols = (lenFreq.length - 1 + wcRows - 1) / wcRows;
				for (int i = startAt, len = lenFreq.length - 1; i < len; i++) {
					// Entries fill row by row, each placed at column x * 5 of the helper's grid.
					int x = (i - startAt) % wcCols;
					int y = (i - startAt) / wcCols;
					wordCountHelper.pos(x * 5, y);	
					// Loop position i shows length i + 1.
					final int freq = lenFreq[i + 1];
					final int thisLen = i + 1;
					JLabel label = new JLabel((i + 1) + ": ", JLabel.RIGHT);
					final JLabel countLabel = new JLabel(Integer.toString(freq), JLabel.RIGHT);
					countLabel.setOpaque(true);
					countLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
					// A rebuilt label matching the highlighted length is highlighted again.
					if (thisLen == curLenHighlight) {
						curLenLabel = countLabel;
						Color bc = UIManager.getColor("List.selectionBackground");
						Color fc = UIManager.getColor("List.selectionForeground");
						countLabel.setBackground(bc);
						countLabel.setForeground(fc);
					}
					// Clicking a count highlights its length and clears any other; clicking the
					// highlighted one turns highlighting off.
					MouseAdapter hl = new MouseAdapter() {
						public final void mousePressed(MouseEvent e) {
							if (curLenHighlight != thisLen) {
								if (curLenLabel != null) {
									curLenLabel.setBackground(UIManager.getColor("Label.background"));
									curLenLabel.setForeground(UIManager.getColor("Label.foreground"));
								}
								curLenHighlight = thisLen;
								curLenLabel = countLabel;
								Color bc = UIManager.getColor("List.selectionBackground");
								Color fc = UIManager.getColor("List.selectionForeground");
								countLabel.setBackground(bc);
								countLabel.setForeground(fc);
							} else {
								curLenHighlight = -1;
								curLenLabel = null;
								countLabel.setBackground(UIManager.getColor("Label.background"));
								countLabel.setForeground(UIManager.getColor("Label.foreground"));
							}
							updateLenHighlight();
						}
					};

					Box box = Box.createHorizontalBox();
					box.add(Box.createHorizontalStrut(3));
					box.add(Box.createHorizontalGlue());
					box.add(countLabel);
					label.addMouseListener(hl);
					box.addMouseListener(hl);
					// Counts for lengths 1 and 2 are red when non-zero.
					if (i < 2 && freq > 0) {
						label.setForeground(Color.red);
						countLabel.setForeground(Color.red);
					}
					// The row is finished with a stretch so entries stay left-aligned.
					wordCountHelper.space(3).add(label).add(box).stretch();
				}
				// The position moves past the last row before the final advance.
				wordCountHelper.pos(0, wcRows);
				wordCountHelper.advance(0, 1);
				wordCountPanel.revalidate();
				wordCountPanel.repaint();

				// highlight short words and unchecked squares
				if (statHash.size() == 0) {
					// No warnings removes the "badblocks" overlay; otherwise it is replaced with
					// the collected squares.
					gridDisplay.removeDisplay("badblocks");
				} else  {
					gridDisplay.addCharDisplay("badblocks", statHash, 2, new Color(0, true), new Color(2013230967, true), null);
				}

				// The length highlight is recomputed for the new word layout.
				updateLenHighlight();
			}
			
		};
		// Registered before other panels add their own state actions, so it runs first.
		addStateAction(statsListener);
		// Showing the summary tab makes the letter panel visible.
		statsPanel.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				letterPanel.setVisible(true);
			}
		});
		
		// Each panel receives this CrossFire object.
		wordsPanel = new CCWordPanel(this);
		fillPanel = new CCFillPanel(this);
		// Needs fillPanel, which was just created, to apply the stored view options.
		updateFillView();

		cluesPanel = new CCCluePanel(this);
		// Creates the letter panel and registers its count refresher as a state action.
		createLetterPanel();
		
		lookupPanel = new CCLookupPanel(this);

		// Created before the word list loads, so setWordList can build the rebus-aware list from
		// it.
		rebusPanel = new CCRebusPanel(this);
				
		tabbed = new JTabbedPane();
		// Needs every tab panel and the tab check boxes from createMenubar.
		updateTabs();

		sidePanel = new JPanel();
		GridHelper sidePanelHelper = new GridHelper(sidePanel);
		sidePanelHelper.stretch().advance();
		sidePanelHelper.add(tabbed).advance(0, 1);
		sidePanelHelper.space(350).advance();
		sidePanelHelper.add(letterPanel).advance();

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, gridDisplay, sidePanel);
		// A resize weight of 1.0 gives all extra width to the grid.
		splitPane.setResizeWeight(1.0);

		GridHelper mainHelper = new GridHelper(panel);
		mainHelper.advance(2);
		mainHelper.add(helper.getContainer()).advance();
		mainHelper.advance(2);
		mainHelper.weight(1, 1).add(splitPane).advance();

		// Applied after the menus exist, because it enables or disables exportMenu and printMenu.
		setRegistered(isRegisteredLocal);

		List<File> initDicts;
		// Configuration is forced on the first run or when no dictionaries are set; cancelling it
		// exits the program.
		if ((initDicts = CCDictionaries.getDictionaries()).size() == 0 || !CCConfig.getConfiguredOnce()) {
			if (!CCConfig.showDialog(panel))
				System.exit(-1);

			CCConfig.setConfiguredOnce(true);
		}
		// Loading repeats until it succeeds; cancelling configuration or leaving no dictionaries
		// exits.
		while (true) {
			try {
				setWordList(initDicts);
				break;
			} catch (Throwable t) {
				showDictionaryError(initDicts, t);
			}
			if (!CCConfig.showDialog(panel))
				System.exit(-1);

			if ((initDicts = CCDictionaries.getDictionaries()).size() == 0)
				System.exit(-1);
		}

		String clueFile;
		// An empty clue file path skips clue data; an unreadable file reopens configuration until
		// it loads or the path is cleared.
		while ((clueFile = CCConfig.getClueFile()).length() != 0) {
			try {
				clues = new ClueData(FileUtil13.fromCurrentDir(clueFile));
				gridDisplay.setClueData(clues);
				break;
			} catch (Throwable t) {
				JOptionPane.showMessageDialog(panel, "Can't read clue file: " + clueFile);
				CCConfig.showDialog(panel);
			}
		}
	
		// Settings not handled by the loops above are applied to the fields and display here.
		minAutoFillScore = CCConfig.getMinAutoScore();
		gridDisplay.setMinWordScore(minAutoFillScore);

		optWidth = CCConfig.getOptWidth();

		longestSubstring = CCConfig.getLongestSubstring();
		boolean showWordNumbers = CCConfig.getShowWordNumbers();
		if (showWordNumbers != gridDisplay.getShowWordNumbers()) {
			gridDisplay.setShowWordNumbers(CCConfig.getShowWordNumbers());
		}
		
		// Without a grid from the command line the new-grid dialog is required; cancelling exits.
		if (state == null) {
			NewCrosswordDialog newDialog = new NewCrosswordDialog(frame);
			newDialog.setVisible(true);
			state = newDialog.getState();
			if (state == null) {
				System.exit(-1);
				throw new IllegalStateException();
			}
			// A loaded file starts unmodified and tied to its file; a new grid starts modified and
			// never saved.
			modified = !newDialog.isOldGrid();
			
			if (!newDialog.isOldGrid()) {
				neverBeenSaved = true;
			} else {
				neverBeenSaved = false;
			}
			announceFileStatusChange();			
		}
		// setState marks the puzzle modified, so the intended flag is restored after the rebus
		// table is loaded.
		setState(state, null);
		rebusPanel.setRebuses(state.getRebuses());
		setModified(modified);
}

	/**
	 * Enable or limit features according to registration; unregistered sessions end after an hour
	 **/
	private synchronized void setRegistered(boolean isRegistered) {
		// Registered sessions get saving, exporting and printing unless a long operation is
		// running, and any pending trial timer is cancelled.
		this.isRegistered = isRegistered;

		if (isRegistered) {
			saveFileAction.setEnabled(!activeOperation);
			saveFileAsAction.setEnabled(!activeOperation);
			exportMenu.setEnabled(!activeOperation);
			printMenu.setEnabled(!activeOperation);
			
			if (endDemoTask != null) {
				endDemoTask.cancel();
				endDemoTask = null;
			}
		} else {
			saveFileAction.setEnabled(false);
			saveFileAsAction.setEnabled(false);
			exportMenu.setEnabled(false);
			printMenu.setEnabled(false);

			// The trial timer is created once; a second unregistered call does not add another.
			if (endDemoTask == null) {
				endDemoTask = new TimerTask() {
					public final void run() {
						JOptionPane.showMessageDialog(panel, "<html><table width='300px'><tr><td>Your trial session of CrossFire has reached its time limit.  CrossFire will now exit.<P>Please purchase a fully registered copy in order to eliminate these trial-ware limitations.</table></html>");
						System.exit(-1);
					}
				};
				// Fires after 60 x 60 x 1000 = 3,600,000 ms, one hour, showing a message and then
				// exiting.
				new Timer().schedule(endDemoTask, 60L * 60L * 1000L);
			}
		}
	}
	/**
	 * Task ending an unregistered session
	 */
	private TimerTask endDemoTask;
	private JMenu exportMenu;
	private JMenu printMenu;
	/**
	 * Add an action as a toolbar button
	 */
	private void addTool(JToolBar toolBar, Action action) {
		// Toolbar buttons are not focusable, so clicking them leaves keyboard focus where it was.
		final JButton button = toolBar.add(action);
		button.setFocusable(false);
		// Without 1.6 features, the large icon is set by hand, tracked through property changes,
		// and the text hidden.
		if (!CompatibilityUtil.HAS_1_6_FEATURES) {
			button.setIcon((Icon)action.getValue(Action.LARGE_ICON_KEY));
			button.setText(null);
			action.addPropertyChangeListener(new PropertyChangeListener () {
				public final void propertyChange(PropertyChangeEvent e) {
					if (e.getPropertyName().equals(Action.LARGE_ICON_KEY))
						button.setIcon((Icon)e.getNewValue());
				}
			});
			button.putClientProperty("hideActionText", Boolean.TRUE);
		}
	}
	/**
	 * Load dictionaries and use them as the word list
	 */
	private void setWordList(List<File> dictionaries) throws IOException, CCDictionaries.BadDictionaryException, CCDictionaries.NoDictionaryWordsException {
		// Loads the files with the configured preserved characters, then installs the result.
		setWordList(CCDictionaries.loadDictionaries(dictionaries, CCDictionaries.getPreserveChars()));
	}
	private void setWordList(CCDictionaries.CCWordList baseList) {
		this.baseWordList = baseList;
		
		// Before the rebus panel exists the base list is used directly; afterwards the panel
		// builds the list from it.
		if (rebusPanel == null)
			wordList = this.baseWordList;
		else 
			wordList = rebusPanel.createWordList(baseWordList);
		
		// The display, word list monitor and forced letters all follow the new list; the state
		// check covers loading before any grid is set.
		gridDisplay.setWordList(wordList);
		wordList.setChangeMonitor(wordListMonitor);
		wordListMonitor.announceWordListChange();
		if (gridDisplay.getState() != null)
			showForcedChars(gridDisplay.getState());
	}
	/**
	 * Replace the word list after rebus changes
	 */
	public final void updateRebuses(BuffWordList list) {
		// Replaces only the working list; the base dictionaries and their unsaved flag are
		// unchanged.
		wordList = list;
		gridDisplay.setWordList(wordList);
		wordList.setChangeMonitor(wordListMonitor);
		wordListMonitor.announceWordListChange();
		if (gridDisplay.getState() != null)
			showForcedChars(gridDisplay.getState());
	}
	private final Action viewDocsAction = new AbstractAction("View Documentation (on Web)") {
		public final void actionPerformed(ActionEvent e) {
			// Opens the documentation page in the default browser.
			SystemUtil.openInBrowser("http://vendor.example/crossfire/docs/manual-1_3.html");
		}
	};
	
	/**
	 * Shows the About dialog
	 */
	private final Runnable aboutHandler = new Runnable() {
		public final void run() {
			// Builds a modal About dialog with the program icon, title, version and rights text.
			final JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(panel), "About CrossFire", true);
			JLabel titleLabel = new JLabel("CrossFire");
			titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, AffineTransform.getScaleInstance(2, 2)));
			AbstractAction okAction = new AbstractAction("OK") {
				public final void actionPerformed(ActionEvent e) {
					dialog.dispose();
				}
			};
			JButton okButton = new JButton(okAction);

			JPanel mainPanel = new JPanel();
			mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			GridHelper helper = new GridHelper(mainPanel);
			// If the icon cannot be read, the dialog is shown without it.
			try {
				BufferedImage image = ImageIO.read(getClass().getResource("resources/xwd-icon.png"));
				helper.size(1, 6)
					.add(new UnscaledImagePane(image));
			} catch (IOException ioe) {
			}
			helper.space(5).add(titleLabel).advance();
			helper.advance(10);
			helper.space().space(5).add(new JLabel("<html><b>Version 1.3.2</b></html>")).advance();
			helper.advance(10);
			helper.space().space(5).add(new JLabel("\u00A92008-2022 Example Software.  All rights reserved.")).advance();
			helper.advance(0, 1);
			helper.advance(20);
			helper.size(3, 1).add(GUIUtil.createButtonBox(okButton));
			
			dialog.getContentPane().add(mainPanel, BorderLayout.CENTER);
			
			dialog.pack();
			dialog.setResizable(false);
			GUIUtil.centerDialog(dialog);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		}
	};
	private final Action aboutDialogAction = new AbstractAction("About CrossFire") {
		public final void actionPerformed(ActionEvent e) {
			aboutHandler.run();
		}
	};

	/**
	 * Ask for a registration key until a valid one is entered or the user cancels
	 */
	private final Action registrationAction = new AbstractAction("Registration") {
		public final void actionPerformed(ActionEvent e) {
			// The stored code is offered as the starting text.
			Preferences prefs = Preferences.userRoot().node("/beekeeper labs/crossfire");
			String savedCode = prefs.get("registration code", "");
			final String registerString = "last save file";
			// check registration code
			while (true) {
				// Cancelling the prompt ends the loop and leaves registration as it was.
				if ((savedCode = showSimpleRegistrationDialog(savedCode, isRegistered)) == null)
					break;

				boolean isRegisteredLocal = false;
				try {
					int suffixLen = savedCode.length() - 20;
					if (suffixLen > 0) {
						MessageDigest md5 = MessageDigest.getInstance("MD5");
						StringBuilder sb = new StringBuilder(registerString);
						sb.append(savedCode, 0, suffixLen);
						String plainText = sb.toString();

						byte[] digest = md5.digest(plainText.getBytes("UTF-8"));

						sb.setLength(0);
						for (int i = 6; i < 16; i++) {
							String substring = Integer.toString(digest[i] & 0xFF, 16);
							if (substring.length() == 1)
								substring = "0" + substring;
							sb.append(substring);
						}
						String savedEnd = savedCode.substring(suffixLen);
						String ourEnd = sb.toString();

						if (ourEnd.equals(savedEnd)) {
							isRegisteredLocal = true;
						}
					}
				} catch (NoSuchAlgorithmException e1) {
					throw new RuntimeException(e1);
				} catch (UnsupportedEncodingException e1) {
					throw new RuntimeException(e1);
				}
				// An invalid code asks again without an error message.
				if (!isRegisteredLocal)
					continue;

				// A valid code enables the registered features and is stored for later sessions.
				setRegistered(true);
				prefs.put("registration code", savedCode);
				return;
			}
		}		
	};
	/**
	 * Show memory usage
	 */
	private final Action memoryStatusAction = new AbstractAction("Memory status") {
		public final void actionPerformed(ActionEvent e) {
			// Figures are whole megabytes by integer division; "Available" is the maximum heap and
			// "Remaining" is that minus memory in use.
			Runtime rt = Runtime.getRuntime();
			
			// round all to nearest mb.
			long max = rt.maxMemory() / (1024 * 1024);
			long used = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024); 
			String message = String.format("<HTML>Available memory: %d MB<br>Used memory: %d MB<br>Remaining memory: %d MB</HTML>", max, used, max - used);
			JOptionPane.showMessageDialog(panel, message, "Memory status", JOptionPane.PLAIN_MESSAGE);
		}
	};

	/**
	 * Boxed so it can be compared with equals against map values.
	 */
	private static Character SPACE_CHAR = ' ';
	/**
	 * Set by updateFillView when the "Never" mode is selected.
	 */
	private boolean neverShowForced = false;
	/**
	 * Show letters forced by the current fill, and squares which can't be filled
	 */
	private void showForcedChars(GridState state) {
		// With display turned off, both forced overlays are removed.
		if (neverShowForced) {
			gridDisplay.removeDisplay("forced");
			gridDisplay.removeDisplay("forced2");
			return;
		}

		// A search node built over the state with the current word list and minimum score supplies
		// the forced characters.
		GridSearchNode.SharedOptions options = new GridSearchNode.SharedOptions(10, wordList);
		options.minCandidateScore = minAutoFillScore;
		
		QualityGridSearchNode node = new QualityGridSearchNode(null, state, options, 1, 0f);
		HashMap<Integer,Character> filledChars = node.forcedChars;
		gridDisplay.addCharDisplay("forced", filledChars, 6, new Color(0x997766), new Color(0, true), null);
		HashMap<Integer,Character> wouldFill = new HashMap<Integer,Character>();
		// Entries whose forced character is a space are gathered into a second map, shown as
		// shading under "forced2", which is removed when there are none.
		for (Integer charIndex : filledChars.keySet()) {
			if (filledChars.get(charIndex).equals(SPACE_CHAR))
				wouldFill.put(charIndex, ' ');
		}
		if (wouldFill.size() == 0) {
			gridDisplay.removeDisplay("forced2");
		} else {
			gridDisplay.addCharDisplay("forced2", wouldFill, 2, new Color(0, true), new Color(2013244074, true), null);
		}
	}
	public final synchronized GridState cloneState() {
		// Replaces the display's state with a copy, without undo or state actions, so setters
		// change only the copy while the undo snapshot keeps the original.
		GridState newState = new GridState(gridDisplay.getState());
		gridDisplay.setState(newState, false);
		setModified(true);
		return newState;
	}
	/**
	 * Restore a saved undo state
	 */
	public final void setState(UndoState undoState) {
		// setState marks the puzzle modified, so the snapshot's flag is restored last.
		setState(undoState.state, undoState.fillHistory);
		gridDisplay.setSelection(undoState.selectedChar, undoState.selectionVertical);
		gridDisplay.setAreaSelection(undoState.areaSelection, false);
		// The rebus table is reloaded only when it differs from the snapshot's.
		if (rebusPanel != null) {
			if (!rebusPanel.rebuses.equals(undoState.state.getRebuses()))
				rebusPanel.setRebuses(undoState.state.getRebuses());
		}
		setModified(undoState.modified);
	}

	/**
	 * Dialog to load a grid file or create a new empty grid
	 */
	public static final class NewCrosswordDialog extends JDialog {
		public NewCrosswordDialog(Component parent) {
			// Modal, so the caller reads getState only after the dialog closes.
			super(JOptionPane.getFrameForComponent(parent), "New crossword", true);

			// The load field is saved under the same preference key as the last save file, so it
			// starts with the last used file.
			final JTextField fileField = new PersistentTextField("", 40, "/beekeeper labs/crossfire", "last save file");
			final FileEntryField fileEntryField = new FileEntryField(fileField, false, "Crossword files", LOAD_EXTS);
			final JTextField widthField = new JTextField("15", 4);
			final JTextField heightField = new JTextField("15", 4);
			final GUIUtil.SelectAllFocusAdapter selectAllFocusAdapter = new GUIUtil.SelectAllFocusAdapter();
			widthField.addFocusListener(selectAllFocusAdapter);
			// Width and height must be numbers of at least 3.
			widthField.setInputVerifier(new NumberVerifier("grid width", true, false, 3, 2147483647));
			heightField.addFocusListener(selectAllFocusAdapter);
			heightField.setInputVerifier(new NumberVerifier("grid height", true, false, 3, 2147483647));
			final JRadioButton loadButton = new JRadioButton("Load file: ", true);
			final JRadioButton createButton = new JRadioButton("Create new grid: ", false);
			ButtonGroup bg = new ButtonGroup(); 
			bg.add(loadButton);
			bg.add(createButton);

			// Focusing a field selects its matching option.
			FocusAdapter createFocusAdapter = new FocusAdapter() {
				public final void focusGained(FocusEvent e) {
					createButton.setSelected(true);
				}
			};
			FocusAdapter loadFocusAdapter = new FocusAdapter() {
				public final void focusGained(FocusEvent e) {
					loadButton.setSelected(true);
				}
			};
			widthField.addFocusListener(createFocusAdapter);
			heightField.addFocusListener(createFocusAdapter);
			fileField.addFocusListener(loadFocusAdapter);

			// OK loads or creates the grid; a load error keeps the dialog open so the user can fix
			// the name.
			final ActionListener okListener = new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					try {
						if (loadButton.isSelected()) {
							String fileEntry = fileField.getText();
							String fileEntry_lc = fileEntry.toLowerCase();
							File file = FileUtil13.fromCurrentDir(fileEntry);
							try {
								// The format is chosen by extension, ignoring case: .grid, .txt,
								// .puz, .ipuz, .jpz, and .cfp for anything else.
								if (fileEntry_lc.endsWith(".grid")) {
									state = new GridState(WordGrid.readGrid(file));
								} else {
									FileInputStream fis = new FileInputStream(file);
									try {
										if (fileEntry_lc.endsWith(".txt")) {
											InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
											state = new GridState(AcrossLiteGrid.read(reader));
										} else if (fileEntry_lc.endsWith(".puz")) {
											state = new GridState(AcrossLiteGrid.readBinary(fis));
										} else if (fileEntry_lc.endsWith(".ipuz")) {
											InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
											IPuzGrid grid = IPuzGrid.read(reader);
											state = new GridState(grid);
											// An ipuz file may report issues to the user after
											// loading.
											grid.maybeReportIssues(NewCrosswordDialog.this);
										} else if (fileEntry_lc.endsWith(".jpz")) {
											state = new GridState(new JPZGrid(file), true);
										} else {
											state = new GridState(CFPGrid.read(fis));
										}
									} finally {
										// The stream is closed in finally, whether loading
										// succeeded or not.
										fis.close();
									}
								}
								// A successful load marks the grid as loaded and remembers the
								// file.
								oldGrid = true;
								setSaveFile(file.getAbsolutePath());
							} catch (IllegalArgumentException iae) {
								JOptionPane.showMessageDialog(NewCrosswordDialog.this, "Couldn't load file '" + file + "'\n" + iae.getMessage());
								return;
							} catch (IOException ioe) {
								JOptionPane.showMessageDialog(NewCrosswordDialog.this, "Couldn't load file '" + file + "'\n" + ioe.getMessage());
								return;
							} catch (SAXException saxe) {
								JOptionPane.showMessageDialog(NewCrosswordDialog.this, "Couldn't load file '" + file + "'\n" + saxe.getMessage());
								return;
							}
						} else {
							// The verifiers are run on OK as well, since the fields may not have
							// lost focus.
							if (!widthField.getInputVerifier().shouldYieldFocus(widthField) || !heightField.getInputVerifier().shouldYieldFocus(heightField))
								return;
							int width = Integer.parseInt(widthField.getText());
							int height = Integer.parseInt(heightField.getText());
							state = new GridState(WordGrid.createWordSquare(width, height));
							// A created grid has no file yet.
							neverBeenSaved = true;
						}
					} catch (NumberFormatException nfe) {
					}
					// A NumberFormatException ends here too, leaving the state null, which callers
					// treat as cancel.
					dispose();
				}
			};
			// Enter moves focus to the next component.
			ActionListener advanceFocus = new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					JComponent component = (JComponent)e.getSource();
					Component after = getFocusTraversalPolicy().getComponentAfter(component.getFocusCycleRootAncestor(), component);
					if (after != null)
						after.requestFocusInWindow();
				}
			};
			JButton okButton = new JButton("OK");
			okButton.addActionListener(okListener);
			createButton.addActionListener(advanceFocus);
			widthField.addActionListener(advanceFocus);
			// Enter in the height field confirms.
			heightField.addActionListener(okListener);
			// Choosing a file in the entry field selects loading and confirms at once.
			fileEntryField.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					loadButton.setSelected(true);
					okListener.actionPerformed(e);
				}					
			});

			AbstractAction cancelAction = new AbstractAction("Cancel") {
				public final void actionPerformed(ActionEvent e) {
					dispose();
				}
			};
			JButton cancelButton = new JButton(cancelAction);

			JPanel mainPanel = new JPanel();

			GridHelper helper = new GridHelper(mainPanel);
			helper.space().space().stretch().advance();
			helper.size(3, 1).add(new GUIUtil.DialogHeaderLabel("Select crossword grid")).advance(30);
			helper.size(2, 1).add(loadButton);
			helper.add(fileEntryField).advance();
			helper.size(3, 1).add(createButton).advance();
			helper.space(20).add(new JLabel("Horizontal squares: ")).add(widthField).advance();
			helper.space(20).add(new JLabel("Vertical squares: ")).add(heightField).advance();
			helper.advance(30, 1.0);
			helper.size(3, 1).add(GUIUtil.createButtonBox(okButton, cancelButton)).advance();

			mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			getContentPane().add(mainPanel);
			mainPanel.registerKeyboardAction(cancelAction, SystemUtil.makeShortcut("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();
			fileField.requestFocusInWindow();
		}

		/**
		 * null when the dialog was cancelled or nothing was loaded or created.
		 */
		public final GridState getState() { return state; }
		/**
		 * true only after a file was loaded.
		 */
		public final boolean isOldGrid() { return oldGrid; }

		private GridState state;
		private boolean oldGrid = false;
	}

	/**
	 * Interface for side tabs which can provide selected words
	 */
	public static abstract interface CCTab {
		/**
		 * Returns the words selected in a side tab, or null when none are selected, in which case
		 * editWordsAction falls back to the grid's word.
		 */
		public abstract String[] getSelectedWords();
	}
	
	/**
	 * Print the full puzzle
	 */
	private final Action printPuzzleAction = new AbstractAction("Puzzle") {
		public final void actionPerformed(ActionEvent e) {
			// Asks about unclued words first; a refusal prints nothing.
			GridState state = getDisplay().getState();
			if (!checkIncompleteClues(state))
				return;
			
			PrinterJob printerJob = PrinterJob.getPrinterJob();
			printerJob.setJobName(getFileName(true));
			// The job name is the current file name.
			printerJob.setPrintable(new PuzzlePainter(state));

			// Cancelling the print dialog cancels printing.
			if (!printerJob.printDialog())
				return;
			
			try {
				printerJob.print();
			} catch (PrinterException pe) {
				GUIUtil.showStackTraceDialog(panel, pe);
			}
		}
	};
	/**
	 * Print the empty grid
	 */
	private final Action printGridAction = new AbstractAction("Puzzle Grid") {
		public final void actionPerformed(ActionEvent e) {
			// Prints a copy with letters removed and blocks kept, showing word numbers.
			PrinterJob printerJob = PrinterJob.getPrinterJob();
			printerJob.setJobName("CrossFire Puzzle Grid");

			GridState state = getDisplay().getState();
			char[] origChars = state.getChars();
			char[] newChars = new char[origChars.length];
			for (int i = 0; i < origChars.length; i++) {
				if (origChars[i] == '\u007f') {
					newChars[i] = '\u007f';
				} else {
					newChars[i] = '\0';
				}
			}					
			state = new GridState(state, newChars);

			// A separate display is built for printing, so the on-screen grid is untouched.
			ConstructorGridDisplay print = new ConstructorGridDisplay(new Font("SansSerif", Font.BOLD, 24), state);
			print.setShowWordNumbers(true);
			printerJob.setPrintable(print);

			if (!printerJob.printDialog())
				return;
			
			try {
				printerJob.print();
			} catch (PrinterException pe) {
				GUIUtil.showStackTraceDialog(panel, pe);
			}
		}
	};
	/**
	 * Print a submission for the NYT, asking for the address first
	 */
	private final Action printNYTAction = new AbstractAction("NYT submission") {
		public final void actionPerformed(ActionEvent e) {
			// Asks about unclued words, then gets an address before printing.
			GridState state = getDisplay().getState();
			if (!checkIncompleteClues(state))
				return;
			
			String copyright = state.getCopyright();
			if (copyright == null)
				copyright = "";
			
			String addressText = "";
			String[] parts = copyright.split(" ++\\* ++");
			if (parts.length > 1) {
				String delim = "\n";
				StringBuilder sb = new StringBuilder();
				int cnt = 0;
				for (String part : parts) {
					if (part == null)
						continue;
					
					if (cnt ++ > 0)
						sb.append(delim);
					sb.append(part);
				}
				addressText = sb.toString();
			} else {
				addressText = Preferences.userRoot().node("/beekeeper labs/crossfire").get("mailing address", "\n\n\n");
			}
			
			final JPanel entryPanel = new JPanel();
			JTextArea addressField = new DPIUtil.JTextArea(addressText, 3, 40);
			addressField.selectAll();
			GridHelper helper = new GridHelper(entryPanel);

			// Set by OK; cancel or Escape leave it false.
			final boolean[] isConfirmed = new boolean[1];
			
			AbstractAction cancelAction = new AbstractAction("Cancel") {
				public final void actionPerformed(ActionEvent e) {
					entryPanel.setVisible(false);
				}
			};
			AbstractAction okAction = new AbstractAction("OK") {
				public final void actionPerformed(ActionEvent e) {
					isConfirmed[0] = true;
					entryPanel.setVisible(false);
				}
			};
			helper.stretch().advance();
			helper.add(new GUIUtil.DialogHeaderLabel("Enter postal and e-mail address")).advance();
			helper.add(new JScrollPane(addressField)).advance(0, 1);
			helper.advance(20);
			helper.add(GUIUtil.createButtonBox(new JButton(okAction), new JButton(cancelAction))).advance();
			entryPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			entryPanel.registerKeyboardAction(cancelAction, SystemUtil.makeShortcut("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
			// Shows the address panel; nothing is printed unless OK was chosen.
			GUIUtil.showInDialog(panel, "Address Info", entryPanel, cancelAction, false);
			if (!isConfirmed[0])
				return;

			// The address is saved before printing, even if the print dialog is then cancelled.
			String address = addressField.getText().trim();
			Preferences.userRoot().node("/beekeeper labs/crossfire").put("mailing address", address);
				
			PrinterJob printerJob = PrinterJob.getPrinterJob();
			printerJob.setJobName("NYTimes submission -- " + getFileName(true));
			printerJob.setPrintable(new NYTimesPainter(state, address));

			if (!printerJob.printDialog())
				return;
			
			try {
				printerJob.print();
			} catch (PrinterException pe) {
				GUIUtil.showStackTraceDialog(panel, pe);
			}
		}
	};
	/**
	 * Print the filled solution grid
	 */
	private final Action printSolutionAction = new AbstractAction("Solution Grid") {
		public final void actionPerformed(ActionEvent e) {
			// Prints the current grid with its letters, the display's rebus table and numbers if
			// the option is on.
			PrinterJob printerJob = PrinterJob.getPrinterJob();
			printerJob.setJobName("CrossFire Solution Grid");

			ConstructorGridDisplay print = new ConstructorGridDisplay(new Font("SansSerif", Font.BOLD, 24), getDisplay().getState());
			print.setRebuses(getDisplay().getRebuses());
			print.setShowWordNumbers(numberedSolutionCheck.isSelected());
			printerJob.setPrintable(print);

			if (!printerJob.printDialog())
				return;
			
			try {
				printerJob.print();
			} catch (PrinterException pe) {
				GUIUtil.showStackTraceDialog(panel, pe);
			}
		}
	};
	/**
	 * Export the full puzzle as a greyscale PNG image
	 */
	private final Action exportPuzzleAction = new AbstractAction("Puzzle Image") {
		// Created by getConfigPanel and read by processFile on the same dialog.
		PersistentTextField widthField, heightField, marginField;

		public final void actionPerformed(ActionEvent e) {
			if (!checkIncompleteClues(getDisplay().getState()))
				return;
			
			SaveFileDialog sfd = new SaveFileDialog("Export Puzzle Image", "Export full puzzle as image", ".png", "PNG images", "png") {
				public final String rationalizeFile(String file) {
					if (file.toLowerCase().endsWith(".png"))
						return file;
					return file + ".png";
				}
				
				// Defaults apply when a field does not parse; the image adds the margin on every
				// side.
				public final String processFile(String file) throws FileNotFoundException, IOException {
					int width = 1125, height = 1500, margin = 37;
					try {
						width = Integer.parseInt(widthField.getText());
					} catch (NumberFormatException nfe) {
					}
					try {
						height = Integer.parseInt(heightField.getText());
					} catch (NumberFormatException nfe) {
					}
					try {
						margin = Integer.parseInt(marginField.getText());
					} catch (NumberFormatException nfe) {
					}

					// 16 grey levels from black to white
					int[] vals = new int[16];
					// Sixteen grey levels from 0x000000 to 0xFFFFFF in equal steps, since 15 x
					// 0x111111 = 0xFFFFFF.
					for (int i = 0; i < vals.length; i++)
						vals[i] = i * 0x111111;
					// A 4-bit palette image keeps the file small.
					IndexColorModel cm = new IndexColorModel(4, 16, vals, 0, false, -1, 0);
					BufferedImage image = new BufferedImage(width + 2 * margin, height + 2 * margin, BufferedImage.TYPE_BYTE_INDEXED, cm);
					Graphics imageGraphics = image.getGraphics();
					Graphics2D g = GUIUtil.setHighQualityHints(imageGraphics);
					g.setBackground(Color.white);
					g.setColor(Color.black);
					g.clearRect(0, 0, width + 2 * margin, height + 2 * margin);
					// Drawing is moved by the margin, so the painter draws from the origin inside
					// it.
					g.translate(margin, margin);
					new PuzzlePainter(getDisplay().getState()).doPaint(g, width, height);
					imageGraphics.dispose();

					File out = FileUtil13.fromCurrentDir(file);
					// A write failure is shown and null returned.
					try {
						ImageIO.write(image, "PNG", out);
					} catch (Exception ioe) {
						// A write failure is reported here and returns null, so the dialog records
						// no written file.
						JOptionPane.showMessageDialog(panel, "Couldn't write image to file: " + file, "Output error", JOptionPane.ERROR_MESSAGE);
						return null;
					}
					return out.getAbsolutePath();
				}

				public final JPanel getConfigPanel() {
					// Width and height must be at least 100 and the margin at least 0.
					widthField = new PersistentTextField("1125", 5, "/beekeeper labs/crossfire", "puzzle page width");
					heightField = new PersistentTextField("1500", 5, "/beekeeper labs/crossfire", "puzzle page height");
					marginField = new PersistentTextField("75", 5, "/beekeeper labs/crossfire", "puzzle page margin");
					widthField.setInputVerifier(new NumberVerifier("width", true, false, 100, 2147483647));
					heightField.setInputVerifier(new NumberVerifier("height", true, false, 100, 2147483647));
					marginField.setInputVerifier(new NumberVerifier("margin", true, false, 0, 2147483647));
					
					JPanel panel = new JPanel();
					GridHelper helper = new GridHelper(panel);
					helper.space().stretch().advance();
					helper.add(new GUIUtil.RightLabel("Image width: ")).add(widthField).advance();
					helper.add(new GUIUtil.RightLabel("Image height: ")).add(heightField).advance();
					helper.add(new GUIUtil.RightLabel("Margin: ")).add(marginField).advance();
					return panel;
				}
			};
			sfd.setVisible(true);
		}
	};
	/**
	 * Export the unfilled grid as an image
	 */
	private final Action exportGridAction = new ImageAction("Grid Image", "Export unfilled grid as image", "png", "-grid.png") {
		public final String writeImage(String file, GridDisplay display, int width, int height) {
			// White background, then the grid drawn at the computed size.
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			GUIUtil.setHighQualityHints(g);
			g.setColor(Color.white);
			g.fillRect(0, 0, width, height);
			// The first flag is false here and true for the solution image; the second is true
			// here and follows the numbering option there.
			display.paintGrid(g, new Dimension(width, height), false, true, false, true);
			g.dispose();

			File out = FileUtil13.fromCurrentDir(file);
			try {
				ImageIO.write(image, "PNG", out);
			} catch (Exception ioe) {
				JOptionPane.showMessageDialog(panel, "Couldn't write image to file: " + file, "Output error", JOptionPane.ERROR_MESSAGE);
				return null;
			}
			return out.getAbsolutePath();
		}
	};
	/**
	 * Export the solution grid as an image
	 */
	private final Action exportSolutionAction = new ImageAction("Solution Image", "Export solution grid as image", "png", "-solution.png") {
		public final String writeImage(String file, GridDisplay display, int width, int height) {
			// Same as the grid image but with solution flags.
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			GUIUtil.setHighQualityHints(g);
			g.setColor(Color.white);
			g.fillRect(0, 0, width, height);
			boolean showNumbers = numberedSolutionCheck.isSelected();
			display.paintGrid(g, new Dimension(width, height), true, showNumbers, false, true);
			g.dispose();

			File out = FileUtil13.fromCurrentDir(file);
			try {
				ImageIO.write(image, "PNG", out);
			} catch (Exception ioe) {
				// A write failure returns null without a message, so no file is recorded.
				return null;
			}
			return out.getAbsolutePath();
		}
	};
	/**
	 * Shared by the solution print and the solution image export; saved across sessions.
	 */
	private PersistentCheckBoxMenuItem numberedSolutionCheck;

	/**
	 * Action exporting the grid as an image with a configurable square size
	 */
	abstract class ImageAction extends AbstractAction {
		/**
		 * Created in getConfigPanel and read when writing.
		 */
		PersistentTextField sizeField;
		JLabel widthLabel;
		JLabel heightLabel;

		/**
		 * type is the extension without a dot; ext is the suggested name ending, such as
		 * "-grid.png".
		 */
		private ImageAction(String title, String explain, String type, String ext) {
			super(title);
			this.extensionType = type;
			this.explanation = explain;
			this.preferredExtension = ext;
		}
		public void actionPerformed(ActionEvent e) {
			// The format name is the extension in upper case.
			final String formatName = extensionType.toUpperCase();
			final String formatExt = "." + extensionType;
			SaveFileDialog sfd = new SaveFileDialog("Export " + formatName + " Image", explanation, preferredExtension, formatName + " images", extensionType) {
				public final String rationalizeFile(String file) {
					if (file.toLowerCase().endsWith(formatExt))
						return file;
					return file + formatExt;
				}
				
				public final String processFile(String file) throws FileNotFoundException, IOException {
					ConstructorGridDisplay display = getDisplay();
					GridState state = display.getState();
					WordGrid grid = state.getGrid();
					// The default 36 is used when the field does not parse.
					int scale = 36;
					try {
						scale = Integer.parseInt(sizeField.getText());
					} catch (NumberFormatException nfe) {
					}
					// One extra pixel is added to each dimension. Example: 15 columns at 36 give
					// 541 pixels.
					int width = scale * grid.getWidth() + 1;
					int height = scale * grid.getHeight() + 1;
					return writeImage(file, display, width, height);
				}

				// Shows the resulting size; called when the panel is built and when the field
				// loses focus.
				private void setPixelValues() {
					WordGrid grid = getDisplay().getState().getGrid();
					int scale = Integer.parseInt(sizeField.getText());
					widthLabel.setText((scale * grid.getWidth() + 1) + " pixels");
					heightLabel.setText((scale * grid.getHeight() + 1) + " pixels");
				}
				
				public final JPanel getConfigPanel() {
					sizeField = new PersistentTextField("36", 4, "/beekeeper labs/crossfire", "png square size");
					widthLabel = new JLabel("");
					heightLabel = new JLabel("");
					setPixelValues();
					JPanel panel = new JPanel();
					GridHelper helper = new GridHelper(panel);
					helper.space().stretch().advance();
					helper.add(new GUIUtil.RightLabel("Square size: ")).add(sizeField).advance();
					helper.add(new GUIUtil.RightLabel("Image width: ")).add(widthLabel).advance();
					helper.add(new GUIUtil.RightLabel("Image height: ")).add(heightLabel).advance();

					// Square size must be between 10 and 1000.
					sizeField.setInputVerifier(new NumberVerifier("square size", true, false, 10, 1000));
					sizeField.addFocusListener(new GUIUtil.SelectAllFocusAdapter() {
						public final void focusLost(FocusEvent e) {
							setPixelValues();
						}
					});
					return panel;
				}
			};
			sfd.setVisible(true);
		}

		private final String extensionType;
		private final String explanation;
		private final String preferredExtension;

		/**
		 * Returns the written file's path, or null on failure.
		 */
		public abstract String writeImage(String file, GridDisplay display, int width, int height);
	}
}
