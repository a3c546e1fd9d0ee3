/*
 * Places a two-part animation on each eye of every detected face, and filters a saved still
 * through ImageFilter using three bundled images. onEffectData sorts the faces widest first and
 * builds two objects per face, one of them mirrored. onLoadTexture loads a flash sequence and a
 * beam sequence, then appends the flash frames again in reverse. onEffectReset starts the widest
 * face's two eyes on a single flash, and every other eye loops the beam after a delay. Sound and
 * music are requested through flags that the next onUpdate consumes, and onEffectOff stops the
 * music.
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
 * 水晶髑髏
 */
public class N05CrystalSkull extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener {

	private static final String DIR_NAME = "n05";

	/**
	 * 素材の画像配列数
	 */
	private static final int[] IMAGE_OBJ_NUM = { 
		9, 10 // 0:水晶, 1:光線
	};
	
	/**
	 * テクスチャの横幅
	 */
	private static final float TEXTURE_BASE_WIDTH = 80.0f;
	
	/**
	 * テクスチャの表示位置補正
	 */
	private static final float TEXTURE_DX = 0.0f;
	private static final float TEXTURE_DY = 0.0f;
	
	/**
	 * アニメーションの進行速度
	 */
	private static final int ANIME1_DISTANCE = 500 / IMAGE_OBJ_NUM[0];
	/**
	 * Integer division gives ANIME1_DISTANCE = 500 / 9 = 55 and ANIME2_DISTANCE = 600 / 10 = 60.
	 */
	private static final int ANIME2_DISTANCE = 600 / IMAGE_OBJ_NUM[1];
	/**
	 * 55 * 9 * 2 = 990, which is the length of the flash once its reversed frames are appended.
	 * The other eyes therefore begin as the flash ends.
	 */
	private static final int ANIME_OFFSET = ANIME1_DISTANCE * IMAGE_OBJ_NUM[0] * 2;
	
	// テクスチャ保持
	private FrameAnimeTexture[] _frameAnimeTexture = null;
	
	private FaceObject[] _faceObj = null;
	/**
	 * Set outside onUpdate and cleared there, so each request plays its sound exactly once.
	 */
	private boolean _playSe = false;
	private boolean _playBgm  = false;
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public N05CrystalSkull(Context context) {
		super(context);
		
		// The returned id is not kept; onUpdate later calls playSoundSe with no argument.
		setSoundSe(R.raw.n05_01_120205);
		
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
			"n05" + File.separator + "EFX_N05_sc01.png",
			"n05" + File.separator + "EFX_N05_sc01_mask.png",
			"n05" + File.separator + "EFX_N05_sc02.png"
		};
		
		// ※フィルター処理はEffectに関するファイル群を読み込みファイルパスが必要なので
		// 	 assetsフォルダからキャッシュフォルダへコピーする
		// 	 キャッシュフォルダへコピーしたものは処理後に削除
		String[] dstPaths = {
			CameraActivity.getTempDirPath(getContext()) + "deco1.png",
			CameraActivity.getTempDirPath(getContext()) + "mask1.png",
			CameraActivity.getTempDirPath(getContext()) + "deco2.png"
		};
		
		// Downloaded assets are used in place. Bundled ones are copied to temp files, and the
		// finally block removes them even if the filter throws.
		if(isLocalResource()){
			// ダウンロードした画像で処理
			String path = DownloadTask.getDownloadDirPath(getContext());
			ImageFilter.filterN05CrystalSkull(srcPath, dstPath, path+srcPaths[0], path+srcPaths[1], path+srcPaths[2]);
		}else{
			// assetsの画像で処理
			// assetsのファイルをキャッシュへコピー
			try {
				copy2Cache(getContext(), srcPaths, dstPaths);
				
				// フィルター処理
				ImageFilter.filterN05CrystalSkull(srcPath, dstPath, dstPaths[0], dstPaths[1], dstPaths[2]);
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

		// Sorted widest face first. The comparator never returns 0, so faces of equal width may
		// come out in either order.
		Collections.sort(data1, new FaceComparator());
		
		// Each face takes slot 2i for its left eye and slot 2i+1 for its right eye, which is drawn
		// mirrored.
		_faceObj = new FaceObject[len * 2];
		for(int i=0;i<len;++i){
			
			final int index = i * 2;
			
			for(int j=0;j<2;++j){
				
				RectF rect;
				boolean reflex;
				
				if(j == 0){
					rect = data1.get(i).getEyeLeft();
					reflex = false;
				}else{
					rect = data1.get(i).getEyeRight();
					reflex = true;
				}
				
				// Both eye objects of a face are built with the same face index i.
				_faceObj[index+j] = new FaceObject(i);
				_faceObj[index+j].setFrameAnimationListener(this);
				_faceObj[index+j].setFace(rect, TEXTURE_BASE_WIDTH, TEXTURE_DX, TEXTURE_DY, reflex);
			} // for j
			
		} // for i

		// The sound is played by the next onUpdate, not here.
		_playSe = true;
	}

	@Override
	public void onUpdate() {
		
		if(_playSe){
			_playSe = false;
			playSoundSe();
		}
		
		if(_playBgm){
			_playBgm = false;
			playSoundBgm(R.raw.n05_bgm);
		}
		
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
				paths[i][j] = "EFX_N05_obj0" + (i+1) + "_" + Util.int2String(j, 5) + ".png";
			}
		}

		// テクスチャ読み込み
		for(int i=0,len=paths.length;i<len;++i){
			if(_frameAnimeTexture[i] != null){
				_frameAnimeTexture[i].clear(gl);
			}
			
			// Flash frames are spaced 55 apart and beam frames 60 apart.
			final int distance = i == 0 ? ANIME1_DISTANCE:ANIME2_DISTANCE;
			createFrameAnime(_frameAnimeTexture[i], gl, DIR_NAME, paths[i],distance, isLocalResource());
			Debug.log("obj_" + (i+1) + " load ok.");
		}
		
		// パターンを逆再生したものを追加
		final int lastNum = _frameAnimeTexture[0].size();
		for(int i=0;i<lastNum;++i){
			_frameAnimeTexture[0].addFrame(_frameAnimeTexture[0].getFrame(lastNum-1-i).getTexture(), ANIME1_DISTANCE);
		}
	}

	@Override
	public void onEffectReset() {

		for(int i=0,l=_faceObj.length;i<l;++i){
			
			final int index;
			final int offset;
			final boolean once;
			
			// Slots 0 and 1 are the eyes of the widest face, and only they get the flash, played
			// once with id 0. Every other eye loops the beam, starting after ANIME_OFFSET.
			if(i<2){
				// フラッシュ
				index = 0;
				offset = 0;
				once = true;
			}else{
				// 線
				index = 1;
				offset = ANIME_OFFSET;
				once = false;
			}
			
			_faceObj[i].setFrameAnimeTexture(_frameAnimeTexture[index], once ? 1:-1, index);
			_faceObj[i].startAnime(offset);
		}
		
		// The music request is served in the next onUpdate.
		_playBgm = true;
	}

	@Override
	public void onEffectOff() {
		super.onEffectOff();
		
		// Stops the music after the base class has switched the effect off.
		stopBgm();
	}
	
	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {
		if(id == 0){
			// Music also starts when a flash with id 0 begins.
			playSoundBgm(R.raw.n05_bgm);
		}
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
		if(id == 0){
			// When the flash ends, those two eyes switch to the looping beam with id 1.
			obj.setFrameAnimeTexture(_frameAnimeTexture[1], -1, 1);
			obj.startAnime();
		}
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id, int currentFrameIndex) {
	}

	/**
	 * 横幅の大きい顔から順に並べる
	 */
	private class FaceComparator implements Comparator<FaceData> {
		@Override
		public int compare(FaceData x, FaceData y) {	
			// Returns 1 when y is wider, which puts wider faces first. It never returns 0.
			final float value = y.getFace().width() - x.getFace().width();
			return value > 0.0f ? 1:-1;
		}
	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}
}
