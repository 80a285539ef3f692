/*
 * Same work as DrawBitmapRunnable with its own log label: shows the shared overlay bitmap in the
 * main image view, or logs when none exists yet.
 */
package com.zaltenor.jamalert.service;

import android.util.Log;

final class DrawHttpsRunnable implements Runnable {

	final JamalertServiceMainActivity activity;

	DrawHttpsRunnable(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (JamalertServiceMainActivity.overlayBitmap == null) {
			Log.e("Jamalert",  "drawHttps bitmapPaint null");
		} else {
			activity.mainImage.setImageBitmap(JamalertServiceMainActivity.overlayBitmap);
		}
	}
}
