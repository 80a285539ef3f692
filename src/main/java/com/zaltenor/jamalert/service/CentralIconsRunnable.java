package com.zaltenor.jamalert.service;

/**
 * Shows or hides the central icons as the activity's centralState says, on the UI thread.
 */
final class CentralIconsRunnable implements Runnable {

	final JamalertServiceMainActivity activity;

	CentralIconsRunnable(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// centralState is read when this runs, so the latest state is applied, not the one at
		// posting time.
		JamalertServiceMainActivity.applyIcons(activity, activity.centralState);
	}
}
