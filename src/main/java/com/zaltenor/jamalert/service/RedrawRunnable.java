/*
 * Task that refreshes the activity's options menu every time it runs, with no check of menuOption.
 */
package com.zaltenor.jamalert.service;

final class RedrawRunnable implements Runnable {

	final JamalertServiceMainActivity activity;

	RedrawRunnable(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		JamalertServiceMainActivity.refreshOptionsMenu(activity);
	}
}
