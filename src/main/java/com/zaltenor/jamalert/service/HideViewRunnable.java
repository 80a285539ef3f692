/*
 * Task that hides one view with INVISIBLE, which keeps its layout space unlike GONE; it must run
 * on the UI thread.
 */
package com.zaltenor.jamalert.service;

import android.view.View;

final class HideViewRunnable implements Runnable {

	final JamalertServiceMainActivity activity;
	private final View view;

	HideViewRunnable(final JamalertServiceMainActivity activity, final View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void run() {
		view.setVisibility(View.INVISIBLE);
	}
}
