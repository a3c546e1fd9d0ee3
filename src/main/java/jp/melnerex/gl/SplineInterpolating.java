/*
 * Interpolates the points stored by LineInterpolating with a natural cubic spline. The spline
 * coefficients are recomputed lazily on the first getValue after any addPoint.
 */
package jp.melnerex.gl;

public class SplineInterpolating extends LineInterpolating
{
	protected double[] _z = new double[100];
	/**
	 * Set by addPoint so the next getValue rebuilds _z before evaluating.
	 */
	private boolean update = false;
	
	@Override
	public void addPoint(float value, float delay)
	{
		super.addPoint(value, delay);
		update = true;
	}
	
	@Override
	public float getValue(float frame)
	{
		if (update)
		{
			update = false;
			init();
		}
		
		int m, i = 0, j = _inx - 1;
		double h, d;
		
		// Binary search for the first point whose x is at least frame, then one step back so
		// segment [i, i+1] brackets frame. Frames before the first point use segment 0.
		while (i < j)
		{
			m = (i + j) / 2;
			if (_points[m][0] < frame) i = m + 1;
			else j = m;
		}
		if (i > 0)       i--;
		
		h = _points[i + 1][0] - _points[i][0];
		d = frame - _points[i][0];
		// Evaluates the segment's cubic in d = frame - x_i in Horner form.
		return (float)((((_z[i + 1] - _z[i]) * d / h + _z[i] * 3) * d + ((_points[i + 1][1] - _points[i][1]) / h - (_z[i] * 2 + _z[i + 1]) * h)) * d + _points[i][1]);
	}
	
	private void init()
	{
		int n = _inx;
		_z = new double[n];
		double[] h = new double[n];
		double[] d = new double[n];
		double t;
		
		// Natural end conditions: zero at both ends. The reads of _points[2] below need at least
		// three points.
		_z[n-1] = _z[0] = 0;
		for (int i=0; i<n-1; i++)
		{
			h[i] = _points[i+1][0] - _points[i][0];
			d[i+1] = (_points[i+1][1] - _points[i][1]) / h[i];
		}

		_z[1] = d[2] - d[1] - h[0] * _z[0];
		d[1] = 2 * (_points[2][0] - _points[0][0]);
		for (int i=1; i<n-2; i++)
		{
			t = h[i] / d[i];
			_z[i+1] = d[i+2] - d[i+1] - _z[i] * t;
			d[i+1] = 2 * (_points[i+2][0] - _points[i][0]) - h[i] * t;
		}

		_z[n-2] -= h[n-2] * _z[n-1];
		for (int i=n-2; i>0; i--)
		{
			_z[i] = (_z[i] - h[i] * _z[i+1]) / d[i];
		}
	}
}
