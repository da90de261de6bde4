/*
 * Lays out a text field that takes the spare width, beside a Browse button bound to that field.
 * Exposes the field's text and the button's chooser.
 */
package com.seltezo.gui;

import com.seltezo.util.GridHelper;

import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FileEntryField extends JPanel
{
	public FileEntryField(
		JTextField field,
		boolean isSave,
		String filterDesc,
		String ... exts)
	{
		this.field = field;
		button = new BrowseButton(field,isSave,filterDesc,exts);
		GridHelper h = new GridHelper(this);
		h.weight(1.0,0.0).add(field);
		h.add(button);
	}
	
	public FileEntryField(
		String text,
		boolean isSave,
		String filterDesc,
		String ... exts)
	{
		this(new JTextField(text,40),isSave,filterDesc,exts);
	}
	
	/**
	 * A listener added here fires both on Enter in the field and after a file is approved in the
	 * browse dialog.
	 */
	public void addActionListener(ActionListener l)
	{
		field.addActionListener(l);
		button.addSuccessListener(l);
	}
	
	public void removeActionListener(ActionListener l)
	{
		field.removeActionListener(l);
		button.removeSuccessListener(l);
	}
	
	public JFileChooser getFileChooser()
	{
		return button.getFileChooser();
	}
	
	public String getText()
	{
		return field.getText();
	}
	
	public void setText(String text)
	{
		field.setText(text);
	}
	
	private final JTextField field;
	private final BrowseButton button;
}
