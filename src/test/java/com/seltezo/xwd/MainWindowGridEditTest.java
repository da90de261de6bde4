/*
 * Checks grid editing on 3x3 grids over a five-word dictionary that is set once before all tests.
 * open builds and shows the panel, turns Preserve symmetry on and selects square 0 across. chars
 * renders the current state row by row as nine characters, '_' for empty and '#' for a block. Each
 * test compares that string, or the display's selection, after driving the display through type,
 * press, click, drag and menu choices. Tests call getState() again after each edit rather than
 * keeping the old state.
 */
package com.seltezo.xwd;

import static com.seltezo.xwd.MainWindowSupport.choose;
import static com.seltezo.xwd.MainWindowSupport.click;
import static com.seltezo.xwd.MainWindowSupport.drag;
import static com.seltezo.xwd.MainWindowSupport.menuItem;
import static com.seltezo.xwd.MainWindowSupport.press;
import static com.seltezo.xwd.MainWindowSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.BitSet;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Grid editing by keyboard, mouse and the Grid menu; the Summary tab. */
class MainWindowGridEditTest extends MainWindowSupport {

	@BeforeAll
	static void words() throws Exception {
		GuiTestSupport.useDictionary(GuiTestSupport.writeWords("edit.dict", "cat;50", "act;40",
				"tea;30", "ate;30", "eat;30"));
	}

	private CrosswordCreator open(String... rows) throws Exception {
		CrosswordCreator cc = GuiTestSupport.start(GuiTestSupport.grid(rows));
		show(cc);
		// The item is chosen only when it is unchecked, so every test starts with symmetry on
		// whatever an earlier test left.
		JMenuItem symmetry = menuItem(cc, "Grid", "Preserve symmetry");
		if (!symmetry.isSelected())
			choose(symmetry);
		GuiTestSupport.onEdt(() -> cc.getDisplay().setSelection(0, false));
		return cc;
	}

	private static String chars(CrosswordCreator cc) {
		return new String(cc.getDisplay().getState().getChars()).replace('\0', '_')
				.replace('\u007f', '#');
	}

	@Test
	void keyboardEditsTheGridAndUndoRedo() throws Exception {
		CrosswordCreator cc = open("___", "___", "___");
		ConstructorGridDisplay d = cc.getDisplay();

		type(d, "cat");
		GuiTestSupport.onEdt(() -> d.setSelection(3));
		// At square 3, "." makes a block that symmetry mirrors to square 5 (8 - 3), and the
		// selection moves on to square 4, where "9" is written.
		type(d, ".9");
		assertEquals("cat#9#___", chars(cc)); // the block is mirrored, the digit kept
		GuiTestSupport.onEdt(() -> d.setSelection(4));
		type(d, " ");
		assertEquals("cat#_#___", chars(cc));

		GuiTestSupport.onEdt(() -> d.setSelection(2));
		// Backspace at square 2 clears it and steps back to square 1; Delete then clears square 1
		// in place.
		press(cc, KeyEvent.VK_BACK_SPACE);
		assertEquals("ca_#_#___", chars(cc));
		assertEquals(1, d.getSelection());
		press(cc, KeyEvent.VK_DELETE);
		assertEquals("c__#_#___", chars(cc));

		press(cc, KeyEvent.VK_TAB);
		assertTrue(d.isSelectionVertical());
		// The selection is vertical after Tab, so Down moves it from square 1 to square 4, and
		// Left then only turns it across.
		press(cc, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT);
		assertEquals(4, d.getSelection());
		assertFalse(d.isSelectionVertical()); // the first arrow across turns, the next moves
		press(cc, KeyEvent.VK_RIGHT);
		assertEquals(5, d.getSelection());

		// Undo restores only the letter removed by Delete, the last grid edit, and Redo removes it
		// again.
		choose(menuItem(cc, "Edit", "Undo"));
		assertEquals("ca_#_#___", chars(cc));
		choose(menuItem(cc, "Edit", "Redo"));
		assertEquals("c__#_#___", chars(cc));
	}

	@Test
	void mouseSelectsTurnsAreasAndBlocks() throws Exception {
		CrosswordCreator cc = open("___", "___", "___");
		ConstructorGridDisplay d = cc.getDisplay();

		click(cc, 4);
		assertEquals(4, d.getSelection());
		assertFalse(d.isSelectionVertical());
		// A second click on the square that is already selected turns its direction to down.
		click(cc, 4);
		assertTrue(d.isSelectionVertical());

		// A drag from square 0 to square 4 selects the rectangle of rows 0–1 and columns 0–1,
		// which is squares 0, 1, 3 and 4, or bits 0b11011.
		drag(cc, 0, 4, 0);
		assertEquals(BitSet.valueOf(new long[] {0b11011}), d.getAreaSelection());
		// With Ctrl held, the drag from square 8 to 7 adds squares 7 and 8 to the area, giving
		// bits 0, 1, 3, 4, 7 and 8.
		drag(cc, 8, 7, KeyEvent.CTRL_DOWN_MASK);
		assertEquals(BitSet.valueOf(new long[] {0b110011011}), d.getAreaSelection());

		// A Shift-drag on square 2 alone puts a block there, and symmetry mirrors it to square 6.
		drag(cc, 2, 2, KeyEvent.SHIFT_DOWN_MASK);
		assertEquals("__#___#__", chars(cc));
	}

	@Test
	void gridMenuItems() throws Exception {
		// The X in the bottom-left corner is square 6, which Clear (selected) letters has to
		// remove.
		CrosswordCreator cc = open("CAT", "___", "X__");
		GridState state = cc.getDisplay().getState();

		choose(menuItem(cc, "Grid", "Toggle circle"));
		assertTrue(cc.getDisplay().getState().isCircle(0));
		choose(menuItem(cc, "Grid", "Mark selected word as (not) theme"));
		// The selected word is the row-0 word "cat", which was just marked as theme.
		int cat = cc.getDisplay().getSelectedWord();
		assertTrue(cc.getDisplay().getState().isTheme(cat));
		assertFalse(state.isTheme(cat)); // the old state stays for undo

		choose(menuItem(cc, "Grid", "Clear (selected) letters"));
		assertEquals("cat______", chars(cc)); // theme letters stay
		// Clearing squares, unlike clearing letters, also empties the theme word's letters.
		choose(menuItem(cc, "Grid", "Clear (selected) squares"));
		assertEquals("_________", chars(cc));

		JMenuItem tips = menuItem(cc, "Grid", "Show tool-tips");
		choose(tips);
		assertEquals(tips.isSelected(), cc.getDisplay().showTooltips);

		// Choosing the item again turns symmetry off, so the block typed at square 1 is not
		// mirrored to square 7.
		choose(menuItem(cc, "Grid", "Preserve symmetry"));
		GuiTestSupport.onEdt(() -> cc.getDisplay().setSelection(1));
		type(cc.getDisplay(), ".");
		assertEquals("_#_______", chars(cc));

		JMenuItem unchecked = menuItem(cc, "Grid", "Report unchecked squares");
		// Each pass flips the check state of the item and then looks for a label reading "1: ".
		for (int i = 0; i < 2; i++) {
			choose(unchecked);
			// square 0 has no across word: it counts as a word of length 1 only when reported
			JLabel ones = GuiTestSupport.find(cc.getPanel(), JLabel.class, l -> "1: ".equals(l.getText()));
			if (unchecked.isSelected())
				assertNotNull(ones);
			else
				assertNull(ones);
		}
	}

	@Test
	void summaryFieldsAndLetterCounts() throws Exception {
		CrosswordCreator cc = open("CAT", "___", "___");
		String before = cc.getDisplay().getState().getTitle();
		// The title field is found as the text field that shows the state's current title.
		JTextField title = GuiTestSupport.find(cc.getPanel(), JTextField.class,
				f -> f.getText().equals(before));

		GuiTestSupport.onEdt(() -> {
			title.setText("Cats");
			// As with clue areas, the KEY_RELEASED event after setText makes the new title reach
			// the state, where a single Undo reverts it.
			title.dispatchEvent(new KeyEvent(title, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_S, 's'));
		});
		assertEquals("Cats", cc.getDisplay().getState().getTitle());
		choose(menuItem(cc, "Edit", "Undo"));
		assertEquals(before, cc.getDisplay().getState().getTitle());

		// The letter panel shows one C for "cat"; typing c into square 3 raises the count to 2.
		JLabel c = GuiTestSupport.find(cc.getLetterPanel(), JLabel.class, l -> l.getText().startsWith("C:"));
		assertEquals("C:1", c.getText());
		GuiTestSupport.onEdt(() -> cc.getDisplay().setSelection(3));
		type(cc.getDisplay(), "c");
		assertEquals("C:2", c.getText());
	}
}
