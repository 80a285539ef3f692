/*
 * Dialog button handler that does nothing on click, for a button with no action of its own.
 */
package com.zaltenor.jamalert.service;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {

	final JamalertServiceMainActivity activity;

	NoOpClickListener(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
	}

}
