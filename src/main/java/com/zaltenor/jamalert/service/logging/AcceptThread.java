/*
 * Waits on a background thread for one local TCP client for a SerialConnection and wires that
 * client into it. It reports WAITING, binds a server socket on the connection's port and blocks
 * until a client connects. It then stores the socket and its output stream in the connection,
 * reports CONNECTED and starts the connection's ReaderThread. An IOException during bind or accept
 * sets ERROR instead.
 */
package com.zaltenor.jamalert.service.logging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;

final class AcceptThread extends Thread {

    private final SerialConnection connection;

    /**
     * @param connection Connection
     */
    AcceptThread(final SerialConnection connection) {
        super();
        this.connection = connection;
    }

        /**
         * Serial connection thread.
         */
        @Override
        public void run() {
            connection.state = ConnectionState.WAITING;
            connection.listener.onStateChanged(ConnectionState.WAITING);
            try {
                // getByName(null) gives the loopback address, so only local clients can connect;
                // accept is called once, so only one client is served.
                ServerSocket listen = new ServerSocket(connection.port, 50, InetAddress.getByName(null));
                connection.socket = listen.accept();
                connection.state = ConnectionState.CONNECTED;
                connection.listener.onStateChanged(ConnectionState.CONNECTED);
                // write() in SerialConnection does nothing while output is null, so anything sent
                // before a client connects is dropped.
                connection.output = connection.socket.getOutputStream();
                // The reader takes the socket from the connection, so the socket must be stored
                // before the reader starts.
                connection.reader = connection.new ReaderThread();
                new Thread(connection.reader).start();

            } catch (IOException e) {
                e.printStackTrace();
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                errors.toString();

                connection.state = ConnectionState.ERROR;
                connection.listener.onStateChanged(ConnectionState.ERROR);
            }
        }
}
