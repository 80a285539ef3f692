/*
 * Posted by PictureReadyCallback after a picture is drawn; shows the shared overlay bitmap in the
 * main image view, reached through the callback's activity.
 */
package com.zaltenor.jamalert.service;

import android.util.Log;

final class ShowPictureRunnable implements Runnable {

	final PictureReadyCallback owner;

	ShowPictureRunnable(final PictureReadyCallback owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// A null bitmap is only logged, leaving the current image in place.
		if (JamalertServiceMainActivity.overlayBitmap == null) {
			Log.e("tag", "bitmapPaint  null");
		} else {
			owner.activity.mainImage.setImageBitmap(JamalertServiceMainActivity.overlayBitmap);
		}
	}
}
