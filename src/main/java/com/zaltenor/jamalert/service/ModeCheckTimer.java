/*
 * Every 30 seconds pings the internet, stores the result in the activity's internetNotDetected
 * flag and resets the activity's state only when that flag flips.
 */
package com.zaltenor.jamalert.service;

import android.os.CountDownTimer;
import android.util.Log;

final class ModeCheckTimer extends CountDownTimer {

	final JamalertServiceMainActivity activity;

	ModeCheckTimer(final JamalertServiceMainActivity activity) {
		// A Long.MAX_VALUE total makes the countdown practically endless; onFinish restarts it
		// anyway.
		super(Long.MAX_VALUE, 30 * 1000);
		this.activity = activity;
	}

	@Override
	public final void onFinish() {
		start();
	}

	@Override
	public final void onTick(final long millisUntilFinished) {
		Log.d("Jamalert", "*****************usingCountDownTimer3************");
		boolean wasOffline = activity.internetNotDetected;
		if (!JamalertServiceMainActivity.pingInternet()) {
			activity.internetNotDetected = true;
		}
		else {
			activity.internetNotDetected = false;
		}
		// Example: offline before and the ping now succeeds, so true becomes false and resetState
		// runs; an unchanged result does nothing.
		if (wasOffline != activity.internetNotDetected) {
			activity.resetState();
		}
	}
}
