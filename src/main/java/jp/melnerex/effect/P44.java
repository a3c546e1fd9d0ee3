/*
 * Runs a voice-timer sequence: an opening scene, then mouth objects on the faces started one at a
 * time in seeded random order, with a character scene between the first mouth and the rest.
 * onEffectData creates one mouth FaceObject per face plus an opening scene and a character scene.
 * onEffectReset sets a flag, and the next onDrawGL rearms everything, starts the opening with its
 * sound and looping BGM, and gives the character its texture without starting it. From then on the
 * listener drives the flow: the opening end starts the first mouth (or the character when there
 * are no faces), the first mouth end shows the character, the character end starts the next mouth,
 * and later mouth ends start the next mouth after a random wait. _faceInx walks _faceObjs
 * round-robin.
 */
package jp.melnerex.effect;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;

//ハウス音声カメラ（しゃべってタイマー）
public class P44 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener {
	// パス
	private static final String DIR_NAME = "p44";

	// テクスチャ一覧
	private static final int TEXTURE_INX_OBJ01 = 0;
	private static final int TEXTURE_INX_SC01 = 1;
	private static final int TEXTURE_INX_SC02 = 2;
	private static final int TEXTURE_INX_SC03 = 3;
	/**
	 * Row index equals the matching TEXTURE_INX constant; SC01 is built from two atlases and the
	 * other rows from one each.
	 */
	private static final String[][] TEXTURE_IMAGES = {
		{"obj01_0.json"},	// TEXTURE_INX_OBJ01
		{"sc01_0.json", "sc01_1.json"},		// TEXTURE_INX_SC01
		{"sc02_0.json"},		// TEXTURE_INX_SC02
		{"sc03_0.json"},		// TEXTURE_INX_SC03
		};
	// 各テクスチャの１フレーム辺りの再生間隔
	private static final int[] ANIME_DISTANCE = {
		66, 66, 66, 66
		};
	
	// リセットフラグ
	private boolean _reset = false;
	
	// テクスチャ
	private FrameAnimeTexture[] _frameAnimeTextures = null;	// [テクスチャ一覧数]
	// 口OBJ
	private FaceObject[] _faceObjs = null;
	// ハテナSC
	private FrameAnimeObject _scObjOpenning = null;
	// 人物SC
	private FrameAnimeObject _scObjChar = null;
	
	// 口OBJの開始インデックス
	private int _faceInx = 0;
	// キャラクタ表示フラグ
	private boolean _isShowChar = false;
	
	// 乱数クラス
	private Random _random = null;
	
	// SE
	private int[] _soundSe = null;
	private static final int SE_INX_OPENNING = 0;
	/**
	 * Indexes into _soundSe, in the same order as soundIds in the constructor.
	 */
	private static final int SE_INX_GOOD = 1;

	// ベースとなる顔オブジェクトサイズ(手オブジェクトとの比率調整)
	private static final int BASE_WIDTH = 160;
	// テクスチャ位置(顔からの相対位置)
	private static final float TEXTURE_DX = 0.0f;
	/**
	 * With zero offsets, setFace gets the face rect and BASE_WIDTH 160 with no shift.
	 */
	private static final float TEXTURE_DY = 0.0f;
	
	/** 顔をランダムな順にソートするためのクラス */
	private class FaceComparator implements Comparator<FaceData> {
		/**
		 * Seeded from getRandomSeed() when the comparator is built, so each onEffectData sort
		 * draws from a fresh generator with that seed.
		 */
		private Random random = new Random(getRandomSeed());
		
		@Override
		public int compare(FaceData obj1, FaceData obj2) {
			// nextInt(2) gives 0 or 1, so this returns 1 (1-0) or -1 (1-2), never 0; the order
			// comes from the random draws, not from the faces.
			return 1 - random.nextInt(2)*2;
		}
	}
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public P44(Context context) {
		super(context);
		
		// サウンド登録
		int[] soundIds = {
			R.raw.p44_01_131218,	// SE_INX_OPENNING
			R.raw.p44_03_131218,	// SE_INX_GOOD
			};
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
		return new String[]{"EFX_P44_clr01.png","EFX_P44_clr01_mask.png","EFX_P44_clr02.png","EFX_P44_clr02_mask.png"};
	}
	
	/*
	 * (non-Javadoc)
	 * @see jp.melnerex.effect.HappinessEffect#onFilterMethod(java.lang.String, java.lang.String, java.lang.String[])
	 */
	@Override
	public void onFilterMethod(String inPath, String outPath, String... filePaths) {
		super.onFilterMethod(inPath, outPath, filePaths);
		
		ImageFilter.filterP44(inPath, outPath, filePaths);
	}
	
	/*
	 * (non-Javadoc)
	 * @see jp.melnerex.core.EffectInterface#onEffectReset()
	 */
	@Override
	public void onEffectReset() {
		_reset = true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see jp.melnerex.core.EffectInterface#onEffectOff()
	 */
	@Override
	public void onEffectOff() {
		super.onEffectOff();
		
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
		// ソート（ランダムな順に並べ替え）
		Collections.sort(listFaceData, new FaceComparator());

		// Every face gets a mouth, and its constructor argument is its position after the sort;
		// with no faces the array is empty rather than null, so the loops in onUpdate and onDrawGL
		// do nothing.
		int faceNum = listFaceData.size();
		// 口アニメを登録
		_faceObjs = new FaceObject[faceNum];
		for (int faceInx=0; faceInx<faceNum; ++faceInx) {
			_faceObjs[faceInx] = new FaceObject(faceInx);
			_faceObjs[faceInx].setFrameAnimationListener(this);
			
			_faceObjs[faceInx].setFace(listFaceData.get(faceInx).getFace(),
							BASE_WIDTH,
							TEXTURE_DX, TEXTURE_DY,
							false);
		}

		// ハテナSC
		_scObjOpenning = new FrameAnimeObject();
		// Both scene objects are centred at (480, 640) at scale 2; the character gets its texture
		// only during the reset in onDrawGL.
		_scObjOpenning.setFrameAnimationListener(this);
		_scObjOpenning.setX(480.0f);
		_scObjOpenning.setY(640.0f);
		_scObjOpenning.setScale(2.0f);

		// 人物SC
		_scObjChar = new FrameAnimeObject();
		_scObjChar.setFrameAnimationListener(this);
		_scObjChar.setX(480.0f);
		_scObjChar.setY(640.0f);
		_scObjChar.setScale(2.0f);
	}
	
	/*
	 * (非 Javadoc)
	 * @see jp.melnerex.effect.FaceEffect#onUpdate()
	 */
	@Override
	public void onUpdate() {
		// While a reset is pending, updates wait for onDrawGL to rearm the objects.
		if (_reset) {
			return;
		}

		// 顔OBJの更新
		for (FaceObject faceObj : _faceObjs) {
			// _faceObjs, _scObjChar and _scObjOpenning are used unguarded, so onEffectData must
			// have run first.
			faceObj.update();
		}
		
		// 人物SCの更新
		_scObjChar.update();

		// オープニングSCの更新
		_scObjOpenning.update();
	}

	/* (非 Javadoc)
	 * @see jp.melnerex.effect.FaceEffect#onDrawGL(javax.microedition.khronos.opengles.GL10)
	 */
	@Override
	public void onDrawGL(GL10 gl) {
		if (_reset) {
			_reset = false;
			
			// A new generator with the seed is made on every reset, so the random waits in
			// onFrameAnimationEnd restart their sequence; _random is created only here, so a reset
			// must be drawn before any mouth animation ends.
			_random = new Random(getRandomSeed());
			
			// 口OBJのアニメ
			for (FaceObject faceObj : _faceObjs) {
				faceObj.stop(true);
				// Mouths are stopped and given OBJ01 but not started; startNextFaceAnime starts
				// them one at a time later.
				faceObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ01], 1, TEXTURE_INX_OBJ01);
			}
			// Restarts the round-robin at the first face and marks the character as not yet shown,
			// so the first mouth to end reveals the character.
			_faceInx = 0;
			_isShowChar = false;

			// オープニングSC
			_scObjOpenning.stop(true);
			_scObjOpenning.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC01], 1, TEXTURE_INX_SC01);
			_scObjOpenning.startAnime();
			// The opening sound plays as SC01 starts; the BGM call below passes true for looping.
			playSoundSe(_soundSe[SE_INX_OPENNING]);
			// BGM再生
			playSoundBgm(R.raw.p44_02_loop_131218, true);
			
			// キャラクタ登録
			_scObjChar.stop(true);
			// The character is armed with SC03 but not started; it starts from the first mouth
			// end, or from the SC01 end when there are no faces.
			_scObjChar.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC03], 1, TEXTURE_INX_SC03);
		}
		
		// オープニングSC
		_scObjOpenning.draw(gl);
		
		// 顔OBJ
		for (FaceObject faceObj : _faceObjs) {
			// Draw order is opening scene, then mouths, then the character last.
			faceObj.draw(gl);
		}
		
		// 人物SC
		_scObjChar.draw(gl);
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
		// Each mouth start, including every call of startNextFaceAnime that starts one, plays the
		// GOOD sound.
		if (id == TEXTURE_INX_OBJ01) {
			// GOOD音の再生
			playSoundSe(_soundSe[SE_INX_GOOD]);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see jp.melnerex.animation.FrameAnimeObject.FrameAnimationListener#onFrameAnimationEnd(jp.melnerex.animation.FrameAnimeObject, int)
	 */
	@Override
	public void onFrameAnimationEnd(FrameAnimeObject frameAnimeObj, int id) {
		// When the opening ends, the same object switches to SC02, passing -1 where the other
		// stages pass 1, and the face sequence begins.
		if (id == TEXTURE_INX_SC01) {
			// キラキラ表示
			frameAnimeObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC02], -1, TEXTURE_INX_SC02);
			frameAnimeObj.startAnime();
			
			// 口アニメ、顔がなければキャラクタを表示
			if (_faceObjs.length > 0) {
				startNextFaceAnime(0);
			} else {
				// With no faces, the character starts directly with 64*33 = 2112 as argument; its
				// later SC03 end calls startNextFaceAnime, which does nothing on an empty array.
				_scObjChar.startAnime(64*33);
			}
		} else if (id == TEXTURE_INX_OBJ01) {
			frameAnimeObj.stop(true);
			// The first mouth to end reveals the character, and the character's SC03 end starts
			// the next mouth with 0. Every later mouth end starts the next mouth with a random
			// argument from 200 to 9999, since nextInt(9800) gives 0 to 9799.
			if (!_isShowChar) {
				// キャラクタの表示
				_isShowChar = true;
				_scObjChar.startAnime();
			} else {
				// 次のアニメーションの開始
				startNextFaceAnime(_random.nextInt(9800) + 200);
			}
		} else if (id == TEXTURE_INX_SC03) {
			// 口アニメーションの再生
			startNextFaceAnime(0);
		}
	}
	
	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject frameAnimeObj, int id, int frameIndex) {
		// 処理なし
	}
	
	/**
	 * 次のアニメーションを実行
	 * @param offset
	 */
	private void startNextFaceAnime(int offset) {
		// Returns without effect when there are no faces; the inner check keeps _faceInx inside
		// the array.
		if (_faceObjs.length > 0) {
			// 口の作成アニメ
			if (_faceInx < _faceObjs.length) {
				_faceObjs[_faceInx].stop(true);
				// The mouth is stopped before restarting, so a mouth already running is restarted
				// from its beginning with the given offset.
				_faceObjs[_faceInx].startAnime(offset);
				
				// 再生インデックスの更新
				++_faceInx;
				// Wraps round-robin: with three faces the index runs 0, 1, 2, 0, and with one face
				// it stays at 0.
				if (_faceInx >= _faceObjs.length) {
					_faceInx = 0;
				}
			}
		}
	}
}
