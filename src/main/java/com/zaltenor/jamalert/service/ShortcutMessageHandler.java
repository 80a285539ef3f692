/*
 * Handler that takes the text before the first colon of each message as a command and passes the
 * whole text to handleShortcut, with false for shortcut and true for execute; other commands are
 * ignored.
 */
package com.zaltenor.jamalert.service;

import android.os.Handler;
import android.os.Message;

final class ShortcutMessageHandler extends Handler
{

    final ListShorcuts owner;

    ShortcutMessageHandler(ListShorcuts owner)
    {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message message)
    {
        String text = message.obj.toString();
        String parts[] = text.split(":");
        if(parts[0].equals("shortcut"))
            owner.handleShortcut(text, false);
        if(parts[0].equals("execute"))
            owner.handleShortcut(text, true);
    }
}
