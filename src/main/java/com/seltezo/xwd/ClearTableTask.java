/*
 * Clears the fill table's selection, then replaces its data with an empty array under the model
 * lock.
 */
package com.seltezo.xwd;

//---------------------------------------------------------------------
final class ClearTableTask implements Runnable {

	private CCFillPanel.FillUpdateThread thread;

	ClearTableTask(CCFillPanel.FillUpdateThread thread) {

		this.thread = thread;
	}

	public final void run() {

		thread.panel.fpTable.clearSelection();
		synchronized (thread.panel.fpModel) {
			thread.panel.fpModel.setData(new CCFillPanel.TableData[0]);
		}
	}

}
