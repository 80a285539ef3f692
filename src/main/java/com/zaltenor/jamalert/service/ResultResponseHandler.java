/*
 * Handles the JSON reply to a data query for one slot of WebAppOauth2. On HTTP 200 it looks up the
 * value named by the slot's selector and source. A numeric value runs the slot's script callback
 * in its page, and a non-numeric value goes to evaluateCallback instead. Errors are reported to
 * the script as false, and each path releases the slot.
 */
package com.zaltenor.jamalert.service;

import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

final class ResultResponseHandler extends JsonHttpResponseHandler
{
	final WebAppOauth2 controller;
	private final int index;

	ResultResponseHandler(WebAppOauth2 controller , int index )
	{
		this.controller = controller;
		this.index = index;
	}

	@Override
	public final void onFailure(int httpResultCode , Header[] headers , String response , Throwable error)
	{
		// A 200 status reaching a failure handler is reported as "no result" rather than as an
		// HTTP error code.
		if ( httpResultCode == 200 )
			controller.evaluateCallback(this.index , "Oupss! No result.", false);
		else
			controller.evaluateCallback(this.index , "HTTP/HTTPS Error code: " + httpResultCode, false);
    	controller.releaseSlot(this.index);
	}

	@Override
	public final void onFailure(int httpResultCode, Header[] headers, Throwable error, JSONObject response) 
	{
		if ( httpResultCode == 200 )	
			controller.evaluateCallback(this.index , "Oupss! No result.", false);
		else
			controller.evaluateCallback(this.index , "HTTP/HTTPS Error code: " + httpResultCode, false);
    	controller.releaseSlot(this.index);
	}

	@Override
	public final void onSuccess(int httpResultCode, Header[] headers, JSONObject response) 
	{
    	if ( httpResultCode == 200 )
    	{
			String extra = controller.extras[index];	
			if (extra != null)	// we try to find temperature and humidity values
			{
				// A probe label such as "CH3" gives channel 3; a label that cannot be parsed gives
				// 0, which skips the channel lookup.
				extra = extra.replaceAll("CH", "");
				int sensorChannel;

				try	{ sensorChannel = Integer.parseInt(extra);}
				catch (NumberFormatException e) 
				{	System.out.println("Error probe CH number : " + e.getMessage());		sensorChannel = 0 ;}
				
				if ( sensorChannel != 0)
				{
					String selector = controller.selectors[index];
					// The selectors "all" and "stations" map to "station", and "modules" maps to
					// "module", for this lookup only.
					if (selector.equals("all") || selector.equals("stations") )	selector = "station";
		        	if ( selector.equals("modules")  )	selector = "module";
					String sensorTemperature = WebAppOauth2.getDeviceData(response , selector ,"Temperature");
					String sensorHumidity = WebAppOauth2.getDeviceData(response , selector , "Humidity");			
					
					if ( sensorTemperature!=null && sensorHumidity!=null )
					{
						float temperature = Float.parseFloat( sensorTemperature );
						float humidity = Float.parseFloat( sensorHumidity );
					}
					
				}
			}
			
			String rawValue = WebAppOauth2.getDeviceData(response , controller.selectors[index],controller.sources[index] );
			if ( rawValue!=null )
			{
				try
				{
					float value = Float.parseFloat( rawValue );
					String callback = controller.jsCallbacks[index];
					if ( callback!=null && callback.length()!=0 )
					{
						// For callback "onTemp" and raw value "21", the script is onTemp(21.0,
						// true); because the parsed float is printed back through Java's float
						// formatting.
						String script = callback + "(" + value + ", " + "true" + ");";
						try
						{
							controller.scenarios[index].injectJavascript(script);
						}
						catch (IllegalStateException e)
						{
							String message = "Error ! Android says :\n"+e;
							Toast.makeText(controller.context, message, Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
				}
				catch (NumberFormatException e)
				{
					// A value that does not parse as a number is passed on as a string with
					// success true.
					controller.evaluateCallback(this.index , rawValue , true);					
				}
			}
    	}
    	else
    	{
    		String message = "HTTP/HTTPS Error code: " + httpResultCode;
    		controller.evaluateCallback(this.index , message, false);
    	}
    	// This line is reached even when rawValue is null, and in that case nothing is reported to
    	// the script.
    	controller.releaseSlot(this.index);
	}
}
