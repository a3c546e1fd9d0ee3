/*
 * Shows a looping book animation and a bee that, once a reset arrives, flies from a fixed point
 * out to one detected face, back again, and then on to the next face after a pause. onEffectData
 * sorts the faces and precomputes eased outbound and return loci for x, y and scale for each face.
 * onLoadTexture then loads the two texture sets and attaches them to the book and bee, so it needs
 * the objects that onEffectData created. The bee's frame callbacks start the loci at frames 15 and
 * 64, and its end callback advances the shared face index and restarts the bee after WAIT_TIME.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.animation.Locus;
import jp.melnerex.animation.LocusAnimation;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;

public class N07 extends HappinessEffect implements
	FrameAnimeObject.FrameAnimationListener{

	/**
	 * Frame spacing for each texture set, passed to the atlas loader; the set 0 value also sets
	 * the length of the bee's flights.
	 */
	private static final int[] ANIME_DISTANCE = { 66, 66 };

	/**
	 * Face width that gives the bee a scale of 2 at the face; a 140-wide face gives 140 * 2 / 280
	 * = 1.
	 */
	private static final int BASE_WIDTH = 280;

	// Delay before the bee animation starts again for the next face
	private static final int WAIT_TIME = 5000;

	/**
	 * Set 0 holds the bee's ten atlas files and set 1 the book's single atlas; onLoadTexture wires
	 * them by these indexes.
	 */
	private static final String[][] TEXTURE_IMAGES = {
			{ "obj01_0.json", "obj01_1.json", "obj01_2.json", "obj01_3.json",
					"obj01_4.json", "obj01_5.json", "obj01_6.json",
					"obj01_7.json", "obj01_8.json", "obj01_9.json" },
			{ "sc01_0.json" } };

	private static final String DIR_NAME = "n07";

	private FrameAnimeObject _bookObj = null;

	private FrameAnimeObject _beeObj = null;

	private FrameAnimeTexture[] _frameAnimeTextures = null;

	private Locus[][] _locusScale = null;

	private Locus[][] _locusX = null;

	private Locus[][] _locusY = null;

	/**
	 * Set by onEffectReset and consumed by the next onUpdate that is not waiting, which restarts
	 * the bee from the first face.
	 */
	private boolean _reset = false;

	/**
	 * Face whose loci the bee uses next; it cycles from 0 to faceNum - 1 in onFrameAnimationEnd.
	 */
	private int _faceInx = 0;

	public N07(Context context) {
		super(context);
		setSoundSe(R.raw.n07_se_01_130601);
	}

	@Override
	public String[] getFilterFileNames() {
		String[] fileNames = { "EFX_N07_clr01.png", "EFX_N07_clr01_mask.png",
				"EFX_N07_clr02.png", "EFX_N07_clr03.png",
				"EFX_N07_clr03_mask.png", };
		return fileNames;
	}

	@Override
	public void onFilterMethod(String alphaFileName, String maskFileName,
			String... params) {
		super.onFilterMethod(alphaFileName, maskFileName, params);
		ImageFilter.filterN07(alphaFileName, maskFileName, params);
	}

	@Override
	public void onEffectReset() {
		_reset = true;
	}

	@Override
	public void onEffectData(EffectData ed) {
		ArrayList<FaceData> faceArray = ed.getFaces();

		int faceNum = faceArray.size();

		// Largest face first, so index 0, the bee's first target after a reset, is the biggest
		// face.
		Collections.sort(faceArray, new FaceComparator());

		_locusScale = new Locus[faceNum][2];
		_locusX = new Locus[faceNum][2];
		_locusY = new Locus[faceNum][2];

		// The outbound flight takes 66 * 10 = 660 and the return takes 66 * 11 = 726, in the
		// loci's time units.
		int[] waitTime = new int[] { ANIME_DISTANCE[0] * 10,
				ANIME_DISTANCE[0] * 11 };
		Interpolator easeInOutSine = new AccelerateDecelerateInterpolator();

		// [0]: fly from the book to the face, [1]: fly back to the book
		for (int i = 0; i < faceNum; i++) {
			RectF face = faceArray.get(i).getFace();
			_locusScale[i][0] = new Locus(0);
			_locusScale[i][0].setEasing(easeInOutSine);
			_locusScale[i][0].addPoint(2f, 0);
			_locusScale[i][0].addPoint(face.width() * 2f / BASE_WIDTH,
					waitTime[0]);
			_locusScale[i][1] = new Locus(0);
			_locusScale[i][1].setEasing(easeInOutSine);
			_locusScale[i][1].addPoint(face.width() * 2f / BASE_WIDTH, 0);
			_locusScale[i][1].addPoint(2f, waitTime[1]);
			// Both legs start or end at (480, 482) with scale 2, the same resting point the reset
			// and end handlers set, so the bee leaves from and lands where it sits between
			// flights.
			_locusX[i][0] = new Locus(0);
			_locusX[i][0].setEasing(easeInOutSine);
			_locusX[i][0].addPoint(480, 0);
			_locusX[i][0].addPoint(face.centerX(), waitTime[0]);
			_locusX[i][1] = new Locus(0);
			_locusX[i][1].setEasing(easeInOutSine);
			_locusX[i][1].addPoint(face.centerX(), 0);
			_locusX[i][1].addPoint(480, waitTime[1]);
			_locusY[i][0] = new Locus(0);
			_locusY[i][0].setEasing(easeInOutSine);
			_locusY[i][0].addPoint(482, 0);
			_locusY[i][0].addPoint(face.centerY(), waitTime[0]);
			_locusY[i][1] = new Locus(0);
			_locusY[i][1].setEasing(easeInOutSine);
			_locusY[i][1].addPoint(face.centerY(), 0);
			_locusY[i][1].addPoint(482, waitTime[1]);
		}

		_beeObj = new FrameAnimeObject();
		_bookObj = new FrameAnimeObject();

		// The book sits at (480, 640) at scale 2 and is not moved afterwards.
		_bookObj.setX(480);
		_bookObj.setY(640);
		_bookObj.setScale(2f);
	}

	@Override
	public void onUpdate() {

	}

	@Override
	public void onUpdate(boolean wait) {
		// A pending reset is held until a frame that is not waiting; the book keeps animating
		// either way.
		if (!wait) {
			if (_reset) {
				_reset = false;
				_beeObj.stop();
				_faceInx = 0;
				_beeObj.setX(480);
				_beeObj.setY(482);
				_beeObj.setScale(2f);
				_beeObj.startAnime();
			}
			_beeObj.update();
		}
		_bookObj.update();
	}

	@Override
	public void onDrawGL(GL10 g) {

	}

	@Override
	public void onDrawGL(GL10 g, boolean happinessFlag, int cntAll) {
		// The book is always drawn, and the bee only while happinessFlag is set.
		_bookObj.draw(g);
		if (happinessFlag) {
			_beeObj.draw(g);
		}
	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}

	@Override
	public void onLoadTexture(GL10 g) {
		int textureNums = TEXTURE_IMAGES.length;
		// The array is kept across reloads; existing textures are cleared and refilled from the
		// same atlas files rather than replaced.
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
		// Only the bee gets this listener, and the callbacks below act only on id 0, which is the
		// bee's id.
		_bookObj.setFrameAnimeTexture(_frameAnimeTextures[1], -1, 1);
		_bookObj.startAnime();
		_beeObj.setFrameAnimeTexture(_frameAnimeTextures[0], 1, 0);
		_beeObj.setFrameAnimationListener(this);
	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {
		// The sound plays each time a bee cycle starts, including the delayed restarts.
		if (id == 0) {
			playSoundSe();
		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id,
			int frame) {
		if (id == 0) {
			// Frame 15 launches the outbound leg to the current face and frame 64 the return leg;
			// other frames change nothing.
			if (frame == 15) {
				_beeObj.setX(0);
				_beeObj.setY(0);
				_beeObj.setScale(1f);
				LocusAnimation x = new LocusAnimation();
				LocusAnimation y = new LocusAnimation();
				LocusAnimation scale = new LocusAnimation();
				x.setLocus(_locusX[_faceInx][0], 0);
				y.setLocus(_locusY[_faceInx][0], 0);
				scale.setLocus(_locusScale[_faceInx][0], 0);
				_beeObj.setTranslateAnime(x, y, scale);
				_beeObj.start();
			} else if (frame == 64) {
				LocusAnimation x = new LocusAnimation();
				LocusAnimation y = new LocusAnimation();
				LocusAnimation scale = new LocusAnimation();
				x.setLocus(_locusX[_faceInx][1], 0);
				y.setLocus(_locusY[_faceInx][1], 0);
				scale.setLocus(_locusScale[_faceInx][1], 0);
				_beeObj.setTranslateAnime(x, y, scale);
				_beeObj.start();
			}
		}
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
		if (id == 0) {
			// With three faces the index goes 0, 1, 2, then back to 0.
			_faceInx++;
			if (_faceInx > _locusX.length - 1) {
				_faceInx = 0;
			}
			_beeObj.setX(480);
			_beeObj.setY(482);
			_beeObj.setScale(2f);
			// Clearing the loci and restoring the resting point returns the bee to where both legs
			// begin and end before the delayed restart.
			_beeObj.setTranslateAnime(null, null, null);
			_beeObj.startAnime(WAIT_TIME);
		}
	}

	// Sorts faces by width, largest first
	private class FaceComparator implements Comparator<FaceData> {
		FaceComparator() {
		}

		@Override
		public int compare(FaceData a, FaceData b) {
			// Returns 1 when a is narrower, which puts wider faces earlier; equal widths return
			// -1.
			if (a.getFace().width() < b.getFace().width()) {
				return 1;
			}
			return -1;
		}
	}
}
