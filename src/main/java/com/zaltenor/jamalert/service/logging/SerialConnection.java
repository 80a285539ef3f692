package com.zaltenor.jamalert.service.logging;

import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;

/**
 * TCP Serial Port.
 */
public final class SerialConnection {

    /**
     * Listener interface for receiving the serial data.
     */
    public interface DataListener {
        /**
         * A serial connection state change has occured.
         *
         * @param newState The new status
         */
        void onStateChanged(ConnectionState newState);

        /**
         * A byte array of data received from remote, and ready to be consumed.
         *
         * @param data The data
         */
        void onData(byte[] data);
    }

    /**
     * Connexion state.
     */
    public ConnectionState state;

    /**
     * Accepted client socket.
     */
    Socket socket;

    /**
     * Text buffer.
     */
    private String text = "";
    /**
     * Counter.
     */
    private int counter = 0;
    /**
     * Number of packets received.
     */
    private int packetCount = 0;
    /**
     * TCP port id.
     */
    final int port;

    /**
     * Callback for data received from device.
     */
    DataListener listener;

    /**
     * To send data.
     */
    OutputStream output;

    /**
     * Reader task.
     */
    ReaderThread reader;

    /**
     * Read task.
     */
    final class ReaderThread implements Runnable {

        /**
         * Created by AcceptThread only after the socket is accepted, since run reads the socket
         * field.
         */
        InputStream input;

        public ReaderThread() {
            super();
        }

        /**
         * Read thread.
         *
         * {@inheritDoc}
         */
        @Override
        public void run() {
            // Only one client is served; the thread runs until its socket fails.
            try {
                this.input = socket.getInputStream();

                while (true) {
                    try {
                           // Polls every 30 ms until bytes are waiting, so each chunk holds
                           // whatever arrived during that window rather than whole messages.
                           int avalaible = 0;
                            while (avalaible == 0) {
                                SystemClock.sleep(30);
                                avalaible = input.available();
                            }

                            // A new array on each read, because listeners keep the array they are
                            // given.
                            byte[] btBuffer = new byte[avalaible]; //garbage collector
                            // The return value is ignored; a short read would deliver trailing
                            // zero bytes.
                            input.read(btBuffer);

                            packetCount++; //packets
                            listener.onData(btBuffer);
                    } catch (Exception e) {
                        e.printStackTrace();
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        errors.toString();
                        // The socket failed (e.g. reset by the client): report it and stop reading.
                        state = ConnectionState.DISCONNECTED;
                        listener.onStateChanged(ConnectionState.DISCONNECTED);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                errors.toString();
            }
        }

    }

    /**
     * Hex representation to convert byte to.
     */
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Create a new serial connection.
     *
     * @param listener Listener to receive bytes
     * @param port   The port for connecting TCP.
     */
    public SerialConnection(final DataListener listener, final int port) {
        // Nothing listens until start is called.
        this.port = port;
        this.listener = listener;
    }

    /**
     * Start waiting for a TCP connection.
     */
    public void start() {
        // Each call starts a new accept thread; calling it twice tries to bind the same port a
        // second time.
        AcceptThread connectionThread = new AcceptThread(this);
        connectionThread.start();
    }

    /**
     * Write data to serial connection.
     *
     * @param data   Bytes to write
     * @param length Number of bytes to write
     */
    public void write(final byte[] data, final int length) {
        // The output stream exists only once a client is connected, so writes before that are
        // dropped.
        if (output != null && data != null) {
            try {
                // The length must not exceed data.length, or the stream throws and the error is
                // only logged.
                output.write(data, 0, length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
