// Stand-in for OpenCV for Android's OpenCVLoader (org.opencv.android): loads the desktop OpenCV
// native library of openpnp's OpenCV jar (nu.pattern.OpenCV) instead of the Android one.
package org.opencv.android;

public class OpenCVLoader {

	/**
	 * Loads OpenCV's native library; false when it can not be loaded.
	 */
	public static boolean initDebug() {
		try {
			nu.pattern.OpenCV.loadLocally();
			return true;
		} catch (UnsatisfiedLinkError e) {
			return false;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
