/*
 * Picks one of two bundled HTML assets by the static licence flag, sets the matching title, and
 * shows the page in a WebView that fills the activity.
 */
package com.zaltenor.jamalert.service.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.zaltenor.jamalert.service.JamalertServiceMainActivity;
import com.zaltenor.jamalert.service.R;

/**
 * Shows the quick guide (assets/quick_guide.html), or the licence (assets/licence.html) when
 * JamalertServiceMainActivity.licenceMode is set.
 */
public class WebPage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is read only here in onCreate, so setting it later leaves an open page
        // unchanged.
        boolean licence = JamalertServiceMainActivity.licenceMode;
        setTitle(licence ? R.string.licence_title : R.string.quick_guide);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(licence ? "file:///android_asset/licence.html" : "file:///android_asset/quick_guide.html");
    }
}
