/*
 * Dialog button handler that reads the typed text and passes it with key to JavaScript in the
 * first web view; with no web view at index 0 the text is dropped.
 */
package com.zaltenor.jamalert.service;

import android.content.DialogInterface;
import android.widget.EditText;

final class SaveInputClickListener implements DialogInterface.OnClickListener {

	final JamalertServiceMainActivity activity;
	private final EditText input;
	private final String key;

	SaveInputClickListener(final JamalertServiceMainActivity activity, final EditText input, final String key) {
		this.activity = activity;
		this.input = input;
		this.key = key;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// The local input shadows the EditText field, hence this.input to reach the widget.
		final String input = JamalertServiceMainActivity.readText(this.input);
		if (JamalertServiceMainActivity.webViews[0] != null) {
			JamalertServiceMainActivity.callJavascript(activity, JamalertServiceMainActivity.webViews[0], key, input);
		}
	}
}
