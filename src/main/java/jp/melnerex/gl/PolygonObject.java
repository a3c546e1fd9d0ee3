/*
 * Draws a regular n-sided polygon in one flat colour with alpha blending, as n triangles fanning
 * out from its centre. The vertex buffer is rebuilt by setXY and setSize and stays null until one
 * of them runs, so call one before draw.
 */
package jp.melnerex.gl;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class PolygonObject
{
	private FloatBuffer _vertices = null;
	private float _x, _y;
	private float _size = 1;
	private final float _r;
	private final int _n;
	private float _red, _green, _blue, _alpha;
	
	public PolygonObject(int n, float r)
	{
		_n = n;
		_r = r;
	}
	
	private void create()
	{
		// Each triangle takes the centre plus the rim points at angles i*2π/n and (i+1)*2π/n. For
		// example, n 4, r 10 and size 1 give rim points (10,0), (0,10), (-10,0) and (0,-10).
		float[] vertices = new float[_n * 3 * 2];
		for (int i=0; i<_n; i++)
		{
			vertices[i * 6 + 0] = _x + 0;
			vertices[i * 6 + 1] = _y + 0;
			vertices[i * 6 + 2] = _x + (float)(_r * _size * Math.cos(i * 2 * Math.PI / _n));
			vertices[i * 6 + 3] = _y + (float)(_r * _size * Math.sin(i * 2 * Math.PI / _n));
			vertices[i * 6 + 4] = _x + (float)(_r * _size * Math.cos((i + 1) * 2 * Math.PI / _n));
			vertices[i * 6 + 5] = _y + (float)(_r * _size * Math.sin((i + 1) * 2 * Math.PI / _n));
		}

		_vertices = Graphics.makeFloatBuffer(vertices);
	}
	
	public void setXY(float x, float y)
	{
		_x = x;
		_y = y;
		create();
	}
	
	public void setSize(float size)
	{
		_size = size;
		create();
	}
	
	public void setColor(float r, float g, float b, float a)
	{
		_red   = r;
		_green = g;
		_blue  = b;
		_alpha = a;
	}
	
	public void draw(GL10 gl)
	{
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glColor4f(_red, _green, _blue, _alpha);
		// Disabling the colour array makes the single glColor4f value apply to every vertex.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, _vertices);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3 * _n);

		gl.glDisable(GL10.GL_BLEND);
	}
}
