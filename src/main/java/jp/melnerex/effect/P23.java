/*
 * Plays a gate scene over the camera image and an animation anchored between each face's eyes, and
 * runs a still-image filter step. onEffectData builds one face object per detected face, and
 * onLoadTexture loads three atlas sequences and creates the gate. A reset flag set by
 * onEffectReset makes the next onDrawGL rewind everything, start the gate's one-shot sequence and
 * play a sound. Listener callbacks then chain the stages: frame 110 of the gate starts the face
 * animations with a sound effect, and the gate's end switches it to a looping sequence.
 */
package jp.melnerex.effect;

import android.content.Context;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;

public class P23 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener {

	// Sound File
	private static final int SOUND_SE_FACE = 0;	// 効果音

	/** テクスチャフォルダ */
	private static final String DIR_NAME = "p23";

	/** テクスチャ画像ファイル */
	private static final String[][] TEXTURE_IMAGES = new String[][]{
		// obj01
		{"obj01_0.json", "obj01_1.json", "obj01_2.json", "obj01_3.json"},

		// sc01
		{"sc01_0.json", "sc01_1.json", "sc01_2.json", "sc01_3.json", "sc01_4.json", "sc01_5.json", "sc01_6.json", 
		"sc01_7.json", "sc01_8.json", "sc01_9.json", "sc01_10.json", "sc01_11.json", "sc01_12.json", "sc01_13.json",
		"sc01_14.json", "sc01_15.json", "sc01_16.json", "sc01_17.json", "sc01_18.json", "sc01_19.json", "sc01_20.json",
		"sc01_21.json", "sc01_22.json", "sc01_23.json", "sc01_24.json", "sc01_25.json", "sc01_26.json", "sc01_27.json",
		"sc01_28.json", "sc01_29.json", "sc01_30.json", "sc01_31.json", "sc01_32.json", "sc01_33.json", "sc01_34.json",
		"sc01_35.json", "sc01_36.json", "sc01_37.json",},

		// sc02
		{"sc02_0.json", "sc02_1.json", "sc02_2.json", "sc02_3.json"},
	};

	/**
	 * Row indexes into TEXTURE_IMAGES, so their order must match the rows; they are also passed as
	 * animation ids to setFrameAnimeTexture, which is how the listener callbacks tell the
	 * sequences apart.
	 */
	private static final int TEXTURE_INX_OBJ01	= 0;
	private static final int TEXTURE_INX_SC01	= 1;
	private static final int TEXTURE_INX_SC02	= 2;

	/** テクスチャ画像幅(px) */
	private static final int TEXTURE_BASE_WIDTH = 300;

	/** 顔位置補正値 */
	private static final float TEXTURE_DX		= 0.0f;
	private static final float TEXTURE_DY		= 0.12f;

	/** OBJ：アニメーションインターバル */
	private static final int [] ANIME_DISTANCE = {66, 66, 66};

	/** テクスチャ(アニメーションシーケンス単位) */
	private FrameAnimeTexture[] _frameAnimeTextures = null;

	/** OBJ: 顔 */
	private FaceObject[] _faceObjects = null;

	/** SC: ゲート */
	private  FrameAnimeObject  _scObjGate = null;

	/** リセットフラグ */
	private boolean _reset = false;

	/** SoundManager:効果音リスト */
	private int[] _soundSe;

	/** コンストラクタ */
	public P23(Context context) {
		super(context);

		// Soundデータセット
		int[] seIds = new int[]{R.raw.p23_se_05_130805};
		// Each raw resource is registered through setSoundSe and the returned handle is kept at
		// the same index, so SOUND_SE_FACE (0) must stay aligned with the order of seIds.
		_soundSe    = new int[seIds.length];
		for ( int i=0; i<_soundSe.length; i++ ) {
			_soundSe[i]   = setSoundSe(seIds[i]);
		}
	}

	@Override
	public String[] getFilterFileNames() {
		// Colour images and their masks come in pairs, three pairs in all.
		return new String[] {
				"EFX_P23_clr01.png",
				"EFX_P23_clr01_mask.png",
				"EFX_P23_clr02.png",
				"EFX_P23_clr02_mask.png",
				"EFX_P23_clr03.png",
				"EFX_P23_clr03_mask.png",
		};
	}

	@Override
	public void onFilterMethod(String srcPath, String dstPath, String... fileNames) {
		super.onFilterMethod(srcPath, dstPath, fileNames);
		// The base filter runs first, then the P23-specific pass on the same source, destination
		// and file names.
		ImageFilter.filterP23(srcPath, dstPath, fileNames);
	}

	/** 短押し・表情認識リセット */
	@Override
	public void onEffectReset() {
		// Only a flag is set here; the actual rewind happens on the next onDrawGL, and onUpdate
		// skips updates until then.
		_reset = true;
	}

	/** 表情認識データ */
	@Override
	public void onEffectData(EffectData data) {

		// 顔データを取得
		ArrayList<FaceData> faceDatas = data.getFaces();

		// みんなの目オブジェクト
		int faceNum = faceDatas.size();
		// Replaces any earlier face objects; an empty face list gives an empty array, so the face
		// loops do nothing while the gate still plays.
		_faceObjects = new FaceObject[faceNum];
		for ( int i=0; i<faceNum; i++ ) {
			_faceObjects[i]	 = new FaceObject(i);
			_faceObjects[i].setFrameAnimationListener(this);
			// Each face sprite is placed from the two eye points with the 300px base width and the
			// offsets above; its callbacks arrive under id TEXTURE_INX_OBJ01, which none of the
			// listener methods here acts on.
			_faceObjects[i].setFace2(faceDatas.get(i).getEyeLeft(), faceDatas.get(i).getEyeRight(), TEXTURE_BASE_WIDTH,
					TEXTURE_DX,	TEXTURE_DY, false, 0.0f);
		}
	}

	@Override
	public void onUpdate() {
		// Updates are frozen while a reset is pending, so objects do not advance before onDrawGL
		// rewinds them.
		if ( !_reset ) {
			for ( FaceObject obj : _faceObjects ) {
				obj.update();
			}
			_scObjGate.update();
		}
	}

	@Override
	public void onDrawGL(GL10 gl) {

		// リセット後の初回描画
		if ( _reset ) {
			// Cleared first so the rewind below runs once per reset.
			_reset = false;
	
			// 再アニメ準備
			for ( FaceObject obj : _faceObjects ) {
				// Each face is stopped and re-armed with the obj01 sequence at count 1, but is not
				// started here; the gate's frame-110 callback starts it.
				obj.stop(true);
				obj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ01], 1, TEXTURE_INX_OBJ01);
			}
			// The gate gets sc01 at count 1 so that it ends and onFrameAnimationEnd can swap in
			// the sc02 sequence.
			_scObjGate.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC01], 1, TEXTURE_INX_SC01);
			_scObjGate.startAnime();
			_scObjGate.start(); // 描画開始
			playSoundBgm(R.raw.p23_se_06_130807, false);
		}

		// Faces are drawn first and the gate after them on every frame.
		for ( FaceObject obj : _faceObjects ) {
			obj.draw(gl);
		}
		_scObjGate.draw(gl);
	}

	/**
	 * テクスチャフォルダ取得
	 * @return String テクスチャフォルダパス
	 */
	@Override
	public String getDirName() {
		return DIR_NAME;
	}

	@Override
	public void onLoadTexture(GL10 gl) {

		// One FrameAnimeTexture per row of TEXTURE_IMAGES; the array is kept across reloads.
		final int loopCount_I	= TEXTURE_IMAGES.length;
		if ( _frameAnimeTextures == null ) {
			_frameAnimeTextures = new FrameAnimeTexture[loopCount_I];
		}

		// コマアニメ用テクスチャ詰替
		for ( int i = 0; i < loopCount_I; i++ ) {
			// リリース
			if ( _frameAnimeTextures[i] != null ) {
				// On a reload the existing texture's GL data is released before its atlases are
				// added again, so frames are not appended twice.
				_frameAnimeTextures[i].clear(gl);
			}
			// 生成
			else {
				_frameAnimeTextures[i] = new FrameAnimeTexture();
			}

			// 画像追加
			for(int j = 0; j < TEXTURE_IMAGES[i].length;j++){
				// Every atlas file of row i is appended to that row's texture with
				// ANIME_DISTANCE[i] as its interval, so ANIME_DISTANCE needs one entry per row.
				addFrameAnimeFromTextureAtlas(_frameAnimeTextures[i], gl, DIR_NAME, TEXTURE_IMAGES[i][j], ANIME_DISTANCE[i], isLocalResource());
			}
		}

		// Scene
		_scObjGate = new FrameAnimeObject();
		_scObjGate.setFrameAnimationListener(this);
		_scObjGate.setX(480);
		_scObjGate.setY(640);
		_scObjGate.setScale(2.5f);

	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// FrameAnimeObject.FrameAnimationListener
	@Override
	public void onFrameAnimationStart(FrameAnimeObject animObj, int animId) {
	}

	/**
	 * When the one-shot sc01 ends, the same object switches to sc02 with count -1, the looping
	 * case, and restarts.
	 */
	@Override
	public void onFrameAnimationEnd(FrameAnimeObject animObj, int animId) {

		// Gate
		if ( animId == TEXTURE_INX_SC01 ) {
			// 次のアニメをループ再生
			animObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC02], -1,
										 TEXTURE_INX_SC02);
			animObj.startAnime();
		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject animObj, int animId, int frameNumber) {

		 // Gate
		if ( animId == TEXTURE_INX_SC01 ) {
			// At frame 110 of sc01 the faces begin their animation and the face sound plays; this
			// is the only place the faces are started after a reset.
			if ( frameNumber == 110 ) {
				for ( FaceObject obj : _faceObjects ) {
					obj.startAnime();
				}
				// SE再生
				playSoundSe(_soundSe[SOUND_SE_FACE]);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// Override Method

	/** 顔認識していない場合の処理 */
	@Override
	public boolean isDoNoFaceEffect() {
		// Returning true keeps the effect running when no face is detected.
		return true;
	}


}
