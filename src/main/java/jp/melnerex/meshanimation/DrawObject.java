/*
 * Base for drawable objects that apply their own translate, scale and rotate to a Canvas before a
 * subclass paints in onDraw. draw saves the canvas, picks a scale and offset either from a fit
 * mode or from the object's own values times a scene scale, applies them, calls onDraw, and then
 * restores the canvas. Setters and draw lock on the instance, so changes made from another thread
 * are not seen half-applied during a frame.
 */
package jp.melnerex.meshanimation;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 描画オブジェクト
 * 
 */
public abstract class DrawObject {
	public static final int SCALE_TYPE_NONE = 0;
	public static final int SCALE_TYPE_FIT_CENTER = 1;
	public static final int SCALE_TYPE_FIT_TOP = 2;

	private float _scaleX = 1.0f, _scaleY = 1.0f;
	private float _transX = 0, _transY = 0;
	/**
	 * Stays at -1 until a subclass calls setWidthHeight; the fit modes divide by these values, so
	 * those modes need them to be set first.
	 */
	private int   _width = -1, _height = -1;
	private float _rotate = 0, _rotateX = 0, _rotateY = 0;
	private boolean _visible = true;
	private int _scaleType = SCALE_TYPE_NONE;
	
	/**
	 * Scratch values rebuilt on each draw and used only while the lock is held.
	 */
	private int _saveCount;
	private float _tempCanvasW, _tempCanvasH;
	private float _tempScaleX, _tempScaleY;
	private float _tempTransX, _tempTransY;
	
	/**
	 * x,yの移動を指定する
	 * @param x
	 * @param y
	 */
	public void setTranslate(float x, float y) {
		synchronized (this) {
			_transX = x;
			_transY = y;
		}
	}
	
	/**
	 * x方向移動量を取得する
	 * @return
	 */
	public float getTransX() {
		return _transX;
	}
	/**
	 * y方向移動量を取得する
	 * @return
	 */
	public float getTransY() {
		return _transY;
	}
	
	/**
	 * 回転を指定する
	 * @param angle
	 * @param px
	 * @param py
	 */
	public void setRotate(float angle, float px, float py) {
		synchronized (this) {
			_rotate = angle;
			_rotateX = px;
			_rotateY = py;
		}
	}
	
	/**
	 * 回転角度
	 * @return
	 */
	public float getRotate() {
		return _rotate;
	}

	/**
	 * 回転原点x
	 * @return
	 */
	public float getRotateX() {
		return _rotateX;
	}

	/**
	 * 回転原点y
	 * @return
	 */
	public float getRotateY() {
		return _rotateY;
	}
	

	/**
	 * 拡大率を指定する
	 * @param sx
	 * @param sy
	 */
	public void setScale(float sx, float sy) {
		synchronized (this) {
			_scaleX = sx;
			_scaleY = sy;
		}
	}
	
	/**
	 * x拡大率を取得する
	 * @return
	 */
	public float getScaleX() {
		return _scaleX;
	}
	/**
	 * y拡大率を取得する
	 * @return
	 */
	public float getScaleY() {
		return _scaleY;
	}
	
	/**
	 * canvasのサイズに応じてサイズを変化させる
	 * @param type
	 */
	public void setScaleType(int type) {
		synchronized (this) {
			_scaleType = type;
		}
	}

	/**
	 * 大きさを指定する
	 * @param width
	 * @param height
	 */
	protected void setWidthHeight(int width, int height) {
		_width = width;
		_height = height;
	}
	
	/**
	 * 表示/非表示を切り替える
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		_visible = visible;
	}
	
	/**
	 * 表示/非表示
	 * @return
	 */
	public boolean isVisible() {
		return _visible;
	}
	
	/**
	 * canvasに描画を行う
	 * @param canvas
	 * @param paint
	 * @param sceneScale
	 */
	public void draw(Canvas canvas, Paint paint, float sceneScale) {
		// Hidden objects return before any canvas save, so the canvas state is left untouched.
		if(!_visible) {
			return;
		}
		
		synchronized (this) {
			// The count is saved before save(), so restoreToCount below also undoes any saves
			// onDraw leaves open.
			_saveCount = canvas.getSaveCount();
			canvas.save();

			_tempCanvasW = canvas.getWidth();
			_tempCanvasH = canvas.getHeight();

			if(_scaleType == SCALE_TYPE_FIT_CENTER) {
				// Fits the whole object inside the canvas and centres it; for example, a 1000x1000
				// canvas with a 500x250 object gives scale min(2, 4) = 2, x offset 0 and y offset
				// (1000 - 500) / 2 = 250.
				_tempScaleX = _tempScaleY = Math.min(_tempCanvasW / _width, _tempCanvasH / _height);
				_tempTransX = (_tempCanvasW - _width * _tempScaleX) / 2.0f;
				_tempTransY = (_tempCanvasH - _height * _tempScaleY) / 2.0f;
				
			} else if(_scaleType == SCALE_TYPE_FIT_TOP) {
				// Same fit as above, but the object is pinned to the top edge and centred only
				// horizontally.
				_tempScaleX = _tempScaleY = Math.min(_tempCanvasW / _width, _tempCanvasH / _height);
				_tempTransX = (_tempCanvasW - _width * _tempScaleX) / 2.0f;
				_tempTransY = 0;

			} else {
				// Only this mode uses the object's own scale and translate, multiplied by the
				// view's scene scale; the fit modes ignore them.
				_tempScaleX = _scaleX * sceneScale;
				_tempScaleY = _scaleY * sceneScale;
				_tempTransX = _transX * sceneScale;
				_tempTransY = _transY * sceneScale;
			}
			
			// Translate, then scale, then rotate, so the rotation pivot is in the object's own
			// unscaled coordinates.
			canvas.translate(_tempTransX, _tempTransY);
			canvas.scale(_tempScaleX, _tempScaleY);
			canvas.rotate(_rotate, _rotateX, _rotateY);
			
			onDraw(canvas, paint);

			canvas.restoreToCount(_saveCount);
		}
	}
	
	/**
	 * 描画
	 * @param canvas
	 * @param paint
	 */
	protected void onDraw(Canvas canvas, Paint paint) {
		// ChildClass implements
	}
}
