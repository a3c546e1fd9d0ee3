/*
 * Plays a camera effect with three stages: an opening frame animation, then a small "tink" sprite
 * that flies from face to face, knocks on each one to start a sprite there with a sound, knocks
 * four extra times on the widest face to start two more sprites, and finally flies back to a
 * resting spot before the cycle repeats. onEffectData sorts the faces and precomputes every leg of
 * the flight as x, y and scale loci. onLoadTexture attaches textures to the objects, and onUpdate
 * and onDrawGL advance and paint them each frame. The end of the opening animation starts the
 * flight, and locus-end callbacks chain each leg to the next and fire the face sprites. onFilter
 * separately applies a fixed image filter to a saved photo.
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
import jp.melnerex.core.Util;

/**
 * Registered as the frame-animation listener of each per-face object and of the opening object,
 * but not of the tink or the two extra sprites.
 */
public class P03LandEntrance extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener {

	/**
	 * Tink scale runs from this value at the smallest face width to the max value at
	 * TINK_MAX_FACE_WIDTH; see getTinkScale.
	 */
	private static final float TEXTURE_TINK_BASE_SCALE = 1.0f;
	private static final float TEXTURE_TINK_MAX_SCALE = 2.0f;


	private static final float TEXTURE1_DX = 0.0f;
	private static final float TEXTURE1_DY = -0.3f;
	private static final float TEXTURE1_BASE_WIDTH = 140.0f;

	/**
	 * Used twice: it is passed to the texture loaders, and it is added as a fixed extra y offset
	 * on mostly horizontal legs in createLocusFace2Face.
	 */
	private static final int ANIME_DISTANCE = 50;

	/**
	 * Flight speed between faces in coordinate units per second, so a 400-unit leg takes 500 ms.
	 */
	private static final float ANIME_TINK_MOVE_SPEED_FACE2FACE= 800.0f;

	private static final int ANIME_TINK_KNOCK2MOVE_DELAY_WAIT = 150;
	private static final int ANIME_TINK_KNOCK2MOVE_DELAY_WAIT_LAST = 300;
	private static final int ANIME_TINK_MOVE_DELAY_ONFACE = 200;
	private static final int ANIME_TINK_MOVE_DELAY_WAIT = 100;
	private static final int ANIME_TINK_MOVE_DELAY_WAIT_BIG = 0;
	private static final int ANIME_TINK_MOVE_DELAY_ONFACE_BIG = 120;
	private static final int ANIME_TINK_LEAVING_TIME = 1000;
	private static final int ANIME_TINK_NEXT_WAIT = 3000;

	/**
	 * The width is where the tink reaches full scale; the two fractions place its stops relative
	 * to a face rect, see tinkFaceTopR, tinkFaceTopL and tinkFaceTop.
	 */
	private static final float TINK_MAX_FACE_WIDTH = 768;
	private static final float TINK_FACE_ONFACE_WIDTH = 0.2f;
	private static final float TINK_FACE_ONFACE_HEIGHT = 0.3f;

	private static final int MP = -1;
	private static final int WC = -2;

	private static final String DIR_NAME = "p03";
	private static final int IMAGE_SC_NUM = 44;

	/**
	 * Given to the opening object so that onFrameAnimationEnd can tell its end apart from the
	 * per-face sprites, which use id 0.
	 */
	private static final int ANIMATION_ID_OPENING = -100;

	/**
	 * Atlas files for each texture set: set 0 animates the tink and set 1 is shared by every face
	 * sprite.
	 */
	private static final String[][] IMAGE_OBJ_NAMES = {
		{"obj01_0.json","obj01_1.json","obj01_2.json"},
		{"obj02_0.json","obj02_1.json","obj02_2.json","obj02_3.json","obj02_4.json","obj02_5.json",},
	};

	private Interpolator _easingIn = new AccelerateInterpolator();
	private Interpolator _easingOut = new DecelerateInterpolator();
	private Interpolator _easingInOut = new AccelerateDecelerateInterpolator();

	private FrameAnimeTexture[] _frameAnimeTexture = null;
	private FrameAnimeTexture _frameAnimeOpening = null;



	/**
	 * _faceObj holds one sprite per face in sorted order; _faceObj30th holds two extra sprites
	 * placed on the widest face, or none when there are no faces.
	 */
	private FaceObject[] _faceObj = null;
	private FaceObject[] _faceObj30th = null;
	private FrameAnimeObject _openingObj = null;
	private FrameAnimeObject _tinkObj = null;

	/**
	 * _locusXY[k][0] and _locusXY[k][1] are the x and y loci of leg k, and _locusScale[k] is its
	 * scale; the callbacks in onFrameAnimationEnd step all three through the same leg index.
	 */
	private Locus[][] _locusXY = null;
	private int _locusNum = 0;
	private Locus[] _locusScale = null;
	private Locus _locusScale30th = null;


	private float _minFaceWidth = 0;

	/**
	 * _sountCnt counts knock sounds played in the current loop, _fireNum is the number of knocks
	 * that start a sprite per loop, and _biggerIndex is the sorted index of the widest face.
	 */
	private int _sountCnt = 0;
	private int _fireNum = 0;
	private int _biggerIndex = -1;

	/**
	 * Set by onEffectReset and consumed on the next onUpdate, so the restart runs inside the
	 * update pass.
	 */
	private boolean _reset = false;
	private int[] _soundSe = new int[5];

	/**
	 * Registers five sounds: index 0 plays on each restart, indexes 1 to 3 rotate on knocks, and
	 * index 4 plays on the last knock of a loop.
	 */
	public P03LandEntrance(Context context) {
		super(context);
		_soundSe[0] = super.setSoundSe(R.raw.p03_se_01);
		_soundSe[1] = super.setSoundSe(R.raw.p03_se_02_1);
		_soundSe[2] = super.setSoundSe(R.raw.p03_se_02_2);
		_soundSe[3] = super.setSoundSe(R.raw.p03_se_02_3);
		_soundSe[4] = super.setSoundSe(R.raw.p03_se_02_4);

		if(_frameAnimeTexture == null){
			_frameAnimeTexture = new FrameAnimeTexture[IMAGE_OBJ_NAMES.length];
			for (int i = 0; i < IMAGE_OBJ_NAMES.length; i++) {
				_frameAnimeTexture[i] = new FrameAnimeTexture();
			}
		}
		if(_frameAnimeOpening==null){
			_frameAnimeOpening = new FrameAnimeTexture();
		}



	}
	@Override
	public void onFilter(String srcPath, String dstPath) throws Exception {
		String[] srcPaths = {
				DIR_NAME+File.separator+"blur_mask.png",
				DIR_NAME+File.separator+"sc1.png",
				DIR_NAME+File.separator+"sc1_mask.png",
		};
		String[] dstPaths = {
				CameraActivity.getTempDirPath(getContext())+"mask.png",
				CameraActivity.getTempDirPath(getContext())+"deco1.png",
				CameraActivity.getTempDirPath(getContext())+"mask2.png",

		};
		// When isLocalResource() is true, the blur mask, decoration and decoration mask are read
		// in place from the download folder. Otherwise they are copied to temp files, and the
		// finally block deletes those files even if the filter throws.
		if(isLocalResource()){
			String path = DownloadTask.getDownloadDirPath(getContext());
			ImageFilter.filterP03Tink(srcPath, dstPath, path+srcPaths[0], path+srcPaths[1], path+srcPaths[2]);
		}else{
			try {
				copy2Cache(getContext(), srcPaths, dstPaths);
				ImageFilter.filterP03Tink(srcPath, dstPath, dstPaths[0], dstPaths[1], dstPaths[2]);
			} finally {
				deleteCaches(getContext(), dstPaths);
			}
		}
	}

	@Override
	public void onEffectData(EffectData data) {

		ArrayList<FaceData> faces = data.getFaces();

		int n = faces.size();





		// The comparator ranks a face with a larger center x first, so the tink visits faces from
		// right to left.
		Collections.sort(faces, new FaceComparator());



		float max = 0;
		float minFaceW = Float.MAX_VALUE;

		int i = 0;
		// Strict comparisons keep the first widest face in sorted order when widths tie.
		for (i = 0; i < n; i++) {
			RectF face = faces.get(i).getFace();
			float width = face.width();
			if(max<width){
				_biggerIndex = i;
				max = width;
			}
			if(minFaceW>width){
				minFaceW = width;
			}
		}

		_faceObj = new FaceObject[n];
		for (i = 0; i < n; i++) {
			RectF face = faces.get(i).getFace();
			_faceObj[i] = new FaceObject(i);
			_faceObj[i].setFrameAnimationListener(this);
			_faceObj[i].setFace(face, TEXTURE1_BASE_WIDTH, TEXTURE1_DX, TEXTURE1_DY, false);
		}


		// The two extra sprites sit on the widest face, so _fireNum is the face count plus two;
		// for example, 3 faces give 5 knocks per loop.
		if(n>0){
			_faceObj30th = new FaceObject[2];
		}else{
			_faceObj30th = new FaceObject[0];

		}
		for (i = 0; i < _faceObj30th.length; i++) {
			_faceObj30th[i] = new FaceObject(i);
			_faceObj30th[i].setFace(faces.get(_biggerIndex).getFace(), TEXTURE1_BASE_WIDTH, TEXTURE1_DX, TEXTURE1_DY, false);
		}

		_fireNum = _faceObj.length+_faceObj30th.length;
		Debug.log("fire num = "+_fireNum);

		_openingObj = new FrameAnimeObject();
		_openingObj.setFrameAnimationListener(this);
		_openingObj.setX(1920/4);
		_openingObj.setY(1280/2);

		_openingObj.setScale(2.5f);



		_tinkObj = new FrameAnimeObject();
		_tinkObj.setX(0);
		_tinkObj.setY(0);



		n = faces.size();
		// Leg layout for widest index b: faces before b use legs 3i (fly in), 3i+1 (knock in) and
		// 3i+2 (knock out); face b uses legs 3b to 3b+6; faces after b are shifted by four to 3i+4
		// to 3i+6; the last two legs fly to the rest square and wait there. With n=3 and b=1 there
		// are 15 legs, and the rest flight is leg 13.
		if(n>0){

			// three loci per face, four more on the biggest face, then leaving and waiting
			_locusNum = n*3+1+4+1;
			_locusXY = new Locus[_locusNum][2];
			_locusScale = new Locus[_locusNum];

			int inx = 0;
			for (i = 0; i < n; i++) {
				RectF faceTo = faces.get(i).getFace();

				RectF faceFrom;
				Locus[] temp;
				// The first face is reached from a square the size of the smallest face anchored
				// at (1152, 640), the point where onUpdate and onEffectOff park the tink.
				if(i==0)
					faceFrom = new RectF(1152.0f, 640.0f, 1152.0f+minFaceW, 640.0f+minFaceW);
				else
					faceFrom = faces.get(i-1).getFace();

				temp = createLocusFace2Face(faceFrom, faceTo,0);
				_locusXY[inx][0] = temp[0];
				_locusXY[inx][1] = temp[1];
				_locusScale[inx] = temp[2];

				inx++;

				temp = createLocusFaceKnockIn(faceTo, true, ANIME_TINK_MOVE_DELAY_WAIT, ANIME_TINK_MOVE_DELAY_ONFACE);
				_locusXY[inx][0] = temp[0];
				_locusXY[inx][1] = temp[1];
				_locusScale[inx] = temp[2];

				inx++;

				// Pause after the first knock out: none on the widest face, since its extra knocks
				// follow at once, and a longer one after the last face, before the flight back.
				int time = 0;
				if(i==_biggerIndex){
					time = ANIME_TINK_MOVE_DELAY_WAIT_BIG;
				}else if(i==n-1){
					time = ANIME_TINK_KNOCK2MOVE_DELAY_WAIT_LAST;
				}else{
					time = ANIME_TINK_KNOCK2MOVE_DELAY_WAIT;
				}
				temp = createLocusFaceKnockOut(faceTo, true, time, ANIME_TINK_MOVE_DELAY_ONFACE);
				_locusXY[inx][0] = temp[0];
				_locusXY[inx][1] = temp[1];
				_locusScale[inx] = temp[2];

				inx++;

				if(i==_biggerIndex)
				{
					// The extra knocks alternate sides: in from the right, out to the left, in
					// from the left, then out to the right, with shorter on-face delays.
					temp = createLocusFaceKnockIn(faceTo, false, ANIME_TINK_MOVE_DELAY_WAIT_BIG, ANIME_TINK_MOVE_DELAY_ONFACE_BIG);
					_locusXY[inx][0] = temp[0];
					_locusXY[inx][1] = temp[1];
					_locusScale[inx] = temp[2];

					inx++;

					temp = createLocusFaceKnockOut(faceTo, false,ANIME_TINK_MOVE_DELAY_WAIT_BIG, ANIME_TINK_MOVE_DELAY_ONFACE_BIG);
					_locusXY[inx][0] = temp[0];
					_locusXY[inx][1] = temp[1];
					_locusScale[inx] = temp[2];

					inx++;

					temp = createLocusFaceKnockIn(faceTo, true, ANIME_TINK_MOVE_DELAY_WAIT_BIG, ANIME_TINK_MOVE_DELAY_ONFACE_BIG);
					_locusXY[inx][0] = temp[0];
					_locusXY[inx][1] = temp[1];
					_locusScale[inx] = temp[2];

					inx++;

					temp = createLocusFaceKnockOut(faceTo, true,ANIME_TINK_KNOCK2MOVE_DELAY_WAIT, ANIME_TINK_MOVE_DELAY_ONFACE_BIG);
					_locusXY[inx][0] = temp[0];
					_locusXY[inx][1] = temp[1];
					_locusScale[inx] = temp[2];

					inx++;


				}
			}
			// Leaves the last (leftmost) face for the rest square over a fixed 1000 ms, then
			// drifts from that square's top right to its top left for 3000 ms before the loop
			// restarts at leg 0.
			RectF faceTo = new RectF(1152.0f, 640.0f, 1152.0f+minFaceW, 640.0f+minFaceW);
			RectF faceFrom = faces.get(n-1).getFace();
			Locus[] temp = createLocusFace2Face(faceFrom, faceTo,ANIME_TINK_LEAVING_TIME);
			_locusXY[inx][0] = temp[0];
			_locusXY[inx][1] = temp[1];
			_locusScale[inx] = temp[2];

			inx++;

			Locus[] temp2 = createLocusFace2Face(faceTo, faceTo,ANIME_TINK_NEXT_WAIT);
			_locusXY[inx][0] = temp2[0];
			_locusXY[inx][1] = temp2[1];
			_locusScale[inx] = temp2[2];

			inx++;

		}else{
			// With no faces there are no legs; onFrameAnimationEnd also skips the flight when
			// _faceObj is empty.
			_locusXY = new Locus[0][2];
			_locusScale = new Locus[0];
		}

	}

	/**
	 * Maps face width linearly to scale, giving 1.0 at minFaceWidth and 2.0 at 768; wider faces go
	 * above 2.0. For example, minFaceWidth 0 and width 384 give ratio 0.5 and scale 1.5.
	 */
	private float getTinkScale(float faceWidth, float minFaceWidth){
		float max = TINK_MAX_FACE_WIDTH-minFaceWidth;
		float d = faceWidth-minFaceWidth;
		float ratio = d/max;
		return TEXTURE_TINK_BASE_SCALE + (TEXTURE_TINK_MAX_SCALE-TEXTURE_TINK_BASE_SCALE)*ratio;
	}

	/**
	 * Builds one flight leg from faceFrom's top-right stop to faceTo's top-left stop through a
	 * randomized midpoint, eased in and out, and returns the x, y and scale loci in that order.
	 */
	private Locus[] createLocusFace2Face(RectF faceFrom, RectF faceTo, int time){
		Random random = new Random();
		Locus locusTinkX = new Locus(1);
		Locus locusTinkY = new Locus(1);
		Locus locusTinkScale = new Locus(0);

		locusTinkX.setEasing(_easingInOut);
		locusTinkY.setEasing(_easingInOut);
		locusTinkScale.setEasing(_easingInOut);

		PointF to_left = tinkFaceTopL(faceTo);
		PointF to_right = tinkFaceTopR(faceFrom);

		// Half the gap on each axis sets the size of the random bend at the midpoint.
		float dx = Math.abs(to_left.x-to_right.x)/2.0f;
		float dy = Math.abs(to_left.y-to_right.y)/2.0f;

		float rate0to1 = 0.8f;
		float rate1to15  = 0.5f;

		float addx = 0;
		float addy = 0;

		// nextInt(10)/10 gives 0.0 to 0.9. Mostly horizontal legs get an x shift of up to 72% of
		// dx in either direction and a y offset of 1 to 1.45 times dy plus ANIME_DISTANCE, always
		// in +y. Mostly vertical legs get an x offset of 1 to 1.45 times dx with random sign and a
		// small signed y shift.
		if(dx>dy){
			addx = dx*rate0to1*(random.nextInt(10)/10.0f);
			addx *= 1-2*random.nextInt(2);

			addy = dy*(1+rate1to15*(random.nextInt(10)/10.0f)) + ANIME_DISTANCE;
		}else{
			addx = dx*(1+rate1to15*(random.nextInt(10)/10.0f));
			addx *= 1-2*random.nextInt(2);

			addy = dy*rate0to1*(random.nextInt(10)/10.0f);
			addy *= 1-2*random.nextInt(2);
		}

		float x = to_left.x-to_right.x;
		float y = to_left.y-to_right.y;
		float dis = (float) Math.sqrt(x*x+y*y);

		// For example, a 400-unit leg gives 400*1000/800 = 500 ms; a positive time argument
		// replaces this value.
		float spd_time = dis*1000/ANIME_TINK_MOVE_SPEED_FACE2FACE;

		if(time>0){
			spd_time = time;
		}

		// The x and y loci reach the midpoint and then the target in two steps of half spd_time
		// each, while scale changes in one step of spd_time from faceFrom's size to faceTo's.
		locusTinkX.addPoint(to_right.x, 0);
		locusTinkY.addPoint(to_right.y, 0);
		locusTinkScale.addPoint(getTinkScale(faceFrom.width(), _minFaceWidth), 0);

		locusTinkX.addPoint(to_right.x+(to_left.x-to_right.x)/2.0f + addx, spd_time/2.0f);
		locusTinkY.addPoint(to_right.y+(to_left.y-to_right.y)/2.0f + addy, spd_time/2.0f);


		locusTinkX.addPoint(to_left.x, spd_time/2.0f);
		locusTinkY.addPoint(to_left.y, spd_time/2.0f);

		locusTinkScale.addPoint(getTinkScale(faceTo.width(), _minFaceWidth), spd_time);

		return new Locus[]{locusTinkX, locusTinkY, locusTinkScale};
	}

	/**
	 * Leg from a side stop down to the center stop above the face, with accelerating easing. Its
	 * first point carries timeMove2Knock and its second carries delay, and the scale stays at the
	 * face's value.
	 */
	private Locus[] createLocusFaceKnockIn(RectF faceTo, boolean left, int timeMove2Knock, int delay){
		PointF p0;
		if(left){
			p0 = tinkFaceTopL(faceTo);
		}else{
			p0 = tinkFaceTopR(faceTo);
		}
		PointF p1 = tinkFaceTop(faceTo);

		Locus locusTinkX = new Locus(0);
		Locus locusTinkY = new Locus(0);
		Locus locusTinkScale = new Locus(0);

		locusTinkX.setEasing(_easingIn);
		locusTinkY.setEasing(_easingIn);

		locusTinkX.addPoint(p0.x, timeMove2Knock);
		locusTinkY.addPoint(p0.y, timeMove2Knock);

		locusTinkScale.addPoint(getTinkScale(faceTo.width(), _minFaceWidth), timeMove2Knock);

		locusTinkX.addPoint(p1.x, delay);
		locusTinkY.addPoint(p1.y, delay);

		locusTinkScale.addPoint(getTinkScale(faceTo.width(), _minFaceWidth), delay);

		return new Locus[]{locusTinkX, locusTinkY, locusTinkScale};
	}

	/**
	 * From the center stop out to a side stop with decelerating easing over delay, then a final
	 * point at the same side stop carrying timeKnock2Move, which holds the tink there before the
	 * next leg.
	 */
	private Locus[] createLocusFaceKnockOut(RectF faceTo, boolean toRight, int timeKnock2Move, int delay){
		PointF p0 = tinkFaceTop(faceTo);
		PointF p1;
		if(toRight){
			p1 = tinkFaceTopR(faceTo);
		}else{
			p1 = tinkFaceTopL(faceTo);
		}

		Locus locusTinkX = new Locus(0);
		Locus locusTinkY = new Locus(0);
		Locus locusTinkScale = new Locus(0);

		locusTinkX.setEasing(_easingOut);
		locusTinkY.setEasing(_easingOut);

		locusTinkX.addPoint(p0.x, 0);
		locusTinkY.addPoint(p0.y, 0);

		locusTinkScale.addPoint(getTinkScale(faceTo.width(), _minFaceWidth), 0);

		locusTinkX.addPoint(p1.x, delay);
		locusTinkY.addPoint(p1.y, delay);

		locusTinkScale.addPoint(getTinkScale(faceTo.width(), _minFaceWidth), delay);

		locusTinkX.addPoint(p1.x, timeKnock2Move);
		locusTinkY.addPoint(p1.y, timeKnock2Move);

		locusTinkScale.addPoint(getTinkScale(faceTo.width(), _minFaceWidth), timeKnock2Move);

		return new Locus[]{locusTinkX, locusTinkY, locusTinkScale};
	}

	/**
	 * Side stops lie 0.2 of the width left or right of center and 0.6 of the height above the top;
	 * the center stop is 0.3 of the height above the top. For example, a 200 by 200 rect at left
	 * 100, top 200 gives (240, 80), (160, 80) and (200, 140).
	 */
	private PointF tinkFaceTopR(RectF faceTo){
		return new PointF(faceTo.centerX() + faceTo.width()*TINK_FACE_ONFACE_WIDTH, faceTo.top - faceTo.height()*2*TINK_FACE_ONFACE_HEIGHT);
	}

	private PointF tinkFaceTopL(RectF faceTo){
		return new PointF(faceTo.centerX() - faceTo.width()*TINK_FACE_ONFACE_WIDTH, faceTo.top - faceTo.height()*2*TINK_FACE_ONFACE_HEIGHT);
	}

	private PointF tinkFaceTop(RectF faceTo){
		return new PointF(faceTo.centerX(), faceTo.top - faceTo.height()*TINK_FACE_ONFACE_HEIGHT);
	}


	@Override
	public void onUpdate() {

		// A pending reset parks the tink with no translate animations, replays the opening with
		// sound 0 and clears the sound counter; the flight itself restarts only when the opening
		// ends.
		if(_reset){
			_reset = false;
			_tinkObj.stop();
			_tinkObj.setTranslateAnime(null, null , null);
			_tinkObj.setX(1152.0f);
			_tinkObj.setY(640.0f);
			_openingObj.startAnime();
			playSoundSe(_soundSe[0]);
			_sountCnt = 0;
		}

		int n;
		// Expects onEffectData to have run, since these arrays are created there.
		n = _faceObj.length;
		for (int i = 0; i < n; i++) {
			_faceObj[i].update();
		}

		n = _faceObj30th.length;
		for (int i = 0; i < n; i++) {
			_faceObj30th[i].update();
		}

		_openingObj.update();
		_tinkObj.update();

	}

	@Override
	public void onDrawGL(GL10 gl) {
		// This order draws the opening at the back and the tink on top.
		_openingObj.draw(gl);
		int n;
		n = _faceObj.length;
		for (int i = 0; i < n; i++) {
			_faceObj[i].draw(gl);
		}
		n = _faceObj30th.length;
		for (int i = 0; i < n; i++) {
			_faceObj30th[i].draw(gl);
		}
		_tinkObj.draw(gl);
	}

	@Override
	public void onLoadTexture(GL10 gl) {
		// Opening frame names are numbered 0 to 43, formatted by Util.int2String with width 5.
		String[] scFilenames = new String[IMAGE_SC_NUM];
		for (int i = 0; i < IMAGE_SC_NUM; i++) {
			scFilenames[i] = "EFX_P03_sc01_"+Util.int2String(i,5)+".png";
		}

		int n = IMAGE_OBJ_NAMES.length;
		for (int i = 0; i < n; i++) {
			if(_frameAnimeTexture[i]!=null)
				_frameAnimeTexture[i].clear(gl);
			for (int j = 0; j < IMAGE_OBJ_NAMES[i].length; j++) {
				boolean hq;
				float density = getDensity();
				// A density of 3.0 or more passes 1 to the atlas loader; lower densities pass 2.
				if(density<3.0){
					hq = false;
				}else{
					hq = true;
				}

				addFrameAnimeFromTextureAtlas(_frameAnimeTexture[i], gl, DIR_NAME, IMAGE_OBJ_NAMES[i][j],ANIME_DISTANCE, hq?1:2, isLocalResource());
			}
			Debug.log("obj_"+(i+1)+" load ok. len = "+_frameAnimeTexture[i].size());
		}

		_frameAnimeOpening.clear(gl);
		createFrameAnime(_frameAnimeOpening, gl, DIR_NAME, scFilenames, ANIME_DISTANCE, isLocalResource());
		// Every face sprite and both extra sprites share texture set 1 with animation id 0. The
		// opening gets ANIMATION_ID_OPENING, and the tink gets set 0 with -1 where the others pass
		// 1.
		if(_biggerIndex>=0)
			_faceObj[_biggerIndex].setFrameAnimeTexture(_frameAnimeTexture[1], 1, 0);
		n = _faceObj.length;
		for (int i = 0; i < n; i++) {
			if(i!=_biggerIndex){
				_faceObj[i].setFrameAnimeTexture(_frameAnimeTexture[1], 1, 0);
			}

		}
		n = _faceObj30th.length;
		for (int i = 0; i < n; i++) {
			_faceObj30th[i].setFrameAnimeTexture(_frameAnimeTexture[1], 1, 0);
		}
		_openingObj.setFrameAnimeTexture(_frameAnimeOpening, 1, ANIMATION_ID_OPENING);
		Debug.log("tink openning start.");
		_tinkObj.setFrameAnimeTexture(_frameAnimeTexture[0], -1, 0);

	}

	@Override
	public void onEffectReset() {
		_reset = true;
	}

	@Override
	public void onEffectOff() {
		super.onEffectOff();
		// The null check covers a call before onEffectData; unlike a reset, this does not replay
		// the opening.
		if(_tinkObj!= null){
			_tinkObj.stop();
			_tinkObj.setTranslateAnime(null, null , null);
			_tinkObj.setX(1152.0f);
			_tinkObj.setY(640.0f);
		}
	}

	/**
	 * Sounds 1 to 3 rotate on each knock, and sound 4 plays when the counter reaches _fireNum-1.
	 * For example, with _fireNum 5 the knocks play 1, 2, 3, 1, then 4. The counter is not advanced
	 * on the last knock and is reset when the loop wraps.
	 */
	private void playTinkSe(){
		if(_sountCnt == _fireNum-1){
			playSoundSe(_soundSe[4]);
		}else{
			playSoundSe(_soundSe[(_sountCnt%3)+1]);
			_sountCnt++;
		}

	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
		// Only the opening's end starts the flight; per-face sprites also report here with id 0
		// and are ignored.
		if(id==ANIMATION_ID_OPENING){
			if(_faceObj.length>0){
				Debug.log("tink openning anime end.");
				int t = 0;
				LocusAnimation locusAnimeX = new LocusAnimation();
				LocusAnimation locusAnimeY = new LocusAnimation();
				LocusAnimation locusAnimeS = new LocusAnimation();
				// All three animations start on leg 0, and each one chains itself through its own
				// end callback. The leg index is passed as the id and read back as id in the
				// callbacks.
				locusAnimeX.setLocus(_locusXY[0][0], t);
				locusAnimeY.setLocus(_locusXY[0][1], t);
				locusAnimeS.setLocus(_locusScale[0], t);

				locusAnimeX.setRepeat(true);
				locusAnimeY.setRepeat(true);
				locusAnimeS.setRepeat(true);

				locusAnimeX.setLocusAnimationListener(new LocusAnimation.LocusAnimationListener() {
					@Override
					public void onLocusAnimationStart(LocusAnimation anim, int id) {}

					@Override
					public void onLocusAnimationEnd(LocusAnimation anim, int id) {
						// Only the x callback fires sprites and sounds. Before the widest face b,
						// leg 3i+1 starts face i. On b itself, legs 3b+1, 3b+3 and 3b+5 start its
						// sprite and then the two extras. For ids above 3b+7, subtracting four
						// maps back to 3i+1. With b=1 and three faces, legs 1, 4, 6, 8 and 11
						// fire.
						if(id<_locusNum-1){
							if(id>_biggerIndex*3+3+4){
								int index = id-4;
								if(index>_biggerIndex){
									int i = (index)%3;
									if(i==1){
										_faceObj[index/3].startAnime();
										playTinkSe();
									}
								}
							}else if(id>_biggerIndex*3){
								if(id==_biggerIndex*3+1){
									_faceObj[_biggerIndex].startAnime();
									playTinkSe();
								}
								else if(id==_biggerIndex*3+3){
									_faceObj30th[0].startAnime();
									playTinkSe();
								}
								else if(id==_biggerIndex*3+5){
									_faceObj30th[1].startAnime();
									playTinkSe();
								}
							}else{
								if(id%3==1){
									_faceObj[id/3].startAnime();
									playTinkSe();
								}
							}
						}

						// After the wait leg the chain wraps to leg 0 and the sound rotation
						// restarts; the y and scale callbacks wrap the same way, so all three stay
						// on the same leg.
						if(id+1>_locusNum-1){
							id = 0;
							_sountCnt = 0;
						}else{
							id += 1;
						}

						anim.setLocus(_locusXY[id][0], id);
					}
				});

				locusAnimeY.setLocusAnimationListener(new LocusAnimation.LocusAnimationListener() {
					@Override
					public void onLocusAnimationStart(LocusAnimation anim, int id) {}

					@Override
					public void onLocusAnimationEnd(LocusAnimation anim, int id) {
						if(id+1>_locusNum-1){
							id = 0;
						}else{
							id += 1;
						}

						anim.setLocus(_locusXY[id][1], id);
					}
				});

				locusAnimeS.setLocusAnimationListener(new LocusAnimation.LocusAnimationListener() {
					@Override
					public void onLocusAnimationStart(LocusAnimation anim, int id) {}

					@Override
					public void onLocusAnimationEnd(LocusAnimation anim, int id) {

						if(id+1>_locusNum-1){
							id = 0;
						}else{
							id += 1;
						}

						anim.setLocus(_locusScale[id], id);
					}
				});

				_tinkObj.setTranslateAnime(locusAnimeX, locusAnimeY, locusAnimeS);
				// The base x and y are set to 0 here, as in onEffectData; onUpdate and onEffectOff
				// use (1152, 640) when they clear the translate animations.
				_tinkObj.setX(0);
				_tinkObj.setY(0);
				_tinkObj.startAnime();
				_tinkObj.start();
				Debug.log("tink move anime start.");
			}
		}
	}


	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id, int frameIndex) {}

	/**
	 * Orders faces by descending center x.
	 */
	private class FaceComparator implements Comparator<FaceData> {
		@Override
		public int compare(FaceData d1, FaceData d2) {
			RectF r1 = d1.getFace();
			RectF r2 = d2.getFace();

			if(r2.centerX()-r1.centerX()>0){
				return 1;
			}else{
				return -1;
			}
		}
	}

	@Override
	public boolean isDoNoFaceEffect() {
		return true;
	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}
}
