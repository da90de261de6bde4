/*
 * Builds the crossword constructor's main window: a grid display, a tabbed side panel, a toolbar
 * and menus, all wired to Swing actions that edit the grid. Nearly every edit follows one
 * sequence: pushUndo snapshots the state the display currently shows, a new GridState is built
 * from a cloned char array (with a new WordGrid when black squares change), and setState installs
 * it, marks the file modified and runs every registered state action, such as the statistics and
 * letter-count refreshers. Dictionaries and the clue file are chosen through CCConfig and loaded
 * through setWordList, which wraps the base list for rebuses and announces the change to every
 * word-list listener. Registration status turns saving, export and printing on or off, and the
 * last save file is kept in user Preferences. Nested classes supply the grid display's word menus,
 * the save and new-grid dialogs, the undo snapshot record and mouse selection handling.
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
import java.awt.image.DataBuffer;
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
 * Main panel and menus for CrossFire constructor tool.  Notable parts of this class
 * include event handling for word lists, and updates of grid stats.
 */
public class CrosswordCreator {
	/**
	 * Shown in bold in the About dialog built by aboutHandler.
	 */
	protected static final String VERSION_STRING = "Version 1.3.1";

	/**
	 * Preferences node shared by this class, its dialogs and every PersistentTextField and
	 * PersistentCheckBoxMenuItem it creates, so a change here orphans all stored settings at once.
	 */
	public static final String PREFS_NODE = "/beekeeper labs/crossfire";

	/**
	 * Besides naming the last-saved-file preference, this constant is the fixed prefix hashed by
	 * both registration checks, so changing its value invalidates every stored registration code
	 * as well as the remembered file path.
	 */
	private static final String SAVE_FILE_KEY = "last save file";
	private static final String MAILING_ADDRESS_KEY = "mailing address";

	/**
	 * Snapshots taken before each edit; the last element is the most recent and is what doUndo
	 * restores. Empty means undoAction should be disabled.
	 */
	private final LinkedList<UndoState> undoStack = new LinkedList<>();
	/**
	 * Snapshots of states that were undone; any new pushUndo clears it, so redo is only possible
	 * straight after one or more undos.
	 */
	private final LinkedList<UndoState> redoStack = new LinkedList<>();
	/**
	 * Whether the grid differs from what was last written; changes are only broadcast through
	 * setModified when the value actually flips.
	 */
	private boolean modified = false;
	private final JPanel panel;
	private CCGridDisplay gridDisplay;
	protected BuffWordList wordList;
	private ClueData clues;
	private JMenuBar menuBar;
	private final JLabel statusBar = new JLabel("");
	/**
	 * Set by setActiveOperation while a long-running operation is in progress; key handlers, the
	 * popup insert menu and several actions check it and refuse to change the grid meanwhile.
	 */
	public boolean activeOperation = false;
	/**
	 * True for a grid that was created or cleared rather than loaded or saved; it makes
	 * getFileName return a placeholder name and makes quick save fall back to the save-as dialog.
	 */
	protected boolean neverBeenSaved;

	/**
	 * Callbacks run whenever the modified flag flips or the file identity changes; main uses one
	 * to rebuild the window title.
	 */
	protected List<Runnable> fileStatusListeners = new ArrayList<>();

	private final Action fillAction = new CCFillAction(this);

	/**
	 * Flips the theme flag of the selected word on a copy of the state, leaving the undo snapshot
	 * untouched; does nothing when no word is selected (index -1).
	 */
	private final Action themeAction = new AbstractAction("Mark selected word as (not) theme") {
		{
			putValue(ACCELERATOR_KEY, SystemUtil.makeShortcut("control T"));
		}

		public void actionPerformed(ActionEvent e) {
			int word = getDisplay().getSelectedWord();
			if (word == -1) {
				return;
			}

			GridState base = pushUndo();
			GridState newState = new GridState(base);
			newState.setTheme(word, !base.isTheme(word));
			setState(newState, null);
		}
	};

	/**
	 * Toggles the circle marker on the selected square, then advances the selection as typing
	 * would; empty selections and black squares are ignored before any undo entry is made.
	 */
	private final Action toggleCircleAction = new AbstractAction("Toggle circle in selected square") {
		{
			putValue(ACCELERATOR_KEY, SystemUtil.makeShortcut("control O"));
		}

		public void actionPerformed(ActionEvent e) {
			int index = getDisplay().getSelection();
			if (index == -1) {
				return;
			}
			// Checking here, before pushUndo, keeps a refused toggle from leaving a no-op entry on
			// the undo stack.
			if (getDisplay().getState().getChars()[index] == WordGrid.BLACK_SQUARE) {
				return;
			}

			GridState base = pushUndo();
			GridState newState = new GridState(base);
			newState.setCircle(index, !base.isCircle(index));
			setState(newState, null);
			selectNextSquare(index, newState);
		}
	};

	/**
	 * Erases letters either in the area selection or, when fewer than two squares are selected, in
	 * the whole grid; black squares and theme letters always survive, so the word structure and
	 * clues are unchanged.
	 */
	private final Action clearLettersAction = new AbstractAction("Clear (selected) letters") {
		{
			putValue(ACCELERATOR_KEY, SystemUtil.makeShortcut("control L"));
		}

		public void actionPerformed(ActionEvent e) {
			GridState oldState = pushUndo();
			BitSet mask = getDisplay().getAreaSelection();
			// A single-square or empty area selection is treated as no selection, which widens the
			// operation to every square.
			if (mask.cardinality() < 2) {
				mask = null;
			}

			char[] newChars = oldState.getChars().clone();
			for (int i = 0; i < newChars.length; i++) {
				// Squares outside the mask, blocks and theme letters are skipped; everything else
				// becomes '\0', the empty-square marker used throughout the class.
				if ((mask != null && !mask.get(i)) 
						|| newChars[i] == WordGrid.BLACK_SQUARE || oldState.isThemeLetter(i)) {
					continue;
				}
				newChars[i] = '\0';
			}
			setState(new GridState(oldState, newChars), null);
		}
	};

	/**
	 * Clears letters and black squares in the area selection (or the whole grid when fewer than
	 * two squares are selected) and rebuilds the word structure from scratch.
	 */
	private final Action clearGridAction = new AbstractAction("Clear (selected) squares") {
		{
			putValue(ACCELERATOR_KEY, SystemUtil.makeShortcut("control G"));
		}

		public void actionPerformed(ActionEvent e) {
			GridState oldState = pushUndo();
			BitSet mask = getDisplay().getAreaSelection();
			if (mask.cardinality() < 2) {
				mask = null;
			}

			char[] newChars = oldState.getChars().clone();
			// With symmetry on, clearing a block also clears its 180-degree mirror, index length -
			// i - 1; on a 15x15 grid square 0 mirrors square 224. The mirror is only cleared when
			// both squares are blocks.
			boolean symmetryPreserved = symmetryCheck.isSelected();

			for (int i = 0; i < newChars.length; i++) {
				if (mask == null || mask.get(i)) {
					if (symmetryPreserved 
							&& (newChars[i] == WordGrid.BLACK_SQUARE 
							&& newChars[newChars.length - i - 1] == WordGrid.BLACK_SQUARE)) {
						newChars[newChars.length - i - 1] = '\0';
					}
					newChars[i] = '\0';
				}
			}
			// A new WordGrid is needed because removing blocks changes where words start and end,
			// so a plain char-array copy of the old state would not describe the new layout.
			setState(new GridState(new WordGrid(oldState.getGrid().getWidth(), 
					oldState.getGrid().getHeight(), newChars)), null);

			if (mask == null) {	// state has changed from new/loaded file
				// Clearing the entire grid is treated as starting a new puzzle, so the next quick
				// save asks for a file name instead of overwriting the loaded one.
				neverBeenSaved = true;
				announceFileStatusChange();
			}
		}
	};

	/**
	 * Replaces the current grid with one loaded or created through NewCrosswordDialog, after
	 * offering to save unsaved grid and dictionary changes.
	 */
	private final Action newGridAction = new AbstractAction("New grid") {
		{
			putValue(ACCELERATOR_KEY, SystemUtil.makeShortcut("control N"));
			putValue(SHORT_DESCRIPTION, "New grid");
			putValue(Action.LARGE_ICON_KEY, new DPIUtil.ImageIcon(CrosswordCreator.class
					.getResource("resources/load-icon.png")));
		}

		public void actionPerformed(ActionEvent e) {
			// The permission prompt may save the grid and dictionary; a false result means the
			// user cancelled or a save failed, so nothing is replaced.
			if (!checkChangedDataPermission(null, "replacing?", true, true, 0)) {
				return;
			}

			NewCrosswordDialog dialog = new NewCrosswordDialog(panel);
			dialog.setVisible(true);
			GridState state = dialog.getState();
			if (state != null) {
				// Undo history belongs to the old puzzle, and the old selection index may not
				// exist in a grid of a different size, so both are reset before the new state is
				// installed.
				clearUndo();
				getDisplay().setSelection(-1);
				setState(state, null);
				rebusPanel.setRebuses(state.getRebuses());
				// A loaded file starts unmodified and keeps its save file; a freshly created grid
				// counts as modified and unsaved so that closing prompts for a save.
				setModified(!dialog.isOldGrid());
				neverBeenSaved = !dialog.isOldGrid();
				announceFileStatusChange();
			}
		}
	};

	/**
	 * Writes straight to the remembered .cfp file when there is one; otherwise doSaveFile falls
	 * back to the save dialog.
	 */
	private final Action saveFileAction = new AbstractAction("Quick save") {
		{
			putValue(ACCELERATOR_KEY, SystemUtil.makeShortcut("control S"));
			putValue(SHORT_DESCRIPTION, "Quick save");
			putValue(Action.LARGE_ICON_KEY, new DPIUtil.ImageIcon(CrosswordCreator.class
					.getResource("resources/save-icon.png")));
		}

		public void actionPerformed(ActionEvent e) {
			doSaveFile(true);
		}
	};

	/**
	 * Always shows the save dialog, even when a save file is already known.
	 */
	private final Action saveFileAsAction = new AbstractAction("Save file as...") {
		{
			putValue(SHORT_DESCRIPTION, "Save file");
		}

		public void actionPerformed(ActionEvent e) {
			doSaveFile(false);
		}
	};

	/**
	 * Restores the newest undo snapshot; only enabled while the undo stack is non-empty, which
	 * popUndo relies on.
	 */
	private final Action undoAction = new AbstractAction("Undo") {
		{
			putValue(ACCELERATOR_KEY, SystemUtil.makeShortcut("control Z"));
			putValue(SHORT_DESCRIPTION, "Undo");
			putValue(Action.LARGE_ICON_KEY, new DPIUtil.ImageIcon(CrosswordCreator.class
						.getResource("resources/left-icon.png")));
		}

		public void actionPerformed(ActionEvent e) {
			doUndo();
		}
	};

	/**
	 * Reapplies the newest redo snapshot; only enabled while the redo stack is non-empty.
	 */
	private final Action redoAction = new AbstractAction("Redo") {
		{
			putValue(ACCELERATOR_KEY, SystemUtil.makeShortcut("control Y"));
			putValue(SHORT_DESCRIPTION, "Redo");
			putValue(Action.LARGE_ICON_KEY, new DPIUtil.ImageIcon(CrosswordCreator.class
						.getResource("resources/right-icon.png")));
		}

		public void actionPerformed(ActionEvent e) {
			doRedo();
		}
	};

	// ----------------------------------------------------------------

	protected WordList.WordListChangeMonitor wordListMonitor = 
			new WordList.WordListChangeMonitor();

	/**
	 * Runs the configuration dialog and applies whatever changed: dictionaries, preserved
	 * characters, the clue file, the minimum autofill score, the option width, the
	 * longest-substring setting and word-number display. Old values are read first so each can be
	 * compared afterwards.
	 */
	private final Runnable configHandler = new Runnable() {
		public void run() {
			// Snapshot of the settings before the dialog, used both to detect changes and to
			// restore the raw dictionary setting if the user backs out.
			ArrayList oldDictFiles = CCDictionaries.getDictionaries();
			int oldDictIndex = CCDictionaries.getPrimaryIndex();
			String oldPreserved = CCConfig.getPreservedChars();
			String oldDictionaries = CCConfig.getRawDictionaries();
			int oldOptWidth = CCConfig.getOptWidth();
			String oldClueFile = CCConfig.getClueFile();
			CCConfig.showDialog(panel);
			List newDictFiles = CCDictionaries.getDictionaries();
			String newPreserved = CCConfig.getPreservedChars();

			// The score and width are compared here and again after the dictionary and clue loops,
			// because those loops can reopen the configuration dialog and change them a second
			// time.
			int newScore = CCConfig.getMinAutoScore();
			boolean scoreChanged = newScore != minAutoFillScore;
			minAutoFillScore = newScore;
			optWidth = CCConfig.getOptWidth();
			boolean optWidthChanged = optWidth != oldOptWidth;

			// perform dictionary update if needed
			boolean dictionariesChanged = false;
			// A reload is needed when either the dictionary file list or the preserved-character
			// set differs; the user is first offered a chance to save edits to the current
			// dictionary.
			if (!newDictFiles.equals(oldDictFiles)
					|| !newPreserved.equals(oldPreserved)) {
				// ask permission to switch word-lists
				boolean cancel = false;
				if (!checkChangedDataPermission(oldDictFiles, "changing?", false, true, oldDictIndex)) {
					// reset fields to original state
					CCConfig.setRawDictionaries(oldDictionaries);
					cancel = true;
					CCConfig.setPreservedChars(oldPreserved);
				}

				// Retry loop: each failed load shows the error and reopens the configuration
				// dialog. It exits when loading succeeds, when the user cancels (raw dictionaries
				// restored), or when the settings return to the original files and characters, in
				// which case the loaded list is still the right one.
				while (true) {
					if (cancel) {
						break;
					}

					try {
						final List newDictFiles2 = newDictFiles;
						Runnable r = new Runnable() {
							public void run() {
								try {
									setWordList(newDictFiles2);
								} catch (RuntimeException e) {
									throw e;
								} catch (Exception e) {
									throw new RuntimeException(e);
								}
							}
						};
						// Loading runs inside a progress dialog; checked exceptions are wrapped in
						// RuntimeException so they can cross the Runnable and be caught by the
						// Throwable handler below.
						GUIUtil.operationDialog(panel, "Loading file", "Loading " + newDictFiles.size()
								+ " dictionary files.", r);
						dictionariesChanged = true;
						break;
					} catch (Throwable e) {
						// dictionary(s) failed to load
						showDictionaryError(newDictFiles, e);

						// open configuration dialog; if canceled, restore state and bail
						if (!CCConfig.showDialog(panel)) {
							CCConfig.setRawDictionaries(oldDictionaries);
							cancel = true;
							continue;
						}

						// fields may have been changed; check again
						newDictFiles = CCDictionaries.getDictionaries();
						String newerPreserved = CCConfig.getPreservedChars();
						if (newDictFiles.equals(oldDictFiles) 
								&& newerPreserved.equals(oldPreserved)) {
							break;
						}

						// check if we'd like to change again
						if (!checkChangedDataPermission(oldDictFiles, "changing?", false, true, oldDictIndex)) {
							CCConfig.setRawDictionaries(oldDictionaries);
							cancel = true;
						}
					}
				}
			}

			// An empty clue-file setting removes clue data from the display; otherwise the file is
			// reread until it loads or the user cancels the configuration dialog, in which case
			// the previous clue data stays in place.
			String newClueFile = CCConfig.getClueFile();
			if (!newClueFile.equals(oldClueFile)) {
				while (true) {
					newClueFile = CCConfig.getClueFile();
					if (newClueFile.length() == 0) {
						clues = null;
						gridDisplay.setClueData(clues);
						break;
					}

					try {
						clues = new ClueData(new File(newClueFile));
						gridDisplay.setClueData(clues);
						break;
					} catch (Throwable e2) {
						JOptionPane.showMessageDialog(panel, "Can't read clue file: " + newClueFile);
					}
					if (!CCConfig.showDialog(panel)) {
						break;
					}
				}
			}

			// note that newScore and optWidth are recomputed here
			newScore = CCConfig.getMinAutoScore();
			// The |= keeps a change detected before the loops even if the second reading matches
			// the current value.
			scoreChanged |= newScore != minAutoFillScore;
			minAutoFillScore = newScore;
			optWidth = CCConfig.getOptWidth();
			optWidthChanged |= optWidth != oldOptWidth;

			if (scoreChanged) {
				gridDisplay.setMinWordScore(minAutoFillScore);
			}
			// Any change that affects which words qualify makes listeners refresh and recomputes
			// the forced-letter highlights for the current grid.
			if (scoreChanged || dictionariesChanged || optWidthChanged) {
				wordListMonitor.announceWordListChange();
				if (getDisplay().getState() != null) {
					showForcedChars(getDisplay().getState());
				}
			}

			// reconfigure longest substring option
			longestSubstring = CCConfig.getLongestSubstring();

			// Only pushed to the display when it differs, avoiding a needless repaint.
			if (CCConfig.getShowWordNumbers() != getDisplay().getShowWordNumbers()) {
				getDisplay().setShowWordNumbers(CCConfig.getShowWordNumbers());
			}
		}
	};

	private final AbstractAction configAction = new AbstractAction("Config") {
		public void actionPerformed(ActionEvent e) {
			configHandler.run();
		}
	};

	/**
	 * Opens the merge dialog after offering to save dictionary edits. If the merge wrote a file
	 * that is one of the active dictionaries, and the in-memory list has no unsaved edits, the
	 * dictionaries are reloaded so the merged words take effect.
	 */
	Action mergeListAction = new AbstractAction("Merge word lists") {
		public void actionPerformed(ActionEvent e) {
			// show merge dialog
			final List dictionaryFiles = CCDictionaries.getDictionaries();
			int dictIndex = CCDictionaries.getPrimaryIndex();

			if (!checkChangedDataPermission(dictionaryFiles, "merging?", false, true, dictIndex)) {
				return;
			}

			MergeDictionaryDialog dialog = new MergeDictionaryDialog(CrosswordCreator.this);
			dialog.setVisible(true);

			// if there were changes to the list, reload here
			if (!baseWordList.isDirty() && dialog.writtenFile != null) {
				File tempFile = new File(dialog.writtenFile);
				// The written path is compared as an absolute File, so a relative name typed in
				// the dialog still matches the configured dictionary entry.
				if (dictionaryFiles.contains(tempFile.getAbsoluteFile())) {
					Runnable r = new Runnable() {
						public void run() {
							try {
								setWordList(dictionaryFiles);
							} catch (RuntimeException e) {
								throw e;
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					};
					GUIUtil.operationDialog(panel, "Loading file", "Loading " + dictionaryFiles.size()
							+ " dictionary files.", r);
				}
			}
		}
	};

	/**
	 * Discards in-memory dictionary edits by reloading the configured dictionary files, asking for
	 * confirmation only when there are unsaved edits.
	 */
	Action revertDictionaryAction = new AbstractAction("Revert from saved dictionary") {
		public void actionPerformed(ActionEvent e) {
			// bail if user chooses to keep edits
			if (baseWordList.isDirty() 
					&& JOptionPane.showConfirmDialog(panel, "Throw away changes to dictionary?",
							"Revert?", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}

			// try to load word list
			final List lastDictionaries = CCDictionaries.getDictionaries();
			// Errors from the progress-dialog load, wrapped or not, are reported through
			// showDictionaryError; the previous word list remains installed on failure.
			try {
				Runnable r = new Runnable() {
					public void run() {
						try {
							setWordList(lastDictionaries);
						} catch (RuntimeException e) {
							throw e;
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				};
				GUIUtil.operationDialog(panel, "Loading file", "Loading " + lastDictionaries.size()
						+ " dictionaries.", r);
			} catch (Throwable e1) {
				showDictionaryError(lastDictionaries, e1);
			}
		}
	};

	// ---------------------------------------------

	private final Action selectClueAction = new AbstractAction("Select clue for word") {
		{
			putValue(ACCELERATOR_KEY, SystemUtil.makeShortcut("control C"));
		}

		// Switches to the Clues tab and selects the clue of the grid's selected word; does nothing
		// with no word selected.
		public void actionPerformed(ActionEvent ae) {
			final int word = getDisplay().getSelectedWord();
			if (word == -1) {
				return;
			}

			tabbed.setSelectedComponent(cluesPanel);
			// Deferred to a later event so the tab switch is processed before the clue panel is
			// asked to show its selection.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					cluesPanel.showSelection(word, true);
				}
			});
		}
	};

	/**
	 * Opens the word editor for words picked in the current tab, or, failing that, for the
	 * complete word selected in the grid. Incomplete grid words and empty selections do nothing.
	 */
	private final Action editWordsAction = new AbstractAction("Edit selected words") {
		{
			putValue(ACCELERATOR_KEY, SystemUtil.makeShortcut("control E"));
		}

		public void actionPerformed(ActionEvent e) {
			String[] selectedWords = null;
			Component c = tabbed.getSelectedComponent();
			// Only tabs implementing CCTab can supply a selection; a null result from them means
			// no tab selection and falls back to the grid.
			if (c instanceof CCTab) {
				CCTab tab = (CCTab) c;
				selectedWords = tab.getSelectedWords();
			}

			if (selectedWords == null) {
				int word = getDisplay().getSelectedWord();
				if (word == -1) {
					return;
				}
				if (!getDisplay().getState().isComplete(word)) {
					return;
				}
				selectedWords = new String[]{getDisplay().getState().getString(word)};
			}

			if (selectedWords.length == 0) {
				return;
			}

			// The final false, as opposed to true in addWordAction, selects editing of the given
			// words rather than entry of new ones.
			new EditWordsDialog(panel, selectedWords, getWordList(), getClueData(), false)
					.setVisible(true);
		}
	};
	
	/**
	 * Opens the word editor with no preset words in its add-new-words form.
	 */
	private final Action addWordAction = new AbstractAction("Add new word(s)") {
		public void actionPerformed(ActionEvent e) {
			new EditWordsDialog(panel, null, getWordList(), getClueData(), true)
					.setVisible(true);
		}
	};

	private JPanel sidePanel;

	private JPanel statsPanel;
	private final ArrayList<Runnable> stateActions = new ArrayList<>();

	private JPanel wordsPanel;

	private CCFillPanel fillPanel;
	private JPanel lookupPanel;
	private CCCluePanel cluesPanel;
	private int longestSubstring = CCConfig.getLongestSubstring();

	/**
	 * Ensures the save prompts in doExitActions are only shown once, even if exit is requested
	 * again while shutting down.
	 */
	private boolean exitActionsProcessed = false;
	/**
	 * File extensions the new-grid dialog can open; the save dialog also strips any of them from
	 * the suggested file name before adding its own extension.
	 */
	private static final String[] LOAD_EXTS = {"cfp", "grid", "TXT", "puz", "jpz", "ipuz"};

	/**
	 * Pending timer that ends an unregistered session; null when none is scheduled or after
	 * registration cancels it.
	 */
	private TimerTask endDemoTask;

	private static final String END_MESSAGE = "<html><table width='300px'><tr><td>"
			+ "Your trial session of CrossFire has reached its time limit.  "
			+ "CrossFire will now exit.<P>"
			+ "Please purchase a fully registered copy in order to eliminate "
			+ "these trial-ware limitations."
			+ "</table></html>";

	/**
	 * Exits only if doExitActions allows it, that is when the user did not cancel a save prompt.
	 */
	private final Runnable exitHandler = new Runnable() {
		public void run() {
			if (doExitActions(true)) {
				System.exit(-1);
			}
		}
	};

	private final AbstractAction exitAction = new AbstractAction("Exit") {
		public void actionPerformed(ActionEvent e) {
			exitHandler.run();
		}
	};

	/**
	 * Saves dictionary edits to the configured dictionary files.
	 */
	private final AbstractAction saveWordsAction = new AbstractAction("Save dictionary") {
		public void actionPerformed(ActionEvent e) {
			final List dicts = CCDictionaries.getDictionaries();
			int dictIndex = CCDictionaries.getPrimaryIndex();
			doSaveWordList(dicts, dictIndex);
		}
	};

	/**
	 * Most recent keyboard and mouse events on the grid, capped at 30 entries by removing the
	 * oldest after each add.
	 */
	private final LinkedList<InputEvent> keyLog = new LinkedList<>();

	// ------------------------------------------

	private JPanel letterPanel;
	private JLabel[] letterArray;
	/**
	 * Fill search node that produced the current state, or null after ordinary edits; stored in
	 * undo snapshots so undo and redo restore it together with the grid.
	 */
	private GridSearchNode fillHistory;
	private JTabbedPane tabbed;
	/**
	 * Minimum word score used for autofill, the forced-letter search and the display; refreshed
	 * from CCConfig in the constructor and after each configuration change.
	 */
	private int minAutoFillScore = CCConfig.getMinAutoScore();
	private int optWidth = CCConfig.getOptWidth();
	private Font plainFont;
	private Font boldFont;

	private final Action viewDocsAction = new AbstractAction("View Documentation (on Web)") {
		public void actionPerformed(ActionEvent e) {
			SystemUtil.openInBrowser("http://software.example/crossfire/docs/manual-1_3.html");
		}
	};

	/**
	 * Builds and shows the modal About dialog; if the icon image cannot be read the dialog is
	 * shown without it.
	 */
	private final Runnable aboutHandler = new Runnable() {
		public void run() {
			final JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(panel), "About CrossFire", true);

			JLabel titleLabel = new JLabel("CrossFire");
			titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD,
					AffineTransform.getScaleInstance(2, 2)));

			JButton closeButton = new JButton(new AbstractAction("OK") {
				public void actionPerformed(ActionEvent e) {
					dialog.dispose();
				}

			});

			JPanel panel = new JPanel();
			panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			GridHelper gh = new GridHelper(panel);

			try {
				BufferedImage image = ImageIO.read(getClass().getResource("resources/xwd-icon.png"));
				gh.size(1, 6).add(new UnscaledImagePane(image));
			} catch (IOException e) {
				// do nothing
			}
			gh.space(5).add(titleLabel).advance();
			gh.advance(10);
			gh.space().space(5).add(new JLabel("<html><b>" + VERSION_STRING + "</b></html>")).advance();
			gh.advance(10);
			gh.space().space(5).add(new JLabel("\u00A92008-2016 Example Software.  All rights reserved.")).advance();
			gh.advance(0, 1);
			gh.advance(20);
			gh.size(3, 1).add(GUIUtil.createButtonBox(closeButton));

			dialog.getContentPane().add(panel, BorderLayout.CENTER);
			dialog.pack();
			dialog.setResizable(false);
			GUIUtil.centerDialog(dialog);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		}
	};

	private final Action aboutDialogAction = new AbstractAction("About CrossFire") {
		public void actionPerformed(ActionEvent e) {
			aboutHandler.run();
		}
	};

	/**
	 * Lets the user enter or replace a registration key, looping until a valid key is entered or
	 * the input dialog is cancelled; a valid key enables the registered features and is stored in
	 * preferences.
	 */
	private final Action registrationAction = new AbstractAction("Registration") {
		public void actionPerformed(ActionEvent e) {
			Preferences prefs = Preferences.userRoot().node(PREFS_NODE);
			String oldCode = prefs.get("registration code", "");
			String code;
			while (true) {
				// The argument is the instance field, since the local of the same name below is
				// not yet in scope here, so the prompt reflects the current registration status.
				code = showSimpleRegistrationDialog(oldCode, isRegistered);
				if (code == null) {
					return;
				}

				// check if key is valid
				boolean isRegistered = false;
				try {
					// A key must be longer than 20 characters; everything before the last 20 is
					// the body that gets hashed.
					int body = code.length() - 20;
					if (body <= 0) {
						isRegistered = false;
					} else {
						MessageDigest md5 = MessageDigest.getInstance("MD5");
						StringBuilder sb = new StringBuilder();
						sb.append(SAVE_FILE_KEY).append(code.substring(0, body));

						byte[] bytes = sb.toString().getBytes("UTF-8");
						byte[] shorts = md5.digest(bytes);

						// reuse StringBuilder
						sb.setLength(0);
						// Digest bytes 6 through 15 give ten bytes, each written as two lowercase
						// hex digits with zero padding, producing the 20-character check value
						// compared against the key's tail. This must match the identical check in
						// the constructor.
						for (int i = 6; i < 16; i++) {
							String part = Integer.toString(shorts[i] & 0xFF, 16);
							if (part.length() == 1) {
								part = "0" + part;
							}
							sb.append(part);
						}

						isRegistered = sb.toString().equals(code.substring(body));
					}
				} catch (NoSuchAlgorithmException e2) {
					throw new RuntimeException(e2);
				} catch (UnsupportedEncodingException e2) {
					throw new RuntimeException(e2);
				}

				// break here
				if (isRegistered) {
					// Only a valid key leaves the loop; an invalid one is shown again as the new
					// default text for the next prompt.
					break;
				}

				// otherwise loop around
				oldCode = code;
			}
			// Reached only through the break above, so the key stored below has been checked.
			setRegistered(true);

			// save code if valid
			prefs.put("registration code", code);
		}
	};
	/**
	 * Reports maximum heap, used heap and their difference in whole megabytes (division by 1048576
	 * truncates).
	 */
	private final Action memoryStatusAction = new AbstractAction("Memory status") {
		public void actionPerformed(ActionEvent e) {
			Runtime runtime = Runtime.getRuntime();
			long maxMem = runtime.maxMemory() / 1048576L;
			long usedMem = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
			long availMem = maxMem - usedMem;

			String msg = String.format("<HTML>Available memory: %d MB<br>Used memory: %d MB<br>Remaining memory: %d MB</HTML>",
					maxMem, usedMem, availMem);
			JOptionPane.showMessageDialog(panel, msg, "Memory status", JOptionPane.PLAIN_MESSAGE);
		}
	};

	// current char to highlight; '\0' for no highlight
	protected char curCharHighlight = '\0';
	/**
	 * Word length whose squares are highlighted from the Word counts panel, or -1 for none;
	 * curLenLabel is the count label currently drawn as selected.
	 */
	private int curLenHighlight = -1;
	private JLabel curLenLabel = null;
	private PersistentCheckBoxMenuItem tooltipCheck;
	private CCDictionaries.CCWordList baseWordList;
	private PersistentCheckBoxMenuItem showFillCheck;
	private PersistentCheckBoxMenuItem showEliminatedCheck;
	/**
	 * Text field that most recently produced an undo entry; further keystrokes in the same field
	 * edit that state in place instead of pushing new entries. The stats listener resets it on
	 * every state change.
	 */
	JTextComponent lastModifiedField = null;
	private static Character SPACE_CHAR = Character.valueOf(' ');
	/**
	 * Mirrors the "Never" possible-letters mode; when set, showForcedChars removes its overlays
	 * instead of running a search.
	 */
	private boolean neverShowForced = false;
	Random rand = new Random();
	private JCheckBoxMenuItem symmetryCheck;
	private JCheckBoxMenuItem uncheckedCheck;
	private Runnable statsListener;

	/**
	 * Writes a UTF-8 text file listing Across then Down entries, each line holding the printed
	 * number, the clue and the dictionary's original form of the grid word, separated by tabs.
	 */
	private final Action exportWordsAction = new AbstractAction("Numbers, Clues & Words") {
		public void actionPerformed(ActionEvent ae) {
			if (!checkIncompleteClues(getDisplay().getState())) {
				return;
			}

			new SaveFileDialog("Export numbers, clues & words", "Export textual information",
					".txt", "Text files", "txt") {
				public String rationalizeFile(String filePath) {
					if (filePath.toLowerCase().endsWith(".txt")) {
						return filePath;
					} else {
						return filePath + ".txt";
					}
				}

				public String processFile(String filePath) throws FileNotFoundException, IOException {
					GridState state = getDisplay().getState();
					WordList wordList = getWordList();
					// Direction 0 gives the across words and 1 the down words, each already sorted
					// by the state.
					ArrayList across = state.getSortedWords(0);
					ArrayList down = state.getSortedWords(1);

					File file = FileUtil13.fromCurrentDir(filePath);
					OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
					PrintWriter pw = new PrintWriter(new BufferedWriter(w));
					try {
						pw.println("Across");
						for (Object obj : across) {
							WordGrid.Word word = (WordGrid.Word) obj;

							pw.printf("%s\t%s\t%s%n", word.getPrintNumber(),
									state.getClue(word.getWordIndex()),
									wordList.getOrigWord(state.getDebugString(word.getWordIndex())));
						}
						pw.println();
						pw.println("Down");
						for (Object obj : down) {
							WordGrid.Word word = (WordGrid.Word) obj;

							pw.printf("%s\t%s\t%s%n", word.getPrintNumber(),
									state.getClue(word.getWordIndex()),
									wordList.getOrigWord(state.getDebugString(word.getWordIndex())));
						}
					} finally {
						pw.close();
					}
					return file.getAbsolutePath();
				}
			}.setVisible(true);
		}
	};

	private final Action exportTextAction = new AbstractAction("Across Lite Text") {
		public void actionPerformed(ActionEvent ae) {
			final GridState st = getDisplay().getState();
			if (st.getTitle() == null || st.getTitle().length() == 0
				|| st.getAuthor() == null || st.getAuthor().length() == 0
				|| st.getCopyright() == null || st.getCopyright().length() == 0) {
				JOptionPane.showMessageDialog(panel, 
						"Across Lite puzzles must include title, author, and copyright.",
						"Incomplete puzzle",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Any '\0' square means an unfilled cell and stops the export.
			char[] chars = st.getChars();
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == '\0') {
					JOptionPane.showMessageDialog(panel,
							"Across Lite puzzles must be completely filled.",
							"Incomplete puzzle",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			if (!checkIncompleteClues(st)) {
				return;
			}

			// Copies the rebus table from the rebus panel into the current state so the written
			// file includes it; this changes the live state object, not a copy.
			st.setRebuses(new RebusState(rebusPanel.getRebuses()));
			new SaveFileDialog("Export Across Lite text", "Export grid as Across Lite text format", 
					".TXT", "Text files", "txt") {

				public String rationalizeFile(String filePath) {
					if (filePath.toLowerCase().endsWith(".txt")) {
						return filePath;
					} else {
						return filePath + ".TXT";
					}
				}

				public String processFile(String filePath)
						throws FileNotFoundException, IOException {
					try {
						File file = FileUtil13.fromCurrentDir(filePath);
						Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
						try {
							new WritableAcrossLiteGrid(st).write(w);
						} finally {
							w.close();
						}
						return file.getAbsolutePath();
					} catch (RuntimeException e) {
						JOptionPane.showMessageDialog(panel, e.getMessage(), "Output error", 
								JOptionPane.ERROR_MESSAGE);
						return null;
					}
				}
			}.setVisible(true);
		}
	};

	/**
	 * Same checks and rebus copy as the text export, but writes the binary .puz form through a raw
	 * byte stream.
	 */
	private final Action exportBinaryAction = new AbstractAction("Across Lite Binary") {
		public void actionPerformed(ActionEvent ae) {
			final GridState st = getDisplay().getState();
			if (st.getTitle() == null || st.getTitle().length() == 0
				|| st.getAuthor() == null || st.getAuthor().length() == 0
				|| st.getCopyright() == null || st.getCopyright().length() == 0) {
				JOptionPane.showMessageDialog(panel, 
						"Across Lite puzzles must include title, author, and copyright.",
						"Incomplete puzzle",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			char[] chars = st.getChars();
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == '\0') {
					JOptionPane.showMessageDialog(panel,
							"Across Lite puzzles must be completely filled.",
							"Incomplete puzzle",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			if (!checkIncompleteClues(st)) {
				return;
			}

			st.setRebuses(new RebusState(rebusPanel.getRebuses()));
			new SaveFileDialog("Export Across Lite binary", "Export grid as Across Lite binary format", 
					".puz", "Across Lite files", "puz") {
				public String rationalizeFile(String filePath) {
					if (filePath.toLowerCase().endsWith(".puz")) {
						return filePath;
					} else {
						return filePath + ".puz";
					}
				}

				public String processFile(String filePath)
						throws FileNotFoundException, IOException {
					try {
						File file = FileUtil13.fromCurrentDir(filePath);
						FileOutputStream os = new FileOutputStream(file);
						try {
							new WritableAcrossLiteGrid(st).writeBinary(os);
						} finally {
							os.close();
						}
						return file.getAbsolutePath();
					} catch (RuntimeException e) {
						JOptionPane.showMessageDialog(panel, e.getMessage(), "Output error", 
								JOptionPane.ERROR_MESSAGE);
						return null;
					}
				}
			}.setVisible(true);
		}
	};

	private final Action exportIPuzAction = new AbstractAction("iPuz") {
		public void actionPerformed(ActionEvent ae) {
			final GridState st = getDisplay().getState();
			if (!checkIncompleteClues(st)) {
				return;
			}

			st.setRebuses(new RebusState(rebusPanel.getRebuses()));
			new SaveFileDialog("Export ipuz", "Export grid as ipuz format", ".ipuz",
					"ipuz files", "ipuz") {
				public String rationalizeFile(String filePath) {
					if (filePath.toLowerCase().endsWith(".ipuz")) {
						return filePath;
					} else {
						return filePath + ".ipuz";
					}
				}

				public String processFile(String filePath)
						throws FileNotFoundException, IOException {
					File file = FileUtil13.fromCurrentDir(filePath);
					FileOutputStream os = new FileOutputStream(file);
					Writer w = new OutputStreamWriter(os, "UTF-8");
					try {
						new IPuzGrid(st).write(w);
					} finally {
						w.close();
					}
					return file.getAbsolutePath();
				}
			}.setVisible(true);
		}
	};

	/**
	 * Prints the full puzzle through PuzzlePainter after the unclued-words check; a cancelled
	 * print dialog prints nothing.
	 */
	private final Action printPuzzleAction = new AbstractAction("Puzzle") {
		public void actionPerformed(ActionEvent ae) {
			GridState state = getDisplay().getState();
			if (!checkIncompleteClues(state)) {
				return;
			}

			PrinterJob pj = PrinterJob.getPrinterJob();
			pj.setJobName(getFileName());
			pj.setPrintable(new PuzzlePainter(state));
			if (!pj.printDialog()) {
				return;
			}

			try {
				pj.print();
			} catch (PrinterException e) {
				GUIUtil.showStackTraceDialog(panel, e);
			}
		}
	};

	/**
	 * Prints an empty numbered grid built from a copy of the current state in which every square
	 * other than a block is set to '\0'.
	 */
	private final Action printGridAction = new AbstractAction("Puzzle Grid") {
		public void actionPerformed(ActionEvent ae) {
			PrinterJob pj = PrinterJob.getPrinterJob();
			pj.setJobName("CrossFire Puzzle Grid");
			GridState oldState = getDisplay().getState();
		
			// Only black squares are kept, so the printout shows the layout and numbers without
			// any answers.
			char[] oldChars = oldState.getChars();
			char[] newChars = new char[oldChars.length];
			for (int i = 0; i < oldChars.length; i++) {
				if (oldChars[i] == WordGrid.BLACK_SQUARE) {
					newChars[i] = WordGrid.BLACK_SQUARE;
				} else {
					newChars[i] = '\0';
				}
			}	
			GridState blankState = new GridState(oldState, newChars);

			ConstructorGridDisplay printed = new ConstructorGridDisplay(
					new Font("SansSerif", Font.BOLD, 24), blankState);
			printed.setShowWordNumbers(true);
			pj.setPrintable(printed);
			if (!pj.printDialog()) {
				return;
			}

			try {
				pj.print();
			} catch (PrinterException e) {
				GUIUtil.showStackTraceDialog(panel, e);
			}
		}
	};

	/**
	 * Prints a submission copy of the puzzle with a postal and e-mail address block that the user
	 * confirms in a small modal dialog.
	 */
	private final Action printNYTAction = new AbstractAction("NYT submission") {
		public void actionPerformed(ActionEvent ae) {
			GridState state = getDisplay().getState();

			// check for completed clues
			if (!checkIncompleteClues(state)) {
				return;
			}

			// extract address from copyright field
			String quickAddress = state.getCopyright();
			if (quickAddress == null) {
				quickAddress = "";
			}
			String[] lines = quickAddress.split(" ++\\* ++");
			if (lines.length > 1) {
				quickAddress = StringUtil.join("\n", lines);
			}
			else {
				Preferences prefs = Preferences.userRoot().node(PREFS_NODE);
				quickAddress = prefs.get(MAILING_ADDRESS_KEY, "\n\n\n");
			}

			// ask user for address
			JPanel dialogPanel = new JPanel();
			final JTextArea area = new DPIUtil.JTextArea(quickAddress, 3, 40);
			area.selectAll();
			GridHelper gh = new GridHelper(dialogPanel);
			// One-element array so the anonymous OK action can report back to this method; it
			// stays false when the dialog is cancelled or closed.
			final boolean isConfirmed[] = new boolean[1];
			AbstractAction cancelAction = new AbstractAction("Cancel") {
				public void actionPerformed(ActionEvent e) {
					dialogPanel.setVisible(false);
				}
			};
			AbstractAction okAction = new AbstractAction("OK") {
				public void actionPerformed(ActionEvent e) {
					isConfirmed[0] = true;
					dialogPanel.setVisible(false);
				}
			};
			gh.stretch().advance();
			gh.add(new GUIUtil.DialogHeaderLabel("Enter postal and e-mail address")).advance();
			gh.add(new JScrollPane(area)).advance(0, 1);
			gh.advance(20);
			gh.add(GUIUtil.createButtonBox(new JButton(okAction), new JButton(cancelAction))).advance();

			dialogPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			dialogPanel.registerKeyboardAction(cancelAction, SystemUtil.makeShortcut("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
			// Assumed to block until the panel is hidden by either button, since the flag is read
			// straight afterwards.
			GUIUtil.showInDialog(panel, "Address Info", dialogPanel, cancelAction, false);

			// user hit cancel button
			if (!isConfirmed[0]) {
				return;
			}

			// The trimmed address is remembered for the next submission before printing starts,
			// even if the print dialog is later cancelled.
			quickAddress = area.getText().trim();
			Preferences prefs = Preferences.userRoot().node(PREFS_NODE);
			prefs.put(MAILING_ADDRESS_KEY, quickAddress);

			PrinterJob pj = PrinterJob.getPrinterJob();
			pj.setJobName("NYTimes submission -- " + getFileName());
			pj.setPrintable(new NYTimesPainter(state, quickAddress));
			if (!pj.printDialog()) {
				return;
			}

			try {
				pj.print();
			} catch (PrinterException e) {
				GUIUtil.showStackTraceDialog(panel, e);
			}
		}
	};

	/**
	 * Prints the filled solution including rebuses, with word numbers only when the "Show numbers
	 * in solutions" item is checked.
	 */
	private final Action printSolutionAction = new AbstractAction("Solution Grid") {
		public void actionPerformed(ActionEvent ae) {
			PrinterJob pj = PrinterJob.getPrinterJob();
			pj.setJobName("CrossFire Solution Grid");
			ConstructorGridDisplay printed = new ConstructorGridDisplay(
					new Font("SansSerif", Font.BOLD, 24), getDisplay().getState());
			printed.setRebuses(getDisplay().getRebuses());
			printed.setShowWordNumbers(numberedSolutionCheck.isSelected());
			pj.setPrintable(printed);
			if (!pj.printDialog()) {
				return;
			}

			try {
				pj.print();
			} catch (PrinterException e) {
				GUIUtil.showStackTraceDialog(panel, e);
			}
		}
	};

	/**
	 * Renders the whole puzzle page into a PNG whose page width, height and margin come from three
	 * persisted fields in the dialog's option panel.
	 */
	private final Action exportPuzzleAction = new AbstractAction("Puzzle Image") {
		PersistentTextField widthField;
		PersistentTextField heightField;
		PersistentTextField marginField;

		public void actionPerformed(ActionEvent ae) {
			if (!checkIncompleteClues(getDisplay().getState())) {
				return;
			}

			new SaveFileDialog("Export Puzzle Image", "Export full puzzle as image", ".png",
					"PNG images", "png") {
				// These are compile-time constants, so they are usable in getConfigPanel even
				// though the superclass constructor calls it before this subclass's own field
				// initialisers run.
				private final String PUZ_WIDTH_KEY = "puzzle page width";
				private final String PUZ_HEIGHT_KEY = "puzzle page height";
				private final String PUZ_MARGIN_KEY = "puzzle page margin";

				public String rationalizeFile(String filePath) {
					if (filePath.toLowerCase().endsWith(".png")) {
						return filePath;
					} else {
						return filePath + ".png";
					}
				}

				public String processFile(String filePath)
						throws FileNotFoundException, IOException {
					// Used when a field holds no parsable integer; these fallback values need not
					// equal the field defaults set in getConfigPanel.
					int width = 1125;
					int height = 1500;
					int margin = 37;

					try {
						width = Integer.parseInt(widthField.getText());
					} catch (NumberFormatException e) {
						// keep default
					}
					try {
						height = Integer.parseInt(heightField.getText());
					} catch (NumberFormatException e) {
						// keep default
					}
					try {
						margin = Integer.parseInt(marginField.getText());
					} catch (NumberFormatException e) {
						// keep default
					}

					// use a reduced bit-depth image so PNG will be small
					int[] paletteArray = new int[]{0x0, 0x111111, 0x222222, 0x333333,
							0x444444, 0x555555, 0x666666, 0x888888,
							0x999999, 0xAAAAAA, 0xBBBBBB, 0xCCCCCC,
							0xDDDDDD, 0xEEEEEE, 0xFFFFFF, 0xFF0000};
					// A 4-bit, sixteen-entry indexed palette keeps the PNG small; the final
					// argument pair marks palette index 15 as the transparent pixel and stores
					// pixels as bytes.
					IndexColorModel colorModel = new IndexColorModel(4, 16, paletteArray, 0, false,
							15, DataBuffer.TYPE_BYTE);
					// The margin is added on every side; with width 1125, height 1500 and margin
					// 37 the image is 1199 by 1574 pixels.
					BufferedImage image = new BufferedImage(width + margin * 2, height + margin * 2,
							BufferedImage.TYPE_BYTE_INDEXED, colorModel);
					Graphics g = image.getGraphics();
					Graphics2D g2 = GUIUtil.setHighQualityHints(g);

					g2.setBackground(Color.white);
					g2.setColor(Color.black);
					g2.clearRect(0, 0, width + margin * 2, height + margin * 2);
					// Shifting the origin by the margin lets PuzzlePainter draw in plain page
					// coordinates from 0 to width and height.
					g2.translate(margin, margin);
					new PuzzlePainter(getDisplay().getState()).doPaint(g2, width, height);
					g.dispose();

					File f = FileUtil13.fromCurrentDir(filePath);
					try {
						ImageIO.write(image, "PNG", f);
					} catch (Exception e) {
						throw new IOException(e);
					}
					return f.getAbsolutePath();
				}

				// Called from the SaveFileDialog constructor; it stores the fields on the
				// enclosing action, so processFile can read them when OK is pressed.
				public JPanel getConfigPanel() {
					widthField = new PersistentTextField("1125", 5,
							PREFS_NODE, PUZ_WIDTH_KEY);
					heightField = new PersistentTextField("1500", 5,
							PREFS_NODE, PUZ_HEIGHT_KEY);
					marginField = new PersistentTextField("75", 5,
							PREFS_NODE, PUZ_MARGIN_KEY);

					widthField.setInputVerifier(new NumberVerifier("width", true,
							false, 100, Integer.MAX_VALUE));
					heightField.setInputVerifier(new NumberVerifier("height", true,
							false, 100, Integer.MAX_VALUE));
					marginField.setInputVerifier(new NumberVerifier("margin", true,
							false, 0, Integer.MAX_VALUE));

					JPanel panel = new JPanel();
					GridHelper gh = new GridHelper(panel);
					gh.space().stretch().advance();
					gh.add(new GUIUtil.RightLabel("Image width: ")).add(widthField).advance();
					gh.add(new GUIUtil.RightLabel("Image height: ")).add(heightField).advance();
					gh.add(new GUIUtil.RightLabel("Margin: ")).add(marginField).advance();
					return panel;
				}
			}.setVisible(true);
		}
	};

	/**
	 * Exports the grid layout without letters at a size derived from the chosen square size;
	 * returns null if writing the PNG fails, which leaves the dialog's result unset.
	 */
	private final Action exportGridAction = new ImageAction("Grid Image",
			"Export unfilled grid as image", "png", "-grid.png") {
		public String writeImage(String filePath, GridDisplay gridDisplay, int pixelWidth, int pixelHeight) {
			BufferedImage image = new BufferedImage(pixelWidth, pixelHeight,
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = image.createGraphics();
			GUIUtil.setHighQualityHints(g2);
			g2.setColor(Color.white);
			g2.fillRect(0, 0, pixelWidth, pixelHeight);
			gridDisplay.paintGrid(g2, new Dimension(pixelWidth, pixelHeight),
					false, true, false, true);
			g2.dispose();

			File f = FileUtil13.fromCurrentDir(filePath);
			try {
				ImageIO.write(image, "PNG", f);
			} catch (Exception e) {
				return null;
			}
			return f.getAbsolutePath();
		}
	};

	/**
	 * Same as the grid image but draws the letters, with numbers depending on the "Show numbers in
	 * solutions" menu item.
	 */
	private final Action exportSolutionAction = new ImageAction("Solution Image",
			"Export solution grid as image", "png", "-solution.png") {
		@Override
		public String writeImage(String filePath, GridDisplay gridDisplay, int pixelWidth, int pixelHeight) {
			BufferedImage image = new BufferedImage(pixelWidth, pixelHeight,
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = image.createGraphics();
			GUIUtil.setHighQualityHints(g2);
			g2.setColor(Color.white);
			g2.fillRect(0, 0, pixelWidth, pixelHeight);
			boolean showNumbers = numberedSolutionCheck.isSelected();
			gridDisplay.paintGrid(g2, new Dimension(pixelWidth, pixelHeight), true, showNumbers, false, true);
			g2.dispose();

			File f = FileUtil13.fromCurrentDir(filePath);
			try {
				ImageIO.write(image, "PNG", f);
			} catch (Exception e) {
				return null;
			}
			return f.getAbsolutePath();
		}
	};

	// ----------------------------------
	private JMenu exportMenu;

	private JMenu printMenu;
	private PersistentCheckBoxMenuItem numberedSolutionCheck;
	/**
	 * Current registration status; read by setActiveOperation and by checkChangedDataPermission,
	 * which only offers to save the grid when registered.
	 */
	private boolean isRegistered;
	private CCRebusPanel rebusPanel;
	private PersistentCheckBoxMenuItem lookupCheck;
	private PersistentCheckBoxMenuItem rebusCheck;
	/**
	 * Models of the Never / When forced / Always radio items, in that order; the selected index is
	 * the possible-letters mode.
	 */
	private ButtonModel[] possibleLettersItems;

	// ----------------------------------------------------------------

	/**
	 * Starts the application.
	 */
	public static void main(String[] args) {
		// Entry point: installs a global exception handler, optionally loads a grid named on the
		// command line, and shows the main window.
		final JFrame frame = new JFrame("CrossFire");
		GUIUtil.initGUI(frame, CrosswordCreator.class, "resources/xwd-icon.png");
		// Exceptions whose stack passes through a charsWidth call in a FontDesignMetrics class are
		// silently dropped; every other uncaught exception is shown in a stack-trace dialog.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				// ignore exceptions thrown from the JRE's font metrics (charsWidth)
				StackTraceElement[] stack = e.getStackTrace();
				for (int i = 0; i < stack.length; i++) {
					StackTraceElement elem = stack[i];
					if (elem.getClassName().endsWith("FontDesignMetrics")
							&& elem.getMethodName().equals("charsWidth")) {
						return;
					}
				}
				GUIUtil.showStackTraceDialog(frame, e);
			}
		});

		try {
			// load a grid if specified on the command-line
			GridState initialGrid = null;
			// The first argument is read as a .cfp grid and becomes the remembered save file; any
			// read failure is ignored and the constructor then asks for a grid instead.
			if (args.length > 0) {
				File file = new File(args[0]);

				try {
					FileInputStream fis = new FileInputStream(file);
					CFPGrid g;
					try {
						g = CFPGrid.read(fis);
					} finally {
						fis.close();
					}
					initialGrid = new GridState(g);
					setSaveFile(file.getAbsolutePath());
				} catch (Exception e) {
					// ignore unreadable file
				}
			}

			final CrosswordCreator cc = new CrosswordCreator(initialGrid, false);
			JPanel ccPanel = cc.getPanel();

			// Title shows "CrossFire - " plus the file name without its .cfp suffix, with a
			// leading "*" while the grid is modified; it runs once now and again on every file
			// status change.
			Runnable statusHandler = new Runnable() {
				public void run() {
					String fileName = (new File(cc.getFileName())).getName();
					if (fileName.toLowerCase().endsWith(".cfp")) {
						fileName = fileName.substring(0, fileName.length() - 4);
					}

					frame.setTitle("CrossFire - "
							+ (cc.isModified() ? "*" : "") + fileName);
				}
			};
			statusHandler.run();
			cc.addFileStatusListener(statusHandler);
			// Closing is routed through the exit action so unsaved-change prompts can cancel it;
			// if that action throws, the process exits anyway.
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.setJMenuBar(cc.getMenubar());
			frame.getContentPane().add(ccPanel);
			frame.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosing(java.awt.event.WindowEvent we) {
					try {
						cc.getExitAction().actionPerformed(
								new ActionEvent(we.getSource(),
										ActionEvent.ACTION_PERFORMED, "Exit"));
					} catch (Throwable e) {
						System.exit(-1);
					}
				}
			});
			// Pack first so the preferred and minimum sizes are computed from the real layout,
			// then pin them.
			frame.pack();
			frame.setPreferredSize(frame.getPreferredSize());
			frame.setMinimumSize(frame.getMinimumSize());
			frame.setVisible(true);
		} catch (Throwable e) {
			GUIUtil.showStackTraceDialog(frame, e);
		}
	}

	/**
	 * Shows an input box prefilled with the previous key and returns the trimmed text, or null
	 * when cancelled.
	 */
	private String showSimpleRegistrationDialog(String value, boolean isGood) {
		String answer = (String) JOptionPane.showInputDialog(null, 
				"<html><table width='250px'><tr><td>" +
				(isGood ? "This program is fully registered." : "This program has " +
						"not yet been registered.") + "<BR><BR>" +
				"Please enter the key you were provided when " +
				"you purchased the program." +
				"</table></html>", 
				"Enter registration key",
				JOptionPane.PLAIN_MESSAGE, null, null, value);

		return answer == null ? null : answer.trim();
	}

	/**
	 * Modal startup dialog offering either a key or a one-hour limited session. Returns the
	 * trimmed key when the key option is selected on close, otherwise null; closing the window
	 * counts as choosing the limited session.
	 */
	private String showRegistrationDialog(String registrationCode) {
		final JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(
				panel), "Enter registration code.", true);

		final JRadioButton regCodeButton = new JRadioButton("Registration code:", true);
		final JRadioButton trialButton = new JRadioButton("Run for one hour with limited capabilities.", false);
		JTextField codeField = new JTextField(registrationCode == null ? "" : registrationCode, 32);
		GUIUtil.groupButtons(regCodeButton, trialButton);

		// buttons that perform similar actions
		final JButton okButton = new JButton("OK");
		ActionListener closeListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		};
		okButton.addActionListener(closeListener);
		codeField.addActionListener(closeListener);

		// selecting trial version puts focus on OK button
		trialButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButton.requestFocusInWindow();
			}
		});

		// closing window is the same as selecting trial
		dialog.addWindowListener(new WindowAdapter() {
			// Forcing the trial option before disposing makes the method return null for a window
			// close.
			public void windowClosing(WindowEvent e) {
				trialButton.setSelected(true);
				dialog.dispose();
			}
		});

		// focus on code selects code button
		codeField.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				regCodeButton.setSelected(true);
				codeField.selectAll();
			}
		});

		// dialog content
		JPanel panel = new JPanel();
		GridHelper gh = new GridHelper(panel);
		gh.space().space().stretch().advance();
		gh.size(3, 1).add(new GUIUtil.DialogHeaderLabel("Registration Information")).advance(30);
		gh.size(2, 1).add(regCodeButton);
		gh.add(codeField).advance();
		gh.size(3, 1).add(trialButton).advance();
		gh.advance(30, 1);
		gh.size(3, 1).add(GUIUtil.createButtonBox(okButton)).advance();
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		dialog.getContentPane().add(panel);

		// make window visible
		dialog.pack();
		codeField.requestFocusInWindow();
		dialog.setVisible(true);

		// Enter in the field and the OK button both just dispose, so the selected radio button
		// alone decides the result.
		if (regCodeButton.isSelected()) {
			return codeField.getText().trim();
		} else {
			return null;
		}
	}

	/**
	 * Starts with no initial grid, so the constructor prompts for one.
	 */
	public CrosswordCreator() {
		this(null, false);
	}

	/**
	 * Sets everything up in a fixed order: registration, toolbar, menus, grid display, side panel,
	 * dictionaries, clue data, configuration values, then the first grid. Menus must exist before
	 * the display and side panel, because those read the menu check items, and before
	 * setRegistered, which enables or disables the export and print menus. The process exits if
	 * the user cancels required configuration or the first grid dialog.
	 */
	public CrosswordCreator(GridState initialGrid, boolean modified) {
		panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

		// load registration key
		boolean registered = false;
		Preferences prefs = Preferences.userRoot().node(PREFS_NODE);
		String registrationCode = prefs.get("registration code", "");

		// check code against its MD5 signature; ask again until valid or canceled
		while (true) {
			// Same key check as the registration action: the key's last 20 characters must match
			// the hex form of digest bytes 6 to 15 of the hashed body. Both copies must be changed
			// together.
			boolean isRegistered = false;
			try {
				int body = registrationCode.length() - 20;
				if (body <= 0) {
					isRegistered = false;
				} else {
					MessageDigest md5 = MessageDigest.getInstance("MD5");
					StringBuilder sb = new StringBuilder();
					sb.append(SAVE_FILE_KEY).append(registrationCode.substring(0, body));

					byte[] bytes = sb.toString().getBytes("UTF-8");
					byte[] shorts = md5.digest(bytes);

					// reuse StringBuilder
					sb.setLength(0);
					for (int i = 6; i < 16; i++) {
						String part = Integer.toString(shorts[i] & 0xFF, 16);
						if (part.length() == 1) {
							part = "0" + part;
						}
						sb.append(part);
					}

					isRegistered = sb.toString().equals(registrationCode.substring(body));
				}
			} catch (NoSuchAlgorithmException e2) {
				throw new RuntimeException(e2);
			} catch (UnsupportedEncodingException e2) {
				throw new RuntimeException(e2);
			}

			// break here
			if (isRegistered) {
				registered = true;
				break;
			}

			// invalid registration code loop
			if (registrationCode.length() > 0) {
				// No error is shown when no key has ever been entered, only when a stored or typed
				// key failed.
				JOptionPane.showMessageDialog(panel,
						"The registration code you entered was not recognized.  Please try again.",
						"Invalid registration code", JOptionPane.ERROR_MESSAGE);
			}

			// registration caused cancel; just bail!
			registrationCode = showRegistrationDialog(registrationCode);
			// Null means the user chose the limited session or closed the dialog; the loop ends
			// unregistered.
			if (registrationCode == null) {
				break;
			}

			// otherwise loop around
			prefs.put("registration code", registrationCode);
		}

		// toolbar
		JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
		toolbar.setRollover(true);
		toolbar.setFloatable(false);
		
		// Toolbar buttons share the same Action objects as the menus, so enabling or disabling an
		// action updates both.
		addTool(toolbar, newGridAction);
		toolbar.add(Box.createHorizontalStrut(2));
		addTool(toolbar, saveFileAction);
		toolbar.add(Box.createHorizontalStrut(5));
		addTool(toolbar, undoAction);
		toolbar.add(Box.createHorizontalStrut(2));
		addTool(toolbar, redoAction);
		toolbar.add(Box.createHorizontalStrut(5));
		addTool(toolbar, fillAction);

		// Status text is placed to the right of the toolbar after a stretch, so status() messages
		// appear at the far end of that row.
		GridHelper gh = new GridHelper();
		gh.add(toolbar).stretch().add(statusBar);

		// menu bar
		createMenubar();

		// create content & layout
		createGridDisplay();
		// createSidePanel also builds the rebus panel, which setWordList needs later to wrap the
		// dictionary for rebus display.
		createSidePanel();
		// Resize weight 1.0 gives all extra width to the grid display, leaving the side panel at
		// its preferred width.
		JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, gridDisplay, sidePanel);
		sp.setResizeWeight(1.0);

		GridHelper gh2 = new GridHelper(panel);
		gh2.advance(2);
		gh2.add(gh.getContainer()).advance();
		gh2.advance(2);
		gh2.weight(1.0, 1.0).add(sp).advance();

		// Must run after createMenubar because it enables or disables the export and print menus
		// built there.
		setRegistered(registered);

		// First run, or no dictionaries configured, forces the configuration dialog; cancelling it
		// ends the program.
		List dictionaries = CCDictionaries.getDictionaries();
		if (dictionaries.size() == 0 || !CCConfig.getConfiguredOnce()) {
			if (!CCConfig.showDialog(panel)) {
				System.exit(-1);
			}
			CCConfig.setConfiguredOnce(true);
			dictionaries = CCDictionaries.getDictionaries();
		}

		// Keeps retrying the dictionary load after each failure, exiting if the user cancels
		// configuration or leaves no dictionaries selected.
		while (true) {
			try {
				setWordList(dictionaries);
				break;
			} catch (Throwable e) {
				// check why there's a failure, and ask user again
				showDictionaryError(dictionaries, e);
				if (!CCConfig.showDialog(panel)) {
					System.exit(-1);
				}

				dictionaries = CCDictionaries.getDictionaries();
				if (dictionaries.size() == 0) {
					System.exit(-1);
				}
			}
		}

		// An empty clue-file setting means no clues; a read failure reopens configuration until
		// the file loads or the user cancels, which continues without clues.
		while (true) {
			String clueFileName = CCConfig.getClueFile();
			if (clueFileName.length() == 0) {
				break;
			}

			try {
				clues = new ClueData(FileUtil13.fromCurrentDir(clueFileName));
				gridDisplay.setClueData(clues);
				break;
			} catch (Throwable e) {
				JOptionPane.showMessageDialog(panel, "Can't read clue file: " + clueFileName);
				if (!CCConfig.showDialog(panel)) {
					break;
				}
			}
		}

		// read other user configuration
		minAutoFillScore = CCConfig.getMinAutoScore();
		gridDisplay.setMinWordScore(minAutoFillScore);
		optWidth = CCConfig.getOptWidth();
		longestSubstring = CCConfig.getLongestSubstring();

		// maybe override number-show
		if (CCConfig.getShowWordNumbers() != getDisplay().getShowWordNumbers()) {
			getDisplay().setShowWordNumbers(CCConfig.getShowWordNumbers());
		}

		// load first grid
		if (initialGrid == null) {
			// The dialog has no parent because the main window is not visible yet.
			NewCrosswordDialog ncDialog = new NewCrosswordDialog(null);
			ncDialog.setVisible(true);
			initialGrid = ncDialog.getState();
			if (initialGrid == null) {
				// Cancelling the first grid ends the program; the throw only satisfies the
				// compiler that initialGrid is not null afterwards.
				System.exit(-1); // nasty-hack!
				throw new IllegalStateException();
			}
			// A new grid starts modified so exit prompts to save it, while a loaded file starts
			// clean.
			modified = !ncDialog.isOldGrid(); // force grid to be saved on exit if we've gone new page
			neverBeenSaved = !ncDialog.isOldGrid();
			announceFileStatusChange();
		}
		// setState marks the grid modified, so the real flag is applied afterwards.
		setState(initialGrid, null);
		rebusPanel.setRebuses(initialGrid.getRebuses());
		setModified(modified);
	}

	/**
	 * Applies registration status to the save actions and the export and print menus, respecting a
	 * running operation. Unregistered sessions get a one-shot timer that shows the end message and
	 * exits after 3600000 milliseconds (one hour); registering cancels it, and repeated calls
	 * never schedule a second one.
	 */
	private synchronized void setRegistered(boolean isRegistered) {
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

			// demo expiration
			if (endDemoTask == null) {
				endDemoTask = new TimerTask() {
					public void run() {
						JOptionPane.showMessageDialog(panel, END_MESSAGE);
						System.exit(-1);
					}
				};
				new Timer().schedule(endDemoTask, 3600000L);
			}
		}
	}

	/**
	 * Adds an action as an unfocusable toolbar button so clicking it leaves keyboard focus on the
	 * grid. Without the newer Swing features, the large icon is copied onto the button by hand,
	 * followed on later changes, and the text is hidden.
	 */
	private void addTool(JToolBar toolbar, final Action action) {
		final JButton button = toolbar.add(action);
		button.setFocusable(false);

		if (!CompatibilityUtil.HAS_1_6_FEATURES) {
			button.setIcon((Icon) action.getValue(Action.LARGE_ICON_KEY));
			button.setText(null);

			action.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals(Action.LARGE_ICON_KEY)) {
						button.setIcon((Icon) evt.getNewValue());
					}
				}
			});

			button.putClientProperty("hideActionText", Boolean.TRUE);
		}
	}

	/**
	 * Loads the given files with the configured preserved characters and installs the result; load
	 * errors propagate to the caller.
	 */
	private void setWordList(List<File> dictFiles) throws IOException,
			CCDictionaries.BadDictionaryException, CCDictionaries.NoDictionaryWordsException {
		setWordList(CCDictionaries.loadDictionaries(dictFiles, CCDictionaries.getPreserveChars()));
	}

	/**
	 * Installs a new base dictionary. When the rebus panel exists the display works with a
	 * rebus-aware wrapper of it, otherwise with the base list; either way listeners are told and
	 * the forced-letter highlights are recomputed.
	 */
	public void setWordList(CCDictionaries.CCWordList wordList) {
		baseWordList = wordList;

		// get BuffWordList to pass to rest of program
		// in order to display rebuses, etc.
		if (rebusPanel == null) {
			// Only during construction before the side panel exists; the rebus wrapper is applied
			// from then on.
			this.wordList = baseWordList;
		} else {
			this.wordList = rebusPanel.createWordList(baseWordList);
		}
		gridDisplay.setWordList(this.wordList);
		this.wordList.setChangeMonitor(wordListMonitor);
		wordListMonitor.announceWordListChange();
		if (getDisplay().getState() != null) {
			showForcedChars(getDisplay().getState());
		}
	}

	/**
	 * Installs a rebus-aware list built by the rebus panel while keeping the same base dictionary,
	 * then refreshes listeners and forced letters as setWordList does.
	 */
	public void updateRebuses(BuffWordList rebusList) {
		this.wordList = rebusList;
		gridDisplay.setWordList(this.wordList);
		this.wordList.setChangeMonitor(wordListMonitor);
		wordListMonitor.announceWordListChange();
		if (getDisplay().getState() != null) {
			showForcedChars(getDisplay().getState());
		}
	}


	
	/**
	 * Builds the side tabs and the letter-count panel; the fill panel's view options are applied
	 * right after it is created, which depends on the Fill menu items already existing.
	 */
	private void createSidePanel() {
		createStatsPanel();
		wordsPanel = new CCWordPanel(this);
		fillPanel = new CCFillPanel(this);
		updateFillView();
		cluesPanel = new CCCluePanel(this);
		createLetterPanel();
		lookupPanel = new CCLookupPanel(this);
		rebusPanel = new CCRebusPanel(this);

		tabbed = new JTabbedPane();
		updateTabs();

		sidePanel = new JPanel();
		GridHelper gh = new GridHelper(sidePanel);
		gh.stretch().advance();
		gh.add(tabbed).advance(0, 1);
		gh.space(350).advance();
		gh.add(letterPanel).advance();
	}

	/**
	 * Reads the Fill menu options into the fill panel and stores the possible-letters mode in
	 * preferences; switching into or out of "Never" recomputes the forced-letter highlights.
	 */
	private void updateFillView() {
		// Default when no radio item is selected, which equals the "When forced" position.
		int mode = 1;

		for (int i = 0; i < possibleLettersItems.length; i++) {
			if (possibleLettersItems[i].isSelected()) {
				mode = i;
			}
		}
		fillPanel.setShowLettersMode(mode);
		Preferences.userRoot().node(PREFS_NODE).putInt("possible letters mode", mode);
		fillPanel.setShowSampleFill(showFillCheck.isSelected());
		fillPanel.setShowEliminated(showEliminatedCheck.isSelected());
		// Mode 0 is the "Never" item.
		boolean neverShowForced = mode == 0;

		// update highlights when no longer "neverShowForced"
		if (neverShowForced != this.neverShowForced) {
			this.neverShowForced = neverShowForced;
			if (gridDisplay != null && gridDisplay.getState() != null) {
				showForcedChars(gridDisplay.getState());
			}
		}
	}

	/**
	 * Inserts missing fixed tabs at positions 0 to 3 and adds or removes the Lookup and Rebus tabs
	 * according to their menu checks, keeping the running index so the optional tabs stay in order
	 * after the fixed ones.
	 */
	private void updateTabs() {
		int index = 0;

		if (tabbed.indexOfComponent(statsPanel) == -1) {
			tabbed.insertTab("Summary", null, statsPanel, null, index);
		}
		index++;

		if (tabbed.indexOfComponent(wordsPanel) == -1) {
			tabbed.insertTab("Words", null, wordsPanel, null, index);
		}
		index++;

		if (tabbed.indexOfComponent(fillPanel) == -1) {
			tabbed.insertTab("Fill", null, fillPanel, null, index);
		}
		index++;

		if (tabbed.indexOfComponent(cluesPanel) == -1) {
			tabbed.insertTab("Clues", null, cluesPanel, null, index);
		}
		index++;

		if (lookupCheck.isSelected()) {
			if (tabbed.indexOfComponent(lookupPanel) == -1) {
				tabbed.insertTab("Lookup", null, lookupPanel, null, index);
			}
			index++;
		} else {
			tabbed.remove(lookupPanel);
		}

		if (rebusCheck.isSelected()) {
			if (tabbed.indexOfComponent(rebusPanel) == -1) {
				tabbed.insertTab("Rebus", null, rebusPanel, null, index);
			}
			index++;
		} else {
			tabbed.remove(rebusPanel);
		}
	}

	/**
	 * Offers to save grid and dictionary changes once per session. Returns false only when
	 * cancelling is allowed and the user cancelled or a save failed; any exception counts as
	 * permission to exit.
	 */
	private synchronized boolean doExitActions(boolean allowCancel) {
		try {
			if (exitActionsProcessed) {
				return true;
			}

			// save words if necessary
			List dicts = CCDictionaries.getDictionaries();
			int dictIndex = CCDictionaries.getPrimaryIndex();
			// When cancelling is not allowed, a refused prompt still lets exit proceed.
			if (!checkChangedDataPermission(dicts, "exiting?", true, allowCancel, dictIndex)) {
				if (allowCancel) {
					return false;
				}
			}
			exitActionsProcessed = true;
			return true;
		} catch (Throwable e) {
			return true;
		}
	}

	public JPanel getLetterPanel() {
		return letterPanel;
	}

	public Action getExitAction() {
		return exitAction;
	}

	/**
	 * Saves the in-memory dictionary edits inside a progress dialog and reports failure by
	 * message, returning false so callers can stop.
	 */
	protected boolean doSaveWordList(final List<File> dicts, int dictIndex) {
		try {
			Runnable r = new Runnable() {
				public void run() {
					try {
						CCDictionaries.saveDictionaryChanges(dicts, panel, baseWordList, false);
					} catch (Throwable e) {
						throw new RuntimeException(e);
					}
				}
			};
			GUIUtil.operationDialog(panel, "Save file", "Saving dictionary changes.",
					r);
			return true;
		} catch (RuntimeException e) {
			e.printStackTrace();
			Throwable e2 = e;
			// Follows the cause chain to its deepest throwable to choose the message; the
			// self-reference check prevents looping on a throwable that names itself as cause.
			while (e2.getCause() != null && e2.getCause() != e2) {
				e2 = e2.getCause();
			}

			if (e2 instanceof CCDictionaries.BadDictionaryException) {
				JOptionPane.showMessageDialog(panel, "Couldn't write dictionary to "
						+ ((CCDictionaries.BadDictionaryException) e2).getDictionary());
			} else if (e2 instanceof OutOfMemoryError) {
				JOptionPane.showMessageDialog(panel, "Couldn't write dictionary: insufficient memory.");
			} else {
				JOptionPane.showMessageDialog(panel, "Couldn't write dictionary.");
			}
			return false;
		}
	}

	/**
	 * Builds 26 labels, A to Z, in a 4 by 7 grid. Clicking a label highlights every grid square
	 * holding that letter, and clicking it again clears the highlight; only one letter can be
	 * highlighted at a time.
	 */
	private void createLetterPanel() {
		letterPanel = new JPanel();
		letterPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createRaisedBevelBorder(), BorderFactory
				.createTitledBorder("Letter counts")));
		// Labels are indexed by letter minus 'A', which the click handler uses to reset the
		// previously highlighted label.
		letterArray = new JLabel[26];
		letterPanel.setLayout(new GridLayout(4, 7));
		for (int i = 0; i < 26; i++) {
			final char c = (char) ('A' + i);
			final JLabel label = new JLabel(c + ":0");
			label.setOpaque(true);
			label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
			letterArray[i] = label;

			Box box = Box.createHorizontalBox();
			box.add(label);
			box.add(Box.createHorizontalGlue());
			letterPanel.add(box);

			// Switching letters resets the old label's colours first; the selection colours come
			// from the look and feel's list colours.
			MouseAdapter mouseAdapter = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (curCharHighlight != c) {
						// turn off old
						if (curCharHighlight != '\0') {
							int index = curCharHighlight - 'A';
							letterArray[index].setBackground(UIManager
									.getColor("Label.background"));
							letterArray[index].setForeground(UIManager
									.getColor("Label.foreground"));
							letterArray[index].repaint();
						}

						// turn on new
						curCharHighlight = c;
						Color back = UIManager
								.getColor("List.selectionBackground");
						Color fore = UIManager
								.getColor("List.selectionForeground");
						label.setBackground(back);
						label.setForeground(fore);
						label.repaint();
					} else {
						// turn off
						curCharHighlight = '\0';
						label.setBackground(UIManager
								.getColor("Label.background"));
						label.setForeground(UIManager
								.getColor("Label.foreground"));
						label.repaint();
					}

					updateCharHighlight();
				}
			};
			letterArray[i].addMouseListener(mouseAdapter);
		}
		plainFont = letterArray[0].getFont().deriveFont(Font.PLAIN);
		boldFont = letterArray[0].getFont().deriveFont(Font.BOLD);
		for (int i = 0; i < 26; i++) {
			letterArray[i].setFont(boldFont);
		}

		// State action run after every setState: recounts letters and refreshes the labels,
		// drawing letters with a count of zero in bold.
		addStateAction(new Runnable() {
			public void run() {
				int[] charCounts = new int[26];
				char[] chars = gridDisplay.getState().getChars();
				for (int i = 0; i < chars.length; i++) {
					char c = chars[i];
					// Grid letters are stored in lower case, so only 'a' to 'z' are counted;
					// blocks, empty squares and other characters fall outside 0 to 25.
					int index = c - 'a';
					if (index < 26 && index >= 0) {
						charCounts[index]++;
					}
				}

				for (int i = 0; i < charCounts.length; i++) {
					letterArray[i].setText("" + (char) ('A' + i) + ":" + charCounts[i]);
					if (charCounts[i] == 0) {
						letterArray[i].setFont(boldFont);
					} else {
						letterArray[i].setFont(plainFont);
					}
				}

				updateCharHighlight();
			}
		});
	}

	/**
	 * Adds or removes the "count" overlay marking every square that holds the highlighted letter;
	 * the label stores upper case, so it is lowered before comparing with grid chars.
	 */
	protected void updateCharHighlight() {
		if (curCharHighlight != '\0') {
			char[] chars = getDisplay().getState().getChars();
			HashMap<Integer, Character> squares = new HashMap<>();
			char c = Character.toLowerCase(curCharHighlight);
			for (int i = 0, len = chars.length; i < len; i++) {
				if (chars[i] == c) {
					squares.put(i, ' ');
				}
			}
			getDisplay().addCharDisplay("count", squares, 2, new Color(0, true),
					new Color(0x7788FF88, true), null);
		} else {
			getDisplay().removeDisplay("count");
		}
	}

	/**
	 * Marks every square of every word whose letter count equals the selected length, or removes
	 * the "count2" overlay when no length is selected.
	 */
	private void updateLenHighlight() {
		// create highlight
		if (curLenHighlight != -1) {
			WordGrid grid = getDisplay().getState().getGrid();
			HashMap<Integer, Character> squares = new HashMap<>();
			for (int i = 0, len = grid.getWordCount(); i < len; i++) {
				WordGrid.Word word = grid.getWord(i);
				if (word.getLetterCount() == curLenHighlight) {
					for (int j = 0; j < curLenHighlight; j++) {
						squares.put(word.getLetterIndex(j), ' ');
					}
				}
			}
			getDisplay().addCharDisplay("count2", squares, 2, 
					new Color(0, true), new Color(0x77AAFFAA, true), null);
		} else {
			getDisplay().removeDisplay("count2");
		}
	}

	/**
	 * Keeps a text field and a string property of the current state in sync on each key release.
	 * The first change from a given field pushes an undo entry and switches the display to a copy,
	 * so the setter never alters the snapshot now on the undo stack; later keystrokes in that
	 * field update the copy directly and undo as one step.
	 */
	public void addFieldListener(final JTextComponent field, 
			final Function<GridState, String> stringGetter, 
			final BiConsumer<GridState, String> stringSetter) {
		field.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				super.keyReleased(e);

				String oldValue = stringGetter.apply(getDisplay().getState());
				String newValue = field.getText();
				if (!newValue.equals(oldValue)) {
					// A different field, or any state change (which resets lastModifiedField),
					// starts a new undo step.
					if (field != lastModifiedField) {
						pushUndo();
						cloneState();
						lastModifiedField = field;
					}
					stringSetter.accept(getDisplay().getState(), newValue);
				}
			}
		});
	}
	
	/**
	 * Builds the Summary tab: general statistics, a clickable word-count table and editable puzzle
	 * information. Its statsListener refreshes everything from the state after each setState.
	 */
	private void createStatsPanel() {
		statsPanel = new JPanel();

		final JLabel wordsLabel = new JLabel("");
		final JLabel lensLabel = new JLabel("");
		final JLabel squaresLabel = new JLabel("");
		final JLabel lettersLabel = new JLabel("");
		final JLabel scoreLabel = new JLabel("");
		final JTextField title = new JTextField("Title", 20);
		final JTextField author = new JTextField("Author", 20);
		final JTextField copyright = new JTextField("Copyright", 20);
		final JTextArea notepad = new DPIUtil.JTextArea("Notes", 3, 20);

		// Each field is bound to its getter and setter so typing updates the state with undo
		// support.
		addFieldListener(title, GridState::getTitle, GridState::setTitle);
		addFieldListener(author, GridState::getAuthor, GridState::setAuthor);
		addFieldListener(copyright, GridState::getCopyright, GridState::setCopyright);
		addFieldListener(notepad, GridState::getNotepad, GridState::setNotepad);

		JPanel generalPanel = new JPanel();
		generalPanel.setBorder(BorderFactory.createTitledBorder("General"));
		GridHelper gh = new GridHelper(generalPanel);
		gh.space().stretch().advance();
		gh.add(new JLabel("# Words: ", JLabel.RIGHT)).add(wordsLabel).advance();
		gh.add(new JLabel("Avg. Length: ", JLabel.RIGHT)).add(lensLabel).advance();
		gh.add(new JLabel("# Blocks: ", JLabel.RIGHT)).add(squaresLabel).advance();
		gh.add(new JLabel("# Letters: ", JLabel.RIGHT)).add(lettersLabel).advance();
		gh.add(new JLabel("Avg. Score: ", JLabel.RIGHT)).add(scoreLabel).advance();

		JPanel puzzlePanel = new JPanel();
		puzzlePanel.setBorder(BorderFactory.createTitledBorder("Puzzle info"));

		notepad.setLineWrap(true);
		notepad.setWrapStyleWord(true);

		GridHelper gh2 = new GridHelper(puzzlePanel);
		gh2.space().stretch().advance();
		gh2.add(new GUIUtil.RightLabel("Title: ")).add(title).advance();
		gh2.add(new GUIUtil.RightLabel("Author: ")).add(author).advance();
		gh2.add(new GUIUtil.RightLabel("Copyright: ")).add(copyright).advance();

		GUIUtil.RightLabel noteLabel = new GUIUtil.RightLabel("Note: ");
		gh2.add(Box.createVerticalStrut(noteLabel.getFontMetrics(
				noteLabel.getFont()).getDescent()));
		gh2.size(1, 3).add(new JScrollPane(notepad)).advance();
		gh2.add(noteLabel).advance();

		// Holds the word-count entries; it tracks the viewport width, so only vertical scrolling
		// occurs.
		final WCPanel wcPanel = new WCPanel();
		final GridHelper wch = new GridHelper(wcPanel).fill(GridBagConstraints.HORIZONTAL);
		JScrollPane scrollPane = new JScrollPane(wcPanel, 
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(BorderFactory.createTitledBorder("Word counts"));
		Insets insets = scrollPane.getInsets();

		// The pane is sized to show four rows of counts, each a text line plus two pixels, plus
		// the border insets.
		int height = wordsLabel.getFontMetrics(wordsLabel.getFont()).getHeight();
		Dimension scrollDimension = new Dimension(10, (height + 2) * 4 + insets.top + insets.bottom);
		scrollPane.setMinimumSize(scrollDimension);
		scrollPane.setPreferredSize(scrollDimension);
		scrollPane.setOpaque(false);
		scrollPane.setBackground(UIManager.getColor("Label.background"));
		scrollPane.getViewport().setOpaque(false);
		scrollPane.getViewport().setBackground(Color.white);

		GridHelper gh3 = new GridHelper(this.statsPanel);
		gh3.stretch().advance();
		gh3.add(generalPanel).advance();
		gh3.advance(8);
		gh3.add(scrollPane).advance(0, 1);
		gh3.advance(8);
		gh3.add(puzzlePanel).advance();

		// Resets the puzzle-info fields from the state, recomputes counts, rebuilds the word-count
		// table and refreshes the "badblocks" overlay for short words and unchecked squares.
		statsListener = new Runnable() {
			public void run() {
				GridState state = gridDisplay.getState();
				// Setting the fields programmatically below means the next user edit must start a
				// fresh undo step.
				lastModifiedField = null;

				title.setText(state.getTitle());
				author.setText(state.getAuthor());
				copyright.setText(state.getCopyright());
				notepad.setText(state.getNotepad());

				HashMap<Integer, Character> squares = new HashMap<>();
				WordGrid grid = state.getGrid();
				char[] chars = state.getChars();

				int squareCount = chars.length;
				int blackCount = 0;
				for (int i = 0; i < chars.length; i++) {
					char c = chars[i];
					if (c == WordGrid.BLACK_SQUARE) {
						blackCount++;
					}
				}
				// Integer division keeps two decimal places by truncation: 38 blocks in 225
				// squares gives 380000 / 225 = 1688, then 16.88.
				float blackPercent = blackCount * 10000 / squareCount / 100f;

				int wordCount = grid.getWordCount();
				// Indexed by word length, so the size is one more than the longest possible word.
				int[] lengthCounts = new int[Math.max(grid.getWidth(), grid
						.getHeight()) + 1];
				int checked = 0;
				int total = 0;
				int letterCount = 0;
				for (int i = 0; i < wordCount; i++) {
					WordGrid.Word word = grid.getWord(i);

					// handle word in grid
					int length = word.getLetterCount();
					letterCount += length;
					// Words of one or two letters are later highlighted as bad blocks and shown in
					// red in the table.
					lengthCounts[length]++;

					if (state.isComplete(i)) {
						checked++;
						total += wordList.getWordScore(state.getString(i));
					}

					// mark squares of words shorter than three letters
					if (length < 3) {
						for (int j = 0; j < length; j++) {
							squares.put(word.getLetterIndex(j), ' ');
						}
					}
				}

				// if enabled in preferences,
				// add unchecked count to histogram
				if (uncheckedCheck.isSelected()) {
					// A square crossed by only one word is unchecked; it is counted in the
					// length-1 slot and marked with the bad blocks.
					int squareCount2 = grid.getInitChars().length;
					for (int i = 0; i < squareCount2; i++) {
						int crossingWords = grid.getCrossWordCount(i);
						if (crossingWords == 1) {
							lengthCounts[1]++;
							squares.put(i, ' ');
						}
					}
				}

				wordsLabel.setText(Integer.toString(wordCount));
				lensLabel.setText(String.format("%4.2f", (float) letterCount
						/ wordCount));
				squaresLabel.setText(Integer.toString(blackCount) + "  ("
						+ blackPercent + "%)");
				lettersLabel.setText(Integer.toString(squareCount - blackCount));
				// Same two-decimal truncation as the block percentage, averaging dictionary scores
				// over complete words only; "N/A" when none are complete.
				scoreLabel.setText(checked == 0 ? "N/A" : Float
						.toString(total * 100 / checked / 100f));

				wcPanel.removeAll();
				// Column 0 exists only when unchecked squares are reported, since that is when
				// length 1 can hold entries.
				int minColumn = uncheckedCheck.isSelected() ? 0 : 1;

				int width = 5;
				int min = minColumn;
				// Lays the entries out in rows of about five. For a 15x15 grid with unchecked
				// reporting, lengthCounts has 16 slots: length = 15 + 5 = 20, rows = 19 / 5 = 3,
				// width = 17 / 3 = 5, so lengths 1 to 15 fill three rows of five.
				int length = lengthCounts.length - 1 - min + width;
				int height2 = (length - 1) / width;
				width = (lengthCounts.length - 1 + height2 - 1) / height2;
				for (int i = min; i < lengthCounts.length - 1; i++) {
					int pos = i - min;
					int x = pos % width;
					int y = pos / width;
					wch.pos(x * 5, y);

					// Entry i shows the count for word length i + 1.
					final int value = lengthCounts[i + 1];
					final int fi = i + 1;

					final JLabel length2 = new JLabel((i + 1) + ": ",
							JLabel.RIGHT);
					final JLabel count = new JLabel("" + value, JLabel.RIGHT);
					count.setOpaque(true);
					count.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
					if (fi == curLenHighlight) {
						curLenLabel = count;
						Color back = UIManager
								.getColor("List.selectionBackground");
						Color fore = UIManager
								.getColor("List.selectionForeground");
						count.setBackground(back);
						count.setForeground(fore);
					}

					// Clicking either the length label or the count box toggles the length
					// highlight; selecting a new length first restores the colours of the previous
					// count label.
					MouseAdapter mouseAdapter = new MouseAdapter() {
						public void mousePressed(MouseEvent e) {
							if (curLenHighlight != fi) {
								// turn off old
								if (curLenLabel != null) {
									curLenLabel.setBackground(UIManager
											.getColor("Label.background"));
									curLenLabel.setForeground(UIManager
											.getColor("Label.foreground"));
								}

								// turn on new
								curLenHighlight = fi;
								curLenLabel = count;
								Color back = UIManager
										.getColor("List.selectionBackground");
								Color fore = UIManager
										.getColor("List.selectionForeground");
								count.setBackground(back);
								count.setForeground(fore);
							} else {
								// turn off
								curLenHighlight = -1;
								curLenLabel = null;
								count.setBackground(UIManager
										.getColor("Label.background"));
								count.setForeground(UIManager
										.getColor("Label.foreground"));
							}

							updateLenHighlight();
						}
					};
					Box box = Box.createHorizontalBox();
					box.add(Box.createHorizontalStrut(3));
					box.add(Box.createHorizontalGlue());
					box.add(count);
					length2.addMouseListener(mouseAdapter);
					box
							.addMouseListener(mouseAdapter);

					// flag counts for lengths 1 and 2 in red
					if (i < 2 && value > 0) {
						// A non-zero count for lengths 1 or 2 is flagged in red.
						count.setForeground(Color.red);
						length2.setForeground(Color.red);
					}
					wch.space(3).add(length2).add(box).stretch();
				}
				wch.pos(0, height2);
				wch.advance(0, 1);

				wcPanel.revalidate();
				wcPanel.repaint();

				// The overlay is removed rather than set to an empty map when there is nothing to
				// flag.
				if (squares.size() == 0) {
					gridDisplay.removeDisplay("badblocks");
				} else {
					gridDisplay.addCharDisplay("badblocks", squares, 2,
							new Color(0, true),
							new Color(0x77FF7777, true), null);
				}

				// Reapplies any length highlight to the new grid's words.
				updateLenHighlight();
			}
		};
		stateActions.add(statsListener);

		/** Show letter panel when the stats panel is shown. */
		statsPanel.addComponentListener(new ComponentAdapter() {
			// Shows the letter-count panel whenever the Summary tab becomes visible.
			public void componentShown(ComponentEvent ce) {
				letterPanel.setVisible(true);
			}
		});
	}

	public JMenuBar getMenubar() {
		return menuBar;
	}

	/**
	 * Builds the menu bar and the check items other methods read; on macOS exit, about and
	 * configuration are handled by the application menu, so their items are added only elsewhere.
	 */
	private void createMenubar() {
		menuBar = new JMenuBar();

		// Registers the exit, about and config handlers with the platform and returns whether the
		// platform is macOS.
		boolean isMac = SystemUtil.setMacParameters(exitHandler, aboutHandler, 
				configHandler, "CrossFire");

		// FILE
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
		
		JMenu miscMenu = new JMenu("File");
		miscMenu.add(newGridAction);
		miscMenu.add(saveFileAction);
		miscMenu.add(saveFileAsAction);
		miscMenu.add(saveWordsAction);
		miscMenu.add(new JSeparator());
		miscMenu.add(exportMenu);
		miscMenu.add(printMenu);

		numberedSolutionCheck = new PersistentCheckBoxMenuItem(
				"Show numbers in solutions", false, PREFS_NODE, "numbered solutions");
		miscMenu.add(numberedSolutionCheck);

		if (!isMac) {
			miscMenu.add(new JSeparator());
			miscMenu.add(exitAction);
		}
		menuBar.add(miscMenu);

		// EDIT
		JMenu editMenu = new JMenu("Edit");
		editMenu.add(undoAction);
		editMenu.add(redoAction);
		undoAction.setEnabled(false);
		redoAction.setEnabled(false);

		if (!isMac) {
			editMenu.add(configAction);
		}
		menuBar.add(editMenu);

		// GRID
		JMenu gridMenu = new JMenu("Grid");

		symmetryCheck = new PersistentCheckBoxMenuItem("Preserve symmetry",
				true, PREFS_NODE, "preserve symmetry");
		uncheckedCheck = new PersistentCheckBoxMenuItem("Report unchecked squares",
				true, PREFS_NODE, "report unchecked");
		uncheckedCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				statsListener.run();
			}
		});
		tooltipCheck = new PersistentCheckBoxMenuItem("Show tool-tips",
				true, PREFS_NODE, "grid tooltips");
		tooltipCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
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

		// DICTIONARY
		final JMenu dictionaryMenu = new JMenu("Dictionary");

		dictionaryMenu.add(mergeListAction);
		dictionaryMenu.add(revertDictionaryAction);
		dictionaryMenu.add(editWordsAction);
		dictionaryMenu.add(addWordAction);

		menuBar.add(dictionaryMenu);

		// FILL
		JMenu fillMenu = new JMenu("Fill");

		showFillCheck = new PersistentCheckBoxMenuItem("Show sample fill",
				true, PREFS_NODE, "show sample fill");

		// possible-letters mode:
		// -1 means unset; fall back to the old boolean setting
		Preferences prefs = Preferences.userRoot().node(PREFS_NODE);
		// -1 marks no saved mode; the older boolean preference then picks "Always" (2) when true
		// and "When forced" (1) otherwise.
		int mode = prefs.getInt("possible letters mode", -1);
		if (mode == -1) {
			if (prefs.getBoolean("show possible letters", false)) {
				mode = 2;
			} else {
				mode = 1;
			}
		}

		showEliminatedCheck = new PersistentCheckBoxMenuItem(
				"Show eliminated candidates", false, PREFS_NODE,
				"show eliminated candidates");

		// track all update events to panel
		ActionListener fillViewListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateFillView();
			}
		};
		JMenu showPossible = new JMenu("Show possible letters...");
		ButtonGroup buttonGroup = new ButtonGroup();
		String[] names = {"Never", "When forced", "Always"};
		// Stored as button models so updateFillView can find the selected index without holding
		// the menu items.
		possibleLettersItems = new ButtonModel[names.length];

		// add radio button entries
		for (int i = 0; i < names.length; i++) {
			JRadioButtonMenuItem button = new JRadioButtonMenuItem(names[i]);
			showPossible.add(button);
			button.addActionListener(fillViewListener);
			buttonGroup.add(button);
			possibleLettersItems[i] = button.getModel();

			if (mode == i) {
				button.setSelected(true);
			}
		}

		fillMenu.add(showFillCheck);
		fillMenu.add(showPossible);
		fillMenu.add(showEliminatedCheck);

		// for checkable items
		showFillCheck.addActionListener(fillViewListener);
		showEliminatedCheck.addActionListener(fillViewListener);

		menuBar.add(fillMenu);

		// TABS
		JMenu tabMenu = new JMenu("Tabs");

		ActionListener updateTabsListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateTabs();
			}
		};

		lookupCheck = new PersistentCheckBoxMenuItem("Lookup",
				true, PREFS_NODE, "show lookup tab");
		lookupCheck.addActionListener(updateTabsListener);
		rebusCheck = new PersistentCheckBoxMenuItem("Rebus",
				true, PREFS_NODE, "show rebus tab");
		rebusCheck.addActionListener(updateTabsListener);

		tabMenu.add(lookupCheck);
		tabMenu.add(rebusCheck);
		menuBar.add(tabMenu);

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
	 * Builds the right-click menu for a grid square: fixed fill and clear actions, then word
	 * submenus that apply to the square, with a separator only if at least one submenu exists.
	 */
	private void doGridPopup(MouseEvent me, int selection) {
		JPopupMenu rightClickMenu = new JPopupMenu();
		rightClickMenu.add(fillAction);
		rightClickMenu.add(clearLettersAction);
		rightClickMenu.add(clearGridAction);

		// Word insertion is left out during an active operation so the grid cannot be edited
		// meanwhile.
		JMenuItem insertWordMenu = activeOperation ? null :
				gridDisplay.createWordMenu(selection, CCGridDisplay.MenuType.INSERT, this);
		JMenuItem editWordMenu = gridDisplay.createWordMenu(selection, CCGridDisplay.MenuType.EDIT, null);
		JMenuItem wordClueMenu = gridDisplay.createWordMenu(selection, CCGridDisplay.MenuType.CLUES, null);
		JMenuItem webLookupMenu = gridDisplay.createWordMenu(selection, CCGridDisplay.MenuType.WEB_LOOKUP, null);
		JMenuItem matchMenu = gridDisplay.createMatchMenu(selection, this);

		// Each submenu builder returns null when it has nothing to offer for this square.
		if (insertWordMenu != null || editWordMenu != null || wordClueMenu != null 
				|| webLookupMenu != null || matchMenu != null) {
			rightClickMenu.add(new JSeparator());
		}

		if (insertWordMenu != null) {
			rightClickMenu.add(insertWordMenu);
		}

		if (editWordMenu != null) {
			rightClickMenu.add(editWordMenu);
		}

		if (wordClueMenu != null) {
			rightClickMenu.add(wordClueMenu);
		}

		if (webLookupMenu != null) {
			rightClickMenu.add(webLookupMenu);
		}

		if (matchMenu != null) {
			rightClickMenu.add(matchMenu);
		}

		rightClickMenu.show(me.getComponent(), me.getX(), me.getY());
	}

	/**
	 * Creates the grid display scaled for the screen and attaches mouse and keyboard handling.
	 * Focus traversal keys are disabled so Tab reaches the key listener, which uses it to switch
	 * direction.
	 */
	private void createGridDisplay() {
		gridDisplay = new CCGridDisplay();
		gridDisplay.setPreferredSquareSize((int) (gridDisplay.getPreferredSquareSize()
				* DPIUtil.ESTIMATED_SCALING));
		gridDisplay.setShowTooltips(tooltipCheck.isSelected());
		
		// for the time being, disable tab navigation
		gridDisplay.setFocusTraversalKeysEnabled(false);

		GridMouseListener mouseListener = new GridMouseListener();
		gridDisplay.addMouseMotionListener(mouseListener);
		gridDisplay.addMouseListener(mouseListener);

		// keyPressed handles editing keys (Delete, Backspace, Tab) and navigation, while keyTyped
		// enters characters. Both need a selected square and log the event first.
		gridDisplay.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Keeps only the last 30 events.
				keyLog.addLast(e);
				if (keyLog.size() > 30) {
					keyLog.removeFirst();
				}

				int selectedChar = gridDisplay.getSelection();
				if (selectedChar == -1) {
					return;
				}

				GridState state = gridDisplay.getState();
				int gridWidth = state.getGrid().getWidth();
				int gridHeight = state.getGrid().getHeight();

				// Selection index to column and row: on a 15-wide grid index 47 is x = 2, y = 3.
				int x = selectedChar % gridWidth;
				int y = selectedChar / gridWidth;

				int code = e.getKeyCode();
				// Delete erases the area selection, or just the selected square when no area is
				// selected.
				if (code == KeyEvent.VK_DELETE) {
					e.consume();
					if (activeOperation) {
						return;
					}

					// check if this operation will do anything
					BitSet selectionSet = getDisplay().getAreaSelection();

					// force to single selection if none exists
					if (selectionSet.isEmpty()) {
					  // An empty area selection is replaced by the single selected square.
					  selectionSet = new BitSet();
						selectionSet.set(getDisplay().getSelection());
					}

					// A first pass decides whether anything would change and whether any ordinary
					// letters are present; with nothing to erase, no undo entry is made.
					boolean containsPlainLetters = false;
					boolean changeWillOccur = false;
					for (int i = selectionSet.nextSetBit(0); i != -1; i = selectionSet.nextSetBit(i + 1)) {
						char letter = state.getChars()[i];
						if (letter != '\0') {
							changeWillOccur = true;
							if (letter != WordGrid.BLACK_SQUARE && !state.isThemeLetter(i)) {
								containsPlainLetters = true;
							}
						}
					}

					// nothing to erase
					if (!changeWillOccur) {
						return;
					}

					// erase selection; blocks and theme letters are only erased
					// when no plain letters are selected
					boolean erasedVictim = false;
					// If the selection holds ordinary letters only those are erased, keeping
					// blocks and theme letters; if it holds only blocks and theme letters, those
					// are erased instead.
					pushUndo();
					char[] newChars = state.getChars().clone();
					for (int i = selectionSet.nextSetBit(0); i != -1; i = selectionSet.nextSetBit(i + 1)) {
						char letter = state.getChars()[i];

						// Erasing a block also clears a block at its mirror index when symmetry is
						// on.
						if (!containsPlainLetters || (letter != WordGrid.BLACK_SQUARE && !state.isThemeLetter(i))) {
							newChars[i] = '\0';
							// maintain grid symmetry properly!
							if (letter == WordGrid.BLACK_SQUARE) {
								erasedVictim = true;
								if (symmetryCheck.isSelected()) {
									if (newChars[newChars.length - 1 - i] == WordGrid.BLACK_SQUARE) {
										newChars[newChars.length - 1 - i] = '\0';
									}
								}
							}
						}
					}

					// if a black square was erased, rebuild the grid
					if (erasedVictim) {
						// Removing a block changes the word layout, so a new WordGrid is built and
						// clues are carried over with updateClues.
						WordGrid grid = new WordGrid(state.getGrid().getWidth(), state
								.getGrid().getHeight(), newChars);
						GridState newState2 = new GridState(grid);
						newState2.updateClues(state);
						setState(newState2, null);
					} else {
						setState(new GridState(state, newChars), null);
					}
				} else if (code == KeyEvent.VK_BACK_SPACE) {
					// Backspace erases the selected square unless it holds a theme letter; an undo
					// entry is only pushed when the square was not already empty.
					e.consume();
					if (activeOperation) {
						return;
					}

					// Erasing a block clears the mirror square too when symmetry is on, and
					// rebuilds the grid as Delete does.
					if (!state.isThemeLetter(selectedChar)) {
						char oldLetter = state.getChars()[selectedChar];
						if (oldLetter != '\0') {
							pushUndo();
						}
						char[] newChars = state.getChars().clone();
						newChars[selectedChar] = '\0';
						if (oldLetter == WordGrid.BLACK_SQUARE) {
							if (symmetryCheck.isSelected()) {
								newChars[newChars.length - 1 - selectedChar] = '\0';
							}
							WordGrid grid = new WordGrid(state.getGrid().getWidth(), state
									.getGrid().getHeight(), newChars);
							GridState newState2 = new GridState(grid);
							newState2.updateClues(state);
							setState(newState2, null);
						} else {
							setState(new GridState(state, newChars), null);
						}

						// restore selection; it moves back below
						gridDisplay.setSelection(selectedChar);
					}
				} else if (code == KeyEvent.VK_TAB) {
					e.consume();

					// vertical <--> horizontal switch for range of selection
					boolean selectionVertical = gridDisplay.isSelectionVertical();
					gridDisplay.setSelectionVertical(!selectionVertical);
				}

				// An arrow key across the current direction first only switches direction; a
				// second press moves, clamped to the grid edges. Backspace steps back one square
				// in the current direction after the erase above.
				if (code == KeyEvent.VK_LEFT) {
					e.consume();
					if (gridDisplay.isSelectionVertical()) {
						gridDisplay.setSelectionVertical(false);
					} else {
						x = Math.max(0, x - 1);
					}
				} else if (code == KeyEvent.VK_RIGHT) {
					e.consume();
					if (gridDisplay.isSelectionVertical()) {
						gridDisplay.setSelectionVertical(false);
					} else {
						x = Math.min(gridWidth - 1, x + 1);
					}
				} else if (code == KeyEvent.VK_UP) {
					e.consume();
					if (!gridDisplay.isSelectionVertical()) {
						gridDisplay.setSelectionVertical(true);
					} else {
						y = Math.max(0, y - 1);
					}
				} else if (code == KeyEvent.VK_DOWN) {
					e.consume();
					if (!gridDisplay.isSelectionVertical()) {
						gridDisplay.setSelectionVertical(true);
					} else {
						y = Math.min(gridHeight - 1, y + 1);
					}
				} else if (code == KeyEvent.VK_BACK_SPACE) {
					// Backspace moves back after erasing, so repeated presses erase leftward or
					// upward.
					e.consume();
					if (gridDisplay.isSelectionVertical()) {
						y = Math.max(0, y - 1);
					} else {
						x = Math.max(0, x - 1);
					}
				}

				// The selection is only reset when the position actually changed.
				int offset = x + y * gridWidth;
				if (offset != selectedChar) {
					gridDisplay.setSelection(offset);
				}
			}

			// Handles typed characters: space empties the square, '.' places a block, and any
			// letter, digit or rebus key is entered in lower case. Characters typed with the menu
			// shortcut modifier are left alone so accelerators work.
			public void keyTyped(KeyEvent e) {
				keyLog.addLast(e);
				if (keyLog.size() > 30) {
					keyLog.removeFirst();
				}

				// Such events are not consumed, so menu accelerators still fire.
				int menuShortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
				if ((e.getModifiers() & menuShortcutMask) != 0) {
					return;
				}

				e.consume();

				if (activeOperation) {
					return;
				}

				// Lower-casing matches the way grid letters are stored and counted elsewhere.
				char c = Character.toLowerCase(e.getKeyChar());
				if (c == ' ') {
					c = '\0';
				} else if (c == '.') {
					c = WordGrid.BLACK_SQUARE;
				} else if (!rebusPanel.rebusHash.hasKey(c) && !Character.isLetterOrDigit(c)) {
					// neither a rebus key nor a letter or digit
					return;
				}

				// get selected char in grid
				int selectedChar = gridDisplay.getSelection();
				GridState state = gridDisplay.getState();
				if (selectedChar == -1) {
					return;
				}

				// A letter on an open square is a simple char change; placing a block, or typing
				// over a block, changes the word layout and needs a rebuilt grid.
				char[] newChars = state.getChars().clone();
				GridState newState;
				// With symmetry on, placing a block also blocks the mirror square, and replacing a
				// block empties the mirror square.
				if (c != WordGrid.BLACK_SQUARE && newChars[selectedChar] != WordGrid.BLACK_SQUARE) {
					newChars[selectedChar] = c;
					newState = new GridState(state, newChars);
				} else {
					// place black square; recalculate state
					if (symmetryCheck.isSelected()) {
						newChars[newChars.length - 1 - selectedChar] =
								c == WordGrid.BLACK_SQUARE ? c : '\0';
					}
					newChars[selectedChar] = c;
					WordGrid wordgrid = new WordGrid(state.getGrid().getWidth(), state
							.getGrid().getHeight(), newChars);
					newState = new GridState(wordgrid);
					newState.updateClues(state);
				}

				// pushUndo reads the display's state, which is still the old one here because
				// setState has not yet run.
				pushUndo();
				setState(newState, null);
				selectNextSquare(selectedChar, state);
			}
		});
	}

	public JPanel getPanel() {
		return panel;
	}

	/**
	 * Empties both history stacks and disables undo and redo, as done when a new grid replaces the
	 * current one.
	 */
	public synchronized void clearUndo() {
		undoStack.clear();
		redoStack.clear();
		undoAction.setEnabled(false);
		redoAction.setEnabled(false);
	}

	/**
	 * Snapshots state, selection, direction, a copy of the area selection, fill history and
	 * modified flag, and clears redo. Returns the snapshotted state so callers can build from it.
	 * Call it before setState, since it reads the state the display currently holds.
	 */
	public synchronized GridState pushUndo() {
		GridState state = gridDisplay.getState();
		undoStack.addLast(new UndoState(state, gridDisplay.getSelection(), gridDisplay
				.isSelectionVertical(), (BitSet) gridDisplay.getAreaSelection().clone(),
				fillHistory, modified));
		redoStack.clear();
		undoAction.setEnabled(true);
		redoAction.setEnabled(false);
		return state;
	}

	/**
	 * Removes the newest snapshot, optionally saving the current display as a redo entry, and
	 * updates both actions' enabled flags. Calling it with an empty stack throws, so callers
	 * depend on undoAction being disabled then.
	 */
	public synchronized UndoState popUndo(boolean pushRedo) {
		UndoState state = undoStack.removeLast();
		if (pushRedo) {
			redoStack.addLast(new UndoState(gridDisplay.getState(), 
				gridDisplay.getSelection(), gridDisplay.isSelectionVertical(), 
				(BitSet) gridDisplay.getAreaSelection().clone(), fillHistory, modified));
		}
		undoAction.setEnabled(!undoStack.isEmpty());
		redoAction.setEnabled(!redoStack.isEmpty());
		return state;
	}

	/**
	 * Moves the current display onto the redo stack and restores the newest undo snapshot.
	 */
	private synchronized void doUndo() {
		setState(popUndo(true));
	}

	/**
	 * Mirror of doUndo: the current display goes onto the undo stack and the newest redo snapshot
	 * is restored.
	 */
	private synchronized void doRedo() {
		UndoState state = redoStack.removeLast();
		undoStack.addLast(new UndoState(gridDisplay.getState(), gridDisplay
				.getSelection(), gridDisplay.isSelectionVertical(), (BitSet) gridDisplay
				.getAreaSelection().clone(), fillHistory, modified));
		undoAction.setEnabled(true);
		redoAction.setEnabled(!redoStack.isEmpty());
		setState(state);
	}

	/**
	 * Listeners run only when the value actually changes.
	 */
	public void setModified(boolean modified) {
		boolean oldModified = this.modified;
		this.modified = modified;
		if (this.modified != oldModified) {
			for (Runnable r : fileStatusListeners) {
				r.run();
			}
		}
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * For an unsaved grid, returns "New Grid.cfp" placed in the directory of the remembered save
	 * file rather than that file itself.
	 */
	public String getFileName() {
		String fileName = getSaveFile();
		if (neverBeenSaved) {
			fileName = new File(FileUtil13.fromCurrentDir(fileName).getParentFile(), 
					"New Grid.cfp").getPath();
		}
		return fileName;
	}

	public void addFileStatusListener(Runnable r) {
		fileStatusListeners.add(r);
	}

	public void removeFileStatusListener(Runnable r) {
		fileStatusListeners.remove(r);
	}

	/**
	 * Installs a new state: marks the file modified, records the fill history, clears the status
	 * text, updates forced-letter highlights and runs every state action in registration order.
	 */
	public synchronized void setState(GridState state, GridSearchNode fillHistory) {
		setModified(true);
		gridDisplay.setState(state);
		this.fillHistory = fillHistory;
		status("");
		showForcedChars(state);
		for (Runnable r : stateActions) {
			r.run();
		}
	}

	/**
	 * Runs a one-level quality search on the state to find letters that are forced, drawing them
	 * in the "forced" overlay. Entries whose forced value is a space are also collected into a
	 * second "forced2" overlay. In "Never" mode both overlays are removed instead.
	 */
	private void showForcedChars(GridState state) {
		// highlight forced squares
		if (neverShowForced) {
			gridDisplay.removeDisplay("forced");
			gridDisplay.removeDisplay("forced2");
			return;
		}

		// The search uses the current word list and the minimum autofill score.
		GridSearchNode.SharedOptions options = new GridSearchNode.SharedOptions(10, wordList);
		options.minCandidateScore = getMinAutofillScore();
		QualityGridSearchNode node = new QualityGridSearchNode(null, state, options, 1, 0);
		HashMap<Integer, Character> forced = node.forcedChars;
		gridDisplay.addCharDisplay("forced", forced, 6, new Color(0x997766),
				new Color(0, true), null);

		// Built fresh each time so stale entries from the previous state never remain.
		HashMap<Integer, Character> forced2 = new HashMap<>();
		for (Integer i : forced.keySet()) {
			if (forced.get(i).equals(SPACE_CHAR)) {
				forced2.put(i, ' ');
			}
		}
		if (forced2.size() == 0) {
			gridDisplay.removeDisplay("forced2");
		} else {
			gridDisplay.addCharDisplay("forced2", forced2, 2, new Color(0, true),
					new Color(0x77FFAAAA, true), null);
		}
	}

	/**
	 * Replaces the display's state with a copy and marks the grid modified, so later in-place
	 * setters leave the previous state, often an undo snapshot, intact.
	 */
	public synchronized GridState cloneState() {
		GridState newState = new GridState(gridDisplay.getState());
		gridDisplay.setState(newState);
		setModified(true);
		return newState;
	}

	/**
	 * Restores an undo or redo snapshot: the state and fill history through setState, then
	 * selection, area selection, rebuses and finally the stored modified flag, which overrides the
	 * true that setState just set.
	 */
	public void setState(UndoState state) {
		setState(state.state, state.fillHistory);
		gridDisplay.setSelection(state.selectedChar, state.selectionVertical);
		gridDisplay.setAreaSelection(state.areaSelection, false);

		// restore old rebus hash
		if (rebusPanel != null) {
			if (!rebusPanel.getRebuses().equals(state.state.getRebuses())) {
				rebusPanel.setRebuses(state.state.getRebuses());
			}
		}

		// Applied last because setState always marks the grid modified.
		setModified(state.modified);
	}

	public void status(String status) {
		statusBar.setText(status);
	}

	public ConstructorGridDisplay getDisplay() {
		return gridDisplay;
	}

	public BuffWordList getBaseWordList() {
		return baseWordList;
	}

	public BuffWordList getWordList() {
		return wordList;
	}

	public ClueData getClueData() {
		return clues;
	}

	public void addStateAction(Runnable r) {
		stateActions.add(r);
	}

	public int getMinAutofillScore() {
		return minAutoFillScore;
	}

	public int getOptWidth() {
		return optWidth;
	}

	public int getLongestSubstring() {
		return longestSubstring;
	}

	public GridSearchNode getFillHistory() {
		return fillHistory;
	}

	/**
	 * Returns true when every word has a clue, or when the user chooses to continue despite the
	 * reported number of unclued words.
	 */
	private boolean checkIncompleteClues(GridState state) {
		int uncluedWordCount = state.countUncluedWords();
		if (uncluedWordCount == 0) {
			return true;
		}

		int opt = JOptionPane.showConfirmDialog(panel, uncluedWordCount
				+ " words are unclued.  Continue? ", "Continue?",
				JOptionPane.YES_NO_OPTION);
		return opt == JOptionPane.YES_OPTION;
	}

	/**
	 * Asks before discarding unsaved grid changes (only when fileData is set and registered) and
	 * unsaved dictionary edits (only when dictFiles is given). Returns false on cancel, on closing
	 * the prompt, or when a requested save fails; choosing No keeps going without saving.
	 */
	private boolean checkChangedDataPermission(List<File> dictFiles, String msg,
			boolean fileData, boolean mayCancel, int dictIndex) {
		int optionType = mayCancel ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION;

		// Grid saving is unavailable unregistered, so no grid prompt is shown then.
		if (fileData && isRegistered) {
			if (modified) {
				int opt = JOptionPane.showConfirmDialog(panel,
						"The puzzle grid has changed.  Save before " + msg, "Save puzzle?",
						optionType);
				if (opt == JOptionPane.CANCEL_OPTION || opt == JOptionPane.CLOSED_OPTION) {
					return false;
				} else if (opt == JOptionPane.YES_OPTION) {
					// if failed to write data, bail out
					if (doSaveFile(true) == null) {
						return false;
					}
				}
			}
		}

		// save words if necessary
		if (dictFiles != null && baseWordList.isDirty()) {
			// Offered only when dictionaries were passed in and the base list has unsaved edits.
			int opt = JOptionPane.showConfirmDialog(panel,
					"The dictionary has changed.  Save before " + msg,
					"Save dictionary?", optionType);

			if (opt == JOptionPane.CANCEL_OPTION || opt == JOptionPane.CLOSED_OPTION) {
				return false;
			} else if (opt == JOptionPane.YES_OPTION) {
				int dictIndex2 = CCDictionaries.getPrimaryIndex();
				if (!doSaveWordList(dictFiles, dictIndex2)) {
					return false;
				}
			}
		}

		return true;
	}

	public WordList.WordListChangeMonitor getWordMonitor() {
		return wordListMonitor;
	}

	/**
	 * Quick save writes straight to the remembered file only when a save was requested, the grid
	 * has been saved before and that file is a .cfp; otherwise the save dialog is shown. Returns
	 * the written path, or null on failure or cancel.
	 */
	private String doSaveFile(boolean savePrevious) {
		// A remembered file in another format, such as an imported puzzle, goes through the dialog
		// so it is not overwritten as .cfp.
		if (savePrevious && !neverBeenSaved && getSaveFile().endsWith(".cfp")) {
			final String[] retval = new String[1];
			final String saveFile = getFileName();
			Runnable r = new Runnable() {
				public void run() {
					try {
						retval[0] = writeSaveFile(saveFile);
					} catch (IOException e) {
						// failure leaves the result null
					} catch (RuntimeException e) {
						// failure leaves the result null
					}
				}
			};
			GUIUtil.operationDialog(panel, "Saving file", "Saving file: " 
					+ saveFile, r);
			// The runnable swallows write errors, so a null result is the only failure signal
			// here.
			if (retval[0] == null) {
				JOptionPane.showMessageDialog(panel, "Couldn't write grid to file: " + saveFile);
			}
			return retval[0];
		} else {
			SaveFileDialog sfd = new SaveFileDialog("Save file", "Save grid to file",
					".cfp", "Crossword grids", "cfp") {
				public String processFile(String filePath) throws FileNotFoundException, IOException {
					return writeSaveFile(filePath);
				}
			};
			sfd.setVisible(true);
			return sfd.fileWritten;
		}
	}

	/**
	 * Unwraps RuntimeException wrappers down to the real cause and shows the matching message: out
	 * of memory, no words in the dictionaries, a specific unreadable file, or a general failure
	 * listing all files.
	 */
	private void showDictionaryError(List<File> dicts, Throwable e) {
		// get to the bottom of exception chain
		while (e instanceof RuntimeException && e.getCause() != null && e.getCause() != e) {
			e = e.getCause();
		}

		// display appropriate message for caught result
		if (e instanceof OutOfMemoryError) {
			JOptionPane.showMessageDialog(panel, "<HTML>Dictionary too large:<br>"
					+ "CrossFire has insufficient memory to load<br>"
					+ "dictionaries " + dicts + ".  Please try a smaller<br>"
					+ "set of words.</HTML>", "Dictionary too large", JOptionPane.ERROR_MESSAGE);
		} else if (e instanceof CCDictionaries.NoDictionaryWordsException) {
			JOptionPane.showMessageDialog(panel, "<HTML>No words found in dictionaries.<br>"
					+ "Please make sure that at least one<br>"
					+ "non-empty dictionary is selected.</HTML>");
		} else if (e instanceof CCDictionaries.BadDictionaryException) {
			JOptionPane.showMessageDialog(panel, "Can't read dictionary file: " 
					+ ((CCDictionaries.BadDictionaryException) e).getDictionary());
		} else {
			JOptionPane.showMessageDialog(panel, "Can't read dictionary files: " + dicts);
		}
	}

	/**
	 * Builds a popup for a dictionary word with a header showing its original form and, when clues
	 * are loaded, its best clue, followed by edit, clue and web lookup items.
	 */
	public JPopupMenu createWordPopup(final Component parent, final String word) {
		JPopupMenu popup = new JPopupMenu();

		String origWord = getWordList().getOrigWord(word);
		StringBuilder sb = new StringBuilder("<html><strong>")
				.append(origWord).append("</strong>");

		ClueData data = getClueData();
		if (data != null) {
			ClueData.Clue clue = data.getBestClue(word);
			if (clue != null) {
				sb.append(": ");
				sb.append(clue.definition);
			}
		}

		sb.append("</html>");
		JLabel titleLabel = new JLabel(sb.toString());
		titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
		titleLabel.setBackground(Color.darkGray);
		popup.add(titleLabel);
		popup.add(new JSeparator());

		popup.add(new AbstractAction("Edit word") {
			public void actionPerformed(ActionEvent e) {
				String[] words = {word};
				new EditWordsDialog(parent, words, getWordList(), getClueData(), false)
						.setVisible(true);
			}
		});

		// clue menu for words in grid, offered only when clue data is loaded
		if (data != null) {
			popup.add(new AbstractAction("Clues for word") {
				public void actionPerformed(ActionEvent e) {
					new CluesDialog(popup, word, getWordList(), data).setVisible(true);
				}
			});
		}

		popup.add(new AbstractAction("Lookup word on web") {
			public void actionPerformed(ActionEvent e) {
				// The word is URL-encoded before it replaces every "%s" in the configured lookup
				// address.
				String word2 = NetUtil.encodeURIString(origWord);
				SystemUtil.openInBrowser(CCConfig.getWebLookupURL().replaceAll("%s", word2));
			}
		});

		return popup;
	}

	/**
	 * Disables grid-changing, saving, export, printing, undo and redo during a long operation and
	 * hides grid highlights. On finish, saving, export and print follow registration, and undo and
	 * redo follow their stack sizes.
	 */
	public void setActiveOperation(boolean active) {
		this.activeOperation = active;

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

			getDisplay().setShowHighlights(false);
		} else {
			newGridAction.setEnabled(true);
			saveFileAction.setEnabled(isRegistered);
			saveFileAsAction.setEnabled(isRegistered);
			undoAction.setEnabled(undoStack.size() > 0);
			redoAction.setEnabled(redoStack.size() > 0);

			exportMenu.setEnabled(isRegistered);
			printMenu.setEnabled(isRegistered);

			clearLettersAction.setEnabled(true);
			clearGridAction.setEnabled(true);

			getDisplay().setShowHighlights(true);
		}
	}

	public boolean getActiveOperation() {
		return activeOperation;
	}

	/**
	 * Normalises the path to a .cfp name (.grid and .txt are replaced, anything else gets .cfp
	 * appended), stores the current rebuses in the state, backs up an existing file with a .bak
	 * suffix and writes the grid. Success marks the grid saved and returns the absolute path.
	 */
	private String writeSaveFile(String filePath) throws FileNotFoundException, IOException {
		if (filePath.toLowerCase().endsWith(".grid")) {
			filePath = filePath.replaceAll("(?i).grid$", ".cfp");
		}
		if (filePath.toLowerCase().endsWith(".txt")) {
			filePath = filePath.replaceAll("(?i).txt$", ".cfp");
		}
		if (!filePath.toLowerCase().endsWith(".cfp")) {
			filePath += ".cfp";
		}
		GridState state = gridDisplay.getState();
		state.setRebuses(new RebusState(rebusPanel.getRebuses()));

		File file = FileUtil13.fromCurrentDir(filePath);
		// The backup is made before the file is opened for writing, which truncates it.
		if (file.exists()) {
			FileUtil.createBackup(file, ".bak");
		}
		FileOutputStream fos = new FileOutputStream(file);
		try {
			new CFPGrid(state).write(fos);
		} finally {
			fos.close();
		}
		// Only reached when the write succeeded; any exception leaves the modified flags as they
		// were.
		setModified(false);
		neverBeenSaved = false;
		return file.getAbsolutePath();
	}

	/**
	 * Moves the selection one square in the current direction, staying put at the right or bottom
	 * edge.
	 */
	private void selectNextSquare(int index, GridState state) {
		int width = state.getGrid().getWidth();
		int height = state.getGrid().getHeight();

		int x = index % width;
		int y = index / width;
		if (gridDisplay.isSelectionVertical()) {
			if (++y == height) {
				return;
			}
		} else {
			if (++x == width) {
				return;
			}
		}

		gridDisplay.setSelection(x + y * width);
	}

	/**
	 * Last saved or loaded grid path from preferences; empty when none has been recorded.
	 */
	private static String getSaveFile() {
		Preferences prefs = Preferences.userRoot().node(PREFS_NODE);
		return prefs.get(SAVE_FILE_KEY, "");
	}

	private static void setSaveFile(String value) {
		Preferences prefs = Preferences.userRoot().node(PREFS_NODE);
		prefs.put(SAVE_FILE_KEY, value);
	}

	public CCRebusPanel getRebusPanel() {
		return rebusPanel;
	}

	/**
	 * Notifies file-status listeners even when the modified flag did not change, for example after
	 * the file name changes.
	 */
	protected void announceFileStatusChange() {
		for (Runnable r : fileStatusListeners) {
			r.run();
		}
	}

	/**
	 * Grid display that also builds the context submenus for words crossing a square, using the
	 * display's state, word list, clue data and overlay sets.
	 */
	public static class CCGridDisplay extends ConstructorGridDisplay {
		public CCGridDisplay() {
			super(new Font("SansSerif", Font.BOLD, 24));
		}

		/**
		 * Returns a submenu listing, for each incomplete across or down word through the square,
		 * how many dictionary words match it; null for invalid squares, blocks, no word list or no
		 * matches.
		 */
		public JMenuItem createMatchMenu(int selection, final CrosswordCreator cc) {
			if (selection < 0 || selection >= state.getChars().length) {
				return null;
			}
			if (state.getChars()[selection] == WordGrid.BLACK_SQUARE) {
				return null;
			}
			if (wordList == null) {
				return null;
			}

			JMenu matchMenu = new JMenu("Show matching words");

			WordGrid grid = state.getGrid();
			// Direction 0 is across and 1 is down; the word may be null when the square has no
			// word in that direction.
			WordGrid.Word across = grid.getWordAt(selection, 0, true);
			boolean noMenus = true;
			if (across != null) {
				// menu for across words
				if (!state.isComplete(across.getWordIndex())) {
					// do search
					int index = across.getWordIndex();
					WordList.MatchInfo matches = wordList.search(state, index);
					if (matches.getMatchCount() > 0) {
						noMenus = false;
						addMatcherToMenu(matchMenu, across, matches, cc);
					}
				}
			}

			WordGrid.Word down = grid.getWordAt(selection, 1, true);
			if (down != null) {
				if (!state.isComplete(down.getWordIndex())) {
					// do search
					int index = down.getWordIndex();
					WordList.MatchInfo matches = wordList.search(state, index);
					if (matches.getMatchCount() > 0) {
						noMenus = false;
						addMatcherToMenu(matchMenu, down, matches, cc);
					}
				}
			}

			return noMenus ? null : matchMenu;
		}

		/**
		 * Builds an Insert, Edit, Clues or Web lookup submenu with up to 10 candidates per
		 * crossing word. Candidates come from the first overlay holding word values for that word,
		 * else the word itself if complete, else a dictionary search. Insert skips complete words;
		 * returns null when no word qualifies or prerequisites are missing.
		 */
		public JMenuItem createWordMenu(int selection, MenuType menuType,
				final CrosswordCreator cc) {
			if (selection < 0 || selection >= state.getChars().length) {
				return null;
			}
			if (state.getChars()[selection] == WordGrid.BLACK_SQUARE) {
				return null;
			}
			if (menuType == MenuType.CLUES && clueData == null) {
				return null;
			}
			if (wordList == null) {
				return null;
			}

			String label = "";
			switch (menuType) {
				case INSERT:
					label = "Insert word";
					break;
				case EDIT:
					label = "Edit word";
					break;
				case CLUES:
					label = "Clues for word";
					break;
				case WEB_LOOKUP:
					label = "Lookup word on web";
					break;
			}
			JMenu wordMenu = new JMenu(label);

			WordGrid grid = state.getGrid();
			WordGrid.Word across = grid.getWordAt(selection, 0, true);
			boolean noMenus = true;
			if (across != null) {
				// can't insert if filled
				if (menuType != MenuType.INSERT || !state.isComplete(across.getWordIndex())) {
					// menu for across words
					noMenus = false;
					int index = across.getWordIndex();

					// Overlays with word values, such as fill suggestions, take priority over the
					// dictionary search; only the first one found is used.
					boolean override = false;
					for (DisplaySet set : displays) {
						if (set.wordValues != null && set.wordValues.containsKey(index)) {
							@SuppressWarnings("unchecked")
							List<String> words = set.wordValues.get(index);
							int count = Math.min(words.size(), 10);
							for (int i = 0; i < count; i++) {
								addWordToMenu(menuType, wordMenu, across, words.get(i), cc);
							}
							override = true;
							break;
						}
					}

					if (!override) {
						// else, do search
						if (state.isComplete(index)) {
							addWordToMenu(menuType, wordMenu, across, state.getString(index), cc);
						} else {
							WordList.MatchInfo matches = wordList.search(state, index);
							int count = Math.min(matches.getMatchCount(), 10);
							for (int i = 0; i < count; i++) {
								addWordToMenu(menuType, wordMenu, across, matches.getMatch(i), cc);
							}
						}
					}
				}
			}

			WordGrid.Word down = grid.getWordAt(selection, 1, true);
			if (down != null) {
				if (menuType != MenuType.INSERT || !state.isComplete(down.getWordIndex())) {
					noMenus = false;

					int index = down.getWordIndex();
					boolean override = false;
					for (DisplaySet set : displays) {
						if (set.wordValues != null && set.wordValues.containsKey(index)) {
							@SuppressWarnings("unchecked")
							List<String> words = set.wordValues.get(index);
							int count = Math.min(words.size(), 10);
							for (int i = 0; i < count; i++) {
								addWordToMenu(menuType, wordMenu, down, words.get(i), cc);
							}
							override = true;
							break;
						}
					}

					if (!override) {
						if (state.isComplete(index)) {
							addWordToMenu(menuType, wordMenu, down, state.getString(index), cc);
						} else {
							WordList.MatchInfo matches = wordList.search(state, index);
							int count = Math.min(matches.getMatchCount(), 10);
							for (int i = 0; i < count; i++) {
								addWordToMenu(menuType, wordMenu, down, matches.getMatch(i), cc);
							}
						}
					}
				}
			}

			return noMenus ? null : wordMenu;
		}

		/**
		 * Dispatches a candidate to the item builder for the menu type.
		 */
		private void addWordToMenu(MenuType menuType, JMenu menu, WordGrid.Word word,
				String wordString, CrosswordCreator cc) {
			switch (menuType) {
				case INSERT:
					wordInsertAction(menu, word, wordString, cc);
					break;
				case EDIT:
					wordEditAction(menu, wordString);
					break;
				case CLUES:
					wordClueAction(menu, wordString);
					break;
				case WEB_LOOKUP:
					webLookupAction(menu, wordString);
					break;
			}
		}

		/**
		 * Adds an item that opens a non-modal dialog listing all matches for the word; clicking a
		 * match fills it into the word with an undo entry.
		 */
		private void addMatcherToMenu(JMenu matchMenu, final WordGrid.Word downWord,
				final WordList.MatchInfo match, final CrosswordCreator cc) {
			final String dialogTitle = String.format("Words for %d %s", downWord
					.getPrintNumber(), WordGrid.DIR_NAMES[downWord.getDirection()]);
			String label = String.format("%d %s: %s (%d)", downWord
					.getPrintNumber(), WordGrid.DIR_NAMES[downWord.getDirection()],
					downWord.getDebugString(cc.getDisplay().getState().getChars()),
					match.getMatchCount());

			matchMenu.add(new AbstractAction(label) {
				public void actionPerformed(ActionEvent e) {
					final JDialog dialog = new JDialog(JOptionPane
							.getFrameForComponent(cc.getDisplay()), dialogTitle, false);

					WordListPanel wlPanel = new WordListPanel(match) {
						// grid at the time the dialog was opened
						WordGrid wordGrid = cc.getDisplay().getState().getGrid();

						// A click is ignored once the grid layout differs from the one the dialog
						// was opened on, since the word's square indices may no longer be valid.
						protected void wordClicked(WordList.MatchInfo matchInfo, int index) {
							// ignore clicks once the grid has changed
							if (!wordGrid.equals(cc.getDisplay().getState().getGrid())) {
								return;
							}

							String word = matchInfo.getMatch(index);
							// Letters are copied straight from the match string into the word's
							// squares, one character per letter index.
							char[] newChars = CCGridDisplay.this.state.getChars().clone();

							int count = downWord.getLetterCount();
							for (int z = 0; z < count; z++) {
								newChars[downWord.getLetterIndex(z)] = word.charAt(z);
							}

							cc.pushUndo();
							GridState newState = new GridState(CCGridDisplay.this.state, newChars);
							cc.setState(newState, null);
						}
					};
					wlPanel.setPreferredSize(new Dimension(300, 200));
					ActionListener al = new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							dialog.dispose();
						}
					};
					JButton okButton = new JButton("OK");
					okButton.addActionListener(al);

					JPanel contentPane = new JPanel();
					contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
					GridHelper gh = new GridHelper(contentPane);
					gh.weight(1, 1).size(2, 1).add(wlPanel).advance();
					gh.advance(20);
					gh.stretch().add(okButton).advance();

					dialog.getContentPane().add(contentPane);
					GUIUtil.packDialog(dialog, cc.getPanel(), false);
					dialog.setResizable(true);
					dialog.setVisible(true);
				}
			});
		}

		/**
		 * Adds an item labelled with the word's original form that writes the word's grid letters
		 * into the word's squares with an undo entry.
		 */
		private void wordInsertAction(JMenu menu, final WordGrid.Word word,
				String wordString, final CrosswordCreator cc) {
			final String origWord = wordList.getOrigWord(wordString);
			// The grid letters are derived from the original form, and their count must equal the
			// word's letter count for the copy loop.
			final String trueWord = wordList.getLetters(origWord);

			menu.add(new AbstractAction(origWord) {
				public void actionPerformed(ActionEvent e) {
					char[] newChars = CCGridDisplay.this.state.getChars().clone();
					int count = word.getLetterCount();
					for (int z = 0; z < count; z++) {
						newChars[word.getLetterIndex(z)] = trueWord.charAt(z);
					}

					cc.pushUndo();
					GridState newState = new GridState(CCGridDisplay.this.state, newChars);
					cc.setState(newState, null);
				}
			});
		}

		private void wordClueAction(JMenu options, String word) {
			final String word2 = wordList.getOrigWord(word);
			options.add(new AbstractAction(word2) {
				public void actionPerformed(ActionEvent e) {
					new CluesDialog(options, word2, wordList, clueData).setVisible(true);
				}
			});
		}

		private void webLookupAction(JMenu options, String word) {
			final String word2 = wordList.getOrigWord(word);
			options.add(new AbstractAction(word2) {
				public void actionPerformed(ActionEvent e) {
					String value = NetUtil.encodeURIString(word2);
					SystemUtil.openInBrowser(CCConfig.getWebLookupURL().replaceAll("%s", value));
				}
			});
		}

		/**
		 * Like the Edit submenu of createWordMenu, but always returns the menu, which may be
		 * empty.
		 */
		public JMenuItem createEditWordMenu(int selection) {
			if (selection < 0 || selection >= state.getChars().length) {
				return null;
			}
			if (state.getChars()[selection] == WordGrid.BLACK_SQUARE) {
				return null;
			}
			if (wordList == null) {
				return null;
			}

			JMenu wordMenu = new JMenu("Edit word");
			WordGrid grid = state.getGrid();
			WordGrid.Word across = grid.getWordAt(selection, 0, true);
			if (across != null) {
				int index = across.getWordIndex();
				boolean override = false;
				for (DisplaySet set : displays) {
					if (set.wordValues != null && set.wordValues.containsKey(index)) {
						@SuppressWarnings("unchecked")
						List<String> words = set.wordValues.get(index);
						int count = Math.min(words.size(), 10);
						for (int i = 0; i < count; i++) {
							wordEditAction(wordMenu, words.get(i));
						}
						override = true;
						break;
					}
				}

				if (!override) {
					if (state.isComplete(index)) {
						wordEditAction(wordMenu, state.getString(index));
					} else {
						WordList.MatchInfo matches = wordList.search(state, index);
						int count = Math.min(matches.getMatchCount(), 10);
						for (int i = 0; i < count; i++) {
							wordEditAction(wordMenu, matches.getMatch(i));
						}
					}
				}
			}

			WordGrid.Word down = grid.getWordAt(selection, 1, true);
			if (down != null) {
				int index = down.getWordIndex();
				boolean override = false;
				for (DisplaySet set : displays) {
					if (set.wordValues != null && set.wordValues.containsKey(index)) {
						@SuppressWarnings("unchecked")
						List<String> words = set.wordValues.get(index);
						int count = Math.min(words.size(), 10);
						for (int i = 0; i < count; i++) {
							wordEditAction(wordMenu, words.get(i));
						}
						override = true;
						break;
					}
				}

				if (!override) {
					if (state.isComplete(index)) {
						wordEditAction(wordMenu, state.getString(index));
					} else {
						WordList.MatchInfo matches = wordList.search(state, index);
						int count = Math.min(matches.getMatchCount(), 10);
						for (int i = 0; i < count; i++) {
							wordEditAction(wordMenu, matches.getMatch(i));
						}
					}
				}
			}
			return wordMenu;
		}

		/**
		 * Adds an item opening the word editor for the original form of a word.
		 */
		private void wordEditAction(final JMenu options, String origWord) {
			final String word = wordList.getOrigWord(origWord);
			options.add(new AbstractAction(word) {
				public void actionPerformed(ActionEvent ae) {
					EditWordsDialog dialog = new EditWordsDialog(options, new String[]{word}, 
							wordList, clueData, false);
					dialog.setVisible(true);
					if (dialog.wasChangeMade()) {
						// force tooltip refresh after edits
						synchronized (CCGridDisplay.this) {
							// Resetting the cached tooltip square makes the next tooltip be
							// recomputed with the edited word data.
							lastToolTipChar = -1;
						}
					}
				}
			});
		}

		/**
		 * Submenu kinds built by createWordMenu.
		 */
		public static enum MenuType {
			INSERT, EDIT, CLUES, WEB_LOOKUP
		}
	}

	/**
	 * Modal save dialog shared by saving and all exports. Subclasses supply processFile to write
	 * the file and may normalise the path and add an options panel. fileWritten holds the written
	 * path and stays null on cancel or failure.
	 */
	private abstract class SaveFileDialog extends JDialog {
		String fileWritten;

		public SaveFileDialog(String title, String dialogName, final String preferredExt,
				String fileExt, String... exts) {
			super(JOptionPane.getFrameForComponent(CrosswordCreator.this.panel), title, true);

			// create components
			final JPanel panel = new JPanel();
			final JTextField tf = new JTextField("", 40);

			// Suggests the current file name with its extension swapped for this dialog's, when it
			// ends in one of LOAD_EXTS; "puzzle.cfp" in a grid-image export becomes
			// "puzzle-grid.png".
			String fileName = CrosswordCreator.this.getFileName();
			String fileNameLower = fileName.toLowerCase();
			// The length test requires at least one character before the dot, so a bare ".cfp" is
			// left alone.
			for (String ext : LOAD_EXTS) {
				int len = fileNameLower.length();
				int len2 = ext.length();
				if (len > len2 + 1 && fileNameLower.endsWith(ext.toLowerCase())
						&& fileNameLower.charAt(len - len2 - 1) == '.') {
					fileName = fileName.substring(0, len - len2 - 1) + preferredExt;
					break;
				}
			}
			tf.setText(fileName);

			// optional panel with export options
			JPanel additionalPanel = getConfigPanel();

			// getConfigPanel runs during this constructor, before a subclass's own field
			// initialisers, so overrides may only use constants or fields of the enclosing object.
			AbstractAction cancelAction = new AbstractAction("Cancel") {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			};
			JButton cancelButton = new JButton(cancelAction);
			// Normalises the path, confirms an overwrite, writes, and for .cfp saves records the
			// path as the save file and notifies listeners. Errors are reported and the dialog
			// then closes; only declining the overwrite keeps it open.
			AbstractAction okAction = new AbstractAction("OK") {
				public void actionPerformed(ActionEvent e) {
					try {
						String realFile = rationalizeFile(tf.getText());
						File f = FileUtil13.fromCurrentDir(realFile);
						String fileNameOnly = f.getName();

						// The existence check uses the normalised path, so the warning names the
						// file that would really be written.
						if (f.exists() && JOptionPane.showConfirmDialog(
								SaveFileDialog.this, "File " + fileNameOnly
										+ " already exists.  Overwrite?",
								"Overwrite file?", JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
							return;
						}
						String fileWritten2 = processFile(realFile);
						if (fileWritten2 != null) {
							fileWritten = fileWritten2;

							// set last saved file
							if (preferredExt.equals(".cfp")) {
								// Only grid saves change the remembered file; exports leave it as
								// it is.
								CrosswordCreator.setSaveFile(fileWritten2);
								CrosswordCreator.this.announceFileStatusChange();
							}
						}
					} catch (IOException e2) {
						e2.printStackTrace();
						JOptionPane.showMessageDialog(SaveFileDialog.this, 
								"Couldn't write grid to file: " + tf.getText());
					} catch (RuntimeException e2) {
						e2.printStackTrace();
						JOptionPane.showMessageDialog(SaveFileDialog.this, 
								"Couldn't write grid to file: " + tf.getText());
					}

					// Closes after success or a reported error; fileWritten tells the caller which
					// happened.
					dispose();
				}
			};
			JButton okButton = new JButton(okAction);

			tf.addActionListener(okAction);

			GridHelper gh = new GridHelper(panel);
			gh.add(new GUIUtil.DialogHeaderLabel(dialogName)).advance(30);
			gh.add(new FileEntryField(tf, true, fileExt, exts)).advance();
			if (additionalPanel != null) {
				gh.advance(10);
				gh.add(additionalPanel).advance();
			}
			gh.advance(20);
			gh.add(GUIUtil.createButtonBox(okButton, cancelButton)).advance();

			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			getContentPane().add(panel);
			panel.registerKeyboardAction(cancelAction, SystemUtil
					.makeShortcut("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
		}

		public String rationalizeFile(String filePath) {
			return filePath;
		}

		public abstract String processFile(String filePath) throws FileNotFoundException, IOException;

		public JPanel getConfigPanel() {
			return null;
		}
	}

	/**
	 * Snapshot of everything undo restores: state, selected square and direction, area selection,
	 * fill history and modified flag.
	 */
	public static class UndoState {
		GridState state;
		int selectedChar;
		boolean selectionVertical;
		public BitSet areaSelection;
		public GridSearchNode fillHistory;
		boolean modified;

		public UndoState(GridState state, int selectedChar, boolean selectionVertical, BitSet areaSelection, 
				GridSearchNode fillHistory, boolean modified) {
			this.state = state;
			this.selectedChar = selectedChar;
			this.selectionVertical = selectionVertical;
			this.areaSelection = areaSelection;
			this.fillHistory = fillHistory;
			this.modified = modified;
		}
	}

	/**
	 * Mouse handling for the grid. Pressing selects a square and starts an area selection,
	 * dragging extends it as a rectangle, Ctrl or Alt adds to the previous area, Shift-release
	 * toggles a block, and the popup trigger shows the context menu. Fields carry the gesture from
	 * press to release and are reset after each release.
	 */
	class GridMouseListener implements MouseListener, MouseMotionListener {
		int startSquare;
		boolean hadCtrl;
		int startSelection;
		BitSet startAreaSelection;

		boolean didPopup = false;
		boolean moved = false;
		boolean pressed = false;

		/**
		 * Records the start square, selection and area, then either shows the popup or starts a
		 * rectangle selection; presses outside the grid only record the start.
		 */
		public void mousePressed(MouseEvent e) {
			keyLog.addLast(e);
			if (keyLog.size() > 30) {
				keyLog.removeFirst();
			}

			e.consume();
			pressed = true;
			int square = gridDisplay.getSquareIndex(e.getPoint());
			startSelection = getDisplay().getSelection();
			startSquare = square;
			startAreaSelection = getDisplay().getAreaSelection();

			if (square == -1) {
				return;
			}

			if (e.isPopupTrigger()) {
				doGridPopup(e, square);
				didPopup = true;
			} else if (e.getButton() == MouseEvent.BUTTON1) {
				// Ctrl or Alt keeps the previous area and adds the new rectangle to it.
				if ((e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | 
						InputEvent.ALT_DOWN_MASK)) != 0) {
					hadCtrl = true;
				}

				// On a press the start and current squares are the same, so the rectangle is that
				// one square, which is discarded below unless added to a previous area.
				if (startSquare != -1) {
					gridDisplay.setSelection(startSquare);
					BitSet set = new BitSet();
					if (hadCtrl) {
						set.or(startAreaSelection);
					}

					int w = getDisplay().getState().getGrid().getWidth();
					int x1 = startSquare % w;
					int y1 = startSquare / w;
					int x2 = square % w;
					int y2 = square / w;

					if (x2 < x1) {
						int temp = x2;
						x2 = x1;
						x1 = temp;
					}
					if (y2 < y1) {
						int temp = y2;
						y2 = y1;
						y1 = temp;
					}

					for (int y = y1; y <= y2; y++) {
						for (int x = x1; x <= x2; x++) {
							set.set(x + y * w);
						}
					}
					// A one-square rectangle is not an area selection, matching the rule that
					// actions treat fewer than two squares as no area.
					if (set.cardinality() == 1) {
						set.clear();
					}
					gridDisplay.setAreaSelection(set, false);
				}
				gridDisplay.requestFocusInWindow();
			}
		}

		public void mouseClicked(MouseEvent e) {
			// do nothing
		}

		/**
		 * Grows the rectangle from the start square to the square under the pointer; leaving the
		 * grid restores the area from the press, and Shift without Ctrl leaves the selection alone
		 * for a block toggle.
		 */
		public void mouseDragged(MouseEvent e) {
			moved = true;
			int square = gridDisplay.getSquareIndex(e.getPoint());
			// The stored starting area is restored, so dragging outside the grid does not lose the
			// previous selection.
			if (square == -1 && startAreaSelection != null) {
				// don't alter selection
				getDisplay().setAreaSelection(startAreaSelection, false);
				return;
			}

			if (didPopup || e.isPopupTrigger()) {
				return;
			}

			if (e.isShiftDown() && !hadCtrl) {
				return;
			}

			// drag single square only generates areaSelect if start is different from end
			if (square == gridDisplay.getSelection() && square == startSquare) {
				// Dragging back onto the start square clears the area selection.
				gridDisplay.setAreaSelection(new BitSet(0), false);
				return;
			}

			if (startSquare != -1 && square != -1) {
				BitSet set = new BitSet();
				if (hadCtrl) {
					set.or(startAreaSelection);
				}

				int w = getDisplay().getState().getGrid().getWidth();
				int x1 = startSquare % w;
				int y1 = startSquare / w;
				int x2 = square % w;
				int y2 = square / w;

				if (x2 < x1) {
					int temp = x2;
					x2 = x1;
					x1 = temp;
				}
				if (y2 < y1) {
					int temp = y2;
					y2 = y1;
					y1 = temp;
				}

				for (int y = y1; y <= y2; y++) {
					for (int x = x1; x <= x2; x++) {
						set.set(x + y * w);
					}
				}

				if (set.cardinality() == 1) {
					set.clear();
				}
				gridDisplay.setAreaSelection(set, false);
			}
		}

		public void mouseEntered(MouseEvent e) {
			// do nothing
		}

		public void mouseExited(MouseEvent e) {
			// do nothing
		}

		public void mouseMoved(MouseEvent e) {
			// noop
		}

		/**
		 * Ends a gesture: shows the popup if this is the trigger on the start square, toggles a
		 * block on Shift-release, or flips the selection direction on a click without dragging on
		 * the already selected square.
		 */
		public void mouseReleased(MouseEvent e) {
			keyLog.addLast(e);
			if (keyLog.size() > 30) {
				keyLog.removeFirst();
			}

			e.consume();

			// handle stray mouse releases that come out of nowhere
			if (!pressed) {
				// Releases with no matching press, for example after a dialog closes, are ignored.
				return;
			}

			pressed = false;

			try {
				int square = gridDisplay.getSquareIndex(e.getPoint());
				if (square == -1 && startAreaSelection != null) {
					// don't alter selection
					getDisplay().setAreaSelection(startAreaSelection, false);
					return;
				}

				if (e.isPopupTrigger() && square == startSquare) {
					doGridPopup(e, square);
					didPopup = true;
				}

				if (!didPopup) {
					// toggle square at end
					if (e.isShiftDown() && !hadCtrl) {
						// Shift-release toggles the square between block and empty and, with
						// symmetry on, sets its mirror to the same value; the grid is rebuilt and
						// clues carried over.
						GridState state = gridDisplay.getState();
						char[] chars = state.getChars();

						char[] newChars = chars.clone();
						char c = WordGrid.BLACK_SQUARE; 
						if (newChars[square] == WordGrid.BLACK_SQUARE) {
							c = '\0';
						}
						newChars[square] = c;
						if (symmetryCheck.isSelected()) {
							// Unlike the key handlers, the mirror is set to the same value as the
							// toggled square, so an unpaired block can become paired.
							newChars[newChars.length - 1 - square] = c;
						}
						WordGrid wordgrid = new WordGrid(state.getGrid().getWidth(), state
								.getGrid().getHeight(), newChars);
						pushUndo();
						GridState newState = new GridState(wordgrid);
						newState.updateClues(state);
						setState(newState, null);

						// Reapplying the current selection makes the display refresh its selection
						// against the rebuilt grid.
						gridDisplay.setSelection(gridDisplay.getSelection());
					} else if (!moved && startSelection == square) {
						// single click (not drag)
						getDisplay().setSelection(square, !getDisplay().isSelectionVertical(), true);
					}
				}
			} finally {
				// Reset in finally so an early return or an exception cannot leak one gesture's
				// state into the next.
				moved = false;
				didPopup = false;
				hadCtrl = false;
				startSquare = -1;
				startAreaSelection = null;
			}
		}
	}

	/**
	 * Panel for the word-count table inside its scroll pane: it follows the viewport width so it
	 * never scrolls sideways, and scrolls by text lines.
	 */
	static class WCPanel extends JPanel implements Scrollable {
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation,
				int direction) {
			// A page scroll keeps one line of the previous view visible.
			return visibleRect.height - getFontMetrics(getFont()).getHeight();
		}

		public boolean getScrollableTracksViewportHeight() {
			return false;
		}

		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
				int direction) {
			return getFontMetrics(getFont()).getHeight();
		}
	}

	/**
	 * Dialog for loading a grid file or creating a blank grid.
	 */
	public static class NewCrosswordDialog extends JDialog {
		// resulting state selected by dialog
		private GridState state;

		// true when the grid was loaded from a file
		private boolean oldGrid = false;

		/**
		 * Builds a modal dialog that either loads a grid file, chosen by extension, or creates a
		 * blank grid of a given size. The loaded or created state becomes available through
		 * getState, which stays null when the user cancels.
		 */
		public NewCrosswordDialog(Component parent) {
			super(JOptionPane.getFrameForComponent(parent), "New crossword", true);

			// load-file components
			JTextField loadTextField = new PersistentTextField("", 40,
					PREFS_NODE, SAVE_FILE_KEY);
			FileEntryField fileField = new FileEntryField(loadTextField, false,
					"Crossword files", LOAD_EXTS);

			// other components
			final JTextField wField = new JTextField("15", 4);
			// Width and height fields default to 15 and accept whole numbers of at least 3.
			final JTextField hField = new JTextField("15", 4);
			GUIUtil.SelectAllFocusAdapter sfa = new GUIUtil.SelectAllFocusAdapter();
			wField.addFocusListener(sfa);
			wField.setInputVerifier(new NumberVerifier("grid width", true,
					false, 3, Integer.MAX_VALUE));
			hField.addFocusListener(sfa);
			hField.setInputVerifier(new NumberVerifier("grid height", true,
					false, 3, Integer.MAX_VALUE));
			final JRadioButton fileRadioButton = new JRadioButton("Load file: ", true);
			final JRadioButton createRadioButton = new JRadioButton("Create new grid: ", false);

			// wrap radio-buttons in button-group
			ButtonGroup group = new ButtonGroup();
			group.add(fileRadioButton);
			group.add(createRadioButton);
			// Focusing a field selects the radio button for its option, so typing in it also
			// selects that choice.
			FocusAdapter createFocusAdapter = new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					createRadioButton.setSelected(true);
				}
			};
			FocusAdapter fileFocusAdapter = new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					fileRadioButton.setSelected(true);
				}
			};

			// connect text-field focus listeners
			wField.addFocusListener(createFocusAdapter);
			hField.addFocusListener(createFocusAdapter);
			loadTextField.addFocusListener(fileFocusAdapter);

			// ok action listener
			ActionListener al = new ActionListener() {
				// Builds the state for the selected option. Load errors show a message and keep
				// the dialog open; an unparsable number leaves the state null and closes it.
				public void actionPerformed(ActionEvent e) {
					// try to create new grid
					try {
						if (fileRadioButton.isSelected()) {
							// load file
							String fileName = loadTextField.getText();
							String fileNameLower = fileName.toLowerCase();
							File f = FileUtil13.fromCurrentDir(fileName);
							try {
								// The extension picks the reader: .grid, .txt, .puz, .ipuz, .jpz,
								// and anything else is read as the native .cfp format.
								if (fileNameLower.endsWith(".grid")) {
									WordGrid wordGrid1 = WordGrid.readGrid(f);
									state = new GridState(wordGrid1);
								} else {
									FileInputStream fis = new FileInputStream(f);
									try {
										if (fileNameLower.endsWith(".txt")) {
											InputStreamReader r = new InputStreamReader(fis, "UTF-8");
											AcrossLiteGrid grid = AcrossLiteGrid.read(r);
											state = new GridState(grid);
										} else if (fileNameLower.endsWith(".puz")) {
											AcrossLiteGrid grid = AcrossLiteGrid.readBinary(fis);
											state = new GridState(grid);
										} else if (fileNameLower.endsWith(".ipuz")) {
											IPuzGrid grid = IPuzGrid.read(new InputStreamReader(fis, "UTF-8"));
											state = new GridState(grid);
											grid.maybeReportIssues(NewCrosswordDialog.this);
										} else if (fileNameLower.endsWith(".jpz")) {
											JPZGrid grid = new JPZGrid(f);
											// Unlike the other loaders, this GridState constructor
											// receives an extra flag.
											state = new GridState(grid, true);
										} else {
											CFPGrid g = CFPGrid.read(fis);
											state = new GridState(g);
										}
									} finally {
										fis.close();
									}
								}
								// A loaded file counts as an old grid and becomes the session save
								// file.
								oldGrid = true;
								// A loaded file is remembered as the save file, so a quick save
								// writes back there when it is a .cfp.
								setSaveFile(f.getAbsolutePath());
							} catch (RuntimeException e2) {
								// Returning before dispose keeps the dialog open so the user can
								// correct the path.
								JOptionPane.showMessageDialog(NewCrosswordDialog.this,
										"Couldn't load file '" + f + "'\n" + e2.getMessage());
								return;
							} catch (IOException e2) {
								JOptionPane.showMessageDialog(NewCrosswordDialog.this,
										"Couldn't load file '" + f + "'\n" + e2.getMessage());
								return;
							} catch (SAXException e2) {
								JOptionPane.showMessageDialog(NewCrosswordDialog.this,
										"Couldn't load file '" + f + "'\n" + e2.getMessage());
								return;
							}
						} else {
							// validate input
							if (!wField.getInputVerifier().shouldYieldFocus(wField)
									|| !hField.getInputVerifier().shouldYieldFocus(hField)) {
								// Runs the verifiers directly because pressing OK does not move
								// focus out of the fields.
								return;
							}

							// create blank grid
							int w = Integer.parseInt(wField.getText());
							int h = Integer.parseInt(hField.getText());
							// A new grid of w by h open squares.
							state = new GridState(WordGrid.createWordSquare(w, h));
						}
					} catch (NumberFormatException e2) {
						// leave state unset
					}
					// Reached on success and on a NumberFormatException; in the latter case the
					// state stays null.
					dispose();
				}
			};

			// move focus to the next component
			ActionListener shiftFocus = new ActionListener() {
				// Enter in the width field or on the create button moves focus to the next
				// component instead of submitting.
				public void actionPerformed(ActionEvent e) {
					JComponent source = (JComponent) e.getSource();
					Component c2 = getFocusTraversalPolicy().getComponentAfter(
							source.getFocusCycleRootAncestor(), source);
					if (c2 != null) {
						c2.requestFocusInWindow();
					}
				}
			};

			// buttons and fields for window; along with attached action listeners
			JButton okButton = new JButton("OK");
			okButton.addActionListener(al);
			createRadioButton.addActionListener(shiftFocus);
			wField.addActionListener(shiftFocus);
			// Enter in the height field submits.
			hField.addActionListener(al);
			// Using the file field selects the load option first, then submits.
			fileField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					fileRadioButton.setSelected(true);
					al.actionPerformed(e);
				}
			});

			// cancel button on window
			AbstractAction cancelAction = new AbstractAction("Cancel") {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			};
			JButton cancelButton = new JButton(cancelAction);

			// set up layout for dialog
			JPanel panel = new JPanel();
			GridHelper gh = new GridHelper(panel);
			gh.space().space().stretch().advance();
			gh.size(3, 1).add(new GUIUtil.DialogHeaderLabel("Select crossword grid")).advance(30);
			gh.size(2, 1).add(fileRadioButton);
			gh.add(fileField).advance();
			gh.size(3, 1).add(createRadioButton).advance();
			gh.space(20).add(new JLabel("Horizontal squares: ")).add(wField).advance();
			gh.space(20).add(new JLabel("Vertical squares: ")).add(hField).advance();
			gh.advance(30, 1);
			gh.size(3, 1).add(GUIUtil.createButtonBox(okButton, cancelButton)).advance();

			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			getContentPane().add(panel);
			panel.registerKeyboardAction(cancelAction, SystemUtil
					.makeShortcut("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			pack();
			loadTextField.requestFocusInWindow();
		}

		/**
		 * Null until a grid is loaded or created successfully.
		 */
		public GridState getState() {
			return state;
		}

		public boolean isOldGrid() {
			return oldGrid;
		}

		/**
		 * Shows the dialog modally and returns the chosen state, or null when cancelled.
		 */
		public static GridState showDialog(Component parent) {
			NewCrosswordDialog dialog = new NewCrosswordDialog(parent);
			dialog.setVisible(true);
			return dialog.state;
		}
	}

	/**
	 * Implemented by side tabs that can report which words are selected, for editWordsAction.
	 */
	public static interface CCTab {
		String[] getSelectedWords();
	}

	/**
	 * Action for image exports: shows a save dialog with a persisted square-size field and the
	 * resulting pixel size, then calls writeImage with the computed image dimensions.
	 */
	private abstract class ImageAction extends AbstractAction {
		PersistentTextField sizeField;
		JLabel widthLabel;
		JLabel heightLabel;
		private final String extensionType;
		private final String explanation;
		private final String preferredExtension;

		private ImageAction(String title, String explanation, String extensionType,
				String preferredExtension) {
			super(title);
			this.extensionType = extensionType;
			this.explanation = explanation;
			this.preferredExtension = preferredExtension;
		}

		/**
		 * Builds the dialog each time it is invoked; dotExt ensures the saved name ends with the
		 * image extension.
		 */
		public void actionPerformed(ActionEvent e) {
			String upper = extensionType.toUpperCase();
			final String dotExt = "." + extensionType;
			new SaveFileDialog("Export " + upper + " Image", explanation, preferredExtension,
					upper + " images", extensionType) {
				private final String PNG_SIZE_KEY = "png square size";

				public String rationalizeFile(String filePath) {
					if (filePath.toLowerCase().endsWith(dotExt)) {
						return filePath;
					} else {
						return filePath + dotExt;
					}
				}

				public String processFile(String filePath) throws FileNotFoundException, IOException {
					GridDisplay display = getDisplay();
					WordGrid grid = display.getState().getGrid();

					int squareSize = 36;
					try {
						squareSize = Integer.parseInt(sizeField.getText());
					} catch (NumberFormatException e) {
						// keep default
					}
					// Image size is the square size times the grid width or height plus one pixel:
					// 36 per square on a 15-wide grid gives 541 pixels.
					int pixelWidth = squareSize * grid.getWidth() + 1;
					int pixelHeight = squareSize * grid.getHeight() + 1;
					return writeImage(filePath, display, pixelWidth, pixelHeight);
				}

				// Recomputes the pixel size labels from the square-size field.
				private void setPixelValues() {
					WordGrid grid = getDisplay().getState().getGrid();
					int squareSize = Integer.parseInt(sizeField.getText());

					widthLabel.setText(squareSize * grid.getWidth() + 1
							+ " pixels");
					heightLabel.setText(squareSize * grid.getHeight()
							+ 1 + " pixels");
				}

				public JPanel getConfigPanel() {
					// Called from the SaveFileDialog constructor, so the size field and labels are
					// stored on the enclosing action, and the preference key is a compile-time
					// constant.
					sizeField = new PersistentTextField("36", 4,
							PREFS_NODE, PNG_SIZE_KEY);
					widthLabel = new JLabel("");
					heightLabel = new JLabel("");
					setPixelValues();

					JPanel panel = new JPanel();
					GridHelper gh = new GridHelper(panel);
					gh.space().stretch().advance();
					gh.add(new GUIUtil.RightLabel("Square size: ")).add(sizeField).advance();
					gh.add(new GUIUtil.RightLabel("Image width: ")).add(widthLabel).advance();
					gh.add(new GUIUtil.RightLabel("Image height: ")).add(heightLabel).advance();

					// Square sizes are limited to 10 to 1000; the labels are refreshed when the
					// field loses focus.
					sizeField.setInputVerifier(new NumberVerifier("square size", true,
							false, 10, 1000));
					sizeField.addFocusListener(new GUIUtil.SelectAllFocusAdapter() {
						public void focusLost(FocusEvent e) {
							setPixelValues();
						}
					});

					return panel;
				}
			}.setVisible(true);
		}

		/**
		 * Draws the grid at the given pixel size and writes it to the path, returning the absolute
		 * path written or null on failure.
		 */
		public abstract String writeImage(String filePath, GridDisplay display, int pixelWidth, int pixelHeight);
	}
}
