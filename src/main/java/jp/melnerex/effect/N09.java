/*
 * Places one animated object on each detected face, positioned from both eye rectangles with a
 * fixed rotation and a random flip, and runs an intro followed by a second texture set.
 * onEffectData orders the faces with a randomized comparator and builds the objects using a seeded
 * Random. onDrawGL performs a pending reset by attaching the intro set and staggering the starts
 * by 200 per face. onUpdate advances the objects only while no reset is pending, and the end
 * callback switches each object to the second set.
 */
package jp.melnerex.effect;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;

public class N09 extends HappinessEffect implements
	FrameAnimeObject.FrameAnimationListener {

	private static final String[][] TEXTURE_IMAGES = {
			{ "obj01_0.json", "obj01_1.json", "obj01_2.json", "obj01_3.json",
					"obj01_4.json", },
			{ "obj02_0.json" } };

	/**
	 * Reference width passed to setFace2 together with both eye rectangles.
	 */
	private static final int TEXTURE_BASE_WIDTH = 250;
	private static final float TEXTURE_ROTATE = 0.43633232f;
	private static final int[] ANIME_DISTANCE = { 50, 50 };
	private static final int ANIME_START_DELAY = 200;

	private static final float TEXTURE_DX = 0.2f;
	private static final float TEXTURE_DY = -0.64f;

	private static final String DIR_NAME = "n09";
	private FrameAnimeTexture[] _frameAnimeTextures = null;

	private boolean _reset = false;

	private FaceObject[] _faceObjects = null;

	public N09(Context context) {
		super(context);
		setSoundSe(R.raw.n09_se_01_130603);

	}

	@Override
	public String[] getFilterFileNames() {
		String[] fileNames = { "EFX_N09_clr01.png", "EFX_N09_clr01_mask.png",
				"EFX_N09_clr02.png", "EFX_N09_clr02_mask.png" };
		return fileNames;
	}

	@Override
	public void onFilterMethod(String alphaFileName, String maskFileName,
			String... params) {
		super.onFilterMethod(alphaFileName, maskFileName, params);
		ImageFilter.filterN09(alphaFileName, maskFileName, params);
	}

	@Override
	public void onEffectReset() {
		_reset = true;
	}

	@Override
	public void onEffectData(EffectData ed) {
		ArrayList<FaceData> faceArray = ed.getFaces();

		Collections.sort(faceArray, new FaceComparator());

		// Seeded from getRandomSeed, so the same seed gives the same flip choices.
		final Random rand = new Random(getRandomSeed());

		int faceNums = faceArray.size();
		_faceObjects = new FaceObject[faceNums];

		for (int i = 0; i < faceNums; i++) {
			_faceObjects[i] = new FaceObject(i);
			_faceObjects[i].setFrameAnimationListener(this);
			// rand.nextInt(2) != 0 picks the flip flag with even odds for each face.
			_faceObjects[i].setFace2(faceArray.get(i).getEyeLeft(), faceArray
					.get(i).getEyeRight(), TEXTURE_BASE_WIDTH, TEXTURE_DX,
					TEXTURE_DY, rand.nextInt(2) != 0, TEXTURE_ROTATE);
		}
	}

	@Override
	public void onUpdate() {
		// Objects are not advanced while a reset waits for onDrawGL to restart them.
		if (!_reset) {
			int faceNums = _faceObjects.length;
			for (int i = 0; i < faceNums; i++) {
				_faceObjects[i].update();
			}
		}
	}

	@Override
	public void onDrawGL(GL10 g) {
		if (_reset) {
			_reset = false;
			int faceNums = _faceObjects.length;
			for (int i = 0; i < faceNums; i++) {
				_faceObjects[i]
						.setFrameAnimeTexture(_frameAnimeTextures[0],
								1, 0);
				// For example, the third face, i = 2, starts at 400.
				_faceObjects[i].startAnime(i * ANIME_START_DELAY);
			}
		}
		for (FaceObject obj : _faceObjects) {
			obj.draw(g);
		}
	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}

	@Override
	public void onLoadTexture(GL10 g) {
		int textureNums = TEXTURE_IMAGES.length;
		if (_frameAnimeTextures == null) {
			_frameAnimeTextures = new FrameAnimeTexture[textureNums];
		}
		for (int i = 0; i < textureNums; i++) {
			if (_frameAnimeTextures[i] != null) {
				_frameAnimeTextures[i].clear(g);
			} else {
				_frameAnimeTextures[i] = new FrameAnimeTexture();
			}
			for (int j = 0; j < TEXTURE_IMAGES[i].length; j++) {
				addFrameAnimeFromTextureAtlas(_frameAnimeTextures[i], g,
						DIR_NAME, TEXTURE_IMAGES[i][j], ANIME_DISTANCE[i],
						isLocalResource());
			}
		}
	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {
		// Only the intro id 0 plays the sound, so each face plays it once per reset.
		if (id == 0) {
			playSoundSe();
		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id,
			int frame) {
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
		// The switch gives id 1, which this check ignores, so each object changes set only once.
		if (id == 0) {
			obj.setFrameAnimeTexture(_frameAnimeTextures[1], -1, 1);
			obj.startAnime();
		}
	}

	// Shuffles the faces in a random order
	private class FaceComparator implements Comparator<FaceData> {
		/**
		 * Uses its own Random from the same seed, so the sequence of comparison results repeats
		 * for a given seed.
		 */
		Random rand = new Random(getRandomSeed());

		FaceComparator() {

		}

		@Override
		public int compare(FaceData a, FaceData b) {
			// nextInt(2) is 0 or 1, which gives 1 or -1.
			return 1 - rand.nextInt(2) * 2;
		}
	}

}
