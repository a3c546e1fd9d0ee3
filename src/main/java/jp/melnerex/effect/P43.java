/*
 * Plays a two-stage overlay: a hand object placed relative to the widest detected face, plus a
 * full-screen scene, each switching to a follow-on texture when its first sequence ends.
 * onEffectData builds the objects from the face list. onEffectReset only raises a flag, and the
 * restart (textures, animation start, looping BGM) is deferred to the next onDrawGL while onUpdate
 * stops advancing. The restart indexes _frameAnimeTextures, so onLoadTexture must have filled it,
 * and _scObj is used unguarded, so onEffectData must run before onUpdate or onDrawGL. The listener
 * callbacks switch on the texture index passed as id to chain the stages and play the move sound.
 */
package jp.melnerex.effect;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;

// 音声カメラ（オブジェクト移動）
public class P43 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener {
	// パス
	private static final String DIR_NAME = "p43";

	// テクスチャ一覧
	private static final int TEXTURE_INX_OBJ01 = 0;
	private static final int TEXTURE_INX_OBJ02 = 1;
	private static final int TEXTURE_INX_SC01 = 2;
	private static final int TEXTURE_INX_SC02 = 3;
	/**
	 * Each row lists the atlas json files that onLoadTexture appends, in order, to one
	 * FrameAnimeTexture, and the row index equals the matching TEXTURE_INX constant; OBJ01 is
	 * built from six atlases and SC01 from fifteen.
	 */
	private static final String[][] TEXTURE_IMAGES = {
		{"obj01_0.json", "obj01_1.json", "obj01_2.json", "obj01_3.json", "obj01_4.json", "obj01_5.json"},	// TEXTURE_INX_OBJ01
		{"obj02_0.json"},	// TEXTURE_INX_OBJ02
		{"sc01_0.json", "sc01_1.json", "sc01_2.json", "sc01_3.json", "sc01_4.json", "sc01_5.json", "sc01_6.json", "sc01_7.json", "sc01_8.json", "sc01_9.json", "sc01_10.json", "sc01_11.json", "sc01_12.json", "sc01_13.json", "sc01_14.json"},	// TEXTURE_INX_SC01
		{"sc02_0.json"},	// TEXTURE_INX_SC02
		};
	// 各テクスチャの１フレーム辺りの再生間隔
	private static final int[] ANIME_DISTANCE = {
		66, 66, 66, 66
		};

	// リセットフラグ
	private boolean _reset = false;
	
	// テクスチャ
	private FrameAnimeTexture[] _frameAnimeTextures = null;	// [テクスチャ一覧数]
	// 手OBJ
	private FaceObject _faceObj = null;
	// 台座SC
	private FrameAnimeObject _scObj = null;
	
	// SE
	private int[] _soundSe = null;
	/**
	 * Index into _soundSe, which matches the order of soundIds in the constructor.
	 */
	private static final int SE_INX_OBJMOVE = 0;

	// ベースとなる顔オブジェクトサイズ(手オブジェクトとの比率調整)
	private static final int BASE_WIDTH = 120;
	// テクスチャ位置(顔からの相対位置)
	private static final float TEXTURE_DX = 0.0f;
	/**
	 * Handed to setFace together with BASE_WIDTH; only the vertical offset is non-zero.
	 */
	private static final float TEXTURE_DY = -0.47f;
	
	/** 顔座標順にソートするためのクラス */
	private class FaceComparator implements Comparator<FaceData> {
		@Override
		public int compare(FaceData obj1, FaceData obj2) {
			// Sorts by face-rect width, widest first: it returns 1 (obj1 after obj2) when obj2 is
			// wider and -1 otherwise; for widths 100 and 150, compare gives 1, so the 150-wide
			// face comes first and becomes index 0.
			if ((obj2.getFace().width() - obj1.getFace().width()) > 0) {
				return 1;
			}
			
			return -1;
		}
	}
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public P43(Context context) {
		super(context);
		
		// サウンド登録
		int[] soundIds = {
			R.raw.p43_05_131217,	// SE_INX_OBJMOVE
			};
		// Keeps the id from setSoundSe for each entry so playSoundSe can be called by SE_INX
		// index.
		_soundSe = new int[soundIds.length];
		
		for (int i=0; i<_soundSe.length; ++i) {
			_soundSe[i] = setSoundSe(soundIds[i]);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see jp.melnerex.core.EffectInterface#getFilterFileNames()
	 */
	@Override
	public String[] getFilterFileNames() {
		return new String[]{"EFX_P43_clr01.png","EFX_P43_clr01_mask.png","EFX_P43_clr02.png","EFX_P43_clr02_mask.png"};
	}

	/*
	 * (non-Javadoc)
	 * @see jp.melnerex.effect.HappinessEffect#onFilterMethod(java.lang.String, java.lang.String, java.lang.String[])
	 */
	@Override
	public void onFilterMethod(String inPath, String outPath, String... filePaths) {
		super.onFilterMethod(inPath, outPath, filePaths);
		
		// Runs after the base-class step with the same paths and file list.
		ImageFilter.filterP43(inPath, outPath, filePaths);
	}
	
	/*
	 * (non-Javadoc)
	 * @see jp.melnerex.core.EffectInterface#onEffectReset()
	 */
	@Override
	public void onEffectReset() {
		// The restart itself happens at the top of the next onDrawGL, and onUpdate skips updates
		// until then.
		_reset = true;
	}
	
	@Override
	public void onEffectOff() {
		super.onEffectOff();
		
		// The BGM is started with looping on, so it is stopped when the effect is turned off.
		stopBgm();
	}
	
	/*
	 * (non-Javadoc)
	 * @see jp.melnerex.core.EffectInterface#onEffectData(jp.melnerex.core.EffectData)
	 */
	@Override
	public void onEffectData(EffectData effectData) {
		// 顔座標の取得
		ArrayList<FaceData> listFaceData = effectData.getFaces();
		// ソート（顔座標位置順にソート「顔サイズが大きい順」）
		Collections.sort(listFaceData, new FaceComparator());

		// 一番大きい顔にだけアニメを登録
		int faceNum = listFaceData.size();
		// Only the first face in the sorted list, the widest, gets a hand object, created with 0
		// as its constructor argument.
		if (faceNum > 0) {
			_faceObj = new FaceObject(0);
			_faceObj.setFrameAnimationListener(this);
			
			_faceObj.setFace(listFaceData.get(0).getFace(),
							BASE_WIDTH,
							TEXTURE_DX, TEXTURE_DY,
							false);
		}
		
		// The scene object is recreated on every call, whatever the face count, centred at (480,
		// 640) at scale 2.
		_scObj = new FrameAnimeObject();
		_scObj.setFrameAnimationListener(this);
		_scObj.setX(480.0f);
		_scObj.setY(640.0f);
		_scObj.setScale(2.0f);
	}
	
	/*
	 * (非 Javadoc)
	 * @see jp.melnerex.effect.FaceEffect#onUpdate()
	 */
	@Override
	public void onUpdate() {
		// While a reset is pending, nothing advances until onDrawGL has restarted the animations.
		if (_reset) {
			return;
		}
		
		_scObj.update();

		if (_faceObj != null) {
			_faceObj.update();
		}
	}

	/* (非 Javadoc)
	 * @see jp.melnerex.effect.FaceEffect#onDrawGL(javax.microedition.khronos.opengles.GL10)
	 */
	@Override
	public void onDrawGL(GL10 gl) {
		// The flag is cleared first, so the restart runs once per reset; each object is stopped
		// before its texture is swapped.
		if (_reset) {
			_reset = false;
			
			if (_faceObj != null) {
				_faceObj.stop(true);
				// The id TEXTURE_INX_OBJ01 is what the listener receives, so this start plays the
				// move sound and its end chains to OBJ02.
				_faceObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ01], 1, TEXTURE_INX_OBJ01);
				// The hand is started with 2700 as argument, while the scene below is started with
				// none.
				_faceObj.startAnime(2700);
			}

			_scObj.stop(true);
			_scObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC01], 1, TEXTURE_INX_SC01);
			_scObj.startAnime();
			
			// BGM再生
			playSoundBgm(R.raw.p43_01_loop_131217, true);
		}
		
		// 描画
		_scObj.draw(gl);
		// The hand is drawn after the scene, so it comes later in draw order.
		if (_faceObj != null) {
			_faceObj.draw(gl);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see jp.melnerex.core.EffectInterface#getDirName()
	 */
	@Override
	public String getDirName() {
		return DIR_NAME;
	}

	/*
	 * (non-Javadoc)
	 * @see jp.melnerex.core.FilterInterface#onLoadTexture(javax.microedition.khronos.opengles.GL10)
	 */
	@Override
	public void onLoadTexture(GL10 gl) {
		int size = TEXTURE_IMAGES.length;
		
		// アニメーション画像の登録
		if (_frameAnimeTextures == null) {
			_frameAnimeTextures = new FrameAnimeTexture[size];
		}
		
		for (int texturesInx=0; texturesInx<size; ++texturesInx) {
			if (_frameAnimeTextures[texturesInx] != null) {
				_frameAnimeTextures[texturesInx].clear(gl);
			} else {
				_frameAnimeTextures[texturesInx] = new FrameAnimeTexture();
			}
			
			for (int inx=0; inx<TEXTURE_IMAGES[texturesInx].length; ++inx) {
				// Every atlas in a row is added with that row's ANIME_DISTANCE value, 66 for all
				// four rows.
				addFrameAnimeFromTextureAtlas(_frameAnimeTextures[texturesInx], gl, DIR_NAME, TEXTURE_IMAGES[texturesInx][inx], ANIME_DISTANCE[texturesInx], isLocalResource());
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see jp.melnerex.effect.FaceEffect#isDoNoFaceEffect()
	 */
	@Override
	public boolean isDoNoFaceEffect() {
		return true;
	}

	//
	//--- Listener
	//
	
	/*
	 * (non-Javadoc)
	 * @see jp.melnerex.animation.FrameAnimeObject.FrameAnimationListener#onFrameAnimationStart(jp.melnerex.animation.FrameAnimeObject, int)
	 */
	@Override
	public void onFrameAnimationStart(FrameAnimeObject frameAnimeObj, int id) {
		// Only the hand's first stage plays the sound; the OBJ02, SC01 and SC02 starts are silent.
		if(id == TEXTURE_INX_OBJ01) {
			playSoundSe(_soundSe[SE_INX_OBJMOVE]);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see jp.melnerex.animation.FrameAnimeObject.FrameAnimationListener#onFrameAnimationEnd(jp.melnerex.animation.FrameAnimeObject, int)
	 */
	@Override
	public void onFrameAnimationEnd(FrameAnimeObject frameAnimeObj, int id) {
		// The same object that ended is given the follow-on texture and restarted: OBJ01 leads to
		// OBJ02 and SC01 to SC02, while the OBJ02 and SC02 ends match no branch and do nothing.
		if(id == TEXTURE_INX_OBJ01) {
			frameAnimeObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ02], 1, TEXTURE_INX_OBJ02);
			frameAnimeObj.startAnime();
		} else if (id == TEXTURE_INX_SC01) {
			frameAnimeObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC02], 1, TEXTURE_INX_SC02);
			frameAnimeObj.startAnime();
		}
	}
	
	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject frameAnimeObj,
			int id, int frameIndex) {
		// 処理なし
	}
}
