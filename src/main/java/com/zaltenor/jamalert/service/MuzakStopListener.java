/*
 * When playback completes, releases the static player, resets it and stops the service, in the
 * same steps as MuzakEndListener. It does nothing when the player is null.
 */
package com.zaltenor.jamalert.service;

import android.media.MediaPlayer;

final class MuzakStopListener implements MediaPlayer.OnCompletionListener {
    final MuzakService service;

    MuzakStopListener(final MuzakService service) {
        this.service = service;
    }

    @Override
    public final void onCompletion(final MediaPlayer mediaPlayer) {
        if (MuzakService.mediaPlayer != null) {
            MuzakService.mediaPlayer.release();
            MuzakService.resetPlayer();
            this.service.stopSelf();
        }
    }
}
