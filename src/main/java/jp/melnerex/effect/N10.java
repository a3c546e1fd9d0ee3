/*
 * Overlays a frame animation on every detected face, starting them one after another and playing a
 * sound as each one begins. The constructor registers the sound. onEffectData shuffles the faces
 * with a seeded Random and builds one FaceObject per face, and onLoadTexture fills the shared
 * atlas texture. onEffectReset only raises a flag; the next onDrawGL attaches the texture, sets
 * this as listener and starts each face with a growing delay. onEffectData must run before
 * onUpdate or onDrawGL, since both walk _faceObjects.
 */
package jp.melnerex.effect;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;

@SuppressWarnings("unused")
public class N10 extends HappinessEffect 
		implements FrameAnimeObject.FrameAnimationListener
{
	private static final String DIR_NAME = "n10";

	// 画像アトラス
	private static final String[][] TEXTURE_IMAGES = {
		{ "obj01_0.json", "obj01_1.json", "obj01_2.json" }
	};

	/**
	 * Row index into TEXTURE_IMAGES and _frameAnimeTextures, also passed as the animation index
	 * that onFrameAnimationStart checks.
	 */
	private static final int TEXTURE_INX_OBJ01 = 0;
	/**
	 * One entry per TEXTURE_IMAGES row, read with the same index in onLoadTexture.
	 */
	private static final int[] ANIME_DISTANCE = { 66 };
	private FrameAnimeTexture[] _frameAnimeTextures = null;

	// テクスチャの基準幅
	private static final int TEXTURE_BASE_WIDTH = 230;

	// テクスチャのX
	private static final float TEXTURE_DX = 0;

	// テクスチャのY
	private static final float TEXTURE_DY = -0.10f;

	/* 顔オブジェクト */
	private FaceObject[] _faceObjects = null;

	private static final int ANIME_START_DELAY = 200;

	/* ランダム */
	private Random _random = null;

	/**
	 * Raised by onEffectReset and cleared by the next onDrawGL, which performs the restart.
	 */
	private boolean _reset = false;

	private int[] _soundSe = null;
	
	public N10(Context context) {
		super(context);
		
		int[] resIds = { 
				R.raw.n10_se_130806
		};
		
		// Ids are kept in resIds order, so _soundSe[0] is the single effect sound.
		_soundSe = new int[resIds.length];
		for(int i = 0; i < _soundSe.length; i++){
			_soundSe[i] = setSoundSe( resIds[i] );
		}
	}

	@Override
	public String[] getFilterFileNames() {
		return new String[] {
				"EFX_N10_clr01.png",
				"EFX_N10_clr01_mask.png",
				"EFX_N10_clr02.png",
				"EFX_N10_clr02_mask.png",
				"EFX_N10_clr03.png",
				"EFX_N10_clr03_mask.png"
		};
	}

	@Override
	public void onFilterMethod(String srcFilePath,
			String destFilePath, String... filters) {
		super.onFilterMethod(srcFilePath, destFilePath, filters);
		ImageFilter.filterN10(srcFilePath, destFilePath, filters);
	}

	@Override
	public void onEffectReset() {
		_reset = true;
	}

	/**
	 * エフェクトデータの受け取り
	 * @param data エフェクトデータ
	 */
	public void onEffectData(EffectData data) {
		// 顔情報
		ArrayList<FaceData> faceList = data.getFaces();
		final int count = faceList.size();

		// シャッフル
		_random = new Random(getRandomSeed());
		// Shuffling with a Random built from getRandomSeed gives the same face order for the same
		// seed, so the start order stays repeatable.
		Collections.shuffle(faceList, _random);

		// 顔オブジェクトの配列
		_faceObjects = new FaceObject[count];

		for (int i = 0; i < count; i++) {
			final FaceData face = faceList.get(i);

			// The shuffled position i is both the object's index and, in onDrawGL, its start-delay
			// multiplier.
			_faceObjects[i] = new FaceObject(i);
			_faceObjects[i].setFace(face.getFace(), TEXTURE_BASE_WIDTH,
					TEXTURE_DX, TEXTURE_DY, false);
		}
	}

	/**
	 * アップデート
	 */
	public void onUpdate() {
		// While a reset is pending the objects are not advanced, so none moves before onDrawGL has
		// given it its texture.
		if (!_reset) {
			for(FaceObject faceObject : _faceObjects) {
				faceObject.update();
			}
		}
	}

	/**
	 * 描画
	 * @param gl インスタンス
	 */
	public void onDrawGL(GL10 gl) {
		// The restart runs here, on the drawing pass, where _frameAnimeTextures from onLoadTexture
		// is available.
		if (_reset) {
			_reset = false;

			final int count = _faceObjects.length;

			for (int i = 0; i < count; i++) {
				_faceObjects[i].setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ01], 1, TEXTURE_INX_OBJ01);
				_faceObjects[i].setFrameAnimationListener(this);

				// Each face starts later than the previous one by ANIME_START_DELAY; for example
				// the face at position 2 gets a delay of 200 * 2 = 400.
				_faceObjects[i].startAnime( ANIME_START_DELAY * i );
			}
		}

		for(FaceObject faceObject : _faceObjects)
			faceObject.draw(gl);
	}

	/////////////////////////////////////////////////////////////////////////
	///// EffectHappinessインターフェース
	/////////////////////////////////////////////////////////////////////////

	/**
	 * ディレクトリ名
	 * @return ディレクトリ名
	 */
	public String getDirName() {
		return DIR_NAME;
	}

	/**
	 * テクスチャの読み込み
	 * @param gl インスタンス
	 */
	public void onLoadTexture(GL10 gl) {

		final int count = TEXTURE_IMAGES.length;
		// The array is built once; on later loads the same FrameAnimeTexture objects are cleared
		// and refilled, so objects that already hold them keep valid references.
		if (_frameAnimeTextures == null)
			_frameAnimeTextures = new FrameAnimeTexture[ count ];

		for (int i = 0; i < count; i++) {
			if (_frameAnimeTextures[i] != null) {
				_frameAnimeTextures[i].clear(gl);
			} else {
				_frameAnimeTextures[i] = new FrameAnimeTexture();
			}
			
			// All three atlas files are appended in order to the single texture of row i.
			for(int j = 0; j < TEXTURE_IMAGES[i].length; j++){
				addFrameAnimeFromTextureAtlas(_frameAnimeTextures[i], gl, DIR_NAME, TEXTURE_IMAGES[i][j], ANIME_DISTANCE[i], isLocalResource());
			}
			
		}
	}

	/////////////////////////////////////////////////////////////////////////
	///// FrameAnimationListenerインターフェース
	/////////////////////////////////////////////////////////////////////////

	public void onFrameAnimationStart(FrameAnimeObject frameAnime, int inx) {
		// Fires once per face as its staggered animation begins, so N faces play the sound N
		// times.
		if( inx == TEXTURE_INX_OBJ01 ){
			playSoundSe( _soundSe[0]);			
		}
	}

	public void onFrameAnimationEnd(FrameAnimeObject frameAnime, int inx) {
	}

	public void onFrameAnimationChangeFrame(FrameAnimeObject frameAnime,
			int inx, int frame) {
	}
};
