/*
 * Carries out at most one pending request for a WebViewController, on the WebView's thread, after
 * scheduleLoad posts it. The checks run in order: a script injection when pendingInjection is set,
 * then a visibility flip when visibilityToggle is set, and otherwise a page load chosen by the low
 * three bits of flags. The first page load also configures the WebView once, installs PageClient
 * and ConsoleLogClient, and registers the script bridges. Errors are written to the controller's
 * terminal logger.
 */
package com.zaltenor.jamalert.service;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

/* Loads a page, toggles its window or injects a script,
 * running on the thread that owns the WebView.
 */
final class PageLoader implements Runnable
{
	final WebViewController controller;

	PageLoader(WebViewController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void run()
    {
    	// Below API 17 no action is taken, and the ready line is sent ahead of the error line.
    	if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			controller.logReady(); 
			controller.logger.sendLine("ERROR : JELLY_BEAN_MR1 (4.2) is the minimal Android version to exec HTML5/JavaScript!\n");
		}
		else
		{
			String baseUrl;
			String content = null;
			// This is cleared on each run, so only injection runs carry " JS Injection" into the
			// log line that readScriptFile writes.
			controller.injectionStatus = "";				

			if ( controller.pendingInjection != 0 )
			{
				// The request flag is cleared before evaluating, so a failure here is not repeated
				// on the next run.
				controller.pendingInjection = 0;			// start a new injection...
				controller.injectionStatus =  " JS Injection"; 

				if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				{
					controller.logReady();
					controller.logger.sendLine( "ERROR : KIT-KAT (4.4) is the minimal Android version to do JavaScript injection!\n" );
				}
				else
				{	
					// For example, flags 0x0B gives source type 3, a script file, while type 0
					// means baseDir holds the script text itself.
					int sourceType = controller.flags & 0x07;	// bits 1-3: source type
					if ( (sourceType==0) || (sourceType==3) )
					{
						// loaded becomes true only in the page-load branch, so an injection needs
						// an earlier load in this WebView.
						if ( !controller.loaded )
						{	controller.logger.sendLine( "ERROR: JavaScript injection must be referenced to URL/file location by previous non-injection call !\n" );		}
						else
						{
					      	// Escaped quotes are restored, so alert(&quote;hi&quote;) becomes
					      	// alert("hi").
					      	if ( controller.baseDir.contains("&quote;") )
					      		controller.baseDir = controller.baseDir.replaceAll("&quote;", "\"");			      	
					      	Log.d("Jamalert", "javascript injection evaluation on =" + controller.baseDir);
					      	content = controller.baseDir;
					        // For a file source, readScriptFile resolves fileName against baseDir
					        // and returns the file's text, or null after logging a read error.
					        if ( sourceType==3 )	content = controller.readScriptFile();	// script taken from a file
					        
							try
					        {						
					        	// The script runs in the page already shown, and
					        	// EvaluateResultCallback logs its return value asynchronously.
					        	controller.webView.evaluateJavascript( content , new EvaluateResultCallback(this));
					        } 
					        catch (IllegalStateException e) 
							{
								String message = "Error ! Android says :\n"+e;
					       		Toast.makeText(controller.context, message, Toast.LENGTH_LONG).show();
					       		e.printStackTrace();
							}
							
						}
					}
					else
						controller.logger.sendLine( "ERROR: JavaScript injection only supports incrustation/sdcard source !\n" );
				}
			}
			else if ( controller.visibilityToggle )
			{
		        controller.visibilityToggle = false;
				if ( controller.windowVisible==true )
		        {
		      		  controller.webView.setVisibility(View.INVISIBLE);
		      		  controller.windowVisible = false;
		        }
		        else
		        {
		      		  controller.webView.setVisibility(View.VISIBLE);
		      		  controller.windowVisible = true;
		        }			
			}
			else
			{	
				// This block runs only on the first load request for this controller. Later loads
				// reuse these settings and change only the window and JavaScript flags applied
				// below.
				if ( controller.pageInitialized == 0 )
				{
					controller.pageInitialized = 1;
					controller.webView.setVisibility( View.VISIBLE );
					controller.windowVisible = true;
				    // PageClient reports the end of each load, and ConsoleLogClient relays script
				    // console output to the logger.
				    controller.webView.setWebViewClient( new PageClient(controller));
					controller.webView.setWebChromeClient( new ConsoleLogClient(controller));
				      
				      controller.webView.getSettings().setJavaScriptEnabled(true);
				      controller.webView.getSettings().setDomStorageEnabled(true);
				      controller.webView.getSettings().setDatabaseEnabled(true);
				      controller.webView.getSettings().setAppCachePath( JamalertServiceMainActivity.cacheDir );	// path of cache storage
				      controller.webView.getSettings().setAppCacheEnabled(true);
				      
				      // History, form data and the cache, disk files included, are cleared before
				      // the first page.
				      controller.webView.clearHistory();
				      controller.webView.clearFormData();
				      controller.webView.clearCache(true);
				      
				      controller.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				      controller.webView.getSettings().getAllowFileAccess() ;
					  if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
					  {
						  // Pages loaded from file URLs may not use scripts to reach other files
						  // or other origins.
						  controller.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
						  controller.webView.getSettings().setAllowFileAccessFromFileURLs(false);
					  }

				      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				      {
				    	  controller.webView.getSettings().setDatabasePath( JamalertServiceMainActivity.databasesDir );
				      }
	
				      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
				      {
			      			WebView.setWebContentsDebuggingEnabled( true );
				      }					
	
				      // Java objects exposed to the page scripts
				      controller.webView.addJavascriptInterface( controller.androidBridge, "android" );
				      // Each object becomes a global of the given name in page scripts, for
				      // example window.device for deviceBridge.
				      controller.webView.addJavascriptInterface( controller.deviceBridge, "device" );
				      controller.webView.addJavascriptInterface( controller.zibaseBridge, "zibase" );
				      controller.webView.addJavascriptInterface( controller.jamalertBridge, "jamalert" );
				      controller.webView.addJavascriptInterface( controller.networkBridge, "network" );
				      controller.webView.addJavascriptInterface( controller.fileBridge, "file" );
				      controller.webView.addJavascriptInterface( controller.recorderBridge, "recorder" );
				  
				      CookieManager.getInstance().setAcceptCookie(true);
				      CookieManager.getInstance().setAcceptFileSchemeCookies(true);
				}
		
				//
				// WINDOW management
				//
				if ( (controller.flags & 8)==0 )
				{
				  // The bit with value 8 decides visibility; for flags 9 the window is shown and
				  // the page loads over http.
				  controller.windowState = "  --- Window disabled  ";
				  controller.webView.setVisibility(View.INVISIBLE);
				  controller.windowVisible = false;
				}
				else
				{
				  controller.windowState = "  --- Window enabled   ";
				  controller.webView.setVisibility(View.VISIBLE);
				  controller.windowVisible = true;
				}
	
				//
				// JavaScript can be globally disabled for this page
				//
				if ( (controller.flags & 0x10)!=0 )
				{
				  // The bit with value 0x10 turns JavaScript off; for example, flags 0x19 loads
				  // over http into a visible window with scripts disabled.
				  controller.jsStatus = "  JS disabled  ";
				  controller.webView.getSettings().setJavaScriptEnabled(false);
				}
				else
				{
				  controller.jsStatus = "  JS enabled  ";
				  controller.webView.getSettings().setJavaScriptEnabled(true);
				}
	
				// without a location we fall back to clearing the cache (flags=4)
			    if ( controller.baseDir.length()<2 ) controller.flags = 4;
			      
				// ConsoleLogClient shows the first console message after this load as a toast.
				controller.toastNextMessage = true;
				controller.loaded = true ; // later injections may now refer to this load

				// Window and script settings are already applied, so the fallback to 4 above only
				// changes which case runs. The 4 stays in flags, so a later injection reports the
				// unsupported-source error until flags change.
				switch ( controller.flags & 0x07 )	// bits 1-3
				{
				    case 1:
					  controller.logger.sendLine( "INFO : Open http://" + controller.baseDir  + controller.windowState + controller.jsStatus + controller.pageLabel + "\n");
					  // baseDir holds a host and path without a scheme, and this case prepends the
					  // scheme.
					  controller.webView.loadUrl( "http://" + controller.baseDir );
					  break;
				    case 2:
						controller.logger.sendLine( "INFO : Open https://" + controller.baseDir + controller.windowState + controller.jsStatus + controller.pageLabel + "\n");
						controller.webView.loadUrl( "https://" + controller.baseDir );
						break;
				    case 3:	// script file from storage
				    	content = controller.readScriptFile();
				        // readScriptFile set baseUrl to the script's directory, so relative links
				        // resolve there; null content means the error was already logged.
				        if (content!=null) controller.webView.loadDataWithBaseURL( controller.baseUrl, content,"text/html","UTF-8",null);
				        break;
				    case 4:		// clear cache
						Log.d("Jamalert ", "loadUrl(about:blank)");
						controller.webView.clearHistory();
				        controller.webView.clearFormData();
				        controller.webView.clearCache(true);
				        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
				        {	controller.webView.clearView(); } 
				        else
				        {	controller.webView.loadUrl("about:blank");	}
				        
						controller.webView.loadUrl("about:blank");	
						
				        // A page holding only an empty script is then loaded, giving the WebView a
				        // file base in userScriptsDir.
				        content = "<script type=\"text/javascript\">//EMPTY SCRIPT\r\n</script>" ;
				        baseUrl = "file://" + JamalertServiceMainActivity.userScriptsDir;
				        controller.webView.loadDataWithBaseURL(baseUrl,content,"text/html","UTF-8",null);
						controller.logger.sendLine( "INFO : JavaScript -  Cached data are cleared\n");						
						break;
				    default: // inline HTML or script code
				    	// baseDir has at least two characters here, because shorter values were
				    	// switched to case 4, so charAt(0) cannot fail. Text such as alert(1) is
				    	// wrapped in a script element, while text starting with '<' is loaded as
				    	// it is.
				    	if ( controller.baseDir.charAt(0) != '<' )	// our header is missing ?
				    		content = "<script type=\"text/javascript\">" + controller.baseDir + "</script>" ;
				    	else	content = controller.baseDir;
				        controller.webView.getSettings().setDefaultTextEncodingName("utf-8");
				        baseUrl = "file://" + JamalertServiceMainActivity.userScriptsDir;
				        controller.webView.loadDataWithBaseURL(baseUrl,content,"text/html","UTF-8",null);
				        break;   
				}
			}
		}
	}
}
