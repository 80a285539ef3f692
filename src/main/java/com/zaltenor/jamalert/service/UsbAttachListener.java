/*
 * USB listener that, when a device is detected, looks up the handler kept for its type in
 * activity.usbDevices and asks it to connect that device.
 */
package com.zaltenor.jamalert.service;

import android.hardware.usb.UsbDevice;

import com.zaltenor.jamalert.service.logging.DeviceType;
import com.zaltenor.jamalert.service.logging.UsbDeviceManager;

final class UsbAttachListener implements UsbDeviceManager.DeviceListener {
	final JamalertServiceMainActivity activity;

	UsbAttachListener(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDeviceDetected(final DeviceType deviceType, final UsbDevice device) {
		activity.usbDevices.get(deviceType).connect(device);
	}
}
