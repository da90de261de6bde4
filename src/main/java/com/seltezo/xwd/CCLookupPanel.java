/*
 * Builds a word-search tab: the user gives a regular expression, end anchoring, which form of each
 * word to test, length ranges and a minimum score, and matching words fill a sortable table. Below
 * it, a split pane shows clue-database clues for the selected word. The Search action, Enter in
 * the fields and combo-box changes all lead to doSearch, which replaces the array in MyModel. The
 * selection listener, the popup menu and the word-list listener all read that shared array,
 * converting view rows to model rows first. The word-list listener reruns the search, repaints a
 * row or removes a row as words change. The clue pane and its divider are hidden whenever no clue
 * data is loaded.
 */
package com.seltezo.xwd;

import com.seltezo.util.GUIUtil;
import com.seltezo.util.GridHelper;
import com.seltezo.util.NumberVerifier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.text.JTextComponent;

/**
 * A tab for searching for words.
 */
public class CCLookupPanel extends JPanel implements CrosswordCreator.CCTab
{
/**
 * Divider width used while the clue pane is shown; updateClueVisibility sets the divider to 0 when
 * there is no clue data, so no handle is left.
 */
private static final int DIVIDER_SIZE = 9;
	
/**
 * Relevant columns of search results.
 */
final String[] columns = {"Word", "Score", "Length"};

private final CrosswordCreator cc;
private final Table15 table;
/**
 * Starts with an empty array, so the table has no rows until the first search.
 */
private final MyModel model = new MyModel(new String[0]);
private final JPanel cluePanel;
private final JSplitPane split;

/**
 * Creates a new CCLookupPanel object.
 *
 * @param cc the owning crossword creator
 */
@SuppressWarnings("hiding")
public CCLookupPanel(final CrosswordCreator cc)
{
	// The panel is set small so that it does not force its own size on the enclosing layout.
	this.cc = cc;
	setMinimumSize(new Dimension(10, 10));
	setPreferredSize(new Dimension(10, 10));

	JPanel search = new JPanel();
	search.setBorder(BorderFactory.createTitledBorder("Words"));
	GridHelper helper = new GridHelper(search);

	table = new Table15(model);

	// make columns a reasonable size
	DefaultTableColumnModel tcm = (DefaultTableColumnModel)table.getColumnModel();
	// Column 0 is sized to fit twenty letters and the other columns to fit their headers, each
	// plus 12 pixels of padding, all measured in the default table font.
	FontRenderContext frc = new FontRenderContext(new AffineTransform(), false, false);
	Font f = UIManager.getDefaults().getFont("Table.font");

	for (int i = 0; i < tcm.getColumnCount(); ++i)
	{
		tcm.getColumn(i)
		   .setPreferredWidth(
			 (int)f.getStringBounds((i > 0) ? model.getColumnName(i)
											: "ABCDEFGHIJKLMNOPQRST", frc)
				   .getWidth() + 12);
	}

	table.setAutoCreateRowSorter(true);
	table.setUpdateSelectionOnSort(true);
	table.setSortOnUpdate(true);
	table.setSorting(new int[] {2, 1});

	final JTextField searchField = new JTextField(20);
	final JTextField minScore = new JTextField("0", 5);
	final JTextField lenField = new JTextField("", 5);
	final JComboBox contentChoice = new JComboBox(ContentType.values());
	final JComboBox attachment = new JComboBox(Attachment.values());

	minScore.setInputVerifier(new NumberVerifier("min score", true, true));
	lenField.setInputVerifier(new RangeVerifier(true));

	// One action is shared by the button, Enter in each text field and every combo-box change, so
	// changing the attachment or content choice reruns the search at once.
	AbstractAction action = new AbstractAction("Search")
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			doSearch(searchField, minScore, lenField, attachment, contentChoice);
		}
	};

	JButton searchButton = new JButton(action);

	searchField.addActionListener(action);
	lenField.addActionListener(action);
	attachment.addActionListener(action);
	contentChoice.addActionListener(action);
	minScore.addActionListener(action);

	helper.stretch().advance();
	helper.add(new JScrollPane(table)).advance(0, 1.0);

	// panel where clue DB clues will be displayed
	// TODO: remember loc and size of divider
	cluePanel = new JPanel(new BorderLayout());
	cluePanel.setBorder(BorderFactory.createTitledBorder("Clue DB"));
	cluePanel.setPreferredSize(new Dimension(10, 120));
	cluePanel.setMinimumSize(new Dimension(10, 120));
	cluePanel.setMaximumSize(new Dimension(10, 120));
	cluePanel.setVisible(true);

	// Clears the clue pane when nothing is selected, even without clue data, but builds a
	// ClueListPanel only when clue data exists.
	ListSelectionListener rowListener =
		new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				if (e.getValueIsAdjusting())
				{
					return; // wait for the final selection
				}

				ClueData cd = cc.getClueData();
				updateClueVisibility();

				int row = table.getSelectedRow();
				// The bound check guards against a selection index left over from before the data
				// array was replaced.
				if ((row < 0) || (row >= model.data.length))
				{
					cluePanel.removeAll();
					cluePanel.validate();
					cluePanel.repaint();

					return;
				}

				if (cd == null)
				{
					return;
				}

				// Note this trueWord, while not from a dictionary, is
				// still "true" case for this word.
				int mrow = table.convertRowIndexToModel(row);
				BuffWordList wl = cc.getWordList();
				String trueWord = wl.getTrueLetters(wl.getOrigWord(model.data[mrow]));
				ClueListPanel p = new ClueListPanel(trueWord, cd);
				cluePanel.removeAll();

				JScrollPane viewscroller = new JScrollPane(p);
				viewscroller.getViewport().setBackground(Color.white);
				viewscroller.setPreferredSize(new Dimension(10, 10));
				cluePanel.add(viewscroller, BorderLayout.CENTER);
				viewscroller.invalidate();
				cluePanel.validate();
				cluePanel.repaint();
			}
		};

	table.getSelectionModel().addListSelectionListener(rowListener);

	// The popup trigger is checked on both press and release because platforms differ in which of
	// the two reports it.
	table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent event)
			{
				if (event.isPopupTrigger())
				{
					doPopupMenu(event);
				}
			}

			@Override
			public void mouseReleased(MouseEvent event)
			{
				if (event.isPopupTrigger())
				{
					doPopupMenu(event);
				}
			}
		});

	// A resize weight of 1.0 gives all extra height to the search pane, so the clue pane keeps its
	// fixed 120-pixel height as the window grows.
	split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, search, cluePanel);

	split.setResizeWeight(1.0);
	split.setOneTouchExpandable(true);
	split.setDividerSize(DIVIDER_SIZE);
	split.setContinuousLayout(true);
	split.setBorder(null);

	GridHelper help1 = new GridHelper(this);
	help1.space().stretch().space().advance();

	help1.add(new GUIUtil.RightLabel("Pattern: ")).add(searchField).advance();
	help1.add(new GUIUtil.RightLabel("Attach ends:"))
		 .add(attachment)
		 .advance();
	help1.add(new GUIUtil.RightLabel("Content: ")).add(contentChoice)
		 .advance();
	help1.add(new GUIUtil.RightLabel("Length:"))
		 .add(lenField)
		 .advance();
	help1.space().add(new JLabel("Examples: \"9\"; \"11-15\", \"8-9,15\"")).advance();
	help1.add(new GUIUtil.RightLabel("Min score: "))
		 .add(minScore)
		 .advance();
	help1.size(2, 1)
		 .add(GUIUtil.createButtonBox(searchButton))
		 .advance();

	help1.advance(10);
	help1.size(3, 1)
		 .add(split)
		 .advance(0, 1.0);

	// Clue data may have been loaded while another tab was showing, so visibility is rechecked
	// every time this tab appears.
	addComponentListener(
		new ComponentAdapter()
		{
			@Override
			public void componentShown(ComponentEvent e1)
			{
				cc.getLetterPanel().setVisible(false); // don't show the xwd
				updateClueVisibility();
			}
		});

	// Whole-list changes rerun the current search; single-word changes touch only that word's row.
	// Cells are looked up live from the word list, so a row-updated event is enough to show a new
	// spelling or score.
	cc.getWordMonitor().addListener(new WordList.WordListListener()
		{
			/**
			 * Refilter this list.
			 */
			public void doChange()
			{
				doSearch(searchField, minScore, lenField, attachment, contentChoice);
			}

			/**
			 * Refresh the row showing the given word, if any.
			 */
			public void doChange(String word)
			{
				// The scan compares against the stored words in model order, and only the first
				// equal entry is refreshed.
				int rowCount = model.getRowCount();

				for (int row = 0; row < rowCount; ++row)
				{
					if (word.equals(model.getRowObject(row)))
					{
						model.fireTableRowsUpdated(row, row);

						return;
					}
				}
			}

			/**
			 * Remove a word that no longer matches.
			 */
			private void doRemove(String word)
			{
				int rowCount = model.getRowCount();

				for (int row = 0; row < rowCount; ++row)
				{
					if (word.equals(model.getRowObject(row)))
					{
						model.remove(row);

						return;
					}
				}
			}

			@Override
			public void spellingChanged(String oldWord, String newWord,
										boolean hasExcList)
			{
				// With an exception list present the whole search reruns; otherwise only the old
				// word's row is repainted.
				if (hasExcList)
				{
					doChange();
				}
				else
				{
					doChange(oldWord);
				}
			}

			@Override
			public void scoreChanged(String word, float oldScore,
									 float newScore)
			{
				// If the field does not parse, 0 is the minimum. Example: with "5" in the field, a
				// new score of 4.5 removes the row, while 5.0 keeps it and repaints it. A word
				// rising above the minimum is only repainted if it is already listed, never added.
				float minScorePos = 0;
				try
				{
					minScorePos = Float.parseFloat(minScore.getText());
				}
				catch (NumberFormatException e)
				{
					// keep the default minimum of 0
				}

				if (newScore < minScorePos)
				{
					doRemove(word);
				}
				else
				{
					doChange(word);
				}
			}

			@Override
			public void wordListChanged()
			{
				doChange();
			}

		});
}

/* (non-Javadoc)
  * @see com.seltezo.xwd.CrosswordCreator.CCTab#getSelectedWords()
  */
public String[] getSelectedWords()
{
	// Returns the displayed original form of each word, not the stored form. Column 0 is mapped to
	// its view position in case the columns were dragged into another order.
	int[] rows = table.getSelectedRows();
	if (rows.length == 0)
	{
		return new String[0];
	}

	String[] ret = new String[rows.length];
	int sorted = table.convertColumnIndexToView(0); // word col
	for (int i = 0; i < rows.length; ++i)
	{
		ret[i] = table.getValueAt(rows[i], sorted).toString();
	}
	return ret;
}


/**
 * An empty pattern returns without touching the table. The verifiers are rerun here because the
 * action can fire while focus never left a field; a failing length field beeps and stops the
 * search.
 */
private void doSearch(JTextField searchField, JTextField minScore, JTextField lenField,
		JComboBox attachment, JComboBox contentChoice)
{
	ContentType choice = (ContentType)contentChoice.getSelectedItem();
	String search = searchField.getText();

	if (search.length() == 0)
	{
		return;
	}

	if (!lenField.getInputVerifier().shouldYieldFocus(lenField))
	{
		return;
	}

	if (!minScore.getInputVerifier().shouldYieldFocus(minScore))
	{
		return;
	}

	try
	{
		float minScoreFloat = Float.parseFloat(minScore.getText());
		Object att = attachment.getSelectedItem();
		// Anchors are added only if absent; for example "ab" with Both becomes "^ab$".
		if ((att == Attachment.Start) || (att == Attachment.Both))
		{
			if (!search.startsWith("^"))
			{
				search = "^" + search;
			}
		}

		if ((att == Attachment.End) || (att == Attachment.Both))
		{
			if (!search.endsWith("$"))
			{
				search = search + "$";
			}
		}

		// do a case insensitive search for lower case punctuated words.
		// Otherwise both original punctuated and all lower case will show up.
		if (choice == ContentType.LowercasePunctuated)
		{
			search = "(?i)" + search;
		}

		Pattern searchPat = Pattern.compile(search);
		WordList words = cc.getWordList();

		// fill in lengths
		String ranges = lenField.getText()
								.trim();
		BitSet lens = new BitSet();

		// An empty length field selects every length from 1 up to the word list's maximum.
		if (ranges.length() == 0)
		{
			lens.set(1, words.getMaxLength() + 1);
		}
		else
		{
			// Splits on a comma followed by any spaces. Range ends are clamped to the maximum
			// length, and a reversed range such as "9-8" selects nothing. Single numbers are not
			// clamped, but lengths above the maximum are never visited by the loop below. Example:
			// "8-9, 15" with maximum 12 sets 8, 9 and 15, and 15 is ignored. Digit strings too
			// large for an int throw NumberFormatException, which reports a bad length.
			String[] rl = ranges.split(", *+");

			for (String r : rl)
			{
				int dash = r.indexOf('-');

				if (dash == -1)
				{
					lens.set(Integer.parseInt(r));
				}
				else
				{
					int first = Integer.parseInt(r.substring(0, dash));
					int last =
						Math.min(words.getMaxLength(),
								 Integer.parseInt(r.substring(dash + 1)));

					if (last >= first)
					{
						lens.set(first, last + 1);
					}
				}
			}
		}

		ArrayList<String> matches = new ArrayList<String>();

		// search
		for (int l = 1, lmax = words.getMaxLength() + 1; l < lmax; ++l)
		{
			if (lens.get(l))
			{
				StringBuilder pat = new StringBuilder();
				for (int i = 0; i < l; ++i)
				{
					pat.append('_');
				}

				WordList.MatchInfo mi = words.search(pat.toString());

				for (int m = 0; m < mi.getMatchCount(); ++m)
				{
					String word = mi.getMatch(m);
					String stringToCheck;
					// The content choice picks which form the expression is tested against, while
					// the table always receives the stored word from getMatch.
					switch (choice)
					{
						case Letters:
							//Actual point of using lowercase
							stringToCheck =
								words.getTrueLetters(mi.getOrig(m));
							break;
						case Punctuated:// intentional fall through
						case LowercasePunctuated:
							stringToCheck = mi.getOrig(m);
							break;
						default:
							throw new IllegalStateException();
					}

					float wordScore = mi.getScore(m);
					// The negated test keeps scores equal to the minimum. The score is checked
					// before the costlier regex match.
					if (!(wordScore < minScoreFloat))
					{
						// find() matches anywhere in the word, so only the anchors added above tie
						// the pattern to its ends.
						if (searchPat.matcher(stringToCheck)
									 .find())
						{
							matches.add(word);
						}
					}
				}
			}
		}

		String[] res = matches.toArray(new String[matches.size()]);
		// Selecting the first view row fires the selection listener, which shows that word's
		// clues.
		model.setData(res);

		if (res.length > 0)
		{
			table.changeSelection(0, 0, false, false);
		}
	}
	catch (PatternSyntaxException ex)
	{
		JOptionPane.showMessageDialog(this,
									  "Bad search string.\n  " + "Searches" + " should be "
									  + "PERL style regular expressions.");
	}
	catch (NumberFormatException ex)
	{
		JOptionPane.showMessageDialog(this, "Bad length.\n  Length numbers are too large.");
	}
}

/**
 * Clicks outside any row do nothing; otherwise the stored word of the model row is passed to the
 * shared word popup.
 */
protected void doPopupMenu(MouseEvent e)
{
	Point p = e.getPoint();
	int row = table.rowAtPoint(p);

	if (row < 0)
	{
		return;
	}

	int mrow = table.convertRowIndexToModel(row);
	String orig = model.getRowObject(mrow);
	JPopupMenu popup = cc.createWordPopup(this, orig);
	popup.show(e.getComponent(), e.getX(), e.getY());
}

private void updateClueVisibility()
{
	// Called on each selection change and each time the tab is shown, so loading or dropping clue
	// data takes effect without a rebuild.
	ClueData clueData = cc.getClueData();
	cluePanel.setVisible(clueData != null);
	split.setDividerSize(clueData != null ? DIVIDER_SIZE : 0);
}

/**
 * A valid input string is a comma separated list of integers and integer
 * ranges.
 */
public static class RangeVerifier extends InputVerifier
{
	/**
	 * Accepts numbers or low-high ranges separated by commas with optional spaces after each
	 * comma; for example "8-9, 15" passes, while "8-" and "8 - 9" fail. Empty text passes and
	 * means every length. Components that are not text components always fail.
	 */
	boolean dingOnError;
	Pattern pattern;

	public RangeVerifier(boolean dingOnError)
	{
		this.dingOnError = dingOnError;
		this.pattern =
			Pattern.compile("[0-9]++(-[0-9]++)?" + "(, *+[0-9]++(-[0-9]++)?)*+");
	}

	@Override
	public boolean verify(JComponent arg0)
	{
		if (!(arg0 instanceof JTextComponent))
		{
			return false;
		}

		String text = ((JTextComponent)arg0).getText();
		if (text.length() == 0)
		{
			return true;
		}

		return pattern.matcher(text)
					  .matches();
	}

	/* (non-Javadoc)
	 * @see javax.swing.InputVerifier#shouldYieldFocus(javax.swing.JComponent)
	 */
	@Override
	public boolean shouldYieldFocus(JComponent input)
	{
		// Beeps on invalid input when asked to; the result also decides whether focus may leave
		// the field.
		boolean valid = verify(input);

		if (dingOnError && !valid)
		{
			Toolkit.getDefaultToolkit().beep();
		}

		return valid;
	}
}

/**
 * Holds the stored form of each match. Column 0 shows the original word and column 1 the score,
 * both looked up from the word list on each call, and column 2 the stored word's length.
 */
private final class MyModel extends AbstractTableModel
{
	private String[] data;


	/**
	 * Creates a new MyModel object.
	 */
	protected MyModel(String[] search)
	{
		super();
		data = search;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount()
	{
		return 3;
	}

	/**
	 * Gets the columnName attribute of the MyModel object
	 */
	@Override public String getColumnName(int column)
	{
		return columns[column];
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount()
	{
		return data.length;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		switch (columnIndex)
		{
		case 0:
			return cc.getWordList()
					 .getOrigWord(data[rowIndex]);

		case 1:
			return cc.getWordList()
					 .getWordScore(data[rowIndex]);

		case 2:
			return data[rowIndex].length();

		default:
			throw new IllegalStateException();
		}
	}

	public void setData(String[] data)
	{
		this.data = data;
		fireTableDataChanged();
	}

	/**
	 * Returns the unmodified contents of a row.
	 */
	public String getRowObject(int row)
	{
		return data[row];
	}

	@Override public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnClass(int)
	 */
	@Override public Class<?> getColumnClass(int column)
	{
		switch (column)
		{
		case 0:
			return String.class;

		case 1:
			return Float.class;

		case 2:
			return Integer.class;

		default:
			throw new IllegalStateException();
		}
	}

	public void remove(int i)
	{
		// Copies the parts on either side of index i. Example: removing index 2 from five entries
		// copies entries 0 and 1, then entries 3 and 4 into slots 2 and 3.
		String[] newData = new String[data.length - 1];
		System.arraycopy(data, 0, newData, 0, i);
		System.arraycopy(data, i + 1, newData, i, newData.length - i);
		data = newData;
		fireTableRowsDeleted(i, i);
	}
}

/**
 * Choices for content search.
 */
public enum ContentType
{
	/**
	 * The toString labels are the text shown in the content combo box, and doSearch switches on
	 * the constants themselves.
	 */
	Letters
	{
		@Override
		public String toString() { return "Lower case letters"; }
	},
	LowercasePunctuated
	{
		@Override
		public String toString() { return "Lower case word(s) with punctuation"; }
	},
	Punctuated
	{
		@Override
		public String toString() { return "Original word(s) with punctuation"; }
	};
}

/**
 * Tells doSearch whether to prefix "^", suffix "$", do both or do neither.
 */
public enum Attachment
{
	None,
	Start,
	End,
	Both;
}
}
