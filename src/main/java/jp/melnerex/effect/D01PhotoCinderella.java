/*
 * Applies a still-image filter and draws no animation, so its lifecycle hooks are empty. onFilter
 * gives ImageFilter.filterD01 two decoration images, each followed by its mask. When
 * isLocalResource() is true, the images are read in place from the download directory; otherwise
 * they are copied into the temp directory first and deleted afterwards.
 */
package jp.melnerex.effect;

import android.content.Context;

import java.io.File;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.core.CameraActivity;
import jp.melnerex.core.DownloadTask;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.ImageFilter;

/**
 * シンデレラ
 */
public class D01PhotoCinderella extends HappinessEffect {

	private static final String DIR_NAME = "d01"; //リソースディレクトリ名
	
	public D01PhotoCinderella(Context context) {
		super(context);
	}

	@Override
	public void onEffectReset() {
	}

	@Override
	public void onEffectData(EffectData data) {
	}

	@Override
	public void onUpdate() {
	}

	@Override
	public void onDrawGL(GL10 gl) {
	}

	@Override
	public void onLoadTexture(GL10 gl) {
	}
	
	@Override
	public void onFilter(String srcPath, String dstPath) throws Exception {
        String[] srcPaths = {
				DIR_NAME + File.separator + "EFX_D01_clr01.png",//デコレーション用画像フルパス
                DIR_NAME + File.separator + "EFX_D01_clr01_mask.png",//マスク用画像フルパス
                DIR_NAME + File.separator + "EFX_D01_clr02.png",//デコレーション用画像フルパス
                DIR_NAME + File.separator + "EFX_D01_clr02_mask.png",};//マスク用画像フルパス
		// The temp names match srcPaths by index, so deco1 and mask1 hold the first pair and deco2
		// and mask2 the second.
		String[] dstPaths = {
                CameraActivity.getTempDirPath(getContext()) + "deco1.png",
                CameraActivity.getTempDirPath(getContext()) + "mask1.png",
                CameraActivity.getTempDirPath(getContext()) + "deco2.png",
                CameraActivity.getTempDirPath(getContext()) + "mask2.png"};
		if(this.isLocalResource()){
            String path = DownloadTask.getDownloadDirPath(getContext());
            for(int i=0;i<srcPaths.length;i++){
                // Prefixes the download directory onto each relative path, in place, so the filter
                // reads the files where they are.
                srcPaths[i]=path+srcPaths[i];
            }
        	ImageFilter.filterD01(srcPath, dstPath , srcPaths);
        } else {
        	//フォルダ直下で実行
        	try {
        		copy2Cache(getContext(), srcPaths,dstPaths);
    			ImageFilter.filterD01(srcPath, dstPath , dstPaths);
        	} finally {
        		// Placed in finally so the temp copies are deleted even when copying or filtering
        		// throws.
        		deleteCaches(getContext(), dstPaths);
        	}
        }
    }

	@Override
	public String getDirName() {
		return DIR_NAME;
	}
}
