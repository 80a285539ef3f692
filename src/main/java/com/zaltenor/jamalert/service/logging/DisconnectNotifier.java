/*
 * Runs on its own thread, which UsbDongle starts when it finds the dongle disconnected. It shows
 * toasts naming the dongle type, then stores the same text in
 * JamalertServiceMainActivity.pendingMessage and raises a "USB" alert through that class's static
 * fields.
 */
package com.zaltenor.jamalert.service.logging;

import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import com.zaltenor.jamalert.service.JamalertServiceMainActivity;
import com.zaltenor.jamalert.service.R;

final class DisconnectNotifier extends Thread {

	final UsbDongle dongle;
	
	DisconnectNotifier(UsbDongle dongle) {
		this.dongle = dongle;		
	}
    @Override
    public final void run() {		    	

    	TerminalSession termSession=JamalertServiceMainActivity.terminal;
    	// Toast needs a Looper on the calling thread, so one is prepared first; loop() at the end
    	// then keeps this thread serving its message queue.
    	Looper.prepare();
		JamalertServiceMainActivity.dongleStateChanged = true;
    	
		String line1,line2,line3;
		line1 =dongle.context.getResources().getString(R.string.dongle_disconnection_a);
		line2 =dongle.context.getResources().getString(R.string.dongle_disconnection_b);
		
		int buildVersion =Build.VERSION.SDK_INT;
		// API levels 21 and 22 get the _d wording for the third line, and every other level gets
		// _c.
		if (buildVersion >= Build.VERSION_CODES.LOLLIPOP && buildVersion <= Build.VERSION_CODES.LOLLIPOP_MR1)
			line3 =dongle.context.getResources().getString(R.string.dongle_disconnection_d);
		else
			line3 =dongle.context.getResources().getString(R.string.dongle_disconnection_c);
		
		// With type RFXCOM, line1 becomes the first resource string, then RFXCOM in single quotes,
		// then a trailing space, ready for line2 to be appended.
		line1+= " '";
		if (dongle.type == DeviceType.RFMBUS)
			line1+="RFMBUS";
		else if (dongle.type == DeviceType.RFPLAYER)
			line1+="RFPLAYER";
		else if (dongle.type == DeviceType.RS232SERIAL)
			line1+="RS232SERIAL";
		else if (dongle.type == DeviceType.RFXCOM)
			line1+="RFXCOM";
		else if (dongle.type == DeviceType.ENOCEAN)
			line1+="ENOCEAN";
		else if (dongle.type == DeviceType.ZWAVE)
			line1+="ZWAVE";
		else if (dongle.type == DeviceType.TELEINFO)
			line1+="TELEINFO";
		else
			line1+="UNKNOWN";
		line1+= "' ";

		Toast.makeText(dongle.context,line1+line2, Toast.LENGTH_LONG).show();
		Toast.makeText(dongle.context,line1+line2, Toast.LENGTH_LONG).show();
		Toast.makeText(dongle.context,line3, Toast.LENGTH_LONG).show();
		
		JamalertServiceMainActivity.pendingMessage=line1+line2 +"\n"+line3;
		
		JamalertServiceMainActivity.alertType = ("USB");
		JamalertServiceMainActivity.alertActive = true;
        
		Looper.loop();
    }
}
