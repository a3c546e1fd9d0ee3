/*
 * Keeps a fixed pool of particles and draws all live ones in one textured, additively blended
 * batch. The settings stored by the setters are copied into a free particle when add is called, so
 * set them before calling add. update advances every slot. draw rebuilds its arrays each frame:
 * two triangles per live particle, rotated about its centre, coloured white with that particle's
 * alpha.
 */
package jp.melnerex.gl;

import android.content.res.Resources;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ParticleSystem
{
	/**
	 * Created once in the constructor and reused; slots are recycled, never reallocated.
	 */
	private Particle[] _particles = null;
	private Interpolating _alpha = null;
	private Interpolating _moveX = null;
	private Interpolating _moveY = null;
	private Interpolating _size = null;
	private Interpolating _rotate = null;
	/**
	 * Frame count given to each particle at add; it stays 0 until setLife is called.
	 */
	private int _life = 0;
	private Texture _texture = null;
	
	private final int _particleMax;
	
	public ParticleSystem(GL10 gl, Resources res, int resID, int maxParticles)
	{
		_texture = new Texture(gl, res, resID);
		_particleMax = maxParticles;
		_particles = new Particle[_particleMax];
		for (int i=0; i<_particleMax; i++) _particles[i] = new Particle();
	}
	
	public void add(float x, float y)
	{
		// Takes the first slot that is not alive; if every slot is alive, the new particle is
		// silently dropped.
		for (int i=0; i<_particleMax; i++)
		{
			if (!_particles[i].isAlive())
			{
				_particles[i].setXY(x, y);
				_particles[i].setFrameMax(_life);
				_particles[i].setAlpha(_alpha);
				_particles[i].setMove(_moveX, _moveY);
				_particles[i].setSize(_size);
				_particles[i].setRotate(_rotate);
				_particles[i].start();
				break;
			}
		}
	}
	
	public void setLife(int frame)
	{
		_life = frame;
	}
	
	public void setAlpha(Interpolating i)
	{
		_alpha = i;
	}
	
	public void setSize(Interpolating i)
	{
		_size = i;
	}
	
	public void setMove(Interpolating x, Interpolating y)
	{
		_moveX = x;
		_moveY = y;
	}
	
	public void setRotate(Interpolating i)
	{
		_rotate = i;
	}
	
	public void update()
	{
		for (int i=0; i<_particleMax; i++)
		{
			_particles[i].update();
		}
	}
	
	public void draw(GL10 gl)
	{
		// Sized for every slot (6 vertices of 2 floats, or 4 colour floats each), but only the
		// first activeCnt*6 vertices are filled and drawn.
		float[] vertices = new float[6 * 2 * _particleMax];
		float[] colors = new float[4 * 6 * _particleMax];
		float[] coords = new float[6 * 2 * _particleMax];
		int vertexInx = 0;
		int colorInx = 0;
		int texCoordInx = 0;
		int activeCnt = 0;
		
		for (int i=0; i<_particleMax; i++)
		{
			if (_particles[i].isAlive())
			{
				float x = _particles[i].getX();
				float y = _particles[i].getY();
				float size = _particles[i].getSize();
				float angle = (float)Math.toRadians(_particles[i].getRotate());
				
				// Quad size uses the texture's logical width and height scaled by the particle
				// size; e.g. width 32, size 2, x 100 gives l 68 and r 132.
				float l = -0.5f * size * _texture.getWidth()  + x;
				float r =  0.5f * size * _texture.getWidth()  + x;
				float t =  0.5f * size * _texture.getHeight() + y;
				float b = -0.5f * size * _texture.getHeight() + y;
				
				// Two triangles, (l,t)(l,b)(r,t) and (r,t)(l,b)(r,b), sharing the l-b / r-t
				// diagonal.
				vertices[vertexInx++] = l;
				vertices[vertexInx++] = t;
				vertices[vertexInx++] = l;
				vertices[vertexInx++] = b;
				vertices[vertexInx++] = r;
				vertices[vertexInx++] = t;
				vertices[vertexInx++] = r;
				vertices[vertexInx++] = t;
				vertices[vertexInx++] = l;
				vertices[vertexInx++] = b;
				vertices[vertexInx++] = r;
				vertices[vertexInx++] = b;
				
				// Rotates the six vertices just written about the particle centre (x, y) with the
				// standard 2D rotation matrix.
				for (int j=0; j<6 * 2; j+=2)
				{
					int targetInx = vertexInx - 6 * 2 + j;
					float tmpX = vertices[targetInx] - x;
					float tmpY = vertices[targetInx+1] - y;
					vertices[targetInx]   = (float)(tmpX * Math.cos(angle) - tmpY * Math.sin(angle)) + x;
					vertices[targetInx+1] = (float)(tmpX * Math.sin(angle) + tmpY * Math.cos(angle)) + y;
				}
				
				// White vertex colour leaves the texture colours unchanged and scales only their
				// alpha.
				for (int j=0; j<6; j++)
				{
					colors[colorInx++] = 1;
					colors[colorInx++] = 1;
					colors[colorInx++] = 1;
					colors[colorInx++] = _particles[i].getAlpha();
				}
				
				// Texture coordinates follow the same six-vertex order, with the top edge at v 0.
				coords[texCoordInx++] = 0;
				coords[texCoordInx++] = 0;
				coords[texCoordInx++] = 0;
				coords[texCoordInx++] = 1;
				coords[texCoordInx++] = 1;
				coords[texCoordInx++] = 0;
				coords[texCoordInx++] = 1;
				coords[texCoordInx++] = 0;
				coords[texCoordInx++] = 0;
				coords[texCoordInx++] = 1;
				coords[texCoordInx++] = 1;
				coords[texCoordInx++] = 1;
				
				activeCnt++;
			}
		}
		
		FloatBuffer verticesBuf = Graphics.makeFloatBuffer(vertices);
		FloatBuffer colorBuf = Graphics.makeFloatBuffer(colors);
		FloatBuffer coordBuf = Graphics.makeFloatBuffer(coords);

		gl.glEnable(GL10.GL_BLEND);
		// Additive blending: overlapping particles brighten instead of covering one another.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, _texture.getTextureID());

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, verticesBuf);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuf);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordBuf);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, activeCnt * 6);
		
		// Only the texture-coordinate array is disabled here; the vertex and colour arrays stay
		// enabled after draw.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_BLEND);
	}
}
