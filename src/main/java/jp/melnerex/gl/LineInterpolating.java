/*
 * Piecewise-linear lookup over at most 100 points, each kept as {cumulative time, value}; addPoint
 * appends and getValue walks the segments from the first.
 */
package jp.melnerex.gl;

/**
 * 線形補間クラス
 */
public class LineInterpolating implements Interpolating
{
	//-----------------------------------------------------------------------
	// constant
	//-----------------------------------------------------------------------
	protected static final int POINT_MAX = 100;

	//-----------------------------------------------------------------------
	// field
	//-----------------------------------------------------------------------
	protected float _points[][];
	protected int _inx = 0;

	//-----------------------------------------------------------------------
	// constructor
	//-----------------------------------------------------------------------
	/**
	 * コンストラクタ
	 */
	public LineInterpolating()
	{
		_points = new float[POINT_MAX][2];
	}

	//-----------------------------------------------------------------------
	// implement
	//-----------------------------------------------------------------------
	/**
	 * implement
	 */
	@Override
	public void addPoint(float mag, float time)
	{
		float st = 0;
		if (_inx > 0)
		{
			st = _points[_inx - 1][0];
		}
		// Time is relative to the previous point: addPoint(0,0) then addPoint(1,0.5) stores (0,0)
		// and (0.5,1). A 101st point overruns the array.
		_points[_inx][0] = st + time;
		_points[_inx][1] = mag;
		_inx++;
	}

	/**
	 * implement
	 */
	@Override
	public float getValue(float p)
	{
		if (_inx == 0)
		{
			return 0;
		}
		else if (_inx == 1)
		{
			return _points[0][1];
		}
		if (p <= _points[0][0])
		{
			return _points[0][1];
		}
		// Finds the first segment ending at or after p. With the points above, p = 0.25 gives 0 +
		// 1 * 0.25 / 0.5 = 0.5, and any p past the last point returns the last value.
		for (int i = 1; i < _inx; i++)
		{
			if (p <= _points[i][0])
			{
				return _points[i - 1][1] +
							(
									(_points[i][1] - _points[i - 1][1]) * (p - _points[i - 1][0])
									/
									(_points[i][0] - _points[i - 1][0])
							);
			}
		}
		return _points[_inx - 1][1];
	}

	public void clearPoint()
	{
		// Only the count is reset; old entries are overwritten by later adds.
		_inx = 0;
	}
}
