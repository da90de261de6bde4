/*
 * Checks the Clues tab on a 3x3 grid whose top row spells "cat". Before all tests, a one-entry
 * binary clue file and a two-word dictionary are set up through preferences and CCConfig. Each
 * test opens the panel through openCluesTab, which waits until the tab has built its four clue
 * areas. It then drives the areas, menus, labels and grid popup on the event thread and reads the
 * results back from the display's current GridState.
 */
package com.seltezo.xwd;

import static com.seltezo.xwd.MainWindowSupport.choose;
import static com.seltezo.xwd.MainWindowSupport.item;
import static com.seltezo.xwd.MainWindowSupport.menuItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Clues tab, Select clue for word, and the clues of a clue file. */
class MainWindowCluesTest extends MainWindowSupport {

	@BeforeAll
	static void wordsAndClues() throws Exception {
		// a clue file in the binary format: words, clue texts, then 16-byte entries
		byte[] word = "cat".getBytes(StandardCharsets.UTF_8);
		byte[] clue = "Feline pet".getBytes(StandardCharsets.UTF_8);
		// 64 bytes is more than enough here: the word section takes 4+1+3 bytes, the clue section
		// 4+1+10+4 and the one entry 4+2+2+2+1+1+4, which makes 43 bytes. Little-endian order
		// applies to every int and short written.
		ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		// Each section starts with an int count, here 1, and each string is written as a one-byte
		// length followed by its UTF-8 bytes.
		b.putInt(1).put((byte) word.length).put(word);
		b.putInt(1).put((byte) clue.length).put(clue).putInt(0);
		b.putInt(0).putShort((short) 2).putShort((short) 6).putShort((short) 2005).put((byte) 0)
				.put((byte) 6).putInt(0);
		File clues = new File(GuiTestSupport.WORK, "test.clues").getAbsoluteFile();
		GuiTestSupport.WORK.mkdirs();
		// Only the written prefix of the buffer is saved: position is 43 here, so the 21 unused
		// zero bytes at the end of the 64-byte array are left out of the file.
		Files.write(clues.toPath(), Arrays.copyOf(b.array(), b.position()));
		Preferences.userRoot().node(CrosswordCreator.PREFS_NODE).put("clue file", clues.getPath());
		// The dictionary holds "cat" and "cot", and useDictionary makes it the only primary list
		// and marks the program as configured.
		GuiTestSupport.useDictionary(GuiTestSupport.writeWords("clues.dict", "cat;50", "cot;40"));
	}

	private CrosswordCreator openCluesTab() throws Exception {
		// In this grid, squares 0 to 2 hold c, a, t and square 4 is a block, so rows 0 and 2 and
		// columns 0 and 2 each form a three-letter word. Squares 1, 3, 5 and 7 alone make no
		// longer word, which gives the four clue areas waited for below.
		CrosswordCreator cc = GuiTestSupport.start(GuiTestSupport.grid("CAT", "_#_", "___"));
		show(cc);
		// Selects square 0 across, so "cat" is the selected word when the Clues tab opens.
		GuiTestSupport.onEdt(() -> cc.getDisplay().setSelection(0, false));
		JTabbedPane tabs = GuiTestSupport.find(cc.getPanel(), JTabbedPane.class, t -> true);
		GuiTestSupport.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Clues")));
		// Waits, for up to 30 seconds, until all four areas exist, because the tests read them by
		// index right after this returns.
		GuiTestSupport.await(() -> clueAreas(cc).size() == 4);
		return cc;
	}

	/** The clue areas of the Clues tab: the across words first, then the down words. */
	private static List<JTextArea> clueAreas(CrosswordCreator cc) {
		// find returns the first component whose predicate is true; this predicate adds each
		// MyTextArea and then returns the negated result of add, which is always false for an
		// ArrayList. The search therefore never stops early and collects every area in component
		// order.
		List<JTextArea> areas = new ArrayList<>();
		GuiTestSupport.find(cc.getPanel(), JTextArea.class, a -> a instanceof CCCluePanel.MyTextArea
				&& !areas.add(a));
		// The list is empty if the tab has not built its areas yet, which is what the await in
		// openCluesTab polls against.
		return areas;
	}

	private static void typeClue(JTextArea area, String text) {
		GuiTestSupport.onEdt(() -> {
			// The KEY_RELEASED event after setText lets the area's key handling see the new text
			// as a typed key would; the assertions then read the clue from the grid state, not
			// from the area.
			area.setText(text);
			area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
		});
	}

	private static int word(CrosswordCreator cc, int square, int direction) {
		// Direction 0 is across and 1 is down as the tests pass it: in the test grid, word(cc, 0,
		// 0) is the row-0 word and word(cc, 0, 1) the column-0 word.
		return cc.getDisplay().getState().getGrid().getWordAt(square, direction, true).getWordIndex();
	}

	@Test
	void typedCluesAreKeptAndUndonePerLineAndSelectClueGoesToThem() throws Exception {
		CrosswordCreator cc = openCluesTab();
		List<JTextArea> areas = clueAreas(cc);

		// Area 0 is the row-0 across word and area 2 the first down word (column 0), since the two
		// across areas come first.
		typeClue(areas.get(0), "Feline");
		typeClue(areas.get(2), "C");
		typeClue(areas.get(2), "C..."); // the same line again: one undo step
		assertEquals("Feline", cc.getDisplay().getState().getClue(word(cc, 0, 0)));
		assertEquals("C...", cc.getDisplay().getState().getClue(word(cc, 0, 1)));
		// One Undo removes both edits of area 2, leaving that clue and its area empty while the
		// across clue "Feline" stays.
		choose(menuItem(cc, "Edit", "Undo"));
		assertEquals("Feline", cc.getDisplay().getState().getClue(word(cc, 0, 0)));
		assertEquals("", cc.getDisplay().getState().getClue(word(cc, 0, 1)));
		assertEquals("", areas.get(2).getText());

		JTabbedPane tabs = GuiTestSupport.find(cc.getPanel(), JTabbedPane.class, t -> true);
		GuiTestSupport.onEdt(() -> {
			// Goes back to the first tab and selects square 2 down, the column-2 word, so that
			// Select clue for word has to switch to the Clues tab by itself.
			tabs.setSelectedIndex(0);
			cc.getDisplay().setSelection(2, true);
		});
		choose(menuItem(cc, "Grid", "Select clue for word"));
		assertEquals("Clues", tabs.getTitleAt(tabs.getSelectedIndex()));
		// The state's string for the word is mapped back through getOrigWord to the form in which
		// the word list shows the word, which is the text of that word's clue label.
		String down = cc.getWordList().getOrigWord(cc.getDisplay().getState().getDebugString(word(cc, 2, 1)));
		// The label carrying that text and the 0xddeeff background is the one for the selected
		// word; polling until it appears shows the menu item went to that word's clue.
		GuiTestSupport.await(() -> GuiTestSupport.find(cc.getPanel(), JLabel.class,
				l -> l.getText().equals(down) && l.getBackground().equals(new Color(0xddeeff))) != null);
	}

	@Test
	void clueFileCluesAreListedCopiedAndShownFromGridPopup() throws Exception {
		CrosswordCreator cc = openCluesTab();
		// A one-element array lets the lambda passed to await hand the found label back out.
		JLabel[] stored = new JLabel[1];
		GuiTestSupport.await(() -> (stored[0] = GuiTestSupport.find(cc.getPanel(), JLabel.class,
				l -> l.getText().contains("Feline pet"))) != null);

		// A single left click, click count 1, on the clue file's label copies its text into the
		// selected word's clue, both in the state and in clue area 0.
		GuiTestSupport.onEdt(() -> stored[0].dispatchEvent(new MouseEvent(stored[0],
				MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false, MouseEvent.BUTTON1)));
		assertEquals("Feline pet", cc.getDisplay().getState().getClue(word(cc, 0, 0)));
		assertEquals("Feline pet", clueAreas(cc).get(0).getText());

		// Opens the display's popup at square 0 and takes its "Clues for word" submenu.
		JPopupMenu popup = MainWindowSupport.popup(cc.getDisplay(), MainWindowSupport.at(cc.getDisplay(), 0));
		JMenu clues = (JMenu) item(popup, "Clues for word");
		GuiTestSupport.onEdt(() -> popup.setVisible(false));
		String[] shown = new String[1];
		// The answering thread is started before the item is chosen, so it is already polling when
		// the dialog titled for the word "cat" shows.
		Thread answer = GuiTestSupport.answer("Clues for cat", dialog -> {
			shown[0] = GuiTestSupport.find(dialog, JLabel.class, l -> true).getText();
			GuiTestSupport.click(dialog, AbstractButton.class, "OK");
		});
		choose(item(clues.getPopupMenu(), "cat"));
		// Joining waits until the dialog was answered, so shown[0] is set before the assertion
		// reads it.
		answer.join();
		assertTrue(shown[0].contains("Feline pet"));
	}
}
