/*
 * Polls the active network and writes a TRIGGERWORD line to the terminal session when the kind of
 * connection changes. checkNetwork maps the connection to a code: 0 for none or any other type, 1
 * ethernet, 2 Wi-Fi, 3 mobile and 4 WiMAX. It compares that code with the static lastNetworkType,
 * which all instances share. eventSink is captured in the constructor, so the activity's terminal
 * must be set before a monitor is created.
 */
package com.zaltenor.jamalert.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltenor.jamalert.service.logging.TerminalSession;

public final class NetworkStateMonitor {
	private TerminalSession eventSink;
	/**
	 * -1 marks that no check has run yet in this process.
	 */
	static int lastNetworkType = -1;
	
	public NetworkStateMonitor () {
		eventSink = JamalertServiceMainActivity.terminal;
	}

	/**
	 * Runs periodically to detect if the active network has changed.
	 * Fires a trigger if so.
	 */
	public void checkNetwork() {
		ConnectivityManager conMan = (ConnectivityManager) JamalertServiceMainActivity.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
		int currentNetworkType = 0;

		// A network that is still connecting already counts as connected.
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
		{
			if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) 
			{
				currentNetworkType = 1;
			} 
			else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) 
			{
				currentNetworkType = 2;
			} 
			else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) 
			{
				currentNetworkType = 3;
			} 
			else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIMAX) 
			{
				currentNetworkType = 4;
			} 
			else
			{
				currentNetworkType = 0;
			}
		}

		// Seeding from the current code makes the first comparison equal, so the first check never
		// sends a trigger.
		if (lastNetworkType < 0) 
		{
			lastNetworkType = currentNetworkType;
		}
		
		// Example: Wi-Fi last time (2) and mobile now (3) sends NETMOBILE; an unlisted type after
		// Wi-Fi maps to 0 and sends NETWORKOFF.
		switch (currentNetworkType) 
		{
			case 0:
				if (currentNetworkType != lastNetworkType) 
				{
					sendTrigger("NETWORKOFF");
				}
				break;
			case 1:
				if (currentNetworkType != lastNetworkType) 
				{
					sendTrigger("NETETH");
				}
				break;
			case 2:
				if (currentNetworkType != lastNetworkType) 
				{
					sendTrigger("NETWIFI");
				}
				break;
			case 3:
				if (currentNetworkType != lastNetworkType) 
				{
					sendTrigger("NETMOBILE");
				}
				break;
			case 4:
				if (currentNetworkType != lastNetworkType) 
				{
					sendTrigger("NETWIMAX");
				}
				break;
		}
		
		lastNetworkType = currentNetworkType;
	}

	private void sendTrigger(String trigger) {
		StringBuilder triggerword = new StringBuilder();
		triggerword.append("TRIGGERWORD:[");
		triggerword.append(trigger);
		triggerword.append("]\n");
		// Sends e.g. "TRIGGERWORD:[NETWIFI]" followed by a newline.
		eventSink.sendLine(triggerword.toString());
	}

}
