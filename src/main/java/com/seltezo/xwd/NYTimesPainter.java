/*
 * Prints a crossword as a series of pages: page 0 shows the empty grid, page 1 the filled grid,
 * and later pages list the across and down clues with their answers. print() builds a MyLayout
 * once per PageFormat and caches it, then doPaint picks the grid or clue painter by page index.
 * computeLayout sizes the grid cells and gives every clue a page and a y offset. paintCluePage
 * reads those offsets back, so it must draw with the same fonts and column width that the layout
 * measured with.
 */
package com.seltezo.xwd;

import com.seltezo.util.GUIUtil;
import com.seltezo.util.StringUtil;
import com.seltezo.util.closedhash.ObjectIntHash;
import com.seltezo.xwd.WordGrid.Word;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.font.FontRenderContext;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class NYTimesPainter implements Printable {
  private final GridState solvedState;
  private final String[] addressLines;
  /**
   * Sentinel words placed in the clue lists to mark where headers go; the painter compares them by
   * identity, so the two must stay distinct instances.
   */
  private static final Word ACROSS_HEADER = new Word(-1, null);
  private static final Word DOWN_HEADER = new Word(-1, null);
  /**
   * Weak keys let a cached layout be dropped once its PageFormat is no longer referenced; print()
   * guards access by synchronizing on the map.
   */
  WeakHashMap<PageFormat, MyLayout> printMap = new WeakHashMap<PageFormat, MyLayout>();

  public NYTimesPainter(GridState solvedState, String newline) {
    this.solvedState = solvedState;
    // Splits on LF or CRLF; each piece is printed as one header line and reserves one header-font
    // line in computeLayout.
    addressLines = newline.split("\r?\n");
  }

  /**
   * Result of computeLayout, shared read-only by the painters for every page of one print job.
   */
  class MyLayout {
    public GridDisplay solvedDisplay;
    public Point solvedLoc;
    public GridDisplay emptyDisplay;
    public Point emptyLoc;
    /** font for the label for each clue */
    public Font clueFont;
    public int clueFontHeight;
    public Font hdrFont;
    public int hdrFontHeight;
    /**
     * One list per clue page, in print order; clueLocs maps each word or header to its top y on
     * that page.
     */
    List<List<Word>> clues;
    ObjectIntHash<Word> clueLocs;
    public Font clueHeaderFont;
    public GridDisplay.MyLayout solvedLayout;
    public GridDisplay.MyLayout emptyLayout;
    public int colWidth;
  }

  MyLayout computeLayout(Graphics2D g, int pageWidth, int pageHeight) {
    WordGrid grid = solvedState.getGrid();
    ArrayList<WordGrid.Word> acrossWords = solvedState.getSortedWords(0);
    ArrayList<WordGrid.Word> downWords = solvedState.getSortedWords(1);
    MyLayout layout = new MyLayout();
    layout.clueFont = new Font("Times New Roman", Font.PLAIN, 12);
    layout.clueFontHeight = layout.clueFont.getSize();
    layout.clueHeaderFont = layout.clueFont.deriveFont(Font.BOLD);
    layout.hdrFont = layout.clueHeaderFont.deriveFont(14f);
    layout.hdrFontHeight = layout.hdrFont.getSize();

    // Reserves header lines above the grid. With a 14pt header, a 15-wide grid and two address
    // lines: 28 + 28 = 56.
    int contentTop = layout.hdrFontHeight * 2;
    if (solvedState.getGrid().getWidth() > 20) {
      contentTop += layout.hdrFontHeight; // additional line to allow for title
    }
    contentTop += layout.hdrFontHeight * addressLines.length;

    Font titleFont = layout.clueHeaderFont.deriveFont(24f);

    // Caps cells so a 15-wide grid spans about two thirds of the page; with pageWidth 468 this is
    // (312 - 1) / 15 = 20.
    int targetCellSize = (pageWidth * 2 / 3 - 1) / 15;

    // Largest cell that fits both the height left below the header and the full width; the -1
    // leaves room for the closing border pixel added back in size. With pageHeight 648, contentTop
    // 56 and a 15x15 grid, min(39, 31) = 31, then capped to 20.
    int optCellSize = Math.min(
        (pageHeight - contentTop - 1) / grid.getHeight(),
        (pageWidth - 1) / grid.getWidth());
    if (optCellSize > targetCellSize) {
      optCellSize = targetCellSize;
    }
    int puzzleHeight = optCellSize * grid.getHeight() + 1;
    // Centres the grid vertically but never lets it rise into the header; a 301-pixel grid on a
    // 648 page starts at 173.
    int y = Math.max(contentTop, (pageHeight - puzzleHeight) / 2);
    Dimension size = new Dimension(
        optCellSize * grid.getWidth() + 1,
        puzzleHeight);
    layout.solvedDisplay = new GridDisplay(titleFont, solvedState);
    layout.solvedDisplay.setRebuses(solvedState.getRebuses());
    layout.solvedLayout = layout.solvedDisplay.computeLayout(g, true, size, true);
    layout.solvedLoc = new Point((pageWidth - size.width) / 2, y);

    // compute how clues will be laid out
    {
      layout.clues = new ArrayList<List<Word>>();
      layout.clueLocs = new ObjectIntHash<Word>();
      List<Word> curList;
      layout.clues.add(curList = new ArrayList<Word>());
      // Clue text starts two lines down, leaving the top line for the author drawn by
      // paintCluePage.
      int startY = layout.clueFontHeight * 2;
      y = startY;
      // Answers are drawn to the right of this column, at colWidth + 30.
      layout.colWidth = (int) (pageWidth * 0.6); // compute col width
      curList.add(ACROSS_HEADER);
      layout.clueLocs.put(ACROSS_HEADER, y);
      y += layout.clueFontHeight * 2.;
      FontRenderContext fontRenderContext = g.getFontRenderContext();
      FontMetrics clueFM = g.getFontMetrics(layout.clueFont);
      for (WordGrid.Word w : acrossWords) {
        int curY = y;
        int labelX = clueFM.stringWidth(w.getPrintNumber() + " ");
        String clueText = solvedState.getClue(w.getWordIndex());
        // Only measures here: the returned height advances y, and the label width is taken off so
        // the wrapped text fits beside the number.
        int h = GUIUtil.doTextWrapping(g, layout.clueFont,
            clueText, layout.colWidth - labelX, fontRenderContext,
            clueFM, layout.clueFontHeight);
        y += h;
        y += layout.clueFontHeight;
        // If the clue plus its trailing gap would pass the page bottom, the whole clue moves to a
        // new page at startY, keeping its height deltaY.
        if (y > pageHeight) {
          // start a new page
          layout.clues.add(curList = new ArrayList<Word>());
          int deltaY = y - curY;
          y = startY;
          curY = y;
          y = curY + deltaY;
        }
        curList.add(w);
        layout.clueLocs.put(w, curY);
      }
      // there's an empty line before the down clues
      boolean first = true;
      for (Word w : downWords) {
        int headerY = y;
        if (first) {
          // The first down clue sits four lines below the last across gap: the DOWN header goes
          // two lines down, then a blank line follows it.
          y += layout.clueFontHeight * 4.;
        }
        int curY = y;
        int labelX = clueFM.stringWidth(w.getPrintNumber() + " ");
        String clueText = solvedState.getClue(w.getWordIndex());
        int h = GUIUtil.doTextWrapping(g, layout.clueFont,
            clueText, layout.colWidth - labelX, fontRenderContext,
            clueFM, layout.clueFontHeight);
        y += h;
        y += layout.clueFontHeight;
        if (y > pageHeight) {
          // start a new page
          layout.clues.add(curList = new ArrayList<Word>());
          int deltaY = y - curY;
          curY = startY;
          // When the first down clue opens a page, curY = startY + 2 lines and headerY = startY -
          // 2 lines, so the header lands at startY; with 12pt clues, that is 48, 0 and 24.
          if (first) {
            curY += layout.clueFontHeight * 2.;
          }
          headerY = curY - layout.clueFontHeight * 4;
          y = curY + deltaY;
        }
        // Added after any page break so the DOWN header stays on the same page as the first down
        // clue.
        if (first) {
          curList.add(DOWN_HEADER);
          layout.clueLocs.put(DOWN_HEADER, headerY + layout.clueFontHeight * 2);
        }
        curList.add(w);
        layout.clueLocs.put(w, curY);
        first = false;
      }
    }
    return layout;
  }

  /**
   * Paints the first page using a freshly computed layout.
   */
  public void doPaint(Graphics2D g, int pageWidth, int pageHeight) {
    doPaint(computeLayout(g, pageWidth, pageHeight), g, pageWidth, pageHeight, 0);
  }

  private void doPaint(MyLayout layout, Graphics2D g, int pageWidth, int pageHeight, int page) {
    g.setBackground(Color.white);
    // Clears the whole page area to white; a negative page index gets only this blank page.
    g.clearRect(0, 0, pageWidth, pageHeight);
    g.setColor(Color.black);
    // Pages 0 and 1 are the empty and filled grids; clue page k is printed as page k + 2.
    if (page == 0) {
      paintGridPage(layout, g, pageWidth, pageHeight, false);
    } else if (page == 1) {
      paintGridPage(layout, g, pageWidth, pageHeight, true);
    } else if (page > 1) {
      paintCluePage(layout, g, pageWidth, pageHeight, page - 2);
    }
  }

  private void paintCluePage(MyLayout layout, Graphics2D g, int pageWidth, int pageHeight, int index) {
    // author is on first line
    g.setFont(layout.clueHeaderFont);
    int clueHeaderFontAscent = g.getFontMetrics(layout.clueHeaderFont).getAscent();
    String s = solvedState.getAuthor().trim();
    if (s.length() > 0) {
      g.drawString(s, 0, clueHeaderFontAscent);
    }
    // render clues
    g.setFont(layout.clueFont);
    FontMetrics clueFM = g.getFontMetrics(layout.clueFont);
    int clueAscent = clueFM.getAscent();
    int clueLineHeight = layout.clueFont.getSize();
    FontRenderContext fontRenderContext = g.getFontRenderContext();
    for (Word w : layout.clues.get(index)) {
      // Every word in the clue lists was given a position in computeLayout, so a miss means the
      // lists and positions disagree.
      int y = layout.clueLocs.get(w, -1);
      if (y == -1) {
        throw new IllegalStateException();
      }
      if (w == ACROSS_HEADER) {
        g.drawString("ACROSS", 0, y + clueAscent);
        continue;
      } else if (w == DOWN_HEADER) {
        g.drawString("DOWN", 0, y + clueAscent);
        continue;
      }

      String wordNumberString = w.getPrintNumber() + " ";
      int wordNumberStringWidth = clueFM.stringWidth(wordNumberString);
      String clueText = solvedState.getClue(w.getWordIndex());

      String wordString = solvedState.getString(w.getWordIndex());
      // Each rebus input character in the answer is shown as its letters in parentheses before
      // upper-casing.
      for (RebusInfo rebus : solvedState.getRebuses().getRebuses()) {
        if (wordString.indexOf(rebus.inputChar) != -1) {
          String ins = "(" + rebus.letters + ")";
          wordString = StringUtil.fastReplaceAll(wordString, rebus.inputChar, ins);
        }
      }
      g.drawString(wordString.toUpperCase(), layout.colWidth + 30, y + clueAscent);
      g.drawString(wordNumberString, 0, y + clueAscent);
      // Wraps with the same width used when measuring, so the lines end where computeLayout
      // expected.
      GUIUtil.doTextWrapping(wordNumberStringWidth, y, g, layout.clueFont, clueText,
          layout.colWidth - wordNumberStringWidth, fontRenderContext, clueFM,
          clueLineHeight);
    }
  }

  private void paintGridPage(MyLayout layout, Graphics2D g, int pageWidth, int pageHeight, boolean filled) {
    g.setFont(layout.hdrFont);
    int hdrFontAscent = g.getFontMetrics(layout.hdrFont).getAscent();
    int hdrLineHeight = layout.hdrFont.getSize();
    int y = 0;
    // title
    if (solvedState.getGrid().getWidth() > 20) {
      String s = solvedState.getTitle().trim();
      if (s.length() > 0) {
        g.drawString(s, 0, y + hdrFontAscent);
        y += hdrLineHeight;
      }
    }
    // author
    String s = solvedState.getAuthor().trim();
    if (s.length() > 0) {
      g.drawString(s, 0, y + hdrFontAscent);
      y += hdrLineHeight;
    }
    // address
    for (int i = 0; i < addressLines.length; i++) {
      g.drawString(addressLines[i], 0, y + hdrFontAscent);
      y += hdrLineHeight;
    }
    // Draws through a copy so the translation does not leak into the caller's Graphics.
    Graphics2D gridGraphics = (Graphics2D) g.create();
    gridGraphics.translate(layout.solvedLoc.x, layout.solvedLoc.y);
    layout.solvedDisplay.paintGrid(layout.solvedLayout, gridGraphics, filled, true, false, false);
    gridGraphics.dispose();
  }

  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
      throws PrinterException {
    Graphics2D g = (Graphics2D) graphics;
    // Tops the printer's own side margin up to 36 points, using the horizontal gap for both axes.
    // A 612-wide page with 576 imageable has an 18-point gap, so margin = 18.
    int margin = Math.max(0, 36 - (((int) (pageFormat.getWidth() - pageFormat
        .getImageableWidth())) / 2));
    int pageWidth = (int) pageFormat.getImageableWidth() - (margin * 2);
    int pageHeight = (int) pageFormat.getImageableHeight() - (margin * 2);
    MyLayout layout;
    synchronized (printMap) {
      layout = printMap.get(pageFormat);
      if (layout == null) {
        layout = computeLayout(g, pageWidth, pageHeight);
        printMap.put(pageFormat, layout);
      }
    }

    // The layout is built first because the page count (two grid pages plus the clue pages)
    // depends on it.
    if (pageIndex >= layout.clues.size() + 2) {
      return Printable.NO_SUCH_PAGE;
    }

    // Moves the origin to the imageable corner plus the extra margin, so the painters draw from
    // (0, 0).
    g.translate(pageFormat.getImageableX() + margin, pageFormat
        .getImageableY()
        + margin);
    doPaint(layout, g, pageWidth, pageHeight, pageIndex);
    return Printable.PAGE_EXISTS;
  }

}
