/*
 * Places a two-stage frame animation by the eyes of each detected face, with the first stage
 * started at a staggered time per face and the second following it. onLoadTexture builds one
 * FrameAnimeTexture per TEXTURE_IMAGES row, and onEffectData builds one FaceObject per face in a
 * seeded random order. onEffectReset only sets a flag; onUpdate skips work while it is set, and
 * the next onDrawGL clears it and starts the first stage. The listener callbacks play the sound
 * effect when the key 0 stage starts and switch to the second texture when it ends.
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

public class N14 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener{
	private static final String DIR_NAME = "n14";
    private static final float TEXTURE_DX = 0.2f;
    private static final float TEXTURE_DY = -0.64f;
    private static final int TEXTURE_BASE_WIDTH = 250;
    private static final float TEXTURE_ROTATE = 0.43633232f;
	private static final String[][] TEXTURE_IMAGES = new String[][] {
        new String[] {
            "obj01_0.json",
            "obj01_1.json",
            "obj01_2.json",
            "obj01_3.json",
            "obj01_4.json"
        },

    new String[] {
            "obj02_0.json",
        }

	};
	/**
	 * Indexed by TEXTURE_IMAGES row, so it needs at least as many entries as there are rows.
	 */
	private static final int[] ANIME_DISTANCE = new int[] {
	    50, 50,
	};
	/**
	 * Milliseconds added per face index, so the third face (index 2) starts 400 after the first.
	 */
	private static final int ANIME_START_DELAY = 200;


	private FrameAnimeTexture[] _frameAnimeTextures = null;
	/**
	 * Set by onEffectReset and cleared in onDrawGL, so animations are restarted on the GL drawing
	 * path.
	 */
	private boolean _reset = false;
    private FaceObject[] _faceObjects = null;

	public N14(Context context) {
		super(context);
        setSoundSe(R.raw.n09_se_01_130603);
	}

	@Override
	public String[] getFilterFileNames() {

        return new String[]  {
            "EFX_N09_clr01.png",
            "EFX_N09_clr01_mask.png",
    		"EFX_N14_clr02.png",
    		"EFX_N14_clr02_mask.png"
        };
    }

    @Override
    public void onFilterMethod(String origImgFile, String effectImgFile, String... filterImgs) {
        super.onFilterMethod(origImgFile, effectImgFile, filterImgs);
        ImageFilter.filterN09(origImgFile, effectImgFile, filterImgs);
    }

	@Override
	public void onEffectReset() {
		_reset = true;
	}

	@Override
	public void onEffectData(EffectData effectData) {
	    ArrayList<FaceData> faceDatas = effectData.getFaces();
        // FaceComparator answers randomly, which shuffles the order in which faces receive their
        // start delays.
        Collections.sort(faceDatas, new FaceComparator());

        // Seeded the same way as the comparator, so a given seed repeats both the face order and
        // the per-face flag below.
        Random random = new Random(getRandomSeed());

        int len = faceDatas.size();
        _faceObjects = new FaceObject[len];
        for (int i = 0 ; i < len ; i++) {
            _faceObjects[i] = new FaceObject(i);
            _faceObjects[i].setFrameAnimationListener(this);       

            FaceData faceData = faceDatas.get(i);
            // random.nextInt(2) != 0 makes the boolean argument true about half the time for each
            // face.
            _faceObjects[i].setFace2(faceData.getEyeLeft(), faceData.getEyeRight(), TEXTURE_BASE_WIDTH, TEXTURE_DX, TEXTURE_DY, random.nextInt(2) != 0, TEXTURE_ROTATE);
        }
		
	}

	@Override
	public void onUpdate() {
		// Until the reset is handled in onDrawGL, the old animations are not advanced.
		if (_reset)
		{
			return;
		}

        int len = _faceObjects.length;
        for (int i = 0 ; i < len ; i++) {
            _faceObjects[i].update();
        }

	}

	@Override
	public void onDrawGL(GL10 gl) {
        // start the first animation on each face, staggered per face
        if (_reset)
        {
            _reset = false;
            int len = _faceObjects.length;
            for (int i = 0 ; i < len ; i++) {
                _faceObjects[i].setFrameAnimeTexture(_frameAnimeTextures[0], 1, 0);
                _faceObjects[i].startAnime(ANIME_START_DELAY * i);
            }
        }
		
        for (FaceObject faceObject : _faceObjects) {
            faceObject.draw(gl);
        }
	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}

    @Override
    public void onLoadTexture(GL10 gl) {

        int len = TEXTURE_IMAGES.length;
        // The array is kept across reloads; an existing texture is cleared before its frames are
        // added again, so a reload does not stack new frames onto old ones.
        if (_frameAnimeTextures== null)
        {
            _frameAnimeTextures = new FrameAnimeTexture[len];
        }

        for (int i = 0 ; i < len ; i++) {
            if (_frameAnimeTextures[i] != null)
            {
                _frameAnimeTextures[i].clear(gl);
            }
            else
            {
                _frameAnimeTextures[i] = new FrameAnimeTexture();
            }

            for (int j = 0 ; j < TEXTURE_IMAGES[i].length ; j++) {
                addFrameAnimeFromTextureAtlas(_frameAnimeTextures[i], gl, DIR_NAME, TEXTURE_IMAGES[i][j], ANIME_DISTANCE[i], isLocalResource());
            }
        }
    }

    private class FaceComparator implements Comparator<FaceData> {

        private Random random = new Random(getRandomSeed());

        public int compare(FaceData lhs, FaceData rhs) {

            // Always 1 or -1, never 0, so no two faces compare as equal.
            return 1 - random.nextInt(2) * 2;
        }

    }

    @Override
    public void onFrameAnimationStart(FrameAnimeObject object, int key) {
        // Only the first stage plays the sound, so each face plays it once, at its staggered
        // start.
        if (key == 0)
        {
            playSoundSe();
        }
    }

    @Override
    public void onFrameAnimationEnd(FrameAnimeObject object, int key) {
        // when the first animation ends, switch to the second one and loop it
        if (key == 0)
        {
            object.setFrameAnimeTexture(_frameAnimeTextures[1], -1, 1);
            object.startAnime();
        }        
    }

    @Override
    public void onFrameAnimationChangeFrame(FrameAnimeObject object, int key,
            int frame) {
        
    }
}
