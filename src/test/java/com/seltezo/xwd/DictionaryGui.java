package com.seltezo.xwd;

import static com.seltezo.xwd.GuiTestSupport.onEdt;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives the main window's menus, tabs and dictionary dialogs as a user would. */
final class DictionaryGui {

	private DictionaryGui() {
	}

	/** Starts the program on the given word list and grid, in a shown frame as main() does. */
	static CrosswordCreator start(java.io.File dict, GridState grid) throws Exception {
		GuiTestSupport.useDictionary(dict);
		CrosswordCreator cc = GuiTestSupport.start(grid);
		onEdt(() -> {
			JFrame frame = new JFrame("CrossFire");
			frame.setJMenuBar(cc.getMenubar());
			frame.getContentPane().add(cc.getPanel());
			frame.setSize(1000, 700);
			frame.setVisible(true);
		});
		return cc;
	}

	/**
	 * Clicks a menu item, such as ("Dictionary", "Add new word(s)"), and waits up to a minute for
	 * it, and the dialogs it opens, to finish.
	 */
	static void choose(CrosswordCreator cc, String menu, String item) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Throwable> failure = new AtomicReference<>();
		SwingUtilities.invokeLater(() -> {
			try {
				for (int i = 0; i < cc.getMenubar().getMenuCount(); i++) {
					JMenu m = cc.getMenubar().getMenu(i);
					for (int j = 0; menu.equals(m.getText()) && j < m.getItemCount(); j++)
						if (m.getItem(j) != null && item.equals(m.getItem(j).getText())) {
							m.getItem(j).doClick();
							return;
						}
				}
				throw new AssertionError("no menu item " + item);
			} catch (Throwable t) {
				failure.set(t);
			} finally {
				done.countDown();
			}
		});
		if (!done.await(60, TimeUnit.SECONDS))
			throw new AssertionError(item + " did not finish");
		if (failure.get() != null)
			throw new AssertionError(failure.get());
	}

	/** All components of a type under root, in layout order. */
	static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	/** The text of the label that follows the given caption. */
	static String after(Container root, String caption) {
		List<JLabel> labels = all(root, JLabel.class);
		for (int i = 0; i < labels.size() - 1; i++)
			if (caption.equals(labels.get(i).getText()))
				return labels.get(i + 1).getText();
		throw new AssertionError("no label " + caption);
	}

	static void selectTab(Container root, String title) {
		for (JTabbedPane tabs : all(root, JTabbedPane.class))
			if (tabs.indexOfTab(title) != -1) {
				tabs.setSelectedIndex(tabs.indexOfTab(title));
				return;
			}
		throw new AssertionError("no tab " + title);
	}

	static JComponent tab(CrosswordCreator cc, String title) {
		JTabbedPane tabs = all(cc.getPanel(), JTabbedPane.class).get(0);
		return (JComponent) tabs.getComponentAt(tabs.indexOfTab(title));
	}

	/** Types the text into the field key by key. */
	static void type(JTextComponent field, String text) {
		for (char c : text.toCharArray())
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(),
					0, KeyEvent.VK_UNDEFINED, c));
	}

	/** Answers the next message box with the given title by the button, keeping its message. */
	static AtomicReference<String> answerMessage(String title, String button) {
		AtomicReference<String> message = new AtomicReference<>();
		GuiTestSupport.answer(title, d -> {
			message.set(String.valueOf(all(d, JOptionPane.class).get(0).getMessage()));
			GuiTestSupport.click(d, javax.swing.JButton.class, button);
		});
		return message;
	}

	/** The text field of the given width in columns. */
	static javax.swing.JTextField field(Container root, int columns) {
		for (javax.swing.JTextField f : all(root, javax.swing.JTextField.class))
			if (f.getColumns() == columns)
				return f;
		throw new AssertionError("no field of " + columns);
	}

	static JMenuItem item(JMenu menu, String text) {
		for (Component c : menu.getMenuComponents())
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith(text))
				return (JMenuItem) c;
		throw new AssertionError("no item " + text);
	}
}
