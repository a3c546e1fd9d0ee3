/*
 * Applies a still-image filter from seven overlay images, then plays one 61-frame animation that
 * visits the faces one at a time. onEffectData keeps the data, sorts faces by center X and puts a
 * single FaceObject on the first face. When textures load, the animation is bound to that object
 * and background music starts. Each time the animation ends, the listener moves the same object to
 * the next face, wrapping to the first, and restarts it. The effect sound plays at every start.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.RectF;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.CameraActivity;
import jp.melnerex.core.Debug;
import jp.melnerex.core.DownloadTask;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;
import jp.melnerex.core.Util;

/**
 * N02 スペースマウンテン
 */
public class N02SpaceMountain extends HappinessEffect implements
		FrameAnimeObject.FrameAnimationListener {

	public static final String DIR_NAME = "n02";
	public static final String DECO_FILENAME = "N_02_deco.png";

	/**
	 * One animation of 61 frames.
	 */
	private static final int IMAGE_OBJ_NUM[] = { 61, }; // テクスチャ数

	/**
	 * Base width and offsets passed to setFace whenever the object moves to a face.
	 */
	private static final float TEXTURE_BASE_WIDTH = 200.0f;
	private static final float TEXTURE_DX = 0.1f;
	private static final float TEXTURE_DY = 0f;

	private FrameAnimeTexture _frameAnime = null;

	private FaceObject _faceObject = null;

	/**
	 * Kept so onEffectReset and onFrameAnimationEnd can look up face rectangles later.
	 */
	private EffectData _data = null;

	/**
	 * Index into the face list of the face currently animated.
	 */
	private int _faceIndex = 0;

	public N02SpaceMountain(Context context) {
		super(context);

		// 効果音設定.
		setSoundSe(R.raw.n02);

		if (_frameAnime == null)
			_frameAnime = new FrameAnimeTexture();

	}

	@Override
	public void onFilter(String orgFile, String filterFile) throws Exception {

		// sc01 is a JPEG, and its dest copy keeps the .jpg extension; both arrays share indices.
		String f[] = { DIR_NAME + File.separator + "EFX_N02_clr01.png",
				DIR_NAME + File.separator + "EFX_N02_clr02.png",
				DIR_NAME + File.separator + "EFX_N02_clr03.png",
				DIR_NAME + File.separator + "EFX_N02_clr04.png",
				DIR_NAME + File.separator + "EFX_N02_sc01.jpg",
				DIR_NAME + File.separator + "EFX_N02_sc02.png",
				DIR_NAME + File.separator + "EFX_N02_sc02_mask.png" };
		String dest[] = { CameraActivity.getTempDirPath(getContext()) + "mat1.png",
				CameraActivity.getTempDirPath(getContext()) + "mat2.png",
				CameraActivity.getTempDirPath(getContext()) + "mat3.png",
				CameraActivity.getTempDirPath(getContext()) + "mat4.png",				
				CameraActivity.getTempDirPath(getContext()) + "deco1.jpg",
				CameraActivity.getTempDirPath(getContext()) + "deco2.png",
				CameraActivity.getTempDirPath(getContext()) + "mask2.png" };

		// Same local or copy-to-cache choice as the other effects, with cache copies removed in
		// finally.
		if (isLocalResource()) {
			String path = DownloadTask.getDownloadDirPath(getContext());
			ImageFilter.filterN02SpaceMountain(orgFile, filterFile,
					path + f[0], path + f[1], path + f[2], path + f[3],
					path + f[4], path + f[5], path + f[6]);
		} else {
			try {
				copy2Cache(getContext(), f, dest);
				Debug.log("n02 copy 2 cache ok");
				ImageFilter.filterN02SpaceMountain(orgFile, filterFile, dest[0],
						dest[1], dest[2], dest[3], dest[4], dest[5], dest[6]);
				Debug.log("n02 filter ok");
			} finally {
				deleteCaches(getContext(), dest);
			}
		}

	}

	@Override
	public void onEffectData(EffectData data) {
		// データはアニメ演出用に保存しておく
		_data = data;

		ArrayList<FaceData> list = _data.getFaces();

		// 顔を中心X座標の大きい順に並べる.
		Collections.sort(list, new FaceComparator());

		_faceIndex = 0;

		// With no faces there is no object, and update and draw do nothing.
		if (list.size() == 0) {
			_faceObject = null;
		} else {
			_faceObject = new FaceObject(0);
			_faceObject.setFrameAnimationListener(this);
			RectF rect = list.get(0).getFace();
			_faceObject.setFace(rect, TEXTURE_BASE_WIDTH, TEXTURE_DX,
					TEXTURE_DY, false);
		}

	}

	@Override
	public void onUpdate() {

		if (_faceObject != null)
			_faceObject.update();
	}

	@Override
	public void onDrawGL(GL10 gl) {

		if (_faceObject != null)
			_faceObject.draw(gl);
	}

	@Override
	public void onLoadTexture(GL10 gl) {

		// 再生ファイル名作成. (配列内にアニメファイルのテーブルが作成される)
		int fileNum = IMAGE_OBJ_NUM.length; // 1個
		String filelist[][] = new String[fileNum][];
		for (int i = 0; i < fileNum; i++) {
			// I:順番に取得
			// J:ファイル名取得
			filelist[i] = new String[IMAGE_OBJ_NUM[i]];
			for (int j = 0; j < IMAGE_OBJ_NUM[i]; j++) {
				//EFX_N02_obj01_00000.png
				//EFX_N02_obj01_00001.png
				filelist[i][j] = "EFX_N02_obj0" + (i + 1) + "_"
						+ Util.int2String(j, 5) + ".png";
			}
		}

		//各テクスチャ=====================================
		for (int i = 0; i < fileNum; i++) {
			if (_frameAnime != null)
				_frameAnime.clear(gl);
			// After loading, the texture is bound with id 0 only if onEffectData already created
			// the object.
			createFrameAnime(_frameAnime, gl, DIR_NAME, filelist[i], 50,
					isLocalResource());

			Debug.log("obj_" + i + " load ok.");
		}
		//各テクスチャ=====================================

		// 単数に対して即適応.
		if (_faceObject != null)
			_faceObject.setFrameAnimeTexture(_frameAnime, 1, 0);

		// Background music starts each time textures are loaded.
		playSoundBgm(R.raw.n02_bgm);
	}

	@Override
	public void onEffectReset() {

		// Reset always restarts from the first face.
		_faceIndex = 0;

		// アニメ再開
		if (_data.getFaces().size() > 0) {
			// Moves the object back to face 0 and restarts, only when at least one face exists.
			RectF rect = _data.getFaces().get(0).getFace();
			_faceObject.setFace(rect, TEXTURE_BASE_WIDTH, TEXTURE_DX,
					TEXTURE_DY, false);
			_faceObject.startAnime();
		}

	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {
		playSoundSe();
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
		// 次の顔へ
		_faceIndex++;

		// Wraps to the start: with three faces the index runs 1, 2, 0, 1; with one face it stays
		// 0.
		if (_faceIndex > _data.getFaces().size() - 1)
			_faceIndex = 0; // 頭からにもどす

		// Only FaceObject instances register this listener here, so the cast holds.
		FaceObject faceObject = (FaceObject) obj;
		RectF rect = _data.getFaces().get(_faceIndex).getFace();
		faceObject.setFace(rect, TEXTURE_BASE_WIDTH, TEXTURE_DX, TEXTURE_DY,
				false);
		faceObject.startAnime();
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id,
			int frameNo) {

	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}

	private class FaceComparator implements Comparator<FaceData> {

		public int compare(FaceData o1, FaceData o2) {
			// Descending center X, never 0 for equal centers.
			return (o2.getFace().centerX() - o1.getFace().centerX() > 0) ? 1
					: -1;
		}

	}
}
