package com.seltezo.xwd;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A start whose clue file can't be read: Config comes up, and Cancel there lets the start go on. */
class ClueFileStartTest extends MainWindowSupport {

	@BeforeAll
	static void unreadableClueFile() throws Exception {
		// set before Config first reads its settings, as a clue file chosen in an earlier session
		Preferences.userRoot().node(CrosswordCreator.PREFS_NODE).put("clue file",
				new File(GuiTestSupport.WORK, "missing.clues").getAbsolutePath());
		GuiTestSupport.useDictionary(GuiTestSupport.writeWords("clue-start.dict", "cat;50"));
	}

	@Test
	void startGoesOnWhenConfigIsCancelled() {
		GuiTestSupport.answer("Message", d -> GuiTestSupport.click(d, AbstractButton.class, "OK"));
		GuiTestSupport.answer("Configuration options",
				d -> GuiTestSupport.click(d, AbstractButton.class, "Cancel"));
		AtomicReference<CrosswordCreator> cc = new AtomicReference<>();
		Thread start = new Thread(() -> {
			try {
				cc.set(GuiTestSupport.start(GuiTestSupport.grid("CAT", "_#_", "___")));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		start.setDaemon(true);
		start.start();
		GuiTestSupport.await(() -> cc.get() != null);
	}
}
