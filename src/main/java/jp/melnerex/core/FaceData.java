/*
 * Holds a face rectangle and two eye rectangles in original coordinates, plus copies multiplied by
 * a scale factor, which are what the getters return. Each setter reruns setScale so the scaled
 * copies stay in step, and setEyes also derives head tilt.
 */
package jp.melnerex.core;

import android.graphics.RectF;

public class FaceData implements Cloneable{
	private static final int RECT_ORG = 0;
	private static final int RECT_SCALED = 1;
	private static final int RECT_FACE = 0;
	private static final int RECT_EYE_LEFT = 1;
	private static final int RECT_EYE_RIGHT = 2;
	
	private RectF[][] _rects;
	
	private float _scale;
	
	private double _pose;
	
	public FaceData(){
		// Row RECT_ORG holds the caller's RectFs and is null until set; row RECT_SCALED holds
		// owned RectFs made once and updated in place, so references taken from the getters see
		// later scale changes.
		_rects = new RectF[2][3];
		_scale = 1;
		_pose = 0;
		
		for(int i=0;i<_rects[RECT_SCALED].length;i++){
			_rects[RECT_SCALED][i] = new RectF();
		}
	}

	public RectF getFace() {
		return _rects[RECT_SCALED][RECT_FACE];
	}

	public void setFace(RectF rect) {
		_rects[RECT_ORG][RECT_FACE] = rect;
		setScale(_scale);
	}

	public void setEyes(RectF left, RectF right) {
		_rects[RECT_ORG][RECT_EYE_LEFT] = left;
		_rects[RECT_ORG][RECT_EYE_RIGHT] = right;
		
		// Tilt in radians from the slope between eye centres; left (0,0) and right (10,10) give
		// π/4. Equal x coordinates give ±π/2 through an infinite slope.
		_pose = Math.atan((right.centerY() - left.centerY())/(right.centerX() - left.centerX()));
		setScale(_scale);
	}

	public RectF getEyeLeft() {
		return _rects[RECT_SCALED][RECT_EYE_LEFT];
	}
	
	public RectF getEyeRight() {
		return _rects[RECT_SCALED][RECT_EYE_RIGHT];
	}

	public void setScale(float scale) {
		_scale = scale;
		for(int i=0;i<_rects[RECT_ORG].length;i++){
			if(_rects[RECT_ORG][i]!=null){
				// Each edge is truncated toward zero, e.g. 10.7 × 1 gives 10. An original that is
				// still null leaves its scaled rectangle unchanged.
				_rects[RECT_SCALED][i].left = (int)(_rects[RECT_ORG][i].left*scale);
				_rects[RECT_SCALED][i].right = (int)(_rects[RECT_ORG][i].right*scale);
				_rects[RECT_SCALED][i].top = (int)(_rects[RECT_ORG][i].top*scale);
				_rects[RECT_SCALED][i].bottom = (int)(_rects[RECT_ORG][i].bottom*scale);
			}
		}
	}
	
	public double getPose(){
		return _pose;
	}

	@Override
	public FaceData clone() {
		FaceData clone = null;
		try {
			clone = (FaceData)super.clone();
			// The row arrays are copied and the scaled RectFs duplicated; the caller's original
			// RectFs stay shared with the original.
			clone._rects = new RectF[][]{ this._rects[RECT_ORG].clone(), new RectF[this._rects[RECT_SCALED].length] };
			for(int i=0;i<clone._rects[RECT_SCALED].length;i++){
				clone._rects[RECT_SCALED][i] = new RectF(this._rects[RECT_SCALED][i]);
			}
		} catch (CloneNotSupportedException e) {}
		return clone;
	}
}
