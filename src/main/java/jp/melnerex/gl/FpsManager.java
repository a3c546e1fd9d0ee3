/*
 * Runs a fixed-step update loop on a thread of its own. start spawns the thread, and run calls
 * update once per elapsed frame interval, checking the clock about every 10 ms. pause, resume and
 * stop set volatile flags that the loop reads between steps.
 */
package jp.melnerex.gl;

class FpsManager implements Runnable
{
	private volatile boolean _isPlaying   = false;
	private volatile boolean _isPause     = false;
	private final int _fpsTime;

	/**
	 * constructor
	 * @param fps 設定fps
	 */
	public FpsManager(float fps)
	{
		// This is whole milliseconds per update, truncated: 60 fps gives 1000 / 60 = 16, so
		// updates run a little faster than asked.
		_fpsTime = (int)(1000.0f / fps);
	}
	
	@Override
	public void run()
	{
		_isPause   = false;
		long lastupdate = System.currentTimeMillis();
		while(_isPlaying)
		{
			if (_isPause)
			{
				// Moving the reference time forward while paused stops resume from firing a burst
				// of catch-up updates.
				lastupdate = System.currentTimeMillis();
			}
			else
			{
				long now = System.currentTimeMillis();
				long dif = now - lastupdate;
				while (dif >= _fpsTime && _isPlaying && !_isPause)
				{
					dif -= _fpsTime;
					update();
				}
				// Leftover time carries over: with 35 ms elapsed and a 16 ms step, two updates run
				// and the next pass starts 3 ms ahead.
				lastupdate = now - dif;
			}
			try
			{
				Thread.sleep(10);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	//----------------------------------------------------------------------
	// extend
	//----------------------------------------------------------------------
	public void update()
	{
	}
	
	//----------------------------------------------------------------------
	// public method
	//----------------------------------------------------------------------
	
	/**
	 * spawn
	 */
	public void start()
	{
		if(!_isPlaying)
		{
			_isPlaying = true;
			new Thread(this).start();
		}
	}

	/**
	 * 停止
	 */
	public void stop()
	{
		_isPlaying = false;
	}

	/**
	 * 一時停止
	 */
	public void pause()
	{
		_isPause = true;
	}

	/**
	 * 再開
	 */
	public void resume()
	{
		_isPause = false;
	}

}
