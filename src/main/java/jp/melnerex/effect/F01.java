/*
 * Plays a face animation on the user's background photo, on top of the face placement UI from
 * DuffyEffect. onSetBackground decodes the photo and builds two mesh objects over it, a background
 * mesh and a hidden face mesh. When a reset has been requested and drawing receives faceFlag, the
 * face mesh starts its timeline inside the placed face area, together with a frame animation and a
 * sound. Two flags drive this: _resetTexture rebuilds the frame animations on the next draw, and
 * _resetMesh restarts the face mesh. The scene frame animation moves from its first texture set to
 * its second through the end callback.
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

/**
 * F01エフェクト
 *
 */
public class F01 extends DuffyEffect implements FrameAnimeObject.FrameAnimationListener,MeshObject.MeshAnimationListener{

	/**
	 * コンストラクタ
	 * 
	 * @param context ^
	 */
	public F01(Context context) {

		// Registers both sound effects up front; _soundSe holds the returned ids in the same
		// order, index 0 for the mesh start and index 1 for the f01_02 timeline.
		super(context);

		int[] soundSeIds = new int[] {
				R.raw.f01_se01,
				R.raw.f01_se02,
				};
		_soundSe = new int[soundSeIds.length];
		for(int i=0;i<_soundSe.length;i++){
		    _soundSe[i] = setSoundSe(soundSeIds[i]);
		}
	}
	
	/**
	 * Frame animation sets, each built from one or more atlases: indexes 0 and 1 are the two scene
	 * phases, and index 2 is the overlay drawn regardless of faceFlag.
	 */
	private static final String[][] TEXTURE_IMAGES = new String[][]{
			
			{"sc01_0.json","sc01_1.json",},
			{"sc02_0.json","sc02_1.json",},
			{"clr01_0.json",},
	};
	
	/**
	 * Per-set value passed to addFrameAnimeFromTextureAtlas, one per row of TEXTURE_IMAGES, so the
	 * two arrays must stay the same length.
	 */
	private static final int[] ANIME_DISTANCE = new int[]{
		66,66,66,
	};
	
    /**
     * Starts true so the first onDraw2 sets up the animations, and onUpdate skips updates until
     * then. _resetMesh starts false, so the face mesh runs only after onEffectReset.
     */
    private boolean _resetTexture = true;
    private boolean _resetMesh = false;
    
    private FrameAnimeTexture[] _frameAnimeTextures = null;
    private FrameAnimeObject _clrObj = null;
    private FrameAnimeObject _scObj = null;
    private Bitmap _backgroundBmp = null;
    private MeshObject _bgMeshObj = null;

	private int[] _soundSe;

    private MeshObject _faceMeshObj = null;
    @Override
	public void onEffectReset() {
		_resetTexture = true;
		_resetMesh = true;
	}

	/**
	 * These act on _faceMeshObj, which exists only after onSetBackground.
	 */
	@Override
	public void onEffectPause() {
		_faceMeshObj.pause();
	}

	@Override
	public void onEffectResume() {
		
		super.onEffectResume();
		_faceMeshObj.resume();
	}

	@Override
	public void onEffectOff() {
		_faceMeshObj.stop();
	}
	
	private static final String DIR_NAME = "f01";
    
	@Override
	public void onEffectData(EffectData effectData) {
		
		super.onEffectData(effectData);
	
		Debug.log("onEffectData: start");

			
		// フレームアニメーション系
		_clrObj = new FrameAnimeObject();
		_clrObj.setScale(1.5f);
		_clrObj.setX(480f);
		_clrObj.setY(640f);
		
		_scObj = new FrameAnimeObject();
		// Only the scene object gets the listener, so only its end moves on to the second set.
		_scObj.setFrameAnimationListener(this);
		_scObj.setScale(1.5f);
		_scObj.setX(480f);
		_scObj.setY(640f);

	}

	@Override
	public void onFilterMethod(String orgFilePath, String dstFilePath, String... args) {
		
		super.onFilterMethod(orgFilePath, dstFilePath, args);
		
		try{
			// The filter output is an unchanged copy of the original; a failed copy is only
			// logged.
			Util.copy2File(orgFilePath,dstFilePath);
		}catch(Exception e){
			Debug.error(e);
		}
	}

	@Override
	public boolean isDrawBackground() {
		return false;
	}

	@Override
	public void onSetBackground(String filename) {
		
		Debug.log("onSetBackground: path = " + filename);
		String path = filename;
		super.onSetBackground(path);
		// Previous meshes and bitmap are released before the new one is decoded, so repeated calls
		// don't hold on to old bitmaps.
		disposeMeshObjs();
		
		try{
			_backgroundBmp = Util.decordBitmapFromLocal(getContext(),filename,1);
			
			_timelineDataAnim = getTimelineReader().read("f01_01.json");
			
			_bgMeshObj = new MeshObject();
			_bgMeshObj.setBitmap(_backgroundBmp);
			_bgMeshObj.setScaleType(2);
			
			// The face mesh shares the background bitmap and stays hidden until onDraw2 starts it
			// inside the face area.
			_faceMeshObj = new MeshObject();
			_faceMeshObj.setVisible(false);
			_faceMeshObj.setBitmap(_backgroundBmp);
			_faceMeshObj.setMeshAnimationListener(this);
			
			addMeshObject(_bgMeshObj);
			addMeshObject(_faceMeshObj);
			
		}catch(Exception e){
			Debug.error(e);
			Debug.showDialog(getContext(), Bugreport.getStackTrace(e), null);
		}
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		disposeMeshObjs();
	}
	
	private void disposeMeshObjs(){
		
		Debug.log("disposeMeshObjs");
		// Meshes are cleared before the bitmap they share is recycled.
		clearMeshObject();
		_bgMeshObj = null;
		_faceMeshObj = null;
		if(_backgroundBmp != null){
			_backgroundBmp.recycle();
			_backgroundBmp = null;
		}
	}
	
	@Override
	public boolean isDoNoFaceEffect() {
		return true;
	}

	private TimelineDataAnim _timelineDataAnim = null;
	
	@Override
	public void onUpdate() {
		if(!_resetTexture){
			_clrObj.update();
			_scObj.update();
		}
	}

	@Override
	public void onDraw2(GL10 gl, boolean faceFlag, int modifyMode) {

		// Runs once per reset: the overlay restarts from set 2, and the scene object is loaded
		// with set 0 under FRAME_ANIM_ID_01 but is not started until the face mesh starts.
		if(_resetTexture){
			_resetTexture = false;
			_clrObj.stop(true);
			_clrObj.setFrameAnimeTexture(_frameAnimeTextures[2],-1,0);
			_clrObj.startAnime();
			_scObj.stop(true);

			_scObj.setFrameAnimeTexture(_frameAnimeTextures[0],1,FRAME_ANIM_ID_01);
			
		}
		if(faceFlag){// フラグが立っている場合のみ表示物を表示する。
			// faceFlag is true only in DuffyEffect mode 2, so the mesh starts only there, using
			// the face area the user placed.
			if(_resetMesh){
				_resetMesh = false;
				
				_faceMeshObj.setTimeline(_timelineDataAnim);
				
				DuffyEffect.MeshAreaData data = getMeshAreData(DuffyEffect.MESH_AREA_ID_FACE);
				_faceMeshObj.setMeshArea(data.getRect(), data.getOx(), data.getOy(), data.getRoate());
				_faceMeshObj.setVisible(true);
				_faceMeshObj.start();
				_scObj.startAnime();
				playSoundSe(_soundSe[0]);
			}

			_scObj.draw(gl);
		}
		_clrObj.draw(gl);
	
	}

	private static final int FRAME_ANIM_ID_01 = 101;

	private static final int FRAME_ANIM_ID_02 = 102;
	

	@Override
	public String getDirName() {
		return DIR_NAME;
	}
	
    @Override
	public void onLoadTexture(GL10 gl) {
    	
    	super.onLoadTexture(gl);
    	
    	
		// The texture array is reused across loads: existing sets are cleared and refilled, and
		// missing ones are created.
		int createFrame = TEXTURE_IMAGES.length;
	
		if(_frameAnimeTextures == null){
			_frameAnimeTextures = new FrameAnimeTexture[createFrame];
		}
		
		// テクスチャのセットごとにフレームアニメーションを作成
		
		for(int i=0;i<createFrame;i++){
			
			if(_frameAnimeTextures[i] != null){
				
				_frameAnimeTextures[i].clear(gl);
			}else{
				_frameAnimeTextures[i] = new FrameAnimeTexture();
			}
	        for(int j=0;j<TEXTURE_IMAGES[i].length;j++){
	        	addFrameAnimeFromTextureAtlas(_frameAnimeTextures[i], gl, DIR_NAME, TEXTURE_IMAGES[i][j],ANIME_DISTANCE[i],isLocalResource());
	        }
		}
    }

	@Override
	public void onFrameAnimationStart(FrameAnimeObject obj, int frameAnimationId) {
		
	}

	@Override
	public void onFrameAnimationEnd(FrameAnimeObject obj, int frameAnimationId) {
		// When the first scene set ends, the object switches to set 1 under FRAME_ANIM_ID_02;
		// nothing further is done when that id ends.
		if(frameAnimationId == FRAME_ANIM_ID_01){
			obj.setFrameAnimeTexture(_frameAnimeTextures[1],-1,FRAME_ANIM_ID_02);
			obj.startAnime();
		}
	}
	
	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject obj,
			int frameAnimationId, int count) {
	
	}

	@Override
	public void onMeshAnimationStart(MeshObject obj,TimelineDataAnim timelineData) {
		// The second sound is tied to the start of the timeline named f01_02.
		if(timelineData.getName().equals("f01_02")){
			playSoundSe(_soundSe[1]);
		}
	}

	@Override
	public void onMeshAnimationEnd(MeshObject obj,TimelineDataAnim timelineData) {
		
	}
}
