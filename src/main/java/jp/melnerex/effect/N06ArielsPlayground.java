/*
 * Plays a 45-frame bubble animation on every face, starting from the leftmost, and filters a saved
 * still with five image and mask pairs. onEffectData orders the faces left to right and builds one
 * object for each. onLoadTexture loads the frames and binds them to every face as a one-shot whose
 * id is the face's position, so onEffectData must have run first. onEffectReset starts the faces
 * staggered, and each start plays the bubble sound. When the last face's run ends, all faces
 * restart after a wait, so the cycle repeats.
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
 * アリエルのおもいで
 */
public class N06ArielsPlayground extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener {

	private static final String DIR_NAME = "n06";
	
	/**
	 * フィルター素材
	 */
	private static final String DECO_IMAGE1 			= "EFX_N06_sc01.png";
	private static final String DECO_IMAGE1_MASK 	= "EFX_N06_sc01_mask.png";
	private static final String DECO_IMAGE2 			= "EFX_N06_sc02.png";
	private static final String DECO_IMAGE2_MASK 	= "EFX_N06_sc02_mask.png";
	
	/**
	 * 素材の画像配列数
	 */
	private static final int[] IMAGE_OBJ_NUM = { 
		45 // 0:泡
	};
	
	/**
	 * テクスチャの横幅
	 */
	private static final float TEXTURE_BASE_WIDTH = 170.0f;
	
	/**
	 * テクスチャの表示位置補正
	 */
	private static final float TEXTURE_DX = 0.0f;
	private static final float TEXTURE_DY = -1.2f;
	
	/**
	 * 複数の顔の間隔
	 */
	private static final int ANIME_OFFSET = 400;
	
	/**
	 * フレーム間の速度
	 */
	private static final int ANIME_DISTANCE = 50;
	
	/**
	 * 次のアニメーションまでの間隔
	 */
	private static final int ANIME_NEXT_WAIT = 2000;
	
	// テクスチャ保持
	private FrameAnimeTexture[] _frameAnimeTexture = null;
	
	private FaceObject[] _faceObj = null;
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public N06ArielsPlayground(Context context) {
		super(context);
		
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
			"n06" + File.separator + DECO_IMAGE1,
			"n06" + File.separator + DECO_IMAGE1_MASK,
			"n06" + File.separator + DECO_IMAGE2,
			"n06" + File.separator + DECO_IMAGE2_MASK,
			"n06" + File.separator + "EFX_N06_sc03.png",
			"n06" + File.separator + "EFX_N06_sc03_mask.png",
			"n06" + File.separator + "EFX_N06_sc04.png",
			"n06" + File.separator + "EFX_N06_sc04_mask.png",
			"n06" + File.separator + "EFX_N06_sc05.png",
			"n06" + File.separator + "EFX_N06_sc05_mask.png",
		};
		
		// ※フィルター処理はEffectに関するファイル群を読み込みファイルパスが必要なので
		// 	 assetsフォルダからキャッシュフォルダへコピーする
		// 	 キャッシュフォルダへコピーしたものは処理後に削除
		String[] dstPaths = {
			CameraActivity.getTempDirPath(getContext()) + "deco1.png",
			CameraActivity.getTempDirPath(getContext()) + "mask1.png",
			CameraActivity.getTempDirPath(getContext()) + "deco2.png",
			CameraActivity.getTempDirPath(getContext()) + "mask2.png",
			CameraActivity.getTempDirPath(getContext()) + "deco3.png",
			CameraActivity.getTempDirPath(getContext()) + "mask3.png",
			CameraActivity.getTempDirPath(getContext()) + "deco4.png",
			CameraActivity.getTempDirPath(getContext()) + "mask4.png",
			CameraActivity.getTempDirPath(getContext()) + "deco5.png",
			CameraActivity.getTempDirPath(getContext()) + "mask5.png",
		};
		
		// Downloaded assets are read in place. Bundled ones are copied to temp files, and the
		// finally block deletes them even if the filter throws.
		if(isLocalResource()){
			// ダウンロードした画像で処理
			String path = DownloadTask.getDownloadDirPath(getContext());
			// Ten paths in srcPaths order: five pairs, each an image followed by its mask.
			ImageFilter.filterN06ArielsPlayground(srcPath, dstPath, 
					path + srcPaths[0], path+srcPaths[1], path+srcPaths[2], path+srcPaths[3],
					path + srcPaths[4], path+srcPaths[5], path+srcPaths[6], path+srcPaths[7],
					path + srcPaths[8], path+srcPaths[9]);
		}else{
			
			// assetsの画像で処理
			// assetsのファイルをキャッシュへコピー
			try {
				copy2Cache(getContext(), srcPaths, dstPaths);
				
				// フィルター処理
				ImageFilter.filterN06ArielsPlayground(srcPath, dstPath, 
						dstPaths[0], dstPaths[1], dstPaths[2], dstPaths[3],
						dstPaths[4], dstPaths[5], dstPaths[6], dstPaths[7],
						dstPaths[8], dstPaths[9]);
			} finally {
				// 不要になったファイルを削除
				deleteCaches(getContext(), dstPaths);
			}
		}
	}

	@Override
	public void onEffectData(EffectData data) {

		ArrayList<FaceData> list = data.getFaces();
		int len = list.size();
		
		// 画面の左から表示
		Collections.sort(list, new FaceComparator());
		
		RectF rect;
		// After sorting, index 0 is the leftmost face, and that index becomes the face's animation
		// id.
		_faceObj = new FaceObject[len];
		for(int i=0;i<len;++i){
			rect = list.get(i).getFace();
			_faceObj[i] = new FaceObject(i);
			_faceObj[i].setFrameAnimationListener(this);
			// Uses the whole face rectangle, not the eyes, with the fixed width and offsets.
			_faceObj[i].setFace(rect, TEXTURE_BASE_WIDTH, TEXTURE_DX, TEXTURE_DY, false);
			
		} // for i

		// 泡のSEを登録
		setSoundSe(R.raw.n06_02_130205);
	}

	@Override
	public void onUpdate() {

		for(int i=0,l=_faceObj.length;i<l;++i){
			_faceObj[i].update();
		}
	}

	@Override
	public void onDrawGL(GL10 gl) {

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
				paths[i][j] = "EFX_N06_obj0" + (i+1) + "_" + Util.int2String(j, 5) + ".png";
			}
		}

		// テクスチャ読み込み
		for(int i=0,len=paths.length;i<len;++i){
			if(_frameAnimeTexture[i] != null){
				_frameAnimeTexture[i].clear(gl);
			}
			// Every bubble frame is spaced ANIME_DISTANCE, which is 50, apart.
			createFrameAnime(_frameAnimeTexture[i], gl, DIR_NAME, paths[i], ANIME_DISTANCE, isLocalResource());
			Debug.log("obj_" + (i+1) + " load ok.");
		}
		
		for(int i=0,l=_faceObj.length;i<l;++i){
			// Every face shares the one texture and plays it once, with its position i as id.
			// onFrameAnimationEnd uses that id to recognise the last face.
			_faceObj[i].setFrameAnimeTexture(_frameAnimeTexture[0], 1, i);
		}
	}

	@Override
	public void onEffectReset() {
		startBubble(0);
	}

	private void startBubble(int offset){
		for(int i=0,l=_faceObj.length;i<l;++i){		
			// For example, with three faces the reset starts them at 0, 400 and 800, and each
			// later cycle starts them at 2000, 2400 and 2800.
			final int offset2 = i*ANIME_OFFSET + offset;
			_faceObj[i].startAnime(offset2);
		}
	}
	
	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {
		// Fires for each face, so the sound plays once per face in every cycle.
		playSoundSe();
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
		// Only the last face's end restarts the group. With a single face, id 0 is also the last.
		if( id == _faceObj.length-1){
			startBubble(ANIME_NEXT_WAIT);
		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id, int currentFrameIndex) {
	}

	/**
	 * 画面の左から表示された顔をアニメーションさせる
	 */
	private class FaceComparator implements Comparator<FaceData> {
		@Override
		public int compare(FaceData x, FaceData y) {	
			float value = y.getFace().centerX() - x.getFace().centerX();
			// Returns -1 when y lies further right, so faces are sorted by ascending center x. It
			// never returns 0.
			return value > 0.0f ? -1:1;
		}
	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}
}
