/*
 * Holds per-photo effect inputs: effect type, faces, a line Mat, logo and poster matrices and the
 * shot date. It keeps the faces and lines in step with one scale factor.
 */
package jp.melnerex.core;

import java.util.ArrayList;
import java.util.Date;

import org.opencv.core.Mat;

public class EffectData {
	//エフェクトの種類
	private int			_type;
	//Data
	private ArrayList<FaceData> _facesScaled = new ArrayList<FaceData>();
	/**
	 * _lines keeps the unscaled original, and _linesScaled is the copy handed out; it is rebuilt
	 * from the original so repeated scales don't compound.
	 */
	private Mat			_lines = null;
	private Mat			_linesScaled = null;
	
	private float		_scale = 1.0f;
	//Matrix
	private float[]		_logoMatrix = null;
	private float[]		_posterMatrix = null;
	// 撮影日
	private Date 		_date = null;
	
	public void setEffectType(final int type){
		_type = type;
	}
	
	public int getEffectType(){
		return _type;
	}
	
	//scaleを設定し、顔と線を再スケールする
	public void setScale(final float scale){
		_scale = scale;
		rescaleFaces();
		rescaleLines();
	}
	/**
	 * Matrix
	 */
	public void setLogoMatrix(final float[] matrix){
		_logoMatrix = matrix;
	}
	public float[] getLogoMatrix(){
		return _logoMatrix;
	}
	public void setPosterMatrix(final float[] matrix){
		_posterMatrix = matrix;
	}
	public float[] getPosterMatrix(){
		return _posterMatrix;
	}

	private void rescaleFaces(){
		final int fsize = _facesScaled.size();
		for(int i = 0; i < fsize; i++){
			_facesScaled.get(i).setScale(_scale);
		}
	}

	/**
	 * Each column of row 0 holds four values scaled together; with scale 0.5, (100,200,300,400)
	 * becomes (50,100,150,200).
	 */
	private void rescaleLines(){
		if(_lines != null){
			final int maxLine = _lines.cols();
			final double[] lineData = new double[4];
			for(int i = 0; i < maxLine; i++){
				_lines.get(0, i, lineData);
				for(int j = 0; j < lineData.length; j++){
					lineData[j] *= _scale;
				}
				_linesScaled.put(0, i, lineData);
			}
		}
	}

	/**
	 * Faces added here receive the scale only at the next setScale call.
	 */
	public void addFace(final FaceData face){
		_facesScaled.add(face);
	}

	/**
	 * Copies first so the original is never altered, then applies the current scale.
	 */
	public void setLines(final Mat lines){
		_lines = lines;
		_linesScaled = new Mat();
		lines.copyTo(_linesScaled);
		rescaleLines();
	}
	
	public ArrayList<FaceData> getFaces(){
		return _facesScaled;
	}
	
	public Mat getLines(){
		return _linesScaled;
	}
	
	/**
	 * 撮影日のセット
	 */
	public void setDate(final Date date) {
		_date = date;
	}
	
	/**
	 * 撮影日の取得
	 */
	public Date getDate() {
		return _date;
	}
}
