package com.seltezo.xwd;

import static com.seltezo.xwd.DictionaryGui.selectTab;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import com.seltezo.gui.FileEntryField;

/** The word list added in the first start's Config dialog is the one loaded. */
class FirstStartTest extends MainWindowSupport {

	/**
	 * Starts the program on unconfigured settings, adding the list in the first Config dialog and
	 * pressing OK once; returns the message shown meanwhile, if any.
	 */
	static String firstStart(File added, AtomicReference<CrosswordCreator> cc) throws Exception {
		GuiTestSupport.answer("New dictionary", d -> {
			GuiTestSupport.find(d, FileEntryField.class, f -> true).setText(added.getPath());
			GuiTestSupport.click(d, JButton.class, "OK");
		});
		GuiTestSupport.answer("Configuration options", d -> {
			selectTab(d, "Dictionary");
			GuiTestSupport.click(d, JButton.class, "Add");
			GuiTestSupport.click(d, JButton.class, "OK");
		});
		// a "No words found" message brings Config back: its OK lets the start go on
		AtomicReference<String> message = new AtomicReference<>();
		GuiTestSupport.answer("Message", d -> {
			message.set(DictionaryGui.all(d, javax.swing.JOptionPane.class).get(0).getMessage().toString());
			GuiTestSupport.answer("Configuration options", c -> GuiTestSupport.click(c, JButton.class, "OK"));
			GuiTestSupport.click(d, JButton.class, "OK");
		});
		cc.set(GuiTestSupport.start(GuiTestSupport.grid("CAT", "___", "___")));
		return message.get();
	}

	@Test
	void firstConfigDialogsListIsLoaded() throws Exception {
		// fresh settings, an empty home folder, and a folder of default.dict
		File home = new File(GuiTestSupport.WORK, "first-start").getAbsoluteFile();
		home.mkdirs();
		File myEdits = new File(home, "MyEdits.dict");
		File defaults = new File(home, "default.dict");
		myEdits.delete();
		defaults.delete();
		System.setProperty("user.home", home.getPath());
		System.setProperty("user.path", home.getPath());
		Preferences.userRoot().node(CrosswordCreator.PREFS_NODE).clear();
		AtomicReference<CrosswordCreator> cc = new AtomicReference<>();

		assertNull(firstStart(GuiTestSupport.writeWords("first-a.dict", "gnu;40"), cc));
		GuiTestSupport.onEdt(() -> assertTrue(cc.get().getWordList().hasWord("gnu")));

		// again with a default.dict, on the dictionary settings a fresh start has
		Files.write(defaults.toPath(), List.of("emu;30"));
		CCConfig.setRawDictionaries("*" + myEdits + File.pathSeparator + "+" + defaults);
		CCConfig.setConfiguredOnce(false);
		assertNull(firstStart(GuiTestSupport.writeWords("first-b.dict", "yak;20"), cc));
		GuiTestSupport.onEdt(() -> assertTrue(cc.get().getWordList().hasWord("yak")
				&& cc.get().getWordList().hasWord("emu")));
	}
}
