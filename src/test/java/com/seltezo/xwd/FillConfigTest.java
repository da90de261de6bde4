package com.seltezo.xwd;

import static com.seltezo.xwd.FillTest.*;
import static com.seltezo.xwd.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The Config dialog's fill settings as Quick Fill uses them. */
class FillConfigTest {

	CrosswordCreator cc;

	@AfterAll
	static void restoreFillSettings() {
		Preferences prefs = Preferences.userRoot().node(CrosswordCreator.PREFS_NODE);
		prefs.remove("min autofill score");
		prefs.remove("longest shared substring");
		prefs.remove("fill quality");
	}

	/** Sets the Fill tab of the Config dialog as a user would and presses OK. */
	void configure(int minScore, int substring, int speedQuality) throws Exception {
		Thread answered = answer("Configuration options", d -> {
			field(d, "Min fill word score: ").setText("" + minScore);
			field(d, "Longest shared substring: ").setText("" + substring);
			find(d, JSlider.class, s -> true).setValue(speedQuality);
			click(d, JButton.class, "OK");
		});
		onEdt(item(cc, "Edit", "Config")::doClick);
		answered.join(30000);
	}

	static JTextField field(Container root, String label) {
		JLabel l = find(root, JLabel.class, x -> label.equals(x.getText()));
		Container p = l.getParent();
		for (int i = 0; i < p.getComponentCount(); i++)
			if (p.getComponent(i) == l)
				return (JTextField) p.getComponent(i + 1);
		throw new AssertionError(label);
	}

	/** Runs Quick Fill; returns the message it shows, or null once it has filled the grid. */
	String quickFill() {
		JMenuItem fill = item(cc, "Grid", "Quick Fill");
		onEdt(fill::doClick);
		await(() -> fillEnded(fill));
		AtomicReference<String> text = new AtomicReference<>();
		onEdt(() -> {
			// a failed fill queues its message before it ends, so the message shows before this task
			JDialog d = message();
			if (d != null) {
				text.set(find(d, JLabel.class, x -> true).getText());
				click(d, JButton.class, "OK");
			} else {
				item(cc, "Edit", "Undo").doClick();
			}
		});
		await(() -> "Quick Fill".equals(fill.getText()) && chars(cc).equals("_________"));
		return text.get();
	}

	static JDialog message() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && "Message".equals(((JDialog) w).getTitle()))
				return (JDialog) w;
		return null;
	}

	static boolean parallelWorkers() {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().matches("ForkJoinPool-\\d+-worker-\\d+"));
	}

	@Test
	void fillSettingsTakeEffect() throws Exception {
		useDictionary(writeWords("config.dict", "bat;50", "ore;50", "ate;50", "boa;50", "art;50", "tee;10"));
		cc = start(grid("___", "___", "___"));
		show(cc);

		// the speed end searches depth-first on the fill's own thread
		configure(1, 3, 0);
		assertNull(quickFill());
		assertFalse(parallelWorkers());
		// otherwise the search runs in parallel on worker threads
		configure(1, 3, 100);
		assertNull(quickFill());
		assertTrue(parallelWorkers());

		// "tee" scores under the minimum
		configure(20, 3, 42);
		assertEquals("Could not find fill for grid", quickFill());
		// "bat" and "ate" share "at"
		configure(1, 1, 42);
		assertEquals("Could not find fill for grid", quickFill());
	}

	@Test
	void configShowsTheMinimumScoreInForce() throws Exception {
		restoreFillSettings(); // fresh fill settings
		useDictionary(writeWords("min.dict", "bat;50", "ore;50", "ate;50", "boa;50", "art;50", "tee;4"));
		cc = start(grid("___", "___", "___"));
		show(cc);

		// Config opened and OK pressed without editing
		AtomicReference<String> shown = new AtomicReference<>();
		Thread answered = answer("Configuration options", d -> {
			shown.set(field(d, "Min fill word score: ").getText());
			click(d, JButton.class, "OK");
		});
		onEdt(item(cc, "Edit", "Config")::doClick);
		answered.join(30000);
		int min = Integer.parseInt(shown.get());
		assertEquals(min, cc.getMinAutofillScore());
		// "tee", scored 4, completes the only fill
		assertEquals(4 >= min ? null : "Could not find fill for grid", quickFill());
	}
}
