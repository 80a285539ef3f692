/*
 * Text-to-speech init listener: on success it sets the default locale's language and marks TTS
 * ready unless that language lacks data or support; failures are only logged.
 */
package com.zaltenor.jamalert.service;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

final class TtsInitListener implements TextToSpeech.OnInitListener {

	final JamalertServiceMainActivity activity;

	TtsInitListener(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onInit(final int status) {
		if (status == TextToSpeech.SUCCESS) {
			final int result = activity.tts.setLanguage(Locale.getDefault());
			// Other results, such as LANG_AVAILABLE, count as usable.
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e("TTS", "Lang missing data or lang not supported");
			} else {
				JamalertServiceMainActivity.setTtsReady(activity);
			}
		} else {
			Log.e("TTS", "Init failed");
		}
	}
}
