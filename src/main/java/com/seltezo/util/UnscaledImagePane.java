/*
 * Shows an image at its natural pixel size, with no scaling, inside a scroll pane in its own
 * frame. The static showImage overloads build a pane, then showInFrame packs a frame around it and
 * clamps it to a maximum size, while setImage and imageUpdate trigger repaints when the picture
 * changes or finishes loading.
 */
package com.seltezo.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * A basic image viewer.  Also works well as a template if you want to display
 * from raw pixels.
 * 
 */

public class UnscaledImagePane extends JComponent implements ImageObserver, ImageDisplay
{
    private Image img;
    
    public UnscaledImagePane(Image img) 
    {
        this.img = img;
        // Sizes are read with no observer, so the preferred size is the image's pixel size as
        // known at construction.
        setPreferredSize(new Dimension(img.getWidth(null), img.getHeight(null)));
    }
    
    /**
     * Draws the image at its natural size in the top-left corner.
     */
    
    public void paint (Graphics g) 
    {
        int imgw = img.getWidth(null);
        int imgh = img.getHeight(null);

        // Passing this as observer routes loading progress to imageUpdate.
        g.drawImage(img, 0, 0, imgw, imgh, this);
    }

    public void setImage(Image newImg) 
    {
        this.img = newImg;
        this.repaint(50);
    }

    // Redisplay after images settle.
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
    {
        System.out.println("image udpate: flags = "+infoflags);
        // Repaints only once ALLBITS reports the image complete.
        if ((infoflags & ALLBITS) != 0){
            repaint();
        }
        return (infoflags & ALLBITS) != 0;
    }

    public void showInFrame(String string, int closeOperation, int x, int y, int maxWidth, int maxHeight)
    {
        JFrame f = new JFrame(string);
        f.getContentPane().setLayout(new BorderLayout());
        f.getContentPane().add(new JScrollPane(this),BorderLayout.CENTER);

        f.pack();
        f.setLocation(x, y);
        // pack sizes the frame to the image plus scroll pane borders; if that exceeds the limits
        // the frame shrinks and the scroll pane lets the user scroll.
        if (f.getWidth() > maxWidth || f.getHeight() > maxHeight){
            f.setSize(Math.min(f.getWidth(),maxWidth),Math.min(f.getHeight(),maxHeight));
        }
        f.setVisible(true);
        f.setDefaultCloseOperation(closeOperation);
    }

    static public UnscaledImagePane showImage(BufferedImage img, String name, int closeOperation) {
        return showImage(img, name, closeOperation, 0, 0);
    }

    static public UnscaledImagePane showImage(BufferedImage img, String name, int closeOperation, int x, int y) {
        // Integer.MAX_VALUE limits mean the packed size is never clamped.
        return showImage(img, name, closeOperation, x, y, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    static public UnscaledImagePane showImage(BufferedImage img, String name, int closeOperation, int x, int y, int maxWidth, int maxHeight) {
        UnscaledImagePane pane = new UnscaledImagePane(img);
        pane.showInFrame(name, closeOperation, x, y, maxWidth, maxHeight);
        return pane;
    }
}
