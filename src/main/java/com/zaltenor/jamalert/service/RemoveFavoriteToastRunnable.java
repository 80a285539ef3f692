/*
 * Task that shows a short "Remove from Favorites" toast through the shared static application
 * context, ready to be posted to the UI thread.
 */
package com.zaltenor.jamalert.service;

import android.widget.Toast;

final class RemoveFavoriteToastRunnable implements Runnable {

	final JamalertServiceMainActivity activity;

	RemoveFavoriteToastRunnable(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		Toast.makeText(JamalertServiceMainActivity.appContext, "Remove from Favorites", Toast.LENGTH_SHORT).show();
	}
}
