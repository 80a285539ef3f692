/*
 * GATT callback that ends the link on every connection state change: whatever the status or new
 * state, it disconnects and then releases the client.
 */
package com.zaltenor.jamalert.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

final class BleGattCallback extends BluetoothGattCallback {

	final BeewiBleService owner;

	BleGattCallback(final BeewiBleService owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void onConnectionStateChange(final BluetoothGatt gatt,
		final int status,
		final int newState) {
		// Disconnect comes first; close() then frees the client, after which this BluetoothGatt
		// object cannot be used again.
		gatt.disconnect();
		gatt.close();

	}
}
