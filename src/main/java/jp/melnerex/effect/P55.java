/*
 * Plays a layered scene animation in one of two variants, where getVersion() of 2 or above selects
 * the newer one, plus a still-image filter that runs the base filter step and then
 * ImageFilter.filterP55. onEffectData creates two or three scene objects at one position and
 * scale, and onLoadTexture loads only the active variant's texture list. The first onDrawGL after
 * onEffectReset binds a first clip to each object but starts only object 0. The end callbacks then
 * chain the clips: the end of sc01 starts object 1, and in the newer variant the end of sc05
 * starts object 2, while each finished object moves on to its follow-up clip. Each animation id
 * equals its texture index, so the callbacks compare ids against the same constants.
 */
package jp.melnerex.effect;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.ImageFilter;

public class P55 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener {

	private boolean _reset;

	private FrameAnimeTexture[] _frameAnimeTextures;
	private FrameAnimeObject[] _scObj;

	private int[] _soundSe;

	private static final String DIR_NAME = "p55";

	/**
	 * Row 0 is the older variant's list and row 1 the newer one's; each inner array lists the
	 * atlas files merged into one texture holder, so sc01 spans five pages.
	 */
	private static final String[][][] TEXTURE_IMAGES = {
		{
			{"sc01_0.json", "sc01_1.json", "sc01_2.json", "sc01_3.json", "sc01_4.json"},
			{"sc02_0.json"},
			{"sc03_0.json"},
			{"sc04_0.json"},
		},
		{
			{"sc01_0.json", "sc01_1.json", "sc01_2.json", "sc01_3.json", "sc01_4.json"},
			{"sc02_0.json"},
			{"sc05_0.json"},
			{"sc06_0.json"},
			{"sc07_0.json"},
			{"sc08_0.json"},
		},

	};

	/**
	 * Indices into row 0, also used as animation ids.
	 */
	private static final int TEXTURE_INX_SC01 = 0;
	private static final int TEXTURE_INX_SC02 = 1;
	private static final int TEXTURE_INX_SC03 = 2;
	private static final int TEXTURE_INX_SC04 = 3;

	/**
	 * Indices into row 1; they overlap the constants above (SC05 equals SC03, SC06 equals SC04),
	 * so onFrameAnimationEnd must test the version before comparing ids.
	 */
	private static final int TEXTURE_INX_SC05 = 2;
	private static final int TEXTURE_INX_SC06 = 3;
	private static final int TEXTURE_INX_SC07 = 4;
	private static final int TEXTURE_INX_SC08 = 5;


	/**
	 * Value passed to addFrameAnimeFromTextureAtlas, indexed by holder position; at most six of
	 * the eight entries are read.
	 */
	private static final int[] ANIME_DISTANCE = {
		66, 66, 66, 66,
		66, 66, 66, 66
	};

	public P55(Context context) {
		super(context);

		_reset = false;
		_frameAnimeTextures = null;
		_scObj = null;

		{
			int[] temp = {
				R.raw.catbear_01_140519,
				R.raw.catbear_02_140519,
			};
			_soundSe = new int[temp.length];
			for (int i = 0; i < _soundSe.length; i++) {
				_soundSe[i] = setSoundSe(temp[i]);
			}
		}

	}

	@Override
	public void onEffectReset() {
		_reset = true;
	}

	@Override
	public String[] getFilterFileNames() {
		String[] filterFileNames = {
				"EFX_P55_clr01.png",
				"EFX_P55_clr02.png"
		};

		return filterFileNames;
	}

	@Override
	public void onFilterMethod(String inFilePath, String outFilePath, String... strings) {
		super.onFilterMethod(inFilePath, outFilePath, strings);

		ImageFilter.filterP55(inFilePath, outFilePath, strings);
	}

	public boolean isDoNoFaceEffect () {
		return true;
	}

	public void onEffectData(EffectData data) {
		// Three objects for the newer variant and two for the older; onDrawGL and the end callback
		// touch object 2 only in the newer variant.
		_scObj = new FrameAnimeObject[isNewVersion() ? 3 : 2];
		for (int i = 0; i < _scObj.length; i++) {
			_scObj[i] = new FrameAnimeObject();
			_scObj[i].setFrameAnimationListener(this);

			_scObj[i].setX(480);
			_scObj[i].setY(640);
			_scObj[i].setScale(2f);
		}
	}

	public void onUpdate() {
		if (_reset == true) {
			return;
		}

		for (int i = 0; i < _scObj.length; i++) {
			_scObj[i].update();
		}
	}

	public void onDrawGL(GL10 gl) {

		if (_reset == true) {
			_reset = false;
			// Each object is stopped before its first clip is bound; only object 0 starts now, and
			// objects 1 and 2 are started later from onFrameAnimationEnd.
			_scObj[0].stop(true);
			_scObj[0].setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC01], 1, TEXTURE_INX_SC01);
			_scObj[0].startAnime();
			if (isNewVersion() == false) {
				_scObj[1].stop(true);
				_scObj[1].setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC03], 1, TEXTURE_INX_SC03);
			}
			else {
				_scObj[1].stop(true);
				_scObj[1].setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC05], 1, TEXTURE_INX_SC05);
				_scObj[2].stop(true);
				_scObj[2].setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC07], 1, TEXTURE_INX_SC07);
			}
		}

		for (int i = 0; i < _scObj.length; i++) {
			_scObj[i].draw(gl);
		}
	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}

	@Override
	public void onLoadTexture(GL10 gl) {

		// Only the active variant's row is loaded; the holder array is sized on the first load,
		// and later loads clear and reuse the existing holders.
		int listIndex = isNewVersion() ? 1 : 0;

		int length = TEXTURE_IMAGES[listIndex].length;

		if (_frameAnimeTextures == null) {
			_frameAnimeTextures = new FrameAnimeTexture[length];
		}

		for (int i = 0; i < length; i++) {
			if (_frameAnimeTextures[i] != null) {
				_frameAnimeTextures[i].clear(gl);
			}
			else {
				_frameAnimeTextures[i] = new FrameAnimeTexture();
			}

			for (int j = 0; j < TEXTURE_IMAGES[listIndex][i].length; j++) {
				addFrameAnimeFromTextureAtlas(_frameAnimeTextures[i], gl, DIR_NAME, TEXTURE_IMAGES[listIndex][i][j], ANIME_DISTANCE[i], isLocalResource());
			}
		}
	}

	private boolean isNewVersion() {
		return getVersion() >= 2;
	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject frameAnimeObject, int id) {
		// The start of sc01 plays sound 0 in both variants; the start of sc07 plays sound 1 only
		// in the newer one.
		if (id  == TEXTURE_INX_SC01) {
			playSoundSe(_soundSe[0]);
		}
		if (isNewVersion() == true && id == TEXTURE_INX_SC07) {
			playSoundSe(_soundSe[1]);
		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject frameAnimeObject, int id, int frame) {
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject frameAnimeObject, int id) {
		// When sc01 ends, object 0 moves on to sc02 and object 1 starts the clip bound in onDrawGL
		// (sc03 or sc05).
		if (id == TEXTURE_INX_SC01) {
			frameAnimeObject.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC02], 1, TEXTURE_INX_SC02);
			frameAnimeObject.startAnime();
			_scObj[1].startAnime();
		}
		// Older variant: when sc03 ends, sc04 follows. Newer variant: when sc05 ends, sc06 follows
		// and object 2 starts sc07; when sc07 ends, sc08 follows.
		if (isNewVersion() ==false) {
			if (id == TEXTURE_INX_SC03) {
				frameAnimeObject.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC04], 1, TEXTURE_INX_SC04);
				frameAnimeObject.startAnime();
			}
		}
		else {
			if (id == TEXTURE_INX_SC05) {
				frameAnimeObject.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC06], 1, TEXTURE_INX_SC06);
				frameAnimeObject.startAnime();
				_scObj[2].startAnime();
			}
			else if (id == TEXTURE_INX_SC07) {
				frameAnimeObject.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC08], 1, TEXTURE_INX_SC08);
				frameAnimeObject.startAnime();
			}
		}
	}
}
