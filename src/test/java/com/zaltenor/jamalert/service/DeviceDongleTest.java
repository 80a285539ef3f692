package com.zaltenor.jamalert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDeviceConnection;

import com.zaltenor.jamalert.core.CoreStandIn;
import com.zaltenor.jamalert.service.logging.ConnectionState;
import com.zaltenor.jamalert.service.logging.DeviceType;
import com.zaltenor.jamalert.service.logging.UsbDongle;
import com.zaltenor.jamalert.service.support.PortConfig;

import java.io.InputStream;
import java.net.Socket;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The other USB dongles.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDongleTest {

    private static com.a.a.a.a.e driver(UsbDongle dongle) {
        return ReflectionHelpers.getField(dongle, "driver");
    }

    @Test
    public void zwaveStickIsBridgedBothWaysToItsPort() throws Exception {
        JamalertServiceMainActivity main = AppHarness.launch();
        AppHarness.plug(AppHarness.device("/dev/bus/usb/001/003", 1624, 0x0200, "Sigma Designs", "ZW090 Z-Stick"));
        UsbDongle zwave = main.usbDevices.get(DeviceType.ZWAVE);
        assertTrue(AppHarness.runUntil(10000, () -> zwave.connected));
        assertEquals(115200, zwave.baudRate);
        UsbDeviceConnection usb = ReflectionHelpers.getField(driver(zwave), "connection");
        StringBuffer toStick = AppHarness.drain(usb);

        // the core connects to the Z-Wave port, as it does to every dongle's port
        Socket core = new Socket("127.0.0.1", PortConfig.load()[2]);
        core.setSoTimeout(5000);
        assertTrue(AppHarness.runUntil(3000, () -> zwave.state == ConnectionState.CONNECTED));
        core.getOutputStream().write(new byte[] {0x01, 0x03, 0x00, 0x15, (byte) 0xE9});
        // the stick gets the core's bytes and nothing else (no RFPlayer set-up lines)
        assertTrue(AppHarness.runUntil(3000, () -> toStick.toString().equals("\u0001\u0003\u0000\u0015\u00e9")));
        shadowOf(usb).writeIncomingData(new byte[] {0x06, 0x01});
        assertEquals(0x06, core.getInputStream().read());
        assertEquals(0x01, core.getInputStream().read());
        core.close();
    }

    @Test
    public void donglesAreTypedByVendorAndNamesAndSetUpByProductId() throws Exception {
        AppHarness.plug(AppHarness.device("/dev/bus/usb/002/001", 4292, 60000, "Silicon Labs", "IM871A-USB"));
        AppHarness.plug(AppHarness.device("/dev/bus/usb/002/002", 4292, 60000, "Silicon Labs", "CP2102 USB to UART Bridge"));
        AppHarness.plug(AppHarness.device("/dev/bus/usb/002/003", 1027, 24597, "FTDI", "FT230X Basic UART"));
        AppHarness.plug(AppHarness.device("/dev/bus/usb/002/004", 1027, 24577, "FTDI", "FT232R USB UART"));
        AppHarness.plug(AppHarness.device("/dev/bus/usb/002/005", 1027, 24592, "ZALTENOR", "RFPLAYER"));
        AppHarness.plug(AppHarness.device("/dev/bus/usb/002/006", 9025, 67, "Arduino", "Uno"));
        JamalertServiceMainActivity main = AppHarness.launch();
        Map<DeviceType, UsbDongle> dongles = main.usbDevices;
        assertTrue(AppHarness.runUntil(10000, () -> dongles.get(DeviceType.RFMBUS).connected
                && dongles.get(DeviceType.ZWAVE).connected && dongles.get(DeviceType.TELEINFO).connected
                && dongles.get(DeviceType.RS232SERIAL).connected && driver(dongles.get(DeviceType.RFPLAYER)) != null));

        assertEquals("IM871A-USB", driver(dongles.get(DeviceType.RFMBUS)).c().getProductName());
        assertEquals(57600, dongles.get(DeviceType.RFMBUS).baudRate);
        assertEquals("CP2102 USB to UART Bridge", driver(dongles.get(DeviceType.ZWAVE)).c().getProductName());
        assertEquals(115200, dongles.get(DeviceType.ZWAVE).baudRate);
        assertEquals("FT230X Basic UART", driver(dongles.get(DeviceType.TELEINFO)).c().getProductName());
        assertEquals("FT232R USB UART", driver(dongles.get(DeviceType.RS232SERIAL)).c().getProductName());
        assertEquals(38400, dongles.get(DeviceType.RS232SERIAL).baudRate); // no saved RS232 setting
        // an RFPlayer of a product id the code has no line settings for stays closed
        assertFalse(dongles.get(DeviceType.RFPLAYER).connected);
        assertFalse(dongles.get(DeviceType.ENOCEAN).connected);
        assertFalse(dongles.get(DeviceType.RFXCOM).connected);
    }

    @Test
    public void rs232InputReachesTheScriptHookedOnIt() throws Exception {
        AppHarness.launch();
        int[] ports = PortConfig.load();
        CoreStandIn core = new CoreStandIn(ports[0], ports[1]);
        core.connect();
        JamalertServiceMainActivity.webViews[0].zibaseBridge.addTrigger("RS232SERIAL", "onSerial");
        core.send("RS232SERIALIN:3:T=21.5");
        assertTrue(AppHarness.runUntil(5000, () -> "onSerial('T=21.5', 3);".equals(
                shadowOf(JamalertServiceMainActivity.webViews[0].webView).getLastEvaluatedJavascript())));
    }
}
