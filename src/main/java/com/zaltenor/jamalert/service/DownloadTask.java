/*
 * Downloads one file over HTTP into the public Pictures directory on an AsyncTask worker thread.
 * doInBackground takes the URL as its first argument and the target file name as its second. It
 * checks for a connected network, installs DownloadAuthenticator when credentials are set, streams
 * the body in 4 KB chunks and publishes percent progress. It returns null on success or a text
 * describing the failure. onPostExecute shows that text as a toast, or calls the listener only on
 * success. A partly written file is deleted when the task is cancelled or an exception occurs
 * after the output was opened.
 */
package com.zaltenor.jamalert.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadTask extends AsyncTask<String, Integer, String> {

	int status = 1;

	private JamalertServiceMainActivity activity;

	Context context;

	/**
	 * Last percentage published from the worker, stored on the UI thread by onProgressUpdate;
	 * stays 0 when the server reports no content length.
	 */
	Integer progress = 0;
	
	private DownloadListener listener;
	
	String username="";
	
	String password="";
	
	/**
	 * Ends in a slash so the file name from the second execute argument can be appended directly.
	 */
	String saveDirectory=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/";

	public DownloadTask(Context context, JamalertServiceMainActivity activity, String user, String pwd, DownloadListener listener) {
		this.context = context;
		this.listener = listener;
		this.activity = activity;
		username=user;
		password=pwd;
	}

	@Override
	protected String doInBackground(String... sUrl) {
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		
		// Build the destination path of the file:
		String saveFilePath=saveDirectory+sUrl[1];
		
		// Without a connected active network the task returns "No Network available" at once and
		// never opens a connection.
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			
			try {
				// An empty user name means no credentials are set; otherwise the process-wide
				// default authenticator is replaced for this download only.
				if(!username.equals("")){
					Log.e("user",username);
					Authenticator.setDefault(new DownloadAuthenticator(this));
				}

				URL url = new URL(sUrl[0]);
				connection = (HttpURLConnection) url.openConnection();

				if (connection != null) {
					connection.connect();

					// expect HTTP 200 OK, so we don't mistakenly save error report
					// instead of the file
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						// A non-200 response returns a text such as "Server returned HTTP 404 Not
						// Found"; the output file has not been opened yet, so nothing is left on
						// disk.
						return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
					}

					// this will be useful to display download percentage
					// might be -1: server did not report the length
					int fileLength = connection.getContentLength();

					// download the file
					input = connection.getInputStream();
					// Creates or truncates the file at saveFilePath; from here on the catch block
					// deletes it if anything throws.
					output = new FileOutputStream(saveFilePath);

					byte data[] = new byte[4096];
					long total = 0;
					int count;
					// read returns -1 only at end of stream, and each pass writes exactly count
					// bytes, which can be fewer than the 4096-byte buffer.
					while ((count = input.read(data)) != -1) {
						// allow canceling
						if (isCancelled()) {
							// Cancellation closes both streams, deletes the partial file and
							// returns null; for a cancelled task AsyncTask calls onCancelled
							// instead of onPostExecute, so the listener is not told.
							output.close();
							if (input != null) {
								input.close();
							}
							deleteFile(saveFilePath);
							return null;
						}
						// With fileLength 10000, the first 4096-byte chunk publishes
						// 4096*100/10000 = 40; total is a long so the multiplication does not
						// overflow on large files.
						total += count;
						// publishing the progress....
						if (fileLength > 0) {
							// only if total length is known
							publishProgress((int) (total * 100 / fileLength));
						}
						output.write(data, 0, count);
					}
				} else {
					// Reached only if openConnection yields null; the text ends up in the error
					// toast.
					return "Server connection Error";
				}
			} catch (Exception e) {
				// drop the partially written file
				if (output != null) {
					try {
						output.close();
						deleteFile(saveFilePath);
					} catch (IOException closeError) {
						closeError.printStackTrace();
					}
				}
				if (input != null) {
					try {
						input.close();
					} catch (IOException closeError) {
						closeError.printStackTrace();
					}
				}
				// Any exception, for example a malformed URL or an I/O error, becomes the result
				// through its toString text.
				return e.toString();
			} finally {
				// Runs on every exit from the try, closing streams and disconnecting; the default
				// authenticator is reset to null only when this task installed one.
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException ignored) {
				}
				if (connection != null) {
					connection.disconnect();
				}
				if(!username.equals("")){
					Authenticator.setDefault(null);
				}
			}
		} else {
			return "No Network available";
		}
		// Null signals success, the only case in which onPostExecute calls the listener.
		return null;
	}

	/**
	 * Removes a partial download; the boolean result of delete is not checked.
	 */
	private static void deleteFile(String saveFilePath) {
		File fileToDelete = new File(saveFilePath);
		fileToDelete.delete();
	}

	@Override
	protected void onPreExecute() {
		// onPreExecute already runs on the UI thread, so runOnUiThread runs the toast immediately
		// instead of queueing it.
		activity.runOnUiThread(new DownloadStartToast(this));
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// Only the first value is kept because doInBackground publishes a single percentage per
		// call.
		this.progress = progress[0];
	}

	@Override
	protected void onPostExecute(String result) {
		// A non-null result is an error text from doInBackground, e.g. "No Network available",
		// shown prefixed with "Download error: ".
		if (result != null) {
			Toast.makeText(context, "Download error: " + result, Toast.LENGTH_SHORT).show();
		} else if (listener != null) {
			listener.onComplete();
		}
		super.onPostExecute(result);
	}

	/**
	 * Completion callback, invoked on the UI thread from onPostExecute only after a successful
	 * download.
	 */
	public interface DownloadListener {
		void onComplete();
	}
}
