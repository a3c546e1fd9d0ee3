package jp.melnerex.surface;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.util.ArrayList;

import jp.melnerex.core.Debug;
import jp.melnerex.core.Util;

/**
 * A tappable image drawn onto a canvas at an adjustable position. It holds a normal bitmap and an
 * optional pressed one. Touch hits use either the image bounds or registered rectangles placed
 * relative to the position. onTouchEvent tracks the pressed state that draw uses to pick the
 * image, and fires the listener on a completed tap. Bitmap access in readImages, draw, destroy and
 * isArea synchronizes on the object.
 */
public class ImageSurfaceObject {
	private float _x;
	private float _y;
	private float _w;
	private float _h;

	/**
	 * Index 0 is the normal image; index 1 is the pressed image or null.
	 */
	private BitmapDrawable[] _drawable = null;
	private ArrayList<RectF> _touchAreas = new ArrayList<RectF>();
	private boolean _isTouch = false;
	private OnClickListener _listener = null;
	private String _tag = null;
	
	public ImageSurfaceObject(Resources res, int id) {
		_x = 0.0f;
		_y = 0.0f;
		_w = 0.0f;
		_h = 0.0f;
		readImages(res, id, -1);
	}
	
	public ImageSurfaceObject(Resources res, int id, int idTouch) {
		_x = 0.0f;
		_y = 0.0f;
		_w = 0.0f;
		_h = 0.0f;
		readImages(res, id, idTouch);
	}
	
	private void readImages(Resources res, int id, int idTouch){
		synchronized(this){
			Bitmap bmp = BitmapFactory.decodeResource(res, id);
			// The drawn size is the decoded bitmap's pixel size, and later images loaded through
			// setImages replace it.
			_w = (float) bmp.getWidth();
			_h = (float) bmp.getHeight();

			_drawable = new BitmapDrawable[2];
			_drawable[0] = new BitmapDrawable(res, bmp);
			// An idTouch of -1 means there is no pressed image, so draw keeps using index 0.
			if(idTouch != -1){
				bmp = BitmapFactory.decodeResource(res, idTouch);
				_drawable[1] = new BitmapDrawable(res, bmp);
			}
			else{
				_drawable[1] = null;
			}
		}
	}
	
	public void setImages(Resources res, int id, int idTouch){
		readImages(res, id, idTouch);
	}
	
	/**
	 * The rectangle is scaled by device dpi over image dpi and stored relative to the object
	 * position. For example, at 480 over 320 the scale is 1.5, so a 40x20 image at (10,10) gives
	 * (15,15)-(75,45). The compound assignments truncate x and y back to int.
	 */
	public void addTouchArea(Resources res, int id, int x, int y){
		BitmapFactory.Options opt = Util.getImageInfo(res, id);
		
		DisplayMetrics dm = res.getDisplayMetrics();
		// 表示領域の幅を計算 : 表示デバイスのdpi / アプリ上定義のdpi = 拡大率
		float scale = (float)dm.densityDpi / (float)opt.inDensity;

		float w = (float)opt.outWidth * scale;
		float h = (float)opt.outHeight * scale;
		
		x *= scale;
		y *= scale;
		
		Debug.log("touch area image w = " + w + ", h = " + h);

		_touchAreas.add(new RectF(x, y, x + w, y + h));
	}
	
	public void setTag(String tag){
		_tag = tag;
	}
	
	public String getTag(){
		return _tag;
	}
	
	public void setX(float x){
		_x = x;
	}
	
	public float getX(){
		return _x;
	}

	public void setY(float y){
		_y = y;
	}
	
	public float getY(){
		return _y;
	}
	
	public void draw(Canvas canvas){
		synchronized(this){
			int x = (int) _x;
			int y = (int) _y;

			// The pressed image is used only while touched and when one was loaded.
			_drawable[(_isTouch && _drawable[1] != null)? 1: 0].setBounds(
					x, y,
					(int) (x + _w), (int) (y + _h)
					);
			
			_drawable[(_isTouch && _drawable[1] != null)? 1: 0].draw(canvas);

			{
				// Debug overlay: each touch area filled in red at alpha 51 of 255.
				if(Debug.DEBUG_SHOW_MAP_TOUCHAREA){
					final int n = _touchAreas.size();
					for(int i = 0; i < n; i ++){
						RectF area = _touchAreas.get(i);
						Paint paint = new Paint();
						paint.setColor(Color.argb(51, 255, 0, 0));
						canvas.drawRect(
								_x + area.left, 
								_y + area.top, 
								_x + area.right, 
								_y + area.bottom, 
								paint);
					}
				}
			}
		}
	}
	
	public void destroy(){
		synchronized(this){
			if(_drawable != null){
				for(int i = 0; i < _drawable.length; i ++){
					if(_drawable[i] != null){
						_drawable[i].getBitmap().recycle();
						_drawable[i] = null;
					}
				}
				_drawable = null;
			}
		}
	}
	
	/**
	 * The return value reports whether this event lies inside, whatever the action. A press needs
	 * ACTION_DOWN inside, and moving outside cancels it. Moving back in does not press again.
	 * ACTION_UP calls the listener only if still pressed and inside.
	 */
	public boolean onTouchEvent(MotionEvent e){
		boolean hit = false;
		
		boolean isArea = isArea(e.getX(), e.getY());
		if(isArea){
			hit = true;
		}

		switch(e.getAction()){
		case MotionEvent.ACTION_DOWN:
			if(isArea){
				_isTouch = true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if(_isTouch){
				if(isArea){
					if(_listener != null){
						_listener.onClick(this);
					}
				}
			}
			// Every release clears the pressed state, whether or not a click fired.
			_isTouch = false;
			break;

		case MotionEvent.ACTION_MOVE:
			if(!isArea){
				_isTouch = false;
			}
			break;
		}

		return hit;
	}
	
	
// 	タッチ判定
	private boolean isArea(float x, float y){
		boolean hit = false;

		// drawableがnullの際の対策
		synchronized(this){
			// After destroy the drawables are gone, so nothing counts as hit.
			if(_drawable == null){
				return hit;
			}
			// タッチ判定領域が登録されていないときは画像の描画領域をそのまま適用する。
			if(_touchAreas.size() == 0){
				hit = isIn(x, y, 
						_x, _y, _w, _h);
			}
			// タッチ判定領域が登録されているときはすべてのエリアで判定する。
			else{
				final int n = _touchAreas.size();
				for(int i = 0; i < n; i ++){
					RectF area = _touchAreas.get(i);
					if(isIn(x, y, 
							_x + area.left,
							_y + area.top,
							area.width(), area.height())){
						hit = true;
						break;
					}
				}
			}
		}
		return hit;
	}
	
	/**
	 * Edges are inclusive: px 10 and w 20 accept x from 10 through 30.
	 */
	public static boolean isIn(float x, float y, float px, float py, float w, float h){
		boolean ret = false;

		if(px <= x && x <= px + w){
			if(py <= y && y <= py + h){
				ret = true;
			}
		}
		return ret;
	}
	
	public void setOnClickListener(OnClickListener listener){
		_listener = listener;
	}
	
	public interface OnClickListener{
		public void onClick(ImageSurfaceObject obj);
	}
}
