/*
 * Counterpart of ShowMenuAndFlagClickListener, which sets the same logRequested flag that this
 * dialog button handler clears before rescanning.
 */
package com.zaltenor.jamalert.service;

import android.content.DialogInterface;

/**
 * Clears logRequested, then searches USB and BLE devices again.
 */
final class ResetFlagClickListener implements DialogInterface.OnClickListener {

	final JamalertServiceMainActivity activity;

	ResetFlagClickListener(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.logRequested = false;
		activity.initUsbSerialManager();
		activity.bleGetDevices();
	}
}
