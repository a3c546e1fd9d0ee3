/*
 * Builds a texture atlas from a sprite-sheet JSON file, read from assets or local storage.
 * createTextureAtlas reads and parses the JSON, loads the sheet image next to it, uploads it as a
 * single Texture, and then makes one sub-Texture per frame. Frames are sorted by name before
 * indices are assigned, so get(int) and getIndex agree with that sorted order. All frame textures
 * share the one GL texture id that delete releases.
 */
package jp.melnerex.gl.atlas;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.core.Util;
import jp.melnerex.gl.Texture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TextureAtlas読み込み＆作成
 * 
 */
public class TextureAtlas {
	public static final int FROM_ASSETS = 0;
	public static final int FROM_LOCAL  = 1;
	
	private static final String JSON_PARAM_FRAMES    = "frames";
	private static final String JSON_PARAM_META      = "meta";
	private static final String JSON_PARAM_IMAGE     = "image";
	private static final String JSON_PARAM_FILENAME  = "filename";
	private static final String JSON_PARAM_FRAME     = "frame";
	private static final String JSON_PARAM_X         = "x";
	private static final String JSON_PARAM_Y         = "y";
	private static final String JSON_PARAM_W         = "w";
	private static final String JSON_PARAM_H         = "h";
	private static final String JSON_PARAM_ROTATE    = "rotated";
	private static final String JSON_PARAM_TRIMMED   = "trimmed";
	private static final String JSON_PARAM_SPRITESIZE = "spriteSourceSize";
	private static final String JSON_PARAM_SOUCESIZE = "sourceSize";
	
	private Texture[] _textures;                     //テクスチャ配列
	private Map<String, Integer> _map = new HashMap<String, Integer>(); //フレーム名->index
	private int _textureId = -1;                    //テクスチャID
	
	/**
	 * コンストラクタ
	 */
	private TextureAtlas(final Texture texture, final AtlasJsonData jsonObject, int sampleSize) {
		// Callers pass 0 to mean no scaling, so the divisor is clamped to 1 here to keep frame
		// coordinates intact and avoid division by zero.
		if(sampleSize <= 0) {
			sampleSize = 1;
		}
		
		// Kept so delete can release the shared sheet texture, which every frame texture points
		// into.
		_textureId = texture.getTextureID();
		createTextureObjects(texture, jsonObject, sampleSize);
	}
	
	/**
	 * オブジェクト破棄
	 */
	public void delete(final GL10 gl) {
		// This releases the whole sheet, so every Texture returned by get becomes unusable
		// afterwards.
		Texture.delete(gl, _textureId);
	}
	
	/**
	 * 指定したインデックスのテクスチャを取得する
	 * @param inx
	 * @return
	 */
	public Texture get(int inx) {
		return _textures[inx];
	}
	
	/**
	 * 指定したフレーム名のテクスチャを取得する
	 * @param frameName
	 * @return
	 */
	public Texture get(String frameName) {
		int inx = getIndex(frameName);
		return _textures[inx];
	}
	
	/**
	 * 指定したフレーム名のインデックスを取得する
	 * @param frameName
	 * @return
	 */
	public int getIndex(String frameName) {
		// A name that is not in the map gives null, and unboxing it to int throws
		// NullPointerException.
		return _map.get(frameName);
	}
	
	
	/**
	 * フレーム数を取得
	 * @return
	 */
	public int length() {
		// Equals the frame count from the JSON, because one texture is made per parsed frame.
		return _textures.length;
	}
	
	/**
	 * Textureオブジェクト作成
	 * @param texture
	 * @param jsonData
	 * @param sampleSize
	 */
	private void createTextureObjects(final Texture texture, final AtlasJsonData jsonData, final int sampleSize) {
		// Index i in this array becomes the frame's index, and the name map is filled in the same
		// loop so both stay in step.
		AtlasFrame[] frames = jsonData._frames;
		final int n = frames.length;
		_textures = new Texture[n];
		
		for(int i = 0; i < n; i++) {
			// All coordinates are divided by the same sample size that shrank the decoded bitmap;
			// for example, with sampleSize 2, frame x 101 becomes 50 and width 1 becomes 0, which
			// the max raises to 1 so that no frame ends up with zero size.
			_textures[i] = new Texture(texture,
					frames[i]._frameX / sampleSize, frames[i]._frameY / sampleSize,
					Math.max(frames[i]._frameW / sampleSize, 1), Math.max(frames[i]._frameH / sampleSize, 1),
					Math.max(frames[i]._sourceW / sampleSize, 1), Math.max(frames[i]._sourceH / sampleSize, 1),
					frames[i]._spriteX /sampleSize, frames[i]._spriteY /sampleSize, sampleSize, frames[i]._rotated);
			_map.put(frames[i]._filename, i);
		}
	}
	
	/**
	 * TextureAtlasオブジェクト作成
	 * @param context
	 * @param gl
	 * @param jsonPath
	 * @param fromType
	 * @return
	 */
	public static TextureAtlas createTextureAtlas(Context context, GL10 gl,
			String jsonPath, int fromType) throws Exception {
		// A sampleSize of 0 selects the unscaled decode path below.
		return createTextureAtlas(context, gl, jsonPath, 0, fromType, false);
	}
	
	/**
	 * TextureAtlasオブジェクト作成(デコード時に画像サイズをsampleSizeで縮小)
	 * @param context
	 * @param gl
	 * @param jsonPath
	 * @param sampleSize
	 * @param fromType
     * @param noPremultipliedAlpha
	 * @return
	 */
	public static TextureAtlas createTextureAtlas(Context context, GL10 gl,
			String jsonPath, int sampleSize, int fromType,
			boolean noPremultipliedAlpha) throws Exception {
		String jsonStr = null;
		
		// Any fromType other than FROM_LOCAL reads from assets.
		if(fromType == FROM_LOCAL) {
			jsonStr = new String(Util.readFile2Local(context, jsonPath));
		} else {
			jsonStr = new String(Util.readFile2Assets(context, jsonPath));
		}
		
		// json parse
		AtlasJsonData jsonData = parseJson(jsonStr);
		
		// テクスチャ作成
		File file = new File(jsonPath);
		// The image path in the JSON is taken as relative to the JSON's folder; for example,
		// "atlas/sheet.json" with image "sheet.png" gives "atlas/sheet.png", and a bare
		// "sheet.json" uses "sheet.png" as it stands.
		String parentDir = file.getParent();
		String texturePath = (parentDir == null) ? jsonData._imagePath : parentDir + File.separator + jsonData._imagePath;
		
		Bitmap bitmap = null;
		Texture texture = null;
		// Only a positive sampleSize decodes a reduced bitmap and tells the Texture the reduction
		// factor.
		if(sampleSize > 0) {
			if(fromType == FROM_LOCAL) {
				bitmap = Util.decordBitmapFromLocal(context, texturePath, sampleSize);
			} else {
				bitmap = Util.decordBitmapFromAsset(context, texturePath, sampleSize);
			}
			texture = new Texture(gl, bitmap, sampleSize, noPremultipliedAlpha);
		} else {
			if(fromType == FROM_LOCAL) {
				bitmap = Util.decordBitmapFromLocal(context, texturePath, 0);
			} else {
				bitmap = Util.decordBitmapFromAsset(context, texturePath);
			}
			texture = new Texture(gl, bitmap, noPremultipliedAlpha);
		}
		
		// The bitmap is not used after the Texture is built, so its pixel memory is freed here.
		bitmap.recycle();
		
		// sampleSize may still be 0 or negative here, and the constructor turns that into 1.
		return new TextureAtlas(texture, jsonData, sampleSize);
	}
	
	
	/**
	 * Jsonのパースを行う
	 * @param jsonStr
	 * @return
	 * @throws JSONException
	 */
	private static AtlasJsonData parseJson(final String jsonStr) throws JSONException {
		// Any missing key or wrong type in frames, frame, spriteSourceSize, sourceSize or meta
		// throws JSONException and aborts the whole load.
		final JSONObject json = new JSONObject(jsonStr);
		final ArrayList<AtlasFrame> frameInfo = new ArrayList<AtlasFrame>();
		
		// frames
		final JSONArray frames = json.getJSONArray(JSON_PARAM_FRAMES);
		final int n = frames.length();
		for(int i = 0; i < n; i++) {
			final JSONObject obj = frames.getJSONObject(i);
			AtlasFrame frame = new AtlasFrame();
			
			frame._filename = obj.getString(JSON_PARAM_FILENAME);
			
			JSONObject temp = obj.getJSONObject(JSON_PARAM_FRAME);
			frame._frameX = temp.getInt(JSON_PARAM_X);
			frame._frameY = temp.getInt(JSON_PARAM_Y);
			frame._frameW = temp.getInt(JSON_PARAM_W);
			frame._frameH = temp.getInt(JSON_PARAM_H);
			
			frame._rotated = obj.getBoolean(JSON_PARAM_ROTATE);
			frame._trimed = obj.getBoolean(JSON_PARAM_TRIMMED);
			
			temp = obj.getJSONObject(JSON_PARAM_SPRITESIZE);
			frame._spriteX = temp.getInt(JSON_PARAM_X);
			frame._spriteY = temp.getInt(JSON_PARAM_Y);
			frame._spriteW = temp.getInt(JSON_PARAM_W);
			frame._spriteH = temp.getInt(JSON_PARAM_H);
			
			temp = obj.getJSONObject(JSON_PARAM_SOUCESIZE);
			frame._sourceW = temp.getInt(JSON_PARAM_W);
			frame._sourceH = temp.getInt(JSON_PARAM_H);

			frameInfo.add(frame);
		}
		
		// Sorting by name before converting to an array is what fixes each frame's index.
		Collections.sort(frameInfo,  new FrameComparator());
		
		// meta
		String result = null;
		// The image file name comes from meta.image.
		final JSONObject metaDatas = json.getJSONObject(JSON_PARAM_META);
		result = metaDatas.getString(JSON_PARAM_IMAGE);
		
		final AtlasJsonData jsonData = new AtlasJsonData();
		jsonData._frames = frameInfo.toArray(new AtlasFrame[0]);
		jsonData._imagePath = result;
		
		return jsonData;
	}
}
