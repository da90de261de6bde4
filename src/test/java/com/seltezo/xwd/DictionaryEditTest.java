/*
 * Drives the Dictionary and File menu items through DictionaryGui on a 3x3 grid whose top row
 * holds "CAT", then checks the word list and the grid's match menu. Each dialog is answered by a
 * handler registered with GuiTestSupport.answer before the menu item is chosen, because choose
 * waits for the item and the dialogs it opens to finish. Fields in those dialogs are found by
 * column width: 35 for the spelling and 6 for the score.
 */
package com.seltezo.xwd;

import static com.seltezo.xwd.DictionaryGui.answerMessage;
import static com.seltezo.xwd.DictionaryGui.choose;
import static com.seltezo.xwd.DictionaryGui.field;
import static com.seltezo.xwd.GuiTestSupport.click;
import static com.seltezo.xwd.GuiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;

/** Dictionary → Add new word(s), Edit selected words, Revert, and File → Save dictionary. */
class DictionaryEditTest {

	private static GridState grid() {
		return GuiTestSupport.grid("CAT", "_#_", "___");
	}

	/** Adds the words through the Add words dialog, as "spelling", "score" pairs. */
	private static void addWords(CrosswordCreator cc, String... pairs) throws Exception {
		// The handler is ready before choose clicks the item below; it enters one word per Next
		// and leaves with Exit, so an odd pairs length would fail on the missing score.
		GuiTestSupport.answer("Add words", d -> {
			for (int i = 0; i < pairs.length; i += 2) {
				field(d, 35).setText(pairs[i]);
				field(d, 6).setText(pairs[i + 1]);
				click(d, JButton.class, "Next");
			}
			click(d, JButton.class, "Exit");
		});
		choose(cc, "Dictionary", "Add new word(s)");
	}

	/** The labels of the grid popup's Show matching words ▸ for a square. */
	private static List<String> matches(CrosswordCreator cc, int square) {
		// The menu is built on the event thread, and each item's label names a word slot, its
		// pattern and its match count.
		List<String> labels = new ArrayList<>();
		onEdt(() -> {
			JMenu menu = (JMenu) ((CrosswordCreator.CCGridDisplay) cc.getDisplay())
					.createMatchMenu(square, cc);
			for (int i = 0; i < menu.getItemCount(); i++)
				labels.add(menu.getItem(i).getText());
		});
		return labels;
	}

	@Test
	void addedWordsGoToThePrimaryAndTheGridMatches() throws Exception {
		CrosswordCreator cc = DictionaryGui.start(GuiTestSupport.writeWords("add.dict",
				"cat;50", "tea;30", "ate;30"), grid());

		addWords(cc, "cot", "40", "Cub", "20");

		onEdt(() -> {
			assertEquals(40, cc.getWordList().getWordScore("cot"));
			// The list is keyed by the lower-case word while the spelling as entered is kept as
			// its original form.
			assertEquals("Cub", cc.getWordList().getOrigWord("cub"));
			assertTrue(cc.getWordList().isDirty());
		});
		// 1 Down, c__, now has three matches
		assertEquals(List.of("1 DOWN: c__ (3)"), matches(cc, 3));
	}

	@Test
	void searchOfTheLongestLengthAfterAddingAWord() throws Exception {
		// three-letter words are the largest bucket; the blank 3 Across is searched after the add
		CrosswordCreator cc = DictionaryGui.start(GuiTestSupport.writeWords("cache.dict",
				"cat;50", "tea;30", "ate;30", "ox;10"), grid());
		// Square 7, the bottom middle, has the black square above it, so it lies only on 3 Across
		// and the menu has one entry.
		assertEquals(List.of("3 ACROSS: ___ (3)"), matches(cc, 7));

		addWords(cc, "emu", "40");

		// The count rises from three to four, so a search made after the add sees the new word.
		assertEquals(List.of("3 ACROSS: ___ (4)"), matches(cc, 7));
	}

	@Test
	void editSelectedWordChangesScoreAndSpelling() throws Exception {
		CrosswordCreator cc = DictionaryGui.start(GuiTestSupport.writeWords("edit.dict",
				"cat;50", "tea;30"), grid());
		// Square 0 lies on "cat", the word the Edit words dialog is expected to change.
		onEdt(() -> cc.getDisplay().setSelection(0, false));

		GuiTestSupport.answer("Edit words", d -> {
			field(d, 6).setText("");
			DictionaryGui.type(field(d, 6), "70");
			field(d, 35).setText("Cat!");
			// the typed key checks the primary's Change box once the dialog catches up
			javax.swing.SwingUtilities.invokeLater(() -> click(d, JButton.class, "Next"));
		});
		choose(cc, "Dictionary", "Edit selected words");

		onEdt(() -> {
			// The word is still looked up as "cat"; only its score and stored spelling change.
			assertEquals(70, cc.getWordList().getWordScore("cat"));
			assertEquals("Cat!", cc.getWordList().getOrigWord("cat"));
		});
	}

	@Test
	void saveWritesTheChangedDictionaryAndReportsOneNotWritten() throws Exception {
		File dict = GuiTestSupport.writeWords("save.dict", "cat;50", "tea;30");
		CrosswordCreator cc = DictionaryGui.start(dict, grid());
		addWords(cc, "cot", "40");

		choose(cc, "File", "Save dictionary");

		// Order of the written lines isn't checked, so they are compared as a set, while the
		// backup keeps the file's lines as first written.
		assertEquals(Set.of("cat;50", "tea;30", "cot;40"),
				Set.copyOf(Files.readAllLines(dict.toPath())));
		assertEquals(List.of("cat;50", "tea;30"),
				Files.readAllLines(new File(dict.getPath() + ".bak").toPath()));
		onEdt(() -> assertFalse(cc.getWordList().isDirty()));

		// the dictionary's path now can't be written
		Files.delete(dict.toPath());
		// A directory at the dictionary's path makes the next save of that file fail.
		assertTrue(dict.mkdir());
		addWords(cc, "ate", "30");
		// The message lists each file not written as an HTML list item, which the check below
		// looks for.
		AtomicReference<String> message = answerMessage("File(s) not written", "OK");
		choose(cc, "File", "Save dictionary");
		assertTrue(message.get().contains("<LI>save.dict"), message.get());
		// Removes the directory left at the dictionary's path.
		Files.delete(dict.toPath());
	}

	@Test
	void revertDropsEditsOnlyAfterConfirmation() throws Exception {
		CrosswordCreator cc = DictionaryGui.start(GuiTestSupport.writeWords("revert.dict",
				"cat;50", "tea;30"), grid());
		addWords(cc, "cot", "40");

		// Answering No keeps the added word; only Yes reloads the saved file, which never held
		// "cot".
		answerMessage("Revert?", "No");
		choose(cc, "Dictionary", "Revert from saved dictionary");
		onEdt(() -> assertTrue(cc.getWordList().hasWord("cot")));

		answerMessage("Revert?", "Yes");
		choose(cc, "Dictionary", "Revert from saved dictionary");
		onEdt(() -> {
			assertFalse(cc.getWordList().hasWord("cot"));
			assertTrue(cc.getWordList().hasWord("tea"));
		});
	}
}
