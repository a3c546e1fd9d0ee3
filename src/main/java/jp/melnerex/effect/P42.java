/*
 * Plays a timed balloon-and-date animation over a photo. Each face outside a fixed top rectangle
 * gets a random face animation, then a balloon that flies to the top centre, and the end of the
 * last balloon starts a chain of scene animations. onEffectData builds every object from the face
 * list, and onLoadTexture fills the shared frame textures on the GL thread. The first onDrawGL
 * after onEffectReset binds those textures and schedules start delays. After that, onUpdate
 * advances and onDrawGL draws every object each frame, while the listener callbacks swap textures
 * and play sounds as animations start, change frame or end.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.RectF;
import android.view.Gravity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.animation.Locus;
import jp.melnerex.animation.LocusAnimation;
import jp.melnerex.animation.TextureObject;
import jp.melnerex.core.Debug;
import jp.melnerex.core.DownloadTask;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;
import jp.melnerex.gl.Texture;
import jp.melnerex.gl.atlas.TextureAtlas;

/**
 * P42
 */
public class P42 extends HappinessEffect
implements FrameAnimeObject.FrameAnimationListener, LocusAnimation.LocusAnimationListener {

	/**
	 * ディレクトリ名
	 */
	private static final String DIR_NAME = "p42";

	/**
	 * Frame interval passed to addFrameAnimeFromTextureAtlas for every object texture; onDrawGL
	 * also multiplies it by a face texture's frame count to hold each balloon back until its face
	 * animation has played, e.g. 30 frames × 66 = 1980.
	 */
	private static final int ANIME_DISTANCE = 66; // アニメ同士固定なので変更なし
	/*
	 * フレームアニメアイDリスト
	 */
	// 基本アニメアニメID
	/**
	 * 基本アニメ-顔01
	 */
	private static final int ANIME_ID_FACE_01 = 0;
	/**
	 * 基本アニメ-顔02
	 */
	private static final int ANIME_ID_FACE_02 = 1;
	/**
	 * 基本アニメ-顔03
	 */
	private static final int ANIME_ID_FACE_03 = 2;
	/**
	 * 基本アニメ-顔→風船01
	 */
	private static final int ANIME_ID_2BALLOON_01 = 1000;
	/**
	 * 基本アニメ-顔→風船02
	 */
	private static final int ANIME_ID_2BALLOON_02 = 1001;
	/**
	 * 基本アニメ-顔→風船03
	 */
	private static final int ANIME_ID_2BALLOON_03 = 1002;
	/**
	 * 基本アニメ-風船
	 */
	private static final int ANIME_ID_2BALLOON_LAST = 1100;
	/**
	 * 背景アニメ－基本
	 */
	private static final int ANIME_ID_BALLOON_DEF = 2000;
	/**
	 * 背景アニメ－フラッシュ
	 */
	private static final int ANIME_ID_BALLOON_FLASH = 2001;
	/**
	 * 背景アニメ－キラキラ
	 */
	private static final int ANIME_ID_BALLOON_KIRA = 2002;
	/**
	 * 背景アニメ－日付バースト
	 */
	private static final int ANIME_ID_DATE_OPEN = 2003;
	/**
	 * 背景アニメ－日付ループ
	 */
	private static final int ANIME_ID_DATE_LOOP = 2004;
	/**
	 * 背景アニメ－フォント
	 */
	private static final int ANIME_ID_FONT = 5000;
	/**
	 * 背景アニメ－虹
	 */
	private static final int ANIME_ID_RAINBOW_OPEN = 6000;
	/**
	 * 背景アニメ－虹ループ
	 */
	private static final int ANIME_ID_RAINBOW_LOOP = 6100;
	/**
	 * 背景アニメ－ハッピーネス！
	 */
	private static final int ANIME_ID_FINALE_OPEN = 7000;
	/**
	 * 背景アニメ－ハッピーネス！ループ
	 */
	private static final int ANIME_ID_FINALE_LOOP = 7100;

	/*
	 * SEリスト
	 */
	private static final int SOUND_SE_KISS_YELLOW = 1;
	/**
	 * 赤キスマーク
	 */
	private static final int SOUND_SE_KISS_RED = 2;
	/**
	 * ビオレット
	 */
	private static final int SOUND_SE_KISS_BIORET = 3;
	/**
	 * ハート
	 */
	private static final int SOUND_SE_HEART = 4;
	/**
	 * Indexes into _soundSe, which holds clip handles in the order of soundSeIds in the
	 * constructor; index 5 is the sixth clip there.
	 */
	private static final int SOUND_SE_BALLOON = 5;
	private static final int SOUND_SE_TO_30TH = 6;
	private static final int SOUND_SE_LIGHT = 7;
	private static final int SOUND_SE_DATE_FLAG = 8;
	private static final int SOUND_SE_DATE = 9;
	/**
	 * ファイナレ
	 */
	private static final int SOUND_SE_FINALE = 10;
	/**
	 * ファイナレループ
	 */
	private static final int SOUND_SE_FINALE_LOOP = 11;

	/**
	 * 基準幅（使われている画像の幅）
	 */
	private static final int BASE_WIDTH = 100;
	/**
	 * 基準位置Y（使われている画像の作れた画像用補正位置Y）
	 */
	private static final float BASE_DY = 0;
	/**
	 * 基準位置X（使われている画像の作れた画像用補正位置X）
	 */
	private static final float BASE_DX = 0;

	/**
	 * Stagger between faces: face i starts after i × 200, and the rainbow and finale start times
	 * also grow by 200 per face.
	 */
	private static final int FACE2FACE_DELAY = 200;

	/**
	 * Each row's atlases are appended into one FrameAnimeTexture at the same index of
	 * _frameAnimeObjTextures: rows 0–2 are the face animations chosen at random, row 3 the date
	 * opening and row 4 the date loop.
	 */
	private static final String[][] IMAGE_OBJ_NAMES = new String[][]{
		{"obj01_0.json", "obj01_1.json"},
		{"obj02_0.json", "obj02_1.json"},
		{"obj03.json"},
		{"obj07_0.json", "obj07_1.json", "obj07_2.json"},
		{"obj08.json"},
	};

	/**
	 * Each row becomes the texture at the same index of _frameAnimeScTextures: rows 0–2 are
	 * balloon flights matched to the face row, 3 and 4 the scene loop and flash, 6 and 7 finale
	 * opening and loop, 8 and 9 rainbow opening and loop; row 5 has no files and gets no frames.
	 */
	private static final String[][] IMAGE_SCS = new String[][] {
		{
			"base_sc01_0.json",
			"base_sc01_1.json",
			"base_sc01_2.json",
			"base_sc01_3.json",
			"base_sc01_4.json",
			"base_sc01_5.json",
			"base_sc01_6.json",
		},
		{
			"base_sc02_0.json",
			"base_sc02_1.json",
			"base_sc02_2.json",
			"base_sc02_3.json",
			"base_sc02_4.json",
			"base_sc02_5.json",
			"base_sc02_6.json",
		},
		{
			"base_sc03_0.json",
			"base_sc03_1.json",
			"base_sc03_2.json",
			"base_sc03_3.json",
			"base_sc03_4.json",
			"base_sc03_5.json",
			"base_sc03_6.json",
		},
		{"base_sc04.json"}, // ベース背景
		{"base_sc06.json"}, // 雪とかのベース背景
		{

		},
		{
			"sc01_0.json",
			"sc01_1.json",
			"sc01_2.json",
			"sc01_3.json",
			"sc01_4.json",
			"sc01_5.json",
			"sc01_6.json",
			"sc01_7.json",
			"sc01_8.json",
			"sc01_9.json",
			"sc01_10.json",
			"sc01_11.json",
			"sc01_12.json",
			"sc01_13.json",
			"sc01_14.json",
			"sc01_15.json",
			"sc01_16.json",
			"sc01_17.json",
			"sc01_18.json",
			"sc01_19.json",
			"sc01_20.json",
			"sc01_21.json",
			"sc01_22.json",
			"sc01_23.json",
			"sc01_24.json",
			"sc01_25.json",
		},
		{
			"sc02_0.json",
			"sc02_1.json",
			"sc02_2.json",
			"sc02_3.json",
		},
		{
			"sc03_0.json",
		},
		{
			"sc04_0.json",
		},
	};

	/**
	 * Frame interval per IMAGE_SCS row, read by row index in onLoadTexture, so it needs at least
	 * as many entries as IMAGE_SCS has rows (ten each here).
	 */
	private static final int[] ANIME_DISTANCE_SC = new int[] {
		66,66,66,66,66,
		66,66,66,66,66
	};

	private static final int SNOW_ANIME_DISTANCE = 500;

	private static final int FONT_DOT_D = 6;
	private static final int FONT_DOT_D2 = -3;
	private static final int FONT_W = 20;

	private static final int FLY_BALLOON_DX = 20;
	private static final int FLY_BALLOON_DY = 20;

	private static final int DATE_Y = 1110;
	private static final int DATE_X = 570;
	/**
	 * One x,y position per digit object, in the same order as the date indexes used in onDrawGL;
	 * all ten share y 1110.
	 */
	private static final int[][] FONT_XY = {
		{570, 1110},
		{590, 1110},
		{610, 1110},
		{630, 1110},
		{644, 1110},
		{661, 1110},
		{681, 1110},
		{695, 1110},
		{712, 1110},
		{732, 1110}
	};

	/**
	 * Delay step between digit fade-ins once the date opening reaches frame 14: digit i starts
	 * after i × 60.
	 */
	private static final int FONT_ANIME_DISTANCE = 60;
	/**
	 * End value of the digit alpha locus, which runs from 0 at point 0 to this value at point 1.
	 */
	private static final int FONT_ANIME_ALPHA = 300;
	private static float FONT_SCALE = 1.2f;

	/**
	 * 顔→フキダシ＋ラブリーアニメオブジェクト
	 */
	private FrameAnimeTexture[] _frameAnimeObjTextures = null;

	/**
	 * Sized to twice the IMAGE_SCS rows, but onLoadTexture fills only indices below
	 * IMAGE_SCS.length, and the animations here use indices 0–9.
	 */
	private FrameAnimeTexture[] _frameAnimeScTextures = null;

	/**
	 * 風船：リストは人単位
	 */
	private FaceObject[] _faceObjs = null;

	/**
	 * 風船：リストは人単位
	 */
	private FrameAnimeObject[] _flyObjs = null;

	/**
	 * 30周年背景アニメ
	 */
	private FrameAnimeObject _sceneObj = null;

	private FrameAnimeObject _dateObj = null;

	private FrameAnimeObject _rainbowObj = null;

	private FrameAnimeObject _finaleObj = null;

	/**
	 * Set by onEffectReset; while it is true onUpdate does nothing, and the next onDrawGL clears
	 * it after rebinding textures and rescheduling every animation.
	 */
	private boolean _reset = false;

	private TextureObject[] _fontsObjs = null;

	/**
	 * Digit glyphs from font.json; stays null if that atlas never loaded, and onDrawGL then leaves
	 * the digits without a texture.
	 */
	private Texture[] _fontTextures = null;

	private Locus _fontLocus = null;

	/**
	 * Kept from onEffectData so that onDrawGL can read the date when it applies a reset.
	 */
	private EffectData _effectData = null;

	/**
	 * サウンドエフェクト
	 */
	private int[] _soundSe = null;


	/**
	 * コンストラクタ
	 */
	public P42(Context context) {
		super(context);

		// サウンドエフェクト
		final int[] soundSeIds = {
			R.raw.p02_se_01,
			R.raw.p02_se_02,
			R.raw.p02_se_03,
			R.raw.p02_se_04,
			R.raw.p02_se_05,

			R.raw.p01_se_01,
			R.raw.p01_se_03,
			R.raw.p01_se_04,
			R.raw.p01_07_130311,
			R.raw.p01_08_130311,
			R.raw.p42_02_131206,
			R.raw.p41_01_loop,   //ファイナレループ
		};
		// Registers each clip and keeps the returned handle at the same position, which is what
		// the SOUND_SE_ constants index.
		_soundSe = new int[soundSeIds.length];
		for (int i = 0; i < _soundSe.length; ++i) {
			_soundSe[i] = setSoundSe(soundSeIds[i]);
		}
		// Only empty textures are created here; their frames are loaded later in onLoadTexture,
		// which needs a GL context.
		if (_frameAnimeObjTextures == null) {
			_frameAnimeObjTextures = new FrameAnimeTexture[IMAGE_OBJ_NAMES.length];
			for(int i =0 ;i<IMAGE_OBJ_NAMES.length;i++){
				_frameAnimeObjTextures[i] = new FrameAnimeTexture();
			}
		}
		if (_frameAnimeScTextures == null) {
			int n = IMAGE_SCS.length + IMAGE_SCS.length;
			_frameAnimeScTextures = new FrameAnimeTexture[n];
			for(int i =0 ;i<n;i++){
				_frameAnimeScTextures[i] = new FrameAnimeTexture();
			}
		}
	}

	/**
	 * フィルター名
	 *
	 * @return
	 */
	@Override
	public String[] getFilterFileNames() {
		return new String[] {
			"EFX_P02_sc01.png",
			"EFX_P02_sc01_mask.png",
			"EFX_P02_sc02.png",
			"EFX_P02_sc02_mask.png",
		};
	}

	/**
	 * フィルター処理
	 */
	@Override
	public void onFilterMethod(String in, String out, String... filterNames) {
		// Runs the base filtering first, then the P02 image filter with the same input, output and
		// filter names.
		super.onFilterMethod(in, out, filterNames);
		// フィルター
		ImageFilter.filterP02Mediterranean(in, out, filterNames);
	}

	/**
	 * リセット
	 */
	@Override
	public void onEffectReset() {
		_reset = true;
	}

	/**
	 * エフェクト開始
	 */
	@Override
	public void onEffectData(EffectData data) {
		// Rebuilds every object from the data; textures are not bound here but at the next reset
		// in onDrawGL.
		_effectData = data;
		ArrayList<FaceData> datas = data.getFaces();
		int nn = datas.size();
		// 30th顔除外
		ArrayList<FaceData> data30t = new ArrayList<FaceData>();
		// Faces that touch this top-centre rectangle are dropped; e.g. a face spanning x 50–150 is
		// kept, while one spanning x 200–300 near the top is removed.
		RectF f30t = new RectF(225.0f, 0.0f, 735.0f, 435.0f);

		for(int i=0;i<nn;i++){
			if(!RectF.intersects(f30t, datas.get(i).getFace())){
				data30t.add(datas.get(i));
			}
		}
		int n = data30t.size();
		// With BASE_DY 0 this ratio is 0.
		float r = BASE_DY / (float) BASE_WIDTH;
		// Seeded from getRandomSeed, the same seed onDrawGL uses, so the balloon offsets repeat
		// for a given seed.
		Random random = new Random(getRandomSeed());
		// 顔からフキダシまでの位置はX座標から求める X座標をチャッキリソートサせる！
		Collections.sort(data30t, new FaceComparator());
		_faceObjs = new FaceObject[n]; // 顔オブジェクト（フライオブジェクトの補佐）
		_flyObjs = new FrameAnimeObject[n]; // フライオブジェクト

		for (int i = 0; i < n; i++) {
			RectF rect = data30t.get(i).getFace();
			// Faces whose centre is at x 480 or more are mirrored, and so is their balloon.
			boolean reflex = (rect.centerX()) < (480.0f) ? false : true;
			_faceObjs[i] = new FaceObject(i);
			_faceObjs[i].setFrameAnimationListener(this);
			_faceObjs[i].setFace(rect, BASE_WIDTH, r, BASE_DX, reflex);

			// Random start near the top centre: x lands in 450–469 and y in 0–19, and the
			// FLY_BALLOON shifts then give 470–489 and −20 to −1.
			int x = 460 + random.nextInt(20) - 10;
			int y = 10 + random.nextInt(20) - 10;
			_flyObjs[i] = new FrameAnimeObject();
			_flyObjs[i].setFrameAnimationListener(this);
			_flyObjs[i].setX(x+FLY_BALLOON_DX);
			_flyObjs[i].setY(y-FLY_BALLOON_DY);
			_flyObjs[i].setAnchor(Gravity.CENTER);
			_flyObjs[i].setScale(2);
			_flyObjs[i].setReflex(reflex);

		}
		_sceneObj = new FrameAnimeObject();
		_sceneObj.setFrameAnimationListener(this);
		_sceneObj.setX(480);
		_sceneObj.setY(0);
		_sceneObj.setAnchor(Gravity.CENTER);
		_sceneObj.setScale(2);

		_finaleObj = new FrameAnimeObject();
		_finaleObj.setFrameAnimationListener(this);
		_finaleObj.setX(480);
		_finaleObj.setY(640);
		_finaleObj.setScale(2);

		_rainbowObj = new FrameAnimeObject();
		_rainbowObj.setFrameAnimationListener(this);
		_rainbowObj.setX(480);
		_rainbowObj.setY(640);
		_rainbowObj.setScale(4);

		_dateObj = new FrameAnimeObject();
		_dateObj.setFrameAnimationListener(this);
		_dateObj.setX(480);
		_dateObj.setY(0);
		_dateObj.setAnchor(Gravity.CENTER);
		_dateObj.setScale(2);

		// Ten digit objects, one per FONT_XY row, start fully transparent until their alpha
		// animation runs.
		n = 10;
		_fontsObjs = new TextureObject[n];
		for(int i =0;i<n;i++){
			_fontsObjs[i] = new TextureObject();
			_fontsObjs[i].setScale(FONT_SCALE);
			_fontsObjs[i].setX(FONT_XY[i][0]);
			_fontsObjs[i].setY(FONT_XY[i][1]);
			_fontsObjs[i].setAlpha(0);
		}
	}

	/**
	 * フレーム毎の更新処理
	 */
	@Override
	public void onUpdate() {
		// Nothing advances while a reset is pending; onEffectData must have run first, since
		// _faceObjs is read without a null check.
		if (_reset) return;
		int n = _faceObjs.length;
		for(int i =0;i<n;i++){
			_faceObjs[i].update();
			_flyObjs[i].update();
		}
		_sceneObj.update();
		_finaleObj.update();
		_rainbowObj.update();
		_dateObj.update();
		n = _fontsObjs.length;
		for(int i =0;i<n;i++){
			_fontsObjs[i].update();
		}
	}

	/**
	 * フレーム毎の描画処理
	 */
	@Override
	public void onDrawGL(GL10 gl) {
		/* 描画に必要なパラメータをリセット */
		if (_reset) {
			_reset = false;
			// Same seed as onEffectData, so each reset picks the same face animations again.
			Random random = new Random(getRandomSeed());
			if(_faceObjs!=null){
				int n = _faceObjs.length;
				for(int i = 0;i<n;i++){
					// The value 0–2 picks both the face texture row and the matching balloon row.
					int id= random.nextInt(3);
					int id2= i * FACE2FACE_DELAY;
					_faceObjs[i].setFrameAnimeTexture(_frameAnimeObjTextures[id], 1, getFaceAnimeId(id));
					_faceObjs[i].startAnime(id2);
					// Only the last face's balloon uses ANIME_ID_2BALLOON_LAST, whose end starts
					// the scene flash; with no faces that chain never starts.
					_flyObjs[i].setFrameAnimeTexture(_frameAnimeScTextures[id], 1, i==n-1 ? 1100 : getFace2BalloonId(id));
					// The balloon waits for the whole face animation plus the stagger; e.g. a
					// 20-frame face at i = 2 starts its balloon after 20 × 66 + 400 = 1720.
					_flyObjs[i].startAnime(_frameAnimeObjTextures[id].size() * ANIME_DISTANCE + id2);
				}
				_rainbowObj.setFrameAnimeTexture(_frameAnimeScTextures[8], 1, ANIME_ID_RAINBOW_OPEN);
				_finaleObj.setFrameAnimeTexture(_frameAnimeScTextures[6], 1, ANIME_ID_FINALE_OPEN);
				// With no faces, the rainbow and finale are bound but never started.
				if(n>0){
					_rainbowObj.startAnime((n * FACE2FACE_DELAY) +  4500);
					_finaleObj.startAnime((n *FACE2FACE_DELAY) +  2500);
				}

			}
			// The scene loops (count −1) on the base background until the last balloon ends.
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, ANIME_ID_BALLOON_DEF);
			_sceneObj.startAnime();
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[3], 1, ANIME_ID_DATE_OPEN);
			// The date opening is bound but held; it is started when the scene flash ends.
			_dateObj.stop(true);
			_fontLocus = new Locus(0);
			_fontLocus.addPoint(0, 0);
			_fontLocus.addPoint(1, FONT_ANIME_ALPHA);
			int n = _fontsObjs.length;
			// Digit texture indexes for the effect's date, one per digit object; each inx[i] must
			// be a valid index into _fontTextures.
			int[] inx = P01Castle.getIndexFromDateString(P01Castle.getDateString(_effectData.getDate()));
			for(int i =0;i<n;i++){
				LocusAnimation anime = new LocusAnimation();
				anime.setLocus(_fontLocus , ANIME_ID_FONT + i);
				anime.setLocusAnimationListener(this);
				anime.setRepeat(false);
				_fontsObjs[i].setAlphaAnime(anime);
				if(_fontTextures!=null){
					_fontsObjs[i].setTexture(_fontTextures[inx[i]]);
				}
			}
		}
		// Draw order sets the layering: rainbow at the back, then scene, balloons, faces, finale,
		// date and digits on top.
		_rainbowObj.draw(gl);
		_sceneObj.draw(gl);
		int n = _faceObjs.length;
		for(int i =0;i<n;i++){
			_flyObjs[i].draw(gl);
		}
		for(int i =0;i<n;i++){
			_faceObjs[i].draw(gl);
		}
		_finaleObj.draw(gl);
		_dateObj.draw(gl);
		n = _fontsObjs.length;
		for(int i =0;i<n;i++){
			_fontsObjs[i].draw(gl);
		}
	}

	/**
	 * 顔→風船アニメ切り替え
	 * @param type
	 * @return
	 */
	private int getFace2BalloonId(int type){
		// Maps 0–2 to the three balloon flight IDs; any other value falls back to
		// ANIME_ID_2BALLOON_01.
		int rc = ANIME_ID_2BALLOON_01;
		switch(type){
			case 0:
				rc =ANIME_ID_2BALLOON_01;
				break;
			case 1:
				rc =ANIME_ID_2BALLOON_02;
				break;
			case 2:
				rc =ANIME_ID_2BALLOON_03;
				break;
		}
		return rc;
	}
	/**
	 * 顔だけのアクションアニメ切り替え
	 * @param type
	 * @return
	 */
	private int getFaceAnimeId(int type){
		// Maps 0–2 to the three face IDs; any other value falls back to ANIME_ID_FACE_01.
		int rc = ANIME_ID_FACE_01;
		switch(type){
			case 0:
				rc =ANIME_ID_FACE_01;
				break;
			case 1:
				rc =ANIME_ID_FACE_02;
				break;
			case 2:
				rc =ANIME_ID_FACE_03;
				break;
		}
		return rc;
	}

	/**
	 * テクスチャを読み込むときはこちらのメソッドで
	 */
	@Override
	public void onLoadTexture(GL10 gl) {
		int n = IMAGE_OBJ_NAMES.length;
		for (int i = 0; i < n; i++) {
			String[] fs = IMAGE_OBJ_NAMES[i];
			// Clearing first makes a reload replace the frames instead of appending to them.
			if (_frameAnimeObjTextures[i] != null)_frameAnimeObjTextures[i].clear(gl);
			for (int j=0;j < fs.length;j++) {
				// All atlases of a row are appended in order to one texture with the same frame
				// interval.
				addFrameAnimeFromTextureAtlas(_frameAnimeObjTextures[i], gl, DIR_NAME, fs[j], ANIME_DISTANCE, isLocalResource());
			}
			Debug.log("obj_" + (i + 1) + " load ok.");
		}
		n = IMAGE_SCS.length;
		for (int i = 0; i < n; i++) {
			String[] fs = IMAGE_SCS[i];
			if (_frameAnimeScTextures[i] != null)_frameAnimeScTextures[i].clear(gl);
			for (int j=0;j < fs.length;j++) {
				addFrameAnimeFromTextureAtlas(_frameAnimeScTextures[i], gl, DIR_NAME, fs[j], ANIME_DISTANCE_SC[i], isLocalResource());
			}
		}
		// フォント
		try {
			String path = DIR_NAME + File.separator + "font.json";
			if (isLocalResource()) {
				// Downloaded assets sit under the download directory, so the relative path is
				// prefixed, and the last argument of createTextureAtlas follows the same
				// local-resource choice.
				path = DownloadTask.getDownloadDirPath(getContext()) + path;
			}
			TextureAtlas atlas = TextureAtlas.createTextureAtlas(getContext(), gl, path, isLocalResource() ? 1 : 0);
			n = atlas.length();
			_fontTextures = new Texture[n];
			for (int i = 0; i < n; i++) {
				_fontTextures[i] = atlas.get(i);
			}
		}
		catch (Exception e) {
			// A failure is only logged; _fontTextures keeps whatever it held before.
			Debug.error(e);
		}
	}


	/**
	 * フレームアニメーション開始
	 */
	@Override
	public void onFrameAnimationStart(FrameAnimeObject object, int id) {
		// IDs 0–2 are the face animations and share one start sound; every balloon flight ID,
		// including the last, shares another.
		if(id ==ANIME_ID_FACE_01||id ==ANIME_ID_FACE_02||id ==ANIME_ID_FACE_03){
			playSoundSe(_soundSe[SOUND_SE_BALLOON]);
		}
		else if(id ==ANIME_ID_2BALLOON_01||id ==ANIME_ID_2BALLOON_02||id ==ANIME_ID_2BALLOON_03||id ==ANIME_ID_2BALLOON_LAST){
			playSoundSe(_soundSe[SOUND_SE_TO_30TH]);
		}
		else if(id ==ANIME_ID_DATE_OPEN){
			playSoundSe(_soundSe[SOUND_SE_DATE_FLAG]);
		}
		else if(id ==ANIME_ID_BALLOON_FLASH){
			playSoundSe(_soundSe[SOUND_SE_FINALE]);
			// The one-shot finale clip and the loop clip start together; the loop is played with
			// the extra arguments true and 0.5f.
			playSoundSe(_soundSe[SOUND_SE_FINALE_LOOP],true,0.5f);
		}

	}

	/**
	 * アニメーション終了
	 */
	@Override
	public void onFrameAnimationEnd(FrameAnimeObject object, int id) {
		// Stage chain: last balloon → scene flash → sparkle loop plus date opening → date loop;
		// the rainbow and finale each switch from their opening to their loop.
		if(id == ANIME_ID_2BALLOON_LAST){
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[4], 1, ANIME_ID_BALLOON_FLASH);
			_sceneObj.startAnime();
		}
		else if(id == ANIME_ID_BALLOON_FLASH){
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, ANIME_ID_BALLOON_KIRA);
			_sceneObj.startAnime();
			_dateObj.startAnime();
		}
		else if(id == ANIME_ID_DATE_OPEN){
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[4], -1, ANIME_ID_DATE_LOOP);
			_dateObj.startAnime();
		}
		else if(id == ANIME_ID_RAINBOW_OPEN){
			_rainbowObj.setFrameAnimeTexture(_frameAnimeScTextures[9], -1, ANIME_ID_RAINBOW_LOOP);
			_rainbowObj.startAnime();
		}
		else if(id == ANIME_ID_FINALE_OPEN){
			_finaleObj.setFrameAnimeTexture(_frameAnimeScTextures[7], -1, ANIME_ID_FINALE_LOOP);
			_finaleObj.startAnime();
		}
	}

	/**
	 * フレームアニメーション切り替え
	 * @param object
	 * @param id
	 */
	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject object, int id, int frame) {
		// IDs 0–2 are the face animations; each plays its kiss and heart sounds at fixed frame
		// numbers.
		if(id ==0){
			if(frame == 9){
				playSoundSe(_soundSe[SOUND_SE_KISS_RED]);
			}
			else if(frame == 10){
				playSoundSe(_soundSe[SOUND_SE_HEART]);
			}
		}
		else if(id ==1){
			if(frame == 4){
				playSoundSe(_soundSe[SOUND_SE_KISS_YELLOW]);
			}
			else if(frame == 14){
				playSoundSe(_soundSe[SOUND_SE_HEART]);
			}
		}
		else if(id ==2){
			if(frame == 13){
				playSoundSe(_soundSe[SOUND_SE_KISS_BIORET]);
			}
			else if(frame == 15){
				playSoundSe(_soundSe[SOUND_SE_HEART]);
			}
		}
		else if(id ==ANIME_ID_2BALLOON_01 || id ==ANIME_ID_2BALLOON_02 || id ==ANIME_ID_2BALLOON_03 || id ==ANIME_ID_2BALLOON_LAST){
			if(frame == 21){
				playSoundSe(_soundSe[SOUND_SE_LIGHT]);
			}
		}
		else if(id ==ANIME_ID_DATE_OPEN){
			if(frame == 14){
				// 日付出現　フォントリールラウンチ
				for(int i =0;i<_fontsObjs.length;i++){
					// Starts each digit's alpha animation with a 60 step stagger, e.g. the tenth
					// digit after 540.
					_fontsObjs[i].start(i * FONT_ANIME_DISTANCE);
				}
			}
		}

	}

	/**
	 * フォントアニメーション
	 */
	@Override
	public void onLocusAnimationStart(LocusAnimation animation, int id) {
		// Only the first digit's locus (ID 5000) plays the date sound; the others carry 5001–5009.
		if(id ==ANIME_ID_FONT){
			playSoundSe(_soundSe[SOUND_SE_DATE]);
		}
	}

	@Override
	public void onLocusAnimationEnd(LocusAnimation animation, int id) {

	}

	@Override
	public boolean isDoNoFaceEffect() {
		return true;
	}

	/**
	 * テクスチャの保存ディレクトリ名を返すメソッド
	 */
	@Override
	public String getDirName() {
		return DIR_NAME;
	}

	/**
	 * 顔をX座標の降順に並べるソート
	 */
	private class FaceComparator implements Comparator<FaceData> {

		@Override
		public int compare(FaceData arg0, FaceData arg1) {
			// Descending by centre X: returns 1 when arg1 lies further right, and −1 otherwise,
			// including for equal centres.
			return arg1.getFace().centerX() - arg0.getFace().centerX() > 0 ? 1 : -1;
		}

	}


}
