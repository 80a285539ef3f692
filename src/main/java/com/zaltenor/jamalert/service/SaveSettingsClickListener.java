/*
 * Saves one settings step when its dialog is confirmed and may open the next one. The upgrade step
 * starts a firmware upgrade instead; a step with a key stores the typed text under it; the SMS
 * test step without a key sends a test alert.
 */
package com.zaltenor.jamalert.service;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.EditText;

final class SaveSettingsClickListener implements DialogInterface.OnClickListener {

	final JamalertServiceMainActivity activity;
	private final int index;
	private final String key;
	private final EditText input;
	private final SharedPreferences preferences;
	private final boolean retry;

	SaveSettingsClickListener(final JamalertServiceMainActivity activity,
			final int index,
			final String key,
			final EditText input,
			final SharedPreferences preferences,
			final boolean retry) {
		this.activity = activity;
		this.index = index;
		this.key = key;
		this.input = input;
		this.preferences = preferences;
		this.retry = retry;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// The upgrade step neither saves nor follows retry, so the walk-through ends at it.
		if (index == activity.upgradeIdx) {
			activity.startFirmwareUpgrade();
		} else {
			if (key != null) {
				final String value = JamalertServiceMainActivity.readTextAlt(this.input);
				// A login or password that differs from the stored one, or has none stored, clears
				// the saved apikey.
				if ((index == activity.loginIdx) || (index == activity.passwordIdx)) {
					final String stored = activity.getPrefValue(key);
					if ((stored == null) || (!stored.equals(value))) {
						activity.saveString("apikey", "");
						Log.i("Jamalert", "apikey reset !");
					}
				}
				final SharedPreferences.Editor prefEditor = preferences.edit();
				prefEditor.putString(key, value);
				// apply() writes to disk asynchronously; the in-memory preferences already hold
				// the new value.
				prefEditor.apply();
			} else if (index == activity.smsTestIdx) {
				activity.sendSmsAlert(true, true);
			}
			if (retry) {
				// Example: with retry set, step smsTestIdx - 1 opens smsTestIdx, while smsTestIdx
				// itself opens nothing more.
				if ((index + 1) <= activity.smsTestIdx) {
					activity.showSettingDialog(index + 1, retry);
				}
			}
		}
	}
}
