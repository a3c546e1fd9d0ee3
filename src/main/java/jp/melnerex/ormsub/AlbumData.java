/*
 * Holds one album picture record, persisted through the Model base class. It stores the original,
 * filtered and thumbnail image paths, the date, effect settings, a random seed, texts, and sixteen
 * matrix values. albumItemToPicture fills a record from an AlbumItem and its EXIF data.
 * AlbumDatabase then inserts these records and looks them up by fileName.
 */
package jp.melnerex.ormsub;

import java.io.File;
import java.util.Date;

import jp.melnerex.core.AlbumItem;
import jp.melnerex.core.MainActivity;
import jp.melnerex.orm.Model;

public class AlbumData extends Model {
	private String 			originalPath;		//	original
	private String 			filteredPath;		//	filtered
	private String 			thumbPath;			//	thumb
	private Date			date;
	private int 			effectType;
	private String 			textData;
	/**
	 * Sixteen matrix values kept as separate scalar fields, matrixN holding array element N;
	 * setMatrix and getMatrix convert them to and from a float array in that order.
	 */
	private float 			matrix0;
	private float 			matrix1;
	private float 			matrix2;
	private float 			matrix3;
	private float 			matrix4;
	private float 			matrix5;
	private float 			matrix6;
	private float 			matrix7;
	private float 			matrix8;
	private float 			matrix9;
	private float 			matrix10;
	private float 			matrix11;
	private float 			matrix12;
	private float 			matrix13;
	private float 			matrix14;
	private float 			matrix15;
	private String 			fileName;
	private boolean 		isEffect;
	private int 			randomSeed;
	private String			diaryText;
	private String			effectExValue;
	
	public String getOriginalPath() {
		return originalPath;
	}
	public void setOriginalPath(String originalPath) {
		this.originalPath = originalPath;
	}
	public String getFilteredPath() {
		return filteredPath;
	}
	public void setFilteredPath(String filteredPath) {
		this.filteredPath = filteredPath;
	}
	public String getThumbPath() {
		return thumbPath;
	}
	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public int getEffectType() {
		return effectType;
	}
	public void setEffectType(int effectType) {
		this.effectType = effectType;
	}
	public boolean isEffect() {
		return isEffect;
	}
	public void setEffect(boolean isEffect) {
		this.isEffect = isEffect;
	}
	public int getRandomSeed() {
		return randomSeed;
	}
	public void setRandomSeed(int randomSeed) {
		this.randomSeed = randomSeed;
	}
	public String getTextData() {
		return textData;
	}
	public void setTextData(String textData) {
		this.textData = textData;
	}
	/**
	 * A null array leaves the previous values untouched. An array shorter than sixteen throws
	 * ArrayIndexOutOfBoundsException, and elements past index 15 are ignored.
	 */
	public void setMatrix(float[] matrix){
		if(matrix != null){
			this.matrix0 = matrix[0];
			this.matrix1 = matrix[1];
			this.matrix2 = matrix[2];
			this.matrix3 = matrix[3];
			this.matrix4 = matrix[4];
			this.matrix5 = matrix[5];
			this.matrix6 = matrix[6];
			this.matrix7 = matrix[7];
			this.matrix8 = matrix[8];
			this.matrix9 = matrix[9];
			this.matrix10 = matrix[10];
			this.matrix11 = matrix[11];
			this.matrix12 = matrix[12];
			this.matrix13 = matrix[13];
			this.matrix14 = matrix[14];
			this.matrix15 = matrix[15];
		}
	}
	/**
	 * Builds a new array on every call, so editing the result does not change the record; a record
	 * never given a matrix returns sixteen zeros.
	 */
	public float[] getMatrix(){
		return new float[]{ this.matrix0 , this.matrix1 , this.matrix2 , this.matrix3 ,
				this.matrix4 , this.matrix5 , this.matrix6 , this.matrix7 ,
				this.matrix8 , this.matrix9 , this.matrix10 , this.matrix11 ,
				this.matrix12 , this.matrix13 , this.matrix14 , this.matrix15 };
	}
	
	/**
	 * fileName is the last segment of the original path passed through
	 * MainActivity.deleteExtention, and it is the value AlbumDatabase.selectPicture matches. Every
	 * other value comes from the item's paths or its EXIF data. The diary text and effectExValue
	 * are not set here and stay null.
	 */
	public static AlbumData albumItemToPicture(AlbumItem item){
		String filename = (new File(item.getImageOriginalPath())).getName();
		filename = MainActivity.deleteExtention(filename);
		AlbumData picture = new AlbumData();
		picture.setFileName(filename);
		picture.setDate(item.getExifData().getDate());
		picture.setEffectType(item.getExifData().getEffectType());
		picture.setEffect(item.getExifData().isEffect());
		picture.setOriginalPath(item.getImageOriginalPath());
		picture.setFilteredPath(item.getImageFilteredPath());
		picture.setThumbPath(item.getImageThumbPath());
		picture.setRandomSeed(item.getExifData().getSeed());
		picture.setTextData(item.getExifData().getText());
		picture.setMatrix(item.getExifData().getMatrix());
		return picture;
	}
	
	public void setDiaryText(String text){
		diaryText = text;
	}
	
	public String getDiaryText(){
		return diaryText;
	}
	
	public void setEffectExValue(String value){
		effectExValue = value;
	}
	
	public String getEffectExValue(){
		return effectExValue;
	}
}
