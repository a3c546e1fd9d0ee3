/*
 * Applies a two-image filter to the still photo and loops a 60-frame animation over the widest
 * face. getFilterFileNames supplies the overlay names, and onFilterMethod runs the base processing
 * and then the N03 filter on them. onEffectReset sets a flag that onDrawGL consumes to bind the
 * texture and start the animation. Each time the animation ends it is rebound and restarted after
 * NEXT_DELAY, and the first sound plays at each start.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.Debug;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;
import jp.melnerex.core.Util;

public class N03AlicesTeaParty extends HappinessEffect implements
		FrameAnimeObject.FrameAnimationListener {

	private static final String DIR_NAME = "n03";

	/**
	 * A single animation of 60 frames.
	 */
	private static final int IMAGE_OBJ_NUM[] = { 60, }; // テクスチャ数

	private static final float TEXTURE_BASE_WIDTH = 166.0f;
	private static final float TEXTURE_DX = -0.05f;
	private static final float TEXTURE_DY = -1.65f;

	/**
	 * Delay passed to startAnime between one loop and the next.
	 */
	private static final int NEXT_DELAY = 2000;

	private Random _random = null;

	private FrameAnimeTexture _frameAnimeTexture[] = null;

	private FaceObject _faceObj = null;

	private boolean _reset = false;

	/**
	 * Ids returned by setSoundSe, used to choose which registered sound plays.
	 */
	private int _sountSe01 = 0;
	private int _sountSe02 = 0;

	public N03AlicesTeaParty(Context context) {
		super(context);
		_sountSe01 = setSoundSe(R.raw.n03_01_120205);
		_sountSe02 = setSoundSe(R.raw.n03_se02);

		if (_frameAnimeTexture == null) {
			_frameAnimeTexture = new FrameAnimeTexture[IMAGE_OBJ_NUM.length];
			for (int i = 0; i < IMAGE_OBJ_NUM.length; i++) {
				_frameAnimeTexture[i] = new FrameAnimeTexture();
			}
		}
	}

	@Override
	public String[] getFilterFileNames() {
		// Image then its mask; onFilterMethod uses the first two entries of filterNames in that
		// order.
		return new String[] { "EFX_N03_sc01.png",
				  "EFX_N03_sc01_mask.png"};
	}

	@Override
	public void onFilterMethod(String srcPath, String dstPath,
			String... filterNames) {
		// Base processing runs first, then the N03 filter on the same paths.
		super.onFilterMethod(srcPath, dstPath, filterNames);
		ImageFilter.filterN03AlicesTeaParty(srcPath, dstPath, filterNames[0],
				filterNames[1]);
	}

	@Override
	public void onEffectData(EffectData data) {
		ArrayList<FaceData> list = data.getFaces();
		_random = new Random(getRandomSeed());

		// Only the widest face after sorting gets the animation object.
		if (list.size() > 0) {
			// 顔を幅の大きい順に並べる.
			Collections.sort(list, new FaceComparator());
			_faceObj = new FaceObject(0);
			_faceObj.setFrameAnimationListener(this);
			RectF rect = list.get(0).getFace();
			_faceObj.setFace(rect, TEXTURE_BASE_WIDTH, TEXTURE_DX, TEXTURE_DY,
					false);
		}

	}

	@Override
	public void onDrawGL(GL10 gl) {

		if (_faceObj != null) {

			// Binding and starting happen on the draw path, the first draw after a reset.
			if (_reset) {
				_reset = false;
				_faceObj.setFrameAnimeTexture(_frameAnimeTexture[0], 1, 0);
				_faceObj.startAnime();
			}

			_faceObj.draw(gl);
		}
	}

	@Override
	public void onLoadTexture(GL10 gl) {

		// 再生ファイル名作成. (配列内にアニメファイルのテーブルが作成される)
		int fileNum = IMAGE_OBJ_NUM.length;
		String filelist[][] = new String[fileNum][];
		for (int i = 0; i < fileNum; i++) {
			// I:順番に取得
			// J:ファイル名取得
			filelist[i] = new String[IMAGE_OBJ_NUM[i]];
			for (int j = 0; j < IMAGE_OBJ_NUM[i]; j++) {
				//EFX_N03_obj01_00000.png
				//EFX_N03_obj01_00001.png
				filelist[i][j] = "EFX_N03_obj0" + (i + 1) + "_"
						+ Util.int2String(j, 5) + ".png";
			}
		}

		//各テクスチャ=====================================
		for (int i = 0; i < fileNum; i++) {
			if (_frameAnimeTexture[i] != null)
				_frameAnimeTexture[i].clear(gl);
			// Frames are reloaded after clearing, with 70 passed to createFrameAnime.
			createFrameAnime(_frameAnimeTexture[i], gl, DIR_NAME, filelist[i],
					70, isLocalResource());
			Debug.log("obj_" + (i + 1) + " load ok.");
		}
		//各テクスチャ=====================================

	}

	@Override
	public void onEffectReset() {
		_reset = true;
	}

	@Override
	public void onUpdate() {
		if (_faceObj != null)
			_faceObj.update();
	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {
		// Only id 0 plays the first sound.
		if (id == 0)
			playSoundSe(_sountSe01);
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {

		// Restarting the same texture after NEXT_DELAY makes the animation loop.
		if (id == 0) {
			obj.setFrameAnimeTexture(_frameAnimeTexture[0], 1, 0);
			obj.startAnime(NEXT_DELAY);
		}

	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id,
			int frameNo) {

	}

	private class FaceComparator implements Comparator<FaceData> {

		public int compare(FaceData o1, FaceData o2) {
			// Sorts by descending face width, never returning 0.
			return (o2.getFace().width() - o1.getFace().width() > 0) ? 1 : -1;
		}

	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}
}
