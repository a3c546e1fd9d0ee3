/*
 * Shows an image effect on a GL surface, optionally over a decoded background image, and forwards
 * lifecycle, touch and capture requests to one replaceable HappinessEffect and an attached
 * MeshAnimationView. Callers on the UI side change state (effect data, background path, stop flag,
 * capture request) under the view's own lock. The GL callbacks onUpdate and onDraw read that state
 * under the same lock. Flags such as _updateEffectData, _updateBg and _doCapture carry work from
 * the caller to the next drawn frame, where textures are rebuilt and a capture is taken.
 */
package jp.melnerex.motioneffect;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.core.BaseApplication;
import jp.melnerex.core.Debug;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.EffectType;
import jp.melnerex.effect.HappinessEffect;
import jp.melnerex.gl.GLView;
import jp.melnerex.gl.Graphics;
import jp.melnerex.gl.Texture;
import jp.melnerex.meshanimation.MeshAnimationView;
import jp.melnerex.meshanimation.MeshObject;

public class EffectMotionView extends GLView {
	private Activity _activity;

	private HappinessEffect _happinessEffect = null;
	private final int _bufWidth;
	private final int _bufHeight;
	private String _backImagePath = null;
	private Texture _bg = null;
	private boolean _updateBg = false;
	/**
	 * Read by onUpdate: while true, the effect gets onUpdate(true) but not its plain per-frame
	 * onUpdate().
	 */
	private boolean _stop = false;
	private int _faceNum = 0;
	private boolean _doEffect = false;
	private EventListener _listener = null;
	/**
	 * Set by setEffectData and cleared at the end of the next onDraw, after every texture has been
	 * deleted and the new effect's textures loaded.
	 */
	private boolean _updateEffectData = false;
	private Date _date = null;
	/**
	 * Passed unchanged to the effect's draw and touch handlers; this view gives the value no
	 * meaning of its own.
	 */
	private int _modifyMode;

	public EffectMotionView(Activity activity, float fps, int bufWidth, int bufHeight) {
		super(activity, fps, bufWidth, bufHeight);
		_activity = activity;
		_bufWidth = bufWidth;
		_bufHeight = bufHeight;
		// Places this surface above other surfaces but below the window, so it can sit over the
		// mesh view's content.
		this.setZOrderMediaOverlay(true);
	}

	private MeshAnimationView _meshView = null;
	public void setMeshAnimationView(MeshAnimationView meshView) {
		_meshView = meshView;
	}

	public Activity getActivity() {
		return _activity;
	}

	/**
	 * Unlike pause, this turns the effect off and mutes its sound; start() is the call that
	 * unmutes it.
	 */
	public void stop() {
		Debug.log("EffectMotionView: stop");
		this._stop = true;
		if (_happinessEffect != null) {
			_happinessEffect.stopSeAll();
			_happinessEffect.onEffectOff();
		}
		if (_meshView != null) _meshView.stop();
		if (_happinessEffect != null) _happinessEffect.setSoundMute(true);
	}
	public void stopSounds() {
		if(_happinessEffect != null) {
			_happinessEffect.stopBgm();
			_happinessEffect.stopSeAll();
		}
	}
	/**
	 * pause() を呼んだ後にサウンドのミュート状態を設定する
	 */
	public void pause(boolean isMute) {
		this.pause();
		if (_happinessEffect != null) {
			_happinessEffect.setSoundMute(isMute);
		}
	}
	/**
	 * Leaves the mute state as it is, stops background music with the true argument and stops all
	 * sound effects before pausing the effect and the mesh view.
	 */
	public void pause() {
		Debug.log("EffectMotionView: pause");
		this._stop = true;
		if (_happinessEffect != null) {
			_happinessEffect.stopBgm(true);
			_happinessEffect.stopSeAll();
			_happinessEffect.onEffectPause();
		}
		if (_meshView != null) _meshView.pause();
	}
	public void resume() {
		Debug.log("EffectMotionView: resume");
		this._stop = false;
		if (_happinessEffect != null) {
			_happinessEffect.onEffectResume();
		}
		if (_meshView != null) _meshView.resume();
	}
	public void start() {
		Debug.log("EffectMotionView: start");
		this._stop = false;
		if (_happinessEffect != null) _happinessEffect.setSoundMute(false);
	}
	/**
	 * Does nothing, not even recording the flag, when no effect has been set yet, so
	 * isHappinessEffect keeps its old value.
	 */
	public void setHappinessEffectVisible(boolean doEffect) {
		if (_happinessEffect != null) {
			this._doEffect = doEffect;
			if (doEffect) {
				_happinessEffect.onEffectReset();
				start();
			} else {
				_happinessEffect.onEffectOff();
				stop();
			}
		}
	}
	public boolean isHappinessEffect() {
		return _doEffect;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		float scaleWidth = (float) viewWidth / (float) this._bufWidth;
		float scaleHeight = (float) viewHeight / (float) this._bufHeight;

		float scale = Math.min(scaleWidth, scaleHeight);
		int width = Math.round(this._bufWidth * scale);
		int height = Math.round(this._bufHeight * scale);

		this.setMeasuredDimension(width, height);
		Debug.log("EffectMotionView: onMeature: " + width + "x" + height);
	}

	public void setText(String text){
		_happinessEffect.setText(text);
	}

	public String getText(){
		return _happinessEffect == null ? "" : _happinessEffect.getText();
	}

	public float[] getPosterMatrix(){
		return _happinessEffect == null ? null : _happinessEffect.getPosterMatrix();
	}

	public String getEffectExValue() {
		return _happinessEffect == null ? null : _happinessEffect.getEffectExValue();
	}

	public void setEffectExValue(int type, String exValue) {
		_happinessEffect.setEffectExValue(type, exValue);
	}

	/**
	 * Replaces the current effect: the old one is destroyed, a new one is built for the data's
	 * effect type and set up with the background, version, seed, text, matrix and extra value. Its
	 * textures are left for the next onDraw on the GL thread. An unknown type leaves
	 * _happinessEffect null, and the listener and flags are still set.
	 */
	public void setEffectData(EffectData effectData, int count, String text, EventListener listener, float[] matrix, String effectExValue){
		synchronized (this) {
			this._faceNum = effectData.getFaces().size();
			_date = effectData.getDate();
			if (_happinessEffect != null) {
				_happinessEffect.onDestroy();
				_happinessEffect = null;
			}
			_happinessEffect = EffectType.getHappinessEffect(getContext(), effectData.getEffectType());
			if(_happinessEffect != null) {
				_happinessEffect.setMeshAnimationListener(_meshAnimationListener);
				_happinessEffect.onSetBackground(_backImagePath);
				BaseApplication app = (BaseApplication) getActivity().getApplication();
				int version = app.getBootStatus().getEffectVersion(effectData.getEffectType());
				_happinessEffect.setVersion(version);
				_happinessEffect.setRandomSeed(count);
				_happinessEffect.setText(text);
				_happinessEffect.setPosterMatrix(matrix);
				_happinessEffect.onEffectData(effectData);
				_happinessEffect.setEffectExValue(effectData.getEffectType(), effectExValue);
			}
			_updateEffectData = true;
			_listener = listener;

			// The background must be reloaded too, because the next onDraw deletes all textures,
			// including the current background.
			if (_backImagePath != null)	_updateBg = true;

		}
	}
	public Date getDate() {
		return _date == null ? new Date() : _date;
	}

	public int getFaceNum() {
		return _faceNum;
	}
	public boolean isCanNoFaceEffect() {
		return _happinessEffect != null ? _happinessEffect.isDoNoFaceEffect() : false;
	}
	public void setBackground(String path){
		Debug.log("setBackground: path = " + path);
		synchronized (this) {
			_backImagePath = path;
			if (_backImagePath != null)	_updateBg = true;
			if (_happinessEffect != null) _happinessEffect.onSetBackground(_backImagePath);
		}

	}

	@Override
	public void onUpdate() {
		synchronized (this) {
			if (_happinessEffect != null){
				_happinessEffect.onUpdate(_stop);
				if(!_stop) _happinessEffect.onUpdate();
			}
		}
	}

	@Override
	public void onDraw(GL10 gl) {
		synchronized (this) {
			// Deleting everything before loadTexture means the freshly loaded background is not
			// caught by this deletion.
			if (_updateEffectData) Texture.deleteAll(gl);
			if (_updateBg){
				_updateBg = false;
				loadTexture(gl);
			}
			if (_happinessEffect != null) {
				if (_happinessEffect.isDrawBackground() && _bg != null){
					Graphics.drawImage(gl, _bg, 0, 0, 12);
				}
				if (_updateEffectData) {
					Debug.log("Effect onLoadTexture 1");
					_happinessEffect.onLoadTexture(gl);
				}
				if (_doEffect){
					_happinessEffect.onDrawGL(gl);
				}
				// Runs every frame whether or not the effect is shown, so the effect can draw its
				// own content for the current mode.
				if(_happinessEffect != null) _happinessEffect.onDrawGL(gl, _doEffect, _modifyMode);;
			} else if (_bg != null) {
				Graphics.drawImage(gl, _bg, 0, 0, 12);
			}
			// 最後にloadTextureしたflagを戻す
			if (_updateEffectData) {
				// Tells the listener only after the new effect's textures are loaded in this
				// frame.
				if(_listener != null) _listener.onEffectData2LoadedTexture();
				_updateEffectData = false;
			}
			// A request set by capture(listener) is served once, in the first frame drawn after
			// it.
			if (_doCapture) {
				_doCapture = false;
				if (_captureListener != null) {
					// Pixels are read on the GL thread; the compositing runs on a new thread, so
					// the mesh view is drawn first and the GL image is laid over it.
					final Bitmap bitmap = capture(gl);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The result has the mesh view's width and a height of width * 1280 /
							// 960, so a width of 960 gives 1280.
							Bitmap dest = Bitmap.createBitmap(_meshView.getWidth(), _meshView.getWidth() * 1280 / 960, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(dest);
							_meshView.capture(canvas);
							canvas.drawBitmap(bitmap, 0, 0, new Paint());
							bitmap.recycle();
							_captureListener.onCapture(dest);
						}
					}).start();
				}
			}
		}
	}

	private Bitmap capture(GL10 gl) {
		int width = this.getWidth();
		int height = this.getHeight();
		Debug.log("capture: width = " + width + ", height = " + height);
		// Four bytes per pixel, matching the RGBA and unsigned byte format passed to glReadPixels.
		byte[] b = new byte[width * 4 * height];
		ByteBuffer buf = ByteBuffer.wrap(b);
		gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);

		//Convert to Bitmap
		int ps[] = new int[width * height];
		int k = 0;
		// GL rows start at the bottom, so the first row read is written to the last Bitmap row,
		// flipping the image vertically. With a 2x2 image, the first eight bytes fill indices 2
		// and 3.
		for(int y = height - 1; y >= 0; y--){
			for(int x = 0; x < width; x ++){
				int r = b[k++];
				int g = b[k++];
				int _b = b[k++];
				int a = b[k++];
				// The masks undo Java's signed byte extension for red, green and blue. The alpha
				// shift by 24 drops the extended bits anyway.
				ps[(y * width) + x] = (a << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (_b & 0xff);
			}
		}

		Bitmap col = Bitmap.createBitmap(ps, width, height, Bitmap.Config.ARGB_8888);
		return col;
	}

	/**
	 * Lets the effect add or clear mesh objects on the mesh view; it is a no-op while no mesh view
	 * is attached.
	 */
	private HappinessEffect.MeshAnimationListener _meshAnimationListener = new HappinessEffect.MeshAnimationListener() {
		@Override
		public void addMeshObject(MeshObject object) {
			if (_meshView != null) _meshView.addMeshObject(object);
		}
		@Override
		public void clearMeshObject() {
			if (_meshView != null) _meshView.clearMeshObject();
		}
	};
	private boolean _doCapture = false;
	private OnCaptureListener _captureListener = null;

	@Override
	public void onLoadTexture(GL10 gl) {
		synchronized (this) {
			loadTexture(gl);
			if (_happinessEffect != null) {
				Debug.log("Effect onLoadTexture 2");
				_happinessEffect.onLoadTexture(gl);
			}
		}
	}

	private void loadTexture(GL10 gl) {
		// Without a path, the current background texture is kept. An unreadable file deletes the
		// old texture and leaves _bg null, so no background is drawn.
		if (_backImagePath == null) return;
		if (_bg != null){
			Texture.delete(gl, _bg.getTextureID());
			_bg = null;
		}

		Bitmap bitmap = BitmapFactory.decodeFile(_backImagePath);
		if (bitmap == null) return;
		_bg = new Texture(gl, bitmap);
		bitmap.recycle();
	}

	public void capture(OnCaptureListener listener) {
		_captureListener = listener;
		_doCapture = true;
	}

	public interface OnCaptureListener {
		public void onCapture(Bitmap bitmap);
	}

	/**
	 * Both variants restart the effect only if it is meant to be visible; the first uses start
	 * (unmute) and the second uses resume.
	 */
	public void onResumefromActionsheet(){
		synchronized (this) {
			if (_happinessEffect != null) {
				if(_doEffect) start();
				_happinessEffect.onResume();
			}
		}
	}
	public void onResumefromActionsheetResume(){
		synchronized (this) {
			if (_happinessEffect != null) {
				if(_doEffect) resume();
				_happinessEffect.onResume();
			}
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		super.surfaceChanged(holder, format, width, height);
		synchronized (this) {
			if (_happinessEffect != null) _happinessEffect.onResume();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		synchronized (this) {
			if (_happinessEffect != null) _happinessEffect.onDestroy();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The effect's general touch handler gets the first chance, then its mode-aware handler,
		// and the base view only handles the event if both return false.
		boolean ret = false;
			if (_happinessEffect != null) {
				ret = _happinessEffect.onTouchEvent(event, this);
				if (ret == false) {
					ret = _happinessEffect.onTouchEvent(event, this, _doEffect, this._modifyMode);
				}
		}
		if (ret == false) {
			ret = super.onTouchEvent(event);
		}
		return ret;
	}

	public void setModifyMode(int mode){
		this._modifyMode = mode;
	}

	public void sendMessage(Map<String, String> params) {
		if (_happinessEffect != null) _happinessEffect.onSendMessage(params);
	}

	public interface EventListener {
		public void onEffectData2LoadedTexture();
	}
}
