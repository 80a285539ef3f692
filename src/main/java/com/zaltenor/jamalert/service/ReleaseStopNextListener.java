/*
 * On completion, releases, resets and stops as MuzakEndListener does. It then calls startNext on
 * the service in every case, even when the static player was already null.
 */
package com.zaltenor.jamalert.service;

import android.media.MediaPlayer;

final class ReleaseStopNextListener implements MediaPlayer.OnCompletionListener {
    final MuzakService service;

    ReleaseStopNextListener(final MuzakService service) {
        this.service = service;
    }

    @Override
    public final void onCompletion(final MediaPlayer mediaPlayer) {
        if (MuzakService.mediaPlayer != null) {
            MuzakService.mediaPlayer.release();
            MuzakService.resetPlayer();
            this.service.stopSelf();
        }
        this.service.startNext();
    }
}
