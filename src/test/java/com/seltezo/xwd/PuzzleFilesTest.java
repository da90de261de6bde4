/*
 * Builds one shared window and puzzle, then checks that the puzzle survives a trip through each
 * file format, that saving keeps a backup, and that exports and prints produce the expected
 * images. Every user step goes through private Action fields run with invokeLater, while answer
 * waits for the dialog that step shows and fills it in on the event thread, so the test thread is
 * never blocked by a modal dialog. Printing is caught by a print service registered before the
 * window starts, which renders each page onto an image and appends the pages of each job to jobs.
 * Each test first resets the window to a fresh copy of the same puzzle.
 */
package com.seltezo.xwd;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Opens, saves, exports and prints puzzle files from the main window. Save, export and print are
 * disabled in the trial, so they run the Action the menu item runs; print goes to a print
 * service that renders the program's Printable onto images.
 */
class PuzzleFilesTest {

	/**
	 * Created once for the class; the other tests reach it through state(), act() and the dialogs
	 * they answer.
	 */
	static CrosswordCreator cc;
	/** Pages of each print job, in order. */
	static final List<List<BufferedImage>> jobs = new CopyOnWriteArrayList<>();

	/**
	 * The dictionary and the print service are set up before the window starts, so the window's
	 * print dialog can offer "image printer".
	 */
	@BeforeAll
	static void start() throws Exception {
		GuiTestSupport.useDictionary(GuiTestSupport.writeWords("files.dict", "cat", "tea"));
		PrintServiceLookup.registerService(imagePrinter());
		cc = GuiTestSupport.start(puzzle());
	}

	@BeforeEach
	void showPuzzle() {
		GuiTestSupport.onEdt(() -> {
			// A fresh puzzle per test keeps changes such as the clue set in
			// savesCfpKeepingOldFileAsBak out of later tests; the rebus panel is given the same
			// rebuses so it matches the grid.
			cc.setState(puzzle(), null);
			cc.getRebusPanel().setRebuses(puzzle().getRebuses());
		});
	}

	/** C A [TS] / A # E / T E A, with a circle, a rebus, header and clues a format can trip on. */
	static GridState puzzle() {
		// Cell 2 holds '!', which the rebus below turns into the letters "ts" shown as T; cell 4
		// is the block.
		GridState s = GuiTestSupport.grid("CA!", "A#E", "TEA");
		s.setRebuses(new RebusState(List.of(new RebusInfo("ts", '!', 'T'))));
		// Cell 8 is the bottom right square, the last A of TEA.
		s.setCircle(8, true);
		s.setTitle("Tea time");
		s.setAuthor("Ann Author");
		s.setCopyright("\u00a9 2024 Ann");
		s.setNotepad("A note");
		// Curly quotes, accents, an ampersand, a tag and an escaped entity test how each format
		// encodes and decodes text.
		String[] clues = {"Pets\u2019 \u201ccurly\u201d quotes", "Caf\u00e9 cr\u00e8me & <b> &gt;", "Kitten",
				"Rebus start"};
		int k = 0;
		// Direction 0 takes the first two clues and direction 1 the last two; the grid has exactly
		// four words, row 0, row 2, column 0 and column 2, so k ends at 4.
		for (int dir = 0; dir < 2; dir++)
			for (WordGrid.Word w : s.getSortedWords(dir))
				s.setClue(w.getWordIndex(), clues[k++]);
		return s;
	}

	static void assertSamePuzzle(GridState expected, GridState actual) {
		assertArrayEquals(expected.getChars(), actual.getChars());
		for (int i = 0; i < expected.getWordCount(); i++)
			assertEquals(expected.getClue(i), actual.getClue(i));
		// Only the first rebus is compared, as the puzzle has only one.
		assertEquals(expected.getRebuses().getRebus(0).letters, actual.getRebuses().getRebus(0).letters);
		assertEquals(expected.circles, actual.circles);
		assertEquals(expected.getTitle() + expected.getAuthor() + expected.getCopyright(),
				actual.getTitle() + actual.getAuthor() + actual.getCopyright());
	}

	@Test
	void opensEachFormatInNewGridDialog() throws Exception {
		GridState p = puzzle();
		File cfp = fresh("open.cfp");
		// Each writer builds its file straight from the same GridState, and the file is then
		// reopened through the window's new-grid dialog.
		new CFPGrid(p).write(new FileOutputStream(cfp));
		File puz = fresh("open.puz");
		new WritableAcrossLiteGrid(p).writeBinary(new FileOutputStream(puz));
		File txt = fresh("open.txt");
		new WritableAcrossLiteGrid(p).write(new OutputStreamWriter(new FileOutputStream(txt), UTF_8));
		File ipuz = fresh("open.ipuz");
		new IPuzGrid(p).write(new OutputStreamWriter(new FileOutputStream(ipuz), UTF_8));
		for (File f : List.of(cfp, puz, txt, ipuz))
			assertSamePuzzle(p, open(f));

		// The .jpz has only one clue, so only the letters and that clue, with its markup kept as
		// written, are compared.
		GridState jpz = open(writeJpz());
		assertArrayEquals(p.getChars(), jpz.getChars());
		assertEquals("<i>Pets</i> <b>and</b> more", jpz.getClue(jpz.getSortedWords(0).get(0).getWordIndex()));
		// a .jpz with no title, author or copyright still paints as a Puzzle
		new PuzzlePainter(jpz).doPaint(image(800, 1000).createGraphics(), 800, 1000);

		File grid = fresh("open.grid");
		// A .grid file is plain rows of the grid, so only the letters are compared.
		Files.writeString(grid.toPath(), "CAT\nA#E\nTEA\n");
		assertArrayEquals(GuiTestSupport.grid("CAT", "A#E", "TEA").getChars(), open(grid).getChars());

		GridState before = state();
		act("newGridAction");
		answer("New crossword", d -> {
			GuiTestSupport.click(d, AbstractButton.class, "Create new grid: ");
			// The fields are taken in the order fields() collects them; field 1 sets the width and
			// field 2 the height, as the assertions below show.
			fields(d).get(1).setText("4");
			fields(d).get(2).setText("5");
			GuiTestSupport.click(d, AbstractButton.class, "OK");
		});
		// The check is on identity: opening or creating a grid replaces the state object, so the
		// loop ends as soon as the window shows a new one.
		GuiTestSupport.await(() -> state() != before);
		assertEquals(4, state().getGrid().getWidth());
		assertEquals(5, state().getGrid().getHeight());

		File junk = fresh("junk.cfp");
		Files.writeString(junk.toPath(), "not a grid");
		act("newGridAction");
		// The dialog is kept because, after the error box is closed, it is still open and must be
		// cancelled.
		JDialog dialog = answer("New crossword", d -> {
			fields(d).get(0).setText(junk.getPath());
			GuiTestSupport.click(d, AbstractButton.class, "OK");
		});
		AtomicReference<Object> message = new AtomicReference<>();
		JDialog box = answer("Message", d -> {
			message.set(GuiTestSupport.find(d, JOptionPane.class, x -> true).getMessage());
			GuiTestSupport.click(d, AbstractButton.class, "OK");
		});
		GuiTestSupport.await(() -> !box.isShowing());
		// The full message is passed as the failure text, so an unexpected message shows in the
		// report.
		assertTrue(message.get().toString().startsWith("Couldn't load file"), message.get().toString());
		GuiTestSupport.onEdt(() -> GuiTestSupport.click(dialog, AbstractButton.class, "Cancel"));
	}

	@Test
	void savesCfpKeepingOldFileAsBak() throws Exception {
		// fresh deletes any earlier backup, so the backup read below can only come from this
		// test's second save.
		File bak = fresh("saved.cfp.bak");
		File cfp = save("saveFileAsAction", "Save file", "saved.cfp");
		assertSamePuzzle(puzzle(), readCfp(cfp));

		GuiTestSupport.onEdt(() -> state().setClue(0, "Changed"));
		// A plain save writes to the file chosen by Save As, showing a Saving file dialog that
		// closes when writing ends.
		act("saveFileAction");
		JDialog saving = dialog("Saving file");
		GuiTestSupport.await(() -> !saving.isShowing());
		assertEquals("Changed", readCfp(cfp).getClue(0));
		// The backup holds the file as it was before the quick save, with the original clue 0.
		assertSamePuzzle(puzzle(), readCfp(bak));

		// the file's folder is gone at the next quick save: the user is told it wasn't saved
		File folder = fresh("gone");
		folder.mkdir();
		File lost = save("saveFileAsAction", "Save file", "gone/lost.cfp");
		// Deleting the file and then its folder leaves the quick save with a path that can no
		// longer be written.
		assertTrue(lost.delete() && folder.delete());
		act("saveFileAction");
		AtomicReference<Object> message = new AtomicReference<>();
		JDialog box = answer("Message", d -> {
			message.set(GuiTestSupport.find(d, JOptionPane.class, x -> true).getMessage());
			GuiTestSupport.click(d, AbstractButton.class, "OK");
		});
		GuiTestSupport.await(() -> !box.isShowing());
		// The message names the lost file by its absolute path, as fresh returns it.
		assertEquals("Couldn't write grid to file: " + lost, message.get());
	}

	@Test
	void exportsEveryFormat() throws Exception {
		GridState p = puzzle();
		File txt = save("exportTextAction", "Export Across Lite text", "export.txt");
		File puz = save("exportBinaryAction", "Export Across Lite binary", "export.puz");
		File ipuz = save("exportIPuzAction", "Export ipuz", "export.ipuz");
		for (File f : List.of(txt, puz, ipuz))
			assertSamePuzzle(p, open(f));
		// The Across Lite binary is also checked byte by byte for its checksums, beyond reading
		// back its contents.
		assertPuzChecksums(Files.readAllBytes(puz.toPath()));

		File words = save("exportWordsAction", "Export numbers, clues & words", "words.txt");
		List<String> lines = Files.readAllLines(words.toPath(), UTF_8);
		assertEquals("Across", lines.get(0));
		assertEquals("3\t" + p.getClue(p.getSortedWords(0).get(1).getWordIndex()) + "\ttea", lines.get(2));
		assertEquals("Down", lines.get(4));

		BufferedImage grid = ImageIO.read(save("exportGridAction", "Export PNG Image", "grid.png"));
		BufferedImage solution = ImageIO.read(save("exportSolutionAction", "Export PNG Image", "solution.png"));
		BufferedImage puzzle = ImageIO.read(save("exportPuzzleAction", "Export Puzzle Image", "puzzle.png"));
		assertEquals(36 * 3 + 1, grid.getWidth());
		assertEquals(36 * 3 + 1, solution.getHeight());
		assertEquals(1125 + 2 * 75, puzzle.getWidth());
		assertEquals(1500 + 2 * 75, puzzle.getHeight());
		// dark counts drawn pixels, so a count above zero shows the image is not blank.
		assertTrue(dark(grid) > 0 && dark(puzzle) > 0);
		assertTrue(dark(solution) > dark(grid), "the solution shows its letters");
	}

	@Test
	void printsEachPageSet() throws Exception {
		Preferences prefs = Preferences.userRoot().node(CrosswordCreator.PREFS_NODE);
		// Removing the saved address makes the submission print ask for it in the Address Info
		// dialog.
		prefs.remove("mailing address");
		List<BufferedImage> solution = print("printSolutionAction");
		List<BufferedImage> puzzle = print("printPuzzleAction");
		act("printNYTAction");
		answer("Address Info", d -> {
			GuiTestSupport.find(d, JTextArea.class, x -> true).setText("1 Main St\nTown");
			GuiTestSupport.click(d, AbstractButton.class, "OK");
		});
		// null skips running an action, since printNYTAction was already started and its print
		// dialog follows the address dialog.
		List<BufferedImage> submission = print(null);
		List<BufferedImage> grid = print("printGridAction");
		GridState blank = GuiTestSupport.grid("___", "_#_", "___");
		// Giving the blank grid the same circle as the puzzle makes it differ from the puzzle only
		// in its letters.
		blank.setCircle(8, true);
		GuiTestSupport.onEdt(() -> cc.setState(blank, null));
		List<BufferedImage> empty = print("printGridAction");

		assertEquals(1, grid.size());
		assertEquals(612, grid.get(0).getWidth());
		assertEquals(792, grid.get(0).getHeight());
		assertTrue(dark(grid.get(0)) > 0);
		// The grid print of the full puzzle must match the blank grid pixel for pixel, so letters
		// must not be drawn.
		assertArrayEquals(rgb(empty.get(0)), rgb(grid.get(0)), "the grid prints without its letters");
		assertTrue(dark(solution.get(0)) > dark(grid.get(0)), "the solution shows its letters");
		assertEquals(1, puzzle.size());
		assertTrue(dark(puzzle.get(0)) > 0);
		// blank grid, solved grid, clues
		assertEquals(3, submission.size());
		for (BufferedImage page : submission)
			assertTrue(dark(page) > 0);
		// Answering the address dialog also stores the address in the settings.
		assertEquals("1 Main St\nTown", prefs.get("mailing address", null));
	}

	@Test
	void readsIpuzNumbersAsTheWriterEmitsThem() {
		// markers, an answer and a clue label given as numbers
		String json = "{\"version\":\"http://ipuz.org/v2\",\"kind\":[\"http://ipuz.org/crossword#1\"],"
				+ "\"empty\":0,\"block\":-1,\"dimensions\":{\"width\":2,\"height\":2},"
				+ "\"puzzle\":[[2,-1],[0,-1]],\"solution\":[[\"A\",-1],[7,-1]],"
				+ "\"clues\":{\"Across\":[],\"Down\":[[2,\"A &amp;gt; 7\"]]}}";
		// In this JSON the puzzle marks cell 0 with the number 2, cell 2's solution is the number
		// 7, and a down clue is given as the pair 2 and its text.
		IPuzGrid grid = IPuzGrid.read(new StringReader(json));
		// The number marking cell 0 is kept as the string "2", keyed by the cell index.
		assertEquals(Map.of(0, "2"), grid.cellNumbers);
		GridState s = new GridState(grid);
		assertArrayEquals(new char[] {'a', '\u007f', '7', '\u007f'}, s.getChars());
		// Reading turns "&amp;gt;" into "&gt;", removing one level of escaping.
		assertEquals("A &gt; 7", s.getClue(s.getSortedWords(1).get(0).getWordIndex()));
	}

	@Test
	void paintsPuzzleHeaderWithOnlyTitleOrAuthor() {
		// Two page sizes are painted, one small and one larger, so each header case is checked at
		// both sizes.
		for (int size : new int[] {100, 700}) {
			// the page with neither, which the one given must change
			GridState none = puzzle();
			none.setTitle("");
			none.setAuthor("");
			BufferedImage bare = image(size, size);
			new PuzzlePainter(none).doPaint(bare.createGraphics(), size, size);
			for (String[] header : new String[][] {{"Title", ""}, {"", "Author"}}) {
				GridState s = puzzle();
				s.setTitle(header[0]);
				s.setAuthor(header[1]);
				BufferedImage page = image(size, size);
				new PuzzlePainter(s).doPaint(page.createGraphics(), size, size);
				assertTrue(dark(page) > 0);
				// The page with only a title, and the one with only an author, must each differ
				// from the page with neither.
				assertFalse(Arrays.equals(rgb(bare), rgb(page)), header[0] + header[1]);
			}
		}
	}

	@Test
	void gridOfAnotherSizeIsLaidOutAnew() {
		// painted at one size, as the grid image export paints it, before and after the grid changes
		GuiTestSupport.onEdt(() -> {
			GridDisplay display = cc.getDisplay();
			Dimension size = new Dimension(200, 200);
			Graphics g = image(200, 200).createGraphics();
			// The first paint lays out the 3 by 3 grid at 200 by 200 pixels; the second comes
			// after a switch to a 4 by 4 grid at the same size.
			display.paintGrid(g, size, true, true, false, false);
			cc.setState(GuiTestSupport.grid("CATS", "A##E", "TEAS", "SEAT"), null);
			display.paintGrid(g, size, true, true, false, false);
			// The 4 by 4 grid must be centred again: if cells were 40 pixels, the offset would be
			// (200 - 160) / 2 = 20.
			assertEquals((200 - 4 * display.lastLayout.cellSize) / 2, display.lastLayout.xOffset);
		});
	}

	// ---------------------------------------------------------------- the user's side

	/** Runs, on the event thread, the Action a menu item or tool button runs. */
	static void act(String field) throws Exception {
		// The Actions are private fields of CrosswordCreator, so they are read by name through
		// reflection.
		Field f = CrosswordCreator.class.getDeclaredField(field);
		f.setAccessible(true);
		Action action = (Action) f.get(cc);
		// invokeLater returns at once, so when the action opens a modal dialog the test thread is
		// still free to wait for and answer it.
		SwingUtilities.invokeLater(() -> action.actionPerformed(
				new ActionEvent(cc.getPanel(), ActionEvent.ACTION_PERFORMED, null)));
	}

	static JDialog dialog(String title) {
		// waitFor is given a test that matches only a showing JDialog with exactly this title.
		return (JDialog) GuiTestSupport.waitFor(w -> w instanceof JDialog && w.isShowing()
				&& title.equals(((JDialog) w).getTitle()));
	}

	/** Waits for the dialog and does in it, on the event thread, what the user does. */
	static JDialog answer(String title, Consumer<JDialog> user) {
		JDialog d = dialog(title);
		// The user's steps run later on the event thread, so clicking OK may open another modal
		// dialog without blocking the test thread.
		SwingUtilities.invokeLater(() -> user.accept(d));
		return d;
	}

	/** Runs the action and names a new file in the program's save dialog that comes up. */
	static File save(String field, String title, String name) throws Exception {
		// Starting from a deleted file means the file exists afterwards only if the program wrote
		// it.
		File file = fresh(name);
		act(field);
		JDialog d = answer(title, x -> {
			fields(x).get(0).setText(file.getPath());
			GuiTestSupport.click(x, AbstractButton.class, "OK");
		});
		// The save dialog closing marks the end of the step; the file is then read by the caller.
		GuiTestSupport.await(() -> !d.isShowing());
		return file;
	}

	/** Opens the file in the new-grid dialog and returns the grid the main window then shows. */
	static GridState open(File file) throws Exception {
		GridState before = state();
		act("newGridAction");
		answer("New crossword", d -> {
			fields(d).get(0).setText(file.getPath());
			GuiTestSupport.click(d, AbstractButton.class, "OK");
		});
		GuiTestSupport.await(() -> state() != before);
		return state();
	}

	/** Runs the print action (or goes on with one already run), prints and returns the pages. */
	static List<BufferedImage> print(String field) throws Exception {
		// The job count before printing is the index the new job will get in jobs.
		int done = jobs.size();
		if (field != null)
			act(field);
		answer("Print", d -> {
			// Choosing the registered service by name sends the pages to imagePrinter instead of a
			// real printer.
			GuiTestSupport.find(d, JComboBox.class, x -> true).setSelectedItem("image printer");
			GuiTestSupport.click(d, AbstractButton.class, "Print");
		});
		// Print jobs arrive on another thread, so the test polls until the new job's pages have
		// been added.
		GuiTestSupport.await(() -> jobs.size() > done);
		return jobs.get(done);
	}

	static GridState readCfp(File file) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			return new GridState(CFPGrid.read(in));
		}
	}

	static GridState state() {
		AtomicReference<GridState> s = new AtomicReference<>();
		// The state is read on the event thread and handed back to the test thread through the
		// reference.
		GuiTestSupport.onEdt(() -> s.set(cc.getDisplay().getState()));
		return s.get();
	}

	static List<JTextField> fields(Container root) {
		List<JTextField> found = new ArrayList<>();
		// add always returns true, so the predicate is always false, and every text field that
		// find visits is collected in the order visited.
		GuiTestSupport.find(root, JTextField.class, f -> !found.add(f));
		return found;
	}

	static File fresh(String name) {
		GuiTestSupport.WORK.mkdirs();
		// Absolute paths let the messages compared in savesCfpKeepingOldFileAsBak match the file's
		// path exactly.
		File f = new File(GuiTestSupport.WORK, name).getAbsoluteFile();
		f.delete();
		return f;
	}

	static File writeJpz() throws Exception {
		File f = fresh("open.jpz");
		StringBuilder x = new StringBuilder("<crossword-compiler><rectangular-puzzle><crossword>"
				+ "<grid width=\"3\" height=\"3\">");
		// The cells run row by row; cell 2 holds the rebus "TS" and null marks the block at cell
		// 4.
		String[] cells = {"C", "A", "TS", "A", null, "E", "T", "E", "A"};
		for (int i = 0; i < 9; i++)
			x.append("<cell x=\"" + (i % 3 + 1) + "\" y=\"" + (i / 3 + 1)
					+ (cells[i] == null ? "\" type=\"block\"/>" : "\" solution=\"" + cells[i] + "\"/>"));
		x.append("</grid><word id=\"1\" x=\"1-3\" y=\"1\"/><clues><clue word=\"1\" number=\"1\">"
				+ "<i>Pets</i> <b>and</b> more</clue></clues></crossword></rectangular-puzzle></crossword-compiler>");
		// The XML goes into a zip with one entry named puzzle.xml, which is the .jpz file the
		// program opens.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			z.putNextEntry(new ZipEntry("puzzle.xml"));
			z.write(x.toString().getBytes(UTF_8));
		}
		return f;
	}

	// ---------------------------------------------------------------- checks

	/** Checks the file, header and masked checksums of an Across Lite binary file. */
	static void assertPuzChecksums(byte[] b) {
		// The product of the bytes at 44 and 45 is used as the cell count n; the board holds n
		// solution bytes followed by n grid bytes from offset 52.
		int n = b[44] * b[45];
		// The 8 bytes from offset 44 give the header checksum, which is stored little-endian at
		// offset 14.
		int cib = sum(b, 44, 8, 0);
		assertEquals(cib, le(b, 14));
		// The file checksum starts from the header checksum and continues over both halves of the
		// board.
		int all = sum(b, 52, 2 * n, cib);
		int text = 0;
		int clues = le(b, 46);
		// title, author and copyright count with their NUL, clues without
		for (int i = 0, p = 52 + 2 * n; i < 3 + clues; i++) {
			int end = p;
			while (b[end] != 0)
				end++;
			if (end > p) {
				all = sum(b, p, end - p + (i < 3 ? 1 : 0), all);
				text = sum(b, p, end - p + (i < 3 ? 1 : 0), text);
			}
			// p moves past the NUL to the start of the next string.
			p = end + 1;
		}
		assertEquals(all, le(b, 0));
		// The four checksums masked into the file: header, solution half, grid half and text.
		int[] parts = {cib, sum(b, 52, n, 0), sum(b, 52 + n, n, 0), text};
		for (int i = 0; i < 4; i++) {
			// Each low byte is XORed with a letter of "ICHE" and stored from offset 16; each high
			// byte with a letter of "ATED", from offset 20.
			assertEquals("ICHE".charAt(i) ^ (parts[i] & 0xff), b[16 + i] & 0xff);
			assertEquals("ATED".charAt(i) ^ (parts[i] >> 8), b[20 + i] & 0xff);
		}
	}

	static int sum(byte[] b, int offset, int length, int ck) {
		for (int i = offset; i < offset + length; i++)
			ck = ((ck >> 1) | ((ck & 1) << 15)) + (b[i] & 0xff) & 0xffff;
		return ck;
	}

	static int le(byte[] b, int offset) {
		// Reads a 16-bit little-endian value, with the low byte first.
		return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8;
	}

	static BufferedImage image(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// Pages start white, so that dark counts only what was drawn.
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		return image;
	}

	static int[] rgb(BufferedImage image) {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	static int dark(BufferedImage image) {
		int count = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xff) < 128)
					count++;
		return count;
	}

	/** A print service that renders each page of a job onto an image, in place of a printer. */
	static PrintService imagePrinter() {
		// The job sits in an array so the service's handler, created first, can return the job
		// assigned after it.
		DocPrintJob[] job = new DocPrintJob[1];
		PrintService service = proxy(PrintService.class, (name, args) -> switch (name) {
			// The print dialog shows the service by name, which is how print() picks it.
			case "getName", "toString" -> "image printer";
			case "isDocFlavorSupported" -> true;
			case "getSupportedDocFlavors" -> new DocFlavor[] {DocFlavor.SERVICE_FORMATTED.PAGEABLE};
			case "getSupportedAttributeCategories" -> new Class<?>[0];
			case "getAttributes" -> new HashPrintServiceAttributeSet();
			case "createPrintJob" -> job[0];
			default -> null;
		});
		job[0] = proxy(DocPrintJob.class, (name, args) -> {
			if (name.equals("print")) {
				Pageable book = (Pageable) ((Doc) args[0]).getPrintData();
				PageFormat format = book.getPageFormat(0);
				List<BufferedImage> pages = new ArrayList<>();
				// Up to 10 pages are rendered; a page is added only after its print call returns
				// PAGE_EXISTS, so a 3-page job renders pages 0 to 2 and stops at page 3 without
				// adding it.
				for (BufferedImage page; pages.size() < 10; pages.add(page)) {
					page = image((int) format.getWidth(), (int) format.getHeight());
					Graphics2D g = page.createGraphics();
					// Drawing starts in black, as on a fresh page.
					g.setColor(Color.black);
					if (book.getPrintable(pages.size()).print(g, format, pages.size()) != Printable.PAGE_EXISTS)
						break;
				}
				jobs.add(pages);
			}
			// The job answers getPrintService with the service so the two point at each other.
			return name.equals("getPrintService") ? service : null;
		});
		return service;
	}

	interface Answers {
		Object answer(String method, Object[] args) throws Exception;
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, Answers answers) {
		return (T) Proxy.newProxyInstance(PuzzleFilesTest.class.getClassLoader(), new Class<?>[] {type},
				(self, m, args) -> {
					// equals and hashCode are answered here by identity and a constant, so the
					// proxies can be compared and stored without reaching the Answers.
					Object r = m.getName().equals("equals") ? (Object) (self == args[0])
							: m.getName().equals("hashCode") ? 1 : answers.answer(m.getName(), args);
					// Methods returning boolean get false in place of null, since returning null
					// for a primitive return type from a proxy throws a NullPointerException.
					return r == null && m.getReturnType() == boolean.class ? false : r;
				});
	}
}
