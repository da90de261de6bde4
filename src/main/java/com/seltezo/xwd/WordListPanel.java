/*
 * Shows the matches held by a WordList.MatchInfo as a read-only two-column table of word and score
 * inside a white scroll pane. The inner model reads mMatch on every call, so the table shows
 * whatever MatchInfo that field holds. A double click on a selected row converts the view row to a
 * model row and hands it to wordClicked, which subclasses override to act on the chosen word.
 */
package com.seltezo.xwd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class WordListPanel extends JPanel {
    /**
     * The model reads this field on each row-count and cell lookup instead of copying the matches.
     */
    WordList.MatchInfo mMatch;
    private final Table15 mTable;
    private final MyModel mModel;

    public WordListPanel(WordList.MatchInfo match) {
        mMatch = match;
        mModel = new MyModel();
        mTable = new Table15(mModel);

        DefaultTableColumnModel cm = (DefaultTableColumnModel) mTable.getColumnModel();

        // An identity transform with no antialiasing or fractional metrics gives plain text widths
        // for sizing columns without an on-screen graphics context.
        FontRenderContext ctx = new FontRenderContext(new AffineTransform(),
                false, false);
        Font font = UIManager.getDefaults().getFont("Table.font");

        for (int i = 0; i < cm.getColumnCount(); i++) {
            TableColumn col = cm.getColumn(i);
            // The word column is sized to fit a twenty-letter sample string and every other column
            // to its header text, each with 12 pixels of padding.
            col.setPreferredWidth(12 + (int) font.getStringBounds(i > 0 ? mModel.getColumnName(i) : "ABCDEFGHIJKLMNOPQRST", ctx).getWidth());
        }

        mTable.setAutoCreateRowSorter(true);
        mTable.setUpdateSelectionOnSort(true);
        mTable.setSorting(new int[]{1, -1});
        mTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // The event is consumed before the click count is checked, so single clicks are
                // consumed as well.
                evt.consume();
                if (evt.getClickCount() == 2) {
                    int row = mTable.getSelectedRow();
                    if (row < 0) {
                        return;
                    }
                    // The row sorter can reorder the view, so the selected view row must be mapped
                    // back before it is used as an index into mMatch.
                    row = mTable.convertRowIndexToModel(row);
                    wordClicked(mMatch, row);
                }
            }
        });

        JScrollPane scp = new JScrollPane(mTable);
        scp.getViewport().setBackground(Color.white);

        setLayout(new BorderLayout());
        add(BorderLayout.CENTER, scp);
    }

    /**
     * Empty hook called on a double click with the model row index; subclasses override it to
     * respond.
     */
    protected void wordClicked(WordList.MatchInfo match, int row) {

    }

    /**
     * Header texts indexed by column number; the model's getColumnName reads from this array.
     */
    final String[] columns = {"Word", "Score"};

    private final class MyModel extends AbstractTableModel {
        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int col) {
            return columns[col];
        }

        @Override
        public int getRowCount() {
            return mMatch.getMatchCount();
        }

        @Override
        public Object getValueAt(int row, int col) {
            switch (col) {
                case 0:
                    return mMatch.getOrig(row);
                case 1:
                    return mMatch.getScore(row);
                default:
                    // Only columns 0 and 1 exist, so any other index throws.
                    throw new IllegalStateException();
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return false;
        }

        @Override
        public Class<?> getColumnClass(int col) {
            switch (col) {
                case 0:
                    return String.class;
                case 1:
                    // Declaring the score column as Float, which is Comparable, lets the automatic
                    // row sorter order it numerically rather than as text.
                    return Float.class;
                default:
                    throw new IllegalStateException();
            }
        }
    }
}
