/*
 * Checks Edit → Config and the Tabs menu on a freshly started panel. The first test starts with
 * one primary and one "-"-marked list, then opens Config three times. After OK the panel and the
 * preferences show the new score, lookup URL, word numbers and dictionaries. Cancel and the
 * window's close button each leave the stored score at 7. The second test chooses each of two Tabs
 * items twice, checking each time that the tab's presence matches the item's check state.
 */
package com.seltezo.xwd;

import static com.seltezo.xwd.MainWindowSupport.choose;
import static com.seltezo.xwd.MainWindowSupport.menuItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Edit → Config's tabs, OK and Cancel; Tabs → Lookup and Rebus. */
class MainWindowConfigTest extends MainWindowSupport {

	@Test
	void configOkAppliesAndStoresCancelChangesNothing() throws Exception {
		File cats = GuiTestSupport.writeWords("config-a.dict", "cat;50");
		File dogs = GuiTestSupport.writeWords("config-b.dict", "dog;40");
		// "*" marks config-a as the primary list, as useDictionary does; config-b carries "-", and
		// after OK both "cat" and "dog" must be loaded.
		CCConfig.setRawDictionaries("*" + cats + File.pathSeparator + "-" + dogs);
		CCConfig.setConfiguredOnce(true);
		CrosswordCreator cc = GuiTestSupport.start(GuiTestSupport.grid("CAT", "___", "___"));
		show(cc);
		// The starting value is kept because clicking the checkbox flips the setting rather than
		// setting it to a fixed value.
		boolean numbers = cc.getDisplay().getShowWordNumbers();

		Thread answer = GuiTestSupport.answer("Configuration options", dialog -> {
			// The first text field found in the dialog is taken to be the score field.
			GuiTestSupport.find(dialog, JTextField.class, f -> true).setText("7"); // Fill: min score
			JTable dicts = GuiTestSupport.find(dialog, JTable.class, t -> true);
			// Row 1 of the dictionary table is the second list, config-b, which Make primary then
			// promotes.
			dicts.setRowSelectionInterval(1, 1);
			GuiTestSupport.click(dialog, AbstractButton.class, "Make primary");
			// The lookup field is told apart by the "%s" placeholder in its current text.
			GuiTestSupport.find(dialog, JTextField.class, f -> f.getText().contains("%s"))
					.setText("http://lookup.invalid/?%s");
			GuiTestSupport.click(dialog, JCheckBox.class, "Show word numbers in grid.");
			GuiTestSupport.click(dialog, AbstractButton.class, "OK");
		});
		choose(menuItem(cc, "Edit", "Config"));
		// Joining makes sure the dialog has been closed before the results are checked.
		answer.join();

		assertEquals(7, cc.getMinAutofillScore());
		assertEquals(7, Preferences.userRoot().node(CrosswordCreator.PREFS_NODE).getInt("min autofill score", 0));
		assertTrue(cc.getWordList().hasWord("dog") && cc.getWordList().hasWord("cat"));
		assertEquals("http://lookup.invalid/?%s", CCConfig.getWebLookupURL());
		assertEquals(!numbers, cc.getDisplay().getShowWordNumbers());

		// The same field is set to 9 but the dialog is left by Cancel, so both the panel and the
		// stored score must still read 7.
		answer = GuiTestSupport.answer("Configuration options", dialog -> {
			GuiTestSupport.find(dialog, JTextField.class, f -> true).setText("9");
			GuiTestSupport.click(dialog, AbstractButton.class, "Cancel");
		});
		choose(menuItem(cc, "Edit", "Config"));
		answer.join();
		assertEquals(7, cc.getMinAutofillScore());
		assertEquals(7, Preferences.userRoot().node(CrosswordCreator.PREFS_NODE).getInt("min autofill score", 0));

		// The window's close button undoes the edits as Cancel does.
		answer = GuiTestSupport.answer("Configuration options", dialog -> {
			GuiTestSupport.find(dialog, JTextField.class, f -> true).setText("9");
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
		});
		choose(menuItem(cc, "Edit", "Config"));
		answer.join();
		assertEquals(7, Preferences.userRoot().node(CrosswordCreator.PREFS_NODE).getInt("min autofill score", 0));
	}

	@Test
	void tabsMenuShowsAndHidesLookupAndRebus() throws Exception {
		GuiTestSupport.useDictionary(GuiTestSupport.writeWords("config.dict", "cat;50"));
		CrosswordCreator cc = GuiTestSupport.start(GuiTestSupport.grid("CAT", "___", "___"));
		JTabbedPane tabs = GuiTestSupport.find(cc.getPanel(), JTabbedPane.class, t -> true);
		// Each item is chosen twice so that its tab is both added and removed, whatever state the
		// item starts in.
		for (String tab : new String[] {"Lookup", "Rebus"}) {
			JMenuItem item = menuItem(cc, "Tabs", tab);
			for (int i = 0; i < 2; i++) {
				choose(item);
				assertEquals(item.isSelected(), tabs.indexOfTab(tab) != -1);
			}
		}
	}
}
