/*
 * Applies a still-image filter built from eight overlay images, then plays a two-stage frame
 * animation on every detected face. onEffectData sorts the faces by center X and gives each one a
 * FaceObject with a seeded random mirror flag and a random type from 0 to 2. onEffectReset only
 * sets a flag. The next onDrawGL binds the first-stage texture type*2 to each face and starts them
 * one after another. When an even-id stage ends, the listener swaps in texture id+1 and restarts
 * it, and the effect sound plays on at most two first-stage starts per reset.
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
import jp.melnerex.core.CameraActivity;
import jp.melnerex.core.Debug;
import jp.melnerex.core.DownloadTask;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;
import jp.melnerex.core.Util;

public class N01Electrical extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener {

	private static final String DIR_NAME = "n01";
	/**
	 * Six entries, each a 13-frame animation, so six textures (obj01 to obj06) are loaded; even
	 * index is a first stage and the next odd index its follow-up.
	 */
	private static final int IMAGE_OBJ_NUM[] = {
		13,13,13,13,13,13,
	}; // テクスチャ数

	private FrameAnimeTexture _frameAnimeTexture[] = null;

	private FaceObject _faceObj[] = null;

	/**
	 * Counts effect-sound plays since the last reset; onFrameAnimationStart stops playing once it
	 * reaches 2.
	 */
	private int _sountCount = 0;

	/**
	 * Set by onEffectReset and cleared in onDrawGL; while it is set, onUpdate skips updating the
	 * face objects.
	 */
	private boolean _reset = false;

	public N01Electrical(Context context) {
		super(context);

		// 効果音
		setSoundSe(R.raw.n01_01_120205);

		if(_frameAnimeTexture == null){
			_frameAnimeTexture = new FrameAnimeTexture[IMAGE_OBJ_NUM.length];
			for(int i = 0 ; i< IMAGE_OBJ_NUM.length ; i++){
				_frameAnimeTexture[i] = new FrameAnimeTexture();
			}
		}
	}
	
	@Override
	public void onFilter(String orgFile, String filterFile) throws Exception {
		// Source assets in image/mask pairs; dest holds the temp-dir copies at the same indices,
		// so both arrays must stay in step.
		String f[] = {
				DIR_NAME + File.separator + "EFX_N01_clr01.png",			
				DIR_NAME + File.separator + "EFX_N01_clr01_mask.png",	
				DIR_NAME + File.separator + "EFX_N01_clr02.png",			
				DIR_NAME + File.separator + "EFX_N01_clr02_mask.png",
				DIR_NAME + File.separator + "EFX_N01_sc01.png",
				DIR_NAME + File.separator + "EFX_N01_sc01_mask.png",
				DIR_NAME + File.separator + "EFX_N01_sc02.png",
				DIR_NAME + File.separator + "EFX_N01_sc02_mask.png"};				
		String dest[] = {
				CameraActivity.getTempDirPath(getContext()) + "mat1.png",
				CameraActivity.getTempDirPath(getContext()) + "mat1_mask.png",
				CameraActivity.getTempDirPath(getContext()) + "mat2.png",
				CameraActivity.getTempDirPath(getContext()) + "mat2_mask.png",				
				CameraActivity.getTempDirPath(getContext()) + "deco1.png",
				CameraActivity.getTempDirPath(getContext()) + "deco1_mask.png",
				CameraActivity.getTempDirPath(getContext()) + "deco2.png",
				CameraActivity.getTempDirPath(getContext()) + "deco2_mask.png"};

		// Local resources are read straight from the download directory; otherwise the assets are
		// copied to the temp dir and the copies are deleted in finally, even when the filter
		// throws.
		if(isLocalResource()){
			String path = DownloadTask.getDownloadDirPath(getContext());
			ImageFilter.filterN01Electrical(orgFile, filterFile,
					path + f[0], path + f[1], path + f[2], path + f[3],
					path + f[4], path + f[5], path + f[6], path + f[7]);
		} else {
			try {
				copy2Cache(getContext(), f, dest);
				ImageFilter.filterN01Electrical(orgFile, filterFile, dest[0],
						dest[1], dest[2], dest[3], dest[4], dest[5], dest[6], dest[7]);							
			} finally {
				deleteCaches(getContext(), dest);
			}
		}

	}	

	@Override
	public void onEffectData(EffectData data) {
		// Seeding from getRandomSeed makes the same seed give the same flips and types on every
		// call.
		Random rnd = new Random(getRandomSeed());
		ArrayList<FaceData> list = data.getFaces();
		int numFace = list.size();

		// 顔を中心X座標の大きい順に並べる.
		Collections.sort(list, new FaceComparator());

		// 座標の数.
		_faceObj = new FaceObject[numFace];
		for(int i = 0 ; i < numFace ; i++){
			RectF rect = list.get(i).getFace();			

			// nextInt(2) is 0 or 1, giving 1 - 0 = 1 or 1 - 2 = -1.
			int flip = ((1 - rnd.nextInt(2) * 2)); // 1 or -1			
			// Type 0, 1 or 2 selects the texture pair (0,1), (2,3) or (4,5).
			int type = rnd.nextInt(3);
			_faceObj[i] = new FaceObject(i);
			_faceObj[i].setFrameAnimationListener(this);			
			// The X offset takes the flip sign, so a mirrored face gets 0.4 on the other side, and
			// the last argument is true exactly when flip is -1.
			_faceObj[i].setFace(rect,400, 0.4f * flip, -0.5f, flip == -1);				
			_faceObj[i].setType(type);			
		}
	}


	@Override
	public void onUpdate() {
		if(!_reset){
			for(int i = 0, l = _faceObj.length ; i < l ; i++){
				_faceObj[i].update();	
			}
		}
	}

	@Override
	public void onDrawGL(GL10 gl) {

		if(_reset){
			_reset = false;			
			_sountCount = 0;			
			for(int i = 0, l = _faceObj.length ; i < l ; i++){
				int type = _faceObj[i].getType();
				int textureId = type*2;
				// First stage is bound with 1 and the texture index as id; the end handler later
				// uses that id to pick the follow-up.
				_faceObj[i].setFrameAnimeTexture(_frameAnimeTexture[textureId],1,textureId);				
				// Staggered start: faces 0, 1 and 2 get delays 0, 900 and 1800.
				int day = i*60*15;
				_faceObj[i].startAnime(day); // 順番に出す			
			}
		}

		for(int i = 0, l = _faceObj.length ; i < l ; i++){
			_faceObj[i].draw(gl);
		}
	}	

	@Override
	public void onLoadTexture(GL10 gl) {
		Debug.log("n01 onLoadTexture");		

		// 再生ファイル名作成. (配列内にアニメファイルのテーブルが作成される)
		int fileNum = IMAGE_OBJ_NUM.length;
		String filelist[][] = new String[fileNum][];
		for(int i = 0 ; i < fileNum ; i++){
			// I:順番に取得
			// J:ファイル名取得
			filelist[i] = new String[IMAGE_OBJ_NUM[i]];
			// Frame names pad j to five digits, e.g. i=0, j=12 gives EFX_N01_obj01_00012.png.
			for(int j = 0 ; j < IMAGE_OBJ_NUM[i] ; j++){
				//EFX_N01_obj01_00000.png
				filelist[i][j] = "EFX_N01_obj0"+(i+1)+ "_" +Util.int2String(j, 5) + ".png";
			}
		}

		//各テクスチャ=====================================
		for(int i = 0 ; i< fileNum ; i++){
			// Releases previously loaded frames before loading this texture again, with 50 passed
			// to createFrameAnime.
			if(_frameAnimeTexture[i] != null){
				_frameAnimeTexture[i].clear(gl);
			}
			// n01ディレクトリ
			createFrameAnime(_frameAnimeTexture[i], gl, DIR_NAME, filelist[i],50, isLocalResource());

			Debug.log("obj_"+(i+1) + " load ok.");
		}
		//各テクスチャ=====================================

	}

	@Override
	public void onEffectReset() {
		Debug.log("n01 onEffectReset");
		// Deferred to onDrawGL, which rebinds textures and restarts animations on the draw path.
		_reset = true;
	}	


	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {


		// Even ids are first stages; with three faces, the first two starts play the sound and the
		// third is silent.
		if(id % 2 == 0){
			if(_sountCount < 2){
				_sountCount++;
				playSoundSe();
			}
		}

	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
		// Swaps to the follow-up texture, passing -1 instead of 1, and restarts it at once; an odd
		// id ending is ignored here.
		if(id % 2 == 0){
			// 0,2,4
			obj.setFrameAnimeTexture(_frameAnimeTexture[id+1],-1,id+1);
			obj.startAnime();	
		}
	}


	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id,
			int frameNo) {

	}


	private class FaceComparator implements Comparator<FaceData> {


		public int compare(FaceData o1, FaceData o2) {
			// Sorts by descending center X; equal centers still return -1, never 0.
			return (o2.getFace().centerX() - o1.getFace().centerX() > 0) ? 1 : -1;
		}

	}



	@Override
	public String getDirName() {
		return DIR_NAME;
	}

}
