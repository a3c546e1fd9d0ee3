/*
 * Draws an animated overlay on each detected face in the OpenGL preview, and filters a saved still
 * through ImageFilter using five bundled images. onEffectData shuffles the faces in an order that
 * depends on a seed, then gives each face one of three variants and the tilt of its eyes.
 * onLoadTexture loads six frame sequences, which form an intro and a loop for each variant, and
 * then starts the music. onEffectReset only raises a flag. onDrawGL acts on that flag by starting
 * every face on its variant's intro, and the listener swaps each finished intro for its paired
 * loop.
 */
package jp.melnerex.effect;

import android.content.Context;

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

public class N04SplashMountain extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener {
	
	private static final String DIR_NAME = "n04";
	
	/**
	 * 素材の画像配列数
	 */
	private static final int[] IMAGE_OBJ_NUM = { 
		7, 15, 7, 15, 7, 15	// 0:エフェクト0, 1:リップルエフェクト0, ...
	};
	
	/**
	 * テクスチャの横幅
	 */
	private static final float[] TEXTURE_BASE_WIDTH = { 
		230, 200, 230
	};
	
	/**
	 * テクスチャの表示位置補正
	 */
	private static final float[] TEXTURE_DX = { 0.0f, -0.03f, 0.0f, 0.0f };
	private static final float[] TEXTURE_DY = { -0.77f, -0.6f, -0.5f };
	
	// テクスチャ保持
	private FrameAnimeTexture[] _frameAnimeTexture = null;
	
	private FaceObject[] _faceObj = null;
	/**
	 * Set by onEffectReset and cleared in onDrawGL once every face has been restarted. While it is
	 * set, onUpdate does not advance the faces.
	 */
	private boolean _reset = false;
	private int _sountSe01 = -1;
	private int _sountSe02 = -1;
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public N04SplashMountain(Context context) {
		super(context);
		// Both sound ids are kept so the clips can be played separately: the first when an intro
		// starts, the second after textures load.
		_sountSe01 = setSoundSe(R.raw.n04_07_120205);
		_sountSe02 = setSoundSe(R.raw.n04_se02);
		// The field is still null at this point, so one empty FrameAnimeTexture is made for each
		// of the six sequences, and onLoadTexture fills them later.
		if(_frameAnimeTexture == null){
			_frameAnimeTexture = new FrameAnimeTexture[IMAGE_OBJ_NUM.length];
			for(int i=0, l=IMAGE_OBJ_NUM.length;i<l;++i){
				_frameAnimeTexture[i] = new FrameAnimeTexture();
			}
		}
	}

	/**
	 * フィルター
	 */
	@Override
	public void onFilter(String srcPath, String dstPath) throws Exception {

		// フィルターで使われる素材ファイル群
		String[] srcPaths = {
			"n04" + File.separator + "EFX_N04_msk01.png",
			"n04" + File.separator + "EFX_N04_sc01.png",
			"n04" + File.separator + "EFX_N04_sc01_mask.png",
			"n04" + File.separator + "EFX_N04_sc02.png",
			"n04" + File.separator + "EFX_N04_sc02_mask.png"
		};
		
		// ※フィルター処理はEffectに関するファイル群を読み込みファイルパスが必要なので
		// 	 assetsフォルダからキャッシュフォルダへコピーする
		// 	 キャッシュフォルダへコピーしたものは処理後に削除
		String[] dstPaths = {
			CameraActivity.getTempDirPath(getContext()) + "mask.png",
			CameraActivity.getTempDirPath(getContext()) + "deco1.png",
			CameraActivity.getTempDirPath(getContext()) + "deco1mask.png",
			CameraActivity.getTempDirPath(getContext()) + "deco2.png",
			CameraActivity.getTempDirPath(getContext()) + "deco2mask.png"
		};
		
		// Downloaded assets are read in place. Bundled ones are first copied to real files in the
		// temp folder, and the finally block deletes those copies even if the filter throws.
		if(isLocalResource()){
			// ダウンロードした画像で処理
			String path = DownloadTask.getDownloadDirPath(getContext());
			ImageFilter.filterN04SplashMountain(srcPath, dstPath, path+srcPaths[0], path+srcPaths[1], path+srcPaths[2], path+srcPaths[3], path+srcPaths[4]);
		}else{
			// assetsの画像で処理
			// assetsのファイルをキャッシュへコピー
			try {
				copy2Cache(getContext(), srcPaths, dstPaths);
				
				// フィルター処理
				ImageFilter.filterN04SplashMountain(srcPath, dstPath, dstPaths[0], dstPaths[1], dstPaths[2], dstPaths[3], dstPaths[4]);
			} finally {
				// 不要になったファイルを削除
				deleteCaches(getContext(), dstPaths);
			}
		}
	}

	@Override
	public void onEffectData(EffectData data) {
		
		ArrayList<FaceData> data1 = data.getFaces();
		int len = data1.size();

		// ランダムシードで顔の並びを入れ替え
		Collections.sort(data1, new FaceComparator());
		
		// ランダムシード（同じフィルターなら必ず同じ演出）
		Debug.log("n04 random seed = " + getRandomSeed());
		// Seeded with the same value as the comparator, so each face gets the same variant
		// whenever the seed is the same.
		Random r = new Random(getRandomSeed());
		
		_faceObj = new FaceObject[len];
		for(int i=0;i<len;++i){
			
			// 演出をランダムに振り分け
			int textureIndex = r.nextInt(TEXTURE_BASE_WIDTH.length);
			
			// This is the angle of the line from the left eye's center to the right eye's center.
			// For example, left (50,50) and right (110,80) give atan2(30, 60) ≈ 0.46 rad, which is
			// passed to setFace.
			float arg0 = data1.get(i).getEyeRight().centerX() - data1.get(i).getEyeLeft().centerX();
			float arg1 = data1.get(i).getEyeRight().centerY() - data1.get(i).getEyeLeft().centerY();
			float eyeRotate = (float)Math.atan2(arg1, arg0);
			
			_faceObj[i] = new FaceObject(i);
			_faceObj[i].setFrameAnimationListener(this);
			_faceObj[i].setFace(data1.get(i).getEyeRight(), data1.get(i).getEyeLeft(), TEXTURE_BASE_WIDTH[textureIndex], TEXTURE_DX[textureIndex], TEXTURE_DY[textureIndex], false, eyeRotate);
			// The variant is stored on the object so onDrawGL can choose its sequence after a
			// reset.
			_faceObj[i].setType(textureIndex);
		}
	}

	@Override
	public void onUpdate() {
		if(_reset == false){
			for(int i=0,l=_faceObj.length;i<l;++i){
				_faceObj[i].update();
			}
		}
	}

	@Override
	public void onDrawGL(GL10 gl) {
		
		if(_reset == true){
			_reset = false;
			for(int i=0,l=_faceObj.length;i<l;++i){
				// Even slots 0, 2 and 4 hold the intro of variants 0, 1 and 2. For example, a type
				// 1 face plays sequence 2 once, and 2 becomes its listener id.
				final int textureIndex = _faceObj[i].getType() * 2;
				_faceObj[i].setFrameAnimeTexture(_frameAnimeTexture[textureIndex], 1, textureIndex);
				// Faces start staggered by 900 per position, so face 2 starts at 1800.
				_faceObj[i].startAnime(i * 900);
			}
		}
		
		for(int i=0,l=_faceObj.length;i<l;++i){
			_faceObj[i].draw(gl);
		}
	}

	@Override
	public void onLoadTexture(GL10 gl) {
		
		final int len1 = IMAGE_OBJ_NUM.length;
		String[][] paths = new String[len1][];
		for(int i=0,l=paths.length;i<l;++i){
			paths[i] = new String[IMAGE_OBJ_NUM[i]];			// [num][subNo]
			for(int j=0,jl=paths[i].length;j<jl;++j){
				// Sequence i reads EFX_N04_obj0(i+1)_ followed by Util.int2String(j, 5) and .png.
				// For example, sequence 0 has 7 such names.
				paths[i][j] = "EFX_N04_obj0" + (i+1) + "_" + Util.int2String(j, 5) + ".png";
			}
		}

		// テクスチャ読み込み
		for(int i=0,len=paths.length;i<len;++i){
			if(_frameAnimeTexture[i] != null){
				// Frees the textures of any earlier load before new frames are loaded into the
				// same object.
				_frameAnimeTexture[i].clear(gl);
			}
			
			createFrameAnime(_frameAnimeTexture[i], gl, DIR_NAME, paths[i], 50, isLocalResource());
			Debug.log("obj_" + (i+1) + " load ok.");
		}
		
		playSoundBgm(R.raw.n04_bgm);
		// The sound whose id was kept second plays once the textures are ready.
		playSoundSe(_sountSe02);
	}

	@Override
	public void onEffectReset() {
		_reset = true;
	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {
		// Only the intros, which have even ids, play the first sound. The loops use odd ids.
		if(id%2 == 0){
			playSoundSe(_sountSe01);
		}
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
		if(id%2 == 0){
			// An intro with id 0, 2 or 4 hands over to the loop at id+1, played with count -1
			// instead of the 1 used for the intro.
			obj.setFrameAnimeTexture(_frameAnimeTexture[id+1], -1, id+1);
			obj.startAnime();
		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id, int currentFrameIndex) {
	}

	/**
	 * ランダムシードに従って顔の並びをランダムに入れ替える
	 */
	private class FaceComparator implements Comparator<FaceData> {
		private Random random = new Random(getRandomSeed());

		@Override
		public int compare(FaceData x, FaceData y) {	
			// Gives 1 or -1 at random and never 0.
			return 1 - random.nextInt(2) * 2;

		}
	
	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}
}
