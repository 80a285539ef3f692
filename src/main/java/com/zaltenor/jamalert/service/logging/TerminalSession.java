package com.zaltenor.jamalert.service.logging;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * TerminalSession.
 */
public final class TerminalSession {

    /**
     * Log Lines.
     */
    final List<String> logLines = new ArrayList<String>();
    /**
     * Number of data packets received.
     */
    int receivedCount = 0;
    /**
     * Number of log packets received.
     */
    int logCount = 0;

    /**
     * Listener for terminal events.
     */
    public interface TerminalListener {
        /**
         * Terminal data are available.
         *
         * @param data
         */
        void onData(byte[] data);

        /**
         * Terminal content changed.
         */
        void onChanged();
    }

    /**
     * Terminal data listener.
     */
    TerminalListener listener;

    /**
     * TCP connection to display serial data.
     */
    private SerialConnection dataConnection;

    /**
     * TCP connection to display logs.
     */
    private SerialConnection logConnection;

    /**
     * Handler Data.
     */
    private SerialConnection.DataListener dataHandler = new DataHandler(this);

    /**
     * Handler Log.
     */
    private SerialConnection.DataListener logHandler = new LogHandler(this);

    /**
     * Message.
     */
    String lastMessage;

    /**
     * @param listener for terminal
     * @param dataport data port
     * @param logport  Log port
     */
    public TerminalSession(final TerminalListener listener, final int dataport, final int logport) {
        // Both servers begin listening as soon as the session is built; the listener must already
        // be set because connection callbacks may arrive at any time.
        this.listener = listener;
        dataConnection = new SerialConnection(dataHandler, dataport);
        logConnection = new SerialConnection(logHandler, logport);
        dataConnection.start();
        logConnection.start();

        lastMessage = "";
    }

    /**
     * @return String
     */
    public String getLogText() {
        // LogHandler inserts new lines at index 0, so this text lists the newest entry first.
        String logtext = ""; //last entry on top

        // Locks the same list LogHandler locks, so the text is never built while a line is being
        // added or trimmed.
        synchronized (logLines) {
            for (int i = 0; i < logLines.size(); i++) {
                String line = logLines.get(i);
                logtext += line + "\n";

            }

            return logtext;
        }
    }

    /**
     * @param line Line to send
     */
    public void sendLine(final String line) {
        // Strips line breaks so that one call always sends exactly one newline-terminated line.
        String thisline = line;
        thisline = thisline.replaceAll("\n", "");
        thisline = thisline.replaceAll("\r", "");
        // A line over 350 characters keeps its first 349 and gains " [...]", for 355 characters
        // before the newline.
        if (thisline.length() > 350) {
            thisline = thisline.substring(0, 349) + " [...]";
        }
        thisline = thisline + "\n";
        // Uses the platform default charset; sendLatin1 exists for peers that need one byte per
        // character.
        byte[] raw = thisline.getBytes();
        // The write is dropped silently if no client has connected yet.
        dataConnection.write(raw, raw.length);
    }

    /**
     * @param line Line to send
     */
    public void sendLatin1(final String line) {
        // Same framing as sendLine, but encoded as ISO-8859-1, so characters outside Latin-1
        // become replacement bytes.
        String thisline = line;
        thisline = thisline.replaceAll("\n", "");
        thisline = thisline.replaceAll("\r", "");
        if (thisline.length() > 350) {
            thisline = thisline.substring(0, 349) + " [...]";
        }
        thisline = thisline + "\n";

        try {
            byte[] raw = thisline.getBytes("ISO-8859-1");
            dataConnection.write(raw, raw.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
