/*
 * Plays a GL animation over a photo. Each detected face outside a fixed top region gets a randomly
 * chosen face animation, and after it a balloon animation that flies up from near the top centre.
 * Once the last balloon ends, the background scene flashes, a bat flies, and a date opens whose
 * digits fade in one after another. onEffectData builds and places the objects, and onLoadTexture
 * fills the frame textures from atlas files. On the first onDrawGL after onEffectReset, textures,
 * delays and starts are assigned. From then on the frame-animation callbacks move the sequence
 * from stage to stage and play the sound effects.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.RectF;
import android.view.Gravity;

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
import jp.melnerex.core.Debug;
import jp.melnerex.core.DownloadTask;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;
import jp.melnerex.gl.Texture;
import jp.melnerex.gl.atlas.TextureAtlas;

public class P22 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener,
		LocusAnimation.LocusAnimationListener {
	private static final String DIR_NAME = "p22";
	/**
	 * Passed to FaceObject.setFace together with each face rectangle, so the face art is scaled
	 * against this width.
	 */
	private static final int BASE_WIDTH = 100;			// 素材を作った幅
	private static final float BASE_DX = 0.0f;
	private static final float BASE_DY = 0.0f;
	/**
	 * Range of the random jitter for balloon positions: nextInt(20) - 10 gives an offset from -10
	 * to 9.
	 */
	private static final int FLY_BALLOON_DX = 20;
	private static final int FLY_BALLOON_DY = 20;
	/**
	 * Frame spacing given to addFrameAnimeFromTextureAtlas for the object textures. It is also
	 * multiplied by a face animation's frame count to find when its balloon starts.
	 */
	private static final int ANIME_DISTANCE = 50;
	/**
	 * Face i starts i * 200 after the first, so the third face (i = 2) starts at 400.
	 */
	private static final int FACE2FACE_DELAY = 200;
	private static final int DATE_X = 570;
	private static final int DATE_Y = 1110;
	private static final int FONT_W = 20;
	private static final int FONT_DOT_D = 6;
	private static final int FONT_DOT_D2 = -3;
	/**
	 * Each digit sprite starts 60 after the one before it, so the tenth starts at 540.
	 */
	private static final int FONT_ANIME_DISTANCE = 60;
	/**
	 * Second coordinate of the end point of the shared digit alpha locus, which runs from (0, 0)
	 * to (1, 300).
	 */
	private static final int FONT_ANIME_ALPHA = 300;
	
	/**
	 * Balloon animation ids, one per face kind. ANIME_ID_2BALLOON_LAST goes to a single balloon,
	 * and its end starts the scene flash.
	 */
	private static final int ANIME_ID_2BALLOON_01 = 1000;
	private static final int ANIME_ID_2BALLOON_02 = 1001;
	private static final int ANIME_ID_2BALLOON_03 = 1002;
	private static final int ANIME_ID_2BALLOON_LAST = 1100;
	/**
	 * Ids for the scene and date stages; onFrameAnimationEnd chains them in order.
	 */
	private static final int ANIME_ID_BALLOON_DEF = 2000;
	private static final int ANIME_ID_BALLOON_FLASH = 2001;
	private static final int ANIME_ID_BALLOON_KIRA = 2002;
	private static final int ANIME_ID_DATE_OPEN = 2003;
	private static final int ANIME_ID_DATE_LOOP = 2004;
	private static final int ANIME_ID_BAT = 6000;
	private static final int ANIME_ID_CLOUD = 7000;
	private static final int ANIME_ID_FONT = 5000;
	
	/**
	 * These values double as the random face kind (0 to 2). That kind indexes both
	 * _frameAnimeObjTextures and _frameAnimeScTextures.
	 */
	private static final int ANIME_ID_FACE_01 = 0;
	private static final int ANIME_ID_FACE_02 = 1;
	private static final int ANIME_ID_FACE_03 = 2;
	
	/**
	 * Indexes into _soundSe, which holds the sound ids in the order they are registered in the
	 * constructor.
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
	private static final int SOUND_SE_BAT = 10;
	
	// アニメ画像名
	private static final String[][] IMAGE_OBJ_NAMES = {
		{"obj01_0.json", "obj01_1.json"},
		{"obj02_0.json", "obj02_1.json"},
		{"obj03.json"},
		{"obj07_0.json","obj07_1.json","obj07_2.json"},
		{"obj08.json"},
	};
	// shecne画像
	private static final String[][] IMAGE_SCS = {
		{
		 	"sc01_0.json", "sc01_1.json", "sc01_2.json", "sc01_3.json", "sc01_4.json", 
			"sc01_5.json", "sc01_6.json",
		},
		{
			"sc02_0.json", "sc02_1.json", "sc02_2.json", "sc02_3.json", "sc02_4.json", 
			"sc02_5.json", "sc02_6.json",
		},
		{
			"sc03_0.json", "sc03_1.json", "sc03_2.json", "sc03_3.json", "sc03_4.json", 
			"sc03_5.json", "sc03_6.json",
		},
		{"sc04.json"},
		{"sc06.json"},
		{},
		{"ext_sc01_0.json"},
		{"ext_sc02_0.json","ext_sc02_1.json","ext_sc02_2.json","ext_sc02_3.json","ext_sc02_4.json",
			"ext_sc02_5.json","ext_sc02_6.json"},
	};
	
	/**
	 * One frame spacing per IMAGE_SCS group, read with the same index. The last two groups (cloud
	 * and bat) use 66.
	 */
	private static final int[] ANIME_DISTANCE_SC = {
		ANIME_DISTANCE, ANIME_DISTANCE,
		ANIME_DISTANCE, ANIME_DISTANCE,
		ANIME_DISTANCE, ANIME_DISTANCE,
		66, 66,
	};
	/**
	 * Same order as IMAGE_OBJ_NAMES: 0 to 2 are the face animations, 3 is the date opening and 4
	 * is the date loop.
	 */
	private FrameAnimeTexture[] _frameAnimeObjTextures = null;
	/**
	 * Slots 0 to 2 hold the balloons, 3 the default and sparkle scene, 4 the flash, 6 the cloud
	 * and 7 the bat. onLoadTexture fills only the first IMAGE_SCS.length slots.
	 */
	private FrameAnimeTexture[] _frameAnimeScTextures = null;
	
	// フェイスオブジェクト
	private FaceObject[] _faceObjs = null;
	
	// とぶヤツ
	private FrameAnimeObject[] _flyObjs = null;
	
	// シーン
	private FrameAnimeObject _sceneObj = null;
	
	// DATE
	private FrameAnimeObject _dateObj = null;
	
	// CLOUD
	private FrameAnimeObject _cloudObj = null;
	
	// BAT
	private FrameAnimeObject _batObj = null;
	
	/**
	 * Set by onEffectReset. While it is true, onUpdate does nothing, and the next onDrawGL clears
	 * it and rebuilds every animation.
	 */
	private boolean _reset = false;
	
	// フォント
	private static final int[][] FONT_XY = {
		{570, 1110},
		{590, 1110},
		{610, 1110},
		{630, 1110},
		{644, 1110},
		{661, 1110},
		{681, 1110},
		{695, 1110},
		{712, 1110},
		{732, 1110},
		};
	/**
	 * Scale applied to each of the ten digit sprites.
	 */
	private static float FONT_SCALE = 1.20f;	
	// フォント
	private TextureObject[] _fontsObjs = null;
	/**
	 * Built from the font atlas and indexed by digit value. If loading fails the array is never
	 * set, and the digit sprites draw without a texture.
	 */
	private Texture[] _fontTextures = null;
	
	// フォントローカス
	private Locus _fontLocus = null;
	
	// 効果要素情報
	private EffectData _effectData;
	
	private int[] _soundSe;
	
	/**
	 * Registers the sound effects and creates empty texture holders; onLoadTexture fills them
	 * later on the GL thread.
	 */
	public P22(Context context) {
		super(context);
		
		// 音要素追加
		int[] sound_ids = {
			R.raw.p02_se_01,
			R.raw.p02_se_02,
			R.raw.p02_se_03,
			R.raw.p02_se_04,
			R.raw.p02_se_05,
			R.raw.p01_se_01,
			R.raw.p01_se_03,
			R.raw.p01_se_04,
			R.raw.p01_07_130311,
			R.raw.p01_08_130311,
			R.raw.p22_se_02_130805,
		};
		// Each entry keeps the id returned by setSoundSe for the resource at the same position.
		_soundSe = new int[sound_ids.length];
		for(int i = 0; i < _soundSe.length; i++) {
			_soundSe[i] = setSoundSe(sound_ids[i]);
		}
		
		if(_frameAnimeObjTextures == null) {
			_frameAnimeObjTextures = new FrameAnimeTexture[IMAGE_OBJ_NAMES.length];
			for(int i = 0; i < IMAGE_OBJ_NAMES.length; i++) {
				_frameAnimeObjTextures[i] = new FrameAnimeTexture();
			}
		}
		
		if(_frameAnimeScTextures == null) {
			_frameAnimeScTextures = new FrameAnimeTexture[IMAGE_SCS.length + IMAGE_SCS.length];
			for(int i = 0; i < _frameAnimeScTextures.length; i++) {
				_frameAnimeScTextures[i] = new FrameAnimeTexture();
			}
		}
	}
	
	/**
	 * Filter source images used by the P02 Mediterranean filter, each listed next to its mask.
	 */
	@Override
	public String[] getFilterFileNames() {
		return (new String[]{
			"EFX_P02_sc01.png",
			"EFX_P02_sc01_mask.png",
			"EFX_P02_sc02.png",
			"EFX_P02_sc02_mask.png",
		});
	}
	
	@Override
	public void onFilterMethod(String filterDirPath, String pictDirPath, String... files) {
		// The base handling runs first, then the P02 filter is applied to the same files.
		super.onFilterMethod(filterDirPath, pictDirPath, files);
		
		ImageFilter.filterP02Mediterranean(filterDirPath, pictDirPath, files);
	}
	
	@Override
	public void onEffectReset() {
		_reset = true;
	}
	
	/**
	 * Builds one face object and one balloon object per usable face, plus the scene, cloud, bat,
	 * date and digit objects. The textures are attached later in onDrawGL.
	 */
	@Override
	public void onEffectData(EffectData data) {
		_effectData = data;
		
		// フェイス情報取得
		ArrayList<FaceData> dataFaces = data.getFaces();
		int _maxFaceNum = dataFaces.size();
		ArrayList<FaceData> faces = new ArrayList<FaceData>();
		
		// この範囲に重なるフェイスデータを除外
		RectF rect30th = new RectF(225,  0, 735, 435);
		for(int i = 0; i < _maxFaceNum; ++i) {
			if(!RectF.intersects(rect30th, dataFaces.get(i).getFace())) {
				faces.add(dataFaces.get(i));
			}
		}
		
		int _locatedNum = faces.size();
		// Seeded with getRandomSeed, so the same seed always gives the same jitter. onDrawGL seeds
		// a new Random the same way to pick the face kinds.
		Random random = new Random(getRandomSeed());
		
		// フェイス情報を経度で降順
		Collections.sort(faces, new FaceComparator());
		
		_faceObjs = new FaceObject[_locatedNum];
		_flyObjs = new FrameAnimeObject[_locatedNum];
		for(int i = 0; i < _locatedNum; i++) {
			RectF rect = faces.get(i).getFace();
			// Faces whose centre x is 480 or more are drawn mirrored, and so is their balloon.
			boolean reflex = rect.centerX() >= 480 ? true : false;
			
			_faceObjs[i] = new FaceObject(i);
			_faceObjs[i].setFrameAnimationListener(this);
			_faceObjs[i].setFace(rect, BASE_WIDTH, BASE_DX, BASE_DY, reflex);
			
			// 飛ぶ位置を少しばらつかせる
			float dx = random.nextInt(FLY_BALLOON_DX) - (FLY_BALLOON_DX / 2);
			float dy = random.nextInt(FLY_BALLOON_DY) - (FLY_BALLOON_DY / 2);
			
			_flyObjs[i] = new FrameAnimeObject();
			_flyObjs[i].setFrameAnimationListener(this);
			// Each balloon sits near x = 480, from 10 left to 9 right, and y from -20 to -1.
			_flyObjs[i].setX(480 + dx);
			_flyObjs[i].setY(dy - 10);
			_flyObjs[i].setAnchor(Gravity.CENTER);
			_flyObjs[i].setScale(2.0f);
			_flyObjs[i].setReflex(reflex);
		}
		
		// シーン初期化
		_sceneObj = new FrameAnimeObject();
		_sceneObj.setFrameAnimationListener(this);
		_sceneObj.setX(480);
		_sceneObj.setY(0);
		_sceneObj.setAnchor(Gravity.CENTER);
		_sceneObj.setScale(2.0f);
		
		// cloud
		_cloudObj = new FrameAnimeObject();
		_cloudObj.setX(480);
		_cloudObj.setY(640);
		_cloudObj.setScale(2.0f);
		
		// bat
		_batObj = new FrameAnimeObject();
		_batObj.setFrameAnimationListener(this);
		_batObj.setX(480);
		_batObj.setY(640);
		_batObj.setScale(2.5f);
		
		// date表示
		_dateObj = new FrameAnimeObject();
		_dateObj.setFrameAnimationListener(this);
		_dateObj.setX(480);
		_dateObj.setY(0);
		_dateObj.setAnchor(Gravity.CENTER);
		_dateObj.setScale(2.0f);
		
		// Ten digit sprites at fixed FONT_XY positions. Each starts at alpha 0 until its alpha
		// animation runs.
		_fontsObjs = new TextureObject[10];
		for(int i = 0; i < _fontsObjs.length; i++) {
			_fontsObjs[i] = new TextureObject();
			_fontsObjs[i].setScale(FONT_SCALE);
			_fontsObjs[i].setX(FONT_XY[i][0]);
			_fontsObjs[i].setY(FONT_XY[i][1]);
			_fontsObjs[i].setAlpha(0.0f);
		}
	}
	
	/**
	 * Advances every object by one step. The face and balloon arrays share the same length, so one
	 * index serves both.
	 */
	@Override
	public void onUpdate() {
		if(_reset) {
			return;
		}
		for(int i = 0; i < _faceObjs.length; i++) {
			_faceObjs[i].update();
			_flyObjs[i].update();
		}
		
		_sceneObj.update();
		_cloudObj.update();
		_batObj.update();
		_dateObj.update();
		for(int i = 0; i < _fontsObjs.length; i++) {
			_fontsObjs[i].update();
		}
	}
	
	/**
	 * On the first call after a reset, assigns textures and start times from a fresh seeded
	 * Random. Every call then draws all layers.
	 */
	@Override
	public void onDrawGL(GL10 gl) {
		Random random;
		if(_reset) {
			_reset = false;
			random = new Random(getRandomSeed());
			
			if(_faceObjs != null) {
				int num = _faceObjs.length;
				for(int i = 0; i < num; i++) {
					// Picks the face kind, 0 to 2. The same value selects the face texture, its
					// animation id and the matching balloon texture.
					int no = random.nextInt(3);
					int delay = i * FACE2FACE_DELAY;
					
					_faceObjs[i].setFrameAnimeTexture(_frameAnimeObjTextures[no], 1,
							getFaceAnimeId(no));
					_faceObjs[i].startAnime(delay);
					
					// 一個だけ最終形態にする
					_flyObjs[i].setFrameAnimeTexture(_frameAnimeScTextures[no], 1,
							i == (num - 1) ? ANIME_ID_2BALLOON_LAST : getFace2BalloonId(no));
					// The balloon waits until its face animation ends. For example, face i = 1
					// with a 20-frame texture starts its balloon at 200 + 20 * 50 = 1200.
					_flyObjs[i].startAnime(delay + _frameAnimeObjTextures[no].size() * ANIME_DISTANCE);
				}
			}
			
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1,
					ANIME_ID_BALLOON_DEF);
			_sceneObj.startAnime();
			
			_cloudObj.setFrameAnimeTexture(_frameAnimeScTextures[6], -1,
					ANIME_ID_CLOUD);
			_cloudObj.startAnime();
			
			// The bat gets its texture here but is not started. onFrameAnimationChangeFrame starts
			// it at frame 5 of the flash.
			_batObj.setFrameAnimeTexture(_frameAnimeScTextures[7], 1,
					ANIME_ID_BAT);
			
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[3], 1,
					ANIME_ID_DATE_OPEN);
			// The date stays stopped until the flash stage ends and onFrameAnimationEnd starts it.
			_dateObj.stop(true);
			// With no faces, no balloon ever ends, so the end of the last balloon is simulated to
			// start the scene sequence straight away.
			if(_faceObjs == null || _faceObjs.length == 0) {
				onFrameAnimationEnd(_sceneObj, ANIME_ID_2BALLOON_LAST);
			}
			
			_fontLocus = new Locus(0);
			_fontLocus.addPoint(0, 0);
			_fontLocus.addPoint(1, FONT_ANIME_ALPHA);
			
			int num = _fontsObjs.length;
			// Turns the effect's date into one digit index per sprite, and each index selects a
			// texture in _fontTextures.
			int[] values = P01Castle.getIndexFromDateString(P01Castle.getDateString(_effectData.getDate()));
			for(int i = 0; i < num; i++) {
				LocusAnimation anime = new LocusAnimation();
				anime.setLocus(_fontLocus, ANIME_ID_FONT + i);
				anime.setLocusAnimationListener(this);
				anime.setRepeat(false);
				
				_fontsObjs[i].setAlphaAnime(anime);
				if(_fontTextures != null) {
					_fontsObjs[i].setTexture(_fontTextures[values[i]]);
				}
			}
		}
		
		// Draws back to front: cloud, scene, bat, balloons, faces, date frame, then the digits on
		// top.
		_cloudObj.draw(gl);
		_sceneObj.draw(gl);
		_batObj.draw(gl);
		
		int num = _faceObjs.length;
		for(int i = 0; i < num; i++) {
			_flyObjs[i].draw(gl);
		}
		for(int i = 0; i < num; i++) {
			_faceObjs[i].draw(gl);
		}
		_dateObj.draw(gl);
		
		for(int i = 0; i < _fontsObjs.length; i++) {
			_fontsObjs[i].draw(gl);
		}
	}

	/**
	 * Maps a face kind from 0 to 2 to its balloon id. Any other value falls back to
	 * ANIME_ID_2BALLOON_01.
	 */
	private int getFace2BalloonId(int no) {
		int id = ANIME_ID_2BALLOON_01;
		switch(no) {
		case ANIME_ID_FACE_01:
			id = ANIME_ID_2BALLOON_01;
			break;
		case ANIME_ID_FACE_02:
			id = ANIME_ID_2BALLOON_02;
			break;
		case ANIME_ID_FACE_03:
			id = ANIME_ID_2BALLOON_03;
			break;
		}
		return id;
	}
	
	/**
	 * Maps a face kind to its face animation id. The values are the same, and anything outside 0
	 * to 2 becomes ANIME_ID_FACE_01.
	 */
	private int getFaceAnimeId(int no) {
		int id = ANIME_ID_FACE_01;
		switch(no) {
		case ANIME_ID_FACE_01:
			id = ANIME_ID_FACE_01;
			break;
		case ANIME_ID_FACE_02:
			id = ANIME_ID_FACE_02;
			break;
		case ANIME_ID_FACE_03:
			id = ANIME_ID_FACE_03;
			break;
		}
		return id;
	}
	
	/**
	 * Each holder is cleared before frames are added, so loading again replaces the frames instead
	 * of adding them twice.
	 */
	@Override
	public void onLoadTexture(GL10 gl) {
		for(int i = 0; i < IMAGE_OBJ_NAMES.length; i++) {
			if(_frameAnimeObjTextures[i] != null) {
				_frameAnimeObjTextures[i].clear(gl);
			}
			String[] names = IMAGE_OBJ_NAMES[i];
			for(int j = 0; j < names.length; j++) {
				addFrameAnimeFromTextureAtlas(_frameAnimeObjTextures[i], gl, DIR_NAME,
						names[j], ANIME_DISTANCE, isLocalResource());
			}
			Debug.log("obj_" + (i+1)  + " load ok.");
		}
		
		for(int i = 0; i < IMAGE_SCS.length; i++) {
			if(_frameAnimeScTextures[i] != null) {
				_frameAnimeScTextures[i].clear(gl);
			}
			for(int j = 0; j < IMAGE_SCS[i].length; j++) {
				addFrameAnimeFromTextureAtlas(_frameAnimeScTextures[i], gl, DIR_NAME, IMAGE_SCS[i][j],
						ANIME_DISTANCE_SC[i], isLocalResource());
			}
		}
		
		try {
			// Relative path p22/font.json. For a local resource it is prefixed with the download
			// directory, and createTextureAtlas gets 1 instead of 0.
			String path = DIR_NAME + File.separator + "font" + ".json";
			if(isLocalResource()) {
				path = DownloadTask.getDownloadDirPath(getContext()) + path;
			}
			
			TextureAtlas atlas = TextureAtlas.createTextureAtlas(getContext(), gl, path, isLocalResource() ? 1 : 0);
			int num = atlas.length();
			_fontTextures = new Texture[num];
			for(int i = 0; i < num; i++) {
				_fontTextures[i] = atlas.get(i);
			}
		}
		catch (Exception e) {
			// A font atlas error is only logged, so the rest of the effect still runs without
			// digit textures.
			Debug.error(e);
		}
	}

	/**
	 * Plays the balloon sound when a face animation starts, and the rise sound when a balloon
	 * starts.
	 */
	@Override
	public void onFrameAnimationStart(FrameAnimeObject object, int id) {
		switch(id) {
		case ANIME_ID_FACE_01:
		case ANIME_ID_FACE_02:
		case ANIME_ID_FACE_03:
			playSoundSe(_soundSe[SOUND_SE_BALLOON]);
			break;
		case ANIME_ID_2BALLOON_01:
		case ANIME_ID_2BALLOON_02:
		case ANIME_ID_2BALLOON_03:
		case ANIME_ID_2BALLOON_LAST:
			playSoundSe(_soundSe[SOUND_SE_TO_30TH]);
			break;
		case ANIME_ID_DATE_OPEN:
			playSoundSe(_soundSe[SOUND_SE_DATE_FLAG]);
			break;
		case ANIME_ID_BAT:
			playSoundSe(_soundSe[SOUND_SE_BAT]);
			break;
		}
	}

	/**
	 * Chains the stages: last balloon, then flash, then sparkle scene plus date opening, then date
	 * loop. The bat is stopped once it ends.
	 */
	@Override
	public void onFrameAnimationEnd(FrameAnimeObject object, int id) {
		switch(id) {
		case ANIME_ID_2BALLOON_LAST:
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[4], 1, ANIME_ID_BALLOON_FLASH);
			_sceneObj.startAnime();
			break;
		case ANIME_ID_BALLOON_FLASH:
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1,
					ANIME_ID_BALLOON_KIRA);
			_sceneObj.startAnime();
			
			_dateObj.startAnime();
			break;
		case ANIME_ID_DATE_OPEN:
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[4], -1,
					ANIME_ID_DATE_LOOP);
			_dateObj.startAnime();
			break;
		case ANIME_ID_BAT:
			_batObj.stop(true);
			break;
		}
	}

	/**
	 * Sound cues tied to particular frames of each animation; frame 21 is the same cue for every
	 * balloon.
	 */
	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject object, int id,
			int frame) {
		switch(id) {
		case ANIME_ID_FACE_01:
			if(frame == 9) {		// キスモーション
				playSoundSe(_soundSe[SOUND_SE_KISS_RED]);
			} else if(frame == 10) {		// ハート中央
				playSoundSe(_soundSe[SOUND_SE_HEART]);
			}
			break;
		case ANIME_ID_FACE_02:
			if(frame == 4) {					// キス出現
				playSoundSe(_soundSe[SOUND_SE_KISS_YELLOW]);
			} else if(frame == 14) {		// ハート中にう
				playSoundSe(_soundSe[SOUND_SE_HEART]);
			}
			break;
		case ANIME_ID_FACE_03:
			if(frame == 13) {		// キスモーション
				playSoundSe(_soundSe[SOUND_SE_KISS_BIORET]);
			} else if(frame == 15) {							// ハート中にう
				playSoundSe(_soundSe[SOUND_SE_HEART]);
			}
			break;
		case ANIME_ID_2BALLOON_01:
			switch(frame) {
			case 21:
				playSoundSe(_soundSe[SOUND_SE_LIGHT]);
				break;
			}
			break;
		case ANIME_ID_2BALLOON_02:
			switch(frame) {
			case 21:
				playSoundSe(_soundSe[SOUND_SE_LIGHT]);
				break;
			}
			break;
		case ANIME_ID_2BALLOON_03:
		case ANIME_ID_2BALLOON_LAST:
			switch(frame) {
			case 21:
				playSoundSe(_soundSe[SOUND_SE_LIGHT]);
				break;
			}
			break;
			// 日付要素
		case ANIME_ID_DATE_OPEN:
			// At frame 14 of the date opening, the digit fades start one after another, 60 apart.
			if(frame == 14) {
				int delay = 0;
				for(int i = 0; i < _fontsObjs.length; i++) {
					_fontsObjs[i].start(delay);
					delay += FONT_ANIME_DISTANCE;
				}
			}
			break;
			// BAT開始
		case ANIME_ID_BALLOON_FLASH:
			if(frame == 5) {
				_batObj.startAnime();
			}
			break;
		}
	}

	@Override
	public void onLocusAnimationStart(LocusAnimation animation, int id) {
		// Every digit's animation reports here, but only the first one plays the date sound, so
		// the sound plays once per date.
		switch(id) {
		case ANIME_ID_FONT + 0:
			playSoundSe(_soundSe[SOUND_SE_DATE]);
			break;
		}
	}

	@Override
	public void onLocusAnimationEnd(LocusAnimation animation, int id) {
	}

	/**
	 * Orders faces by centre x, largest first. The result is never 0, so equal centres keep no set
	 * order.
	 */
	private class FaceComparator implements Comparator<FaceData> {
		@Override
		public int compare(FaceData data0, FaceData data1) {
			return data1.getFace().centerX() - data0.getFace().centerX() > 0 ? 1 : -1;
		}
	}
	
	/**
	 * Returns true; onDrawGL copes with an empty face list by starting the scene sequence
	 * directly.
	 */
	@Override
	public boolean isDoNoFaceEffect() {
		return true;
	}
	
	@Override
	public String getDirName() {
		return DIR_NAME;
	}
}
