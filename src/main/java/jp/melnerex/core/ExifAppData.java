/*
 * Packs an image's effect settings into one slash-separated string stored in the JPEG's EXIF
 * UserComment tag, and reads it back along with the capture date and GPS position. Setters fill
 * the fields, createComment serializes them, and writeComment saves that string plus a DateTime
 * tag through ExifInterface. read builds a fresh instance from a file and falls back to
 * metadata-extractor when ExifInterface yields no comment. The comment's fields are positional:
 * effect type, place type, effect flag, seed, URL-encoded text, hex matrix.
 */
package jp.melnerex.core;

import android.media.ExifInterface;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/***
 * jpgファイルにアプリの情報も含めるためのデータクラス
 */
public class ExifAppData {
	/**
	 * Raw EXIF tag name passed to ExifInterface get/setAttribute for both writing and reading the
	 * packed settings.
	 */
	private static final String EXIF_KEY_USERCOMMENT = "UserComment";
	/**
	 * The text field is URL-encoded, so a "/" inside it becomes %2F and cannot split fields; the
	 * matrix uses "," instead.
	 */
	private static final String SEPALATOR = "/";

    /**
     * エフェクトのタイプ(書き込んだエフェクトタイプID)
     */
    private int _effectType = -1;
    
	public void setEffectType(int id) {
		_effectType = id;
	}

	public int getEffectType() {
		return _effectType;
	}

    /**
     * エフェクトのOn/Off(1:On, 0:Off)
     */
    private boolean _isEffect = true;

    private static final int IS_EFFECT_TRUE = 1;
    private static final int IS_EFFECT_FALSE = 0;

	public void setIsEffect(boolean isEffect) {
		_isEffect = isEffect;
	}
	
	public boolean isEffect() {
		return _isEffect;
	}
	
	/**
     * エフェクトのシード(エフェクトにランダム性がある場合に使用)
     */
    private int _seed = 0;

	public void setSeed(int seed) {
		_seed = seed;
	}

	public int getSeed() {
		return _seed;
	}
	
    /**
     * エフェクトのテキスト(使用する場合)
     */
    private String _text = "";

	public void setText(String text) {
		_text = text;
	}

	public String getText() {
		return _text;
	}
	
    /**
     * 変形行列
     */
    private float[] _matrix = null;

    private static final String MATRIX_SEPARATOR = ",";
    
	public void setMatrix(float[] matrix) {
		_matrix = matrix;
	}

	public float[] getMatrix() {
		return _matrix;
	}

	/**
     * 撮影日付
     */
    private Date _date = null;

	public void setDate(Date date) {
		_date = date;
	}

	public Date getDate() {
		return _date;
	}
	
    /**
     * 緯度
     */
    private float _latitude = -1;
    
    /**
     * 経度
     */
    private float _longitude = -1;

    /**
     * Private, so only read sets the coordinates; both stay -1 when the file has no GPS data.
     */
    private void setLatitudeLongitude(float latitude, float longtude) {
		_latitude = latitude;
		_longitude = longtude;
	}

    public float getLatitude() {
		return _latitude;
	}
    
	public float getLongitude() {
		return _longitude;
	}
	
	
    public static final int PLACE_TYPE_NO = 0;
    public static final int PLACE_TYPE_LAND  = 1;
    
    /**
     * 場所タイプ(0:なし, 1:陸上)
     */
    private int _placeType = PLACE_TYPE_NO;
    
    /**
     * コメント文字列を作成します
     * @return
     */
    private String createComment(){
    	// Every field, the last included, is followed by "/", and split drops trailing empty
    	// strings; effect 3, seed 7, empty text, no matrix gives "3/0/1/7///", which read sees as
    	// four fields and so keeps its defaults for text and matrix. _placeType has no setter, so
    	// it is written as 0.
    	StringBuilder s = new StringBuilder();
    	s.append(_effectType).append(SEPALATOR);
    	s.append(_placeType).append(SEPALATOR);    	
    	s.append(_isEffect ? IS_EFFECT_TRUE : IS_EFFECT_FALSE).append(SEPALATOR);
    	s.append(_seed).append(SEPALATOR);
    	String text = "";
		try {
			// If encoding throws, the text field is written empty.
			text = URLEncoder.encode(_text, "UTF-8");
		} catch (Exception e) {
			Debug.error(e);
		}
    	s.append(text).append(SEPALATOR);
    	s.append(matrixToString(_matrix)).append(SEPALATOR);
		return s.toString();
	}


    private static String matrixToString(float[] matrix){
    	StringBuilder str = new StringBuilder();
    	if(matrix != null){
    		for(float f : matrix){
    			str.append(floatToHex(f)).append(MATRIX_SEPARATOR);
    		}
    		// Removes the comma after the last value.
    		str.deleteCharAt(str.length()-1);
    	}
    	return str.toString();
    }
    
    private static float[] stringToMatrix(String str){
    	float[] matrix = null;
    	if(str != null){
    		// Example: "3f800000,bf800000" yields {1.0f, -1.0f}.
    		String[] strs = str.split(MATRIX_SEPARATOR);
    		int n = strs.length;
    		matrix = new float[n];
    		for(int i=0; i<n; i++){
    			matrix[i] = hexToFloat(strs[i]);
    		}
    	}
    	return matrix;
    }

    private static String floatToHex(float f){
    	// Raw bits as unsigned hex, so negative floats get eight digits with the top bit set, e.g.
    	// -1.0f gives "bf800000".
    	return Integer.toHexString(Float.floatToRawIntBits(f));
    }

    private static float hexToFloat(String hex){
    	// Parsed as a long because "bf800000" is above Integer.MAX_VALUE; the int cast restores
    	// the same 32-bit pattern, so the round trip is exact.
    	return Float.intBitsToFloat((int)Long.parseLong(hex, 16));
    }
    
    
	
	
	public static ExifAppData read(String fileName) throws Exception{
		
		// Failures opening the file or parsing the date propagate; a malformed comment field is
		// only logged and its default kept.
		ExifInterface exif = new ExifInterface(fileName);

		// date
		String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
		Debug.log("jpg date = " + dateTime);
		Date date = string2Date(dateTime);

		// gps
		float lat = -1;
		float lng = -1;
    	float[] latlng = new float[2];
    	boolean result = exif.getLatLong(latlng);
    	if(result) {
    		lat = latlng[0];
    		lng = latlng[1];
    	}
    	
		// comment
		String comment = exif.getAttribute(EXIF_KEY_USERCOMMENT);
		
		// 取得できなかったらmetadata-extractorでもう一回挑戦
		if(comment == null){
			// Can still return null, leaving every comment-derived value at its default.
			comment = readExifUserComment(fileName);
		}
		
		// format
		int effectType = -1;
		boolean isEffect = true;
		// The default seed is a random value in [0, Integer.MAX_VALUE), so a file with no stored
		// seed gets a different one on each read.
		int seed = (int)(Math.random()*Integer.MAX_VALUE);
		String text = "";
		float[] matrix = null;
		
		if(comment != null){
			// A missing field keeps its default; fields after the sixth are ignored.
			String[] strs = comment.split(SEPALATOR);

			try{
				effectType = Integer.parseInt(strs[0]);
			}catch(Exception e){
				Debug.error(e);
				effectType = -1;
			}

			if(strs.length>=2){
				try{
					// The parsed place type is not kept; the new instance keeps PLACE_TYPE_NO.
					@SuppressWarnings("unused")
					int placeType = Integer.parseInt(strs[1]);
				}catch(Exception e){
					Debug.error(e);
				}
			}
			
			if(strs.length>=3){
				try{
					int t = Integer.parseInt(strs[2]);
					isEffect = t==IS_EFFECT_TRUE ? true : false;
				}catch(Exception e){
					Debug.error(e);
				}
			}
			
			if(strs.length>=4){
				try {
					seed = Integer.parseInt(strs[3]);
				} catch (Exception e) {
					Debug.error(e);
				}
			}
			
			if(strs.length>=5){
				try {
					text = strs[4];
					text = URLDecoder.decode(text, "UTF-8");
				} catch (Exception e) {
					Debug.error(e);
				}
			}
			
			if(strs.length>=6){
				try {
					matrix = stringToMatrix(strs[5]);
				} catch (Exception e) {
					Debug.error(e);
				}
			}
			
		}

		ExifAppData exifAppData = new ExifAppData();

		exifAppData.setDate(date);
		exifAppData.setLatitudeLongitude(lat, lng);
		exifAppData.setEffectType(effectType);
		exifAppData.setIsEffect(isEffect);
		exifAppData.setSeed(seed);
		exifAppData.setText(text);
		exifAppData.setMatrix(matrix);

		return exifAppData;
	}
	
	private static String readExifUserComment(String fileName) throws Exception{
    	Metadata metadata = ImageMetadataReader.readMetadata(new File(fileName));
        ExifSubIFDDirectory directory = metadata.getDirectory(ExifSubIFDDirectory.class);
		// Null when the file has no Exif SubIFD directory.
		String val = directory == null ? null : directory.getString(ExifSubIFDDirectory.TAG_USER_COMMENT);
    	return val;
	}
	
	
	/**
	 * jpgからOrientationタグを取得
	 * @param fileName
	 * @return
	 */
	public static int readExifOrientation(String fileName) throws Exception{
    	Metadata metadata = ImageMetadataReader.readMetadata(new File(fileName));
        ExifIFD0Directory directory = metadata.getDirectory(ExifIFD0Directory.class);
		// 0x0112 is the EXIF Orientation tag ID.
		int val = directory.getInteger(0x0112);
    	return val;
	}
	

	
	
	/**
	 * jpg fileのメタ情報に書き込まれている日付文字列をDate型に変換
	 * @param dateTime
	 * @return
	 */
	private static Date string2Date(String dateTime) {
		java.util.Vector<String> v = new java.util.Vector<String>();

		// Splits on spaces, then on colons, dropping empty pieces, so a "YYYY:MM:DD hh:mm:ss"
		// value gives six numbers in order.
		String[] s = dateTime.split(" ");
		for (int i = 0; i < s.length; i++) {
			String[] ss = s[i].split(":");
			for (int j = 0; j < ss.length; j++) {
				String str = ss[j].trim();
				if (str.length() > 0) {
					v.add(str);
				}
			}
		}
		String[] d = new String[v.size()];
		v.copyInto(d);

		java.util.GregorianCalendar calendar = new java.util.GregorianCalendar(
			Integer.parseInt(d[0]),
			Integer.parseInt(d[1]) - 1,
			Integer.parseInt(d[2]),
			Integer.parseInt(d[3]),
			Integer.parseInt(d[4]),
			Integer.parseInt(d[5]));

		return calendar.getTime();
	}
	
	/**
	 * The same layout that string2Date takes apart.
	 */
	private static final String DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";
			
	
	/**
	 * Stores the date given as a parameter, not _date; saveAttributes rewrites the file with both
	 * tags.
	 */
	public void writeComment(String fileName, Date date) throws IOException{
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		ExifInterface exif = new ExifInterface(fileName);
		exif.setAttribute(EXIF_KEY_USERCOMMENT, createComment());
		exif.setAttribute(ExifInterface.TAG_DATETIME, sdf.format(date));
		exif.saveAttributes();
	}
	
	/**
	 * Rewrites only DateTime and leaves any UserComment in place.
	 */
	public static void writeDate(String fileName, Date date) throws IOException{
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		ExifInterface exif = new ExifInterface(fileName);
		exif.setAttribute(ExifInterface.TAG_DATETIME, sdf.format(date));
		exif.saveAttributes();
	}
}
