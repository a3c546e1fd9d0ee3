/*
 * Builds a face-driven animation in which each detected face outside a fixed rectangle gets a face
 * animation and a balloon that flies from it, and the last balloon triggers a scene flash, a date
 * panel and a date whose characters fade in. onEffectData builds every drawable object,
 * onLoadTexture fills the shared texture slots, and onEffectReset only raises a flag that onDrawGL
 * consumes to start everything on the GL thread. After that, the frame and locus callbacks chain
 * each next animation and play the sound effects. onUpdate and onDrawGL read _faceObjs.length
 * directly, so onEffectData must have run before either is called.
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

public class P41 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener, LocusAnimation.LocusAnimationListener {

	/** Sorts faces from right to left by their center x. */
	private class FaceComparator implements Comparator<FaceData>{
		/**
		 * Returns 1 when obj2's center lies further right, so the list runs right to left; e.g.
		 * centers 100 and 300 give 300 - 100 > 0, so the face at 300 comes first.
		 */
		@Override
		public int compare(FaceData obj1, FaceData obj2) {
			float res = obj2.getFace().centerX() - obj1.getFace().centerX();
			return res>0 ? 1 : -1;
		}		
	}

	/**
	 * One container per IMAGE_OBJS row, indexed the same way.
	 */
	private FrameAnimeTexture[] _frameAnimeObjTextures = null;
	/**
	 * One container per IMAGE_SCS row, indexed the same way.
	 */
	private FrameAnimeTexture[] _frameAnimeScTextures  = null;
	/**
	 * Ten character sprites, one per character of the yyyy.MM.dd date string.
	 */
	private TextureObject[] _fontsObjs = null;
	/**
	 * Indexed by getFontInx: 0-9 for digits, 10 for any other character.
	 */
	private Texture[] _fontTextures = null;
	private Locus _fontLocus = null;

	/**
	 * Parallel to _flyObjs: index i holds the face and balloon of the i-th kept face after
	 * sorting.
	 */
	private FaceObject[] _faceObjs = null;
	private FrameAnimeObject[] _flyObjs = null;
	private FrameAnimeObject _sceneObj = null;
	private FrameAnimeObject _dateObj = null;
	private FrameAnimeObject _finaleObj = null;

	/**
	 * These equal the faceId values 0..2 that getFaceAnimeId maps them from.
	 */
	private static final int ANIME_ID_FACE_01 = 0, ANIME_ID_FACE_02 = 1, ANIME_ID_FACE_03 = 2;
	/**
	 * Balloon ids per color; the last face's balloon uses ANIME_ID_2BALLOON_LAST instead, whose
	 * end starts the scene flash.
	 */
	private static final int ANIME_ID_2BALLOON_01 = 1000, ANIME_ID_2BALLOON_02 = 1001, ANIME_ID_2BALLOON_03 = 1002, ANIME_ID_2BALLOON_LAST = 1100;
	private static final int ANIME_ID_BALLOON_DEF = 2000, ANIME_ID_BALLOON_FLASH = 2001, ANIME_ID_BALLOON_KIRA = 2002, ANIME_ID_DATE_OPEN = 2003, ANIME_ID_DATE_LOOP = 2004;
	/** Base id of the date font alpha animations; each digit adds its index. */
	private static final int ANIME_ID_FONT = 5000;
	private static final int ANIME_ID_FINAL_OPEN = 6000, ANIME_ID_FINAL_LOOP = 6100;
	private static final int ANIME_ID_30TH_ALPHA = 7000;

	/** Font fade-in duration and delay between digits */
	private final static int FONT_ANIME_ALPHA = 300, FONT_ANIME_DISTANCE = 60;
	private final static int SNOW_ANIME_DISTANCE = 500;
	private static final String DIR_NAME = "p41";
	private static float FONT_SCALE = 1.2f;
	/** Frame interval and delay between faces */
	private static final int ANIME_DISTANCE = 50, FACE2FACE_DELAY = 200;
	/** Random offset range of the flying balloons */
	private static final int FLY_BALLOON_DX = 20, FLY_BALLOON_DY = 20;
	/** Frame intervals of the scene animations */
	private static final int[] ANIME_DISTANCE_SC = { ANIME_DISTANCE, ANIME_DISTANCE, ANIME_DISTANCE, ANIME_DISTANCE, ANIME_DISTANCE, ANIME_DISTANCE, ANIME_DISTANCE * 4 / 3, ANIME_DISTANCE * 4 / 3 };
	private static final int BASE_WIDTH = 100;
	private static final float BASE_DX = -1.8f, BASE_DY = -0.6f;
	private static final int FONT_DOT_D = 6, FONT_DOT_D2 = -3, FONT_W = 20;
	private static final int DATE_X = 570, DATE_Y = 1110;
	/** Positions of the date characters */
	private static final int[][] FONT_XY = { { 570, 1110 }, { 590, 1110 }, { 610, 1110 }, { 630, 1110 }, { 644, 1110 },
			{ 661, 1110 }, { 681, 1110 }, { 695, 1110 }, { 712, 1110 },
			{ 732, 1110 } };
	/**
	 * Slot index matters: rows 0-2 are the face animations picked by faceId, 6 is the date opening
	 * and 7 the date loop; rows 3-5 load nothing.
	 */
	private static final String[][] IMAGE_OBJS = {
		{ "obj01.json" },
		{ "obj02.json" },
		{ "obj03.json" },
		{},
		{},
		{},
		{ "obj07_0.json", "obj07_1.json", "obj07_2.json" },
		{ "obj08.json" },
	};
	/**
	 * Rows 0-2 are balloon flights per color, 3 the scene loop, 4 the flash, 6 the finale opening
	 * and 7 its loop. ANIME_DISTANCE_SC gives rows 6 and 7 an interval of 50 * 4 / 3 = 66 in
	 * integer math.
	 */
	public static final String[][] IMAGE_SCS = { 
		{ "base_sc01_0.json", "base_sc01_1.json", "base_sc01_2.json", "base_sc01_3.json", "base_sc01_4.json", "base_sc01_5.json", "base_sc01_6.json" },
		{ "base_sc02_0.json", "base_sc02_1.json", "base_sc02_2.json", "base_sc02_3.json", "base_sc02_4.json", "base_sc02_5.json", "base_sc02_6.json" },
		{ "base_sc03_0.json", "base_sc03_1.json", "base_sc03_2.json", "base_sc03_3.json", "base_sc03_4.json", "base_sc03_5.json", "base_sc03_6.json" },
		{ "base_sc04.json" },
		{ "base_sc06.json" },
		{},
		{ "sc01_0.json", "sc01_1.json", "sc01_2.json", "sc01_3.json", "sc01_4.json", "sc01_5.json", "sc01_6.json", "sc01_7.json", "sc01_8.json", "sc01_9.json", "sc01_10.json", "sc01_11.json", "sc01_12.json", "sc01_13.json", "sc01_14.json",
				"sc01_15.json", "sc01_16.json", "sc01_17.json", "sc01_18.json", "sc01_19.json", "sc01_20.json", "sc01_21.json", "sc01_22.json", "sc01_23.json", "sc01_24.json", "sc01_25.json", "sc01_26.json", "sc01_27.json", "sc01_28.json",
				"sc01_29.json", "sc01_30.json", "sc01_31.json", "sc01_32.json", "sc01_33.json", "sc01_34.json", "sc01_35.json", "sc01_36.json", "sc01_37.json", "sc01_38.json", "sc01_39.json", "sc01_40.json", },
		{ "sc02_0.json", "sc02_1.json", "sc02_2.json", "sc02_3.json", "sc02_4.json", "sc02_5.json", "sc02_6.json" },
	};

	/**
	 * Kept for its date, which onDrawGL formats on each reset.
	 */
	private EffectData _effectData = null;
	/** Set on reset; the animations are restarted on the next draw */
	private boolean _reset = false;
	/**
	 * faceId of the last balloon, read by the frame callback to choose its sound frame.
	 */
	private int _lastColor = 0;
	/**
	 * Sound handles in the same order as soundId in the constructor; callbacks refer to them by
	 * index.
	 */
	private int[] _soundSe;

	public P41(Context context) {
		super(context);

		// Order is fixed by the callbacks: 0 face start, 1 face frame 13, 2 balloon start, 3
		// balloon frame, 5 date open, 6 first date character, 7 and 8 the flash.
		final int[] soundId = { R.raw.p01_se_01, R.raw.p01_se_02, R.raw.p01_se_03, R.raw.p01_se_04, R.raw.p01_se_05, R.raw.p01_07_130311, R.raw.p01_08_130311, R.raw.p41_01_131206_1, R.raw.p41_01_loop };
		_soundSe = new int[soundId.length];
		for (int i = 0; i < _soundSe.length; i++) {
			_soundSe[i] = setSoundSe(soundId[i]);
		}

		// The fields are still null in the constructor, so both arrays are always created here
		// with empty containers for onLoadTexture to fill.
		if (_frameAnimeObjTextures == null) { // obj
			_frameAnimeObjTextures = new FrameAnimeTexture[IMAGE_OBJS.length];
			for (int i = 0; i < IMAGE_OBJS.length; i++) {
				_frameAnimeObjTextures[i] = new FrameAnimeTexture();
			}
		}

		if (_frameAnimeScTextures == null) { // sc
			_frameAnimeScTextures = new FrameAnimeTexture[IMAGE_SCS.length];
			for (int i = 0; i < IMAGE_SCS.length; i++) {
				_frameAnimeScTextures[i] = new FrameAnimeTexture();
			}
		}
	}

	@Override
	public String[] getFilterFileNames() {
		return new String[] { "EFX_P01_msk01.png", "EFX_P01_sc01.png", "EFX_P01_sc01_mask.png", "EFX_P01_sc02.png", "EFX_P01_sc02_mask.png", "EFX_P01_sc03.png", "EFX_P01_sc03_mask.png", "EFX_P01_sc04.png", "EFX_P01_sc04_mask.png", };
	};

	@Override
	public void onFilterMethod(String imageFilePath, String suffixImageFilterFilePath, String... filterFilePaths) {
		super.onFilterMethod(imageFilePath, suffixImageFilterFilePath, filterFilePaths);
		// Runs after the superclass step with the same paths.
		ImageFilter.filterP01Castle(imageFilePath, suffixImageFilterFilePath, filterFilePaths);
	}

	@Override
	public void onEffectReset() {
		// Only flags the restart; onUpdate stops advancing objects and onDrawGL rebuilds the
		// animations on its next call.
		_reset = true;
	}

	@Override
	public void onEffectData(EffectData data) {
		_effectData = data;

		// Skip faces that overlap the 30th anniversary area
		ArrayList<FaceData> dataFaces = data.getFaces();
		int numFace = dataFaces.size();
		ArrayList<FaceData> faces = new ArrayList<FaceData>();
		// Faces touching x 225..735, y 0..435 are dropped; e.g. a face spanning x 700..800 and y
		// 100..200 overlaps and gets no animation.
		RectF festRect = new RectF(225, 0, 225 + 510, 435);
		for (int i = 0; i < numFace; i++) {
			if (RectF.intersects(festRect, dataFaces.get(i).getFace()) == false)
				faces.add(dataFaces.get(i));
		}
		// From here numFace counts only kept faces, which sizes both object arrays.
		numFace = faces.size();

		// Seeded from getRandomSeed, so the balloon offsets repeat whenever the seed does.
		Random r = new Random(getRandomSeed());

		// After sorting, index i is also the start order, so the rightmost face animates first.
		Collections.sort(faces, new FaceComparator());
		_faceObjs = new FaceObject[numFace];
		_flyObjs = new FrameAnimeObject[numFace];
		for (int i = 0; i < numFace; i++) {
			RectF face = faces.get(i).getFace();
			// Faces centered at x >= 480 are mirrored, and BASE_DX flips sign from -1.8 to 1.8 for
			// them.
			boolean isReflex = face.centerX() < 960 / 2 ? false : true;
			_faceObjs[i] = new FaceObject(i);
			_faceObjs[i].setFrameAnimationListener(this);
			_faceObjs[i].setFace(face, BASE_WIDTH, isReflex ? -BASE_DX : BASE_DX, BASE_DY, isReflex);

			// nextInt(20) - 10 gives -10..9, so balloons start at x 470..489 and y -20..-1.
			int x = r.nextInt(FLY_BALLOON_DX) - FLY_BALLOON_DX / 2;
			int y = r.nextInt(FLY_BALLOON_DY) - FLY_BALLOON_DY / 2;

			_flyObjs[i] = new FrameAnimeObject();
			_flyObjs[i].setFrameAnimationListener(this);
			_flyObjs[i].setX(480 + x);
			_flyObjs[i].setY(-10 + y);
			_flyObjs[i].setAnchor(Gravity.CENTER);
			_flyObjs[i].setScale(2.0f);
			_flyObjs[i].setReflex(isReflex);
		}

		// scene
		_sceneObj = new FrameAnimeObject();
		_sceneObj.setFrameAnimationListener(this);
		_sceneObj.setX(480);
		_sceneObj.setY(0);
		_sceneObj.setAnchor(Gravity.CENTER);
		_sceneObj.setScale(2.0f);

		// finale
		_finaleObj = new FrameAnimeObject();
		_finaleObj.setFrameAnimationListener(this);
		// Unlike the other objects, the finale sets no anchor.
		_finaleObj.setX(480);
		_finaleObj.setY(640);
		_finaleObj.setScale(2.0f);

		// date
		_dateObj = new FrameAnimeObject();
		_dateObj.setFrameAnimationListener(this);
		_dateObj.setX(480);
		_dateObj.setY(0);
		_dateObj.setAnchor(Gravity.CENTER);
		_dateObj.setScale(2.0f);

		// Ten matches both the length of yyyy.MM.dd and the ten rows of FONT_XY.
		int count = 10;
		_fontsObjs = new TextureObject[count];
		for (int i = 0; i < count; i++) {
			_fontsObjs[i] = new TextureObject();
			_fontsObjs[i].setScale(FONT_SCALE);
			_fontsObjs[i].setX(FONT_XY[i][0]);
			_fontsObjs[i].setY(FONT_XY[i][1]);
			// Characters stay invisible until their alpha locus runs.
			_fontsObjs[i].setAlpha(0.0f);
		}

	}

	/** Returns the font texture index of each character of the date string. */
	public static int[] getIndexFromDateString(String str) {
		// Maps each character separately; e.g. "1.2" gives [1, 10, 2].
		int len = str.length();
		int[] res = new int[len];
		for (int i = 0; i < len; i++) {
			res[i] = getFontInx(str.charAt(i));
		}
		return res;
	}

	/** Digits map to their value, any other character to 10. */
	private static int getFontInx(char c) {
		// A single-character string parses only for digits; '.' or any other character throws and
		// leaves 10.
		int test = 10;
		try {
			test = Integer.parseInt(c + "");
		} catch (NumberFormatException e) {
		}
		return test;
	}

	public static String getDateString(Date date) {
		// Yields ten characters, the count _fontsObjs and FONT_XY are sized for.
		String fmt = "yyyy.MM.dd";
		SimpleDateFormat dateFmt = new SimpleDateFormat(fmt);
		return dateFmt.format(date);
	}

	@Override
	public void onUpdate() {
		// While a reset is pending nothing advances, so the old animations stay put until onDrawGL
		// restarts them.
		if (_reset)
			return;

		// _flyObjs was built with the same length, so one loop serves both.
		int len = _faceObjs.length;
		for (int i = 0; i < len; i++) {
			_faceObjs[i].update();
			_flyObjs[i].update();
		}
		_sceneObj.update();
		_finaleObj.update();
		_dateObj.update();

		len = _fontsObjs.length;
		for (int i = 0; i < len; i++) {
			_fontsObjs[i].update();
		}
	}

	/**
	 * faceId 0..2 map to 1000..1002; any other value keeps 1000, the same as case 0.
	 */
	private int getFace2BalloonId(int faceId) {
		int res = 1000;
		switch (faceId) {
		case 0:
			res = ANIME_ID_2BALLOON_01;
			break;
		case 1:
			res = ANIME_ID_2BALLOON_02;
			break;
		case 2:
			res = ANIME_ID_2BALLOON_03;
			break;
		}
		return res;
	}

	/**
	 * Like getFace2BalloonId: 0..2 map to 0..2 and anything else gives 0.
	 */
	private int getFaceAnimeId(int faceId) {
		int res = 0;
		switch (faceId) {
		case 0:
			res = ANIME_ID_FACE_01;
			break;
		case 1:
			res = ANIME_ID_FACE_02;
			break;
		case 2:
			res = ANIME_ID_FACE_03;
			break;
		}
		return res;
	}

	@Override
	public void onDrawGL(GL10 gl) {
		// Clears the flag first, so the restart work runs once per reset.
		if (_reset) {
			_reset = false;

			Random r = new Random(getRandomSeed());

			if (_faceObjs != null) {
				int len = _faceObjs.length;
				for (int i = 0; i < len; i++) {
					// One color 0..2 per face selects its face texture, balloon texture and
					// animation ids together.
					int faceId = r.nextInt(3);
					// Faces start 200 apart; e.g. the third face (i = 2) waits 400.
					int delaySum = i * FACE2FACE_DELAY;

					// face
					_faceObjs[i].setFrameAnimeTexture(_frameAnimeObjTextures[faceId], 1, getFaceAnimeId(faceId));
					_faceObjs[i].startAnime(delaySum);

					// balloon starts after the face animation; the last one triggers the flash
					if (i == len - 1) _lastColor = faceId;
					// Only the last face's balloon gets ANIME_ID_2BALLOON_LAST, and its color is
					// kept for the frame-sound choice.
					_flyObjs[i].setFrameAnimeTexture(_frameAnimeScTextures[faceId], 1, i == len - 1 ? ANIME_ID_2BALLOON_LAST : getFace2BalloonId(faceId));
					// The balloon waits for its face animation to finish: e.g. i = 1 with a
					// 30-frame face texture starts at 200 + 30 * 50 = 1700.
					_flyObjs[i].startAnime(delaySum + _frameAnimeObjTextures[faceId].size() * ANIME_DISTANCE);
				}

				// The second argument is 1 for each animation whose end callback chains a next
				// step and -1 for those that nothing follows.
				_finaleObj.setFrameAnimeTexture(_frameAnimeScTextures[6], 1, ANIME_ID_FINAL_OPEN);

				if (len > 0) {
					final int DELAY_FIN = 500;
					// E.g. three faces start the finale at 3 * 200 + 500 = 1100; with no faces it
					// is never started.
					_finaleObj.startAnime(len * FACE2FACE_DELAY + DELAY_FIN);
				}
			}

			Locus sc30thLocus = new Locus(0);
			sc30thLocus.addPoint(0, 0);
			sc30thLocus.addPoint(-1, 0 + 200);

			LocusAnimation sc30Alpha = new LocusAnimation();
			sc30Alpha.setLocusAnimationListener(this);
			sc30Alpha.setLocus(sc30thLocus, ANIME_ID_30TH_ALPHA);
			sc30Alpha.setRepeat(false);
			_sceneObj.setAlphaAnime(sc30Alpha);
			_sceneObj.setAlpha(1);
			// The alpha locus is attached while the object is stopped; the flash end callback
			// later calls start(500) on this object.
			_sceneObj.stop();

			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, ANIME_ID_BALLOON_DEF);
			_sceneObj.startAnime();

			// date opens after the balloon flash
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[6], 1, ANIME_ID_DATE_OPEN);
			_dateObj.stop(true);

			// fade-in of the date characters
			_fontLocus = new Locus(0);
			_fontLocus.addPoint(0.0f, 0.0f);
			// Each character fades from 0 to 1 over 300.
			_fontLocus.addPoint(1.0f, 0 + FONT_ANIME_ALPHA);

			int len2 = _fontsObjs.length;
			// One font index per character, so this array must be as long as _fontsObjs; the
			// ten-character date format keeps it so.
			final int[] dateInxs = getIndexFromDateString(getDateString(_effectData.getDate()));
			for (int i = 0; i < len2; i++) {
				LocusAnimation alpha = new LocusAnimation();
				// Ids run 5000..5009; only 5000 has a start sound.
				alpha.setLocus(_fontLocus, ANIME_ID_FONT + i);
				alpha.setLocusAnimationListener(this);
				alpha.setRepeat(false);
				_fontsObjs[i].setAlphaAnime(alpha);
				// If the font atlas failed to load, the characters keep no texture.
				if (_fontTextures != null) {
					_fontsObjs[i].setTexture(_fontTextures[dateInxs[i]]);
				}
			}
		}
		
		// Drawn back to front: scene, balloons, faces, finale, date panel, then characters on top.
		_sceneObj.draw(gl);

		int len = _faceObjs.length;

		for (int i = 0; i < len; i++) {
			_flyObjs[i].draw(gl);
		}

		for (int i = 0; i < len; i++) {
			_faceObjs[i].draw(gl);
		}

		_finaleObj.draw(gl);

		_dateObj.draw(gl);

		len = _fontsObjs.length;
		for (int i = 0; i < len; i++) {
			_fontsObjs[i].draw(gl);
		}
	}

	@Override
	public void onLoadTexture(GL10 gl) {
		int len = IMAGE_OBJS.length;
		for (int i = 0; i < len; i++) {

			// Each slot is cleared before its atlases are added again.
			if (_frameAnimeObjTextures[i] != null)
				_frameAnimeObjTextures[i].clear(gl);

			for (int j = 0; j < IMAGE_OBJS[i].length; j++) {
				this.addFrameAnimeFromTextureAtlas(_frameAnimeObjTextures[i], gl, DIR_NAME, IMAGE_OBJS[i][j], ANIME_DISTANCE, isLocalResource());
			}
			Debug.log("obj_" + (i + 1) + " load ok.");
		}

		len = IMAGE_SCS.length;
		for (int i = 0; i < len; i++) {

			if (_frameAnimeScTextures[i] != null)
				_frameAnimeScTextures[i].clear(gl);

			for (int j = 0; j < IMAGE_SCS[i].length; j++) {
				// Scene rows use their own intervals from ANIME_DISTANCE_SC.
				this.addFrameAnimeFromTextureAtlas(_frameAnimeScTextures[i], gl, DIR_NAME, IMAGE_SCS[i][j], ANIME_DISTANCE_SC[i], isLocalResource());
			}
			Debug.log("sc_" + (i + 1) + " load ok.");
		}

		// font textures
		try {
			// Relative path p41/font.json, prefixed with the download directory for local
			// resources.
			String jsonPath = DIR_NAME + File.separator + "font.json";
			if (isLocalResource()) {
				jsonPath = DownloadTask.getDownloadDirPath(getContext()) + jsonPath;
			}
			TextureAtlas at = TextureAtlas.createTextureAtlas(getContext(), gl, jsonPath, isLocalResource() ? 1 : 0);
			// Atlas order must match getFontInx, so it needs at least 11 entries for index 10 to
			// exist.
			int count = at.length();
			_fontTextures = new Texture[count];
			for (int i = 0; i < count; i++) {
				_fontTextures[i] = at.get(i);
			}

		} catch (Exception e) {
			// Failure is only logged; _fontTextures stays as it was, null on a first load.
			Debug.error(e);
		}
	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int anid) {
		switch (anid) {
		case ANIME_ID_DATE_OPEN:
			playSoundSe(_soundSe[5]);
			break;

		case ANIME_ID_2BALLOON_02:
		case ANIME_ID_2BALLOON_01:
		case ANIME_ID_2BALLOON_03:
		case ANIME_ID_2BALLOON_LAST:
			Debug.log("playSound 2");
			playSoundSe(_soundSe[2]);
			break;

		case ANIME_ID_FACE_01:
		case ANIME_ID_FACE_02:
		case ANIME_ID_FACE_03:
			Debug.log("playSound 0");
			playSoundSe(_soundSe[0]);
			break;

		// flash sound plus looping sound
		case ANIME_ID_BALLOON_FLASH:
			// The flash plays sound 7 and, with the extra arguments true and 0.5f, sound 8.
			playSoundSe(_soundSe[7]);
			playSoundSe(_soundSe[8], true, 0.5f);
			break;

		}
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int anid) {
		// Chain: last balloon ends, then flash, then the scene loop plus the date opening, then
		// the date loop; the finale opening leads to its own loop.
		switch (anid) {

		// last balloon reached the scene: flash
		case ANIME_ID_2BALLOON_LAST:
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[4], 1, ANIME_ID_BALLOON_FLASH);
			_sceneObj.startAnime();
			break;

		case ANIME_ID_BALLOON_FLASH:
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, ANIME_ID_BALLOON_KIRA);
			_sceneObj.startAnime();
			// Runs the attached alpha locus 500 after the loop restarts.
			_sceneObj.start(500);
			_dateObj.startAnime();

			break;

		case ANIME_ID_DATE_OPEN:
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[7], -1, ANIME_ID_DATE_LOOP);
			_dateObj.startAnime();
			break;

		case ANIME_ID_FINAL_OPEN:
			_finaleObj.setFrameAnimeTexture(_frameAnimeScTextures[7], -1, ANIME_ID_FINAL_LOOP);
			_finaleObj.startAnime();
			break;

		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int anid, int frmid) {
		switch (anid) {
		case ANIME_ID_FACE_01:
		case ANIME_ID_FACE_02:
		case ANIME_ID_FACE_03:
			// Sound 1 plays at frame 13 of every face animation.
			if (frmid == 13) {
				playSoundSe(_soundSe[1]);
			}
			break;

		case ANIME_ID_2BALLOON_02:
			if (frmid == 24) {
				playSoundSe(_soundSe[3]);
			}
			break;

		case ANIME_ID_2BALLOON_01:
		case ANIME_ID_2BALLOON_03:
			if (frmid == 28) {
				playSoundSe(_soundSe[3]);
			}
			break;

		case ANIME_ID_2BALLOON_LAST:
			// Uses the same frame its color's balloon id uses: 24 for color 1, 28 otherwise.
			if (frmid == (_lastColor == 1 ? 24 : 28)) {
				playSoundSe(_soundSe[3]);
			}
			break;
			
		// start the staggered fade-in of the date characters
		case ANIME_ID_DATE_OPEN:
			if (frmid == 14) {
				int len = _fontsObjs.length;
				for (int i = 0; i < len; i++) {
					// Characters start 60 apart, so the tenth (i = 9) begins 540 after frame 14.
					_fontsObjs[i].start(i * FONT_ANIME_DISTANCE);
				}
			}
			break;

		}
	}

	@Override
	public void onLocusAnimationStart(LocusAnimation anime, int animeID) {
		switch (animeID) {
		// first date character
		case ANIME_ID_FONT + 0:
			playSoundSe(_soundSe[6]);
			break;
		}
	}

	@Override
	public void onLocusAnimationEnd(LocusAnimation anime, int animeID) {
	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}

	@Override
	public boolean isDoNoFaceEffect() {
		return true;
	}
}
