/*
 * Click handler that sends the "push0" line to the terminal, but only while the options menu is
 * not active, so taps then send nothing.
 */
package com.zaltenor.jamalert.service;

import android.view.View;

final class PushZeroClickListener implements View.OnClickListener {

	final JamalertServiceMainActivity activity;

	PushZeroClickListener(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		if (!activity.isOptionsMenuActive()) {
			JamalertServiceMainActivity.terminal.sendLine("push0\n");
		}
	}
}
