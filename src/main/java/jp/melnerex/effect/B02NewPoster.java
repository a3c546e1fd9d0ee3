/*
 * Plays a two-stage frame animation placed by a poster matrix, and saves the photo unchanged.
 * onEffectData takes the matrix from the effect data, or else the inherited poster matrix, and
 * creates the animation object. onLoadTexture fills two texture groups: six atlas files for the
 * first and one for the second. After onEffectReset, the next onUpdate starts the first group, and
 * when it ends onFrameAnimationEnd switches the same object to the second group. Nothing loads or
 * updates until a matrix has been found.
 */
package jp.melnerex.effect;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.Debug;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.Util;

/**
 * ニューポスター
 */
public class B02NewPoster extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener{

    private static final String DIR_NAME = "b02"; //リソースディレクトリ名
    /** エフェクト加工画像の幅 */
    public static final int EFFECT_IMAGE_WIDTH = 575;

    /** エフェクト加工画像の高さ */
    public static final int EFFECT_IMAGE_HEIGHT = 500;
    
    /**
     * Two groups: the first built from six atlas files, the second from one.
     */
    private static final int[] IMAGE_OBJ_NUM = {6,1};
    
    private FrameAnimeTexture[] _frameAnimeTexture = null;
    private FrameAnimeObject _animeObject = null;
    /**
     * Set by onEffectReset and consumed by onUpdate; drawing is held back while it is pending.
     */
    private boolean _reset = false;
    private static final int ANIME_DISTANCE = 66;

	public B02NewPoster(Context context) {
		super(context);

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
		float[] m = data.getPosterMatrix();
		// Falls back to the inherited poster matrix when the data has none; if both are null, the
		// existing animation object stays as it is.
		if (null == m) {
		    m = getPosterMatrix();
		}
        if (null != m) {
            // The chosen matrix is stored back through setPosterMatrix before a new animation
            // object is built from it.
            setPosterMatrix(m);
            _animeObject = new FrameAnimeObject();
            _animeObject.setMatrix(m);
            _animeObject.setFrameAnimationListener(this);
        }
	}

	@Override
	public void onUpdate() {
        if (null != _animeObject) {
            if (_reset) {
                _reset = false;
                // Starts the first group with id 0, which is the id onFrameAnimationEnd waits for
                // before switching to the second group.
                _animeObject.setFrameAnimeTexture(_frameAnimeTexture[0], 1, 0);
                _animeObject.startAnime();
            }
            _animeObject.update();
        }
	}

	@Override
	public void onDrawGL(GL10 gl) {
        if (null != _animeObject && !_reset) {
            _animeObject.draw(gl);
        }
	}

	@Override
	public void onLoadTexture(GL10 gl) {
        if (null != _animeObject) {
            String[][] files = new String[IMAGE_OBJ_NUM.length][];
            for (int i = 0; i < IMAGE_OBJ_NUM.length; i++) {
                files[i] = new String[IMAGE_OBJ_NUM[i]];
                for (int j = 0; j < IMAGE_OBJ_NUM[i]; j++) {
                    // Gives obj01_0.json to obj01_5.json for the first group and obj02_0.json for
                    // the second.
                    files[i][j] = "obj0" + (i+1) + "_" + j + ".json";
                }
            }

            for (int i = 0; i < IMAGE_OBJ_NUM.length; i++) {
                if (null != _frameAnimeTexture[i]) {
                    _frameAnimeTexture[i].clear(gl);
                }
                for (int f = 0; f < files[i].length; f++) {
                    addFrameAnimeFromTextureAtlas(_frameAnimeTexture[i], gl, DIR_NAME, files[i][f], ANIME_DISTANCE, 0, isLocalResource(), true);
                }
                Debug.log(files[i] + " load ok.");
            }
        }
	}

	@Override
	public void onFilter(String srcPath, String dstPath) throws Exception {
	    // The saved image is a direct copy of the source, without the animation.
	    Util.copy2File(srcPath, dstPath);
	}

	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int id) {
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
	    // 1つ目のアニメ終了後、2つ目のアニメに切り替える
	    if (0 == id) {
	        // Only the end of id 0 triggers this switch; the second group runs with id 1, so its
	        // own end does not switch again.
	        _animeObject.setFrameAnimeTexture(_frameAnimeTexture[1], -1, 1);
	        _animeObject.startAnime();
	    }
	}

	@Override
	public String getDirName() {
		return DIR_NAME;
	}

	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id,
			int index) {
		
	}

}
