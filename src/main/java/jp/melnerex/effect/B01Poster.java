/*
 * Plays one frame-by-frame logo animation, placed by a matrix from the effect data, with a sound
 * effect on one frame, and saves the photo unchanged. onEffectData creates the animation object.
 * onLoadTexture fills the single texture group from seventeen atlas files and then appends a
 * repeated run of frames. onEffectReset raises a flag, the next onUpdate restarts the animation,
 * and onDrawGL draws only once that restart has happened. onLoadTexture and onUpdate do nothing
 * until onEffectData has received a non-null logo matrix.
 */
package jp.melnerex.effect;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.Debug;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.Util;

/**
 * ミッキーロゴ
 */
public class B01Poster extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener{

    private static final String DIR_NAME = "b01"; //リソースディレクトリ名
    /** エフェクト加工画像の幅 */
    public static final int EFFECT_IMAGE_WIDTH = 390;

    /** エフェクト加工画像の高さ */
    public static final int EFFECT_IMAGE_HEIGHT = 551;
    
    /**
     * One entry per texture group, each giving how many atlas files that group loads; here there
     * is one group built from 17 files.
     */
    private static final int[] IMAGE_OBJ_NUM = {17};
    
    /**
     * Built in the constructor with one FrameAnimeTexture per IMAGE_OBJ_NUM entry and filled by
     * onLoadTexture.
     */
    private FrameAnimeTexture[] _frameAnimeTexture = null;
    private FrameAnimeObject _animeObject = null;
    /**
     * Set by onEffectReset and cleared by the next onUpdate; while it is set, onDrawGL draws
     * nothing.
     */
    private boolean _reset = false;
    /**
     * Passed with every frame added here, both those read from the atlases and the appended
     * back-and-forth frames.
     */
    private static final int ANIME_DISTANCE = 66;

	public B01Poster(Context context) {
		super(context);
	
		//効果音ResourceIDを設定
		this.setSoundSe (R.raw.b01_mickey_ok);
	
        if (null == _frameAnimeTexture) {
            _frameAnimeTexture = new FrameAnimeTexture[IMAGE_OBJ_NUM.length];
            for (int i = 0; i < IMAGE_OBJ_NUM.length; i++) {
                _frameAnimeTexture[i] = new FrameAnimeTexture();
            }
        }
	}

	@Override
	public void onEffectReset() {
        _reset = true;	
	}

	@Override
	public void onEffectData(EffectData data) {
        if (null != data.getLogoMatrix()) {
            // A new object replaces any earlier one each time a logo matrix arrives; data without
            // a matrix leaves the previous object, or null, in place.
            _animeObject = new FrameAnimeObject();
            _animeObject.setMatrix(data.getLogoMatrix());
            _animeObject.setFrameAnimationListener(this);
        }
	}

	@Override
	public void onUpdate() {
        if (null != _animeObject) {
            if (_reset) {
                _reset = false;
                // Restarts from the first texture group; the third argument 0 is the id that
                // onFrameAnimationChangeFrame checks.
                _animeObject.setFrameAnimeTexture(_frameAnimeTexture[0], 1, 0);
                _animeObject.startAnime();
            }
            _animeObject.update();
        }
	}

	@Override
	public void onDrawGL(GL10 gl) {
        // Skipping the draw while a reset is pending means nothing is drawn between the reset and
        // the restart in the next onUpdate.
        if (null != _animeObject && !_reset) {
            _animeObject.draw(gl);
        }
	}

	@Override
	public void onLoadTexture(GL10 gl) {
        // Textures are loaded only after onEffectData has created the animation object, so the
        // order of those two calls matters.
        if (null != _animeObject) {
            String[][] files = new String[IMAGE_OBJ_NUM.length][];
            for (int i = 0; i < IMAGE_OBJ_NUM.length; i++) {	//1個だけなので1回しか回らない。
                files[i] = new String[IMAGE_OBJ_NUM[i]];
                // The names run from obj01_0.json to obj01_16.json for the one group.
                for (int j = 0; j < IMAGE_OBJ_NUM[i]; j++) {	//17個なので17回回る。
					//[i][j]にファイル名を定義。
                    files[i][j] = "obj0" + (i + 1) + "_" + j + ".json";
                }
            }

            // テクスチャー読み込み
            for (int i = 0; i < IMAGE_OBJ_NUM.length; i++) {
                if (null != _frameAnimeTexture[i]) {
                    _frameAnimeTexture[i].clear(gl);
                }
                for (int f = 0; f < files[i].length; f++) {
                    addFrameAnimeFromTextureAtlas(_frameAnimeTexture[i], gl, DIR_NAME, files[i][f], ANIME_DISTANCE, isLocalResource() );
                }
                Debug.log(files[i] + " load ok.");
            }

            // アニメーションフレーム増量
            for (int i = 0; i < 2; i++) {
                // Each pass appends frames 76 down to 62 (15 frames), then 63 up to 75 (13
                // frames), a back-and-forth of 28 frames; the two passes add 56 frames in all. At
                // least 77 frames must have been loaded, because getFrame(76) is read.
                for (int j = 76; j >= 62; j--) {
                    _frameAnimeTexture[0].addFrame(_frameAnimeTexture[0].getFrame(j).getTexture(), ANIME_DISTANCE);
                }
                for (int j = 63; j <= 75; j++) {
                    _frameAnimeTexture[0].addFrame(_frameAnimeTexture[0].getFrame(j).getTexture(), ANIME_DISTANCE);
                }
            }

        }
	}

	@Override
	public void onFilter(String srcPath, String dstPath) throws Exception {
        // The saved image is a plain copy of the source; this method does not apply the animation
        // to it.
        Util.copy2File(srcPath, dstPath);
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id,
			int frame) {
		// 表示に合わせて効果音を鳴らす
	    if (0 == id) {
	        // Plays the sound set in the constructor each time animation id 0 reaches frame 15.
	        if (15 == frame) {
	            playSoundSe();
	        }
	    }
		
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
		
	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {
		
	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}

}
