/*
 * Dialog button handler that runs the activity's back-press handling whichever button was pressed,
 * as if the user had pressed back.
 */
package com.zaltenor.jamalert.service;

import android.content.DialogInterface;

final class BackPressedClickListener implements DialogInterface.OnClickListener {

	final JamalertServiceMainActivity activity;

	BackPressedClickListener(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.onBackPressed();
	}

}
