/*
 * Dialog button handler that moves a settings walk-through forward only from the phone2Idx step
 * and only when retry is set; any other step stops here.
 */
package com.zaltenor.jamalert.service;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {

	final JamalertServiceMainActivity activity;
	private final int index;
	private final boolean retry;

	RetryClickListener(final JamalertServiceMainActivity activity, final int index, final boolean retry) {
		this.activity = activity;
		this.index = index;
		this.retry = retry;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		if (index == activity.phone2Idx && retry) {
			// The next step opens only if it is still at or before smsTestIdx, the same bound
			// SaveSettingsClickListener uses.
			if ((index + 1) <= activity.smsTestIdx) {
				activity.showSettingDialog(index + 1, retry);
			}
		}
	}
}
