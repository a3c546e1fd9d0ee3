/*
 * Runs a composited still-image filter and a timed OpenGL animation. The animation gives each
 * detected face a kiss sequence, then a balloon flight. A scene balloon flashes, then a date flag
 * opens and its digits fade in. onEffectData builds every animated object and onLoadTexture fills
 * the shared texture slots; onUpdate and onDrawGL need both to have run first. A reset only sets
 * _reset; the next onDrawGL consumes it and assigns textures, delays and alpha curves. From then
 * on, listener callbacks chain each stage into the next and fire sound effects on chosen frames.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.RectF;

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
import jp.melnerex.core.CameraActivity;
import jp.melnerex.core.Debug;
import jp.melnerex.core.DownloadTask;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;
import jp.melnerex.gl.Texture;
import jp.melnerex.gl.atlas.TextureAtlas;

/**
 * 地中海にある港の側で<br>
 */
public class P02MediterraneanHarbor extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener, LocusAnimation.LocusAnimationListener {
	/**
	 * Asset folder name, used both as a relative path prefix and as the value returned by
	 * getDirName.
	 */
	private static final String DIR_NAME = "p02_2";
	// デザイン基準時の基準調整数量
	private static final int BASE_WIDTH = 100;
	private static final float BASE_DX = 0;
	private static final float BASE_DY = 0;
	// フォントのアニメーション設定値
	private static final int FONT_ANIME_DISTANCE = 60;
	/**
	 * Alpha reached at the end of each digit's fade; the locus runs from 0 to this value.
	 */
	private static final int FONT_ANIME_ALPHA = 300;
	private static final int FONT_DOT_D = 6;
	private static final int FONT_DOT_D2 = -3;

	// フォントを表示する位置座標リスト
	private static final int DATE_X = 570;
	private static final int DATE_Y = 1110;
	/**
	 * Ten digit slots on one row; x offsets step by 20 except the narrower steps of 14 and 17 (60
	 * to 74, 74 to 91, 111 to 125, 125 to 142).
	 */
	private static final int[][] FONT_XY = {{DATE_X, DATE_Y},
		                                    {DATE_X + 20, DATE_Y},
		                                    {DATE_X + 40, DATE_Y},
		                                    {DATE_X + 60, DATE_Y},
		                                    {DATE_X + 74, DATE_Y},
		                                    {DATE_X + 91, DATE_Y},
		                                    {DATE_X + 111, DATE_Y},
		                                    {DATE_X + 125, DATE_Y},
		                                    {DATE_X + 142, DATE_Y},
		                                    {DATE_X + 162, DATE_Y}};
	private static final int FONT_W = 20;
	private static float FONT_SCALE = 1.2F;
	// ＪＳＯＮリソース
	private static final String [][] IMAGE_OBJ_NAMES = {{"obj01_0.json","obj01_1.json"},
		                                                {"obj02_0.json","obj02_1.json"},
		                                                {"obj03.json"},
		                                                {"obj07_0.json","obj07_1.json","obj07_2.json"},
		                                                {"obj08.json"}};
	/**
	 * Slots 0 to 2 are the three balloon-flight variants matching face variants 0 to 2, 3 is the
	 * scene balloon loop, 4 is its flash, and slot 5 has no files; in IMAGE_OBJ_NAMES, 0 to 2 are
	 * the face variants, 3 the date opening and 4 the date loop.
	 */
	private static final String [][] IMAGE_SCS = 
		{
		 {"sc01_0.json","sc01_1.json","sc01_2.json","sc01_3.json","sc01_4.json","sc01_5.json","sc01_6.json"},
		 {"sc02_0.json","sc02_1.json","sc02_2.json","sc02_3.json","sc02_4.json","sc02_5.json","sc02_6.json"},
		 {"sc03_0.json","sc03_1.json","sc03_2.json","sc03_3.json","sc03_4.json","sc03_5.json","sc03_6.json"},
		 {"sc04.json"},
		 {"sc06.json"},
		 {  },
		 {"sc08_0.json","sc08_1.json"}
		};
	// キスの頬
	private static final int ANIME_ID_FACE_01 = 0;
	private static final int ANIME_ID_FACE_02 = 1;
	private static final int ANIME_ID_FACE_03 = 2;
	/**
	 * Flight ids are face ids plus 1000 per variant; 1100 marks the last face's flight, whose end
	 * starts the flash stage.
	 */
	private static final int ANIME_ID_2BALLOON_01 = 1000;
	private static final int ANIME_ID_2BALLOON_02 = 1001;
	private static final int ANIME_ID_2BALLOON_03 = 1002;
	private static final int ANIME_ID_2BALLOON_LAST = 1100;
	private static final int ANIME_ID_BALLOON_DEF = 2000;
	private static final int ANIME_ID_BALLOON_FLASH = 2001;
	private static final int ANIME_ID_BALLOON_KIRA = 2002;
	private static final int ANIME_ID_DATE_OPEN = 2003;
	private static final int ANIME_ID_DATE_LOOP = 2004;
	private static final int ANIME_ID_FONT = 5000;

	/**
	 * Delay per frame given to every loaded atlas, also used to estimate how long a face animation
	 * lasts.
	 */
	private static final int ANIME_DISTANCE = 50;

	// 顔ごとのアニメーション開始遅延とバルーンの散らし幅
	private static final int FACE2FACE_DELAY = 200;
	private static final int FLY_BALLOON_DX = 20;
	private static final int FLY_BALLOON_DY = 20;
	// アニメーションオブジェクト達
	private FrameAnimeTexture[] _frameAnimeObjTextures = null;
	private FrameAnimeTexture[] _frameAnimeScTextures = null;
	/**
	 * _faceObjs and _flyObjs always have equal length, one pair per face kept by onEffectData.
	 */
	private FaceObject[] _faceObjs = null;
	private FrameAnimeObject[] _flyObjs = null;
	private FrameAnimeObject _sceneObj = null;
	private FrameAnimeObject _dateObj = null;
	
	// 再構築フラグ
	private boolean _reset = false;

	// 日時各位置のテクスチャ達
	private TextureObject[] _fontsObjs = null;
	private Texture[] _fontTextures = null;
	private Locus _fontLocus = null;
	private EffectData _effectData = null;
	//　SoundSe
	private int[] _soundSe;
	/**
	 * Indexes into _soundSe, which holds the ten constructor ids in order; entry 0 is not
	 * referenced by these constants.
	 */
	private static final int SOUND_SE_KISS_YELLOW = 1;
	private static final int SOUND_SE_KISS_RED = 2;
	private static final int SOUND_SE_KISS_BIORET = 3;
	private static final int SOUND_SE_HEART = 4;
	private static final int SOUND_SE_BALLOON = 5;
	private static final int SOUND_SE_TO_30TH = 6;
	private static final int SOUND_SE_LIGHT = 7;
	private static final int SOUND_SE_DATE_FLAG = 8;
	private static final int SOUND_SE_DATE = 9;

	/**
	 * Registers ten sound effects and allocates empty texture containers; the textures themselves
	 * are filled later in onLoadTexture on the GL thread.
	 */
	public P02MediterraneanHarbor(Context context) {
		super(context);
		// ＳＥリソース初期化
		int[] seIds = new int[] {
				R.raw.p02_se_01,
				R.raw.p02_se_02,
				R.raw.p02_se_03,
				R.raw.p02_se_04,
				R.raw.p02_se_05,
				R.raw.p01_se_01,
				R.raw.p01_se_03,
				R.raw.p01_se_04,
				R.raw.p01_07_130311,
				R.raw.p01_08_130311};
		this._soundSe = new int[seIds.length];
		for (int i = 0; i < this._soundSe.length; i++) {
			this._soundSe[i] = setSoundSe(seIds[i]);
		}

		// テクスチャ初期化
		if (_frameAnimeObjTextures == null) {
			_frameAnimeObjTextures = new FrameAnimeTexture[IMAGE_OBJ_NAMES.length];
	
			for (int i = 0; i < IMAGE_OBJ_NAMES.length; i++) {
				_frameAnimeObjTextures[i] = new FrameAnimeTexture();
			}
		}
		if (_frameAnimeScTextures == null) {
			// Allocates twice the IMAGE_SCS count, while onLoadTexture fills only the first
			// IMAGE_SCS.length slots.
			int n = IMAGE_SCS.length + IMAGE_SCS.length;
			this._frameAnimeScTextures = new FrameAnimeTexture[n];			
			for (int i = 0; i < n; i++) {
				_frameAnimeScTextures[i] = new FrameAnimeTexture();
			}
		}
	}
	
	@Override
	public void onFilter(String srcPath, String dstPath) throws Exception {
		// Two decoration and mask pairs; srcFiles and dstFiles must stay index-aligned because the
		// cache copy maps them one to one.
		String[] srcFiles = {DIR_NAME + File.separator + "EFX_P02_sc01.png",
                             DIR_NAME + File.separator + "EFX_P02_sc01_mask.png",
                             DIR_NAME + File.separator + "EFX_P02_sc02.png",
                             DIR_NAME + File.separator + "EFX_P02_sc02_mask.png"};
		String[] dstFiles = {CameraActivity.getTempDirPath(getContext()) + "deco1.png",
                             CameraActivity.getTempDirPath(getContext()) + "mask1.png",
                             CameraActivity.getTempDirPath(getContext()) + "deco2.png",
                             CameraActivity.getTempDirPath(getContext()) + "mask2.png"};

		// Downloaded assets are passed by absolute path; otherwise they are copied into the temp
		// directory first.
		if (isLocalResource()) {
			final String PATH_DOWNLOAD = DownloadTask.getDownloadDirPath(getContext());
			for (int i = 0; i < srcFiles.length; i++) {
				srcFiles[i] = PATH_DOWNLOAD + srcFiles[i];
			}
			ImageFilter.filterP02Mediterranean(srcPath, dstPath, srcFiles);
		} else {
			// The finally block removes the temp copies even when copying or filtering throws, and
			// the exception still propagates.
			try {
				copy2Cache(getContext(), srcFiles, dstFiles);
				ImageFilter.filterP02Mediterranean(srcPath, dstPath, dstFiles);
			} finally {
				deleteCaches(getContext(), dstFiles);
			}
		}
	}

	@Override
	public void onEffectReset() {
		// エフェクトリセット時
		this._reset = true;
	}

	@Override
	public void onEffectData(EffectData data) {
		// エフェクトデータ更新時
		this._effectData = data;
		
		// 30枚目をエフェクトの対象外とするためこっちだけ発動させ
		ArrayList<FaceData> datas = data.getFaces();
		// Faces overlapping the excluded rectangle are dropped; the animation only handles the
		// rest.
		int n = datas.size();
		ArrayList<FaceData> effectDatas = new ArrayList<FaceData>();

		//  キャストの足元座標
		final float X = 225;
		final float Y = 0;
		final float WIDTH = 510;
		final float HEIGHT = 435;
		// Spans x 225 to 735 and y 0 to 435; a face at (700,400)-(800,500) overlaps it and is
		// skipped, while one at (100,500)-(200,600) is kept.
		RectF castFoot30th = new RectF(X, Y, WIDTH + X, HEIGHT + Y);
		// 対象外領域に重ならない顔データだけを積む
		for (int i = 0; i < n; i++) {
			RectF face = datas.get(i).getFace();
			if (RectF.intersects(castFoot30th, face) == false) {
				effectDatas.add(datas.get(i));
			}
		}
		// エフェクト対象の顔を処理させる
		n = effectDatas.size();

		// Seeded from getRandomSeed so that onDrawGL, which reseeds identically, can reproduce
		// per-face choices.
		Random r = new Random(this.getRandomSeed());
		// Sorts by face centre x in descending order, so index 0 is the rightmost face and
		// animates first.
		Collections.sort(effectDatas, new FaceComparator());
		_faceObjs = new FaceObject[n];
		_flyObjs = new FrameAnimeObject[n];
		for (int i = 0; i < n; i++) {
			RectF face = effectDatas.get(i).getFace();
			// 左右振り分け ＆ アンカー位置の左右調整
			boolean reflex = true;
			// The anchor stays at 480 in both branches; only the mirror flag depends on which half
			// the face centre falls in.
			float cx = 480;
			if (face.centerX() < cx) {
				cx = 480;
				reflex = false;
			} else {
				cx = 480;
				reflex = true;
			}
			
			// 顔オブジェクトを生成
			_faceObjs[i] = new FaceObject(i);
			_faceObjs[i].setFrameAnimationListener(this);
			_faceObjs[i].setFace(face, BASE_WIDTH, BASE_DX, BASE_DY, reflex);
			
			// キスした後の顔の向こうにあるバルーンの散らし座標を計算
			int fx = r.nextInt(20) - 10;
			// fx and fy each fall in -10 to 9, so a flight object lands at x 470 to 489 and y -20
			// to -1.
			int fy = r.nextInt(20) - 10;
			_flyObjs[i] = new FrameAnimeObject();
			_flyObjs[i].setFrameAnimationListener(this);
			_flyObjs[i].setX((int)cx + fx);
			_flyObjs[i].setY(-10 + fy);
			_flyObjs[i].setAnchor(17);
			_flyObjs[i].setScale(2.0F);
			_flyObjs[i].setReflex(reflex);
		}
		// バルーン本体
		this._sceneObj = new FrameAnimeObject();
		this._sceneObj.setFrameAnimationListener(this);
		// The scene balloon and the date background share the same anchor, position and scale so
		// their frames line up.
		this._sceneObj.setX(480);
		this._sceneObj.setY(0);
		this._sceneObj.setAnchor(17);
		this._sceneObj.setScale(2.0F);
		// 日付のアニメーション表現のための背景画像
		this._dateObj = new FrameAnimeObject();
		this._dateObj.setFrameAnimationListener(this);
		this._dateObj.setX(480);
		this._dateObj.setY(0);
		this._dateObj.setAnchor(17);
		this._dateObj.setScale(2.0F);
		
		// Each digit object starts fully transparent until its alpha locus is started from the
		// date-opening callback.
		n = FONT_XY.length;
		_fontsObjs = new TextureObject[n];
		for (int i = 0; i < n; i++) {
			_fontsObjs[i] = new TextureObject();
			_fontsObjs[i].setScale(FONT_SCALE);
			_fontsObjs[i].setX(FONT_XY[i][0]);
			_fontsObjs[i].setY(FONT_XY[i][1]);
			_fontsObjs[i].setAlpha(0);
		}
	}
	
	@Override
	public void onUpdate() {
		// Skips advancing while a reset is pending so objects do not run before onDrawGL restarts
		// them.
		if (this._reset == true) return;
		// アニメ更新
		for (int i = 0, size = _faceObjs.length; i < size; i++) {
			_faceObjs[i].update();
			_flyObjs[i].update();
		}
		_sceneObj.update();
		_dateObj.update();

		//　日付アニメーション用フォントオブジェ更新
		for (int i = 0, size = _fontsObjs.length; i < size; i++) {
			_fontsObjs[i].update();
		}
	}
	
	@Override
	public void onDrawGL(GL10 gl) {
		int i, size;
		// Clearing the flag here means the start-up block runs exactly once per reset.
		if (this._reset == true) {
			this._reset = false;
			// アニメーション開始時処理を行う
			Random r = new Random(this.getRandomSeed());

			if (_faceObjs != null) {
				size = _faceObjs.length;
				for (i = 0; i < size; i++) {
					// Picks face variant 0 to 2; the same index selects the face texture, the face
					// animation id and the flight texture.
					int id = r.nextInt(3);
					// Faces start 200 apart: index 0 at 0, index 2 at 400.
					int delay = i * FACE2FACE_DELAY;
					_faceObjs[i].setFrameAnimeTexture(_frameAnimeObjTextures[id], 1,
							getFaceAnimeId(id));
					_faceObjs[i].startAnime(delay);
					// Only the final face gets the 1100 id, so the flash waits for the last flight
					// to end.
					int lastIndex = i == size - 1 ? ANIME_ID_2BALLOON_LAST : getFace2BalloonId(id);
					// Each flight starts after its face: face frame count times 50 added to the
					// face delay, e.g. 12 frames at index 1 gives 200 + 600 = 800.
					_flyObjs[i].setFrameAnimeTexture(_frameAnimeScTextures[id], 1, lastIndex);
					// 顔のアニメーションが終わってから開始する
					_flyObjs[i].startAnime(delay + (_frameAnimeObjTextures[id].size() * ANIME_DISTANCE));
				}
			}
			// Count -1 keeps the default balloon repeating until the flash replaces it.
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, ANIME_ID_BALLOON_DEF);
			_sceneObj.startAnime();
			this._dateObj.setFrameAnimeTexture(this._frameAnimeObjTextures[3], 1, this.ANIME_ID_DATE_OPEN);
			// The date opening is assigned now but held stopped; the end of the flash starts it.
			this._dateObj.stop(true);
			// 対象の顔が無い場合はすぐにバルーンを光らせる
			if (_faceObjs == null || _faceObjs.length == 0) {
				// With no faces, no flight will ever end with the 1100 id, so the flash is
				// triggered directly.
				onFrameAnimationEnd(_sceneObj, ANIME_ID_2BALLOON_LAST);
			}

			// 日付文字列の各フォントオブジェクトにアルファ値の動かし方を設定
			_fontLocus = new Locus(0);
			// A two-point alpha curve from 0 to 300, shared by all ten digit animations, each
			// tagged with its own id.
			_fontLocus.addPoint(0, 0);
			_fontLocus.addPoint(1, (float)FONT_ANIME_ALPHA);
			int size2 = _fontsObjs.length;

			// The values index _fontTextures, which stays null if onLoadTexture failed to load the
			// font atlas.
			int[] fis = P01Castle.getIndexFromDateString(P01Castle.getDateString(_effectData.getDate()));
			LocusAnimation a;
			for (int j = 0; j < size2; j++) {
				a = new LocusAnimation();
				a.setLocus(_fontLocus, ANIME_ID_FONT + j);
				a.setLocusAnimationListener(this);
				a.setRepeat(false);
				_fontsObjs[j].setAlphaAnime(a);
				if (_fontTextures != null) {
					_fontsObjs[j].setTexture(_fontTextures[fis[j]]);
				}
			}
		}
		//　背景描画
		this._sceneObj.draw(gl);

		// Draw order sets layering: scene balloon, then flights, then faces, then the date
		// background and digits on top.
		size = _faceObjs.length;
		for (i = 0; i < size; i++) {
			_flyObjs[i].draw(gl);
		}
		for (i = 0; i < size; i++) {
			_faceObjs[i].draw(gl);
		}
		this._dateObj.draw(gl);

		//　有効な各フォントオブジェクトを描画
		for (i = 0, size = _fontsObjs.length; i < size; i++) {
			_fontsObjs[i].draw(gl);
		}


	}

	/**
	 * Maps a face variant to its flight id; any value outside 0 to 2 falls back to the first
	 * variant.
	 */
	private int getFace2BalloonId(int id) {
		int ret;
		switch(id) {
		case 0: ret = ANIME_ID_2BALLOON_01; break;
		case 1: ret = ANIME_ID_2BALLOON_02; break;
		case 2: ret = ANIME_ID_2BALLOON_03; break;
		default: ret = ANIME_ID_2BALLOON_01; break; 
		}
		return ret;
	}
	/**
	 * Maps a face variant to its face animation id, again defaulting to the first for out-of-range
	 * values.
	 */
	private int getFaceAnimeId(int id) {
		int ret;
		switch(id) {
		case 0: ret = ANIME_ID_FACE_01; break;
		case 1: ret = ANIME_ID_FACE_02; break;
		case 2: ret = ANIME_ID_FACE_03; break;
		default: ret = ANIME_ID_FACE_01; break; 
		}
		return ret;
	}

	@Override
	public void onLoadTexture(GL10 gl) {
		int i, size;

		//　エフェクトオブジェクトテクスチャ
		for (i = 0, size = IMAGE_OBJ_NAMES.length; i < size; i++) {
			// Each slot is cleared first, so each load rebuilds it from its listed atlas files in
			// order.
			if (_frameAnimeObjTextures[i] != null) {
				_frameAnimeObjTextures[i].clear(gl);
			}
			for (int j = 0; j < IMAGE_OBJ_NAMES[i].length; j++) {
				addFrameAnimeFromTextureAtlas(
						_frameAnimeObjTextures[i], gl, DIR_NAME,
						IMAGE_OBJ_NAMES[i][j], ANIME_DISTANCE, isLocalResource());
			}
			Debug.log("obj_" + (i + 1) + " load ok.");
		}

		//　バルーンアニメテクスチャ
		for (i = 0, size = IMAGE_SCS.length; i < size; i++) {
			if (_frameAnimeScTextures[i] != null) {
				_frameAnimeScTextures[i].clear(gl);
			}			
			for (int j = 0; j < IMAGE_SCS[i].length; j++) {
				addFrameAnimeFromTextureAtlas(
						_frameAnimeScTextures[i], gl, DIR_NAME,
						IMAGE_SCS[i][j], ANIME_DISTANCE, isLocalResource());
			}
		}

		try {
			String path = DIR_NAME + File.separator + "font.json";
			if (isLocalResource()) {
				path = DownloadTask.getDownloadDirPath(getContext()) + path;
			}
			// Type 1 tells the atlas loader that the path points into the download directory, 0
			// that it is a relative asset path.
			int type = isLocalResource() ? 1 : 0;
			TextureAtlas atlas = TextureAtlas.createTextureAtlas(getContext(), gl, path, type);

			// A failure here is only logged, so _fontTextures keeps its previous value, null on
			// first load.
			int len = atlas.length();
			_fontTextures = new Texture[len];
			for (i = 0; i < len; i++) {
				_fontTextures[i] = atlas.get(i);
			}
		} catch (Exception e) {
			Debug.error(e);
		}
		
	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {
		// Start-of-animation sounds: one for any face variant, one for every flight id including
		// the last, one for the date flag.
		switch (id) {
		case ANIME_ID_FACE_01:
		case ANIME_ID_FACE_02:
		case ANIME_ID_FACE_03:
			this.playSoundSe(this._soundSe[SOUND_SE_BALLOON]);
			break;
		case ANIME_ID_2BALLOON_01:
		case ANIME_ID_2BALLOON_02:
		case ANIME_ID_2BALLOON_LAST:
		case ANIME_ID_2BALLOON_03:
			this.playSoundSe(this._soundSe[SOUND_SE_TO_30TH]);
			break;
		case ANIME_ID_DATE_OPEN:
			this.playSoundSe(this._soundSe[SOUND_SE_DATE_FLAG]);
			break;
		}
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
		// The stage chain runs last flight end, then flash, then the repeating sparkle loop plus
		// the date opening, then the looping date.
		if (id == ANIME_ID_2BALLOON_LAST) {
			// バルーンを光らせる
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[4], 1, ANIME_ID_BALLOON_FLASH);
			_sceneObj.startAnime();
		} else if (id == ANIME_ID_BALLOON_FLASH) {
			// 日付をみせつける
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, ANIME_ID_BALLOON_KIRA);
			_sceneObj.startAnime();
			_dateObj.startAnime();
		} else if (id == this.ANIME_ID_DATE_OPEN) {
			// 日付が開くと次はループアニメ
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[4], -1, ANIME_ID_DATE_LOOP);
			_dateObj.startAnime();
		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id, int frame) {
		if (id == ANIME_ID_FACE_01) {
			// Face variants play their kiss and heart sounds on different frames, e.g. variant 0
			// on frames 9 and 10.
			if (frame == 9) {
				this.playSoundSe(this._soundSe[SOUND_SE_KISS_RED]);
			} else if (frame == 10) {
				this.playSoundSe(this._soundSe[SOUND_SE_HEART]);
			}
		} else if (id == ANIME_ID_FACE_02) {
			if (frame == 4) {
				this.playSoundSe(this._soundSe[SOUND_SE_KISS_YELLOW]);
			} else if (frame == 14) {
				this.playSoundSe(this._soundSe[SOUND_SE_HEART]);
			}
		} else if (id == ANIME_ID_FACE_03) {
			if (frame == 13) {
				this.playSoundSe(this._soundSe[SOUND_SE_KISS_BIORET]);
			} else if (frame == 15) {
				this.playSoundSe(this._soundSe[SOUND_SE_HEART]);
			}
		} else if (id == ANIME_ID_2BALLOON_01) {
			if (frame == 21) {
				this.playSoundSe(this._soundSe[SOUND_SE_LIGHT]);
			}
		} else if (id == ANIME_ID_2BALLOON_02) {
			if (frame == 21) {
				this.playSoundSe(this._soundSe[SOUND_SE_LIGHT]);
			}
		} else if (id == ANIME_ID_2BALLOON_03 || id == ANIME_ID_2BALLOON_LAST) {
			if (frame == 21) {
				this.playSoundSe(this._soundSe[SOUND_SE_LIGHT]);
			}
		} else if (id == ANIME_ID_DATE_OPEN) {
			// 日付が開いたら各フォントを順に表示させる
			if (frame == 14) {
				// Frame 14 of the date opening starts the digits 60 apart, so the tenth begins
				// fading at 540.
				for (int i = 0; i < this._fontsObjs.length; i++) {
					this._fontsObjs[i].start(i * FONT_ANIME_DISTANCE);
				}
			}
		}
	}

	@Override
	public void onLocusAnimationStart(LocusAnimation animation, int id) {
		// 最初のフォント開始時にSEを鳴らす
		if (id == ANIME_ID_FONT) {
			// Only the digit with id 5000, the first one started, plays the date sound, so it
			// sounds once per run.
			this.playSoundSe(this._soundSe[SOUND_SE_DATE]);
		}
	}
	@Override
	public void onLocusAnimationEnd(LocusAnimation animation, int id) {
	}

	/**
	 * Returns 1 whenever rhs lies further right, which orders faces by descending centre x.
	 */
	private class FaceComparator implements Comparator<FaceData>{
		@Override
		public int compare(FaceData lhs, FaceData rhs) {
			//正数が返る度スワップする＊降順ソート
			if (rhs.getFace().centerX() - lhs.getFace().centerX() > 0) {
				return 1;
			}
			return -1;
		}		
	}

	@Override
	public boolean isDoNoFaceEffect() {
		// Returning true lets the effect run without faces, which the empty-face path in onDrawGL
		// handles.
		return true;
	}
}
