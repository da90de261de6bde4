package com.seltezo.xwd;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Drives the main window in tests: its frame, menus, grid keys and mouse. The program's
 * settings are put back as they were after each test class, and the frame is closed after each test.
 */
abstract class MainWindowSupport {

	private static Map<String, String> saved;
	JFrame frame;

	@BeforeAll
	static void savePrefs() throws Exception {
		Preferences prefs = Preferences.userRoot().node(CrosswordCreator.PREFS_NODE);
		saved = new HashMap<>();
		for (String key : prefs.keys())
			saved.put(key, prefs.get(key, null));
	}

	@AfterEach
	void close() {
		if (frame != null)
			GuiTestSupport.onEdt(frame::dispose);
	}

	@AfterAll
	static void restorePrefs() throws Exception {
		Preferences prefs = Preferences.userRoot().node(CrosswordCreator.PREFS_NODE);
		prefs.clear();
		saved.forEach(prefs::put);
		prefs.flush();
	}

	/** Puts the main panel and its menu bar in a showing frame, as CrosswordCreator.main does. */
	void show(CrosswordCreator cc) {
		GuiTestSupport.onEdt(() -> {
			frame = new JFrame("main");
			frame.setJMenuBar(cc.getMenubar());
			frame.getContentPane().add(cc.getPanel());
			frame.setSize(1200, 800);
			frame.setVisible(true);
		});
	}

	/** The item of the main menu bar with the given menu and item text. */
	static JMenuItem menuItem(CrosswordCreator cc, String menu, String item) {
		for (int i = 0; i < cc.getMenubar().getMenuCount(); i++) {
			JMenu m = cc.getMenubar().getMenu(i);
			if (m.getText().equals(menu))
				return item(m.getPopupMenu(), item);
		}
		throw new AssertionError("no menu " + menu);
	}

	/** The item of a popup or menu whose text starts with the given text. */
	static JMenuItem item(MenuElement menu, String text) {
		for (MenuElement e : menu.getSubElements()) {
			if (e instanceof JMenuItem && ((JMenuItem) e).getText().startsWith(text))
				return (JMenuItem) e;
		}
		return null;
	}

	/** Clicks the menu item on the event thread (returns when a modal dialog it shows closes). */
	static void choose(JMenuItem item) {
		GuiTestSupport.onEdt(item::doClick);
	}

	/** Sends key presses (for key codes) to the grid display. */
	static void press(CrosswordCreator cc, int... codes) {
		Component c = cc.getDisplay();
		GuiTestSupport.onEdt(() -> {
			for (int code : codes)
				c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code,
						KeyEvent.CHAR_UNDEFINED));
		});
	}

	/** Types the characters into the component as key-typed events. */
	static void type(Component c, String chars) {
		GuiTestSupport.onEdt(() -> {
			for (char ch : chars.toCharArray())
				c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
		});
	}

	/** A point of the display inside the given square. */
	static Point at(GridDisplay display, int square) {
		for (int y = 0; y < display.getHeight(); y += 4)
			for (int x = 0; x < display.getWidth(); x += 4)
				if (display.getSquareIndex(new Point(x, y)) == square)
					return new Point(x + 4, y + 4);
		throw new AssertionError("square not shown: " + square);
	}

	/** Presses the left button on one square, drags to another and releases it there. */
	static void drag(CrosswordCreator cc, int from, int to, int modifiers) {
		GridDisplay c = cc.getDisplay();
		GuiTestSupport.onEdt(() -> {
			mouse(c, MouseEvent.MOUSE_PRESSED, at(cc.getDisplay(), from), modifiers, false);
			if (from != to)
				mouse(c, MouseEvent.MOUSE_DRAGGED, at(cc.getDisplay(), to), modifiers, false);
			mouse(c, MouseEvent.MOUSE_RELEASED, at(cc.getDisplay(), to), modifiers, false);
		});
	}

	static void click(CrosswordCreator cc, int square) {
		drag(cc, square, square, 0);
	}

	/** Right-clicks the component at the point and returns the popup menu it shows. */
	static JPopupMenu popup(Component c, Point p) {
		JPopupMenu[] menu = new JPopupMenu[1];
		GuiTestSupport.onEdt(() -> {
			MenuSelectionManager.defaultManager().clearSelectedPath();
			mouse(c, MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON3_DOWN_MASK, true);
			MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
			menu[0] = path.length == 0 ? null : (JPopupMenu) path[0];
		});
		return menu[0];
	}

	private static void mouse(Component c, int id, Point p, int modifiers, boolean popup) {
		int button = popup ? MouseEvent.BUTTON3 : id == MouseEvent.MOUSE_DRAGGED ? 0 : MouseEvent.BUTTON1;
		int mods = modifiers | (popup || id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK);
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, p.x, p.y, 1, popup,
				button));
	}
}
