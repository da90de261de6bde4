/*
 * Starts the program on a small grid with a four-word dictionary and checks, on the event thread,
 * the grid, the word list and a disabled Quick save, then that no registration code was stored.
 */
package com.seltezo.xwd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class CrosswordCreatorStartTest {

	@Test
	void startsInTrialWithGridAndWordList() throws Exception {
		GuiTestSupport.useDictionary(GuiTestSupport.writeWords("start.dict",
				"cat;50", "act;40", "tea", "ate;30"));
		GridState grid = GuiTestSupport.grid("CAT", "_#_", "___");

		CrosswordCreator cc = GuiTestSupport.start(grid);

		GuiTestSupport.onEdt(() -> {
			assertEquals(3, cc.getDisplay().getState().getGrid().getWidth());
			assertEquals('c', cc.getDisplay().getState().getChars()[0]);
			assertEquals('\u007f', cc.getDisplay().getState().getChars()[4]);
			assertTrue(cc.getWordList().hasWord("tea"));
			// All four words have three letters, so the blank pattern matches each, "tea" included
			// though it has no score.
			assertEquals(4, cc.getWordList().search("___").getMatchCount());
			// the trial leaves saving off
			javax.swing.JMenu file = cc.getMenubar().getMenu(0);
			for (int i = 0; i < file.getItemCount(); i++)
				if (file.getItem(i) != null && "Quick save".equals(file.getItem(i).getText()))
					assertFalse(file.getItem(i).isEnabled());
		});
		// no key is stored
		assertEquals("", Preferences.userRoot().node(CrosswordCreator.PREFS_NODE)
				.get("registration code", ""));
	}
}
