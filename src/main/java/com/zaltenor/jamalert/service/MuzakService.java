package com.zaltenor.jamalert.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/**
 * Music service of the core's PLAY / LOADFAV / ERROR commands. One static player plays the intent's
 * "action": "offline" (the Music_Prefs entry "music" that playOfflineMusic saves), "favorite <name>"
 * (a Music_Prefs entry), "online <url>", "radio <url>", "apk <name>" (the app's raw sound of that name)
 * or "error" (the app's raw sound "error"). A sound that comes during music interrupts it and the
 * music starts again after it; music that comes during a sound waits for the sound's end.
 * Stopping the service stops and releases the player.
 */
public class MuzakService extends Service {

    /**
     * Static so the player outlives each start command and the completion listeners can reach it.
     */
    static MediaPlayer mediaPlayer;
    // The action the static player is playing, and the music that follows the current sound.
    private static String currentAction;
    private static String nextAction;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getStringExtra("action");
        Log.d("Jamalert", "MuzakService action: " + action);
        boolean playing = mediaPlayer != null && mediaPlayer.isPlaying();
        // A sound is never cut off by music. The music is parked in nextAction, and the sound's
        // completion listener is swapped so the music plays when the sound ends.
        if (playing && isSound(currentAction) && !isSound(action)) {
            // Music waits: the running sound hands over to it when it ends.
            nextAction = action;
            mediaPlayer.setOnCompletionListener(new PlayNextListener(this));
            return START_NOT_STICKY;
        }
        // Read before stopPlayer, which clears nextAction.
        String after = nextAction;
        // Music that is playing now is what the new action interrupts. If "offline" plays and
        // "error" arrives, "error" plays and "offline" waits.
        if (playing && !isSound(currentAction)) after = currentAction;
        stopPlayer();
        // Only a sound keeps something waiting. New music replaces everything, and nothing is
        // queued after it.
        if (isSound(action)) nextAction = after;
        play(action);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    private static boolean isSound(String action) {
        return action != null && (action.equals("error") || action.startsWith("apk "));
    }

    private void play(String action) {
        currentAction = action;
        MediaPlayer.OnCompletionListener endListener;
        if (action.equals("offline") || action.startsWith("favorite ")) {
            String name = action.equals("offline") ? "music" : action.substring("favorite ".length());
            // "File Unreachable" is the default for a missing entry, and a stored value equal to
            // it is treated the same way.
            String path = getSharedPreferences("Music_Prefs", MODE_PRIVATE).getString(name, "File Unreachable");
            if (path.equals("File Unreachable")) {
                Toast.makeText(this, "File Unreachable", Toast.LENGTH_SHORT).show();
                stopSelf();
                return;
            }
            mediaPlayer = MediaPlayer.create(this, Uri.fromFile(new File(path)));
            endListener = new MuzakEndListener(this);
        } else if (action.startsWith("online ") || action.startsWith("radio ")) {
            // The core writes the links' ':' as %3A (its lines are split at ':').
            String url = action.substring(action.indexOf(' ') + 1).replaceAll("%3A", ":");
            mediaPlayer = MediaPlayer.create(this, Uri.parse(url));
            endListener = new MuzakStopListener(this);
        } else {
            String name = action.equals("error") ? "error" : action.substring("apk ".length());
            int resId = getResources().getIdentifier(name, "raw", getPackageName());
            // getIdentifier returns 0 for an unknown name, so create is skipped and the null check
            // below handles it.
            mediaPlayer = (resId == 0) ? null : MediaPlayer.create(this, resId);
            // nextAction was set before play, so the listener chosen here decides whether the
            // interrupted music starts again.
            if (nextAction != null) endListener = new ReleaseStopNextListener(this);
            else endListener = new ReleaseStopListener(this);
        }
        // MediaPlayer.create returns null when the source cannot be prepared. The waiting music is
        // then dropped along with the service.
        if (mediaPlayer == null) {
            Log.e("Jamalert", "MuzakService cannot play: " + action);
            nextAction = null;
            stopSelf();
            return;
        }
        mediaPlayer.setOnCompletionListener(endListener);
        mediaPlayer.start();
    }

    /** Forgets the released player. */
    static void resetPlayer() {
        // Does not release the player; callers release it before forgetting it.
        mediaPlayer = null;
        currentAction = null;
    }

    /** Stops and releases the player, and drops the music that waited for it. */
    static void stopPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            resetPlayer();
        }
        nextAction = null;
    }

    /** Plays the waiting music in this service once the sound has ended. */
    static void playNext(MuzakService service) {
        // Taken before stopPlayer clears it.
        String action = nextAction;
        stopPlayer();
        service.play(action);
    }

    /** Starts the service again with the music the ended sound had interrupted. */
    final void startNext() {
        Intent intent = new Intent(this, MuzakService.class);
        intent.putExtra("action", nextAction);
        // Cleared before the new start command, so that command does not carry the music as still
        // waiting.
        nextAction = null;
        startService(intent);
    }
}
