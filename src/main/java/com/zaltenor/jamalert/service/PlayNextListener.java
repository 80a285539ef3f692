/*
 * On each completed track, hands off to MuzakService.playNext with the owning service, leaving the
 * next step to that method.
 */
package com.zaltenor.jamalert.service;

import android.media.MediaPlayer;

final class PlayNextListener implements MediaPlayer.OnCompletionListener {
    final MuzakService service;

    PlayNextListener(final MuzakService service) {
        this.service = service;
    }

    @Override
    public final void onCompletion(final MediaPlayer mediaPlayer) {
        MuzakService.playNext(this.service);
    }
}
