/*
 * Guesses Windows display scaling from the default label font size compared with 12 points.
 * Provides Swing subclasses that adapt to it: a text area using the text-field font, a table whose
 * row height follows sample components, and an icon that reports and paints itself enlarged.
 * Nothing is changed when no rescaling is found.
 */
package com.seltezo.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.net.URL;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

public class DPIUtil
{
	private static final JLabel LABEL = new JLabel("This is a great test");
	private static final JTextField FIELD = new JTextField("Testing");
	private static final int NATURAL_FONT_SIZE = 12;
	public static final boolean RESCALED = SystemUtil.isWindows() && LABEL.getFont().getSize()>12;
	/**
	 * The factor is the font size divided by 12; a 15-point font gives 1.25.
	 */
	public static final double ESTIMATED_SCALING = RESCALED ? LABEL.getFont().getSize()/12.0 : 1;
	
	public static class JTextArea extends javax.swing.JTextArea
	{
		public JTextArea(String text, int rows, int columns)
		{
			super(text,rows,columns);
			setFont(FIELD.getFont());
		}
	}
	
	public static class JTable extends javax.swing.JTable
	{
		public JTable()
		{
			super();
		}

		public JTable(TableModel model)
		{
			super(model);
		}
		
		/**
		 * Returns the table for chaining. If it is not yet showing, addNotify applies the height
		 * later.
		 */
		public JTable setSizeModels(JComponent ... models)
		{
			this.sizeModels = models;
			if(isShowing())
				initSize();
			return this;
		}

		// Row height is the tallest preferred height of the size models.
		private void initSize()
		{
			if(RESCALED)
			{
				// The height is never below 16. Models preferring 14 and 19 pixels give 19.
				int height = Arrays.stream(sizeModels)
					.map(JComponent::getPreferredSize)
					.mapToInt(d -> d.height)
					.reduce(16,Integer::max);
				setRowHeight(height);
			}
		}

		@Override
		public void addNotify()
		{
			super.addNotify();
			initSize();
		}
		
		private JComponent[] sizeModels = new JComponent[]{LABEL};
	}

	public static class ImageIcon extends javax.swing.ImageIcon
	{
	    public ImageIcon(URL location) { super(location); }
	
	    @Override
	    public int getIconWidth()
	    {
	        int w = super.getIconWidth();
	        
	        if(!RESCALED)
	            return w;
	        else
	            return w<0 ? w : (int)(w * ESTIMATED_SCALING + 0.5);
	    }
	    
	    @Override
	    public int getIconHeight()
	    {
	        int h = super.getIconHeight();
	        
	        if(!RESCALED)
	            return h;
	        else
	            return h<0 ? h : (int)(h * ESTIMATED_SCALING + 0.5);
	    }
	
	    @Override
	    public Image getImage()
	    {
	        Image img = super.getImage();
	        
	        if(img==null || !RESCALED)
	            return img;
	        else
	            return ImageUtil.scaleBufferedImage(ImageUtil.buffered(img), getIconWidth(), getIconHeight());
	    }
	
		@Override
		public synchronized void paintIcon(Component c,Graphics g,int x,int y)
		{
			if(!RESCALED)
			{
				super.paintIcon(c, g, x, y);
			}
			else
			{
				// Paints into a scaled copy of the graphics, so the caller's transform stays as it
				// was.
				Graphics2D g2 = (Graphics2D) g.create();
				GUIUtil.setHighQualityHints(g2);
				g2.translate(x,y);
				g2.scale(ESTIMATED_SCALING,ESTIMATED_SCALING);
				try
				{
					super.paintIcon(c, g2, 0, 0);
				}
				finally
				{
					g2.dispose();
				}
			}
		}
	}
}
