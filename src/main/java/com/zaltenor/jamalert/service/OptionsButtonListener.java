/*
 * Opens the activity's options menu whenever the view it is attached to is clicked.
 */
package com.zaltenor.jamalert.service;

import android.view.View;

final class OptionsButtonListener implements View.OnClickListener {

	final JamalertServiceMainActivity activity;

	OptionsButtonListener(JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.openOptionsMenu();
	}
}
