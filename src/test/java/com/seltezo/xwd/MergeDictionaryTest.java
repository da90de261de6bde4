package com.seltezo.xwd;

import static com.seltezo.xwd.GuiTestSupport.click;
import static com.seltezo.xwd.GuiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

/** Dictionary → Merge word lists with each of its options. */
class MergeDictionaryTest {

	/** Merges the two lists into out with the given options chosen; returns out's lines. */
	private static Set<String> merge(CrosswordCreator cc, File out, String fixedScore,
			String... options) throws Exception {
		// The chooser opens in the folder last chosen and keeps a multi-selection in its list's
		// order, so the topmost list's name sorts first.
		File top = GuiTestSupport.writeWords("merge-a-top.dict", "newyork;30", "era;10", "cat;50");
		File low = GuiTestSupport.writeWords("merge-b-low.dict", "New York;60", "era;20", "dog;40");
		GuiTestSupport.answer("Open", d -> {
			JFileChooser chooser = GuiTestSupport.find(d, JFileChooser.class, c -> true);
			chooser.setSelectedFiles(new File[] {top, low});
			chooser.approveSelection();
		});
		GuiTestSupport.answer("Merge Dictionaries", d -> {
			DictionaryGui.field(d, 40).setText(out.getPath());
			click(d, JButton.class, "Add");
			for (String option : options)
				click(d, JRadioButton.class, option);
			DictionaryGui.all(d, javax.swing.JTextField.class).stream()
					.filter(f -> "5".equals(f.getText())).findFirst()
					.ifPresent(f -> f.setText(fixedScore));
			click(d, JButton.class, "OK");
		});
		DictionaryGui.choose(cc, "Dictionary", "Merge word lists");
		return Set.copyOf(Files.readAllLines(out.toPath()));
	}

	@Test
	void mergesWithEachScoreAndDuplicateOption() throws Exception {
		File dict = GuiTestSupport.writeWords("merge-main.dict", "cat;50", "tea;30");
		CrosswordCreator cc = DictionaryGui.start(dict, GuiTestSupport.grid("CAT", "_#_", "___"));
		File out = new File(GuiTestSupport.WORK, "merged.dict").getAbsoluteFile();

		// at first: scores from the files, duplicates as in the topmost list
		assertEquals(Set.of("newyork;30", "era;10", "cat;50", "dog;40"), merge(cc, out, "5"));
		assertEquals(Set.of("New York;60", "era;20", "cat;50", "dog;40"), merge(cc, out, "5",
				"Use highest score", "Use longest punctuation"));
		assertEquals(Set.of("newyork;7", "era;7", "cat;7", "dog;7"), merge(cc, out, "7",
				"Use fixed score: "));

		// into the loaded dictionary, which loads again; CrossFire.scores knows "era" only
		assertEquals(Set.of("newyork;45", "era;60", "cat;45", "dog;45"), merge(cc, dict, "5",
				"Use CrossFire score database"));
		onEdt(() -> {
			assertEquals(60, cc.getWordList().getWordScore("era"));
			assertEquals(45, cc.getWordList().getWordScore("dog"));
		});
	}
}
