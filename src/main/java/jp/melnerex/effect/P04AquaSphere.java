/*
 * Builds a water-splash camera effect: one splash animation placed near each detected face over a
 * full-frame background scene, plus a still-image filter path. onEffectData lays out the objects
 * from a seeded Random, onEffectReset raises a flag that onDrawGL consumes to attach textures and
 * start the animations, and onUpdate advances them only while no reset is pending. onLoadTexture
 * must fill both texture arrays before a reset is drawn. The listener callbacks play sounds when
 * animations start and chain the opening scene into a looping one.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.RectF;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.CameraActivity;
import jp.melnerex.core.Debug;
import jp.melnerex.core.DownloadTask;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;
import jp.melnerex.core.Util;

public class P04AquaSphere extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener {

	private static final int BASE_WIDTH = 100;

	/**
	 * Origin that every splash is rotated to point away from, in the same coordinates as the face
	 * rectangles.
	 */
	private static final int OX = 480;
	private static final int OY = 1920;

	private static final int ANIME_DISTANCE = 50;


	// アニメーション
	private static final int ANIMATION_ID_OPENNIG = 100;
	private static final int ANIMATION_ID_ROOP = 101;
	private static final int ANIMATION_ID_SPRAY = 200;

	// スプラッシュのはじける距離 -> 2000
	private static final int ANIME_SPLASH_DISTANCE = 2000;

	// スプラッシュ倍率
	private static final float SPLASH_MIN = 0.5f;
	private static final float SPLASH_MAX = 1.0f;

	private static final String DIR_NAME = "p04";


	// スプラッシュ
	private static final String [][] IMAGE_OBJ_NAMES
		= {
			{ "obj01_0.json", "obj01_1.json" },
		};
	/**
	 * Frame counts for the two scene sequences: the 61-frame opening and the 15-frame loop that
	 * follows it.
	 */
	private static final int [] IMAGE_SC_NUM = { 61, 15 };

	/**
	 * Set by onEffectReset and cleared in onDrawGL; while it is set, onUpdate advances nothing.
	 */
	private boolean _reset = false;

	private FrameAnimeTexture [] _frameAnimeObjTextures = null;
	private FrameAnimeTexture [] _frameAnimeScTextures = null;


	private FaceObject[] _faceObjs = null;
	private FrameAnimeObject _sceneObj = null;

	private Random _random = null;

	private int [] _soundSe;


	public P04AquaSphere(Context context) {
		super(context);
		int [] soundIds = {
				R.raw.p04_se_01,
				R.raw.p04_se_02,
				R.raw.p04_se_03,
				R.raw.p04_se_04,
		};
		_soundSe = new int[soundIds.length];
		for (int i = 0; i < _soundSe.length; i++) {
			_soundSe[i] = setSoundSe(soundIds[i]);
		}

		// フレームアニメーション
		if (_frameAnimeObjTextures == null) {
			_frameAnimeObjTextures = new FrameAnimeTexture[IMAGE_OBJ_NAMES.length];
			for (int i = 0; i < IMAGE_OBJ_NAMES.length; i++) {
				_frameAnimeObjTextures[i] = new FrameAnimeTexture();
			}
		}

		if (_frameAnimeScTextures == null) {
			_frameAnimeScTextures = new FrameAnimeTexture[IMAGE_SC_NUM.length];
			for (int i = 0; i < IMAGE_SC_NUM.length; i++) {
				_frameAnimeScTextures[i] = new FrameAnimeTexture();
			}
		}
	}



/*****************************************************************
 * エフェクト実装の関数
 ****************************************************************/
	@Override
	public void onFilter(String filename, String savePath) throws Exception {
		String [] files = {
				DIR_NAME + File.separator + "EFX_P04_sc01.png",
				DIR_NAME + File.separator + "EFX_P04_sc01_mask.png",
				DIR_NAME + File.separator + "EFX_P04_sc02.png",
		};

		String [] saveFiles = {
				CameraActivity.getTempDirPath(getContext()) + "mask.png",
				CameraActivity.getTempDirPath(getContext()) + "deco1.png",
				CameraActivity.getTempDirPath(getContext()) + "mask2.png",
		};

		// Downloaded resources are read in place; bundled assets are copied to temp files first,
		// and the finally block deletes those copies even if the filter throws.
		if (isLocalResource()) {
			// ダウンロードしたリソースはローカルに
			String dirPath = DownloadTask.getDownloadDirPath(getContext());
			ImageFilter.filterP04AquaSphere(filename, savePath,
					dirPath + files[0],
					dirPath + files[1],
					dirPath + files[2]
									);
		} else {
			// アセットフォルダをアプリ領域にコピー
			try {
				copy2Cache(getContext(), files, saveFiles);

				// from ImageFilter
				ImageFilter.filterP04AquaSphere(filename, savePath, saveFiles[0], saveFiles[1], saveFiles[2]);
			} finally {
				// 画像キャッシュを削除
				deleteCaches(getContext(), saveFiles);
			}
		}
	}

	@Override
	public void onEffectReset() {
		_reset = true;
	}


	@Override
	public void onEffectData(EffectData dat) {
		// The Random comes from getRandomSeed, so the same seed gives the same splash layout and
		// sound choices.
		Long seed = Long.valueOf(getRandomSeed());
		_random = new Random(seed);

		ArrayList<FaceData> faces = dat.getFaces();
		int faceNum = faces.size();

		// １人に何個スプラッシュがつくか
		int [] m = new int[faceNum];
		int total = 0;
		for (int i = 0; i < faceNum; i++) {
			// nextInt(1) always returns 0, so each face gets exactly one splash and total equals
			// the face count.
			m[i] = _random.nextInt(1) + 1;
			total += m[i];
		}

		// With no faces this array is empty and only the background scene plays.
		_faceObjs = new FaceObject[total];

		int cnt = 0;
		for (int i = 0; i < faceNum; i++) {
			for (int j = 0; j < m[i]; j++) {

				RectF face = faces.get(i).getFace();
				RectF frameAnimeRect = createSplashRect(face, _random);

				_faceObjs[cnt] = new FaceObject(cnt);
				_faceObjs[cnt].setFrameAnimationListener(this);
				// The rotation angle comes from getRotate, measured against the OX/OY origin.
				_faceObjs[cnt].setFace(frameAnimeRect, BASE_WIDTH, 0, 0, false, getRotate(OX, OY, frameAnimeRect));
				cnt++;
			}
		}

		// BGシーン
		_sceneObj = new FrameAnimeObject();
		_sceneObj.setFrameAnimationListener(this);
		_sceneObj.setX(OX);
		_sceneObj.setY(640);
		_sceneObj.setScale(2.5f);
	}

	/**
	 * Adds a quarter turn to the atan2 angle from the origin to the rectangle center. For a center
	 * at (480, 920), dx is 0 and dy is -1000, so atan2 gives -π/2 and the result is 0, meaning no
	 * rotation for a splash straight above the origin.
	 */
	private float getRotate(int ox, int oy, RectF rect) {
		float dx = rect.centerX() - ox;
		float dy = rect.centerY() - oy;
		double a = Math.atan2(dy, dx);

		return (float) (1.5707963267948966 + a);
	}

	private RectF createSplashRect(RectF face, Random rand) {
		// Scale factor v falls in [0.5, 1.0). For a face 200 wide with v = 0.75, the side w is
		// 150, and the center x is drawn from [left - 75, right + 75], so the square can stick out
		// past the face.
		float v = SPLASH_MIN + rand.nextFloat() * (SPLASH_MAX - SPLASH_MIN);
		float w = face.width() * v;

		float xMin = face.left - (w / 2);
		float xMax = face.right + (w / 2);
		float x = xMin + ((xMax - xMin) * rand.nextFloat());

		float yMin = face.top - (w / 2);
		float yMax = face.bottom + (w / 2);
		float y = yMin + ((yMax - yMin) * rand.nextFloat());

		RectF rect = new RectF(x - (w / 2), y - (w / 2), x + (w / 2), y + (w / 2));

		return rect;
	}


	@Override
	public void onUpdate() {
		if (!_reset) {
			// Reads _faceObjs and _sceneObj directly, so onEffectData must run before updates
			// begin.
			int faceNum = _faceObjs.length;
			for (int i = 0; i < faceNum; i++) {
				_faceObjs[i].update();
			}

			_sceneObj.update();

		}
	}



	@Override
	public void onDrawGL(GL10 gl) {

		if (_reset) {
			_reset = false;

			// Seeded the same way as onEffectData, so the start offsets repeat for a given seed.
			// Each offset passed to startAnime lies in [0, 2000).
			Random rand = new Random(Long.valueOf(getRandomSeed()));

			if (_faceObjs != null) {
				int faceNum = _faceObjs.length;
				for (int i = 0; i < faceNum; i++) {
					_faceObjs[i].setFrameAnimeTexture(_frameAnimeObjTextures[0], 1, ANIMATION_ID_SPRAY);
					_faceObjs[i].startAnime((int) (ANIME_SPLASH_DISTANCE * rand.nextFloat()));
				}
			}

			// BGシーン
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[0], 1, ANIMATION_ID_OPENNIG);
			_sceneObj.startAnime();
		}

		// The scene is drawn first so the splashes land on top of it.
		_sceneObj.draw(gl);

		int faceNum = _faceObjs.length;
		for (int i = 0; i < faceNum; i++) {
			_faceObjs[i].draw(gl);
		}
	}

	@Override
	public void onLoadTexture(GL10 gl) {
		String [][] imageScNames = new String[IMAGE_SC_NUM.length][];
		for (int i = 0; i < IMAGE_SC_NUM.length; i++) {
			imageScNames[i] = new String[IMAGE_SC_NUM[i]];
			for (int j = 0; j < IMAGE_SC_NUM[i]; j++) {
				imageScNames[i][j] = "EFX_P04_sc0" + (i + 1) + "_" + Util.int2String(j, 5) + ".png";
			}
		}

		// スプラッシュ
		for (int i = 0; i < IMAGE_OBJ_NAMES.length; i++) {
			if (_frameAnimeObjTextures[i] != null) {
				// Drops the frames from any earlier load before new ones are added.
				_frameAnimeObjTextures[i].clear(gl);
			}

			for (int j = 0; j < IMAGE_OBJ_NAMES[i].length; j++) {
				String assetsPath = DIR_NAME;
				// Both atlas JSON files are appended to the same texture, so a single splash
				// animation runs across both atlases.
				addFrameAnimeFromTextureAtlas(_frameAnimeObjTextures[i], gl, assetsPath, IMAGE_OBJ_NAMES[i][j], ANIME_DISTANCE, isLocalResource());
			}

			Debug.log("obj_" + (i + 1) + " load ok.");
		}

		// BGシーン
		for (int i = 0; i < IMAGE_SC_NUM.length; i++) {
			if (_frameAnimeScTextures[i] != null) {
				_frameAnimeScTextures[i].clear(gl);
			}

			String dirPath = DIR_NAME;
			createFrameAnime(_frameAnimeScTextures[i], gl, dirPath, imageScNames[i], ANIME_DISTANCE, isLocalResource());

			Debug.log("sc_" + (i + 1) + " load ok.");
		}
	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}



/*****************************************************************
 * フレームアニメーション関係
 ****************************************************************/
	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id, int frame) {
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
		// シーン＝＝＝＝
		if (id == ANIMATION_ID_OPENNIG) {
			// When the opening ends, the same object switches to the second scene sequence. The
			// loop's own ID matches nothing here, and spray endings are ignored.
			obj.setFrameAnimeTexture(_frameAnimeScTextures[1], -1, ANIMATION_ID_ROOP);
			obj.startAnime();
		}
	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {
		if (id == ANIMATION_ID_OPENNIG) {
			playSoundSe(_soundSe[0]);
		} else if (id == ANIMATION_ID_SPRAY) {
			// Picks index 1 to 3, so spray sounds come from the last three effects; index 0 is
			// kept for the opening. It draws from the shared _random and so continues its seeded
			// sequence.
			playSoundSe(_soundSe[_random.nextInt(3) + 1]);
		}
	}



	@Override
	public boolean isDoNoFaceEffect() {
		return true;
	}


}
