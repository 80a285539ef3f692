package com.zaltenor.jamalert.service;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.zaltenor.jamalert.service.logging.DeviceType;
import com.zaltenor.jamalert.service.logging.UsbDongle;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Relays what the core and the dongles report to the page scripts: core events to the listening
 * script functions, triggers (RS232 input, event ids) to the functions hooked on them, voice
 * matches to the script that asked for them, and the scripts' base64 data to the RS232 dongle.
 */
final class EventRelay
{
    /** A script function of one page. */
    static final class Listener
    {
        final WebViewController page;
        final String function;

        Listener(WebViewController page, String function)
        {
            this.page = page;
            this.function = function;
        }
    }

    // Label of this device; the pages' network broadcast is launched once it is known
    String deviceLabel = Build.MODEL;
    // Page whose script asked for the last voice recognition
    WebViewController replyBridge;
    // Functions that receive the core events, cleared when a page is initialised
    final List<Listener> listeners = new ArrayList<Listener>();
    // Bumped when a page is initialised: events queued before belong to the previous script
    int listenGeneration;

    // Texts an event must contain (one of them) to reach the listeners; none lets every event pass
    final List<String> filters = new ArrayList<String>();
    // Functions hooked on a trigger: an event id or a trigger type (RS232SERIAL)
    final Map<String, Listener> triggers = new HashMap<String, Listener>();
    /**
     * Generation the queue was last drained under.
     */
    private int queueGeneration;

    final void clearFilters()
    {
        filters.clear();
    }

    final void clearTriggers()
    {
        triggers.clear();
    }

    // "action" recognition: the asking script gets the best match and the whole list
    final void handleVoice(List<String> matches, String command)
    {
        // matches needs at least one entry; the first is the best. With no asking page nothing is
        // called.
        callBridge(replyBridge, command, quote(matches.get(0)), new JSONArray(matches).toString());
    }

    // Calls function(arg1[, arg2]) in the page; the arguments are javascript expressions
    static void callBridge(WebViewController page, String function, String arg1, String arg2)
    {
        // With no page or no function name the call is dropped.
        if (page == null || function == null || function.length() == 0) return;
        // function "onVoice", arg1 "'hi'" and no arg2 give "onVoice('hi');".
        String script = function + "(" + arg1 + (arg2 != null ? ", " + arg2 : "") + ");";
        Log.d("Jamalert", "callBridge " + function + " page " + page.pageId);
        page.injectJavascript(script);
    }

    // A javascript string literal holding the text
    static String quote(String text)
    {
        // Backslashes are doubled first, or the backslashes added before quotes would be doubled
        // too; it's becomes 'it\'s'.
        return "'" + text.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'")
                .replaceAll("\n", "\\\\n").replaceAll("\r", "\\\\r") + "'";
    }

    // Periodic: the events queued since the last check go to the listeners their filters let through
    final void processQueue()
    {
        ArrayBlockingQueue queue = JamalertServiceMainActivity.eventQueues[1];
        // Events queued before the last page initialisation are dropped unread.
        if (queueGeneration != listenGeneration)
        {
            queue.clear();
            queueGeneration = listenGeneration;
        }
        Object event;
        while ((event = queue.poll()) != null)
        {
            // Every queued event must be a String.
            if (!passesFilters((String) event)) continue;
            for (Listener listener : listeners)
                callBridge(listener.page, listener.function, quote((String) event), null);
        }
    }

    private boolean passesFilters(String event)
    {
        // An empty filter list lets every event through.
        if (filters.isEmpty()) return true;
        for (String filter : filters)
            if (event.contains(filter)) return true;
        return false;
    }

    // A core event fires at once the triggers hooked on an id it carries
    final void dispatchEvent(String event)
    {
        // A substring test, so key "12" also fires on an event carrying "123"; an event carrying
        // several keys fires each trigger.
        for (Map.Entry<String, Listener> trigger : triggers.entrySet())
        {
            if (event.contains(trigger.getKey()))
            {
                Listener listener = trigger.getValue();
                callBridge(listener.page, listener.function, quote(event), null);
            }
        }
    }

    // Input of a device (RS232SERIALIN) goes to the function hooked on its type
    final void notifyTrigger(String type, String data, int id)
    {
        // One function per trigger type; hooking again replaces it.
        Listener listener = triggers.get(type);
        if (listener != null)
            callBridge(listener.page, listener.function, quote(data), String.valueOf(id));
    }

    // Writes the base64 data to the RS232 dongle; false when it is not connected
    final boolean sendSerial(String data)
    {
        JamalertServiceMainActivity main = (JamalertServiceMainActivity) JamalertServiceMainActivity.appContext;
        // Only the RS232SERIAL dongle is written to.
        UsbDongle dongle = main.usbDevices.get(DeviceType.RS232SERIAL);
        if (dongle == null || !dongle.connected) return false;
        // Malformed base64 throws IllegalArgumentException here.
        dongle.onData(Base64.decode(data, Base64.DEFAULT));
        return true;
    }
}
