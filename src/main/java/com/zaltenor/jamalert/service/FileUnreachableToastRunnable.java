/*
 * Task that shows a short "File unreachable" toast through the shared static application context,
 * ready to be posted to the UI thread.
 */
package com.zaltenor.jamalert.service;

import android.widget.Toast;

final class FileUnreachableToastRunnable implements Runnable {

	final JamalertServiceMainActivity activity;

	FileUnreachableToastRunnable(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		Toast.makeText(JamalertServiceMainActivity.appContext, "File unreachable", Toast.LENGTH_SHORT).show();
	}
}
