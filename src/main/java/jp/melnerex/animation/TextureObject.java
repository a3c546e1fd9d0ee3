package jp.melnerex.animation;

import android.graphics.RectF;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.gl.GLView;
import jp.melnerex.gl.Graphics;
import jp.melnerex.gl.Texture;

/*!
 画像オブジェクトクラス
 @note
 ・クリックリスナーは1つのみ保持し、後からセットされたもののみ実行される
 */
public class TextureObject {
	/*!
	 画像オブジェクトがタッチされた場合に呼び出されるイベントリスナー
	 */
	public interface OnClickListener {
		public void onClick(TextureObject obj);
	};

	
	/*! アニメインデックス */
	private static final int LOCUS_X = 0;
	/**
	 * Indices into _locus; a null slot means that property is not animated.
	 */
	private static final int LOCUS_Y = 1;
	private static final int LOCUS_SCALE = 2;
	private static final int LOCUS_ALPHA = 3;
	private static final int LOCUS_ROTATE = 4;
	
	/*! 座標 */
	private float _x;
	private float _y;
	/*! 透明度 */
	private float _alpha = 1.0f;
	/*! 回転角度 */
	private float _rotate = 0.0f;
	/*! アニメ情報 */
	private LocusAnimation _locus[] = new LocusAnimation[5];
	/*! スケール情報 */
	private float _scale = 1.0f;
	/*! テクスチャ */
	private Texture _texture = null;
	/*! 反射フラグ */
	private boolean _reflex = false;
	/*! 固定位置 (0x10:水平中央, 0x20:右, 0x02:垂直中央, 0x04:下) */
	private int _anchor = 18;
	/*! マトリクス */
	private float[] _matrix = null;
	/*! UserId(ユーザーが自由に使えるもの) */
	private int _id = 0;
	/*! タッチサインフラグ */
	private boolean _isTouch = false;
	/*! クリックリスナー */
	private OnClickListener _listener = null;
	
	
	/**
	 コンストラクタ
	 */
	public TextureObject() {
		for (int i = 0; i < _locus.length; i++) {
			_locus[i] = null;
		}
	}
	
	
	/**
	 ID セット
	 @param id セットするID
	 */
	public void setId(int id) {
		_id = id;
	}
	/**
	 Id取得
	 @return 設定されているID
	 */
	public int getId() {
		return _id;
	}
	
	/**
	 即時Start
	 */
	public void start() {
		start(0);
	}
	/**
	 アニメーションStart
	 @param delay ディレイ時間
	 */
	public void start(int delay) {
		// Every slot gets the same start time; the delay is in milliseconds added to the wall
		// clock.
		long curTime = System.currentTimeMillis() + delay;
		for (int i = 0; i < _locus.length; i++) {
			if (_locus[i] != null) {
				_locus[i].start(curTime);
			}
		}
	}
	
	/**
	 アニメーション停止
	 */
	public void stop() {
		for (int i = 0; i < _locus.length; i++) {
			if (_locus[i] != null) {
				_locus[i].stop();
			}
		}
	}
	
	/**
	 更新
	 */
	public void update() {
		long curTime = System.currentTimeMillis();
		// One time stamp for all slots keeps the properties in step within a frame.
		for (int i = 0; i < _locus.length; i++) {
			if (_locus[i] != null) {
				_locus[i].update(curTime);
			}
		}
	}
	
	/**
	 X座標位置を指定
	 @param x 座標値
	 */
	public void setX(float x) {
		_x = x;
	}
	/*!
	 X座標位置を取得
	 @note
	 ・アニメーションの影響を受けた座標を取得する
	 @return 座標値
	 */
	public float getX() {
		float x = _x;
		// xy座標がアニメーション設定されている場合は座標位置を変更してセット
		if (_locus[LOCUS_X] != null) {
			// X, Y, alpha and rotation add the animated value as an offset; scale multiplies
			// instead.
			x += _locus[LOCUS_X].getValue();
		}
		return x;
	}
	/*!
	 X座標位置を取得
	 @note
	 ・アニメーションの影響を受けない絶対値
	 @return 座標値
	 */
	public float getXAbsolute() {
		return _x;
	}
	
	/**
	 Y座標位置を指定
	 @param y 座標値
	 */
	public void setY(float y) {
		_y = y;
	}
	/**
	 Y座標位置を取得
	 @note
	 ・アニメーションの影響を受けた座標を取得する
	 @return 座標値
	 */
	public float getY() {
		float y = _y;
		// xy座標がアニメーション設定されている場合は座標位置を変更してセット
		if (_locus[LOCUS_Y] != null) {
			y += _locus[LOCUS_Y].getValue();
		}
		return y;
	}
	
	/**
	 Y座標位置を取得
	 @note
	 ・アニメーションの影響を受けない絶対値
	 @return 座標値
	 */
	public float getYAbsolute() {
		return _y;
	}
	
	/**
	 alphaをセット
	 @param alpha 透明度
	 */
	public void setAlpha(float alpha) {
		_alpha = alpha;
	}
	/**
	 alphaを取得
	 */
	public float getAlpha() {
		float a = _alpha;
		if (_locus[LOCUS_ALPHA] != null) {
			a += _locus[LOCUS_ALPHA].getValue();
		}
		
		// 0.0f - 1.0f までの補正処理
		if (a < 0) {
			a = 0.0f;
		} else if (a > 1.0f) {
			a = 1.0f;
		}
		
		return a;
	}
	
	/**
	 回転角をセット
	 @param rotate 回転角
	 */
	public void setRotate(float rotate) {
		_rotate = rotate;
	}
	/**
	 回転角を取得
	 */
	public float getRotate() {
		float r = _rotate;
		if (_locus[LOCUS_ROTATE] != null) {
			r += _locus[LOCUS_ROTATE].getValue();
		}
		return r;
	}
	
	/**
	 マトリクスをセット
	 @param matrix マトリクス
	 */
	public void setMatrix(float[] matrix) {
		_matrix = matrix;
	}
	
	/**
	 アニメーションをセット
	 @note トランスレートアニメはXYセットで実装
	 @param locusX Xアニメ
	 @param locusY Yアニメ
	 @param locusScale スケールアニメ
	 */
	public void setTranslateAnime(LocusAnimation locusX, LocusAnimation locusY, LocusAnimation locusScale) {
		_locus[LOCUS_X] = locusX;
		_locus[LOCUS_Y] = locusY;
		_locus[LOCUS_SCALE] = locusScale;
	}
	/**
	 アルファアニメーションをセット
	 @param locusAlpha アルファアニメ
	 */
	public void setAlphaAnime(LocusAnimation locusAlpha) {
		_locus[LOCUS_ALPHA] = locusAlpha;
	}
	/**
	 回転アニメをセット
	 @param locusRotate 回転アニメ
	 */
	public void setRotateAnime(LocusAnimation locusRotate) {
		_locus[LOCUS_ROTATE] = locusRotate;
	}
	
	/**
	 反射フラグをセット
	 @param reflex 反射
	 */
	public void setReflex(boolean reflex) {
		_reflex = reflex;
	}
	
	/**
	 スケールをセット
	 @param scale スケール
	 */
	public void setScale(float scale) {
		_scale = scale;
	}
	/**
	 スケールを取得
	 */
	public float getScale() {
		float scale = _scale;
		if (_locus[LOCUS_SCALE] != null) {
			// Base 2.0 with animated 0.5 gives 1.0, so a scale animation should run around 1, not
			// 0.
			scale *= _locus[LOCUS_SCALE].getValue();
		}
		return scale;
	}
	
	/**
	 テクスチャをセット
	 @param texture テクスチャ
	 */
	public void setTexture(Texture texture) {
		synchronized (this) {
			_texture = texture;
		}
	}
	
	/**
	 アンカーをセット
	 @param anchor アンカーポイント
	 */
	public void setAnchor(int anchor) {
		_anchor = anchor;
	}
	
	/**
	 描画
	 @param gl GL10
	 */
	public void draw(GL10 gl) {
		if (_matrix == null) {
			// With a matrix set, position, scale, rotation, anchor and reflex are ignored; only
			// alpha still applies.
			drawImage(gl, _texture, getX(), getY(), getScale(), _anchor, _reflex, getRotate(), getAlpha());
		} else {
			if (_texture != null) {
				Graphics.drawImage(gl, _texture, _matrix, getAlpha());
			}
		}
	}
	
	/**
	 テクスチャを描画
	 @param gl GL10グラフィック
	 @param texture テクスチャ
	 @param x X座標
	 @param y Y座標
	 @param scale 拡大率
	 @param anchor 座標のアンカーポイント
	 @param reflex 反転フラグ (true=有効)
	 @param rotate 回転角
	 @param alpha アルファ値 (0=透明〜1.0=不透明)
	 */
	private void drawImage(GL10 gl, Texture texture, float x, float y, float scale, int anchor, boolean reflex, float rotate, float alpha) {
		// Y is flipped against a 1280 base: y 0 draws at 1280 and y 1280 draws at 0.
		if (texture != null) {
			// Y座標は高さ1280を基準に反転する
			Graphics.drawImage(gl, texture, x, 1280.0f - y, rotate, scale, scale, anchor, alpha, reflex);
		}
	}
	
	
	/**
	 タッチイベントハンドラ
	 @param e イベント情報
	 @return true=このオブジェクトが対象
	 */
	public boolean onTouchEvent(MotionEvent e, GLView glView) {
		boolean isArea = isArea(e.getX(), e.getY());
		// The return value reports a hit for any action, not only for a click.
		boolean sign = false;
		if (isArea) {
			sign = true;
		}
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isArea) {
				// A click needs DOWN inside and UP inside; a MOVE outside in between cancels it.
				_isTouch = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isArea) {
				_isTouch = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (_isTouch && isArea) {
				if (_listener != null) {
					_listener.onClick(this);
				}
			}
			_isTouch = false;
			break;
		}
		
		return sign;
	}
	
	/**
	 エリア情報を取得
	 @return エリア情報
	 */
	public RectF getArea() {
		float ox = (float)getX();
		float oy = (float)getY();
		float x = ox;
		float y = oy;
		float scale = getScale();
		// Needs a texture; isArea checks for one before calling this.
		float w = (float)_texture.getWidth() * scale;
		float h = (float)_texture.getHeight() * scale;
		
		// The anchor bits move the box from the point. The default 18 is 0x12, centred both ways;
		// width 100 with 0x10 starts the box 50 to the left.
		if ((_anchor & 0x10) != 0) {
			x -= w / 2.0f;
		}
		if ((_anchor & 0x20) != 0) {
			x -= w;
		}
		if ((_anchor & 0x02) != 0) {
			y -= h / 2.0f;
		}
		if ((_anchor & 0x04) != 0) {
			y -= h;
		}
		
		return new RectF(x, y, x + w, y + h);
	}
	
	/**
	 エリア判定
	 */
	public boolean isArea(float touchX, float touchY) {
		// The touch point is rotated back by the rotation around (x, y) and tested against the
		// unrotated box. At 90 degrees, a touch 10 along +y maps to 10 along +x.
		synchronized (this) {
			// テクスチャがない場合は判定しない
			if (_texture == null) {
				return false;
			}
			
			// 角度
			// 距離
			double dt;
			double dp;
			// 回転後の位置
			double vx;
			double vy;
			// ベクトル
			double dx;
			double dy;
				
			float x = (float)getX();
			float y = (float)getY();

			// 判定する点をテクスチャ平面と平行になるように回転させる
			double dr = toRadian(getRotate());
			dt = Math.atan2(touchY - y, touchX - x) - dr;
			dp = Math.sqrt((double)(touchX - x) * (touchX - x) + (double)(touchY - y) * (touchY - y));
			dx = dp * Math.cos(-dt);
			dy = dp * Math.sin(-dt);
			vx = x + dx;
			vy = y + dy;
			return getArea().contains((float)vx, (float)vy);
		}
	}
	/**
	 * Degrees to radians: 180 gives PI.
	 */
	private double toRadian(float angle) { return 2 * Math.PI * angle / 360; }
	
	/**
	 クリックリスナーを設定
	 */
	public void setOnClickListener(OnClickListener listener) {
		_listener = listener;
	}
}
