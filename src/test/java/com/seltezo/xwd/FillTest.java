package com.seltezo.xwd;

import static com.seltezo.xwd.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Window;
import java.util.BitSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

/** Quick Fill as the Grid menu runs it. */
class FillTest {

	/** A 3x3 grid has exactly one fill from these words, up to swapping across and down. */
	static final String[] SQUARE = {"bat;50", "ore;50", "ate;50", "boa;50", "art;50", "tee;50"};

	/** Shows the main panel in a frame with its menu bar, as main does. */
	static JFrame show(CrosswordCreator cc) {
		AtomicReference<JFrame> f = new AtomicReference<>();
		onEdt(() -> {
			JFrame frame = new JFrame();
			frame.setJMenuBar(cc.getMenubar());
			frame.getContentPane().add(cc.getPanel());
			frame.pack();
			frame.setVisible(true);
			f.set(frame);
		});
		return f.get();
	}

	static JMenuItem item(CrosswordCreator cc, String menu, String text) {
		for (int m = 0; m < cc.getMenubar().getMenuCount(); m++) {
			JMenu jm = cc.getMenubar().getMenu(m);
			if (jm != null && menu.equals(jm.getText()))
				for (int i = 0; i < jm.getItemCount(); i++)
					if (jm.getItem(i) != null && text.equals(jm.getItem(i).getText()))
						return jm.getItem(i);
		}
		throw new AssertionError("no item " + text);
	}

	/** The status bar text when it tells a finished fill's time, else null. */
	static String fillTime(Container root) {
		AtomicReference<String> s = new AtomicReference<>();
		onEdt(() -> {
			JLabel l = find(root, JLabel.class,
					x -> x.getText() != null && x.getText().matches("Fill time: \\d+:\\d\\d\\.\\d{3}"));
			s.set(l == null ? null : l.getText());
		});
		return s.get();
	}

	/** Whether the fill the item started has ended (Undo is enabled again by then). */
	static boolean fillEnded(JMenuItem fill) {
		return ((CCFillAction) fill.getAction()).fillThread == null;
	}

	/** The grid's letters, '_' for an empty square. */
	static String chars(CrosswordCreator cc) {
		AtomicReference<String> s = new AtomicReference<>();
		onEdt(() -> s.set(new String(cc.getDisplay().getState().getChars()).replace('\0', '_')));
		return s.get();
	}

	static boolean hasDisplay(CrosswordCreator cc, String name) {
		synchronized (cc.getDisplay()) {
			return cc.getDisplay().displays.stream().anyMatch(d -> d.name.equals(name));
		}
	}

	static Set<String> words(String chars3x3) {
		Set<String> w = new TreeSet<>();
		for (int i = 0; i < 3; i++) {
			w.add(chars3x3.substring(3 * i, 3 * i + 3));
			w.add("" + chars3x3.charAt(i) + chars3x3.charAt(i + 3) + chars3x3.charAt(i + 6));
		}
		return w;
	}

	@Test
	void quickFillFillsTheSelectedAreaOrTheWholeGrid() throws Exception {
		useDictionary(writeWords("fill.dict", SQUARE));
		CrosswordCreator cc = start(grid("___", "___", "___"));
		show(cc);
		JMenuItem fill = item(cc, "Grid", "Quick Fill");

		BitSet topRow = new BitSet();
		topRow.set(0, 3);
		onEdt(() -> cc.getDisplay().setAreaSelection(topRow, false));
		onEdt(fill::doClick);
		await(() -> fillEnded(fill) && fillTime(cc.getPanel()) != null);
		assertTrue(chars(cc).matches("[a-z]{3}_{6}"), chars(cc));

		onEdt(() -> {
			item(cc, "Edit", "Undo").doClick();
			cc.getDisplay().setAreaSelection(new BitSet(), false);
		});
		assertEquals("_________", chars(cc));
		onEdt(fill::doClick);
		await(() -> fillEnded(fill) && fillTime(cc.getPanel()) != null);
		assertEquals(new TreeSet<>(Set.of("bat", "ore", "ate", "boa", "art", "tee")), words(chars(cc)));
		assertEquals("Quick Fill", fill.getText());
	}

	@Test
	void quickFillWithoutAFillSaysSoAndPutsTheGridBack() throws Exception {
		useDictionary(writeWords("nofill.dict", SQUARE));
		CrosswordCreator cc = start(grid("___", "_Z_", "___"));
		show(cc);
		AtomicReference<String> message = new AtomicReference<>();
		AtomicReference<Boolean> hotSpots = new AtomicReference<>();
		Thread answered = answer("Message", d -> {
			message.set(find(d, JLabel.class, x -> true).getText());
			hotSpots.set(hasDisplay(cc, "hot-spots"));
			click(d, JButton.class, "OK");
		});

		onEdt(item(cc, "Grid", "Quick Fill")::doClick);
		answered.join(30000);

		assertEquals("Could not find fill for grid", message.get());
		assertTrue(hotSpots.get());
		await(() -> !hasDisplay(cc, "hot-spots"));
		assertEquals("____z____", chars(cc));
	}

	@Test
	void stopEndsARunningFill() throws Exception {
		// every word of seven letters from a, b and c: a 7x7 grid takes long to fill, since words
		// may share no run of four letters
		String[] all = new String[2187];
		for (int v = 0; v < all.length; v++) {
			StringBuilder b = new StringBuilder();
			for (int i = 0, x = v; i < 7; i++, x /= 3)
				b.append((char) ('a' + x % 3));
			all[v] = b.toString();
		}
		useDictionary(writeWords("stop.dict", all));
		String row = "_______";
		CrosswordCreator cc = start(grid(row, row, row, row, row, row, row));
		show(cc);
		JMenuItem fill = item(cc, "Grid", "Quick Fill");

		// a fill found before Stop is pressed is undone, and the fill runs again
		AtomicBoolean stopped = new AtomicBoolean();
		while (!stopped.get()) {
			onEdt(fill::doClick);
			await(() -> "Stop".equals(fill.getText()) && !chars(cc).equals(row.repeat(7)));
			sleep(2000); // the search backtracks meanwhile
			onEdt(() -> {
				stopped.set("Stop".equals(fill.getText()));
				if (stopped.get())
					fill.doClick();
			});
			if (!stopped.get()) {
				await(() -> fillEnded(fill));
				onEdt(item(cc, "Edit", "Undo")::doClick);
			}
		}

		assertEquals("Quick Fill", fill.getText());
		await(() -> chars(cc).equals(row.repeat(7)));
		sleep(300);
		for (Window w : Window.getWindows())
			assertFalse(w instanceof JDialog && w.isShowing(), "no message after Stop");
	}
}
