/*
 * Task that refreshes the options menu only when menuOption equals 11; RedrawRunnable refreshes it
 * unconditionally.
 */
package com.zaltenor.jamalert.service;

final class RedrawIfModeRunnable implements Runnable {

	final JamalertServiceMainActivity activity;

	RedrawIfModeRunnable(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.menuOption == 11) {
			JamalertServiceMainActivity.refreshOptionsMenu(activity);
		}
	}
}
