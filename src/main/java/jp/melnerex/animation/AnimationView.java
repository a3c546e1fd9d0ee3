/*
 * Plays bitmaps in a view, each for its own duration, looping or once. start draws and posts a
 * runnable delayed by the current frame's duration; the runnable redraws and posts the next, so
 * playback runs on the view's message queue.
 */
package jp.melnerex.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;

import jp.melnerex.core.Debug;
import jp.melnerex.core.Util;

public class AnimationView extends View {

	private ArrayList<Frame>	_frames	= new ArrayList<Frame>();

	private int					_index		= 0;
	/**
	 * _index is the next frame to schedule; _drawInx is the frame onDraw paints.
	 */
	private int					_drawInx = 0;

	private Paint				_paint		= new Paint();
	private boolean				_oneshot	= false;

	public AnimationView( Context context ) {
		super( context );
	}

	private Runnable	_runnable	= new Runnable() {

										public void run() {
											invalidate();
											nextFrame();

										}
									};

	/**
	 * With three frames looping, _index runs 0,1,2,0; in oneshot it passes 3, no more posts are
	 * made and the last frame stays drawn.
	 */
	private void nextFrame() {
		if ( _index < _frames.size() ) {
			_drawInx = _index;
			postDelayed( _runnable, _frames.get( _index ).getDuration() );
		}
		_index++;
		if ( _oneshot == false && _index >= _frames.size() )
			_index = 0;
	}

	@Override
	protected void onDetachedFromWindow() {
		Debug.log("onDetachedFromWindow");
		// Removing pending callbacks keeps the runnable from reposting after the view leaves the
		// window.
		stop();
		super.onDetachedFromWindow();
	}

	public void addFrame( Bitmap bitmap, int duration ) {
		_frames.add( new Frame( bitmap, duration ) );
	}

	public void addFrame( String assetPath, int duration ) {
		_frames.add( new Frame( assetPath, duration ) );
	}

	public void setOneshot( boolean oneshot ) {
		_oneshot = oneshot;
	}

	public void start() {
		// Needs at least one frame to play; a finished oneshot plays again from the first frame.
		if ( _index >= _frames.size() )
			_index = 0;
		invalidate();
		nextFrame();
	}

	public void stop() {
		removeCallbacks( _runnable );
	}

	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		int w = MeasureSpec.getSize( widthMeasureSpec );
		int h = MeasureSpec.getSize( heightMeasureSpec );

	}

	@Override
	protected void onDraw( Canvas canvas ) {
		try {
			boolean isread = false;
			Bitmap bm = _frames.get( _drawInx ).getBitmap();
			if ( bm == null ) {
				// Asset frames are decoded on each draw and recycled after, so only bitmap frames
				// stay in memory.
				bm = Util.decordBitmapFromAsset( getContext(), _frames.get( _drawInx ).getAssetsPath() );
				isread = true;
			}
			Rect src = new Rect( 0, 0, bm.getWidth(), bm.getHeight() );

			// Fit and centre: a 200x100 view and a 50x50 bitmap give scale min(4,2)=2 and a
			// 100x100 destination at x=50, y=0.
			float scale = Math.min( (float) this.getWidth() / bm.getWidth(), (float) this.getHeight() / bm.getHeight() );
			int w = (int) ( bm.getWidth() * scale );
			int h = (int) ( bm.getHeight() * scale );
			int x = ( this.getWidth() - w ) / 2;
			int y = ( this.getHeight() - h ) / 2;

			Rect dst = new Rect( x, y, x + w, y + h );
			canvas.drawBitmap( bm, src, dst, _paint );
			if ( isread )
				bm.recycle();
		}
		catch ( Exception e ) {
			Debug.error( e );
		}
	}
}
