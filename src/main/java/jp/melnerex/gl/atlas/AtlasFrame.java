/*
 * Plain holder for one atlas frame's rectangles, rotation and trim flags as parsed from JSON.
 */
package jp.melnerex.gl.atlas;

class AtlasFrame {
	String  _filename;
	int     _frameX, _frameY;
	int     _frameW, _frameH;
	boolean _rotated, _trimed;
	int     _spriteX, _spriteY;
	int     _spriteW, _spriteH;
	int     _sourceW, _sourceH;
}
