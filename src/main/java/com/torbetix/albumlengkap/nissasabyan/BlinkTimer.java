package com.torbetix.albumlengkap.nissasabyan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every INTERVAL_MS from start() until stop().
 */
public final class BlinkTimer
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable()
	{
		@Override public void run()
		{
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}

	/** A second start() restarts the interval instead of adding a second loop. */
	public void start()
	{
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MS);
	}

	public void stop()
	{
		handler.removeCallbacks(loop);
	}
}
