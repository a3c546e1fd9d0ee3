/*
 * Draws textured quads with OpenGL ES 1.0 fixed-function calls. The public drawImage overloads set
 * blending and hand off to one of two private drawTexture paths. One places a sprite by position,
 * anchor flags, rotation, scale and mirroring; the other applies a 4x4 matrix given by the caller.
 * Both read the sprite rectangle from Texture, build two triangles with colour and
 * texture-coordinate arrays in direct buffers, and reset the modelview matrix on every call.
 * getClossPoint is a separate helper that intersects two lines.
 */
package jp.melnerex.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Graphics
{
	/**
	 * Anchor bit flags, joined with |: TOP, VCENTER and BOTTOM pick the vertical reference and
	 * LEFT, HCENTER and RIGHT the horizontal one.
	 */
	public static final int TOP     = 1;
	public static final int VCENTER = 2;
	public static final int BOTTOM  = 4;
	public static final int LEFT    = 8;
	public static final int HCENTER = 16;
	public static final int RIGHT   = 32;
	/**
	 * Multiplying by ONE first turns the integer expressions below into float math, so 63 * 1 / 2
	 * gives 31.5 rather than 31.
	 */
	private static float ONE     = 1.0f;
	GL10 _gl;

	void setGL(GL10 gl)
	{
		_gl = gl;
	}

	public void fillRect(int x, int y, int width, int height)
	{
	}

	public void drawRect(int x, int y, int width, int height)
	{
	}

	public static void drawImage(
			GL10 gl,
			Texture texture,
			float bx,
			float by,
			int anchor)
	{
		// No rotation, unit scale, full opacity, no mirroring.
		drawImage(gl, texture, bx, by, 0, 1, 1, anchor, 1, false);
	}

	public static void drawImage(
			GL10 gl,
			Texture texture,
			float bx,
			float by,
			float degree,
			float scaleX,
			float scaleY,
			int anchor,
			float alpha,
			boolean lefttoright)
	{
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		drawTexture(gl, texture, bx, by, degree, scaleX, scaleY, anchor, alpha, lefttoright);
		gl.glDisable(GL10.GL_BLEND);
	}

	public static void drawImage(
			GL10 gl,
			Texture texture,
			float[] src,
			float alpha)
	{
		gl.glEnable(GL10.GL_BLEND);
		// Below full opacity the source colour is scaled by its alpha; at 1 it is added unscaled,
		// as for colour already multiplied by alpha.
		if(alpha < 1)
		{
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		else
		{
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		drawTexture(gl, texture, src, alpha);
		gl.glDisable(GL10.GL_BLEND);
	}

	/**
	 * テクスチャをOpenGLで描画する
	 * @param gl GL10
	 * @param texture Texture
	 * @param bx 描画位置のx
	 * @param by 描画位置のy
	 * @param degree 回転角度(度)
	 */
	private static void drawTexture(
			GL10 gl,
			Texture texture,
			float bx,
			float by,
			float degree,
			float scaleX,
			float scaleY,
			int anchor,
			float alpha,
			boolean lefttoright)
	{
		int   texX  = texture.getSpriteX();
		int   texY  = texture.getSpriteY();
		int   texW  = texture.getSpriteW();
		int   texH  = texture.getSpriteH();
		float sx    = scaleX * texture.getSampleSize();
		float sy    = scaleY * texture.getSampleSize();
		// A sprite width or height of zero means the whole image is drawn.
		if(texW == 0)
		{
			texW = texture.getWidth();
		}
		if(texH == 0)
		{
			texH = texture.getHeight();
		}
		// Turns the downward source position into GL's upward y: image height 128, srcY 32 and
		// sprite height 64 give y = 32. When mirrored, x is measured from the right edge, to match
		// the swapped texture coordinates below.
		float y = texture.getHeight() - texture.getSpriteSrcY() - texH;
		float x = lefttoright
				?texture.getWidth() - texture.getSpriteSrcX() - texW
				:texture.getSpriteSrcX();

		//----------------------------------------------------
		// 表示座標
		//----------------------------------------------------
		float[] v = new float[12];
		// Two triangles, (0,texH),(0,0),(texW,texH) and (texW,texH),(0,0),(texW,0), both
		// counter-clockwise. This matters because GLView culls faces with CCW as front, and a
		// negative scale reverses the winding so the quad is culled.
		v[ 0] = 0.0f;
		v[ 1] = texH;
		v[ 2] = 0.0f;
		v[ 3] = 0.0f;
		v[ 4] = texW;
		v[ 5] = texH;
		v[ 6] = texW;
		v[ 7] = texH;
		v[ 8] = 0.0f;
		v[ 9] = 0.0f;
		v[10] = texW;
		v[11] = 0.0f;

		//----------------------------------------------------
		// ポリゴン色
		//----------------------------------------------------
		float[] c = {
				1, 1, 1, alpha,
				1, 1, 1, alpha,
				1, 1, 1, alpha,
				1, 1, 1, alpha,
				1, 1, 1, alpha,
				1, 1, 1, alpha,
		};

		//----------------------------------------------------
		// basis
		//----------------------------------------------------
		int bsx = 0;
		int bsy = 0;

		// HCENTER wins over RIGHT and VCENTER over TOP; LEFT and BOTTOM set nothing, so with no
		// flags the quad's bottom-left corner sits at the origin.
		if ((anchor & HCENTER) != 0)
		{
			bsx = 1;
		}
		else if ((anchor & RIGHT) != 0)
		{
			bsx = 2;
		}

		if ((anchor & VCENTER) != 0)
		{
			bsy = 1;
		}
		else if((anchor & TOP) != 0)
		{
			bsy = 2;
		}

		//----------------------------------------------------
		// 中心にあわせる
		//----------------------------------------------------
		for(int i = 0; i < 6; i++)
		{
			// The shift uses the whole image size, not the sprite size: a 64-wide image moves
			// every x left by 32 for HCENTER and by 64 for RIGHT.
			v[i*2    ] -= ONE * texture.getWidth() * bsx / 2;
			v[i*2 + 1] -= ONE * texture.getHeight() * bsy / 2;
		}

		//----------------------------------------------------
		// テクスチャ座標
		//----------------------------------------------------
		float ox = ONE * texX / texture.getTextureWidth();
		float oy = ONE * texY / texture.getTextureHeight();
		float ow = ONE * texW / texture.getTextureWidth();
		float oh = ONE * texH / texture.getTextureHeight();
		float ex = ox + ow;

		// 左右反転時は左右のテクスチャ座標を入れ替える
		if(lefttoright)
		{
			float w = ox;
			ox = ex;
			ex = w;
		}

		// The first texture row (oy) goes to the vertices at y = texH, the top of the quad, so the
		// sprite appears upright on a y-up projection.
		float[] t = {
				ox     , oy   ,
				ox     , oy+oh,
				ex     , oy   ,
				ex     , oy   ,
				ox     , oy+oh,
				ex     , oy+oh,
		};

		// New direct buffers are built on every call.
		FloatBuffer vb = makeFloatBuffer(v);
		FloatBuffer cb = makeFloatBuffer(c);
		FloatBuffer tb = makeFloatBuffer(t);

		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_NICEST);
		gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_NICEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.getTextureID());
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// The modelview is reset on each draw, so no earlier transform carries over. Vertices are
		// moved by the sprite's source offset, scaled (scale times the texture's sample size),
		// rotated, then placed at bx, by. -degree makes positive angles turn clockwise on a y-up
		// projection.
		gl.glLoadIdentity();
		gl.glPushMatrix();
		gl.glTranslatef(bx, by, 0);
		gl.glRotatef(-degree, 0, 0, 1.0f);
		gl.glScalef(sx, sy, 1);
		gl.glTranslatef(x, y, 0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vb);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColor4f(1f, 1f, 1f ,alpha );
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, cb);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, tb);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
		gl.glPopMatrix();
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * ホモグラフィ行列を適用してテクスチャを描画する
	 * @param gl GL10
	 * @param texture Texture
	 * @param src ホモグラフィ行列(4x4)
	 * @param alpha 透明度
	 */
	private static void drawTexture(
			GL10 gl,
			Texture texture,
			float[] src,
			float alpha)
	{
		int   texX  = texture.getSpriteX();
		int   texY  = texture.getSpriteY();
		int   texW  = texture.getSpriteW();
		int   texH  = texture.getSpriteH();
		if(texW == 0)
		{
			texW = texture.getWidth();
		}
		if(texH == 0)
		{
			texH = texture.getHeight();
		}
		float x = texture.getSpriteSrcX();
		float y = texture.getHeight() - texture.getSpriteSrcY() - texH;

		//----------------------------------------------------
		// 表示座標
		//----------------------------------------------------
		float[] v = new float[12];
		v[ 0] = 0;
		v[ 1] = texH;
		v[ 2] = 0;
		v[ 3] = 0;
		v[ 4] = texW;
		v[ 5] = texH;
		v[ 6] = texW;
		v[ 7] = texH;
		v[ 8] = 0;
		v[ 9] = 0;
		v[10] = texW;
		v[11] = 0;

		//----------------------------------------------------
		// ポリゴン色
		//----------------------------------------------------
		float[] c = {
				1, 1, 1, alpha,
				1, 1, 1, alpha,
				1, 1, 1, alpha,
				1, 1, 1, alpha,
				1, 1, 1, alpha,
				1, 1, 1, alpha,
		};

		//----------------------------------------------------
		// basis
		//----------------------------------------------------
		int bsx = 0;
		// Both stay zero here, so the loop below shifts nothing and the quad is anchored at its
		// bottom-left.
		int bsy = 0;

		//----------------------------------------------------
		// 中心にあわせる
		//----------------------------------------------------
		for(int i = 0; i < 6; i++)
		{
			v[i*2    ] -= ONE * texture.getWidth() * bsx / 2;
			v[i*2 + 1] -= ONE * texture.getHeight() * bsy / 2;
		}

		//----------------------------------------------------
		// テクスチャ座標
		//----------------------------------------------------
		float ox = ONE * texX / texture.getTextureWidth();
		float oy = ONE * texY / texture.getTextureHeight();
		float ow = ONE * texW / texture.getTextureWidth();
		float oh = ONE * texH / texture.getTextureHeight();
		float[] t = {
				ox     , oy   ,
				ox     , oy+oh,
				ox+ow  , oy   ,
				ox+ow  , oy   ,
				ox     , oy+oh,
				ox+ow  , oy+oh,
		};

		FloatBuffer vb = makeFloatBuffer(v);
		FloatBuffer cb = makeFloatBuffer(c);
		FloatBuffer tb = makeFloatBuffer(t);

		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_NICEST);
		gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_NICEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.getTextureID());

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		//----------------------------------------------------
		// HomographyMatrix設定
		//----------------------------------------------------
		float dst[] = {
				src[0], src[4], src[ 8], src[12],
				src[1], src[5], src[ 9], src[13],
				src[2], src[6], src[10], src[14],
				src[3], src[7], src[11], src[15]
				};
		// dst is src transposed: src is read row by row, while glMultMatrixf takes column-major
		// order.
		gl.glMultMatrixf(dst, 0);
		
		// This is multiplied in after the matrix, so it moves the vertices to their place in the
		// full image before the matrix maps them.
		gl.glTranslatef(x, y, 0);

		gl.glPushMatrix();
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vb);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColor4f(1f, 1f, 1f ,alpha );
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, cb);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, tb);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
		gl.glPopMatrix();
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * A direct buffer in native byte order, 4 bytes per float; position goes back to 0 so GL reads
	 * from the first value.
	 */
	public final static FloatBuffer makeFloatBuffer(float[] values)
	{
		ByteBuffer   vbb = ByteBuffer.allocateDirect(values.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer fb  = vbb.asFloatBuffer();
		fb.put(values);
		fb.position(0);
		return fb;
	}

	/**
	 * 2直線の交点を計算する
	 *     y
	 *     ^
	 *     | A           B
	 *     |-----\ /-----
	 *     |     X
	 *     |-----/ \-----
	 *     | C           D
	 *     |
	 *     |
	 *     +-------------> x
	 * @param xa 直線1の点Aのx
	 * @param ya 直線1の点Aのy
	 * @param xb 直線1の点Bのx
	 * @param yb 直線1の点Bのy
	 * @param xc 直線2の点Cのx
	 * @param yc 直線2の点Cのy
	 * @param xd 直線2の点Dのx
	 * @param yd 直線2の点Dのy
	 * @return 交点Xの座標 {x, y}
	 */
	public static float[] getClossPoint(
			float xa, float ya,
			float xb, float yb,
			float xc, float yc,
			float xd, float yd)
	{
		// Slope and intercept of each line. A(0,0) B(2,2) gives 1 and 0; C(0,2) D(2,0) gives -1
		// and 2, so x = 2 / 2 = 1 and y = 1. Float division means equal x values in a pair, or
		// parallel lines, give infinity or NaN instead of throwing.
		float ab = (ya - yb) / (xa - xb);
		float ba = ya - (ya - yb) * xa / (xa - xb);

		float cd = (yc - yd) / (xc - xd);
		float dc = yc - (yc - yd) * xc / (xc - xd);

		float x = (dc - ba) / (ab - cd);
		float y = ((dc - ba) * ab / (ab - cd)) + ba;

		return new float[]{x, y};
	}
}
