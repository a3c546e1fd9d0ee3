/*
 * Draws a bitmap either unchanged or warped through Canvas.drawBitmapMesh, moving grid vertices
 * over time as a TimelineDataAnim describes. setBitmap, optionally cutting a rotated clip area set
 * by setMeshArea, produces the bitmap to draw and builds the rest-position grid. start, pause,
 * resume and stop only shift a wall-clock start time. Each onDraw derives the elapsed time,
 * offsets the listed vertices by interpolated amounts in cell units, and past the total time
 * repeats, moves to the chained timeline or stops. Public state changes and drawing synchronize on
 * the instance.
 */
package jp.melnerex.meshanimation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import java.util.List;
import java.util.Map;

import jp.melnerex.core.Debug;

public class MeshObject extends DrawObject {

	private Bitmap				_orgBitmap		= null;
	/**
	 * Either the same object as _orgBitmap or, with a clip area, a copy this object made and
	 * recycles in dispose.
	 */
	private Bitmap				_drawBitmap		= null;
	private float				_meshW			= 0f;
	private float				_meshH			= 0f;
	private TimelineDataAnim 	_timelineData	= null;
	/**
	 * Wall-clock millisecond at which timeline time zero lies; -1 while not running.
	 */
	private long				_startTime		= -1;
	/**
	 * Plays left: -1 loops forever, 0 means the last play has ended.
	 */
	private int					_repeatNum		= 1;
	private boolean				_playing		= false;
	/**
	 * Elapsed time frozen by pause; -1 when not paused.
	 */
	private int					_pauseDTime		= -1;
	/**
	 * Interleaved x,y pairs, one per vertex, row by row.
	 */
	private float[]				_orgPoints		= null;
	private float[]				_movePoints		= null;
	private MeshAnimationListener _listener		= null;
	
	private Rect				_meshClipRect    = null;		// メッシュアニメーション反映領域
	private float				_meshClipOx		= 0;
	private float				_meshClipOy		= 0;
	private float				_meshClipRotate	= 0;
	
	public MeshObject(){
		super();
	}

	public void setBitmap(Bitmap bitmap) {
		synchronized (this) {
			_orgBitmap = bitmap;
			if (_meshClipRect != null){
				_drawBitmap = createClipBitmap(bitmap, _meshClipRect, -_meshClipRotate, _meshClipOx, _meshClipOy);
			} else {
				_drawBitmap = _orgBitmap;
			}
			if (_drawBitmap != null){
				setWidthHeight(_drawBitmap.getWidth(), _drawBitmap.getHeight());
			}
			// The grid is only built when a timeline is already set, so setTimeline must come
			// before setBitmap.
			createMeshPoint();
		}
	}
	
	public void setTimeline(TimelineDataAnim timelineData){
		synchronized (this) {
			_timelineData = timelineData;
		}
	}
	
	private void createMeshPoint(){
		if (_drawBitmap != null && _timelineData != null){
			int segX = _timelineData.getSegX();
			int segY = _timelineData.getSegY();
			// Example: segX 4 and segY 2 give 5*3 = 15 vertices, so 30 floats.
			int meshSize = ((segX+1)*(segY+1))*2;
			_meshW = _drawBitmap.getWidth() / (float)segX;
			_meshH = _drawBitmap.getHeight() / (float)segY;
			_orgPoints = new float[meshSize];
			_movePoints = new float[meshSize];
			for (int i = 0; i <= segY; ++i) {
				for (int j = 0; j <= segX; ++j) {
					// Example: segX 4, row 1, column 2 gives vertex 7, stored at 14 and 15.
					final int inx = ((segX+1)*i) + j;
					_movePoints[inx * 2] = _orgPoints[inx * 2] = j * _meshW;
					_movePoints[inx * 2 + 1] = _orgPoints[inx * 2 + 1] = i * _meshH;
				}
			}
		}
	}
	
	public void start(){
		synchronized (this) {
			_playing = true;
			startLocal(0, 1);
		}
	}
	
	public void start(int offset){
		synchronized (this) {
			_playing = true;
			startLocal(offset, 1);
		}
	}
	
	/**
	 * Backdates the start time so the first frame sees about offsetTime elapsed, and fires the
	 * start callback on every call, including loops and resumes.
	 */
	private void startLocal(int offsetTime, int repeatNum){
		Debug.log("mesh start: offset = " + offsetTime + ", repeat = " + repeatNum);
		_repeatNum = repeatNum;
		if (_timelineData.isRepeat()){
			_repeatNum = -1;
		}
		
		_pauseDTime = -1;
		_startTime = System.currentTimeMillis() - offsetTime;
		if (_listener != null){
			_listener.onMeshAnimationStart(this, _timelineData);
		}
	}
	
	public void stop(){
		synchronized (this) {
			stopLocal();
			_playing = false;
		}
	}
	
	private void stopLocal(){
		_pauseDTime = -1;
		_startTime = -1;
		
		Debug.log("mesh stop:");
	}
	
	public void pause(){
		synchronized (this) {
			Debug.log("mesh pause1: start = " + _startTime);
			if (_playing && _startTime >= 0){
				// The elapsed time is kept so draw keeps showing this frozen frame while
				// _startTime is -1.
				_pauseDTime = (int)(System.currentTimeMillis() - _startTime);
				_startTime = -1;
				
				Debug.log("mesh pause2: pause = " + _pauseDTime + ", start = " + _startTime );
			}
		}
	}
	
	public void resume(){
		synchronized (this) {
			Debug.log("mesh pause: pause = " + _pauseDTime);
			if (_playing && _pauseDTime >= 0){
				startLocal(_pauseDTime, _repeatNum);
				_pauseDTime = -1;
			}
		}
	}

	public void dispose(){
		synchronized (this) {
			// Only a clip copy is recycled; without a clip, _drawBitmap is the caller's bitmap.
			if (_meshClipRect != null && _drawBitmap != null){
				_drawBitmap.recycle();
				_drawBitmap = null;
			}
			setBitmap(null);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas, Paint paint) {
		synchronized (this) {
			draw(canvas, paint);
		}
	}
	
	private void draw(Canvas canvas, Paint paint){
		if (_drawBitmap != null){
			boolean isDrawOrgImage = true;
			
			// Animates while running or paused; otherwise the plain bitmap is drawn.
			if (_timelineData != null && (_startTime >= 0 || _pauseDTime >= 0)){
				isDrawOrgImage = false;
				int executeTime = (int)(System.currentTimeMillis() - _startTime);
				if (_pauseDTime >= 0){
					executeTime = _pauseDTime;
				}
				// Example: an offset of (0.5, 0) with 50-pixel cells moves the vertex 25 pixels
				// right. Vertices with no transitions stay at rest.
				if (executeTime <= _timelineData.getTotalTime()) {
					final Map<String, List<VertexTransition>> map = _timelineData.getVertexTransitions();
					float[] xy;
					for (Map.Entry<String, List<VertexTransition>> entry : map.entrySet()){
						List<VertexTransition> list = entry.getValue();
						xy = getTimeValue(list, executeTime);
						VertexTransition vt = (list.get(0));
						int vertexX = vt.getVertexX();
						int vertexY = vt.getVertexY();
						int inx = (((_timelineData.getSegX()+1)*vertexY + vertexX) * 2);
						_movePoints[inx] = _orgPoints[inx] + xy[0] * _meshW;
						_movePoints[inx+1] = _orgPoints[inx+1] + xy[1] * _meshH;
					}
					canvas.drawBitmapMesh(_drawBitmap, _timelineData.getSegX(), _timelineData.getSegY(), _movePoints, 0, null, 0, null);
				} else {
					// The overshoot carries into the next start so loops keep time; total 1000 and
					// elapsed 1040 restart at 40.
					int dTime = executeTime - _timelineData.getTotalTime();
					if (_listener != null && _repeatNum != 0){
						_listener.onMeshAnimationEnd(this, _timelineData);
					}
					if (_timelineData.getNext() == null) {
						if (_repeatNum < 0){
							startLocal(dTime, _repeatNum);
							draw(canvas, paint);
						} else if (_repeatNum > 0){
							// When the count reaches 0, the start time is not reset. The recursive
							// draw therefore overshoots again, skips the end callback and reaches
							// the final branch, which draws the plain bitmap and stops.
							_repeatNum--;
							Debug.log("repeat = " + _repeatNum);
							if (_repeatNum > 0){
								startLocal(dTime, _repeatNum);
							} 
							draw(canvas, paint);
						} else {
							canvas.drawBitmap(_drawBitmap, 0, 0, paint);
							stopLocal();
						}
					} else {
						// A chained timeline takes over even when the current one repeats; its own
						// flag picks looping or one play.
						_timelineData = _timelineData.getNext();
						stopLocal();
						startLocal(dTime, (_timelineData.isRepeat() ? -1 : 1));
						draw(canvas, paint);
					}
				}
			}
			if (isDrawOrgImage) {
				canvas.drawBitmap(_drawBitmap, 0, 0, paint);
			}
		}
	}
	
	/**
	 * Linear interpolation in the first transition whose [start, start+duration] holds dtime;
	 * sorted lists make the earliest one win. With no match it returns (0,0), so the vertex sits
	 * at rest. Example: from 0 to 1, start 200, duration 400, dtime 300 gives 0.25.
	 */
	private float[] getTimeValue(List<VertexTransition> list, int dtime){
		float toXValue = 0f;
		float toYValue = 0f;
		
		for (VertexTransition vt : list){
			int start = vt.getStart();
			int duration = vt.getDuration();
			if (start <= dtime && dtime <= start + duration){
				int fromDTime = dtime - start;
				toXValue = vt.getFromX() + ((vt.getToX() - vt.getFromX()) * fromDTime / duration);
				toYValue = vt.getFromY() + ((vt.getToY() - vt.getFromY()) * fromDTime / duration);
				break;
			}
		}
		
		return new float[] { toXValue, toYValue };
	}

	public void setMeshAnimationListener(MeshAnimationListener listener){
		_listener = listener;
	}

	/**
	 * メッシュアニメーション反映領域を設定する
	 * @param clipRect 反映領域を指す
	 * @param ox 画像X軸の回転位置を画像中心にするため
	 * @param oy 画像Y軸の回転位置を画像中心にするため
	 * @param rotate 画像の回転角度
	 */
	public void setMeshArea(Rect clipRect, float ox, float oy, float rotate){
		_meshClipRect = clipRect;
		_meshClipRotate = rotate;
		_meshClipOx = ox;
		_meshClipOy = oy;
		
		// clipRect must be non-null. The object is offset by half the clip size from (ox, oy) and
		// rotated about the clip's centre.
		setTranslate(ox - clipRect.width()/2.0f, oy - clipRect.height()/2.0f);
		setRotate(rotate, clipRect.width()/2.0f, clipRect.height()/2.0f);
		
		// 再生成
		setBitmap(_orgBitmap);
	}

	private Bitmap createClipBitmap(Bitmap bitmap, Rect clip, float rotate, float ox, float oy){
		Bitmap bmp = null;
		
		if (bitmap != null){
			// The copy is exactly clip-sized; the pivot is (ox, oy) moved into clip coordinates,
			// so clip left 100 and ox 150 give pivot x 50.
			bmp = Bitmap.createBitmap(clip.width(), clip.height(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			
			Canvas c = new Canvas(bmp);
			
			// 画像上の回転位置（原点）
			c.rotate(rotate, ox - clip.left, oy - clip.top);

			// 画像全体に対してクリッピングしてbmpに書き込む
			c.drawBitmap(bitmap, -clip.left, -clip.top, paint);
			
			if (Debug.DEBUG_SHOW_MESH_ANIM_AREA){
				c.drawColor(Color.rgb(0x33, 0x00, 0x00), PorterDuff.Mode.SCREEN);
			}
		}
		
		return bmp;
	}
	
	/**
	 * onMeshAnimationEnd fires when elapsed time passes the total while plays remain or loop.
	 */
	public interface MeshAnimationListener {
		void onMeshAnimationEnd(MeshObject object, TimelineDataAnim timelineData);
		void onMeshAnimationStart(MeshObject object, TimelineDataAnim timelineData);
	}
}
