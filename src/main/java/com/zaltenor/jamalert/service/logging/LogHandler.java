/*
 * Turns each chunk from a terminal's log connection into a line stamped with the local HH:mm:ss
 * time. The line is put at the front of the session's logLines, so the newest entry comes first,
 * and the list is capped at 100 entries. The session listener is then notified.
 */
package com.zaltenor.jamalert.service.logging;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class LogHandler implements SerialConnection.DataListener {
        private final TerminalSession owner;

        LogHandler(final TerminalSession owner) {
            this.owner = owner;
        }

        @Override
        public void onStateChanged(final ConnectionState newState) {

        }

        @Override
        public void onData(final byte[] data) {
            owner.logCount++;
            // getLogText locks the same list, so it sees each insert and its trim together.
            synchronized (owner.logLines) {
                try {
                    String receivedString = new String(data, "UTF-8");
                    Date date = new Date();
                    //get a SimpleDateFormat object with your custom format.
                    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                    //get the formatted date according to your custom format.
                    String dateString = df.format(date);
                    owner.logLines.add(0, "(" + dateString + ") " + receivedString);
                } catch (UnsupportedEncodingException e) {
                    // If decoding fails, the line is labelled with logCount instead of the time.
                    owner.logLines.add(0, "(" + owner.logCount
                            + ") UnsupportedEncodingException");
                    e.printStackTrace();
                }

                 // Each call adds one line, so removing index 100 keeps the size at 100 or below;
                 // at 101 entries the oldest one is dropped.
                 if (owner.logLines.size() > 100) {
                     owner.logLines.remove(100);
                 }

            }
            owner.listener.onChanged();
        }
}
