/*
 * Starts the program on the SQUARE words with the Fill tab showing and the top across word
 * selected, then reads the tab's JTable and the grid display's named overlays to check candidates,
 * their marks and the Fill menu's toggles. Fill view preferences are written before each start so
 * the tab opens in a known state, and the possible-letters choice is removed after all tests.
 * Table reads and clicks run on the event thread, and the tab fills in while candidates are
 * evaluated, so checks wait with await for rows and the Ready status.
 */
package com.seltezo.xwd;

import static com.seltezo.xwd.FillTest.*;
import static com.seltezo.xwd.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The Fill tab's candidate list and the Fill menu. */
class FillPanelTest {

	CrosswordCreator cc;
	JTable table;

	/** Shows the Fill tab and selects the top across word of a 3x3 grid. */
	void showFillTab(String... words) throws Exception {
		// Written before start so the new window reads them: sample fill shown and eliminated
		// candidates hidden.
		Preferences prefs = Preferences.userRoot().node(CrosswordCreator.PREFS_NODE);
		prefs.putBoolean("show sample fill", true);
		prefs.putBoolean("show eliminated candidates", false);
		prefs.putInt("possible letters mode", 1);
		useDictionary(writeWords("panel.dict", words));
		cc = start(grid("___", "___", "___"));
		JFrame frame = show(cc);
		onEdt(() -> {
			JTabbedPane tabs = find(frame, JTabbedPane.class, t -> t.indexOfTab("Fill") >= 0);
			tabs.setSelectedIndex(tabs.indexOfTab("Fill"));
			// Word 0 is the top across word, whose candidates the table then lists.
			cc.getDisplay().setSelectedWord(0);
		});
		// The candidate table is the JTable inside the CCFillPanel.
		table = find(find(frame, CCFillPanel.class, p -> true), JTable.class, t -> true);
	}

	/** The row showing the word, or -1. */
	int row(String word) {
		// The table's rows change while candidates are evaluated, so the scan runs on the event
		// thread; if a word shows twice the last row wins.
		AtomicReference<Integer> r = new AtomicReference<>(-1);
		onEdt(() -> {
			for (int i = 0; i < table.getRowCount(); i++)
				if (word.equals(table.getValueAt(i, 0)))
					r.set(i);
		});
		return r.get();
	}

	/** The Fill tab's status text, "Ready" once its candidates are evaluated. */
	String status() {
		AtomicReference<String> text = new AtomicReference<>();
		onEdt(() -> text.set(DictionaryGui.after(find(cc.getPanel(), CCFillPanel.class, p -> true), "Status: ")));
		return text.get();
	}

	Component cell(String word, int column) {
		AtomicReference<Component> c = new AtomicReference<>();
		onEdt(() -> {
			int r = row(word);
			c.set(table.prepareRenderer(table.getCellRenderer(r, column), r, column));
		});
		return c.get();
	}

	/** The status color a row shows: its background, or its text color while selected. */
	Color statusColor(String word) {
		Component c = cell(word, 0);
		return table.isRowSelected(row(word)) ? c.getForeground() : c.getBackground();
	}

	/** Opens the row's popup menu as a right click does and clicks the item (in "Mark as" if marked). */
	void popup(String word, String mark, String text) {
		// The right-button press at the cell's corner opens the row's popup, and the item is
		// looked for in a separate task after it.
		onEdt(() -> {
			Rectangle r = table.getCellRect(row(word), 0, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
		});
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				// With a submenu name the item is taken from that menu's entries; otherwise any
				// showing menu item with the text is clicked.
				if (mark != null) {
					JMenu menu = find(w, JMenu.class, m -> m.isShowing() && mark.equals(m.getText()));
					if (menu != null)
						for (int i = 0; i < menu.getItemCount(); i++)
							if (text.equals(menu.getItem(i).getText())) {
								menu.getItem(i).doClick();
								return;
							}
				} else {
					JMenuItem item = find(w, JMenuItem.class, m -> m.isShowing() && text.equals(m.getText()));
					if (item != null) {
						item.doClick();
						return;
					}
				}
			}
			throw new AssertionError("no popup item " + text);
		});
	}

	@Test
	void listsCandidatesInsertsThemAndMarksThem() throws Exception {
		showFillTab(FillTest.SQUARE);
		// Rows appear as the panel evaluates candidates, so the test waits for both words and the
		// Ready status.
		await(() -> row("bat") >= 0 && row("boa") >= 0 && "Ready".equals(status()));
		onEdt(() -> {
			int r = row("bat");
			assertEquals(50, table.getValueAt(r, 1));
			assertTrue((Float) table.getValueAt(r, 2) > 0);
			assertEquals(1.0f, table.getValueAt(r, 3));
			// "ore" leaves no down word starting with "r", so it is eliminated, and eliminated
			// candidates are hidden.
			assertEquals(-1, row("ore"));
		});
		assertTrue(cell("bat", 0).getFont().isBold(), "a row with a complete fill is bold");

		popup("boa", "Mark as", "good");
		// Each mark gives the row its own status color.
		assertEquals(new Color(0xBBFFBB), statusColor("boa"));
		popup("bat", "Mark as", "bad");
		assertEquals(new Color(0xFFCCCC), statusColor("bat"));

		popup("bat", null, "Insert word in grid");
		// Insert word in grid fills only the selected top row.
		assertEquals("bat______", chars(cc));
		onEdt(() -> {
			// Undo empties the grid, and the word is selected again so the table lists the top-row
			// candidates once more.
			item(cc, "Edit", "Undo").doClick();
			cc.getDisplay().setSelectedWord(0);
		});
		await(() -> row("boa") >= 0);
		popup("boa", null, "Insert complete fill");
		// The complete fill found for "boa" puts it across the top, with "art" and "tee" below.
		assertEquals("boaarttee", chars(cc));
	}

	/**
	 * Number of squares the overlay of the given name covers, or -1 when none is shown; read while
	 * holding the display's lock, as the overlay list is shared.
	 */
	int squares(String display) {
		synchronized (cc.getDisplay()) {
			return cc.getDisplay().displays.stream().filter(d -> d.name.equals(display))
					.mapToInt(d -> d.values.size()).findFirst().orElse(-1);
		}
	}

	@Test
	void fillMenuTogglesChangeWhatTheTabShows() throws Exception {
		showFillTab(FillTest.SQUARE);
		// At first both the solution and the candidate overlays cover all nine squares.
		await(() -> row("boa") >= 0 && squares("solution") == 9 && squares("candidate") == 9);

		onEdt(item(cc, "Fill", "Show sample fill")::doClick);
		await(() -> squares("solution") == -1);

		onEdt(item(cc, "Fill", "Show eliminated candidates")::doClick);
		// Once shown, "ore" gets a row with -1 in column 3, drawn struck through.
		await(() -> row("ore") >= 0 && "Ready".equals(status()));
		onEdt(() -> assertEquals(-1f, table.getValueAt(row("ore"), 3)));
		assertEquals(TextAttribute.STRIKETHROUGH_ON,
				cell("ore", 0).getFont().getAttributes().get(TextAttribute.STRIKETHROUGH));

		JMenu possible = (JMenu) item(cc, "Fill", "Show possible letters...");
		onEdt(possible.getItem(0)::doClick); // Never: only the candidate's own letters
		// Never leaves only the selected word's three squares; Always covers the whole grid again.
		await(() -> squares("candidate") == 3);
		onEdt(possible.getItem(2)::doClick); // Always: the letters it leaves the crossing squares
		await(() -> squares("candidate") == 9);
	}

	@Test
	void possibleLettersChoiceIsKeptForTheNextStart() throws Exception {
		showFillTab(FillTest.SQUARE);
		onEdt(((JMenu) item(cc, "Fill", "Show possible letters...")).getItem(2)::doClick); // Always

		// the program started again on the same settings
		cc = start(grid("___", "___", "___"));
		// The second start reads the stored mode, so Always is selected and the panel uses
		// ALWAYS_SHOW_LETTERS.
		JMenu possible = (JMenu) item(cc, "Fill", "Show possible letters...");
		onEdt(() -> {
			assertTrue(possible.getItem(2).isSelected());
			assertEquals(CCFillPanel.ALWAYS_SHOW_LETTERS,
					find(cc.getPanel(), CCFillPanel.class, p -> true).getShowLettersMode());
		});
	}

	@AfterAll
	static void restoreFillView() {
		// Removes the stored mode so later test classes start from the default.
		Preferences.userRoot().node(CrosswordCreator.PREFS_NODE).remove("possible letters mode");
	}
}
