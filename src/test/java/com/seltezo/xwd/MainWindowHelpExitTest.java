/*
 * Checks three Help and File menu paths on a freshly started panel over a two-word dictionary.
 * Each dialog is answered from its own thread, started before the menu item is chosen. A wrong
 * registration key must bring the key dialog back with the typed key and leave the trial limits
 * and the stored code unchanged. About must show a label with the version string. Exit after an
 * added word must ask to save, and Cancel must keep the program running with the edit still
 * unsaved.
 */
package com.seltezo.xwd;

import static com.seltezo.xwd.MainWindowSupport.choose;
import static com.seltezo.xwd.MainWindowSupport.menuItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Help → Registration with a wrong key, Help → About, File → Exit. */
class MainWindowHelpExitTest extends MainWindowSupport {

	/**
	 * Both key dialogs in the first test show this same title.
	 */
	private static final String KEY_TITLE = "Enter registration key";

	@BeforeAll
	static void words() throws Exception {
		GuiTestSupport.useDictionary(GuiTestSupport.writeWords("help.dict", "cat;50", "act;40"));
	}

	@Test
	void wrongRegistrationKeyIsRefusedAndTheTrialStays() throws Exception {
		CrosswordCreator cc = GuiTestSupport.start(GuiTestSupport.grid("CAT", "___", "___"));
		String wrong = "abcdefgh0123456789abcdef01234567";
		String[] askedAgainWith = new String[1];
		// Each answer is joined before the next is started, because answer matches any showing
		// dialog with the title and could otherwise take the first dialog again.
		Thread answers = new Thread(() -> {
			try {
				GuiTestSupport.answer(KEY_TITLE, dialog -> {
					GuiTestSupport.find(dialog, JTextField.class, f -> true).setText(wrong);
					GuiTestSupport.click(dialog, AbstractButton.class, "OK");
				}).join();
				GuiTestSupport.answer(KEY_TITLE, dialog -> {
					askedAgainWith[0] = GuiTestSupport.find(dialog, JTextField.class, f -> true).getText();
					GuiTestSupport.click(dialog, AbstractButton.class, "Cancel");
				}).join();
			} catch (InterruptedException e) {
				// A Runnable cannot throw the checked InterruptedException, so it is rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		});
		answers.start();
		choose(menuItem(cc, "Help", "Registration"));
		answers.join();

		// The second dialog's field still holds the refused key.
		assertEquals(wrong, askedAgainWith[0]);
		// Quick save and Export as stay disabled, as in the trial that start chooses in the
		// registration dialog.
		assertFalse(menuItem(cc, "File", "Quick save").isEnabled());
		assertFalse(menuItem(cc, "File", "Export as").isEnabled());
		assertEquals("", Preferences.userRoot().node(CrosswordCreator.PREFS_NODE)
				.get("registration code", ""));
	}

	@Test
	void aboutShowsTheVersion() throws Exception {
		CrosswordCreator cc = GuiTestSupport.start(GuiTestSupport.grid("CAT", "___", "___"));
		JLabel[] version = new JLabel[1];
		Thread answer = new Thread(() -> {
			// waitFor is used directly because the About title is matched only by its "About "
			// prefix.
			JDialog about = (JDialog) GuiTestSupport.waitFor(w -> w instanceof JDialog && w.isShowing()
					&& ((JDialog) w).getTitle().startsWith("About "));
			GuiTestSupport.onEdt(() -> {
				version[0] = GuiTestSupport.find(about, JLabel.class,
						l -> l.getText().contains(CrosswordCreator.VERSION_STRING));
				GuiTestSupport.click(about, AbstractButton.class, "OK");
			});
		});
		answer.start();
		choose(menuItem(cc, "Help", "About "));
		answer.join();
		assertNotNull(version[0]);
	}

	@Test
	void exitAsksAboutUnsavedDictionaryEdits() throws Exception {
		CrosswordCreator cc = GuiTestSupport.start(GuiTestSupport.grid("CAT", "___", "___"));
		Thread answer = GuiTestSupport.answer("Add words", dialog -> {
			// The word field and the score field are told apart by their widths, 35 and 6 columns.
			GuiTestSupport.find(dialog, JTextField.class, f -> f.getColumns() == 35).setText("dog");
			GuiTestSupport.find(dialog, JTextField.class, f -> f.getColumns() == 6).setText("30");
			// Next adds "dog" with score 30 and Exit closes the dialog, which leaves the base word
			// list dirty.
			GuiTestSupport.click(dialog, AbstractButton.class, "Next");
			GuiTestSupport.click(dialog, AbstractButton.class, "Exit");
		});
		choose(menuItem(cc, "Dictionary", "Add new word(s)"));
		answer.join();
		assertTrue(cc.getBaseWordList().isDirty());

		String[] asked = new String[1];
		// Cancel keeps the program running: the test JVM must not exit
		answer = GuiTestSupport.answer("Save dictionary?", dialog -> {
			asked[0] = (String) GuiTestSupport.find(dialog, JOptionPane.class, p -> true).getMessage();
			GuiTestSupport.click(dialog, AbstractButton.class, "Cancel");
		});
		choose(menuItem(cc, "File", "Exit"));
		answer.join();
		// The prompt text is checked exactly as the option pane shows it, two spaces included.
		assertEquals("The dictionary has changed.  Save before exiting?", asked[0]);
		assertTrue(cc.getBaseWordList().isDirty());
	}
}
