package jp.melnerex.surface;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Runs a drawing loop on its own thread while the surface exists. It calls update, then draw on a
 * locked canvas, then sleeps for the frame interval. Surface creation starts the thread, and
 * destruction clears _thread, which ends the loop. Subclasses supply update, draw and destroy.
 */
public abstract class BaseSurfaceView extends SurfaceView{
	private volatile Thread _thread = null;
	private Runnable _runnable = new Runnable() {
		@Override
		public void run() {
			// The loop runs only while _thread still refers to this thread, so clearing or
			// replacing the volatile field stops it after its current pass.
			while(_thread == Thread.currentThread()){
				//	更新処理
				update();
				//	描画処理
				Canvas canvas = _holder.lockCanvas();
				if(canvas != null){
					draw(canvas);
					_holder.unlockCanvasAndPost(canvas);
				}
				try{
					Thread.sleep(_fpsTime);
				}catch(Exception e){}
			}
		}
	};
	private SurfaceHolder.Callback _callback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Starts a thread only when none is recorded, which prevents two loops drawing at
			// once.
			if(_thread == null){
				_thread = new Thread(_runnable);
				_thread.start();
			}
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			BaseSurfaceView.this.onSurfaceChanged(width, height);
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			_thread = null;
			BaseSurfaceView.this.onSurfaceDestroyed();
		}
	};
	protected void onSurfaceChanged(int w, int h){};
	protected void onSurfaceDestroyed(){};
	
	private SurfaceHolder _holder;
	private int _fpsTime;
	
	public BaseSurfaceView(Context context, float fps) {
		super(context);
		// For example, 30 fps gives 1000/30 = 33.3, truncated to 33 ms; this is a fixed sleep
		// added after each frame's own work.
		_fpsTime = (int)(1000.0f / fps);
		_holder = getHolder();
		_holder.addCallback(_callback);
  	}
	
	public abstract void update();
	@Override
	public abstract void draw(Canvas canvas);
	public abstract void destroy();
}
