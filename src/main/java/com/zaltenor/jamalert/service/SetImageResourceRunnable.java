/*
 * Task that sets a drawable resource as the image of one ImageView, so the change can be posted to
 * the UI thread.
 */
package com.zaltenor.jamalert.service;

import android.widget.ImageView;

final class SetImageResourceRunnable implements Runnable {

	final JamalertServiceMainActivity activity;
	private final ImageView view;
	private final int resId;

	SetImageResourceRunnable(final JamalertServiceMainActivity activity, final ImageView view, final int resId) {
		this.activity = activity;
		this.view = view;
		this.resId = resId;
	}

	@Override
	public final void run() {
		view.setImageResource(resId);
	}
}
