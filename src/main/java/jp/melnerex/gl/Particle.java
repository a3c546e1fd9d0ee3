/*
 * Animates one particle's position, size, alpha and rotation over a set number of frames. Callers
 * set interpolators and a frame limit, call start, then call update once per frame while isAlive,
 * reading the getters to draw. Each interpolator is sampled at progress frame/maxFrame, and the
 * move curves give offsets from the point set by setXY.
 */
package jp.melnerex.gl;

class Particle
{
	//-----------------------------------------------------------
	// field
	//-----------------------------------------------------------
	private int _maxFrame;
	private int _frame;
	private boolean _isAlive;
	private Interpolating _alphaI;
	private float _alpha;
	private Interpolating _moveX;
	private float _moveXStart;
	private Interpolating _moveY;
	private float _moveYStart;
	private float _size;
	private Interpolating _sizeI;
	private float _rotate;
	private Interpolating _rotateI;
	private float _x;
	private float _y;
	
	//-----------------------------------------------------------
	// constructor
	//-----------------------------------------------------------
	/**
	 * constructor
	 */
	public Particle()
	{
		_maxFrame = 0; 
		_isAlive  = false;
		_alphaI   = null;
		_alpha    = 1.0f;
		_moveX    = null;
		_moveY    = null;
		_x        = 0;
		_y        = 0;
		_size     = 1.0f;
		_sizeI    = null;
		_frame    = 0;
		_rotate   = 0;
	    _rotateI  = null;
	}
	
	//-----------------------------------------------------------
	// public method
	//-----------------------------------------------------------
	public float getX()
	{
		return _x;
	}

	public float getY()
	{
		return _y;
	}

	/**
	 * set position
	 * @param x
	 * @param y
	 */
	public void setXY(float x, float y)
	{
		// These start values are the base that the move curves' offsets are added to.
		_moveXStart = x;
		_x          = x;
		_moveYStart = y;
		_y          = y;
	}
	
	/**
	 * set move
	 * @param x x方向の移動量の補間
	 * @param y y方向の移動量の補間
	 */
	public void setMove(Interpolating x, Interpolating y)
	{
		_moveX = x;
		_moveY = y;
	}
	
	public void setSize(Interpolating s)
	{
		_sizeI = s;
	}
	
	public float getSize()
	{
		return _size;
	}
	
	public void setAlpha(Interpolating i)
	{
		_alphaI = i;
	}
	
	public float getAlpha()
	{
		return _alpha;
	}
	
	public void setRotate(Interpolating i)
	{
		_rotateI = i;
	}
	
	public float getRotate()
	{
		return _rotate;
	}

	public void setFrameMax(int n)
	{
		_maxFrame = n;
	}
	
	public boolean isAlive()
	{
		return _isAlive;
	}
	
	public void start()
	{
		_isAlive = true;
		// Resets the frame count only; position and last sampled values stay.
		_frame = 0;
	}
	
	/**
	 * パーティクルの座標、サイズ、透明度、回転を更新する
	 */
	public void update()
	{
		// With a frame limit of zero or less, update changes nothing and a started particle stays
		// alive.
		if (_maxFrame <= 0)
		{
			return;
		}
		// With maxFrame 4, progress runs 0, 0.25, 0.5, 0.75, and the fifth call clears isAlive, so
		// no curve is sampled at 1.0. A property with no interpolator keeps its last value.
		if (_frame >= _maxFrame)
		{
			_isAlive = false;
		}
		else
		{
			if (_maxFrame > 0)
			{
				if (_moveX != null)
				{
					_x = _moveXStart + _moveX.getValue((float)_frame / (float)_maxFrame);
				}
				if (_moveY != null)
				{
					_y = _moveYStart + _moveY.getValue((float)_frame / (float)_maxFrame);
				}
				if (_sizeI != null)
				{
					_size = _sizeI.getValue((float)_frame / (float)_maxFrame);
				}
				if (_alphaI != null)
				{
					_alpha = _alphaI.getValue((float)_frame / (float)_maxFrame);
					// Clamped so getAlpha stays within 0 to 1 even when the curve's points lie
					// outside it.
					if (_alpha < 0)
					{
						_alpha = 0;
					}
					if (_alpha > 1)
					{
						_alpha = 1;
					}
				}
				if (_rotateI != null)
				{
					_rotate = _rotateI.getValue((float)_frame / (float)_maxFrame);
				}
			}
			_frame++;
		}
	}
}
