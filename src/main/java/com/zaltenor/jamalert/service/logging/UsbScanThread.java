/*
 * Polls attached USB devices every 2 seconds until the manager's detectedCount reaches maxDevices.
 * Each device is passed to detectDevice. A classified device either gets a permission request or,
 * if permission is already held, is reported to the manager's listener. Its name and type are then
 * recorded so it is not reported again and its type is not reused.
 */
package com.zaltenor.jamalert.service.logging;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.util.Log;

import java.util.Collection;

final class UsbScanThread extends Thread {

    final UsbDeviceManager manager;

    /**
     * @param manager Device manager to manage
     */
    UsbScanThread(final UsbDeviceManager manager) {
            super();
            this.manager = manager;
    }

        /**
         * BackGround Checker.
         */
        @Override
        public void run() {

            Log.d("Jamalert", "USB: waiting devices");
            // The loop ends only on the count; with fewer matching devices than maxDevices,
            // polling goes on.
            while (manager.detectedCount < manager.maxDevices) {
                Log.d("Jamalert", "USB: waiting devices loop:" + manager.detectedCount);
                SystemClock.sleep(2000);

                Collection<UsbDevice> deviceList = manager.usbManager.getDeviceList().values();
                for (UsbDevice device : deviceList) {
                    DeviceType type = manager.detectDevice(device);
                    Log.d("Jamalert", "getDeviceList() loop...");
                    if (type != null) {
                        // This thread does not wait for the permission broadcast; it relies on
                        // hasPermission returning true on a later pass.
                        PendingIntent pi = PendingIntent.getBroadcast(manager.activity, 0,
                                new Intent("com.zaltenor.jamalert.service.USB_PERMISSION"), 0);
                        boolean granted;
                        if (!manager.usbManager.hasPermission(device)) {
                            Log.d("Jamalert", "USB:     ==> requestPermission");
                            manager.usbManager.requestPermission(device, pi);
                            granted = false;
                        } else {
                            Log.d("Jamalert", "USB:   hasPermission!");
                            granted = true;
                        }

                        Log.d("Jamalert", "permission=" + granted);
                        if (granted) {
                            // The listener is called before the name and type are recorded.
                            manager.listener.onDeviceDetected(type, device);
                            manager.detectedNames.add(device.getDeviceName());
                            Log.d("Jamalert", "detectedUsbDeviceNames=" + manager.detectedNames);
                            manager.detectedTypes.add(type);
                            manager.detectedCount++;
                        } else {
                            Log.d("Jamalert", "USB: waiting permission");
                            // The name was not recorded, so the same device is classified and
                            // checked again on the next pass, after this 10-second pause.
                            SystemClock.sleep(10000);
                        }

                    }
                }
            }
        }
}
