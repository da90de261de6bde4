package com.seltezo.xwd;

import com.seltezo.util.CompatibilityUtil;
import com.seltezo.util.DPIUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultRowSorter;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A table that sorts by column under both 1.5 and 1.6.  Without the
 * 1.6 row sorter, the model is wrapped in a {@link SortingTableModel}
 * and the header handles clicks and sort icons itself.
 */
@SuppressWarnings("serial")
public class Table15 extends DPIUtil.JTable  {
	/**
	 * Fixed at class load. Every branch below picks between the native 1.6 row sorter and a
	 * SortingTableModel wrapper.
	 */
	private static boolean is1_6 = CompatibilityUtil.HAS_1_6_FEATURES;
	
	/**
	 * Whether rows are sorted.  A 1.6 table uses the native sorting
	 * instead.
	 */
	private boolean doSorting = false;

	/**
	 * Whether the selection is kept on the same model row when the
	 * sorting or the model changes.
	 */
	private boolean updateSelection = false;

	/**
	 * Header icon for an ascending sort, used when the 1.6 UI
	 * library is not available.
	 */
	private static Icon forwardIcon = new Icon() {
			public int getIconHeight() {return 10;}
			public int getIconWidth() {return 10;}
			public void paintIcon(Component c, Graphics g, int x, int y) {
				g.setColor(Color.black);
				// The points (1,8), (9,8) and (5,2) make an upward triangle inside the 10x10 icon.
				int[] xs = {x + 1,x + 9,x + 5};
				int[] ys = {y + 8,y + 8,y + 2};
				g.fillPolygon(xs, ys, 3);
				// The outline also paints the edge pixels that fillPolygon leaves out.
				g.drawPolygon(xs, ys, 3);
			}};
	
	/**
	 * Header icon for a descending sort, used when the 1.6 UI
	 * library is not available.
	 */
	private static Icon backwardIcon = new Icon() {
			public int getIconHeight() {return 10;}
			public int getIconWidth() {return 10;}
			public void paintIcon(Component c, Graphics g, int x, int y) {
				g.setColor(Color.black);
				int[] xs = {x + 1,x + 9,x + 5};
				int[] ys = {y + 2,y + 2,y + 8};
				g.fillPolygon(xs, ys, 3);
				g.drawPolygon(xs, ys, 3);
			}};

	/**
	 * Creates a {@code Table15} with a default data model, default
	 * column model, and default selection model.
	 *
	 * @see #createDefaultDataModel
	 * @see #createDefaultColumnModel
	 * @see #createDefaultSelectionModel
	 */
	public Table15() {
	    // JTable's constructor installs its default model through the overridden setModel, so
	    // under 1.5 it is already a SortingTableModel when the header code below casts getModel().
	    initHeaders();
	}
	
	private void initHeaders(){
		if (!is1_6) {
			final DefaultTableCellRenderer r =
				new DefaultTableCellRenderer() {
					public Component getTableCellRendererComponent(JTable t, Object v, 
																   boolean s, boolean f, 
																   int row, int column) {
						JTableHeader h = getTableHeader();
						setForeground(h.getForeground());
						setBackground(h.getBackground());
						setFont(h.getFont());
						setText(v == null ? "" : v.toString());
						setBorder(UIManager.getBorder("TableHeader.cellBorder"));
						SortingTableModel sm = (SortingTableModel) getModel();
						// Only the primary sort column shows an icon. A multiplier of 1 means
						// ascending. The header passes a view column, which may have been dragged.
						if (sm.sortColumns[0] == convertColumnIndexToModel(column)) {
							setIcon(sm.reverseMultipliers[0] == 1 ? 
									forwardIcon : backwardIcon);
						} else {
							setIcon(null);
						}
						return this;
					}
				};
			r.setHorizontalAlignment(SwingConstants.CENTER);
			getTableHeader().addMouseListener(new MouseAdapter() {
					public void mousePressed(MouseEvent e){
						final int col = getTableHeader().columnAtPoint(e.getPoint());
						if (col >= 0) {
							SortingTableModel sm = (SortingTableModel) getModel();
							sm.updateColumn(convertColumnIndexToModel(col));
						}
					}
				});
			getTableHeader().setDefaultRenderer(r);
		}
	}

	/**
	 * Creates a {@code Table15} that is initialized to display the data of {@code dm}.
	 * 
	 * @param dm  the data model for the table
	 */
	public Table15(TableModel dm) {
		super(dm);
		initHeaders();
	}
    
    @Override
	public void setAutoCreateRowSorter(boolean so){
		// Stored on both paths, because updateSorting reads it to choose between sorting and model
		// order.
		this.doSorting = so;
		// Under 1.5, this has no effect.  We must bite the bullet and
		// override ourselves.
		if (is1_6) {
			super.setAutoCreateRowSorter(so);
		}
	}
    
	/**
	 * Under 1.6 the installed row sorter must be a DefaultRowSorter, or this cast fails.
	 */
	public void setSortOnUpdate(boolean si){
		// If we are not 1.6, we must always update when a cell changes!
		if (is1_6){
			((DefaultRowSorter) getRowSorter()).setSortsOnUpdates(si);
		}
	}
    
    @Override
	public void setUpdateSelectionOnSort(boolean selectionUpdate) {
		// Stored on both paths, because SortingTableModel reads it to reselect the same model row
		// after a change.
		this.updateSelection = selectionUpdate;
		if (is1_6) {
			super.setUpdateSelectionOnSort(selectionUpdate);
		}
	}

	/**
	 * Under 1.5 this returns the model passed to setModel, not the wrapper.
	 */
	public TableModel getUnsortedModel(){
		TableModel dm = getModel();
		if (dm instanceof SortingTableModel) {
			return ((SortingTableModel) dm).wrapped;
		} else {
			return dm;
		}
	}
    
    @Override
	public void setModel(TableModel dataModel) {
		// An argument that is already a SortingTableModel, such as getModel(), is not wrapped a
		// second time.
		if (is1_6 ||
			dataModel instanceof SortingTableModel) {
			super.setModel(dataModel);
		} else {
			super.setModel(new SortingTableModel(dataModel));
		}
	}

    @Override
	public int convertRowIndexToModel(int index) {
		if (is1_6) {
			return super.convertRowIndexToModel(index);
		} else {
			return ((SortingTableModel) getModel()).convertRowIndexToModel(index);
		}
	}

    @Override
	public int convertRowIndexToView(int index) {
		if (is1_6) {
			return super.convertRowIndexToView(index);
		} else {
			return ((SortingTableModel) getModel()).convertRowIndexToView(index);
		}
	}

    public static void main(String[] args){
		System.out.println("Running under 1.6: " + is1_6);
    }

    @SuppressWarnings("unchecked")
    public void setSorting(int[] data){
		doSorting = true;
		if (is1_6) {
			List keys = new ArrayList(data.length / 2);
			
			for (int i = 0, n = data.length; i < n; i += 2) {
				keys.add(new RowSorter.SortKey(data[i], 
											   data[i + 1] == 1 ? 
											   SortOrder.ASCENDING : 
											   SortOrder.DESCENDING));
			}
			// A row sorter must already be installed, e.g. by setAutoCreateRowSorter(true).
			getRowSorter().setSortKeys(keys);
		} else {
			// The model only stores the keys, so the table re-sorts, as setSortKeys does above.
			SortingTableModel sm = (SortingTableModel) getModel();
			sm.setSorting(data);
			sm.updateAll();
		}
    }

	/**
	 * An opaque label renderer that shows the text of each value.
	 */
	public static class MyWindowsRenderer extends JLabel implements TableCellRenderer {

		public MyWindowsRenderer() {
			setOpaque(true);
		}
		
		public Component getTableCellRendererComponent(JTable table, 
													   Object data, 
													   boolean isSelected, 
													   boolean focused, 
													   int row, 
													   int col) {
			setText(data.toString());
			return this;
		}
    }

    /**
     * View row i shows wrapped row sortedPairs.get(i).origIndex. The rules kept between calls are
     * that both lists hold the same pair objects, their size equals the wrapped row count,
     * unsortedPairs.get(k).origIndex == k and sortedPairs.get(k).sortedIndex == k.
     */
    public class SortingTableModel extends AbstractTableModel
		implements TableModelListener {

		private final TableModel wrapped;

		/**
		 * The columns by which to sort.  First column first.
		 */
		int[] sortColumns;

		/**
		 * Multipliers for each column to allow us to reverse the
		 * sorting.
		 */
		int[] reverseMultipliers;

		
		ArrayList<SortedModelPair> unsortedPairs = new ArrayList<SortedModelPair>();
		ArrayList<SortedModelPair> sortedPairs = new ArrayList<SortedModelPair>();

		public SortingTableModel(TableModel model) {
			this.wrapped = model;
			// Every change to the wrapped model passes through tableChanged, which remaps rows
			// before JTable sees them.
			model.addTableModelListener(this);

			int cols = model.getColumnCount();
			sortColumns = new int[cols];
			reverseMultipliers = new int[cols];

			for (int i = 0; i < cols; ++i) {
				sortColumns[i] = i;
				// All multipliers are 1 to start
				reverseMultipliers[i] = 1; 
			}
			updateSorting();
		}

		public void reverseSorting() {
			// Only the primary column's direction flips.
			reverseMultipliers[0] *= -1;
			updateAll();
		}

		private void updateSorting () {
			int n = wrapped.getRowCount();
			int origN = unsortedPairs.size();
			// More rows to deal with
			for (int i = origN; i < n; ++i) {
				SortedModelPair pair = new SortedModelPair();
				// Add the pair to both collections in order
				unsortedPairs.add(pair);
				sortedPairs.add(pair);
			}
			// Shrinking drops model rows from the end. The pair in the last sorted slot takes the
			// removed pair's slot; the sort or identity pass below then restores the order.
			// Example: sorted [A,B,C] with A removed gives [C,B].
			while (origN > n) {
				--origN;
				// Removing several larger indices can occur if more
				// than one row is deleted.
				SortedModelPair removed = unsortedPairs.remove(origN);
				// Drop the last sorted slot; the pair held there is
				// moved into the removed pair's slot below.
				SortedModelPair sortedRemoved = sortedPairs.remove(origN);
				// In case we are not removing from the end of the sorted list, adjust
				if (removed.sortedIndex < origN) {
					sortedPairs.set(removed.sortedIndex, sortedRemoved);
					sortedRemoved.sortedIndex = removed.sortedIndex;
				}
			}
			// origIndex must be renumbered before sorting, since compareTo reads the wrapped model
			// through it.
			for (int i = 0; i < n; ++i) {
				SortedModelPair p = unsortedPairs.get(i);
				p.origIndex = i;
			}
			if (doSorting) {
				// Collections.sort is stable, so rows that compare equal keep their current
				// relative order.
				Collections.sort(sortedPairs);
				for (int i = 0, m = sortedPairs.size(); i < m; ++i) {
					SortedModelPair p = sortedPairs.get(i);
					p.sortedIndex = i;
				}
			} else {
				// Without sorting, the sorted order is the model order.
				for (int i = 0, m = sortedPairs.size(); i < m; ++i) {
					SortedModelPair p = unsortedPairs.get(i);
					sortedPairs.set(i, p);
					p.sortedIndex = i;
				}
			}
		}

		/**
		 * The {@code column} to sort will be made the primary
		 * sort column.  The previously first column will be made
		 * the second sort column, and so on.
		 *
		 * @param column  the column by which to sort
		 * @param reverse  {@code true} if the sort is to be reversed
		 */
		public void setSortColumn (int column, boolean reverse) {
			// The number of columns should not have changed
			int[] newSC = new int[sortColumns.length];
			// Precondition: column must already be in sortColumns. Otherwise one slot too many is
			// filled and the copy runs past the array end. Example: {0,1,2} with column 2 gives
			// {2,0,1}, and each column keeps its multiplier.
			int[] newRM = new int[sortColumns.length];
			// Sort by the defining column first.
			newSC[0] = column;
			newRM[0] = (reverse ? -1 : 1);
			int destination = 1;
			// Append the rest, largest priority first (skipping
			// the one already moved),
			for (int i = 0, n = sortColumns.length; i < n; ++i) {
				if (sortColumns[i] != column) {
					newSC[destination] = sortColumns[i];
					// Preserve the reverse settings
					newRM[destination] = reverseMultipliers[i];
					++destination;
				}
			}
			sortColumns = newSC;
			reverseMultipliers = newRM;
			updateAll();
		}

		public void updateColumn(int column) {
			// A click on the primary column flips its direction. A click on any other column makes
			// it primary and ascending.
			if (column == sortColumns[0]) {
				reverseSorting();
			} else {
				setSortColumn(column, false);
			}
		}

		public void tableChanged(TableModelEvent e) {
			int originalSelectionRow = -1;
			int originalSelectionColumn = -1;
			if (updateSelection) {
				int selectedRow = Table15.this.getSelectedRow();
				if (selectedRow != -1) {
					// These unqualified conversions resolve to this model's own methods, so they
					// map through the pair lists.
					originalSelectionRow = convertRowIndexToModel(selectedRow);
				}
				originalSelectionColumn = Table15.this.getSelectedColumn();
			}
			if (e.getType() == TableModelEvent.INSERT) {
				// Inserts at or before the selected model row push it down by the inserted count.
				// Example: selected row 5, rows 2..3 inserted, giving row 7.
				if (e.getFirstRow() <= originalSelectionRow) {
					originalSelectionRow += e.getLastRow() - e.getFirstRow() + 1;
				}
				handleInsert(e);
			} else if (e.getType() == TableModelEvent.DELETE) {
				// A deleted selected row loses the selection. Deletes above it shift it up by the
				// deleted count.
				if (originalSelectionRow >= e.getFirstRow() &&
					originalSelectionRow <= e.getLastRow()) {
					originalSelectionRow = -1;
				} else if (originalSelectionRow > e.getLastRow()) {
					originalSelectionRow -= e.getLastRow() - e.getFirstRow() + 1;
				}
				handleDelete(e);
			} else {
				handleUpdate(e);
			}
			// The current selected row may not have the same index
			if (originalSelectionRow != -1) {
				int newRow = convertRowIndexToView(originalSelectionRow);
				Table15.this.changeSelection(newRow, originalSelectionColumn, 
								false, false);
			}
		}

		public void updateAll() {
			int originalSelectionRow = -1;
			int originalSelectionColumn = -1;
			if (updateSelection) {
				originalSelectionRow = Table15.this.getSelectedRow();
				if (originalSelectionRow != -1) {
					originalSelectionRow = convertRowIndexToModel(originalSelectionRow);
				}
				originalSelectionColumn = Table15.this.getSelectedColumn();
			}
			updateSorting();
			// Fire before restoring the selection: a whole-table change makes JTable clear its
			// selection, so any reselect done earlier would be lost.
			fireTableChanged(new TableModelEvent(this));
			if (originalSelectionRow != -1) {
				int newRow = convertRowIndexToView(originalSelectionRow);
				Table15.this.changeSelection(newRow, originalSelectionColumn, false, false);
			}
		}

		private void handleDelete(TableModelEvent e){
			int firstRow = e.getFirstRow();
			int endRow = e.getLastRow() + 1;
			int count = endRow - firstRow;
			if (count == 1) {
				// A single-row delete patches both lists in place and reports a DELETE at the view
				// row, not the model row.
				int sortedIndex = unsortedPairs.remove(firstRow).sortedIndex;
				sortedPairs.remove(sortedIndex);
				for (int i = firstRow, n = unsortedPairs.size(); i < n; ++i) {
					unsortedPairs.get(i).origIndex = i;
				}
				for (int i = sortedIndex, n = sortedPairs.size(); i < n; ++i) {
					sortedPairs.get(i).sortedIndex = i;
				}
				fireTableChanged(new TableModelEvent((TableModel) e.getSource(),
													 sortedIndex, sortedIndex,
													 TableModelEvent.ALL_COLUMNS,
													 TableModelEvent.DELETE));
			} else {
				// A multi-row delete rebuilds both lists, keeps the survivors in their sorted
				// order, and reports a whole-table change.
				ArrayList<SortedModelPair> newSorted = new ArrayList<SortedModelPair>(sortedPairs.size() - count);
				ArrayList<SortedModelPair> newUnsorted = new ArrayList<SortedModelPair>(sortedPairs.size() - count);
				for (int i = 0; i < firstRow; ++i) {
					newUnsorted.add(unsortedPairs.get(i));
				}
				for (int i = endRow, n = unsortedPairs.size(); i < n; ++i) {
					newUnsorted.add(unsortedPairs.get(i));
				}
				for (int i = 0, n = sortedPairs.size(); i < n; ++i) {
					SortedModelPair p = sortedPairs.get(i);
					if (p.origIndex < firstRow ||
						p.origIndex >= endRow) {
						final int nsIndex = newSorted.size();
						p.sortedIndex = nsIndex;
						newSorted.add(p);
					}
				}
				for (int i = 0, n = newUnsorted.size(); i < n; ++i) {
					newUnsorted.get(i).origIndex = i;
				}
				unsortedPairs = newUnsorted;
				sortedPairs = newSorted;
				fireTableChanged(new TableModelEvent((TableModel) e.getSource()));
			}
		}

		private void handleInsert(TableModelEvent e){
			int firstRow = e.getFirstRow();
			int endRow = e.getLastRow() + 1;
			int count = endRow - firstRow;
			if (count == 1) {
				SortedModelPair p = new SortedModelPair();
				p.origIndex = firstRow;
				unsortedPairs.add(firstRow, p);
				// Renumber the following rows first, as comparisons read
				// the model through origIndex
				for (int i = firstRow + 1, n = unsortedPairs.size(); i < n; ++i) {
					unsortedPairs.get(i).origIndex = i;
				}
				// A negative result encodes -(insertion point) - 1. Example: -3 gives slot 2. When
				// an equal row exists, the new row lands next to it, on either side. Without
				// sorting the view is in model order, so the row goes to its model index.
				int sortedIndex = doSorting ? Collections.binarySearch(sortedPairs, p) : firstRow;
				if (sortedIndex < 0) {
					sortedIndex = -1 - sortedIndex;
				}
				sortedPairs.add(sortedIndex, p);
				p.sortedIndex = sortedIndex;
				for (int i = sortedIndex + 1, n = sortedPairs.size(); i < n; ++i) {
					sortedPairs.get(i).sortedIndex = i;
				}
				fireTableChanged(new TableModelEvent((TableModel) e.getSource(),
													 sortedIndex, sortedIndex,
													 TableModelEvent.ALL_COLUMNS,
													 TableModelEvent.INSERT));
			} else {
				updateSorting();
				fireTableChanged(new TableModelEvent((TableModel) e.getSource()));
			}
		}

		private void handleUpdate(TableModelEvent e){
			// Columns added or removed leave the sort keys the wrong length, so they start again
			// in column order.
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW && sortColumns.length != getColumnCount()) {
				setSorting(new int[0]);
			}
			updateSorting();
			// Structure (header row) events are passed on unchanged so JTable can rebuild its
			// columns.
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
				fireTableChanged(e);
			} else {
				fireTableChanged(new TableModelEvent((TableModel) e.getSource()));
			}
		}

		@Override
		public Class<?> getColumnClass(int i) {
			return wrapped.getColumnClass(i);
		}

		@Override
		public String getColumnName(int i) {
			return wrapped.getColumnName(i);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// The row is a view index, as in setValueAt.
			return wrapped.isCellEditable(convertRowIndexToModel(row), column);
		}
	
		@Override
		public void setValueAt(Object value, int row, int column){
			// The row is a view index, and it is translated to the wrapped model's row.
			wrapped.setValueAt(value, convertRowIndexToModel(row), column);
		}

		public int getColumnCount() {
			return wrapped.getColumnCount();
		}

		public int getRowCount() {
			return wrapped.getRowCount();
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			return wrapped.getValueAt(convertRowIndexToModel(rowIndex), columnIndex);
		}

		protected int convertRowIndexToModel(int rowIndex) {
			// An out-of-range index yields -1 rather than an exception.
			if (rowIndex >= 0 && rowIndex < sortedPairs.size()) {
				return sortedPairs.get(rowIndex).origIndex;
			} else {
				return -1;
			}
		}
	
		protected int convertRowIndexToView(int rowIndex) {
			if (rowIndex >= 0 && rowIndex < unsortedPairs.size()) {
				return unsortedPairs.get(rowIndex).sortedIndex;
			} else {
				return -1;
			}
		}

		/**
		 * The order of columns is the order of the list.  Following
		 * that, all columns are ascending.
		 */
		public void setSorting (int[] data) {
			// data is flat (column, multiplier) pairs and must have even length. Listed columns
			// must be in range, signed 1 or -1, and not repeated. Unlisted columns follow in index
			// order, ascending. Example: 4 columns and {2,-1} give sortColumns {2,0,1,3} and
			// multipliers {-1,1,1,1}.
			int cols = getColumnCount();
			sortColumns = new int[cols];
			reverseMultipliers = new int[cols];

			int counter = 0;
			// For each pairing of number and multiplier
			for (int i = 0, n = data.length; i < n; i += 2) {
				final int column = data[i];
				final int multiplier = data[i + 1];
				if (column < 0 || column >= cols) {
					throw new IllegalArgumentException("Column out of range: " + 
													   column);
				}
				if (multiplier != 1 && multiplier != -1) {
					throw new IllegalArgumentException("Reverse multiplier is not 1 or -1: " + 
													   multiplier);
				}
				for (int j = 0; j < counter; ++j) {
					if (sortColumns[j] == column) {
						throw new IllegalArgumentException("Duplicate sort column: " + 
														   column);
					}
				}
				sortColumns[counter] = column;
				reverseMultipliers[counter] = multiplier;
				++counter;
			}

			// The remaining columns follow in index order, ascending.
			for (int i = 0, n = cols; i < n; ++i) {
				boolean found = false;
				for (int j = 0; j < counter; ++j) {
					if (sortColumns[j] == i) {
						found = true;
						break;
					}
				}
				if (!found) {
					sortColumns[counter] = i;
					reverseMultipliers[counter] = 1;
					++counter;
				}
			}
		}

		// Links a row of the wrapped model to its place in the
		// sorted order.
		private class SortedModelPair implements Comparable<SortedModelPair> {
			// The index in the original object list
			int origIndex;

			// The index in the sorted list
			int sortedIndex;

			/**
			 * Columns are compared in priority order, and the first column that differs decides. A
			 * null first value throws NullPointerException, which the catch turns into a tie for
			 * that column.
			 */
			public int compareTo(SortedModelPair o) {
				// Check each of the columns by priority
				for (int i = 0, n = sortColumns.length; i < n; ++i) {
					final int sortColumn = sortColumns[i];
					final Object v0 = wrapped.getValueAt(origIndex, sortColumn);
					final Object v1 = wrapped.getValueAt(o.origIndex, sortColumn);
					try {
						int c = 0;
						if (v0 instanceof String &&
							v1 instanceof String) {
							// Two strings compare ignoring case. Other values must be mutually
							// Comparable.
							c = String.CASE_INSENSITIVE_ORDER.compare((String) v0,
																	  (String) v1);
							c *= reverseMultipliers[i];
						} else {
							c = ((Comparable<Object>) v0).compareTo(v1);
							c *= reverseMultipliers[i];
						}
						if (c != 0) {
							return c;
						}
					// Values that cannot be compared are skipped.
					} catch (RuntimeException e) {
					}
				}
				// They have identical data
				return 0;
			}
		}
    }
}
