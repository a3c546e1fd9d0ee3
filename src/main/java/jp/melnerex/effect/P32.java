/*
 * Plays a balloon and date animation over a photo, driven by the detected faces. onEffectData
 * drops the faces in a top band and sorts the rest. It builds one face object and one flying
 * balloon per remaining face, plus the scene, snow, date and digit objects; it must run before
 * onUpdate or onDrawGL, which read those arrays without null checks. onLoadTexture fills the frame
 * holders the constructor creates, and onEffectReset raises a flag that onDrawGL consumes to pick
 * and start the animations. After that the sequence advances only through the listener callbacks:
 * the last flying balloon ending starts the scene flash, the flash ending starts the sparkle loop
 * and the date, and set frames start the snow, the digit fades and the sounds.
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
 * Registers itself as listener on every animation object it creates, so each animation ID below
 * must be distinct across objects: the callbacks tell them apart by ID alone.
 */
public class P32 extends HappinessEffect
	implements FrameAnimeObject.FrameAnimationListener, LocusAnimation.LocusAnimationListener {

	private static final String DIR_NAME = "p32";
	
	// アニメーションID
	private static final int ANIME_ID_FACE_01 = 0;		// 顔01
	private static final int ANIME_ID_FACE_02 = 1;		// 顔02
	private static final int ANIME_ID_FACE_03 = 2;		// 顔03
	/**
	 * getFace2BalloonId maps face choice 0, 1 and 2 to these three IDs.
	 */
	private static final int ANIME_ID_2BALLOON_01 = 1000;		// 飛ぶ風船01
	private static final int ANIME_ID_2BALLOON_02 = 1001;		// 飛ぶ風船02
	private static final int ANIME_ID_2BALLOON_03 = 1002;		// 飛ぶ風船03
	/**
	 * Given only to the last flying balloon; its end is what starts the scene flash in
	 * onFrameAnimationEnd.
	 */
	private static final int ANIME_ID_2BALLOON_LAST = 1100;		// 最後の飛ぶ風船
	private static final int ANIME_ID_BALLOON_DEF = 2000;		// 風船01 デフォルト
	private static final int ANIME_ID_BALLOON_FLASH = 2001;		// 風船01 光る
	private static final int ANIME_ID_BALLOON_KIRA = 2002;		// 風船01 キラキラ
	private static final int ANIME_ID_DATE_OPEN = 2003;			// 日付 開く
	private static final int ANIME_ID_DATE_LOOP = 2004;			// 日付 揺れ
	private static final int ANIME_ID_FONT = 5000;				// フォントアニメ
	private static final int ANIME_ID_SNOW = 6000;				// 雪アニメ

	// フレームアニメ用のテクスチャ
	private FrameAnimeTexture[] _frameAnimeObjTextures = null;
	/**
	 * onLoadTexture fills indices 0 up to IMAGE_SCS.length - 1, each from the IMAGE_SCS group with
	 * the same index.
	 */
	private FrameAnimeTexture[] _frameAnimeScTextures = null;

	// オブジェクト
	private FaceObject[] _faceObjs = null;
	/**
	 * One flying balloon per kept face, with the same index and mirroring as _faceObjs.
	 */
	private FrameAnimeObject[] _flyObjs = null;
	/**
	 * Background balloon: default loop, then a one-shot flash, then a sparkle loop.
	 */
	private FrameAnimeObject _sceneObj = null;
	private FrameAnimeObject _dateObj = null;
	private FrameAnimeObject _snowObj = null;

	/**
	 * Set by onEffectReset; while true onUpdate advances nothing, and the next onDrawGL clears it
	 * and rebuilds all animations.
	 */
	private boolean _reset = false;
	
	// テクスチャファイルの配列 <obj> [ <各アトラス> ]
	private static final String[][] IMAGE_OBJ_NAMES = {
			{ "obj01_0.json",
			  "obj01_1.json" },

			{ "obj02_0.json",
			  "obj02_1.json" },

			{ "obj03.json" },

			{ "obj07_0.json",
			  "obj07_1.json",
			  "obj07_2.json" },

			{ "obj08.json" }
	};
	
	/**
	 * Groups in order: flying balloons for face choice 0, 1 and 2, default and sparkle scene,
	 * flash, an empty slot and snow; each group is timed by ANIME_DISTANCE_SC at the same index.
	 */
	private static final String[][] IMAGE_SCS = {
			{ "base_sc01_0.json",
			  "base_sc01_1.json",
			  "base_sc01_2.json",
			  "base_sc01_3.json",
			  "base_sc01_4.json",
			  "base_sc01_5.json",
			  "base_sc01_6.json"	},
			{ "base_sc02_0.json",
			  "base_sc02_1.json",
			  "base_sc02_2.json",
			  "base_sc02_3.json",
			  "base_sc02_4.json",
			  "base_sc02_5.json",
			  "base_sc02_6.json"	},
			{ "base_sc03_0.json",
			  "base_sc03_1.json",
			  "base_sc03_2.json",
			  "base_sc03_3.json",
			  "base_sc03_4.json",
			  "base_sc03_5.json",
			  "base_sc03_6.json"	},
			{ "base_sc04.json"	},
			{ "base_sc06.json"	},
			{	},
			{ "sc01_0.json",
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
			  "sc01_22.json"	}
	};
	
	// フレームアニメの描画間隔
	private static final int ANIME_DISTANCE = 50;
	
	// 帯毎のフレームアニメの間隔
	private static final int[] ANIME_DISTANCE_SC = {
		50, 50, 50, 50, 50, 50, 66
	};
	
	// 顔のベース幅
	private static final int BASE_WIDTH = 100;

	// ベース画像のオフセット
	private static final float BASE_DX = 0.0f;
	private static final float BASE_DY = 0.0f;
	
	// 飛ばす風船のオフセット
	private static final int FLY_BALLOON_DX = 20;
	/**
	 * Each flying balloon start is jittered from -DX/2 up to DX/2 - 1, so -10 to 9 for 20, and
	 * likewise for DY.
	 */
	private static final int FLY_BALLOON_DY = 20;

	// 顔毎のアニメーション開始の遅延
	private static final int FACE2FACE_DELAY = 200;

	// 日付
	private static final int DATE_X = 570;
	private static final int DATE_Y = 1110;
	
	// フォント用の各座標リスト
	private static final int[][] FONT_XY = {
		{ 570, 1110 },
		{ 590, 1110 },
		{ 610, 1110 },
		{ 630, 1110 },
		{ 644, 1110 },
		{ 661, 1110 },
		{ 681, 1110 },
		{ 695, 1110 },
		{ 712, 1110 },
		{ 732, 1110 }
	};

	// フォントサイズ
	private static float FONT_SCALE = 1.2f;
	// フォントの半角幅
	private static final int FONT_W = 20;
	// ドット割
	private static final int FONT_DOT_D = 6;
	private static final int FONT_DOT_D2 = -3;
	// フォントのアニメーション距離
	private static final int FONT_ANIME_DISTANCE = 60;
	private static final int FONT_ANIME_ALPHA = 300;
	private static final int SNOW_ANIME_DISTANCE = 500;

	/**
	 * Ten digit sprites, one per FONT_XY entry, faded in one after another once the date opens.
	 */
	private TextureObject[] _fontsObjs = null;
	/**
	 * Glyphs from font.json in atlas order; null if loading fails, and the digits then get no
	 * texture.
	 */
	private Texture[] _fontTextures = null;
	private Locus _fontLocus = null;
	/**
	 * Kept for its date, which each reset reads.
	 */
	private EffectData _effectData = null;
	
	// 効果音
	private static final int SOUND_SE_KISS_YELLOW = 1;
	private static final int SOUND_SE_KISS_RED = 2;
	private static final int SOUND_SE_KISS_BIORET = 3;
	private static final int SOUND_SE_HEART = 4;
	private static final int SOUND_SE_BALLOON = 5;
	private static final int SOUND_SE_TO_30TH = 6;
	private static final int SOUND_SE_LIGHT = 7;
	private static final int SOUND_SE_DATE_FLAG = 8;
	private static final int SOUND_SE_DATE = 9;
	private static final int SOUND_SE_SNOW = 10;
	
	/**
	 * Sound handles in the order registered in the constructor; the SOUND_SE_* constants index
	 * into it.
	 */
	private int[] _soundSe = null;
	
	public P32(Context context) {
		super(context);
		
		// 効果音の設定
		int[] idSe = {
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
			R.raw.p32_se_01_130927
		};
		
		_soundSe = new int[idSe.length];
		
		for (int i = 0; i < _soundSe.length; i++) {	
			// setSoundSe returns the handle that is later passed to playSoundSe.
			_soundSe[i] = setSoundSe(idSe[i]); 
		}

		// フレームアニメのオブジェクトを作成
		if (_frameAnimeObjTextures == null) {
			// One empty holder per IMAGE_OBJ_NAMES group: faces 0 to 2, date opening at 3, date
			// loop at 4; onLoadTexture adds the frames.
			_frameAnimeObjTextures = new FrameAnimeTexture[IMAGE_OBJ_NAMES.length];
			
			for (int i = 0; i < IMAGE_OBJ_NAMES.length; i++) {
				_frameAnimeObjTextures[i] = new FrameAnimeTexture();
			}
		}
		
		// フレームアニメのオブジェクトを作成
		if (_frameAnimeScTextures == null) {
			int len = IMAGE_SCS.length + IMAGE_SCS.length;
			_frameAnimeScTextures = new FrameAnimeTexture[len];
			
			for (int i = 0; i < len; i++) {
				_frameAnimeScTextures[i] = new FrameAnimeTexture();
			}
		}
	}

	@Override
	public String[] getFilterFileNames() {
		String[] files = { "EFX_P02_sc01.png", "EFX_P02_sc01_mask.png",
						   "EFX_P02_sc02.png", "EFX_P02_sc02_mask.png" };
		return files;
	}

	@Override
	public void onFilterMethod(String effectFileName,
			String filteredFileName, String... filterFileNames) {
		// The superclass step runs first, then the filter writes filteredFileName using the listed
		// images.
		super.onFilterMethod(effectFileName, filteredFileName, filterFileNames);
		// 地中海フィルタ
		ImageFilter.filterP02Mediterranean(effectFileName, filteredFileName, filterFileNames);
	}

	@Override
	public void onEffectReset() {
		// Only a flag; textures and animations are rebuilt in onDrawGL, which receives the GL10
		// handle.
		_reset = true;
	}

	@Override
	public void onEffectData(EffectData data) {
		_effectData = data;
		
		ArrayList<FaceData> faceDatas = data.getFaces();
		
		int len = faceDatas.size();
		
		ArrayList<FaceData> array = new ArrayList<FaceData>();
		
		// Faces overlapping this top band are dropped; a face centred at (400, 300) is removed,
		// while one lying wholly below y 435 or left of x 225 is kept.
		RectF rectHehe = new RectF(225.0f, 0.0f, 735.0f, 435.0f);
		
		// 上部の領域に入っている顔を除去する
		for (int i = 0; i < len; i++) {
			if (!RectF.intersects(rectHehe, faceDatas.get(i).getFace())) {
				array.add(faceDatas.get(i));
			}
		}
		

		// 中心X座標の降順に並び替える
		len = array.size();
		// Seeded from getRandomSeed, so the balloon offsets repeat for the same seed.
		Random random = new Random(getRandomSeed());

		// Larger centre X first, e.g. centres 100, 600 and 300 become 600, 300, 100, so the last
		// index is the leftmost face.
		Collections.sort(array, new FaceComparator());
		_faceObjs = new FaceObject[len];
		_flyObjs = new FrameAnimeObject[len];

		for (int i = 0; i < len; i++) {
			RectF face = array.get(i).getFace();
			// Faces centred at x 480 or more are mirrored, and their flying balloon too.
			boolean reflex = face.centerX() < 480.0f ? false : true;
			
			_faceObjs[i] = new FaceObject(i);
			_faceObjs[i].setFrameAnimationListener(this);
			_faceObjs[i].setFace(face, BASE_WIDTH, BASE_DX, BASE_DY, reflex);
			
			// dx and dy each range from -10 to 9, so the balloon starts at x 470 to 489 and y -20
			// to -1.
			int dx = -FLY_BALLOON_DX / 2 + random.nextInt(FLY_BALLOON_DX);
			int dy = -FLY_BALLOON_DY / 2 + random.nextInt(FLY_BALLOON_DY);
			
			_flyObjs[i] = new FrameAnimeObject();
			_flyObjs[i].setFrameAnimationListener(this);
			_flyObjs[i].setX(480 + dx);
			_flyObjs[i].setY(-10 + dy);
			_flyObjs[i].setAnchor(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			_flyObjs[i].setScale(2.0f);
			_flyObjs[i].setReflex(reflex);
		}

		_sceneObj = new FrameAnimeObject();
		_sceneObj.setFrameAnimationListener(this);
		_sceneObj.setX(480.0f);
		_sceneObj.setY(0);
		_sceneObj.setAnchor(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		_sceneObj.setScale(2.0f);
		
		_snowObj = new FrameAnimeObject();
		_snowObj.setFrameAnimationListener(this);
		_snowObj.setX(480.0f);
		_snowObj.setY(640.0f);
		_snowObj.setScale(2.0f);
		// Snow stays invisible until its alpha locus runs, which frame 5 of the flash starts.
		_snowObj.setAlpha(0.0f);
		
		_dateObj = new FrameAnimeObject();
		_dateObj.setFrameAnimationListener(this);
		_dateObj.setX(480.0f);
		_dateObj.setY(0);
		_dateObj.setAnchor(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		_dateObj.setScale(2.0f);

		// Digits stay at alpha 0 until the date opening reaches frame 14.
		len = FONT_XY.length;
		_fontsObjs = new TextureObject[len];
		
		for (int i = 0; i < len; i++) {
			_fontsObjs[i] = new TextureObject();
			_fontsObjs[i].setScale(FONT_SCALE);
			_fontsObjs[i].setX(FONT_XY[i][0]);
			_fontsObjs[i].setY(FONT_XY[i][1]);
			_fontsObjs[i].setAlpha(0.0f);
		}
	}

	@Override
	public void onUpdate() {
		// While a reset is pending nothing is advanced, since onDrawGL is about to reconfigure
		// every object.
		if (!_reset) {
			int len = _faceObjs.length;
			
			for (int i = 0; i < len; i++) {
				_faceObjs[i].update();
				_flyObjs[i].update();
			}
			
			_sceneObj.update();
			_snowObj.update();
			_dateObj.update();
			
			len = _fontsObjs.length;
			
			for (int i = 0; i < len; i++) {
				_fontsObjs[i].update();
			}
		}
	}

	@Override
	public void onDrawGL(GL10 gl) {
		int len;
		
		if (_reset) {
			_reset = false;
			
			// Same seed as onEffectData, so each reset picks the same face animations for the same
			// seed.
			Random random = new Random(getRandomSeed());
			
			if (_faceObjs != null) {
				len = _faceObjs.length;
				
				for (int i = 0; i < len; i++) {
					// fi from 0 to 2 selects the face texture, face ID and flying balloon texture
					// together.
					int fi = random.nextInt(3);
					
					// 顔毎にアニメーションの開始時間をずらす
					int delay = FACE2FACE_DELAY * i;
					
					// Face i starts at FACE2FACE_DELAY * i, e.g. 400 for the third face; one-shot
					// animations get 1 here, looping ones -1.
					_faceObjs[i].setFrameAnimeTexture(_frameAnimeObjTextures[fi], 1, getFaceAnimeId(fi));
					_faceObjs[i].startAnime(delay);
					
					// 最後の風船には専用のアニメーションIDを使う
					_flyObjs[i].setFrameAnimeTexture(_frameAnimeScTextures[fi], 1, (i == len - 1) ? ANIME_ID_2BALLOON_LAST : getFace2BalloonId(fi));
					// The balloon waits for the face texture's size() times ANIME_DISTANCE plus
					// the same delay, e.g. size 20 gives 1000 + delay; the last balloon alone
					// carries ANIME_ID_2BALLOON_LAST.
					_flyObjs[i].startAnime(_frameAnimeObjTextures[fi].size() * ANIME_DISTANCE + delay);
				}
			}
			
			// The scene loops the default balloon until the last flying balloon ends.
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, ANIME_ID_BALLOON_DEF);
			_sceneObj.startAnime();

			// Snow gets a fresh locus from (0.0, 0) to (1.0, SNOW_ANIME_DISTANCE) as its alpha
			// animation and is stopped until the flash starts it.
			_snowObj.setFrameAnimeTexture(_frameAnimeScTextures[6], -1, ANIME_ID_SNOW);
			Locus snowLocus = new Locus(0);
			snowLocus.addPoint(0.0f, 0.0f);
			snowLocus.addPoint(1.0f, SNOW_ANIME_DISTANCE);
			LocusAnimation snowLa = new LocusAnimation();
			snowLa.setLocus(snowLocus, ANIME_ID_SNOW);
			_snowObj.setAlphaAnime(snowLa);
			_snowObj.stop(true);
			
			// The date is loaded but stopped; onFrameAnimationEnd starts it when the flash ends.
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[3], 1, ANIME_ID_DATE_OPEN);
			_dateObj.stop(true);
			// With no kept faces no balloon ever ends, so the chain is started directly as if the
			// last one had.
			if (_faceObjs == null || _faceObjs.length == 0) {
				onFrameAnimationEnd(_sceneObj, ANIME_ID_2BALLOON_LAST);
			}
			
			// One locus shared by every digit animation.
			_fontLocus = new Locus(0);
			_fontLocus.addPoint(0.0f, 0.0f);
			_fontLocus.addPoint(1.0f, FONT_ANIME_ALPHA);
			
			len = _fontsObjs.length;
			
			String dateStr = P01Castle.getDateString(_effectData.getDate());
			// index[i] picks the glyph for digit slot i, so it needs at least FONT_XY.length
			// entries, each within _fontTextures.
			int[] index = P01Castle.getIndexFromDateString(dateStr);
			
			for (int i = 0; i < len; i++) {
				LocusAnimation la = new LocusAnimation();
				// IDs run from ANIME_ID_FONT + 0 to + 9; only the first equals ANIME_ID_FONT, so
				// onLocusAnimationStart plays the date sound once.
				la.setLocus(_fontLocus, ANIME_ID_FONT + i);
				la.setLocusAnimationListener(this);
				la.setRepeat(false);
				_fontsObjs[i].setAlphaAnime(la);
				if (_fontTextures != null) {
					_fontsObjs[i].setTexture(_fontTextures[index[i]]);
				}
			}
		}

		// Drawn back to front: scene, flying balloons, faces, snow, date, digits; later draws
		// cover earlier ones.
		_sceneObj.draw(gl);
		
		len = _faceObjs.length;
		
		for (int i = 0; i < len; i++) {
			_flyObjs[i].draw(gl);
		}
		
		for (int i = 0; i < len; i++) {
			_faceObjs[i].draw(gl);
		}
		
		_snowObj.draw(gl);
		_dateObj.draw(gl);
		
		len = _fontsObjs.length;
		
		for (int i = 0; i < len; i++) {
			_fontsObjs[i].draw(gl);
		}
	}
	
	/**
	 * Any fi other than 1 or 2 yields the first balloon ID.
	 */
	private int getFace2BalloonId(int fi) {
		int anime = ANIME_ID_2BALLOON_01;

		switch (fi) {
		case 0:
			anime = ANIME_ID_2BALLOON_01;
			break;
		case 1:
			anime = ANIME_ID_2BALLOON_02;
			break;
		case 2:
			anime = ANIME_ID_2BALLOON_03;
			break;
		}
		
		return anime;
	}
	
	/**
	 * Any fi other than 1 or 2 yields the first face ID.
	 */
	private int getFaceAnimeId(int fi) {
		int anime = ANIME_ID_FACE_01;
		
		switch (fi) {
		case 0:
			anime = ANIME_ID_FACE_01;
			break;
		case 1:
			anime = ANIME_ID_FACE_02;
			break;
		case 2:
			anime = ANIME_ID_FACE_03;
			break;
		}
		
		return anime;
	}

	@Override
	public void onLoadTexture(GL10 gl) {
		// モブのアニメーションの構造を作成
		int len = IMAGE_OBJ_NAMES.length;
		
		// Each holder is cleared before loading, so a second call replaces its frames instead of
		// appending to them.
		for (int i = 0; i < len; i++) {
			if (_frameAnimeObjTextures[i] != null) {
				_frameAnimeObjTextures[i].clear(gl);
			}
			
			for (int j = 0; j < IMAGE_OBJ_NAMES[i].length; j++) {
				// Every atlas in a group appends its frames in array order to the same holder, at
				// interval ANIME_DISTANCE.
				addFrameAnimeFromTextureAtlas(_frameAnimeObjTextures[i], gl, DIR_NAME,
											  IMAGE_OBJ_NAMES[i][j],
											  ANIME_DISTANCE, isLocalResource());
			}
			Debug.log("obj_" + (i+1) + " load ok.");
		}
		
		// テクスチャを設定
		len = IMAGE_SCS.length;
		
		for (int i = 0; i < len; i++) {
			if (_frameAnimeScTextures[i] != null) {
				_frameAnimeScTextures[i].clear(gl);
			}
			
			for (int j = 0; j < IMAGE_SCS[i].length; j++) {
				// The interval comes from ANIME_DISTANCE_SC per group, e.g. 66 for snow; the empty
				// group leaves its holder empty.
				addFrameAnimeFromTextureAtlas(_frameAnimeScTextures[i], gl, DIR_NAME,
											  IMAGE_SCS[i][j],
											  ANIME_DISTANCE_SC[i], isLocalResource());
			}
		}
		
		try {
			String fontPath = DIR_NAME + File.separator + "font.json";
			
			// Local resources are read from the download directory, so the relative path gets that
			// prefix, and the same flag goes to createTextureAtlas as 1 or 0.
			if (isLocalResource()) {
				fontPath = DownloadTask.getDownloadDirPath(getContext()) + fontPath;
			}
	
			TextureAtlas fontAtlas = TextureAtlas.createTextureAtlas(getContext(), gl,
											fontPath, (isLocalResource() ? 1 : 0));

			len = fontAtlas.length();
			_fontTextures = new Texture[len];
			
			for (int i = 0; i < len; i++) {
				_fontTextures[i] = fontAtlas.get(i);
			}
		} catch (Exception e) {
			// Failure is only logged; _fontTextures keeps its previous value, null at first, and
			// the digits are then drawn without textures.
			Debug.error(e);
		}
	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject anime, int animeId) {
		// Start sounds: the balloon sound for any face, one shared sound for every flying balloon,
		// the flag sound when the date opens, and the snow sound.
		switch (animeId) {
		case ANIME_ID_FACE_01:
		case ANIME_ID_FACE_02:
		case ANIME_ID_FACE_03:
			playSoundSe(_soundSe[SOUND_SE_BALLOON]);
			break;
		case ANIME_ID_2BALLOON_01:
		case ANIME_ID_2BALLOON_02:
		case ANIME_ID_2BALLOON_03:
		case ANIME_ID_2BALLOON_LAST:
			playSoundSe(_soundSe[SOUND_SE_TO_30TH]);
			break;
		case ANIME_ID_DATE_OPEN:
			playSoundSe(_soundSe[SOUND_SE_DATE_FLAG]);
			break;
		case ANIME_ID_SNOW:
			playSoundSe(_soundSe[SOUND_SE_SNOW]);
			break;
		}
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject anime, int animeId) {
		// Each case loads the next stage: the last balloon starts the one-shot flash from holder
		// 4, the flash starts the sparkle loop from holder 3 and the date, and the date opening
		// starts the sway loop from obj holder 4.
		switch (animeId) {
		case ANIME_ID_2BALLOON_LAST:
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[4], 1, ANIME_ID_BALLOON_FLASH);
			_sceneObj.startAnime();
			break;
		case ANIME_ID_BALLOON_FLASH:
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, ANIME_ID_BALLOON_KIRA);
			_sceneObj.startAnime();
			_dateObj.startAnime();
			break;
		case ANIME_ID_DATE_OPEN:
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[4], -1, ANIME_ID_DATE_LOOP);
			_dateObj.startAnime();
			break;
		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject anime, int animeId, int frameIndex) {
		// Frame cues: kiss then heart sounds per face variant, the light sound at frame 21 of each
		// flying balloon, the digits at frame 14 of the date opening, and the snow at frame 5 of
		// the flash.
		if (animeId == ANIME_ID_FACE_01) {
			if (frameIndex == 9) {
				playSoundSe(_soundSe[SOUND_SE_KISS_RED]);
			} else if (frameIndex == 10) {
				playSoundSe(_soundSe[SOUND_SE_HEART]);
			}
		} else if (animeId == ANIME_ID_FACE_02) {
			if (frameIndex == 4) {
				playSoundSe(_soundSe[SOUND_SE_KISS_YELLOW]);
			} else if (frameIndex == 14) {
				playSoundSe(_soundSe[SOUND_SE_HEART]);
			}
		} else if (animeId == ANIME_ID_FACE_03) {
			if (frameIndex == 13) {
				playSoundSe(_soundSe[SOUND_SE_KISS_BIORET]);
			} else if (frameIndex == 15) {
				playSoundSe(_soundSe[SOUND_SE_HEART]);
			}
		} else if (animeId == ANIME_ID_2BALLOON_01) {
			if (frameIndex == 21) {
				playSoundSe(_soundSe[SOUND_SE_LIGHT]);
			}
		} else if (animeId == ANIME_ID_2BALLOON_02) {
			if (frameIndex == 21) {
				playSoundSe(_soundSe[SOUND_SE_LIGHT]);
			}
		} else if (animeId == ANIME_ID_2BALLOON_03 || animeId == ANIME_ID_2BALLOON_LAST) {
			if (frameIndex == 21) {
				playSoundSe(_soundSe[SOUND_SE_LIGHT]);
			}
		} else if (animeId == ANIME_ID_DATE_OPEN) {
			if (frameIndex == 14) {
				for (int i = 0; i < _fontsObjs.length; i++) {
					// Digit i starts FONT_ANIME_DISTANCE * i later, e.g. the fourth at 180.
					_fontsObjs[i].start(FONT_ANIME_DISTANCE * i);
				}
			}
		} else if (animeId == ANIME_ID_BALLOON_FLASH) {
			if (frameIndex == 5) {
				// startAnime runs the snow frames and start runs its alpha locus from transparent.
				_snowObj.startAnime();
				_snowObj.start();
			}
		}
	}

	@Override
	public void onLocusAnimationStart(LocusAnimation anim, int animeId) {
		if (animeId == ANIME_ID_FONT) {
			playSoundSe(_soundSe[SOUND_SE_DATE]);
		}
	}

	@Override
	public void onLocusAnimationEnd(LocusAnimation anim, int animeId) {}

	@Override
	public boolean isDoNoFaceEffect() {
		// Returns true; with zero faces, onDrawGL starts the scene chain directly.
		return true;
	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}
	
	private class FaceComparator implements Comparator<FaceData> {
		
		@Override
		public int compare(FaceData f1, FaceData f2) {
			float x1 = f1.getFace().centerX();
			float x2 = f2.getFace().centerX();
			// Returns 1 when f2 lies further right, so larger centre X sorts first.
			return x2 - x1 > 0.0f ? 1 : -1;
		}
	}

}
