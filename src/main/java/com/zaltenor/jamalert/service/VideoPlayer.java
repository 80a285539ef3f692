package com.zaltenor.jamalert.service;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.VideoView;

/**
 * Full-screen video of the PLAYVIDOFF / PLAYVIDON / PLAYOUTUBE / LOADFAV commands. Extra "url" is
 * "offline <path>", "online <url>" or "Utube <url>". It closes at the end of the video or on
 * stopVideo(), and always answers RESULT_OK to the main activity's request 2.
 */
public class VideoPlayer extends Activity implements MediaPlayer.OnCompletionListener {

    private static VideoPlayer running;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for stopVideo. onDestroy clears it only if it is still this instance, so an older
        // player finishing late does not hide a newer one.
        running = this;
        // Set at once, so every way of closing, whether end, stopVideo or back, answers RESULT_OK.
        setResult(RESULT_OK);
        String url = getIntent().getStringExtra("url");
        Log.d("Jamalert", "VideoPlayer " + url);
        // The core writes the links' ':' as %3A (its lines are split at ':').
        String source = url.substring(url.indexOf(' ') + 1).replaceAll("%3A", ":");
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setOnCompletionListener(this);
        // A bare file name is in the Movies folder, as ADDTOFAV reads it.
        if (url.startsWith("offline ") && source.charAt(0) != '/')
            source = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/" + source;
        // Offline sources are file paths. The other sources are parsed as URIs.
        if (url.startsWith("offline ")) videoView.setVideoPath(source);
        else videoView.setVideoURI(Uri.parse(source));
        videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    protected void onDestroy() {
        if (running == this) running = null;
        super.onDestroy();
    }

    /** Closes the running video, if any. */
    static void stopVideo() {
        if (running != null) running.finish();
    }
}
