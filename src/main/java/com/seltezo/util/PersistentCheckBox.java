/*
 * Check box that reads its selected state from a user Preferences node at construction and writes
 * it back under the same key on every item change, so the state survives restarts.
 */
package com.seltezo.util;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;

public class PersistentCheckBox extends JCheckBox {

	public PersistentCheckBox(String label, boolean default_value, String node_name,
			String key_name) {
		super(label);

		final Preferences prefs = Preferences.userRoot().node(node_name);
		setSelected(prefs.getBoolean(key_name, default_value));

		final String fKey_name = key_name;

		this.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				prefs.putBoolean(fKey_name, PersistentCheckBox.this.isSelected());
			}
		});
	}

}
