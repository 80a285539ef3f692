/*
 * Every 6 seconds shows at most one status message, in priority order: an upgrade or upload in
 * progress first, then a missing device, then a missing internet connection.
 */
package com.zaltenor.jamalert.service;

import android.os.CountDownTimer;
import android.util.Log;

final class StatusPollTimer extends CountDownTimer {

	final JamalertServiceMainActivity activity;

	StatusPollTimer(final JamalertServiceMainActivity activity) {
		super(Long.MAX_VALUE, 6 * 1000);
		this.activity = activity;
	}

	@Override
	public final void onFinish() {
		start();
	}

	@Override
	public final void onTick(final long millisUntilFinished) {
		Log.d("Jamalert", "*****************usingCountDownTimer4************");
		// InitRunnable clears both flags, which ends this message.
		if (JamalertServiceMainActivity.upgradeInProgress || JamalertServiceMainActivity.uploadInProgress) {
			final String message = JamalertServiceMainActivity.appContext.getResources().
					getString(R.string.upgrade_rfplayer_message_in_progress);
			activity.showToast(true, message);
		} else if (activity.deviceNotDetected) {
			// With hasPbVersion set, a missing device shows the version message instead of the
			// not-detected one.
			if (JamalertServiceMainActivity.hasPbVersion) {
				activity.showPbVersion();

			} else {
				activity.showNotDetected();
			}
		} else if (activity.internetNotDetected) {
			activity.showInternetNotDetected();
		}
	}
}
