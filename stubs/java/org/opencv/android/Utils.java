// Stand-in for OpenCV for Android's Utils (org.opencv.android), whose bitmap conversion is native
// there: copies the bitmap's pixels into the Mat through Java arrays.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

	/**
	 * Fills mat with the bitmap's pixels as CV_8UC4 in R, G, B, A order, as OpenCV's does (here
	 * the colour is not premultiplied by alpha, which only matters for translucent pixels).
	 */
	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] data = new byte[w * h * 4];
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			data[i * 4] = (byte) (c >> 16);
			data[i * 4 + 1] = (byte) (c >> 8);
			data[i * 4 + 2] = (byte) c;
			data[i * 4 + 3] = (byte) (c >>> 24);
		}
		mat.create(h, w, CvType.CV_8UC4);
		mat.put(0, 0, data);
	}
}
