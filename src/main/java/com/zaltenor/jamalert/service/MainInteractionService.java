package com.zaltenor.jamalert.service;

import android.service.voice.AlwaysOnHotwordDetector;
import android.service.voice.VoiceInteractionService;
import android.util.Log;

import java.util.Locale;

/**
 * Voice interaction service with an always-on hotword detector for the app name; HotwordCallback
 * reports the detector's availability, and recognition starts once the keyphrase is enrolled.
 */
public class MainInteractionService extends VoiceInteractionService {

    static AlwaysOnHotwordDetector hotwordDetector;

    @Override
    public void onReady() {
        super.onReady();
        // The keyphrase is the app name in the device's default locale. The detector exists only
        // from onReady on.
        hotwordDetector = createAlwaysOnHotwordDetector(getString(R.string.app_name),
            Locale.getDefault(), new HotwordCallback(this));
    }

    static void handleAvailabilityChanged(int availability) {
        Log.i("Jamalert- MainInteractionService", "availability " + availability);
        // Other availability states are only logged. startRecognition gets flags 0, so no extra
        // recognition modes are set.
        if (availability == AlwaysOnHotwordDetector.STATE_KEYPHRASE_ENROLLED)
            hotwordDetector.startRecognition(0);
    }
}
