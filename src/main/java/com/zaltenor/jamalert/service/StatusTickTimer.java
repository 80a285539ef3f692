package com.zaltenor.jamalert.service;

import android.os.CountDownTimer;
import android.util.Log;

/**
 * Runs once a second to handle reconnects, pending upgrades and the 15 second wait for data.
 */
final class StatusTickTimer extends CountDownTimer {

	final JamalertServiceMainActivity activity;

	StatusTickTimer(JamalertServiceMainActivity activity) {
		super(Long.MAX_VALUE, 1000L);
		this.activity = activity;
	}

	@Override
	public final void onFinish() {
		start();
	}

	@Override
	public final void onTick(long l) {
		Log.d("Jamalert", "*****************usingCountDownTimer2************");
		if (JamalertServiceMainActivity.reconnectPending) 
		{
			// wait a bit, then restart
			Runnable r = new DelayedStateRunnable(this);
			// Restarts the app 12 seconds later; the flag is cleared so it is only scheduled once.
			activity.secondaryHandler.postDelayed(r, 12000);
			JamalertServiceMainActivity.reconnectPending = false;
		}

		if (JamalertServiceMainActivity.upgradeInProgress)
		{
			Log.d("Jamalert", "*****************upgrade in progress************");
			if (!JamalertServiceMainActivity.downloadInProgress)
			{
				if (!JamalertServiceMainActivity.restartScheduled)
				{
					// The flag is set before posting so later ticks do not queue a second restart
					// 35 seconds out.
					JamalertServiceMainActivity.restartScheduled = true;
					// schedule the delayed handling only once
					Runnable r = new InitRunnable(this);
					activity.secondaryHandler.postDelayed(r, 35000);
				}
			} 
			else
			{
				Log.d("Jamalert", "*****************download in progress************");
			}
		}
		
		if (JamalertServiceMainActivity.pollRequested) 
		{
			// Starts a 15 tick wait, about 15 seconds, and clears dataReceived so only fresh data
			// counts.
			activity.pollCountdown = 15;
			JamalertServiceMainActivity.pollRequested = false;
			activity.dataReceived = false;
		}

		// count down before checking whether data was received:
		if (activity.pollCountdown > 0) 
		{
			activity.pollCountdown--;

			Log.d("Jamalert", "usingCountDownTimer2=" + activity.pollCountdown);

			// Acts once when the wait runs out: data seen clears the grey logo, none turns it
			// grey.
			if (activity.pollCountdown == 0) 
			{
				if (activity.dataReceived) 
				{
					// data seen: the logo is not grey
					boolean wasGrey = activity.greyNoData;
					activity.greyNoData = false;
					if (wasGrey != activity.greyNoData) 
					{
						JamalertServiceMainActivity.applyIcons(activity, 1);
					}

					Log.d("Jamalert", "CASE A");
				} 
				else 
				{
					if (JamalertServiceMainActivity.downloadLimited) 
					{
						boolean low = activity.upgradeFromVersion < activity.firmwareVersion;
						activity.updateUpgradeMenu(low);
					} 

					// nothing was received: the logo turns grey
					boolean wasGrey = activity.greyNoData;
					activity.greyNoData = true;
					if (wasGrey != activity.greyNoData) {
						JamalertServiceMainActivity.applyIcons(activity, 1);
					}
				}
			}
		}
	}
}
