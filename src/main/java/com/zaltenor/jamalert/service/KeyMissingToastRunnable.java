/*
 * Task that shows a short "Key doesn't exist" toast through the shared static application context,
 * ready to be posted to the UI thread.
 */
package com.zaltenor.jamalert.service;

import android.widget.Toast;

final class KeyMissingToastRunnable implements Runnable {

	final JamalertServiceMainActivity activity;

	KeyMissingToastRunnable(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		Toast.makeText(JamalertServiceMainActivity.appContext, "Key doesn't exist", Toast.LENGTH_SHORT).show();
	}
}
