package com.zaltenor.jamalert.service;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

/**
 * Polls shared static message slots every 50 ms and acts on each message once.
 */
final class JammingPollTimer extends CountDownTimer {
	final JamalertServiceMainActivity activity;

	JammingPollTimer(JamalertServiceMainActivity activity) {
		// Long.MAX_VALUE makes the countdown effectively endless; onFinish restarts it anyway.
		super(Long.MAX_VALUE, 50);
		this.activity = activity;

	}

	@Override
	public final void onFinish() {
		start();
	}

	@Override
	public final void onTick(long l) {
		if (JamalertServiceMainActivity.receivedMessage != null) 
		{
			Log.d("Jamalert", "1)msg:" + JamalertServiceMainActivity.receivedMessage);

			// drop the line breaks before the message is split and parsed
			JamalertServiceMainActivity.receivedMessage = JamalertServiceMainActivity.receivedMessage.replaceAll("(\\r|\\n)", "");
			
			// copy without spaces, used for the header check
			String stripped = JamalertServiceMainActivity.receivedMessage.replaceAll(" ","");

			String patternToFind = "JAMMING:";

			// Only the first 8 characters after removing spaces are compared, and shorter messages
			// give a shorter prefix that never matches.
			String cmp = stripped.substring(0, Math.min(stripped.length(), patternToFind.length()));

			Log.d("Jamalert", "header: " + cmp);
			Log.d("Jamalert", "patter: " + patternToFind);

			if (patternToFind.equals(cmp)) 
			{
				Log.d("Jamalert", "2)msg:" + JamalertServiceMainActivity.receivedMessage);

				// The message is split on "=" and every part must reduce to an integer, or
				// parseInt throws.
				String item[] = JamalertServiceMainActivity.receivedMessage.split("=");

				int val[] = new int[item.length];

				// Note that this conversion assumes that the strings were valid
				// numbers.
				for (int j = 0; j < item.length; j++) 
				{
					Log.d("Jamalert", "item[" + j + "] = " + item[j]);
					val[j] = Integer.parseInt(JamalertServiceMainActivity.sanitizeNumber(item[j]));
					Log.d("Jamalert", "val=" + val[j]);
				}

				// At least five values are needed: index 2 is the jamming level and index 4 the
				// download level.
				if (val.length >= 5) 
				{
					activity.dataReceived = true;
					// redraw the heart:
					activity.displayHeart(true);

					// data seen: the logo is not grey
					boolean wasGrey = activity.greyNoData;
					activity.greyNoData = false;

					// update the jamming bars:
					int oldjamval = activity.ledLevel;
					activity.ledLevel = val[2];
					if ((oldjamval != activity.ledLevel) || (wasGrey != activity.greyNoData)) 
					{
						JamalertServiceMainActivity.applyIcons(activity, 1);
					}

					// Events are sent only on a change of state, so a level that stays high fires
					// JAMMING_ON once.
					if (activity.ledLevel >= JamalertServiceMainActivity.jamThreshold) 
					{
						// jamming alert was not on but is now on:
						if (!activity.jamAlert) 
						{
							JamalertServiceMainActivity.setUsbMessage("JAMMING_ON");
						}
						activity.jamAlert=true;
					} 
					else 
					{
						if (activity.jamAlert) 
						{
							JamalertServiceMainActivity.setUsbMessage("JAMMING_OFF");
						}
						activity.jamAlert=false;
					}

					activity.upgradeFromVersion = val[4];

					boolean low = activity.upgradeFromVersion < activity.firmwareVersion;
					activity.updateUpgradeMenu(low);

				}// end of if "enough values"
			}// END OF pattern matching

			// Cleared even when the header does not match, so each message is looked at only once.
			JamalertServiceMainActivity.receivedMessage = null;

		} // END OF receivedMessage being updated

		if (JamalertServiceMainActivity.usbMessage != null) 
		{
			Log.d("Jamalert", "\n\nUser's data READ from USB anti-jammer:\n" + JamalertServiceMainActivity.usbMessage + "\n");
			
			if ((JamalertServiceMainActivity.usbMessage.equals("JAMMING_ON") || JamalertServiceMainActivity.usbMessage.equals("JAMMING_OFF"))) 
			{
				//redraw the heart:
				JamalertServiceMainActivity.applyIcons(activity, 1);

				if (JamalertServiceMainActivity.usbMessage.equals("JAMMING_ON")) 
				{
					activity.jamAlert=true;
				} 
				else 
				{
					activity.jamAlert=false;
				}
				
				// update the jamming bars:
				JamalertServiceMainActivity.applyIcons(activity, 1);
				
				// send the SMS alert:
				activity.sendSmsAlert(activity.jamAlert, false);
			}// end of "change in jamming state"
			// Only the exact texts JAMMING_ON and JAMMING_OFF are acted on; anything else is
			// dropped.
			JamalertServiceMainActivity.usbMessage = null;
		}//END OF if usbMessage being updated
		
		if (JamalertServiceMainActivity.toastMessage != null) 
		{
			//show a TOAST of the message, then clear it:
			Context context = JamalertServiceMainActivity.appContext;
			CharSequence text = JamalertServiceMainActivity.toastMessage;
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			JamalertServiceMainActivity.toastMessage = null;
		}// END OF toastMessage being updated
	}
}
