/*
 * Writes the given status text into the panel's fpWorking component when run.
 */
package com.seltezo.xwd;

//---------------------------------------------------------------------
final class FillStatusTask implements Runnable {

	private CCFillPanel panel;
	private String text;

	FillStatusTask(CCFillPanel panel, String text) {

		this.panel = panel;
		this.text = text;
	}

	public final void run() {

		panel.fpWorking.setText(text);
	}

}
