package com.seltezo.util;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.prefs.Preferences;

import javax.swing.JTextField;

/**
 * A text field that saves its content in Preferences and restores it when
 * created.
 *
 */
public class PersistentTextField extends JTextField {
	/**
	 * Store a reference to the PersistentTextField that currently has focus so that
	 * during shutdown the shutdown hook can save the most current text of that
	 * text field.
	 */
	private static PersistentTextField focused; // Guarded by class.

	private final Preferences prefs;

	private final String key_name;

	/**
	 * Guarded by the class lock. It ensures a single shutdown hook per JVM, however many fields
	 * are created.
	 */
	static boolean inited;

	/**
	 * Construct a text field with a given number of columns and a given value. Will
	 * be stored in a Preferences node indicated by the arguments.
	 * 
	 * @param columns       For field size.
	 * @param default_value The default value.
	 * @param node_name     For Preferences node name.
	 * @param key_name      For preferences key name.
	 */

	public PersistentTextField(String default_value, int columns, String node_name, String key_name) {
		super(columns);

		synchronized (PersistentTextField.class) {
			if (!inited) {
				// Saves only the focused field. Other fields were already saved on focus loss or
				// in setText.
				Runtime.getRuntime().addShutdownHook(new Thread("PersistentTextField finalize") {
					public void run() {
						synchronized (PersistentTextField.class) {
							if (focused != null)
								focused.prefs.put(focused.key_name, focused.getText());
						}
					}
				});
				inited = true;
			}
		}

		this.key_name = key_name;

		this.prefs = Preferences.userRoot().node(node_name);

		// super.setText skips the override, so the restored value is not written straight back.
		super.setText(prefs.get(key_name, default_value));

		this.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				synchronized (PersistentTextField.class) {
					focused = PersistentTextField.this;
				}
			}

			public void focusLost(FocusEvent e) {
				synchronized (PersistentTextField.class) {
					focused = null;
				}

				// Typed text is saved only here. If the field still has focus at exit, the
				// shutdown hook saves it.
				prefs.put(key_name, getText());
			}
		});
	}

	/** Record the new text value in Preferences */
	public void setText(String text) {
		super.setText(text);
		prefs.put(key_name, text);
	}
}
