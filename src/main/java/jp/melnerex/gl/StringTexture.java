/*
 * Renders a string into a bitmap sized from the paint's font metrics, uploads it through
 * Texture.create, then frees the bitmap. The logical size is the measured text; the bitmap is
 * padded up to a power of two of at least 32.
 */
package jp.melnerex.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import javax.microedition.khronos.opengles.GL10;

public class StringTexture extends Texture
{
	public StringTexture(GL10 gl, String txt, int color, float size)
	{
		super();
		init(gl, txt, color, size, null);
	}
	
	public StringTexture(GL10 gl, String txt, int color, float size, Typeface tf)
	{
		super();
		init(gl, txt, color, size, tf);
	}
	
	private void init(GL10 gl, String txt, int color, float size, Typeface tf)
	{
		Bitmap bmp = createStringBitmap(txt, color, size, tf);
		create(gl, bmp);
		bmp.recycle();
	}
	
	private Bitmap createStringBitmap(String txt, int color, float size, Typeface tf)
	{
		Bitmap bmp = null;
		Paint  paint = new Paint();
		
		if (tf != null) paint.setTypeface(tf);
		paint.setAntiAlias(true);
		// Splits the packed ARGB int into its four channels.
		paint.setColor(Color.argb((color >> 24) & 255, (color >> 16) & 255, (color >> 8) & 255, color & 255));
		paint.setTextSize(size);

		Paint.FontMetrics metrics = paint.getFontMetrics();
		float width = paint.measureText(txt);
		float height = metrics.bottom - metrics.top;
		// Set before create, which only fills the width and height while they are 0, so the
		// texture reports the text size instead of the padded bitmap size.
		setWidth((int)width);
		setHeight((int)height);

		int imageW = check2d(width);
		int imageH = check2d(height);
		
		bmp = Bitmap.createBitmap(imageW, imageH, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// With the baseline at -metrics.top, the tallest glyph's top touches y 0.
		canvas.drawText(txt, 0, -metrics.top, paint);
		
		return bmp;
	}
}
