package com.seltezo.xwd;

import com.seltezo.util.GUIUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.WeakHashMap;

/**
 * This class takes care of painting a puzzle, when given a GridState object.
 * It is designed so that it can composite a graphical puzzle down to a Printer,
 * by implementing the Printable interface.
 */
public class PuzzlePainter implements Printable {
    /**
     * Supplies the grid, the sorted word lists, the clues and the header strings, all read during
     * both layout and painting.
     */
    final private GridState state;
    final private boolean showGrid;
    final private boolean showClues;
    /**
     * When true, print yields page 0 with the header and grid and page 1 with the clues; when
     * false, a single page carries everything.
     */
    final private boolean twoPage;

    // one layout cache per page, keyed by PageFormat
    ArrayList<WeakHashMap<PageFormat, MyLayout>> printMaps = new ArrayList<>();
    
    /**
     * Defaults to grid and clues together on one page.
     */
    public PuzzlePainter(GridState state) {
        this(state, true, true, false);
    }
    public PuzzlePainter(GridState state,
            boolean showGrid,
            boolean showClues,
            boolean twops) {
        // Exactly two maps are created, one for page index 0 and one for page index 1; print
        // rejects any higher index before it indexes this list.
        printMaps.add(new WeakHashMap<>());
        printMaps.add(new WeakHashMap<>());
        this.state = state;
        this.showGrid = showGrid;
        this.showClues = showClues;
        twoPage = twops;
    }

    // 生成layout，返回MyLayout对象
    // first try to fill the grid as large as possible
    MyLayout computeLayout(Graphics2D g,
            int width,
            int height,
            boolean scalable,
            boolean showGridThisPage,
            boolean showCluesThisPage,
            boolean showHeader) {
        // The search starts at 5 pt and 4 columns. Each trial that passes both the column-width
        // test and the grid-size test is kept, and the font then grows by one point. The result is
        // the largest font tried before the grid squares would drop to 5/3 of the font size or
        // below.
        final int minColumns = 2;
        final int initialColumns = 4; // 第一次预测适合多少列
        final int minFontSize = 5;
        // 起始字体大小（磅）= 5
        int currColumns = initialColumns;

        WordGrid grid = state.getGrid();

        // 0 = across, 1 = down
        ArrayList<WordGrid.Word> acrossWords = state.getSortedWords(0);
        // The order of these lists is the order in which clues are balanced and printed.
        ArrayList<WordGrid.Word> downWords = state.getSortedWords(1);

        // ret holds the last accepted trial; trial holds the latest attempt and serves as the
        // fallback when no trial was accepted.
        MyLayout ret = null;
        MyLayout trial = null;
        
        // show_clue = false 代表只选择仅显示网格
        if (! showCluesThisPage) {
            ret = new MyLayout();

            // single column - take almost all the space
            ret.colSpace = width * 15/1000;
            int colWidth = 0;
            // Fonts are fixed sizes on this path. clueFont must be set before computerHeaderLayout
            // because hdrFont is derived from it, and cprtFont because the header reads it when
            // the grid is hidden.
            ret.clueFont = Font.decode("SansSerif").deriveFont(12f);
            ret.colHeadFont = ret.clueFont.deriveFont(Font.BOLD);
            ret.cprtFont = ret.colHeadFont.deriveFont(9f);
            ret.noteFont = ret.clueFont.deriveFont(Font.ITALIC, 10f);
            ret.colWidth = colWidth;
            ret.frc = g.getFontRenderContext();
            ret.chfm = g.getFontMetrics(ret.colHeadFont);

            computerHeaderLayout(ret, g, 15, width, showHeader, showGridThisPage);

            int colPlusSeparatorWidth = width;
            int cprtHeight = g.getFontMetrics(ret.cprtFont).getHeight();
            int smallHeight = height
                    - ret.hdrOffset
                    - cprtHeight
                    - cprtHeight;

            // One pixel is kept for the closing grid line. With width 540, smallHeight 636 and a
            // 15 by 15 grid, the square size is min(539 / 15, 635 / 15) = min(35, 42) = 35.
            int layoutWidth = colPlusSeparatorWidth;
            int layoutHeight = smallHeight;

            // now fit the grid into the available space
            ret.squareSize = Math.min((layoutWidth - 1) / grid.getWidth(),
                    (layoutHeight - 1) / grid.getHeight());

            // The +1 adds the last border line, so 15 squares of 35 give 526 pixels.
            Dimension currGridSize = new Dimension(grid.getWidth() * ret.squareSize + 1,
                    grid.getHeight() * ret.squareSize + 1);

            // GridDisplay computes its own layout for the pixel size just derived.
            ret.gridDisplay = new GridDisplay(new Font("SansSerif", Font.BOLD, 24),
                    state);
            ret.displayLayout = ret.gridDisplay.computeLayout(g, true, currGridSize, scalable);

            // clues stays false and clueDivisions stays null, so doPaint draws only the header and
            // the grid for this layout.
            return ret;
        }

        // Each pass tries one font size and column count. The loop ends only through a break: when
        // columns cannot shrink further, or when the grid no longer fits.
        int currSize = minFontSize;
        for (;;) {
            // 通过'tryLayout'尝试当前字号和列数
            trial = tryLayout(g,
                    width,
                    height,
                    currSize,
                    acrossWords,
                    downWords,
                    currColumns,
                    scalable,
                    showGridThisPage,
                    showCluesThisPage,
                    showHeader);

            // A fixed sample phrase, plus the widest clue number, must fit in one column. If it
            // does not, the column count drops by one and the same font size is tried again.
            String widCheck = "Song standard with ";
            int widWidth = g.getFontMetrics(trial.clueFont).stringWidth(widCheck);
            if (widWidth + trial.numWidth > trial.colWidth) {
                // columns too narrow: retry with one column fewer
                if (currColumns <= minColumns)
                    break;
                // The font size is not reset when the column count drops, so later trials continue
                // from the current size.
                --currColumns;
                continue;
            }

            // does the grid fit?
            int cprtHeight = g.getFontMetrics(trial.cprtFont).getHeight();
            // This is the height of the tallest column after the first. Those columns sit under
            // the grid, so the grid gets only the height that remains.
            int bottomHeight = trial.minSmallColHeight;
            // The grid sits to the right of the first column, so it gets the width left after that
            // column and its gap, e.g. 540 - (129 + 8) = 403.
            int colPlusSeparatorWidth = width - (trial.colWidth + trial.colSpace);
            int smallHeight = height
                    - trial.hdrOffset
                    - bottomHeight
                    - (cprtHeight * 2);

            int layoutWidth = colPlusSeparatorWidth - 1;
            int layoutHeight = smallHeight;

            int gridSquareSize;
            if (showGridThisPage) {
                // Example: layoutWidth 402, layoutHeight 360 and a 15 by 15 grid give min(26, 24)
                // = 24. At font size 14 the limit is 14 * 5 / 3 = 23, so 24 passes and size 15 is
                // tried next.
                gridSquareSize = Math.min(layoutWidth / grid.getWidth(), layoutHeight / grid.getHeight());
                trial.gridOffset += gridSquareSize * grid.getHeight() + 1 + cprtHeight * 2;
                // Squares no larger than 5/3 of the font size end the search. This trial is
                // dropped, and ret keeps the previous one.
                if (gridSquareSize <= currSize * 5 / 3)
                    break;
            }
            else { // just show a decorative grid
                // The fit is tested against a notional 15 by 15 grid. The trial keeps square size
                // 0, so no grid is drawn and all columns start right under the header.
                if (Math.min(layoutWidth / 15, layoutHeight / 15) <= currSize * 5 / 3)
                    break;
                gridSquareSize = 0;
                // The search also stops when the columns after the first are taller than the space
                // below the header.
                if (bottomHeight > height - trial.hdrOffset)
                    break;
                trial.gridOffset = 0;
            }

            // Only an accepted trial gets a square size; a trial that broke out of the loop keeps
            // the default 0.
            trial.squareSize = gridSquareSize;

            ret = trial;
            ++currSize;
        }

        // If the very first trial failed, it is used anyway. Its squareSize is then 0, so no grid
        // is drawn.
        if (ret == null)
            ret = trial;

        // fill in the remaining details of the layout.
        Dimension currGridSize = new Dimension(grid.getWidth() * ret.squareSize + 1,
                grid.getHeight() * ret.squareSize + 1);
        // The grid display layout is computed for the chosen square size.
        ret.displayLayout = ret.gridDisplay.computeLayout(g, true, currGridSize, scalable);
        FontMetrics fmClue = g.getFontMetrics(ret.clueFont);
        // Clue heights are measured again with the chosen fonts and column width, in the same way
        // as tryLayout, for the final balancing that also accounts for gridOffset.
        int clueTextWidth = ret.colWidth - ret.numWidth;
        HashMap<WordGrid.Word, Integer> hmap = new HashMap<>();
        int lh = GUIUtil.textWrapFontHeight(ret.clueFont, g, fmClue);
        int tmp = GUIUtil.textWrapFontHeight(ret.colHeadFont, g, ret.chfm);
        for (WordGrid.Word w : ret.allWords) {
            String text = state.getClue(w.getWordIndex());
            
            // The wrap result is a pixel height, since it is summed with line heights.
            int nLines = GUIUtil.doTextWrapping(g, ret.clueFont, text,
                    clueTextWidth, ret.frc, fmClue, lh);
            // Both word lists must be non-empty, since get(0) is called on each. Identity
            // comparison finds the first across clue, which carries the ACROSS heading, and the
            // first down clue, which carries the DOWN heading plus one blank line.
            if (w == ret.acrossWords.get(0)) {
                nLines += tmp;
            }
            else if (w == ret.downWords.get(0)) {
                nLines += tmp + lh;
            }
            hmap.put(w, nLines);
        }

        // try to balance the amount of stuff in each layout column.
        ArrayList<LinkedList<WordGrid.Word>> divisions = new ArrayList<>(ret.clueColumns);
        int colHeights[] = new int[ret.clueColumns];
        for (int col = 0; col < ret.clueColumns; ++col) {
            divisions.add(new LinkedList<>());
        }

        // All clues start in column 0 and are moved rightwards from there.
        for (WordGrid.Word word : ret.allWords) {
            divisions.get(0).add(word);
            colHeights[0] += hmap.get(word);
        }
        // Columns after the first start gridOffset lower. Subtracting it from column 0 makes equal
        // values mean equal bottom edges.
        colHeights[0] -= ret.gridOffset;

        // 使用“相邻较差算法”迭代
        int availHeight = height - ret.hdrOffset - ret.gridOffset;

        // Each pass walks the columns left to right, moving the last clue of a column to the head
        // of the next, which preserves clue order. Moving a clue of height m changes the
        // difference by 2m. With difference 100 and m 30 it becomes 40, so the move is made. With
        // difference 20 it would become 40, so the pass stops there if that column already fits
        // availHeight. Passes repeat until one stops at the first pair of columns.
        for (;;) {
            int col = 1;
            for ( ; col < ret.clueColumns; ++col) {
                WordGrid.Word moveWord = divisions.get(col - 1).getLast();
                int moveHeight = hmap.get(moveWord);
                int colDiff = colHeights[col - 1] - colHeights[col];
                // 移动该词会使差异变大，且该列已放得下：停止移动
                if (Math.abs(colDiff - moveHeight - moveHeight) > Math.abs(colDiff)
                        && colHeights[col - 1] <= availHeight) {
                    break;
                }

                divisions.get(col - 1).removeLast();
                divisions.get(col).addFirst(moveWord);
                colHeights[col - 1] -= moveHeight;
                colHeights[col] += moveHeight;
            }

            // 第一列已平衡则结束，否则重新开始
            if (col == 1)
                break;
        }

        // doPaint draws each list, in order, as one column.
        ret.clueDivisions = divisions;

        return ret;
    }

    // 计算头部（标题、作者等部分）的版面信息，写入layout对象
    private void computerHeaderLayout(MyLayout layout,
            Graphics2D g, int hdrFontSize,
            int width,
            boolean showHeader,
            boolean showGrid) {
    	
        // hdrOffset starts at 0. When showHeader is false it stays 0 and every position stays
        // null, and doPaint then skips the whole header; all positions are relative to the area's
        // top-left corner.
        layout.hdrOffset = 0;
        layout.hdrFont = layout.clueFont.deriveFont(Font.BOLD, hdrFontSize);
        // 标题和作者字体大小一样
        layout.authFont = layout.hdrFont;

        if (! showHeader)
            return;

        // 选择一种适合标题、作者、版权的方式

        FontMetrics fmHeader = g.getFontMetrics(layout.hdrFont);
        // The line height of the header font serves as the row step and as the base of the
        // quarter-line gaps.
        int textlinesp = GUIUtil.textWrapFontHeight(layout.hdrFont, g, fmHeader);

        String title = state.getTitle().trim();
        String author = state.getAuthor().trim();
        String copyright = state.getNotepad().trim();

        // 标题或作者不为空时才排版
        if (author.length() > 0 || title.length() > 0) {
            // Title and author rows are laid out when either is non-empty; otherwise only the
            // note can add header height.
            int t_width = fmHeader.stringWidth(title);
            int a_width = fmHeader.stringWidth(author);

            // Title and author share one row when their widths plus a 20-pixel gap are under the
            // width, e.g. 200 + 150 + 20 < 540. The title goes at the left and the author is
            // right-aligned.
            if (t_width + a_width + 20 < width) {
                // Title and Author at the top of the page; copyright below
                layout.hdrOffset = textlinesp + textlinesp/4;
                layout.titleLoc = new Point(0, 0);
                layout.authorLoc = new Point(width-a_width, 0);
                layout.cpLoc = new Point(0, textlinesp);
                if (! showGrid)
                    layout.hdrOffset +=
                      GUIUtil.textWrapFontHeight(layout.cprtFont, g, null);
            }
            else {
                // all three lines
                layout.titleLoc = new Point(0, layout.hdrOffset);
                // In the stacked layout, each non-empty text is wrapped to the full width and the
                // offset grows by its wrapped height, so each next position follows the one
                // before.
                if (title.length() > 0)
                    layout.hdrOffset +=
                      GUIUtil.doTextWrapping(g,
                              layout.hdrFont,
                              title,
                              width,
                              layout.frc,
                              fmHeader,
                              textlinesp);
                layout.authorLoc = new Point(0, layout.hdrOffset);
                if (author.length() > 0)
                    layout.hdrOffset +=
                      GUIUtil.doTextWrapping(g,
                              layout.hdrFont,
                              author,
                              width,
                              layout.frc,
                              fmHeader,
                              textlinesp);
                layout.cpLoc = new Point(0, layout.hdrOffset);

                if (! showGrid) {
                    layout.hdrOffset +=
                      GUIUtil.textWrapFontHeight(layout.cprtFont, g, null);
                }
                layout.hdrOffset += textlinesp/4;   // minimum sep between lines
            }
        }

        // A note adds its wrapped italic height plus a quarter-line gap. It sits below the title
        // and author rows, or at the top when both are empty.
        if (copyright != null && ! copyright.isEmpty()) {
            layout.noteLoc = new Point(0, layout.hdrOffset);
            layout.hdrOffset += GUIUtil.doTextWrapping(g,
                    layout.noteFont,
                    copyright,
                    width,
                    layout.frc,
                    null,
                    -1);
            layout.hdrOffset += textlinesp/4;   // minimum sep between lines
        }
    }

    // 布局信息：各部分的字体、尺寸与位置
    class MyLayout {
        public Font clueFont; // 线索文本字体
        public Font colHeadFont;
        public Font hdrFont; // 标题、作者字体
        public Font authFont;
        public Font cprtFont; // 版权字体
        public Font noteFont;

        /**
         * Draws the grid; a new instance is created for each trial with a 24 pt bold font.
         */
        public GridDisplay gridDisplay;

        /**
         * Horizontal gap between clue columns.
         */
        public int colSpace;
        /**
         * Width of one clue column; the number and its clue text share this width.
         */
        public int colWidth;
        public FontRenderContext frc;
        /**
         * Metrics of colHeadFont; also used to measure and right-align clue numbers.
         */
        public FontMetrics chfm;
        public ArrayList<WordGrid.Word> acrossWords;
        public ArrayList<WordGrid.Word> downWords;
        public int numWidth; // 数字宽度
        public int hdrOffset; // 标题区高度
        public int clueColumns; // 列数

        /**
         * Layout that GridDisplay computed for the chosen grid pixel size.
         */
        public GridDisplay.MyLayout displayLayout;

        /**
         * A value of 0 means no grid is painted.
         */
        public int squareSize; // 方格尺寸

        public boolean clues; // 是否显示线索

        // header locations (title, author, copyright, note)
        // X/Y坐标
        public Point titleLoc;
        public Point authorLoc;
        public Point cpLoc;
        /**
         * Positions stay null for header parts that were not laid out.
         */
        public Point noteLoc;

        /**
         * Across words followed by down words, the order in which clues are balanced and drawn.
         */
        public ArrayList<WordGrid.Word> allWords;
        /**
         * Tallest clue column after the first in a trial; it must fit under the grid.
         */
        public int minSmallColHeight;
        public int gridOffset;
        /**
         * Clue words for each column, in drawing order.
         */
        public ArrayList<LinkedList<WordGrid.Word>> clueDivisions;
    }

    /**
     * tryLayout 按给定字号和列数计算一个试验布局
     * @param g - 图形
     * @param width - 可用宽度
     * @param height - 可用高度
     * @param tryFontSize - 要尝试的字号
     * @param acrossWords - 横向词
     * @param downWords - 纵向词
     * @param tryClueColumns - 预测列数
     * @param scalable - 未使用
     * @param showGridP - 是否显示格
     * @param showCluesP - 是否显示线索
     * @param showHeaderP - 是否显示（网格上方）标题
     * @return - 试验布局
     */
    private MyLayout tryLayout(Graphics2D g,
            int width,
            int height,
            int tryFontSize,
            ArrayList<WordGrid.Word> acrossWords,
            ArrayList<WordGrid.Word> downWords,
            int tryClueColumns,
            boolean scalable,
            boolean showGridP,
            boolean showCluesP,
            boolean showHeaderP) {
        Graphics2D pixelMetricsp = g;

        MyLayout trial = new MyLayout();

        // The gap is 1.5% of the width, e.g. 540 gives 8.
        trial.colSpace = width * 15/1000;
        
        // 如果输入字号为15，则头部字号为19，版权字号为10，注解字号为12
        int headerFontSize = (tryFontSize * 5 + 3)/4;
        int cprtFontSize = (tryFontSize * 2 + 1)/3;
        int noteFontSize = (tryFontSize * 4 + 3)/5;
        
        trial.clueColumns = tryClueColumns;
        trial.clueFont = Font.decode("SansSerif").deriveFont((float)tryFontSize);
        trial.colHeadFont = trial.clueFont.deriveFont(Font.BOLD);
        trial.cprtFont = trial.colHeadFont.deriveFont((float)cprtFontSize);
        trial.noteFont = trial.clueFont.deriveFont(Font.ITALIC, noteFontSize);

        // The header must be laid out before the column height budget, which subtracts hdrOffset.
        // It needs cprtFont, which is set just above.
        computerHeaderLayout(trial,
                g,
                headerFontSize,
                width,
                showHeaderP,
                showGridP);

        // Columns and gaps fill the width exactly when the division comes out even. Width 540, gap
        // 8 and 4 columns give 548 / 4 - 8 = 129, and 4 * 129 + 3 * 8 = 540.
        trial.colWidth = (width + trial.colSpace) / tryClueColumns - trial.colSpace;
        trial.frc = pixelMetricsp.getFontRenderContext();
        FontMetrics fmClue = pixelMetricsp.getFontMetrics(trial.clueFont);
        trial.chfm = pixelMetricsp.getFontMetrics(trial.colHeadFont);

        if (showCluesP) {
            trial.acrossWords = acrossWords;
            trial.downWords = downWords;
            // 定制方便查找的打包在一起的acrossword和downword
            trial.allWords = new ArrayList<>(acrossWords.size()
                    + downWords.size());
            trial.allWords.addAll(trial.acrossWords);
            trial.allWords.addAll(trial.downWords);
    

            // get sizes of numbers
            double maxNumn = 0.0d;
            // numWidth is the widest "N. " in the column-head font, rounded up, so all numbers
            // right-align to one edge.
            for (WordGrid.Word word : trial.allWords) {
                String numpart = String.valueOf(word.getPrintNumber()) + ". ";
                double numpartwidth = trial.chfm.getStringBounds(numpart,
                        pixelMetricsp).getWidth();
                maxNumn = Math.max(maxNumn, numpartwidth);
            }
            trial.numWidth = (int)Math.ceil(maxNumn);

            int clueTextWidth = trial.colWidth - trial.numWidth;

            // precompute clue heights
            HashMap<WordGrid.Word, Integer> hmap = new HashMap<>();
            // Each clue height includes the headings, in the same way as the final pass in
            // computeLayout.
            int lh = GUIUtil.textWrapFontHeight(trial.clueFont, g, fmClue);
            int tmp = GUIUtil.textWrapFontHeight(trial.colHeadFont, g, trial.chfm);
            for (WordGrid.Word w : trial.allWords) {
                String text = state.getClue(w.getWordIndex());
                int nLines = GUIUtil.doTextWrapping(g,
                        trial.clueFont,
                        text,
                        clueTextWidth,
                        trial.frc,
                        fmClue,
                        lh);
                if (w == trial.acrossWords.get(0)) { // 判断横边0号元素
                    nLines += tmp;
                }
                else if (w == trial.downWords.get(0)) { // 判断纵边0号元素
                    nLines += tmp + lh; //  需要多加一行用以分割Across和Down
                }
                hmap.put(w, nLines);
            }

            // 分成‘clueColumns’个体积相近的部分
            ArrayList<LinkedList<WordGrid.Word>> divisions = new ArrayList<>(tryClueColumns);
            int colHeights[] = new int[tryClueColumns];
            for (int col = 0; col < tryClueColumns; ++col) {
                divisions.add(new LinkedList<>());
            }

            // All clues start in column 0.
            for (WordGrid.Word word : trial.allWords) {
                divisions.get(0).add(word);
                colHeights[0] += hmap.get(word);
            }

            // 应用‘递进近似算法’
            int availVSpace = height - trial.hdrOffset;

            // This stops as soon as column 0 fits the height under the header, or when a move at
            // the first column pair would widen the gap. A worsening move at a later pair restarts
            // from the first pair. gridOffset is not yet known here, so it is not applied.
            outside1:
            for (;;) {
                if (colHeights[0] <= availVSpace) {
                    break outside1; // 退出该for循环
                }
                int col = 1;
                for ( ; col < tryClueColumns; ++col) {
                    WordGrid.Word moveWord = divisions.get(col - 1).getLast();
                    int moveHeight = hmap.get(moveWord);
                    int colDiff = colHeights[col - 1] - colHeights[col];
                    if (Math.abs(colDiff - moveHeight - moveHeight) > Math.abs(colDiff)) {
                        // 移动该词后高度差异增大，说明移动该词并不是最优化处理
                        if (col == 1)
                            break outside1;
                        else {
                            break; // 退出局部循环，重新开始
                        }
                    }
    
                    divisions.get(col - 1).removeLast(); // 截断该词
                    divisions.get(col).addFirst(moveWord); // 在下一列头部插入该词
                    colHeights[col - 1] -= moveHeight;
                    colHeights[col] += moveHeight;
                }
            }

            // Column 0 is left out because it runs beside the grid; only the other columns must
            // fit below it.
            int maxColHeight = 0;
            for (int col = 1; col < tryClueColumns; ++col) {
                maxColHeight = Math.max(maxColHeight, colHeights[col]);
            }
            trial.minSmallColHeight = maxColHeight; // 返回该网格组合对应的布局最小列高

            trial.clues = true;
        }
        else {
            trial.minSmallColHeight = 0; // 如果没有线索则返回为0
            trial.clues = false;
        }

        // computeLayout later asks this object for the grid layout at the chosen size.
        trial.gridDisplay = new GridDisplay(new Font("SansSerif", Font.BOLD, 24), state);

        return trial;
    }

    /**
     * Recomputes the layout and paints the puzzle into the given area.
     */
    public void doPaint(Graphics2D g, int width, int height) {
        // The layout is rebuilt on every call, with the header shown, scalable false, and this
        // painter's grid and clue settings.
        doPaint(computeLayout(g, width, height, false, showGrid, showClues, true), g, width, height, 0);
    }

    // 核心paint行为，在此处应完成图像的实际渲染
    // 与layout的区别在于，上一个函数一般用于预估渲染
    private void doPaint(MyLayout layout, Graphics2D g,
            int width, int height, int pageNum) {
        // The whole area is cleared to white before drawing in black.
        g.setBackground(Color.white);
        g.clearRect(0, 0, width, height);

        g.setColor(Color.black);
        
        WordGrid grid = state.getGrid(); // 获取网格信息
        
        FontMetrics fontMetricsHeader = g.getFontMetrics(layout.hdrFont);
        FontMetrics fontMetricsCpRt = g.getFontMetrics(layout.cprtFont);
        FontMetrics fmClue = g.getFontMetrics(layout.clueFont);

        // A square size of 0 gives 1 for both values; the code below uses this to tell that no
        // grid is drawn.
        int gridwid = (layout.squareSize * grid.getWidth()) + 1;
        int gridhi = (layout.squareSize * grid.getHeight()) + 1;

        if (layout.hdrOffset > 0) {
            String title = state.getTitle().trim();
            String author = state.getAuthor().trim();
            String notepad = state.getNotepad().trim(); // note pad

            if (title.length() > 0 && layout.titleLoc != null) {
                GUIUtil.doTextWrapping(layout.titleLoc.x, layout.titleLoc.y, g,
                        layout.hdrFont, title, width, layout.frc, fontMetricsHeader, -1);
            }

            if (author.length() > 0 && layout.authorLoc != null) {
                GUIUtil.doTextWrapping(layout.authorLoc.x, layout.authorLoc.y, g,
                        layout.hdrFont, author, width, layout.frc, fontMetricsHeader, -1);
            }

            if (gridhi == 1) {
                String copyright = state.getCopyright().trim();
                if (copyright.length() > 0 && layout.cpLoc != null) {
                    g.setFont(layout.cprtFont);
                    if (copyright.indexOf('\u00A9') == -1)
                        copyright = "\u00A9 " + copyright;
                    g.drawString(copyright,
                            layout.cpLoc.x,
                            layout.cpLoc.y + fontMetricsCpRt.getAscent());
                }
            }
            
            
            if (! notepad.isEmpty()) {
                // 只要是note pad 有字，就输出
                if (layout.noteLoc != null) {
                    GUIUtil.doTextWrapping(layout.noteLoc.x, layout.noteLoc.y, g,
                            layout.noteFont, notepad, width, layout.frc, null, -1);
                }
            }
        }

        // Each column starts at hdrOffset; columns after the first start a further gridOffset
        // down, below the grid.
        if (layout.clues) {
            int clueTextWidth = layout.colWidth - layout.numWidth;
            int lh = GUIUtil.textWrapFontHeight(layout.clueFont, g, fmClue);
            int tmp = GUIUtil.textWrapFontHeight(layout.colHeadFont, g, layout.chfm);
            int ascent = fmClue.getAscent();

            // col_x advances by one column width plus one gap for each column.
            int col_x = 0;
            for (int col = 0; col < layout.clueColumns; ++col) {
                int y = layout.hdrOffset;
                if (col > 0) {
                    y += layout.gridOffset;
                }

                g.setFont(layout.colHeadFont);
                for (WordGrid.Word word : layout.clueDivisions.get(col)) {
                    // Section headings are drawn just before the first across word and the first
                    // down word, matching the heights budgeted for those words.
                    if (word == layout.acrossWords.get(0)) {
                        y += GUIUtil.doTextWrapping(col_x, y, g, layout.colHeadFont,
                                "ACROSS", layout.colWidth, layout.frc, layout.chfm, tmp);
                    } else if (word == layout.downWords.get(0)) {
                        // The blank line before DOWN is skipped when DOWN opens a column.
                        if (word != layout.clueDivisions.get(col).getFirst()) {
                            y += lh; // add spacing
                        }
                        
                        y += GUIUtil.doTextWrapping(col_x, y, g, layout.colHeadFont,
                                "DOWN", layout.colWidth, layout.frc, layout.chfm, tmp);
                    }

                    // Numbers are measured with chfm, the metrics numWidth came from, and
                    // right-aligned so their dots line up. The clue text starts at numWidth.
                    String numpart = word.getPrintNumber() + ". ";
                    g.drawString(numpart,
                            col_x + (layout.numWidth - layout.chfm.stringWidth(numpart)), 
                            y + ascent);
                    String clue = state.getClue(word.getWordIndex());
                    // Each clue's wrapped height moves y down for the next clue.
                    y += GUIUtil.doTextWrapping(col_x + layout.numWidth,
                            y,
                            g,
                            layout.clueFont,
                            clue,
                            clueTextWidth,
                            layout.frc,
                            fmClue,
                            lh);
                }
                col_x += layout.colWidth + layout.colSpace;
            }
        }

        // The grid is painted only when squareSize is above 0.
        if (gridhi > 1) {
            int grid_x = 0;

            // With clues, the grid is centred in the span to the right of the first column. Width
            // 540, colWidth 129, gap 8 and a 301-pixel grid give (540 + 137 - 301) / 2 = 188.
            if (layout.clues) {
                // clue区域存在就居中网格
                grid_x = (width + layout.colWidth + layout.colSpace - gridwid) / 2;
            }
           
            // The grid starts 5 pixels below the header, or at the top when there is no header.
            int grid_y = 0;
            if (layout.hdrOffset > 0) {
                grid_y = 5 + layout.hdrOffset;
            }
            g.translate(grid_x, grid_y);
            
            layout.gridDisplay.paintGrid(layout.displayLayout, g, false, true, false, true);

            String copyright = state.getCopyright().trim();
            if (copyright.length() > 0) {
                g.setFont(layout.cprtFont);
                if (copyright.indexOf('\u00A9') == -1) { // 填充copyright标志
                    copyright = "\u00A9 " + copyright;
                }
                // 显示带有copyright信息的文本，位于网格下方
                g.drawString(copyright,
                        0,
                        gridhi + fontMetricsCpRt.getAscent() + fontMetricsCpRt.getLeading());
            }
        }
    }

    /***********************************
     * implementation of Printable
     * *********************************
     */

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
            throws PrinterException {
        Graphics2D g = GUIUtil.setHighQualityHints(graphics); // force higher quality
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        // Only pages 0 and 1 exist, and page 1 only in two-page mode.
        if (pageIndex > 1)
            return Printable.NO_SUCH_PAGE;
        else if (pageIndex > 0 && ! twoPage)
            return Printable.NO_SUCH_PAGE;

        // extra margin so that the total side margin reaches 36 points
        int margin = Math.max(0, 36 - (int)(pageFormat.getWidth() - pageFormat.getImageableWidth()) / 2);

        // Example: page width 612 and imageable width 576 give (612 - 576) / 2 = 18, so the margin
        // is 18 and the width is 576 - 36 = 540. The cast applies before the division by 2.
        int width = (int)pageFormat.getImageableWidth() - margin * 2;
        int height = (int)pageFormat.getImageableHeight() - margin * 2;

        // compute the layout for this page format and
        // record it in the printMap for future reference
        // 以pageFormat作为键值情况
        MyLayout layout;
        // The per-page maps are shared, so the lookup and insert happen under one lock. A layout
        // is computed only the first time a page is printed with a given PageFormat.
        synchronized (printMaps) {
            WeakHashMap<PageFormat, MyLayout> thisPageMap = printMaps.get(pageIndex);
            layout = thisPageMap.get(pageFormat);
            if (layout == null) {
                // In two-page mode, page 0 gets the header and grid without clues, which takes the
                // grid-only path. Page 1 gets clues without grid or header, so its squareSize is
                // 0.
                layout = computeLayout(g,
                        width,
                        height,
                        true,
                        showGrid && pageIndex == 0, // show grid on page 0 only
                        showClues && (pageIndex == 1 || !twoPage), // in 2-page mode clues go on page 1
                        pageIndex == 0); // show header on page 0
                thisPageMap.put(pageFormat, layout);
            }
        }

        // The origin moves to the imageable corner plus the margin, so doPaint draws from (0, 0).
        g.translate(pageFormat.getImageableX() + margin, pageFormat.getImageableY() + margin);
        // 平移后调用doPaint绘制

        doPaint(layout, g, width, height, pageIndex);

        return Printable.PAGE_EXISTS;
    }
}
