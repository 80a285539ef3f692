package com.zaltenor.jamalert.service.logging;

/**
 * Possible connection states.
 */
public enum ConnectionState {
    /** not started yet. */
    NOT_START,
    /** waiting for a connection. */
    WAITING,
    /** not connected now. */
    DISCONNECTED,
    /** need to ask permission. */
    WAITING_PERMISSION,
    /** Connected, ready to try works. */
    CONNECTED,
    /** sorry error. */
    ERROR;
}
