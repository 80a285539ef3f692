/*
 * Task that puts the shared overlay bitmap into the activity's main image view; it touches a view,
 * so it must run on the UI thread.
 */
package com.zaltenor.jamalert.service;

import android.util.Log;

final class DrawBitmapRunnable implements Runnable {

	final JamalertServiceMainActivity activity;

	DrawBitmapRunnable(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (JamalertServiceMainActivity.overlayBitmap == null) {
			// When no overlay has been drawn yet, logging instead of setting keeps the current
			// image rather than clearing it with null.
			Log.e("Jamalert",  "Draw Graphics bitmapPaint null");
		} else {
			activity.mainImage.setImageBitmap(JamalertServiceMainActivity.overlayBitmap);
		}
	}
}
