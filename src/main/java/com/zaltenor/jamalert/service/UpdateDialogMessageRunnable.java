/*
 * Task that copies the current log text into the open dialog's message; a null text leaves the
 * previous message.
 */
package com.zaltenor.jamalert.service;

final class UpdateDialogMessageRunnable implements Runnable {

	final JamalertServiceMainActivity activity;

	UpdateDialogMessageRunnable(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		final String sg = activity.getLogText();
		if (sg != null) {
			activity.dialog.setMessage(sg);
		}
	}
}
