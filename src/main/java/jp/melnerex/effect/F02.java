/*
 * Plays a face effect over a chosen background. The background bitmap is shown through two mesh
 * objects, one of which runs a timeline read from a JSON file, and two frame animations drawn
 * through OpenGL sit over it. onEffectData creates the frame animation objects, onSetBackground
 * builds the meshes and onLoadTexture fills the textures. After a reset, the first onDraw2 binds
 * the textures. The first onDraw2 with flag set places the overlay on the mesh area and starts the
 * mesh. Starting the mesh fires onMeshAnimationStart, which starts the overlay animation and plays
 * the sound, so the two begin together.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.Bugreport;
import jp.melnerex.core.Debug;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.Util;
import jp.melnerex.meshanimation.MeshObject;
import jp.melnerex.meshanimation.TimelineDataAnim;

public class F02 extends DuffyEffect implements FrameAnimeObject.FrameAnimationListener, MeshObject.MeshAnimationListener
{

    private static final String DIR_NAME = "f02";
    /**
     * Each row becomes one FrameAnimeTexture holding the frames of every atlas file listed in it.
     * In onDraw2, row 0 feeds _objObj and row 1 feeds _clrObj, so reordering the rows changes
     * which object gets which frames.
     */
    private static final String[][] TEXTURE_IMAGES =
    {
        {
            "obj01_0.json"
        },
        {
            "clr01_0.json"
        },};
    /**
     * Holds one value per row of TEXTURE_IMAGES, read at the same index in onLoadTexture, so both
     * arrays must keep the same length.
     */
    private static final int[] ANIME_DISTANCE =
    {
        66, 66
    };
    private static final int FRAME_ANIM_ID_01 = 101;
    private static final int FRAME_ANIM_ID_02 = 102;
    /**
     * Evaluates to 2566 and is passed to startAnime when the mesh timeline starts.
     */
    private static final int ANIM_OFFSET = 256 * 10 + 6;
    /**
     * Sound handles returned by setSoundSe, in the same order as the resource ids registered in
     * the constructor.
     */
    private int[] _soundSe;
    /**
     * Stays true until onDraw2 has bound the textures. onUpdate skips stepping the animations
     * while it is set, so no object is updated before it has frames.
     */
    private boolean _resetTexture = true;
    /**
     * Starts false and is set only by onEffectReset, so the mesh is not placed or started until a
     * reset has happened.
     */
    private boolean _resetMesh = false;
    private FrameAnimeTexture[] _frameAnimeTextures = null;
    private FrameAnimeObject _clrObj = null;
    private FrameAnimeObject _objObj = null;
    private Bitmap _backgroundBmp = null;
    private MeshObject _bgMeshObj = null;
    private MeshObject _faceMeshObj = null;
    private TimelineDataAnim _timelineDataAnim = null;

    public F02(Context context)
    {
        super(context);

        // Registers each sound once per instance; index 0 is played from onMeshAnimationStart.
        int[] ses =
        {
            R.raw.f02_se01
        };
        _soundSe = new int[ses.length];
        for (int i = 0; i < _soundSe.length; i++)
            _soundSe[i] = setSoundSe(ses[i]);
    }

    @Override
    public void onEffectReset()
    {
        _resetTexture = true;
        _resetMesh = true;
    }

    @Override
    public void onEffectPause()
    {
        _faceMeshObj.pause();
    }

    @Override
    public void onEffectResume()
    {
        super.onEffectResume();
        _faceMeshObj.resume();
    }

    @Override
    public void onEffectOff()
    {
        _faceMeshObj.stop();
    }

    @Override
    public void onEffectData(EffectData effectData)
    {
        super.onEffectData(effectData);

        Debug.log("onEffectData: start");

        // _clrObj keeps a fixed position, while _objObj gets its position, scale and rotation
        // later from the mesh area in onDraw2. Only _objObj reports to this listener.
        _clrObj = new FrameAnimeObject();
        _clrObj.setScale(1.5f);
        _clrObj.setX(480.0f);
        _clrObj.setY(640.0f);

        _objObj = new FrameAnimeObject();
        _objObj.setFrameAnimationListener(this);
        _objObj.setScale(1.5f);
    }

    @Override
    public void onFilterMethod(String srcPath, String dstPath, String... params)
    {
        super.onFilterMethod(srcPath, dstPath, params);

        try
        {
            // The filter stage leaves the image unchanged by copying source to destination. A
            // failed copy is only logged, so the caller gets no error.
            Util.copy2File(srcPath, dstPath);
        }
        catch (Exception e)
        {
            Debug.error(e);
        }
    }

    @Override
    public boolean isDrawBackground()
    {
        return false;
    }

    @Override
    public void onSetBackground(String path)
    {
        Debug.log("onSetBackground: path = " + path);

        super.onSetBackground(path);

        // Drops the mesh objects and bitmap of any earlier background before new ones are added.
        disposeMeshObjs();

        try
        {
            // Both mesh objects share this one decoded bitmap, which is why disposeMeshObjs
            // recycles it only after the meshes are cleared.
            _backgroundBmp = Util.decordBitmapFromLocal(getContext(), path, 1);
            _timelineDataAnim = getTimelineReader().read("f02_01.json");

            _bgMeshObj = new MeshObject();
            _bgMeshObj.setBitmap(_backgroundBmp);
            _bgMeshObj.setScaleType(2);
            _faceMeshObj = new MeshObject();
            // The face mesh stays hidden until onDraw2 has given it its timeline and area, so it
            // never shows at a default placement.
            _faceMeshObj.setVisible(false);
            _faceMeshObj.setBitmap(_backgroundBmp);
            _faceMeshObj.setMeshAnimationListener(this);

            addMeshObject(_bgMeshObj);
            addMeshObject(_faceMeshObj);
        }
        catch (Exception e)
        {
            Debug.error(e);
            Debug.showDialog(getContext(), Bugreport.getStackTrace(e), null);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        disposeMeshObjs();
    }

    private void disposeMeshObjs()
    {
        Debug.log("disposeMeshObjs");

        // Meshes are removed before the shared bitmap is recycled, so no mesh left in the list
        // holds a recycled bitmap.
        clearMeshObject();

        _bgMeshObj = null;
        _faceMeshObj = null;
        if (_backgroundBmp != null)
        {
            _backgroundBmp.recycle();
            _backgroundBmp = null;
        }
    }

    @Override
    public boolean isDoNoFaceEffect()
    {
        return true;
    }

    @Override
    public void onUpdate()
    {
        if (!_resetTexture)
        {
            _clrObj.update();
            _objObj.update();
        }
    }

    @Override
    public void onDraw2(GL10 gl, boolean flag, int deviationMode)
    {
        // Binding happens here, after onLoadTexture has filled _frameAnimeTextures. _clrObj starts
        // at once, while _objObj only gets its frames and waits for onMeshAnimationStart.
        if (_resetTexture)
        {
            _resetTexture = false;

            _clrObj.stop(true);
            _clrObj.setFrameAnimeTexture(_frameAnimeTextures[1], -1, 0);
            _clrObj.startAnime();

            _objObj.stop(true);
            _objObj.setFrameAnimeTexture(_frameAnimeTextures[0], 1, FRAME_ANIM_ID_01);
        }

        // When flag is false, only _clrObj is drawn. The mesh placement and _objObj are skipped
        // for that frame, and a pending _resetMesh stays pending.
        if (flag)
        {
            if (_resetMesh)
            {
                _resetMesh = false;

                _faceMeshObj.setTimeline(_timelineDataAnim);

                MeshAreaData area = getMeshAreData(100);
                _faceMeshObj.setMeshArea(area.getRect(), area.getOx(), area.getOy(), area.getRoate());

                // The overlay is placed objLen texture pixels from the area origin along the
                // area's rotation, scaled so the first frame's texture width matches the area
                // width. For example, an area 200 wide over a 100-pixel texture gives objScale 2
                // and an offset of 156. At a rotation of 90 degrees that puts the object at (ox,
                // oy + 156).
                int objLen = 78 + 0;
                float objScale = area.getRect().width() / (float)_objObj.getFrameAnimeTexture().getFrame(0).getTexture().getWidth();
                float objOffLen = objLen * objScale;
                // Converts the rotation from degrees to radians for cos and sin. setRotate below
                // still takes the degrees unchanged.
                double rad = 1.0 * Math.PI * area.getRoate() / 180;
                float x = (float)(area.getOx() + objOffLen * Math.cos(rad));
                float y = (float)(area.getOy() + objOffLen * Math.sin(rad));
                _objObj.setX(x);
                _objObj.setY(y);
                _objObj.setScale(objScale);
                _objObj.setRotate(area.getRoate());

                // Made visible only once its timeline and area are set; start fires
                // onMeshAnimationStart.
                _faceMeshObj.setVisible(true);
                _faceMeshObj.start();
            }

            _objObj.draw(gl);
        }

        _clrObj.draw(gl);
    }

    @Override
    public String getDirName()
    {
        return DIR_NAME;
    }

    @Override
    public void onLoadTexture(GL10 gl)
    {
        super.onLoadTexture(gl);

        int len = TEXTURE_IMAGES.length;

        // The texture array is kept across reloads. Existing textures are cleared with the current
        // GL object and refilled, and missing ones are created.
        if (_frameAnimeTextures == null)
            _frameAnimeTextures = new FrameAnimeTexture[len];

        for (int i = 0; i < len; i++)
        {
            if (_frameAnimeTextures[i] != null)
            {
                _frameAnimeTextures[i].clear(gl);
            }
            else
            {
                _frameAnimeTextures[i] = new FrameAnimeTexture();
            }

            for (int j = 0; j < TEXTURE_IMAGES[i].length; j++)
                addFrameAnimeFromTextureAtlas(_frameAnimeTextures[i], gl, DIR_NAME, TEXTURE_IMAGES[i][j], ANIME_DISTANCE[i], isLocalResource());
        }
    }

    @Override
    public void onFrameAnimationStart(FrameAnimeObject obj, int id)
    {
    }

    @Override
    public void onFrameAnimationEnd(FrameAnimeObject obj, int id)
    {
    }

    @Override
    public void onFrameAnimationChangeFrame(FrameAnimeObject obj, int id, int frame)
    {
    }

    @Override
    public void onMeshAnimationStart(MeshObject obj, TimelineDataAnim timelineData)
    {
        Debug.log("mesh anim start.");
        // Starting the overlay from the mesh callback keeps it and the sound in step with the mesh
        // timeline rather than with the draw that placed it.
        _objObj.startAnime(ANIM_OFFSET);
        playSoundSe(_soundSe[0]);
    }

    @Override
    public void onMeshAnimationEnd(MeshObject obj, TimelineDataAnim timelineData)
    {
    }
}
