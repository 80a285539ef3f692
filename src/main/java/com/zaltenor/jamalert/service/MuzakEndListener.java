/*
 * When a track ends, releases MuzakService's static player, resets it through resetPlayer and
 * stops the service. Once the static player is null, it does nothing.
 */
package com.zaltenor.jamalert.service;

import android.media.MediaPlayer;

final class MuzakEndListener implements MediaPlayer.OnCompletionListener {
    final MuzakService service;

    MuzakEndListener(final MuzakService service) {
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
