/*
 * Plays a hot-air-balloon scene over a photo as an OpenGL effect, and also bakes a still version
 * through ImageFilter with mask and overlay images. onEffectData builds the face, balloon, scene,
 * rainbow, date and glyph objects. onEffectReset only sets a flag, and the next onDrawGL does the
 * real setup: it picks colors, assigns textures, schedules start delays and fills in the date
 * glyphs. onLoadTexture must fill the texture groups before a reset is drawn. The listener
 * callbacks then chain the stages, from the last balloon to the flash, then to the sparkle loop,
 * rainbow and date, and then to the glyph fade-ins, and they play a sound effect at chosen frames.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.RectF;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.animation.Locus;
import jp.melnerex.animation.LocusAnimation;
import jp.melnerex.animation.TextureObject;
import jp.melnerex.core.CameraActivity;
import jp.melnerex.core.Debug;
import jp.melnerex.core.DownloadTask;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;
import jp.melnerex.gl.Texture;
import jp.melnerex.gl.atlas.TextureAtlas;

public class P01Castle extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener,
		LocusAnimation.LocusAnimationListener {

	private static final String DIR_NAME = "p01";

	/**
	 * Frame-animation groups indexed by use: 0 to 2 are the face animations for colors 0 to 2, 6
	 * is the date opening and 7 is the date loop; 3 to 5 load nothing.
	 */
	private static final String[][] IMAGE_OBJS = {
		{ "obj01.json"  },
		{ "obj02.json"  },
		{ "obj03.json"  },
		{ },
		{ },
		{ },
		{ "obj07_0.json", "obj07_1.json", "obj07_2.json" },
		{ "obj08.json"  },
	};
	/**
	 * Scene groups: 0 to 2 are the merging balloons per color, 3 is the default and sparkle scene
	 * loop, 4 is the flash and 6 is the rainbow; 5 loads nothing.
	 */
	private static final String[][] IMAGE_SCS = {
		{ "sc01_0.json","sc01_1.json","sc01_2.json","sc01_3.json",
		  "sc01_4.json","sc01_5.json","sc01_6.json" },
		{ "sc02_0.json","sc02_1.json","sc02_2.json","sc02_3.json",
		  "sc02_4.json","sc02_5.json","sc02_6.json" },
		{ "sc03_0.json","sc03_1.json","sc03_2.json","sc03_3.json",
		  "sc03_4.json","sc03_5.json","sc03_6.json" },
		{ "sc04.json" },
		{ "sc06.json" },
		{ },
		{ "sc08_0.json" ,"sc08_1.json" },
	};

	private static float FONT_SCALE = 1.2f;
	/**
	 * One position per character of the "yyyy.MM.dd" string, so its ten entries must match that
	 * length; the narrower steps around indices 4 and 7 leave room for the dots.
	 */
	private static final int[][] FONT_XY = {
		{ 570, 1110 },
		{ 590, 1110 },
		{ 610, 1110 },
		{ 630, 1110 },
		{ 644, 1110 },
		{ 661, 1110 },
		{ 681, 1110 },
		{ 695, 1110 },
		{ 712, 1110 },
		{ 732, 1110 },
	};
	private static final int FONT_ANIME_DISTANCE = 60; // - 1文字ごとの待ち時間
	private static final int FONT_ANIME_ALPHA = 300; // - α耕の速度
	private static final int DATE_X = 570; // - 日付の位置X
	private static final int DATE_Y = 1110; // - 日付の位置Y
	private static final int FONT_W = 20; // - 文字と文字の間のサイズ
	private static final int FONT_DOT_D = 6; // - "."のXサイズ
	private static final int FONT_DOT_D2 = -3;  // - "."のYオフセット
	private static final int BASE_WIDTH = 100;
	private static final int ANIME_DISTANCE = 50;
	private static final float BASE_DX = -1.8f;
	private static final float BASE_DY = -0.6f;
	private static final int FACE2FACE_DELAY = 200;
	private static final int FLY_BALLOON_DX = 20; // - 合体する気球の位置Ｘ
	private static final int FLY_BALLOON_DY = 20; // - 合体する気球の位置Ｙ

	// - 合体する気球のあにめＩＤ
	private static final int ANIME_ID_2BALLOON_01 = 1000;
	private static final int ANIME_ID_2BALLOON_02 = 1001;
	private static final int ANIME_ID_2BALLOON_03 = 1002;
	private static final int ANIME_ID_2BALLOON_LAST = 1100;

	// - 大人のあにめＩＤ
	private static final int ANIME_ID_FACE_01 = 0; // - 男(フレーム)
	private static final int ANIME_ID_FACE_02 = 1; // - 女(フレーム)
	private static final int ANIME_ID_FACE_03 = 2; // - 子供(フレーム)

	// - 気球うえのあにめＩＤ
	private static final int ANIME_ID_BALLOON_DEF = 2000; // - デフォルト
	private static final int ANIME_ID_BALLOON_FLASH = ANIME_ID_BALLOON_DEF+1; // - 点滅
	private static final int ANIME_ID_BALLOON_KIRA = ANIME_ID_BALLOON_DEF+2; // - キラキラ
	private static final int ANIME_ID_DATE_OPEN = ANIME_ID_BALLOON_DEF+3; // - 日付
	private static final int ANIME_ID_DATE_LOOP = ANIME_ID_BALLOON_DEF+4; // - 日付

	// - フォントあにめＩＤ
	private static final int ANIME_ID_FONT = 5000; // - フォント

	// - 虹のあにめId
	private static final int ANIME_ID_RAINBOW_OPEN = 6000; // - 虹

	private FrameAnimeTexture[] _frameAnimeObjTextures  = null;
	private FrameAnimeTexture[] _frameAnimeScTextures = null;
	private TextureObject[] _fontsObjs = null; // -- フォントＯＢＪ
	private Texture[] _fontTextures = null; // - フォントのテクスチャ
	private Locus _fontLocus = null; // ----------------- フォントα耕軌跡

	private FaceObject[] _faceObjs = null;
	private FrameAnimeObject[] _flyObjs = null;

	private FrameAnimeObject _sceneObj = null;
	private FrameAnimeObject _dateObj = null;
	private FrameAnimeObject _rainbowObj = null;

	/**
	 * Set by onEffectReset and cleared by the next onDrawGL; while it is set, onUpdate skips every
	 * object because the textures are not yet assigned.
	 */
	private boolean _reset = false;

	/**
	 * Color of the last face, kept so the shared ANIME_ID_2BALLOON_LAST id can still fire its
	 * sound at that color's frame.
	 */
	private int _lastColor = 0;

	private EffectData _effectData = null;

	/**
	 * Handles returned by setSoundSe, in the order of the raw resources listed in the constructor;
	 * the callbacks refer to them by index.
	 */
	private int[] _soundSe;

	public P01Castle(Context context){
		super(context);
		int[] se = new int[]{
			R.raw.p01_se_01,
			R.raw.p01_se_02,
			R.raw.p01_se_03,
			R.raw.p01_se_04,
			R.raw.p01_se_05,
			R.raw.p01_07_130311,
			R.raw.p01_08_130311,
			R.raw.p02_se_01,
		};
		// Each resource is registered once here, and the callbacks later play the stored handle
		// instead of the resource id.
		_soundSe = new int[se.length];
		for(int i=0;i<_soundSe.length;i++){
			_soundSe[i] = setSoundSe(se[i]);
		}

		// Each group starts as an empty FrameAnimeTexture; onLoadTexture fills it later, so the
		// slots exist before any GL context does.
		if(_frameAnimeObjTextures == null){
			_frameAnimeObjTextures = new FrameAnimeTexture[IMAGE_OBJS.length];
			for(int i=0;i<IMAGE_OBJS.length;i++){
				_frameAnimeObjTextures[i] = new FrameAnimeTexture();
			}
		}
		
		if(_frameAnimeScTextures == null){
			_frameAnimeScTextures = new FrameAnimeTexture[IMAGE_SCS.length];
			for(int i=0;i<IMAGE_SCS.length;i++){
				_frameAnimeScTextures[i] = new FrameAnimeTexture();
			}
		}
	}

	@Override
	public
	void onFilter(String srcPath,String dstPath)throws Exception{
		String[] srcPaths = new String[]{
			DIR_NAME + File.separator + "EFX_P01_msk01.png", // - マスク
			DIR_NAME + File.separator + "EFX_P01_sc01.png", // --- 合成 01
			DIR_NAME + File.separator + "EFX_P01_sc01_mask.png", // - マスク01
			DIR_NAME + File.separator + "EFX_P01_sc02.png", // --- 合成 02
			DIR_NAME + File.separator + "EFX_P01_sc02_mask.png", // - マスク02
			DIR_NAME + File.separator + "EFX_P01_sc03.png", // --- 合成 03
			DIR_NAME + File.separator + "EFX_P01_sc03_mask.png", // - マスク03
			DIR_NAME + File.separator + "EFX_P01_sc04.png", // --- 合成 04
			DIR_NAME + File.separator + "EFX_P01_sc04_mask.png", // - マスク04
		};
		String[] dstPaths = new String[]{
			CameraActivity.getTempDirPath(getContext()) + "mask.png",
			CameraActivity.getTempDirPath(getContext()) + "deco1.png",
			CameraActivity.getTempDirPath(getContext()) + "mask1.png",
			CameraActivity.getTempDirPath(getContext()) + "deco2.png",
			CameraActivity.getTempDirPath(getContext()) + "mask2.png",
			CameraActivity.getTempDirPath(getContext()) + "deco3.png",
			CameraActivity.getTempDirPath(getContext()) + "mask3.png",
			CameraActivity.getTempDirPath(getContext()) + "deco4.png",
			CameraActivity.getTempDirPath(getContext()) + "mask4.png",
		};

		// Downloaded resources are read in place by prefixing the download directory. Bundled ones
		// are first copied to the temp directory, and the finally block deletes those copies even
		// when filtering throws.
		if(isLocalResource()){
			String path = DownloadTask.getDownloadDirPath(getContext());
			for(int i=0;i<srcPaths.length;i++){
				srcPaths[i] = path + srcPaths[i];
			}
			ImageFilter.filterP01Castle(srcPath,dstPath,srcPaths);
		}else{
			try{
				copy2Cache(getContext(),srcPaths,dstPaths);
				ImageFilter.filterP01Castle(srcPath,dstPath,dstPaths);
			}finally{
				deleteCaches(getContext(),dstPaths);
			}
		}
	}

	@Override
	public
	void onEffectReset(){
		_reset = true;
	}

	@Override
	public
	void onEffectData(EffectData data){

		_effectData = data;

		// Keeps the whole EffectData because onDrawGL reads its date at reset time, after this
		// call has returned.
		ArrayList<FaceData> dataFaces = data.getFaces();
		int n = dataFaces.size();

		int i;
		ArrayList<FaceData> faces = new ArrayList<FaceData>();

		// - 上部の領域に重なる顔は除外
		{
			// Spans x 225 to 735 and y 0 to 435. A face touching this band is dropped, and so gets
			// no face or balloon animation.
			RectF rect30th = new RectF(225f, 0f, 255f + 480f, 435f);
			for(i=0;i<n;i++){
				if(RectF.intersects(rect30th, dataFaces.get(i).getFace())){
				}else{
					faces.add(dataFaces.get(i));
				}
			}
		}

		n = faces.size();

		Random random = new Random(getRandomSeed());
		// FaceComparator orders by face center X, largest first, so index 0 is the rightmost face
		// and gets the shortest start delay.
		Collections.sort(faces, new FaceComparator());

		_faceObjs = new FaceObject[n];
		_flyObjs = new FrameAnimeObject[n];

		for(i=0 ; i<n ; i++){
			RectF rect = faces.get(i).getFace();
			// Faces on the right half (centerX of 480 or more) are mirrored, and their horizontal
			// drift flips sign from -1.8 to 1.8.
			boolean reflex = (rect.centerX() < 480) ? false : true;
			_faceObjs[i] = new FaceObject(i);
			_faceObjs[i].setFrameAnimationListener(this);
			_faceObjs[i].setFace(rect,BASE_WIDTH,reflex ? -BASE_DX : BASE_DX,BASE_DY,reflex);

			// nextInt(20) - 10 gives an offset from -10 to 9, so each balloon lands at x 470 to
			// 489 and y -20 to -1. The fixed seed makes the spread the same on every run.
			int dx = random.nextInt(FLY_BALLOON_DX) - (FLY_BALLOON_DX/2);
			int dy = random.nextInt(FLY_BALLOON_DY) - (FLY_BALLOON_DY/2);

			_flyObjs[i] = new FrameAnimeObject();
			_flyObjs[i].setFrameAnimationListener(this);
			_flyObjs[i].setX(480+dx);
			_flyObjs[i].setY(-10+dy);
			_flyObjs[i].setAnchor(17);
			_flyObjs[i].setScale(2.0f);
			_flyObjs[i].setReflex(reflex);
		}

		_sceneObj = new FrameAnimeObject();
		_sceneObj.setFrameAnimationListener(this);
		_sceneObj.setX(480);
		_sceneObj.setY(0);
		_sceneObj.setAnchor(17);
		_sceneObj.setScale(2.0f);

		_rainbowObj = new FrameAnimeObject();
		_rainbowObj.setFrameAnimationListener(this);
		_rainbowObj.setX(480);
		_rainbowObj.setY(0);
		_rainbowObj.setAnchor(17);
		_rainbowObj.setScale(2.0f);

		_dateObj = new FrameAnimeObject();
		_dateObj.setFrameAnimationListener(this);
		_dateObj.setX(480);
		_dateObj.setY(0);
		_dateObj.setAnchor(17);
		_dateObj.setScale(2.0f);

		// Ten glyph objects, one per character of the formatted date; each starts fully
		// transparent until its alpha animation runs.
		n = 10;
		_fontsObjs = new TextureObject[n];
		for(i=0;i<n;i++){
			_fontsObjs[i] = new TextureObject();
			_fontsObjs[i].setScale(FONT_SCALE);
			_fontsObjs[i].setX(FONT_XY[i][0]);
			_fontsObjs[i].setY(FONT_XY[i][1]);
			_fontsObjs[i].setAlpha(0);
		}
	}

	/**
	 * Maps each character to a glyph index: a digit such as '7' gives 7, and any other character,
	 * such as '.', gives 10. The font atlas therefore needs at least eleven textures.
	 */
	public static int[] getIndexFromDateString(String dateStr){
		int n = dateStr.length();
		int[] res = new int[n];
		for (int i=0;i<n;i++){
			res[i] = getFontInx(dateStr.charAt(i));
		}
		return res;
	}

	private static int getFontInx(char c){
		int inx = 10;
		try{
			inx = Integer.parseInt("" + c);
		}catch(NumberFormatException ex){
			inx = 10;
		}
		return inx;
	}

	public static String getDateString(Date date){
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
		return format.format(date);
	}

	@Override
	public
	void onUpdate(){
		if(_reset) return;

		int n = _faceObjs.length;
		int i;
		for(i=0;i<n;i++){
			_faceObjs[i].update();
			_flyObjs[i].update();
		}

		_sceneObj.update();
		_rainbowObj.update();
		_dateObj.update();

		n = _fontsObjs.length;
		for(i=0;i<n;i++){
			_fontsObjs[i].update();
		}
	}

	private int getFace2BalloonId(int color){
		int id = ANIME_ID_2BALLOON_01;
		switch (color) {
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
	 * Both helpers fall back to the color-0 id for any value outside 0 to 2; random.nextInt(3)
	 * never produces one.
	 */
	private int getFaceAnimeId(int color){
		int id = 0;
		switch (color) {
		case 0: id = ANIME_ID_FACE_01; break;
		case 1: id = ANIME_ID_FACE_02; break;
		case 2: id = ANIME_ID_FACE_03; break;
		}
		return id;
	}

	@Override
	public
	void onDrawGL(GL10 gl){
		if (_reset) {
			_reset = false;
			// Rebuilt with the same seed as in onEffectData, so colors repeat across resets. This
			// sequence is separate from the one used for the balloon offsets.
			Random random = new Random(getRandomSeed());
			if (_faceObjs != null) {
				int n = _faceObjs.length;
				for (int i = 0; i < n; i++) {
					int color = random.nextInt(3);
					// Faces start one after another. For example, face 2 starts at 2 * 200 = 400,
					// and if its color's texture group has 30 frames, its balloon starts at 400 +
					// 30 * 50 = 1900.
					int delay = i * FACE2FACE_DELAY;

					_faceObjs[i].setFrameAnimeTexture(_frameAnimeObjTextures[color],
							1, getFaceAnimeId(color));
					_faceObjs[i].startAnime(delay);

					// Only the last face's balloon uses ANIME_ID_2BALLOON_LAST. Its end starts the
					// flash, and the flash's end starts the sparkle loop, the date and the
					// rainbow. With zero faces, that chain is started directly below.
					if (i == n - 1) _lastColor = color;
					_flyObjs[i]
							.setFrameAnimeTexture(_frameAnimeScTextures[color],
									1, i == n - 1 ? ANIME_ID_2BALLOON_LAST : getFace2BalloonId(color));
					_flyObjs[i].startAnime(delay
							+ (_frameAnimeObjTextures[color].size() * ANIME_DISTANCE));
				}
			}

			// The scene loops its default animation until the last balloon ends. The rainbow and
			// date only receive their textures here and stay stopped until the flash ends.
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, ANIME_ID_BALLOON_DEF);
			_sceneObj.startAnime();

			_rainbowObj.setFrameAnimeTexture(_frameAnimeScTextures[6], 1, ANIME_ID_RAINBOW_OPEN);
			_rainbowObj.stop(true);

			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[6], 1, ANIME_ID_DATE_OPEN);
			_dateObj.stop(true);
			if (_faceObjs == null || _faceObjs.length == 0) {
				onFrameAnimationEnd(_sceneObj, ANIME_ID_2BALLOON_LAST);
			}

			// set locus
			{
				// A two-point path from 0 to FONT_ANIME_ALPHA, shared by every glyph's alpha
				// animation.
				_fontLocus = new Locus(0);
				_fontLocus.addPoint(0, 0);
				_fontLocus.addPoint(1, FONT_ANIME_ALPHA);
			}

			int fontCount = _fontsObjs.length;
			// Formatting gives ten characters, which getIndexFromDateString turns into atlas
			// indices for the ten glyph objects in order.
			String dateStr = getDateString(_effectData.getDate());
			int[] dateTexInxs = getIndexFromDateString(dateStr);
			for (int i = 0; i < fontCount; i++) {
				LocusAnimation fontAnimation = new LocusAnimation();
				fontAnimation.setLocus(_fontLocus, i + ANIME_ID_FONT);
				fontAnimation.setLocusAnimationListener(this);
				fontAnimation.setRepeat(false);
				_fontsObjs[i].setAlphaAnime(fontAnimation);
				// If the font atlas failed to load, the glyphs keep no texture, while the rest of
				// the scene still plays.
				if (_fontTextures != null) {
					_fontsObjs[i].setTexture(_fontTextures[dateTexInxs[i]]);
				}
			}
		}

		// Draw order sets layering: rainbow and scene at the back, then balloons, then faces, then
		// the date plate, then the glyphs.
		_rainbowObj.draw(gl);
		_sceneObj.draw(gl);

		int n=_faceObjs.length;
		int i;

		for (i = 0; i < n; i++) {
			_flyObjs[i].draw(gl);
		}

		for(i=0;i<n;i++){
			_faceObjs[i].draw(gl);
		}

		_dateObj.draw(gl);

		n = _fontsObjs.length;
		for(i=0;i<n;i++){
			_fontsObjs[i].draw(gl);
		}
	}

	@Override
	public
	void onLoadTexture(GL10 gl){

		int n = IMAGE_OBJS.length;
		int i;

		// Each group is cleared before it is loaded again, so calling this twice for a new GL
		// context does not append duplicate frames.
		for(i=0;i<n;i++){
			if(_frameAnimeObjTextures[i] != null){
				_frameAnimeObjTextures[i].clear(gl);
			}
			for(int j=0;j<IMAGE_OBJS[i].length;j++){
				addFrameAnimeFromTextureAtlas(_frameAnimeObjTextures[i],gl,DIR_NAME,IMAGE_OBJS[i][j],50,isLocalResource());
			}
			Debug.log("obj_" + (i+1) + " load ok.");
		}

		n = IMAGE_SCS.length;
		for(i=0;i<n;i++){
			if(_frameAnimeScTextures[i] != null){
				_frameAnimeScTextures[i].clear(gl);
			}
			// Only the first three scene groups have a seventh entry, and that atlas takes an
			// extra argument of 2 when getDensity() is below 3 and 1 otherwise.
			for(int j=0;j<IMAGE_SCS[i].length;j++){
				addFrameAnimeFromTextureAtlas(_frameAnimeScTextures[i],
					gl,DIR_NAME,IMAGE_SCS[i][j],50,j == 6 ? getDensity() < 3 ? 2 : 1 : 1 ,isLocalResource());
			}
			Debug.log("sc_" + (i+1) + " load ok.");
		}

		// - フォント
		try{
			String jsonPath = DIR_NAME + File.separator + "font.json";
			if(isLocalResource()){
				jsonPath = DownloadTask.getDownloadDirPath(getContext()) + jsonPath;
			}
			// Loaded last and inside its own try, so a font failure is only logged and leaves
			// _fontTextures null, which onDrawGL checks.
			TextureAtlas atlas = TextureAtlas.createTextureAtlas(
					getContext(), gl, jsonPath,isLocalResource() ? 1 : 0);
			n = atlas.length();
			_fontTextures = new Texture[n];
			for(i=0;i<n;i++){
				_fontTextures[i] = atlas.get(i);
			}
		}catch(Exception ex){
			Debug.error(ex);
		}
	}  

	@Override
	public
	void onFrameAnimationStart(FrameAnimeObject obj,int id){
		switch(id){
		case ANIME_ID_FACE_01:
		case ANIME_ID_FACE_02:
		case ANIME_ID_FACE_03:
			Debug.log("playSound 0");
			playSoundSe(_soundSe[0]);
			break;
		case ANIME_ID_2BALLOON_01:
		case ANIME_ID_2BALLOON_02:
		case ANIME_ID_2BALLOON_03:
		case ANIME_ID_2BALLOON_LAST:
			Debug.log("playSound 2");
			playSoundSe(_soundSe[2]);
			break;
		case ANIME_ID_BALLOON_FLASH:
			playSoundSe(_soundSe[7]);
			break;
		case ANIME_ID_DATE_OPEN:
			playSoundSe(_soundSe[5]);
			break;
		}
	}

	@Override
	public
	void onFrameAnimationEnd(FrameAnimeObject obj,int id){
		// Drives the stage chain. The end of the last balloon starts the flash. The end of the
		// flash restarts the scene in its looping sparkle animation and starts the date and
		// rainbow. The end of the date opening swaps in the looping date animation.
		switch(id){
		case ANIME_ID_2BALLOON_LAST:
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[4], 1, ANIME_ID_BALLOON_FLASH);
			_sceneObj.startAnime();
			break;
		case ANIME_ID_BALLOON_FLASH:
			_sceneObj.setFrameAnimeTexture(_frameAnimeScTextures[3], -1, ANIME_ID_BALLOON_KIRA);
			_sceneObj.startAnime();
			_dateObj.startAnime();
			_rainbowObj.startAnime();
			break;
		case ANIME_ID_DATE_OPEN:
			_dateObj.setFrameAnimeTexture(_frameAnimeObjTextures[7], -1, ANIME_ID_DATE_LOOP);
			_dateObj.startAnime();
			break;
		}
	}

	@Override
	public
	void onFrameAnimationChangeFrame(FrameAnimeObject obj,int id,int frame){

		switch(id){
		case ANIME_ID_FACE_01:
		case ANIME_ID_FACE_02:
		case ANIME_ID_FACE_03:
			// Sounds are tied to frame numbers inside each animation; the color-1 balloon reaches
			// its sound frame at 24 instead of 28.
			if(frame == 13){
				playSoundSe(_soundSe[1]);
			}
			break;
		case ANIME_ID_2BALLOON_01:
			if(frame == 28){
				playSoundSe(_soundSe[3]);
			}
			break;
		case ANIME_ID_2BALLOON_02:
			if(frame == 24){
				playSoundSe(_soundSe[3]);
			}
			break;
		case ANIME_ID_2BALLOON_03:
			if(frame == 28){
				playSoundSe(_soundSe[3]);
			}
			break;
		case ANIME_ID_2BALLOON_LAST:
			if(frame == (_lastColor == 1 ? 24 : 28)){
				playSoundSe(_soundSe[3]);
			}
			break;
		case ANIME_ID_DATE_OPEN:
			// At frame 14 of the date opening, the glyphs begin fading in 60 apart, from 0 for the
			// first to 540 for the tenth.
			if(frame == 14){
				for(int i=0;i<_fontsObjs.length;i++){
					_fontsObjs[i].start(i * FONT_ANIME_DISTANCE);
				}
			}
			break;
		}
	}

	@Override
	public
	void onLocusAnimationStart(LocusAnimation animation,int id){
		// Each glyph's animation id is ANIME_ID_FONT plus its index, so only the first glyph's
		// start matches here and plays the sound.
		switch(id){
		case ANIME_ID_FONT:
			playSoundSe(_soundSe[6]);
			break;
		}
	}

	@Override
	public
	void onLocusAnimationEnd(LocusAnimation animation,int id){
	}

	private class FaceComparator implements Comparator<FaceData> {
		@Override
		public int compare(FaceData lhs, FaceData rhs) {
			// Returns 1 when rhs lies further right, which puts the larger centerX first.
			return ( rhs.getFace().centerX() - lhs.getFace().centerX() > 0 )
					? 1 : -1;
		}
	}

	@Override
	public boolean isDoNoFaceEffect() {
		return true;
	}

	@Override
	public
	String getDirName(){
		return DIR_NAME;
	}
}
