/*
 * An effect that plays a full-screen intro animation and a pair of sprites on each detected face's
 * eyes, then switches each one to a looping follow-up once its intro ends. onLoadTexture builds
 * the textures and the screen object, and onEffectData builds the eye objects; both must run
 * before onUpdate or onDrawGL, which dereference them. onEffectReset only raises a flag, and the
 * next onDrawGL restarts every object and both sounds. onFrameAnimationEnd chains each intro to
 * its loop, and OnSoundBgmCompletion chains the intro track to a repeating one.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.RectF;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;

public class P33  extends HappinessEffect implements FrameAnimeObject.FrameAnimationListener{
	
	private static final String DIR_NAME = "p33";

	private static final int SOUND_SE_FACE = 0;
	
	/**
	 * Each row is one animation assembled from its atlases in the listed order; row position must
	 * match the TEXTURE_INX_ constants and the ANIME_DISTANCE entry of the same index.
	 */
	private static final String [] [] TEXTURE_IMAGES = { 
		{"obj01_0.json"},
		{"obj02_0.json"},
		{"obj03_0.json"},
		{"obj04_0.json"},
		{"sc01_0.json","sc01_1.json","sc01_2.json","sc01_3.json","sc01_4.json"},
		{"sc02_0.json","sc02_1.json","sc02_2.json","sc02_3.json","sc02_4.json","sc02_5.json"},
		
		};
		
	/**
	 * Frame spacing per row, passed to addFrameAnimeFromTextureAtlas; it needs one entry per
	 * TEXTURE_IMAGES row because onLoadTexture indexes it by row.
	 */
	private static final int [] ANIME_DISTANCE = { 66, 66, 66, 66, 66, 66};
	
	private static final int TEXTURE_INX_OBJ01 = 0;
	private static final int TEXTURE_INX_OBJ02 = 1;
	private static final int TEXTURE_INX_OBJ03 = 2;
	private static final int TEXTURE_INX_OBJ04 = 3;
	private static final int TEXTURE_INX_SC01 = 4;
	private static final int TEXTURE_INX_SC02 = 5;
	
	/**
	 * Face width at which eye sprites are drawn at scale 1; a face 220 wide gives scale 220 / 440
	 * = 0.5.
	 */
	private static final int TEXTURE_BASE_WIDTH = 440;
	private static final float TEXTURE_DX = 0.0f;
	private static final float TEXTURE_DY = 0.12f;
	
	
	private int [] _soundSe;
	
	private FrameAnimeTexture [] _frameAnimeTextures = null;
	
    private FaceObject [] _faceObjects = null;
    
    private FrameAnimeObject _scObjFirst = null;
    
    /**
     * Set by onEffectReset and cleared by onDrawGL after the restart is done.
     */
    private boolean _reset = false;  

	public P33(Context context){
		super(context);
		
		// One resource per SE slot, so SOUND_SE_FACE (0) picks the first and only entry.
		int [] SOUND_SE = { R.raw.p33_05_131011,  };
		
    	_soundSe = new int [SOUND_SE.length];
    	for (int i=0; i < _soundSe.length; i++) {
    		// Stores the handle returned by setSoundSe at the same index, which playSoundSe later
    		// receives.
    		_soundSe[i] =   setSoundSe(SOUND_SE[i]);  
    	}
 
    }
    
    @Override
    public String [] getFilterFileNames() {
    	String [] filterNames = { 
    			"EFX_P33_clr01.png", "EFX_P33_clr01_mask.png",
    			"EFX_P33_clr02.png", "EFX_P33_clr02_mask.png", };
    	return filterNames;
    }
    
    @Override
    public void onFilterMethod(String inBmp, String outBmp, String... Filters) {
    	super.onFilterMethod(inBmp, outBmp, Filters);
    	ImageFilter.filterP33(inBmp, outBmp, Filters);
    }

    @Override
    public void onEffectReset() {
       	 
    	// The restart itself happens on the next onDrawGL, where the GL10 needed to draw is
    	// available.
    	_reset = true;
    
    }
    
    @Override
    public void onEffectData(EffectData effectData) {
		
        
        ArrayList<FaceData> faces = effectData.getFaces(); 
        int num = faces.size();
        
        // two objects per face, one on each eye
        _faceObjects = new FaceObject[num*2];
        
        for (int i=0; i < num; i++) {
        	
        	RectF eye;
        	// Computed once per face from both eyes, so the left and right objects share the same
        	// tilt.
        	float rotate = FaceObject.getRotate(faces.get(i).getEyeLeft(), faces.get(i).getEyeRight());
        	float scale = (float)faces.get(i).getFace().width() / (float)TEXTURE_BASE_WIDTH;
        	
        	for (int j=0; j<2;j++) {
        		if ( j == 0) {
        			eye = faces.get(i).getEyeLeft();
        		}else {
                	eye = faces.get(i).getEyeRight();
        		}	
	        	// Both eye objects of a face get the same face index i.
	        	_faceObjects [i*2+j] = new FaceObject(i);
	            _faceObjects [i*2+j].setFrameAnimationListener(this);
	            // Offsets the sprite horizontally by TEXTURE_DX and not vertically, using the eye
	            // rectangle as the anchor.
	            _faceObjects [i*2+j].setFace(eye, TEXTURE_DX, 0.0f, false, rotate, scale);
        	}
        }
        
    
    }

        
	@Override
	public void onUpdate(){
		// While a restart is pending, objects are not advanced, so they cannot run ahead of the
		// reset done in onDrawGL.
		if (!_reset) {
	    	 _scObjFirst.update();  
	    	 
	        for (FaceObject faceObj : _faceObjects) { faceObj.update();}
		}
    	
	}
	
	@Override
	public void onDrawGL(GL10 gl) {
		
		if (_reset) {
			_reset = false;
			// Position in the array decides the sprite: even indices are left eyes (j == 0) and
			// odd are right eyes, so with two faces objects 0 and 2 get OBJ01 and 1 and 3 get
			// OBJ03.
			int cnt = 0;
	        for (FaceObject faceObj : _faceObjects) { 
	        	faceObj.stop(true);

    	        if ((cnt % 2) == 0) {
    	            // Started with count 1 rather than the -1 used for the follow-ups, so its end
    	            // fires onFrameAnimationEnd and the chain moves on.
    	            faceObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ01], 1, TEXTURE_INX_OBJ01);
    	        } else {
    	            faceObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ03], 1, TEXTURE_INX_OBJ03);
    	        }
    	        faceObj.startAnime();
    	        faceObj.start();
    	        cnt++;
	        }
	        
	        _scObjFirst.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC01], 1, TEXTURE_INX_SC01);
	        _scObjFirst.startAnime();
        	_scObjFirst.start();
        	
        	playSoundSe(_soundSe[SOUND_SE_FACE]);
	        
		    // Not looping, so its completion reaches OnSoundBgmCompletion, which starts the
		    // repeating track.
		    playSoundBgm(R.raw.p33_all_131006, false);
	      
		}
		
    	// The screen object is drawn first so the eye sprites render on top of it.
    	_scObjFirst.draw(gl);  
    	 
        for (FaceObject faceObj : _faceObjects) {faceObj.draw(gl);}
		
    }
	
    @Override
    public String getDirName() {
    	return DIR_NAME;
    }
    
    @Override
	public void onLoadTexture(GL10 gl){
    	int num = TEXTURE_IMAGES.length;
    	// The array survives reloads; existing textures are cleared and refilled instead of
    	// replaced.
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
    	
    	// Recreated on every texture load at a fixed position and scale; onDrawGL starts it only
    	// after a reset.
    	_scObjFirst = new FrameAnimeObject();
   		_scObjFirst.setFrameAnimationListener(this);
   		_scObjFirst.setX(480);
   		_scObjFirst.setY(640);
   		_scObjFirst.setScale(4.0f);
        
    }
    
	@Override
	public void onFrameAnimationStart(FrameAnimeObject faObj, int inx) {
	}
	
	@Override
	public void onFrameAnimationEnd(FrameAnimeObject faObj, int inx) {

		// once an intro animation ends, switch to its looping follow-up
		if (inx == TEXTURE_INX_SC01) {
		    // The follow-up indices match no branch here, so a looping animation never switches
		    // again.
		    faObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_SC02], -1, TEXTURE_INX_SC02);
		    faObj.startAnime();
		}else if (inx == TEXTURE_INX_OBJ01) {
			 faObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ02], -1, TEXTURE_INX_OBJ02);
		   	 faObj.startAnime();
		}else if (inx == TEXTURE_INX_OBJ03) {
			 faObj.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ04], -1, TEXTURE_INX_OBJ04);
		   	 faObj.startAnime();
		}
	}
	
	@Override
	public void onFrameAnimationChangeFrame(FrameAnimeObject faObj, int inx, int count) {
	}
	
   @Override
    protected void OnSoundBgmCompletion(int sound					) {
    	// Only the intro track's completion leads on; the follow-up is started with looping on.
    	if (sound == R.raw.p33_all_131006) {
    		playSoundBgm(R.raw.p33_06_131011, true);
    	}
    }
	
    @Override
    public boolean isDoNoFaceEffect() {
    	
        return true;
    }

    @Override
    public void onEffectOff() {
        super.onEffectOff();

        // Stops the intro or looping track; the intro's completion then starts no loop.
        stopBgm();
    }
    


}
