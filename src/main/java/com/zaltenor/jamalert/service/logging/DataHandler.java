/*
 * Passes each chunk from a terminal's data connection to the session's TerminalListener. It counts
 * the chunk and keeps it as a numbered lastMessage line, then signals onChanged. State changes are
 * ignored.
 */
package com.zaltenor.jamalert.service.logging;

import java.io.UnsupportedEncodingException;

/**
 * DataHandler.
 */
final class DataHandler implements SerialConnection.DataListener {
        private final TerminalSession owner;

        DataHandler(final TerminalSession owner) {
            this.owner = owner;
        }

        @Override
        public void onStateChanged(final ConnectionState newState) {

        }

        @Override
        public void onData(final byte[] data) {

            // With no listener the chunk is dropped and receivedCount is not incremented.
            if (owner.listener != null) {
                owner.listener.onData(data);
                owner.receivedCount++;
                try {
                    String receivedString = new String(data, "UTF-8");
                    // For example, a third chunk with bytes "OK" gives "(3) OK\n".
                    owner.lastMessage = "(" + owner.receivedCount
                            + ") " + receivedString + "\n";
                } catch (UnsupportedEncodingException e) {
                    owner.lastMessage = "(" + owner.receivedCount
                            + ") UnsupportedEncodingException " + "\n";
                    e.printStackTrace();
                }

                owner.listener.onChanged();
            }
        }
}
