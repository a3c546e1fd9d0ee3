/*
 * Builds a name-plate effect: faces whose centers lie outside a fixed rectangle are dropped, the
 * rest are put in a seeded random order, and each gets a plate, a message sprite and a text sprite
 * placed half a face height below its center. onEffectData must run before onLoadTexture, because
 * onLoadTexture loads the atlas groups, appends a rewind to group 0 and then assigns the scene
 * texture to _scObj. onEffectReset only raises _reset; the next onDrawGL does the GL work (text
 * textures, alpha loci, animations, BGM) while onUpdate pauses. Listener callbacks then chain the
 * sequence: the scene's end starts the messages, and the last plate's end starts them again.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.animation.Locus;
import jp.melnerex.animation.LocusAnimation;
import jp.melnerex.core.Debug;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;

public class N12 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener {

    /**
     * Asset folder for every atlas loaded in onLoadTexture; also returned by getDirName.
     */
    private static final String DIR_NAME = "n12_2";

    private static final float FACE_DX = 0f;
    /**
     * Offsets in face widths and heights from the face center. With 0.5, a face 200 high centered
     * at y 400 anchors its objects at y 500.
     */
    private static final float FACE_DY = 0.5f;

    /**
     * Indices into TEXTURE_IMAGES and _frameAnimeTextures. Each row of TEXTURE_IMAGES is one
     * group, and its files become the frames of one FrameAnimeTexture in file order.
     */
    private static final int TEXTURE_INX_OBJ01_GLASS_BACK = 0;
    private static final int TEXTURE_INX_OBJ02_WHITEBOARD = 1;
    private static final int TEXTURE_INX_OBJ03_MASSAGE = 2;
    private static final int TEXTURE_INX_OBJ04_TABLE = 3;
    private static final int TEXTURE_INX_OBJ05_SW = 4;
    private static final int TEXTURE_INX_OBJ06_PIN = 5;
    private static final int TEXTURE_INX_OBJ07_PLANT = 6;
    private static final int TEXTURE_INX_OBJ08_COVER = 7;
    private static final int TEXTURE_INX_SC01 = 8;
    private static final int TEXTURE_INX_SC02 = 9;
    private static final String TEXTURE_IMAGES[][] = {
            { "obj01_0.json" },
            { "obj02_0.json" },
            { "obj03_0.json", "obj03_1.json", "obj03_2.json", "obj03_3.json", "obj03_4.json",
                    "obj03_5.json", "obj03_6.json", "obj03_7.json", "obj03_8.json", "obj03_9.json" },
            { "obj04_0.json" },
            { "obj05_0.json", "obj05_1.json", "obj05_2.json", "obj05_3.json", "obj05_4.json" },
            { "obj06_0.json" },
            { "obj07_0.json", "obj07_1.json", "obj07_2.json", "obj07_3.json", "obj07_4.json" },
            { "obj08_0.json" },
            { "sc01_0.json", "sc01_1.json", "sc01_2.json", "sc01_3.json", "sc01_4.json", "sc01_5.json",
                    "sc01_6.json", "sc01_7.json", "sc01_8.json", "sc01_9.json", "sc01_10.json",
                    "sc01_11.json", "sc01_12.json", "sc01_13.json", "sc01_14.json", "sc01_15.json",
                    "sc01_16.json", "sc01_17.json", "sc01_18.json", "sc01_19.json", "sc01_20.json",
                    "sc01_21.json", "sc01_22.json", "sc01_23.json", "sc01_24.json", "sc01_25.json",
                    "sc01_26.json", "sc01_27.json", "sc01_28.json", "sc01_29.json", "sc01_30.json",
                    "sc01_31.json", "sc01_32.json", "sc01_33.json", "sc01_34.json", "sc01_35.json",
                    "sc01_36.json", "sc01_37.json", "sc01_38.json", "sc01_39.json" },
            { "sc02_0.json" },
    };
    /**
     * One frame distance per group. onLoadTexture indexes this with the same group index as
     * TEXTURE_IMAGES, so it needs one entry per row.
     */
    private static final int ANIME_DISTANCE[] = {
            66, 66, 66, 66, 66, 66, 66, 66, 66, 66
    };

    private static final int IMAGE_PLATE_DX = 0;
    private static final int IMAGE_PLATE_DY = 0;
    private static final int IMAGE_MSG_DX = 0;
    private static final int IMAGE_MSG_DY = 0;
    /**
     * Pixel offsets added to the anchor; only the text is shifted, 14 left and 55 down.
     */
    private static final int IMAGE_TEXT_DX = -14;
    private static final int IMAGE_TEXT_DY = 55;

    /**
     * LAST_ANIME_ID tags the plate of the final face so its end callback can be told apart from
     * the other ids in use (0, 2 and 8); it must not equal any of them.
     */
    private static final int LAST_ANIME_ID = 10000;
    private static final int SHOW_ANIME_DISTANCE = 2000;
    private static final int NEXT_NAME_ANIME_DELAY = 2000;

    // 傾き
    private static final float TEXT_ROTATE = 2.7f;

    /**
     * Set by onEffectReset and cleared by onDrawGL once it has rebuilt the animations; while it is
     * set, onUpdate advances nothing.
     */
    private boolean _reset = false;

    /**
     * Filled by onLoadTexture and refilled in place on later loads. The three per-face arrays
     * below are parallel: index i belongs to the i-th face after shuffling.
     */
    private FrameAnimeTexture _frameAnimeTextures[] = null;
    private FrameAnimeObject _scObj = null;

    private StringTextureAnimeObject _textObjs[] = null;
    private FrameAnimeObject _plateObjs[] = null;
    private FrameAnimeObject _msgObjs[] = null;

    public N12(Context context) {
        super(context);
    }

    @Override
    public String[] getFilterFileNames() {
        return new String[] {
                "EFX_N12_clr01.png", "EFX_N12_clr01_mask.png",
                "EFX_N12_clr02.png", "EFX_N12_clr02_mask.png",
                "EFX_N12_clr03.png", "EFX_N12_clr03_mask.png",
        };
    }

    @Override
    public void onFilterMethod(String inputImagePath, String outputImagePath, String... filterFiles) {
        super.onFilterMethod(inputImagePath, outputImagePath, filterFiles);

        // Runs the base handling first, then the N12 image filter with the color and mask files
        // listed above.
        ImageFilter.filterN12(inputImagePath, outputImagePath, filterFiles);
    }

    @Override
    public void onEffectReset() {
        // Only flags the reset; the rebuild needs a GL10, so it waits for the next onDrawGL.
        _reset = true;
    }

    /**
     * 顔位置が指定範囲外に有る物は削除する
     */
    private void removeFaceOutOfRange(EffectData data)
    {
        ArrayList<FaceData> faceDatas = data.getFaces();

        // プレートが表示される範囲を指定
        RectF range = new RectF(204.0f, 80.0f, 753.0f, 984.0f);
        // The index advances only when a face is kept, because a removal shifts the next face into
        // the same slot.
        for(int inx = 0; inx < faceDatas.size();) {

            RectF faceCenter = faceDatas.get(inx).getFace();
            // A 1x1 rect at the center is tested with RectF.contains, so a face stays only when
            // its center x lies in [204, 752] and y in [80, 983]. A center at x 753 gives right
            // 754 and is removed.
            faceCenter = new RectF(faceCenter.centerX(), faceCenter.centerY(),
                                   faceCenter.centerX() + 1, faceCenter.centerY() + 1);

            // 範囲外なら削除
            // 範囲内なら次へ
            if (range.contains(faceCenter) == false)
                faceDatas.remove(inx);
            else
                inx++;
        }
    }

    @Override
    public void onEffectData(EffectData data) {

        // 指定範囲外の顔を削除
        removeFaceOutOfRange(data);

        ArrayList<FaceData> faceDatas = data.getFaces();
        // FaceComparator answers at random, so this shuffles the faces. The order decides which
        // face is last, gets LAST_ANIME_ID and starts latest.
        Collections.sort(faceDatas, new FaceComparator());

        final int faceSize = faceDatas.size();

        _plateObjs = new FrameAnimeObject[faceSize];
        _msgObjs = new FrameAnimeObject[faceSize];
        _textObjs = new StringTextureAnimeObject[faceSize];
        // With no faces left, all three arrays are empty and only the scene object is built.
        for (int inx = 0; inx < faceSize; ++inx) {

            FaceData faceData = faceDatas.get(inx);
            float x = faceData.getFace().centerX() + faceData.getFace().width() * FACE_DX;
            float y = faceData.getFace().centerY() + faceData.getFace().height() * FACE_DY;

            // Plate and message share the anchor and a 1.5 scale. The message and text start fully
            // transparent and are shown by their alpha loci.
            _plateObjs[inx] = new FrameAnimeObject();
            _plateObjs[inx].setFrameAnimationListener(this);
            _plateObjs[inx].setScale(1.5f);
            _plateObjs[inx].setX(x + IMAGE_PLATE_DX);
            _plateObjs[inx].setY(y + IMAGE_PLATE_DY);

            _msgObjs[inx] = new FrameAnimeObject();
            _msgObjs[inx].setFrameAnimationListener(this);
            _msgObjs[inx].setScale(1.5f);
            _msgObjs[inx].setX(x + IMAGE_MSG_DX);
            _msgObjs[inx].setY(y + IMAGE_MSG_DY);
            _msgObjs[inx].setAlpha(0.0f);

            _textObjs[inx] = new StringTextureAnimeObject();
            _textObjs[inx].setScale(1.0f);
            _textObjs[inx].setX(x + IMAGE_TEXT_DX);
            _textObjs[inx].setY(y + IMAGE_TEXT_DY);
            _textObjs[inx].setAlpha(0.0f);
            _textObjs[inx].setRotate(TEXT_ROTATE);
        }

        // Scene object centered at (480, 640) with scale 2. Its texture is set in onLoadTexture,
        // so that method must run after this one.
        _scObj = new FrameAnimeObject();
        _scObj.setFrameAnimationListener(this);
        _scObj.setX(480.0f);
        _scObj.setY(640.0f);
        _scObj.setScale(2.0f);
    }

    /**
     * 名前を取得
     * @return 入力name
     */
    private String getInputText() {

        // Passes the base class's getText through unchanged.
        String inputText = getText();

        return inputText;
    }

    @Override
    public void onUpdate() {
        // While a reset is pending, objects hold still until onDrawGL has restarted them.
        if (_reset) {
            return;
        }

        final int faceSize = _plateObjs.length;
        for (int inx = 0; inx < faceSize; ++inx) {
            _plateObjs[inx].update();
            _textObjs[inx].update();
            _msgObjs[inx].update();
        }

        _scObj.update();
    }

    @Override
    public void onDrawGL(GL10 gl10) {

        // 名前更新
        if (_reset) {
            // Cleared first so the rebuild below runs once per reset.
            _reset = false;

            // テキスト作成
            String inputText = getInputText();
            Debug.log("N12 text = " + inputText);

            // -- 文字列
            // フォント
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "font_n12.otf");
            // テクスチャ作成
            for (StringTextureAnimeObject texhObj : _textObjs) {
                // Each face gets its own texture of the same string, color and size 28, drawn with
                // the font loaded from assets on every reset.
                texhObj.create(gl10, inputText, 0xffffcd6a, 28.0f, typeface);
            }

            // Seeded from getRandomSeed, so the same seed picks the same message groups for the
            // faces.
            Random rand = new Random(getRandomSeed());

            // Message alpha stays 1.0 through the first four points and drops to 0.0 at the last,
            // whose second value is SHOW_ANIME_DISTANCE / 10 = 200.
            Locus msgLocus = new Locus(0);
            msgLocus.addPoint(1.0f, 0);
            msgLocus.addPoint(1.0f, 462);
            msgLocus.addPoint(1.0f, SHOW_ANIME_DISTANCE);
            msgLocus.addPoint(1.0f, 132);
            msgLocus.addPoint(0.0f, SHOW_ANIME_DISTANCE / 10);

            // Name alpha starts and ends at 0.0 with 1.0 in between, so the name is hidden, shown,
            // then hidden again.
            Locus nameTextlocus = new Locus(0);
            nameTextlocus.addPoint(0.0f, 0);
            nameTextlocus.addPoint(0.0f, 330);
            nameTextlocus.addPoint(1.0f, 132);
            nameTextlocus.addPoint(1.0f, SHOW_ANIME_DISTANCE);
            nameTextlocus.addPoint(1.0f, 132);
            nameTextlocus.addPoint(0.0f, 100);

            final int faceSize = _plateObjs.length;
            for (int faceInx = 0; faceInx < faceSize; ++faceInx) {

                _plateObjs[faceInx].stop(true);
                // Only the last face's plate carries LAST_ANIME_ID. The others use 0, which
                // onFrameAnimationEnd ignores; with 3 faces, index 2 gets 10000.
                int animeId = 0;
                if (faceInx == faceSize - 1) {
                    animeId = LAST_ANIME_ID;
                }
                _plateObjs[faceInx].setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ01_GLASS_BACK], 1, animeId);

                LocusAnimation msglAnimationlocus = new LocusAnimation();
                msglAnimationlocus.setLocus(msgLocus, 0);

                _msgObjs[faceInx].stop(true);
                // rand.nextInt(3) * 2 is 0, 2 or 4, picking group 2, 4 or 6. The id is always 2,
                // so onFrameAnimationStart reacts whichever group is picked.
                _msgObjs[faceInx].setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ03_MASSAGE + rand.nextInt(3) * 2], 1, 2);
                _msgObjs[faceInx].setAlphaAnime(msglAnimationlocus);

                _textObjs[faceInx].stop();

                _textObjs[faceInx].setAlphaAnime(nameTextlocus);
                // Texts get their alpha locus and a delay of 30 here; they start only in
                // startMessage.
                _textObjs[faceInx].setAnimationDelay(30);
            }

            // The scene starts now; its end, with id 8 from onLoadTexture, starts the per-face
            // sequence.
            _scObj.stop(true);
            _scObj.startAnime();

            // サウンド再生（BGM)
            playSoundBgm(R.raw.n12_02_131006, false);
        }

        // Scene first, then each face's plate, message and text in that order.
        _scObj.draw(gl10);

        final int faceSize = _plateObjs.length;
        for (int inx = 0; inx < faceSize; ++inx) {
            _plateObjs[inx].draw(gl10);
            _msgObjs[inx].draw(gl10);
            _textObjs[inx].draw(gl10);
        }
    }

    @Override
    public void onEffectOff() {
        // After the base shutdown, the BGM started on reset is stopped.
        super.onEffectOff();

        // BGM停止
        stopBgm();

    }

    @Override
    public String getDirName() {
        return DIR_NAME;
    }

    @Override
    public void onLoadTexture(GL10 gl10) {

        // The array is created once; later loads clear and refill the same FrameAnimeTexture
        // objects.
        int animeSize = TEXTURE_IMAGES.length;
        if (_frameAnimeTextures == null)
            _frameAnimeTextures = new FrameAnimeTexture[animeSize];

        // アニメーションテクスチャ作成
        for (int anmeInx = 0; anmeInx < animeSize; ++anmeInx) {

            if (_frameAnimeTextures[anmeInx] != null)
                _frameAnimeTextures[anmeInx].clear(gl10);
            else
                _frameAnimeTextures[anmeInx] = new FrameAnimeTexture();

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

        // 巻き戻し処理
        final int WAIT_FRAME = 30;
        final int BASE_ID = 0;
        // Taken before appending, so the rewind copies only the frames just loaded.
        int animeLength = _frameAnimeTextures[BASE_ID].size();
        // Appends 30 copies of the last frame, then every frame from last to first. Loaded frames
        // f0..f4 become f0..f4, f4 ×30, f4..f0: 40 frames in all.
        for (int inx = WAIT_FRAME - 1; inx >= 0; --inx) {
            _frameAnimeTextures[BASE_ID].addFrame(
                    _frameAnimeTextures[BASE_ID].getFrame(animeLength - 1).getTexture(),
                    ANIME_DISTANCE[BASE_ID]);
        }

        // Second half of the rewind, walking back from the last loaded frame to the first.
        for (int inx = animeLength - 1; inx >= 0; --inx) {
            _frameAnimeTextures[BASE_ID].addFrame(
                    _frameAnimeTextures[BASE_ID].getFrame(inx).getTexture(),
                    ANIME_DISTANCE[BASE_ID]);
        }

        // 初期設定
        _scObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC01], 1, TEXTURE_INX_SC01);
    }

    // 顔順序
    private class FaceComparator implements Comparator<FaceData> {
        /**
         * Created per comparator from getRandomSeed, so each sort restarts the same random
         * sequence.
         */
        private Random rand;

        public FaceComparator() {
            rand = new Random(getRandomSeed());
        }

        @Override
        public int compare(FaceData faceData, FaceData faceData2) {
            // Ignores both faces and returns 1 or -1 at random; it never returns 0.
            int result[] = { 1, -1 };
            int inx = rand.nextInt(2);
            return result[inx];
        }
    }

    @Override
    public void onFrameAnimationStart(FrameAnimeObject animeObj, int nextId) {
        // Every message object is given id 2, so this sound plays whenever any message animation
        // starts.
        if (nextId == TEXTURE_INX_OBJ03_MASSAGE) {
            playSoundBgm(R.raw.n12_01_131006, false);
        }
    }

    @Override
    public void onFrameAnimationEnd(FrameAnimeObject animeObj, int nextId) {
        // The scene's end starts messages at once. The last plate's end starts them again after
        // NEXT_NAME_ANIME_DELAY, and since that plate ends again each round, the sequence repeats.
        if (nextId == TEXTURE_INX_SC01) {
            startMessage(0);
        } else if (nextId == LAST_ANIME_ID) {
            startMessage(NEXT_NAME_ANIME_DELAY);
        }
    }

    private void startMessage(int delay) {

        for (int inx = 0; inx < _plateObjs.length; ++inx) {
            // Faces are staggered by 2 * NEXT_NAME_ANIME_DELAY = 4000. With delay 0 and three
            // faces the starts are 0, 4000 and 8000; with delay 2000 they are 2000, 6000 and
            // 10000.
            int startDelay = delay + inx * NEXT_NAME_ANIME_DELAY * 2;
            _plateObjs[inx].startAnime(startDelay);
            _msgObjs[inx].startAnime(startDelay);
            // The message object gets both startAnime and start with the same delay as its plate
            // and text.
            _msgObjs[inx].start(startDelay);
            _textObjs[inx].start(startDelay);
        }
    }

    @Override
    public void onFrameAnimationChangeFrame(FrameAnimeObject animeObj, int animeId, int frame) {

    }
}
