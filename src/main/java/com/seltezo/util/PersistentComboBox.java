/*
 * Combo box that restores its selected string from a user Preferences node, when one is stored,
 * and saves each newly selected item under the same key.
 */
package com.seltezo.util;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;

public class PersistentComboBox extends JComboBox<String> {

	public PersistentComboBox(String[] items, String node_name, String key_name) {
		super(items);

		final Preferences prefs = Preferences.userRoot().node(node_name);
		String val = prefs.get(key_name, null);
		if (val != null)
			setSelectedItem(val);

		final String fKey_name = key_name;

		this.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Skips DESELECTED events, which come paired with SELECTED ones on each change.
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;

				prefs.put(fKey_name, (String) PersistentComboBox.this.getSelectedItem());
			}
		});

	}

}
