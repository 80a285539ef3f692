/*
 * Task that restores the given layout's background to the app_background drawable; it changes a
 * view, so it must run on the UI thread.
 */
package com.zaltenor.jamalert.service;

import android.widget.RelativeLayout;

final class SetBackgroundResourceRunnable implements Runnable {

	final JamalertServiceMainActivity activity;
	private final RelativeLayout layout;

	SetBackgroundResourceRunnable(final JamalertServiceMainActivity activity, final RelativeLayout layout) {
		this.activity = activity;
		this.layout = layout;
	}

	@Override
	public final void run() {
		layout.setBackgroundResource(R.drawable.app_background);
	}

}
