/*
 * SurfaceView that draws a list of mesh objects on a background thread and lets callers control
 * their playback together. The surface callbacks manage the thread: it is created in
 * surfaceCreated, started in surfaceChanged, and stopped in surfaceDestroyed by clearing _thread
 * and joining it. The render loop locks the surface canvas, clears it to black, draws each object
 * with the scene scale computed in onMeasure, and posts the result. The object list is guarded by
 * the view's monitor, which is shared by drawing and every add, clear and playback method.
 */
package jp.melnerex.meshanimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import jp.melnerex.core.Debug;

public class MeshAnimationView extends SurfaceView {
	private static boolean DEBUG = false;
	
	private static final int FPS_COUNT_MAX = 30;
	
	private SurfaceHolder _holder = null;
	/**
	 * Acts as the render loop's run flag: the loop exits once this field is null.
	 */
	private volatile Thread _thread = null;
	private float         _fps = 0;
	private int   _fpsFrame = 0;
	private long  _fpsStart = 0;
	
	private List<MeshObject> _meshObjects = null;
	private Paint _paint;
	private float _sceneW = 0, _sceneH = 0;
	/**
	 * Set by onMeasure and passed to each object's draw so that scene coordinates map onto the
	 * view.
	 */
	private float _sceneScale = 1.0f;
	private int _saveCount = 0;

	/**
	 * constructor
	 * @param context
	 */
	public MeshAnimationView(Context context) {
		super(context);
		init();
	}

	/**
	 * constructor
	 * @param context
	 * @param attrs
	 */
	public MeshAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public MeshAnimationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * MESHログ
	 * @param message
	 */
	private void log(String message) {
		if(DEBUG) {
			Log.d("MESH", message);
		}
	}
	
	/**
	 * init
	 */
	private void init() {
		this._meshObjects = new ArrayList<MeshObject>();
		this._paint = new Paint();
		this._paint.setAntiAlias(true);
		
		getHolder().addCallback(this._callback);
	}
	
	/**
	 * ベースとなるサイズを指定する
	 * @param width
	 * @param height
	 */
	public void setSceneSize(float width, float height) {
		_sceneW = width;
		_sceneH = height;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Keeps the scene's aspect ratio; for example, a 720x1280 scene given 1080x1800 uses scale
		// min(1.5, 1.40625) = 1.40625 and measures as 1013x1800.
		if(_sceneW > 0 && _sceneH > 0) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			
			float scale = Math.min(w / _sceneW, h / _sceneH);
			_sceneScale = scale;
			
			w = Math.round(_sceneW * scale);
			h = Math.round(_sceneH * scale);
			
			setMeasuredDimension(w, h);
			Debug.log("MeshAnimationView: onMeature: " + w + "x" + h);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	/**
	 * MeshObjectを追加する
	 * @param meshObject
	 */
	public void addMeshObject(MeshObject meshObject) {
		synchronized (this) {
			_meshObjects.add(meshObject);
		}
	}

	/**
	 * すべてのMeshObjectを破棄する
	 */
	public void clearMeshObject() {
		synchronized (this) {
			_meshObjects.clear();
		}
	}

	/**
	 * アニメーションを開始する
	 */
	public  void start() {
		start(0);
	}
	
	/**
	 * 指定した時刻からアニメーションを開始する
	 * @param offset
	 */
	public  void start(int offset) {
		log("mesh view: start offset = " + offset);
		synchronized (this) {
			for(MeshObject object : _meshObjects) {
				object.start(offset);
			}
		}
	}
	
	/**
	 * アニメーションを停止する、停止すると先頭に戻る
	 */
	public  void stop() {
		log("mesh view: stop");
		synchronized (this) {
			for(MeshObject object : _meshObjects) {
				object.stop();
			}
		}
	}
	
	/**
	 * アニメーションを一時停止する
	 */
	public void pause() {
		log("mesh view: pause");
		synchronized (this) {
			for(MeshObject object : _meshObjects) {
				object.pause();
			}
		}
	}
	
	/**
	 * アニメーションを再開する
	 */
	public void resume() {
		log("mesh view: resume");
		synchronized (this) {
			for(MeshObject object : _meshObjects) {
				object.resume();
			}
		}
	}
	
	/**
	 * オブジェクト破棄
	 */
	public void destroy() {
		log("mesh view: destroy");
		// Playback is stopped before the objects are disposed and removed from the list.
		this.stop();
		synchronized (this) {
			for(MeshObject object : _meshObjects) {
				object.dispose();
			}
			
			_meshObjects.clear();
		}
	}

	/**
	 * スレッド更新処理
	 */
	private void update() {
		while(_thread != null) {
			// lockCanvas can return null while the surface is not ready; the loop then just tries
			// again.
			Canvas canvas = _holder.lockCanvas();
			if(canvas != null) {
				drawFrame(canvas);
				_holder.unlockCanvasAndPost(canvas);
				
				if(DEBUG) {
					_fpsFrame++;
					// Measures frame rate over every 30 posted frames; for example, 30 frames in
					// 500 ms gives 60.0 fps.
					if(_fpsFrame >= FPS_COUNT_MAX) {
						_fpsFrame = 0;
						
						final long nowTime = System.currentTimeMillis();
						final long delta = nowTime - _fpsStart;
						_fpsStart = nowTime;
						
						_fps = (FPS_COUNT_MAX * 1000.0f) / delta;
						
						log(String.format("fps: %.1f", _fps));
					}
				}//if(DEBUG)
			}
		}//while
	}
	

	private SurfaceHolder.Callback _callback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The field is cleared first so the render loop stops, and then the thread is joined
			// before the surface goes away. An interrupt during the join is remembered and
			// restored afterwards, so the wait is never cut short.
			Thread thread = _thread;
			_thread = null;
			if(thread != null) {
				boolean interrupted = false;
				while(true) {
					try {
						thread.join();
						break;
					} catch (InterruptedException e) {
						interrupted = true;
					}
				}
				if(interrupted) {
					Thread.currentThread().interrupt();
				}
			}
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			_holder = holder;
			// The thread is only created here; it is started in surfaceChanged.
			_thread = new Thread(_runnable);
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// The isAlive check keeps repeated surfaceChanged calls from starting the same thread
			// twice.
			if(null != _thread && !_thread.isAlive()) {
				_thread.start();
			}
		}
	};
	
	private Runnable _runnable = new Runnable() {
		@Override
		public void run() {
			update();
		}
	};
	
	/**
	 * 描画
	 * @param canvas
	 */
	private void drawFrame(Canvas canvas) {
		// Fills the whole canvas with black first, so each frame fully replaces the previous one.
		canvas.drawColor(Color.BLACK);
		_saveCount = canvas.getSaveCount();
		canvas.save();
		// This holds the same lock as addMeshObject and clearMeshObject, so the list cannot change
		// while it is being iterated.
		synchronized (this) {
			for(MeshObject object : _meshObjects) {
				object.draw(canvas, _paint, _sceneScale);
			}
		}
		
		canvas.restoreToCount(_saveCount);
	}
	
	/**
	 * キャプチャを行う
	 * @param canvas
	 */
	public void capture(Canvas canvas) {
		drawFrame(canvas);
	}

	/**
	 * キャプチャを行う
	 * @return
	 */
	public Bitmap capture() {
		// The bitmap has the view's current size, so it is 0x0 or fails before the view is laid
		// out.
		final Bitmap capture = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(capture);
		
		capture(canvas);
		
		log("mesh view: capture = " + capture.getWidth() + "x" + capture.getHeight());
		
		return capture;
	}
}
