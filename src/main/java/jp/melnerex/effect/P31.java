/*
 * Animates a scene over photo faces that lie outside a fixed frame rectangle. onEffectData filters
 * and sorts those faces and builds the animated objects, onLoadTexture fills the texture groups,
 * and onEffectReset raises a flag that the next onDrawGL consumes to assign textures and start the
 * timeline. Faces and their fly-in balloons start in a stagger. The end of the last balloon starts
 * a scene flash. Frame and end callbacks then chain snow, sleigh, the date frame and ten date
 * characters, playing sound effects keyed by animation id and frame index. onEffectData must run
 * before onDrawGL, which reads _faceObjs and _effectData.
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

/**
 * Registers itself as listener on every frame and locus animation it creates, so all sequencing
 * after the staggered start runs through the callbacks below, told apart by the ANIME_ID_ values.
 */
public class P31 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener,
		LocusAnimation.LocusAnimationListener {

	/* base */
	private static final String DIR_NAME = "p31";	// フォルダ名を指定
	/**
	 * Passed with BASE_DX and BASE_DY to FaceObject.setFace; BASE_DX is negated for faces on the
	 * right half.
	 */
	private static final int BASE_WIDTH = 100;		// フレームの基準幅
	private static final float BASE_DX = (-1.8f);	// base dx
	private static final float BASE_DY = (-0.6f);	// base dy
	
	/**
	 * Face i starts i * 200 ms after the reset, so the third face (i = 2) starts at 400 ms.
	 */
	private static final int FACE2FACE_DELAY = 200;	// 出現遅延

	/* face objs */
	private static final String[][] IMAGE_OBJS = {
		{"obj01.json"},
		{"obj02.json"},
		{"obj03.json"},
		new String[]{},
		new String[]{},
		new String[]{},
		new String[]{"obj07_0.json", "obj07_1.json", "obj07_2.json"},
		{"obj08.json"}
	};

	/* scene objs */
	public static final String[][] IMAGE_SCS = {
		{"base_sc01_0.json", "base_sc01_1.json", "base_sc01_2.json", "base_sc01_3.json", "base_sc01_4.json", "base_sc01_5.json", "base_sc01_6.json"},// ランダムでいずれか
		{"base_sc02_0.json", "base_sc02_1.json", "base_sc02_2.json", "base_sc02_3.json", "base_sc02_4.json", "base_sc02_5.json", "base_sc02_6.json"},// ランダムでいずれか
		{"base_sc03_0.json", "base_sc03_1.json", "base_sc03_2.json", "base_sc03_3.json", "base_sc03_4.json", "base_sc03_5.json", "base_sc03_6.json"},// ランダムでいずれか
		{"base_sc04.json"},
		{"base_sc06.json"},
		new String[]{},
		{"sc01_0.json", "sc01_1.json", "sc01_2.json", "sc01_3.json", "sc01_4.json", "sc01_5.json", "sc01_6.json",
		"sc01_7.json", "sc01_8.json", "sc01_9.json", "sc01_10.json", "sc01_11.json", "sc01_12.json", "sc01_13.json",
		"sc01_14.json", "sc01_15.json", "sc01_16.json", "sc01_17.json", "sc01_18.json", "sc01_19.json", "sc01_20.json",
		"sc01_21.json", "sc01_22.json"},
		{"sc02_0.json"}
	};
	/**
	 * Frame spacing per IMAGE_SCS group, same index, where groups 0-2 are fly balloons per color,
	 * 3 the default and kira scene, 4 the flash, 5 empty, 6 snow and 7 sleigh; only the sleigh
	 * uses 66.
	 */
	private static final int[] ANIME_DISTANCE_SC = {
		50, 50, 50, 50, 50, 50, 50, 66
	};
	
	/**
	 * Frame spacing for every IMAGE_OBJS group (0-2 face per color, 3-5 empty, 6 date open, 7 date
	 * loop); onDrawGL also multiplies it by a face's frame count to delay that face's balloon.
	 */
	private static final int ANIME_DISTANCE = 50;	// アニメーション速度
	
	
	/* for fly balloon and face */
	private static final int FLY_BALLOON_DX = 20;
	/**
	 * Each balloon is offset by nextInt(20) - 10 on both axes, giving -10..9; onEffectData then
	 * subtracts 10 more from Y.
	 */
	private static final int FLY_BALLOON_DY = 20;
	
	/* face anime ids */
	private static final int ANIME_ID_FACE_01 = 0;
	/**
	 * Face ids equal the color index 0-2; getFaceAnimeId maps a color to them.
	 */
	private static final int ANIME_ID_FACE_02 = 1;
	private static final int ANIME_ID_FACE_03 = 2;
	
	/* 2balloon anime ids */
	private static final int ANIME_ID_2BALLOON_01 = 1000;
	private static final int ANIME_ID_2BALLOON_02 = 1001;
	private static final int ANIME_ID_2BALLOON_03 = 1002;
	/**
	 * Given only to the balloon of the last face; its end starts the flash chain in
	 * onFrameAnimationEnd.
	 */
	private static final int ANIME_ID_2BALLOON_LAST = 1100;
	
	/* scene anime ids */
	private static final int ANIME_ID_BALLOON_DEF = 2000;
	/**
	 * Scene chain: ANIME_ID_BALLOON_FLASH end switches the scene to KIRA and starts DATE_OPEN,
	 * whose end switches the date frame to DATE_LOOP.
	 */
	private static final int ANIME_ID_BALLOON_FLASH = 2001;
	private static final int ANIME_ID_BALLOON_KIRA = 2002;
	private static final int ANIME_ID_DATE_OPEN = 2003;
	private static final int ANIME_ID_DATE_LOOP = 2004;
	
	
	/* font image anime */
	private static final int ANIME_ID_FONT = 5000;
	private static final int FONT_DOT_D = 6;
	private static final int FONT_DOT_D2 = -3;
	private static final int FONT_W = 20;	// 幅
	private static final int FONT_ANIME_DISTANCE = 60;	// start delay between digits (ms)
	private static final int FONT_ANIME_ALPHA = 300;	// フェイドイン時間(ms)
	
	/* snow */
	private static final int SNOW_ANIME_DISTANCE = 500;	// アニメーション速度
	private static final int ANIME_ID_SNOW = 6000;
	/**
	 * End of the snow fade-in locus with this id starts the sleigh in onLocusAnimationEnd.
	 */
	private static final int ANIME_ID_SNOW_ALPHA = 6100;
	
	/* sleigh */
	private static final int ANIME_ID_SLEIGH = 7000;
	
	/* date */
	private static final int DATE_X = 570;
	private static final int DATE_Y = 1110;
	/**
	 * One position per character of "yyyy.MM.dd": four year digits 20 apart from 570, the dot at
	 * 644, month at 661 and 681, the dot at 695, day at 712 and 732.
	 */
	private static final int[][] FONT_XY = {
		{570, DATE_Y},
		{590, DATE_Y},
		{610, DATE_Y},
		
		{630, DATE_Y},
		
		{644, DATE_Y},
		{661, DATE_Y},
		
		{681, DATE_Y},
		{695, DATE_Y},
		
		{712, DATE_Y},
		{732, DATE_Y}
	};

	
	/**
	 * One FrameAnimeTexture per IMAGE_OBJS group, same index, filled in onLoadTexture.
	 */
	private FrameAnimeTexture[] _frameAnimeObjTextures = null;	// object textures
	private FrameAnimeTexture[] _frameAnimeScTextures = null;	// scene textures
	/**
	 * Always ten objects, one per FONT_XY entry and per character of the date string.
	 */
	private TextureObject[] _fontsObjs = null;// 時間表記の数
	/**
	 * Font atlas entries, indexed by getFontInx: digit d at index d, any other character at 10;
	 * null if loading failed.
	 */
	private Texture[] _fontTextures = null;
	private Locus _fontLocus = null;
	
	private FaceObject[] _faceObjs = null;	// face object
	private FrameAnimeObject[] _flyObjs = null;	// fly objects
	private FrameAnimeObject _sceneObj = null;
	private FrameAnimeObject _dateObj = null;
	private FrameAnimeObject _snowObj = null;
	private FrameAnimeObject _sleighObj = null;
	/**
	 * Set by onEffectReset; while set, onUpdate does nothing, and the next onDrawGL clears it and
	 * restarts every animation.
	 */
	private boolean _reset = false;
	/**
	 * Color of the last face, which decides the sound frame of ANIME_ID_2BALLOON_LAST.
	 */
	private int _lastColor = 0;
	
	/**
	 * Sound handles in seIds order: 0 face start, 1 face frame 13, 2 balloon start, 3 balloon
	 * frame, 5 date open, 6 first date digit, 7 flash, 8 sleigh.
	 */
	private int[] _soundSe;	// 効果音
	
	/* エフェクト画像 */
	private static float FONT_SCALE = 1.2f;	// フォントのスケール
	
	/**
	 * Supplies the date shown by the digit objects on each reset.
	 */
	private EffectData _effectData = null;
	
	/** コンストラクタ */
	public P31(Context context) {
		super(context);
		// SE登録をオープン
		final int[] seIds = {
				/* 吹き出し出現音 */
				R.raw.p01_se_01,
				/* 吹き出し出現音(他と音違う） */
				R.raw.p01_se_02,
				
				/* 顔アニメ出現音１ */
				R.raw.p01_se_03,
				
				/* 顔アニメ出現音２ */
				R.raw.p01_se_04,
				/* 顔アニメ出現音３ */
				R.raw.p01_se_05,
				
				/* 吹き出しアニメ出現音 */
				R.raw.p01_07_130311,
				
				/* 各種吹き出し文字出現音 */
				R.raw.p01_08_130311,
				
				/* 雪降り出し */
				R.raw.p02_se_01,
				
				/* ソリ */
				R.raw.p31_se_01_130927
		};
		// Registers the sounds in order, so the callbacks can refer to each by its array index.
		_soundSe = new int[seIds.length];
		for (int i = 0; i < _soundSe.length; i++) {
			_soundSe[i] = setSoundSe(seIds[i]);
		}
		
		if (_frameAnimeObjTextures == null) {
			// The tables are created empty here so onLoadTexture and onDrawGL can index every
			// group, including those with no atlas files.
			_frameAnimeObjTextures = new FrameAnimeTexture[IMAGE_OBJS.length];
			for (int i = 0; i < IMAGE_OBJS.length; i++) {
				_frameAnimeObjTextures[i] = new FrameAnimeTexture();
			}
		}
		
		if (_frameAnimeScTextures == null) {
			_frameAnimeScTextures = new FrameAnimeTexture[IMAGE_SCS.length];
			for (int i = 0; i < IMAGE_SCS.length; i++) {
				_frameAnimeScTextures[i] = new FrameAnimeTexture();
			}
		}
	}

	@Override
	public String[] getFilterFileNames() {
		return new String[]{"EFX_P01_msk01.png"
				, "EFX_P01_sc01.png"
				, "EFX_P01_sc01_mask.png"
				, "EFX_P01_sc02.png"
				, "EFX_P01_sc02_mask.png"
				, "EFX_P01_sc03.png"
				, "EFX_P01_sc03_mask.png"
				, "EFX_P01_sc04.png"
				, "EFX_P01_sc04_mask.png"
				};
	}

	@Override
	public void onFilterMethod(String srcPath, String dstPath, String... params) {
		super.onFilterMethod(srcPath, dstPath, params);
		// Runs the base filter first, then the image filter on the same paths and parameters.
		ImageFilter.filterP01Castle(srcPath, dstPath, params);
	}
	
	@Override
	public void onEffectReset() {
		// Only flags the reset; the heavy work waits for onDrawGL on the GL thread.
		_reset = true;
	}
	
	@Override
	public void onEffectData(EffectData data) {
		_effectData = data;
		
		// 本物の顔を除外する
		final ArrayList<FaceData> dataFaces = data.getFaces();
		final int n = dataFaces.size();
		final ArrayList<FaceData> faces = new ArrayList<FaceData>();
		// Any face whose rectangle intersects (225,0)-(735,435) is dropped; a face touching only
		// the edge of this region is dropped too.
		final RectF rect30th = new RectF(225f, 0f, 735f, 435f);	// 枠領域
		for (int i = 0; i < n; i++) {
			if (RectF.intersects(rect30th, dataFaces.get(i).getFace()) == false) {
				// 本物の顔は含めない
				faces.add(dataFaces.get(i));
			}
		}
		
		// May be zero; the arrays below are then empty and onDrawGL starts the flash chain itself.
		final int faceNum = faces.size();
		
		/* setup */
		final Random random = new Random(getRandomSeed());
		
		// set sort
		Collections.sort(faces, new FaceComparator());
		
		// create face objects
		_faceObjs = new FaceObject[faceNum];
		_flyObjs = new FrameAnimeObject[faceNum];
		for (int i = 0; i < faceNum; i++) {
			RectF rect = faces.get(i).getFace();
			// Faces with centerX at or above 480, the horizontal position given to the scene
			// objects, use the mirrored animation.
			boolean reflex = rect.centerX() < 480f ? false : true;// 中央より右・左2パターンのアニメーションがあり、
			
			_faceObjs[i] = new FaceObject(i);
			_faceObjs[i].setFrameAnimationListener(this);
			_faceObjs[i].setFace(rect, BASE_WIDTH, reflex ? -BASE_DX : BASE_DX, BASE_DY, reflex);
			
			/* 上から飛んでくる吹き出し */
			// 吹き出し位置ランダム
			int dX = random.nextInt(FLY_BALLOON_DX) - (FLY_BALLOON_DX / 2);
			// Seeding with getRandomSeed() gives the same offsets whenever the seed repeats.
			int dY = random.nextInt(FLY_BALLOON_DY) - (FLY_BALLOON_DY / 2);
			_flyObjs[i] = new FrameAnimeObject();
			_flyObjs[i].setFrameAnimationListener(this);
			_flyObjs[i].setX(480 + dX);
			// Example: dY = 3 places the balloon at Y = -7.
			_flyObjs[i].setY(dY - 10);
			_flyObjs[i].setAnchor(17);
			_flyObjs[i].setScale(2f);
			_flyObjs[i].setReflex(reflex);	//顔が左右にでるので中央より右・左2パターンのアニメーションがあり、
		}
		
		_sceneObj = new FrameAnimeObject();
		_sceneObj.setFrameAnimationListener(this);
		_sceneObj.setX(480f);
		_sceneObj.setY(0f);
		_sceneObj.setAnchor(17);
		_sceneObj.setScale(2f);
		// Snow starts fully transparent; its alpha locus fades it in once the flash reaches frame
		// 5.
		_snowObj = new FrameAnimeObject();
		_snowObj.setFrameAnimationListener(this);
		_snowObj.setX(480f);
		_snowObj.setY(640f);
		_snowObj.setScale(2f);
		_snowObj.setAlpha(0f);
		_sleighObj = new FrameAnimeObject();
		_sleighObj.setFrameAnimationListener(this);
		_sleighObj.setX(480f);
		_sleighObj.setY(640f);
		_sleighObj.setScale(2f);
		_dateObj = new FrameAnimeObject();
		_dateObj.setFrameAnimationListener(this);
		_dateObj.setX(480f);
		_dateObj.setY(0f);
		_dateObj.setAnchor(17);
		_dateObj.setScale(2f);
		
		/* date */
		// 10 items
		final int n1 = 10;
		// FONT_SCALE is applied before positions; alpha 0 hides each digit until its fade starts.
		_fontsObjs = new TextureObject[n1];
		for (int i = 0; i < n1; i++) {
			_fontsObjs[i] = new TextureObject();
			_fontsObjs[i].setScale(FONT_SCALE);
			_fontsObjs[i].setX(FONT_XY[i][0]);
			_fontsObjs[i].setY(FONT_XY[i][1]);
			_fontsObjs[i].setAlpha(0f);
		}
	}
	
	/** 日時データ文字列から、フォントテクスチャインデックスを生成する */
	public static int[] getIndexFromDateString(String dateStr) {
		// Returns one texture index per character, so "2024.05.10" becomes 2,0,2,4,10,0,5,10,1,0.
		final int n = dateStr.length();
		final int[] res = new int[n];
		for (int i = 0; i < n; i++) {
			res[i] = getFontInx(dateStr.charAt(i));
		}
		return res;
	}
	
	private static int getFontInx(char c) {
		// A character that Integer.parseInt rejects, such as '.', maps to 10.
		int inx;
		try {
			inx = Integer.parseInt("" + c);
		} catch (NumberFormatException e) {
			inx = 10;
		}
		return inx;
	}
	
	public static String getDateString(Date date) {
		// A new formatter each call; dates become 10 characters such as 2024.05.10 for four-digit
		// years.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
		return format.format(date);
	}

	@Override
	public void onUpdate() {
		// Skips updates between a reset and the next draw, so nothing advances before new textures
		// are assigned.
		if (_reset) {
			return;
		}
		
		final int n = _faceObjs.length;
		
		/* face */
		for (int i = 0; i < n; i++) {
			_faceObjs[i].update();
			_flyObjs[i].update();
		}
		_sceneObj.update();
		_snowObj.update();
		_sleighObj.update();
		_dateObj.update();
		final int n1 = _fontsObjs.length;
		for (int i = 0; i < n1; i++) {
			_fontsObjs[i].update();
		}
	}

	private int getFace2BalloonId(int color) {
		// Any color other than 0-2 falls back to the first balloon id; getFaceAnimeId does the
		// same.
		int id = ANIME_ID_2BALLOON_01;
		switch (color) {
		case 0: id = ANIME_ID_2BALLOON_01; break;
		case 1: id = ANIME_ID_2BALLOON_02; break;
		case 2: id = ANIME_ID_2BALLOON_03; break;
		}
		return id;
	}

	private int getFaceAnimeId(int color) {
		int id = ANIME_ID_FACE_01;
		switch (color) {
		case 0: id = ANIME_ID_FACE_01; break;
		case 1: id = ANIME_ID_FACE_02; break;
		case 2: id = ANIME_ID_FACE_03; break;
		}
		return id;
	}
	
	@Override
	public void onDrawGL(GL10 gl) {
		if (_reset) {
			// Cleared first so the setup below runs once per reset.
			_reset = false;
			
			// set anime and start anime
			final Random random = new Random(getRandomSeed());
			
			if (_faceObjs != null) {
				final int n = _faceObjs.length;
				for (int i = 0; i < n; i++) {
					// ランダムでタイプ
					int color = random.nextInt(3);
					
					// Staggers faces in sorted order, rightmost first.
					int delay = i * FACE2FACE_DELAY;
					
					// A face and its balloon share color, so face texture group c pairs with
					// balloon group c.
					_faceObjs[i].setFrameAnimeTexture(_frameAnimeObjTextures[color], 1, 
							getFaceAnimeId(color));
					_faceObjs[i].startAnime(delay);
					
					if (i == n - 1) _lastColor = color;
					_flyObjs[i].setFrameAnimeTexture(_frameAnimeScTextures[color], 1, 
							i == (n - 1) ? ANIME_ID_2BALLOON_LAST : getFace2BalloonId(color));
					
					// The balloon waits for the face's frames: with i = 1 and a 20-frame face it
					// starts at 200 + 20 * 50 = 1200 ms.
					_flyObjs[i].startAnime(
							delay
							+ _frameAnimeObjTextures[color].size() * ANIME_DISTANCE// 文字アニメーションした後に吹き出し出現
							);
				}
			}
			
			// Every step whose end drives the chain (last balloon, flash, date open) is set with
			// 1; the default and kira scene, snow and date loop use -1.
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, 
					ANIME_ID_BALLOON_DEF);
			_sceneObj.startAnime();
			
			/* snow */
			_snowObj.setFrameAnimeTexture(_frameAnimeScTextures[6], -1, 
					ANIME_ID_SNOW);
			// Same shape as the font locus, which uses FONT_ANIME_ALPHA, the fade-in time, as its
			// second point; here that value is 500.
			final Locus snowLocus = new Locus(0);
			snowLocus.addPoint(0f, 0f);
			snowLocus.addPoint(1f, 500f);
			final LocusAnimation snowAlpha = new LocusAnimation();
			snowAlpha.setLocusAnimationListener(this);
			snowAlpha.setLocus(snowLocus, ANIME_ID_SNOW_ALPHA);
			snowAlpha.setRepeat(false);
			_snowObj.setAlphaAnime(snowAlpha);
			// Snow, sleigh and date frame are stopped here; only callbacks start them later.
			_snowObj.stop(true);
			
			// sleigh
			_sleighObj.setFrameAnimeTexture(_frameAnimeScTextures[7], 1, 
					ANIME_ID_SLEIGH);
			_sleighObj.stop(true);
			
			// date
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[6], 1, 
					ANIME_ID_DATE_OPEN);
			_dateObj.stop(true);
			// With no faces, no balloon ends, so the flash chain is started directly.
			if (_faceObjs == null || _faceObjs.length == 0) {
				onFrameAnimationEnd(_sceneObj, ANIME_ID_2BALLOON_LAST);
			}
			
			/* for text anime */
			_fontLocus = new Locus(0);
			// Shared by all ten digit fades; each gets its own LocusAnimation with id 5000 + i.
			_fontLocus.addPoint(0f, 0f);
			_fontLocus.addPoint(1f, FONT_ANIME_ALPHA);

			final int n1 = _fontsObjs.length;
			// Assumes the date string has at least ten characters, one per digit object.
			final int[] dateTexInxs = P31.getIndexFromDateString(P31.getDateString(_effectData.getDate()));
			for (int i = 0; i < n1; i++) {
				final LocusAnimation fontAnimation = new LocusAnimation();
				fontAnimation.setLocus(_fontLocus, ANIME_ID_FONT + i);
				fontAnimation.setLocusAnimationListener(this);
				fontAnimation.setRepeat(false);
				_fontsObjs[i].setAlphaAnime(fontAnimation);
				// With no font atlas the digits get null textures.
				_fontsObjs[i].setTexture(_fontTextures != null ? _fontTextures[dateTexInxs[i]] : null);
			}
		}
		
		// Draw order: scene and sleigh, balloons, faces, snow, date frame, then the digits last.
		_sceneObj.draw(gl);
		_sleighObj.draw(gl);
		
		final int n = _faceObjs.length;
		for (int i = 0; i < n; i++) {
			_flyObjs[i].draw(gl);
		}

		for (int i = 0; i < n; i++) {
			_faceObjs[i].draw(gl);
		}
		
		_snowObj.draw(gl);
		_dateObj.draw(gl);
		final int n1 = _fontsObjs.length;
		for (int i = 0; i < n1; i++) {
			_fontsObjs[i].draw(gl);
		}
	}
	
	@Override
	public void onLoadTexture(GL10 gl) {
		/* for object resource */
		int n = IMAGE_OBJS.length;
		for (int i = 0; i < n; i++) {
			// Each group is cleared before its atlases are added again, so a reload rebuilds it
			// from the list.
			if (_frameAnimeObjTextures[i] != null) {
				_frameAnimeObjTextures[i].clear(gl);
			}
			for (int j = 0; j < IMAGE_OBJS[i].length; j++) {
				addFrameAnimeFromTextureAtlas(_frameAnimeObjTextures[i], gl, 
						DIR_NAME, IMAGE_OBJS[i][j], ANIME_DISTANCE, isLocalResource());
			}
			Debug.log("obj_" + (i + 1) + " load ok.");
		}
		
		/* for scene object resource */
		n = IMAGE_SCS.length;
		for (int i = 0; i < n; i++) {
			if (_frameAnimeScTextures[i] != null) {
				_frameAnimeScTextures[i].clear(gl);
			}
			for (int j = 0; j < IMAGE_SCS[i].length; j++) {
				// The seventh atlas (j == 6) of a group gets 2 when getDensity() is below 3, else
				// 1; only groups 0, 1, 2 and 6 have that many entries.
				addFrameAnimeFromTextureAtlas(_frameAnimeScTextures[i], gl, 
						DIR_NAME, IMAGE_SCS[i][j], ANIME_DISTANCE_SC[i], 
						(j == 6) ? (getDensity() < 3d ? 2 : 1) : 1, isLocalResource());
			}
			Debug.log("sc_" + (i + 1) + " load ok.");
		}
		
		/* for date numbers */
		try {
			// Local resources resolve under the download directory; otherwise the relative path
			// goes to TextureAtlas with source flag 0.
			String jsonPath = DIR_NAME + File.separator + "font.json";
			if (isLocalResource()) {
				jsonPath = DownloadTask.getDownloadDirPath(getContext()) + jsonPath;
			}
			final TextureAtlas atlas = TextureAtlas.createTextureAtlas(getContext(), gl, jsonPath, isLocalResource() ? 1 : 0);
			n = atlas.length();
			_fontTextures = new Texture[n];
			for (int i = 0; i < n; i++) {
				_fontTextures[i] = atlas.get(i);
			}
		} catch (Exception e) {
			// Any failure leaves the digits without textures while the rest of the effect still
			// runs.
			_fontTextures = null;
			Debug.error(e);
		}
	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {
		// Start sounds; flash start plays the snow sound, date open its own.
		switch (id) {
		case ANIME_ID_FACE_01:
		case ANIME_ID_FACE_02:
		case ANIME_ID_FACE_03:
			Debug.log("playSound 0");
			playSoundSe(_soundSe[0]);
			break;
			
		case ANIME_ID_2BALLOON_01:
		case ANIME_ID_2BALLOON_02:
		case ANIME_ID_2BALLOON_03:
		case ANIME_ID_2BALLOON_LAST:
			Debug.log("playSound 2");
			playSoundSe(_soundSe[2]);
			break;
			
		case ANIME_ID_BALLOON_FLASH:
			playSoundSe(_soundSe[7]);
			break;
			
		case ANIME_ID_SLEIGH:
			playSoundSe(_soundSe[8]);
			break;
			
		case ANIME_ID_DATE_OPEN:
			playSoundSe(_soundSe[5]);
			break;
		}
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
		// Each end starts the next scene step; DATE_OPEN only ends after the digit fades began at
		// its frame 14.
		if (id == ANIME_ID_2BALLOON_LAST) {
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[4], 1, 
					ANIME_ID_BALLOON_FLASH);
			_sceneObj.startAnime();
			
		} else if (id == ANIME_ID_BALLOON_FLASH) {
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, 
					ANIME_ID_BALLOON_KIRA);
			_sceneObj.startAnime();
			
			_dateObj.startAnime();
			
		} else if (id == ANIME_ID_DATE_OPEN) {
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[7], -1, 
					ANIME_ID_DATE_LOOP);
			_dateObj.startAnime();
		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id,
			int frameIdx) {
		switch (id) {
		case ANIME_ID_FACE_01:
		case ANIME_ID_FACE_02:
		case ANIME_ID_FACE_03:
			// Sounds tied to specific frames; balloon color 1 (id 1001) uses frame 24, colors 0
			// and 2 frame 28.
			if (frameIdx == 13) {
				playSoundSe(_soundSe[1]);
			}
			break;
			
		case ANIME_ID_2BALLOON_01:
			if (frameIdx == 28) {
				playSoundSe(_soundSe[3]);
			}
			break;
			
		case ANIME_ID_2BALLOON_02:
			if (frameIdx == 24) {
				playSoundSe(_soundSe[3]);
			}
			break;
			
		case ANIME_ID_2BALLOON_03:
			if (frameIdx == 28) {
				playSoundSe(_soundSe[3]);
			}
			break;
			
		case ANIME_ID_2BALLOON_LAST:
			// The last balloon may have any color, so the stored color picks the matching frame.
			if (frameIdx == (_lastColor == 1 ? 24 : 28)) {
				playSoundSe(_soundSe[3]);
			}
			break;
			
		case ANIME_ID_DATE_OPEN:
			if (frameIdx == 14) {
				final int n = _fontsObjs.length;
				for (int i = 0; i < n; i++) {
					// Digit i starts i * 60 ms after frame 14, so the tenth digit starts at 540 ms
					// and ends at 840 ms.
					_fontsObjs[i].start(i * FONT_ANIME_DISTANCE);
				}
			}
			break;
			
		case ANIME_ID_BALLOON_FLASH:
			if (frameIdx == 5) {
				// Starts the snow frames and its alpha fade; the fade's end brings the sleigh.
				_snowObj.startAnime();
				_snowObj.start();
			}
			break;
		}
	}

	@Override
	public void onLocusAnimationStart(LocusAnimation animation, int id) {
		// Only the first digit (id 5000) plays the sound, not all ten.
		if (id == ANIME_ID_FONT) {
			/* first DATE number item */
			playSoundSe(_soundSe[6]);// SE
		}
	}
	
	@Override
	public void onLocusAnimationEnd(LocusAnimation animation, int id) {
		// The sleigh waits until snow has fully faded in.
		if (id == ANIME_ID_SNOW_ALPHA) {
			_sleighObj.startAnime();
			_sleighObj.start();
		}
	}

	@Override
	public boolean isDoNoFaceEffect() {
		// Returns true; the zero-face case is handled in onDrawGL.
		return true;
	}
	
	@Override
	public String getDirName() {
		return DIR_NAME;
	}

	private class FaceComparator implements Comparator<FaceData> {
		@Override
		public int compare(FaceData lhs, FaceData rhs) {
			// Sorts by centerX descending; it never returns 0, so equal centers report -1 both
			// ways.
			return rhs.getFace().centerX() - lhs.getFace().centerX() > 0 ? 1 : -1;
		}
	}
}
