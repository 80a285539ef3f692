/*
 * Dialog button handler that opens the log dialog without setting logRequested, unlike
 * ShowMenuAndFlagClickListener.
 */
package com.zaltenor.jamalert.service;

import android.content.DialogInterface;

final class ShowMenuClickListener implements DialogInterface.OnClickListener {

	final JamalertServiceMainActivity activity;

	ShowMenuClickListener(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.showLogDialog();
	}
}
