/*
 * Shows a decoded image behind a fixed crop frame of aspect baseW:baseH, which the user pans with
 * one finger and zooms by pinching. When _init is set, update() sizes the frame and fits the
 * image. draw() places the image at scale _scale with its top-left at (_ox+_dx, _oy+_dy), dims
 * everything outside the frame and outlines it. Gestures change _dx, _dy and _scale, and
 * checkX/checkY pull the offset back when a gesture ends.
 */
package jp.melnerex.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.io.FileInputStream;
import java.io.InputStream;

import jp.melnerex.surface.BaseSurfaceView;

public class TrimSurfaceView extends BaseSurfaceView {
	private static final int MAXSIZE_WIDTH = 2048;
	private static final int MAXSIZE_HEIGHT = 2048;
	private Bitmap _bitmap = null;
	private int _sampleSize = 1;
	private float _scale = 1.0f;
	private float _scaleMax = 1.0f;
	private float _scaleMin = 1.0f;
	/**
	 * Screen pixels per base unit, so the baseW x baseH frame fits the view.
	 */
	private float _scScale = 1.0f;
	/**
	 * _dx/_dy: offset of the scaled image's top-left corner from the view centre (_ox, _oy), in
	 * screen pixels.
	 */
	private float _dx = 0f;
	private float _dy = 0f;
	private float _ox = 0f;
	private float _oy = 0f;
	private float _frameW;
	private float _frameH;
	private float _baseW;
	private float _baseH;
	private float _touchX;
	private float _touchY;
	private boolean _init = true;
	private Paint _paint = new Paint();
	private ScaleGestureDetector _scaleGestureDetector;
	/**
	 * True during a one-finger drag; pinching clears it, so dragging resumes only after a fresh
	 * ACTION_DOWN.
	 */
	private boolean _isTouch = false;
	
	private ScaleGestureDetector.SimpleOnScaleGestureListener _scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			_isTouch = false;

			// スケール値を更新する
			boolean error = setScale(_scale * detector.getScaleFactor());

			// 範囲外の場合は、なにもしない
			if (error == false) {
				// スケーリング位置から画像の原点位置を求める
				float focusX = (detector.getFocusX() - _ox);
				float focusY = (detector.getFocusY() - _oy);
				// Scales the offset about the focus point so the image pixel under the fingers
				// stays put: _dx -540, focus 0 and factor 1.1 give -594. If setScale clamped, the
				// offset is left unchanged.
				_dx = (_dx - focusX) * detector.getScaleFactor() + focusX;
				_dy = (_dy - focusY) * detector.getScaleFactor() + focusY;
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if (_bitmap != null) {
				_dx = checkX(_dx);
				_dy = checkY(_dy);
			}
		}
	};
	
	public TrimSurfaceView(Context context, float baseW, float baseH) {
		super(context, 30);
		_scaleGestureDetector = new ScaleGestureDetector(context, _scaleListener);
		_baseW = baseW;
		_baseH = baseH;
	}

	public int getSampleSize() {
		return _sampleSize;
	}
	
	@Override
	protected void onSurfaceChanged(int width, int height) {
		_init = true;
	}
	
	@Override
	public void update() {
		synchronized (this) {
			if (_init) {
				_init = false;
				
				int w = getWidth();
				int h = getHeight();
				// Largest scale at which the frame fits: a 1080x1920 view with a 600x800 base
				// gives min(1.8, 2.4) = 1.8 and a 1080x1440 frame.
				_scScale = Math.min(w/_baseW, h/_baseH);
				_frameW = _scScale * _baseW;
				_frameH = _scScale * _baseH;

				_ox = w/2.0f;
				_oy = h/2.0f;
				if (_bitmap != null) {					
					// Fitting the whole bitmap inside the frame sets the minimum zoom; the maximum
					// is one bitmap pixel per base unit. A 2000x1500 bitmap gets min(0.54, 0.96) =
					// 0.54, and _dx = -540 centres it.
					_scale =  Math.min(_frameW/(float)_bitmap.getWidth(), _frameH/(float)_bitmap.getHeight());
					_scaleMin = _scale;
					_scaleMax = 1 * _scScale;
					_dx = -(float)_bitmap.getWidth() * _scale/2;
					_dy = -(float)_bitmap.getHeight() * _scale/2;
				}
				Debug.log("scale = " + _scale + "(" + _scaleMin + " - " + _scaleMax + ")");
				Debug.log("ox = " + _ox + ", oy = " + _oy);
				Debug.log("dx = " + _dx + ", dy = " + _dy);
				Debug.log(w + "x" + h + " -> " + _frameW + "x" + _frameH);
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		synchronized (this) {
			canvas.drawColor(Color.BLACK);

			Matrix m = new Matrix();
            m.postScale(_scale, _scale);
	        m.postTranslate(_ox + _dx, _oy + _dy);

	        _paint.setAntiAlias(true);

	        if (_bitmap != null) {
				canvas.drawBitmap(_bitmap, m, _paint);
	        }
			
			int left = (int)(_ox - _frameW/2);
			int right = (int)(left + _frameW);
			int top = (int)(_oy - _frameH/2);
			int bottom = (int)(top + _frameH);
			
			_paint.setStyle(Paint.Style.FILL);
			_paint.setColor(Color.argb(128, 0, 0, 0));
			// Four translucent rectangles cover the areas above, below, left and right of the
			// frame, leaving the frame undimmed.
			canvas.drawRect(0, 0, getWidth(), top, _paint);
			canvas.drawRect(0, bottom, getWidth(), getHeight(), _paint);
			canvas.drawRect(0, top, left, bottom, _paint);
			canvas.drawRect(right, top, getWidth(), bottom, _paint);
			
			int linewidth = 3;
			_paint.setColor(Color.WHITE);
			canvas.drawRect(left, top, left + linewidth, bottom, _paint);
			canvas.drawRect(left, bottom, right, bottom - linewidth, _paint);
			canvas.drawRect(right - linewidth, top, right, bottom, _paint);
			canvas.drawRect(left, top, right, top + linewidth, _paint);
		}
	}

	@Override
	public void destroy() {
		synchronized (this) {
			Debug.log("TrimSurfaceView#destroy");

			if (_bitmap != null) {
				_bitmap.recycle();
				_bitmap = null;
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// タッチの処理
		final boolean useScale = (event.getPointerCount() == 1);
		// Only single-pointer events pan; every event still reaches the scale detector below.
		if (useScale) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_touchX = event.getX();
				_touchY = event.getY();
				_isTouch = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (_isTouch) {
					// 移動量
					float dx = event.getX() - _touchX;
					float dy = event.getY() - _touchY;

					// Adds the movement since the previous event, then stores the new position so
					// each move is incremental.
					_dx += dx;
					_dy += dy;

					_touchX = event.getX();
					_touchY = event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (_isTouch && _bitmap != null) {
					// Clamping only on release lets the image pass the frame edge while dragging
					// and snap back afterwards.
					_dx = checkX(_dx);
					_dy = checkY(_dy);
				}
					_isTouch = false;
					break;
			}
		}
		_scaleGestureDetector.onTouchEvent(event);
		return true;
	}
	
	/**
	 * An image wider than the frame is clamped so it keeps covering the frame; with _ox at the
	 * view centre the bounds reduce to -(sw - _frameW/2) and -_frameW/2, so frame 1080 and sw 1500
	 * allow -960..-540. A narrower image is centred.
	 */
	private float checkX(float dx){
		float w = (float)_bitmap.getWidth();
		float sw = _scale * w;
		if (sw > _frameW) {
			float min = -(sw-getWidth()+(_ox+(getWidth()-_frameW)/2));
			float max = -_frameW/2;
			if (dx < min) dx = min;
			if (max < dx) dx = max;
		} else {
			dx = -sw/2;
		}
		return dx;
	}
	
	/**
	 * Same rule as checkX on the vertical axis, using _frameH, _oy and the view height.
	 */
	private float checkY(float dy){
		float h = (float)_bitmap.getHeight();
		float sh = _scale * h;
		if (sh > _frameH) {
			float min = -(sh-getHeight()+(_oy+(getHeight()-_frameH)/2));
			float max = -_frameH/2;
			if (dy < min) dy = min;
			if (max < dy) dy = max;
		} else {
			dy = -sh/2;
		}
		return dy;
	}
	
	// 指定したスケール値を範囲内でセットする
	private boolean setScale(float scale) {
		// Returns true when the request was out of range; _scale gets the clamped value either
		// way, and since the max test runs last, _scaleMax wins if _scaleMin exceeds it.
		boolean error = false;

		// 範囲外の場合
		if (scale < _scaleMin) {
			scale = _scaleMin;
			error = true;
		}
		if (scale > _scaleMax) {
			scale = _scaleMax;
			error = true;
		}
		_scale = scale;

		return error;
	}
	
	public RectF getImageRect() {
		float s = _scale;
		for (int i = 1; i < _sampleSize; i *= 2) {
			s = s/2;
		}
		Debug.log("scScale = " + s);
		
		// Image top-left relative to the frame's top-left, in base units: _dx -540 in a 1080 frame
		// gives 0, and a 2000-pixel bitmap at 0.54 with _scScale 1.8 is 600 wide.
		float saveX = (_dx + _frameW/2)/_scScale;
		float saveY = (_dy + _frameH/2)/_scScale;
		float saveW = _bitmap.getWidth()*_scale/_scScale;
		float saveH = _bitmap.getHeight()*_scale/_scScale;
		Debug.log("rect(" + saveX + ", " + saveY + ") w = " + saveW +", h = " + saveH);
		return new RectF(saveX, saveY, saveX+saveW, saveY+saveH);
	}
	
	public int getImageWidth() {
		// Doubles once per doubling in _sampleSize (4 gives two), approximating the file's full
		// width.
		int w = _bitmap.getWidth();
		for (int i = 1; i < _sampleSize; i *= 2) {
			w = w*2;
		}
		return w;
	}
	
	public int getImageHeight() {
		int h = _bitmap.getHeight();
		for (int i = 1; i < _sampleSize; i *= 2) {
			h = h*2;
		}
		return h;
	}
	
	public int setContentImage(String filePath) throws Exception {
		synchronized (this) {
			Debug.log("setContentImge start.");

			InputStream is = null;
			int optimizeSampleSize = 1;
			try {

				try {
					is = new FileInputStream(filePath);
				} catch (Exception e) {
					throw e;
				}

				try {
					Options opt = new Options();
					opt.inJustDecodeBounds = true;
					// A bounds-only decode reads the dimensions without allocating pixels;
					// decordBitmap then reopens the file for the real decode.
					BitmapFactory.decodeStream(is, null, opt);
					is.close();
					is = null;
					Debug.log("originalsize  = " + opt.outWidth + "x" + opt.outHeight);
					
					optimizeSampleSize = getOptimizeSampleSize(opt.outWidth, opt.outHeight, optimizeSampleSize);

					Debug.log("trim samplesize = " + optimizeSampleSize);
					_bitmap = decordBitmap(filePath, optimizeSampleSize);
					
					Debug.log("loaded bmp size = " + _bitmap.getWidth() + "x" + _bitmap.getHeight());
					_init = true;
				} catch (Exception e) {
					throw e;
				}
			} catch (Exception e) {
				// On any failure the bitmap is dropped and the exception rethrown, leaving
				// _sampleSize unchanged.
				_bitmap = null;
				throw e;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
					is = null;
				}
			}

			// Stored only after a successful load, so the size getters use the factor the current
			// bitmap was decoded with.
			_sampleSize = optimizeSampleSize;
			return optimizeSampleSize;
		}
	}

	public Bitmap getBitmap() {
		return _bitmap;
	}
	
	private static Bitmap decordBitmap(String filePath, int sampleSize) throws Exception {
		InputStream is = null;
		Bitmap bmp = null;
		try {
			try {
				is = new FileInputStream(filePath);
			} catch (Exception e) {
				throw e;
			}
			
			try {
				if (sampleSize != 1) {
					Options opt = new Options();
					opt.inSampleSize = sampleSize;
					bmp = BitmapFactory.decodeStream(is, null, opt);
				} else {
					bmp = BitmapFactory.decodeStream(is, null, null);
				}
			} catch (Exception e) {
				throw e;
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
				is = null;
			}
		}
		return bmp;
	}

	/**
	 * Doubles per halving until both sides fit within 2048. For example, 5000x3000 becomes
	 * 2500x1500, then 1250x750, and returns 4.
	 */
	public static int getOptimizeSampleSize(int width, int height, int sampleSize) {
		// Halving truncates, so 4097 becomes 2048 and stops at 2; the result is the passed
		// sampleSize times a power of two.
		Debug.log("sample size: " + width + "x" + height + ", " + sampleSize);
		if (width > MAXSIZE_WIDTH || height > MAXSIZE_HEIGHT) {
			return getOptimizeSampleSize(width/2, height/2, sampleSize * 2);
		} else {
			return sampleSize;
		}
	}
}
