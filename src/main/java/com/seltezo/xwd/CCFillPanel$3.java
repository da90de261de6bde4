/*
 * Runnable that appends a table row for a grid state, or refreshes that state's existing row, and
 * then repaints the table. If the refreshed row is the selected one, the board display is redrawn
 * as well.
 */
package com.seltezo.xwd;

// Update a row in the table
final class CCFillPanel$3 implements Runnable {
	final private GridState state;
	final private String word;
	final private CCFillPanel.StateInfo info, parentInfo; 
    private CCFillPanel panel;

	CCFillPanel$3(CCFillPanel panel, GridState state, String word, 
	    CCFillPanel.StateInfo info, CCFillPanel.StateInfo parentInfo) {
	this.panel = panel;
	    this.state = state;
	    this.word = word;
	    this.info = info;
	    this.parentInfo = parentInfo;
	}

	public final void run() {
		// Selection-change handling is switched off while the model changes underneath the table.
		panel.ignoreSelectionChanges = true;
		int modelRow;
		synchronized (panel.fpModel) {
			modelRow = panel.findModelIndex(state);
			// -1 means no row holds this state yet, so a new row is appended instead of refreshed.
			if (modelRow == -1) {
				panel.fpModel.addRow(panel.new TableData(word, info, parentInfo));
			} else {
				panel.fpModel.fireTableRowsUpdated(modelRow, modelRow);
			}
			panel.fpModel.getRowCount();
		}
		panel.ignoreSelectionChanges = false;
		if (modelRow != -1) {
		    // If we updated the selected row, update the board display
		    int selRow = panel.fpTable.getSelectedRow();
		    if (selRow != -1) {
			// The selected index is in view order, which sorting can change, so it is converted to
			// model order before comparing.
			if (panel.fpTable.convertRowIndexToModel(selRow) == modelRow) {
			    panel.currentDisplayedState = null;
			    panel.updateGridDisplayForced();
			}
		    }
		}
		panel.fpTable.repaint();
	}
    }
