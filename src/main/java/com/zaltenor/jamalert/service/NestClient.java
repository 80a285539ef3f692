/*
 * Sends single-field updates to the Nest developer API as HTTPS PUT requests. Each public call
 * reads the auth token from the first line of nest-id.txt and returns 0 if it can't. Otherwise it
 * passes the device path, field and body to sendPutRequest. That method follows a 307 by
 * re-sending to the redirect host and returns the final HTTP status.
 */
package com.zaltenor.jamalert.service;

import android.content.Context;
import android.util.Log;

import com.zaltenor.jamalert.service.logging.TerminalSession;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class NestClient {
  String token = "";
  private TerminalSession logger = JamalertServiceMainActivity.terminal;
  Context context = JamalertServiceMainActivity.appContext;
  
  public NestClient(Context context)
  {
    this.context = context;
  }
  
  /**
   * Returns the response status, or -1 when URL building, I/O or parsing the redirect URI throws;
   * quoted wraps value in double quotes so it goes out as a JSON string.
   */
  private int sendPutRequest(String authToken, String baseUrl, String deviceType, String deviceId, String field, String value, boolean quoted) throws IOException
  {
    try
    {
      // Base B/ with type t, id i and field f gives B/devices/t/i/f?auth=token, so baseUrl must
      // end in a slash.
      String url = String.format("%sdevices/%s/%s/%s?auth=%s", new Object[]{baseUrl, deviceType, deviceId, field, authToken});
      HttpsURLConnection connection = (HttpsURLConnection)new URL(url).openConnection();
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestMethod("PUT");
      connection.setDoOutput(true);
      OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
      writer.append(quoted ? new StringBuilder(String.valueOf('"')).append(value).append('"').toString() : value);
      writer.close();
      int responseCode = connection.getResponseCode();
      if (responseCode != 307) {
        connection.disconnect();
        return responseCode;
      }
      // Follow the temporary redirect to the host named in the Location header
      URI redirectUri = new URI(connection.getHeaderField("Location"));
      connection.disconnect();
      // Only scheme, host and port are kept from the Location; the path is rebuilt from the same
      // device arguments.
      StringBuilder redirectBase = new StringBuilder(redirectUri.getScheme()).append("://").append(redirectUri.getHost());
      // getPort() returns -1 when the Location has no port: the scheme's default port is kept.
      if (redirectUri.getPort() != -1) {
        redirectBase.append(":").append(redirectUri.getPort());
      }
      return sendPutRequest(authToken, redirectBase.append("/").toString(), deviceType, deviceId, field, value, quoted);
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (URISyntaxException e)
    {
      e.printStackTrace();
    }
    return -1;
  }
  
  /**
   * Returns the first line of the file named by the data directory joined directly with fileName,
   * or null if the file is empty or any exception occurs.
   */
  static String readFileLine(String fileName)
  {
    String line;
    try
    {
      FileReader fileReader = new FileReader(new StringBuilder(String.valueOf(JamalertServiceMainActivity.jamalertDataDir)).append(fileName).toString());
      BufferedReader bufferedReader = new BufferedReader(fileReader);
      line = bufferedReader.readLine();
      bufferedReader.close();
      fileReader.close();
    }
    catch (Exception e)
    {
      Log.e("Jamalert", "Unable to read exception:" + fileName);
      line = null;
    }
    return line;
  }
  
  public final int setTemperature(String deviceType, String deviceId, String field, float temperature)
  {
    String authToken = readFileLine("nest-id.txt");
    if (authToken == null) {
      return 0;
    }
    // Rounds the tenths to a half degree: fraction 0-2 goes down, 3-7 becomes .5, and 8-9 goes up
    // to the next degree. E.g. 21.75 gives tenths 217 and fraction 7, so 210 + 5 = 215 and the
    // value sent is 21.5.
    int tenths = (int)(temperature * 10.0F);
    int fraction = tenths % 10;
    // Snap the value to a half-degree step
    String value = Float.toString(Float.valueOf(Float.valueOf((fraction > 7 ? 10 : fraction > 2 ? 5 : 0) + tenths / 10 * 10).floatValue() / 10.0F).floatValue());
    try
    {
      // Sent unquoted, so the body is a JSON number.
      return sendPutRequest(authToken, "https://developer-api.nest.com/", deviceType, deviceId, field, value, false);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return 0;
    }
  }
  
  public final int setDeviceValue(String deviceType, String deviceId, String field, String value)
  {
    String authToken = readFileLine("nest-id.txt");
    if (authToken == null) {
      return 0;
    }
    try
    {
      // Sent quoted, so the body is a JSON string.
      return sendPutRequest(authToken, "https://developer-api.nest.com/", deviceType, deviceId, field, value, true);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return 0;
    }
  }
}
