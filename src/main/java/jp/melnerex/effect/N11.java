/*
 * Builds a ghost effect in three layers: a reflection picture made from the photo, animations
 * placed at each face's eyes, and two large ghost animations. onPreEffect writes the reflection
 * image to a temp file, onLoadTexture loads the atlases and that image, and onDestroy deletes the
 * file. A reset stops the faces, starts the first ghost and arms the second. From then on the
 * listener callbacks drive the sequence: the end of the first ghost starts every face, and the
 * first face to finish its opening animation starts the second ghost. onEffectData must run before
 * onLoadTexture, which attaches textures to the ghost objects it creates.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.R;
import jp.melnerex.animation.FaceObject;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.animation.TextureObject;
import jp.melnerex.core.CameraActivity;
import jp.melnerex.core.Debug;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.FaceData;
import jp.melnerex.core.ImageFilter;
import jp.melnerex.gl.Texture;

@SuppressWarnings("unused")
public class N11 extends HappinessEffect implements
		FrameAnimeObject.FrameAnimationListener {

	private static final String DIR_NAME = "n11";

	private boolean _reset = false;

	/**
	 * These four indexes select rows of TEXTURE_IMAGES and _frameAnimeTextures and are also the
	 * animation indexes the listener callbacks compare against.
	 */
	private static final int TEXTURE_INX_OBJ01 = 0;
	private static final int TEXTURE_INX_OBJ02 = 1;
	private static final int TEXTURE_INX_SC01 = 2;
	private static final int TEXTURE_INX_SC02 = 3;
	
	// 画像アトラス
	private static final String[][] TEXTURE_IMAGES = {
		{ "obj01_0.json" },
		{ "obj02_0.json" }, 		
		{ "sc01_0.json", "sc01_1.json", "sc01_2.json", "sc01_3.json", "sc01_4.json" },
		{ "sc02_0.json" }
	};
	/**
	 * One entry per TEXTURE_IMAGES row, read with the same index.
	 */
	private static final int[] ANIME_DISTANCE = { 66, 66, 66, 66 };
	private FrameAnimeTexture[] _frameAnimeTextures = null;

	// おばけの情報
	private FrameAnimeObject _scObake1 = null;
	private FrameAnimeObject _scObake2 = null;
	
	// 顔オブジェクト
	private FaceObject[] _faceObjects = null;
	
	/**
	 * Armed on each reset and cleared by the first face that finishes obj01, so the second ghost
	 * and its sound start once per reset, whatever the number of faces.
	 */
	private boolean _showObake2 = false;


	// テクスチャの基準幅
	private static final int TEXTURE_BASE_WIDTH = 250;

	// テクスチャのX
	private static final float TEXTURE_DX = 0f;

	// テクスチャのY
	private static final float TEXTURE_DY = 0.27f;
	
	// テクスチャオブジェクト
	private TextureObject _textureObject = null;
	
	// 反射用画像
	private final String _reflexPath = CameraActivity.getTempDirPath( getContext() ) + "n11re.jpg";
	
	/**
	 * Positions in _soundSe, which follow the order of resIds in the constructor.
	 */
	private static final int SOUND_01 = 0;
	private static final int SOUND_02 = 1;
	private static final int SOUND_03 = 2;
	private static final int SOUND_04 = 3;
	
	private int[] _soundSe = null;

	public N11(Context context) {
		super(context);
		
		int[] resIds = { 
				R.raw.n11_se_01_130807,
				R.raw.n11_se_02_130807,
				R.raw.n11_se_03_130807,
				R.raw.n11_se_04_130807
		};	
		
		_soundSe = new int[resIds.length];
		for(int i = 0; i < _soundSe.length; i++){
			_soundSe[i] = setSoundSe( resIds[i] );
		}
	}

	@Override
	public String[] getFilterFileNames() {
		return new String[] {
			"EFX_N11_clr01.png",
			"EFX_N11_clr01_mask.png",
			"EFX_N11_clr02.png",
			"EFX_N11_clr02_mask.png",
			"EFX_N11_clr03.png",
			"EFX_N11_clr03_mask.png",
			"EFX_N11_clr04.png",
			"EFX_N11_clr04_mask.png",
			"EFX_N11_clr05.png",
			"EFX_N11_clr05_mask.png"
		};
	}

	@Override
	public void onFilterMethod(String srcFilePath,
			String destFilePath, String...filters) {
		super.onFilterMethod(srcFilePath, destFilePath, filters);
		// Passes false here, while onPreEffect passes true to write the reflection image.
		ImageFilter.filterN11(srcFilePath, destFilePath, false, filters);
	}

	@Override
	public void onPreEffect(String filePath) {
		String[][] filterPaths = getFilterFilePaths();
		
		try {
			// When a second path set exists, copy2Cache gets both sets and the second set is used
			// for filtering; the finally block removes it with deleteCaches even if filtering
			// throws.
			if(filterPaths[1] != null) {
				copy2Cache(getContext(), filterPaths[0], filterPaths[1]);
			}
			
			// Writes to _reflexPath, which onLoadTexture decodes. Exceptions are only logged, so a
			// failed write leaves onLoadTexture with no bitmap.
			ImageFilter.filterN11(
					filePath, _reflexPath, true,
					((filterPaths[1] == null)?filterPaths[0]:filterPaths[1])
					);
		} catch(Exception e) {
			Debug.error(e);
		} finally {
			if(filterPaths[1] != null) {
				deleteCaches(getContext(), filterPaths[1]);
			}		
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Removes the temp reflection image, if one was written.
		File file = new File(_reflexPath);
		if(file.exists()) {
			file.delete();
		}
	}

	/**
	 * エフェクトリセット
	 */
	public void onEffectReset() {
		_reset = true;
	}

	/**
	 * エフェクトデータの受け取り
	 * @param data エフェクトデータ
	 */
	public void onEffectData(EffectData data) {
		// 顔情報
		ArrayList<FaceData> faceList = data.getFaces();
		final int count = faceList.size();

		// 顔オブジェクトの配列
		_faceObjects = new FaceObject[count];

		for (int i = 0; i < count; i++) {
			final FaceData face = faceList.get(i);

			_faceObjects[i] = new FaceObject(i);
			// The listener is set when the object is built, so obj01 and obj02 endings reach
			// onFrameAnimationEnd.
			_faceObjects[i].setFrameAnimationListener(this);
			// Places the face object from both eye positions, with base width 250 and offsets 0
			// and 0.27.
			_faceObjects[i].setFace2(face.getEyeLeft(), face.getEyeRight(), 
					TEXTURE_BASE_WIDTH, TEXTURE_DX, TEXTURE_DY, false, 0);
		}

		_scObake1 = new FrameAnimeObject();
		_scObake1.setFrameAnimationListener( this );
		// Both ghosts and the reflection texture share the point (480, 640); the ghosts are drawn
		// at scale 2.
		_scObake1.setX( 480 );
		_scObake1.setY( 640 );
		_scObake1.setScale( 2.0f );

		_scObake2 = new FrameAnimeObject();
		_scObake2.setFrameAnimationListener( this );
		_scObake2.setX( 480 );
		_scObake2.setY( 640 );
		_scObake2.setScale( 2.0f );
	}

	/**
	 * アップデート
	 */
	public void onUpdate() {
		if (!_reset) {
			for (FaceObject faceObject : _faceObjects) {
				faceObject.update();
			}
			
			// The ghosts are advanced with the faces and skipped the same way while a reset is
			// pending.
			_scObake1.update();
			_scObake2.update();
		}
	}

	/**
	 * 描画
	 * @param gl インスタンス
	 */
	public void onDrawGL(GL10 gl) {
		if (_reset) {
			_reset = false;

			for (FaceObject faceObject : _faceObjects) {
				// Stopping and reattaching obj01 returns faces that had switched to obj02 back to
				// the start. They are not started here; that happens when the first ghost ends.
				faceObject.stop();
				faceObject.setFrameAnimeTexture(_frameAnimeTextures[TEXTURE_INX_OBJ01], 1, TEXTURE_INX_OBJ01);
			}
			
			// stop(true) before startAnime restarts the first ghost; its sound plays at the same
			// moment.
			_scObake1.stop(true);
			_scObake1.startAnime();
			playSoundSe( _soundSe[SOUND_01] );
			
			// The second ghost stays stopped until a face finishes obj01 while _showObake2 is set.
			_scObake2.stop(true);
			_showObake2 = true;
		}
		
		// Draw order sets the layering: reflection at the back, faces over it, ghosts on top.
		// _textureObject exists only after onLoadTexture has read the reflection image.
		if (_textureObject != null)
			_textureObject.draw(gl);
		
		for (FaceObject faceObject : _faceObjects)
			faceObject.draw(gl);
		
		_scObake1.draw(gl);
		_scObake2.draw(gl);
	}

	/////////////////////////////////////////////////////////////////////////
	///// EffectHappinessインターフェース
	/////////////////////////////////////////////////////////////////////////

	public String getDirName() {
		return DIR_NAME;
	}

	/**
	 * テクスチャの読み込み
	 * @param gl インスタンス
	 */
	public void onLoadTexture(GL10 gl) {
		final int count = TEXTURE_IMAGES.length;
		
		if (_frameAnimeTextures == null)
			_frameAnimeTextures = new FrameAnimeTexture[count];

		for (int i = 0; i < count; i++) {
			if (_frameAnimeTextures[i] != null) {
				_frameAnimeTextures[i].clear(gl);
			} else {
				_frameAnimeTextures[i] = new FrameAnimeTexture();
			}
			
			for (int j = 0; j < TEXTURE_IMAGES[i].length; j++) {
				addFrameAnimeFromTextureAtlas(_frameAnimeTextures[i], gl,
					DIR_NAME, TEXTURE_IMAGES[i][j], ANIME_DISTANCE[i], isLocalResource());			}
		}
		
		// The ghost textures are bound here, so _scObake1 and _scObake2 must already exist from
		// onEffectData.
		_scObake1.setFrameAnimeTexture( _frameAnimeTextures[TEXTURE_INX_SC01], 1, TEXTURE_INX_SC01 );
		_scObake2.setFrameAnimeTexture( _frameAnimeTextures[TEXTURE_INX_SC02], 1, TEXTURE_INX_SC02 );
		
		// 反射画像読み込み
		Bitmap bmp = BitmapFactory.decodeFile(_reflexPath);
		// A missing or undecodable file leaves _textureObject null, and onDrawGL then skips the
		// reflection layer.
		if (bmp == null) {
			_textureObject = null;
			return;
		}
		Texture texture = new Texture(gl, bmp);
		// The bitmap is not used after the Texture has been built from it.
		bmp.recycle();
		
		_textureObject = new TextureObject();
		_textureObject.setTexture(texture);
		_textureObject.setX( 480 );
		_textureObject.setY( 640 );
	}

	/////////////////////////////////////////////////////////////////////////
	///// FrameAnimationListenerインターフェース
	/////////////////////////////////////////////////////////////////////////

	public void onFrameAnimationStart(FrameAnimeObject frameAnime, int inx) {
		
	}

	public void onFrameAnimationEnd(FrameAnimeObject frameAnime, int inx) {
		
		// When the first ghost ends, every face starts its obj01 animation together, with a single
		// sound.
		if(inx == TEXTURE_INX_SC01){
			
			for( FaceObject faceobj : _faceObjects ){
				faceobj.startAnime();
			}
			playSoundSe( _soundSe[SOUND_03] );
			
		}else { 
			
			// frameAnime is the face object that finished obj01; it moves on to obj02, given -1
			// where the other texture calls pass 1.
			if(inx == TEXTURE_INX_OBJ01){
				
				frameAnime.setFrameAnimeTexture( _frameAnimeTextures[ TEXTURE_INX_OBJ02 ], -1, 
						TEXTURE_INX_OBJ02 );
				frameAnime.startAnime();
				
				if(_showObake2){
					_showObake2 = false;
					_scObake2.startAnime();
					playSoundSe( _soundSe[SOUND_04] );
				}
				
			}else if(inx == TEXTURE_INX_SC02){
				// The second ghost is stopped when its animation ends.
				frameAnime.stop( true );
			}
		}
		
	}

	public void onFrameAnimationChangeFrame(FrameAnimeObject frameAnime,
			int inx, int frame) {
		// Frame 20 of the first ghost's animation triggers the second sound.
		if(inx == TEXTURE_INX_SC01 && frame == 20)
			playSoundSe( _soundSe[SOUND_02] );
	}
}
