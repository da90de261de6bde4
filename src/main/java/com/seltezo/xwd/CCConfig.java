/*
 * Builds and runs a modal settings dialog with three tabs (Fill, Dictionary, General) and keeps a
 * static snapshot of the settings, loaded from a user Preferences node, which the rest of the
 * program reads through the static getters. Edits in the dialog go to the preferences store while
 * it is open: the slider, the dictionary table and the preserve-character picker write there
 * directly. OK reloads the static snapshot with initValues. Cancel, Escape or closing the window
 * writes the earlier snapshot back with restoreValues. The dictionary list is kept both as
 * DictFileInfo objects for the table and as a flagged string in the store, and updateDictRegistry
 * rewrites that string after each list change.
 */
package com.seltezo.xwd;

import com.seltezo.gui.FileEntryField;
import com.seltezo.util.DPIUtil;
import com.seltezo.util.GUIUtil;
import com.seltezo.util.GridHelper;
import com.seltezo.util.NumberVerifier;
import com.seltezo.util.PersistentCheckBox;
import com.seltezo.util.PersistentTextField;
import com.seltezo.util.SystemUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Dictionary;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * A dialog box allowing the user to configure the application.
 */
public class CCConfig extends JDialog {
	/**
	 * Default position on the 0 to 100 speed/quality slider, used both as the preference fallback
	 * and as the place where the "Default" slider label is drawn.
	 */
	private static final int FILL_QUALITY_DEFAULT = 42;

	/**
	 * Older single-dictionary key, read only by initValues when the list key is absent; its value
	 * becomes the primary entry.
	 */
	private static final String DICT_KEY = "dict file";
    /**
     * Holds the dictionary list string in the format described at rawDictList.
     */
    private static final String RAW_DICT_KEY = "dict file list";
    private static final String CLUE_KEY = "clue file";
    private static final String NUMBERS_KEY = "show numbers";
    private static final String AUTO_FILL_MIN_KEY = "min autofill score";
    private static final String LONGEST_SUBSTRING_KEY = "longest shared substring";
    private static final String WEB_URL_KEY = "web lookup url";
    private static final String CANDIDATE_QUALITY_KEY = "candidate quality";
    private static final String FILL_QUALITY_KEY = "fill quality";
    private static final String AUTO_ENTER_KEY = "auto enter complete";
    private static final String AUTO_CLUE_KEY = "auto select clues";
    /**
     * Read and written only through getConfiguredOnce and setConfiguredOnce, never by the dialog
     * itself.
     */
    private static final String CONFIGURED_ONCE_KEY = "configured once";
    private static final String PRESERVE_CHARS_KEY = "preserved chars";
    
    /**
     * Starts true so that any way of closing the dialog other than a successful OK makes
     * showDialog return false.
     */
    boolean cancelled = true;  // false when OK pressed
    /**
     * Stays null while createDictPanel runs, because it is assigned only after that method
     * returns; updateDictFiles checks for this.
     */
    private final JPanel dictPanel;

    // Values we care about
    private static String clueFile;
	/**
	 * These statics are a snapshot taken by initValues; the getters return them, so changes stored
	 * while the dialog is open reach callers only after OK reloads them.
	 */
	private static int longestSubstring;
	private static int minAutoScore;
	private static String webLookupURL;
	private static int candidateQuality;
	private static boolean autoEnterComplete;
	private static boolean showNumbers;
	private static boolean autoSelectClues;
	private static String rawDictList; 
    			// *dictionary1;+dictionary2;-dictionary3
        		// * = primary, + = selected, - = neither
	private static String preservedChars;
	private static int fillQuality;
    
	/**
	 * Column types of the dictionary table: a status icon, the selected flag, and the display
	 * name. The table picks MyIconRenderer and MyBooleanRenderer from these classes.
	 */
	private final Class<?>[] COLUMN_CLASSES = { ImageIcon.class, Boolean.class, String.class };

	/**
	 * Both icons are loaded relative to CCRebusPanel's class resources; the check icon marks an
	 * existing dictionary file and the other icon marks a missing one.
	 */
	private static final Icon checkIcon = new DPIUtil.ImageIcon(CCRebusPanel.class.getResource(
			"resources/icon-check.png"));
	private static final Icon huhIcon = new DPIUtil.ImageIcon(CCRebusPanel.class.getResource(
			"resources/icon-huh.png"));

	// Dictionary files GUI info
	private final ArrayList<DictFileInfo> dictionaries = new ArrayList<DictFileInfo>();
	/**
	 * One row of the dictionary table. At most one entry should have isPrimary, and the primary
	 * entry is always also selected when set by chooseNewPrimaryDict or doMakePrimary.
	 */
	private class DictFileInfo {
        public File file;               // absolute
        public String simpleName;
        public boolean isSelected, isPrimary;
        
        public String toString() { return simpleName; }
	}
	
	static {
		// Loads the snapshot when the class is initialized, so the static getters work even if the
		// dialog is never shown.
		initValues();
	}
	/**
	 * Reads every setting with its fallback default. The dictionary list falls back first to the
	 * older single-dictionary key, then to a built-in two-entry list.
	 */
	private static void initValues() {
        Preferences prefs = getPrefs();
        clueFile = prefs.get(CLUE_KEY, "");
        minAutoScore = prefs.getInt(AUTO_FILL_MIN_KEY, 1);
        longestSubstring = prefs.getInt(LONGEST_SUBSTRING_KEY, 3);
        candidateQuality = prefs.getInt(CANDIDATE_QUALITY_KEY, 3);
        fillQuality = prefs.getInt(FILL_QUALITY_KEY, FILL_QUALITY_DEFAULT);

        showNumbers = prefs.getBoolean(NUMBERS_KEY, false);
        autoEnterComplete = prefs.getBoolean(AUTO_ENTER_KEY, false);
        autoSelectClues = prefs.getBoolean(AUTO_CLUE_KEY, true);
        webLookupURL = prefs.get(WEB_URL_KEY, 
                "http://www.google.com/search?&q=%s");

        rawDictList = prefs.get(RAW_DICT_KEY, null);
        
        if (rawDictList == null)
        {
        	String oldDict = prefs.get(DICT_KEY, null);
        	if (oldDict != null)
        		rawDictList = "*" + oldDict;
        }
        
        // With neither key present, MyEdits.dict in the user's home becomes primary and the
        // default dictionary is added as selected, joined by the platform path separator.
        if (rawDictList == null)
        {
        	 String myEditDict = new File(System.getProperty("user.home"),
	                 "MyEdits.dict").getAbsolutePath();
	         String useDict = getDefaultDictionaryPath();
	         rawDictList = "*" + myEditDict + System.getProperty("path.separator") 
             	+ "+" + useDict;
        }
        
        preservedChars = prefs.get(PRESERVE_CHARS_KEY, "");
	}

	/**
	 * Picks a fixed system path on macOS, otherwise default.dict under the directory named by the
	 * "user.path" system property.
	 */
	public static String getDefaultDictionaryPath()
	{
        return (SystemUtil.isMacintosh()) ?
            new File("/Library/CrossFire/default.dict").getAbsolutePath() :
                new File(System.getProperty("user.path"), "default.dict").getAbsolutePath();
	}
	
    /** Writes the previously loaded values back into the preferences database. */
    private static void restoreValues() {
        // Called on cancel to undo anything the dialog's controls already wrote to the store,
        // using the values loaded by the last initValues.
        Preferences prefs = getPrefs();
        prefs.put(CLUE_KEY, clueFile);
        prefs.putInt(AUTO_FILL_MIN_KEY, minAutoScore);
        prefs.putInt(LONGEST_SUBSTRING_KEY, longestSubstring);
        prefs.putInt(CANDIDATE_QUALITY_KEY, candidateQuality);
        prefs.putInt(FILL_QUALITY_KEY, fillQuality);
        prefs.putBoolean(AUTO_ENTER_KEY, autoEnterComplete);
        prefs.putBoolean(AUTO_CLUE_KEY, autoSelectClues);
        prefs.putBoolean(NUMBERS_KEY, showNumbers);
        prefs.put(WEB_URL_KEY, webLookupURL);
        prefs.put(RAW_DICT_KEY, rawDictList);
        prefs.put(PRESERVE_CHARS_KEY, preservedChars);
    }

    /** Called when user dismisses config dialog with the OK button. */
    private void doConfigOK() {
        // Checks the stored list, not the table. An empty string means every dictionary was
        // deleted, so the dialog stays open; null means the list was never written and passes.
        String dicts = getPrefs().get(RAW_DICT_KEY, null);
        if (dicts != null && dicts.length() == 0) {
            JOptionPane.showMessageDialog(dictPanel, "At least one dictionary required.",
                "Dictionary required.", JOptionPane.ERROR_MESSAGE);
            return;
        }

        cancelled = false;
        // Reloads the statics from the store, so the edits the controls already saved become
        // visible to the getters.
        initValues();
        dispose();
    }

    /** Called when user dismisses config dialog with the cancel button. */
    private void doConfigCancel() {
        // Disposing a modal dialog lets showDialog return; restoreValues then overwrites the store
        // with the values from before the edits.
        dispose();
        restoreValues();
    }

    /** Creates a configuration dialog. */
    public CCConfig(Component parentComponent) {
        super(JOptionPane.getFrameForComponent(parentComponent),
                "Configuration options", true);
        JTabbedPane tabbedPane = new JTabbedPane();
        JPanel fillPanel = createFillPanel();
        // Assigned after createDictPanel returns, so dictPanel is null throughout that call.
        dictPanel = createDictPanel();
        JPanel miscPanel = createGeneralPanel();
        tabbedPane.add("Fill", fillPanel);
        tabbedPane.add("Dictionary", dictPanel);
        tabbedPane.add("General", miscPanel);

        JPanel mainPanel = new JPanel();
        GridHelper cc = new GridHelper(mainPanel);

        // Put everything together.
        cc.stretch().advance();
        cc.weight(1, 1).add(tabbedPane).advance(1);
        cc.advance(10);
        JPanel buttonPanel = GUIUtil.createButtonBox(
        		GUIUtil.makeButton("OK", event -> doConfigOK()),
                GUIUtil.makeButton("Cancel", event -> doConfigCancel()));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));
        cc.add(buttonPanel).advance();
        cc.advance(10);

        getContentPane().add(mainPanel);
        // Escape is bound on the whole window to the same path as the Cancel button and the close
        // box.
        mainPanel.registerKeyboardAction(event -> doConfigCancel(),
                        SystemUtil.makeShortcut("ESCAPE"),
                        JComponent.WHEN_IN_FOCUSED_WINDOW);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // The close button behaves like Cancel too.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doConfigCancel();
            }
        });
        pack();
    }
    
    /**
     * Linear scan for the first entry flagged primary; returns -1 if the list is empty or has no
     * primary.
     */
    public int getPrimaryIndex()
    {
    	for (int i = 0, iLen = dictionaries.size(); i < iLen; i++)
        {
        	DictFileInfo info = dictionaries.get(i);
        	if (info.isPrimary)
        		return i;
        }
    	return -1;
    }
    
    /**
     * An empty path is ignored and the add dialog stays open. The index comes from the position
     * combo, and the first dictionary added to an empty list becomes primary.
     */
    private final void doAddDictOk(JDialog addDictDialog, String value, int index)
    {
    	if (value.length() == 0)
    		return;
    	DictFileInfo info = new DictFileInfo();
    	info.file = new File(value).getAbsoluteFile();
    	info.simpleName = info.file.getName();
    	info.isSelected = true;
    	if (dictionaries.isEmpty())
    		info.isPrimary = true;
    	// Combo item i reads "Before" entry i, so inserting at i puts the new file just ahead of
    	// it. The last item equals dictionaries.size() and appends. For example, with 2 entries,
    	// index 2 appends.
    	dictionaries.add(index, info);

    	// Null keeps the current table selection untouched; the call also rewrites the stored list
    	// string.
    	updateDictFiles(null);
    	addDictDialog.dispose();
    }
    
    /**
     * Opens a second modal dialog to choose a file and where it goes in the list; its OK button
     * hands the text and the chosen combo index to doAddDictOk.
     */
    private void doAddDict(JPanel panel)
    {
        final JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(dictPanel),
                "New dictionary", true);
        JPanel itemPanel = new JPanel();
        final FileEntryField fileField = 
            new FileEntryField("", false, "Dictionaries", "dict");

        // Builds one "Before" choice per existing entry plus a final "End of list", so the combo
        // index lines up with an insertion index.
        Vector<String> items = new Vector<String>(dictionaries.size() + 1);
        for (DictFileInfo info : dictionaries)
        	items.add("Before " + info.simpleName);
        items.add("End of list");
        
        final JComboBox indexCombo = new JComboBox<String>(items);
        // Preselects "End of list", so a new file is appended unless the user picks another place.
        indexCombo.setSelectedIndex(items.size() - 1);

        GridHelper cc = new GridHelper(itemPanel);
        
        cc.space().stretch().advance();
        cc.add(new GUIUtil.RightLabel("Dictionary file: ")).add(fileField).advance();
        cc.add(new GUIUtil.RightLabel("Position: ")).add(indexCombo).advance();

        cc.advance(15);
        cc.size(2, 1).add(GUIUtil.createButtonBox(
            GUIUtil.makeButton("Cancel", event -> dialog.dispose()),
            GUIUtil.makeButton("OK", event -> doAddDictOk(dialog, fileField.getText(), indexCombo.getSelectedIndex())))).advance();

        itemPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.getContentPane().add(itemPanel);

        itemPanel.registerKeyboardAction(event -> dialog.dispose(),
                SystemUtil.makeShortcut("ESCAPE"),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        GUIUtil.packDialog(dialog, dictPanel, false);
        dialog.setVisible(true);
    }
    
    private void updateDictRegistry()
    {
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0, iLen = dictionaries.size(); i < iLen; i++)
    	{
        	DictFileInfo info = dictionaries.get(i);
        	if (i > 0)
        		sb.append(System.getProperty("path.separator"));
        	// Primary wins over the selected flag, so a primary entry is always written with '*'.
        	sb.append(info.isPrimary ? '*' : (info.isSelected ? '+' : '-'));
        	sb.append(info.file.getAbsolutePath());
    	}    	    	
    	
    	getPrefs().put(RAW_DICT_KEY, sb.toString());
    }

    /** Refreshes display of the dictionary files list on the config panel. */
    private void updateDictFiles(int [] selection)
    {
        // Skipped while the panel is still being built, since dictPanel is null then.
        if (dictPanel != null && dictPanel.isVisible())
            dictPanel.requestFocusInWindow();
        // Fires a full data change so the row count and every cell are read again from the
        // dictionaries list.
        dictModel.update();

        if (selection != null)
        {
        	setTableSelection(selection);
        }
        
        // Runs after every structural change, so the store always mirrors the table order and
        // flags.
        updateDictRegistry();
    }

    /**
     * Moves each selected row up one place. Rows already packed against the top are left alone.
     * For example, selection [0,1,3] keeps 0 and 1 (floor rises to 2), then swaps rows 2 and 3,
     * giving the new selection [0,1,2].
     */
    private void doUp()
    {
    	// This relies on getSelectedRows returning indices in ascending order, so each swap only
    	// moves rows above the ones still to be handled.
    	int[] selection = dictTable.getSelectedRows();
    	int floor = 0;
        for (int i = 0, iLen = selection.length; i < iLen; i++)
        {
        	int rowVal = selection[i];
        	if (rowVal - floor == 0)
        		floor++;
        	else
        	{
        		Collections.swap(dictionaries, rowVal - 1, rowVal);
        		selection[i]--;
        	}
        }
        updateDictFiles(selection);
    }
    /**
     * Mirror of doUp, working from the bottom. For example, with 5 rows and selection [2,4], row 4
     * is at the end (ceiling rises to 2), then rows 2 and 3 are swapped, giving the new selection
     * [3,4].
     */
    private void doDown()
    {
    	int[] selection = dictTable.getSelectedRows();
    	int ceiling = 1;
        for (int i = selection.length - 1; i >= 0; i--)
        {
        	int rowVal = selection[i];
        	if (rowVal + ceiling == dictionaries.size())
        		ceiling++;
        	else
        	{
        		Collections.swap(dictionaries, rowVal + 1, rowVal);
        		selection[i]++;
        	}
        }
        updateDictFiles(selection);
    }
    private void doDelete()
    {
    	// Delete is allowed to remove anything; if the primary dict is removed,
    	// another one is chosen.
    	boolean changePrimary = false;
    	int[] selection = dictTable.getSelectedRows();
        // Removes from the highest index down, so the removals don't shift the indices still
        // waiting in the selection. For example, [1,3] removes 3 and then 1.
        for (int i = selection.length - 1; i >= 0; i--)
        {
        	int rowVal = selection[i];
        	if (dictionaries.get(rowVal).isPrimary)
        		changePrimary = true;
        	dictionaries.remove(rowVal);
        }
        
        if (changePrimary)
        	chooseNewPrimaryDict();
        
        updateDictFiles(null);
    }
    /**
     * Does nothing on an empty list. Otherwise the first selected entry becomes primary; if none
     * is selected, the first entry becomes both primary and selected.
     */
    private void chooseNewPrimaryDict()
    {
    	if (dictionaries.isEmpty())
    		return;
    	
    	for (DictFileInfo info : dictionaries)
    	{
    		if (info.isSelected)
    		{
    			info.isPrimary = true;
    			return;
    		}
    	}
    	
    	dictionaries.get(0).isPrimary = true;
    	dictionaries.get(0).isSelected = true;
    }
    /**
     * Needs exactly one selected row (the button is enabled only then). It clears the old primary,
     * then marks the chosen row primary and selected, and keeps it selected.
     */
    private void doMakePrimary()
    {
    	int rowVal = dictTable.getSelectedRow();
    	if (rowVal == -1)
    		return;
    	int pIndex = getPrimaryIndex();
    	if (pIndex != -1)
    		dictionaries.get(pIndex).isPrimary = false;

    	dictionaries.get(rowVal).isPrimary = true;
    	dictionaries.get(rowVal).isSelected = true;
    	updateDictFiles(new int[]{rowVal});
    }
    
    /**
     * Field initializers run before the constructor body, so the model and table exist by the time
     * the constructor calls createDictPanel.
     */
    public MyTableModel dictModel = new MyTableModel();
    private final DPIUtil.JTable dictTable = new DPIUtil.JTable(dictModel)
    {
    	public String getToolTipText(MouseEvent e)
    	{
    	    //Implement table cell tool tips.           
    	    Point p = e.getPoint();
    	    int rowIndex = rowAtPoint(p);
    	    int colIndex = columnAtPoint(p);

    	    // The tooltip shows the full path only over the name column, and only for a row index
    	    // within the list.
    	    if (colIndex == 2 && rowIndex >= 0 && rowIndex < dictionaries.size())
    	    {
    	    	DictFileInfo info = dictionaries.get(rowIndex);
    	    	return info.file.getAbsolutePath();
    	    }
    	    else
    	    	return super.getToolTipText(e);
    	}
    };
    
    /** Creates the dictionary configuration panel. */
    private JPanel createDictPanel() {
        // convert existing prefs
        String [] dictList = rawDictList.split(System.getProperty("path.separator"));
        // Parses the stored list. Empty pieces, such as those from a leading or doubled separator,
        // are skipped. The first character is the flag and the rest is the path.
        for (String s : dictList)
        {
        	if (s.length() == 0)
        		continue;
        	DictFileInfo info = new DictFileInfo();
        	char c = s.charAt(0);
        	final String str = s.substring(1);
        	info.file = new File(str).getAbsoluteFile();
        	info.simpleName = info.file.getName();
        	// A flag character other than '*' or '+' leaves the entry neither selected nor
        	// primary.
        	info.isSelected = (c == '+' || c == '*');
        	info.isPrimary = (c == '*');
        	dictionaries.add(info);
        }

        JPanel mainPanel = new JPanel();
        GridHelper cc = new GridHelper(mainPanel);

        cc.stretch().advance();
        cc.add(new GUIUtil.DialogHeaderLabel("Dictionary Settings")).advance(30);

        JPanel dictFilePanel = new JPanel();
        cc.add(dictFilePanel).advance(0, 1);
        dictFilePanel.setBorder(BorderFactory
                .createTitledBorder("Dictionary files"));
        GridHelper dc = new GridHelper(dictFilePanel).fill(1);

        JCheckBox myCheckBox = new JCheckBox();
        myCheckBox.setBorder(BorderFactory.createEmptyBorder());
        
        dictTable.setSizeModels(new JLabel("Testing"), myCheckBox);
        dictTable.setShowGrid(false);
        
        // The checkbox editor for column 1, with its checkbox centred by the instance initializer.
        DefaultCellEditor cb = new DefaultCellEditor(myCheckBox) {
            {
                JCheckBox cb = (JCheckBox) getComponent();
                cb.setHorizontalAlignment(SwingConstants.CENTER);
            }
            // Returning false keeps a click on the checkbox from changing the row selection that
            // drives the buttons.
            public boolean shouldSelectCell(EventObject anEvent) { return false; }
        };
        MyBooleanRenderer br = new MyBooleanRenderer();
        dictTable.setTableHeader(null);
        dictTable.getColumnModel().getColumn(1).setCellEditor(cb);
        // Narrow fixed widths for the icon and checkbox columns, so the name column takes the
        // remaining width.
        dictTable.getColumnModel().getColumn(0).setMaxWidth(13);
        dictTable.getColumnModel().getColumn(1).setMaxWidth(br.getPreferredSize().width + 4);
        dictTable.setDefaultRenderer(ImageIcon.class, new MyIconRenderer() );
        dictTable.setDefaultRenderer(Boolean.class, br);
        
        // Checkbox edits change only the model, so a finished edit must rewrite the stored list
        // itself.
        cb.addCellEditorListener(new CellEditorListener()
        {
			@Override
			public void editingCanceled(ChangeEvent e) { }
			@Override
			public void editingStopped(ChangeEvent e) {updateDictRegistry(); }
        });

		final JButton mUpButton = GUIUtil.makeButton("Up", event -> doUp());
		final JButton mDownButton = GUIUtil.makeButton("Down", event -> doDown());
		final JButton mDelButton = GUIUtil.makeButton("Delete", event -> doDelete());
		final JButton mPrimaryButton = GUIUtil.makeButton("Make primary", event -> doMakePrimary());
		
		ListSelectionListener selectionListener = new ListSelectionListener()
        {
			@Override
			public void valueChanged(ListSelectionEvent e) 
			{
                if (e.getValueIsAdjusting())
                    return;
                int selCount = dictTable.getSelectedRowCount();
                mDelButton.setEnabled( selCount > 0 );
                mUpButton.setEnabled( selCount > 0 );
                mDownButton.setEnabled( selCount > 0 );
                mPrimaryButton.setEnabled( selCount == 1 );
			}
        };
		// A synthetic event sets the starting button states before any selection exists: with no
		// rows selected, Delete, Up, Down and Make primary begin disabled.
		selectionListener.valueChanged( new ListSelectionEvent(dictTable, 0, 0, false) );
        dictTable.getSelectionModel().addListSelectionListener(selectionListener);

        JScrollPane sp = new JScrollPane(dictTable);
        sp.setPreferredSize(new Dimension(100, 200));
        dictTable.setBackground(Color.WHITE);
        sp.getViewport().setOpaque(true);
        sp.getViewport().setBackground(Color.WHITE);
        sp.setBorder(BorderFactory.createCompoundBorder(sp.getBorder(),
                new EmptyBorder(3, 3, 3, 3)));

        dc.stretch().advance();
        dc.size(1, 40).add(sp).advance(0, 1);
        dc.space().add(GUIUtil.makeButton("Add", event -> doAddDict(mainPanel))).advance();
        dc.space().add(mDelButton).advance().advance(8);
        dc.space().add(mUpButton).advance();
        dc.space().add(mDownButton).advance().advance(8);
        dc.space().add(mPrimaryButton).advance();

        // if old primary doesn't exist, then choose new (without asking question)
        if (getPrimaryIndex() == -1)
        	chooseNewPrimaryDict();
        
        // Refreshes the table and writes the parsed list back to the store, including any primary
        // chosen just above.
        updateDictFiles(null);

        cc.advance(5);
        
        JPanel preservePanel = new JPanel();
        GridHelper pp = new GridHelper(preservePanel);
        preservePanel.setBorder(BorderFactory.createTitledBorder("Preserve special/accented chars"));
        
        JButton preserveButton = GUIUtil.makeButton("Change", createPreserveAction());
        // preserveLabel already exists here, because instance initializers run before the
        // constructor body calls this method.
        showPreserveChars();

        pp.add(preserveButton).space(5).add(preserveLabel).stretch();
        
        cc.add(preservePanel).advance();
        
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 15, 15, 15));
        return mainPanel;
    }
    
    /**
     * Replaces the selection with exactly the given rows, one interval each, so rows that are not
     * next to each other stay selected after a move.
     */
    protected void setTableSelection(int[] selection)
    {
		ListSelectionModel selectionModel = dictTable.getSelectionModel();

    	selectionModel.clearSelection();
    	for (int i : selection)
    		selectionModel.addSelectionInterval(i, i);
    }

    /** Creates the word-fill configuration panel. */
    private JPanel createFillPanel() {
        JPanel mainPanel = new JPanel();
        // Each field gets the preference node path and its key, with the same default that
        // initValues uses. The verifier bounds are 1 to Integer.MAX_VALUE here and 0 to 5 for
        // candidate quality.
        PersistentTextField minScoreField = new PersistentTextField("1",
                3, getPrefs().absolutePath(), AUTO_FILL_MIN_KEY);
        minScoreField.setInputVerifier(new NumberVerifier("min score", true,
                false, 1, Integer.MAX_VALUE));
        PersistentTextField substringField = new PersistentTextField("3",
                3, getPrefs().absolutePath(), LONGEST_SUBSTRING_KEY);
        substringField.setInputVerifier(new NumberVerifier(
                "shared substring", true, false, 1, Integer.MAX_VALUE));
        PersistentTextField candidateField = new PersistentTextField("3",
                3, getPrefs().absolutePath(), CANDIDATE_QUALITY_KEY);
        candidateField.setInputVerifier(new NumberVerifier(
                "candidate quality", true, false, 0, 5));

        // Set up speed/quality tradeoff slider.
        final JSlider slider = new JSlider(0, 100, fillQuality);
        Dictionary<Integer,JLabel> labels = new Hashtable<Integer,JLabel>();
        labels.put(0, new JLabel("Speed"));
        labels.put(100, new JLabel("Quality"));
        labels.put(FILL_QUALITY_DEFAULT, new JLabel("Default"));
        // Labels sit at both ends and at the default value of 42.
        slider.setLabelTable(labels);
        slider.setPaintLabels(true);
        // Every slider move is stored at once; Cancel undoes it through restoreValues.
        slider.addChangeListener(event -> getPrefs().putInt(FILL_QUALITY_KEY, slider.getValue()));

        GridHelper cc = new GridHelper(mainPanel);
        cc.space().stretch().space().advance();
        cc.size(3, 1).add(new GUIUtil.DialogHeaderLabel("Fill Settings")).advance(30);
        cc.add(new GUIUtil.RightLabel("Min fill word score: "))
                .add(minScoreField).advance();
        cc.add(new GUIUtil.RightLabel("Longest shared substring: "))
                .add(substringField).advance();
        cc.add(new GUIUtil.RightLabel("Candidate ranking quality (0-5, default=3): "))
                .add(candidateField).advance().advance(20);
        cc.advance(10);
        cc.size(3, 1).add(new JSeparator()).advance();
        cc.advance(10);
        cc.size(3, 1).add(new GUIUtil.DialogHeaderLabel("Speed/Quality tradeoff"))
                .advance();
        cc.size(3, 1).add(slider).advance();

        cc.advance(0, 1.0);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 15, 15, 15));
        return mainPanel;
    }

    /** Creates the miscellaneous configuration panel. */
    private JPanel createGeneralPanel() {
        JPanel panel = new JPanel();
        // The defaults passed here match the fallbacks in initValues, e.g. auto-select clues
        // defaults to true, so a new store shows the same values the getters report.
        PersistentTextField clueField = new PersistentTextField("", 40,
                getPrefs().absolutePath(), CLUE_KEY);
        PersistentCheckBox showNumbersBox = new PersistentCheckBox(
                "Show word numbers in grid.", false, getPrefs().absolutePath(),
                NUMBERS_KEY);
        PersistentCheckBox autoEnterCompleteBox = new PersistentCheckBox(
                "Auto-add complete cross words.", false, getPrefs().absolutePath(),
                AUTO_ENTER_KEY);
        PersistentCheckBox autoSelectCluesBox = new PersistentCheckBox(
                "Auto-select definitions when in clue tab.", true,
                getPrefs().absolutePath(), AUTO_CLUE_KEY);
        PersistentTextField urlLookupField = new PersistentTextField(
                "http://www.google.com/search?&q=%s", 3,
                getPrefs().absolutePath(), WEB_URL_KEY);

        GridHelper cc = new GridHelper(panel);
        cc.space().stretch().space().advance();
        cc.size(3, 1).add(new GUIUtil.DialogHeaderLabel("General Configuration"))
                .advance(30);
        cc.add(new GUIUtil.RightLabel("Web lookup URL: "))
                .add(urlLookupField).advance();
        cc.add(new GUIUtil.RightLabel("Clue database file (optional): "))
                .add(new FileEntryField(clueField, false, "'cluedata' file")).advance();
        cc.advance(10);
        cc.size(3, 1).add(new JSeparator()).advance();
        cc.advance(10);
        cc.size(2, 1).add(autoSelectCluesBox).advance();
        cc.size(2, 1).add(showNumbersBox).advance();
        cc.size(2, 1).add(autoEnterCompleteBox).advance();
        cc.advance(0, 1.0);
        
        panel.setBorder(BorderFactory.createEmptyBorder(5, 15, 15, 15));
        return panel;
    }
    
    /**
     * Counts the checked boxes, then copies the matching characters in box order. Box i stands for
     * character i of the same string built in createPreserveAction, so the two strings must stay
     * identical. With nothing checked, an empty string is stored.
     */
    private void doPreserveOk(JPanel preserveDialogPanel, JCheckBox[] boxes)
    {
    	int numSelected = 0;
    	for (JCheckBox box : boxes)
    		if (box.isSelected())
    			numSelected++;
    	
    	
        char[] different = new char[numSelected];
        int ndx = 0;
        
        String allChars = "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00ff,.?!;:~@#$%^&|_=-+*/\\`'\"<>()[]{}";
        
        for (int i = 0, iLen = boxes.length; i < iLen; i++)
        	if (boxes[i].isSelected())
        		different[ndx++] = allChars.charAt(i);

        // Writes only to the store; the static preservedChars is refreshed by initValues when the
        // main dialog's OK is pressed.
        getPrefs().put(PRESERVE_CHARS_KEY, new String(different));
        showPreserveChars();
        preserveDialogPanel.setVisible(false);
    }

    /**
     * Builds the picker of preservable characters, one checkbox per character, pre-checked from
     * the current static value, then shows it in a dialog anchored on preserveLabel.
     */
    private ActionListener createPreserveAction()
    {
    	return new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e) 
    		{
    			final JPanel preserveDialogPanel = new JPanel(); 
    			GridHelper cc = new GridHelper(preserveDialogPanel);
    			
    	    	String allChars = "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00ff,.?!;:~@#$%^&|_=-+*/\\`'\"<>()[]{}";
    	    	final JCheckBox [] boxes = new JCheckBox[allChars.length()];

    	    	// Marks the characters currently preserved, indexed by char code; a BitSet grows
    	    	// past its initial size if needed.
    	    	BitSet map = new BitSet(256);
            	String preservedChars = CCConfig.getPreservedChars();
            	for (int i = 0, iLen = preservedChars.length(); i < iLen; i++)
            		map.set(preservedChars.charAt(i));
                
            	for (int i = 0, iLen = allChars.length(); i < iLen; i++)
            	{
            		JCheckBox cb = new JCheckBox(allChars.substring(i, i+1));
            		boxes[i] = cb;

            		if (map.get(allChars.charAt(i)))
                    	cb.setSelected(true);

            		cc.add(cb);
            		// Places four checkboxes per row, with 20 units of space between them; every
            		// fourth box ends the row.
            		if (i % 4 == 3)
            			cc.advance();
            		else
            			cc.space(20);
            	}
            		
            	cc.advance().advance(10);
            	
    			ActionListener closeListener = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e)
					{
		                preserveDialogPanel.setVisible(false);
					}
			    };
    			
                cc.size(5, 1).add(GUIUtil.createButtonBox(
                		GUIUtil.makeButton("OK", event -> doPreserveOk(preserveDialogPanel, boxes)),
                    	
                    	GUIUtil.makeButton("Cancel", closeListener)));

                // Cancel and closing the dialog both only hide the panel, leaving the stored value
                // unchanged.
                GUIUtil.showInDialog(preserveLabel, "Preserve dictionary characters", preserveDialogPanel, closeListener, false);
    		}
    	};
    }
    
    /**
     * Set by the instance initializer below, which runs before the constructor body, so
     * createDictPanel can use it.
     */
    private final JLabel preserveLabel;
    {
    	preserveLabel = new JLabel();
    }
    /**
     * Shows the stored value, not the static snapshot, so the label reflects a choice made in the
     * picker before OK.
     */
    private void showPreserveChars()
    {
    	String preservedChars = getPrefs().get(PRESERVE_CHARS_KEY, "");
    	preserveLabel.setText(preservedChars);
    }

    public static String getPreservedChars() { return preservedChars; }
    /**
     * Updates the store and the static together, unlike the dialog, which only writes the store.
     */
    public static void setPreservedChars(String value)
    {
    	getPrefs().put(PRESERVE_CHARS_KEY, value);
    	preservedChars = value;
    }
    
    public static String getRawDictionaries() { return rawDictList; }
    /**
     * Updates the store and the static together; the value must use the flagged format that
     * createDictPanel parses.
     */
    public static void setRawDictionaries(String value)
    {
    	getPrefs().put(RAW_DICT_KEY, value);
    	rawDictList = value;
    }
    
    /**
     * Looks up the same fixed node under the user root on every call; every key in this class
     * lives in that node.
     */
    private static Preferences getPrefs() {
        return Preferences.userRoot().node("/beekeeper labs/crossfire");
    }

    /**
     * Defaults to false when the key has never been written.
     */
    public static boolean getConfiguredOnce() {
        return getPrefs().getBoolean(CONFIGURED_ONCE_KEY, false);
    }

    public static void setConfiguredOnce(boolean configuredOnce) {
        getPrefs().putBoolean(CONFIGURED_ONCE_KEY, configuredOnce);
    }

    public static int getCandidateQuality() {
        return candidateQuality;
    }

    public static String getClueFile() {
        return clueFile;
    }

    public static String getWebLookupURL() {
        return webLookupURL;
    }

    public static boolean getShowWordNumbers() {
        return showNumbers;
    }

    public static boolean getAutoEnterComplete() {
        return autoEnterComplete;
    }

    public static boolean getAutoSelectClues() {
        return autoSelectClues;
    }

    public static int getMinAutoScore() {
        return minAutoScore;
    }

    public static int getLongestSubstring() {
        return longestSubstring;
    }

    /**
     * Shows the modal config dialog.
     * @param parentComponent can be null.
     * @return true if user pressed OK.
     */
    public static boolean showDialog(Component parentComponent) {
        // setVisible blocks because the dialog is modal, so cancelled is read only after OK or
        // Cancel has disposed it.
        CCConfig configDialog = new CCConfig(parentComponent);
        configDialog.setVisible(true);
        return !configDialog.cancelled;
    }

    /** Returns a value from 0 to 100 representing the user's speed vs. quality tradeoff. */
    public static int getRawSpeedQualityTradeoff() {
        return fillQuality;
    }

    /** Converts the speed/quality tradeoff into an optimization width (1 to 256). */
    public static int getOptWidth() {
        // Maps 0 to 100 onto 2^0 to 2^8, rounded. For example, the default of 42 gives 2^3.36,
        // about 10.27, which becomes 10 after adding .5 and truncating; 0 gives 1 and 100 gives
        // 256.
        return (int) (Math.pow(2.0, 8 * (getRawSpeedQualityTradeoff() / 100.0)) + .5);
    }

    
    /**
     * One checkbox is reused to paint every cell in the Boolean column; it is not opaque, so the
     * table's white background shows through.
     */
    public class MyBooleanRenderer extends JCheckBox implements TableCellRenderer 
    {
        public MyBooleanRenderer() {  setHorizontalAlignment(SwingConstants.CENTER); }
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
        boolean focused, int row, int column) 
        {
            // Assumes the cell value is a non-null Boolean, as getValueAt returns for column 1.
            setSelected(((Boolean) value).booleanValue());
            return this;
        }
        public boolean isOpaque() {  return false;  }
    }
    
    /**
     * Paints the status column as a centred icon with no text.
     */
    public class MyIconRenderer extends DefaultTableCellRenderer
    {
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean selected, boolean focused, int row, int column)
		{
			// Passes false for focus, so the icon cell never draws a focus border.
			return super.getTableCellRendererComponent(table, value, selected, false, row, column);
		}
		public MyIconRenderer()
		{
			setHorizontalAlignment(SwingConstants.CENTER);
		}

        /**
         * Replaces the usual text display: a non-Icon value clears the icon.
         */
        public void setValue(Object value) 
        {
        	setIcon((value instanceof Icon) ? (Icon) value : null);
        }
        public boolean isOpaque() {  return false;  }
    }
    
    /**
     * A view over the dictionaries list that holds no rows of its own; update must be called after
     * the list changes.
     */
    private final class MyTableModel extends AbstractTableModel
    {
        public void update() {
            fireTableDataChanged();
        }
        
        public int getColumnCount()
        {
        	return 3;
        }

        public int getRowCount()
        {
        	return dictionaries.size();
        }

		public void setValueAt(Object value, int row, int col)
        {
			// Only the selected flag is stored; column 1 is the only editable column.
			if (col == 1)
				dictionaries.get(row).isSelected =  (Boolean) value;
        }
		
        public Class<?> getColumnClass(int columnIndex)
        {
        	return COLUMN_CLASSES[columnIndex];
        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
        	// The primary dictionary's checkbox is locked, so it cannot be deselected.
        	if (columnIndex == 1)
        		return !dictionaries.get(rowIndex).isPrimary;
        	return false;
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
        	final DictFileInfo info = dictionaries.get(rowIndex);
        	switch(columnIndex) {
        	case 0: 
        		// Checks the file system on each repaint, so the icon follows files that appear or
        		// disappear.
        		return info.file.exists() ? checkIcon : huhIcon;
        	case 1:
        		return info.isSelected;
        	case 2:
        		// The primary dictionary is shown in bold italics.
        		return !info.isPrimary ? info.simpleName : 
        			"<HTML><B><I>" + info.simpleName + "</I></B></HTML>";
        	}
        	
        	// Reached only for a column index other than 0, 1 or 2, which getColumnCount rules
        	// out.
        	return null;
        }
    }
}
