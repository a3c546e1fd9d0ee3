/*
 * Plays a timed OpenGL effect over a photo. Each detected face outside a fixed top-centre
 * rectangle gets a character animation and a paired balloon, a background loop and delayed
 * fireworks play, and a date readout fades in digit by digit. onEffectData builds the objects and
 * onLoadTexture fills the frame textures and font textures from atlas JSON files. On the first
 * onDrawGL after onEffectReset, the draw assigns textures and starts every animation; onUpdate
 * stays idle until then. Animation callbacks then chain the scene steps and fire sound effects at
 * set frames.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.RectF;
import android.view.Gravity;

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

public class P11 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener, LocusAnimation.LocusAnimationListener {
	/** ディレクトリ */
	private static final String DIR_NAME = "p11";
	/**
	 * Reference width and offsets passed to FaceObject.setFace; onEffectData flips the sign of
	 * BASE_DX for faces on the right half so the character sits mirrored.
	 */
	private static final int BASE_WIDTH = 100;
	// 顔アニメーション用
	private static final float BASE_DX = -1.8f;
	private static final float BASE_DY = -0.6f;
	/** オブジェクトアニメ用の画像ファイル名 */
	private static final String[][] IMAGE_OBJS = {
		{ "obj01.json"},
		{ "obj02.json"},
		{ "obj03.json"},
		{ },
		{ },
		{ },
		{ "obj07_\u0030.json", "obj07_\u0031.json", "obj07_\u0032.json" },	//日付オブジェクト
		{ "obj08.json" },
	};
	/** 背景アニメ画像用のファイル名 */
	public static final String[][] IMAGE_SCS = {
		{ "sc01_\u0030.json", "sc01_\u0031.json","sc01_\u0032.json", "sc01_\u0033.json", "sc01_\u0034.json", "sc01_\u0035.json","sc01_\u0036.json",  },
		{ "sc02_\u0030.json", "sc02_\u0031.json",  "sc02_\u0032.json",  "sc02_\u0033.json",  "sc02_\u0034.json",  "sc02_\u0035.json", "sc02_\u0036.json"  },
		{ "sc03_\u0030.json",  "sc03_\u0031.json",  "sc03_\u0032.json",  "sc03_\u0033.json",  "sc03_\u0034.json",  "sc03_\u0035.json", "sc03_\u0036.json"  },
		{"sc04.json"},
		{ "sc06.json" },
		{ },
		{ "sc08_\u0030.json", "sc08_\u0031.json" },
		{ "sc10_\u0030.json", "sc10_\u0031.json", "sc10_\u0032.json" },//花火
		};
	/** 背景アニメ画像のフレーム間の間隔 */
	private static final int[] ANIME_DISTANCE_SC = new int[]{50, 50, 50, 50, 50,50,50,66};
	// ANIME ID of objects
	private static final int ANIME_ID_FACE_01 = 0;
	private static final int ANIME_ID_FACE_02 = 1;
	private static final int ANIME_ID_FACE_03 = 2;
	/**
	 * Pair-balloon ids for balloon types 0 to 2. ANIME_ID_2BALLOON_LAST replaces the type id on
	 * the final face's balloon so its end can start the flash step.
	 */
	private static final int ANIME_ID_2BALLOON_01 = 1000;
	private static final int ANIME_ID_2BALLOON_02 = 1001;
	private static final int ANIME_ID_2BALLOON_03 = 1002;
	private static final int ANIME_ID_2BALLOON_LAST = 1100;

	/**
	 * Ids for animations of the shared scene and date objects, compared in the frame and locus
	 * callbacks.
	 */
	private static final int ANIME_ID_BALLOON_DEF = 2000;
	private static final int ANIME_ID_BALLOON_FLASH = 2001;
	private static final int ANIME_ID_BALLOON_KIRA = 2002;
	private static final int ANIME_ID_DATE_OPEN = 2003;
	private static final int ANIME_ID_DATE_LOOP = 2004;
	private static final int ANIME_ID_FONT = 5000;
	private static final int ANIME_ID_RAINBOW_OPEN = 6000;
	private static final int ANIME_ID_FIREWORKS = 7000;
	/** Animation distance */
	private static final int ANIME_DISTANCE = 50;
	/**
	 * Face i starts its animation after i * FACE2FACE_DELAY, so with three faces the starts are 0,
	 * 200 and 400.
	 */
	private static final int FACE2FACE_DELAY = 200;
	// 日付用フォントの位置
	private static final int DATE_X = 570;
	private static final int DATE_Y = 1110;
	private static final int FONT_W = 20;
	/**
	 * One x,y pair per character of the ten-character date string. The first four digits step by
	 * FONT_W (570, 590, 610, 630); the rest use explicit x values, with index 5 at 570 + 91 = 661.
	 */
	private static final int[][] FONT_XY = {
		{ DATE_X, DATE_Y }, { DATE_X + FONT_W * 1, DATE_Y }, { DATE_X + FONT_W * 2, DATE_Y }, { DATE_X + FONT_W * 3, DATE_Y },
		{ 644, DATE_Y }, { DATE_X + 91, DATE_Y }, { 681, DATE_Y }, { 695, DATE_Y }, { 712, DATE_Y }, { 732, DATE_Y } };
	private static float FONT_SCALE = 1.2f;
	/** ドット分ずらし */
	private static final int FONT_DOT_D = 6;
	private static final int FONT_DOT_D2 = -3;
	/** オブジェクト用アニメテクスチャ */
	private FrameAnimeTexture[] _frameAnimeObjTextures = null;
	/** 背景用アニメテクスチャ */
	private FrameAnimeTexture[] _frameAnimeScTextures = null;
	/**
	 * Ten objects, one per date character. Their textures come from _fontTextures, which is
	 * indexed by digit value, with index 10 for any non-digit.
	 */
	private TextureObject[] _fontsObjs = null;
	private Texture[] _fontTextures = null;
	private Locus _fontLocus = null;

	/**
	 * Digit i starts fading in i * 60 after the date opening reaches frame 14; alpha runs along
	 * _fontLocus from 0 up to FONT_ANIME_ALPHA.
	 */
	private static final int FONT_ANIME_DISTANCE = 60;
	private static final int FONT_ANIME_ALPHA = 300;
	private FaceObject[] _faceObjs = null;
	/**
	 * Parallel to _faceObjs: same length and index, so face i and balloon i share a type and a
	 * reflex flag.
	 */
	private FrameAnimeObject[] _flyObjs = null;
	/**
	 * Random balloon offsets: nextInt(20) - 10 gives -10 to 9 on each axis.
	 */
	private static final int FLY_BALLOON_DX = 20;
	private static final int FLY_BALLOON_DY = 20;
	private FrameAnimeObject _sceneObj = null;
	private FrameAnimeObject _dateObj = null;
	private FrameAnimeObject _fireworksObj = null;
	// リセットフラグ
	private boolean _reset = false;
	/**
	 * Balloon type of the last face, kept so the LAST balloon plays its frame sound at the same
	 * frame as its type: 24 for type 1, otherwise 28.
	 */
	private int _lastColor = 0;
	// データ日付
	private EffectData _effectData = null;
	/**
	 * Sound handles in the same order as soundSeList, so callback indices refer to positions in
	 * that list.
	 */
	private int[] _soundSe;

	public P11(Context context) {
		super(context);
		// Callbacks use index 0 for face start, 1 for face frame 13, 2 for balloon start, 3 for
		// the balloon frame sound, 5 for date opening, 6 for the first digit fade, 7 for the flash
		// and 8 for fireworks.
		int[] soundSeList = new int[] { R.raw.p01_se_01, R.raw.p01_se_02, R.raw.p01_se_03, R.raw.p01_se_04, R.raw.p01_se_05, R.raw.p01_07_130311, R.raw.p01_08_130311, R.raw.p02_se_01, R.raw.p11_se_01_130605, };
		_soundSe = new int[soundSeList.length];
		for (int i = 0; i < _soundSe.length; i++) {
			_soundSe[i] = setSoundSe(soundSeList[i]);
		}
		// One empty holder per row of IMAGE_OBJS and IMAGE_SCS, so onLoadTexture can clear and
		// refill them by row index.
		if (_frameAnimeObjTextures == null) {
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
		return new String[] { "EFX_P01_msk01.png", "EFX_P01_sc01.png", "EFX_P01_sc01_mask.png", "EFX_P01_sc02.png", "EFX_P01_sc02_mask.png", "EFX_P01_sc03.png",
				"EFX_P01_sc03_mask.png", "EFX_P01_sc04.png", "EFX_P01_sc04_mask.png" };
	}

	@Override
	public void onFilterMethod(String srcImagePath, String dstImagePath, String... pngFileNames) {
		super.onFilterMethod(srcImagePath, dstImagePath, pngFileNames);
		// Runs the base filter step first, then the image filter with the mask and scene PNGs
		// listed in getFilterFileNames.
		ImageFilter.filterP01Castle(srcImagePath, dstImagePath, pngFileNames);
	}

	@Override
	public boolean isDoNoFaceEffect() {
		// Returning true lets the effect run with no faces; onDrawGL then starts the flash chain
		// itself.
		return true;
	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}

	@Override
	public void onEffectReset() {
		// Only raises the flag. onDrawGL clears it and rebuilds the animations, and onUpdate skips
		// while it is set.
		_reset = true;
	}

	@Override
	public void onEffectData(EffectData effectData) {
		_effectData = effectData;
		ArrayList<FaceData> dataFaces = effectData.getFaces();
		int size = dataFaces.size();
		ArrayList<FaceData> faces = new ArrayList<FaceData>();
		// 顔検出されたものから城にかかるものは排除して
		RectF rect30th = new RectF(225f, 0f, 735f, 435f);
		// Faces that intersect the rectangle 225..735 by 0..435 are dropped, so no character
		// overlaps that top-centre area.
		for (int i = 0; i < size; i++) {
			if (!RectF.intersects(rect30th, dataFaces.get(i).getFace())) {
				faces.add(dataFaces.get(i));
			}
		}
		size = faces.size();
		Random r = new Random(getRandomSeed());
		// FaceComparator orders faces by centerX from right to left, which sets both the start
		// delays and the draw order.
		Collections.sort(faces, new FaceComparator());
		_faceObjs = new FaceObject[size];
		_flyObjs = new FrameAnimeObject[size];

		for (int i = 0; i < size; i++) {
			// 顔を取得
			RectF rect = faces.get(i).getFace();
			// 左右にキャラクタを振りわける
			boolean reflex = rect.centerX() < 480f ? false : true;
			_faceObjs[i] = new FaceObject(i);
			_faceObjs[i].setFrameAnimationListener(this);
			// A face with centerX of 480 or more is reflexed and gets offset +1.8; for example,
			// centerX 600 gives a mirrored character.
			_faceObjs[i].setFace(rect, BASE_WIDTH, reflex ? -BASE_DX : BASE_DX, BASE_DY, reflex);
			int dx = r.nextInt(FLY_BALLOON_DX) - FLY_BALLOON_DX / 2;
			int dy = r.nextInt(FLY_BALLOON_DY) - FLY_BALLOON_DY / 2;
			// set pair balloon
			_flyObjs[i] = new FrameAnimeObject();
			_flyObjs[i].setFrameAnimationListener(this);
			// Balloons cluster near x = 480, y = -10, shifted by the random offsets; scale and
			// anchor match the scene objects.
			_flyObjs[i].setX(480 + dx);
			_flyObjs[i].setY(dy - 10);
			_flyObjs[i].setAnchor(Gravity.CENTER);
			_flyObjs[i].setScale(2.0f);
			_flyObjs[i].setReflex(reflex);
		}
		// Scene, fireworks and date objects share one position, anchor and scale so their
		// full-frame animations line up.
		_sceneObj = new FrameAnimeObject();
		_sceneObj.setFrameAnimationListener(this);
		_sceneObj.setX(480f);
		_sceneObj.setY(0);
		_sceneObj.setAnchor(Gravity.CENTER);
		_sceneObj.setScale(2.0f);
		_fireworksObj = new FrameAnimeObject();
		_fireworksObj.setFrameAnimationListener(this);
		_fireworksObj.setX(480f);
		_fireworksObj.setY(0);
		_fireworksObj.setAnchor(Gravity.CENTER);
		_fireworksObj.setScale(2.0f);
		_dateObj = new FrameAnimeObject();
		_dateObj.setFrameAnimationListener(this);
		_dateObj.setX(480f);
		_dateObj.setY(0);
		_dateObj.setAnchor(Gravity.CENTER);
		_dateObj.setScale(2.0f);
		{
			// 日付用
			size = 10;
			// Ten font objects match the date format; alpha starts at 0 so the digits stay hidden
			// until their fade starts.
			_fontsObjs = new TextureObject[size];
			for (int i = 0; i < size; i++) {
				_fontsObjs[i] = new TextureObject();
				_fontsObjs[i].setScale(FONT_SCALE);
				_fontsObjs[i].setX(FONT_XY[i][0]);
				_fontsObjs[i].setY(FONT_XY[i][1]);
				_fontsObjs[i].setAlpha(0);
			}
		}
	}

	public static String getDateString(Date date) {
		// 日時を扱うクラス
		SimpleDateFormat dateFormat = null;

		// 日時フォーマットを指定 いわゆる日本表示な形式
		dateFormat = new SimpleDateFormat("yyyy.MM.dd");
		// The pattern yields four year digits, a dot, two month digits, a dot and two day digits,
		// which is ten characters.
		String str = dateFormat.format(date);
		return str;
	}

	public static int[] getIndexFromDateString(String dateString) {
		int len = dateString.length();
		int[] res = new int[len];
		for (int i = 0; i < len; i++) {
			// Maps each character to a font texture index, one per character, so the result length
			// equals the string length.
			res[i] = getFontInx(dateString.charAt(i));
		}
		return res;
	}

	private static int getFontInx(char character) {
		int res = 10;
		try {
			// A digit parses to its own value ('7' gives 7); a dot throws and keeps the default
			// 10.
			res = Integer.parseInt(character + "");
		} catch (NumberFormatException e) {
		}
		return res;
	}

	// リセット中以外はアニメーションを更新する
	@Override
	public void onUpdate() {
		// Precondition for the loop below: onEffectData must have run, since _faceObjs and
		// _fontsObjs are used without null checks.
		if (_reset) {
			return;
		}
		// 顔一覧を移動
		int faceSize = _faceObjs.length;
		for (int i = 0; i < faceSize; i++) {
			_faceObjs[i].update();
			_flyObjs[i].update();
		}
		_sceneObj.update();
		_fireworksObj.update();
		_dateObj.update();
		int size = _fontsObjs.length;

		for (int i = 0; i < size; i++) {
			_fontsObjs[i].update();
		}
	}

	private int getFace2BalloonId(int pairType) {
		int balloonId = ANIME_ID_2BALLOON_01;
		// Cases 0 to 2 match r.nextInt(3) in onDrawGL; any other value falls back to the first id.
		switch (pairType) {
		case 0:
			balloonId = ANIME_ID_2BALLOON_01;
			break;
		case 1:
			balloonId = ANIME_ID_2BALLOON_02;
			break;
		case 2:
			balloonId = ANIME_ID_2BALLOON_03;
			break;
		default:
			break;
		}
		return balloonId;
	}

	private int getFaceAnimeId(int pairType) {
		int faceId = ANIME_ID_FACE_01;
		switch (pairType) {
		case 0:
			faceId = ANIME_ID_FACE_01;
			break;
		case 1:
			faceId = ANIME_ID_FACE_02;
			break;
		case 2:
			faceId = ANIME_ID_FACE_03;
			break;
		default:
			break;
		}
		return faceId;
	}

	@Override
	public void onDrawGL(GL10 gl) {
		if (_reset) {
			_reset = false;
			// Balloon types come from a Random seeded with getRandomSeed, drawn once per face in
			// face order.
			Random r = new Random(getRandomSeed());
			int faceSize;
			if (_faceObjs != null) {
				faceSize = _faceObjs.length;
				for (int i = 0; i < faceSize; i++) {
					int balloonType = r.nextInt(3);

					int delay = i * FACE2FACE_DELAY;
					// The face texture row equals the balloon type, so face and balloon animations
					// of one pair always match.
					_faceObjs[i].setFrameAnimeTexture(_frameAnimeObjTextures[balloonType], 1, getFaceAnimeId(balloonType));
					_faceObjs[i].startAnime(delay);
					// Only the last face's balloon gets ANIME_ID_2BALLOON_LAST. Its end in
					// onFrameAnimationEnd starts the chain flash (sc[4]), then kira loop (sc[3])
					// with the date opening (obj[6]), then the date loop (obj[7]). With no faces
					// left after filtering, the chain is started directly below.
					if (i == faceSize - 1) _lastColor = balloonType;
					_flyObjs[i].setFrameAnimeTexture(_frameAnimeScTextures[balloonType], 1, i == faceSize - 1 ? ANIME_ID_2BALLOON_LAST : getFace2BalloonId(balloonType));
					// The balloon waits for the face's texture size() times ANIME_DISTANCE plus
					// the face delay, so it starts after the face animation.
					_flyObjs[i].startAnime(_frameAnimeObjTextures[balloonType].size() * ANIME_DISTANCE + delay);
				}
			}
			// The second argument is -1 for the looping textures and 1 for the play-once ones
			// whose end triggers the next step.
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, ANIME_ID_BALLOON_DEF);
			_sceneObj.startAnime();
			_fireworksObj.setFrameAnimeTexture(_frameAnimeScTextures[7], 1, ANIME_ID_FIREWORKS);
			// Fireworks begin after 4000 - 1600 = 2400, independent of the face chain.
			_fireworksObj.startAnime(4000 - 1600);
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[6], 1, ANIME_ID_DATE_OPEN);
			// The date object gets its opening texture now but stays stopped until the flash ends.
			_dateObj.stop(true);
			if (_faceObjs == null || _faceObjs.length == 0) {
				// With no faces, no balloon can end, so the handler is called directly to start
				// the flash; it does not read obj.
				onFrameAnimationEnd(_sceneObj, ANIME_ID_2BALLOON_LAST);
			}
			_fontLocus = new Locus(0);
			_fontLocus.addPoint(0, 0);
			_fontLocus.addPoint(1, FONT_ANIME_ALPHA);

			int size = _fontsObjs.length;
			// Needs _effectData from onEffectData; each digit's texture index comes from the
			// formatted date.
			int[] dateTexInxs = getIndexFromDateString(getDateString(_effectData.getDate()));
			for (int i = 0; i < size; i++) {
				LocusAnimation fontAnimation = new LocusAnimation();
				fontAnimation.setLocus(_fontLocus, ANIME_ID_FONT + i);
				fontAnimation.setLocusAnimationListener(this);
				fontAnimation.setRepeat(false);
				_fontsObjs[i].setAlphaAnime(fontAnimation);
				if (_fontTextures != null) {
					// The dot index 10 means the font atlas needs at least eleven entries; without
					// loaded fonts, textures are left unset.
					_fontsObjs[i].setTexture(_fontTextures[dateTexInxs[i]]);
				}
			}
		}
		// Draws back to front: fireworks, scene, balloons, faces, date frame, then digits on top.
		_fireworksObj.draw(gl);
		_sceneObj.draw(gl);
		int faceSize = _faceObjs.length;
		for (int i = 0; i < faceSize; i++) {
			_flyObjs[i].draw(gl);
		}
		for (int i = 0; i < faceSize; i++) {
			_faceObjs[i].draw(gl);
		}
		_dateObj.draw(gl);

		int size = _fontsObjs.length;
		for (int i = 0; i < size; i++) {
			_fontsObjs[i].draw(gl);
		}
	}

	@Override
	public void onLoadTexture(GL10 gl) {
		int size = IMAGE_OBJS.length;
		for (int i = 0; i < size; i++) {
			if (_frameAnimeObjTextures[i] != null) {
				// Clearing before adding makes a repeated load start from empty frame lists
				// instead of appending to earlier ones.
				_frameAnimeObjTextures[i].clear(gl);
			}
			for (int j = 0; j < IMAGE_OBJS[i].length; j++) {
				addFrameAnimeFromTextureAtlas(_frameAnimeObjTextures[i], gl, DIR_NAME, IMAGE_OBJS[i][j], ANIME_DISTANCE, isLocalResource());
			}
			Debug.log("obj_" + (i + 1) + " load ok.");
		}
		size = IMAGE_SCS.length;
		for (int i = 0; i < size; i++) {
			if (_frameAnimeScTextures[i] != null) {
				_frameAnimeScTextures[i].clear(gl);
			}
			for (int j = 0; j < IMAGE_SCS[i].length; j++) {
				// Only rows with seven files reach j == 6. That frame gets 2 as the extra argument
				// when density is below 3.0, otherwise 1.
				addFrameAnimeFromTextureAtlas(_frameAnimeScTextures[i], gl, DIR_NAME, IMAGE_SCS[i][j], ANIME_DISTANCE_SC[i], (j == 6) ? getDensity() < 3.0 ? 2 : 1 : 1, isLocalResource());
			}
			Debug.log("sc_" + (i + 1) + " load ok.");

		}
		try {
			String atlasJsonPath = DIR_NAME + File.separator + "font.json";
			if (isLocalResource()) {
				// ダウンロード先のディレクトリから読み込む
				atlasJsonPath = DownloadTask.getDownloadDirPath(getContext()) + atlasJsonPath;
			}
			TextureAtlas atlas = TextureAtlas.createTextureAtlas(getContext(), gl, atlasJsonPath, isLocalResource() ? 1 : 0);
			size = atlas.length();
			_fontTextures = new Texture[size];
			for (int i = 0; i < size; i++) {
				_fontTextures[i] = atlas.get(i);
			}
		} catch (Exception e) {
			Debug.error(e);
		}
	}

	private class FaceComparator implements Comparator<FaceData> {
		@Override
		public int compare(FaceData lhs, FaceData rhs) {
			// Returns 1 when rhs lies further right, so larger centerX sorts first.
			return (rhs.getFace().centerX() - lhs.getFace().centerX() > 0) ? 1
					: -1;
		}
	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {
		// Start sounds: face animations use index 0, and every pair balloon, including the last,
		// uses index 2.
		if (id == ANIME_ID_FACE_01 || id == ANIME_ID_FACE_02 || id == ANIME_ID_FACE_03) {
			Debug.log("playSound 0");
			playSoundSe(_soundSe[0]);
		} else if (id == ANIME_ID_2BALLOON_01 || id == ANIME_ID_2BALLOON_02 || id == ANIME_ID_2BALLOON_03 || id == ANIME_ID_2BALLOON_LAST) {
			Debug.log("playSound 2");
			playSoundSe(_soundSe[2]);
		} else if (id == ANIME_ID_BALLOON_FLASH) {
			playSoundSe(_soundSe[7]);
		} else if (id == ANIME_ID_DATE_OPEN) {
			playSoundSe(_soundSe[5]);
		} else if (id == ANIME_ID_FIREWORKS) {
			playSoundSe(_soundSe[8]);
		}
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
		// The fireworks play once; when they end, the object is stopped.
		if (id == ANIME_ID_2BALLOON_LAST) {
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[4], 1, ANIME_ID_BALLOON_FLASH);
			_sceneObj.startAnime();
		} else if (id == ANIME_ID_BALLOON_FLASH) {
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, ANIME_ID_BALLOON_KIRA);
			_sceneObj.startAnime();
			_dateObj.startAnime();
		} else if (id == ANIME_ID_DATE_OPEN) {
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[7], -1, ANIME_ID_DATE_LOOP);
			_dateObj.startAnime();
		} else if (id == ANIME_ID_FIREWORKS) {
			_fireworksObj.stop(true);
		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id, int frame) {
		if (id == ANIME_ID_FACE_01 || id == ANIME_ID_FACE_02 || id == ANIME_ID_FACE_03) {
			// Frame-triggered sounds: faces at frame 13, and balloons at frame 28 or 24 by type.
			if (frame == 13) {
				playSoundSe(_soundSe[1]);
			}
		} else if (id == ANIME_ID_2BALLOON_01) {
			if (frame == 28) {
				playSoundSe(_soundSe[3]);
			}
		} else if (id == ANIME_ID_2BALLOON_02) {
			if (frame == 24) {
				playSoundSe(_soundSe[3]);
			}
		} else if (id == ANIME_ID_2BALLOON_03) {
			if (frame == 28) {
				playSoundSe(_soundSe[3]);
			}
		} else if (id == ANIME_ID_2BALLOON_LAST) {
			if (frame == (_lastColor == 1 ? 24 : 28)) {
				playSoundSe(_soundSe[3]);
			}
		} else if (id == ANIME_ID_DATE_OPEN) {
			// When the date opening reaches frame 14, each digit starts its fade with a stagger;
			// digit 9 starts at 9 * 60 = 540.
			if (frame == 14) {
				int size = _fontsObjs.length;
				for (int i = 0; i < size; i++) {
					_fontsObjs[i].start(i * FONT_ANIME_DISTANCE);
				}
			}
		}
	}

	@Override
	public void onLocusAnimationStart(LocusAnimation animation, int animeId) {
		// Only the first digit's locus id matches, so the fade-in sound plays once rather than ten
		// times.
		if (animeId == ANIME_ID_FONT) {
			playSoundSe(_soundSe[6]);
		}
	}

	/**
	 * Locus ends need no action; digits keep the alpha from the end of the locus.
	 */
	@Override
	public void onLocusAnimationEnd(LocusAnimation animation, int animeId) {
	}
}
