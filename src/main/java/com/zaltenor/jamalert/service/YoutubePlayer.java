package com.zaltenor.jamalert.service;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * YouTube page of the PLAYOUTUBEHD command (extra "url"), shown in a WebView so the site's own player
 * plays it in HD; STOPYOUTUBEHD closes it through finishActivity().
 */
public class YoutubePlayer extends Activity {

    private static YoutubePlayer running;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for finishActivity. onDestroy clears it only if it is still this instance.
        running = this;
        String url = getIntent().getStringExtra("url");
        Log.d("Jamalert", "YoutubePlayer " + url);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets the page's player start without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // A plain WebViewClient keeps the page's navigation inside this WebView instead of handing
        // it to a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The core writes the link's ':' as %3A (its lines are split at ':').
        webView.loadUrl(url.replaceAll("%3A", ":"));
    }

    @Override
    protected void onDestroy() {
        // Destroying the page is what silences its player.
        webView.destroy();
        if (running == this) running = null;
        super.onDestroy();
    }

    /** Closes the running YouTube page, if any. */
    static void finishActivity() {
        if (running != null) running.finish();
    }
}
