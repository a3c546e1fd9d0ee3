/*
 * Renders a map that can be dragged and pinch-zoomed. The map is built from 256-pixel tiles laid
 * out six per row, with two title images and one tappable pin per spot. The first update() after
 * construction or destroy() loads every resource and clears _init, and draw() paints only once
 * _init is clear. update, draw, touch handling and destroy all run under this view's monitor, so
 * resources are never released halfway through a frame. setSpot must run before the first draw,
 * because draw reads _pinSort and _pinXY whenever _pinObj exists. A tapped pin calls onClick,
 * which opens that spot's intro and clears its new flag.
 */
package jp.melnerex.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import jp.melnerex.R;
import jp.melnerex.surface.BaseSurfaceView;
import jp.melnerex.surface.ImageSurfaceObject;

public class MapSurfaceView extends BaseSurfaceView implements ImageSurfaceObject.OnClickListener {
	/**
	 * True until update() has loaded the resources; destroy() sets it again so the next update
	 * reloads them.
	 */
	private boolean _init = true;
	private BitmapDrawable[] _drawable = null;
	private ImageSurfaceObject[] _titleObj = null;
	/**
	 * _x and _y are the map's top-left offset in view pixels; a drag changes them freely, and they
	 * are clamped only when drawn and when the finger lifts.
	 */
	private float _scale = 1.0f;
	private float _x = 0.0f;
	private float _y = 0.0f;
	/**
	 * Zoom limits, recomputed by changeScreen from the view height.
	 */
	private float _scaleMax = 1.0f;
	private float _scaleMin = 1.0f;
	/**
	 * Last pointer position, so each move adds only the distance since the previous event.
	 */
	private float _touchX;
	private float _touchY;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while it is set, pins are not
	 * hit-tested, and a pinch clears it to stop panning.
	 */
	private boolean _isTouch = false;
	private GestureDetector _gestureDetector;
	private ScaleGestureDetector _scaleGestureDetector;
	
	/**
	 * Pin offsets and title centring are measured at a density of 320 and scaled by this factor,
	 * which does not change with zoom.
	 */
	private final float _densityScale;
	
	private ImageSurfaceObject[] _pinObj = null;
	/**
	 * Indexed like MapSpots.SPOT_IDS: [0] and [1] are unzoomed map coordinates, [2] and [3] are
	 * pixel offsets already scaled by density.
	 */
	private float[][] _pinXY = null;
	/**
	 * Pin indices ordered by ascending map y; draw paints in this order and touch tests in
	 * reverse.
	 */
	private int[] _pinSort = null;
	
	/**
	 * Half of 102 × 3 = 306, so 153 before density scaling; subtracting it centres a title on its
	 * anchor.
	 */
	private static final float TITLE_WIDTH_HALF = 102.0f * 3.0f / 2.0f;
	
	public MapSurfaceView(Context context, float fps, float density) {
		super(context, fps);
		
		_gestureDetector = new GestureDetector(context, _gestureListener);
		_scaleGestureDetector = new ScaleGestureDetector(context, _scaleListener);
		
		// For example, a density of 480 gives 1.5.
		_densityScale = density / 320.0f;
		Debug.log("map density scale = " + _densityScale + ", " + density);
	}
	
	/**
	 * Clamps into [_scaleMin, _scaleMax] and returns true if clamping happened. Example: with min
	 * 0.75 and max 1.5, a request of 2.0 stores 1.5 and returns true.
	 */
	private boolean setScale(final float scale) {
		float clamped = scale;
		boolean changed = false;
		if (scale < _scaleMin) {
			clamped = _scaleMin;
			changed = true;
		}
		if (clamped > _scaleMax) {
			clamped = _scaleMax;
			changed = true;
		}
		_scale = clamped;
		
		return changed;
	}
	
	public void setSpot(BootStatus bootStatus) {
		// A spot id with no matching bootStatus entry keeps zero coordinates; if several entries
		// match, the last one wins.
		final int ITEM_NUM = MapSpots.SPOT_IDS.length;
		int spots = bootStatus.getSpotNum();
		
		_pinXY = new float[ITEM_NUM][4];
		_pinSort = new int[ITEM_NUM];
		
		for (int i = 0; i < ITEM_NUM; i++) {
			for (int j = 0; j < spots; j++) {
				if (MapSpots.SPOT_IDS[i].equals(bootStatus.getSpot(j).getID())) {
					_pinXY[i][0] = bootStatus.getSpot(j).getMapX();
					_pinXY[i][1] = bootStatus.getSpot(j).getMapY();
					_pinXY[i][2] = bootStatus.getSpot(j).getMapDx() * _densityScale;
					_pinXY[i][3] = bootStatus.getSpot(j).getMapDy() * _densityScale;
				}
			}
			_pinSort[i] = i;
		}
		
		// sort pins by map y so lower pins are drawn on top
		for (int i = 0; i < ITEM_NUM - 1; i++) {
			// After pass i, slot i holds the smallest remaining y. Example: y values [300, 100,
			// 200] start as order [0, 1, 2], become [1, 0, 2] in pass 0 and [1, 2, 0] in pass 1.
			int current = _pinSort[i];
			
			for (int j = i + 1; j < ITEM_NUM; j++) {
				final int other = _pinSort[j];
				if (_pinXY[current][1] > _pinXY[other][1]) {
					int temp = _pinSort[i];
					_pinSort[i] = _pinSort[j];
					_pinSort[j] = temp;
					current = _pinSort[i];
				}
			}
		}
	}
	
	@Override
	public void update() {
		// calculate.
		synchronized(this) {
			// init reads getWidth and getHeight for the zoom limits and the centring, so it runs
			// on the first update.
			if (_init) {
				_init = false;
				init();
			}
		}
	}
	
	@Override
	public void onSurfaceChanged(int width, int height) {
		// A size change resets zoom to the minimum; the offset is clamped again at the next draw.
		changeScreen();
	}
	
	private void changeScreen() {
		// The map is 4 × 256 = 1024 pixels high, so the minimum zoom fits its full height.
		// Example: a height of 768 gives min 0.75 and max 1.5.
		_scaleMin = (float) getHeight() / 1024.0f;
		_scaleMax = _scaleMin * 2.0f;
		
		Debug.log("min = " + _scaleMin + ", max = " + _scaleMax);
		
		setScale(_scaleMin);
	}
	
	private void init() {
		changeScreen();
		// Centres the 6 × 256 = 1536-wide map. Example: at scale 0.75 and width 1080, the map is
		// 1152 wide, so _x = -36.
		_x = -(1536.0f * _scale - (float) getWidth()) / 2.0f;
		
		final int n = LandMap.IMAGES.length;
		_drawable = new BitmapDrawable[n];
		for (int i = 0; i < n; i++) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), LandMap.IMAGES[i]);
			_drawable[i] = new BitmapDrawable(getResources(), bitmap);
		}
		
		final int ITEM_NUM = MapSpots.SPOT_IDS.length;
		_pinObj = new ImageSurfaceObject[ITEM_NUM];
		for (int i = 0; i < ITEM_NUM; i++) {
			// Image variant numbers passed to MapSpots.getResId: 7 and 13 by default, 14 and 15
			// when the spot is opened, 17 and 18 when it is new. The new check comes first, so it
			// wins over opened; 8 and 9 supply the touch area.
			int on = 13;
			int off = 7;
			
			int effectNo = MapSpots.spotId2EffectType(MapSpots.SPOT_IDS[i]);
			int version = 1;
			if (PrefActivity.isSpotNew(getContext(), effectNo)) {
				off = 17;
				on = 18;
			} else {
				if (PrefActivity.isSpotOpened(getContext(), effectNo)) {
					off = 14;
					on = 15;
				}
			}
			
			_pinObj[i] = new ImageSurfaceObject(getResources(), MapSpots.getResId(MapSpots.SPOT_IDS[i], off, version), MapSpots.getResId(MapSpots.SPOT_IDS[i], on, version));
			_pinObj[i].addTouchArea(getResources(), MapSpots.getResId(MapSpots.SPOT_IDS[i], 8, version), MapSpots.getResId(MapSpots.SPOT_IDS[i], 9, version), 0);
			// onClick reads the spot id back from this tag.
			_pinObj[i].setTag(MapSpots.SPOT_IDS[i]);
			_pinObj[i].setOnClickListener(this);
		}
		
		_titleObj = new ImageSurfaceObject[2];
		_titleObj[0] = new ImageSurfaceObject(getResources(), R.drawable.map_title_land);
		_titleObj[1] = new ImageSurfaceObject(getResources(), R.drawable.map_title_sea);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// draw.
		synchronized(this) {
			if (!_init) {
				// Clamped copies are used only for painting; the stored offset is clamped when the
				// finger lifts.
				float x = checkX(_x);
				float y = checkY(_y);
				
				final int n = _drawable.length;
				final float width = 256.0f * _scale;
				final float height = 256.0f * _scale;
				for (int i = 0; i < n; i++) {
					// Tile i sits at column i % 6 and row i / 6; for example, i = 7 is column 1,
					// row 1.
					float addX = (x + (i % 6) * 256 * _scale);
					float addY = (y + ((i / 6) * 256 * _scale));
					_drawable[i].setBounds((int) addX, (int) addY, (int) (addX + width), (int) (addY + height));
					_drawable[i].draw(canvas);
				}
				
				if (_titleObj != null) {
					// land title 989 , 183
					_titleObj[0].setX(x + 989.0f * _scale - TITLE_WIDTH_HALF * _densityScale);
					_titleObj[0].setY(y + 183.0f * _scale);
					_titleObj[0].draw(canvas);
					
					// sea title 513, 183
					_titleObj[1].setX(x + 513.0f * _scale - TITLE_WIDTH_HALF * _densityScale);
					_titleObj[1].setY(y + 183.0f * _scale);
					_titleObj[1].draw(canvas);
				}
				
				if (_pinObj != null) {
					final int pn = _pinObj.length;
					for (int i = 0; i < pn; i++) {
						// Pins with a larger y are painted later, so lower pins overlap the ones
						// above them.
						final int inx = _pinSort[i];
						// The map coordinate grows with zoom, while the offset grows only with
						// density.
						_pinObj[inx].setX(_pinXY[inx][0] * _scale + _pinXY[inx][2] + x);
						_pinObj[inx].setY(_pinXY[inx][1] * _scale + _pinXY[inx][3] + y);
						_pinObj[inx].draw(canvas);
					}
				}
			}
		}
	}
	
	/**
	 * First keeps the map's right edge at or beyond the view's right edge, then stops the left
	 * edge moving past 0. Example: width 1080 and a 1152-wide map turn v = -100 into -72.
	 */
	private float checkX(float v) {
		float width = (256.0f * 6.0f) * _scale;
		if (v + width < (float) getWidth()) {
			v = (float) getWidth() - width;
		}
		if (0.0f < v) {
			v = 0.0f;
		}
		return v;
	}
	
	/**
	 * Same rule for the 1024-high map; at minimum zoom the map height equals the view height, so y
	 * is always 0.
	 */
	private float checkY(float v) {
		float height = (256.0f * 4.0f) * _scale;
		if (v + height < (float) getHeight()) {
			v = (float) getHeight() - height;
		}
		if (0.0f < v) {
			v = 0.0f;
		}
		return v;
	}
	
	@Override
	public void destroy() {
		synchronized(this) {
			Debug.log("MapSurfaceView destory");
			// Setting _init makes draw skip painting before the bitmaps are recycled.
			_init = true;
			if (_drawable != null) {
				for (int i = 0; i < _drawable.length; i++) {
					_drawable[i].getBitmap().recycle();
					_drawable[i] = null;
				}
				_drawable = null;
			}
			if (_pinObj != null) {
				for (int i = 0; i < _pinObj.length; i++) {
					_pinObj[i].destroy();
					_pinObj[i] = null;
				}
				_pinObj = null;
			}
			if (_titleObj != null) {
				for (int i = 0; i < _titleObj.length; i++) {
					_titleObj[i].destroy();
					_titleObj[i] = null;
				}
				_titleObj = null;
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		synchronized(this) {
			// check pin
			if (!_isTouch && _pinObj != null) {
				final int n = _pinObj.length;
				for (int i = n - 1; i >= 0; i--) {
					if (_pinObj[_pinSort[i]].onTouchEvent(event)) {
						return true;
					}
				}
			}

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					_touchX = event.getX();
					_touchY = event.getY();
					_isTouch = true;
					break;
					
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (_isTouch) {
						// The clamp is committed on release so the next drag starts from the
						// position that is shown.
						_x = checkX(_x);
						_y = checkY(_y);
						_isTouch = false;
					}
					break;
					
				case MotionEvent.ACTION_MOVE:
					if (_isTouch) {
						float dx = event.getX() - _touchX;
						float dy = event.getY() - _touchY;
						
						_x += dx;
						_y += dy;
						
						_touchX = event.getX();
						_touchY = event.getY();
					}
					break;
			}
			
			// The detectors see every event not consumed by a pin.
			_scaleGestureDetector.onTouchEvent(event);
			_gestureDetector.onTouchEvent(event);
			
			return true;
		}
	}
	
	/**
	 * Consumes double-tap events without acting on them.
	 */
	private GestureDetector.SimpleOnGestureListener _gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			return true;
		}
	};
	
	private ScaleGestureDetector.SimpleOnScaleGestureListener _scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Stops panning; moves are ignored until the next ACTION_DOWN.
			_isTouch = false;
			boolean changed = setScale(_scale * detector.getScaleFactor());
			
			// scale around the focus point
			if (!changed) {
				// Keeps the point under the focus fixed: x' = (x − f) × factor + f. Example: x =
				// -100, f = 500, factor 1.1 gives -160. When setScale clamps, the offset stays as
				// it was.
				float focusX = detector.getFocusX();
				float focusY = detector.getFocusY();
				_x = (_x - focusX) * detector.getScaleFactor() + focusX;
				_y = (_y - focusY) * detector.getScaleFactor() + focusY;
			}
			return true;
		}
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			
			return true;
		}
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			
		}
	};
	
	private int _fpsCnt = 0;
	private long _fpsPrevTime = System.currentTimeMillis();
	private float _fps = 0.0f;
	
	@Override
	public void onClick(ImageSurfaceObject object) {
		// The context must be a MainActivity, or this cast throws.
		MainActivity activity = (MainActivity) getContext();
		String spotId = (String) object.getTag();
		
		activity.gaEventMap("SPOT", "SPOT_" + spotId);
		
		// The intro index starts at zero, while the tracking label starts at 1.
		int idx = MapSpots.spotId2parkIntroInx(spotId) + 1;
		
		activity.trackingPostWhere("mapPin" + idx + "_point", activity.getBaseApplication().isParkIn());
		
		activity.showParkIntro(spotId);
		
		// clear the new flag of the spot
		int effectType = MapSpots.spotId2EffectType(spotId);
		Debug.log("onClick effectType = " + effectType);
		// Only a pin that is new swaps its images, to the 14 and 15 variants that init uses for
		// opened spots.
		if (PrefActivity.isSpotNew(getContext(), effectType)) {
			PrefActivity.setSpotNew(getContext(), effectType, false);
			
			// change pin
			int version = 1;
			object.setImages(getResources(), MapSpots.getResId(spotId, 14, version), MapSpots.getResId(spotId, 15, version));
			Debug.log("spot new set false.");
		}
	}
}
