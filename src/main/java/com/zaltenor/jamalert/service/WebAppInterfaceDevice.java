/*
 * Gives WebView JavaScript control over alerts, outputs and a serial link. Alert calls resolve a
 * label with labelToId and send a "SCRIPT:sev" command carrying a severity. The fullSet overloads
 * fill missing fields with 0 and send one ONOFF command. Serial settings either go to the terminal
 * session as a text line or are saved in shared preferences, and outgoing serial data goes through
 * the event relay.
 */
package com.zaltenor.jamalert.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.zaltenor.jamalert.service.logging.TerminalSession;

public final class WebAppInterfaceDevice
{
    /**
     * Copied once from the activity's static fields when the instance is built.
     */
    Context context = JamalertServiceMainActivity.appContext;
    public WebViewController scriptContext;
    private TerminalSession logger = JamalertServiceMainActivity.terminal;
    public WebAppInterfaceDevice(WebViewController scriptContext)
    {
       this.scriptContext = scriptContext;
        Log.d("Jamalert ",">>>>>>>WebAppInterfaceDevice CONTRUCTOR "+ scriptContext.pageId+"<<<<<<<<<<<");
    }

    /**
     * Only square brackets are replaced, so "[a]" becomes "{a}". Colons are left unchanged.
     */
    private static String replaceBrackets(String s)
    {
        if (s == null) return null;
        return s.replace("[", "{").replace("]", "}");
    }

    @JavascriptInterface
    public final int FullAlert(String label, int opts) {
        // The label is resolved first, so what gets sent depends entirely on what labelToId
        // returns.
        return FullAlertById(labelToId(label), opts);
    }

    @JavascriptInterface
    public final int FullAlertById(String id, int opts) {
        int retour = 0;
        // An empty id returns 0, and nothing is sent. For example, id "A1" with opts 1 sends
        // "SCRIPT:sev 1 A1".
        if (id.length() != 0)
        {
            // building command
            String command = "sev "+ opts +" ";
            command += replaceBrackets(id);
            JamalertServiceMainActivity.sendCommand("SCRIPT:"+command, 0);
            retour = 1;
        }
        return retour;

    }

    /**
     * Sends the line through the terminal session rather than through sendCommand.
     */
    @JavascriptInterface
    public final void changeRs232SerialRecParams(int baudrate, int dataBits, int parity) {
        // RS232RECEIVERPARAMS:baudrate dataBits parity
        JamalertServiceMainActivity.terminal.sendLine("RS232RECEIVERPARAMS:"+baudrate+" " + dataBits + " " + parity + "\n");
    }

    @JavascriptInterface
    public final void dim(String id, int dimVal) {
        // Sends opts 2 with the dim level in the DIMVAL field; the id is handled as a label.
        fullSet(id, 2, 0, dimVal, 0, 0, 0);
    }

    @JavascriptInterface
    public final void fullSet(String label, int opts) {
        fullSet(label, opts, 0, 0, 0, 0, 0);

    }

    @JavascriptInterface
    public final void fullSet(String label, int opts, int varNum) {
        fullSet(label, opts, varNum, 0, 0, 0, 0);

    }

    @JavascriptInterface
    public final void fullSet(String label, int opts, int varNum, int dimVal) {
        fullSet(label, opts, varNum, dimVal, 0, 0, 0);

    }

    @JavascriptInterface
    public final void fullSet(String label, int opts, int varNum, int dimVal, int nbPulse) {
        fullSet(label, opts, varNum, dimVal, nbPulse, 0, 0);    }

    @JavascriptInterface
    public final void fullSet(String label, int opts, int varNum, int dimVal, int nbPulse, int durationOff) {
        fullSet(label, opts, varNum, dimVal, nbPulse, durationOff, 0);
    }

    @JavascriptInterface
    public final void fullSet(String label, int opts, int varNum, int dimVal, int nbPulse, int durationOff, int durationOn) {
        // For example, fullSet("lamp", 1) sends "ONOFF:[lamp] OP:1 VAR:0 DIMVAL:0 PROT:0 DURING:0
        // AFTER:0". durationOff fills DURING, and durationOn fills AFTER.
        String command = "ONOFF:" + "[" + replaceBrackets(label) + "]";
        command +=  " OP:" + opts;
        command +=  " VAR:" + varNum;
        command +=  " DIMVAL:" + dimVal;
        command +=  " PROT:" + nbPulse;
        command += " DURING:" + durationOff;
        command +=  " AFTER:" + durationOn;
        JamalertServiceMainActivity.sendCommand(command, 0);
    }

    @JavascriptInterface
    public final String labelToId(String label) {
        return labelToIdWithQual(label,0);
    }

    @JavascriptInterface
    public final String labelToIdWithQual(String label, int rank) {
        // Returns JamalertServiceMainActivity.emptyValue() for every label and rank.
        String id = JamalertServiceMainActivity.emptyValue();
        return id ;
    }


    @JavascriptInterface
    public final void off(String label) {
        JamalertServiceMainActivity.sendOnOff(label);
    }


    @JavascriptInterface
    public final void on(String label) {
        JamalertServiceMainActivity.sendOnOn(label);
    }

    @JavascriptInterface
    public final void presetRs232SerialBaudrate(int baudrate) {
        // Uses 8 data bits, 1 stop bit and parity 0 as the defaults.
        presetRs232SerialBaudrate(baudrate, 8, 1,0);
    }

    @JavascriptInterface
    public final void presetRs232SerialBaudrate(int baudrate, int dataBits, int stopBits, int parity) {
        SharedPreferences prefs = JamalertServiceMainActivity.appContext.getSharedPreferences("com.zaltenor.jamalert.service.PrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String str="";
        String comma=",";
        // Saved as comma-separated text such as "9600,8,1,0" under the key RS232SERIAL. apply()
        // commits the edit asynchronously.
        str=baudrate+comma+dataBits+comma+stopBits+comma+parity;
        editor.putString("RS232SERIAL",str);
        editor.apply();
    }

    @JavascriptInterface
    public final int readRaw(String label) {
        return 0;

    }

    /**
     * resetAlert, setAlert and simulateAlert differ only in the severity they pass to FullAlert:
     * 0, 1 and 2.
     */
    @JavascriptInterface
    public final int resetAlert(String label) {
        int sev = 0;
        return FullAlert(label, sev);
    }

    @JavascriptInterface
    public final int sendData64ToRs232Serial(String data) {
        // Returns 0 when the relay's sendSerial returns false, and 1 otherwise.
        if (JamalertServiceMainActivity.eventRelay.sendSerial(data)==false) return 0;
        return 1;
    }

    @JavascriptInterface
    public final int setAlert(String label) {
        int sev = 1;
        return FullAlert(label, sev);
    }

    @JavascriptInterface
    public final int simulateAlert(String label) {
        int sev = 2;
        return FullAlert(label, sev);
    }

    @JavascriptInterface
    public final int value(String label) {
        Log.d("Jamalert","returned value =0");
        return 0;
    }

    @JavascriptInterface
    public final void value(String label, int newValue) {
        // The new value becomes the opts field of a fullSet in which every other field is 0.
        fullSet(label, newValue);
    }

    @JavascriptInterface
    public final int zError(String label) {
        return 0;
    }

    @JavascriptInterface
    public final int zerror(String label) {
        return 0;
    }



}
