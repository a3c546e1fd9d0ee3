/*
 * Plays a layered frame animation over a photo. Each detected face outside a fixed top region gets
 * a face animation and a matching fly-in sprite near the top centre. The last sprite's end starts
 * a scene flash, then a sparkle loop and a date banner whose digits fade in one by one; fireworks
 * play once after a delay. onEffectData builds the objects and onLoadTexture fills the shared
 * texture holders. onEffectReset only raises a flag, so the next onDrawGL assigns textures and
 * starts everything, while the listener callbacks play sounds and chain each following step.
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
import jp.melnerex.core.Debug;
import jp.melnerex.core.DownloadTask;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;
import jp.melnerex.gl.Texture;
import jp.melnerex.gl.atlas.TextureAtlas;

/**
 * Registers itself as the listener of every frame and locus animation it creates, so the callbacks
 * below drive both sound timing and the sequence of scene steps.
 */
public class P12 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener, LocusAnimation.LocusAnimationListener {

	private static final String DIR_NAME = "p12";
	private static final int ANIME_DISTANCE = 50;
	
	/**
	 * Each row is appended, file by file, into one FrameAnimeTexture, so frame numbers run across
	 * the row's files. Rows 0 to 2 are the three face animations chosen by type, row 3 is the date
	 * opening and row 4 is the date loop.
	 */
	private static final String[][] IMAGE_OBJ_NAMES = {		
		{"obj01_0.json", "obj01_1.json"},
		{"obj02_0.json", "obj02_1.json"},
		{"obj03.json"},
		{"obj07_0.json", "obj07_1.json", "obj07_2.json"},
		{"obj08.json"},
	};
	/**
	 * Rows 0 to 2 are the fly-in animations paired with face types 0 to 2. Row 3 is the scene's
	 * idle and sparkle texture, row 4 is the flash and row 7 is the fireworks.
	 */
	private static final String[][] IMAGE_SCS = {
		{"sc01_0.json", "sc01_1.json", "sc01_2.json", "sc01_3.json", "sc01_4.json", "sc01_5.json", "sc01_6.json"},
		{"sc02_0.json", "sc02_1.json", "sc02_2.json", "sc02_3.json", "sc02_4.json", "sc02_5.json", "sc02_6.json"},
		{"sc03_0.json", "sc03_1.json", "sc03_2.json", "sc03_3.json", "sc03_4.json", "sc03_5.json", "sc03_6.json"},
		{"sc04.json"},
		{"sc06.json"},	// 風船
		{},
		{"sc08_0.json", "sc08_1.json"},
		{"sc10_0.json", "sc10_1.json", "sc10_2.json", "sc10_3.json", "sc10_4.json", "sc10_5.json", "sc10_6.json"},
	};
	/**
	 * Frame interval per IMAGE_SCS row: 50 for rows 0 to 5 and 50 * 100 / 75 = 66 (integer
	 * division) for rows 6 and 7.
	 */
	private static final int[] ANIME_DISTANCE_SC = {ANIME_DISTANCE, ANIME_DISTANCE, ANIME_DISTANCE, ANIME_DISTANCE, ANIME_DISTANCE, ANIME_DISTANCE, ANIME_DISTANCE * 100 / 75, ANIME_DISTANCE * 100 / 75};
	
	private static final float BASE_DX = 0;
	private static final float BASE_DY = 0;
	private static final int BASE_WIDTH = 100;
	/**
	 * Both offsets come from nextInt(20) - 10, giving -10 to 9 pixels around each fly sprite's
	 * start point.
	 */
	private static final int FLY_BALLOON_DX = 20;
	private static final int FLY_BALLOON_DY = 20;
	
	/**
	 * Face i starts its animation at i * 200, for example 0, 200 and 400 for three faces.
	 */
	private static final int FACE2FACE_DELAY = 200;	// 顔同士の間隔
	
	/**
	 * These ids tag each animation start, so the listener callbacks can tell which step produced
	 * an event.
	 */
	private static final int ANIME_ID_FACE_01				= 0;
	private static final int ANIME_ID_FACE_02				= 1;
	private static final int ANIME_ID_FACE_03				= 2;
	private static final int ANIME_ID_2BALLOON_01		= 1000;
	private static final int ANIME_ID_2BALLOON_02		= 1001;
	private static final int ANIME_ID_2BALLOON_03		= 1002;
	private static final int ANIME_ID_2BALLOON_LAST		= 1100;
	private static final int ANIME_ID_BALLOON_DEF		= 2000;
	private static final int ANIME_ID_BALLOON_FLASH		= 2001;
	private static final int ANIME_ID_BALLOON_KIRA		= 2002;
	private static final int ANIME_ID_DATE_OPEN			= 2003;
	private static final int ANIME_ID_DATE_LOOP			= 2004;
	private static final int ANIME_ID_FONT				= 5000;
	private static final int ANIME_ID_FIREWORKS			= 6000;
	
	/**
	 * Indexes into _soundSe, which follows the order of the soundId array in the constructor.
	 */
	private static final int SOUND_SE_KISS_YELLOW		= 1;
	private static final int SOUND_SE_KISS_RED			= 2;
	private static final int SOUND_SE_KISS_BIORET		= 3;
	private static final int SOUND_SE_HEART				= 4;
	private static final int SOUND_SE_BALLOON			= 5;
	private static final int SOUND_SE_TO_30TH			= 6;
	private static final int SOUND_SE_LIGHT				= 7;
	private static final int SOUND_SE_DATE_FLAG			= 8;
	private static final int SOUND_SE_DATE				= 9;
	private static final int SOUND_SE_FIERWORKS			= 10;
	
	private static final int DATE_X				= 570;
	private static final int DATE_Y				= 1110;
	
	private int[] _soundSe;
	
	private FrameAnimeTexture[]		_frameAnimeObjTextures = null;
	private FrameAnimeTexture[]		_frameAnimeScTextures = null;
	
	private FaceObject[]			_faceObjs = null;
	private FrameAnimeObject[]		_flyObjs = null;
	private FrameAnimeObject		_sceneObj = null;
	private FrameAnimeObject		_dateObj = null;
	private FrameAnimeObject		_fireworksObj = null;
	
	private boolean		_reset = false;
	
	// 日付
	private static final int[][] FONT_XY = {
		{DATE_X,	DATE_Y},
		{590,		DATE_Y},
		{610,		DATE_Y},
		{630,		DATE_Y},
		{644,		DATE_Y},
		{661,		DATE_Y},
		{681,		DATE_Y},
		{695,		DATE_Y},
		{712,		DATE_Y},
		{732,		DATE_Y},
	};
	private static final int FONT_DOT_D = 6;
	private static final int FONT_DOT_D2 = -3;
	private static final int FONT_W = 20;
	/**
	 * Digit i starts its fade at i * 60, so the tenth digit starts 540 after the first.
	 */
	private static final int FONT_ANIME_DISTANCE = 60;		// 文字ごとの表示アニメタイミング
	private static float FONT_SCALE = 1.0f * 1.2f;
	
	/**
	 * Used as the second coordinate of the font locus's end point in onDrawGL.
	 */
	private static final int FONT_ANIME_ALPHA = 300;	// フェードインにかかる時間
	
	
	private TextureObject[]		_fontsObjs = null;
	private Texture[]			_fontTextures = null;
	private Locus				_fontLocus = null;
	private EffectData			_effectData = null;
	
	
	@Override
	public String getDirName() {
		return DIR_NAME;
	}

	/**
	 * Loads the 11 sound effects and creates empty texture holders; frames are added only later in
	 * onLoadTexture.
	 */
	public P12(Context context) {
		super(context);
		int[] soundId = {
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
				
				R.raw.p12_se_01_130605,
			};
		
		_soundSe = new int[soundId.length];
		for(int i = 0; i < _soundSe.length; i++) {
			_soundSe[i] = this.setSoundSe(soundId[i]);
		}
		
		if(_frameAnimeObjTextures == null) {
			_frameAnimeObjTextures = new FrameAnimeTexture[IMAGE_OBJ_NAMES.length];
			for(int i = 0; i < IMAGE_OBJ_NAMES.length; i++) {
				_frameAnimeObjTextures[i] = new FrameAnimeTexture();
			}
		}
		
		if(_frameAnimeScTextures == null) {
			// The array holds twice IMAGE_SCS.length holders, but onLoadTexture fills only the
			// first IMAGE_SCS.length of them.
			_frameAnimeScTextures = new FrameAnimeTexture[IMAGE_SCS.length + IMAGE_SCS.length];
			for(int i = 0; i < _frameAnimeScTextures.length; i++) {
				_frameAnimeScTextures[i] = new FrameAnimeTexture();
			}
		}
	}
	
	@Override
	public String[] getFilterFileNames() {
		return new String[] {"EFX_P02_sc01.png", "EFX_P02_sc01_mask.png", "EFX_P02_sc02.png", "EFX_P02_sc02_mask.png"};
	}
	
	@Override
	public void onFilterMethod(String srcFilename, String outFilename, String... filterNames) {
		super.onFilterMethod(srcFilename, outFilename, filterNames);
		ImageFilter.filterP02Mediterranean(srcFilename, outFilename, filterNames);
	}
	
	
	@Override
	public void onEffectReset() {
		_reset = true;
	}
	
	/**
	 * Must run before onUpdate or onDrawGL, which dereference the arrays built here without null
	 * checks.
	 */
	@Override
	public void onEffectData(EffectData data) {
		_effectData = data;
		
		ArrayList<FaceData> dataFaces = data.getFaces();
		
		// 30th除く
		int fs = dataFaces.size();
		ArrayList<FaceData> faces = new ArrayList<FaceData>();
		// Faces whose box touches this rectangle near the top are dropped. For example, a face at
		// (300,100)-(400,200) is excluded and one at (50,500)-(150,600) is kept.
		RectF rect30th = new RectF(225, 0, 735, 435);
		for(int i = 0; i < fs; i++) {
			if(RectF.intersects(rect30th, dataFaces.get(i).getFace())) {
				continue;
			}
			faces.add(dataFaces.get(i));
		}
		
		int n = faces.size();
		// Seeded by getRandomSeed, so the same seed gives the same offsets each time.
		Random rand = new Random(getRandomSeed());
		// Sorts by centre x from right to left, so index n - 1 is the leftmost face.
		Collections.sort(faces, new FaceComparator());
		
		_faceObjs = new FaceObject[n];
		_flyObjs = new FrameAnimeObject[n];
		for(int i = 0; i < n; i++) {
			RectF rect = faces.get(i).getFace();
			
			// 480 is half of the 960 width used for centring: a face centred at x 300 keeps its
			// orientation, and one at x 600 is mirrored.
			boolean reflex = (rect.centerX() < 480.0f) ? false : true;
			
			_faceObjs[i] = new FaceObject(i);
			_faceObjs[i].setFrameAnimationListener(this);
			_faceObjs[i].setFace(rect, BASE_WIDTH, BASE_DX, BASE_DY, reflex);
			
			int px = rand.nextInt(FLY_BALLOON_DX) - (FLY_BALLOON_DX / 2);
			int py = rand.nextInt(FLY_BALLOON_DY) - (FLY_BALLOON_DY / 2);
			
			_flyObjs[i] = new FrameAnimeObject();
			_flyObjs[i].setFrameAnimationListener(this);
			// Fly sprites sit near top centre (x 480 plus px, y -10 plus py), not at their face,
			// and share the face's mirroring.
			_flyObjs[i].setX(960 / 2 + px);
			_flyObjs[i].setY(-10 + py);
			_flyObjs[i].setAnchor(17);
			_flyObjs[i].setScale(1.0f * 2.0f);
			_flyObjs[i].setReflex(reflex);
		}
		
		// The scene, fireworks and date objects share the same top-centre anchor point and 2x
		// scale, so their textures line up.
		_sceneObj = new FrameAnimeObject();
		_sceneObj.setFrameAnimationListener(this);
		_sceneObj.setX(960 / 2);
		_sceneObj.setY(0);
		_sceneObj.setAnchor(17);
		_sceneObj.setScale(1.0f * 2.0f);
		
		_fireworksObj = new FrameAnimeObject();
		_fireworksObj.setFrameAnimationListener(this);
		_fireworksObj.setX(960 / 2);
		_fireworksObj.setY(0);
		_fireworksObj.setAnchor(17);
		_fireworksObj.setScale(1.0f * 2.0f);
		
		_dateObj = new FrameAnimeObject();
		_dateObj.setFrameAnimationListener(this);
		_dateObj.setX(960 / 2);
		_dateObj.setY(0);
		_dateObj.setAnchor(17);
		_dateObj.setScale(1.0f * 2.0f);
		
		// Ten digit slots, one per FONT_XY row. Alpha starts at 0, so each digit stays invisible
		// until its locus animation runs.
		int fontNum = 10;
		_fontsObjs = new TextureObject[fontNum];
		for(int i = 0; i < fontNum; i++) {
			_fontsObjs[i] = new TextureObject();
			_fontsObjs[i].setScale(FONT_SCALE);
			
			_fontsObjs[i].setX(FONT_XY[i][0]);
			_fontsObjs[i].setY(FONT_XY[i][1]);
			_fontsObjs[i].setAlpha(0.0f);
		}
	}

	@Override
	public void onUpdate() {
		if(_reset) return;
		
		int n = _faceObjs.length;
		for(int i = 0; i < n; i++) {
			_faceObjs[i].update();
			_flyObjs[i].update();
		}
		
		_sceneObj.update();
		_fireworksObj.update();
		_dateObj.update();
		
		n = _fontsObjs.length;
		for(int i = 0; i < n; i++) {
			_fontsObjs[i].update();
		}
	}

	@Override
	public void onDrawGL(GL10 gl) {
		int n;
		int i;
		
		// The restart happens here on the GL thread, so textures loaded by onLoadTexture can be
		// assigned before drawing.
		if(_reset) {
			_reset = false;
			
			// A fresh Random with the same seed makes each reset choose the same face types again.
			Random rand = new Random(getRandomSeed());
			if(_faceObjs != null) {
				n = _faceObjs.length;
				for(i = 0; i < n; i++) {
					// type 0 to 2 picks both the face animation and its paired fly-in row, so the
					// two always match.
					int type = rand.nextInt(3);
					
					int startDelay = i * FACE2FACE_DELAY;
					
					_faceObjs[i].setFrameAnimeTexture(_frameAnimeObjTextures[type], 1, getFaceAnimeId(type));
					_faceObjs[i].startAnime(startDelay);
					
					int id = getFace2BalloonId(type);
					// Only the last (leftmost) face's balloon gets ANIME_ID_2BALLOON_LAST, whose
					// end starts the flash, then the sparkle loop and the date opening, then the
					// digits. With no faces left after filtering, that chain is started directly
					// below.
					_flyObjs[i].setFrameAnimeTexture(_frameAnimeScTextures[type], 1, ((i == n - 1) ? ANIME_ID_2BALLOON_LAST : id));
					// A fly sprite waits for its face's start delay plus size() of the face
					// texture times 50. If size() returns 20 for face i = 2, the sprite starts at
					// 400 + 1000 = 1400.
					_flyObjs[i].startAnime(startDelay + _frameAnimeObjTextures[type].size() * ANIME_DISTANCE);
				}
			}
			
			// Passes -1 here, as for the sparkle and date-loop textures, versus 1 for the
			// animations whose end events drive the chain.
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, ANIME_ID_BALLOON_DEF);
			_sceneObj.startAnime();
			
			_fireworksObj.setFrameAnimeTexture(_frameAnimeScTextures[7], 1, ANIME_ID_FIREWORKS);
			// Fireworks start 3000 after reset, independent of the face chain; their end handler
			// stops the object.
			_fireworksObj.startAnime(3000);
			
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[3], 1, ANIME_ID_DATE_OPEN);
			// The date opening is loaded but held stopped until the flash ends in
			// onFrameAnimationEnd.
			_dateObj.stop(true);
			if(_faceObjs == null || _faceObjs.length == 0) {
				// Without faces no sprite carries ANIME_ID_2BALLOON_LAST, so the end handler is
				// called directly to start the flash; the handler ignores its obj argument.
				onFrameAnimationEnd(_sceneObj, ANIME_ID_2BALLOON_LAST);
			}
			
			// 文字変化用
			_fontLocus = new Locus(0);
			_fontLocus.addPoint(0, 0);
			_fontLocus.addPoint(1, FONT_ANIME_ALPHA);
			
			n = _fontsObjs.length;
			// 日付の数値取得
			int[] fontNos = P01Castle.getIndexFromDateString(P01Castle.getDateString(_effectData.getDate()));
			for(i = 0; i < n; i++) {
				LocusAnimation anime = new LocusAnimation();
				anime.setLocus(_fontLocus, ANIME_ID_FONT + i);
				anime.setLocusAnimationListener(this);
				anime.setRepeat(false);
				
				_fontsObjs[i].setAlphaAnime(anime);
				
				if(_fontTextures != null) _fontsObjs[i].setTexture(_fontTextures[fontNos[i]]);
			}
		}
		
		// Draw order is back to front: scene, fireworks, fly sprites, faces, date banner, digits.
		_sceneObj.draw(gl);
		_fireworksObj.draw(gl);
		
		n = _faceObjs.length;
		for(i = 0; i < n; i++) {
			_flyObjs[i].draw(gl);
		}
		for(i = 0; i < n; i++) {
			_faceObjs[i].draw(gl);
		}
		
		_dateObj.draw(gl);
		
		n = _fontsObjs.length;
		for(i = 0; i < n; i++) {
			_fontsObjs[i].draw(gl);
		}
	}
	
	/**
	 * Maps types 0 to 2 to the fly-in ids; any other value falls back to ANIME_ID_2BALLOON_01.
	 */
	private int getFace2BalloonId(int type) {
		int id = ANIME_ID_2BALLOON_01;
		switch(type) {
		case 0:
			id = ANIME_ID_2BALLOON_01;
			break;
		case 1:
			id = ANIME_ID_2BALLOON_02;
			break;
		case 2:
			id = ANIME_ID_2BALLOON_03;
			break;
		}
		return id;
	}
	
	/**
	 * Maps types 0 to 2 to the face ids; any other value falls back to ANIME_ID_FACE_01.
	 */
	private int getFaceAnimeId(int faceAnimeNo) {
		int id = ANIME_ID_FACE_01;
		switch(faceAnimeNo) {
		case 0:
			id = ANIME_ID_FACE_01;
			break;
		case 1:
			id = ANIME_ID_FACE_02;
			break;
		case 2:
			id = ANIME_ID_FACE_03;
			break;
		}
		return id;
	}
	
	
	@Override
	public void onLoadTexture(GL10 gl) {
		int n;
		int i, k;
		
		n = IMAGE_OBJ_NAMES.length;
		for(i = 0; i < n; i++) {
			// Clearing before appending keeps a repeated load from adding the same frames twice to
			// a holder.
			if(_frameAnimeObjTextures[i] != null) _frameAnimeObjTextures[i].clear(gl);
			
			for(k = 0; k < IMAGE_OBJ_NAMES[i].length; k++) {
				this.addFrameAnimeFromTextureAtlas(_frameAnimeObjTextures[i], gl, DIR_NAME, IMAGE_OBJ_NAMES[i][k], ANIME_DISTANCE, isLocalResource());
			}
			Debug.log("obj_" + (i+1) + " load ok.");
		}
		
		n = IMAGE_SCS.length;
		for(i = 0; i < n; i++) {
			if(_frameAnimeScTextures[i] != null) _frameAnimeScTextures[i].clear(gl);
			
			for(k = 0; k < IMAGE_SCS[i].length; k++) {
				this.addFrameAnimeFromTextureAtlas(_frameAnimeScTextures[i], gl, DIR_NAME, IMAGE_SCS[i][k], ANIME_DISTANCE_SC[i], isLocalResource());
			}
		}
		
		try {
			String fileName = DIR_NAME + File.separator + "font.json";
			// Local resources are read from the download directory, and the same flag, as 1 or 0,
			// tells TextureAtlas which source to use.
			if(isLocalResource()) fileName = DownloadTask.getDownloadDirPath(getContext()) + fileName;
			TextureAtlas texAtlas = TextureAtlas.createTextureAtlas(getContext(), gl, fileName, isLocalResource() ? 1 : 0);
			n = texAtlas.length();
			_fontTextures = new Texture[n];
			
			for(i = 0; i < n; i++) {
				_fontTextures[i] = texAtlas.get(i);
			}
			
		}catch(Exception e) {
			Debug.error(e);
		}
	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int anime) {
		if(anime == ANIME_ID_FACE_01 || anime == ANIME_ID_FACE_02 || anime == ANIME_ID_FACE_03) {
			playSoundSe(_soundSe[SOUND_SE_BALLOON]);
		}else if(anime == ANIME_ID_2BALLOON_01 || anime == ANIME_ID_2BALLOON_02 || anime == ANIME_ID_2BALLOON_03 || anime == ANIME_ID_2BALLOON_LAST) {
			playSoundSe(_soundSe[SOUND_SE_TO_30TH]);
		}else if(anime == ANIME_ID_DATE_OPEN) {
			playSoundSe(_soundSe[SOUND_SE_DATE_FLAG]);
		}else if(anime == ANIME_ID_FIREWORKS) {
			playSoundSe(_soundSe[SOUND_SE_FIERWORKS]);
		}
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int anime) {
		// Steps in the chain: the last fly sprite ends, the flash plays once, its end switches the
		// scene to the sparkle loop and starts the date opening, and that ending switches the date
		// to its loop texture.
		if(anime == ANIME_ID_2BALLOON_LAST) {
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[4], 1, ANIME_ID_BALLOON_FLASH);
			_sceneObj.startAnime();
		}else if(anime == ANIME_ID_BALLOON_FLASH) {
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, ANIME_ID_BALLOON_KIRA);
			_sceneObj.startAnime();
			_dateObj.startAnime();
		}else if(anime == ANIME_ID_DATE_OPEN) {
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[4], -1, ANIME_ID_DATE_LOOP);
			_dateObj.startAnime();
		}else if(anime == ANIME_ID_FIREWORKS) {
			_fireworksObj.stop(true);
		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int anime, int frame) {
		// Frame numbers index the combined frames of the row's atlas files, so they depend on the
		// frame counts of the JSON files.
		if(anime == ANIME_ID_FACE_01) {
			if(frame == 9) {
				playSoundSe(_soundSe[SOUND_SE_KISS_RED]);
			}else if(frame == 10) {
				playSoundSe(_soundSe[SOUND_SE_HEART]);
			}
		}else if(anime == ANIME_ID_FACE_02) {
			if(frame == 4) {
				playSoundSe(_soundSe[SOUND_SE_KISS_YELLOW]);
			}else if(frame == 14) {
				playSoundSe(_soundSe[SOUND_SE_HEART]);
			}
		}else if(anime == ANIME_ID_FACE_03) {
			if(frame == 13) {
				playSoundSe(_soundSe[SOUND_SE_KISS_BIORET]);
			}else if(frame == 15) {
				playSoundSe(_soundSe[SOUND_SE_HEART]);
			}
		}else if(anime == ANIME_ID_2BALLOON_01) {
			if(frame == 21) {
				playSoundSe(_soundSe[SOUND_SE_LIGHT]);
			}
		}else if(anime == ANIME_ID_2BALLOON_02) {
			if(frame == 21) {
				playSoundSe(_soundSe[SOUND_SE_LIGHT]);
			}
		}else if(anime == ANIME_ID_2BALLOON_03 || anime == ANIME_ID_2BALLOON_LAST) {
			if(frame == 21) {
				playSoundSe(_soundSe[SOUND_SE_LIGHT]);
			}
		}else if(anime == ANIME_ID_DATE_OPEN) {
			// Frame 14 of the date opening starts the digits, staggered by FONT_ANIME_DISTANCE.
			if(frame == 14) {
				for(int i = 0; i < _fontsObjs.length; i++) {
					_fontsObjs[i].start(i * FONT_ANIME_DISTANCE);
				}
			}
		}
	}

	@Override
	public void onLocusAnimationStart(LocusAnimation anime, int id) {
		// Only the first digit's id matches, so the date sound plays once rather than ten times.
		if(id == ANIME_ID_FONT) {
			playSoundSe(_soundSe[SOUND_SE_DATE]);
		}
	}

	@Override
	public void onLocusAnimationEnd(LocusAnimation anime, int id) {
	}

	@Override
	public boolean isDoNoFaceEffect() {
		// Returns true; with zero faces onDrawGL starts the flash chain directly.
		return true;
	}

	private class FaceComparator implements Comparator<FaceData> {
		
		@Override
		public int compare(FaceData item1, FaceData item2) {
    		// Returns 1 when item2 lies further right, which sorts larger centre x first.
    		// Comparing faces centred at 100 and 700 gives 1, so the 700 face comes first.
    		return (item2.getFace().centerX() - item1.getFace().centerX() > 0) ? 1 : -1;
        }
		
	}
}
