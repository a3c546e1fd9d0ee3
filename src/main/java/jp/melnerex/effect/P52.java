/*
 * Shows a photo effect: frame animations on each detected face, followed by a full-screen
 * background and header animation and a fade-in of the photo's date, with sound effects and a
 * looping BGM tied to animation events. onLoadTexture loads the animation groups (some made of
 * several atlas files) and the date font. onEffectData builds two objects per face after shuffling
 * the faces with a seeded Random. onEffectReset only sets a flag; the next onDrawGL consumes it to
 * choose textures and schedule start times, and onUpdate does not advance anything while the flag
 * is set. The listener callbacks chain each intro animation into a follow-up animation and play
 * sounds by motion id.
 */
package jp.melnerex.effect;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.Debug;
import jp.melnerex.core.DownloadTask;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;

public class P52 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener {

	private final static String DIR_NAME = "p52";
	
	// テクスチャの種類
	private final static int TEXTURE_OBJ01 = 0;
	private final static int TEXTURE_OBJ02 = 1;
	private final static int TEXTURE_OBJ03 = 2;
	private final static int TEXTURE_OBJ04 = 3;
	private final static int TEXTURE_OBJ05 = 4;
	private final static int TEXTURE_SC01 = 5;
	private final static int TEXTURE_SC02 = 6;
	private final static int TEXTURE_SC03 = 7;
	private final static int TEXTURE_SC04 = 8;

	/**
	 * Each row lists the atlas JSON files whose frames are appended in order to one
	 * FrameAnimeTexture. The row index equals the matching TEXTURE_* constant, which also serves
	 * as the motion id.
	 */
	private final static String[][] TEXTURE_IMAGES = {
		{"obj01_0.json"},
		{"obj02_0.json"},
		{"obj03_0.json"},
		{"obj04_0.json"},
		{"obj05_0.json"},
		{"sc01_0.json", "sc01_1.json", "sc01_2.json"},
		{"sc02_0.json", "sc02_1.json"},
		{"sc03_0.json"},
		{"sc04_0.json"},
	};

	/**
	 * Frame interval for each row of TEXTURE_IMAGES; this array needs at least as many entries as
	 * TEXTURE_IMAGES has rows.
	 */
	private final static int[] ANIME_DISTANCE = {
		 66, 66, 66, 66, 66, 66, 66, 66, 66,
	};
	
	private EffectData _effectData = null;
	
	// フレームアニメーションテクスチャ
	private FrameAnimeTexture[] _frameAnimeTextures = null;
	// 顔に表示するオブジェクト
	private FaceObject[] _faceObjects = null;
	// 顔に表示するエフェクトオブジェクト
	private FaceObject[] _faceEffObjs = null;
	// アニメーションオブジェクト(背景)
	private FrameAnimeObject _scObjBg = null;
	// アニメーションオブジェクト(ヘッダー)
	private FrameAnimeObject _scObjHeader = null;
	// 日付フォント
	private P51P52FontObj _fontObj = null;
	// 日付フォントの読み込み成功フラグ
	private boolean _fontLoaded = false;
	// リセットフラグ
	private boolean _reset = false;

	/**
	 * Sound handles from setSoundSe, indexed by the SOUND_SE_* constants.
	 */
	private int[] _soundSe;
	private final static int SOUND_SE_FACE1 = 0;
	private final static int SOUND_SE_FACE2 = 1;
	private final static int SOUND_SE_DATE = 2;
	private final static int SOUND_SE_EXPLOSION = 3;
	
	/** 顔アニメーションの出現間隔の最小値(ミリ秒) */
	private final static int ANIME_START_DELAY = 200;
	/** 顔アニメーションの出現間隔の乱数幅(ミリ秒) */
	private final static int ANIME_START_DELAY_RANGE = 300;
	
	/** 顔アニメーションの開始タイミング(ミリ秒) */
	private final static int ANIME_STAR_FACE = 1254;
	
	/** Objのテクスチャサイズ */
	private final static int TEXTURE_BASE_WIDTH = 300;
	/** Objの表示位置(基準サイズの割合) */
	private final static float TEXTURE_DX = 0f;
	private final static float TEXTURE_DY = -0.2f;
	/** Objの回転角度 */
	private final static float TEXTURE_ROTATE = 0f;

	/** エフェクトObjのテクスチャサイズ */
	private final static int TEXTURE2_BASE_WIDTH = 100;
	/** エフェクトObjの表示位置(基準サイズの割合) */
	private final static float TEXTURE2_DX = 0f;
	private final static float TEXTURE2_DY = -0.6f;
	
	/** コンストラクタ
	 * 
	 * @param context
	 */
	public P52(Context context)
	{
		super(context);
		
		// This order must match the SOUND_SE_* indices: face 1, face 2, date, explosion.
		int[] soundIds = {
			R.raw.p52_02_3_140227, R.raw.p52_02_4_140227,
			R.raw.p52_03_140226, R.raw.p52_04_140226,};
		_soundSe = new int [soundIds.length];
		for (int i = 0; i < _soundSe.length; i++) {
			_soundSe[i] = setSoundSe(soundIds[i]);
		}
	}
	
	/* 使用するフィルター設定 */
	@Override
	public String[] getFilterFileNames()
	{
		return new String[]{"EFX_P52_clr01.png", "EFX_P52_clr01_mask.png",
				"EFX_P02_sc02.png","EFX_P02_sc02_mask.png"};
	}
	
	@Override
	public void onFilterMethod(String inputFile, String outputFile,	String... filterFiles)
	{
		// The base class filter runs first, then the P02 filter writes from inputFile to
		// outputFile.
		super.onFilterMethod(inputFile, outputFile, filterFiles);
		
		ImageFilter.filterP02Mediterranean(inputFile, outputFile, filterFiles);
	}

	/* リセットを検出 */
	@Override
	public void onEffectReset()
	{ 
		// The real reset work happens on the next onDrawGL call.
		_reset = true;
	}

	/* プレビュー写真・顔情報・写真取得日を取得 */
	@Override
	public void onEffectData(EffectData data)
	{
		_effectData = data;
		
		ArrayList<FaceData> faces = data.getFaces();
		// The seed comes from getRandomSeed, so the face order and the per-face boolean repeat for
		// the same seed.
		Random r = new Random(getRandomSeed());
		Collections.shuffle(faces, r);
		
		int count = faces.size();
		_faceObjects = new FaceObject[count];
		_faceEffObjs = new FaceObject[count];
		
		for(int i = 0; i < count; i++){
			_faceObjects[i] = new FaceObject(i);
			// アニメーションリスナーを設定
			_faceObjects[i].setFrameAnimationListener(this);
			// The sixth argument is a random boolean chosen per face.
			_faceObjects[i].setFace2(faces.get(i).getEyeLeft(), faces.get(i).getEyeRight(),
						TEXTURE_BASE_WIDTH, TEXTURE_DX, TEXTURE_DY,
						(r.nextInt(2) != 0), TEXTURE_ROTATE);
			
			// The second object uses the same eye positions as the first, with a smaller base
			// width and a larger upward offset.
			_faceEffObjs[i] = new FaceObject(i);
			_faceEffObjs[i].setFrameAnimationListener(this);
			_faceEffObjs[i].setFace2(faces.get(i).getEyeLeft(), faces.get(i).getEyeRight(),
					TEXTURE2_BASE_WIDTH, TEXTURE2_DX, TEXTURE2_DY,
					false, 0, false);
		}
		
		// Both full-screen objects share the same position (480, 640) and scale 2.
		_scObjBg = new FrameAnimeObject();
		_scObjBg.setFrameAnimationListener(this);
		_scObjBg.setX(480);
		_scObjBg.setY(640);
		_scObjBg.setScale(2);
		
		_scObjHeader = new FrameAnimeObject();
		_scObjHeader.setFrameAnimationListener(this);
		_scObjHeader.setX(480);
		_scObjHeader.setY(640);
		_scObjHeader.setScale(2);
		
		// The font textures are loaded later, in onLoadTexture. If that runs before this line, the
		// call on _fontObj throws, the exception is caught and logged, and _fontLoaded stays
		// false.
		_fontObj = new P51P52FontObj(getContext());
	}

	/* アニメーション */
	@Override
	public void onUpdate()
	{
		// Nothing advances while a reset is pending, so no animation runs before onDrawGL has set
		// its start time.
		if(!_reset){
	
			_scObjBg.update();
			_scObjHeader.update();
			
			int total = _faceObjects.length;
			for(int i = 0; i < total; i++) {
				_faceObjects[i].update();
				_faceEffObjs[i].update();
			}
			_fontObj.update();
		}
	}

	/* 描画 */
	@Override
	public void onDrawGL(GL10 gl)
	{
		if(_reset){
			_reset = false;

			// The header's base start time is 1254 + 660 = 1914 ms.
			int animeStartHeader = ANIME_STAR_FACE+660;
			
			Random r = new Random(getRandomSeed());
			int total = _faceObjects.length;
			int startDelay=0;
			for(int i = 0; i < total; i++) {
				// Each face adds 200 to 499 ms to a running total. With two draws of 100 and 50,
				// startDelay becomes 300 and then 550, so the faces start at 1554 and 1804, the
				// header at 2464 and the date at 2794.
				startDelay += ANIME_START_DELAY + r.nextInt(ANIME_START_DELAY_RANGE);
				int faceStart = startDelay + ANIME_STAR_FACE;
				// A fresh Random with the same seed restarts the sequence, so each reset repeats
				// the same choices. Each face gets the OBJ01 or OBJ03 intro, and its effect object
				// always gets OBJ05.
				if(r.nextInt(2) == 0){
					_faceObjects[i].setFrameAnimeTexture(this._frameAnimeTextures[TEXTURE_OBJ01], 1,
							TEXTURE_OBJ01);
					_faceEffObjs[i].setFrameAnimeTexture(this._frameAnimeTextures[TEXTURE_OBJ05], 1,
							TEXTURE_OBJ05);
				}
				else{
					_faceObjects[i].setFrameAnimeTexture(this._frameAnimeTextures[TEXTURE_OBJ03], 1,
							TEXTURE_OBJ03);
					_faceEffObjs[i].setFrameAnimeTexture(this._frameAnimeTextures[TEXTURE_OBJ05], 1,
							TEXTURE_OBJ05);
				}
				_faceObjects[i].startAnime(faceStart);
				_faceEffObjs[i].startAnime(faceStart);
			}
			// ヘッダーは最後の顔アニメーションの後に開始
			animeStartHeader += startDelay;
			
			_scObjBg.stop(true);
			// The literal 5 equals TEXTURE_SC01, so the listener treats this animation as SC01. It
			// starts immediately, with no delay.
			_scObjBg.setFrameAnimeTexture(this._frameAnimeTextures[TEXTURE_SC01], 1, 5);
			_scObjBg.startAnime();

			_scObjHeader.stop(true);
			_scObjHeader.setFrameAnimeTexture(this._frameAnimeTextures[TEXTURE_SC03], 1, 7);
			// With no faces, the header and date animations are never started.
			if( _faceObjects.length > 0 ) {
				_scObjHeader.startAnime(animeStartHeader);
			}
			
			// setDate reads the atlas, so it is skipped when the font failed to load.
			if( _fontLoaded ) {
				_fontObj.setDate(_effectData.getDate());
			}
			if( _faceObjects.length > 0 ) {
				_fontObj.startAnimation(animeStartHeader + 330);
			}
		}
		// The drawing order is fixed: face objects, face effects, background, header, then the
		// date.
		for(FaceObject f : _faceObjects) {
			f.draw(gl);
		}
		for(FaceObject f : _faceEffObjs) {
			f.draw(gl);
		}
		_scObjBg.draw(gl);
		_scObjHeader.draw(gl);
		// The date row is centered on (480, 100).
		_fontObj.draw(gl, 480, 100);
	}

	@Override
	public String getDirName()
	{
		return DIR_NAME;
	}

	/* テクスチャ読み込み */
	@Override
	public void onLoadTexture(GL10 gl)
	{
		int total = TEXTURE_IMAGES.length;
		// The array is kept across reloads; existing textures are cleared before being refilled,
		// so frames are not appended a second time.
		if(_frameAnimeTextures == null){
			_frameAnimeTextures = new FrameAnimeTexture[total];
		}
		for(int i = 0; i < total; i++){
			if(_frameAnimeTextures[i] != null){
				_frameAnimeTextures[i].clear(gl);
			}
			else{
				_frameAnimeTextures[i] = new FrameAnimeTexture();
			}
			
			for(int j = 0; j < TEXTURE_IMAGES[i].length; j++){
				addFrameAnimeFromTextureAtlas(_frameAnimeTextures[i], gl,
						DIR_NAME, TEXTURE_IMAGES[i][j], ANIME_DISTANCE[i],
						isLocalResource());
			}
		}

		// This is a path relative to the effect directory; it is prefixed with the download
		// directory path when isLocalResource() is true.
		String fontJsonFile = DIR_NAME+File.separator+"font.json";
		if(isLocalResource()){
			fontJsonFile = DownloadTask.getDownloadDirPath(getContext())+fontJsonFile;
		}
		try {
			// The flag is cleared before the attempt, so a failed load leaves it false.
			_fontLoaded = false;
			_fontObj.onLoadTexture(gl, fontJsonFile, isLocalResource());
			_fontLoaded = true;
		} catch (Exception e) {
			Debug.error(e);
		}

	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject object, int motionId, int currentFrame)
	{
	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject object, int motionId)
	{
		// Sounds play at the start of the intro animations only.
		if(motionId == TEXTURE_SC01) {
			playSoundSe(_soundSe[SOUND_SE_EXPLOSION]);
		} else 	if(motionId == TEXTURE_OBJ01) {
			playSoundSe(_soundSe[SOUND_SE_FACE1]);
		} else if (motionId == TEXTURE_OBJ03) {
			playSoundSe(_soundSe[SOUND_SE_FACE2]);
		} else if (motionId == TEXTURE_SC03) {
			playSoundSe(_soundSe[SOUND_SE_DATE]);
		}
	}
	
	@Override
	public void onEffectOff()
	{
		// BGM停止
		super.onEffectOff();
		// The BGM started in onFrameAnimationEnd is stopped after the base class handles the
		// effect being turned off.
		stopBgm();
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject object, int motionId)
	{
		// Each intro animation is chained into its follow-up texture under a new motion id. The
		// follow-ups and OBJ05 match no branch here, so nothing happens when they end.
		if(motionId == TEXTURE_OBJ01){
			object.setFrameAnimeTexture(this._frameAnimeTextures[TEXTURE_OBJ02], -1, TEXTURE_OBJ02);
			object.startAnime();
			
		}
		else if(motionId == TEXTURE_OBJ03){
			object.setFrameAnimeTexture(this._frameAnimeTextures[TEXTURE_OBJ04], -1, TEXTURE_OBJ04);
			object.startAnime();
		}
		else if(motionId == TEXTURE_SC01){
			object.setFrameAnimeTexture(this._frameAnimeTextures[TEXTURE_SC02], -1, TEXTURE_SC02);
			object.startAnime();
			
			// The looping BGM starts when the background intro ends.
			playSoundBgm(R.raw.p52_01_loop_140226);
		}
		else if(motionId == TEXTURE_SC03){
			object.setFrameAnimeTexture(this._frameAnimeTextures[TEXTURE_SC04], -1, TEXTURE_SC04);
			object.startAnime();
		}
	}

	@Override
	public boolean isDoNoFaceEffect()
	{
		return true;
	}

}
