/*
 * Task that shows a short "Cannot add online links" toast through the shared static application
 * context, ready to be posted to the UI thread.
 */
package com.zaltenor.jamalert.service;

import android.widget.Toast;

final class OnlineLinkToastRunnable implements Runnable {

	final JamalertServiceMainActivity activity;

	OnlineLinkToastRunnable(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		Toast.makeText(JamalertServiceMainActivity.appContext, "Cannot add online links", Toast.LENGTH_SHORT).show();
	}
}
