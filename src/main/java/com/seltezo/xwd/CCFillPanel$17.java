/*
 * Runnable that replaces the text of the panel's fpWorking component with the string given at
 * construction.
 */
package com.seltezo.xwd;

    // Update the working message
final class CCFillPanel$17 implements Runnable {
    final private String text;
    private CCFillPanel panel;

    CCFillPanel$17(CCFillPanel panel, String text) {
    this.panel = panel;
	    this.text = text;
	}

	public final void run() {
	    panel.fpWorking.setText(text);
	}

    }
