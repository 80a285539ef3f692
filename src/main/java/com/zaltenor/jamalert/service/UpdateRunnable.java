/*
 * Task wrapper that runs the activity's resetState, so the reset can be posted to a thread.
 */
package com.zaltenor.jamalert.service;

final class UpdateRunnable implements Runnable {

	final JamalertServiceMainActivity activity;

	UpdateRunnable(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.resetState();
	}
}
