/*
 * Applies a still-image filter with no animation, leaving the drawing and lifecycle hooks empty.
 * onFilter gives ImageFilter.filterD02 three decoration images, each followed by its mask. With
 * isLocalResource() true, they are read straight from the download directory; otherwise they are
 * copied to fixed names in the temp directory, filtered from there and removed afterwards.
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
 * ミッキー
 */
public class D02PhotoMickey extends HappinessEffect {

    private static final String DIR_NAME = "d02"; //リソースディレクトリ名
	
	public D02PhotoMickey(Context context) {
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
        // The filter receives the six paths in this order, a decoration and then its mask for each
        // of three pairs, so the order must be kept.
        String[] srcPaths = {
				DIR_NAME + File.separator + "EFX_D02_clr01.png", //デコレーション用画像１フルパス
                DIR_NAME + File.separator + "EFX_D02_clr01_mask.png", //マスク用画像１フルパス
                DIR_NAME + File.separator + "EFX_D02_clr03.png", //デコレーション用画像２フルパス
                DIR_NAME + File.separator + "EFX_D02_clr03_mask.png", //マスク用画像２フルパス
                DIR_NAME + File.separator + "EFX_D02_clr04.png", //デコレーション用画像３フルパス
                DIR_NAME + File.separator + "EFX_D02_clr04_mask.png"};//マスク用画像３フルパス
		// Index for index with srcPaths: deco1 and mask1, deco2 and mask2, deco3 and mask3 are the
		// temp copies of the three pairs.
		String[] dstPaths = {
                CameraActivity.getTempDirPath(getContext()) + "deco1.png",
                CameraActivity.getTempDirPath(getContext()) + "mask1.png",
                CameraActivity.getTempDirPath(getContext()) + "deco2.png",
                CameraActivity.getTempDirPath(getContext()) + "mask2.png",
                CameraActivity.getTempDirPath(getContext()) + "deco3.png",
                CameraActivity.getTempDirPath(getContext()) + "mask3.png"};
		if(this.isLocalResource()){
            String path = DownloadTask.getDownloadDirPath(getContext());
            for(int i=0;i<srcPaths.length;i++){
                // Turns each relative path into a path under the download directory, overwriting
                // the array entry.
                srcPaths[i]=path+srcPaths[i];
            }
        	ImageFilter.filterD02(srcPath, dstPath , srcPaths);
        } else {
        	//フォルダ直下で実行
        	try {
        		copy2Cache(getContext(), srcPaths,dstPaths);
        		ImageFilter.filterD02(srcPath, dstPath , dstPaths);
        	} finally {
        		// Runs whether copy2Cache or filterD02 succeeds or throws, so no temp copies are
        		// left behind.
        		deleteCaches(getContext(), dstPaths);
        	}
        }
    }

	@Override
	public String getDirName() {
		return DIR_NAME;
	}
}
