/*
 * Download listener that, on completion, draws the downloaded picture from the public Pictures
 * folder, then always tells the other side the HTTP draw step is ready.
 */
package com.zaltenor.jamalert.service;

import android.os.Environment;

import java.io.File;

final class PictureReadyCallback implements DownloadTask.DownloadListener {

	final JamalertServiceMainActivity activity;
	private final String fileName;
	private final String extra;

	PictureReadyCallback(final JamalertServiceMainActivity activity, final String fileName, final String extra) {
		this.activity = activity;
		this.fileName = fileName;
		this.extra = extra;
	}

	@Override
	public final void onComplete() {

		final String fullfilename = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + fileName;
		final File file = new File(fullfilename);

		if (file.exists()) {
			// drawPicture gets the file name and extra joined by one space, e.g. "a.png" and "10
			// 20" give "a.png 10 20"; only a true result posts the image update.
			if (activity.drawPicture(fileName + " " + extra)) {
				activity.contentView.post(new ShowPictureRunnable(this));
			}
		}
		// Runs even when the file is missing or drawing fails, so the ready reply is never held
		// back by a failed picture.
		JamalertServiceMainActivity.setHttpReady(activity);
		JamalertServiceMainActivity.terminal.sendLine("DRAWHTTPREADY:ready\n");
	}
}
