/*
 * Plays a two-part scene animation, plus one randomly placed and randomly sized spray sprite per
 * detected face, and also offers a still-image filter built from three bundled images.
 * onEffectData builds the sprites and the scene object from the face list, and onLoadTexture fills
 * the texture holders. The next onDrawGL after onEffectReset binds the textures and starts the
 * animations, after which onUpdate and onDrawGL advance and draw them each frame. The listener
 * callbacks move the scene from its opening clip to its repeating clip, and play a sound whenever
 * the opening or a spray starts. _random is shared by sprite placement and the spray sound choice,
 * so both draw from one seeded sequence.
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

public class P54 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener {

	/**
	 * Set by onEffectReset and cleared by the next onDrawGL, which starts all animations; while it
	 * is set, onUpdate does nothing, so no object advances before its texture is bound.
	 */
	private boolean _reset;

	/**
	 * One holder per row of IMAGE_OBJ_NAMES; slot 0 is the spray clip bound to every face sprite.
	 */
	private FrameAnimeTexture[] _frameAnimeObjTextures; // 画像データ
	/**
	 * Slot 0 holds the opening scene clip and slot 1 the repeating clip, with frame counts taken
	 * from IMAGE_SC_NUM.
	 */
	private FrameAnimeTexture[] _frameAnimeScTextures;

	private FaceObject[] _faceObjs;
	private FrameAnimeObject _sceneObj;
	private Random _random;

	/**
	 * Sound handles from setSoundSe: index 0 plays with the opening scene, and indices 1 to 3 are
	 * picked at random for each spray.
	 */
	private int[] _soundSe;

	private static final String DIR_NAME = "p54";

	private static final int ANIME_DISTANCE = 50;
	private static final int BASE_WIDTH = 100;

	/**
	 * Each spray sprite is rotated by the direction from (OX, OY) to its centre, and the scene
	 * object is placed at x = OX.
	 */
	private static final int OX = 480;
	private static final int OY = 1920;

	/**
	 * Ids handed to setFrameAnimeTexture and passed back to the listener callbacks, which use them
	 * to tell the scene clips from the spray clip.
	 */
	private static final int ANIMATION_ID_OPENNIG = 100;
	private static final int ANIMATION_ID_ROOP = 101;
	private static final int ANIMATION_ID_SPRAY = 200;

	private static final String[][] IMAGE_OBJ_NAMES = {
			{"obj01_0.json", "obj01_1.json"}
	};

	/**
	 * Frame counts of the opening (61) and repeating (15) scene clips; onLoadTexture builds that
	 * many numbered file names per clip.
	 */
	private static final int[] IMAGE_SC_NUM = {61, 15};

	/**
	 * Exclusive upper bound of the random delay passed to startAnime for each spray, so the
	 * sprites start at staggered times from 0 to 1999.
	 */
	private static final int ANIME_SPLASH_DISTANCE = 2000;
	/**
	 * Range of the random factor applied to the face width to size each spray square.
	 */
	private static final float SPLASH_MIN = 0.5f;
	private static final float SPLASH_MAX = 1.0f;

	public P54(Context context) {
		super(context);

		_reset = false;
		_frameAnimeObjTextures = null;
		_frameAnimeScTextures = null;
		_faceObjs = null;
		_sceneObj = null;
		_random = null;

		int[] temp = {
			R.raw.p04_se_01,
			R.raw.p04_se_02,
			R.raw.p04_se_03,
			R.raw.p04_se_04,
		};
		_soundSe = new int[temp.length];
		for (int i = 0; i < _soundSe.length; i++) {
			_soundSe[i] = setSoundSe(temp[i]);
		}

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

	/**
	 * Local resources are read directly from the download directory. Otherwise the three images
	 * are first copied into temp-dir files, and the finally block deletes those copies whether or
	 * not the filter throws.
	 */
	public void onFilter(String src, String dst) throws Exception {
		String[] srcFiles = {
				DIR_NAME + File.separator + "EFX_P54_sc01.png",
				DIR_NAME + File.separator + "EFX_P54_sc01_mask.png",
				DIR_NAME + File.separator + "EFX_P04_sc02.png",
		};
		String[] dstFiles = {
				CameraActivity.getTempDirPath(getContext()) + "mask.png",
				CameraActivity.getTempDirPath(getContext()) + "deco1.png",
				CameraActivity.getTempDirPath(getContext()) + "mask2.png",
		};

		if (isLocalResource()) {
			String pathName = DownloadTask.getDownloadDirPath(getContext());
			ImageFilter.filterP04AquaSphere(src, dst, pathName + srcFiles[0], pathName + srcFiles[1], pathName + srcFiles[2]);
		}
		else {
			try {
				copy2Cache(getContext(), srcFiles, dstFiles);
				ImageFilter.filterP04AquaSphere(src, dst, dstFiles[0], dstFiles[1], dstFiles[2]);
			} finally {
				deleteCaches(getContext(), dstFiles);
			}
		}
	}

	public void onEffectReset() {
		_reset = true;
	}

	public void onEffectData(EffectData data) {
		// Reseeded from getRandomSeed each time, so the same seed reproduces the same layout.
		_random = new Random(getRandomSeed());

		ArrayList<FaceData> faces = data.getFaces();
		int size = faces.size();
		int[] objSize = new int[size];
		int num = 0;

		for (int i = 0; i < size; i++) {
			// nextInt(1) can only return 0, so each face gets exactly one sprite and num ends
			// equal to the face count; an empty face list gives an empty array, and then only the
			// scene is drawn.
			objSize[i] = _random.nextInt(1) + 1;
			num += objSize[i];
		}
		_faceObjs = new FaceObject[num];
		// Reset to serve as the running index into _faceObjs while the sprites are created.
		num = 0;
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < objSize[i]; j++) {
				RectF rect = createSplashRect(faces.get(i).getFace(), _random);

				_faceObjs[num] = new FaceObject(num);
				_faceObjs[num].setFrameAnimationListener(this);
				_faceObjs[num].setFace(rect, BASE_WIDTH, 0, 0, false, getRotate(OX, OY, rect));
				num++;
			}
		}
		// The scene object sits at (OX, 640) with scale 2.5; its textures are bound later in
		// onDrawGL.
		_sceneObj = new FrameAnimeObject();
		_sceneObj.setFrameAnimationListener(this);
		_sceneObj.setX(OX);
		_sceneObj.setY(640);
		_sceneObj.setScale(2.5f);
	}

	/**
	 * Returns the angle of the vector from (ox, oy) to the rect centre, in radians, shifted by a
	 * quarter turn so that a centre straight above the origin gives 0. Example: origin (480, 1920)
	 * and centre (480, 640) give x = 0 and y = -1280; atan2 returns -π/2, so the result is 0.
	 */
	private float getRotate(int ox, int oy, RectF rect) {
		float x = rect.centerX() - ox;
		float y = rect.centerY() - oy;

		double rad = Math.atan2(y, x);
		return (float) ((rad + (Math.PI / 2)));
	}

	/**
	 * Side = face width times a random scale in [0.5, 1.0); the centre is uniform inside the face
	 * rect grown by half the side on every edge. Example: a face spanning x 100 to 300 with scale
	 * 0.75 gives side 150 and a centre x between 25 and 375.
	 */
	private RectF createSplashRect(RectF face, Random rand) {
		float scale = SPLASH_MIN + (rand.nextFloat() * (SPLASH_MAX- SPLASH_MIN));
		float width = face.width() * scale;

		float leftWide = (face.left - (width / 2));
		float rightWide = (face.right + (width / 2));
		float x = leftWide + ((rightWide - leftWide) * rand.nextFloat());

		float topWide = (face.top - (width / 2));
		float bottomWide = (face.bottom + (width / 2));
		float y = topWide + ((bottomWide - topWide) * rand.nextFloat());

		RectF rect = new RectF(x - (width / 2), y - (width / 2), x + (width / 2), y + (width / 2));
		return rect;
	}

	public void onUpdate() {
		// Requires onEffectData to have created the sprites and the scene object, since both are
		// dereferenced without a null check.
		if (_reset == true) {
			return;
		}

		int size = _faceObjs.length;
		for (int i = 0; i < size; i++) {
			_faceObjs[i].update();
		}
		_sceneObj.update();
	}

	public void onDrawGL(GL10 gl) {

		if (_reset == true) {
			_reset = false;
			// A fresh generator with the same seed gives each sprite its start delay; the scene
			// starts its opening clip at once, and its end callback swaps in the loop.
			Random rand = new Random(getRandomSeed());

			if (_faceObjs != null) {
				int size = _faceObjs.length;
				for (int i = 0; i < size; i++) {
					_faceObjs[i].setFrameAnimeTexture(_frameAnimeObjTextures[0], 1, ANIMATION_ID_SPRAY);
					_faceObjs[i].startAnime((int) (ANIME_SPLASH_DISTANCE * rand.nextFloat()));
				}
			}
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[0], 1, ANIMATION_ID_OPENNIG);
			_sceneObj.startAnime();
		}

		// The scene is drawn first, so the spray sprites are drawn after it.
		_sceneObj.draw(gl);

		int size = _faceObjs.length;
		for (int i = 0; i < size; i++) {
			_faceObjs[i].draw(gl);
		}
	}

	@Override
	public void onLoadTexture(GL10 gl) {
		int maxValue = IMAGE_SC_NUM.length;
		String[][] imageScNames = new String[maxValue][];
		for (int i = 0; i < maxValue; i++) {
			imageScNames[i] = new String[IMAGE_SC_NUM[i]];
			for (int j = 0; j < IMAGE_SC_NUM[i]; j++) {
				// Example: i = 1 yields 15 names starting "EFX_P04_sc02_", each followed by
				// Util.int2String(j, 5) and ".png".
				imageScNames[i][j] = "EFX_P04_sc0" + (i + 1) + "_" + Util.int2String(j, 5) + ".png";
			}
		}

		maxValue = IMAGE_OBJ_NAMES.length;
		for (int i = 0; i < maxValue; i++) {
			if (_frameAnimeObjTextures[i] != null) {
				_frameAnimeObjTextures[i].clear(gl);
			}
			// Both atlas files feed the same holder, so the spray clip spans both pages in order.
			for (int j = 0; j < IMAGE_OBJ_NAMES[i].length; j++) {
				addFrameAnimeFromTextureAtlas(_frameAnimeObjTextures[i], gl, DIR_NAME, IMAGE_OBJ_NAMES[i][j], ANIME_DISTANCE, isLocalResource());
			}
			Debug.log("obj_" + (i + 1) + " load ok.");
		}

		maxValue = IMAGE_SC_NUM.length;
		for (int i = 0; i < maxValue; i++) {
			if (_frameAnimeScTextures[i] != null) {
				_frameAnimeScTextures[i].clear(gl);
			}
			createFrameAnime(_frameAnimeScTextures[i], gl, DIR_NAME, imageScNames[i], ANIME_DISTANCE, isLocalResource());
			Debug.log("sc_" + (i + 1) + " load ok.");
		}

	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject frameAnimeObject, int id) {
		// Only the end of the opening clip is handled; the same object switches to the repeating
		// clip with count -1 and starts it again.
		if (id == ANIMATION_ID_OPENNIG) {
			frameAnimeObject.setFrameAnimeTexture(_frameAnimeScTextures[1], -1, ANIMATION_ID_ROOP);
			frameAnimeObject.startAnime();
		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject frameAnimeObject, int id, int frame) {
	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject frameAnimeObject, int id) {
		if (id == ANIMATION_ID_OPENNIG) {
			playSoundSe(_soundSe[0]);
		}
		else if (id == ANIMATION_ID_SPRAY) {
			// nextInt(3) + 1 picks handle 1, 2 or 3, drawing from the generator seeded in
			// onEffectData and so advancing that sequence.
			playSoundSe(_soundSe[_random.nextInt(3) + 1]);
		}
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
