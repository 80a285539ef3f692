package com.zaltenor.jamalert.service;

import android.content.Context;
import android.widget.MediaController;

/**
 * Media controls shown over the main screen on a touch; stop() hides them and stops the music.
 */
final class MediaControls extends MediaController {

	MediaControls(final Context context) {
		super(context);
	}

	/**
	 * Hiding the bar and stopping the music service always happen together.
	 */
	final void stop() {
		hide();
		JamalertServiceMainActivity.stopMuzakService();
	}
}
