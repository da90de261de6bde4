/*
 * Runnable that draws a "candidate" overlay of the forced and words maps, in gray over a fully
 * transparent color, on the panel's display and repaints it. It draws only if its grid state is
 * still the panel's displayed one.
 */
package com.seltezo.xwd;

import java.util.HashMap;

//---------------------------------------------------------------------
final class CandidateDisplayTask implements Runnable {

	private CCFillPanel panel;
	private GridState state;
	private HashMap forced;
	private HashMap words;

	CandidateDisplayTask(
			CCFillPanel panel,
			GridState state,
			HashMap forced,
			HashMap words) {

		this.panel = panel;
		this.state = state;
		this.forced = forced;
		this.words = words;
	}

	public final void run() {

		// Holding the selection-listener lock keeps the state check and the drawing together, so a
		// state that stops being current cannot be drawn.
		synchronized (panel.selectionListener) {
			if (state != panel.currentDisplayedState) {
				return;
			}
			panel.cc.getDisplay().addDisplay(
					"candidate",
					forced,
					4,
					java.awt.Color.gray,
					new java.awt.Color(0, true),
					words);
			panel.cc.getDisplay().repaint();
		}
	}

}
