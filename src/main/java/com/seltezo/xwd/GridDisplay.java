package com.seltezo.xwd;

import com.seltezo.util.GUIUtil;
import com.seltezo.util.GridHelper;
import com.seltezo.util.IntSet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Displays a crossword grid with its selection, overlays, tooltips and
 * printing support.
 */
@SuppressWarnings("serial")
public class GridDisplay extends JPanel
{
	/*
	 * Paint constants
	 */
	/** The default color used to highlight a word in view. */
	public static final Color DEFAULT_WORD_SELECTION =
		new Color(0xAACCFF);
	/** The default color used to highlight a specific character. */
	public static final Color DEFAULT_CHAR_SELECTION =
		new Color(0x7777FF);
	/**
	 * The color used to highlight a block square that is associated
	 * with the selection (if selection is off a block).
	 */
	public final static Color SELECTED_BLOCK_COLOR = new Color(0x666666);

	/** The color used for the "selected character" */
	public final Color selectedCharColor;
	/** The color used for the "word containing the selected character" */
	public final Color selectedWordColor;

	/**
	 * Creates a grid display with the default font and the given
	 * selection colors.
	 */
	public GridDisplay(Color selectedCharColor, Color selectedWordColor)
	{
		this(getDefaultFont(), selectedCharColor, selectedWordColor);
	}

	/**
	 * Creates a new grid display, specifying different selection colors.
	 */
	public GridDisplay(Font font,
		Color selectedCharColor, Color selectedWordColor)
	{
		super();

		baseFont = font;

		this.selectedCharColor = selectedCharColor;
		this.selectedWordColor = selectedWordColor;

		GridHelper gh = new GridHelper(this);

		gh.stretch().space().advance();

		gh.add(painter).add(vScroll).advance(0,1.0);
		gh.add(hScroll).advance();

		AdjustmentListener l = new AdjustmentListener()
			{
				@Override
                public void adjustmentValueChanged(AdjustmentEvent e)
				{
					painter.repaint();
				}
			};
		vScroll.addAdjustmentListener(l);
		hScroll.addAdjustmentListener(l);

		setOpaque(true);
		setForeground(Color.black);

		ToolTipManager.sharedInstance().registerComponent(this);
		addFocusListener(repaintFocusListener);
		addMouseListener(new MouseAdapter()
			{
				@Override
                public void mouseEntered(MouseEvent e)
				{
					inGrid = true;
					updateDelays();
				}
				@Override
                public void mouseExited(MouseEvent e)
				{
					inGrid = false;
					updateDelays();
				}
			});
	}
	
	/**
	 * Create a grid display with the default colors.
	 */
	public GridDisplay(GridState state)
	{
		this(DEFAULT_CHAR_SELECTION, DEFAULT_WORD_SELECTION);
		/*
		 * constructor is not overridable, so we are safe in calling this.
		 */
		setState(state, true);		// side effect will repaint
	}
	
	/**
	 * Create a grid display with the default colors and
	 * given base font.
	 */
	public GridDisplay(Font font,GridState state)
	{
		this(font,DEFAULT_CHAR_SELECTION, DEFAULT_WORD_SELECTION);
		/*
		 * constructor is not overridable, so we are safe in calling this.
		 */
		setState(state, true);
	}
	
	private static final Color THEME_COLOR = new Color(0x880099);

	private final Color circleColor = new Color(96,96,96);

	/**
	 * Falls back to a 24-point bold SansSerif if the bundled font cannot be loaded; both are 24
	 * points, the size computeLayout assumes.
	 */
	protected static Font getDefaultFont()
	{
		Font f;
		try
		{
			try (InputStream is =
				GridDisplay.class.getResourceAsStream(
						"resources/VeraMoBd.ttf"))
			{
				f = Font.createFont(Font.TRUETYPE_FONT, is);
			}
			f = f.deriveFont(24f);
		}
		catch (Exception e)
		{
			f = new Font("SansSerif",Font.BOLD,24);
		}
		return f;
	}
	
	/**
	 * A FocusListener object that only serves to repaint the component
	 * whenever focus is switched. The side effect is that we will get
	 * a "soft" highlight when focus is on the grid.
	 */
	FocusListener repaintFocusListener = new FocusListener()
		{
			@Override
            public void focusGained(FocusEvent e)
			{
				repaint();
			}

			@Override
            public void focusLost(FocusEvent e)
			{
				repaint();
			}
		};

	protected final TreeSet<DisplaySet> displays = new TreeSet<DisplaySet>();

	private final HashMap<String,DisplaySet> displayNames =
		new HashMap<String,DisplaySet>();

	/*
	 * Preferences
	 */
	/** true if theme letters should be shown. Always repaint() after changing */
	private boolean showThemeLetters = true;		

	/** true if word numbers should be shown. repaint() after changing. */
	protected boolean showWordNumbers = true;

	/**
	 * The minimum size of a crossword grid's square in pixels.
	 */
	protected int minSquareSize = 11;			
	private int maxSquareSize = Integer.MAX_VALUE;

	/** The default preferred size of a grid square in pixels. */
	public static final int DEFAULT_SQUARE_SIZE = 36;
	private int preferredSquareSize = DEFAULT_SQUARE_SIZE;

	protected final AuxGridDisplay painter = new AuxGridDisplay();
	protected RebusState rebuses = null;

	/*
	 * Cached info
	 */
	protected int width;				
	protected int height;
	protected GridState state;
	private final Font baseNumberFont = new Font("Dialog",Font.PLAIN,24);
	protected final Font baseFont;

	/*
	 * Selection info
	 */
	private boolean selectionVertical = false;

	/** A set of integers representing the letters currently selected. */
	protected IntSet wordSelection = new IntSet();

	/** The currently selected character, or -1. */
	private int selectedChar = -1;

	private final ArrayList<Runnable> selectActions =
		new ArrayList<Runnable>();

	/*
	 * Computed information for the last paint op.
	 */
	MyLayout lastLayout = null;

	boolean lastShowNumbers = false;
	Dimension lastSize = null;
	boolean lastIsPrinter = false;

	GridState oldState;
	
	/**
	 * The last tooltip text used
	 */
	protected String lastToolTip;
	
	/**
	 * The character under consideration for the last tooltip update.
	 */
	protected int lastToolTipChar;

	/*
	 * Tooltip information
	 */
	boolean ttComputing = false;
	boolean ttUpdatePending = false;
	int oldInitDelay = -1;
	int oldDismissDelay = -1;
	protected boolean inGrid = false;
	boolean virtuallyInGrid = false;
	boolean delayAdjusted = false;

	/*
	 * Printing information
	 */
	protected WeakHashMap<PageFormat,MyLayout> printMap =
		new WeakHashMap<PageFormat,MyLayout>();

	/**
	 * Return the index of the selected character.
	 */
	public int getSelection()
	{
		return selectedChar;
	}

	/**
	 * Get the preferred presentation of the current selection as a vertical
	 * or horizontal word across the selected character.
	 * @return true if the selection is the vertical word, false if the
	 * horizontal.
	 */
	public boolean isSelectionVertical()
	{
		return selectionVertical;
	}

	/**
	 * Set the character selection, and also update the selected word
	 * based on the notable words in/out of the selection.
	 */
	public void setSelection(int ch)
	{
		selectedChar = ch;
		updateSelectedWord();
	}

	/**
	 * Set the character selection and present preference, and also update
	 * the selected word based on the notable words in/out of the selection.
	 */
	public void setSelection(int ch, boolean vertical)
	{
		selectedChar = ch;
		selectionVertical = vertical;
		updateSelectedWord();
	}

	/**
	 * Set the given word as the selection in/out
	 * @param wordIndex the 0-based index of the word to display.
	 */
	public void setSelectedWord(int wordIndex)
	{
		if (wordIndex == -1)
		{
			setSelection(-1, false);
			return;
		}
		
		WordGrid.Word w = state.getWord(wordIndex);
		int ch = w.getLetterIndex(0);
		
		// A word counts as vertical when its second letter is not the very next index; a
		// one-letter word is treated as horizontal.
		boolean selVertical = w.getLetterCount() >= 2 &&
			(w.getLetterIndex(1) != ch + 1);
		
		setSelection(ch, selVertical);
	}
	
	/**
	 * Get the currently selected word
	 * ASSERT(getSelectedWord() == w) implies w.containsLetter(getSelection())
	 * @return the word index selected or -1 if
	 * <ul>
	 * <li>selection == (no selection)</li>
	 * <li>no state exists</li>
	 * </ul>
	 */
	public int getSelectedWord()
	{
		if (state == null)
			return -1;
		
		WordGrid g = state.getGrid();
		
		int s = selectedChar;
		if (s < 0)
			return -1;
		
		for (int i = 0, max = g.getCrossWordCount(s); i < max; ++i)
		{
			WordGrid.Word w = g.getWord(g.getCrossWord(s,i));
			
			// One-letter words have no second index to compare, so they are skipped and never
			// returned.
			if (w.getLetterCount() < 2)		// too short to have an orientation
				continue;
		    
		    // Indices are row-major, so consecutive letters of a vertical word differ by the grid
		    // width (e.g. 3 and 18 on a 15-wide grid); a difference above 1 can only mean a row
		    // step.
		    boolean isWordVertical =
		        w.getLetterIndex(1) - w.getLetterIndex(0) > 1;
			
			if (isWordVertical == selectionVertical)
				return w.getWordIndex();
		}
		
		return -1;
	}

	protected void updateSelectedWord()
	{
		update: synchronized (this)
		{
			// A fresh set is built each time, so with no selection (-1) the word highlight is left
			// empty.
			wordSelection = new IntSet();
			int selectedChar = this.selectedChar;
			
			if (selectedChar == -1)
				break update;
	
			// lsx/lsy are inclusive left/top bounds and sx/sy exclusive right/bottom bounds, in
			// squares. On a 15-wide grid, index 32 gives lsx 2, sx 3, lsy 2, sy 3; the loop below
			// widens them to cover the whole word.
			int lsx = selectedChar % width, sx = lsx + 1;
			int lsy = selectedChar / width, sy = lsy + 1;
			int msx = lsx, msy = lsy;
	
			WordGrid.Word w = state.getGrid().getWordAt(
					selectedChar, selectionVertical?1:0, true);
			if (w != null)
			{
				int lmax = w.getLetterCount();
				for (int i = 0; i < lmax; ++i)
				{
					int idx = w.getLetterIndex(i);
					int x = idx % width, y = idx / width;
	
					lsx = Math.min(lsx, x);
					sx = Math.max(sx, x + 1);
					lsy = Math.min(lsy, y);
					sy = Math.max(sy, y + 1);
	
					wordSelection.add(idx);
				}
			}
	
			if (hScroll.isVisible())
			{
				/*
				 * If selection begins beyond the left edge, or ends beyond the
				 * right edge, bring into view.
				 */
				int hidx = hScroll.getValue();
				// pvx is the number of whole squares visible; when the painter is narrower than
				// one square it is 0 and the right-edge checks are skipped.
				int pvx = painter.getWidth() / this.squareSize;
	
				// Word starts left of the view but ends inside it: scroll left to its start, or
				// only far enough to keep its end visible. E.g. hidx 5, pvx 10, word 3..7 sets the
				// value to 3.
				if ((lsx < hidx) && (sx < (hidx + pvx)))
				{
					hScroll.setValue(Math.max(lsx, sx - pvx));
				}
				else if (pvx > 0)
				{
					if ((sx > hidx + pvx) && (lsx > hidx))
						hScroll.setValue(Math.min(sx - pvx, lsx));
				}
	
				/*
				 * If entire selection cannot be seen, bring last selection
				 * into view.
				 */
				if (msx < hidx)
				{
					hScroll.setValue(msx);
				}
				else if (pvx > 0)
				{
					if ((msx + 1) > (hidx + pvx))
						hScroll.setValue((msx + 1) - pvx);
				}
			}
	
			if (vScroll.isVisible())
			{
				/*
				 * If selection begins above top edge, bring into view.
				 */
				int vidx = vScroll.getValue();
				int pvy = painter.getHeight() / this.squareSize;
	
				if ((lsy < vidx) && (sy < (vidx + pvy)))
				{
					vScroll.setValue(Math.max(lsy, sy - pvy));
				}
				else if (pvy > 0)
				{
					if ((sy > vidx + pvy) && (lsy > vidx))
						vScroll.setValue(Math.min(sy - pvy, lsy));
				}
	
				/*
				 * If entire selection cannot be seen, bring last selection
				 * into view.
				 */
				if (msy < vidx)
				{
					vScroll.setValue(msy);
				}
				else if (pvy > 0)
				{
					if ((msy + 1) > (vidx + pvy))
						vScroll.setValue((msy + 1) - pvy);
				}
			}
		}
		
		// Runs after the lock is released; listeners see the updated word highlight and scroll
		// positions.
		repaint();
		
		for (Runnable r : selectActions)
		{
			r.run();
		}
	}

	public void setSelectionVertical(boolean vertical)
	{
		selectionVertical = vertical;
		updateSelectedWord();
	}

	/*
	 * Mapping functions
	 */
	public int getSquareIndex(Point p)
	{
		Dimension d = virtualSize();
		int cs = this.squareSize;
		// Same origin as painting: the grid is centred horizontally in the virtual size,
		// top-aligned, and shifted by whole scrolled squares. E.g. 800 px wide, 15 columns of 36:
		// (800 - 540) / 2 = 130.
		int xo = (d.width - width * cs) / 2 - cs * hScroll.getValue();
		int yo = 0 - cs * vScroll.getValue();

		int mx = (p.x < xo) ? -1 : (p.x - xo) / cs;
		if ((mx < 0) || (mx >= width))
			return -1;
		int my = (p.y < yo) ? -1 : (p.y - yo) / cs;
		if ((my < 0) || (my >= height))
			return -1;

		return my * width + mx;
	}

	public java.awt.Point getSelectedPoint()
	{
		if (selectedChar == -1)
			return null;

		Dimension d = virtualSize();
		int cs = this.squareSize;
		int xo = (d.width - width * cs) / 2 - cs * hScroll.getValue();
		int yo = 0 - cs * vScroll.getValue();

		int mx = selectedChar % width;
		int my = selectedChar / width;
		// The returned point lies 2 pixels inside the bottom-right corner of the selected square.
		return new java.awt.Point(mx * cs + xo + cs - 2, my * cs + yo + cs - 2);
	}

	/**
	 * Return the effective size of this component
	 */
	private Dimension virtualSize()
	{
		return (virtualSize == null) ? this.getSize() : virtualSize;
	}

	protected MyLayout computeLayout(Graphics g, boolean wither,
			java.awt.Dimension d, boolean isPrint)
	{
		// Reuses the previous layout while size, number flag and printer flag are unchanged;
		// setRebuses clears lastSize to force a rebuild.
		if (d.equals(lastSize) && (lastShowNumbers == wither)
				&& (lastIsPrinter == isPrint))
			return lastLayout;

		lastSize = d;
		lastIsPrinter = isPrint;
		lastShowNumbers = wither;
		Graphics2D g2 = GUIUtil.setHighQualityHints(g);

		MyLayout cl = new MyLayout();
		FontRenderContext frc = g2.getFontRenderContext();

		StringBuffer sb = new StringBuffer();
		// The first 36 characters are A-Z then 0-9; only those are measured below, but every
		// character here gets glyph metrics, and drawGlyph draws nothing for characters outside
		// this list.
		for (char c = 'A'; c <= 'Z'; ++c)
			sb.append(c);
		for (char c = '0'; c <= '9'; ++c)
			sb.append(c);

		String extra =
			"àáâãäåçèéêëìíîïñòóôõöøùúûüýÿ,.?!;:~@#$%^&|_=-+*/\\`'\"<>()[]{}";
		for (int i = 0; i < extra.length(); ++i)
			sb.append(Character.toUpperCase(extra.charAt(i)));

		// optimization - layout etc. only on [A-Z0-9]
		String headerLetters = sb.toString();
		GlyphVector hgv = this.baseFont.createGlyphVector(frc, headerLetters);
		double maxAscent = 0, maxDescent = 0;
		double mByA = 0, aByM = 0;
		double wid = 0;
		// 36 is the 26 letters plus 10 digits at the start of headerLetters.
		for (int i = 0; i < 36; ++i)
		{
			GlyphMetrics gm = hgv.getGlyphMetrics(i);
			Rectangle2D vb = gm.getBounds2D();

			double boxTop = vb.getY(), boxBot = boxTop + vb.getHeight();
			// Normalizes bounds so boxTop is never below boxBot.
			if (boxBot < boxTop)
			{
				double swap = boxTop;
				boxTop = boxBot;
				boxBot = swap;
			}

			// In glyph space y grows downward; clamping keeps boxTop at or above the baseline (0
			// or less) and boxBot at or below it (0 or more).
			if (boxBot < 0)
				boxBot = 0;
			if (boxTop > 0)
				boxTop = 0;

			maxAscent = Math.max(boxBot, maxAscent);
			maxDescent = Math.min(boxTop, maxDescent);
			wid = Math.max(vb.getWidth(), wid);

			// mByA sums the parts above the baseline (each 0 or less), aByM the parts below (each
			// 0 or more), over the 36 glyphs.
			mByA += boxTop;
			aByM += boxBot;
		}

		// maxAscent becomes the padded glyph height used for scaling
		double aByMRatio;
		// Pads by 1.5 times the smaller average extent. E.g. tops summing to -720 and bottoms to
		// 36 take the else branch: aByMRatio = 36 * 1.5 / 36 = 1.5 and maxAscent = tallest glyph
		// height + 1.5.
		if (aByM > -mByA)
		{
			aByMRatio = (-mByA) * 1.5 / 36;
			maxAscent += aByMRatio;
		}
		else
		{
			aByMRatio = (aByM) * 1.5 / 36;
			maxAscent = -maxDescent + aByMRatio;
		}
		/*
		 * Okay, now we know how to lay out the glyphs. Now lets figure out how
		 * much space we need in the margins.
		 */
		cl.lineWidth = isPrint ? 0.5f : 1f;

		// One pixel is reserved for the closing border line, then the size is clamped to
		// [minSquareSize, maxSquareSize] and at least 1. E.g. 541x541 for 15x15 gives 540 / 15 =
		// 36.
		cl.cellSize =
			Math.min(Math.max(Math.min((d.width - 1) / width, (d.height - 1)
					/ height), this.minSquareSize), this.maxSquareSize);
		if (cl.cellSize < 1)
			cl.cellSize = 1;
		cl.letterSize = cl.cellSize;
		cl.numberSize = 0;
		cl.numberFont = null;
		cl.numberFontBase = 0;

		if (wither)
		{
			// The number band starts at a quarter of the cell and is raised toward a minimum
			// without exceeding a fraction of the cell. E.g. cellSize 36: 9 is below 13, so
			// min(13, 11) = 11, which is already at least 8.
			cl.numberSize = cl.cellSize / 4;
			int minNumberSize = isPrint ? 11 : 13;
			int minLetterSize = isPrint ? 7 : 8;

			if (cl.numberSize < minNumberSize)
				cl.numberSize = Math.min(minNumberSize,
						(int) (cl.cellSize / 3.2));
			if (cl.numberSize < minLetterSize)
				cl.numberSize = Math.min(minLetterSize,
						(int) (cl.cellSize / 2.3));

			float desiredHeight = cl.numberSize - 1;
			float curHeight =
				GUIUtil.getTrueFontHeight(g2, this.baseNumberFont, "0123456789");

			// Scales the 24-point number font so its digits are numberSize - 1 pixels tall.
			float sf = desiredHeight / curHeight;

			int pt = (int)(24f * sf) ;
			cl.numberFont = baseNumberFont.deriveFont(Font.PLAIN,pt);

			cl.numberFontBase =
					GUIUtil.getTrueFontHeight(g2, cl.numberFont, "0123456789") +
							// 1f has gap for smaller print sizes, slightly larger
							// print sizes?; 
							(isPrint ? 1f : 2.65f);
			
			cl.numberFontLeading = isPrint ? 0.5f : 2f;

			// The band becomes the measured digit height plus gap, and the letter area shrinks by
			// it.
			cl.numberSize = (int) cl.numberFontBase;
			cl.letterSize -= cl.numberSize;
		}

		/* Padding around the letter inside a cell. */
		float padding = Math.max(cl.letterSize / (isPrint ? 6f : 15f),
				isPrint ? 3.2f : 1.4f);
		float actualHeight = cl.letterSize - padding * 2 + (wither ? 1 : 0);
		float ratio = actualHeight / (float) maxAscent;
		double adjWidth = ratio * wid;

		float reqWidth = cl.cellSize - padding * 2;

		// If letters scaled to the available height would be wider than the cell minus padding,
		// the widest glyph is fitted to that width instead.
		if ((int) adjWidth > reqWidth)
		{
			ratio = reqWidth / (float) wid;
		}
		// ratio comes from baseFont's glyphs and is applied to 24 points, the size getDefaultFont
		// produces; the result is truncated to whole points.
		cl.font = baseFont.deriveFont((float) ((int) (24 * ratio)));
		cl.fm = g2.getFontMetrics(cl.font);

		FontRenderContext frc2 = g2.getFontRenderContext();
		GlyphVector gv = cl.font.createGlyphVector(frc2, headerLetters);
		cl.fgm = new HashMap<Character,GlyphMetrics>();

		for (int i = 0, max = headerLetters.length(); i < max; ++i)
			cl.fgm.put(Character.valueOf(headerLetters.charAt(i)), gv.getGlyphMetrics(i));

		cl.ascent = (int)(ratio * (float) maxAscent + 0.5);
		
		cl.medfont = this.baseFont.deriveFont(
				(float)Math.floor(10 * ratio));
		cl.medfm = g.getFontMetrics(cl.medfont); 
		cl.medAscent = (int)((float) maxAscent * (10 * ratio) / 24 + 0.5);
		
		cl.smfont = this.baseFont.deriveFont(
				(float)Math.floor(7 * ratio));
		cl.smfm = g.getFontMetrics(cl.smfont);
		cl.smAscent = (int)((float) maxAscent * (7 * ratio) / 24 + 0.5);

		// Centres the grid horizontally, never starting left of 0.
		cl.xOffset = (d.width - width * cl.cellSize) / 2;
		if (cl.xOffset < 0)
			cl.xOffset = 0;
		cl.yOffset = 0;
		// Baseline of letters measured from the top of the letter area, which paintLetter shifts
		// down past the number band.
		cl.fontBase = (int) (cl.cellSize - padding - cl.numberSize -
				(int)(float)(aByMRatio * ratio) + 0.5);

		lastLayout = cl;

		return cl;
	}

	public synchronized void paintGrid(Graphics g, java.awt.Dimension d,
			boolean isActive, boolean wither, boolean showSel,
			boolean showTL)
	{
		paintGrid(computeLayout(g, wither, d, false), g, isActive, wither,
			showSel, showTL);
	}


	public synchronized void paintGrid(MyLayout cl, Graphics g, boolean isActive,
			boolean wither, boolean showSel, boolean showTL)
	{
		Graphics2D g2 = GUIUtil.setHighQualityHints(g);
		g2
				.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
						RenderingHints.VALUE_STROKE_NORMALIZE);
		if (state == null)
			return;
		
		HashMap<Character,RebusInfo> rbMap = null;
		Font rebusFont = null;
		int rbDelta = 0;
		
		if (rebuses != null)
		{
			HashMap<Integer, Font> fmap =
				new HashMap<Integer, Font>();
			rbMap = new HashMap<Character,RebusInfo>();
			FontMetrics fm2 = g2.getFontMetrics(baseFont);
			
			for (RebusInfo inf : rebuses.getRebuses())
			{
				// The rebus text width is measured in baseFont, so 24 * (cellSize - 2) / width
				// estimates the point size that fits. E.g. cellSize 36 and width 68 give 34 * 24 /
				// 68 = 12.
				int defSize = cl.font.getSize();
				String rbName = inf.letters.toUpperCase();
				int sw = fm2.stringWidth(rbName);
				// Keeps the width at least 1 so empty rebus text cannot divide by zero.
				sw = Math.max(sw, 1);
				int idealSize =
					(cl.cellSize - 2) * 24 / sw;
				Font nf=null;
				if (idealSize < defSize)
				{
					// Steps down one point at a time from the estimate until the text fits in
					// cellSize - 2; fonts are cached per size for this paint.
					for (int i = idealSize; i > 2; --i)
					{
						nf = fmap.get(i);
						if (nf == null)
						{
							nf = baseFont.deriveFont((float)i);
							fmap.put(i, nf);
						}
						FontMetrics fm3 = g2.getFontMetrics(nf);
						if (fm3.stringWidth(rbName) <= cl.cellSize-2)
							break;
					}
					// An estimate of 2 or less skips the loop, so a 2-point font is used.
					if (nf == null)
					{
						nf = fmap.get(2);
						if (nf == null)
							fmap.put(2,nf = baseFont.deriveFont(2f));
					}
				}
				else
				{
					nf = cl.font;
				}
				// The smallest font over all rebuses is used for every rebus, so entries share one
				// size.
				if (rebusFont == null ||
						nf.getSize() < rebusFont.getSize())
				{
					rebusFont = nf;
				}
				rbMap.put(inf.inputChar, inf);
			}
			if (rebusFont != null)
			{
				/*
				 * we compute the vertical offset of the rebus font
				 * once.
				 */
				rbDelta = (int)GUIUtil.getTrueFontHeight(
						g2, rebusFont);
			}
		}
		
		// Paint order matters: white ground, blocks, selection fills, circles, letters, numbers,
		// theme letters, overlays, then borders so grid lines sit on top of all fills; the focus
		// outline comes last.
		g.setFont(cl.font);
		char[] chars = state.getChars();
		g.setColor(Color.white);
		g.fillRect(cl.xOffset, cl.yOffset, width * cl.cellSize, height
				* cl.cellSize);

		paintBlackSquares(g, isActive, cl, chars);

		if (showSel)
		{
			paintWordSelection(g, cl);
			paintAreaSelection(g, showSel, g2, cl);
			paintCharSelection(g, cl, chars);
			paintChangedBackgrounds(g, cl, chars);
		}
		paintCircles(g2,cl);
		paintLetters(g2, isActive, cl, chars, rbMap, rebusFont, rbDelta);
		paintWordNumbers(g2, wither, cl);
		if (showTL)
			paintThemeLetters(g2, isActive, showSel, cl, chars, rbMap, rebusFont, rbDelta);
		
		paintExtraDecorations(g2, showSel, cl, rbMap, rebusFont, rbDelta);

		paintStdBorders(g2, cl);
		if (showSel && this.hasFocus())
		{
			int letterIndex = getSelection();
			if (letterIndex != -1)
			{
				g2.setColor(new Color(0xFF33DD));
				int x = (letterIndex % width) * cl.cellSize;
				int y = (letterIndex / width) * cl.cellSize;

				g2.drawRect(cl.xOffset + x + 1, cl.yOffset + y + 1,
					cl.cellSize - 2, cl.cellSize - 2);
			}
		}
	}


	@SuppressWarnings("unused")
	void paintExtraDecorations(Graphics2D g2, boolean showSel, MyLayout cl,
			HashMap<Character,RebusInfo> rbMap, Font rbFont, int rbDelta)
	{
		if (showSel)
		{
			// The TreeSet yields overlays by ascending priority then name, so higher priorities
			// paint over lower ones.
			for (DisplaySet d : displays)
			{
				g2.setColor(d.background);
				for (int location : d.values.keySet())
				{
					int x = location % width, y = location / width;
					
					g2.fillRect(
						cl.xOffset + x * cl.cellSize,
						cl.yOffset + y * cl.cellSize,
						cl.cellSize,
						cl.cellSize);
				}
				
				// Letters go in a second pass so they are not covered by this overlay's background
				// fills; only squares holding exactly one character get a letter.
				for (int location : d.values.keySet())
				{
					int x = location % width, y = location / width;
					IntSet val = d.values.get(location);
					int bx = cl.xOffset + x * cl.cellSize;
					int by = cl.yOffset + y * cl.cellSize;
					
					if (val.size() == 1)
					{
						g2.setColor(d.foreground);
						g2.setFont(cl.font);
						IntSet.Iter iter = val.getIterator();
						iter.advance();
						char ch = (char)iter.getKey();
						// A space means the square is only shaded.
						if (ch != ' ')
							paintLetter(ch, g2, bx, by, cl, rbMap, rbFont, rbDelta);
					}
				}
			}
		}
	}

	protected void paintChangedBackgrounds(Graphics g, MyLayout cl, char[] chars)
	{}

	protected void paintAreaSelection(Graphics g, boolean showSel,
			Graphics2D g2, MyLayout cl)
		{}

	protected void paintThemeLetters(Graphics2D g2, boolean isActive, boolean showSel,
			MyLayout cl, char[] chars, HashMap<Character,RebusInfo> rbMap, Font rbFont, int rbDelta)
	{
		if (isActive)
		{
			if (showSel)
				g2.setColor(THEME_COLOR);

			for (int x = 0; x < width; ++x)
				for (int y = 0; y < height; ++y)
				{
					int idx = y * width + x;
					char c = chars[idx];
					// A zero character is an empty square and is not drawn.
					if (c != 0 && (state.isThemeLetter(idx)))
					{
						int by = cl.yOffset + y * cl.cellSize;
						paintLetter(c, g2, cl.xOffset + x * cl.cellSize, by,
								cl, rbMap, rbFont, rbDelta);
					}
				}
		}
	}

	private void paintCircles(Graphics2D g2, MyLayout cl)
	{
		g2.setColor(this.circleColor);
		
		// Circles are inset by one pixel on each side of the square.
		for (int x = 0, xo = cl.xOffset + 1; x < width; ++x, xo += cl.cellSize)
			for (int y = 0, yo = cl.yOffset + 1; y < height; ++y, yo += cl.cellSize)
			{
				int idx = y * width + x;
				if (state.isCircle(idx))
				{
					g2.drawOval(xo, yo, cl.cellSize-2, cl.cellSize-2);
				}
		}
	}
	
	private void paintStdBorders(Graphics2D g2, MyLayout cl)
	{
		Stroke s = g2.getStroke();
		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(cl.lineWidth));

		int x1, y1, x2, y2;
		
		// Draws width + 1 vertical lines so the right edge is closed; the loop below does the same
		// for rows.
		for (x1 = x2 = cl.xOffset, y1 = cl.yOffset, 
			y2 = y1 + height * cl.cellSize; x1 <= cl.xOffset + width
				* cl.cellSize; x1 += cl.cellSize, x2 = x1)
			g2.drawLine(x1, y1, x2, y2);

		for (y1 = y2 = cl.yOffset, x1 = cl.xOffset,
			x2 = x1 + width * cl.cellSize; y1 <= cl.yOffset + height
				* cl.cellSize; y1 += cl.cellSize, y2 = y1)
			g2.drawLine(x1, y1, x2, y2);

		g2.setStroke(s);
	}
	
	private void paintWordNumbers(
		Graphics2D g2, boolean wither, MyLayout cl)
	{
		g2.setColor(Color.black);
		WordGrid g = state.getGrid();

		if (wither)
		{
			g2.setFont(cl.numberFont);
			for (int i = 0, max = g.getWordCount(); i < max; ++i)
			{
				WordGrid.Word w = g.getWord(i);
				String wordNumber = Integer.toString(w.getPrintNumber());
				int lidx = w.getLetterIndex(0), x = lidx % width, y =
						lidx / width;
				g2.drawString(wordNumber, cl.xOffset + x * cl.cellSize +
						cl.numberFontLeading,
					cl.yOffset + y * cl.cellSize + cl.numberFontBase);
			}
			g2.setFont(cl.font);
		}
	}

	private void paintBlackSquares(Graphics g, boolean isActive, MyLayout cl,
			char[] chars)
	{
		g.setColor(Color.black);
		for (int y = 0, i = 0; y < height; ++y)
		{
			for (int x = 0; x < width; ++x, ++i)
			{
				// '\u007f' marks a block square
				if (chars[i] == WordGrid.BLACK_SQUARE)
					g.fillRect(cl.xOffset + x * cl.cellSize, cl.yOffset + y
						* cl.cellSize, cl.cellSize, cl.cellSize);
			}
		}
	}

	private void paintLetters(Graphics2D g2, boolean isActive, MyLayout cl,
			char[] chars, HashMap<Character,RebusInfo> rbMap, Font rbFont, int rbDelta)
	{
		if (isActive)
		{
			g2.setColor(Color.black);

			for (int y = 0, i = 0; y < height; ++y)
			{
				for (int x = 0; x < width; ++x, ++i)
				{
					char c = chars[i];
					if (c != WordGrid.BLACK_SQUARE && c != 0)
					{
						int by = cl.yOffset + y * cl.cellSize;
						paintLetter(c, g2, cl.xOffset + x * cl.cellSize,by,cl,rbMap,rbFont,rbDelta);
					}
				}
			}
		}
	}
	
	private void paintLetter(char c,Graphics2D g2,int bx,int by,MyLayout cl,
			HashMap<Character,RebusInfo> rbMap, Font rbFont, int rbDelta)
	{
		// Letters sit below the number band, whether or not numbers are shown.
		int yOff = by + cl.fontBase + cl.numberSize;
		RebusInfo inf = null;
		if (rbMap != null)
			inf = rbMap.get(c);

		if (inf == null)
		{
			this.drawGlyph(c, g2, bx, yOff, cl.cellSize, cl.fgm);
		}
		else
		{
			String rbName = inf.letters.toUpperCase();
			FontMetrics rfm = g2.getFontMetrics(rbFont);
			int sw = rfm.stringWidth(rbName) ;

			/*
			 * We need to center rbName on (bx,yOff) reasonably
			 */
			g2.setFont(rbFont);
			/*
			 * The width used is sw
			 */
			int spare = cl.cellSize - sw;
			int whiteSpace = spare / 2;
			
			// Rebus text is centred horizontally in the cell, with its baseline raised by half the
			// difference between the letter ascent and the rebus font height.
			g2.drawString(rbName,bx + 1 + whiteSpace,
				by + cl.fontBase + cl.numberSize -
					(cl.ascent - rbDelta)/2);
			/*
			 * Now we must restore the font to the value used
			 * by default.
			 */
			g2.setFont(cl.font);
		}
	}

	protected void drawGlyph(char ch, Graphics g, int xp, int yp,
			int cellSize, HashMap<Character,GlyphMetrics> fgm)
	{
		int centerCorrection = 0;
		char uC = Character.toUpperCase(ch);
		String s = new String(new char[]
		{ uC });

		// Characters without metrics in the layout are not drawn.
		GlyphMetrics gm = fgm.get(Character.valueOf(uC));
		if (gm == null)
			return;
		Rectangle2D vb2 = gm.getBounds2D();
		int vb2x = (int) vb2.getX();

		// Centres the glyph's ink box in the cell. E.g. cellSize 36, ink width 20, ink x 1: (36 -
		// 20) / 2 - 1 + 0.2 = 7.2, truncated to 7.
		centerCorrection =
			(int) ((cellSize - vb2.getWidth()) / 2.0 - vb2x + 0.2f);

		double boxTop = vb2.getY(), boxBot = boxTop + vb2.getHeight();

		// tOrB is the smaller of the distances above and below the baseline. E.g. a box from -20
		// to 5 gives 5, so corr = -3 lifts it 3 pixels.
		int tOrB = (int) (Math.min(Math.abs(boxTop), Math.abs(boxBot)));
		int corr = 0;

		/*
		 * Q is a special case whose tail goes below the line. Any letter x
		 * that goes 2 below the baseline is assumed to really be a "full sized"
		 * letter that should be dropped to the baseline, y or g will dip
		 * below, etc.
		 */
		if (tOrB > 2 && uC != 'Q')
		{
			corr = 2 - tOrB;
		}

		((Graphics2D) g).drawString(s, xp + centerCorrection + 1, yp + corr);
	}

	private void paintCharSelection(Graphics g, MyLayout cl, char[] chars)
	{
		if (selectedChar != -1)
		{
			// A selected block square gets a dark grey instead of the character color.
			g.setColor((chars[selectedChar] == WordGrid.BLACK_SQUARE)
					? SELECTED_BLOCK_COLOR : selectedCharColor);
			int mx = selectedChar % width;
			int my = selectedChar / width;
			g.fillRect(cl.xOffset + mx * cl.cellSize, cl.yOffset + my
					* cl.cellSize, cl.cellSize, cl.cellSize);
		}
	}

	private void paintWordSelection(Graphics g, MyLayout cl)
	{
		g.setColor(selectedWordColor);
		for (IntSet.Iter iter = wordSelection.getIterator(); iter.advance();)
		{
			int i = iter.getKey();
			int mx = i % width;
			int my = i / width;

			g.fillRect(cl.xOffset + mx * cl.cellSize, cl.yOffset + my
					* cl.cellSize, cl.cellSize, cl.cellSize);
		}
	}

	/* 
	 * ---- cached mutable info -----------------------------
	 */

	public synchronized GridState getState()
	{
		return state;
	}

	public void setState(GridState state)
	{
		setState(state, false);
	}

	public synchronized void setState(GridState state,
			boolean allowOldState)
	{
		// Grid dimensions are set before any selection update, because updateSelectedWord maps
		// indices with width.
		width = state.getGrid().getWidth();
		height = state.getGrid().getHeight();

		oldState = allowOldState ? this.state : null;
		
		// The selection is recomputed only when the grid object changes; the first state set
		// leaves it untouched.
		boolean notify =
			(this.state != null) &&
			(this.state.getGrid() != state.getGrid());
		
		this.state = state;

		if (notify)
		{
			setSelection(getSelection(), isSelectionVertical());
		}

		// Cached screen and print layouts depend on the grid's dimensions, so they are dropped.
		lastSize = null;
		synchronized (printMap)
		{
			printMap.clear();
		}
		
		this.repaint();
		this.toolTipDirty();
	}

	/**
	 * get the preferred size of this component.
	 */
	@Override
	public Dimension preferredSize()
	{
		// The extra pixel is for the closing border line.
		return new Dimension(this.preferredSquareSize * width + 1,
			this.preferredSquareSize * height + 1);
	}

	public synchronized void setComputingToolTipInfo(boolean b)
	{
		ttComputing = b;
	}

	/**
	 * If the tooltip text may be outdated, update it by retriggering it.
	 */
	protected synchronized void updateToolTips()
	{
		// Coalesces requests: at most one retrigger is queued, and none while tooltip info is
		// being computed.
		if ((!ttComputing) && (!ttUpdatePending))
		{
			ttUpdatePending = true;
	
			SwingUtilities.invokeLater(new Runnable()
				{
					@Override
                    public void run()
					{
						synchronized (GridDisplay.this)
						{
							/*
							 * Retrigger the current tooltip unless its info is
							 * still being computed, if tooltips are shown and
							 * the grid is visible.
							 */
							if (!ttComputing && showTooltips && isShowing())
							{
								java.awt.Point pt = GridDisplay.this.getMousePosition();
								if (pt != null)
								{
									// A synthetic mouse move makes ToolTipManager query the
									// tooltip again at the current pointer.
									MouseEvent mm =
										new MouseEvent(GridDisplay.this,
											0 /*id*/,
												0 /*when*/, 0 /*modifiers*/,
												pt.x,pt.y /*x,y*/,
													0, false, 0);
		
									ToolTipManager.sharedInstance()
										.mouseMoved(mm);
								}
							}
							ttUpdatePending = false;
						}
					}
				});
		}
	}

	/**
	 * Ask for the tool tip text to display
	 */
	@Override
    public synchronized String getToolTipText(MouseEvent e)
	{
		return null;
	}

	/**
	 * Jacked into ToolTipManager to set the tooltip location based on the
	 * correct location.
	 */
	@Override
    public Point getToolTipLocation(MouseEvent event)
	{
		/*
		 * The location we wish to return is the center of the appropriate
		 * square.
		 */
		int squareIndex = this.getSquareIndex(event.getPoint());
		if (squareIndex < 0 || squareIndex >= state.getChars().length)
			return null;
		char a = state.getChars()[squareIndex];
		if (a == WordGrid.BLACK_SQUARE)
			return null;

		Dimension d = virtualSize();
		int cs = this.squareSize;
		int xo = (d.width - width * cs) / 2 - cs * hScroll.getValue();
		int yo = 0 - cs * vScroll.getValue();

		// The +1 places the tip at the centre of the square one right and one below the hovered
		// square.
		int mx = squareIndex % width + 1;
		int my = squareIndex / width + 1;
		int tx = mx * cs + cs / 2 + xo, ty = my * cs + cs / 2 + yo;

		return new Point(tx, ty);
	}
	
	/**
	 * Sets whether this grid thinks the virtual cursor might be located over
	 * it.
	 * @param flag true if in grid.
	 */
	public void setVirtuallyInGrid(boolean flag)
	{
		virtuallyInGrid = flag;
		updateDelays();
	}
	
	/**
	 * Gets whether this grid thinks the virtual cursor might be located over
	 * it.
	 * @return true if the virtual cursor (not just the real mouse) is over
	 * the grid.
	 */
	public boolean getVirtuallyInGrid()
	{
		return virtuallyInGrid;
	}

	protected void updateDelays()
	{
		// The shared manager's delays are saved once on entering and restored once on leaving;
		// delayAdjusted keeps a second entry from overwriting the saved values with 0.
		if (inGrid || virtuallyInGrid)
		{
			if (delayAdjusted)
				return;
			ToolTipManager mgr = ToolTipManager.sharedInstance();
			
			oldInitDelay = mgr.getInitialDelay();
			mgr.setInitialDelay(0);
			oldDismissDelay = mgr.getDismissDelay();
			mgr.setDismissDelay(this.tooltipDismiss);
			delayAdjusted = true;
		}
		else
		{
			if (!delayAdjusted)
				return;
			
			ToolTipManager mgr = ToolTipManager.sharedInstance();
			mgr.setInitialDelay(oldInitDelay);
			mgr.setDismissDelay(oldDismissDelay);

			/*
			 * XXX - JDK hack to kill tooltip: send a mouse press event
			 */
			mgr.mousePressed(new MouseEvent(this,
					0,
					System.currentTimeMillis(),0,0,0,1,
					false));
			delayAdjusted = false;
		}
	}
	
	/* 
	 * ---- partial component concerns ----------------------
	 */
	
	@Override
    public void setBounds(int x, int y, int width, int height)
	{
		int bw = width;
		int bh = height;
		// Here width and height are the new bounds; this.width and this.height are grid columns
		// and rows. One pixel is reserved for the border. E.g. 541 / 15 = 36.
		squareSize = Math.min((bw - 1) / this.width, (bh - 1) / this.height);
		if (squareSize < minSquareSize)
			squareSize = minSquareSize;
		if (squareSize > maxSquareSize)
			squareSize = maxSquareSize;

		// Scrollbars appear only when the size is clamped up to minSquareSize, making the grid
		// larger than the bounds.
		boolean vis =
			squareSize * this.width > bw || squareSize * this.height > bh;

		hScroll.setVisible(vis);
		vScroll.setVisible(vis);

		super.setBounds(x, y, width, height);
	}

	public void setShowWordNumbers(boolean showWordNumbers)
	{
		this.showWordNumbers = showWordNumbers;
		
		repaint();
	}
	
	public boolean getShowWordNumbers()
	{
		return showWordNumbers;
	}
	
	public void setShowThemeLetters(boolean showThemeLetters)
	{
		this.showThemeLetters = showThemeLetters;
		
		repaint();
	}

	public void setMinSquareSize(int size)
	{
		minSquareSize = size;
	}
	
	public int getMinSquareSize()
	{
		return minSquareSize;
	}

	public void setMaxSquareSize(int size)
	{
		maxSquareSize = size;
	}
	
	public int getMaxSquareSize()
	{
		return maxSquareSize;
	}

	protected boolean showTooltips;

	public void setShowTooltips(boolean show)
	{
		showTooltips = show;
	}

	private int tooltipDismiss = Integer.MAX_VALUE;
		

	public void setTooltipDismiss(int delay)
	{
		tooltipDismiss = delay;
	}

	public void setPreferredSquareSize(int size)
	{
		preferredSquareSize = size;
	}

	public int getPreferredSquareSize()
	{
		return preferredSquareSize;
	}

	public void hideToolTip()
	{
		/*
		 * XXX - JDK hack to kill tooltip: send a mouse press event
		 */
		ToolTipManager.sharedInstance().mousePressed(new MouseEvent(this,
			0, 0, 0, 0, 0, 0, false));
	}

	public int print(Graphics gg, PageFormat pf, int pageI)
		throws PrinterException
	{
		return painter.print(gg, pf, pageI);
	}

	public RebusState getRebuses()
	{
		return rebuses;
	}

	public void setRebuses(RebusState rebuses)
	{
		this.rebuses = rebuses;
		// force the layout to be recomputed
		lastSize = null;
		repaint();
	}

	/**
	 * Inner component that does the painting and printing; scrolling is a translation by whole
	 * squares.
	 */
	public class AuxGridDisplay extends JComponent implements Printable
	{
		@Override
        public void paint(Graphics g)
		{
			Dimension d = virtualSize;
			if (d == null)
				d = this.getSize();
			Graphics2D g2 = GUIUtil.setHighQualityHints(g);

			int offx =
				hScroll.isVisible() ? squareSize * hScroll.getValue() : 0;
			int offy =
				vScroll.isVisible() ? squareSize * vScroll.getValue() : 0;
			g2.translate(-offx, -offy);
			paintGrid(g2, d, true, showWordNumbers,
					true, showThemeLetters);
		}

		@Override
        public void setBounds(int x, int y, int width, int height)
		{
			// Scrollbar units are squares: extent is the visible count, maximum the grid size, and
			// the value is clamped so the last page stays full. E.g. 21 rows, 15 visible, old
			// value 10 becomes 6.
			int vis = height / squareSize;
			int ov = vScroll.getValue();
			int rh = GridDisplay.this.height;
			int hvis = width / squareSize;
			int hov = hScroll.getValue();
			int rw = GridDisplay.this.width;

			vScroll.setValues(Math.max(Math.min(ov, rh - vis), 0), vis, 0, rh);
			// Paging keeps one square of overlap with the previous view.
			vScroll.setBlockIncrement(Math.max(1, vis - 1));
			hScroll.setValues(Math.max(Math.min(hov, rw - hvis), 0), hvis, 0,
					rw);
			hScroll.setBlockIncrement(Math.max(1, hvis - 1));

			// The virtual size is never smaller than the whole grid at minSquareSize.
			virtualSize =
				new Dimension(Math.max(rw * minSquareSize, width), Math.max(rh
						* minSquareSize, height));

			super.setBounds(x, y, width, height);
		}

		@Override
		public int print(Graphics g, PageFormat pf, int pageI)
			throws PrinterException
		{
			Graphics2D g2 = (Graphics2D) g;

			int offset = 0;

			if (pageI > 0)
				return NO_SUCH_PAGE;

			// excess is the total horizontal margin; the inset adds 72 minus that per side, never
			// negative. E.g. imageable 576 of 612 gives excess 36, inset 36, usable width 504.
			double excess = (pf.getWidth() - pf.getImageableWidth());

			int reduction = 72 - (int)excess;
			
			if (reduction < 0)	// excess > 72pt
				reduction = 0;
				
			int iw = (int)pf.getImageableWidth() - reduction * 2;
			int ih = (int)pf.getImageableHeight() - reduction * 2;
			offset = reduction;

			Dimension d = new Dimension(iw, ih);
			MyLayout cl;
			// Layouts are cached per PageFormat, so repeated print calls for one job reuse the
			// same layout; setState clears the map.
			synchronized (printMap)
			{
				cl = printMap.get(pf);
				if (cl == null)
				{
		 			cl = computeLayout(g2, showWordNumbers, d, true);
					printMap.put(pf, cl);
				}
			}

			g2.translate(pf.getImageableX() + offset, pf.getImageableY() +
					offset);
			paintGrid(cl, g2, true, showWordNumbers, false, true);
			return PAGE_EXISTS;
		}
	}

	protected final JScrollBar vScroll = new JScrollBar(JScrollBar.VERTICAL);
	protected final JScrollBar hScroll =
		new JScrollBar(JScrollBar.HORIZONTAL);
	protected Dimension virtualSize;
	protected int squareSize = DEFAULT_SQUARE_SIZE;

	/**
	 * Pixel metrics from computeLayout, shared by screen painting and printing.
	 */
	public static class MyLayout
	{
		public int xOffset, yOffset;
		public FontMetrics smfm, medfm;
		public int smAscent, medAscent, ascent;

		public int fontBase, cellSize;
		public float lineWidth;
		public int letterSize;

		public int numberSize;
		public float numberFontBase, numberFontLeading;

		public HashMap<Character,GlyphMetrics> fgm;
		public FontMetrics fm;
		public Font font, medfont, smfont, numberFont;
	}

	public void addSelectionListener(Runnable listener)
	{
		selectActions.add(listener);
	}
	
	public void removeSelectionListener(Runnable listener)
	{
		selectActions.remove(listener);
	}
	
	/**
	 * Add a named overlay of single characters to show on the grid,
	 * replacing any overlay with the same name.
	 */
	public synchronized void addCharDisplay(String name,
		HashMap<Integer,Character> values, int priority, Color fg, Color bg,
		HashMap<Integer, java.util.List<String>> wordInfo)
	{
		toolTipDirty();
		
		HashMap<Integer, IntSet> nv = new HashMap<Integer, IntSet>();
		for (Integer i : values.keySet())
		{
			IntSet set = new IntSet();
			// Each square carries a set holding its single character.
			set.add(values.get(i).charValue());
			nv.put(i, set);
		}
		addDisplay(name,nv,priority,fg,bg,wordInfo);
	}

	private void toolTipDirty()
	{
		lastToolTipChar = -1;
		updateToolTips();
	}

	/**
	 * Add a named overlay of character sets to show on the grid,
	 * replacing any overlay with the same name.
	 */
	public synchronized void addDisplay(String name,
		HashMap<Integer, IntSet> values,
		int priority, Color fg, Color bg,
		HashMap<Integer, java.util.List<String>> wordInfo)
	{
		toolTipDirty();
		DisplaySet ds = new DisplaySet(name,values,priority,fg,bg,Color.BLACK,
				wordInfo);
		// The old set is removed first: a new set with the same name and priority compares equal
		// and would not be added while the old one remained.
		DisplaySet oldSet = displayNames.get(name);
		if (oldSet != null)
			displays.remove(oldSet);
		
		displays.add(ds);
		displayNames.put(name,ds);

		repaint();
	}

	/**
	 * Remove a previously added display.
	 */
	public synchronized void removeDisplay(String name)
	{
		toolTipDirty();
		DisplaySet ds = displayNames.remove(name);
		if (ds != null)
			displays.remove(ds);
		
		repaint();
	}

	/**
	 * Ordered by priority, then name; names are unique through displayNames, so distinct overlays
	 * never compare equal.
	 */
	public class DisplaySet implements Comparable<DisplaySet>
	{
		String name;

		HashMap<Integer, IntSet> values;
		public Color smallForeground;

		int priority;

		Color foreground, background;
		
		public HashMap<Integer, java.util.List<String>> wordValues;

		public DisplaySet(String name, HashMap<Integer, IntSet> values,
			int priority, Color foreground, Color background,
			Color smallForeground,
			HashMap<Integer, java.util.List<String>> wordValues)
		{
			this.name = name;
			this.values = values;
			this.priority = priority;
			this.foreground = foreground;
			this.background = background;
			this.smallForeground = smallForeground;
			this.wordValues = wordValues;
		}

		@Override
        public int compareTo(DisplaySet mt2)
		{
			if (this.priority != mt2.priority)
				return this.priority - mt2.priority;
			return this.name.compareTo(mt2.name);
		}
	}
}
