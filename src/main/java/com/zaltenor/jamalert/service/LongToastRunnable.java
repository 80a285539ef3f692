/*
 * Task that shows the given message as a long-duration toast through the shared application
 * context; ShortToastRunnable is its short-duration twin.
 */
package com.zaltenor.jamalert.service;

import android.widget.Toast;

final class LongToastRunnable implements Runnable {

	final JamalertServiceMainActivity activity;
	private final String message;

	LongToastRunnable(final JamalertServiceMainActivity activity, final String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final void run() {
		Toast.makeText(JamalertServiceMainActivity.appContext, message, Toast.LENGTH_LONG).show();
	}
}
