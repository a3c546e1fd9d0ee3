/*
 * Builds a bear-and-ribbon scene over the photo: each face gets a head object sized from its eye
 * points, and the number and width of faces pick one of three message variants. onEffectData must
 * run before onLoadTexture, because onLoadTexture loads the atlas groups and then gives the big
 * object its texture. onEffectReset only sets _reset; the next onDrawGL stops and restarts every
 * object with fixed start delays and plays the first sound, while onUpdate pauses.
 * onFrameAnimationEnd swaps each ending one-shot scene animation for its looping counterpart.
 */
package jp.melnerex.effect;

import android.content.Context;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;

public class N13 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener {

    private static final String DIR_NAME = "n13";

    private static final float FACE_DX = 0f;
    private static final float FACE_DY = 0.3f;

    /**
     * Faces at least this wide count toward the maximum love type.
     */
    private static final int LOVE_FACE_WIDTH_MIN = 220;

    /**
     * Base width passed to setFace2 when sizing each head.
     */
    private static final int TEXTURE_BASE_WIDTH = 400;

    /**
     * Message variants. _loveType starts at MIN and is recomputed in every onEffectData.
     */
    private static final int LOVE_TYPE_MIN = 0;
    private static final int LOVE_TYPE_MAX = 2;
    private static final int LOVE_TYPE_DEF = 1;

    /**
     * Indices into TEXTURE_IMAGES, also passed as animation ids that the callbacks compare
     * against. Each one-shot index is followed by its loop index.
     */
    private static final int TEXTURE_INX_OBJ01_HEAD = 0;
    private static final int TEXTURE_INX_SC01_SMALL = 1;
    private static final int TEXTURE_INX_SC02_SMALL_LOOP = 2;
    private static final int TEXTURE_INX_SC03_RIBON = 3;
    private static final int TEXTURE_INX_SC04_RIBON_LOOP = 4;
    private static final int TEXTURE_INX_SC05_MSG_DEF = 5;
    private static final int TEXTURE_INX_SC06_MSG_DEF_LOOP = 6;
    private static final int TEXTURE_INX_SC07_MSG_MAX = 7;
    private static final int TEXTURE_INX_SC08_MSG_MAX_LOOP = 8;
    private static final int TEXTURE_INX_SC09_MSG_MIN = 9;
    private static final int TEXTURE_INX_SC10_MSG_MIN_LOOP = 10;
    private static final int TEXTURE_INX_SC11_BIG = 11;

    private static final String TEXTURE_IMAGES[][] = {
            { "obj01_0.json" },
            { "sc01_0.json", "sc01_1.json", "sc01_2.json" },
            { "sc02_0.json", "sc02_1.json", "sc02_2.json" },
            { "sc03_0.json", "sc03_1.json" },
            { "sc04_0.json" },
            { "sc05_0.json" },
            { "sc06_0.json" },
            { "sc07_0.json" },
            { "sc08_0.json" },
            { "sc09_0.json" },
            { "sc10_0.json" },
            { "sc11_0.json", "sc11_1.json", "sc11_2.json", "sc11_3.json", "sc11_4.json",
                    "sc11_5.json", "sc11_6.json", "sc11_7.json", "sc11_8.json", "sc11_9.json",
                    "sc11_10.json", "sc11_11.json", "sc11_12.json"},

    };
    /**
     * One frame distance per group; it needs as many entries as TEXTURE_IMAGES has rows.
     */
    private static final int ANIME_DISTANCE[] = {
            66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66
    };

    private boolean _reset = false;
    private int _loveType = LOVE_TYPE_MIN;

    private FrameAnimeTexture _frameAnimeTextures[] = null;
    private FaceObject _faceObj[] = null;
    private FrameAnimeObject _scObjSmall = null;
    private FrameAnimeObject _scObjBig = null;
    private FrameAnimeObject _scObjRibon = null;
    private FrameAnimeObject _scObjMsg = null;

    /**
     * Sound ids from setSoundSe. Index 0 plays on reset, index 1 when the big animation starts.
     */
    private int[] _soundSe;

    public N13(Context context) {
        super(context);

        // Both sounds are registered once, at construction.
        final int res_id[] = { R.raw.n13_01_131225, R.raw.n13_02_131225};
        _soundSe = new int[res_id.length];
        for (int i = 0; i < _soundSe.length; ++i) {
            _soundSe[i] = setSoundSe(res_id[i]);
        }
    }

    @Override
    public String[] getFilterFileNames() {
        return new String[] {
                "EFX_N13_clr01.png", "EFX_N13_clr01_mask.png",
                "EFX_N13_clr02.png", "EFX_N13_clr02_mask.png",
        };
    }

    @Override
    public void onFilterMethod(String inputImagePath, String outputImagePath, String... filterFiles) {
        super.onFilterMethod(inputImagePath, outputImagePath, filterFiles);

        // Runs the base handling first, then the N13 image filter with the files listed above.
        ImageFilter.filterN13(inputImagePath, outputImagePath, filterFiles);
    }

    @Override
    public void onEffectReset() {
        // Only flags the reset; the restart needs a GL10, so it waits for the next onDrawGL.
        _reset = true;
    }

    @Override
    public void onEffectData(EffectData data) {

        ArrayList<FaceData> faceDatas = data.getFaces();
        final int faceSize = faceDatas.size();

        _faceObj = new FaceObject[faceSize];

        // Counts faces at least LOVE_FACE_WIDTH_MIN wide, for the love type below.
        int loveFaceCnt = 0;
        for (int inx = 0; inx < faceSize; ++inx) {

            FaceData faceData = faceDatas.get(inx);

            _faceObj[inx] = new FaceObject(inx);
            // Head placement comes from the eye points with base width 400 and a 0.3 vertical
            // offset.
            _faceObj[inx].setFace2(faceData.getEyeLeft(), faceData.getEyeRight(), TEXTURE_BASE_WIDTH, FACE_DX, FACE_DY, false, 0);

            // ハートになるかチェック
            if (faceData.getFace().width() >= LOVE_FACE_WIDTH_MIN) {
                loveFaceCnt++;
            }
        }

        // Two or more faces, at least two of them 220 wide or more, gives MAX. Two or more
        // otherwise gives DEF, and zero or one face gives MIN. Widths 250, 230, 100 give MAX; 250,
        // 100 give DEF; a single 300-wide face gives MIN.
        if (faceSize >= 2) {
            if (loveFaceCnt >= 2) {
                _loveType = LOVE_TYPE_MAX;
            } else {
                _loveType = LOVE_TYPE_DEF;
            }
        } else {
            _loveType = LOVE_TYPE_MIN;
        }

        // All four scene objects share the center (480, 640) and scale 2. The big one's texture is
        // set in onLoadTexture, the others' in onDrawGL.
        float resX = 480.0f;
        float resY = 640.0f;
        _scObjSmall = new FrameAnimeObject();
        _scObjSmall.setFrameAnimationListener(this);
        _scObjSmall.setX(resX);
        _scObjSmall.setY(resY);
        _scObjSmall.setScale(2.0f);

        _scObjBig = new FrameAnimeObject();
        _scObjBig.setFrameAnimationListener(this);
        _scObjBig.setX(resX);
        _scObjBig.setY(resY);
        _scObjBig.setScale(2.0f);

        _scObjRibon = new FrameAnimeObject();
        _scObjRibon.setFrameAnimationListener(this);
        _scObjRibon.setX(resX);
        _scObjRibon.setY(resY);
        _scObjRibon.setScale(2.0f);

        _scObjMsg = new FrameAnimeObject();
        _scObjMsg.setFrameAnimationListener(this);
        _scObjMsg.setX(resX);
        _scObjMsg.setY(resY);
        _scObjMsg.setScale(2.0f);

    }

    @Override
    public void onUpdate() {
        // While a reset is pending, objects hold still until onDrawGL has restarted them.
        if (_reset) {
            return;
        }

        final int faceSize = _faceObj.length;
        for (int inx = 0; inx < faceSize; ++inx) {
            _faceObj[inx].update();
        }
        _scObjBig.update();
        _scObjSmall.update();
        _scObjMsg.update();
        _scObjRibon.update();

    }

    @Override
    public void onDrawGL(GL10 gl10) {

        if (_reset) {
            // Cleared first so the restart below runs once per reset.
            _reset = false;

            // 頭
            for (FaceObject faceObj : _faceObj) {
                // Heads play once; id 0 has no end handling, so they get no loop.
                faceObj.stop(true);
                faceObj.setFrameAnimeTexture(
                        _frameAnimeTextures[TEXTURE_INX_OBJ01_HEAD], 1, TEXTURE_INX_OBJ01_HEAD);
                faceObj.startAnime();
            }

            // クマ
            _scObjSmall.stop(true);
            _scObjSmall.setFrameAnimeTexture(
                    _frameAnimeTextures[TEXTURE_INX_SC01_SMALL], 1, TEXTURE_INX_SC01_SMALL);
            _scObjSmall.startAnime();

            // Stopped on every reset, but restarted after 4500 only for MAX, so its start sound
            // plays only then.
            _scObjBig.stop(true);
            if (_loveType == LOVE_TYPE_MAX) {
                _scObjBig.startAnime(4500);
            }

            // リボン
            _scObjRibon.stop(true);
            _scObjRibon.setFrameAnimeTexture(
                    _frameAnimeTextures[TEXTURE_INX_SC03_RIBON], 1, TEXTURE_INX_SC03_RIBON);
            // The ribbon starts after 2700 and loops once its one-shot ends.
            _scObjRibon.startAnime(2700);

            // メッセージ
            _scObjMsg.stop(true);
            // Picks the message group for the love type; any other value falls back to MIN.
            switch (_loveType) {
                case LOVE_TYPE_DEF:
                    _scObjMsg.setFrameAnimeTexture(
                            _frameAnimeTextures[TEXTURE_INX_SC05_MSG_DEF], 1, TEXTURE_INX_SC05_MSG_DEF);
                    break;
                case LOVE_TYPE_MAX:
                    _scObjMsg.setFrameAnimeTexture(
                            _frameAnimeTextures[TEXTURE_INX_SC07_MSG_MAX], 1, TEXTURE_INX_SC07_MSG_MAX);
                    break;
                case LOVE_TYPE_MIN:
                default:
                    _scObjMsg.setFrameAnimeTexture(
                            _frameAnimeTextures[TEXTURE_INX_SC09_MSG_MIN], 1, TEXTURE_INX_SC09_MSG_MIN);
                    break;
            }
            // Whichever message group is chosen starts after 3030.
            _scObjMsg.startAnime(3030);

            // サウンド再生
            playSoundSe(_soundSe[0]);
        }

        // 頭
        for (FaceObject faceObj : _faceObj) {
            // Each frame draws heads, big, small, ribbon and message, in that order.
            faceObj.draw(gl10);
        }

        // ハート
        _scObjBig.draw(gl10);

        // クマ
        _scObjSmall.draw(gl10);

        // リボン
        _scObjRibon.draw(gl10);

        // メッセージ
        _scObjMsg.draw(gl10);
    }

    @Override
    public void onEffectOff() {
        // Only the base shutdown runs; this effect plays its sounds through playSoundSe and starts
        // no BGM.
        super.onEffectOff();
    }

    @Override
    public String getDirName() {
        return DIR_NAME;
    }

    @Override
    public void onLoadTexture(GL10 gl10) {

        int animeSize = TEXTURE_IMAGES.length;
        // Created once; later loads clear and refill the same FrameAnimeTexture objects.
        if (_frameAnimeTextures == null) _frameAnimeTextures = new FrameAnimeTexture[animeSize];

        // アニメーションテクスチャ作成
        for (int anmeInx = 0; anmeInx < animeSize; ++anmeInx) {

            if (_frameAnimeTextures[anmeInx] != null) {
                _frameAnimeTextures[anmeInx].clear(gl10);
            } else {
                _frameAnimeTextures[anmeInx] = new FrameAnimeTexture();
            }

            for (int inx = 0; inx < TEXTURE_IMAGES[anmeInx].length; ++inx) {
                addFrameAnimeFromTextureAtlas(
                        _frameAnimeTextures[anmeInx],
                        gl10,
                        DIR_NAME,
                        TEXTURE_IMAGES[anmeInx][inx],
                        ANIME_DISTANCE[anmeInx],
                        isLocalResource());
            }
        }

        // 初期設定
        _scObjBig.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC11_BIG], 1, TEXTURE_INX_SC11_BIG);
    }

    @Override
    public void onFrameAnimationStart(FrameAnimeObject animeObj, int nextId) {

        // Plays the second sound when the big animation starts; only the MAX case starts it.
        if (nextId == TEXTURE_INX_SC11_BIG) {
            playSoundSe(_soundSe[1]);
        }
    }

    @Override
    public void onFrameAnimationEnd(FrameAnimeObject animeObj, int nextId) {
        // Each one-shot id is replaced on the same object by the next index, its loop, with count
        // -1, then restarted. Loop ids, head id 0 and big id 11 fall through with no action.
        if (nextId == TEXTURE_INX_SC01_SMALL) {
            animeObj.setFrameAnimeTexture(
                    _frameAnimeTextures[TEXTURE_INX_SC02_SMALL_LOOP], -1, TEXTURE_INX_SC02_SMALL_LOOP);
            animeObj.startAnime();
        } else if (nextId == TEXTURE_INX_SC03_RIBON) {
            animeObj.setFrameAnimeTexture(
                    _frameAnimeTextures[TEXTURE_INX_SC04_RIBON_LOOP], -1, TEXTURE_INX_SC04_RIBON_LOOP);
            animeObj.startAnime();
        } else if (nextId == TEXTURE_INX_SC05_MSG_DEF) {
            animeObj.setFrameAnimeTexture(
                    _frameAnimeTextures[TEXTURE_INX_SC06_MSG_DEF_LOOP], -1, TEXTURE_INX_SC06_MSG_DEF_LOOP);
            animeObj.startAnime();
        } else if (nextId == TEXTURE_INX_SC07_MSG_MAX) {
            animeObj.setFrameAnimeTexture(
                    _frameAnimeTextures[TEXTURE_INX_SC08_MSG_MAX_LOOP], -1, TEXTURE_INX_SC08_MSG_MAX_LOOP);
            animeObj.startAnime();
        } else if (nextId == TEXTURE_INX_SC09_MSG_MIN) {
            animeObj.setFrameAnimeTexture(
                    _frameAnimeTextures[TEXTURE_INX_SC10_MSG_MIN_LOOP], -1, TEXTURE_INX_SC10_MSG_MIN_LOOP);
            animeObj.startAnime();
        }
    }

    @Override
    public void onFrameAnimationChangeFrame(FrameAnimeObject animeObj, int animeId, int frame) {

    }
}
