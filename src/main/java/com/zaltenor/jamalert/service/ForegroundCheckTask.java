/*
 * Reports, on a worker thread, whether this app's own process is listed by ActivityManager with
 * foreground importance. The first Context argument is reduced to its application context. The
 * result is true only when a running process named exactly like the package has
 * IMPORTANCE_FOREGROUND.
 */
package com.zaltenor.jamalert.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

final class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {
	@Override
	protected Boolean doInBackground(final Context... params) {
		Log.e("Jamalert", "doInBackground");
		final Context context = params[0].getApplicationContext();
		boolean isInForeground=isAppOnForeground(context);
		return isInForeground;
	}

	private boolean isAppOnForeground(Context context) {
		Log.e("Jamalert", "isAppOnForeground");
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// A null process list yields false rather than an exception.
		if (appProcesses == null) {
			return false;
		}
		if(context == null){
			Log.e("Jamalert", "ForegroundCheckTask/isAppOnForeground context ==null");
			return false;
		}
		
		final String packageName = context.getPackageName();
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// Matching is by process name, so components running in a separately named process do
			// not count.
			if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}
}
