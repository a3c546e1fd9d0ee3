/*
 * Wraps an OpenGL ES texture made from a resource or bitmap. Images are padded to power-of-two
 * dimensions before upload, and every created id goes into a static list so deleteAll can free
 * them. The sprite constructor reuses another texture's id with frame offsets for atlas regions.
 * _width/_height hold the logical image size; _textureWidth/_textureHeight hold the padded GL
 * size.
 */
package jp.melnerex.gl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.core.Debug;

public class Texture
{
	/**
	 * Returned by create(gl, res, resId) when decoding fails; _textureId then stays -1.
	 */
	public static final int ERROR = -100;

	/**
	 * inScaled false keeps the decoded pixel size independent of screen density.
	 */
	private static final BitmapFactory.Options OPTIONS = new BitmapFactory.Options();
	/**
	 * Shared by all instances; only create adds to it, so sprite textures built from a source are
	 * not registered.
	 */
	private static ArrayList<Integer> _textures = new ArrayList<Integer>();

	private int _width = 0;
	private int _height = 0;
	private int _textureWidth;
	private int _textureHeight;
	private int _textureId = -1;

	private int _spriteX = 0;
	private int _spriteY = 0;
	private int _spriteW = 0;
	private int _spriteH = 0;
	private boolean _spriteRotate = false;
	private int _spriteSrcX = 0;
	private int _spriteSrcY = 0;
	private float _sampleSize = 1.0f;

	static
	{
		OPTIONS.inScaled = false;
		OPTIONS.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	/**
	 * For subclasses that set the width and height before calling create themselves.
	 */
	protected Texture()
	{
	}

	public Texture(GL10 gl, Resources res, int resId)
	{
		create(gl, res, resId);
	}

	public Texture(GL10 gl, Bitmap bmp)
	{
		_sampleSize = 1.0f;
		create(gl, bmp);
	}
	
	public Texture(GL10 gl, Bitmap bmp, float sampleSize, boolean noPremultipliedAlpha)
	{
		_sampleSize = sampleSize;
		create(gl, bmp, noPremultipliedAlpha);
	}
	
	public Texture(GL10 gl, Bitmap bmp, boolean noPremultipliedAlpha)
	{
		_sampleSize = 1.0f;
		create(gl, bmp, noPremultipliedAlpha);
	}

	/**
	 * Shares the source's GL texture id and padded size; no new texture is generated or
	 * registered.
	 */
	public Texture(Texture sourceTexture,
			int frameX, int frameY, int frameW, int frameH,
			int srcW, int srcH, int spriteX, int spriteY,
			float sampleSize, boolean rotate)
	{
		_textureId       = sourceTexture._textureId;
		_textureWidth    = sourceTexture._textureWidth;
		_textureHeight   = sourceTexture._textureHeight;
		_width           = srcW;
		_height          = srcH;
		_spriteX         = frameX;
		_spriteY         = frameY;
		_spriteW         = frameW;
		_spriteH         = frameH;
		_spriteSrcX      = spriteX;
		_spriteSrcY      = spriteY;
		_sampleSize      = sampleSize;
		_spriteRotate    = rotate;
	}

	int getSpriteX()
	{
		return _spriteX;
	}
	
	int getSpriteY()
	{
		return _spriteY;
	}
	
	int getSpriteW()
	{
		return _spriteW;
	}
	
	int getSpriteH()
	{
		return _spriteH;
	}
	
	int getSpriteSrcX()
	{
		return _spriteSrcX;
	}
	
	int getSpriteSrcY()
	{
		return _spriteSrcY;
	}
	
	boolean getSpriteRotate()
	{
		return _spriteRotate;
	}
	
	public int getWidth()
	{
		return _width;
	}

	public int getHeight()
	{
		return _height;
	}

	int getTextureWidth()
	{
		return _textureWidth;
	}
	
	int getTextureHeight()
	{
		return _textureHeight;
	}
	
	public int getTextureID()
	{
		return _textureId;
	}

	public float getSampleSize()
	{
		return _sampleSize;
	}

	int create(GL10 gl, Resources res, int resId)
	{
		int id = ERROR;
		Bitmap bmp = BitmapFactory.decodeResource(res, resId, OPTIONS);
		if (bmp != null)
		{
			id = create(gl, bmp);
			bmp.recycle();
		}
		return id;
	}

	void setWidth(int width)
	{
		_width = width;
	}

	void setHeight(int height)
	{
		_height = height;
	}

	int create(GL10 gl, Bitmap bmp)
	{
		return create(gl, bmp, false);
	}
	
	int create(GL10 gl, Bitmap bmp, boolean noPremultipliedAlpha)
	{
		int[] textures = new int[1];
		
		// Fills only unset sizes, so sizes preset by a subclass win over the bitmap's own.
		if (_width == 0) _width = bmp.getWidth();
		if (_height == 0) _height = bmp.getHeight();

		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

		// For example, 100x20 becomes 128x32.
		_textureWidth  = check2d(_width);
		_textureHeight = check2d(_height);
		Log.d("ogl", _width +", " + _height + " -> " + _textureWidth + ", " + _textureHeight);
		// Exact power-of-two sizes upload directly; otherwise the bitmap is drawn into the
		// top-left of a padded bitmap.
		if (_width == _textureWidth && _height == _textureHeight)
		{
			texImage2D(bmp, noPremultipliedAlpha);
		}
		else
		{
			Bitmap.Config config = bmp.getConfig();
			// getConfig can return null, so ARGB_8888 is used instead.
			if (config == null)
			{
				Debug.log("config is null.");
				config = Bitmap.Config.ARGB_8888;
			}
			Bitmap tempBmp = Bitmap.createBitmap(_textureWidth, _textureHeight, config);
			Canvas canvas = new Canvas(tempBmp);
			canvas.drawBitmap(bmp, 0, 0, null);
			texImage2D(tempBmp, noPremultipliedAlpha);
			tempBmp.recycle();
		}

		// Linear filtering without mipmaps; the texture is unbound afterwards.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		
		_textureId = textures[0]; 
		_textures.add(textures[0]);
		return textures[0];
	}
	
	public static void texImage2D(Bitmap bmp, boolean noPremultipliedAlpha)
	{
		// Uploads to whatever texture is currently bound, so bind one first.
		if (isPremultiplied(bmp) && !noPremultipliedAlpha)
		{
			// Fall back to the standard upload when the native upload fails
			if (TextureManager.texImage2DNonPremultipliedAlpha(bmp) != 0)
			{
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
			}
		}
		else
		{
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
		}
	}
	
	private static boolean isPremultiplied(Bitmap bitmap)
	{
		// Bitmap.isPremultiplied exists only from API 17; older versions are treated as
		// premultiplied.
		return (Build.VERSION.SDK_INT >= 17) ? bitmap.isPremultiplied() : true;
	}

	public static synchronized void deleteAll(GL10 gl)
	{
		// Iterates over a copy because delete removes entries from _textures.
		List<Integer> list = new ArrayList<Integer>();
		for (int i=0; i<_textures.size(); i++)
		{
			list.add(_textures.get(i));
		}
		for (int key : list)
		{
			delete(gl, key);
		}
	}
	
	public static void delete(GL10 gl, int textureId)
	{
		// Ids not in the list, whether unknown or already deleted, are ignored, so deleting twice
		// does nothing.
		if (_textures.contains(textureId))
		{
			int inx = _textures.indexOf(textureId);
			
			int[] texId = {textureId};
			gl.glDeleteTextures(1, texId, 0);
			
			// Removes by index; remove(int) with the id itself would treat it as an index.
			_textures.remove(inx);
		}
	}
	
	static int check2d(float value)
	{
		// Returns the smallest power of two that is at least value, with a minimum of 32: 0 gives
		// 32, 32 gives 32, 33 gives 64.
		int k = 32;
		while (value > k)
		{
			k *= 2;
		}
		return k;
	}
}
