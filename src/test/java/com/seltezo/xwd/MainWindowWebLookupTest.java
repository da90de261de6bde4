/*
 * Checks that a web lookup and the documentation both reach the browser, and which entries the
 * word popup on the Clues tab offers when no clue file is set. The settings are written once
 * before the tests, so both tests share the lookup URL pattern, the empty clue file and the
 * two-word dictionary. Each test builds its own window from the same three-by-three grid and shows
 * it through MainWindowSupport, which closes the frame after each test and puts the settings back
 * after the class.
 */
package com.seltezo.xwd;

import static com.seltezo.xwd.MainWindowSupport.choose;
import static com.seltezo.xwd.MainWindowSupport.item;
import static com.seltezo.xwd.MainWindowSupport.menuItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web lookup and the documentation open in the browser (stubs/firefox, which
 * writes each URL to BROWSER_STUB_LOG); and the word popup of the tabs without a clue file.
 */
class MainWindowWebLookupTest extends MainWindowSupport {

	/**
	 * The path comes from the environment, so loading the class fails with a null path if
	 * BROWSER_STUB_LOG is not set.
	 */
	private static final File LOG = new File(System.getenv("BROWSER_STUB_LOG"));
	@BeforeAll
	static void words() throws Exception {
		Preferences node = Preferences.userRoot().node(CrosswordCreator.PREFS_NODE);
		node.put("web lookup url", "http://lookup.invalid/find?w=%s");
		// An empty clue file name is what leaves the word popup without its clue submenu in the
		// second test.
		node.put("clue file", "");
		GuiTestSupport.useDictionary(GuiTestSupport.writeWords("lookup.dict", "cat;50", "cot;40"));
	}

	@Test
	void lookupAndDocumentationOpenInBrowser() throws Exception {
		// Deleting the log first means the waits below can only be satisfied by URLs written
		// during this test.
		LOG.delete();
		CrosswordCreator cc = GuiTestSupport.start(GuiTestSupport.grid("CAT", "_#_", "___"));
		show(cc);

		JPopupMenu popup = MainWindowSupport.popup(cc.getDisplay(),
				MainWindowSupport.at(cc.getDisplay(), 0));
		// Square 0 starts the across word CAT; the lookup entry is a submenu whose items are the
		// words through that square.
		JMenu lookup = (JMenu) item(popup, "Lookup word on web");
		GuiTestSupport.onEdt(() -> popup.setVisible(false));
		choose(item(lookup.getPopupMenu(), "cat"));
		// Waiting for the first URL before choosing the documentation keeps the log's lines in the
		// order the assertions read them.
		GuiTestSupport.await(() -> LOG.exists() && LOG.length() > 0);
		choose(menuItem(cc, "Help", "View Documentation"));
		// Two lines means both the lookup and the documentation have been written.
		GuiTestSupport.await(() -> lines().size() == 2);

		assertEquals("http://lookup.invalid/find?w=cat", lines().get(0));
		assertTrue(lines().get(1).startsWith("http://software.example/"));
	}

	@Test
	void wordPopupWithoutClueFileOffersNoClues() throws Exception {
		CrosswordCreator cc = GuiTestSupport.start(GuiTestSupport.grid("CAT", "_#_", "___"));
		show(cc);
		JTabbedPane tabs = GuiTestSupport.find(cc.getPanel(), JTabbedPane.class, t -> true);
		GuiTestSupport.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Clues")));
		JLabel[] word = new JLabel[1];
		// Polls until a label reading "cat" is found, since the Clues tab's word labels need not
		// exist at the moment the tab is selected.
		GuiTestSupport.await(() -> (word[0] = GuiTestSupport.find(cc.getPanel(), JLabel.class,
				l -> "cat".equals(l.getText()))) != null);

		// The point (1, 1) lies inside the label, so the right-click reaches the label itself.
		JPopupMenu popup = MainWindowSupport.popup(word[0], new Point(1, 1));

		assertNotNull(item(popup, "Edit word"));
		assertNotNull(item(popup, "Lookup word on web"));
		// The popup is looked up by text prefix, so a null here means no entry of any kind begins
		// with "Clues for word".
		assertNull(item(popup, "Clues for word"));
		GuiTestSupport.onEdt(() -> popup.setVisible(false));
	}

	private static List<String> lines() {
		try {
			return Files.readAllLines(LOG.toPath());
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}
}
