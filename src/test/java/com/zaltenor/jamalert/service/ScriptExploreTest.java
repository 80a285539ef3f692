package com.zaltenor.jamalert.service;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.zaltenor.jamalert.core.CoreStandIn;
import com.zaltenor.jamalert.service.support.PortConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptExploreTest {
    @Test
    public void explore() throws Exception {
        long t0 = System.currentTimeMillis();
        JamalertServiceMainActivity activity = AppHarness.launch();
        System.out.println("XX launched " + (System.currentTimeMillis() - t0));
        int[] ports = PortConfig.load();
        CoreStandIn core = new CoreStandIn(ports[0], ports[1]);
        core.connect();
        System.out.println("XX connected " + (System.currentTimeMillis() - t0));
        AppHarness.run(500);
        core.send("WEBVIEW:0:0:9:0:0:0:Scen:Trig:example.com/page");
        Thread.sleep(500);
        AppHarness.run(500);
        WebView wv = activity.findViewById(R.id.webView);
        System.out.println("XX url " + shadowOf(wv).getLastLoadedUrl() + " vis " + wv.getVisibility() + " menuOpt " + activity.menuOption);
        shadowOf(wv).getWebChromeClient().onConsoleMessage(new ConsoleMessage("hello", "file:///x.html", 3, ConsoleMessage.MessageLevel.LOG));
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://example.com/page");
        String l;
        while ((l = core.nextLine(1000)) != null) System.out.println("XX core< " + l);
        System.out.println("XX done " + (System.currentTimeMillis() - t0));
    }
}
