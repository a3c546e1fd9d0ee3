/*
 * Shows a seasonal frame effect: two layered objects per face (a main object and a smaller effect
 * object placed from the eye points), a background scene, a header scene and a date text object.
 * onEffectData shuffles the faces with a seeded Random and builds every object; onLoadTexture
 * loads the atlases and the font, and records in _fontLoaded whether the font load succeeded. On
 * the first onDrawGL after onEffectReset, the faces get cumulative random start offsets, the
 * background starts at once, and the header and date text are timed to follow the last face. The
 * listener plays the BGM and sounds when stages start, and on a stage's end swaps the same object
 * to its follow-on texture: OBJ01 to OBJ02, OBJ03 to OBJ04, SC01 to SC02 and SC03 to SC04.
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

// 音声カメラ（花ん雪）
public class P51 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener {
	
	// パス
	private static final String DIR_NAME = "p51";
	
	// テクスチャ一覧
	private static final int TEXTURE_OBJ01 = 0;
	private static final int TEXTURE_OBJ02 = 1;
	private static final int TEXTURE_OBJ03 = 2;
	private static final int TEXTURE_OBJ04 = 3;
	private static final int TEXTURE_OBJ05 = 4;
	private static final int TEXTURE_SC01 = 5;
	private static final int TEXTURE_SC02 = 6;
	private static final int TEXTURE_SC03 = 7;
	private static final int TEXTURE_SC04 = 8;
	/**
	 * Row index equals the matching TEXTURE_ constant; SC01 is built from three atlases, SC02 from
	 * two and the rest from one each.
	 */
	private static final String[][] TEXTURE_IMAGES = {
		{"obj01_0.json"},	// TEXTURE_OBJ01
		{"obj02_0.json"},	// TEXTURE_OBJ02
		{"obj03_0.json"},	// TEXTURE_OBJ03
		{"obj04_0.json"},	// TEXTURE_OBJ04
		{"obj05_0.json"},	// TEXTURE_OBJ05
		{"sc01_0.json","sc01_1.json","sc01_2.json"},	// TEXTURE_SC01
		{"sc02_0.json","sc02_1.json"},	// TEXTURE_SC02
		{"sc03_0.json"},	// TEXTURE_SC03
		{"sc04_0.json"},	// TEXTURE_SC04
		};
	// 各テクスチャの１フレーム辺りの再生間隔
	private static final int[] ANIME_DISTANCE = {
		66, 66, 66, 66, 66, 66, 66, 66, 66
		};
	
	// リセットフラグ
	private boolean _reset = false;
	
	// 顔情報
	private EffectData _effectData = null;
	
	// テクスチャ
	private FrameAnimeTexture[] _frameAnimeTextures = null;	// [テクスチャ一覧数]
	// OBJ
	private FaceObject[] _faceObjects = null;
	// OBJ(エフェクト)
	private FaceObject[] _faceEffObjs = null;
	// SC
	private FrameAnimeObject _scObjBg = null;
	private FrameAnimeObject _scObjHeader = null;
	
	// フォントOBJ
	private P51P52FontObj _fontObj = null;
	// 日付フォントの読み込み成功フラグ
	private boolean _fontLoaded = false;
	
	// ベースとなる顔オブジェクトサイズ(手オブジェクトとの比率調整)
	private static final int TEXTURE_BASE_WIDTH = 300;
	/**
	 * Each face gets both layers: the main object with width 300 and the effect object with 100.
	 */
	private static final int TEXTURE2_BASE_WIDTH = 100;
	// テクスチャ位置(顔からの相対位置)
	private static final float TEXTURE_DX = 0.0f;
	private static final float TEXTURE_DY = -0.2f;
	private static final float TEXTURE2_DX = 0.0f;
	/**
	 * The effect layer sits at -0.6 against -0.2 for the main layer; both offsets go to setFace2
	 * with the eye points.
	 */
	private static final float TEXTURE2_DY = -0.6f;
	// 回転基準
	private static final float TEXTURE_ROTATE = 0.0f;
	
	// SE
	private int[] _soundSe = null;
	private static final int SOUND_SE_FACE1 = 0;
	private static final int SOUND_SE_FACE2 = 1;
	/**
	 * Indexes into _soundSe, in the same order as soundIds in the constructor.
	 */
	private static final int SOUND_SE_DATE = 2;

	/**
	 * 22*57 = 1254 is added to every face's cumulative delay in onDrawGL, so even the first face
	 * gets at least 1254 + 200 = 1454.
	 */
	private static final int ANIME_STAR_FACE = 22*57;			// OBJ開始
	private static final int ANIME_START_DELAY = 200;
	/**
	 * Each face adds nextInt(300) + 200, that is 200 to 499, to a running total, so later faces
	 * always start after earlier ones.
	 */
	private static final int ANIME_START_DELAY_RANGE = 300;
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public P51(Context context) {
		super(context);
		
		// サウンド登録
		int[] soundIds = {
				R.raw.p51_02_1_140227,	// SOUND_SE_FACE1
				R.raw.p51_02_2_140227,	// SOUND_SE_FACE2
				R.raw.p51_03_140226,	// SOUND_SE_DATE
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
		return new String[]{"EFX_P01_msk01.png", "EFX_P01_sc01.png", "EFX_P01_sc01_mask.png",
				"EFX_P01_sc02.png", "EFX_P01_sc02_mask.png", "EFX_P01_sc03.png",
				"EFX_P01_sc03_mask.png", "EFX_P01_sc04.png", "EFX_P01_sc04_mask.png"};
		
	}
	
	@Override
	public void onFilterMethod(String inPath, String outPath, String... filePaths) {
		super.onFilterMethod(inPath, outPath, filePaths);
		
		// Runs after the base-class step with the same paths and file list.
		ImageFilter.filterP51(inPath, outPath, filePaths);
	}
	
	/*
	 * (non-Javadoc)
	 * @see jp.melnerex.core.EffectInterface#onEffectReset()
	 */
	@Override
	public void onEffectReset() {
		// The restart happens at the top of the next onDrawGL, and onUpdate skips updates until
		// then.
		_reset = true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see jp.melnerex.core.EffectInterface#onEffectData(jp.melnerex.core.EffectData)
	 */
	@Override
	public void onEffectData(EffectData effectData) {
		// データ格納
		_effectData = effectData;
		// 顔座標格納
		ArrayList<FaceData> listFaceData = effectData.getFaces();
		// 顔の順番をランダムに並べ替え
		Random random = new Random(getRandomSeed());
		// The same generator is drawn again below for each face's setFace2 boolean, so the face
		// order and those flags both follow from the seed.
		Collections.shuffle(listFaceData, random);
		
		int faceNum = listFaceData.size();
		// The two arrays are parallel, with the same index for the same face; onUpdate indexes
		// both with one counter, so they must keep equal lengths.
		_faceObjects = new FaceObject[faceNum];
		_faceEffObjs = new FaceObject[faceNum];
		// OBJを顔の数だけ生成

		for (int inx=0; inx<faceNum; ++inx) {
			// OBJ
			_faceObjects[inx] = new FaceObject(inx);
			_faceObjects[inx].setFrameAnimationListener(this);
			
			// The main layer gets the eye points, width 300, a random boolean (random.nextInt(2)
			// != 0) and rotation base 0.
			_faceObjects[inx].setFace2(listFaceData.get(inx).getEyeLeft(), listFaceData.get(inx).getEyeRight(),
							TEXTURE_BASE_WIDTH, TEXTURE_DX, TEXTURE_DY, (random.nextInt(2) != 0), TEXTURE_ROTATE);
			// OBJ(エフェクト)
			_faceEffObjs[inx] = new FaceObject(inx);
			_faceEffObjs[inx].setFrameAnimationListener(this);

			// The effect layer uses the eight-argument setFace2 with fixed false, 0 and false, so
			// it gets no random value.
			_faceEffObjs[inx].setFace2(listFaceData.get(inx).getEyeLeft(), listFaceData.get(inx).getEyeRight(),
							TEXTURE2_BASE_WIDTH, TEXTURE2_DX, TEXTURE2_DY, false, 0, false);
		}

		// Both scenes are centred at (480, 640) at scale 2; the header is started in onDrawGL only
		// when there is at least one face.
		_scObjBg = new FrameAnimeObject();
		_scObjBg.setFrameAnimationListener(this);
		_scObjBg.setX(480.0f);
		_scObjBg.setY(640.0f);
		_scObjBg.setScale(2.0f);

		_scObjHeader = new FrameAnimeObject();
		_scObjHeader.setFrameAnimationListener(this);
		_scObjHeader.setX(480.0f);
		_scObjHeader.setY(640.0f);
		_scObjHeader.setScale(2.0f);
		
		// A new font object is made on each call, and onLoadTexture loads the font into whichever
		// instance _fontObj holds at that time.
		_fontObj = new P51P52FontObj(getContext());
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
		
		_scObjBg.update();
		_scObjHeader.update();
		
		// OBJを更新
		for (int inx=0, size=_faceObjects.length; inx<size; ++inx) {
			_faceObjects[inx].update();
			_faceEffObjs[inx].update();
		}
		
		// _fontObj, like the scenes, is used unguarded, so onEffectData must have run first.
		_fontObj.update();
	}
	
	/* (非 Javadoc)
	 * @see jp.melnerex.effect.FaceEffect#onDrawGL(javax.microedition.khronos.opengles.GL10)
	 */
	@Override
	public void onDrawGL(GL10 gl) {
		if (_reset) {
			_reset = false;
			
			int faceAnimeStartWait = ANIME_STAR_FACE;
			// The header's value is this base plus the final running delay, e.g. 1914 + 500 = 2414
			// after two faces that drew 100 and 0.
			int headerAnimeStartWait = 1914;	// header開始

			// 顔の数だけループ
			Random random = new Random(getRandomSeed());
			
			// Trace with draws 100 then 0: the first face gets 300 + 1254 = 1554 and the second
			// 500 + 1254 = 1754.
			int startDelay = 0;
			for (int faceInx=0; faceInx < _faceObjects.length; ++faceInx) {
				// アニメ開始タイミングの算出
				startDelay += random.nextInt(ANIME_START_DELAY_RANGE) + ANIME_START_DELAY;
				
				int startDelayTemp = startDelay + faceAnimeStartWait;
				
				// ランダム判定
				int randV = random.nextInt(2);

				// オブジェクト
				{
					int textureInx;
					if( randV == 0 ){
						textureInx = TEXTURE_OBJ01;
					} else {
						textureInx = TEXTURE_OBJ03;
					}
					
					_faceObjects[faceInx].setFrameAnimeTexture(_frameAnimeTextures[textureInx], 1, textureInx);
					// The main and effect objects get the same value, so both layers of a face
					// start together.
					_faceObjects[faceInx].startAnime(startDelayTemp);
				}
				
				// エフェクトオブジェクト
				_faceEffObjs[faceInx].setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_OBJ05], 1, TEXTURE_OBJ05);
				_faceEffObjs[faceInx].startAnime(startDelayTemp);
			}
			
			// SC
			headerAnimeStartWait += startDelay;
			
			//
			//-- アニメーション開始
			//
			// BG
			_scObjBg.stop(true);
			// The background starts at once, whatever the face count, and its SC01 start event
			// begins the BGM.
			_scObjBg.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_SC01], 1, TEXTURE_SC01);
			_scObjBg.startAnime();
			// Header
			_scObjHeader.stop(true);
			_scObjHeader.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_SC03], 1, TEXTURE_SC03);
			// With no faces, the header holds SC03 but is never started, and the date text is not
			// started either.
			if (_faceObjects.length > 0) {
				_scObjHeader.startAnime(headerAnimeStartWait);
			}
			
			// フォントオブジェクト初期化
			if (_fontLoaded) {
				// The date is set only after a successful font load; otherwise setDate is skipped.
				_fontObj.setDate(_effectData.getDate());
			}
			if (_faceObjects.length > 0) {
				// The text starts 22*15 = 330 after the header value, e.g. 2414 + 330 = 2744.
				_fontObj.startAnimation(headerAnimeStartWait + 22*15);	// Headerの後に出すように
			}
		}
		
		// OBJを描画
		for (FaceObject object : _faceObjects) {
			// Draw order is main objects, effect objects, background, header, then the date text
			// at (480, 100).
			object.draw(gl);
		}
		for (FaceObject object : _faceEffObjs) {
			object.draw(gl);
		}
		
		// 背景SC
		_scObjBg.draw(gl);
		
		// Header
		_scObjHeader.draw(gl);
		
		// 日字
		_fontObj.draw(gl, 480.0f, 100.0f);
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
				addFrameAnimeFromTextureAtlas(_frameAnimeTextures[texturesInx], gl, DIR_NAME, TEXTURE_IMAGES[texturesInx][inx], ANIME_DISTANCE[texturesInx], isLocalResource());
			}
		}
		
		// フォントテクスチャ読み込み
		String filePath = DIR_NAME + File.separator + "font.json";
		// In this case the path is prefixed with the download directory path; the same flag is
		// also passed to the font loader.
		if (isLocalResource()) {
			// ローカルリソース
			filePath = DownloadTask.getDownloadDirPath(getContext()) + filePath;
		}
		try {
			// Reset to false before loading, so a failed reload leaves it false; it turns true
			// only if onLoadTexture returns without an exception.
			_fontLoaded = false;
			_fontObj.onLoadTexture(gl, filePath, isLocalResource());
			_fontLoaded = true;
		}catch(Exception e){
			// Any exception is logged and swallowed, so the atlas textures loaded above stay in
			// use and the date is simply not set.
			Debug.error(e);
		}
	}
	
	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject frameAnimeObj,
			int id, int frameIndex) {
		// 処理なし
	}

	/*
	 * (non-Javadoc)
	 * @see jp.melnerex.core.EffectInterface#onEffectOff()
	 */
	@Override
	public void onEffectOff() {
		super.onEffectOff();
		
		// Stops the BGM that the SC01 start event began.
		stopBgm();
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
		// Each face's first stage plays its own sound (OBJ01 or OBJ03), and the header's SC03
		// start plays the date sound; the follow-on stages and OBJ05 start silently.
		if (id == TEXTURE_SC01) {
		    // BGM再生　･･･背景の表示開始と同時
		    playSoundBgm(R.raw.p51_01_loop_140226);
		} else if (id == TEXTURE_OBJ01) {
			// SE再生　　･･･ｵﾌﾞｼﾞｪｸﾄ表示開始時
			playSoundSe(_soundSe[SOUND_SE_FACE1]);
		} else if (id == TEXTURE_OBJ03) {
			// SE再生　　･･･ｵﾌﾞｼﾞｪｸﾄ表示開始時
			playSoundSe(_soundSe[SOUND_SE_FACE2]);
		} else if (id == TEXTURE_SC03) {
			// SE再生		･･･文字の表示開始時
			playSoundSe(_soundSe[SOUND_SE_DATE]);
		}
	}
	
	/*
	 * (非 Javadoc)
	 * @see jp.melnerex.animation.FrameAnimeObject.FrameAnimationListener#onFrameAnimationEnd(jp.melnerex.animation.FrameAnimeObject, int)
	 */
	@Override
	public void onFrameAnimationEnd(FrameAnimeObject frameAnimeObj, int id) {
		// Ends swap the same object to its follow-on texture with -1 as second argument; the
		// follow-on ids and OBJ05 match no branch, so their ends do nothing.
		if (id == TEXTURE_OBJ01) {
			frameAnimeObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_OBJ02], -1, TEXTURE_OBJ02);
			frameAnimeObj.startAnime();
		} else if (id == TEXTURE_OBJ03) {
			frameAnimeObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_OBJ04], -1, TEXTURE_OBJ04);
			frameAnimeObj.startAnime();
		} else if (id == TEXTURE_SC01) {
			frameAnimeObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_SC02], -1, TEXTURE_SC02);
			frameAnimeObj.startAnime();
		} else if (id == TEXTURE_SC03) {
			frameAnimeObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_SC04], -1, TEXTURE_SC04);
			frameAnimeObj.startAnime();
		}
	}
}
