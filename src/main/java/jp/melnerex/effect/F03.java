/*
 * Plays a face effect over a chosen background, with a third frame animation layered on top. The
 * background bitmap is shown through two mesh objects, one driven by a timeline from
 * MESH_ANIM_FILE, and frame animations drawn through OpenGL overlay it. onEffectData registers
 * sounds and creates the three animation objects, onSetBackground builds the meshes and
 * onLoadTexture fills the four textures. onDraw2 binds the textures after a reset and places the
 * face overlay once flag is set. Mesh timeline callbacks choose the sound by timeline name, and
 * the end of the first scr animation chains to the second.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.Bugreport;
import jp.melnerex.core.Debug;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.Util;
import jp.melnerex.meshanimation.MeshObject;
import jp.melnerex.meshanimation.TimelineDataAnim;

public class F03 extends DuffyEffect implements FrameAnimeObject.FrameAnimationListener, MeshObject.MeshAnimationListener {

    private static final String DIR_NAME = "f03";
    /**
     * Rows map by index onto the animations: 0 for _objObj, 1 for _clrObj, 2 for the first _scrObj
     * animation and 3 for the one chained after it in onFrameAnimationEnd.
     */
    private static final String[][] TEXTURE_IMAGES =
    {
        {
            "obj01_0.json"
        },
        {
            "clr01_0.json"
        },
        {
            "scr01_0.json"
        },
        {
            "scr02_0.json"
        },};
    /**
     * Read at the same index as TEXTURE_IMAGES, so it needs one entry per row.
     */
    private static final int[] ANIME_DISTANCE =
    {
        66, 66, 66, 66
    };
    private static final int FRAME_ANIM_ID_01 = 101;
    private static final int FRAME_ANIM_ID_02 = 102;
    /**
     * Both scr ids are compared in onFrameAnimationEnd. The end of 301 is what switches _scrObj to
     * the row-3 texture tagged FRAME_ANIM_ID_SRC_02.
     */
    private static final int FRAME_ANIM_ID_SCR_01 = 301;
    private static final int FRAME_ANIM_ID_SRC_02 = 302;
    private static final String MESH_ANIM_FILE = "f03_01.json";
    /**
     * Passed to _objObj.startAnime when the f03_01 timeline starts.
     */
    private static final int ANIM_OFFSET = 3160;
    /**
     * With both offsets at zero, onDraw2 places _objObj exactly on the mesh area origin. Nonzero
     * values shift it, scaled and rotated with the area.
     */
    private static final float FACE_ANIM_DX = 0;
    private static final float FACE_ANIM_DY = 0;
    private int[] _soundSe;
    private boolean _resetTexture = true;
    /**
     * Starts false and is set only by onEffectReset, so the face mesh waits for a reset before it
     * is placed.
     */
    private boolean _resetMesh = false;
    private FrameAnimeTexture[] _frameAnimeTextures = null;
    private FrameAnimeObject _clrObj = null;
    private FrameAnimeObject _objObj = null;
    private FrameAnimeObject _scrObj = null;
    private Bitmap _backgroundBmp = null;
    private MeshObject _bgMeshObj = null;
    private MeshObject _faceMeshObj = null;
    private TimelineDataAnim _timelineDataAnim = null;

    public F03(Context context) {
        super(context);
    }

    @Override
    public void onEffectReset() {
        _resetTexture = true;
        _resetMesh = true;
    }

    @Override
    public void onEffectPause() {
        // Each mesh call checks for null because _faceMeshObj exists only after onSetBackground
        // has created it and until disposeMeshObjs clears it.
        if (_faceMeshObj != null) {
            _faceMeshObj.pause();
        }
    }

    @Override
    public void onEffectResume() {
        super.onEffectResume();
        if (_faceMeshObj != null) {
            _faceMeshObj.resume();
        }
    }

    @Override
    public void onEffectOff() {
        if (_faceMeshObj != null) {
            _faceMeshObj.stop();
        }
    }

    @Override
    public void onEffectData(EffectData effectData) {
        super.onEffectData(effectData);

        Debug.log("onEffectData: start");

        // Sounds are registered here by file name. Index 0 goes with timeline f03_01 and index 1
        // with f03_02.
        String[] ses =
        {
            "efx_f03_se01.mp3",
            "efx_f03_se02.mp3"
        };
        _soundSe = new int[ses.length];
        for (int i = 0; i < _soundSe.length; i++) {
            _soundSe[i] = setSoundSe(ses[i]);
        }

        _clrObj = new FrameAnimeObject();
        _clrObj.setScale(1.5f);
        _clrObj.setX(480.0f);
        _clrObj.setY(640.0f);

        _objObj = new FrameAnimeObject();
        _objObj.setFrameAnimationListener(this);
        _objObj.setScale(1.5f);

        // _objObj and _scrObj report to this listener, but only _scrObj's end event is acted on.
        _scrObj = new FrameAnimeObject();
        _scrObj.setFrameAnimationListener(this);
        _scrObj.setScale(5f);
        _scrObj.setX(480.0f);
        _scrObj.setY(640.0f);
    }

    @Override
    public void onFilterMethod(String srcPath, String dstPath, String... params) {
        super.onFilterMethod(srcPath, dstPath, params);

        try {
            // The filtered output is a plain copy of the source. A failed copy is logged and
            // otherwise ignored.
            Util.copy2File(srcPath, dstPath);
        } catch (Exception e) {
            Debug.error(e);
        }
    }

    @Override
    public boolean isDrawBackground() {
        return false;
    }

    @Override
    public void onSetBackground(String path) {
        Debug.log("onSetBackground: path = " + path);

        super.onSetBackground(path);

        // Drops the mesh objects and bitmap of any earlier background before new ones are added.
        disposeMeshObjs();

        try {
            // One decoded bitmap backs both meshes, so disposeMeshObjs recycles it only after both
            // are cleared.
            _backgroundBmp = Util.decordBitmapFromLocal(getContext(), path, 1);
            _timelineDataAnim = getTimelineReader().read(MESH_ANIM_FILE);

            _bgMeshObj = new MeshObject();
            _bgMeshObj.setBitmap(_backgroundBmp);
            _bgMeshObj.setScaleType(2);
            _faceMeshObj = new MeshObject();
            // Kept hidden until onDraw2 gives it a timeline and area.
            _faceMeshObj.setVisible(false);
            _faceMeshObj.setBitmap(_backgroundBmp);
            _faceMeshObj.setMeshAnimationListener(this);

            addMeshObject(_bgMeshObj);
            addMeshObject(_faceMeshObj);
        } catch (Exception e) {
            Debug.error(e);
            Debug.showDialog(getContext(), Bugreport.getStackTrace(e), null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposeMeshObjs();
    }

    private void disposeMeshObjs() {
        Debug.log("disposeMeshObjs");

        // Clearing the mesh list first means the bitmap is recycled only after no listed mesh
        // still holds it.
        clearMeshObject();

        _bgMeshObj = null;
        _faceMeshObj = null;
        if (_backgroundBmp != null) {
            _backgroundBmp.recycle();
            _backgroundBmp = null;
        }
    }

    @Override
    public boolean isDoNoFaceEffect() {
        return true;
    }

    @Override
    public void onUpdate() {
        // Animations are not stepped until onDraw2 has bound their textures.
        if (!_resetTexture) {
            _clrObj.update();
            _objObj.update();
            _scrObj.update();
        }
    }

    @Override
    public void onDraw2(GL10 gl, boolean flag, int deviationMode) {
        // After a reset, this first draw binds the textures loaded by onLoadTexture. _clrObj and
        // _scrObj start at once, while _objObj gets its frames but starts only from
        // onMeshAnimationStart.
        if (_resetTexture) {
            _resetTexture = false;

            _clrObj.stop(true);
            _clrObj.setFrameAnimeTexture(_frameAnimeTextures[1], -1, 0);
            _clrObj.startAnime();

            _objObj.stop(true);
            _objObj.setFrameAnimeTexture(_frameAnimeTextures[0], 1, FRAME_ANIM_ID_01);

            _scrObj.stop(true);
            _scrObj.setFrameAnimeTexture(_frameAnimeTextures[2], 1, FRAME_ANIM_ID_SCR_01);
            _scrObj.startAnime();
        }

        // When flag is false, the mesh is not placed, a pending _resetMesh waits, and neither
        // _objObj nor _scrObj is drawn. _clrObj is drawn either way, between those two.
        if (flag) {
            if (_resetMesh) {
                _resetMesh = false;

                _faceMeshObj.setTimeline(_timelineDataAnim);

                MeshAreaData area = getMeshAreData(100);
                _faceMeshObj.setMeshArea(area.getRect(), area.getOx(), area.getOy(), area.getRoate());

                // objScale matches the first frame's texture width to the area width. The fixed
                // offset is scaled with it, turned into an angle and a length, then rotated by the
                // area's rotation. For example, an area 300 wide over a 150-pixel texture gives
                // objScale 2. Offsets of (10, 0) would then become (20, 0), which is length 20 at
                // angle 0, and with a 90-degree area rotation they land at (ox, oy + 20).
                float objScale = area.getRect().width() / (float) _objObj.getFrameAnimeTexture().getFrame(0).getTexture().getWidth();
                float ax = FACE_ANIM_DX * objScale;
                float ay = FACE_ANIM_DY * objScale;
                double angle = Math.atan2(ay, ax);
                double objOffLen =Math.sqrt( ax * ax + ay * ay );
                // Adds the offset's own angle to the area rotation converted from degrees to
                // radians. setRotate below takes the degrees directly.
                double rad = 1.0 * Math.PI * area.getRoate() / 180 + angle;
                float x = (float) (area.getOx() + objOffLen * Math.cos(rad));
                float y = (float) (area.getOy() + objOffLen * Math.sin(rad));
                _objObj.setX(x);
                _objObj.setY(y);
                _objObj.setScale(objScale);
                _objObj.setRotate(area.getRoate());

                // start triggers onMeshAnimationStart, which starts _objObj and plays the sound.
                _faceMeshObj.setVisible(true);
                _faceMeshObj.start();
            }

            _objObj.draw(gl);
        }

        _clrObj.draw(gl);

        if (flag) {
            _scrObj.draw(gl);
        }
    }

    @Override
    public String getDirName() {
        return DIR_NAME;
    }

    @Override
    public void onLoadTexture(GL10 gl) {
        super.onLoadTexture(gl);

        int len = TEXTURE_IMAGES.length;

        // The array persists across reloads. Existing textures are cleared with the current GL
        // object and refilled, and only missing ones are created.
        if (_frameAnimeTextures == null) {
            _frameAnimeTextures = new FrameAnimeTexture[len];
        }

        for (int i = 0; i < len; i++) {
            if (_frameAnimeTextures[i] != null) {
                _frameAnimeTextures[i].clear(gl);
            } else {
                _frameAnimeTextures[i] = new FrameAnimeTexture();
            }

            for (int j = 0; j < TEXTURE_IMAGES[i].length; j++) {
                addFrameAnimeFromTextureAtlas(_frameAnimeTextures[i], gl, DIR_NAME, TEXTURE_IMAGES[i][j], ANIME_DISTANCE[i], isLocalResource());
            }
        }
    }

    @Override
    public void onFrameAnimationStart(FrameAnimeObject obj, int id) {
    }

    @Override
    public void onFrameAnimationEnd(FrameAnimeObject obj, int id) {
        // Chains the scr animation: when the first one ends, the same object switches to the row-3
        // frames with id 302 and starts again. The end of 302 matches no branch.
        if (id == FRAME_ANIM_ID_SCR_01) {
            obj.setFrameAnimeTexture(_frameAnimeTextures[3], -1, FRAME_ANIM_ID_SRC_02);
            obj.startAnime();
        }
    }

    @Override
    public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id, int frame) {
    }

    @Override
    public void onMeshAnimationStart(MeshObject obj, TimelineDataAnim timelineData) {
		// The timeline that started decides the response. f03_01 starts the overlay at ANIM_OFFSET
		// and plays sound 0, f03_02 plays only sound 1, and any other name does nothing.
		String name = timelineData.getName();
        Debug.log("mesh anim start." + name);
		// ラベルにアニメ名が入っている
		if ( name .equals(  "f03_01" )) {
			_objObj.startAnime(ANIM_OFFSET);
			playSoundSe(_soundSe[0]);
		} else if ( name.equals( "f03_02" )) {
			playSoundSe(_soundSe[ 1 ]);
		}
    }

    @Override
    public void onMeshAnimationEnd(MeshObject obj, TimelineDataAnim timelineData) {
    }
}
