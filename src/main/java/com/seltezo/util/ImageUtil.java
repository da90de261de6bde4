package com.seltezo.util;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

/**
 * Useful image operations.
 */
public class ImageUtil
{

	/**
	 * m is a row-major 3x3 matrix. The result is the adjugate over the determinant. A singular
	 * matrix gives Infinity or NaN entries rather than an exception. Example: diag(2,2,1) becomes
	 * diag(0.5,0.5,1).
	 */
	public static double[] invertPerspectiveMatrix(double[] m) {
		double a,b,c,d,e,f,g,h,i;
		a = m[0]; b = m[1]; c = m[2];
		d = m[3]; e = m[4]; f = m[5];
		g = m[6]; h = m[7]; i = m[8];

		// adjoint
		double a1 = e*i - f*h;
		double b1 = c*h - b*i;
		double c1 = b*f - c*e;
		double d1 = f*g - d*i;
		double e1 = a*i - c*g;
		double f1 = c*d - a*f;
		double g1 = d*h - e*g;
		double h1 = b*g - a*h;
		double i1 = a*e - b*d;

		// This is a cofactor expansion along the first row.
		double invDet = 1/(a*(e*i - f*h) - b*(d*i - f*g) + c*(d*h - e*g));

		return new double[] {
			a1*invDet, b1*invDet, c1*invDet,
			d1*invDet, e1*invDet, f1*invDet,
			g1*invDet, h1*invDet, i1*invDet
		};
	}

	public static BufferedImage perspectiveTransform(Image src, double[] imatrix, int w, int h) {
		// getARGBPixels runs first and waits for a non-buffered image's size, so the
		// getWidth(null) and getHeight(null) calls that follow see real dimensions.
		return perspectiveTransform(getARGBPixels(src), src.getWidth(null), src.getHeight(null), imatrix, w, h);
	}

	/**
	 * imatrix maps each output pixel back into the source: srcX = (m0x+m1y+m2)/(m6x+m7y+m8), and
	 * srcY uses m3..m5 over the same denominator. The output is a dx by dy ARGB image.
	 */
	public static BufferedImage perspectiveTransform(int[] srcPixels, int sx, int sy,
			double[] imatrix, int dx, int dy) {
		int[] pixels = new int[dx*dy];
		int pidx = 0;

		double ua = imatrix[0];
		double ub = imatrix[3];
		double uc = imatrix[6];
		double va1 = imatrix[1];
		double vb1 = imatrix[4];
		double vc1 = imatrix[7];
		double woa1 = imatrix[2];
		double wob1 = imatrix[5];
		double woc1 = imatrix[8];

		// The y terms are computed once per row. The inner loop then adds m0, m3 and m6 per step
		// instead of multiplying.
		for (int y=0; y<dy; y++) {
			double cw1 = va1 * y + woa1;
			double cvx1 = vb1 * y + wob1;
			double cwx1 = vc1 * y + woc1;
			double cwy1 = 1 / cwx1;

			for (int x=0; x<dx; x++) {
				double sxy = cw1 * cwy1;
				double sxx = cvx1 * cwy1;

				int x1 = (int)Math.floor(sxy);
				int y1 = (int)Math.floor(sxx);

				// An index of -1 is still sampled. Its right or bottom neighbour lies inside the
				// image, so edges fade to transparent instead of cutting off.
				if ( (x1 < -1) || (y1 < -1) || (x1>= sx) || (y1>= sy)) {
					// totally OOB
					pixels[pidx++] = 0;
				} else {
					// fractional position within the source pixel
					double kx1 = sxy - x1;
					double ky1 = sxx - y1;
					// These are bilinear weights in units of 1/32768. For kx=0.25 and ky=0.5 they
					// are 12288, 12288, 4096 and 4096. Truncation can make their sum fall a few
					// units short of 32768.
					int weight1 = (int) (32768 * (1 - kx1) * (1 - ky1));
					int weight2 = (int) (32768 * (1 - kx1) * ky1);
					int weight3 = (int) (32768 * kx1 * (1 - ky1));
					int weight4 = (int) (32768 * kx1 * ky1);

					int base = y1 * sx + x1;
					int p1,p2,p3,p4;
					// The fast path needs x1+1 and y1+1 to be in range too, hence the sx-1 and
					// sy-1 bounds.
					if ( (x1 >=0) && (y1>=0) && (x1 < sx - 1) && (y1 < sy - 1)) {
						// src pixel is within bounds
						p1 = srcPixels[base];
						p2 = srcPixels[base + sx];
						p3 = srcPixels[base + 1];
						p4 = srcPixels[base + 1 + sx];
					} else {
						// some pixel isn't in bounds
						p1 = getPixel2(srcPixels, base, x1, y1, sx, sy);
						p2 = getPixel2(srcPixels, base + sx, x1, y1 + 1, sx, sy);
						p3 = getPixel2(srcPixels, base + 1, x1 + 1, y1, sx, sy);
						p4 = getPixel2(srcPixels, base + 1 + sx, x1 + 1, y1 + 1, sx, sy);
					}

					// shift now to alpha channel only
					int alpha1 = p1 >> 24 & 0xff;
					int alpha2 = p2 >> 24 & 0xff;
					int alpha3 = p3 >> 24 & 0xff;
					int alpha4 = p4 >> 24 & 0xff;

					// The weights total at most 32768, so alpha is at most 255*32768. Each colour
					// sum stays under 2^31 only because of that cap; a larger scale would
					// overflow.
					int alpha = alpha1 * weight1 + alpha2 * weight2 + alpha3 * weight3 + alpha4 * weight4;
					if (alpha == 0) {
						pixels[pidx++] = 0;
					} else {
						// do a weighed-color avg
						int blue = ((p1 & 0xff) * weight1 * alpha1 + (p2 & 0xff) * weight2 * alpha2 +
							(p3 & 0xff) * weight3 * alpha3 + (p4 & 0xff) * weight4 * alpha4) / alpha;
						int green = (((p1 >> 8 & 0xff) * weight1 * alpha1 + (p2 >> 8 & 0xff) * weight2 * alpha2 +
							(p3 >> 8 & 0xff) * weight3 * alpha3 + (p4 >> 8 & 0xff) * weight4 * alpha4) / alpha) << 8;
						int red = (((p1 >> 16 & 0xff) * weight1 * alpha1 + (p2 >> 16 & 0xff) * weight2 * alpha2 +
							(p3 >> 16 & 0xff) * weight3 * alpha3 + (p4 >> 16 & 0xff) * weight4 * alpha4) / alpha) << 16;

						// Shifting right by 15 removes the weight scale, bringing alpha back to
						// 0..255.
						pixels[pidx++] = (alpha >> 15 << 24) | red | green | blue;
					}
				}

				cw1 += ua;
				cwy1 = 1 / (cwx1 += uc);
				cvx1 += ub;
			}
		}

		BufferedImage buf = new BufferedImage(dx, dy, BufferedImage.TYPE_INT_ARGB);
		buf.setRGB(0, 0, dx, dy, pixels, 0, dx);
		return buf;
	}

	/**
	 * Return an image pixel, substituting transparent values for pixels that
	 * are OOB
	 */
	private static int getPixel2(int[] pixels, int base, int x, int y, int w, int h) {
		return (x >= 0) && (y>=0) && (x<w) && (y<h) ?
			pixels[base] : 0;
	}

	/**
	 * Get the array of ARGB-packed ints for an image, one int per pixel
	 */
	public static int[] getARGBPixels(Image img) {
		// The pixels come back row-major, with index y*w+x.
		BufferedImage buf = buffered(img);
		int w = buf.getWidth();
		int h = buf.getHeight();
		int[] pixels = new int[w * h];
		buf.getRGB(0, 0, w, h, pixels, 0, w);
		return pixels;

	}

	/**
	 * Set the array of ARGB-packed ints for an image, one int per pixel
	 * <p>
	 * The <code>int</code> array is packed with the color-components in the order
	 * 0xAARRGGBB. Note that the array must be formatted so that the original scanlines are packed
	 * end-to-end without padding to formulate a single dimensional array whose
	 * length is the width * height of the image.
	 * @param buf buffer to set the pixels in
	 * @param pixels pixel values to set
	 */
	public static void setARGBPixels(BufferedImage buf, int[] pixels) {
		int w = buf.getWidth();
		int h = buf.getHeight();

		if (pixels.length != w * h ) {
			throw new IllegalArgumentException("Pixel array length does not match image.");
		}
		buf.setRGB(0, 0, w, h, pixels, 0, w);
	}

	/**
	 * These are raw raster samples, not packed ARGB. The band order follows the image's own sample
	 * model.
	 */
	public static int[] getPixelBand(BufferedImage buf, int band) {
		int w = buf.getWidth();
		int h = buf.getHeight();
		int[] pixels = new int[w * h];
		buf.getRaster().getSamples(0, 0, w, h, band, pixels);
		return pixels;
	}

	public static void setPixelBand(BufferedImage buf, int band, int[] values) {
		int w = buf.getWidth();
		int h = buf.getHeight();
		buf.getRaster().setSamples(0, 0, w, h, band, values);
	}

	/**
	 * Creates or accesses a buffered image for an arbitrary AWT image.
	 * @param img a client-supplied AWT image
	 * @return a buffered version of the image--this may be the source image itself
	 * or a wrapped image
	 */
	public static BufferedImage buffered(Image img) {
		// A BufferedImage is returned as is, so writing to the result changes the caller's image.
		BufferedImage result;
		if (img instanceof BufferedImage) {
			result = (BufferedImage)img;
		} else {
			// insure the client has done it's job and made a complete image
			// for us
			insureDimensionsAvailable(img);
			result = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics g = result.getGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
		}

		return result;
	}

	/**
	 * Blocks until the width and height of a non-buffered image are known,
	 * or its loading has been aborted.
	 */
	public static void insureDimensionsAvailable(Image img) {
		// ready starts true and is cleared only while the lock is held. The observer must take the
		// same lock to notify, so it cannot signal before wait() has released it.
		if (img instanceof BufferedImage) return;
		final boolean[] ready = new boolean[] {true};
		ImageObserver imgObs = new ImageObserver() {
			/**
			 * @return true to keep receiving updates, false once both dimensions
			 * are known or loading was aborted
			 */
			public boolean imageUpdate(Image img, int infoFlags, int x, int y, int width, int height) {
				if ( ((infoFlags & ABORT) == 0) && ((infoFlags & (WIDTH | HEIGHT)) != (WIDTH | HEIGHT)) ) {
					return true;
				}
				synchronized (ready) {
					ready[0] = true;
					ready.notify();
				} // sync
				return false;
			}
		};

		synchronized (ready) {
			if ( (img.getWidth(imgObs) == -1) || (img.getHeight(imgObs) == -1) ) {
				ready[0] = false;
				// An interrupt does not end the wait, but the thread's interrupt flag is restored once
				// the dimensions are known. An abort also ends the wait, even though the dimensions
				// then stay at -1.
				boolean interrupted = false;
				while (! ready[0]) {
					try {
						ready.wait();
					} catch (InterruptedException ie) {
						interrupted = true;
					}
				}
				if (interrupted)
					Thread.currentThread().interrupt();
			}
		}
	}

	public enum ScaleStrategy { SYSTEM_SMOOTH, CUSTOM_SMOOTH, SMART_INTERP, FAST_INTERP
		};

	/**
	 *
	 * Scales an image using interpolation and, optionally,
	 * progressive halving
	 *
	 * @param img the original image to be scaled
	 * @param targetWidth the desired width of the scaled instance,
	 * in pixels
	 * @param targetHeight the desired height of the scaled instance,
	 * in pixels
	 * @param hint one of the rendering hints that corresponds to
	 * RenderingHints.KEY_INTERPOLATION (e.g.
	 * RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR,
	 * RenderingHints.VALUE_INTERPOLATION_BILINEAR,
	 * RenderingHints.VALUE_INTERPOLATION_BICUBIC)
	 * @param high if true, this method will use a
	 * multi-step scaling technique that provides higher quality than
	 * the usual one-step technique (only useful in down scaling cases,
	 * where targetWidth or targetHeight is smaller than the original
	 * dimensions, and generally only when the BILINEAR hint is
	 * specified)
	 * @return a scaled version of the original BufferedImage
	 * @see RenderingHints#KEY_INTERPOLATION
	 */
	public static BufferedImage getScaledInstance (BufferedImage img,
		int  targetWidth, int  targetHeight, Object hint, boolean high)
	{
		// Opaque sources get an RGB scratch image. Any other source keeps an alpha channel.
		int type = ( img.getTransparency() == Transparency.OPAQUE) ?
			BufferedImage.TYPE_INT_RGB :
			BufferedImage.TYPE_INT_ARGB;
		BufferedImage tmp = img;

		int w, h;
		if (high) {
			// Use multi-step technique: start with original size, then
			// scale down in multiple passes with drawImage()
			// until the target size is reached
			w = img.getWidth();
			h = img.getHeight();
		} else {
			// Use one-step technique: scale directly from original
			// size to target size with a single drawImage() call
			w = targetWidth;
			h = targetHeight;
		}

		// In high mode each dimension halves until it would go below the target, and is then
		// clamped to the target. Example: 1000x400 to 120x300 goes through 500x300, 250x300,
		// 125x300 and 120x300. At least one pass always runs, so a new image is always returned.
		do {
			if (high) {
				if (w > targetWidth) {
					w /= 2;
				}
				if (w < targetWidth) {
					w = targetWidth;
				}

				if (h > targetHeight) {
					h /= 2;
				}
				if (h < targetHeight) {
					h = targetHeight;
				}
			}

			BufferedImage scratchImage = new BufferedImage(w, h, type);
			Graphics2D g2 = scratchImage.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
			g2.drawImage(tmp, 0, 0, w, h, null);
			g2.dispose();

			tmp = scratchImage;
		} while (w > targetWidth || h > targetHeight);

		return tmp;
	}

	public static BufferedImage scaleBufferedImage(BufferedImage src, int targetWidth, int targetHeight) {
		return scaleBufferedImage(src, targetWidth, targetHeight, ScaleStrategy.SMART_INTERP);
	}

	public static BufferedImage scaleBufferedImage(BufferedImage src, int targetWidth, int targetHeight, ScaleStrategy strat) {
		// If either dimension shrinks, the strategy is used. Only pure enlargement or an equal
		// size goes to upsizeBufferedImage.
		if ( (targetWidth < src.getWidth()) || (targetHeight < src.getHeight()) ) {
			switch (strat) {
			case SYSTEM_SMOOTH : return buffered(src.getScaledInstance(targetWidth, targetHeight, Image.SCALE_SMOOTH));
			case CUSTOM_SMOOTH : return downsizeBufferedImage(src, targetWidth, targetHeight);
			case SMART_INTERP : return getScaledInstance(src, targetWidth, targetHeight, RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
			case FAST_INTERP : return getScaledInstance(src, targetWidth, targetHeight, RenderingHints.VALUE_INTERPOLATION_BILINEAR, false);
			default : break;
			}
		}
		return upsizeBufferedImage(src, targetWidth, targetHeight);
	}

	public static BufferedImage upsizeBufferedImage(BufferedImage src, int targetWidth, int targetHeight) {
 		BufferedImage result = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		g.drawImage(src, 0, 0, targetWidth, targetHeight, 0, 0, src.getWidth(), src.getHeight(), null);
		g.dispose();
		return result;
	}

	/**
	 * This is a separable area-average. First each column is reduced to targetHeight and stored
	 * column-major at x*targetHeight+y. Then each row is reduced to targetWidth.
	 */
	public static BufferedImage downsizeBufferedImage(BufferedImage src, int targetWidth, int targetHeight) {
 		BufferedImage result = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB_PRE);
 		int[] pixels;
		int w = src.getWidth();
		int h = src.getHeight();

		// come up with the subpixels in each x column
		pixels = new int[w*targetHeight];
		int[] inRow = new int[h];
		int[] outRow = new int[targetHeight];

		for (int x=0; x<w; x++) {
			src.getRGB(x, 0, 1, h, inRow, 0, 1);
			rescaleARGBRow(inRow, outRow);
			System.arraycopy(outRow, 0, pixels, x*targetHeight, targetHeight);
		}

		// now, come up with the subpixels, in each row
		int[] out2 = new int[targetWidth*targetHeight];
		inRow = new int[w];
		outRow = new int[targetWidth];

		for (int y=0; y<targetHeight; y++) {
			// because the in-for-row was originally on columns, we have
			// to walk it by 'targetHeight'
			int x = 0;
			// Rows are read across the column-major buffer, so the index strides by targetHeight.
			int ix = y;
			while (x < w) {
				inRow[x] = pixels[ix];
				x++;
				ix += targetHeight;
			}

			rescaleARGBRow(inRow, outRow);

			// copy the rescaled row into the final image
			System.arraycopy(outRow, 0, out2, y*targetWidth, targetWidth);
		}

		result.setRGB(0, 0, targetWidth, targetHeight, out2, 0, targetWidth);

		return result;
	}


	/**
	 * Bands 0, 1 and 2 are blue, green and red (offsets 0, 8 and 16). Each is premultiplied by
	 * alpha before averaging, so transparent pixels add no colour, and is then divided by the
	 * averaged alpha.
	 */
	public static void rescaleARGBRow(int[] inRow, int[] outRow) {
		// unpack into alpha and RGB values
		int[][] ARGB = new int[3][inRow.length];
		int[] A = new int[inRow.length];
		int[][] outARGB = new int[3][outRow.length];
		int[] outA = new int[outRow.length];

		int x;

		// prepare output row
		for (x=0; x<outRow.length; x++) {
			outRow[x] = 0;
		}

		// extract alpha channel to make the rest easy
		for (x=0; x<inRow.length; x++) {
			A[x] = (inRow[x] >> 24) & 0xff;
		}

		// flatten all out input into vector per band, premultiplied by alpha
		int band = 0;
		for (int offset=0; offset<24; offset+=8) {
			for (x=0; x<inRow.length; x++) {
				ARGB[band][x] = ((inRow[x] >> offset) & 0xff) * A[x];
			}
			band++;
		}

		// rescale each band itself
		for (band=0; band<3; band++) {
			rescaleBandRow(ARGB[band], outARGB[band]);
		}
		rescaleBandRow(A, outA);

		// unpremuliply alpha
		for (x=0; x<outRow.length; x++) {
			int alpha = outA[x];

			// An average of values from 0 to 255 with this rounding cannot exceed 255.
			if (alpha > 255) {
				throw new IllegalStateException();
			} else if (alpha == 0) {
				outRow[x] = 0;
			} else {
				outRow[x] |= alpha << 24;
				band = 0;
				for (int offset=0; offset<24; offset+=8) {
					int rescaled = outARGB[band][x]/alpha;
					// Colour and alpha are averaged and rounded separately, so the quotient can
					// come out slightly above 255.
					if (rescaled > 255) {
						rescaled = 255;
					}
					outRow[x] |= rescaled << offset;
					band++;
				} // each band
			} // noncritical alpha
		} // for x pixel in band
	}

	/**
	 * Each input pixel is worth outWidth units and each output pixel takes inWidth units. inLeft
	 * is what remains of the current input pixel. Example: 3 inputs to 2 outputs gives (2a+b)/3
	 * and (b+2c)/3.
	 */
	public static void rescaleBandRow(int[] inRow, int[] outRow) {
		int inWidth = inRow.length;
		int outWidth = outRow.length;

		int inBit = 0;
		int inLeft = outWidth;
		for (int outBit=0; outBit<outRow.length; outBit++) {
			int sum = 0;
			int outLeft = inWidth;
			while (inLeft <= outLeft) {
				// Premultiplied values reach 65025, so sum stays within int only while inWidth is
				// below about 33,000.
				sum += inLeft * inRow[inBit];
				outLeft -= inLeft;
				inLeft = outWidth;
				inBit++;
			}
			// When outLeft is 0, the output ended exactly on a pixel boundary. Skipping the read
			// there keeps the last output from indexing past inRow.
			if (outLeft > 0) {
				sum += outLeft * inRow[inBit];
			}
			inLeft -= outLeft;

			// Round
			sum += (inWidth-1) / 2;
			outRow[outBit] = sum / inWidth;
		}
	}

	public static BufferedImage monochrome(BufferedImage img) {
		// Drawing into TYPE_BYTE_GRAY converts the colours and drops alpha.
		BufferedImage newImg = new BufferedImage(img.getWidth(null),
			img.getHeight(null), BufferedImage.TYPE_BYTE_GRAY);

		Graphics2D g = newImg.createGraphics();
		g.drawImage(img, 0,0,null);
		g.dispose();

		return newImg;
	}

	/**
	 * Holds a matrix and its inverse together. The arrays passed in are stored as they are; the
	 * getters hand out copies.
	 */
	public static class PerspectiveTransform {
		double[] matrix; // standard matrix
		double[] imatrix; // inverse matrix

		private PerspectiveTransform(double[] matrix, double[] inverse) {
			this.matrix = matrix;
			this.imatrix = inverse;
		}

		/**
		 * Create a transform with the following effect
		 * <code>
		 * x' = (m0x + m1y + m2) / (m6x + m7y + m8)
		 * y' = (m3x + m4y + m5) / (m6x + m7y + m8)
		 * </code>
		 */
		public static PerspectiveTransform fromStandardMatrix(double[] m) {
			return new PerspectiveTransform(m, invertPerspectiveMatrix(m));
		}

		/**
		 * Create a transform from its inverse matrix, which maps destination
		 * points back to source points in the same form as above.
		 */
		public static PerspectiveTransform fromInverseMatrix(double[] m) {
			return new PerspectiveTransform(invertPerspectiveMatrix(m), m);
		}

		public BufferedImage transform(Image img, int x, int y) {
			// The inverse is used because each output pixel is mapped back to the source.
			return perspectiveTransform(img, imatrix, x, y);
		}

		public PerspectiveTransform compose(PerspectiveTransform next) {
			double[] comp = new double[9];
			double[] a = matrix;
			double[] b = next.matrix;
			// comp = next × this, so the result applies this transform first and then next.
			comp[0] = b[0] * a[0] + b[1] * a[3] + b[2] * a[6];
			comp[1] = b[0] * a[1] + b[1] * a[4] + b[2] * a[7];
			comp[2] = b[0] * a[2] + b[1] * a[5] + b[2] * a[8];
			comp[3] = b[3] * a[0] + b[4] * a[3] + b[5] * a[6];
			comp[4] = b[3] * a[1] + b[4] * a[4] + b[5] * a[7];
			comp[5] = b[3] * a[2] + b[4] * a[5] + b[5] * a[8];
			comp[6] = b[6] * a[0] + b[7] * a[3] + b[8] * a[6];
			comp[7] = b[6] * a[1] + b[7] * a[4] + b[8] * a[7];
			comp[8] = b[6] * a[2] + b[7] * a[5] + b[8] * a[8];

			return new PerspectiveTransform(comp, invertPerspectiveMatrix(comp));
		}

		public PerspectiveTransform invert() {
			// The two arrays are swapped without recomputing anything, and the new object shares
			// them with this one.
			return new PerspectiveTransform(imatrix, matrix);
		}

		public String toString() {
			return "Perspective: {{"+matrix[0]+","+matrix[1]+","+matrix[2]+"}"+
				"{"+matrix[3]+","+matrix[4]+","+matrix[5]+"}"+
				"{"+matrix[6]+","+matrix[7]+","+matrix[8]+"}";
		}

		public double[] getStandardMatrix() {
			double[] m = new double[9];
			System.arraycopy(matrix, 0, m, 0, 9);
			return m;
		}

		public double[] getInverseMatrix() {
			double[] m = new double[9];
			System.arraycopy(imatrix, 0, m, 0, 9);
			return m;
		}
	}
}
