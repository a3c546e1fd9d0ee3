/*
 * F04 is an effect that draws three frame animations and a face mesh animation over a background
 * image decoded from a file. onEffectData builds the three FrameAnimeObjects and readies the
 * sound. onSetBackground loads the bitmap and timeline and registers two MeshObjects that share
 * it. onLoadTexture fills one FrameAnimeTexture per atlas row. onDraw2 binds the textures on the
 * first draw after a reset and, on a happy frame after onEffectReset, places the object animation
 * on the face area and starts the face mesh, whose start callback starts that animation and plays
 * the sound. The objects must exist before onDraw2 runs, so onEffectData and onLoadTexture must
 * run before the first draw, and onSetBackground before the first happy draw.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.Bugreport;
import jp.melnerex.core.Debug;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.Util;
import jp.melnerex.meshanimation.MeshObject;
import jp.melnerex.meshanimation.TimelineDataAnim;

public class F04 extends DuffyEffect implements
		FrameAnimeObject.FrameAnimationListener,
		MeshObject.MeshAnimationListener {

	// オブジェクトＩＤ
	private static final int FRAME_ANIM_ID_01 = 101;
	/**
	 * Identifiers reported back to the listener callbacks below, which only log them.
	 */
	private static final int FRAME_ANIM_ID_SCR_01 = 301;

	/**
	 * Offset of the object animation from the face origin, in pixels of the unscaled frame;
	 * onDraw2 scales it by the face width over the frame width.
	 */
	private static final float FACE_ANIM_DX = 78f;
	private static final float FACE_ANIM_DY = 0;

	/**
	 * Passed to startAnime of the object animation when a matching face mesh timeline starts.
	 */
	private static final int ANIM_OFFSET = 6200;

	// エフェクト再生ファイル名
	private static final String DIR_NAME = "f04";
	/**
	 * Each row lists the atlas files of one FrameAnimeTexture: row 0 feeds _objObj, row 1 _scrObj
	 * and row 2 _clrObj.
	 */
	private static final String[][] TEXTURE_IMAGES = {
		{ "obj01_0.json" },
		{ "scr01_0.json" },
		{ "scr02_0.json" },
	};
	/**
	 * One entry per row of TEXTURE_IMAGES, indexed in step with it.
	 */
	private static final int[] ANIME_DISTANCE = {
		66, 66, 66
	};
	private static final String SOUND_FILE_NAME = "efx_f04_se01.mp3";
	private static final String MESH_ANIM_FILE = "efx_f04_01.json";

	/**
	 * Stays true until onDraw2 binds the textures; onUpdate skips updating while it is true.
	 */
	private boolean _resetTexture = true;
	/**
	 * Starts false, so the face mesh is set up only after onEffectReset has run.
	 */
	private boolean _resetMesh = false;
	private FrameAnimeTexture[] _frameAnimeTextures = null;
	private FrameAnimeObject _clrObj = null;		// 背景フレームアニメーション
	private FrameAnimeObject _objObj = null;
	private FrameAnimeObject _scrObj = null;
	private android.graphics.Bitmap _backgroundBmp = null;	// 背景画像
	private MeshObject _bgMeshObj = null;			// 背景用メッシュアニメーションオブジェクト
	private MeshObject _faceMeshObj = null;			// 顔アニメーション用メッシュアニメーションオブジェクト
	private TimelineDataAnim _timelineDataAnim = null;	// 顔用メッシュアニメーションデータ

	/**
	 * コンストラクタ
	 * @param context
	 */
	public F04(Context context) {
		super(context);
	}

	@Override
	public void onEffectReset() {
		_resetTexture = true;
		_resetMesh = true;
	}

	@Override
	public void onEffectPause() {
		if (_faceMeshObj != null) {
			_faceMeshObj.pause();
		}
	}

	@Override
	public void onEffectResume() {
		super.onEffectResume();
		if (_faceMeshObj != null) {
			_faceMeshObj.resume();
		}
	}

	@Override
	public void onEffectOff() {
		if (_faceMeshObj != null) {
			_faceMeshObj.stop();
		}
	}

	@Override
	public void onEffectData(EffectData data) {
		super.onEffectData(data);
		Debug.log("onEffectData: start");

		// ＳＥ準備
		readySoundBgm2(SOUND_FILE_NAME, false);

		// 座標・スケールによる位置調整
		_clrObj = new FrameAnimeObject();
		_clrObj.setScale(1.5f);
		_clrObj.setX(480f);
		_clrObj.setY(640f);

		_objObj = new FrameAnimeObject();
		// Only _objObj and _scrObj report to the listener; _clrObj has none.
		_objObj.setFrameAnimationListener(this);
		_objObj.setScale(1.5f);

		_scrObj = new FrameAnimeObject();
		_scrObj.setFrameAnimationListener(this);
		_scrObj.setScale(5f);
		_scrObj.setX(480f);
		_scrObj.setY(640f);
	}

	@Override
	public void onFilterMethod(String srcPath, String dstPath,
			String... params) {
		super.onFilterMethod(srcPath, dstPath, params);
		try {
			// The output file is a plain copy of the input; any failure is only logged.
			Util.copy2File(srcPath, dstPath);
		}
		catch (Exception e) {
			Debug.error(e);
		}
	}

	/**
	 * 背景を描画するか
	 * @return 背景を描画するならtrue
	 */
	@Override
	public boolean isDrawBackground() {
		return false;
	}

	/**
	 * 背景画像取得
	 * @param path 背景画像ファイル
	 */
	@Override
	public void onSetBackground(String path) {
		Debug.log("onSetBackground: path = " + path);
		super.onSetBackground(path);

		// Clears the previous mesh objects and recycles the previous bitmap, so a repeated call
		// does not keep the old image.
		disposeMeshObjs();

		try {
			// 背景画像読み込み
			_backgroundBmp = Util.decordBitmapFromLocal(getContext(), path, 1);

			// アニメーションデータ取得
			_timelineDataAnim = getTimelineReader().read(MESH_ANIM_FILE);

			// 背景用メッシュアニメーションオブジェクト
			_bgMeshObj = new MeshObject();
			_bgMeshObj.setBitmap(_backgroundBmp);
			_bgMeshObj.setScaleType(2);

			// 顔アニメ用のメッシュアニメーションを生成
			_faceMeshObj = new MeshObject();
			// Kept hidden until onDraw2 places it on the face area and starts it.
			_faceMeshObj.setVisible(false);
			// Both mesh objects hold the same bitmap, which disposeMeshObjs recycles once.
			_faceMeshObj.setBitmap(_backgroundBmp);
			_faceMeshObj.setMeshAnimationListener(this);

			addMeshObject(_bgMeshObj);
			addMeshObject(_faceMeshObj);
		}
		catch (Exception e) {
			Debug.error(e);
			Debug.showDialog(getContext(),
					Bugreport.getStackTrace(e), null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		disposeMeshObjs();
	}

	/**
	 * メッシュ関連オブジェクト破棄
	 */
	private void disposeMeshObjs() {
		Debug.log("disposeMeshObjs");
		// The bitmap is recycled only after both mesh objects that used it have been cleared.
		clearMeshObject();
		_bgMeshObj = null;
		_faceMeshObj = null;
		if (_backgroundBmp != null) {
			_backgroundBmp.recycle();
			_backgroundBmp = null;
		}
	}

	@Override
	public boolean isDoNoFaceEffect() {
		return true;
	}

	/**
	 * 描画更新
	 */
	@Override
	public void onUpdate() {
	    // テクスチャ処理は終わってたら
		if ( !_resetTexture ) {
			_clrObj.update();
			_objObj.update();
			_scrObj.update();
		}
	}

	/**
	 * Draw
	 * @param happinessFlag 笑顔状態
	 */
	@Override
	public void onDraw2(GL10 gl, boolean happinessFlag, int modifyMode) {
		// リセットされたら
		if ( _resetTexture ) {
			// Cleared first so the textures are bound once per reset.
			_resetTexture = false;

			_clrObj.stop(true);
			// The clear animation uses row 2 (scr02) with id 0, and it starts right away. _objObj
			// is bound but not started here.
			_clrObj.setFrameAnimeTexture(
					_frameAnimeTextures[2], 1, 0);
			_clrObj.startAnime();

			_objObj.stop(true);
			_objObj.setFrameAnimeTexture(
					_frameAnimeTextures[0], 1, FRAME_ANIM_ID_01);

			_scrObj.stop(true);
			_scrObj.setFrameAnimeTexture(
					_frameAnimeTextures[1], 1, FRAME_ANIM_ID_SCR_01);
			_scrObj.startAnime();
		}
		
		if ( happinessFlag ) {
			// _resetMesh is cleared at once, so the face area is measured only on the first happy
			// frame after a reset.
			if ( _resetMesh ) {
				_resetMesh = false;
				_faceMeshObj.setTimeline(_timelineDataAnim);
				DuffyEffect.MeshAreaData md = getMeshAreData(100);
				_faceMeshObj.setMeshArea(md.getRect(), md.getOx(), md.getOy(), md.getRoate());

				// 開始位置の調整
				int cx = _objObj.getFrameAnimeTexture().getFrame(0).getTexture().getWidth();
				float scale = md.getRect().width() / (float) cx;
				float dx = FACE_ANIM_DX * scale;
				float dy = FACE_ANIM_DY * scale;
				double a = Math.atan2(dy, dx);
				double len = Math.sqrt(dx * dx + dy * dy);
				double ang = a + Math.PI * md.getRoate() / 180.0;
				float x = (float) (md.getOx() + Math.cos(ang) * len);
				float y = (float) (md.getOy() + Math.sin(ang) * len);
				_objObj.setX(x);
				_objObj.setY(y);
				_objObj.setScale(scale);
				_objObj.setRotate(md.getRoate());
				_faceMeshObj.setVisible(true);
				// _objObj is started from onMeshAnimationStart, not at this point.
				_faceMeshObj.start();
			}
			// Draw order is the object animation, then the clear animation, then the screen
			// animation. The first and last are drawn only on happy frames.
			_objObj.draw(gl);
		}
		
		_clrObj.draw(gl);
		if ( happinessFlag ) {
			_scrObj.draw(gl);
		}
	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}

	@Override
	public void onLoadTexture(GL10 gl) {
		super.onLoadTexture(gl);
		
		// アニメーションパターン作成（テクスチャ画像の種類数を参照する）
		int cnt = TEXTURE_IMAGES.length;

		// フレーム配列数の設定
		if ( _frameAnimeTextures == null ) {
			// Created once and reused when the textures are loaded again.
			_frameAnimeTextures = new FrameAnimeTexture[cnt];
		}

		// 配列数分ループ
		for ( int a = 0 ; a < cnt ; a ++ ) {
			// 空の場合は生成
			if ( _frameAnimeTextures[a] != null ) {
				// Existing textures are cleared before frames are added, so a reload does not pile
				// up frames.
				_frameAnimeTextures[a].clear(gl);
			}
			else {
				_frameAnimeTextures[a] = new FrameAnimeTexture();
			}

			// 素材分ループ
			for ( int b = 0 ; b < TEXTURE_IMAGES[a].length ; b ++ ) {
				// テクスチャ・アトラスからフレームを追加する
				addFrameAnimeFromTextureAtlas(_frameAnimeTextures[a], gl,
						DIR_NAME, TEXTURE_IMAGES[a][b],
						ANIME_DISTANCE[a],isLocalResource());
			}
		}
	}

	/* (非 Javadoc)
	 * @see jp.melnerex.animation.FrameAnimeObject.FrameAnimationListener
	 * #onFrameAnimationStart(jp.melnerex.animation.FrameAnimeObject, int)
	 */
	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {
		// The frame animation callbacks only log.
		Debug.log("frame anim: start id = " + id);
	}

	/* (非 Javadoc)
	 * @see jp.melnerex.animation.FrameAnimeObject.FrameAnimationListener
	 * #onFrameAnimationEnd(jp.melnerex.animation.FrameAnimeObject, int)
	 */
	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
		Debug.log("frame anim: end id = " + id);
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id,
			int frame) {
		Debug.log("frame anim: id = " + id + ", frame = " + frame);
	}

	/* (非 Javadoc)
	 * @see jp.melnerex.meshanimation.MeshObject.MeshAnimationListener
	 * #onMeshAnimationStart(jp.melnerex.meshanimation.MeshObject, jp.melnerex.meshanimation.TimelineDataAnim)
	 */
	@Override
	public void onMeshAnimationStart(MeshObject obj, TimelineDataAnim timelineData) {
		String name = timelineData.getName();
		Debug.log("mesh anim start." + name);
		// Only these two timeline names start the object animation and the sound.
		if(name.equals("efx_f04_01") || name.equals("efx_f04_02")){
			_objObj.startAnime(ANIM_OFFSET);
			playSoundBgm2();
		}
	}

	/* (非 Javadoc)
	 * @see jp.melnerex.meshanimation.MeshObject.MeshAnimationListener
	 * #onMeshAnimationEnd(jp.melnerex.meshanimation.MeshObject, jp.melnerex.meshanimation.TimelineDataAnim)
	 */
	@Override
	public void onMeshAnimationEnd(MeshObject obj, TimelineDataAnim timelineData) {
	}
}
