package com.zaltenor.jamalert.service;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import com.zaltenor.jamalert.service.logging.DeviceType;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JammingProbeTest {
    @Test
    public void probe() throws Exception {
        JamalertServiceMainActivity activity = AppHarness.launch();
        UsbDevice dev = AppHarness.rfPlayer();
        AppHarness.plug(dev);
        final Object dongle = activity.usbDevices.get(DeviceType.RFPLAYER);
        System.out.println("PROBE connected? " + AppHarness.runUntil(10000, () -> Boolean.TRUE.equals(activity.usbDevices.get(DeviceType.RFPLAYER).connected)));
        UsbDeviceConnection conn = ReflectionHelpers.getField(ReflectionHelpers.getField(dongle, "driver"), "connection");
        final StringBuffer out = new StringBuffer();
        final InputStream in = shadowOf(conn).getOutgoingDataStream();
        Thread d = new Thread(() -> { try { int c; while ((c = in.read()) >= 0) out.append((char) c); } catch (Exception e) { System.out.println("PROBE drain " + e); } });
        d.setDaemon(true); d.start();
        AppHarness.run(500); Thread.sleep(500);
        System.out.println("PROBE out=" + out.toString().replace("\r\n", "|"));
        ExecutorService feeder = Executors.newSingleThreadExecutor();
        feeder.submit(() -> shadowOf(conn).writeIncomingData("ZIA55JAMMING: MODE=1 LEVEL=8 NOISE=3 DOWNLOAD=9\r\n".getBytes(StandardCharsets.US_ASCII))).get();
        System.out.println("PROBE alert " + AppHarness.runUntil(5000, () -> activity.jamAlert) + " level " + activity.ledLevel + " toasts " + AppHarness.toasts());
        feeder.shutdown();
        System.out.println("PROBE unplug " + AppHarness.runUntil(10000, () -> JamalertServiceMainActivity.pendingMessage != null) + " toasts " + AppHarness.toasts() + " msg " + JamalertServiceMainActivity.pendingMessage);
    }
}
