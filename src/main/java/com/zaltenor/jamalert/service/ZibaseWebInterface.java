package com.zaltenor.jamalert.service;

import android.webkit.JavascriptInterface;

/**
 * Bridge the page scripts see as "zibase" and "jamalert"; it only knows its page.
 */
public final class ZibaseWebInterface
{
    /**
     * The page whose functions the listeners and triggers added through this bridge will call;
     * each registration is bound to it.
     */
    public WebViewController scriptContext;

    public ZibaseWebInterface(WebViewController scriptContext)
    {
        this.scriptContext = scriptContext;
    }

    // A function of this page receives the core events; a filter text ("" for none) keeps out the
    // events that hold none of the filters
    @JavascriptInterface
    public final void addEventListener(String function, String filter)
    {
        EventRelay relay = JamalertServiceMainActivity.eventRelay;
        relay.listeners.add(new EventRelay.Listener(scriptContext, function));
        // The listener is added even without a filter. The relay's filters are held by the static
        // relay, so they are shared by every page.
        if (filter != null && filter.length() > 0) relay.filters.add(filter);
    }

    // A function of this page fires on a trigger key: an id a core event carries, or RS232SERIAL
    @JavascriptInterface
    public final void addTrigger(String key, String function)
    {
        // The trigger goes into the static relay, shared by all pages, under the key given.
        JamalertServiceMainActivity.eventRelay.triggers.put(key, new EventRelay.Listener(scriptContext, function));
    }
}
