package com.zaltenor.jamalert.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * BLE sensor manager (BeeWi sensors). Not created yet: main keeps it null, BLE comes in a later
 * release. BLUETOOTHCMD "PAIR n" starts pairing n: the next device that connects (ACL) is kept, or
 * PairingTimeoutRunnable ends the attempt. Every pollingTime seconds each kept device is connected
 * (BleGattCallback closes the link again).
 */
final class BeewiBleService {

    /**
     * A device has 30 s after PAIR to connect, or the attempt ends.
     */
    private static final long PAIRING_TIMEOUT_MS = 30000L;

    final Context context;
    // Pairing in progress, or -1
    int pairingId = -1;

    private int pollingTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private PairingTimeoutRunnable pairingTimeout;
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            for (BluetoothDevice device : devices)
                device.connectGatt(context, false, new BleGattCallback(BeewiBleService.this));
            // Each round schedules the next, so polling goes on until pause(), close() or a
            // polling time of 0.
            resumeTask();
        }
    };

    BeewiBleService(Context context) {
        this.context = context;
    }

    final void handleCommand(String command) {
        Log.d("Jamalert", "BLE command " + command);
        String[] parts = command.trim().split(" ");
        if (parts[0].equalsIgnoreCase("PAIR")) {
            // A new PAIR drops the pending attempt and its timeout, so only the latest id is
            // paired.
            handler.removeCallbacks(pairingTimeout);
            // The id must be the second word; a missing or non-numeric id throws here.
            pairingId = Integer.parseInt(parts[1]);
            pairingTimeout = new PairingTimeoutRunnable(this);
            handler.postDelayed(pairingTimeout, PAIRING_TIMEOUT_MS);
        }
    }

    final void onAclConnected(android.content.Intent intent) {
        // ACL connections outside a pairing attempt are ignored.
        if (pairingId < 0) return;
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Log.d("Jamalert", "BLE paired " + pairingId + " " + device.getAddress());
        devices.add(device);
        pairingId = -1;
        handler.removeCallbacks(pairingTimeout);
    }

    final void setPollingTime(int sec) {
        pollingTime = sec;
        resumeTask();
    }

    // (Re)schedules the next poll; a polling time of 0 polls nothing
    final void resumeTask() {
        handler.removeCallbacks(pollTask);
        // Multiplied as long so a large seconds value cannot overflow int; 60 s gives 60000 ms.
        if (pollingTime > 0) handler.postDelayed(pollTask, pollingTime * 1000L);
    }

    final void pause() {
        handler.removeCallbacks(pollTask);
    }

    final void close() {
        pause();
        // Closing also ends any pairing attempt and its timeout.
        handler.removeCallbacks(pairingTimeout);
        pairingId = -1;
    }
}
