/*
 * Parsed atlas description: the sorted frame array plus the image file path.
 */
package jp.melnerex.gl.atlas;

class AtlasJsonData {
	AtlasFrame[] _frames;
	String       _imagePath;
}
