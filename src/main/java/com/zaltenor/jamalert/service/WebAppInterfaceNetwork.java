package com.zaltenor.jamalert.service;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * Bridge the page scripts see as "network".
 */
public final class WebAppInterfaceNetwork
{
    public WebViewController scriptContext;

    public WebAppInterfaceNetwork(WebViewController scriptContext)
    {
        this.scriptContext = scriptContext;
    }

    // Called on ZIBASEREADY: this page becomes the one that receives the event queue
    @JavascriptInterface
    public final void launchBroadcastJSCmdDaemon()
    {
        Log.d("Jamalert", "launchBroadcastJSCmdDaemon page " + scriptContext.pageId);
        // Makes this page the selected one for the event queue.
        scriptContext.markAsSelected();
    }

    // The selected page takes the next event of its queue; "" when there is none
    @JavascriptInterface
    public final String nextEvent()
    {
        // Every caller reads queue 0. poll removes the event, so each event reaches only one
        // caller.
        Object event = JamalertServiceMainActivity.eventQueues[0].poll();
        return event != null ? (String) event : "";
    }
}
