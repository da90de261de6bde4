/*
 * Runnable that draws a set of candidate words onto the board display as a gray layer named
 * "candidate" and repaints it. It does this only if its grid state is still the one the panel
 * shows, and holds the panel's selectionListener as its lock.
 */
package com.seltezo.xwd;

import java.awt.Color;
import java.util.HashMap;

// Update the candidate word display
final class CCFillPanel$16 implements Runnable {
	final private GridState state;
	final private HashMap forced, words;
    private CCFillPanel panel;

	CCFillPanel$16(CCFillPanel panel, GridState state, HashMap forced, HashMap words) {
	this.panel = panel;
	    this.state = state;
	    this.forced = forced;
	    this.words = words;
	}

	public final void run() {
	    synchronized (panel.selectionListener) {
                // Another state may have become current since this task was created, and drawing
                // these candidates over it would be stale.
                if (state != panel.currentDisplayedState) return;
                panel.cc.getDisplay().addDisplay("candidate", forced, 4, 
                                            Color.gray, new Color(0, true), words);
                panel.cc.getDisplay().repaint();
            }
	}
}
