/*
 * Check box menu item that loads its selection from a user Preferences node and saves it under the
 * same key from a ChangeListener. That listener fires on any button model change, such as rollover
 * or arming, not only on selection.
 */
package com.seltezo.util;

import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PersistentCheckBoxMenuItem extends JCheckBoxMenuItem {

	public PersistentCheckBoxMenuItem(String label, boolean default_value, String node_name,
			String key_name) {
		super(label);

		final Preferences prefs = Preferences.userRoot().node(node_name);
		setSelected(prefs.getBoolean(key_name, default_value));

		final String fKey_name = key_name;

		this.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				prefs.putBoolean(fKey_name, PersistentCheckBoxMenuItem.this.isSelected());
			}

		});
	}

}
