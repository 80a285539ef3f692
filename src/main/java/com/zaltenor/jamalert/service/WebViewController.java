/*
 * Holds the state of one WebView page and drives it. A request is described by package-private
 * fields such as flags, baseDir, fileName, pendingInjection and visibilityToggle. PageLoader reads
 * them after scheduleLoad posts it to the WebView's thread, while injectJavascript posts a single
 * script instead. Progress goes to the shared terminal session as WEBVIEWReqTaken and WEBVIEWReady
 * lines carrying pageId. readScriptFile serves both file loads and injections, and it updates
 * baseDir and baseUrl as it goes.
 */
package com.zaltenor.jamalert.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.zaltenor.jamalert.service.logging.TerminalSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

// One object controller by web page	
public final class WebViewController 
{
private final boolean debugEnabled = false;

// From HTML view we expose a special Java class to script used into web pages
WebAppInterfaceCommands androidBridge;
WebAppInterfaceDevice deviceBridge;
ZibaseWebInterface zibaseBridge;
/**
 * A second, separate instance of the same class, exposed to pages under the name jamalert.
 */
ZibaseWebInterface jamalertBridge;
WebAppInterfaceNetwork networkBridge;
WebAppFileInterface fileBridge;
WebAppInterfaceRecorder recorderBridge;

int timeout;
int retryCount;
/**
 * Bits 0-2 select the source (1 http, 2 https, 3 file, 4 clear cache, other values inline code),
 * bit value 8 shows the window and 0x10 disables JavaScript.
 */
int flags;
int delay;

/**
 * Holds a host and path, inline code, or a directory, depending on the source bits.
 */
String baseDir = "";
String fileName = "";
String scenarioName = "";
String triggerName = "";

// Non-zero when a new injection request is waiting to be evaluated
int pendingInjection;

// Non-zero while a previous javascript execution may still be running; reported when the next page finishes loading
int jsRunning = 0;

TerminalSession logger = JamalertServiceMainActivity.terminal ;
Context context = JamalertServiceMainActivity.appContext;
int pageId;	// index of this page
WebView webView;

int pageInitialized = 0;
/**
 * Each load sets this, and ConsoleLogClient clears it after toasting one message.
 */
boolean toastNextMessage;
boolean windowVisible = false;
boolean visibilityToggle = false;
/**
 * Becomes true on the first page load and gates later script injections.
 */
boolean loaded;

/**
 * Prefixed to log and toast text; it stays a single space when only one WebView exists.
 */
String pageLabel = " Page Undefined ";
String windowState = " window?";
String jsStatus = " js?";
String baseUrl = "Url undefined";
String injectionStatus = "Injection undefined";

public WebViewController(Context context , int pageId , View view)
{
	this.context = context;
	this.pageId = pageId;
	this.webView = (WebView)view;
	if ( view == null )   Log.e("Jamalert ", "V null!");
	// For example, with three WebViews, page 2 is labelled " Page 2 ".
	if ( JamalertServiceMainActivity.webViewCount>1 )  pageLabel = " Page "+this.pageId+" ";
	else    pageLabel = " ";
	
	androidBridge = new WebAppInterfaceCommands(this);
	deviceBridge = new WebAppInterfaceDevice(this);
	zibaseBridge = new ZibaseWebInterface(this);
	jamalertBridge = new ZibaseWebInterface(this);
	networkBridge = new WebAppInterfaceNetwork(this);
	fileBridge = new WebAppFileInterface(this);
	recorderBridge = new WebAppInterfaceRecorder(this);
	if ( webView == null )   Log.e("Jamalert ", "webView null!");
}

// Marks this page as the active one
public final void markAsSelected()
{
	// PageClient compares queueIndex with pageId and, while the queue is active, drops pending
	// events when this page finishes loading.
	JamalertServiceMainActivity.queueIndex = pageId;
	JamalertServiceMainActivity.queueActive = true;
}

@SuppressLint("NewApi")
public final void injectJavascript( String script)
{
	if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
	{
		logger.sendLine( "ERROR : KIT-KAT (4.4) is the minimal Android version to do JavaScript injection!\n" ) ;
	}
	else
	{	// Run the injection on the thread that owns the page
		// Posting defers the script to the WebView's own thread, so this call returns before the
		// script runs.
		webView.post( new JavascriptRunnable(this ,script ));
	}
}


public final void scheduleLoad()
{
	if ( webView == null )   Log.e("Jamalert ", "webView null!");
	else webView.post(  new PageLoader( this ) );
	// This line is sent right after posting, before the load has run, and also when webView is
	// null.
	logRequestTaken();
}

public final void logReady()
{
	String message="WEBVIEWReady:" + pageId + "\n";
	logger.sendLine(message);
}
// When a new request can be accepted
public final void logRequestTaken()
{
	String message="WEBVIEWReqTaken:" + pageId + "\n";
	logger.sendLine(message);	
}

// Try open the specified HTML/JS file storage file
public final String readScriptFile()
{
	String line = null;
	String str = null;
	String resultScript = null;
	BufferedReader reader = null;
	
	// With no fileName, baseDir is taken as the file name, and the directory then falls back to
	// userScriptsDir below.
	if ( fileName==null )	{	this.fileName = this.baseDir;	baseDir = null;	}
	if ( fileName==null )
	{
		logReady();
		str = "ERROR : Unable to open embedded JavaScript file" + pageLabel;
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
		logger.sendLine( str + "\n");
	}
	else
	{
		// A relative directory gets userScriptsDir in front; this rewrites baseDir, so later calls
		// see the resolved path.
		if ( baseDir == null || baseDir.length() == 0 )	baseDir = JamalertServiceMainActivity.userScriptsDir;
		else if ( baseDir.charAt(0) != '/' )	baseDir = JamalertServiceMainActivity.userScriptsDir + baseDir;
		
		logger.sendLine( "INFO : Open embedded Path=" + baseDir + "  File=" + fileName + windowState + this.jsStatus + pageLabel + injectionStatus + "\n");	
		File file = new File(baseDir ,fileName );	// Warning, File ask a path to directory (not its name)
		String dirPath = baseDir;
		String scriptName = fileName;
		StringBuilder text = new StringBuilder();
	
		try
		{
			// Bytes are read as ISO-8859-1, and every line, the last included, gets a trailing
			// newline.
			reader = new BufferedReader ( new InputStreamReader( new FileInputStream(file), "ISO-8859-1"));
			while((line = reader.readLine()) != null)
			{
				text.append(line);
				text.append('\n');
			}
			reader.close();
			reader = null;
		}
		catch ( IOException exception )
		{
			logReady();
			str = "ERROR : File Error ! Path=" + dirPath + "  File=" + scriptName;
			Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
			logger.sendLine( str + "\n");
			// Returns null after logging; PageLoader's file load skips loading when it gets null.
			return resultScript;
		}
		str =  text.toString();
		if ( str != null  )
		{
			resultScript = str;
			baseUrl = "file://" + dirPath ; 
		}
		else
		{
			logReady();
			logger.sendLine( "ERROR : No File Found! Path=" + dirPath + "  File=" + scriptName + "\n");	
		}
	}
	return resultScript;
}
}
