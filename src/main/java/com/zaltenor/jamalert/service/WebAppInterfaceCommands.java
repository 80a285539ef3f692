/*
 * Exposes methods to JavaScript running in a WebView through @JavascriptInterface. Most calls
 * become a text command, usually starting "SCRIPT:droidcmd" or "SCRIPT:droidprint", which is
 * passed to JamalertServiceMainActivity.sendCommandLatin1 or sendCommand. The public overloads
 * fill in defaults (delay 0, the front camera, five voice results, the color, align and format
 * fields) and feed a few private builders. Those builders check ranges, replace user text that
 * would break the colon-separated, bracketed syntax, and assemble the command. Other methods read
 * or write static state on JamalertServiceMainActivity (value slots 0 to 99, scanner options, the
 * voice reply bridge) or show toasts through the shared Context.
 */
package com.zaltenor.jamalert.service;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.zaltenor.jamalert.phonetic.PhoneticEncoder;
import com.zaltenor.jamalert.service.logging.TerminalSession;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public final class WebAppInterfaceCommands
{
    /**
     * This field and logger are copied from the activity's static fields once, when the instance
     * is built, so later changes to appContext or terminal are not seen by this instance.
     */
    Context context = JamalertServiceMainActivity.appContext;
    /**
     * The controller this bridge serves: sendVoiceRecognition registers it as the reply bridge,
     * and exitRequested reads its jsRunning field.
     */
    public WebViewController scriptContext;
    private TerminalSession logger = JamalertServiceMainActivity.terminal;
    public WebAppInterfaceCommands(WebViewController scriptContext )
    {
       this.scriptContext = scriptContext;
    }

    /**
     * Checks the slot number, then sends a clear-item command to the core; returns 1 when sent.
     */
    private static int buildClearItemCommand(int delai, int num, String color)
    {
        // A null or empty color leaves the color part out entirely, while "RED" becomes " color
        // RED".
        String colorClause  = "";
        String dlabel = "";
        if (color != null)
        {
            if (color.length() != 0)
            {
                colorClause  = " color ";
                colorClause += color;
            }
        }

        int retour = 0;
        // Slots 0 to 100 inclusive are accepted; any other slot returns 0 without sending
        // anything.
        if ((num >= 0) && (num <= 100))
        {
            // building command
            String commande = "droidcmd";
            // For example, delai 3, num 7 and color RED give "SCRIPT:droidcmd dly3 [CLEARITEM:7
            // color RED]". With delai 0 there is no dly part, and the bracket follows droidcmd
            // directly.
            if (delai != 0) dlabel = " dly" + delai + " ";
            commande += dlabel + "[CLEARITEM:" + num + colorClause + "]";
            JamalertServiceMainActivity.sendCommandLatin1("SCRIPT:" + commande, 0);
            retour = 1;
        }

        return retour;
    }

    /**
     * Returns 1 when the command is sent. It returns 0 when actionsFilter or groupName is null, or
     * when voiceActive is already set. The reply bridge and maxVoiceResults are stored before the
     * voiceActive check, so they change even when nothing is sent. The filter gets the same
     * replacements as escapeBrackets, done inline. For example, delai 0, action "action", group ""
     * and filter "on:off" send "SCRIPT:droidcmd dly0 [VOICERECOGNITION:action::on off]".
     */
    private int sendVoiceRecognition(
            String voiceAction,
            String actionsFilter,
            String groupName,
            int  maxResults,
            int delai)
    {
        int retour = 0;
        if ((actionsFilter != null) && (groupName != null))
        {
            JamalertServiceMainActivity.eventRelay.replyBridge = this.scriptContext;
            JamalertServiceMainActivity.maxVoiceResults = maxResults;
            if (JamalertServiceMainActivity.voiceActive == false)
            {
                // building command
                String command = "SCRIPT:droidcmd dly"+delai+" [VOICERECOGNITION:"+ voiceAction +":"+ escapeBrackets(groupName) +":"+ actionsFilter.replaceAll (":"," ").replaceAll ("\\[","{").replaceAll ("]","}") +"]";
                JamalertServiceMainActivity.sendCommand(command, 0);
                retour = 1;
            }
        }

        return retour;

    }

    /**
     * Colons become spaces and square brackets become braces, so "a:b[c]" turns into "a b{c}", and
     * the value cannot close the bracket clause or add a colon field. A null input comes back as
     * null, which the callers' string concatenation prints as "null".
     */
    private static String escapeBrackets(String s)
    {
        if (s == null) return null;
        return s.replaceAll(":", " ").replaceAll("\\[", "{").replaceAll("]", "}");
    }

    /**
     * askQuestion passes type 0 and askForLine passes type 1. For example, type 0 with question
     * "Go?" and filter "yes" sends "SCRIPT:droidcmd [ASKJS:0:Go?:yes]".
     */
    private static void sendAskJs(String question, String answerFilter, int typeQuestion)
    {
        // building command
        String command = "SCRIPT:droidcmd";
        command += " [ASKJS:" + typeQuestion + ":" + escapeBrackets(question) + ":" + escapeBrackets(answerFilter) + "]";
        JamalertServiceMainActivity.sendCommandLatin1(command, 0);
    }

    /**
     * Lower-cases using the default locale and turns hyphens into underscores, so "My-App" becomes
     * "my_app". Only clearApkPict and drawApkPict call this.
     */
    private static String normalizeName(String name)
    {
        return name.toLowerCase().replaceAll("-", "_");
    }

    /**
     * Sends the droidprint command to the core; returns 1 when sent, 0 when a value is out of range.
     */
    private static int buildPictCommand(int delai, int num, String name, int x, int y, int size, String format, String color, String align)
    {
        String xpct = "";
        String ypct = "";
        String zpct = "";
        String dlabel = "";
        int retour = 0;

        // num must be 0 to 100, and y and size must not be negative; x is not checked, so a
        // negative x is sent as given.
        if ((num >= 0) && (num <= 100) && (y >= 0) && (size >= 0))
        {
            // Each of the first three characters of format, when it is '%', marks x, y or size as
            // a percentage. For example, "%%" marks x and y, and "" marks none.
            if (format.length() > 0)  {
                if (format.charAt(0) == '%') {
                    xpct = "%";
                }
            }
            if (format.length() >= 2)  {
                if (format.charAt(1) == '%') {
                    ypct = "%";
                }
            }
            if (format.length() >= 3)  {
                if (format.charAt(2) == '%') {
                    zpct = "%";
                }
            }

            String center = "";
            // Only the exact value "center" adds the center keyword; any other align value adds
            // nothing.
            if (align.equals("center")) center = "center ";

            // building command
            String command = "droidprint ";
            if (delai != 0) dlabel = " dly" + delai + " ";
            // For example, delai 0, num 2, text "Hi", x 10, y 20, size 5, format "%", color WHITE
            // and align "" give "SCRIPT:droidprint 2 10% 20 5 WHITE [Hi]".
            command += dlabel + num + " " + x + xpct + " " + y + ypct + " " + size + zpct + " " + center + color;
            command += " [" + name + "]";
            JamalertServiceMainActivity.sendCommandLatin1("SCRIPT:" + command, 0);
            retour = 1;
        }

        return retour;
    }

    /**
     * All four rectangle values must be non-negative; the command goes to the core and the result
     * is 1, else 0.
     */
    private static int buildDrawCommand(int delai, String command, String name, int rectLeft, int rectTop, int rectright, int rectDown, String format, String layer)
    {
        String xpct  = "";
        String ypct  = "";
        String zpct  = "";
        String wpct  = "";
        String dlabel = "";
        int retour = 0;
        // A null format is accepted and simply marks nothing as a percentage.
        if ((rectLeft >= 0) && (rectTop >= 0) && (rectright >= 0) && (rectDown >= 0))
        {

            // Four positions of format mark each rectangle value as a percentage, for example "%%"
            // marks left and top only.
            if (format!= null) if (format.length() > 0) if (format.charAt(0) == '%') {
                xpct = "%";
            }
            if (format!= null) if (format.length() >= 2) if (format.charAt(1) == '%') {
                ypct = "%";
            }
            if (format!= null) if (format.length() >= 3) if (format.charAt(2) == '%') {
                zpct = "%";
            }
            if (format!= null) if (format.length() >= 4) if (format.charAt(3) == '%') {
                wpct = "%";
            }

            // A non-empty name gets a trailing space to separate it from the first value. A
            // non-empty layer gets a leading space to separate it from the last value.
            if (name!= null) if (name.length() > 0) {
                name += " ";
            }
            if (layer!= null) if (layer.length() > 0) {
                layer = " " + layer;
            }

            if (delai != 0)
            {
                dlabel = " dly" + delai + " ";
            }
            // rectDown has already passed the non-negative check above even though this branch
            // leaves it out. The match is a substring match on the name with its added trailing
            // space.
            if (command.equals("DRAWFORM") && name.contains ("circle"))
            {
                // a circle is sent without the fourth dimension
                // building command
                String command1 = "droidcmd ";
                command1 += dlabel + "[" + command + ":" + name + rectLeft + xpct + " " + rectTop + ypct + " " + rectright + zpct + " " + layer +  "]";
                JamalertServiceMainActivity.sendCommandLatin1("SCRIPT:" + command1, 0);
            }
            else
            {
                String command1 = "droidcmd ";
                // For example, DRAWPICT with name "logo", values 10 20 30 40, format "%%", no
                // layer and no delay gives "SCRIPT:droidcmd [DRAWPICT:logo 10% 20% 30 40]".
                command1 += dlabel + "[" + command + ":" + name + rectLeft + xpct + " " + rectTop + ypct + " " + rectright + zpct + " " + rectDown + wpct + layer + "]";
                JamalertServiceMainActivity.sendCommandLatin1("SCRIPT:" + command1, 0);
            }
            retour = 1;
        }

        return retour;
    }

    @JavascriptInterface
    public final int armFaceDetection(int odpr, String io) {
        return armFaceDetection(odpr, io, 0);
    }

    @JavascriptInterface
    public final int armFaceDetection(int odpr, String io, int delai) {
        // Face detection goes through the face recognition path with id "#" and face data "0-"
        // followed by odpr, so odpr 3 gives "0-3"; io becomes the action.
        return armFaceRecognition("#", "0-"+odpr, io, delai);
    }

    @JavascriptInterface
    public final int armFaceRecognition(String faceId, String faceData, String action) {
        return armFaceRecognition(faceId, faceData, action, 0);
    }

    @JavascriptInterface
    public final int armFaceRecognition(String faceId, String faceData, String action, int delai) {
        // building command
        String command = "SCRIPT:droidcmd";
        // The dly part is always written, dly0 included, and the command always ends with the
        // fixed field "javascript". The method returns 1 without checking its arguments.
        command += " dly"+delai+" " + "[ONFACERECOGNITION:" + escapeBrackets(faceId) + ":" + escapeBrackets(faceData) + ":" + escapeBrackets(action) + ":javascript]";
        JamalertServiceMainActivity.sendCommandLatin1(command, 0);
        return 1;
    }

    @JavascriptInterface
    public final int armFaceRecognition(String faceId, String faceData, String logo, String scannerType, int delai) {
        int retour = 0;
        // Returns 0 only when all four strings are null. Any null among the others is sent as the
        // text "null".
        if ((faceId != null) || (faceData != null) || (logo != null) || (scannerType != null))
        {
            // building command
            String command = "SCRIPT:droidcmd";
            command += " dly"+delai+"  " + "[ONFACERECOGNITION:" + escapeBrackets(faceId) + ":" + escapeBrackets(faceData) + ":" + escapeBrackets(logo) + ":" + escapeBrackets(scannerType) + "]";

            JamalertServiceMainActivity.sendCommandLatin1(command, 0);

            retour = 1;
        }

        return retour;
    }

    @JavascriptInterface
    public final int askBinaryQuestion(String question, String answerFilter) {
        // Sends the same question type, 0, as askQuestion.
        return askQuestion(question, answerFilter);
    }

    @JavascriptInterface
    public final int askForLine(String question, String answerFilter) {
        if ((question != null) && (answerFilter != null))
        {
            sendAskJs(question, answerFilter, 1);
            return 1;
        }
        else
        {
            return 0;
        }
    }

    @JavascriptInterface
    public final int askQuestion(String question, String answerFilter) {
        if ((question != null) && (answerFilter != null))
        {
            sendAskJs(question, answerFilter, 0);
            return 1;
        }
        else
        {
            return 0;
        }
    }

    @JavascriptInterface
    public final int battLevel() {
        return 0;
    }

    @JavascriptInterface
    public final int clearAllFaceArming() {
        // Passes only non-null literals, so the five-argument overload's check always succeeds and
        // the result is 1.
        return armFaceRecognition("null", "0", "null", "null", 0);
    }

    @JavascriptInterface
    public final int clearAllFaceArming(int delai) {
        return armFaceRecognition("null", "0", "null", "null",  delai);
    }

    @JavascriptInterface
    public final int clearApkPict(String projectName, int numItem, int left, int top, int rotation) {
        // numItem, left, top and rotation fill the four rectangle values of buildDrawCommand, so
        // each must be non-negative. presentation serves as the percent format string.
        return buildDrawCommand(0, "CLEARAPK", normalizeName(projectName), numItem, left, top, rotation, "", "");
    }

    @JavascriptInterface
    public final int clearApkPict(String projectName, int numItem, int left, int top, int rotation, String presentation) {
        return buildDrawCommand(0, "CLEARAPK", normalizeName(projectName), numItem, left, top, rotation, presentation, "");
    }

    @JavascriptInterface
    public final int clearApkPict(String projectName, int numItem, int left, int top, int rotation, String presentation, String layer) {
        return buildDrawCommand(0, "CLEARAPK", normalizeName(projectName), numItem, left, top, rotation, presentation, layer);
    }

    @JavascriptInterface
    public final int clearApkPict(String projectName, int numItem, int left, int top, int rotation, String presentation, String layer, int delai) {
        return buildDrawCommand(delai, "CLEARAPK", normalizeName(projectName), numItem, left, top, rotation, presentation, layer);
    }

    @JavascriptInterface
    public final int clearPict(String projectName, int numItem, int left, int top, int rotation) {
        // Unlike clearApkPict, the project name is passed unchanged, with no lower-casing or
        // hyphen replacement.
        return buildDrawCommand(0, "CLEARPICT", projectName, numItem, left, top, rotation, "", "");
    }

    @JavascriptInterface
    public final int clearPict(String projectName, int numItem, int left, int top, int rotation, String presentation) {
        return buildDrawCommand(0, "CLEARPICT", projectName, numItem, left, top, rotation, presentation, "");
    }

    @JavascriptInterface
    public final int clearPict(String projectName, int numItem, int left, int top, int rotation, String presentation, String layer) {
        return buildDrawCommand(0, "CLEARPICT", projectName, numItem, left, top, rotation, presentation, layer);
    }

    @JavascriptInterface
    public final int clearPict(String projectName, int numItem, int left, int top, int rotation, String presentation, String layer, int delai) {
        return buildDrawCommand(delai, "CLEARPICT", projectName, numItem, left, top, rotation, presentation, layer);
    }

    @JavascriptInterface
    public final int clearWriteText(int numItem, String layer) {
        // The layer argument is used as the color of buildClearItemCommand.
        return buildClearItemCommand(0, numItem, layer);
    }

    @JavascriptInterface
    public final int clearWriteText(int numItem, String layer, int delai) {
        return buildClearItemCommand(delai, numItem, layer);
    }

    @JavascriptInterface
    public final int disarmFaceDetection() {
        // Removes the same "#" id that armFaceDetection registers.
        return disarmFaceRecognition("#", 0);
    }

    @JavascriptInterface
    public final int disarmFaceDetection(int delai) {
        return disarmFaceRecognition("#", delai);
    }

    @JavascriptInterface
    public final int disarmFaceRecognition(String faceId) {
        return disarmFaceRecognition(faceId, 0);
    }

    /**
     * Sends face data 0, logo "null" and mode "remove" for the given id, and always returns 1.
     */
    @JavascriptInterface
    public final int disarmFaceRecognition(String faceId, int delai) {
        // building command
        String command = "SCRIPT:droidcmd dly"+delai+" [ONFACERECOGNITION:" + escapeBrackets(faceId) + ":0:null:remove]";
        JamalertServiceMainActivity.sendCommandLatin1(command, 0);
        return 1;
    }

    @JavascriptInterface
    public final int drawApkPict(String projectName, int left, int top, int width, int height) {
        return buildDrawCommand(0, "DRAWAPK", normalizeName(projectName), left, top, width, height, "", "");
    }

    @JavascriptInterface
    public final int drawApkPict(String projectName, int left, int top, int width, int height, String opacity) {
        // The opacity string is used as buildDrawCommand's format, so its '%' characters decide
        // which of the four values are percentages.
        return buildDrawCommand(0, "DRAWAPK", normalizeName(projectName), left, top, width, height, opacity, "");
    }

    @JavascriptInterface
    public final int drawApkPict(String projectName, int left, int top, int width, int height, String opacity, int delai) {
        return buildDrawCommand(delai, "DRAWAPK", normalizeName(projectName), left, top, width, height, opacity, "");
    }

    @JavascriptInterface
    public final int drawPict(String projectName, int left, int top, int width, int height) {
        return buildDrawCommand(0, "DRAWPICT", projectName, left, top, width, height, "", "");
    }

    @JavascriptInterface
    public final int drawPict(String projectName, int left, int top, int width, int height, String opacity) {
        return buildDrawCommand(0, "DRAWPICT", projectName, left, top, width, height, opacity, "");
    }

    @JavascriptInterface
    public final int drawPict(String projectName, int left, int top, int width, int height, String opacity, int delai) {
        return buildDrawCommand(delai, "DRAWPICT", projectName, left, top, width, height, opacity, "");
    }

    @JavascriptInterface
    public final int exitRequested() {
        // Returns the controller's jsRunning field unchanged.
        return scriptContext.jsRunning;
    }

    @JavascriptInterface
    public final void gc() {
        // This only requests a collection; the virtual machine may decline.
        System.gc();
    }

    @JavascriptInterface
    public final int isPowered() {
        return 0;
    }

    @JavascriptInterface
    public final int launchFaceScanner(String io, String string, String mode) {
        return launchFaceScannerPrim(io, string, mode);
    }

    @JavascriptInterface
    public final int launchFaceScannerPrim(String io, String string, String mode) {
        int retour = 0;
        // Any null argument returns 0, and nothing is sent.
        if ((io != null) && (string != null) && (mode != null))
        {
            int dly = 0;
            // In the background, a wake-up is sent first and the open command is delayed by 4 (a dly4
            // clause) to give the wake-up time to take effect.
            if (JamalertServiceMainActivity.appForeground == false)
            {
                JamalertServiceMainActivity.sendCommandLatin1("SCRIPT:droidcmd [TRYTOWAKEUP]", 0);
                dly = 4;
            }
            // For example, in the background with io "a", string "b" and mode "c", the method
            // sends "SCRIPT:droidcmd [TRYTOWAKEUP]" and then "SCRIPT:droidcmd dly4
            // [OPENSCANNER:a:b:c]". In the foreground it sends only the second command, without
            // dly4.
            JamalertServiceMainActivity.sendCommandLatin1("SCRIPT:droidcmd" + (dly != 0 ? " dly" + dly : "") + " [OPENSCANNER:" + escapeBrackets(io) + ":" + escapeBrackets(string) + ":" + escapeBrackets(mode) + "]", 0);
            retour = 1;
        }

        return retour;
    }

    @JavascriptInterface
    public final int phoneticCompare(String t1,String t2) {
        // Both null checks run before either encode call, so PhoneticEncoder.encode never sees
        // null here. The result is 1 only when both encodings are equal.
        return ((t1!=null) && (t2!=null)) && (PhoneticEncoder.encode(t1).equals(PhoneticEncoder.encode(t2)))?1:0;
    }

    @JavascriptInterface
    public final String phoneticSignature(String t1) {
        return PhoneticEncoder.encode(t1);
    }

    @JavascriptInterface
    public final void setBleSensorPollingTime(int sec) {
        // Does nothing while beewiBleService is null.
        if (JamalertServiceMainActivity.beewiBleService != null) JamalertServiceMainActivity.beewiBleService.setPollingTime(sec);
    }

    @JavascriptInterface
    public final void setScannerOptions(String opts) {
        // A null value is ignored, and the previous options stay in place.
        if (opts != null)
        {
            JamalertServiceMainActivity.scannerOptions = opts;
        }
    }

    @JavascriptInterface
    public final void speaks(String toSpeak) {
        speaks(toSpeak, 0);
    }

    @JavascriptInterface
    public final void speaks(String toSpeak, int opts) {
        Log.e("Jamalert","speaks:"+toSpeak);
        JamalertServiceMainActivity.buildTtsCommand(toSpeak, opts);
    }

    @JavascriptInterface
    public final int startFaceScanner(String string) {
        // Sends string as io, "scanner" as the second field and the text "null" as the mode.
        return launchFaceScannerPrim(string, "scanner", "null");
    }

    @JavascriptInterface
    public final int startVoiceRecognition(String actionsFilter) {
        // The one-argument form uses type "action" with an empty group and five results. The two-
        // and three-argument forms use type "user".
        return sendVoiceRecognition("action", actionsFilter, "", 5, 0);
    }

    @JavascriptInterface
    public final int startVoiceRecognition( String actionsFilter, String groupName) {
        return startVoiceRecognition( actionsFilter, groupName, 5);
    }

    @JavascriptInterface
    public final int startVoiceRecognition( String actionsFilter, String groupName,int maxResults) {
        return sendVoiceRecognition("user", actionsFilter, groupName,maxResults, 0);
    }

    @JavascriptInterface
    public final int startVoicedAction(String actionsFilter, int delai, String groupName) {
        // Works like the one-argument startVoiceRecognition but takes the caller's delay and
        // group.
        return sendVoiceRecognition("action", actionsFilter, groupName, 5, delai);
    }

    @JavascriptInterface
    public final int stopFaceScanner() {
        // building and sending message
        JamalertServiceMainActivity.sendCommandLatin1("SCRIPT:droidcmd [CLOSESCANNER]", 0);
        return 1;
    }

    @JavascriptInterface
    public final int takeCamPict(String string) {
        Log.d("ZiBASE ","takeCamPict = "+string);
        // Defaults to the front camera and the literal alerts value "null".
        return takeCamPict("front", string, "null");
    }

    @JavascriptInterface
    public final int takeCamPict(String string, String alerts) {
        return takeCamPict("front", string, alerts);
    }

    @JavascriptInterface
    public final int takeCamPict(String cam, String string, String alerts) {
        int retour = 0;
        if ((cam != null) && (string != null) && (alerts != null))
        {
            int dly;
            dly = 0;
            // Outside the foreground, this uses the same wake-up command and dly4 delay as
            // launchFaceScannerPrim.
            if (JamalertServiceMainActivity.appForeground == false)
            {
                JamalertServiceMainActivity.sendCommandLatin1("SCRIPT:droidcmd [TRYTOWAKEUP]", 0);
                dly = 4;
            }

            JamalertServiceMainActivity.sendCommandLatin1("SCRIPT:droidcmd" + (dly != 0 ? " dly" + dly : "") + " [TAKECAMPICT:" + escapeBrackets(cam) + ":" + escapeBrackets(string) + ":" + escapeBrackets(alerts) + "]", 0);

            retour = 1;
        }

        return retour;

    }

    @JavascriptInterface
    public final void testUSB() {
        String txt = "testUSB:\n";
        UsbManager mUsbManager;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Adds one line per attached device with its vendor id and interface count, such as
        // "vendorId=1234:ifc:2". All lines are shown in one short toast, which reads just
        // "testUSB:" when no device is attached.
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device;
        while(deviceIterator.hasNext()){
            device = deviceIterator.next();
            txt += "vendorId="+device.getVendorId()+":";
            txt += String.format("ifc:%d\n",device.getInterfaceCount());
        }
        Toast.makeText(context,txt,Toast.LENGTH_SHORT).show();

    }


    @JavascriptInterface
    public final void toast(String str) {
        Toast.makeText(context,str,Toast.LENGTH_SHORT).show();
    }


    @JavascriptInterface
    public final void toastFloat(float f) {
        // Pads the value with a space on each side, so 1.5 shows as " 1.5 ".
        String str = " " + Float.toString(f)+ " ";
        Toast.makeText(context,str,Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public final void toastInt(int i) {
        String str = " " + Integer.toString(i)+ " ";
        Toast.makeText(context,str,Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public final void trace(String str) {
        // Adds the prefix "TRACE JS - " and a trailing newline before handing the line to the
        // terminal session.
        logger.sendLine("TRACE JS - "+str+"\n");
    }

    @JavascriptInterface
    public final String usedLanguage() {
        // Returns the language code of the default locale, for example "en".
        return Locale.getDefault().getLanguage();
    }

    @JavascriptInterface
    public final float varFloat(int num) {
        // The value slots accept indices 0 to 99. An out-of-range read returns 0, or "" for
        // strings.
        if ((num >= 0) && (num < 100))
        {
            return  JamalertServiceMainActivity.slotFloats[num];
        }
        else
        {
            return 0;
        }
    }

    @JavascriptInterface
    public final void varFloat(int num, float value) {
        // An out-of-range index is ignored, and no slot changes.
        if ((num >= 0) && (num < 100))
        {
            JamalertServiceMainActivity.slotFloats[num] = value;
        }
    }

    @JavascriptInterface
    public final int varInt(int num) {
        if ((num >= 0) && (num < 100))
        {
            return JamalertServiceMainActivity.slotInts[num];
        }
        else
        {
            return 0;
        }
    }

    @JavascriptInterface
    public final void varInt(int num,int value) {
        // Accepts the same 0 to 99 range as the matching getter.
        if ((num >= 0) && (num < 100))
        {
            JamalertServiceMainActivity.slotInts[num] = value;
        }
    }

    @JavascriptInterface
    public final String varStr(int num) {
        if ((num >= 0) && (num < 100))
        {
            return JamalertServiceMainActivity.slotStrings[num];
        }
        else
        {
            return "";
        }
    }

    @JavascriptInterface
    public final void varStr(int num,String str) {
        // Stores the reference as given, so null may be stored and later returned by varStr.
        if ((num >= 0) && (num < 100))
        {
            JamalertServiceMainActivity.slotStrings[num] = str;
        }
    }

    @JavascriptInterface
    public final void wakeUp() {
        // This is the same wake-up command that launchFaceScannerPrim and takeCamPict send when
        // the app is not in the foreground.
        JamalertServiceMainActivity.sendCommandLatin1("SCRIPT:droidcmd [TRYTOWAKEUP]", 0);
    }

    /**
     * The five- and six-argument writeText overloads read these fields. The longer overloads pass
     * their own format, color and align and leave these fields unchanged.
     */
    public String color="WHITE";
    public String align="";
    public String format="";

    @JavascriptInterface
    public final int writeText(int num, String text, int x, int y,int size) {
        return buildPictCommand(0, num,text,x,y,size,format,color,align);
    }

    @JavascriptInterface
    public final int writeText(int num, String text, int x, int y,int size,int delai) {
        return buildPictCommand(delai, num,text,x,y,size,format,color,align);
    }

    @JavascriptInterface
    public final int writeText(int num, String text, int x, int y,int size,String format,String color,String align) {
        return buildPictCommand(0, num,text,x,y,size,format,color,align);
    }

    @JavascriptInterface
    public final int writeText(int num, String text, int x, int y,int size,String format,String color,String align,int delai) {
        return buildPictCommand(delai, num,text,x,y,size,format,color,align);
    }

}
