package com.zaltenor.jamalert.service;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * OAuth2 requests made for the page scripts: a JSON query sent with an access token (asked first
 * from the token endpoint when the script has none). Each request holds a slot until its answer
 * is handled; the value read in the answer, or the error, goes to the script's callback.
 */
public final class WebAppOauth2
{
    /**
     * At most ten requests wait at once; the eleventh gets 0 until a slot is released.
     */
    static final int SLOT_COUNT = 10;

    final Context context;
    // Per slot: the page, its callback, the query run with the token (null: the token itself is
    // wanted), the data path "selector:source[:CHn]", the token request form and the token endpoint
    final WebViewController[] scenarios = new WebViewController[SLOT_COUNT];
    final String[] jsCallbacks = new String[SLOT_COUNT];
    final String[] queries = new String[SLOT_COUNT];
    final String[] dataPaths = new String[SLOT_COUNT];
    final String[] tokenForms = new String[SLOT_COUNT];
    final String[] tokenUrls = new String[SLOT_COUNT];
    // The data path split: where to look in the answer, which value, which sensor channel
    final String[] selectors = new String[SLOT_COUNT];
    final String[] sources = new String[SLOT_COUNT];
    final String[] extras = new String[SLOT_COUNT];
    private final AsyncHttpClient client = new AsyncHttpClient();

    public WebAppOauth2(Context context)
    {
        this.context = context;
    }

    /**
     * Without a token, posts tokenForm to tokenUrl (TokenResponseHandler then comes back here with
     * the token, or hands it to the script when no query is given); with one, gets the query and
     * ResultResponseHandler reads the value named by dataPath. Returns 0 when every slot is busy.
     */
    @JavascriptInterface
    public final int requestWithToken(WebViewController scenario, String query, String token, String jsCallback,
                                      String dataPath, String tokenForm, String tokenUrl)
    {
        // The first slot with no page is free. releaseSlot is what frees it again.
        int index = 0;
        while (index < SLOT_COUNT && scenarios[index] != null) index++;
        if (index == SLOT_COUNT)
        {
            Log.e("Jamalert", "requestWithToken: no free slot");
            return 0;
        }
        // The slot is filled before the request goes out, because the response handlers find their
        // data only through the index.
        scenarios[index] = scenario;
        queries[index] = query;
        jsCallbacks[index] = jsCallback;
        dataPaths[index] = dataPath;
        tokenForms[index] = tokenForm;
        tokenUrls[index] = tokenUrl;

        // A null or empty token both mean a token is fetched first. dataPath is split only once a
        // token is in hand.
        if (token == null || token.length() == 0)
        {
            // The form is sent as its raw bytes in the platform charset, so it must already be
            // URL-encoded.
            client.post(context, tokenUrl, new ByteArrayEntity(tokenForm.getBytes()),
                    "application/x-www-form-urlencoded", new TokenResponseHandler(this, index));
        }
        else
        {
            // "data:temperature:CH2" gives selector "data", source "temperature", extra "CH2".
            // "all:temp" gives extra null.
            String[] path = dataPath.split(":");
            selectors[index] = path[0];
            sources[index] = path.length > 1 ? path[1] : null;
            extras[index] = path.length > 2 ? path[2] : null;
            // The token travels as the access_token query parameter of the GET.
            client.get(context, query, new RequestParams("access_token", token), new ResultResponseHandler(this, index));
        }
        return 1;
    }

    // Calls the slot's callback with the text and whether the request succeeded
    final void evaluateCallback(int index, String message, boolean success)
    {
        // The message is quoted as a script string, and success goes as "true" or "false".
        EventRelay.callBridge(scenarios[index], jsCallbacks[index], EventRelay.quote(message), String.valueOf(success));
    }

    /**
     * Clears every array of the slot. The slot counts as free once its page is null.
     */
    final void releaseSlot(int index)
    {
        scenarios[index] = null;
        jsCallbacks[index] = null;
        queries[index] = null;
        dataPaths[index] = null;
        tokenForms[index] = null;
        tokenUrls[index] = null;
        selectors[index] = null;
        sources[index] = null;
        extras[index] = null;
    }

    /**
     * The value named source in the part of the answer named selector ("all": the whole answer),
     * searched at any depth; null when absent.
     */
    static String getDeviceData(JSONObject response, String selector, String source)
    {
        // Only "all" takes the whole answer. Any other selector is itself searched for at any
        // depth.
        Object scope = "all".equals(selector) ? response : find(response, selector);
        Object value = (scope == null) ? null : find(scope, source);
        return (value == null) ? null : value.toString();
    }

    /**
     * Depth first. A key at an object's own level wins over nested ones, and arrays are searched
     * in order. A JSON null comes back as JSONObject.NULL, so getDeviceData returns "null", not
     * null. An object value comes back as its JSON text.
     */
    private static Object find(Object node, String key)
    {
        if (node instanceof JSONObject)
        {
            JSONObject object = (JSONObject) node;
            if (object.has(key)) return object.opt(key);
            Iterator<String> keys = object.keys();
            while (keys.hasNext())
            {
                Object found = find(object.opt(keys.next()), key);
                if (found != null) return found;
            }
        }
        else if (node instanceof JSONArray)
        {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++)
            {
                Object found = find(array.opt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }
}
