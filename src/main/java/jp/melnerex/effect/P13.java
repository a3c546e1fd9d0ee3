/*
 * Runs a camera-overlay sequence: a boss animation, a laser and a fighter, then per-face
 * animations and a fading effect layer, all with sound effects and a repeating loop sound.
 * onEffectData builds one face object per detected face, widest first, plus five fixed objects.
 * onLoadTexture loads the seven texture groups and binds four of them. A reset request is carried
 * out in the next camera draw, which binds the rest and starts the timeline. Listener callbacks
 * then chain the stages by texture index, so onEffectData must run before onLoadTexture, onUpdate
 * or onDrawGL, which all dereference the objects it creates.
 */
package jp.melnerex.effect;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.animation.Locus;
import jp.melnerex.animation.LocusAnimation;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;

/**
 * 
 * P13 エフェクトです。
 *
 */
public class P13 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener{

//	// ----------------------------------------------------------------------
//	//	定数
//	// ----------------------------------------------------------------------
	
	// 特殊コンポーネント画像用ディレクトリ名
	private static final String			DIR_NAME						= "p13";
	
	// アニメーション開始までの遅延時間
	private static final int			ANIME_START_DELAY				= 200;
	/**
	 * Used as the time coordinate of the alpha track's end point, so the effect object goes from
	 * alpha 0 to 1 over this span.
	 */
	private static final int			ANIME_FADEIN_TIME				= 700;
	
	// テクスチャインデックス
	private static final int			TEXTURE_INX_OBJ01				= 0;
	/**
	 * Each index selects the same row in TEXTURE_IMAGES, TEXTURE_DISTANCE and TEXTURE_SCALES, so
	 * all three tables must keep seven entries in this order. The index is also passed with each
	 * texture binding, and it is what the listener callbacks switch on.
	 */
	private static final int			TEXTURE_INX_OBJ02				= 1;
	private static final int			TEXTURE_INX_SC01				= 2;
	private static final int			TEXTURE_INX_SC02				= 3;
	private static final int			TEXTURE_INX_SC03				= 4;
	private static final int			TEXTURE_INX_CLR07				= 5;
	private static final int			TEXTURE_INX_CLR10				= 6;
	
	// テクスチャ画像ファイル名テーブル
	private static final String[][]		TEXTURE_IMAGES					= {
																			{"obj01_0.json", "obj01_1.json", "obj01_2.json"},
																			{"obj02_0.json"},
																			{"sc01_0.json", "sc01_1.json", "sc01_2.json", "sc01_3.json", "sc01_4.json",
																			 "sc01_5.json", "sc01_6.json", "sc01_7.json", "sc01_8.json"},
																			{"sc02_0.json"},
																			{"sc03_0.json", "sc03_1.json", "sc03_2.json"},
																			{"clr07_0.json"},
																			{"clr10_0.json"},
																			};
	
	// テクスチャ配置距離テーブル
	private static final int[]			TEXTURE_DISTANCE				= {66, 66, 66, 66, 66, 66, 66};
	
	// テクスチャ拡大率テーブル
	private static final float[]		TEXTURE_SCALES					= {1.0f, 1.0f, 2.0f, 2.0f, 2.0f, 1.0f, 2.0f};
	
	// テクスチャ表示位置基準幅
	private static final int			TEXTURE_BASE_WIDTH				= 175;
	
	// テクスチャ表示位置移動距離(X軸)
	private static final float			TEXTURE_DX						=  0.0f;
	
	// テクスチャ表示位置移動距離(Y軸)
	private static final float			TEXTURE_DY						= 0.2f;
	
	
//	// ----------------------------------------------------------------------
//	//	メンバ変数
//	// ----------------------------------------------------------------------
	
	// エフェクト終了数
	private int							_faceEffectEndNum				= 0;
	
	// タイマー
	private Timer						_timer							= null;
	
	// テクスチャクラス
	private FrameAnimeTexture[]			_frameAnimeTextures				= null;
	
	// リセットフラグ
	private boolean						_reset							= false;
	
	// 特殊コンポーネント
	private FaceObject[]				_faceObjects					= null;
	private FrameAnimeObject			_bossObj						= null;
	private FrameAnimeObject			_laserObj						= null;
	private FrameAnimeObject			_fighterObj						= null;
	private FrameAnimeObject			_effectObj						= null;
	private FrameAnimeObject			_copyrightObj					= null;
	
	// サウンドSE
	private int[] _soundSe;
	
	// ----------------------------------------------------------------------
	//	コンストラクタ
	// ----------------------------------------------------------------------
		
	/**
	 * コンストラクタです。
	 * @param context 
	 */
	public P13(Context context) {
		// Each sound id returned by setSoundSe is kept by position. Index 0 is for the boss start,
		// 1 for the laser's frame 0, 2 and 3 for the fighter start, 4 for the face start and 5 for
		// the timer loop.
		super(context);
		final int[] seIds = { R.raw.p13_se_01, R.raw.p13_se_02_130625, R.raw.p13_se_03_130625, R.raw.p13_se_04_130625, R.raw.p13_se_05_130625, R.raw.p13_loop01 };
		_soundSe = new int[seIds.length];
		for(int i=0; i<_soundSe.length; i++) {
			_soundSe[i] = setSoundSe(seIds[i]);
		}
	}
	
	// ----------------------------------------------------------------------
	//	HappinessEffectクラス: 継承メソッド
	// ----------------------------------------------------------------------

	@Override
	public String[] getFilterFileNames() {
		// Six images, each followed by its mask, so the array holds twelve names in image/mask
		// pairs.
		final String[] names = {"EFX_P13_clr01.png", "EFX_P13_clr01_mask.png", "EFX_P13_clr02.png", "EFX_P13_clr02_mask.png",
								"EFX_P13_clr03.png", "EFX_P13_clr03_mask.png", "EFX_P13_clr04.png", "EFX_P13_clr04_mask.png",
								"EFX_P13_clr05.png", "EFX_P13_clr05_mask.png", "EFX_P13_clr06.png", "EFX_P13_clr06_mask.png"};
		return names;
	}

	
	@Override
	public void onFilterMethod(String srcPath, String outPath, String... filterNames) {
		// The base filtering runs first, then the P13-specific filter with the same source, output
		// and names.
		super.onFilterMethod(srcPath, outPath, filterNames);
		ImageFilter.filterP13(srcPath, outPath, filterNames);
	}
	

	@Override
	public void onEffectReset() {
		// Only a flag is set here. The restart itself happens in the next onDrawGL call with
		// isCamera true, and onUpdate skips all updates until then.
		_reset = true;
	}

	@Override
	public void onEffectData(EffectData effectData) {

		// -----------------------------------------------
		//	変数・型宣言
		// -----------------------------------------------
		
		// 顔データ領域
		ArrayList<FaceData> faceDataAry;
		
		// ループ用変数
		int i;
		
		
		// -----------------------------------------------
		//	エフェクトデータ初期化
		// -----------------------------------------------
		
		// 顔データ領域確保
		faceDataAry = effectData.getFaces();

		// 顔データを顔幅降順でソート
		Collections.sort(faceDataAry, new FaceComparator());

		// 変数初期化
		int faceNum = faceDataAry.size();
		// Faces are sorted before this, so index 0 is the widest face. The same index later sets
		// the start delay in onFrameAnimationEnd.
		_faceObjects = new FaceObject[faceNum];
		
		// 特殊コンポーネントを顔数分作成
		for (i = 0; i < faceNum; i++) {
			
			// コンポーネント初期化
			_faceObjects[i] = new FaceObject(i);
			
			// フレームアニメーションコールバックリスナーを登録
			_faceObjects[i].setFrameAnimationListener(this);
			
			// 特徴点座標位置を設定
			_faceObjects[i].setFace2(faceDataAry.get(i).getEyeLeft(), faceDataAry.get(i).getEyeRight(),
									 TEXTURE_BASE_WIDTH, TEXTURE_DX, TEXTURE_DY,
									 false, 0.0f);
			
		}

		// アニメーショントラック作成(アルファ値)
		Locus locusAlpha      = new Locus(0);
		// The track goes from value 0.0 at time 0 to 1.0 at ANIME_FADEIN_TIME.
		locusAlpha.addPoint(0.0f, 0.0f);
		locusAlpha.addPoint(1.0f, ANIME_FADEIN_TIME);
		LocusAnimation locusAnimeAlpha = new LocusAnimation();
		locusAnimeAlpha.setLocus(locusAlpha, 0);
		
		// 各コンポーネント作成
		_bossObj      = new FrameAnimeObject();
		_bossObj.setFrameAnimationListener(this);
		_bossObj.setX(480.0f);
		_bossObj.setY(640.0f);
		_laserObj     = new FrameAnimeObject();
		_laserObj.setFrameAnimationListener(this);
		_laserObj.setX(480.0f);
		_laserObj.setY(640.0f);
		_fighterObj   = new FrameAnimeObject();
		_fighterObj.setFrameAnimationListener(this);
		_fighterObj.setX(480.0f);
		_fighterObj.setY(640.0f);
		_effectObj    = new FrameAnimeObject();
		_effectObj.setFrameAnimationListener(this);
		_effectObj.setX(480.0f);
		_effectObj.setY(640.0f);
		// Alpha starts at 0 so the effect stays invisible until its alpha track runs.
		_effectObj.setAlpha(0.0f);
		_effectObj.setAlphaAnime(locusAnimeAlpha);
		_copyrightObj = new FrameAnimeObject();
		_copyrightObj.setFrameAnimationListener(this);
		_copyrightObj.setX(480.0f);
		_copyrightObj.setY(640.0f);
	}

	
	/**
	 * Left empty; updates are driven through the overload that takes a pause flag.
	 */
	@Override
	public void onUpdate() {
	}
	

	@Override
	public void onUpdate(boolean isPause) {

		// -----------------------------------------------
		//	ポーズ
		// -----------------------------------------------
		
		if (isPause || _reset) {
			// While a reset is pending the objects are not updated. This keeps them from advancing
			// before onDrawGL rebinds and restarts them.
			return;
		}
		
		// -----------------------------------------------
		//	ループ用変数宣言
		// -----------------------------------------------
		
		// ループ用
		int i, faceNum;

		
		// -----------------------------------------------
		//	更新処理
		// -----------------------------------------------

		// 顔数分をループ処理
		faceNum = _faceObjects.length;
		for (i = 0; i < faceNum; i++) {
			_faceObjects[i].update();
		}
	
		// 更新処理(エフェクト毎に異なった処理を記述)
		_bossObj.update();
		_laserObj.update();
		_fighterObj.update();
		_effectObj.update();
	}

	
	@Override
	public void onEffectOff() {
		if (_timer != null) {
            // Stopping the effect cancels the loop sound timer; the null check allows repeated
            // calls.
            _timer.cancel();
            _timer = null;
        }
	}
	
	
	@Override
	public boolean isDoNoFaceEffect() {
		// Returning true lets the effect run with zero faces. In that case _faceObjects is empty,
		// the fighter's end starts only the effect object, and the laser sound check in
		// onFrameAnimationChangeFrame never passes, since 0 < 0 is false.
		return true;
	}
	
	
	@Override
	public void onDestroy() {
		// Base cleanup runs first, then the timer is cancelled so the loop sound stops.
		super.onDestroy();
		
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
	}

	/**
	 * Left empty; drawing goes through the overload with camera flags.
	 */
	@Override
	public void onDrawGL(GL10 gl) {
	}
	
	@Override
	public void onDrawGL(GL10 gl, boolean isCamera, int camId) {
		
		// -----------------------------------------------
		//	フラグが立っていない際は通過しない
		// -----------------------------------------------
		
		if (isCamera) {
			
			// -----------------------------------------------
			//	ループ用変数宣言
			// -----------------------------------------------
			
			// ループ用
			int i, faceNum;
			
			// -----------------------------------------------
			//	リセット処理
			// -----------------------------------------------
			if (_reset) {
				// The flag is cleared first so this block runs once per reset request. The end
				// counter goes back to 0 so the laser sound check starts fresh.
				_reset = false;
				_faceEffectEndNum = 0;
				
				faceNum = _faceObjects.length;
				for (i = 0; i < faceNum; i++) {
					// Faces are stopped and rebound to OBJ01, because a previous run may have left
					// them on the looping OBJ02 texture.
					_faceObjects[i].stop(true);
					_faceObjects[i].setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ01], 1, TEXTURE_INX_OBJ01);
				}
				_effectObj.stop(true);
				_effectObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_CLR10], -1, TEXTURE_INX_CLR10);
				_effectObj.setScale(TEXTURE_SCALES[TEXTURE_INX_CLR10]);
				_bossObj.startAnime();
				_laserObj.startAnime(ANIME_START_DELAY * 6);
				// The fighter waits for the SC03 frame count times its 66 spacing, plus 1200. For
				// example, 30 frames gives 30 * 66 + 1200 = 3180, in the same units as the other
				// start delays.
				_fighterObj.startAnime((_frameAnimeTextures[TEXTURE_INX_SC03].size() * TEXTURE_DISTANCE[TEXTURE_INX_SC03]) + ANIME_START_DELAY * 6);
				_copyrightObj.startAnime();
			}
			
			// -----------------------------------------------
			//	描画処理
			// -----------------------------------------------
			
			// 顔コンポーネント
			for (FaceObject faObj : _faceObjects) {
				// Draw order is fixed: faces, boss, fighter, effect, then laser last.
				faObj.draw(gl);
			}
			
			// ベースコンポーネント
			_bossObj.draw(gl);
			// The fighter is drawn before the effect and the laser.
			_fighterObj.draw(gl);
			
			// エフェクトコンポーネント
			_effectObj.draw(gl);

			// ベースコンポーネント
			_laserObj.draw(gl);
			
		}

		// -----------------------------------------------
		//	コピーライト
		// -----------------------------------------------
		
		_copyrightObj.draw(gl);
		
	}


	@Override
	public String getDirName() {
		// This name is also passed to the atlas loader in onLoadTexture as the folder for the
		// texture files.
		return DIR_NAME;
	}


	// --------------------------------------------------------
	//	テクスチャデータ読み込み
	// --------------------------------------------------------	

	@Override
	public void onLoadTexture(GL10 gl) {
		
		// -----------------------------------------------
		//	変数・型宣言
		// -----------------------------------------------
		
		// ループ用変数
		int i, j;
		// Seven groups, one per texture index.
		int size = TEXTURE_IMAGES.length;
		
		// -----------------------------------------------
		//	テクスチャ読み込み処理
		// -----------------------------------------------
		
		// テクスチャ配列初期化
		if (_frameAnimeTextures == null) {
			// The array is kept across calls, so a later load reuses the same slots.
			_frameAnimeTextures = new FrameAnimeTexture[size];
		}
		
		for (i = 0; i < size; i++) {
			
			// 既存テクスチャはクリア、未作成なら生成
			if (_frameAnimeTextures[i] != null) {
				// An existing texture is cleared with the current GL object before its frames are
				// loaded again, so repeat loads do not stack frames.
				_frameAnimeTextures[i].clear(gl);
			} else {
				_frameAnimeTextures[i] = new FrameAnimeTexture();
			}
			
			// テクスチャを1枚ずつ読み込み
			for (j = 0; j < TEXTURE_IMAGES[i].length; j++) {
				// Atlas files are added in table order, each with its group's frame spacing from
				// TEXTURE_DISTANCE.
				addFrameAnimeFromTextureAtlas(_frameAnimeTextures[i], gl, DIR_NAME, TEXTURE_IMAGES[i][j], TEXTURE_DISTANCE[i], isLocalResource());
			}
		}
		
		_bossObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC01], 1, TEXTURE_INX_SC01);
		_bossObj.setScale(TEXTURE_SCALES[TEXTURE_INX_SC01]);
		_laserObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC02], -1, TEXTURE_INX_SC02);
		_laserObj.setScale(TEXTURE_SCALES[TEXTURE_INX_SC02]);
		_fighterObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC03], 1, TEXTURE_INX_SC03);
		_fighterObj.setScale(TEXTURE_SCALES[TEXTURE_INX_SC03]);
		_copyrightObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_CLR07], -1, TEXTURE_INX_CLR07);
		_copyrightObj.setScale(TEXTURE_SCALES[TEXTURE_INX_CLR07]);
	}

	
	// --------------------------------------------------------
	//	public メソッド(コンポーネント)
	// --------------------------------------------------------
	
	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int textureInx) {
		// エフェクト実行サウンド
		if (textureInx == TEXTURE_INX_SC01) {
			// The boss start also restarts the loop timer below.
			playSoundSe(_soundSe[0]);
            // The loop SE first plays 1300 ms after the boss starts, then every 5800 ms on the
            // timer's own thread. It stops when a new run replaces the timer, or when onEffectOff
            // or onDestroy cancels it.
            if (_timer != null) {
                _timer.cancel();
            }
            _timer = new Timer();
            _timer.scheduleAtFixedRate(new TimerTask() {
                // This runs on the timer's thread, not on the thread that calls the listener
                // methods.
                @Override
                public void run() {
                    playSoundSe(_soundSe[5]);
                }
            }, 1300, 5800);
		} else if (textureInx == TEXTURE_INX_SC03) {
			// The fighter start plays two sound effects together.
			playSoundSe(_soundSe[2]);
			playSoundSe(_soundSe[3]);
		} else if (textureInx == TEXTURE_INX_OBJ01) {
			// This fires once per face, when its staggered OBJ01 animation starts.
			playSoundSe(_soundSe[4]);
		}
	}

	
	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int textureInx) {

		// -----------------------------------------------
		//	変数・型宣言
		// -----------------------------------------------

		// ループ用
		int i, faceNum;
		
		// -----------------------------------------------
		//	アニメーション終了処理
		// -----------------------------------------------

		if (textureInx == TEXTURE_INX_OBJ01) {
			// 顔アニメーションの場合
			
			// 顔アニメ終了カウンタインクリメント
			_faceEffectEndNum++;
			
			// アニメテクスチャを切り替え
			obj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ02], -1, TEXTURE_INX_OBJ02);
			// The face moves straight to OBJ02 bound with -1. The counter above records how many
			// faces have finished OBJ01.
			obj.startAnime();
			
		} else if (textureInx == TEXTURE_INX_SC01) {
			// ボスアニメの場合

			obj.stop(true);
		
		} else if (textureInx == TEXTURE_INX_SC03) {
			
			// 戦闘機アニメの場合
			obj.stop(true);
			
			// 顔コンポーネント
			faceNum = _faceObjects.length;
			// Faces start in sorted order, 200 apart. For three faces the delays are 0, 200 and
			// 400.
			for (i = 0; i < faceNum; i++) {
				_faceObjects[i].startAnime(i * ANIME_START_DELAY);
			}
			_effectObj.startAnime();
			// The effect object is started after its frames begin. Its alpha track from
			// onEffectData is what fades it in over ANIME_FADEIN_TIME.
			_effectObj.start();
			
		}

	}

	
	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int textureInx, int frame) {
		// The laser sound plays each time the laser shows frame 0, but only until every face has
		// finished OBJ01. With three faces it stops once the counter reaches 3.
		if (textureInx == TEXTURE_INX_SC02 && frame == 0
				&& _faceEffectEndNum < _faceObjects.length) {
			playSoundSe(_soundSe[1]);
		}
	}


	// --------------------------------------------------------
	//	private クラス
	// --------------------------------------------------------
	
	/**
	 * 顔データの比較用クラスです。
	 */
	private class FaceComparator implements Comparator<FaceData> {

	    @Override
	    public int compare(FaceData lhs, FaceData rhs) {
	        // Returns 1 when rhs is wider, so wider faces sort first. For example, widths 80 and
	        // 120 put 120 ahead.
	        return (rhs.getFace().width() - lhs.getFace().width()) > 0 ? 1 : -1;
	    }

	}
}
