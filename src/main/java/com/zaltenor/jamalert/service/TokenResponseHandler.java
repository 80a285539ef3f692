/*
 * Handles the JSON reply to an OAuth2 token request for one slot of WebAppOauth2, reading that
 * object's parallel arrays at index. A token either goes straight to the script through
 * evaluateCallback or starts the slot's pending query through requestWithToken. Every failure is
 * reported to the script with success false, and each path ends with releaseSlot(index).
 */
package com.zaltenor.jamalert.service;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

final class TokenResponseHandler extends JsonHttpResponseHandler
{
	final WebAppOauth2 controller;
	private final int index;

	TokenResponseHandler(WebAppOauth2 controller , int index)
	{
		this.controller = controller;
		this.index = index;
	}

	@Override
	public final void onFailure(int httpResultCode , Header[] headers , String response , Throwable error)
	{
		// A 200 status arriving in a failure handler is reported as a missing token instead of an
		// HTTP error code.
		if ( httpResultCode == 200 )
			controller.evaluateCallback(this.index , "Oupss! No Token.", false);
		else
			controller.evaluateCallback(this.index , "HTTP/HTTPS Error code: " + httpResultCode, false);
    	controller.releaseSlot(this.index);
	}

	@Override
	public final void onFailure(int httpResultCode, Header[] headers, Throwable error, JSONObject response) 
	{
		if ( httpResultCode == 200 )
			controller.evaluateCallback(this.index , "Oupss! No Token.", false);
		else
			controller.evaluateCallback(this.index , "HTTP/HTTPS Error code: " + httpResultCode, false);
    	controller.releaseSlot(this.index);
	}

	@Override
	public final void onSuccess(int httpResultCode, Header[] headers, JSONObject response) 
	{
    	if ( httpResultCode == 200 )
    	{
    		try
    		{
    			// getString throws JSONException when access_token is absent, and the catch below
    			// reports that as "Token not Found".
    			String token = response.getString("access_token");
    			if ( controller.queries[index]==null ) // no pending query: hand the token to the script
    				controller.evaluateCallback(this.index , token , true);
    			else
    				controller.requestWithToken(controller.scenarios[index], controller.queries[index], token, 
    						controller.jsCallbacks[index] , controller.dataPaths[index], controller.tokenForms[index] , controller.tokenUrls[index]);
    		}
    		catch (JSONException e) 
    		{
    			controller.evaluateCallback(this.index , "Oupss! Token not Found.", false);
    		}
    	}
    	else
    		controller.evaluateCallback(this.index , "HTTP/HTTPS Error code: " + httpResultCode, false);
    	// The slot is released once requestWithToken has been started, not after its reply.
    	controller.releaseSlot(this.index);
	}

}
