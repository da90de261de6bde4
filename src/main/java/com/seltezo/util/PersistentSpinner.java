/*
 * Integer spinner, stepping by 1 between minval and maxval, that starts from the value stored in a
 * user Preferences node and writes each change back under the same key.
 */
package com.seltezo.util;

import java.util.prefs.Preferences;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PersistentSpinner extends JSpinner {

	public PersistentSpinner(int default_value, int minval, int maxval, String node_name,
			String key_name) {
		
		super(new SpinnerNumberModel(default_value, minval, maxval, 1));

		final Preferences prefs = Preferences.userRoot().node(node_name);
		// Runs before the listener is added, so restoring the value does not write it back.
		setValue(prefs.getInt(key_name, default_value));

		final String fKey_name = key_name;

		this.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				prefs.putInt(fKey_name, ((Integer) PersistentSpinner.this.getValue()).intValue());
			}

		});
	}

}
