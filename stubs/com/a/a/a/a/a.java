// Stand-in (stubs/) for the CDC-ACM driver of the USB-serial library com.a.a.a.a (UsbDongle builds
// it for vendor id 1624). Own code, written from UsbDongle's calls and the USB CDC class spec.
package com.a.a.a.a;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** CDC-ACM port: the line settings go as a SET_LINE_CODING request to the communication interface. */
public class a extends e {

    public a(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    public void a(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        int controlId = dataInterface.getId();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlId = device.getInterface(i).getId();
            }
        }
        byte[] coding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits };
        // class request to an interface, host to device; 0x20 = SET_LINE_CODING
        control(0x21, 0x20, 0, controlId, coding);
    }
}
