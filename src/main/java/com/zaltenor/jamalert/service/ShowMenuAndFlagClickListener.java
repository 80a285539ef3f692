package com.zaltenor.jamalert.service;

import android.content.DialogInterface;

/**
 * Opens the log dialog and then sets logRequested, so it follows the log lines as they come.
 */
final class ShowMenuAndFlagClickListener implements DialogInterface.OnClickListener {

	final JamalertServiceMainActivity activity;

	ShowMenuAndFlagClickListener(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.showLogDialog();
		activity.logRequested = true;
	}
}
