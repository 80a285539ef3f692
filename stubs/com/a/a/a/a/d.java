// Stand-in (stubs/) for the FTDI driver of the USB-serial library com.a.a.a.a (UsbDongle builds it
// for vendor id 1027). Own code, written from UsbDongle's calls and FTDI's AN232B-05.
package com.a.a.a.a;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * FTDI port (FT232R / FT230X class, 3 MHz base clock): sets the baud divisor and the data
 * characteristics by vendor requests. The two modem status bytes a real chip puts at the head of
 * each IN packet are not stripped: the bytes are passed on as they come.
 */
public class d extends e {
    // sub-integer divisor code for 0/8 .. 7/8
    private static final int[] FRACTION_CODE = { 0, 3, 2, 4, 1, 5, 6, 7 };

    public d(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    public void a(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        int eighths = (24000000 + baudRate / 2) / baudRate;
        int divisor = (eighths >> 3) | (FRACTION_CODE[eighths & 7] << 14);
        if (eighths == 8) divisor = 0;       // 3 MBd
        else if (eighths == 12) divisor = 1; // 2 MBd
        // vendor requests to the device, host to device: 3 = SET_BAUDRATE, 4 = SET_DATA
        control(0x40, 3, divisor & 0xFFFF, divisor >> 16, null);
        control(0x40, 4, dataBits | (parity << 8) | ((stopBits == 2 ? 2 : 0) << 11), 0, null);
    }
}
