/*
 * A TV-style full-screen animation with one sprite per detected face, where the face sprites start
 * in sequence partway through the TV intro. onEffectData builds the face objects and the TV
 * object, and must run before onUpdate or onDrawGL. onEffectReset sets a flag that the next
 * onDrawGL consumes: it loads each face with OBJ01 without starting it, restarts the TV intro at
 * scale 4 and plays the intro track. At frame 16 of that intro the face objects start with
 * staggered delays, and when the intro ends the TV switches to a looping animation at scale 2.
 */
package jp.melnerex.effect;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;

public class P34 extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener{

	private static final String DIR_NAME = "p34";

	private static final int SOUND_SE_02 = 0;
	private static final int SOUND_SE_03 = 1;
	private static final int SOUND_SE_04 = 2;
	private static final int SOUND_SE_05 = 3;
	
	/**
	 * Row order must match the TEXTURE_INX_ constants and ANIME_DISTANCE, which onLoadTexture
	 * indexes by row.
	 */
	private static final String [] [] TEXTURE_IMAGES = { 
		{"obj01_0.json","obj01_1.json","obj01_2.json"},
		{"obj02_0.json" },
		{"sc01_0.json","sc01_1.json","sc01_2.json","sc01_3.json","sc01_4.json","sc01_5.json","sc01_6.json","sc01_7.json"},
		{"sc02_0.json","sc02_1.json"},
		
		};
		
	private static final int [] ANIME_DISTANCE = { 66, 66, 66, 66 };
	
	private static final int TEXTURE_INX_OBJ01 = 0;
	private static final int TEXTURE_INX_OBJ02 = 1;
	private static final int TEXTURE_INX_SC01 = 2;
	private static final int TEXTURE_INX_SC02 = 3;
	
	/**
	 * Face width that setFace uses as the reference size for the face sprite.
	 */
	private static final int TEXTURE_BASE_WIDTH_FACE = 125;
	private static final float TEXTURE_DX = 0.0f;
	private static final float TEXTURE_DY = -0.8f;
	
	/**
	 * Delay step between faces: face i starts after i * 200, so the third face waits 400.
	 */
	private static final int FACE_ANIME_DELAY = 200;
	
	private int [] _soundSe;
	
	
	/**
	 * Created lazily with getRandomSeed on the first call that has faces, then reused on later
	 * calls.
	 */
	private Random _random = null;

	
	private FrameAnimeTexture [] _frameAnimeTextures = null;
    private FrameAnimeObject _scObjTv;  
    private boolean _reset = false; 
    private FaceObject [] _faceObjects = null;
    private int _faceNum = 0;
	public P34(Context context){
		super(context);
	}

	
    @Override
    public String [] getFilterFileNames() {
    	String [] filterNames = { 
    			"EFX_P34_clr01.png", "EFX_P34_clr01_mask.png",
    			"EFX_P34_clr02.png", "EFX_P34_clr02_mask.png", 
    			"EFX_P34_clr03.png", "EFX_P34_clr03_mask.png", };
    	return filterNames;
    }
    
    @Override
    public void onFilterMethod(String inBmp, String outBmp, String... Filters) {
    	super.onFilterMethod(inBmp, outBmp, Filters);
    	ImageFilter.filterP34(inBmp, outBmp, Filters);
    }
    	
    @Override
    public void onEffectReset() {
       	_reset = true;
    }
    
    @Override
	public void onEffectOff(){
		super.onEffectOff();
		// Stops whichever track is playing when the effect is switched off.
		stopBgm();
	}
    
    
    @Override
    public void onEffectData(EffectData effectData) {
    	
        ArrayList<FaceData> faces = effectData.getFaces(); 
        
        _faceNum = faces.size();
        _faceObjects = new FaceObject [_faceNum];
        FaceData fd;
        for (int i=0; i < _faceNum; i++) {
        	
        	fd = faces.get(i);
        	_faceObjects [i] = new FaceObject(i);
            _faceObjects [i].setFrameAnimationListener(this);
            // Anchored to the whole face rectangle with no rotation.
            _faceObjects [i].setFace(fd.getFace(), TEXTURE_BASE_WIDTH_FACE, TEXTURE_DX, TEXTURE_DY,false,0.0f);
        }
       
    	if (_faceNum > 0) {
			if (_random == null) {_random = new Random(getRandomSeed());}
			Collections.shuffle(faces, _random);
		}
       
        // Rebuilt on each call at a fixed position; its scale and texture are set only when a
        // reset is drawn.
        _scObjTv = new FrameAnimeObject();
  	  	_scObjTv.setFrameAnimationListener(this);
  	  	_scObjTv.setX(480);
  	  	_scObjTv.setY(640);
    }
    
 
    
	@Override
	public void onUpdate(){
		

        _scObjTv.update();
		
        for (FaceObject faceObj : _faceObjects) { faceObj.update();}
	}
	
	
    @Override
	public void onDrawGL(GL10 gl) {
		
		if (_reset) {
			_reset = false;
			for (FaceObject faceObj : _faceObjects) { 
				// Faces are stopped and loaded with OBJ01 but not started here;
				// onFrameAnimationChangeFrame starts them.
				faceObj.stop(true);
				faceObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ01],1, TEXTURE_INX_OBJ01);
			}
			_scObjTv.stop(true);  
			// Resets the scale because the end handler lowers it to 2.
			_scObjTv.setScale(4.0f);
			_scObjTv.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC01], 1, TEXTURE_INX_SC01);
	        _scObjTv.startAnime();  
	        _scObjTv.start();
    		// Stops any current track first so a repeated reset does not layer the intro over
    		// itself.
    		stopBgm();
		    playSoundBgm(R.raw.p34_all_131006, false);
		    
		}

		
        // Faces are drawn before the TV object, so the TV renders over them.
        for (FaceObject faceObj : _faceObjects) {faceObj.draw(gl);}
        _scObjTv.draw(gl);  
        
        
    }
    
	
    @Override
    public String getDirName() {
    	return DIR_NAME;
    }
    
    @Override
	public void onLoadTexture(GL10 gl){
    	int num = TEXTURE_IMAGES.length;
    	 // The array survives reloads; existing textures are cleared and refilled.
    	 if (_frameAnimeTextures == null) {
    		 _frameAnimeTextures = new FrameAnimeTexture[num];
    	 }
    	 
    	 for (int i=0; i < num; i++) {
    		 
    		 if (_frameAnimeTextures[i] != null){
    			 _frameAnimeTextures[i].clear (gl);
    		 } else {
    			 _frameAnimeTextures[i] = new FrameAnimeTexture();
    		 }
    		 
    		 for (int j=0; j < TEXTURE_IMAGES[i].length; j++) {
    			 addFrameAnimeFromTextureAtlas(_frameAnimeTextures[i], gl,DIR_NAME, TEXTURE_IMAGES[i][j], ANIME_DISTANCE[i], isLocalResource());
    		 }
    	 }
    }
    
    @Override
    public void onFrameAnimationStart(FrameAnimeObject faObj, int inx) {

    }
    
    @Override
    public void onFrameAnimationChangeFrame(FrameAnimeObject faObj, int inx, int count) {
		// at frame 16 of the intro, start the face animations one after another
		if (inx == TEXTURE_INX_SC01) {
			// Fires once per intro run; with two faces, face 0 starts at delay 0 and face 1 at
			// 200.
			if (count == 16) {
				for (int i=0; i < _faceObjects.length; i++) {
					_faceObjects[i].startAnime(i * FACE_ANIME_DELAY);
					_faceObjects[i].start(i * FACE_ANIME_DELAY);
				}
			}
		}
    }
  
    @Override
    public void onFrameAnimationEnd(FrameAnimeObject faObj, int inx) {
    	
    	
    	if (inx == TEXTURE_INX_SC01) {
    		// Stopped before swapping textures, then restarted with the looping SC02 at half the
    		// intro scale.
    		faObj.stop(true);
    		faObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC02], -1, TEXTURE_INX_SC02);
    		faObj.setScale(2.0f);
    		faObj.startAnime();
    	}
	  
    }
    @Override
    public boolean isDoNoFaceEffect() {
        return true;
    }
}
