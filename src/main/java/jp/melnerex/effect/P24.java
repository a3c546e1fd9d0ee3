/*
 * Stages a TV scene, a spotlight sized to cover all detected faces and a looping per-face
 * animation, plus background music and a still-image filter step. onEffectData builds the face,
 * light and TV objects. onLoadTexture then loads four atlas sequences and gives the light its
 * texture, so onEffectData must run first. A reset makes the next onDrawGL rewind all objects,
 * start the TV's one-shot sequence, restart the music and play a start sound. Listener callbacks
 * chain the stages: TV frame 31 plays a sound, the TV's end loops sc02 and starts the light, and
 * the light's end starts every face.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.RectF;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;

public class P24 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener {

	// Sound File
	private static final int SOUND_SE_02 = 0;// SE開始
	/**
	 * These and SOUND_SE_02 index _soundSe, whose entries follow the order of seIds in the
	 * constructor, so the two lists must change together.
	 */
	private static final int SOUND_SE_03 = 1;// SE TV
	private static final int SOUND_SE_04 = 2;// SE照明
	private static final int SOUND_SE_05 = 3;// 顔フレーム
	
	/** テクスチャフォルダ */
	private static final String DIR_NAME = "p24";

	/** テクスチャ画像ファイル */
	private static final String[][] TEXTURE_IMAGES = new String[][]{
		// obj01
		{"obj01_0.json", "obj01_1.json", "obj01_2.json", "obj01_3.json"},
		
		// obj03
		{"obj03_0.json", "obj03_1.json", "obj03_2.json", "obj03_3.json", "obj03_4.json", "obj03_5.json", "obj03_6.json"},

		// sc01
		{"sc01_0.json", "sc01_1.json", "sc01_2.json", "sc01_3.json", "sc01_4.json", "sc01_5.json", "sc01_6.json", 
		"sc01_7.json", "sc01_8.json", "sc01_9.json", "sc01_10.json", "sc01_11.json", "sc01_12.json", "sc01_13.json",
		"sc01_14.json", "sc01_15.json", "sc01_16.json", "sc01_17.json", "sc01_18.json", "sc01_19.json", "sc01_20.json",
		"sc01_21.json", "sc01_22.json", "sc01_23.json", "sc01_24.json", "sc01_25.json", "sc01_26.json", "sc01_27.json",
		"sc01_28.json", "sc01_29.json", "sc01_30.json", "sc01_31.json", "sc01_32.json", "sc01_33.json", "sc01_34.json",
		"sc01_35.json", "sc01_36.json", "sc01_37.json", "sc01_38.json", "sc01_39.json", "sc01_40.json"},

		// sc02
		{"sc02_0.json"},
	};

	/**
	 * Row indexes into TEXTURE_IMAGES, also used as animation ids so the callbacks can tell the TV
	 * and light sequences apart.
	 */
	private static final int TEXTURE_INX_OBJ01	= 0;
	private static final int TEXTURE_INX_OBJ03	= 1;
	private static final int TEXTURE_INX_SC01	= 2;
	private static final int TEXTURE_INX_SC02	= 3;

	/** テクスチャ画像幅(px) */
	private static final int TEXTURE_BASE_WIDTH_FACE				= 550;
	/**
	 * Base width that the spotlight's scale is measured against in onEffectData.
	 */
	private static final int TEXTURE_BASE_WIDTH_LIGHT				= 400;

	/** 顔ズレ補正値(目→全顔) */
	private static final float TEXTURE_DX			 = -0.05f;
	private static final float TEXTURE_DY			 = 0.25f;
	/**
	 * Fraction of the faces' bounding-box height added to the light's y; at 0.0 the light sits at
	 * the box centre.
	 */
	private static final float TEXTURE_DY_LIGHT		 = 0.0f;

	/** OBJ：アニメーションインターバル */
	private static final int [] ANIME_DISTANCE = {66, 66, 66, 66};
	
	/** 顔オブジェクト 疑似ID */
	private static final int FACE_OBJ_ID = 1000;

	/** テクスチャ(アニメーションシーケンス単位) */
	private FrameAnimeTexture[] _frameAnimeTextures = null;

	/** OBJ: 照明 */
	private FrameAnimeObject  _scObjLight;
	
	/** SC: TV */
	private FrameAnimeObject  _scObjTv;
	
	/** リセットフラグ */
	private boolean _reset = false;

	/** OBJ: 顔 */
	private FaceObject[] _faceObjects = null;

	/** 顔の数 */
	private int _faceNum = 0;
	
	/** SoundManager:効果音リスト */
	private int[] _soundSe;


	/** コンストラクタ */
	public P24(Context context) {
		super(context);

		// Soundデータセット
		int[] seIds = new int[]{R.raw.p24_se_02_130806, R.raw.p24_se_03_130806, R.raw.p24_se_04_130806, R.raw.p24_se_05_130806};
		// Each raw resource is registered through setSoundSe and its handle is kept at the
		// matching index.
		_soundSe    = new int[seIds.length];
		for ( int i=0; i<_soundSe.length; i++ ) {
			_soundSe[i]   = setSoundSe(seIds[i]);
		}
	}

	@Override
	public String[] getFilterFileNames() {
		// Two colour/mask pairs.
		return new String[] {
				"EFX_P24_clr01.png",
				"EFX_P24_clr01_mask.png",
				"EFX_P24_clr02.png",
				"EFX_P24_clr02_mask.png",
		};
	}

	@Override
	public void onFilterMethod(String srcPath, String dstPath, String... fileNames) {
		super.onFilterMethod(srcPath, dstPath, fileNames);
		// The base filter runs first, then the P24-specific pass on the same paths and file names.
		ImageFilter.filterP24(srcPath, dstPath, fileNames);
	}

	/** 短押し・表情認識リセット */
	@Override
	public void onEffectReset() {
		// Only a flag is set; the rewind and sound start happen on the next onDrawGL.
		_reset = true;
	}

	/** エフェクトOFF */
	@Override
	public void onEffectOff() {
		// After the base class handles the off event, the background music started on reset is
		// stopped too.
		super.onEffectOff();
		
		// BGM 停止
		stopBgm();
	}

	/** 表情認識データ */
	@Override
	public void onEffectData(EffectData data) {

		// 顔データを取得
		ArrayList<FaceData> faceDatas = data.getFaces();
		
		// みんなの目オブジェクト
		_faceNum = faceDatas.size();
		// Replaces any earlier face objects; an empty face list gives an empty array and leaves
		// the box below unused.
		_faceObjects = new FaceObject[_faceNum];
		RectF rf;
		
		// Seeded with the edges of a 960 x 1280 area in reverse, so the min/max comparisons below
		// grow one box enclosing every face rectangle.
		float left   = 960.0f;
		float right  = 0.0f;
		float top	 = 1280.0f;
		float bottom = 0.0f;
		
		FaceObject faceObject;
		FaceData faceData;
		for ( int i=0; i<_faceNum; i++ ) {
			faceData = faceDatas.get(i);
			// Each face object is created with its index as id; onDrawGL later assigns it
			// animation id FACE_OBJ_ID + index.
			_faceObjects[i] = new FaceObject(i);
			_faceObjects[i].setFrameAnimationListener(this);
			faceObject = _faceObjects[i];
			faceObject.setFace2(faceData.getEyeLeft(), faceData.getEyeRight(), TEXTURE_BASE_WIDTH_FACE,
					TEXTURE_DX,	TEXTURE_DY, false, 0.0f);
			
			if (faceData.getFace().left < left) {
				left = faceData.getFace().left;
			}
			if (faceData.getFace().right > right) {
				right = faceData.getFace().right;
			}
			if (faceData.getFace().top < top) {
				top = faceData.getFace().top;
			}
			if (faceData.getFace().bottom > bottom) {
				bottom = faceData.getFace().bottom;
			}
		}

		// スポット照明
		_scObjLight  = new FrameAnimeObject();
		_scObjLight.setFrameAnimationListener(this);
		// With faces, the light is centred on the box. For a box of 200..700 by 300..600: width
		// 500, height 300, texSize 500 > 400, so scale = 5 * 500 / 400 = 6.25 at centre (450,
		// 450); a box whose larger side is 400 or less gets 5.0.
		if ( _faceNum > 0 ) {
			rf = new RectF(left, top, right, bottom);
			float texSize = Math.max(rf.width(), rf.height());
			float scale = TEXTURE_BASE_WIDTH_LIGHT < texSize ? 5.0f * texSize / TEXTURE_BASE_WIDTH_LIGHT :5.0f;  
			if(scale < 5.0f) {
				scale = 5.0f;
			}
			_scObjLight.setX(rf.centerX());
			_scObjLight.setY(rf.centerY() + rf.height() * TEXTURE_DY_LIGHT);
			_scObjLight.setScale(scale);
		} else {
			// With no faces the light uses a fixed centre and the minimum scale of 5.
			_scObjLight.setX(480);
			_scObjLight.setY(640);
			_scObjLight.setScale(5.0f);
		}
		
		// TV
		_scObjTv  = new FrameAnimeObject();
		_scObjTv.setFrameAnimationListener(this);
		// The TV is fixed at (480, 640) with scale 2.
		_scObjTv.setX(480);
		_scObjTv.setY(640);
		_scObjTv.setScale(2.0f);
	}

	@Override
	public void onUpdate() {

		// Unlike the reset handling, updates here continue even while a reset is pending.
		_scObjTv.update();
		_scObjLight.update();
		for ( FaceObject obj : _faceObjects ) {
			obj.update();
		}

	}

	@Override
	public void onDrawGL(GL10 gl) {
		// リセット後の初回描画
		if ( _reset ) {

			_reset = false;

			// Each face gets the obj03 sequence with count -1 and id FACE_OBJ_ID + index (1000,
			// 1001, ...); faces stay stopped until the light's sequence ends.
			int cnt = 0;
			for ( FaceObject obj : _faceObjects ) {
				obj.stop(true);
				obj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ03], -1,
						FACE_OBJ_ID + cnt);
				cnt++;
			}

			_scObjTv.stop(true);
			// One-shot sc01, so its end callback fires and switches the TV to sc02.
			_scObjTv.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC01], 1,
					TEXTURE_INX_SC01);
			_scObjTv.startAnime();
			_scObjTv.start(); // 描画開始

			// The light is stopped but keeps the obj01 texture from onLoadTexture; the TV's end
			// callback restarts it.
			_scObjLight.stop(true);

			// SE再生
			stopBgm();
			playSoundBgm(R.raw.p24_se_01_130806);
			playSoundSe(_soundSe[SOUND_SE_02]);
		}

		// Draw order is TV, then light, then faces.
		_scObjTv.draw(gl);
		_scObjLight.draw(gl);
		for ( FaceObject obj : _faceObjects ) {
			obj.draw(gl);
		}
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
		// One FrameAnimeTexture per row; the array is kept across reloads.
		final int loopCount_I	= TEXTURE_IMAGES.length;
		if ( _frameAnimeTextures == null ) {
			_frameAnimeTextures = new FrameAnimeTexture[loopCount_I];
		}

		// コマアニメ用テクスチャ詰替
		for ( int i = 0; i < loopCount_I; i++ ) {
			// リリース
			if ( _frameAnimeTextures[i] != null ) {
				// On a reload the existing texture's GL data is released before its atlases are
				// added again.
				_frameAnimeTextures[i].clear(gl);
			}
			// 生成
			else {
				_frameAnimeTextures[i] = new FrameAnimeTexture();
			}

			// 画像追加
			for(int j = 0; j < TEXTURE_IMAGES[i].length;j++){
				// Uses ANIME_DISTANCE[i] as the interval, so it needs one entry per row.
				addFrameAnimeFromTextureAtlas(_frameAnimeTextures[i], gl, DIR_NAME, TEXTURE_IMAGES[i][j], ANIME_DISTANCE[i], isLocalResource());
			}
		}

		// Dereferences _scObjLight, which only onEffectData creates; count 1 lets the light end
		// once and trigger the faces.
		_scObjLight.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ01], 1, TEXTURE_INX_OBJ01);
		
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// FrameAnimeObject.FrameAnimationListener
	@Override
	public void onFrameAnimationStart(FrameAnimeObject animObj, int animId) {

		// 照明アニメ開始
		if(_faceNum > 0) {
		// The light sound plays only when at least one face was detected.
		if ( animId == TEXTURE_INX_OBJ01 ) {
				// SE再生
				playSoundSe(_soundSe[SOUND_SE_04]);
			}
		}
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject animObj, int animId) {

		// TV
		if ( animId == TEXTURE_INX_SC01 ) {
			// 次のアニメをループ再生
			animObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC02], -1,
					TEXTURE_INX_SC02);
			// The TV loops sc02 from here on.
			animObj.startAnime();

			// Light開始
			_scObjLight.startAnime();
			// The light starts its one-shot obj01 sequence only once the TV intro is over.
			_scObjLight.start();
		}
		else if (animId == TEXTURE_INX_OBJ01){ 
			
			// When the light's sequence ends, every face starts its looping obj03 sequence and is
			// set to draw.
			for ( FaceObject obj : _faceObjects ) {
				obj.startAnime();
				obj.start();
			}	
		}
		else if (animId == TEXTURE_INX_OBJ03){ 
			// Restarts the object whose sequence carried id TEXTURE_INX_OBJ03.
			animObj.startAnime();
		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject animObj, int animId, int frameNumber) {

		// 照明
		if ( animId == TEXTURE_INX_OBJ01 ) {

			// 顔が認識されていない場合
			if ( _faceNum == 0 ) {
				// With no faces the light is stopped as soon as it reports frame 0 or 1, and its
				// sound was already skipped in onFrameAnimationStart.
				if ( frameNumber <= 1 ) {
					animObj.stop();
				}
			}
		}
		// TV
		else if ( animId == TEXTURE_INX_SC01 ) {
			
			// The TV sound plays at frame 31 of sc01.
			if(frameNumber == 31){
				// SE再生
				playSoundSe(_soundSe[SOUND_SE_03]);
			}
		}
		// 顔OBJ
		else if ( animId == FACE_OBJ_ID ) {
			// Only id FACE_OBJ_ID itself matches, which is the first face's id, so this sound
			// plays each time that face's loop returns to frame 0.
			if ( frameNumber == 0 ) {
				// SE再生
				playSoundSe(_soundSe[SOUND_SE_05]);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// Override Method

	/** 顔認識していない場合の処理 */
	@Override
	public boolean isDoNoFaceEffect() {
		// Returning true keeps the effect running with no faces; the light then uses the default
		// placement and stops early.
		return true;
	}

}
