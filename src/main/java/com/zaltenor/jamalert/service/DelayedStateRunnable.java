/*
 * Runnable that StatusTickTimer posts 12 seconds after a pending reconnect; it marks a restart as
 * requested on the activity, then restarts the app.
 */
package com.zaltenor.jamalert.service;

final class DelayedStateRunnable implements Runnable {

	final StatusTickTimer tickTimer;

	DelayedStateRunnable(StatusTickTimer tickTimer) {
		this.tickTimer = tickTimer;
	}

	@Override
	public final void run() {
		tickTimer.activity.restartRequested = true;
		tickTimer.activity.restartApp();
	}
}
