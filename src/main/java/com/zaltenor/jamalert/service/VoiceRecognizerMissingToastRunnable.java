/*
 * Task that shows a short "Voice recognizer not present" toast through the shared static
 * application context, ready to be posted to the UI thread.
 */
package com.zaltenor.jamalert.service;

import android.widget.Toast;

final class VoiceRecognizerMissingToastRunnable implements Runnable {

	final JamalertServiceMainActivity activity;

	VoiceRecognizerMissingToastRunnable(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		Toast.makeText(JamalertServiceMainActivity.appContext, "Voice recognizer not present", Toast.LENGTH_SHORT).show();
	}
}
