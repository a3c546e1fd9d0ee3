/*
 * Pairs a texture with an integer distance fixed at construction, exposed only through two
 * getters.
 */
package jp.melnerex.animation;

import jp.melnerex.gl.Texture;

/**
 テクスチャフレームクラス
 */
public class TextureFrame {
	/*! テクスチャ */
	private Texture _texture;
	/*! displayTime */
	private int _distance;
	
	/**
	 TextureFrame
	 */
	public TextureFrame(Texture texture, int distance) {
		_texture = texture;
		_distance = distance;
	}
	/**
	 frameTime取得
	 */
	public int getDistance() {
		return _distance;
	}
	/**
	 テクスチャ取得
	 */
	public Texture getTexture() {
		return _texture;
	}
}
