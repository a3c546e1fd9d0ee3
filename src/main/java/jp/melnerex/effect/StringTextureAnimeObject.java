/*
 * Draws a string as one TextureObject per character, each with its own StringTexture, laid out
 * along a line that starts at (_x, _y) and is tilted by _rotate degrees. create builds the
 * per-character objects and their offsets along that line. Every setter stores its value and calls
 * setToObjs, which rewrites position, scale, alpha, rotation and any alpha animation on all
 * characters. start launches the characters with a fixed delay step between them, and update and
 * draw forward to each character.
 */
package jp.melnerex.effect;

import android.graphics.Typeface;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.animation.Locus;
import jp.melnerex.animation.LocusAnimation;
import jp.melnerex.animation.TextureObject;
import jp.melnerex.gl.StringTexture;

public class StringTextureAnimeObject {

	private TextureObject[] _objects = null;
	private float _x  = 0;
	private float _y  = 0;
	private float _scale  = 1;
	private float _alpha  = 1;
	private Locus _locusAlpha = null;
	private float _rotate  = 0;

	private StringTexture[] _textures = null;

    /**
     * Offset of each character from the line start before rotation: the sum of the widths of all
     * earlier characters.
     */
    private float[] _strX;

	/**
	 * Extra start delay per character position; with 0, all characters start together.
	 */
	private int _delay = 0;

	private String _text = null;

	public StringTextureAnimeObject() {
	}

	public void delete() {
		if (_textures != null) {
			for (StringTexture texture : _textures) {
			}
		}
	}

	public String getString() {
		return _text;
	}

	/**
	 * Example: widths 10, 12 and 8 give offsets 0, 10 and 22, because temp carries the previous
	 * character's width into the next step. An empty text gives empty arrays, and values set
	 * before create are applied by the closing setToObjs call.
	 */
	public void create(GL10 gl, String text, int color, float size, Typeface typeface) {
		delete();

		_text = text;

		int size2 = text.length();
		_objects = new TextureObject[size2];
        _strX = new float[size2];
        if (size2 > 0) {
        _strX[0] = 0;
        }
        int temp = 0;
		for (int i = 0; i < size2; i++) {
			StringTexture texture = new StringTexture(gl, String.valueOf(text.charAt(i)), color, size, typeface);

            if (i > 0) {
                _strX[i] = _strX[i - 1] + temp;
            }
            temp = texture.getWidth();

			_objects[i] = new TextureObject();
			_objects[i].setTexture(texture);
		}

		setToObjs();
	}

    public void setRotate(float rotate) {
        _rotate = rotate;
        setToObjs();
    }

    private void setToObjs() {
        if (_objects != null) {
            for (int i = 0; i < _objects.length; i++) {
                // Converts _rotate from degrees to radians and places each character at its offset
                // along that direction; at 90 degrees the offsets run along +y.
                double strRotate = ((2 * Math.PI) * _rotate) / 360;
                float x = (float) (_strX[i] * Math.cos(strRotate));
                float y = (float) (_strX[i] * Math.sin(strRotate));
                _objects[i].setX(_x + x);
                _objects[i].setY(_y + y);
                _objects[i].setAnchor(10);
                _objects[i].setScale(_scale);
                _objects[i].setAlpha(_alpha);
                _objects[i].setRotate(_rotate);

                // Every setToObjs call gives each character a new LocusAnimation on the shared
                // Locus, so any setter call also replaces the alpha animations.
                if (_locusAlpha != null) {
                    LocusAnimation alphaAnime = new LocusAnimation();
                    alphaAnime.setLocus(_locusAlpha, 0);
                    _objects[i].setAlphaAnime(alphaAnime);
                }
            }
        }
        else {
            return;
        }
	}

	public void setX(float x) {
		_x = x;
        setToObjs();
	}

	public void setY(float y) {
		_y = y;
        setToObjs();
    }

	public void setScale(float scale) {
		_scale = scale;
        setToObjs();
    }

	public void setAlpha(float alpha) {
        _alpha = alpha;
        setToObjs();
    }

	public void setAlphaAnime(Locus locusAlpha) {
        _locusAlpha = locusAlpha;
        setToObjs();
    }

	/**
	 * Requires create to have run. Example: delay 100 with setAnimationDelay(30) starts the
	 * characters at 100, 130, 160 and so on.
	 */
	public void start(int delay) {
		int size = _objects.length;
		for (int i = 0; i < size; i++) {
			_objects[i].start(delay + (_delay * i));
		}
	}

	public void stop() {
		for (TextureObject obj : _objects) {
			obj.stop();
		}
	}

	public void setAnimationDelay(int delay) {
		_delay = delay;
	}

	public void update() {
		if (_objects != null) {
			for (TextureObject obj : _objects) {
				obj.update();
			}
		}
	}

	public void draw(GL10 gl) {
		if (_objects != null) {
			for (TextureObject obj : _objects) {
				obj.draw(gl);
			}
		}
	}
}
