// Stand-in (stubs/) for the driver base class of the USB-serial library com.a.a.a.a that
// UsbDongle uses; no registry serves that library. Own code, written from UsbDongle's calls.
package com.a.a.a.a;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A USB-serial port over one device connection: the bytes go out by bulk transfers on the bulk
 * OUT endpoint and come in by requests queued on the bulk IN endpoint, both found on the device's
 * interfaces. The subclasses send the line settings of their chip.
 */
public abstract class e {
    private static final int TIMEOUT_MS = 1000;
    // as a USB-serial chip does, received bytes go up in a packet once 64 have come or the line has
    // been quiet for the latency time
    private static final int PACKET_SIZE = 64;
    private static final long LATENCY_MS = 40;

    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;
    protected UsbInterface dataInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbRequest request;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean closed = true;
    private long lastReceived;

    protected e(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /** Whether the port is closed: not opened yet, not openable, or a transfer has failed. */
    public boolean a() {
        return closed;
    }

    /**
     * Opens the port: claims the interface that holds a bulk IN and a bulk OUT endpoint and starts
     * reading. When no interface has both, or it cannot be claimed, the port stays closed.
     */
    public void b() {
        for (int i = 0; i < device.getInterfaceCount() && dataInterface == null; i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                else out = ep;
            }
            if (in != null && out != null) {
                dataInterface = intf;
                inEndpoint = in;
                outEndpoint = out;
            }
        }
        if (dataInterface == null || !connection.claimInterface(dataInterface, true)) {
            return;
        }
        request = new UsbRequest();
        if (!request.initialize(connection, inEndpoint)) {
            return;
        }
        closed = false;
        Thread reader = new Thread(new Reader(), "usb-serial-read");
        reader.setDaemon(true);
        reader.start();
    }

    /** The device this port was built from. */
    public UsbDevice c() {
        return device;
    }

    /**
     * Sets baud rate, data bits, stop bits (2 gives two, any other value one: the callers pass 0
     * and 1) and parity (0 none, 1 odd, 2 even, 3 mark, 4 space).
     */
    public abstract void a(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Copies the bytes received since the last packet into dest, at most dest.length; 0 if none. */
    public int a(byte[] dest) {
        synchronized (received) {
            if (received.size() < PACKET_SIZE && System.currentTimeMillis() - lastReceived < LATENCY_MS) {
                return 0;
            }
            byte[] all = received.toByteArray();
            int count = Math.min(all.length, dest.length);
            System.arraycopy(all, 0, dest, 0, count);
            received.reset();
            received.write(all, count, all.length - count);
            return count;
        }
    }

    /** Writes data on the bulk OUT endpoint; returns the count written. */
    public int b(byte[] data) throws IOException {
        int offset = 0;
        while (offset < data.length) {
            int n = connection.bulkTransfer(outEndpoint, data, offset, data.length - offset, TIMEOUT_MS);
            if (n <= 0) {
                closed = true;
                throw new IOException("bulk OUT transfer failed");
            }
            offset += n;
        }
        return offset;
    }

    /** Sends one control request to the chip; data may be null. */
    protected void control(int requestType, int request, int value, int index, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length;
        if (connection.controlTransfer(requestType, request, value, index, data, length, TIMEOUT_MS) < 0) {
            throw new IOException("control transfer " + request + " failed");
        }
    }

    /** Reads the bulk IN endpoint one byte per request into the received buffer until closed. */
    private final class Reader implements Runnable {
        @Override
        public void run() {
            ByteBuffer one = ByteBuffer.allocate(1);
            while (!closed) {
                one.clear();
                if (!request.queue(one) || connection.requestWait() == null) {
                    closed = true;
                    return;
                }
                synchronized (received) {
                    received.write(one.get(0));
                    lastReceived = System.currentTimeMillis();
                }
            }
        }
    }
}
