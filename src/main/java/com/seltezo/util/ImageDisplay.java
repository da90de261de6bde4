/*
 * Single-method callback through which an image is handed to an implementer.
 */
package com.seltezo.util;

import java.awt.Image;

public interface ImageDisplay {
	public void setImage(Image img);
}
