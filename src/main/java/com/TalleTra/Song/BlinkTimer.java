/*
 * Repeats a runnable on the main looper: start() posts a self-reposting tick after 500 ms, and
 * stop() removes whatever tick is pending.
 */
package com.TalleTra.Song;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the main thread every half second, from start() until stop(). */
public class BlinkTimer {
	private static final long INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkTimer(final Runnable runnable) {
		// Each tick runs the action and then posts itself again, so the period is 500 ms plus the
		// action's own run time.
		tick = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	/** Starts blinking; a timer already running goes on as it is. */
	public void start() {
		if (running) return;
		running = true;
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
