/*
 * Adds a fill-table row for a grid state, or refreshes that state's existing row. If the refreshed
 * row is the one selected, the grid display is forced to redraw.
 */
package com.seltezo.xwd;

//---------------------------------------------------------------------
final class FillRowTask implements Runnable {

	private CCFillPanel panel;
	private GridState state;
	private CCFillPanel.StateInfo info;
	private CCFillPanel.StateInfo parentInfo;
	private String word;

	FillRowTask(
			CCFillPanel panel,
			GridState state,
			String word,
			CCFillPanel.StateInfo info,
			CCFillPanel.StateInfo parentInfo) {

		this.panel = panel;
		this.state = state;
		this.word = word;
		this.info = info;
		this.parentInfo = parentInfo;
	}

	public final void run() {

		// While this flag is set, adding or updating rows is not treated as a user selection
		// change.
		panel.ignoreSelectionChanges = true;
		int row = -1;
		synchronized (panel.fpModel) {
			row = panel.findModelIndex(state);
			if (row == -1) {
				panel.fpModel.addRow(panel.new TableData(
						word, info, parentInfo));
			} else {
				panel.fpModel.fireTableRowsUpdated(row, row);
			}
			panel.fpModel.getRowCount();
		}
		panel.ignoreSelectionChanges = false;

		if (row != -1) {
			int sel = panel.fpTable.getSelectedRow();
			if (sel != -1) {
				if (panel.fpTable.convertRowIndexToModel(sel) == row) {
					// Clearing currentDisplayedState first makes any pending CandidateDisplayTask
					// for the old state find a mismatch and skip drawing.
					panel.currentDisplayedState = null;
					panel.updateGridDisplayForced();
				}
			}
		}

		panel.fpTable.repaint();
	}

}
