/*
 * A JLabel that shows its text in the bold form of its default font, left-aligned unless told
 * otherwise.
 */
package com.seltezo.gui;

import java.awt.Font;

import javax.swing.JLabel;

public class BoldLabel extends JLabel
{
	public BoldLabel(String label)
	{
		this(label,JLabel.LEFT);
	}
	
	public BoldLabel(String label,int alignment)
	{
		super(label,alignment);
		setFont(getFont().deriveFont(Font.BOLD));
	}
}
