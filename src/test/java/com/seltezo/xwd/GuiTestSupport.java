package com.seltezo.xwd;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/** Drives the program as a user would: seeds its settings, answers its dialogs, finds its parts. */
final class GuiTestSupport {

	static final File WORK = new File("target/test-work");

	private GuiTestSupport() {
	}

	/** Writes a word list in the program's own format and returns it. */
	static File writeWords(String name, String... lines) throws IOException {
		WORK.mkdirs();
		File file = new File(WORK, name).getAbsoluteFile();
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return file;
	}

	/** Makes the given list the one primary dictionary and marks the program as configured. */
	static void useDictionary(File dict) {
		CCConfig.setRawDictionaries("*" + dict.getAbsolutePath());
		CCConfig.setConfiguredOnce(true);
	}

	/** A grid of the given rows; '#' is a block, '_' an empty square. */
	static GridState grid(String... rows) {
		char[] chars = new char[rows.length * rows[0].length()];
		int k = 0;
		for (String row : rows)
			for (char c : row.toCharArray())
				chars[k++] = c == '#' ? '\u007f' : c == '_' ? '\0' : Character.toLowerCase(c);
		return new GridState(new WordGrid(rows[0].length(), rows.length, chars));
	}

	/**
	 * Builds the main window's panel on the event thread, choosing the trial in the registration
	 * dialog as a user would.
	 */
	static CrosswordCreator start(GridState grid) throws Exception {
		chooseTrial();
		AtomicReference<CrosswordCreator> cc = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> cc.set(new CrosswordCreator(grid, false)));
		return cc.get();
	}

	/** Runs CrosswordCreator.main with the arguments, choosing the trial as a user would. */
	static void startMain(String... args) {
		chooseTrial();
		Thread main = new Thread(() -> CrosswordCreator.main(args));
		main.setDaemon(true);
		main.start();
	}

	/** Answers the next registration dialog with the trial. */
	private static void chooseTrial() {
		answer("Enter registration code.", dialog -> {
			click(dialog, JRadioButton.class, "Run for one hour with limited capabilities.");
			click(dialog, AbstractButton.class, "OK");
		});
	}

	/** Answers the next showing dialog with the given title from another thread. */
	static Thread answer(String title, Consumer<JDialog> action) {
		Thread t = new Thread(() -> {
			JDialog dialog = (JDialog) waitFor(w -> w instanceof JDialog && w.isShowing()
					&& title.equals(((JDialog) w).getTitle()));
			onEdt(() -> action.accept(dialog));
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Waits up to 20 seconds for a window that matches. */
	static Window waitFor(Predicate<Window> match) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows())
				if (match.test(w))
					return w;
			sleep(50);
		}
		throw new AssertionError("no such window");
	}

	/** Waits up to 30 seconds for the condition. */
	static void await(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			sleep(50);
		}
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && match.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, match);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static void click(Container root, Class<? extends AbstractButton> type, String text) {
		AbstractButton b = find(root, type, x -> text.equals(x.getText()));
		if (b == null)
			throw new AssertionError("no button " + text);
		b.doClick();
	}

	static void onEdt(Runnable r) {
		try {
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
