/*
 * When playback ends, releases the static player and stops the service before resetting the
 * player, unlike the other stop listeners' order. A null player skips all three steps.
 */
package com.zaltenor.jamalert.service;

import android.media.MediaPlayer;

final class ReleaseStopListener implements MediaPlayer.OnCompletionListener {
    final MuzakService service;

    ReleaseStopListener(final MuzakService service) {
        this.service = service;
    }

    @Override
    public final void onCompletion(final MediaPlayer mediaPlayer) {
        if (MuzakService.mediaPlayer != null) {
            MuzakService.mediaPlayer.release();
            this.service.stopSelf();
            MuzakService.resetPlayer();
        }
    }
}
