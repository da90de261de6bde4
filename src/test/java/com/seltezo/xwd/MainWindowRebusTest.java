/*
 * Checks the Rebus tab on a 3x3 grid starting "BA_" over a dictionary of "bathe" and "cat". The
 * panel is shown with the Rebus tab selected and square 2 across selected. A rebus for "the" is
 * added through the New rebus dialog, put in through its Insert button and by typing its input
 * character, then removed with its Destroy button. The word list and the grid characters are
 * checked after each step.
 */
package com.seltezo.xwd;

import static com.seltezo.xwd.MainWindowSupport.choose;
import static com.seltezo.xwd.MainWindowSupport.menuItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The Rebus tab adds, inserts and deletes a rebus, and the word list follows. */
class MainWindowRebusTest extends MainWindowSupport {

	@Test
	void addInsertTypeAndDeleteRebus() throws Exception {
		GuiTestSupport.useDictionary(GuiTestSupport.writeWords("rebus.dict", "bathe;50", "cat;40"));
		CrosswordCreator cc = GuiTestSupport.start(GuiTestSupport.grid("BA_", "___", "___"));
		show(cc);
		// The tab is turned on only if its menu item is unchecked, so the test does not depend on
		// the stored tab settings.
		JMenuItem rebusTab = menuItem(cc, "Tabs", "Rebus");
		if (!rebusTab.isSelected())
			choose(rebusTab);
		JTabbedPane tabs = GuiTestSupport.find(cc.getPanel(), JTabbedPane.class, t -> true);
		GuiTestSupport.onEdt(() -> {
			tabs.setSelectedIndex(tabs.indexOfTab("Rebus"));
			// Square 2 is the empty square after "BA", where the rebus will be inserted.
			cc.getDisplay().setSelection(2, false);
		});

		Thread answer = GuiTestSupport.answer("New rebus", dialog -> {
			// Both fields are empty at first; after the first is set to "the", the same predicate
			// finds the second field, which gets "T".
			GuiTestSupport.find(dialog, JTextField.class, f -> f.getText().isEmpty()).setText("the");
			GuiTestSupport.find(dialog, JTextField.class, f -> f.getText().isEmpty()).setText("T");
			GuiTestSupport.click(dialog, AbstractButton.class, "OK");
		});
		GuiTestSupport.onEdt(() -> GuiTestSupport.click(cc.getRebusPanel(), JButton.class, "Add"));
		answer.join();
		assertEquals(1, cc.getRebusPanel().getRebuses().getRebusCount());
		// inputChar is the single character that stands for the rebus in the grid and in rebus
		// forms of words.
		char key = cc.getRebusPanel().getRebuses().getRebus(0).inputChar;
		assertTrue(cc.getWordList().hasWord("ba" + key)); // "bathe" with the rebus for "the"

		// The rebus's buttons are found by tooltip text that names the rebus.
		GuiTestSupport.onEdt(() -> button(cc, "Insert rebus \"the\"").doClick());
		assertEquals(key, cc.getDisplay().getState().getChars()[2]);
		GuiTestSupport.onEdt(() -> cc.getDisplay().setSelection(5));
		// Typing the input character at square 5 also puts the rebus there.
		MainWindowSupport.type(cc.getDisplay(), String.valueOf(key));
		assertEquals(key, cc.getDisplay().getState().getChars()[5]);

		// Destroying the rebus empties every square that held it, squares 2 and 5, and drops the
		// rebus form of "bathe" from the word list.
		GuiTestSupport.onEdt(() -> button(cc, "Destroy rebus \"the\"").doClick());
		assertEquals(0, cc.getRebusPanel().getRebuses().getRebusCount());
		assertEquals('\0', cc.getDisplay().getState().getChars()[2]);
		assertEquals('\0', cc.getDisplay().getState().getChars()[5]);
		assertFalse(cc.getWordList().hasWord("ba" + key));
	}

	private static JButton button(CrosswordCreator cc, String tip) {
		return GuiTestSupport.find(cc.getRebusPanel(), JButton.class, b -> tip.equals(b.getToolTipText()));
	}
}
