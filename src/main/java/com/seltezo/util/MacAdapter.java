/*
 * Routes the MRJ quit, about and preferences callbacks to Runnables supplied by the caller. Each
 * callback only queues its Runnable on the Swing event thread with invokeLater, so the action runs
 * after the callback has returned.
 */
package com.seltezo.util;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJPrefsHandler;
import com.apple.mrj.MRJQuitHandler;

import javax.swing.SwingUtilities;

public class MacAdapter implements Introspected {
	/**
	 * The handler itself never exits. Ending the program is left to exitAction, which runs after
	 * the quit has been refused.
	 */
	public void registerQuitHandler(final Runnable exitAction) {
		MRJApplicationUtils.registerQuitHandler(new MRJQuitHandler() {
			public void handleQuit() {
				// Run the exit action on the event thread
				SwingUtilities.invokeLater(exitAction);

				// Cancel the Quit to let exitAction continue after user confirmation
				throw new IllegalStateException("Stop Pending User Confirmation");
			}
		});
	}

	public void registerAboutHandler(final Runnable aboutAction) {
		MRJApplicationUtils.registerAboutHandler(new MRJAboutHandler() {
			public void handleAbout() {
				SwingUtilities.invokeLater(aboutAction);
			}
		});
	}

	public void registerPreferencesHandler(final Runnable prefsAction) {
		MRJApplicationUtils.registerPrefsHandler(new MRJPrefsHandler() {
			public void handlePrefs() throws IllegalStateException {
				SwingUtilities.invokeLater(prefsAction);
			}
		});
	}
}
