/*
 * Runs a looping cannon-shot effect over detected faces. onEffectData sorts faces widest first and
 * stores, per face, the cannon angle, egg position and scale, six random target values and a total
 * score, with one off-screen blank row when no face is found. onLoadTexture must run after it and
 * before the first reset draw. After onDrawGL applies a reset, callbacks chain the stages:
 * explosion frames pop targets, its end turns the cannon, the turn's end fires the egg or drops
 * the curtain, the curtain starts the shot effect, which shows the board, and that effect's fade
 * reopens the curtain and moves on to the next face.
 */
package jp.melnerex.effect;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.animation.Locus;
import jp.melnerex.animation.LocusAnimation;
import jp.melnerex.core.Debug;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;

/*
演出仕様書

大砲エフェクト
バーチャルキャラクターが大砲のような装置を操作して、顔に向って発射します。
顔認識していない場合は空砲を放ちます。

*/
public class P14 extends HappinessEffect
implements FrameAnimeObject.FrameAnimationListener
, LocusAnimation.LocusAnimationListener {

	// フレームアニメーション識別子
	private static final int FRAME_ANIME_ID_POIONT_KETA_FOR_COMMA = 1000;			// 得点の位の判断を頭の空白桁で行うため。
	/**
	 * Indices into _soundSe, in the order the constructor loads the five raw sounds: 0 and 1 play
	 * on explosion frames 0 and 32, 2 on egg frame 0, 3 on curtain frame 4, and 4 on shot-effect
	 * frame 20.
	 */
	private static final int SOUND_SE_01 = 0;
	private static final int SOUND_SE_02 = 1;
	private static final int SOUND_SE_03 = 2;
	private static final int SOUND_SE_04 = 3;
	private static final int SOUND_SE_05 = 4;
	/**
	 * Sound ids returned by setSoundSe, one per resource, later passed to playSoundSe.
	 */
	private int[] _soundSe;
	
	
	/**
	 * Asset directory returned by getDirName and passed when loading each atlas file.
	 */
	private static final String DIR_NAME = "p14"; 
	
	/**
	 * Face width that maps to egg scale 1.0: a face 150 wide gives 1.5, and any face 200 or wider
	 * is capped at MAX_SCALE.
	 */
	private static final float BASE_WIDTH = 100f; 
	private static final float MAX_SCALE = 2.0f; 		 	// 卵の倍率の最大値

	// テクスチャーのインデックス

	private static final int TEXTURE_INX_OBJ01 = 0;
	/**
	 * Each index selects a row of TEXTURE_IMAGES and TEXTURE_DISTANCE and is also the animation id
	 * that the frame and locus callbacks switch on.
	 */
	private static final int TEXTURE_INX_OBJ02 = 1;
	private static final int TEXTURE_INX_OBJ03 = 2;
	private static final int TEXTURE_INX_POINT = 3;		// 射撃的
	private static final int TEXTURE_INX_SC01 = 4;		// 大砲の爆発
	private static final int TEXTURE_INX_SC02 = 5;		// 雲追加
	private static final int TEXTURE_INX_SC04 = 6;		// スタンバイ
	private static final int TEXTURE_INX_SC05 = 7; 		// OPEN
	private static final int TEXTURE_INX_SC06 = 8; 		// #!!!
	private static final int TEXTURE_INX_SC07 = 9; 		// 得点的の「射」エフェクト
	private static final int TEXTURE_INX_SC08 = 10; 	// 得点的出現用雲(逃走)
	/**
	 * Reached as TEXTURE_INX_NUMBER - 1: createNumberFrameAnimeTexture plays 15 of its frames
	 * before each digit's final frame.
	 */
	private static final int TEXTURE_INX_SC10 = 11; 	// 得点的出現用雲(逃走)
	/**
	 * Frames 0 to 9 are looked up by digit value, and frame 10 is used as the comma texture.
	 */
	private static final int TEXTURE_INX_NUMBER = 12; 	// 得点ボード用数字
	
	/**
	 * Id given to the reversed curtain so its frame callbacks miss the TEXTURE_INX_SC05 branch,
	 * which would otherwise restart the shot effect at frame 10 and swap in the looping texture at
	 * frame 18.
	 */
	private static final int TEXTURE_INX_CLOSE_CURTAIN = 100;		// 動的テクスチャー用(一度表示したら何度も使いまわす)

	// 画像フレーム構成
	private static final String[][] TEXTURE_IMAGES = {
		  {"obj01_0.json","obj01_1.json","obj01_2.json"}		// OBJ01:卵
		, {"obj02_0.json"}								// OBJ02:大砲
		, {"obj03_0.json"}								// OBJ03:キャラ
		, {"point_0.json"}									// POINT:得点的(射撃的)
		
		, {"sc01_0.json","sc01_1.json","sc01_2.json","sc01_3.json","sc01_4.json","sc01_5.json","sc01_6.json","sc01_7.json"}		// 大砲の爆発
		, {"sc02_0.json"}								// 雲の微妙な動き
		, {"sc04_0.json","sc04_1.json"}					// スタンバイ中
		, {"sc05_0.json","sc05_1.json","sc05_2.json","sc05_3.json","sc05_4.json","sc05_5.json"}					// OPEN
		, {"sc06_0.json"}									// #!!!
		, {"sc07_0.json","sc07_1.json"}						// 得点的の「射」エフェクト
		, {"sc08_0.json"}						// 得点的の出現用雲
		, {"sc10_0.json"}									// 得点的の出現用雲
		, {"number_0.json"}								// 得点ボード用数字
	};
	
	// 元画像のサイズより大きくなるときにはTEXTURE_SCALESを大きくし、TEXTURE_DISTANCEは自分で計算で小さくする
	private static final float[] TEXTURE_SCALES = { 
		// テクスチャの大きさが変わるとスクリプトである程度調整
		  2.1484375f					// TEXTURE_INX_OBJ01
		, 2.0f							// TEXTURE_INX_OBJ02
		, 1.0f							// TEXTURE_INX_OBJ03
		, 2.0f							// TEXTURE_INX_POINT		射撃的
		, 2.5f							// TEXTURE_INX_SC01		大砲の爆発
		, 2.0f							// TEXTURE_INX_SC02		雲追加	
		, 2.0f							// TEXTURE_INX_SC04		スタンバイ
		, 2.0f							// TEXTURE_INX_SC05 	OPEN
		, 2.0f							// TEXTURE_INX_SC06 	#!!!
		, 2.0f							// TEXTURE_INX_SC07 	得点的の「射」エフェクト
		, 2.0f							// TEXTURE_INX_SC08 	雲(得点リプレイ)
		, 2.0f							// TEXTURE_INX_SC10 	雲(得点リプレイ)
		, 2.0f							// TEXTURE_INX_NUMBER	得点ボード用数字
	};
	
	/**
	 * Frame time per atlas row, used when that row's frames are loaded; it needs one entry per
	 * TEXTURE_IMAGES row because onLoadTexture indexes it by row.
	 */
	private static final int[] TEXTURE_DISTANCE = {
		// TEXTURE_INX_NUMBER はフレーム数×カラム数が一致しないのでこの表記とする。
		// フレーム時間なので。表示時間は逆算で算出
		66,66,66,66,66,66,66,66,66,66,66,66,66 
	};

	// フレームアニメーション表示開始位置
	private static final float[][] POINT_XY = {
		  {822f, 926f}, {426f, 878f}, {190f, 926f}		// 6点的(射撃的)の位置 
		, {216f, 290f}, {486f, 122f}, {882f, 194f}		// 得点的の表示位置 
	};

	// 数字の表示位置
	private static final float[][] POINT_BOARD_NUMBER_XY = {
		  {272f, 584f}, {356f, 584f}					// 数字
		, {440f, 584f}									// 数字,
		, {524f, 584f}, {608f, 584f}, {690f, 584f}		// 数字	
	};

	
	private static final int POINT_MAN_SUM = 1500; 		// 的の最低点

	/**
	 * Length of the cannon turn; the same value is passed to _objEgg.startAnime when the turn
	 * ends.
	 */
	private static final int TIME_GUN_ROTATE = 500; 
	/**
	 * Time for a target to move TARGET_POINT_MOVE_Y (-50) in y.
	 */
	private static final int TIME_TARGET_POINT_DELAY = 800; 
	private static final int TIME_TARGET_POINT_FADEOUT_DELAY = 300; 
	/**
	 * Length of _pointFadeoutLocus, the 1-to-0 alpha fade shared by the board digits, the comma
	 * and the shot effect.
	 */
	private static final int TIME_POINT_FADEOUT_DELAY = 500; 
	/**
	 * Stagger between board digits: the rightmost starts at 0, and each digit to its left starts
	 * 100 later, so the leftmost starts at 500.
	 */
	private static final int TIME_POINT_BOARD_DSTANCE = 100;
	/**
	 * Value passed to start() on the board digits, the comma and the shot effect when the score
	 * appears.
	 */
	private static final int TIME_POINT_BOARD_FADEOUT_DISTANCE = 3000;
	private static final int TARGET_POINT_MOVE_Y = -50;

	
	
	/**
	 * Screen y of the cannon; together with x 480 it is the origin of the aiming angle.
	 */
	private static final int GUN_Y = 1368;
	
	
	/**
	 * Columns of each _faces row; FACES_INX_POINT is the first of six target values, so a row uses
	 * columns 0 to 10.
	 */
	private static final int FACES_INX_X = 0; 
	private static final int FACES_INX_Y = 1; 
	private static final int FACES_INX_ROTATE = 2; 
	private static final int FACES_INX_SCALE = 3; 
	private static final int FACES_INX_POINT_SUM = 4;
	private static final int FACES_INX_POINT = 5; 
	
	
	// 卵
	private FrameAnimeObject _objEgg;
	// 大砲
	private FrameAnimeObject _objGun;
	// 得点的用フレームアニメオブジェクト
	private FrameAnimeObject[] _objPointTarget;
	/**
	 * Character placed 150 above the face centre; it is stopped when its own animation ends.
	 */
	private FrameAnimeObject _objPointMan;
	
	// 得点ボード
	private FrameAnimeObject[] _objBoardPoint;
	/**
	 * Single comma shown at the position of board digit 2; it is started when that digit's
	 * animation ends, and only if the total is 1000 or more.
	 */
	private FrameAnimeObject _objBoardPointComma;
	
	// 得点ボード用エフェクト
	private FrameAnimeObject _scObjCloud;
	/**
	 * Explosion: its frame numbers cue the six targets and the first two sounds, and its end
	 * starts the cannon turn.
	 */
	private FrameAnimeObject _scObjBom;
	private FrameAnimeObject _scObjCurtain;

	/**
	 * Shot effect started at curtain frame 10: its frame 20 shows the board, its end restarts the
	 * explosion, and its alpha fade (id TEXTURE_INX_SC08) reopens the curtain and advances the
	 * face.
	 */
	private FrameAnimeObject _scObjPoint;
	

	// 得点用乱数
	private Random _random = null; 
	
	/**
	 * Loaded frames per TEXTURE_IMAGES row; the array is kept across onLoadTexture calls and
	 * cleared before each reload.
	 */
	private FrameAnimeTexture[] _frameAnimeTextures = null; 
	/**
	 * One single-frame texture per frame of the point atlas, indexed by a stored target value from
	 * 0 to 4.
	 */
	private FrameAnimeTexture[] _frameAnimeTexturesPoint = null; 
	/**
	 * Closing-curtain frames in reverse order, played to reopen the curtain.
	 */
	private FrameAnimeTexture _frameAnimeTextureOpenCurtain = null; 
	
	/**
	 * Set by onEffectReset and cleared by the next onDrawGL, which does the actual restart.
	 */
	private boolean _reset = false; 

	/**
	 * Row of _faces currently on screen; it advances when the shot effect's fade ends and wraps to
	 * 0 after the last row.
	 */
	private int _faceInx = 0;
	
	/**
	 * Rows are ordered widest face first; a blank row has x and y of -1000.
	 */
	private float[][] _faces = null; 		// x,y,rotate,scale, pointSum ,point1, point2, point3, point4, point5, point6 : 得点を逆算で出すのに必要なのでデータをfaces以外に保持する
	/**
	 * Per-row cannon turn from 0 to the stored angle over TIME_GUN_ROTATE; a blank row turns from
	 * 0 to 0.
	 */
	private Locus[] _gunRotateLocus = null; 
	/**
	 * One Locus shared by several LocusAnimation objects, each of which carries its own id.
	 */
	private Locus _pointFadeoutLocus = null; 
	
	/**
	 * Only loads the sounds; the scene objects are built in onEffectData and get their textures in
	 * onLoadTexture.
	 */
	public P14(Context context) {
		super(context);
		
		int[] soundResIds = {
			  R.raw.p14_se_01_130602
			, R.raw.p14_se_02_130602
			, R.raw.p14_se_03_130602
			, R.raw.p14_se_04_130602
			, R.raw.p14_se_05_130602
		};	
		_soundSe = new int[soundResIds.length];
		for ( int i=0 ; i<_soundSe.length ; i++ ) {
			_soundSe[i] = setSoundSe(soundResIds[i]);
		}

	}

	@Override
	public String[] getFilterFileNames() {
		return new String[] {
			  "EFX_P14_clr01.png"
			, "EFX_P14_clr01_mask.png"
		};
	}

	@Override
	public void onFilterMethod(String lookFilePath, String maskFilePath, String... filterNames) {
		super.onFilterMethod(lookFilePath, maskFilePath, filterNames);
		// Applies the P14-specific image filter after the base class step.
		ImageFilter.filterP14(lookFilePath, maskFilePath, filterNames);
	}

	@Override
	public void onEffectReset() {
		// Only raises the flag; onDrawGL performs the restart.
		_reset = true;
	}

	@Override
	public void onEffectData(EffectData effectData) {
		ArrayList<FaceData> faces = effectData.getFaces(); 
		int faceNum = faces.size(); 
		int num = faceNum; 
		
		// Seeded from getRandomSeed, so the same seed yields the same target values and totals.
		_random = new Random(getRandomSeed()); 
		
		// 面積の大きい順にソートする
		Collections.sort(faces, new FaceComparator());

		// With no faces one row is still built so the cannon fires a blank; faceNum stays 0 and
		// sends that row to the blank branch.
		if ( num == 0 ) {
			num = 1;	// 顔データなしの場合は空砲を撃たす
		}
		_faces = new float[num][11]; 	// x,y,rotate,scale, pointSum ,point1, point2, point3, point4, point5, point6
		_gunRotateLocus = new Locus[num]; 
		
		for (int i = 0; i < num; i++) {
			int score = 0;

			if ( faceNum > 0 ) {
				// Rows with a face start from 1500, the value of POINT_MAN_SUM; blank rows start
				// from 0.
				score = 1500;

				FaceData faceData = faces.get(i);

				// 顔座標
				float x = faceData.getFace().centerX();
				float y = faceData.getFace().centerY();
				_faces[i][FACES_INX_X] = x; 
				_faces[i][FACES_INX_Y] = y;

				// 大砲回転角度
				float rotate = (float) ((float) Math.atan2(x - 480f, GUN_Y - y) * 180f / Math.PI); 
				// Angle in degrees of the face from straight up at the cannon (480, GUN_Y): a face
				// at (480, 368) gives 0, one at (980, 868) gives atan2(500, 500) = 45, and faces
				// left of 480 give negative angles.
				_faces[i][FACES_INX_ROTATE] = rotate;

				_gunRotateLocus[i] = new Locus(0);
				_gunRotateLocus[i].addPoint(0, 0);
				_gunRotateLocus[i].addPoint(rotate, TIME_GUN_ROTATE);
				
				// 倍率
				float scale = faceData.getFace().width() / BASE_WIDTH; 
				if (scale > MAX_SCALE) {
					scale = MAX_SCALE;
				}
				_faces[i][FACES_INX_SCALE] = scale;
				
			} else {
				// The off-screen position marks a blank shot; onLocusAnimationEnd tests for x ==
				// -1000 on row 0 to drop the curtain instead of firing the egg.
				_faces[i][FACES_INX_X] = -1000;
				_faces[i][FACES_INX_Y] = -1000;
				_faces[i][FACES_INX_ROTATE] = 0;
				_faces[i][FACES_INX_SCALE] = 1;

				_gunRotateLocus[i] = new Locus(0);
				_gunRotateLocus[i].addPoint(0, 0);
				_gunRotateLocus[i].addPoint(0, TIME_GUN_ROTATE);

			}
			// 得点的
			for ( int j=0 ; j<6 ; j++ ) {
				// A value from 0 to 4 adds 100 to 500 and is stored as is, to be used later as an
				// index into _frameAnimeTexturesPoint.
				int cnt = _random.nextInt(5);
				switch ( cnt ) {
				case 0:
					score += 100;
					break;
				case 1:
					score += 200;
					break;
				case 2:
					score += 300;
					break;
				case 3:
					score += 400;
					break;
				case 4:
					score += 500;
					break;
				}
				_faces[i][FACES_INX_POINT + j] = cnt;
			}
			
			// 的の得点を下限として合計得点を乱数で決める
			int max = 9999 - (score / 100 + 1);
			score = (score / 100 + 1 + _random.nextInt(max )) * 100;
			_faces[i][FACES_INX_POINT_SUM] = score;
			
		}

		_pointFadeoutLocus = new Locus(0);
		_pointFadeoutLocus.addPoint(1.0f,  0);
		_pointFadeoutLocus.addPoint(0.0f, TIME_POINT_FADEOUT_DELAY);

		// These objects are replaced on each call, and onLoadTexture sets their textures, so it
		// must run after this method.
		_scObjBom = new FrameAnimeObject(); 
		_scObjBom.setFrameAnimationListener(this);
		_scObjBom.setX(480f);
		_scObjBom.setY(640f);

		_scObjCurtain = new FrameAnimeObject(); 
		_scObjCurtain.setFrameAnimationListener(this);
		_scObjCurtain.setX(480f);
		_scObjCurtain.setY(640f);

		_scObjCloud = new FrameAnimeObject(); 
		_scObjCloud.setFrameAnimationListener(this);
		_scObjCloud.setX(480f);
		_scObjCloud.setY(640f);

		_scObjPoint = new FrameAnimeObject(); 
		_scObjPoint.setFrameAnimationListener(this);
		_scObjPoint.setX(480f);
		_scObjPoint.setY(640f);

		_objEgg = new FrameAnimeObject(); 
		_objEgg.setFrameAnimationListener(this);

		
		_objGun = new FrameAnimeObject(); 
		_objGun.setFrameAnimationListener(this);
		_objGun.setX(480f);
		_objGun.setY(GUN_Y);

		// 得点的
		_objPointTarget = new FrameAnimeObject[6];

		// One rise locus and one alpha locus are shared by all six targets, and each target gets
		// its own LocusAnimation wrappers.
		Locus targetLocus = new Locus(0);
		targetLocus.addPoint(0.0f,  0);
		targetLocus.addPoint(TARGET_POINT_MOVE_Y,  TIME_TARGET_POINT_DELAY);

		// Holds alpha at 1 and then drops to 0, with TIME_POINT_FADEOUT_DELAY and
		// TIME_TARGET_POINT_FADEOUT_DELAY as its point times.
		Locus targetColorLocus = new Locus(0);
		targetColorLocus.addPoint(1.0f,  0);
		targetColorLocus.addPoint(1.0f,  TIME_POINT_FADEOUT_DELAY);
		targetColorLocus.addPoint(0.0f,  TIME_TARGET_POINT_FADEOUT_DELAY);
		
		for ( int i=0 ; i<_objPointTarget.length ; i++ ) {
			
			LocusAnimation locusAnimation = new LocusAnimation();
			locusAnimation.setLocus(targetLocus, TEXTURE_INX_POINT);
			
			LocusAnimation alphaAnimation = new LocusAnimation();
			alphaAnimation.setLocus(targetColorLocus, TEXTURE_INX_POINT);
			
			// The listener captures this copy of the loop index, so each listener stops its own
			// target.
			final int inx = i; 
			alphaAnimation.setLocusAnimationListener(new LocusAnimation.LocusAnimationListener() {
				@Override
				public void onLocusAnimationStart(LocusAnimation locusAnimation, int id) {
				}

				@Override
				public void onLocusAnimationEnd(LocusAnimation locusAnimation, int id) {
					_objPointTarget[inx].stop(true);
				}
			});
			
			_objPointTarget[i] = new FrameAnimeObject(); 
			_objPointTarget[i].setFrameAnimationListener(this);
			_objPointTarget[i].setX(POINT_XY[i][0]);
			_objPointTarget[i].setY(POINT_XY[i][1]);
			// Each target starts invisible until an explosion frame starts it with its alpha
			// animation.
			_objPointTarget[i].setAlpha(0.0f);
			_objPointTarget[i].setAlphaAnime(alphaAnimation);
			_objPointTarget[i].setTranslateAnime(null, locusAnimation, null);
			
		}

		// キャラ
		_objPointMan = new FrameAnimeObject(); 
		_objPointMan.setFrameAnimationListener(this);
		
		
		// 得点ボード
		_objBoardPoint = new FrameAnimeObject[6];
		for ( int i=0 ; i<_objBoardPoint.length ; i++ ) {
			_objBoardPoint[i] = new FrameAnimeObject(); 
			_objBoardPoint[i].setFrameAnimationListener(this);
			_objBoardPoint[i].setX(POINT_BOARD_NUMBER_XY[i][0]);
			_objBoardPoint[i].setY(POINT_BOARD_NUMBER_XY[i][1]);
			_objBoardPoint[i].setScale(TEXTURE_SCALES[TEXTURE_INX_NUMBER]);
		}

		// The comma has no listener, so nothing runs when its animation ends.
		_objBoardPointComma = new FrameAnimeObject();
		_objBoardPointComma.setX(POINT_BOARD_NUMBER_XY[2][0]);
		_objBoardPointComma.setY(POINT_BOARD_NUMBER_XY[2][1]);
		_objBoardPointComma.setScale(TEXTURE_SCALES[TEXTURE_INX_NUMBER]);

	}

	/**
	 * インデックスに応じて卵、大砲、得点的にモーションをセットする。
	 * @param inx
	 */
	private void setFace(int inx) {
		
		// 卵
		_objEgg.setX(_faces[inx][FACES_INX_X]);
		// The egg sits on the face, rotated by the cannon angle and scaled by the atlas scale
		// times the face scale: 2.1484375 * 1.5 ≈ 3.22 for a face 150 wide.
		_objEgg.setY(_faces[inx][FACES_INX_Y]);
		_objEgg.setRotate(_faces[inx][FACES_INX_ROTATE]);
		_objEgg.setScale(TEXTURE_SCALES[TEXTURE_INX_OBJ01] * _faces[inx][FACES_INX_SCALE]);
		
		// 大砲
		LocusAnimation gunRotateAnimation = new LocusAnimation(); 
		// Non-repeating turn with this class as its listener; its end (id TEXTURE_INX_OBJ02) fires
		// the egg or the blank.
		gunRotateAnimation.setLocus(_gunRotateLocus[inx], TEXTURE_INX_OBJ02);
		gunRotateAnimation.setRepeat(false);
		gunRotateAnimation.setLocusAnimationListener(this);
		
		// Stops the previous face's cannon and sets its angle to 0 so the new turn starts from 0.
		_objGun.stop(true);
		_objGun.setRotate(0);
		_objGun.setRotateAnime(gunRotateAnimation);
		
		// キャラ
		_objPointMan.setX(_faces[inx][FACES_INX_X]);
		_objPointMan.setY(_faces[inx][FACES_INX_Y] - 150);

		
		for ( int i=0 ; i<6 ; i++ ) {
			// Each target shows the single frame chosen by its stored value.
			_objPointTarget[i].setFrameAnimeTexture(_frameAnimeTexturesPoint[(int)_faces[inx][FACES_INX_POINT + i]], -1, TEXTURE_INX_POINT);
		}
		
		createPointSumNumbers((int)_faces[inx][FACES_INX_POINT_SUM]);
		
		// アルファアニメーション(検査し用)
		LocusAnimation alphaAnimation = new LocusAnimation(); 
		// Fade with id TEXTURE_INX_SC08: onLocusAnimationStart reopens the curtain when it begins,
		// and onLocusAnimationEnd moves to the next face when it finishes.
		alphaAnimation.setLocus(_pointFadeoutLocus, TEXTURE_INX_SC08);
		alphaAnimation.setLocusAnimationListener(this);
		_scObjPoint.stop(true);
		// Restores full alpha, since onLocusAnimationStart set it to 0 during the previous face.
		_scObjPoint.setAlpha(1.0f);
		_scObjPoint.setAlphaAnime(alphaAnimation);
		

	}
	
	/**
	 * 得点数を数字画像で作成し表示座標を設定
	 * @param pointSum
	 */
	private void createPointSumNumbers(int pointSum) {
		
		// Pads with zeros to at least six characters and keeps the last six: 23400 becomes
		// 0000023400 and then 023400, where index 0 is the hundred-thousands digit.
		String pointSumStr = "00000" + pointSum;
		pointSumStr = pointSumStr.substring(pointSumStr.length() - 6); 
		int fig = 6; 
		final int TEN_FIG = 2; 	// 左から３桁目(千の位)に,を加える。
		for ( int i=fig-1 ; i>=0 ; i-- ) {
			
			String targetStr = pointSumStr.substring(i, i+1); 
			
			int id = TEXTURE_INX_NUMBER; 
			// Index 2 is the thousands digit (3 in 023400); it gets id 1000 so that its end starts
			// the comma, but only when the total reaches 1000.
			if ( i == TEN_FIG && pointSum >= 1000 ) {
				id = FRAME_ANIME_ID_POIONT_KETA_FOR_COMMA;
			}
			_objBoardPoint[i].setFrameAnimeTexture(createNumberFrameAnimeTexture(Integer.parseInt(targetStr)), 1, id);
			LocusAnimation alphaAnimation = new LocusAnimation();
			alphaAnimation.setLocus(_pointFadeoutLocus, TEXTURE_INX_NUMBER);

			_objBoardPoint[i].setAlpha(0.0f);
			_objBoardPoint[i].setAlphaAnime(alphaAnimation);
			
		}
		
		FrameAnimeTexture frameAnimeTexture = new FrameAnimeTexture(); 
		// Frame 10 of the number atlas is the comma.
		frameAnimeTexture.addFrame(_frameAnimeTextures[TEXTURE_INX_NUMBER].getFrame(10).getTexture(), TEXTURE_DISTANCE[TEXTURE_INX_NUMBER]);
		LocusAnimation alphaAnimation = new LocusAnimation();
		alphaAnimation.setLocus(_pointFadeoutLocus, TEXTURE_INX_NUMBER);

		_objBoardPointComma.stop(true);
		_objBoardPointComma.setAlpha(0.0f);
		_objBoardPointComma.setAlphaAnime(alphaAnimation);
		_objBoardPointComma.setFrameAnimeTexture(frameAnimeTexture, 1, TEXTURE_INX_NUMBER);

	}

	/**
	 * 0から9に応じたフレームアニメーションテクスチャーを作成する。
	 * @param targetNo 0:0,1〜9:1〜9
	 */
	private FrameAnimeTexture createNumberFrameAnimeTexture(int targetNo) {
		FrameAnimeTexture frameAnimeTexture = new FrameAnimeTexture(); 
		int fig = 15; 
		
		int frameNo = 0;
		switch (targetNo) {
		case 0:
			frameNo = 0;
			break;
		default:
			frameNo = targetNo + 1;
			break;
		}

		for ( int i=0 ; i<fig ; i++ ) {
			// Takes 15 frames ending two before frameNo and wraps negative indices by the row's
			// size: for digit 3, frameNo is 4 and the indices run from -12 to 2. The row must have
			// frames, or the while loop never ends.
			int no = frameNo - fig - 1 + i; 
			while ( no < 0 ) {
				no += _frameAnimeTextures[TEXTURE_INX_NUMBER - 1].size();
			}
			frameAnimeTexture.addFrame(_frameAnimeTextures[TEXTURE_INX_NUMBER - 1].getFrame(no).getTexture(), TEXTURE_DISTANCE[TEXTURE_INX_NUMBER - 1]);
		}
		// Ends on the digit's own frame from the number atlas, so the animation settles on that
		// digit.
		frameAnimeTexture.addFrame(_frameAnimeTextures[TEXTURE_INX_NUMBER].getFrame(targetNo).getTexture(), TEXTURE_DISTANCE[TEXTURE_INX_NUMBER]);
		
		return frameAnimeTexture;
	}
	
	/**
	 * Advances every scene object; onDrawGL only draws them.
	 */
	@Override
	public void onUpdate() {
		_objEgg.update();
		_objGun.update();
		for ( int i=_objPointTarget.length-1 ; i>=0 ; i-- ) {
			_objPointTarget[i].update(); 
		}
		_objPointMan.update();
		for ( int i=_objBoardPoint.length-1 ; i>=0 ; i-- ) {
			_objBoardPoint[i].update();
		}
		_objBoardPointComma.update();
		
		_scObjBom.update();
		_scObjCurtain.update();
		_scObjCloud.update();
		_scObjPoint.update();
	}

	@Override
	public void onDrawGL(GL10 gl) {

		// The reset is applied here, just before drawing, and it needs onEffectData and
		// onLoadTexture to have run, because setFace reads _faces and the loaded textures.
		if (_reset) {
			_faceInx = 0;
			setFace(_faceInx); 
			_reset = false;
			// 大砲シーンから開始
			_scObjBom.stop(true);
			_scObjBom.startAnime();
			_scObjBom.start();
			_scObjCloud.stop(true);
			_scObjCloud.startAnime();
			_scObjCloud.start();	// ループ
			_scObjCurtain.stop(true);
			// The curtain gets its closing frames but stays stopped until startCurtain runs.
			_scObjCurtain.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC05], 1, TEXTURE_INX_SC05);
			
			_objEgg.stop(true);
			_objGun.stop(true);
		}

		
		// Later calls draw after earlier ones, so the curtain comes after the targets and the
		// character, and the board digits and comma come last.
		_scObjCloud.draw(gl);
		_scObjBom.draw(gl);
		
		_objEgg.draw(gl);
		_objGun.draw(gl);
		
		for ( int i=_objPointTarget.length-1 ; i>=0 ; i-- ) {
			_objPointTarget[i].draw(gl);
		}
		

		_objPointMan.draw(gl);
		_scObjCurtain.draw(gl);
		_scObjPoint.draw(gl);
		
		for ( int i=_objBoardPoint.length-1 ; i>=0 ; i-- ) {
			_objBoardPoint[i].draw(gl);
		}
		_objBoardPointComma.draw(gl);

	}

	@Override
	public String getDirName() {
		return DIR_NAME; 
	}

	/**
	 * Looper内で使用するテクスチャー
	 */
	@Override
	public void onLoadTexture(GL10 gl) {

		// テクスチャーアトラスから画像を読み込む
		int num = TEXTURE_IMAGES.length; 
		// On the first load new textures are created; on later loads the existing ones are cleared
		// with this gl before reloading.
		if ( _frameAnimeTextures == null ) {
			_frameAnimeTextures = new FrameAnimeTexture[num];
		}
		for ( int i=0 ; i<num ; i++ ) {
			if ( _frameAnimeTextures[i] != null ) {
				_frameAnimeTextures[i].clear(gl);
			} else {
				_frameAnimeTextures[i] = new FrameAnimeTexture(); 
			}
			for ( int j=0 ; j<TEXTURE_IMAGES[i].length ; j++ ) {
				addFrameAnimeFromTextureAtlas(_frameAnimeTextures[i], gl, DIR_NAME, TEXTURE_IMAGES[i][j], TEXTURE_DISTANCE[i], isLocalResource());
			}
		}


		// 逆再生のフレームアニメーションを作成する
		int plainTextrueInx = TEXTURE_INX_SC05; 
		// Reverse copy of the closing curtain (SC05), used to reopen it.
		int sum = _frameAnimeTextures[plainTextrueInx].size();
		_frameAnimeTextureOpenCurtain = new FrameAnimeTexture(); 
		for ( int i=sum-1 ; i>=0 ; i-- ) {
			_frameAnimeTextureOpenCurtain.addFrame(_frameAnimeTextures[plainTextrueInx].getFrame(i).getTexture(), TEXTURE_DISTANCE[plainTextrueInx]);
		}
		
		// 得点的の特定モーションのセット(射のモーション)
		sum = _frameAnimeTextures[TEXTURE_INX_POINT].size();
		// Target values from 0 to 4 index this array, so the point atlas needs at least five
		// frames.
		_frameAnimeTexturesPoint = new FrameAnimeTexture[sum];
		for ( int i=0 ; i<sum ; i++ ) {
			_frameAnimeTexturesPoint[i] = new FrameAnimeTexture();
			_frameAnimeTexturesPoint[i].addFrame(_frameAnimeTextures[TEXTURE_INX_POINT].getFrame(i).getTexture(), TEXTURE_DISTANCE[TEXTURE_INX_POINT]);
		}
		
		
		
		// スタンバイシーン
		_scObjBom.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC01], 1, TEXTURE_INX_SC01);
		_scObjBom.setScale(TEXTURE_SCALES[TEXTURE_INX_SC01]);
		// スタンバイシーン背景
		_scObjCloud.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC04], -1, TEXTURE_INX_SC04);
		_scObjCloud.setScale(TEXTURE_SCALES[TEXTURE_INX_SC04]);
		// カーテン
		_scObjCurtain.setScale(TEXTURE_SCALES[TEXTURE_INX_SC05]);
		// 得点的の射エフェクト
		_scObjPoint.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC07], 1, TEXTURE_INX_SC07);
		_scObjPoint.setScale(TEXTURE_SCALES[TEXTURE_INX_SC07]);
		// 卵
		_objEgg.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ01], 1, TEXTURE_INX_OBJ01);
		// 大砲
		_objGun.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ02], -1, TEXTURE_INX_OBJ02);
		_objGun.setScale(TEXTURE_SCALES[TEXTURE_INX_OBJ02]);
		// キャラ
		_objPointMan.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ03], 1, TEXTURE_INX_OBJ03);
		_objPointMan.setScale(TEXTURE_SCALES[TEXTURE_INX_OBJ03]);
		
		
	}


	@Override
	public void onFrameAnimationStart(FrameAnimeObject animationObject, int id) {
	}

	/*
	TEXTURE_INX_SC01 : 大砲の爆発
	TEXTURE_INX_OBJ03 : キャラ
	TEXTURE_INX_SC07 : 得点的の「射」エフェクト
	TEXTURE_INX_OBJ01 : 卵の動きがstop
	※1000 : 得点数の千の位にコンマはつける
	*/
	@Override
	public void onFrameAnimationEnd(FrameAnimeObject animationObject, int id) {
		
		// When the explosion ends, it is stopped and the cannon turn starts; the turn's end
		// returns through onLocusAnimationEnd.
		if ( id == TEXTURE_INX_SC01 ) {		// 大砲の爆発
			Debug.log("大砲の傾き開始"); 
			animationObject.stop(true);
			_objGun.start(); 	// 大砲の傾き開始
			_objGun.startAnime(); 
		} else if ( id == TEXTURE_INX_OBJ03 ) {			// キャラ
			_objPointMan.stop(true);
		} else if ( id == TEXTURE_INX_SC07 ) {					// 得点的の「射」エフェクト
			// When the shot effect ends, the explosion starts again with 5000 and true passed to
			// startAnime, which begins the next cycle.
			_scObjBom.startAnime(5000, true);
			_scObjBom.start();
		} else if ( id == TEXTURE_INX_OBJ01 ) {					// 卵の動きがstop
			_objEgg.stop(true);
		} else if ( id == FRAME_ANIME_ID_POIONT_KETA_FOR_COMMA ) {	// ※1000 : 得点数の千の位にコンマはつける
			// The thousands digit has finished, so the comma animation starts.
			_objBoardPointComma.startAnime();
		}

		
	}

	/**
	 * Frame numbers count within each object's loaded frames, so changing an atlas's frame count
	 * moves these cue points.
	 */
	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject animationObject, int id, int frame) {
		
		if ( id == TEXTURE_INX_SC01 ) {
			
			// Targets 0 to 5 appear at explosion frames 12, 19, 22, 39, 46 and 51.
			if ( frame == 12 ) {	 			// 的1
				_objPointTarget[0].startAnime();
				_objPointTarget[0].start();
			} else if ( frame == 19 ) {	// 的2
				_objPointTarget[1].startAnime();
				_objPointTarget[1].start();
			} else if ( frame == 22 ) {	// 的3
				_objPointTarget[2].startAnime();
				_objPointTarget[2].start();
			} else if ( frame == 39 ) {	// 的4
				_objPointTarget[3].startAnime();
				_objPointTarget[3].start();
			} else if ( frame == 46 ) {	// 的5
				_objPointTarget[4].startAnime();
				_objPointTarget[4].start();
			} else if ( frame == 51 ) {	// 的6
				_objPointTarget[5].startAnime();
				_objPointTarget[5].start();
			}
			
			if ( frame == 0 ) {
				playSoundSe(_soundSe[SOUND_SE_01]);
			} else if ( frame == 32) {
				playSoundSe(_soundSe[SOUND_SE_02]);
			}

		}  else if ( id == TEXTURE_INX_OBJ01 ) {			// 卵
			
			// Egg frame 9 brings in the character, and frame 29 lowers the curtain.
			if ( frame == 9 ) {					// キャラ登場
				_objPointMan.startAnime();
				_objPointMan.start();
			} else if ( frame == 29 ) {			// 幕を降ろす。
				startCurtain();
			}

			if ( frame == 0 ) {
				playSoundSe(_soundSe[SOUND_SE_03]);
			}
			
		} else if ( id == TEXTURE_INX_SC05 ) {			// 幕
			
			if ( frame == 10 ) {
				// 得点的の「射」エフェクト
				_scObjPoint.startAnime();
			} else if ( frame == 18 ) {
				// At frame 18 the curtain switches to the looping SC06 texture, and its new id
				// stops any further SC05 cues.
				animationObject.stop();
				animationObject.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC06], -1, TEXTURE_INX_SC06);
				animationObject.startAnime();
				animationObject.start();		// ループ再生に移行
			}

			if ( frame == 4 ) {
				playSoundSe(_soundSe[SOUND_SE_04]);
			}
			
		} else if ( id == TEXTURE_INX_SC07 ) {			// 得点的の「射」エフェクト
			
			if ( frame == 20 ) {
				
				// 得点の表示
				int boardMax = _objBoardPoint.length; 
				
				for ( int i=0 ; i<boardMax ; i++ ) {
					_objBoardPoint[i].startAnime(TIME_POINT_BOARD_DSTANCE * (boardMax - i - 1));
					_objBoardPoint[i].start(TIME_POINT_BOARD_FADEOUT_DISTANCE);
				}
				_objBoardPointComma.start(TIME_POINT_BOARD_FADEOUT_DISTANCE);
				_scObjPoint.start(TIME_POINT_BOARD_FADEOUT_DISTANCE);
				
			}
			if ( frame == 20 ) {
				playSoundSe(_soundSe[SOUND_SE_05]);
			}

		}
		
		
	}

	
	/**
	 * Reloads the closing frames under id TEXTURE_INX_SC05, because a reopen or the SC06 switch
	 * may have replaced the curtain's texture.
	 */
	private void startCurtain() {
		
		_scObjCurtain.stop(true);
		_scObjCurtain.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC05], 1, TEXTURE_INX_SC05);
		_scObjCurtain.start();
		_scObjCurtain.startAnime();

	}

	
	@Override
	public void onLocusAnimationStart(LocusAnimation locusAnimation, int id) {
		// When the shot effect's fade begins, the effect is hidden at once and the reversed
		// curtain plays under id TEXTURE_INX_CLOSE_CURTAIN.
		if ( id == TEXTURE_INX_SC08 ) {
			_scObjPoint.setAlpha(0f);
			// 幕開け(逆再生)
			// 動的テクスチャーを差し替え
			_scObjCurtain.stop();
			_scObjCurtain.setFrameAnimeTexture(_frameAnimeTextureOpenCurtain, 1, TEXTURE_INX_CLOSE_CURTAIN);
			_scObjCurtain.startAnime();
			_scObjCurtain.start();
			
		}
		Debug.log("onLocusAnimationStart id = " + id);

	}
	
	/**
	 * フェードアウトの終了を判断するイベント
	 */
	@Override
	public void onLocusAnimationEnd(LocusAnimation animationObject, int id) {
		Debug.log("onLocusAnimationEnd id = " + id);
		// The end of the fade moves to the next face. The end of the cannon turn
		// (TEXTURE_INX_OBJ02) checks row 0's x, which is -1000 only when there were no faces, and
		// either drops the curtain for a blank or starts the egg.
		if ( id == TEXTURE_INX_SC08 ) {
			// Wraps to row 0 after the last row; with a single row, row 0 replays every cycle.
			_faceInx++;
			if ( _faceInx > _faces.length -1 ) {
				_faceInx = 0;
			}
			setFace(_faceInx);		// インデックスに応じた設定：次の顔の準備
		} else if ( id == TEXTURE_INX_OBJ02 ) {
			// 大砲の回転終わり
			if ( _faces[0][FACES_INX_X] == -1000 ) {
				// 空砲を撃ったのでカーテンを降ろす。
				startCurtain();
			} else {
				// 大砲の砲撃が終わったので、的のモーションが終わるまで待機
				_objEgg.startAnime(TIME_GUN_ROTATE);
			}
		}
	}


	/**
	 * Orders faces widest first: compare returns 1 when obj2 is wider and -1 otherwise.
	 */
	private class FaceComparator implements Comparator<FaceData> {
		@Override
		public int compare(FaceData obj1, FaceData obj2) {
			return ( (obj2.getFace().width()) - (obj1.getFace().width()) > 0) ? 1 : -1; 
		}
	}

	// エフェクト(人物エフェクト以外はON)
	@Override
	public boolean isDoNoFaceEffect() {
		// Returns true, so the effect also runs with no face and fires a blank.
		return true;
	}

}
