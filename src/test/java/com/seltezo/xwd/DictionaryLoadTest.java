/*
 * Checks how the dictionary list loads at start and reloads after Config, running the tests in
 * annotated order because the first needs no dictionary list stored yet. Settings change through
 * the Config dialog as a user makes them, each dialog answered by a handler registered before it
 * opens. Preserved characters are reset after each test, since the test that preserves é changes
 * which words later loads keep.
 */
package com.seltezo.xwd;

import static com.seltezo.xwd.DictionaryGui.choose;
import static com.seltezo.xwd.DictionaryGui.selectTab;
import static com.seltezo.xwd.GuiTestSupport.click;
import static com.seltezo.xwd.GuiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.seltezo.gui.FileEntryField;

/** Dictionaries load at start, again after Config, and a bad one brings Config back. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DictionaryLoadTest {

	/**
	 * Separates the entries of the raw dictionary setting, where the first entry is marked "*" and
	 * each added one "+".
	 */
	private static final String SEP = File.pathSeparator;

	private static GridState grid() {
		return GuiTestSupport.grid("CAT", "_#_", "___");
	}

	@AfterEach
	void preserveNoCharacters() {
		// the settings stay for the test classes that follow
		CCConfig.setPreservedChars("");
	}

	@Test
	@Order(1)
	void myEditsInTheHomeFolderIsTheDefaultPrimary() throws Exception {
		// no dictionary list stored yet; runs first, before the settings are read
		Preferences prefs = Preferences.userRoot().node(CrosswordCreator.PREFS_NODE);
		prefs.remove("dict file list");
		prefs.remove("dict file");
		// With no list stored and this flag set, start falls back to MyEdits.dict in the home
		// folder, as the last assertion checks.
		prefs.putBoolean("configured once", true);
		File myEdits = new File(System.getProperty("user.home"), "MyEdits.dict").getAbsoluteFile();
		myEdits.getParentFile().mkdirs();
		Files.write(myEdits.toPath(), List.of("gnu;40", "emu;30"));

		CrosswordCreator cc = GuiTestSupport.start(grid());

		// The score of "gnu" shows the file was read as a scored word list.
		onEdt(() -> assertEquals(40, cc.getWordList().getWordScore("gnu")));
		assertEquals(myEdits, CCDictionaries.getDictionaries().get(CCDictionaries.getPrimaryIndex()));
	}

	@Test
	@Order(2)
	void configReloadsAfterAddingADictionaryOrPreservingACharacter() throws Exception {
		// The two files differ by the accented "café", which the word list drops until é is
		// preserved.
		File first = GuiTestSupport.writeWords("load-first.dict", "cat;50", "cafe;20");
		File added = GuiTestSupport.writeWords("load-added.dict", "café;40", "dog;30");
		CCConfig.setPreservedChars("");
		CrosswordCreator cc = DictionaryGui.start(first, grid());

		// Config's Add button opens the New dictionary dialog, whose handler enters the added
		// file's path before Config's OK.
		GuiTestSupport.answer("New dictionary", d -> {
			GuiTestSupport.find(d, FileEntryField.class, f -> true).setText(added.getPath());
			click(d, JButton.class, "OK");
		});
		GuiTestSupport.answer("Configuration options", d -> {
			selectTab(d, "Dictionary");
			click(d, JButton.class, "Add");
			click(d, JButton.class, "OK");
		});
		choose(cc, "Edit", "Config");

		// The first file stays first with "*", and the added one follows it with "+".
		assertEquals("*" + first + SEP + "+" + added, CCConfig.getRawDictionaries());
		onEdt(() -> {
			assertEquals(30, cc.getWordList().getWordScore("dog"));
			assertFalse(cc.getWordList().hasWord("café"));
		});

		// Change on the Dictionary tab opens the character chooser, where é is checked so words
		// keep it.
		GuiTestSupport.answer("Preserve dictionary characters", d -> {
			click(d, JCheckBox.class, "\u00e9");
			click(d, JButton.class, "OK");
		});
		GuiTestSupport.answer("Configuration options", d -> {
			selectTab(d, "Dictionary");
			click(d, JButton.class, "Change");
			click(d, JButton.class, "OK");
		});
		choose(cc, "Edit", "Config");

		// Both spellings now load as separate words, each with the score from its own file.
		onEdt(() -> {
			assertEquals(40, cc.getWordList().getWordScore("café"));
			assertEquals(20, cc.getWordList().getWordScore("cafe"));
		});
	}

	@Test
	@Order(3)
	void unreadableDictionaryGivesMessageAndConfigAgain() throws Exception {
		// A folder named like a dictionary can't be read as one, so loading the list fails at
		// start.
		File folder = new File(GuiTestSupport.WORK, "folder.dict").getAbsoluteFile();
		folder.mkdirs();
		File good = GuiTestSupport.writeWords("load-good.dict", "cat;50", "dog;40");
		CCConfig.setRawDictionaries("*" + folder + SEP + "+" + good);

		// Both handlers wait for the start below: the message names the folder, then Config comes
		// up and the folder's row, the first, is deleted.
		AtomicReference<String> message = DictionaryGui.answerMessage("Message", "OK");
		GuiTestSupport.answer("Configuration options", d -> {
			selectTab(d, "Dictionary");
			GuiTestSupport.find(d, JTable.class, t -> true).setRowSelectionInterval(0, 0);
			click(d, JButton.class, "Delete");
			click(d, JButton.class, "OK");
		});
		CrosswordCreator cc = GuiTestSupport.start(grid());

		assertEquals("Can't read dictionary file: " + folder, message.get());
		// The remaining file becomes the only entry and takes the "*" mark.
		assertEquals("*" + good, CCConfig.getRawDictionaries());
		onEdt(() -> assertTrue(cc.getWordList().hasWord("dog")));
	}
}
