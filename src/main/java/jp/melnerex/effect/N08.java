/*
 * Puts three animated objects on each detected face: one on each eye and a third placed from a
 * square box centred between the eyes, all sized and rotated from the eye positions. onEffectData
 * sorts the faces and builds the objects in groups of three. onDrawGL performs a pending reset by
 * attaching the intro texture sets and staggering the starts, and onUpdate advances the objects
 * only while no reset is pending. The end callback then swaps each object to its follow-up set,
 * and the start callback plays one of two sounds chosen by id.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;

public class N08 extends HappinessEffect implements
	FrameAnimeObject.FrameAnimationListener{

	/**
	 * Start offset added per face index, so face i begins i * 200 later.
	 */
	private static final int ANIME_START_DELAY_FACE2FACE = 200;

	/**
	 * Divisors for the eye-to-eye x distance: 300 gives the eye scale and 165 the scale of the
	 * third object.
	 */
	private static final float[] TEXTURE_BASE_WIDTH = { 300f, 165f };
	/**
	 * Indexed by position within a face's group of three: right eye, left eye, then the object on
	 * the box between the eyes.
	 */
	private static final float[] TEXTURE_DX = { -0.17f, 0.17f, 0f };
	private static final float[] TEXTURE_DY = { 0f, 0f, 0.4f };
	private static final String[][] TEXTURE_IMAGES = {
			{ "obj01_0.json" },
			{ "obj02_0.json", "obj02_1.json", "obj02_2.json", "obj02_3.json",
					"obj02_4.json", "obj02_5.json" },
			{ "obj03_0.json", "obj03_1.json", "obj03_2.json", },
			{ "obj04_0.json", } };

	private static final String DIR_NAME = "n08";

	/**
	 * For each group position, the intro texture set and base id; both eyes use set 0 and the
	 * third object uses set 1.
	 */
	private static final int[] TEXTURE_INX = { 0, 0, 1 };
	private static final int[] TEXTURE_ID = { 0, 1, 2 };

	private int[] ANIME_DISTANCE = { 50, 50, 50, 50 };
	/**
	 * Extra delay for the third object of each face, added on top of the per-face offset.
	 */
	private int ANIME_START_DELAY = 500;

	/**
	 * Sound handles returned by setSoundSe, in registration order.
	 */
	private int[] _soundSe = null;

	private FaceObject[] _faceObj;

	private boolean _reset = false;

	private FrameAnimeTexture[] _frameAnimeTextures = null;

	public N08(Context context) {
		super(context);
		int[] soundSe = { R.raw.n08_se_01_130603, R.raw.n08_se_02_130603, };
		_soundSe = new int[soundSe.length];
		for (int i = 0; i < _soundSe.length; i++) {
			_soundSe[i] = setSoundSe(soundSe[i]);
		}
	}

	@Override
	public String[] getFilterFileNames() {
		String[] fileNames = { "EFX_N08_clr01.png", "EFX_N08_clr01_mask.png",
				"EFX_N08_clr02.png", "EFX_N08_clr02_mask.png",
				"EFX_N08_clr03.png" };
		return fileNames;
	}

	@Override
	public void onFilterMethod(String alphaFileName, String maskFileName,
			String... params) {
		super.onFilterMethod(alphaFileName, maskFileName, params);
		ImageFilter.filterN08(alphaFileName, maskFileName, params);
	}

	@Override
	public void onEffectReset() {
		_reset = true;
	}

	@Override
	public void onEffectData(EffectData ed) {
		ArrayList<FaceData> faceArray = ed.getFaces();

		Collections.sort(faceArray, new FaceComparator());

		int faceNums = faceArray.size();
		// Three objects per face: right eye, left eye, mouth
		int objNums = faceNums * 3;

		_faceObj = new FaceObject[objNums];

		for (int i = 0; i < faceNums; i++) {
			float dx = faceArray.get(i).getEyeRight().centerX()
					- faceArray.get(i).getEyeLeft().centerX();
			float dy = faceArray.get(i).getEyeRight().centerY()
					- faceArray.get(i).getEyeLeft().centerY();
			float rotate = (float) Math.atan2(dy, dx);
			float cx = faceArray.get(i).getEyeLeft().centerX() + dx / 2;
			float cy = faceArray.get(i).getEyeLeft().centerY() + dy / 2;
			// Half-side of the box is 0.75 of the eye distance; eyes at (100, 200) and (200, 200)
			// give dx 100, dy 0, rotate 0, centre (150, 200), wh 75 and a box of (75, 125, 225,
			// 275).
			float wh = (float) Math.sqrt((double) dx * dx + (double) dy * dy)
					* 1.5f / 2;
			RectF face2 = new RectF(cx - wh, cy - wh, cx + wh, cy + wh);
			int inx = i * 3;
			// Only the x distance sets the scale; dx 100 gives 100 / 300 ≈ 0.33 for the eyes and
			// 100 / 165 ≈ 0.61 for the third object.
			float eyescale = (float) dx / TEXTURE_BASE_WIDTH[0];
			float mouthscale = (float) dx / TEXTURE_BASE_WIDTH[1];
			// All three objects of a face are built with the same number, i * 3.
			_faceObj[inx + 0] = new FaceObject(inx);
			_faceObj[inx + 0].setFrameAnimationListener(this);
			_faceObj[inx + 0].setFace(faceArray.get(i).getEyeRight(),
					TEXTURE_DX[0], TEXTURE_DY[0], false, rotate, eyescale);
			// Only the right-eye object has reflex set.
			_faceObj[inx + 0].setReflex(true);
			_faceObj[inx + 1] = new FaceObject(inx);
			_faceObj[inx + 1].setFrameAnimationListener(this);
			_faceObj[inx + 1].setFace(faceArray.get(i).getEyeLeft(),
					TEXTURE_DX[1], TEXTURE_DY[1], false, rotate, eyescale);
			_faceObj[inx + 2] = new FaceObject(inx);
			_faceObj[inx + 2].setFrameAnimationListener(this);
			_faceObj[inx + 2]
					.setFace(face2, TEXTURE_DX[2], TEXTURE_DY[2], false,
							rotate, mouthscale);
		}

	}

	@Override
	public void onUpdate() {
		// Skipped while a reset is pending, so the objects are not advanced before onDrawGL
		// re-attaches their textures and restarts them.
		if (!_reset) {
			int objNums = _faceObj.length;
			for (int i = 0; i < objNums; i++) {
				_faceObj[i].update();
			}
		}
	}

	@Override
	public void onDrawGL(GL10 g) {
		if (_reset) {
			_reset = false;
			// _faceObj is filled in whole groups of three, so this division is exact.
			int faceNums = _faceObj.length / 3;
			for (int i = 0; i < faceNums; i++) {
				for (int j = 0; j < 3; j++) {
					int inx = i * 3 + j;
					int inxId = TEXTURE_ID[j];
					// The last face gets distinct ids for its sound effect
					if (i == faceNums - 1) {
						inxId += 1000;
					}
					_faceObj[inx]
							.setFrameAnimeTexture(
									_frameAnimeTextures[TEXTURE_INX[j]],
									1, inxId);
					if (j == 2) {
						// For example, face 1 starts its eyes at 200 and its third object at 700.
						_faceObj[inx].startAnime(i * ANIME_START_DELAY_FACE2FACE
								+ ANIME_START_DELAY);
					} else {
						_faceObj[inx].startAnime(i * ANIME_START_DELAY_FACE2FACE);
					}
				}
			}
		}
		for (FaceObject obj : _faceObj) {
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
		// Id 0 is the right eye of any face except the last, and id 1002 is the last face's third
		// object; with only one face, only the second sound can play here.
		if (id == TEXTURE_ID[0]) {
			playSoundSe(_soundSe[0]);
		} else if (id == TEXTURE_ID[2] + 1000) {
			playSoundSe(_soundSe[1]);
		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id,
			int frame) {
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
		// After the intro, the eyes switch to set 3 and the mouth to set 2. Their new ids, 100 to
		// 102 (1100 to 1102 for the last face), match no branch, so each object switches only once.
		int baseId = id % 1000;
		if (baseId == TEXTURE_ID[0] || baseId == TEXTURE_ID[1]) {
			obj.setFrameAnimeTexture(_frameAnimeTextures[3],
					-1, id + 100);
			obj.startAnime();
		} else if (baseId == TEXTURE_ID[2]) {
			obj.setFrameAnimeTexture(_frameAnimeTextures[2],
					-1, id + 100);
			obj.startAnime();
		}
	}

	// Sorts faces by width, largest first
	private class FaceComparator implements Comparator<FaceData> {
		FaceComparator() {
		}

		@Override
		public int compare(FaceData a, FaceData b) {
			// Wider faces sort first; equal widths return -1.
			if (a.getFace().width() < b.getFace().width()) {
				return 1;
			}
			return -1;
		}
	}

}
