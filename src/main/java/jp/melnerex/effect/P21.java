/*
 * Plays a balloon-and-date animation over a photo on the GL thread. onEffectData keeps the faces
 * that lie outside a fixed top-centre rectangle, sorts them right to left and builds a face object
 * and a large balloon object for each one, plus background, ghost, date and ten digit objects.
 * onLoadTexture fills the frame textures from JSON atlases. onEffectReset only raises a flag, and
 * the next onDrawGL picks colours, assigns textures, starts the animations and then draws every
 * frame. The listener callbacks chain the later steps: last balloon, then flash, then the date
 * opening, with the digits and the ghost started at set frames. onEffectData must run before the
 * first onUpdate or onDrawGL, because both read the objects it creates.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.RectF;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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

public class P21 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener,
		LocusAnimation.LocusAnimationListener {

	/**********************************
	 * テクスチャアトラスリソース
	 **********************************/
	private static final String DIR_NAME = "p21";
	/**
	 * Rows 0 to 2 are indexed by a random colour and drive the face animation. Row 6 is the date
	 * opening and row 7 the date loop. Rows 3 to 5 load nothing, so their textures stay empty.
	 */
	private static final String[][] IMAGE_OBJS = {
			{"obj01.json"}, // 0
			{"obj02.json"}, // 1
			{"obj03.json"}, // 2
			{},             // 3
			{},             // 4
			{},             // 5
			{"obj07_0.json", "obj07_1.json", "obj07_2.json"}, // 日付オープン
			{"obj08.json"}, // 日付ループ
	};

	/**
	 * Rows 0 to 2 are the per-colour balloon scenes, row 3 the background loop, row 4 the flash
	 * and row 6 the ghost. Row 5 is empty. The seventh file of a row may be split on low-density
	 * screens in onLoadTexture.
	 */
	public static final String[][] IMAGE_SCS = {
			{"sc01_0.json", "sc01_1.json", "sc01_2.json", "sc01_3.json", "sc01_4.json", "sc01_5.json", "sc01_6.json"}, // 0
			{"sc02_0.json", "sc02_1.json", "sc02_2.json", "sc02_3.json", "sc02_4.json", "sc02_5.json", "sc02_6.json"}, // 1
			{"sc03_0.json", "sc03_1.json", "sc03_2.json", "sc03_3.json", "sc03_4.json", "sc03_5.json", "sc03_6.json"}, // 2
			{"sc04.json"}, // 背景空バルーン
			{"sc06.json"}, // 背景空バルーンきらり
			{}, // 5
			{"ext_sc01_0.json", "ext_sc01_1.json", "ext_sc01_2.json", "ext_sc01_3.json", "ext_sc01_4.json"}, // お化け
	};

	/**********************************
	 * スケール
	 **********************************/
	private static final int   BASE_WIDTH  = 100; // 各フレームオリジナルベース幅
	/**
	 * For faces whose centre is on the right, onEffectData negates this x step and mirrors the
	 * face.
	 */
	private static final float BASE_DX     = -1.8f; // x移動
	private static final float BASE_DY     = -0.6f; // y移動

	/**********************************
	 * 表示位置
	 **********************************/
	private static final int DATE_X = 570; // 日付の表示位置
	/**
	 * FONT_XY holds ten positions, one per character of a yyyy.MM.dd string. Digits step 20 apart,
	 * and the steps narrow around the dots at offsets 74 and 125.
	 */
	private static final int DATE_Y = 1110;

	/**********************************
	 * 定数
	 **********************************/
	private static final int [] ANIME_DISTANCE_SC = { // コマ数毎index
			50,50,50,50,50,50,50,66,
	};

	/**********************************
	 * 配置座標
	 **********************************/
	private static final int [][] FONT_XY = { // フォントxy
			{DATE_X,      DATE_Y},
			{DATE_X + 20, DATE_Y},
			{DATE_X + 40, DATE_Y},
			{DATE_X + 60, DATE_Y},
			{DATE_X + 74, DATE_Y},
			{DATE_X + 91, DATE_Y},
			{DATE_X + 111, DATE_Y},
			{DATE_X + 125, DATE_Y},
			{DATE_X + 142, DATE_Y},
			{DATE_X + 162, DATE_Y},
	};

	/**
	 * This is the frame spacing for every object atlas and the time unit for a balloon's start
	 * delay. Scene rows use ANIME_DISTANCE_SC[row] instead.
	 */
	private static final int ANIME_DISTANCE = 50;  // 共通コマ数毎
	/**
	 * The balloon offsets are nextInt(20) minus 10, so each ranges from -10 to 9.
	 */
	private static final int FLY_BALLOON_DX = 20;
	private static final int FLY_BALLOON_DY = 20;

	/**
	 * Face i starts i × 200 after the reset. For example, the third face (i = 2) waits 400.
	 */
	private static final int FACE2FACE_DELAY = 200;

	private static final int FONT_W         = 20;
	private static final int FONT_DOT_D     = 6;
	private static final int FONT_DOT_D2    = -3;
	/**
	 * Digit i starts its fade i × 60 after frame 14 of the date opening.
	 */
	private static final int FONT_ANIME_DISTANCE = 60;
	private static float FONT_SCALE         = 1.2f;
	/**
	 * This is the end value of the digit alpha locus, which goes from 0 at point 0 to this value
	 * at point 1.
	 */
	private static final int  FONT_ANIME_ALPHA = 300;

	/**********************************
	 * アニメID
	 **********************************/
	private static final int ANIME_ID_FACE_01 = 0;   // 各色のもじもじ
	/**
	 * ID ranges are kept apart so the callbacks can dispatch on the id alone. Face IDs 0 to 2
	 * follow the colour index.
	 */
	private static final int ANIME_ID_FACE_02 = ANIME_ID_FACE_01 + 1;
	private static final int ANIME_ID_FACE_03 = ANIME_ID_FACE_02 + 1;

	private static final int ANIME_ID_2BALLOON_01 = 1000;  // 各色の2つバルーン
	private static final int ANIME_ID_2BALLOON_02 = ANIME_ID_2BALLOON_01 + 1;
	private static final int ANIME_ID_2BALLOON_03 = ANIME_ID_2BALLOON_02 + 1;
	/**
	 * Only the last face's balloon gets this ID, and its end starts the flash.
	 */
	private static final int ANIME_ID_2BALLOON_LAST = 1100;

	private static final int ANIME_ID_BALLOON_DEF = 2000;  // 背景空バルーンループ
	private static final int ANIME_ID_BALLOON_FLASH = ANIME_ID_BALLOON_DEF + 1; // 背景空バルーンきらり
	private static final int ANIME_ID_BALLOON_KIRA  = ANIME_ID_BALLOON_FLASH + 1; // 背景空バルーンきら
	private static final int ANIME_ID_DATE_OPEN     = ANIME_ID_BALLOON_KIRA + 1; // 日づけオープン
	private static final int ANIME_ID_DATE_LOOP     = ANIME_ID_DATE_OPEN + 1; // 日づけループ

	/**
	 * Digit loci use 5000 + i, so only the first digit matches this constant in
	 * onLocusAnimationStart.
	 */
	private static final int ANIME_ID_FONT          = 5000; // 数字たち

	private static final int ANIME_ID_OBAKE         = 6000;

	private FrameAnimeTexture [] _frameAnimeObjTextures = null;
	private FrameAnimeTexture [] _frameAnimeScTextures = null;
	private TextureObject [] _fontsObjs = null;
	private Texture []       _fontTextures = null;
	private Locus _fontLocus = null;
	private FaceObject [] _faceObjs = null;
	private FrameAnimeObject [] _flyObjs = null;
	private FrameAnimeObject _sceneObj = null;
	private FrameAnimeObject _dateObj = null;
	private FrameAnimeObject _obakeObj = null;

	/**
	 * Set by onEffectReset and cleared by the next onDrawGL, which restarts everything. While it
	 * is set, onUpdate does nothing.
	 */
	private boolean _reset = false;
	/**
	 * Holds the colour of the last face, which decides the frame (24 or 28) for the last balloon's
	 * sound.
	 */
	private int _lastColor = 0;
	private EffectData _effectData = null;
	/**
	 * Sound handles in the same order as the raw resource list in the constructor, and the
	 * callbacks index into this array.
	 */
	private int [] _soundSe = null;

	public P21(Context context) {
		super(context);

		// サウンドデータ
		int [] soundsSe = {
				R.raw.p01_se_01,
				R.raw.p01_se_02,
				R.raw.p01_se_03,
				R.raw.p01_se_04,
				R.raw.p01_se_05,
				R.raw.p01_07_130311,
				R.raw.p01_08_130311,
				R.raw.p02_se_01,
				R.raw.p21_se_02_130805,
		};
		// Each raw resource is registered once, and the handle returned by setSoundSe is kept for
		// playSoundSe.
		_soundSe = new int[soundsSe.length];
		for ( int i=0; i<_soundSe.length; i++ ) {
			_soundSe[i] = setSoundSe(soundsSe[i]);
		}


		// テクスチャアトラスデータの登録
		if ( _frameAnimeObjTextures == null ) {
			// Creates one empty texture per atlas row. onLoadTexture clears and refills them.
			_frameAnimeObjTextures = new FrameAnimeTexture[IMAGE_OBJS.length];
			for ( int i=0; i<IMAGE_OBJS.length; i++ ) {
				_frameAnimeObjTextures[i] = new FrameAnimeTexture();
			}
		}
		if ( _frameAnimeScTextures == null ) {
			_frameAnimeScTextures = new FrameAnimeTexture[IMAGE_SCS.length];
			for ( int i=0; i<IMAGE_SCS.length; i++ ) {
				_frameAnimeScTextures[i] = new FrameAnimeTexture();
			}
		}

	}


	@Override
	public String[] getFilterFileNames() {
		return new String[] {
				"EFX_P01_msk01.png",
				"EFX_P01_sc01.png",
				"EFX_P01_sc01_mask.png",
				"EFX_P01_sc02.png",
				"EFX_P01_sc02_mask.png",
				"EFX_P01_sc03.png",
				"EFX_P01_sc03_mask.png",
				"EFX_P01_sc04.png",
				"EFX_P01_sc04_mask.png",
		};
	}

	@Override
	public void onFilterMethod(String srcPath, String dstPath, String... params) {
		super.onFilterMethod(srcPath, dstPath, params);
		// The base filter runs first, then the castle filter on the same source, destination and
		// params.
		ImageFilter.filterP01Castle(srcPath, dstPath, params);
	}

	@Override
	public void onEffectReset() {
		// Only the flag is set. The restart itself happens in the next onDrawGL call on the GL
		// thread.
		_reset = true;
	}

	@Override
	public void onEffectData(EffectData data) {
		_effectData = data;
		// 対象となる顔を抽出して長いFrameAnimeObjを作る
		ArrayList<FaceData> dataFaces = data.getFaces();
		int n = dataFaces.size();
		ArrayList<FaceData> faces = new ArrayList<FaceData>();
		// Faces touching this rectangle are dropped. A face spanning x 100 to 200 is kept, while
		// one centred at (480, 200) is removed.
		RectF rect30th = new RectF(225,0,735,435);
		for ( int i=0; i<n; i++ ) {
			if ( !RectF.intersects(rect30th, dataFaces.get(i).getFace()) ) {
				faces.add(dataFaces.get(i));
			}
		}
		n = faces.size();

		// The seed comes from getRandomSeed, and onDrawGL seeds its own Random the same way, so
		// offsets and colours repeat for a given seed.
		final Random random = new Random(getRandomSeed());
		// Sorts by descending centre x, so index 0 is the rightmost face and the last index is the
		// leftmost.
		Collections.sort(faces, new FaceComparator());

		_faceObjs = new FaceObject[n];
		_flyObjs = new FrameAnimeObject[n];
		for ( int i=0; i<n; i++ ) {

			RectF rect = faces.get(i).getFace();
			// A centre x of 480 or more mirrors both the face and its balloon.
			boolean reflex = (rect.centerX() >= 480) ? true: false;

			_faceObjs[i] = new FaceObject(i);
			_faceObjs[i].setFrameAnimationListener(this);
			_faceObjs[i].setFace(rect, BASE_WIDTH, reflex ? -BASE_DX: BASE_DX, BASE_DY, reflex);

			// 大きいバブル用
			int _dx = random.nextInt(FLY_BALLOON_DX) - FLY_BALLOON_DX/2;
			int _dy = random.nextInt(FLY_BALLOON_DY) - FLY_BALLOON_DY/2;
			_flyObjs[i] = new FrameAnimeObject();
			_flyObjs[i].setFrameAnimationListener(this);
			_flyObjs[i].setX(480 + _dx);
			_flyObjs[i].setY(0+ _dy - 10);
			_flyObjs[i].setAnchor(17);
			_flyObjs[i].setScale(2f);
			_flyObjs[i].setReflex(reflex);

		}
		// 空バルーン
		{
			_sceneObj = new FrameAnimeObject();
			_sceneObj.setFrameAnimationListener(this);
			_sceneObj.setX(480);
			_sceneObj.setY(0);
			_sceneObj.setAnchor(17);
			_sceneObj.setScale(2f);
		}
		// お化け
		{
			_obakeObj = new FrameAnimeObject();
			_obakeObj.setFrameAnimationListener(this);
			_obakeObj.setX(480);
			_obakeObj.setY(640);
			_obakeObj.setScale(2.5f);
		}

		// 日づ
		{
			_dateObj = new FrameAnimeObject();
			_dateObj.setFrameAnimationListener(this);
			_dateObj.setX(480);
			_dateObj.setY(0);
			_dateObj.setAnchor(17);
			_dateObj.setScale(2f);
		}

		// 日づフォント用テクスチャオブジェクト
		{
			// Ten digit objects at FONT_XY start fully transparent until their alpha animation
			// runs.
			n = 10;
			_fontsObjs = new TextureObject[n];
			for ( int i=0; i<n; i++ ) {
				_fontsObjs[i] = new TextureObject();
				_fontsObjs[i].setScale(FONT_SCALE);
				_fontsObjs[i].setX(FONT_XY[i][0]);
				_fontsObjs[i].setY(FONT_XY[i][1]);
				_fontsObjs[i].setAlpha(0); // 透明
			}
		}
	}

	/**
	 * Returns one font index per character. Digits give their value and anything else gives 10, so
	 * "12.3" becomes [1, 2, 10, 3].
	 */
	public static int [] getIndexFromDateString (String date) {
		int [] indexes = null;
		int n = date.length();
		indexes = new int[n];
		for ( int i=0; i<n; i++ ) {
			indexes[i] = getFontInx(date.charAt(i));
		}
		return indexes;
	}

	/**
	 * Integer.parseInt on a one-character string throws for any non-digit, and that leaves the
	 * default 10.
	 */
	private static int getFontInx(char c) {
		int num = 10; //取れなかったらドットに
		try {
			num = Integer.parseInt(""+c);
		} catch ( NumberFormatException e ) {
		}
		return num;
	}

	/**
	 * A four-digit year gives ten characters here, which matches the ten digit objects and FONT_XY
	 * entries.
	 */
	public static String getDateString(Date date) {
		SimpleDateFormat	formatter	= new SimpleDateFormat("yyyy.MM.dd");
		String dateString = formatter.format(date);
		return dateString;
	}

	@Override
	public void onUpdate() {
		// While a reset is pending, no object advances before onDrawGL restarts them.
		if ( _reset ) {
			return;
		}

		int n = _faceObjs.length;
		for ( int i=0; i<n; i++ ) {
			_faceObjs[i].update();
			_flyObjs[i].update();
		}
		_sceneObj.update();
		_obakeObj.update();
		_dateObj.update();
		n = _fontsObjs.length;
		for ( int i=0; i<n; i++ ) {
			_fontsObjs[i].update();
		}
	}

	private int getFace2BalloonId (int color) {
		// Any colour outside 0 to 2 keeps the colour-0 ID.
		int ret = ANIME_ID_2BALLOON_01;
		switch ( color ) {
		case 0:
			ret = ANIME_ID_2BALLOON_01;
			break;
		case 1:
			ret = ANIME_ID_2BALLOON_02;
			break;
		case 2:
			ret = ANIME_ID_2BALLOON_03;
			break;
		}
		return ret;
	}

	private int getFaceAnimeId(int color) {
		int ret = ANIME_ID_FACE_01;
		switch ( color ) {
		case 0:
			ret = ANIME_ID_FACE_01;
			break;
		case 1:
			ret = ANIME_ID_FACE_02;
			break;
		case 2:
			ret = ANIME_ID_FACE_03;
			break;
		}
		return ret;
	}

	@Override
	public void onDrawGL(GL10 gl) {

		if ( _reset ) {
			_reset = false;
			// The Random is created from the same seed as in onEffectData.
			final Random random = new Random(getRandomSeed());

			if ( _faceObjs != null ) {
				final int n = _faceObjs.length;

				for ( int i=0; i<n; i++ ) {
					// The colour from 0 to 2 picks both the texture row and the animation ID.
					final int color = random.nextInt(3);
					final int delay = i * FACE2FACE_DELAY;
					_faceObjs[i].setFrameAnimeTexture(_frameAnimeObjTextures[color], 1, getFaceAnimeId(color));
					_faceObjs[i].startAnime(delay);

					if ( i == n - 1 ) _lastColor = color;
					_flyObjs[i].setFrameAnimeTexture(_frameAnimeScTextures[color], 1,
							(i==n - 1)? ANIME_ID_2BALLOON_LAST: getFace2BalloonId(color));
					// A balloon starts after its face animation: frame count × 50 + delay. A
					// 20-frame face with i = 1 starts its balloon at 20 × 50 + 200 = 1200.
					_flyObjs[i].startAnime(_frameAnimeObjTextures[color].size() * ANIME_DISTANCE + delay);
				}
			}

			// The second argument is -1 for the background and date loops and 1 for the one-shot
			// animations.
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, ANIME_ID_BALLOON_DEF);
			_sceneObj.startAnime();
			_obakeObj.setFrameAnimeTexture(_frameAnimeScTextures[6], 1, ANIME_ID_OBAKE);
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[6], 1, ANIME_ID_DATE_OPEN);
			// The date object shows its first frame but stays still until the flash ends.
			_dateObj.stop(true); // アニメだけど0枚目を表示
			// With no faces, no balloon ever ends with the LAST ID, so that end is called here
			// directly to start the flash.
			if ( _faceObjs == null || _faceObjs.length == 0 ) {
				onFrameAnimationEnd(_sceneObj, ANIME_ID_2BALLOON_LAST);
			}

			{
				// フォントのアルファアニメ
				_fontLocus = new Locus(0);
				_fontLocus.addPoint(0, 0);
				_fontLocus.addPoint(1, FONT_ANIME_ALPHA);
				int n1=_fontsObjs.length;
				// Each character of the formatted effect date gives the texture index for the
				// matching digit object.
				int [] dateTexInxs = getIndexFromDateString(getDateString(_effectData.getDate()));
				for ( int i=0; i<n1; i++ ) {
					final LocusAnimation fontAnimation = new LocusAnimation();
					fontAnimation.setLocus(_fontLocus, i+ANIME_ID_FONT);
					fontAnimation.setLocusAnimationListener(this);
					fontAnimation.setRepeat(false);
					_fontsObjs[i].setAlphaAnime(fontAnimation);
					// If the font atlas failed to load, the digits keep no texture.
					if ( _fontTextures != null ) {
						_fontsObjs[i].setTexture(_fontTextures[dateTexInxs[i]]);
					}
				}
			}
		}

		// The draw order sets the layering: background, balloons, faces, date, digits, and the
		// ghost on top.
		_sceneObj.draw(gl);

		int n = _faceObjs.length;
		for ( int i=0; i<n; i++ ) {
			_flyObjs[i].draw(gl);
		}
		for ( int i=0; i<n; i++ ) {
			_faceObjs[i].draw(gl);
		}

		_dateObj.draw(gl);

		{
			n = _fontsObjs.length;
			for ( int i=0; i<n; i++ ) {
				_fontsObjs[i].draw(gl);
			}
		}
		_obakeObj.draw(gl);

	}

	@Override
	public void onLoadTexture(GL10 gl) {
		// オブジェクト
		for ( int i=0; i<IMAGE_OBJS.length; i++ ) {
			if ( _frameAnimeObjTextures[i] != null ) {
				_frameAnimeObjTextures[i].clear(gl);
			}
			for ( int j=0; j<IMAGE_OBJS[i].length; j++ ) {
				// Each atlas file appends its frames to the row's texture, spaced by
				// ANIME_DISTANCE.
				addFrameAnimeFromTextureAtlas(_frameAnimeObjTextures[i], gl, DIR_NAME, IMAGE_OBJS[i][j], ANIME_DISTANCE, isLocalResource());
			}
			Debug.log("obj_"+(i+1)+ " load ok.");
		}
		// シーン
		for ( int i=0; i<IMAGE_SCS.length; i++ ) {
			if ( _frameAnimeScTextures[i] != null ) {
				_frameAnimeScTextures[i].clear(gl);
			}
			for ( int j=0; j<IMAGE_SCS[i].length; j++ ) {
				int div = 1;
				// For the seventh file only, a density below 3 splits it in two.
				if ( j == 6 ) { // 7枚目だけ低密度では分割
					div = getDensity() < 3 ? 2: 1;
				}
				addFrameAnimeFromTextureAtlas(_frameAnimeScTextures[i], gl, DIR_NAME, IMAGE_SCS[i][j], ANIME_DISTANCE_SC[i], div, isLocalResource());
			}
			Debug.log("sc_"+(i+1)+ " load ok.");
		}

		// 日づけ用フォント
		try {
			String atlasPath = DIR_NAME + File.separator + "font.json";
			if ( isLocalResource() ) {
				// Local resources are read from the download directory, and the last argument
				// tells createTextureAtlas which source to use (1 local, 0 otherwise).
				atlasPath = DownloadTask.getDownloadDirPath(getContext()) + atlasPath;
			}
			TextureAtlas fontAtlas = TextureAtlas.createTextureAtlas(getContext(), gl, atlasPath, isLocalResource() ? 1: 0);
			int n = fontAtlas.length();
			_fontTextures = new Texture[n];
			for ( int i=0; i<n; i++ ) {
				_fontTextures[i] = fontAtlas.get(i);
			}
		} catch ( Exception e ) {
			Debug.error(e);
		}
	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {
		// Plays the start sound for each kind of animation: face, balloon, flash, date opening and
		// ghost.
		if ( id == ANIME_ID_FACE_01 || id == ANIME_ID_FACE_02 || id == ANIME_ID_FACE_03 ) {
			Debug.log("playSound 0");
			playSoundSe(_soundSe[0]); // 共通開始音
		} else if ( id == ANIME_ID_2BALLOON_01 || id == ANIME_ID_2BALLOON_02 || id == ANIME_ID_2BALLOON_03 || id == ANIME_ID_2BALLOON_LAST ) {
			Debug.log("playSound 2");
			playSoundSe(_soundSe[2]); // 共通爆発beam音
		} else if ( id == ANIME_ID_BALLOON_FLASH ) {
			playSoundSe(_soundSe[7]);
		} else if ( id == ANIME_ID_DATE_OPEN ) {
			playSoundSe(_soundSe[5]);
		} else if ( id == ANIME_ID_OBAKE ) {
			playSoundSe(_soundSe[8]);
		}
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
		// The end of the last balloon plays the flash once. The flash end switches the background
		// to its looping ID and starts the date opening, and the date opening end starts the date
		// loop.
		if ( id == ANIME_ID_2BALLOON_LAST ) {
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[4], 1, ANIME_ID_BALLOON_FLASH);
			_sceneObj.startAnime();
		} else if ( id == ANIME_ID_BALLOON_FLASH ) {
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, ANIME_ID_BALLOON_KIRA);
			_sceneObj.startAnime();
			_dateObj.startAnime();
		} else if ( id == ANIME_ID_DATE_OPEN ) {
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[7], -1, ANIME_ID_DATE_LOOP);
			_dateObj.startAnime();
		} else if ( id == ANIME_ID_OBAKE ) {
			// The ghost stops on its first frame after playing once.
			_obakeObj.stop(true);
		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id, int frame) {
		if ( id == ANIME_ID_FACE_01 || id == ANIME_ID_FACE_02 || id == ANIME_ID_FACE_03 ) {
			// Plays a frame-timed sound. Colour 1 balloons sound at frame 24, the others at 28.
			if ( frame == 13 ) {
				playSoundSe(_soundSe[1]); // 共通ポン音
			}
		} else if ( id == ANIME_ID_2BALLOON_01 ) {
			if ( frame == 28 ) {
				playSoundSe(_soundSe[3]);
			}
		} else if ( id == ANIME_ID_2BALLOON_02 ) {
			if ( frame == 24 ) {
				playSoundSe(_soundSe[3]);
			}
		} else if ( id == ANIME_ID_2BALLOON_03 ) {
			if ( frame == 28 ) {
				playSoundSe(_soundSe[3]);
			}
		} else if ( id == ANIME_ID_2BALLOON_LAST ) {
			// The last balloon uses the frame of its colour, stored in _lastColor.
			if ( frame == (_lastColor == 1 ? 24 : 28) ) {
				playSoundSe(_soundSe[3]);
			}
		} else if ( id == ANIME_ID_DATE_OPEN ) {
			// Frame 14 of the date opening starts all ten digit fades, staggered by
			// FONT_ANIME_DISTANCE.
			if ( frame == 14 ) {
				for ( int i=0; i<_fontsObjs.length; i++ ) {
					_fontsObjs[i].start(i * FONT_ANIME_DISTANCE);
				}
			}
		} else if ( id == ANIME_ID_BALLOON_FLASH ) {
			// Frame 5 of the flash starts the ghost.
			if ( frame == 5 ) {
				_obakeObj.startAnime();
			}
		}
	}


	@Override
	public void onLocusAnimationStart(LocusAnimation animation, int id) {
		// Only the first digit's locus has ID 5000, so this sound plays once per date.
		if ( id == ANIME_ID_FONT ) {
			playSoundSe(_soundSe[6]);
		}
	}


	@Override
	public void onLocusAnimationEnd(LocusAnimation animation, int id) {
	}

	/**
	 * Orders faces by descending centre x. It never returns 0, so equal centres are both reported
	 * as "less".
	 */
	private class FaceComparator implements Comparator<FaceData> {
		@Override
		public int compare(FaceData o1, FaceData o2) {
			float diff = o2.getFace().centerX() - o1.getFace().centerX();
			return diff > 0 ? 1 : -1; // 大きい順 left <- right
		}
	}

	@Override
	public boolean isDoNoFaceEffect() {
		// Returning true keeps the effect running with no faces, and onDrawGL then starts the
		// flash chain directly.
		return true; // 顔なしでも動かす
	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}

}
