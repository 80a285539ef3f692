/*
 * Voice button handler that sends "push1" to the terminal only when voice is not already active
 * and the device reports a microphone; otherwise the click is only logged.
 */
package com.zaltenor.jamalert.service;

import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

final class VoiceButtonClickListener implements View.OnClickListener {

	final JamalertServiceMainActivity activity;

	VoiceButtonClickListener(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		Log.i("Jamalert", "Voice Button");
		if (!(JamalertServiceMainActivity.voiceActive)) {

			if (activity.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_MICROPHONE)) {

				JamalertServiceMainActivity.terminal.sendLine("push1\n");
			}
		}
	}
}
