/*
 * Task that shows a short "Already in Favorites" toast through the shared static application
 * context rather than the activity it holds, ready to be posted.
 */
package com.zaltenor.jamalert.service;

import android.widget.Toast;

final class AlreadyFavoriteToastRunnable implements Runnable {

	final JamalertServiceMainActivity activity;

	AlreadyFavoriteToastRunnable(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		Toast.makeText(JamalertServiceMainActivity.appContext, "Already in Favorites", Toast.LENGTH_SHORT).show();
	}
}
