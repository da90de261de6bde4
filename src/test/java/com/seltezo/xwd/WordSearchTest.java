/*
 * Drives the word tools of the main window against small dictionaries written for each test:
 * searches on the Lookup tab, word insertion from the grid's right-click menu, the figures on the
 * Summary and Words tabs, and the Memory status message. Each test starts its own window through
 * DictionaryGui and works its widgets on the event thread. Where a step opens a modal dialog, the
 * answer to that dialog is arranged before the step that opens it, so the step can run to its end.
 */
package com.seltezo.xwd;

import static com.seltezo.xwd.DictionaryGui.after;
import static com.seltezo.xwd.DictionaryGui.all;
import static com.seltezo.xwd.DictionaryGui.tab;
import static com.seltezo.xwd.GuiTestSupport.click;
import static com.seltezo.xwd.GuiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.Test;

/** Lookup tab, the grid popup's word menus, Summary and Words tabs, and Memory status. */
class WordSearchTest {

	/** Searches on the Lookup tab and returns the words shown. */
	private static Set<String> lookup(JComponent panel, String pattern, String lengths,
			CCLookupPanel.Attachment ends, CCLookupPanel.ContentType content, String minScore) {
		// The set is filled on the event thread and read after onEdt returns.
		Set<String> words = new HashSet<>();
		onEdt(() -> {
			// The text fields are taken in order: pattern, lengths, then minimum score; the two
			// combo boxes set how the pattern attaches and what it is matched against.
			List<JTextField> fields = all(panel, JTextField.class);
			fields.get(0).setText(pattern);
			fields.get(1).setText(lengths);
			fields.get(2).setText(minScore);
			all(panel, JComboBox.class).get(0).setSelectedItem(ends);
			all(panel, JComboBox.class).get(1).setSelectedItem(content);
			// The search is run and its table read within the same event-thread task, so the rows
			// read are the results of this search.
			click(panel, JButton.class, "Search");
			JTable table = all(panel, JTable.class).get(0);
			for (int row = 0; row < table.getRowCount(); row++)
				words.add((String) table.getValueAt(row, 0));
		});
		return words;
	}

	@Test
	void lookupByPatternLengthEndsContentAndScore() throws Exception {
		CrosswordCreator cc = DictionaryGui.start(GuiTestSupport.writeWords("lookup.dict",
				"cat;50", "scat;30", "catalog;40", "tomcat;20", "Cat's eye;45", "dog;10"),
				GuiTestSupport.grid("CAT", "_#_", "___"));
		onEdt(() -> DictionaryGui.selectTab(cc.getPanel(), "Lookup"));
		JComponent panel = tab(cc, "Lookup");
		CCLookupPanel.Attachment none = CCLookupPanel.Attachment.None;
		CCLookupPanel.ContentType letters = CCLookupPanel.ContentType.Letters;

		// With no attachment, any word containing the letters cat matches, including Cat's eye;
		// only dog fails.
		assertEquals(Set.of("cat", "scat", "catalog", "tomcat", "Cat's eye"),
				lookup(panel, "cat", "", none, letters, "0"));
		// Lengths 3 to 4 keep cat (3) and scat (4) and drop catalog (7), tomcat (6) and Cat's eye.
		assertEquals(Set.of("cat", "scat"), lookup(panel, "cat", "3-4", none, letters, "0"));
		// A list of lengths with ranges: 3 keeps cat, and 7-20 keeps catalog and Cat's eye, while
		// scat (4) and tomcat (6) fall between.
		assertEquals(Set.of("cat", "catalog", "Cat's eye"),
				lookup(panel, "cat", "3, 7-20", none, letters, "0"));
		assertEquals(Set.of("cat", "catalog", "Cat's eye"),
				lookup(panel, "cat", "", CCLookupPanel.Attachment.Start, letters, "0"));
		assertEquals(Set.of("cat", "scat", "tomcat"),
				lookup(panel, "cat", "", CCLookupPanel.Attachment.End, letters, "0"));
		assertEquals(Set.of("cat"), lookup(panel, "cat", "", CCLookupPanel.Attachment.Both,
				letters, "0"));
		// The minimum score counts as reached when equal: Cat's eye at 45 stays, while catalog at
		// 40 is dropped.
		assertEquals(Set.of("cat", "Cat's eye"), lookup(panel, "cat", "", none, letters, "45"));
		// Matched against letters only, a pattern with an apostrophe and a space finds nothing.
		assertEquals(Set.of(), lookup(panel, "'s e", "", none, letters, "0"));
		// With Punctuated the capital C of Cat's eye does not match the lowercase pattern, while
		// LowercasePunctuated below does.
		assertEquals(Set.of(), lookup(panel, "cat's", "", none,
				CCLookupPanel.ContentType.Punctuated, "0"));
		assertEquals(Set.of("Cat's eye"), lookup(panel, "cat's", "", none,
				CCLookupPanel.ContentType.LowercasePunctuated, "0"));
	}

	/** Right-clicks the grid square and returns the popup's submenu with the given label. */
	private static JMenu popup(CrosswordCreator cc, int square, String label) {
		AtomicReference<JMenu> menu = new AtomicReference<>();
		onEdt(() -> {
			ConstructorGridDisplay grid = cc.getDisplay();
			Point p = null;
			// The display is scanned every 4 pixels for a point inside the square, and the point 4
			// pixels further right and down is used.
			for (int y = 0; p == null && y < grid.getHeight(); y += 4)
				for (int x = 0; p == null && x < grid.getWidth(); x += 4)
					if (grid.getSquareIndex(new Point(x, y)) == square)
						p = new Point(x + 4, y + 4);
			grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_PRESSED,
					System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, p.x, p.y, 1, true,
					MouseEvent.BUTTON3));
			// The popup shown by the right-click is the first element of the menu selection path.
			JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager()
					.getSelectedPath()[0];
			menu.set(GuiTestSupport.find(popup, JMenu.class, m -> label.equals(m.getText())));
			// Clearing the selection path closes the popup once its submenu has been found, so the
			// next right-click starts clean.
			MenuSelectionManager.defaultManager().clearSelectedPath();
		});
		return menu.get();
	}

	@Test
	void gridPopupInsertsAWordAndAMatchingWord() throws Exception {
		CrosswordCreator cc = DictionaryGui.start(GuiTestSupport.writeWords("popup.dict",
				"cat;50", "cot;40", "tea;30", "toe;20", "ate;10"),
				GuiTestSupport.grid("CAT", "_#_", "___"));

		// 1 Down, c__: Insert word ▸ cot
		onEdt(() -> DictionaryGui.item(popup(cc, 0, "Insert word"), "cot").doClick());
		onEdt(() -> {
			char[] chars = cc.getDisplay().getState().getChars();
			// 1 Down runs through cells 0, 3 and 6 of the 3 by 3 grid, so those three letters
			// spell the inserted word.
			assertEquals("cot", "" + chars[0] + chars[3] + chars[6]);
		});

		// 2 Down, t__: Show matching words ▸ opens the list; a double click on toe puts it in
		GuiTestSupport.answer("Words for 2 DOWN", d -> {
			// The dialog's table of matching words is searched for toe, whose row is then
			// selected.
			JTable table = all(d, JTable.class).get(0);
			for (int row = 0; row < table.getRowCount(); row++)
				if ("toe".equals(table.getValueAt(row, 0)))
					table.setRowSelectionInterval(row, row);
			// A double click on the table with toe selected puts toe into the grid.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED,
					System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1));
			click(d, JButton.class, "OK");
		});
		// 2 Down starts at square 2; the menu item names the word, its pattern t__ and (2).
		onEdt(() -> DictionaryGui.item(popup(cc, 2, "Show matching words"), "2 DOWN: t__ (2)")
				.doClick());
		// 2 Down runs through cells 2, 5 and 8, so e at cell 8 and o at cell 5 spell toe.
		GuiTestSupport.await(() -> cc.getDisplay().getState().getChars()[8] == 'e');
		onEdt(() -> assertEquals('o', cc.getDisplay().getState().getChars()[5]));
	}

	@Test
	void summaryAndWordsTabsShowTheGridStatistics() throws Exception {
		CrosswordCreator cc = DictionaryGui.start(GuiTestSupport.writeWords("stats.dict",
				"cat;50", "cot;20", "tea;30"), GuiTestSupport.grid("CAT", "O#E", "TEA"));

		onEdt(() -> {
			JComponent summary = tab(cc, "Summary");
			// The grid's four words are CAT and TEA across and COT and TEA down.
			assertEquals("4", after(summary, "# Words: "));
			assertEquals("3.00", after(summary, "Avg. Length: "));
			// The average score is (50 + 30 + 20 + 30) / 4 = 32.5, counting tea once for each of
			// its two words.
			assertEquals("32.5", after(summary, "Avg. Score: "));
			// The counts by length: all four words have 3 letters, none has 2.
			assertEquals("4", after(summary, "3: "));
			assertEquals("0", after(summary, "2: "));
		});

		onEdt(() -> DictionaryGui.selectTab(cc.getPanel(), "Words"));
		JComponent words = tab(cc, "Words");
		JTable table = all(words, JTable.class).get(0);
		JComboBox<?> shared = all(words, JComboBox.class).get(0);
		onEdt(() -> {
			assertEquals("32.5", after(words, "Avg. Word Score: "));
			assertEquals(4, table.getRowCount());
			// only the words that share a string of three letters: tea across and tea down
			shared.setSelectedIndex(1);
			assertEquals(2, table.getRowCount());
			// The tags are stripped from the cell values before the two words are joined and
			// compared.
			assertEquals("teatea", (table.getValueAt(0, 0) + "" + table.getValueAt(1, 0))
					.replaceAll("<[^>]*>", ""));
			// The filter is reset to index 0, showing all words again.
			shared.setSelectedIndex(0);
		});
	}

	@Test
	void memoryStatusShowsTheMemory() throws Exception {
		CrosswordCreator cc = DictionaryGui.start(GuiTestSupport.writeWords("memory.dict",
				"cat;50"), GuiTestSupport.grid("CAT", "_#_", "___"));

		// The answer to the message is arranged before the menu choice that shows it, and the
		// message text is kept.
		AtomicReference<String> message = DictionaryGui.answerMessage("Memory status", "OK");
		DictionaryGui.choose(cc, "Help", "Memory status");

		// The message gives the JVM's maximum memory in whole megabytes: bytes divided by 1048576,
		// with the remainder dropped.
		assertTrue(message.get().contains("Available memory: "
				+ Runtime.getRuntime().maxMemory() / 1048576 + " MB"), message.get());
	}
}
