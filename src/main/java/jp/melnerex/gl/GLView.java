/*
 * Hosts a GL surface whose renderer builds a virtual coordinate space from a base width and
 * height. It drives subclass hooks from two threads: the GL thread calls onLoadTexture and onDraw,
 * and an FpsManager thread calls onUpdate. Every hook runs while holding _obj, so an update and a
 * draw never overlap. The update loop starts once the surface exists, pauses and resumes with the
 * view, and stops when the surface is destroyed. toGlViewX and toGlViewY map touch positions into
 * the same virtual space.
 */
package jp.melnerex.gl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.core.Debug;

public abstract class GLView extends GLSurfaceView
{
	//---------------------------------------------------------------------------------------
	// inner class
	//---------------------------------------------------------------------------------------
	private class Renderer implements GLSurfaceView.Renderer
	{
	    @Override
	    public void onDrawFrame(GL10 gl)
	    {
	        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	    	// The update thread takes the same lock, so onDraw never runs in the middle of
	    	// onUpdate.
	    	synchronized (_obj)
	    	{
	            onDraw(gl);
			}
	    }

	    @Override
	    public void onSurfaceChanged(GL10 gl, int width, int height)
	    {
			Debug.log("onSurfaceChanged");
			
			// Fits the base size inside the surface and keeps its aspect. Base 480x800 on
			// 1080x1920 gives min(2.25, 2.4) = 2.25. When both base values are zero no branch runs
			// and _scale keeps its previous value, 1 at first, so virtual size equals pixel size.
			if(_baseWidth > 0 && _baseHeight > 0)
			{
				_scale = Math.min((float)width / _baseWidth, (float)height / _baseHeight);
			}
			else if (_baseWidth <= 0)
			{
				if (_baseHeight > 0)
				{
					_scale = (float)height / _baseHeight;
				}
			}
			else if (_baseHeight <= 0)
			{
				if (_baseWidth > 0)
				{
					_scale = (float)width / _baseWidth;
				}
			}
			
			// Virtual size is in base units: in the example, 1080 / 2.25 = 480 and 1920 / 2.25
			// rounds to 853.
			_width  = Math.round(width / _scale);			
			_height = Math.round(height / _scale);
			
			Debug.log("GLView width = " + _width);
			Debug.log("GLView height = " + _height);
			
            // view port
            gl.glViewport(0, 0, width, height);

            //
            // world viewport
            //
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            int left = 0;
            int right = _width;
            int bottom = 0;
            int top = _height;
            _sceneWidth  = _width;
            _sceneHeight = _height;
            if (_baseWidth > 0)
            {
            	// Centres the base area in the virtual area. In the example, bottom = (800 - 853)
            	// / 2 = -26 by integer division and top = 827, so the spare 53 units fall on both
            	// sides of the 800-unit scene.
            	left = (_baseWidth - _width) / 2;
            	right = _width + left; 
            	_sceneWidth = _baseWidth;
            }
            if (_baseHeight > 0)
            {
            	bottom = (_baseHeight - _height) / 2;
            	top = _height + bottom;
            	_sceneHeight = _baseHeight;
            }
            // The projection's left and bottom edges are kept so touch positions can be shifted
            // into the same space.
            _ox = left;
            _oy = bottom;
            
            gl.glOrthof(left, right, bottom, top, -1, 1000);    
            
            _gl = gl;
            // onSurfaceCreated also calls start; FpsManager.start ignores calls while its loop is
            // marked playing, so these calls spawn one thread.
            _fpsManager.start();
	    }

	    @Override
	    public void onSurfaceCreated(GL10 gl, EGLConfig config)
	    {
	    	Debug.log("onSurfaceCreated");
	
	    	gl.glDisable(GL10.GL_DITHER);
	    	gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
	
	    	gl.glEnable(GL10.GL_CULL_FACE);
	    	gl.glFrontFace(GL10.GL_CCW);
	    	gl.glDisable(GL10.GL_DEPTH_TEST);
	
	    	gl.glShadeModel(GL10.GL_FLAT);
	    	
	    	// Kept so the cleanup queued in onPause has a context to pass on.
	    	_gl = gl;

	    	synchronized (_obj)
	    	{
		        onLoadTexture(gl);
			}
	    	_fpsManager.start();
	    }

	}

	//---------------------------------------------------------------------------------------
	// field
	//---------------------------------------------------------------------------------------
	private FpsManager      _fpsManager;
	private int 			_width;
	private int 			_height;	     
	/**
	 * Starts at 1 so a view without a base size maps pixels one to one.
	 */
	private float 			_scale = 1;
	private int				_baseWidth;
	private int				_baseHeight;
	private int				_sceneWidth;
	private int				_sceneHeight;
	private GL10            _gl;
	private float 			_ox = 0;
	private float 			_oy = 0;
	/**
	 * The lock shared by onDraw, onLoadTexture and onUpdate across the GL and update threads.
	 */
	private Object 			_obj = new Object();
	
	/**
	 * constructor
	 * @param context	コンテキスト
	 * @param fps	フレームレート(fps)
	 * @param baseWidth	基準サイズになる時の幅、ゼロの場合は無視する
	 * @param baseHeight	基準サイズになる時の高さ、ゼロの場合は無視する
	 */
	public GLView(Context context, float fps, int baseWidth, int baseHeight)
	{
		super(context);
		_baseWidth  = baseWidth;
		_baseHeight = baseHeight;
		_fpsManager = new FpsManager(fps) {
			public void update()
			{
				synchronized (_obj)
				{
		            GLView.this.onUpdate();
				}
			}
		};

		// Requests 8 bits for each of RGBA, a 16-bit depth buffer and no stencil; with the
		// translucent holder format, frame alpha can show what lies behind the view.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);

		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setRenderer(new Renderer());
	}

	//----------------------------------------------------------------------
	// public method
	//----------------------------------------------------------------------
	/**
	 * GLViewの幅
	 * @return GLViewの幅
	 */
	public int getScreenWidth()
	{
		return _width;
	}

	/**
	 * GLViewの高さ
	 * @return GLViewの高さ 
	 */
	public int getScreenHeight()
	{
		return _height;
	}
	
	/**
	 * Sceneの幅
	 * @return Sceneの幅
	 */
	public int getSceneWidth()
	{
		return _sceneWidth;
	}
	
	/**
	 * Sceneの高さ
	 * @return Sceneの高さ
	 */
	public int getSceneHeight()
	{
		return _sceneHeight;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		_fpsManager.pause();
		// queueEvent runs the deletion on the GL thread, where the context is current.
		this.queueEvent(new Runnable(){
			public void run(){
				Texture.deleteAll(_gl);
			}
		});
	}
	@Override
	public void onResume()
	{
		super.onResume();
		_fpsManager.resume();
	}

	/**
	 * 画面座標からGLView座標に変換する(x)
	 * @param touchX 画面座標のx
	 * @return GLView座標のx
	 */
	public float toGlViewX(float touchX)
	{
		// Scales view pixels to virtual units, then adds the projection's left edge: 540 px on a
		// 1080 px view with virtual width 480 and _ox 0 gives 240.
		return getScreenWidth() * touchX / getWidth() + _ox;
	}

	/**
	 * 画面座標からGLView座標に変換する(y)
	 * @param touchY 画面座標のy
	 * @return GLView座標のy
	 */
	public float toGlViewY(float touchY)
	{
		return getScreenHeight() * touchY / getHeight() + _oy;
	}

	//----------------------------------------------------------------------
	// extend
	//----------------------------------------------------------------------

	/**
	 * 描画処理(繰り返しコールされる)
	 * @param gl OpenGLコンテキスト
	 */
	public abstract void onDraw(GL10 gl);
	
	public abstract void onLoadTexture(GL10 gl);

	public abstract void onUpdate();
	
	//----------------------------------------------------------------------
	// private
	//----------------------------------------------------------------------
	private void log(String s)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// stop only clears the playing flag; the update thread leaves its loop after its current
		// sleep.
		_fpsManager.stop();
		super.surfaceDestroyed(holder);
	}
}
