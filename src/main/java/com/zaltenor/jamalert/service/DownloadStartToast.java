/*
 * Shows a short "Picture download" toast through the owning task's context.
 * DownloadTask.onPreExecute hands it to the activity's UI thread before the download starts.
 */
package com.zaltenor.jamalert.service;

import android.widget.Toast;

final class DownloadStartToast implements Runnable {

	final DownloadTask owner;

	DownloadStartToast(DownloadTask task) {
		owner = task;
	}

	@Override
	public final void run() {
		CharSequence text = "Picture download";
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(owner.context, text, duration);
		toast.show();
	}
}
