/*
 * Touch handler that tracks which mouse button is down and, except for right-button events,
 * forwards each touch position to the terminal and shows media controls.
 */
package com.zaltenor.jamalert.service;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

final class TouchListener implements View.OnTouchListener {

	final JamalertServiceMainActivity activity;

	TouchListener(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(final View v, final MotionEvent event) {
		final int bs = event.getButtonState();
		// A right-button event only sets the flag; no TOUCH line is sent for it.
		if ((bs & MotionEvent.BUTTON_SECONDARY) != 0) {	// RIGHT button
			Log.d("Jamalert", "right button!");
			activity.rightButtonPressed = true;
		} else {
			if ((bs & MotionEvent.BUTTON_PRIMARY) != 0) { // LEFT button
				activity.rightButtonPressed = false;
			}

			// Sent for every other event, e.g. "TOUCH : 120.0 45.5" with float coordinates.
			JamalertServiceMainActivity.terminal.sendLine("TOUCH : " + event.getX() + " " + event.getY() + "\n");

			// Equivalent to controlsEnabled being true and controller not null.
			if (!(!activity.controlsEnabled || (activity.controller == null))) {
				activity.controller.show();

				activity.showMediaControls(activity.contentView);
			}

		}
		// Returning true consumes every event, so the view's own touch handling does not run.
		return true;
	}
}
