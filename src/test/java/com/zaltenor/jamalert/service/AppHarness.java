package com.zaltenor.jamalert.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaltenor.jamalert.service.logging.DeviceType;
import com.zaltenor.jamalert.service.logging.UsbDongle;
import com.zaltenor.jamalert.service.support.PortConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the main activity as Android's launcher does, on free loopback ports, runs its main looper
 * and plugs USB dongles into Robolectric's USB manager. Used by the tests and by StartApp.
 */
final class AppHarness {

    private AppHarness() {
    }

    static JamalertServiceMainActivity launch() {
        return launch(freePorts());
    }

    static JamalertServiceMainActivity launch(int portBase) {
        // PortConfig.load reads this property when the activity starts listening, so it must be
        // set first. It stays set for the JVM, and CoreLinkTest.connect relies on that to reach
        // the same ports.
        System.setProperty("jamalert.portBase", Integer.toString(portBase));
        // a device always holds the sticky battery broadcast; here it says "on mains power"
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // This is the same action and category as a launcher tap.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), JamalertServiceMainActivity.class);
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // does.
        ActivityController<JamalertServiceMainActivity> controller =
                Robolectric.buildActivity(JamalertServiceMainActivity.class, intent).setup();
        return controller.get();
    }

    // the first of PORT_COUNT loopback ports in a row that nothing listens on
    static int freePorts() {
        // The start depends on the time, so separate runs rarely collide; for example, nanoTime
        // ending in 1234 gives 54340. Each busy run moves on by PORT_COUNT.
        for (int base = 42000 + (int) (System.nanoTime() % 2000) * 10; ; base += PortConfig.PORT_COUNT) {
            boolean free = true;
            // Stops at the first busy port, because the whole run of PORT_COUNT ports must be
            // free.
            for (int i = 0; i < PortConfig.PORT_COUNT && free; i++) {
                // The socket closes at the end of the try, which releases the port again for the
                // app.
                try (ServerSocket s = new ServerSocket(base + i, 1, InetAddress.getLoopbackAddress())) {
                    free = true;
                } catch (IOException e) {
                    free = false;
                }
            }
            if (free) return base;
        }
    }

    // runs the main looper for the given time of the looper's clock
    static void run(long millis) {
        // Steps of 50 ms let tasks posted by earlier tasks run in between. A time that is not a
        // multiple of 50 rounds up: 120 runs 150 ms.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    // runs the main looper until the condition holds, at most for the given real time
    static boolean runUntil(long realMillis, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time because the far ends of the sockets and USB pipes run on
        // real threads. Meanwhile the looper advances 50 ms per round.
        long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            // Gives those threads real time to act between rounds.
            Thread.sleep(20);
        }
        // A final check after the deadline, so a condition met during the last sleep still counts.
        return condition.getAsBoolean();
    }

    static List<String> toasts() {
        while (true) {
            try {
                List<String> texts = new ArrayList<String>();
                for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
                    // The shadow keeps the toast text in a field that is read by reflection.
                    texts.add((String) ReflectionHelpers.getField(shadowOf(toast), "text"));
                }
                return texts;
            } catch (java.util.ConcurrentModificationException e) {
                // a thread of the app showed a toast meanwhile: read them again
            }
        }
    }

    // as the action bar does: the item of the app's options menu
    static void select(JamalertServiceMainActivity activity, int id) {
        // Needs menuRef, the menu the activity kept when its options menu was created. The run
        // lets posted work finish.
        activity.onOptionsItemSelected(activity.menuRef.findItem(id));
        run(100);
    }

    // the drawable resource that the activity's image view of that id name shows
    static int drawable(JamalertServiceMainActivity activity, String id) {
        ImageView view = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    // a USB-serial dongle with one interface holding a bulk IN and a bulk OUT endpoint
    static UsbDevice device(String name, int vendorId, int productId, String maker, String product) {
        // Address 0x81 is endpoint 1 IN and 0x02 is endpoint 2 OUT. Type 2 is bulk, with 64-byte
        // packets.
        UsbEndpoint in = new UsbEndpoint(0x81, 2, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, 2, 64, 0);
        // Class 255 is vendor-specific, which is how USB-serial chips present themselves.
        UsbInterface intf = new UsbInterface(0, 0, "serial", 255, 255, 255);
        intf.setEndpoints(new UsbEndpoint[] {in, out});
        UsbConfiguration config = new UsbConfiguration(1, "serial", 0, 50);
        config.setInterfaces(new UsbInterface[] {intf});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, maker, product, "1.0",
                new UsbConfiguration[] {config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    static UsbDevice rfPlayer() {
        return device("/dev/bus/usb/001/002", 1027, 24597, "ZALTENOR", "RFPLAYER");
    }

    // plugs the device in with permission granted; the app's scan finds it within a few seconds
    static UsbManager plug(UsbDevice device) {
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // true grants the permission, so the app can open the device without asking.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return manager;
    }

    // collects what the app writes to the dongle, on a thread alive for the whole test
    static StringBuffer drain(UsbDeviceConnection usb) {
        // StringBuffer, because the reader thread appends while the test reads.
        final StringBuffer text = new StringBuffer();
        final InputStream in = shadowOf(usb).getOutgoingDataStream();
        Thread reader = new Thread(() -> {
            try {
                // read blocks until the app writes, and -1 ends the loop.
                for (int c; (c = in.read()) >= 0; ) text.append((char) c);
            } catch (IOException e) {
                // the app's writer thread ended
            }
        });
        // A daemon, so a reader still blocked in read does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        return text;
    }

    // the dongle sends its last bytes and is pulled out: its IN pipe breaks once the feeding thread
    // ends; waits for the disconnection toasts, so no read loop or toast of a test outlives it
    static void unplug(UsbDevice device, final UsbDeviceConnection usb) throws InterruptedException {
        // The join makes sure the last bytes are written and the feeding thread has ended before
        // the device is removed.
        Thread last = new Thread(() -> shadowOf(usb).writeIncomingData("\r\n".getBytes(StandardCharsets.US_ASCII)));
        last.start();
        last.join();
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).removeUsbDevice(device);
        // Up to 10 s of real time for the app to show its disconnection toast.
        if (!runUntil(10000, () -> toasts().contains("Plug it in again"))) throw new AssertionError("no disconnection toast");
    }

    // plugs the RFPlayer in, waits until the app opened it and returns the connection it opened
    static UsbDeviceConnection plugRfPlayer(JamalertServiceMainActivity activity, UsbDevice device) throws InterruptedException {
        plug(device);
        // The app's scan can take seconds. connected turns true once the app has opened the
        // dongle.
        if (!runUntil(10000, () -> activity.usbDevices.get(DeviceType.RFPLAYER).connected)) throw new AssertionError("RFPlayer not opened");
        return connection(device);
    }

    // the connection the app's dongle opened on the device, or null while it has not opened it
    static UsbDeviceConnection connection(UsbDevice device) {
        // Reaches the last launched activity through the static context, so callers need no
        // reference to it.
        JamalertServiceMainActivity activity = (JamalertServiceMainActivity) JamalertServiceMainActivity.appContext;
        for (UsbDongle dongle : activity.usbDevices.values()) {
            Object driver = ReflectionHelpers.getField(dongle, "driver");
            // A dongle whose driver is still null has not opened the device yet.
            if (device.equals(ReflectionHelpers.getField(dongle, "device")) && driver != null) {
                return ReflectionHelpers.getField(driver, "connection");
            }
        }
        return null;
    }
}
