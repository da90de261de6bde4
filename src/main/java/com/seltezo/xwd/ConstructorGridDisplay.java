/*
 * Paints construction aids on top of a crossword grid display: candidate letters for each cell
 * taken from display sets, a shaded area selection with the selected word emphasized inside it,
 * and yellow highlights on cells changed since a previous state. It also builds HTML tooltips that
 * list matching words with their scores and clues. Selection setters clear the area selection
 * unless told to keep it, then delegate to the superclass. Tooltip text is cached per hovered cell
 * in lastToolTipChar and lastToolTip, and the word list and minimum score setters reset that cache
 * to -1 so the next hover rebuilds it.
 */
package com.seltezo.xwd;

import com.seltezo.util.IntSet;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.print.Printable;
import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

import javax.swing.JFrame;

/** Adds xword construction-related highlighting / coloring to GridDisplay. */
public class ConstructorGridDisplay extends GridDisplay implements Printable{
	/**
	 * Gates paintExtraDecorations; the setter repaints so a change shows at once.
	 */
	private boolean showHighlights = true;

    /**
     * Used by paintAreaSelection in this order: area fill for letter cells, dark fill for black
     * squares, then the word colour over cells that are in both the area and the word selection.
     */
    private static final Color SELECTED_AREA_WORD_COLOR = new Color(0xaaaaff);
	private static final Color SELECTED_AREA_COLOR = new Color(0xddddff);
	private static final Color SELECTED_AREA_BLOCK_COLOR = new Color(0x444477);

	/** Bitset indicating the "selected area".  This area is displayed shaded, and
	 * the selected word is emphasized within it.
	 */
	public BitSet areaSelection = new BitSet();

	protected BuffWordList wordList;
	protected ClueData clueData;

	/**
	 * Minimum score passed to wordList.search when tooltips list candidates for an incomplete
	 * word.
	 */
	private float minWordScore = 1.0f;

	/**
	 * Returns a copy, so callers cannot change the live selection through it.
	 */
	public BitSet getAreaSelection() { return (BitSet)areaSelection.clone(); }

	/**
	 * Either replaces the area or unions into it, and calls updateSelectedWord only after the
	 * bitset has changed.
	 */
	public void setAreaSelection(BitSet selection, boolean addToExisting) {
		if(!addToExisting) areaSelection.clear();
		areaSelection.or(selection);
		updateSelectedWord();
	}

	void paintExtraDecorations(Graphics2D g, boolean isSmall, MyLayout l, 
			HashMap<Character,RebusInfo> rebusMap, Font rebusFont, int extraRebusAscent) {
		// Nothing is drawn unless isSmall is true and highlights are enabled.
		if(!isSmall || !showHighlights) return;
		for(DisplaySet ds : displays) {
			g.setColor(ds.background);
			for(Integer a : ds.values.keySet()) {
				// Keys are row-major cell indexes; with width 15, index 37 gives x 7 and y 2.
				int x = a % width;
				int y = a / width;
				g.fillRect(l.xOffset + x*l.cellSize,
								l.yOffset + y*l.cellSize,
								l.cellSize, l.cellSize);
			}
			// Second pass draws text only after every background of this display set is filled.
			for(Integer a : ds.values.keySet()) {
				int x = a % width;
				int y = a / width;
				IntSet value = ds.values.get(a);
				int x0 = l.xOffset + x*l.cellSize;
				int y0 = l.yOffset + y*l.cellSize;
				int xx, yy;
				// A single candidate is drawn full size, or, if it maps to a rebus, as its
				// uppercased letters centred in rebusFont.
				if(value.size() == 1) {
					g.setColor(ds.foreground);
					char c;
					g.setFont(l.font);
					IntSet.Iter iter = value.getIterator();
					iter.advance();
					c = (char)iter.getKey();
					xx = x0;
					yy = y0 + l.fontBase + l.numberSize;
					RebusInfo ri = (rebusMap == null) ? null : rebusMap.get(Character.valueOf(c));
					if(ri == null) {
						drawGlyph(c, g, xx, yy, l.cellSize, l.fgm);
					} else {
						String rs = ri.letters.toUpperCase();
						int rSize = g.getFontMetrics(rebusFont).stringWidth(rs);
						// we adjust both x and y below, for rebus
						g.setFont(rebusFont);
						g.drawString(rs, xx + (l.cellSize - rSize)/2 + 1,
								y0 + l.fontBase + l.numberSize - (l.ascent - extraRebusAscent)/2);
						g.setFont(l.font);
					}
				} else if(value.size() <= 4) {
					if(l.medAscent >= 7) {
						g.setColor(ds.smallForeground);
						g.setFont(l.medfont);
						int count = 0;
						FontMetrics fm = l.medfm;
						int vspace = (l.cellSize - l.numberSize - 2)/2;
						int ascent = (vspace - l.medAscent)/2;
						IntSet.Iter iter = value.getIterator();
						while(iter.advance()) {
							int tx = count % 2;
							int ty = count / 2;
							char c = (char)iter.getKey();
							RebusInfo ri = (rebusMap == null) ? null : rebusMap.get(Character.valueOf(c));
							if(ri != null) c = '+';
							String s = new String(new char[] { Character.toUpperCase(c) });
							Rectangle2D ssb = fm.getStringBounds(s, g);
							// Centres the glyph in column tx; with cellSize 30, tx 0 and glyph
							// width 6: (28 - 12 + 2)/4 + 1 = 5.5, truncated to x0 + 5.
							xx = (int)(x0 + ((2*tx + 1)*(l.cellSize - 2) - 2*ssb.getWidth() + 2)/4.0 + 1);
							// Baseline of row ty: the row's bottom within the area below the
							// number strip, raised by the ascent padding.
							yy = y0 + 1 + (l.cellSize - l.numberSize - 2)*(ty+1)/2 - ascent + l.numberSize;
							g.drawString(s, xx, yy);
							count += 1;
						}
					}
					continue;
				} else {
					// Five or more candidates use a 3x3 grid in the small font; only the first
					// nine are drawn.
					if(l.smAscent >= 7) {
						g.setColor(ds.smallForeground);
						int count = 0;
						FontMetrics fm = l.smfm;
						int   cs = l.cellSize;
						int   ns = l.numberSize;
						g.setFont(l.smfont);
						int vspace = (cs - ns - 2) / 3;
						int ascent = (vspace - l.smAscent) / 2;
						IntSet.Iter iter = value.getIterator();
						while(count < 9 && iter.advance()) {
							int tx = count % 3;
							int ty = count / 3;
							char c = (char)iter.getKey();
							RebusInfo ri = (rebusMap == null) ? null : rebusMap.get(Character.valueOf(c));
							if(ri != null) c = '+';
							String s = new String(new char[] { Character.toUpperCase(c) });
							Rectangle2D ssb = fm.getStringBounds(s, g);
							// Same centring as the 2x2 case, but in thirds of the cell.
							xx = (int)(x0 + ((2*tx+1)*(cs - 3) - 3*ssb.getWidth() + 3)/6.0 + 1);
							yy = y0 + 1 + (cs - ns - 2)*(ty + 1)/3 - ascent + ns;
							g.drawString(s, xx, yy);
							count += 1;
						}
					}
					continue;
				}
			}
		}
	}

	/** Fill currently selected area, and the "word region", with a colour. */
	protected void paintAreaSelection(Graphics g, boolean small, Graphics2D g2d, MyLayout l) {
		// A single-cell or empty area draws nothing.
		if(areaSelection.cardinality() > 1) {
			int count = 0;
			// count tracks the row-major index alongside x and y in each pass.
			char chars[] = state.getChars();
			g.setColor(SELECTED_AREA_COLOR);
			count = 0;
			for(int y = 0; y < height; ++y) {
				for(int x = 0; x < width; ++x, ++count) {
					if(!areaSelection.get(count) || chars[count] == WordGrid.BLACK_SQUARE) continue;
					g.fillRect(l.xOffset + x*l.cellSize,
							l.yOffset + y*l.cellSize,
							l.cellSize, l.cellSize);
				}
			}
			g.setColor(SELECTED_AREA_BLOCK_COLOR);
			count = 0;
			for(int y = 0; y < height; ++y) {
				for(int x = 0; x < width; ++x, ++count) {
					if(!areaSelection.get(count) || chars[count] != WordGrid.BLACK_SQUARE) continue;
					g.fillRect(l.xOffset + x*l.cellSize,
							l.yOffset + y*l.cellSize,
							l.cellSize, l.cellSize);
				}
			}
			g.setColor(SELECTED_AREA_WORD_COLOR);
			count = 0;
			for(int y = 0; y < height; ++y) {
				for(int x = 0; x < width; ++x, ++count) {
					if(!areaSelection.get(count)) continue;
					// Word cells are emphasized only where they lie inside the area.
					if(!wordSelection.contains(count)) continue;
					g.fillRect(l.xOffset + x*l.cellSize,
							l.yOffset + y*l.cellSize,
							l.cellSize, l.cellSize);
				}
			}
		}
	}

	/** Highlight cells whose contents differ from the previous state. */
	protected void paintChangedBackgrounds(Graphics g, MyLayout l, char newChars[]) {
		g.setColor(Color.yellow);
		// With no previous state nothing is highlighted.
		if(oldState == null) return;
		for(int x = 0; x < width; ++x) {
			for(int y = 0; y < height; ++y) {
				int index = y*width + x;
				// Empty cells are never highlighted, even if they were filled before.
				if(newChars[index] == '\0') continue;
				if(oldState.getChars()[index] == newChars[index]) continue;
				g.fillRect(l.xOffset + x*l.cellSize,
							l.yOffset + y*l.cellSize,
							l.cellSize, l.cellSize);
			}
		}
	}

	/**
	 * Appends one HTML line: the original form of the word, its score, then the slot's own clue,
	 * or else the best clue from clueData in italics.
	 */
	private void wordToolTip(StringBuilder sb, String wordx, int basePosition) {
		String word = wordList.getOrigWord(wordx);
		float score = wordList.getWordScore(wordx);
		sb.append("&nbsp;&nbsp;<b>").append(word).append("</b>").append(" (").append(score).append(")");
		String clue = state.getClue(basePosition);
		if(clue != null && clue.length() != 0) {
			sb.append(" -- ").append(clue);
		} else if(clueData != null) {
			ClueData.Clue bestClue = clueData.getBestClue(word);
			if(bestClue != null) {
				sb.append(" -- <i>").append(bestClue.definition).append("</i>");
			}
		}
		sb.append("<br>");
	}

	/**
	 * position is a word index, as getToolTipText passes it. Matches from the display sets are
	 * merged without duplicates in display order. If there are none, a complete word shows itself
	 * and an incomplete one is searched. Up to 10 are listed; for 13 matches, 10 lines and "...and
	 * 3 more." follow.
	 */
	void wordToolTip(StringBuilder sb, int position) {
		ArrayList<String> matches = new ArrayList<String>();
		for(DisplaySet ds : displays) {
			if(ds.wordValues == null || !ds.wordValues.containsKey(position)) continue;
			for(String match : ds.wordValues.get(position)) {
				if(matches.contains(match)) continue;
				matches.add(match);
			}
		}
		if(matches.isEmpty()) {
			if(state.isComplete(position)) {
				wordToolTip(sb, state.getString(position), position);
			} else {
				WordList.MatchInfo mi = wordList.search(state, position, minWordScore);
				int count = Math.min(mi.getMatchCount(), 10);
				for(int i = 0; i < count; ++i)
					wordToolTip(sb, mi.getMatch(i), position);
				if(count < mi.getMatchCount())
					sb.append("<i>...and ").append(mi.getMatchCount() - count).append(" more.</i><br>");
			}
		} else {
			int count = Math.min(matches.size(), 10);
			for(int i = 0; i < count; ++i)
				wordToolTip(sb, matches.get(i), position);
			if(count < matches.size())
				sb.append("<i>...and ").append(matches.size() - count).append(" more.</i><br>");
		}
	}

	public ConstructorGridDisplay() {
		super(DEFAULT_CHAR_SELECTION, DEFAULT_WORD_SELECTION);
	}

	public ConstructorGridDisplay(Font font) {
		super(font, DEFAULT_CHAR_SELECTION, DEFAULT_WORD_SELECTION);
	}
	public ConstructorGridDisplay(GridState state) {
		super(state);
	}
	public ConstructorGridDisplay(Font font, GridState state) {
		super(font, state);
	}

	/**
	 * Reads a grid from a file in the working directory and shows it in a frame. On any exception
	 * it prints the trace and a usage line.
	 */
	public static void main(String argv[]) {
		ConstructorGridDisplay display;
		try {
			WordGrid grid = WordGrid.readGrid(new File("testxwd11.txt"));
			GridState state = new GridState(grid);
			display = new ConstructorGridDisplay(state);
			JFrame frame = new JFrame("GridDisplay test");
			frame.getContentPane().add(display);
			frame.pack();
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setVisible(true);
		} catch(Exception e) {
			e.printStackTrace();
			System.out.println("Usage: GridDisplay");
		}
	}

	public synchronized WordList getWordList() { return wordList; }
	/**
	 * Resetting lastToolTipChar to -1 forces the cached tooltip to be rebuilt.
	 */
	public synchronized void setWordList(BuffWordList wordList) { 
		this.wordList = wordList;
		lastToolTipChar = -1;
	}
	public synchronized void setMinWordScore(float minWordScore) {
		this.minWordScore = minWordScore;
		lastToolTipChar = -1;
	}

	public ClueData getClueData() { return clueData; }
	public void setClueData(ClueData clueData) { this.clueData = clueData; }
	public void setShowHighlights(boolean showHighlights) { this.showHighlights = showHighlights; repaint(); }
	/**
	 * The area is cleared before delegating, so a plain position change drops any area.
	 */
	public void setSelection(int position) {
		areaSelection.clear();
		super.setSelection(position);
	}
	
	
	/** Convenience method to set selection and orientation based on a (crossword) word index. */
	public void setSelectedWord(int wordIndex, boolean keepArea) {
		// Index -1 clears the selection.
		if(wordIndex == -1) {
			setSelection(-1, false);
			return;
		}
		
		WordGrid.Word w = state.getWord(wordIndex);
    	int initPos = w.getLetterIndex(0);
    	// select vertically, unless the word only has one letter or the
    	// next letter is directly to the right of the first
    	int initOrient = 0;
    	// initOrient 1 means across and is passed as vertical = false. Letters at 40 and 41 select
    	// across; letters at 40 and 55 in a 15-wide grid select down.
    	if(w.getLetterCount() < 2 || w.getLetterIndex(1) == initPos + 1)
    		initOrient = 1;
		// Calling super directly skips the area clearing done by this class's setSelection.
		if(keepArea)
			super.setSelection(initPos, initOrient == 0);			
		else
			setSelection(initPos, initOrient == 0);			
	}
	
	
	/**
	 * Only this form decides whether to clear; the two-argument form always clears.
	 */
	public void setSelection(int position, boolean vertical, boolean keepArea) {
		if(!keepArea) areaSelection.clear();
		super.setSelection(position, vertical);
	}

	public void setSelection(int position, boolean vertical) {
		setSelection(position, vertical, false);
	}

	public void setSelectionVertical(boolean vertical) {
		areaSelection.clear();
		super.setSelectionVertical(vertical);
	}

	public synchronized String getToolTipText(MouseEvent event) {
		// Null is returned when tooltips are off, there is no word list, the index is outside the
		// grid, or the cell is a black square.
		if(!showTooltips) return null;
		int index = getSquareIndex(event.getPoint());
		if(wordList == null) return null;
		if(index < 0 || index >= state.getChars().length) return null;
		if(state.getChars()[index] == WordGrid.BLACK_SQUARE) return null;
		// Text is rebuilt only when the hovered cell changes; otherwise the cached string is
		// returned.
		if(index != lastToolTipChar) {
			lastToolTipChar = index;
			StringBuilder sb = new StringBuilder("<html>");
			WordGrid grid = state.getGrid();
			// Direction 0 is across and 1 is down, matching the labels appended below.
			WordGrid.Word a = grid.getWordAt(index, 0, true);
			boolean showedSomething = false;
			if(a != null) {
				showedSomething = true;
				sb.append("<b>").append(a.getPrintNumber()).append(" ACROSS</b><br>");
				wordToolTip(sb, a.getWordIndex());
			}
			WordGrid.Word d = grid.getWordAt(index, 1, true);
			if(d != null) {
				// A rule separates the two sections only when both an across and a down word
				// exist.
				if(showedSomething)	sb.append("<hr>");
				showedSomething = true;
				sb.append("<b>").append(d.getPrintNumber()).append(" DOWN</b><br>");
				wordToolTip(sb, d.getWordIndex());
			}
			sb.append("</html>");
			lastToolTip = sb.toString();
		}
		return lastToolTip;
	}

}
