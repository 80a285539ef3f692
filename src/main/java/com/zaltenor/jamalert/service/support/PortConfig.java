package com.zaltenor.jamalert.service.support;

/**
 * The loopback ports the app listens on: data, log, then the ZWAVE, ENOCEAN, RFXCOM, RS232SERIAL,
 * RFPLAYER, RFMBUS and TELEINFO dongles. They follow each other from a base port, 41200 unless the
 * system property "jamalert.portBase" gives another one.
 */
public final class PortConfig {

    /**
     * This is the length of the array load returns. The order is fixed: index 0 is data, 1 is log,
     * and 2 to 8 are the dongles.
     */
    public static final int PORT_COUNT = 9;

    private PortConfig() {
    }

    public static int[] load() {
        // A missing or non-numeric property gives 41200, so the ports run from 41200 to 41208.
        int base = Integer.getInteger("jamalert.portBase", 41200);
        int[] ports = new int[PORT_COUNT];
        for (int i = 0; i < PORT_COUNT; i++) {
            ports[i] = base + i;
        }
        return ports;
    }
}
