/*
 * Drives a face-tracking camera effect: a sprite flies from face to face, knocks on each one to
 * start that face's frame animation, and plays a sound on every hit. onEffectData sorts the faces
 * and builds a looping path of x, y and scale curves. onLoadTexture binds textures to the objects.
 * When the opening animation ends, onFrameAnimationEnd starts the sprite on that path, and its
 * listeners move it through each path entry in turn and fire the face hits. onEffectReset only
 * sets a flag, which onDrawGL acts on at the next frame. onFilter applies the still-image filter
 * with three mask files.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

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
import jp.melnerex.core.CameraActivity;
import jp.melnerex.core.Debug;
import jp.melnerex.core.DownloadTask;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;

/**
 * Registers itself as the frame listener of the opening object and every face object, but only the
 * end of the opening animation is acted on.
 */
public class P53 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener {
	
	// Definitions
	// -----------------------------------------------------
	private static final String				DIR_NAME							= "p53";

	/**
	 * Row 0 holds the atlases for the flying sprite (_frameAnimeTexture[0]) and row 1 those for
	 * every face object (_frameAnimeTexture[1]).
	 */
	private static final String[][]			IMAGE_OBJ_NAMES						= {//
			{ "obj01_0.json", "obj01_1.json", "obj01_2.json" },					//
			{ "obj02_0.json", "obj02_1.json", "obj02_2.json", "obj02_3.json", "obj02_4.json", "obj02_5.json" },//
	};
	/**
	 * Atlases for the opening animation, loaded in this order into one FrameAnimeTexture.
	 */
	private static final String[]			IMAGE_SC_NAMES						= {//
			"sc01_0.json", "sc01_1.json", "sc01_2.json"//
	};
	private static final int				IMAGE_SC_NUM						= 3;
	/**
	 * Passed as the opening object's animation id so onFrameAnimationEnd can tell the opening's
	 * end from other events.
	 */
	private static final int				ANIMATION_ID_OPENING				= -100;
	/**
	 * The sprite scale is 1.0 at the smallest face width and grows linearly from there (see
	 * getTinkScale).
	 */
	private static final float				TEXTURE_TINK_BASE_SCALE				= 1.0f;
	private static final float				TEXTURE_TINK_MAX_SCALE				= 2.0f;
	/**
	 * Width and offsets that setFace uses to place each face object's texture on its face.
	 */
	private static final float				TEXTURE1_BASE_WIDTH					= 140.0f;
	private static final float				TEXTURE1_DX							= 0.0f;
	private static final float				TEXTURE1_DY							= -0.3f;

	/**
	 * Flight speed in pixels per second, so a 400 px hop takes 1000 * 400 / 800 = 500 ms.
	 */
	private static final float				ANIME_TINK_MOVE_SPEED_FACE2FACE		= 800.0f;
	/**
	 * Hold times in ms after a knock-out: 150 normally, 0 on the biggest face and 300 on the last
	 * face.
	 */
	private static final int				ANIME_TINK_KNOCK2MOVE_DELAY_WAIT	= 150;
	private static final int				ANIME_TINK_KNOCK2MOVE_DELAY_WAIT_LAST	= 300;
	private static final int				ANIME_TINK_MOVE_DELAY_WAIT			= 100;
	private static final int				ANIME_TINK_MOVE_DELAY_WAIT_BIG		= 0;
	/**
	 * Times in ms for the swing from the side point down to the centre point; the biggest face
	 * uses the shorter value.
	 */
	private static final int				ANIME_TINK_MOVE_DELAY_ONFACE		= 200;
	private static final int				ANIME_TINK_MOVE_DELAY_ONFACE_BIG	= 120;
	/**
	 * Duration of the flight off the last face, followed by a pause of ANIME_TINK_NEXT_WAIT ms
	 * before the loop restarts.
	 */
	private static final int				ANIME_TINK_LEAVING_TIME				= 1000;
	private static final int				ANIME_TINK_NEXT_WAIT				= 3000;
	
	/**
	 * Fractions of face height and width that place the knock points above the face (see
	 * tinkFaceTop*).
	 */
	private static final float				TINK_FACE_ONFACE_HEIGHT				= 0.3f;
	private static final float				TINK_FACE_ONFACE_WIDTH				= 0.2f;
	/**
	 * Face width at which getTinkScale reaches 2.0 when its minimum is 0.
	 */
	private static final float				TINK_MAX_FACE_WIDTH					= 768.0f;

	/**
	 * Base height of the arc between faces; the same value is also passed to the atlas loader.
	 */
	private static final int				ANIME_DISTANCE						= 50;
	private static final int				WC									= -2;
	private static final int				MP									= -1;

	/**
	 * Orders faces by descending centerX, so the path visits them from right to left.
	 */
	private class FaceComparator implements Comparator<FaceData> {
		FaceComparator() {
		};

		@Override
		public int compare(FaceData lhs, FaceData rhs) {
			// Centers 100 and 300 give 300 - 100 > 0 and return 1, so the face at 100 sorts after
			// the one at 300; the result is never 0.
			return rhs.getFace().centerX() - lhs.getFace().centerX() > 0 ? 1 : -1;
		}
	}

	// Member
	// -----------------------------------------------------
	private Interpolator					_easingIn							= new AccelerateInterpolator();
	private Interpolator					_easingOut							= new DecelerateInterpolator();
	private Interpolator					_easingInOut						= new AccelerateDecelerateInterpolator();
	/**
	 * Index 0 holds the sprite frames and index 1 the face frames, matching the rows of
	 * IMAGE_OBJ_NAMES.
	 */
	private FrameAnimeTexture[]				_frameAnimeTexture					= null;
	private FrameAnimeTexture				_frameAnimeOpening					= null;
	/**
	 * One object per detected face, in the sorted right-to-left order that the path indices rely
	 * on.
	 */
	private FaceObject[]					_faceObj							= null;
	/**
	 * Two extra objects placed on the biggest face; the sprite's extra back-and-forth swings on
	 * that face start them.
	 */
	private FaceObject[]					_faceObj30th						= null;
	private FrameAnimeObject				_openingObj							= null;
	private FrameAnimeObject				_tinkObj							= null;
	/**
	 * Path entries, each holding an x curve at [i][0] and a y curve at [i][1]; the three path
	 * listeners step through them with wrap-around.
	 */
	private Locus[][]						_locusXY							= null;
	private int								_locusNum							= 0;
	/**
	 * Scale curve for each path entry, indexed like _locusXY.
	 */
	private Locus[]							_locusScale							= null;
	private Locus							_locusScale30th						= null;
	/**
	 * Passed as the minimum to getTinkScale; onEffectData records the smallest width in a local
	 * variable, not here.
	 */
	private float							_minFaceWidth						= 0;
	/**
	 * Counts hits within one loop to pick the hit sound; reset when the path wraps and on effect
	 * reset.
	 */
	private int								_sountCnt							= 0;
	/**
	 * Hits per loop: one per face plus two for the extra objects, or 0 with no faces.
	 */
	private int								_fireNum							= 0;
	/**
	 * Index of the widest face after sorting; ties keep the first one found.
	 */
	private int								_biggerIndex						= -1;

	// trueのとき次の描画タイミングでエフェクトを初期状態に戻す
	private boolean							_reset								= false;
	/**
	 * Index 0 is the opening sound, 1 to 3 cycle on ordinary hits, and 4 is the final hit of a
	 * loop.
	 */
	private int[]							_soundSe							= new int[5];

	/**
	 * エフェクトの初期化
	 * 
	 * @param context
	 */
	public P53(Context context) {
		super(context);

		_soundSe[0] = setSoundSe(R.raw.p03_se_01);
		_soundSe[1] = setSoundSe(R.raw.p03_se_02_1);
		_soundSe[2] = setSoundSe(R.raw.p03_se_02_2);
		_soundSe[3] = setSoundSe(R.raw.p03_se_02_3);
		_soundSe[4] = setSoundSe(R.raw.p03_se_02_4);

		// Both texture holders are created here, so onLoadTexture can clear and refill them.
		if (_frameAnimeTexture == null) {
			_frameAnimeTexture = new FrameAnimeTexture[IMAGE_OBJ_NAMES.length];
			for (int i = 0; i < IMAGE_OBJ_NAMES.length; i++) {
				_frameAnimeTexture[i] = new FrameAnimeTexture();
			}
		}
		if (_frameAnimeOpening == null) {
			_frameAnimeOpening = new FrameAnimeTexture();
		}
	}

	/**
	 * 画像処理
	 */
	@Override
	public void onFilter(String srcPath, String dstPath) throws Exception {

		// マスク画像
		String[] srcPaths = {
				DIR_NAME + File.separator + "blur_mask.png",	//
				DIR_NAME + File.separator + "sc1.png",//
				DIR_NAME + File.separator + "sc1_mask.png"//
		};
		String[] dstPaths = {
				CameraActivity.getTempDirPath(getContext()) + "mask.png",//
				CameraActivity.getTempDirPath(getContext()) + "deco1.png",//
				CameraActivity.getTempDirPath(getContext()) + "mask2.png"//
		};

		// Local resources are read straight from the download directory; otherwise the masks are
		// copied to temp files first.
		if (isLocalResource()) {
			String path = DownloadTask.getDownloadDirPath(getContext());
			ImageFilter.filterP03Tink(//
					srcPath, dstPath, //
					path + srcPaths[0], //
					path + srcPaths[1], //
					path + srcPaths[2]//
					);
		} else {

			// キャッシュにコピー
			try {
				// The finally block deletes the temp copies even if the copy or the filter throws.
				copy2Cache(getContext(), srcPaths, dstPaths);

				// Effect処理
				ImageFilter.filterP03Tink(//
						srcPath, dstPath, //
						dstPaths[0], //
						dstPaths[1], //
						dstPaths[2]//
						);
			} finally {
				// キャッシュから削除
				deleteCaches(getContext(), dstPaths);
			}
		}

	}

	/**
	 * エフェクトデータの受信
	 */
	@Override
	public void onEffectData(EffectData data) {

		// 顔座標などの処理

		ArrayList<FaceData> faceArr = data.getFaces();
		// The path, hit numbering and face objects below all depend on this sorted order.
		int len = faceArr.size();

		Collections.sort(faceArr, new FaceComparator());
		float maxFaceW = 0;
		float minFaceW = Float.MAX_VALUE;

		// Strict comparisons keep the first of equal widths as _biggerIndex; with no faces,
		// minFaceW stays at Float.MAX_VALUE and _biggerIndex keeps its old value.
		for (int i = 0; i < len; i++) {
			float w = faceArr.get(i).getFace().width();
			if (maxFaceW < w) {
				_biggerIndex = i;
				maxFaceW = w;
			}
			if (minFaceW > w) {
				minFaceW = w;
			}
		}

		_faceObj = new FaceObject[len];
		// 顔座標数分のFaceObjectを作成
		for (int i = 0; i < len; i++) {
			RectF face = faceArr.get(i).getFace();
			// 顔オブジェクトの作成
			_faceObj[i] = new FaceObject(i);
			_faceObj[i].setFrameAnimationListener(this);
			// Each face object registers this effect as its frame listener before setFace places
			// it.
			_faceObj[i].setFace(face, TEXTURE1_BASE_WIDTH, TEXTURE1_DX, TEXTURE1_DY, false);
		}

		// The two extra objects exist only when at least one face is found, since they sit on the
		// biggest face.
		if (len > 0) {
			_faceObj30th = new FaceObject[2];
		}
		else {

			_faceObj30th = new FaceObject[0];
		}

		for (int i = 0; i < _faceObj30th.length; i++) {

			_faceObj30th[i] = new FaceObject(i);
			_faceObj30th[i].setFace(faceArr.get(_biggerIndex).getFace(), TEXTURE1_BASE_WIDTH, TEXTURE1_DX, TEXTURE1_DY, false);
		}

		// Each hit calls playTinkSe, so this count lets the last hit of a loop get its own sound.
		_fireNum = _faceObj.length + _faceObj30th.length;

		Debug.log("fire num = " + _fireNum);

		// オープニングアニメーション用オブジェクトの作成
		_openingObj = new FrameAnimeObject();
		_openingObj.setFrameAnimationListener(this);
		// Fixed placement and scale of the opening animation, independent of the faces.
		_openingObj.setX(480.0f);
		_openingObj.setY(640.0f);
		_openingObj.setScale(2.5f);

		// ティンクオブジェクトの作成
		_tinkObj = new FrameAnimeObject();
		_tinkObj.setX(0);
		_tinkObj.setY(0);

		len = faceArr.size();
		if (len > 0) {

			// Three entries per face (fly in, knock in, knock out), four extra swings on the
			// biggest face, one flight away and one pause. For 2 faces this gives 12 entries,
			// indices 0 to 11.
			_locusNum = (len * 3) + 1 + 4 + 1;
			// メモリの確保
			_locusXY = new Locus[_locusNum][2];

			_locusScale = new Locus[_locusNum];

			int lineInx = 0;

			for (int i = 0; i < len; i++) {

				RectF faceTo = faceArr.get(i).getFace();
				RectF faceFrom;
				Locus[] lines;

				if (i == 0) {
					// The first flight starts from the rest point (1152, 640) where reset and
					// effect-off park the sprite, using the smallest face's size.
					faceFrom = new RectF(1152, 640, 1152 + minFaceW, 640 + minFaceW);
				}
				else {
					// 一つ前の座標
					faceFrom = faceArr.get(i - 1).getFace();
				}

				// Entry 3i flies to face i, entry 3i+1 knocks in, and 3i+2 knocks out; faces after
				// the biggest are shifted by 4.
				lines = createLocusFace2Face(faceFrom, faceTo, 0);
				_locusXY[lineInx][0] = lines[0];
				_locusXY[lineInx][1] = lines[1];
				_locusScale[lineInx] = lines[2];
				lineInx++;

				lines = createLocusFaceKnockIn(faceTo, true, ANIME_TINK_MOVE_DELAY_WAIT, ANIME_TINK_MOVE_DELAY_ONFACE);
				_locusXY[lineInx][0] = lines[0];
				_locusXY[lineInx][1] = lines[1];
				_locusScale[lineInx] = lines[2];
				lineInx++;

				// The biggest-face check comes first, so if the biggest face is also the last it
				// gets 0 ms, not 300.
				int delay = ANIME_TINK_KNOCK2MOVE_DELAY_WAIT;
				if (i == _biggerIndex) {
					delay = ANIME_TINK_MOVE_DELAY_WAIT_BIG;
				}
				else if (i == len - 1) {
					delay = ANIME_TINK_KNOCK2MOVE_DELAY_WAIT_LAST;
				}
				lines = createLocusFaceKnockOut(faceTo, true, delay, ANIME_TINK_MOVE_DELAY_ONFACE);
				_locusXY[lineInx][0] = lines[0];
				_locusXY[lineInx][1] = lines[1];
				_locusScale[lineInx] = lines[2];
				lineInx++;

				// 一番大きい顔では左右にもう一往復する
				if (i == _biggerIndex) {

					// The four extra entries knock in from the right, out to the left, in from the
					// left and out to the right; each knock-in ends a hit.
					lines = createLocusFaceKnockIn(faceTo, false, ANIME_TINK_MOVE_DELAY_WAIT_BIG, ANIME_TINK_MOVE_DELAY_ONFACE_BIG);
					_locusXY[lineInx][0] = lines[0];
					_locusXY[lineInx][1] = lines[1];
					_locusScale[lineInx] = lines[2];
					lineInx++;

					lines = createLocusFaceKnockOut(faceTo, false, ANIME_TINK_MOVE_DELAY_WAIT_BIG, ANIME_TINK_MOVE_DELAY_ONFACE_BIG);
					_locusXY[lineInx][0] = lines[0];
					_locusXY[lineInx][1] = lines[1];
					_locusScale[lineInx] = lines[2];
					lineInx++;

					lines = createLocusFaceKnockIn(faceTo, true, ANIME_TINK_MOVE_DELAY_WAIT_BIG, ANIME_TINK_MOVE_DELAY_ONFACE_BIG);
					_locusXY[lineInx][0] = lines[0];
					_locusXY[lineInx][1] = lines[1];
					_locusScale[lineInx] = lines[2];
					lineInx++;

					// The final knock-out on the biggest face uses the normal 150 ms hold before
					// the flight to the next face.
					lines = createLocusFaceKnockOut(faceTo, true, ANIME_TINK_KNOCK2MOVE_DELAY_WAIT, ANIME_TINK_MOVE_DELAY_ONFACE_BIG);
					_locusXY[lineInx][0] = lines[0];
					_locusXY[lineInx][1] = lines[1];
					_locusScale[lineInx] = lines[2];
					lineInx++;
				}
			}

			// Returns from the last face to the same rest point used by the first flight, closing
			// the loop.
			RectF faceTo = new RectF(1152, 640, 1152 + minFaceW, 640 + minFaceW);
			RectF faceFrom = faceArr.get(len - 1).getFace();

			Locus[] lines;
			lines = createLocusFace2Face(faceFrom, faceTo, ANIME_TINK_LEAVING_TIME);
			_locusXY[lineInx][0] = lines[0];
			_locusXY[lineInx][1] = lines[1];
			_locusScale[lineInx] = lines[2];
			lineInx++;

			// A hop from the rest point to itself, fixed at ANIME_TINK_NEXT_WAIT, serves as the
			// pause before the path repeats.
			lines = createLocusFace2Face(faceTo, faceTo, ANIME_TINK_NEXT_WAIT);
			_locusXY[lineInx][0] = lines[0];
			_locusXY[lineInx][1] = lines[1];
			_locusScale[lineInx] = lines[2];
			lineInx++;
		}
		else {

			// With no faces the path is empty, and onFrameAnimationEnd never reads it because it
			// checks _faceObj.length first.
			_locusXY = new Locus[0][2];
			_locusScale = new Locus[0];
		}

	}

	/**
	 * Builds the x, y and scale curves of one flight, from the right knock point of from to the
	 * left knock point of to, through a randomly offset midpoint.
	 */
	private Locus[] createLocusFace2Face(RectF from, RectF to, int timeFix) {

		Random rand = new Random();

		Locus locusX = new Locus(1);
		Locus locusY = new Locus(1);
		Locus locusScale = new Locus(0);
		locusX.setEasing(_easingInOut);
		locusY.setEasing(_easingInOut);
		locusScale.setEasing(_easingInOut);

		PointF tinkTop = tinkFaceTopL(to);
		PointF fromTop = tinkFaceTopR(from);

		// Half the gaps between the two points; the larger one decides which way the arc bulges.
		float distanceX = (Math.abs(tinkTop.x - fromTop.x)) / 2.0f;
		float distanceY = (Math.abs(tinkTop.y - fromTop.y)) / 2.0f;

		float dx, dy;
		// A mostly horizontal hop bulges vertically by at least ANIME_DISTANCE and gets a small
		// random x shift of either sign; otherwise it bulges sideways and gets a small random y
		// shift.
		if (distanceX > distanceY) {
			dx = 0.8f * distanceX * (rand.nextInt(10)) / 10.0f;
			dx = dx * (1.f - 2.0f * rand.nextInt(2));
			// For distanceY 20 and a random value of 4, dy = 50 + 20 * (1 + 0.5 * 0.4) = 74; this
			// branch never flips the sign of dy.
			dy = ANIME_DISTANCE + distanceY * (1.0f + 0.5f * (rand.nextInt(10)) / 10.0f);
		}
		else {
			dx = distanceX * (1.0f + 0.5f * (rand.nextInt(10)) / 10.0f);
			dx = dx * (1.f - 2.0f * rand.nextInt(2));
			dy = 0.8f * distanceY * (rand.nextInt(10)) / 10.0f;
			dy = dy * (1.f - 2.0f * rand.nextInt(2));
		}

		// Duration grows with the straight-line distance; a 400 px hop takes 500 ms.
		float distance = (float) Math.sqrt((tinkTop.x - fromTop.x) * (tinkTop.x - fromTop.x) + (tinkTop.y - fromTop.y) * (tinkTop.y - fromTop.y));
		float moveTime = ((1000.0f) * distance / ANIME_TINK_MOVE_SPEED_FACE2FACE);
		// A positive timeFix replaces the distance-based time; the first flight passes 0 and keeps
		// it.
		if (timeFix > 0) {
			moveTime = timeFix;
		}

		// The first point has time 0, so the curves start at the from position.
		locusX.addPoint(fromTop.x, 0);
		locusY.addPoint(fromTop.y, 0);
		locusScale.addPoint(getTinkScale(from.width(), _minFaceWidth), 0);

		// x and y reach the offset midpoint after moveTime / 2 and the target after the other
		// half, so their total matches the scale curve's single moveTime segment.
		locusX.addPoint(fromTop.x + (tinkTop.x - fromTop.x) / 2.0f + dx, moveTime / 2.0f);
		locusY.addPoint(fromTop.y + (tinkTop.y - fromTop.y) / 2.0f + dy, moveTime / 2.0f);

		locusX.addPoint(tinkTop.x, moveTime / 2.0f);
		locusY.addPoint(tinkTop.y, moveTime / 2.0f);
		locusScale.addPoint(getTinkScale(to.width(), _minFaceWidth), moveTime);
		return new Locus[] { locusX, locusY, locusScale };
	}

	/**
	 * Maps a face width to a sprite scale that grows linearly from 1.0 at minTink to 2.0 at
	 * TINK_MAX_FACE_WIDTH.
	 */
	private float getTinkScale(float tinkSize, float minTink) {

		float dMaxSize = TINK_MAX_FACE_WIDTH - minTink;
		float dSize = tinkSize - minTink;

		// With minTink 0, a 384 px face gives 1 + 384 / 768 = 1.5, and faces wider than 768 go
		// above 2.
		return (TEXTURE_TINK_BASE_SCALE + ((dSize / dMaxSize) * TEXTURE_TINK_BASE_SCALE));
	}

	/**
	 * Builds a knock-in: the sprite eases to a side knock point over timeMove2Knock, then swings
	 * to the point above the face centre over delay, with constant scale.
	 */
	private Locus[] createLocusFaceKnockIn(RectF face, boolean leftSide, int timeMove2Knock, int delay) {
		PointF top;
		if (leftSide) {
			top = tinkFaceTopL(face);
		}
		else {
			top = tinkFaceTopR(face);
		}
		PointF fixTop = tinkFaceTop(face);
		Locus timeObliqueX = new Locus(0);
		Locus timeObliqueY = new Locus(0);
		Locus timeObliqueScale = new Locus(0);
		timeObliqueX.setEasing(_easingIn);
		timeObliqueY.setEasing(_easingIn);
		// All three curves get the same times, so their ends line up and the three path listeners
		// stay on the same index.
		timeObliqueX.addPoint(top.x, timeMove2Knock);
		timeObliqueY.addPoint(top.y, timeMove2Knock);
		timeObliqueScale.addPoint(getTinkScale(face.width(), _minFaceWidth), timeMove2Knock);
		timeObliqueX.addPoint(fixTop.x, delay);
		timeObliqueY.addPoint(fixTop.y, delay);
		timeObliqueScale.addPoint(getTinkScale(face.width(), _minFaceWidth), delay);
		return new Locus[] { timeObliqueX, timeObliqueY, timeObliqueScale };
	}

	/**
	 * Builds a knock-out, the reverse of a knock-in: from the point above the face centre out to a
	 * side point over delay, then a hold there for timeKnock2Move.
	 */
	private Locus[] createLocusFaceKnockOut(RectF face, boolean rightSide, int timeKnock2Move, int delay) {
		PointF fixTop = tinkFaceTop(face);
		PointF top;
		if (rightSide) {
			top = tinkFaceTopR(face);
		}
		else {
			top = tinkFaceTopL(face);
		}
		Locus timeObliqueX = new Locus(0);
		Locus timeObliqueY = new Locus(0);
		Locus timeObliqueScale = new Locus(0);
		timeObliqueX.setEasing(_easingOut);
		timeObliqueY.setEasing(_easingOut);
		// Starts at the point where the knock-in ended, so consecutive entries join without a
		// jump.
		timeObliqueX.addPoint(fixTop.x, 0);
		timeObliqueY.addPoint(fixTop.y, 0);
		timeObliqueScale.addPoint(getTinkScale(face.width(), _minFaceWidth), 0);
		timeObliqueX.addPoint(top.x, delay);
		timeObliqueY.addPoint(top.y, delay);
		timeObliqueScale.addPoint(getTinkScale(face.width(), _minFaceWidth), delay);
		// Same point as the one before, so this segment only holds the sprite still before the
		// next flight.
		timeObliqueX.addPoint(top.x, timeKnock2Move);
		timeObliqueY.addPoint(top.y, timeKnock2Move);
		timeObliqueScale.addPoint(getTinkScale(face.width(), _minFaceWidth), timeKnock2Move);
		return new Locus[] { timeObliqueX, timeObliqueY, timeObliqueScale };
	}

	/**
	 * Side knock points sit 0.2 widths right of (or left of) the centre and 0.6 heights above the
	 * top; for a face with left 100, top 300 and size 200, R is (240, 180) and L is (160, 180).
	 */
	private PointF tinkFaceTopR(RectF face) {
		return new PointF(face.centerX() + face.width() * TINK_FACE_ONFACE_WIDTH, face.top - face.height() * TINK_FACE_ONFACE_HEIGHT * 2);
	}

	private PointF tinkFaceTopL(RectF face) {
		return new PointF(face.centerX() - face.width() * TINK_FACE_ONFACE_WIDTH, face.top - face.height() * TINK_FACE_ONFACE_HEIGHT * 2);
	}

	/**
	 * Lower than the side points: for the same face it is (200, 240), so a knock swings down and
	 * in.
	 */
	private PointF tinkFaceTop(RectF face) {
		return new PointF(face.centerX(), face.top - face.height() * TINK_FACE_ONFACE_HEIGHT);
	}

	/**
	 * エフェクトの更新処理
	 */
	@Override
	public void onUpdate() {

		// アニメーション更新

		// 顔オブジェクトの更新
		int len = _faceObj.length;
		// Updates every object each frame; onEffectData must have run first, since these arrays
		// start out null.
		for (int i = 0; i < len; i++) {
			_faceObj[i].update();
		}

		len = _faceObj30th.length;
		for (int i = 0; i < len; i++) {
			_faceObj30th[i].update();
		}

		// オープニングアニメーションの更新
		_openingObj.update();
		// ティンクオブジェクトの更新
		_tinkObj.update();
	}

	/**
	 * エフェクトの描画処理
	 */
	@Override
	public void onDrawGL(GL10 gl) {

		// The reset runs here on the draw thread rather than in onEffectReset; it parks the sprite
		// at the rest point and replays the opening, whose end starts the flight again.
		if (_reset) {
			_reset = false;
			// ティンクオブジェクトの初期化処理
			_tinkObj.stop();
			_tinkObj.setTranslateAnime(null, null, null);
			_tinkObj.setX(1152.0f);
			_tinkObj.setY(640.0f);

			// オープニングアニメーションの開始
			_openingObj.startAnime();
			// The opening sound plays with the opening, and the hit counter restarts so the first
			// hit uses sound 1.
			playSoundSe(_soundSe[0]);
			_sountCnt = 0;
		}

		// 描画処理

		// オープニングアニメーションの描画
		_openingObj.draw(gl);

		// 顔オブジェクトの描画
		int len = _faceObj.length;
		// Faces are drawn after the opening and before the sprite, and the two extra objects on
		// the biggest face come after the ordinary faces.
		for (int i = 0; i < len; i++) {
			_faceObj[i].draw(gl);
		}

		len = _faceObj30th.length;
		for (int i = 0; i < len; i++) {
			_faceObj30th[i].draw(gl);
		}

		// ティンクの描画
		_tinkObj.draw(gl);
	}

	/**
	 * テクスチャの読み込み
	 */
	@Override
	public void onLoadTexture(GL10 gl) {

		// オープニングアニメーション用テクスチャの読み込み
		if (_frameAnimeOpening != null) {
			// On reload the old frames are cleared before the atlases are added again, so frames
			// are not stacked twice.
			_frameAnimeOpening.clear(gl);
		}
		else {
			_frameAnimeOpening = new FrameAnimeTexture();
		}
		int len = IMAGE_SC_NAMES.length;
		for (int i = 0; i < len; i++) {
			addFrameAnimeFromTextureAtlas(_frameAnimeOpening, gl, DIR_NAME, IMAGE_SC_NAMES[i], ANIME_DISTANCE, isLocalResource());
		}

		// ティンクと顔オブジェクトのテクスチャの読み込み
		len = IMAGE_OBJ_NAMES.length;
		for (int i = 0; i < len; i++) {
			if (_frameAnimeTexture[i] != null) {
				_frameAnimeTexture[i].clear(gl);
			}
			for (int j = 0; j < IMAGE_OBJ_NAMES[i].length; j++) {
				// The argument before the local-resource flag is 2 when getDensity() is below 3.0
				// and 1 otherwise.
				addFrameAnimeFromTextureAtlas(_frameAnimeTexture[i], gl, DIR_NAME, IMAGE_OBJ_NAMES[i][j], ANIME_DISTANCE, getDensity() < 3.0 ? 2 : 1, isLocalResource());
			}
			Debug.log("obj_" + (i + 1) + " load ok. len = " + _frameAnimeTexture[i].size());
		}

		// All face objects, the biggest included, get the same face frames from row 1.
		if (_biggerIndex >= 0) {
			_faceObj[_biggerIndex].setFrameAnimeTexture(_frameAnimeTexture[1], 1, 0);
		}

		len = _faceObj.length;
		for (int i = 0; i < len; i++) {
			if (i != _biggerIndex) {
				_faceObj[i].setFrameAnimeTexture(_frameAnimeTexture[1], 1, 0);
			}
		}

		len = _faceObj30th.length;
		for (int i = 0; i < len; i++) {

			_faceObj30th[i].setFrameAnimeTexture(_frameAnimeTexture[1], 1, 0);
		}

		// オープニングアニメーションの初期化処理（テクスチャ読み込み）
		_openingObj.setFrameAnimeTexture(_frameAnimeOpening, 1, ANIMATION_ID_OPENING);
		Debug.log("tink openning start.");
		// ティンクオブジェクトの初期化処理（テクスチャ読み込み）
		_tinkObj.setFrameAnimeTexture(_frameAnimeTexture[0], -1, 0);
	}

	/**
	 * エフェクトの再発動
	 */
	@Override
	public void onEffectReset() {
		// Only sets the flag; onDrawGL does the work at its next call.
		_reset = true;
	}

	/*
	 * エフェクトをOFFにする
	 */
	@Override
	public void onEffectOff() {
		super.onEffectOff();

		// Parks the sprite at the rest point without replaying the opening; the null check covers
		// an effect turned off before onEffectData has run.
		if (_tinkObj != null) {

			_tinkObj.stop();
			_tinkObj.setTranslateAnime(null, null, null);
			_tinkObj.setX(1152.0f);
			_tinkObj.setY(640.0f);
		}
	}

	/**
	 * Picks the hit sound: counts below _fireNum - 1 cycle through sounds 1, 2 and 3, and the last
	 * hit plays sound 4. With 2 faces (_fireNum 4) the hits play 1, 2, 3, then 4.
	 */
	private void playTinkSe() {

		// The final hit does not advance the counter; the x listener resets it to 0 when the path
		// wraps.
		if (_sountCnt == _fireNum - 1) {
			playSoundSe(_soundSe[4]);
		}
		else {
			playSoundSe(_soundSe[(_sountCnt % 3) + 1]);
			_sountCnt++;
		}
	}

	/**
	 * イベントリスナ
	 */
	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {

	}

	/**
	 * <h1>FrameAnimationListener</h1>
	 * アニメーションイベントリスナ
	 */
	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
		// Only the opening's end starts the flight, and only when faces exist, since the path is
		// empty otherwise.
		if (id == ANIMATION_ID_OPENING) {
			if (_faceObj.length > 0) {

				Debug.log("tink openning anime end.");
				// ティンクオブジェクトの初期化処理
				LocusAnimation xAnime = new LocusAnimation();
				LocusAnimation yAnime = new LocusAnimation();
				LocusAnimation sAnime = new LocusAnimation();

				// Every curve starts at entry 0 with id 0; the id passed to setLocus comes back as
				// animeId in the end callback.
				xAnime.setLocus(_locusXY[0][0], 0);
				yAnime.setLocus(_locusXY[0][1], 0);
				sAnime.setLocus(_locusScale[0], 0);

				// Each listener moves its curve to the next entry with the same wrap-around rule,
				// and the x listener also fires the hits.
				xAnime.setRepeat(true);
				yAnime.setRepeat(true);
				sAnime.setRepeat(true);

				xAnime.setLocusAnimationListener(new LocusAnimation.LocusAnimationListener() {
					@Override
					public void onLocusAnimationStart(LocusAnimation obj, int animeId) {
					}

					@Override
					public void onLocusAnimationEnd(LocusAnimation obj, int animeId) {

						// 軌跡番号から顔に当たったタイミングを判定し、顔のアニメーションと効果音を開始する
						if (animeId < _locusNum - 1) {

							// Entries above 3 * _biggerIndex + 7 belong to faces after the
							// biggest. Subtracting 4 gives 3i + 1 for face i's knock-in: with 2
							// faces and the biggest at 0, entry 8 gives 4 and face 1. The last
							// entry is left out, since it is only the pause.
							if (animeId > ((_biggerIndex) * 3 + 3 + 4)) {

								int id2 = animeId - 4;

								if (id2 > _biggerIndex && id2 % 3 == 1) {

									_faceObj[id2 / 3].startAnime();
									playTinkSe();
								}
							}
							else if (animeId > ((_biggerIndex) * 3)) {

								// In the biggest face's range, entries 3b+1, 3b+3 and 3b+5 are the
								// ends of its three knock-ins; they start the face itself and then
								// the two extra objects.
								if (animeId == 3 * _biggerIndex + 1) {
									_faceObj[_biggerIndex].startAnime();
									playTinkSe();
								}
								else if (animeId == 3 * _biggerIndex + 3) {
									_faceObj30th[0].startAnime();
									playTinkSe();
								}
								else if (animeId == 3 * _biggerIndex + 5) {
									_faceObj30th[1].startAnime();
									playTinkSe();
								}
							}
							else if (animeId % 3 == 1) {
								// Faces before the biggest use unshifted numbering, with knock-ins
								// at 3i + 1.
								_faceObj[animeId / 3].startAnime();
								playTinkSe();
							}
						}

						// After the final pause the path wraps to 0 and the hit counter restarts
						// for the next loop.
						int id = animeId + 1;
						if (id > _locusNum - 1) {
							id = 0;
							_sountCnt = 0;
						}

						obj.setLocus(_locusXY[id][0], id);
					}
				});

				yAnime.setLocusAnimationListener(new LocusAnimation.LocusAnimationListener() {
					@Override
					public void onLocusAnimationStart(LocusAnimation obj, int animeId) {
					}

					@Override
					public void onLocusAnimationEnd(LocusAnimation obj, int animeId) {

						// The y and scale listeners track their own index with the same rule; they
						// stay in step with x only because every entry's three curves have equal
						// durations.
						int id = animeId + 1;
						if (id > _locusNum - 1) {
							id = 0;
						}

						obj.setLocus(_locusXY[id][1], id);
					}
				});
				sAnime.setLocusAnimationListener(new LocusAnimation.LocusAnimationListener() {
					@Override
					public void onLocusAnimationStart(LocusAnimation obj, int animeId) {
					}

					@Override
					public void onLocusAnimationEnd(LocusAnimation obj, int animeId) {
						int id = animeId + 1;
						if (id > _locusNum - 1) {
							id = 0;
						}
						obj.setLocus(_locusScale[id], id);
					}
				});

				_tinkObj.setTranslateAnime(xAnime, yAnime, sAnime);
				// The sprite's own position is zeroed while its translation curves run, and reset
				// and effect-off set it back to the rest point.
				_tinkObj.setX(0.0f);
				_tinkObj.setY(0.0f);
				// ティンクオブジェクトのアニメーションを実行
				_tinkObj.startAnime();
				_tinkObj.start();
				Debug.log("tink move anime start.");
			}
		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id, int frameNum) {
	}

	/**
	 * Returning true keeps the effect running without faces; the arrays are then empty and the
	 * opening plays without starting the sprite.
	 */
	@Override
	public boolean isDoNoFaceEffect() {
		return true;
	}

	/**
	 * Also used as the asset folder in onFilter and onLoadTexture.
	 */
	@Override
	public String getDirName() {
		return DIR_NAME;
	}
}
