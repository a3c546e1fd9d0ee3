/*
 * Static wrappers around native routines that upload pixels without premultiplied alpha. The
 * bitmap variant returns a status, and Texture treats any nonzero value as failure.
 */
package jp.melnerex.gl;

import android.graphics.Bitmap;

public class TextureManager
{
	public static void texImage2DNonPremultipliedAlpha(int[] pixel, int width, int height)
	{
		nativeTexImage2DNonPremultipliedAlpha(pixel, width, height);
	}

	public static int texImage2DNonPremultipliedAlpha(Bitmap bitmap)
	{
		return nativeTexImage2DNonPremultipliedAlphaBitmap(bitmap);
	}
	
	private static native void nativeTexImage2DNonPremultipliedAlpha(int[] pixel, int width, int height);
	private static native int nativeTexImage2DNonPremultipliedAlphaBitmap(Bitmap bitmap);
}
