/*
 * One AnimationView frame: a bitmap or an asset path, plus its display time in milliseconds.
 */
package jp.melnerex.animation;

import android.graphics.Bitmap;

public class Frame {
	private Bitmap	_bitmap		= null;
	private String	_assetsPath	= null;
	private int		_distance	= 0;
	
	
	public Frame(Bitmap bitmap, int duration) {
		_bitmap = bitmap;
		_distance = duration;
	}
	
	public Frame(String path, int duration) {
		_assetsPath = path;
		_distance = duration;
	}
	
	public Bitmap getBitmap(){
		return _bitmap;
	}
	public String getAssetsPath(){
		return _assetsPath;
	}
	
	public int getDuration(){
		return _distance;
	}
}
