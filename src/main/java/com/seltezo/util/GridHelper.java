/*
 * Lays out components in a container through GridBagLayout, passing this object itself as the
 * constraints for each add and moving a cursor cell right, down or both after each placement
 * according to motion. Methods prefixed with m change this helper and return it; the unprefixed
 * forms return a copy, and copies share the container and the GridLocation, so adding through a
 * copy advances the original's cursor. Debug mode wraps each component in a bevelled panel colored
 * per helper.
 */
package com.seltezo.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

public class GridHelper extends GridBagConstraints {
	/**
	 * Shared with every copy, so pos and add move it for all of them.
	 */
	GridLocation location;
	Container container;
	/**
	 * Axis the cursor moves after an add; values other than HORIZONTAL, VERTICAL or BOTH leave it
	 * in place.
	 */
	int motion = GridBagConstraints.HORIZONTAL;
	Color borderColor;
	Color ltBorderColor;
	boolean debug = defaultDebug;
	static boolean defaultDebug = false;

	public GridHelper(Container c) {
		super(	0,0, 1,1, 0,0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
			new Insets(0,0,0,0), 0,0);
		container=c;
		location = new GridLocation(0,0);
		c.setLayout(new GridBagLayout());
		
		// The static hue is stepped under the class lock so each helper gets its own color;
		// getHSBColor uses the hue's fraction, so 0, 0.357, 0.714, 1.071 wraps to about 0.071.
		synchronized (GridHelper.class) {
			ltBorderColor = Color.getHSBColor(nextHue, 1f, 1f);
			nextHue += 0.357;
		}
		borderColor = ltBorderColor.darker();
	}

	public GridHelper() {
		this(new JPanel());
		((JPanel)getContainer()).setOpaque(false);
	}

	public Container getContainer() {
		return container;
	}

	public static synchronized boolean getDefaultDebug() {
		return defaultDebug;
	}

	public static synchronized void setDefaultDebug(boolean flag) {
		defaultDebug = flag;
	}

	/**
	 * Gives the copy its own Insets, so mInsets on it leaves the source alone; gridx and gridy
	 * start at 0 because add sets them.
	 */
	public GridHelper(GridHelper g) {
		super(0,0, g.gridwidth, g.gridheight, g.weightx, g.weighty,
			g.anchor, g.fill, (Insets)g.insets.clone(), g.ipadx, g.ipady);
		container = g.container;
		location = g.location;
		motion = g.motion;
		debug = g.debug;
		borderColor = g.borderColor;
		ltBorderColor = g.ltBorderColor;
	}
	
	public GridHelper add(Component c) {
		gridx = location.x;
		gridy = location.y;
		if (debug) {
			JPanel inner = new JPanel(new BorderLayout());
			inner.add(c, BorderLayout.CENTER);
			inner.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED, ltBorderColor, borderColor));
			c = inner;
		}
		container.add(c, this);
		// With HORIZONTAL and gridwidth 2, a component placed at x 3 leaves the cursor at x 5.
		if ( (motion == GridBagConstraints.BOTH) || (motion == GridBagConstraints.HORIZONTAL) ) {
			location.x += gridwidth;
		}
		if ( (motion == GridBagConstraints.BOTH) || (motion == GridBagConstraints.VERTICAL) ) {
			location.y += gridheight;
		}
		return this;
	}

	public GridHelper space(int amt, double weight) {
		// Zero size and weight only skip a cell; otherwise a strut is placed through a weighted
		// copy, vertical unless motion is HORIZONTAL, and that add moves the shared cursor.
		if ( (amt == 0) && (weight == 0)) {
			if ( (motion == GridBagConstraints.BOTH) || (motion == GridBagConstraints.HORIZONTAL) ) {
				location.x += gridwidth;
			}
			if ( (motion == GridBagConstraints.BOTH) || (motion == GridBagConstraints.VERTICAL) ) {
				location.y += gridheight;
			}
		} else {
			if (motion == GridBagConstraints.HORIZONTAL) {
				weight(weight, 0).add(Box.createHorizontalStrut(amt));
			} else {
				weight(0, weight).add(Box.createVerticalStrut(amt));
			}
		}
		return this;
	}

	public GridHelper space() {
		return space(0, 0);
	}

	public GridHelper space(int amt) {
		return space(amt, 0);
	}

	public GridHelper stretch() {
		return space(0, 1);
	}

	public GridHelper stretch(double weight) {
		return space(0, weight);
	}

	public GridHelper advance(int amt, double weight) {
		// The strut goes in the current cell before the cursor jumps to the start of the next row
		// or column.
		if (motion == GridBagConstraints.BOTH) {
			throw new IllegalArgumentException("Can't advance with motion = BOTH");
		} else if (motion == GridBagConstraints.HORIZONTAL) {
			if ( (amt>0) || (weight>0) ) {
				weight(0, weight).add(Box.createVerticalStrut(amt));
			}
			location.y++;
			location.x = 0;
		}else {
			if ( (amt>0) || (weight>0) ) {
				weight(weight, 0).add(Box.createHorizontalStrut(amt));
			}
			location.y = 0;
			location.x++;
		}
		return this;
	}

	public GridHelper advance() {
		return advance(0, 0);
	}

	public GridHelper advance(int amt) {
		return advance(amt, 0);
	}	
	
	/**
	 * Unlike advance, always uses a horizontal strut with this helper's own weights, whatever the
	 * motion.
	 */
	public GridHelper endColumn(int amt) {
		if (amt>0) {
			add(Box.createHorizontalStrut(amt));
		}
		location.y = 0;
		location.x++;		
		return this;
	}
	
	public GridHelper endColumn() {
		return endColumn(0);
	}
	
	public GridHelper pos(int x, int y) {
		location.x = x;
		location.y = y;
		return this;
	}

	public GridHelper mSize(int w, int h) {
		gridwidth = w;
		gridheight = h;
		return this;
	}
	
	public GridHelper size(int w, int h) {
		return new GridHelper(this).mSize(w, h);
	}

	public GridHelper mWeight(double w, double h) {
		weightx = w;
		weighty = h;
		return this;
	}

	public GridHelper weight(double w, double h) {
		return new GridHelper(this).mWeight(w, h);
	}

	public GridHelper mAnchor(int a) {
		anchor = a;
		return this;
	}

	public GridHelper anchor(int a) {
		return new GridHelper(this).mAnchor(a);
	}

	public GridHelper mFill(int f) {
		fill = f;
		return this;
	}

	public GridHelper fill(int f) {
		return new GridHelper(this).mFill(f);
	}

	public GridHelper mInsets(int t, int l, int b, int r) {
		insets.set(t, l, b, r);
		return this;
	}
	
	public GridHelper insets(int t, int l, int b, int r) {
		return new GridHelper(this).mInsets(t,l,b,r);
	}

	public GridHelper mPad(int x, int y) {
		ipadx = x;
		ipady = y;
		return this;
	}
	
	public GridHelper pad(int x, int y) {
		return new GridHelper(this).mPad(x, y);
	}

	public GridHelper mMotion(int a) {
		motion = a;
		return this;
	}
	
	public GridHelper motion(int a) {
		return new GridHelper(this).mMotion(a);
	}

	public GridHelper mDebug(boolean b) {
		debug = b;
		return this;
	}
	
	public GridHelper debug(boolean b) {
		return new GridHelper(this).mDebug(b);
	}

	static float nextHue = 0;

	public static class GridLocation {
		int y,x;
		/**
		 * Parameters run y then x.
		 */
		public GridLocation(int y, int x) {
			this.y = y;
			this.x = x;
		}
	}
}
