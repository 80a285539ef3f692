/*
 * Receives hotword detector callbacks for MainInteractionService. Only availability changes are
 * acted on: the state is passed to a static handler on that service. Detection, errors and pause
 * or resume are only logged. No method here reads the stored service reference.
 */
package com.zaltenor.jamalert.service;

import android.service.voice.AlwaysOnHotwordDetector;
import android.util.Log;

final class HotwordCallback extends AlwaysOnHotwordDetector.Callback {
    final MainInteractionService service;

    HotwordCallback(final MainInteractionService service) {
        this.service = service;
    }

    @Override
    public final void onAvailabilityChanged(final int availability) {
        Log.i("Jamalert- MainInteractionService", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>onAvailabilityChanged(" + availability + ")");
        // The detector's availability state is forwarded unchanged to the static handler.
        MainInteractionService.handleAvailabilityChanged(availability);
    }

    @Override
    public final void onDetected(final AlwaysOnHotwordDetector.EventPayload eventPayload) {
        Log.i("Jamalert- MainInteractionService", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>onDetected");
    }

    @Override
    public final void onError() {
        // An error ends in this log line alone, with no recovery attempted here.
        Log.i("Jamalert- MainInteractionService", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>onError");
    }

    @Override
    public final void onRecognitionPaused() {
        Log.i("Jamalert- MainInteractionService", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>onRecognitionPaused");
    }

    @Override
    public final void onRecognitionResumed() {
        Log.i("Jamalert- MainInteractionService", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>onRecognitionResumed");
    }
}
