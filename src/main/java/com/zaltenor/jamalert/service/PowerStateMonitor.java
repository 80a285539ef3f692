/*
 * Polls the sticky battery broadcast and sends POWERON or POWEROFF trigger lines to the terminal
 * session when external power is connected or removed. The static lastPowerState starts at -1, so
 * the first check only records the state.
 */
package com.zaltenor.jamalert.service;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.zaltenor.jamalert.service.logging.TerminalSession;

public final class PowerStateMonitor {

	static int lastPowerState = -1;

	private TerminalSession eventSink;

	public PowerStateMonitor() {
		eventSink = JamalertServiceMainActivity.terminal;
	}

	/**
	 * Runs periodically to detect if the power state has changed. Fires a trigger if
	 * so.
	 */
	public void checkPower() {
		
		// Are we charging / charged?
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
		// intent without subscribing to later ones.
		Intent batteryStatus = JamalertServiceMainActivity.appContext.registerReceiver(null, ifilter);
		// EXTRA_PLUGGED is 0 on battery power; -1 is only the fallback when the extra is absent,
		// and both count as not charging.
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean charging = status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB;

		// The wireless plug constant exists only from API 17, so it is checked only on those
		// releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			charging |= status == BatteryManager.BATTERY_PLUGGED_WIRELESS;
		}

		int currentState = 0;

		if (charging) {
			currentState = 1;
		}

		if (lastPowerState < 0) {
			lastPowerState = currentState;
		}

		if (currentState != lastPowerState) {
			if (currentState == 1) {
				sendTrigger("POWERON");
			} else {
				sendTrigger("POWEROFF");
			}
		}

		lastPowerState = currentState;
	}

	private void sendTrigger(String trigger) {
		StringBuilder triggerword = new StringBuilder();
		triggerword.append("TRIGGERWORD:[");
		triggerword.append(trigger);
		triggerword.append("]\n");
		eventSink.sendLine(triggerword.toString());
	}
}
