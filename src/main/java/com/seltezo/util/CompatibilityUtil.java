package com.seltezo.util;

import java.awt.GridBagConstraints;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTable;

public class CompatibilityUtil
{
	/**
	 * True when we have Java 1.4 features. We currently test for the presence
	 * of the CharBuffer class.
	 */
	public static final boolean HAS_1_4_FEATURES;
	/**
	 * True when we have Java 1.6 features. We currently test for the presence
	 * of the JTable.setAutoCreateRowSorter method.
	 */
	public static final boolean HAS_1_6_FEATURES;
	public static final int GRID_BASELINE;
	
	/**
	 * Each feature is probed once at class load by reflection. A missing class or method just
	 * leaves its flag false.
	 */
	static
	{
		boolean has14Features = false;
		try
		{
			Class.forName( "java.nio.CharBuffer" );
			has14Features = true;
		}
		catch(ClassNotFoundException e) {}
		HAS_1_4_FEATURES = has14Features;
		
		boolean has16Features = false;
		try
		{
			JTable.class.getMethod("setAutoCreateRowSorter",Boolean.TYPE);
			has16Features = true;
		}
		catch(NoSuchMethodException e) {}
		HAS_1_6_FEATURES = has16Features;
		
		// Baseline anchoring needs 1.6; SOUTH is used when it is absent.
		GRID_BASELINE = HAS_1_6_FEATURES ?
			GridBagConstraints.BASELINE : GridBagConstraints.SOUTH;
	}
	
	/**
	 * A compatibility method for loading images.
	 */
	public static Image getImage(URL url)
	{
		Image image;
		
		if(HAS_1_4_FEATURES)
		{
			// This is the Java 1.4 way.
			try
			{
				// The URL is read fully into memory first. Any IOException is rethrown unchecked.
				byte[] b = FileUtil13.readFromURL( url );
				image = ImageIO.read( new ByteArrayInputStream(b) );
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}
		else
			image = new ImageIcon(url).getImage();
		
		return image;
	}
}
