/*
 * Maps a position to a value along a line or spline path, optionally reshaping the position first
 * through an Android easing Interpolator.
 */
package jp.melnerex.animation;

import android.view.animation.Interpolator;

import jp.melnerex.gl.Interpolating;
import jp.melnerex.gl.LineInterpolating;
import jp.melnerex.gl.SplineInterpolating;

public class Locus implements Interpolating {

	public static final int	TYPE_LINE	= 0;
	public static final int	TYPE_SPLINE	= 1;

	private Interpolating	_interpolating;
	private Interpolator	_animationInterpolator	= null;

	private float			_xMax			= 0;

	public Locus( int type ) {
		if ( type == TYPE_LINE ) {
			_interpolating = new LineInterpolating();
		}
		else if ( type == TYPE_SPLINE ) {
			_interpolating = new SplineInterpolating();
		}
	}

	public void addPoint( float y, float x ) {
		
		x=Math.abs(x);
		_interpolating.addPoint( y, x );
		// _xMax sums the absolute x of every added point and is the span easing works over.
		_xMax += x;
	}

	public float getValue( float x ) {
		if ( _animationInterpolator != null ) {
			// Example: with _xMax 200, x=50 becomes 0.25, is clamped to 0..1, eased, then scaled
			// back by 200.
			x = Math.max( 0, Math.min( x / _xMax, 1 ) );
			x = _xMax * _animationInterpolator.getInterpolation( x );
		}
		return _interpolating.getValue( x );
	}

	public void clearPoint() {
		_interpolating.clearPoint();
	}
	
	public void setEasing( Interpolator easing ) {
		_animationInterpolator = easing;
	}
	
	public float getMax(){
		return _xMax;
	}

}
