// Stand-in (stubs/) for the CP210x driver of the USB-serial library com.a.a.a.a (UsbDongle builds
// it for vendor id 4292). Own code, written from UsbDongle's calls and Silicon Labs' AN571.
package com.a.a.a.a;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** CP210x port: enables the UART, then sets the baud rate and the line control by vendor requests. */
public class c extends e {

    public c(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    public void a(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        int index = dataInterface.getId();
        byte[] baud = { (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24) };
        // vendor requests to the interface, host to device: IFC_ENABLE, SET_BAUDRATE, SET_LINE_CTL
        control(0x41, 0x00, 1, index, null);
        control(0x41, 0x1E, 0, index, baud);
        control(0x41, 0x03, (dataBits << 8) | (parity << 4) | (stopBits == 2 ? 2 : 0), index, null);
    }
}
