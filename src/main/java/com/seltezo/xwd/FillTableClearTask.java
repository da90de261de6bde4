/*
 * Clears the fill panel's table selection, then replaces the table model's data with an empty
 * array.
 */
package com.seltezo.xwd;

final class FillTableClearTask implements Runnable
    {
    private CCFillPanel.FillUpdateThread thread;

    FillTableClearTask(CCFillPanel.FillUpdateThread thread)
        {this.thread = thread;}

    public final void run()
        {
        thread.panel.fpTable.clearSelection();
        // Synchronizing on the model serializes the data swap with any other code locked on it.
        synchronized (thread.panel.fpModel)
            {thread.panel.fpModel.setData(new CCFillPanel.TableData[0]);}
        }
    }
