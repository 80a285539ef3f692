/*
 * Runs the main screen of the app and links it to a peer reached through a TerminalSession. onData
 * splits each received line on ':' into a command and its arguments. It then draws on an overlay
 * canvas, plays media, opens dialogs, speaks, loads web-view scripts or feeds the event queues.
 * User actions go back out as terminal lines such as "JCMD:<id>:<cmd>" or "push0", and a D-pad
 * options menu plus the action-bar menu edit settings kept in one shared-preferences file.
 * sendSmsAlert reads those settings, gets and caches an API key, then sends the alert over HTTP to
 * one or two numbers. onCreate must run first, since it sets the static directories, locks,
 * timers, terminal and USB dongles and ends with initRuntime, which builds the queues and web-view
 * controllers used later.
 */
package com.zaltenor.jamalert.service;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltenor.jamalert.service.logging.DeviceType;
import com.zaltenor.jamalert.service.logging.TerminalSession;
import com.zaltenor.jamalert.service.logging.UsbDeviceManager;
import com.zaltenor.jamalert.service.logging.UsbDongle;
import com.zaltenor.jamalert.service.support.PortConfig;
import com.zaltenor.jamalert.service.ui.WebPage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;

import org.bytedeco.javacpp.opencv_contrib;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JamalertServiceMainActivity extends Activity implements TerminalSession.TerminalListener, UsbDongle.DongleListener {

    /**
     * Built in onCreate from a copy of the launching intent with FLAG_CANCEL_CURRENT, so a later
     * instance replaces the pending intent an earlier one created.
     */
    public  static PendingIntent relaunchIntent;
    public  static MailSettings mailSettings;
    /**
     * The directory paths below are set in onCreate under the external storage root and end in
     * '/', so callers append file names directly, as emailZwaveFiles does with jamalertDataDir +
     * "zodiaconfigzwave.zdat".
     */
    public  static String userFilesDir;
    public  static String zibaseDataDir;
    public  static String jamalertDataDir;
    public  static String userScriptsDir;
    public  static String cacheDir;
    public  static String databasesDir;
    public  static String userFacesDir;
    public  static String zwaveDefsDir;
    public  static String zwaveUpgradesDir;
    public  static String bluetoothDir;
    /**
     * initRuntime creates queueCount (2) queues of queueCapacity (100) items. ZIBASEEVENTFLOW
     * events go to queue 1 unconditionally and to queue 0 only while queueActive, and
     * WEBVIEWEXITSIGNAL puts its exit event in queue 0. offer() does not block, so an event that
     * reaches a full queue is dropped.
     */
    public static ArrayBlockingQueue[] eventQueues;
    static EventRelay eventRelay;
    static List<String> faceRecognitionList;
    /**
     * Created in onCreate and taken there and in onResume; released by onDestroy, restartApp or
     * exitApp.
     */
    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock wifiLock;
    private static WifiManager.MulticastLock multicastLock;
    public static WebViewController[] webViews;
    public static WebAppOauth2 webAppOauth2;
    public static NestClient nestClient;
    public static BeewiBleService beewiBleService;
    /**
     * Loaded from the "alreadystarted" preference before onCreate stores true, so it is false only
     * while that preference was still unset; ZIBASEREADY speaks the demo hint only in that case.
     */
    public static boolean  alreadyStarted;
    /**
     * Index into skinNames, 0 to skinCount-1; option 7 of the options menu advances it and stores
     * it under the "design" preference.
     */
    public static int  designSkin;
    public static String voiceCommand;
    public  static TerminalSession terminal;
    public static Bitmap overlayBitmap;
    /**
     * drawText paints text slots onto overlayCanvas; refreshOverlay then posts a
     * DrawBitmapRunnable to the main handler.
     */
    public static Canvas overlayCanvas;
    public static Context appContext;
    /**
     * onCreate sets this paint to alpha 0 with the SRC_OUT transfer mode.
     */
    static final Paint clearPaint                           = new Paint();
    public  static String restartSource                     = "";
    public static boolean networkless                       = false;
    public static boolean demoMode                          = false;
    public static boolean appForeground                     = true;
    public static Paint textPaint                           = new Paint();
    public static boolean androidTv                         = false;
    public static boolean licenceMode                       = false;
    public static   boolean bleEnabled                      = true;
    public static   boolean zibaseWarned                    = false;
    public static   boolean zibaseReady                     = false;
    public static   boolean webViewInit                     = false;
    /**
     * Drained on PERIODICCHECKING, where the text is drawn in red in text slot 1 and the field is
     * reset to null.
     */
    public static   String pendingMessage                   = null;
    /**
     * Checked on PERIODICCHECKING, which runs handleCrashRestart("0") and clears it.
     */
    public static   boolean restartPending                  = false;
    public static  String jammingText                       = null;
    public static  String receivedMessage                          = null;
    public static  String usbMessage                          = null;
    public static  String toastMessage                          = null;
    /**
     * Ranges 1..10 from the action-bar menu; updateIcons highlights the cursor image whose index
     * equals it. onCreate loads it from "threshold" with 7 as default.
     */
    public static  int jamThreshold                         = 0;
    public static  boolean rfPlayerReady                    = false;
    public static  boolean initialFlag                      = true;
    public static  boolean debugFlag                        = false;
    public static  boolean pollRequested                    = false;
    public static  boolean resetPendingB                    = false;
    public static  boolean resetPendingC                    = false;
    /**
     * The three 100-entry slot tables are reset by initRuntime to 0, "undefined" and 0.
     */
    public static  int[]  slotInts                          = new int[100];
    public static  String[]  slotStrings                    = new String[100];
    public static  float[]  slotFloats                      = new float[100];
    /**
     * CLOSESCANNER sends a Message whose obj is "stop" to this handler when it is set, and only
     * logs otherwise.
     */
    public static  Handler scannerHandler                   = null;
    /**
     * While queueActive, queue 0 also receives the event flow, and queueIndex names the web view
     * whose exit request WEBVIEWEXITSIGNAL may queue there.
     */
    public static boolean queueActive                       = false;
    public static int queueIndex                            = 0;
    public static int queueCount                            = 2;
    public static int queueCapacity                         = 100;
    public static int  defaultSkin                          = 0;
    /**
     * Length of skinNames; onCreate fills five names, indexes 0 to 4.
     */
    public static int    skinCount                          = 5;
    /**
     * Web-view indexes at or above this count in received commands are mapped to view 0.
     */
    public static int webViewCount                          = 1;
    public static int  designPref                           = 0;
    /**
     * 1 hides the central icons and 0 shows them; saved under "nocentralicons". The options menu
     * forces 1 while open and restores savedCentralIcons when it closes.
     */
    public static int noCentralIcons                        = 0;
    public static int savedCentralIcons                     = 0;
    public static int rtDashboard                           = 0;
    public static int noAccelerator                         = 0;
    public static boolean skypeActive                       = false;
    public static boolean browserActive                     = false;
    public static boolean voiceActive                       = false;
    public static String pendingText                        = "";
    /**
     * Recognizer result count used when a voice command is named; VOICERECOGNITION clamps it to
     * 1..10.
     */
    public static int    maxVoiceResults                    = 10;
    static  opencv_contrib.FaceRecognizer faceRecognizer    = null;
    static  opencv_contrib.FaceRecognizer faceRecognizerAlt = null;

    DisplayMetrics displayMetrics;
    ActionBar actionBar;
    int orientation;
    public Menu optionsMenu;
    NetworkStateMonitor networkMonitor;
    PowerStateMonitor powerMonitor;
    CountDownTimer tickTimer;
    TextView textView;
    private int[] portNumbers;
    AlertDialog dialog;
    TextToSpeech tts;
    private ImageDrawer helper;
    private AudioManager audioManager;
    String[] skinNames;
    ArrayList<String> voiceMatches;
    ImageViewHolder imageHelper;
    int centralState;
    ImageView mainImage;
    String launchAction                            = "";
    /**
     * Options-menu index of the firmware upgrade entry; showOptionsMenu uses it as a case label,
     * which works because a final field with a literal initializer is a compile-time constant.
     */
    final int firmwareOption                       = 11;
    /**
     * Highest options-menu index; nextOptionsMenuItem closes the menu when menuOption passes it.
     */
    public  int  optionCount                       = 13;
    public int upgradeVersion                      = 0;
    public String upgradeFileA                     = "";
    public String upgradeFileB                     = "";
    public String upgradeFileC                     = "";
    public String firmwareLabel                    = "";
    /**
     * 0 means the options menu is closed; 1..optionCount selects the screen drawn by
     * showOptionsMenu.
     */
    public int menuOption                          = 0;
    /**
     * Debounce flag for dispatchKeyEvent: cleared on each handled key, and while it is false keys
     * skip the option handling.
     */
    public boolean keyReady                        = true;
    public boolean logRequested                    = false;
    /**
     * Counts consecutive DPAD_RIGHT presses; at 10, forceOptions is set, which lets the options
     * menu open before ZIBASEREADY. Nothing here clears forceOptions again.
     */
    public int keyPressCount                       = 0;
    public boolean forceOptions                    = false;
    /**
     * One UsbDongle per device type, filled in onCreate with ports 2 to 8 from PortConfig.load().
     */
    final  HashMap<DeviceType, UsbDongle> usbDevices = new HashMap<DeviceType, UsbDongle>();
    Handler mainHandler                            = new Handler();
    Handler secondaryHandler                       = new Handler();
    Handler delayHandler                           = new Handler();
    /**
     * -1 when no dialog mode is set; 2 selects the log dialog, and getLogText returns text only in
     * that mode.
     */
    int dialogMode                                 = -1;
    boolean ttsReady                               = false;
    private boolean dashboardEnabled               = false;
    private boolean toastShown                     = false;
    /**
     * False while a picture download started by the DRAWHTTP handlers runs; DRAWHTTPSTATUS answers
     * "DRAWHTTPREADY:ready" only while it is true.
     */
    boolean httpReady                              = true;
    /**
     * Set by MUSICBACK; when true, onStop leaves the music service running.
     */
    private boolean musicBack                      = false;
    private boolean videoPlaying                   = false;
    private boolean centralIconsHidden             = false;
    /**
     * Set by handleCrashRestart when the previous crash is more than 60 s back; restartApp then
     * schedules a relaunch before exiting.
     */
    public boolean restartRequested                = false;
    boolean startupDone                            = false;
    public boolean autostart                       = true;
    public boolean autoServer                      = false;
    public boolean autoZodianetHD                  = false;
    public boolean remoteOptionsAccess             = false;
    public int serverConnection                    = 0;
    /**
     * Logo state read by updateIcons: jamAlert selects the red logo and takes precedence over
     * greyNoData or internetNotDetected, which select the grey one.
     */
    public boolean jamAlert                        = false;
    public boolean greyNoData                       = false;
    public boolean internetNotDetected                       = false;
    /**
     * Level images with index 1..ledLevel are drawn lit and the rest grey.
     */
    public int ledLevel                            = 0;
    public int upgradeFromVersion                  = 0;
    /**
     * Encoded as major*100+minor, so 127 is shown as V1.27 by updateUpgradeMenu;
     * upgradeFromVersion uses the same encoding, with 0 meaning no source version.
     */
    public int firmwareVersion                     = 127;
    public static boolean alertActive              = false;
    public static String alertType                 = null;
    public static String statusText                = "";
    public static String connectionState           = "INIT";
    public static String scannerOptions            = "";
    public static boolean dongleStateChanged       = false;
    public static boolean downloadLimited          = false;
    public static boolean hasPbVersion             = false;
    public static boolean reconnectPending         = false;
    public static boolean upgradeInProgress        = false;
    public static boolean uploadInProgress         = false;
    public static boolean downloadInProgress       = false;
    public static boolean upgradeRequested         = false;
    public static boolean restartScheduled         = false;
    public static boolean flashRequested           = false;
    public static Paint fillPaint                  = new Paint();
    public static FileTools fileTools;
    static MediaControls controller;
    boolean controlsEnabled                        = false;
    View contentView;
    public boolean rightButtonPressed              = false;
    public boolean nativeError                     = false;
    public boolean deviceNotDetected               = false;
    public boolean dataReceived                    = false;
    public int pollCountdown                       = 0;

    // row indexes of settingFields
    public int loginIdx                            = 0;
    public int passwordIdx                         = 1;
    public int phone1Idx                           = 2;
    public int phone2Idx                           = 3;
    public int messageIdx                          = 4;
    /**
     * The smsTestIdx and upgradeIdx rows have key column 0, so showSettingDialog shows them
     * without an edit field and readSetting must not be called for them.
     */
    public int smsTestIdx                          = 5;
    public int upgradeIdx                          = 6;

    // column indexes of settingFields
    public int titleCol                            = 0;
    /**
     * Each column holds a string resource id, 0 meaning absent: title, dialog message, default
     * text, the resource whose text is the preference key, and the hint named when the value is
     * missing.
     */
    public int messageCol                          = 1;
    public int defaultCol                          = 2;
    public int keyCol                              = 3;
    public int errorCol                            = 4;

    /**
     * Only the message row has a default text, and only the upgrade row has a dialog message.
     */
    public int[][] settingFields = {
            {R.string.sms_provider_login, 0, 0,
                    R.string.login_sms_provider_resource_name, R.string.login_sms_provider_resource_nickname},
            {R.string.sms_provider_password, 0, 0,
                    R.string.password_sms_provider_resource_name, R.string.password_sms_provider_resource_nickname},
            {R.string.your_alert_phone_number, 0, 0,
                    R.string.phone_number_resource_name, R.string.phone_number_resource_nickname},
            {R.string.your_alert_phone_number2, 0, 0,
                    R.string.phone_number2_resource_name, R.string.phone_number2_resource_nickname},
            {R.string.your_alert_sms_message, 0, R.string.your_alert_sms_msg_by_default,
                    R.string.message_content_sms_provider_resource_name, R.string.message_content_sms_provider_resource_nickname},
            {R.string.sms_sending_test, 0, 0, 0, 0},
            {R.string.upgrade_rfplayer_message, R.string.upgrade_rfplayer_infos, 0, 0, 0}
    };
    public int settingIndex                        = 0;
    boolean rtDashboardWarn                        = false;
    public Menu menuRef                            = null;
    /**
     * Delay for postDelayedCheck and the media-controls timeout. onCreate and onCreateOptionsMenu
     * post the first check with 2000 ms, then set 7000 ms, or 15000 ms on a TV, for later calls.
     */
    int delayMillis                                = 2000;
    public boolean backPressedFlag                 = false;
    Locale locale                                  = new Locale("fra");
    long  bootTime                                 = 0;
    String lastText                                = "";
    /**
     * sendSmsAlert wraps the SMS text in these two strings; their lengths, 13 and 6, are
     * subtracted from 158 to give the 139-character limit of the message setting.
     */
    public String appSuffix                        = "  (Jam'Alert)";
    public String testPrefix                       = "TEST: ";
    /**
     * Maps a text slot number to "x y width height" of the text last drawn there, so deleteText
     * and FILLTEXT can find its rectangle; cleared whenever the layout is rebuilt.
     */
    SparseArray<String> textBySlot                 = new SparseArray<String>();

    /**
     * Cancels everything pending on delayHandler, including the 30 s timer set by showExitDialog,
     * then posts ResetBackPressedRunnable after 100 ms. With a BLE service the service is paused
     * and resumed, an exit toast is shown and the delay becomes 3000 ms.
     */
    public final void exitWithDelay(){

        delayHandler.removeCallbacksAndMessages( null );
        int delay=100;
        if(beewiBleService!=null) {
            beewiBleService.pause();
            beewiBleService.resumeTask();
            delay=3000;
            showToast(false,getResources().getString(R.string.exit));
        }

        delayHandler.postDelayed(new ResetBackPressedRunnable(this), delay);
    }

    /**
     * The three image helpers load the named image through helper first and return false, drawing
     * nothing, when the load fails; drawPicture uses a stored picture, the other two an image
     * resource.
     */
    final boolean drawPicture(final String str){
        return helper.loadPicture(str)?helper.drawBitmap().booleanValue():false;
    }
    private Boolean drawApkImage(final String str){
        return helper.loadImageResource(str)?helper.drawBitmapAlpha():Boolean.valueOf(false);
    }
    /**
     * deleteText also calls this with a "cinema x y w h" argument to erase a text rectangle.
     */
    private Boolean clearApk(final String str){
        return helper.loadImageResource(str)?helper.drawRect():Boolean.valueOf(false);
    }

    /**
     * parseShape reads a shape description such as the "x y w h color" string built by FILLTEXT,
     * and drawShape paints it.
     */
    private Boolean drawForm(final String str){
        helper.parseShape(str);
        Log.e("Jamalert","draw true");
        return helper.drawShape();
    }

    /**
     * These static wrappers let other classes of the package reach private methods and fields of a
     * given activity instance.
     */
    static void applyIcons(JamalertServiceMainActivity mainActivity, int mode){
        mainActivity.updateIcons(mode);
    }
    static void schedulePostCheck(JamalertServiceMainActivity mainActivity, Handler handler){
        mainActivity.postDelayedCheck(handler);
    }
    static void setTtsReady(JamalertServiceMainActivity mainActivity){
        mainActivity.ttsReady = true;
    }
    static void resetDialogMode(JamalertServiceMainActivity mainActivity){
        mainActivity.dialogMode = -1;
    }
    static void refreshOptionsMenu(JamalertServiceMainActivity mainActivity){
        mainActivity.showOptionsMenu(false);
    }
    static void setHttpReady(JamalertServiceMainActivity mainActivity){
        mainActivity.httpReady = true;
    }
    static void noOpAccess(){}
    static void clearDialogRef(JamalertServiceMainActivity mainActivity){
        mainActivity.dialog = null;
    }

    // calls function('arg') in the given web view
    static void callJavascript(JamalertServiceMainActivity mainActivity, WebViewController webView, String function, String arg) {
        // Nothing runs when the view, argument or function name is null, or the function name is
        // empty.
        if (webView != null && arg != null && function != null && function.length() != 0) {
            // Backslashes are doubled first so the later escapes are not doubled again; quotes,
            // newlines and carriage returns are then escaped to keep the argument inside one
            // single-quoted string. Example: function "show" with argument it's gives
            // show('it\'s');.
            String escaped = arg.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'")
                    .replaceAll("\n", "\\\\n").replaceAll("\r", "\\\\r");
            String js = function + "('" + escaped + "');";
            try {
                // An IllegalStateException from the injection is shown as a long toast and printed
                // instead of being thrown.
                webView.injectJavascript(js);
            } catch (IllegalStateException e) {
                Toast.makeText(mainActivity, "Error ! Android says :\n" + e, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the setting as RTDASHBOARD:0 or RTDASHBOARD:1; sends nothing before the terminal
     * exists or while dashboardEnabled is false.
     */
    final void updateRtDashboard(){
        if(terminal!=null && dashboardEnabled) {
            terminal.sendLine("RTDASHBOARD:" + rtDashboard + "\n");
        }
    }

    /**
     * Must run after setContentView, since it looks up R.id.webView and R.id.imageView, and after
     * appContext is set; onCreate calls it near its end.
     */
    private void initRuntime(){

        eventQueues=new ArrayBlockingQueue[queueCount];
        for(int i =0;i<queueCount; i++){
            eventQueues[i]= new ArrayBlockingQueue<Object>(queueCapacity);
        }
        // The loop bound 100 matches the length of the three slot arrays.
        for(int i =0;i<100; i++){
            slotInts[i]=0;
            slotStrings[i]="undefined";
            slotFloats[i]=0;
        }

        networkMonitor          = new NetworkStateMonitor();
        powerMonitor            = new PowerStateMonitor();
        // Each monitor is checked once here; PERIODICCHECKING repeats the checks later.
        networkMonitor.checkNetwork();
        powerMonitor.checkPower();
        eventRelay              = new EventRelay();

        // Every controller is bound to the same R.id.webView view, with its own index.
        webViews                = new WebViewController[webViewCount];
        for(int i =0;i<webViewCount; i++){
            webViews[i] = new WebViewController(this, i,findViewById(R.id.webView));
        }
        webAppOauth2            = new WebAppOauth2(this);
        fileTools               = new FileTools();
        mailSettings            = new MailSettings(getApplicationContext());
        nestClient              = new NestClient(this);
        ImageView imageView = findViewById(R.id.imageView);
        imageHelper = new ImageViewHolder(appContext,imageView);
        // Starts with no face-recognition entries; WEBVIEWINIT resets the list the same way.
        faceRecognitionList=JamalertServiceMainActivity.newStringList();
    }

    /**
     * Creates another UsbDeviceManager with a UsbAttachListener, as onCreate does once at
     * start-up.
     */
    final void initUsbSerialManager() {
        new UsbDeviceManager(this, new UsbAttachListener(this));
    }

    /**
     * Does nothing before beewiBleService is set.
     */
    final void bleGetDevices() {
        if(beewiBleService!=null) beewiBleService.resumeTask();
    }

    // restarts the hide timer of the media controls shown over the given view
    final void showMediaControls(View view) {
        // The hide timeout is the current delayMillis, which is 7000 ms, or 15000 ms on a TV, once
        // start-up has passed the first check.
        controller.setAnchorView(view);
        controller.show(delayMillis);
    }

    // the firmware dialog's OK: the read loop of the RFPlayer flashes the upgrade
    final void startFirmwareUpgrade() {
        upgradeInProgress = true;
        flashRequested = true;
    }

    /**
     * Forwards msg as an "INFO : " line; id is not part of the line. Needs terminal, which
     * onCreate creates.
     */
    public static void notifyMessage(String msg, int id) {
        terminal.sendLine("INFO : " + msg + "\n");
    }

    public static  List<String> newStringList()
    {
        return new ArrayList<String>();
    }

    public static void onAclConnected(Intent intent) {
        if(beewiBleService !=null) beewiBleService.onAclConnected(intent);
    }

    /**
     * Sets the window flags that let the window show over the lock screen, turn the screen on and
     * dismiss the keyguard.
     */
    @Override
    public void onAttachedToWindow() {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Once this is set, dispatchKeyEvent stops driving the D-pad options screens and only
        // shows the action bar and restarts its hide timer.
        remoteOptionsAccess=true;
        menuRef=menu;

        // updateUpgradeMenu(false) keeps the firmware item hidden until an upgrade is announced.
        getMenuInflater().inflate(R.menu.log_menu, menu);
        updateMenuTitles(menu);
        updateUpgradeMenu(false);

        actionBar = getActionBar();
        String rsp = "No Bar";
        // detectTv runs before the delays below are chosen, because androidTv selects 15000 ms
        // instead of 7000 ms.
        detectTv();

        if(actionBar != null ) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            rsp = "Bar is Ok";
        }
        Log.d("Jamalert",">>  onCreateOptionsMenu "+rsp);
        // The check just posted uses 2000 ms; the longer delay set right after applies to later
        // postDelayedCheck calls.
        delayMillis=2000;
        postDelayedCheck(mainHandler);
        if(androidTv) delayMillis=15000;
        else delayMillis=7000;

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The autostart item is labelled with the state a tap would switch to, " OFF" while autostart
     * is on. Returns without work when the menu is not created yet.
     */
    private void updateMenuTitles(Menu menu) {
        if (menu != null) {
            String autostartTitle = getResources().getString(R.string.multi_autostart);
            MenuItem item = menu.findItem(R.id.multi_menu_auto_on);
            String onOff = autostart ? " OFF" : " ON";
            item.setTitle(autostartTitle + onOff);
            String connection0 = getResources().getString(R.string.server_connection_menu0);
            String connection1 = getResources().getString(R.string.server_connection_menu1);
            String connection2 = getResources().getString(R.string.server_connection_menu2);
            String connectionTitle;
            switch (serverConnection) {
                case 0:
                    connectionTitle = connection0 + "*";
                    break;
                case 1:
                    connectionTitle = connection1 + "*";
                    break;
                case 2:
                    connectionTitle = connection2 + "*";
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A device without the touchscreen feature or in television UI mode counts as a TV; the second
     * test can only turn androidTv on.
     */
    private void detectTv(){
        androidTv =  getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TOUCHSCREEN)?false:true;
        final UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if(uiModeManager.getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION) androidTv =  true;
        Log.d("Jamalert ", "AndroidTV:" + androidTv);
    }

    /**
     * Results arrive under the request codes used by startActivityForResult in this class: camera
     * photo, call session, browser, two voice-recognition kinds, the speech-data check, the
     * favourites list (1) and the video player (2).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if(requestCode==305414949 && resultCode == RESULT_OK){
            Log.e("Notif","Photo taken!");
            Toast.makeText(appContext,"Photo taken!", Toast.LENGTH_LONG).show();
        }

        // The call-session and browser codes only clear the flags that handleSkype checks and
        // BROWSE sets.
        if (requestCode == 305414945) {
            skypeActive     =false;
            Log.i("Jamalert","Skype ended....");

        }else if (requestCode == 305414946) {
            browserActive  =false;
            Log.i("Jamalert","Browser ended....");

        }else if (requestCode == 305414947) {
            voiceActive = false;
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {
                // The command sent below names PROCESSVOICELIST, which onData handles by handing
                // voiceMatches to eventRelay, so voiceMatches is filled first.
                voiceMatches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                for(String str:voiceMatches){
                    Log.d("Jamalert","Voice matches:"+str);
                }
                sendCommand("SCRIPT:droidcmd [PROCESSVOICELIST]",0);
            }
        }else if (requestCode == 305414948) {
            voiceActive = false;
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {
                voiceMatches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                for(String str:voiceMatches){
                    Log.d("Jamalert","User Voice matches:"+str);
                }

                // onData handles PROCESSVOICEUSERLIST by passing voiceMatches as a JSON array to
                // the relay's reply bridge.
                sendCommand("SCRIPT:droidcmd [PROCESSVOICEUSERLIST]",0);

            }
        }else if (requestCode ==227553929){
            // With speech data present the engine is created with TtsInitListener; otherwise the
            // installer screen is opened, and speak stays silent while ttsReady is false.
            if (resultCode ==TextToSpeech.Engine.CHECK_VOICE_DATA_PASS){tts = new TextToSpeech(this,new TtsInitListener(this));}
            else {
                    try {
                        Intent installTTS = new Intent();
                        installTTS.setAction(  TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        startActivity(installTTS);
                    } catch (Exception e) {
                        Log.e("ZIhome ", ">>>>>>>>>>>>>>>>>>>>>>>> unable to start ACTION_INSTALL_TTS_DATA");
                    }
            }
        }

        // The favourites list returns a two-item array such as {"music_path", path} or
        // {"video_path", path}; other first items are ignored.
        if (requestCode == 1 && resultCode == RESULT_OK){
            String[] stringArray = data.getStringArrayExtra("result");

            if(stringArray.length>1){
                if(stringArray[0].equals("music_path"))  playOfflineMusic(stringArray[1]);
                else if(stringArray[0].equals("video_path")) playOfflineVideo(stringArray[1]);
            }
        }

        // Any finish of the video player, OK or cancelled, clears videoPlaying so the next play
        // request does not try to stop it.
        if (requestCode == 2) {
        if (resultCode == RESULT_OK) {

            videoPlaying=false;
        }else if (resultCode == RESULT_CANCELED) {
            videoPlaying=false;}}
    }

    /**
     * Only pauses the BLE service; it is not closed.
     */
    public static void stopListeners() {
        if(beewiBleService!=null){
            beewiBleService.pause();
        }
    }

    /**
     * With selected false it only redraws the current option and speaks its description; with true
     * it first runs the option's action, then redraws and, where the case does so, speaks the
     * comment. Text slot 1 holds the title, 2 the description and 3 the comment.
     */
    private void showOptionsMenu(boolean selected) {
        // For menuOption 3 the title reads "← Option 3/13 →".
        String title= "\u2190 Option " + menuOption +"/"+optionCount+" \u2192";
        String desc = "Command";
        String comment="Comment";
        String enabled = getResources().getString(R.string.enabled);
        String disabled = getResources().getString(R.string.disabled);
        switch (menuOption) {
            // Case 0 draws single spaces in the three slots, overwriting the menu text when the
            // menu closes; a one-character description is not spoken.
            case 0:
                //close options menu
                title=" ";
                desc=" ";
                comment=" ";
                break;
            case 1: {
                //query options help
                desc = getResources().getString(R.string.help);
                comment = getResources().getString(R.string.quick_guide);
                if(!selected) break;
                licenceMode=false;
                Intent intent = new Intent();
                intent.setClass(this, WebPage.class);
                startActivity(intent);
                break;
            }
            case 2:
                //query options identification
                desc = getResources().getString(R.string.identification);
                comment = getResources().getString(R.string.identification_comment);
                if(!selected) break;
                // Sends the same "push0" line as DPAD_CENTER sends outside the menu.
                terminal.sendLine("push0\n");
                speak(desc,true);
                break;
            case 3: {
                //query options autostart option
                if (selected) {
                    // autostart flips and is stored under "auto"; the description then offers the
                    // opposite of the new state.
                    if(autostart)  autostart=false;
                    else autostart=true;
                    autostart=autostart;
                    SharedPreferences pref = getSharedPreferences(
                            "com.zaltenor.jamalert.service.PrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    String autostartIs = getResources().getString(R.string.multi_autostart_is);
                    edit.putBoolean("auto", autostart);
                    if (autostart) autostartIs += " ON";
                    else autostartIs += " OFF";
                    edit.apply();
                }

                desc = getResources().getString(
                                R.string.set_autostart) + " "
                                + (autostart  ? disabled
                                :enabled);
                comment = getResources().getString(
                                R.string.currently_autostart) + " "
                                + (!autostart  ? disabled
                                :enabled);
                if(!selected) break;
                speak(comment,true);
                break;
            }
            case 4:
                //toggle BLE support
                if (selected) {
                    // On API 23 and above only toasts are shown; bleEnabled is not changed here,
                    // and onCreate sets it false.
                    int apiVersion = Build.VERSION.SDK_INT;
                    if (apiVersion >= 23) {
                        String ble_available_next_release= getResources().getString(R.string.ble_available_next_release);

                        Toast.makeText(appContext,ble_available_next_release, Toast.LENGTH_SHORT).show();
                        String apiText="("+getResources().getString(R.string.device_api)+" "+apiVersion+")";

                        Toast.makeText(appContext,apiText, Toast.LENGTH_SHORT).show();
                    }
                }
                desc = getResources().getString(
                        R.string.set_ble)
                        + " "
                        + (!bleEnabled ? enabled
                        : disabled);
                break;
            case 5:
                //remove central panel
                desc = getResources().getString(
                        R.string.set_remove_central_panel);
                comment = getResources().getString(
                        R.string.set_remove_central_panel_comment);
                if(!selected) break;
                speak(comment,true);
               break;
            case 6: {
                //toggle display dashboard
                if (selected) {
                        SharedPreferences pref = getSharedPreferences(
                                "com.zaltenor.jamalert.service.PrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();
                        // rtDashboard flips between 0 and 1, is saved under "rtdashboard" and sent
                        // at once through updateRtDashboard; the warning toast appears only after
                        // RTDASHBOARDBYSCENARIO set rtDashboardWarn.
                        rtDashboard= (rtDashboard==0)?1:0;

                        edit.putInt("rtdashboard", rtDashboard);
                        edit.apply();
                        updateRtDashboard();
                        String rtWarning= getResources().getString(R.string.rt_dashboard_warning);
                        if(rtDashboardWarn) Toast.makeText(appContext,rtWarning, Toast.LENGTH_LONG).show();
                    }
                if (rtDashboard!=0) {
                    desc = getResources().getString(
                            R.string.remove_dashboard) ;
                    comment = getResources().getString(
                            R.string.currently_set_dashboard);
                } else {
                    desc = getResources().getString(
                            R.string.set_dashboard) ;
                    comment = getResources().getString(
                            R.string.currently_removed_dashboard);

                }
                if(!selected) break;
                    speak(comment,true);
                break;
            }
            case 7: {
                //toggle Skin
                int nextSkin=designSkin+1;
                if (nextSkin>=skinCount){
                    nextSkin=0;
                }
                if (selected) {
                    SharedPreferences pref = getSharedPreferences(
                            "com.zaltenor.jamalert.service.PrefsFile",
                            MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putInt("design", nextSkin);
                    edit.apply();
                    String newskinStr = getResources().getString(
                            R.string.new_skin);
                    designSkin=nextSkin;
                    nextSkin+=1;
                    if (nextSkin>=skinCount){
                        nextSkin=0;
                    }
                }
                desc = getResources().getString(
                        R.string.set_design_skin) + " " + skinNames[nextSkin];
                comment = getResources().getString(
                        R.string.currently_design_skin) + " "
                        + skinNames[designSkin];
                if(!selected) break;
                speak(comment,true);
                break;
            }
            case 8:
                //user window html5 javascript
                if (selected) {
                    // The HTML5 toast appears only while the window is not visible;
                    // visibilityToggle and scheduleLoad hand the change to the controller.
                    if(!webViews[0].windowVisible) {
                        String html5Str = getResources().getString(
                                R.string.window_html5);
                        Toast.makeText(appContext, html5Str, Toast.LENGTH_SHORT).show();
                    }
                    webViews[0].visibilityToggle=true;
                    webViews[0].scheduleLoad();
                }
                desc = getResources().getString(
                        R.string.user_window_html5_javascript);
                comment = getResources().getString(
                        R.string.for_developers_only);
                break;
            case 9: {
                //toggle networkless mode
                SharedPreferences pref0 = getSharedPreferences(
                        "com.zaltenor.jamalert.service.PrefsFile", MODE_PRIVATE);
                boolean networkless0 = pref0.getBoolean("networkless",false);
                if (selected) {
                    if (networkless0) {
                        networkless0=false;
                    } else {
                        networkless0=true;
                    }

                    SharedPreferences pref = getSharedPreferences(
                            "com.zaltenor.jamalert.service.PrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    String networklessIs = getResources().getString(
                            R.string.currently_networkless_mode);

                    edit.putBoolean("networkless", networkless0);

                    if (networkless0) networklessIs += " ON";
                    else networklessIs += " OFF";

                    if (networkless0) {
                        String warning = appContext.getResources().getString(R.string.warning_networkless_mode);
                        Toast.makeText(appContext, warning, Toast.LENGTH_LONG).show();
                    }

                    edit.apply();

                }
                desc = getResources().getString(
                        R.string.set_networkless_mode) + " "
                        + (networkless0 ? disabled
                        : enabled);
                comment = getResources().getString(
                        R.string.currently_networkless_mode) + " "
                        + (!networkless0 ? disabled
                        : enabled);

                if(!selected) break;
                speak(comment,true);
                break;
            }
            case 10: {
                //licence
                desc = getResources().getString(R.string.licence_title);
                comment = getResources().getString(R.string.user_licence);
                if(!selected) break;
                // licenceMode is set true before WebPage opens; option 1 and the help menu item
                // set it false.
                licenceMode=true;
                Intent intent = new Intent();
                intent.setClass(this, WebPage.class);
                startActivity(intent);
                break;
            }
            case firmwareOption:
                desc = firmwareLabel;
                comment = getResources().getString(R.string.firmware_upgrade_comment);
                if(!selected) break;
                // Asks the peer to start the firmware upgrade with the upgradeVersion received in
                // ZUPGRADE.
                terminal.sendLine("ZUPGRADE:"+upgradeVersion+"\n");
                break;
            case 12:
                desc = getResources().getString(R.string.zwave_exportation_menu);
                comment = getResources().getString(R.string.zwave_exportation_subject);
                if(!selected) break;
                // The recipient is the your_email resource and the body is empty, so
                // emailZwaveFiles uses the subject as body.
                emailZwaveFiles(
                        getResources().getString(R.string.your_email),
                        null,
                        getResources().getString(R.string.zwave_exportation_subject),
                        "");
                break;
            case 13:
                desc = getResources().getString(R.string.log);
                comment = getResources().getString(R.string.log_comment);
                if(!selected) break;
                // dialogMode must be 2 before showLogDialog, since getLogText returns null in
                // other modes.
                dialogMode=2;
                showLogDialog();
                break;
            default:
                if(selected){
                    desc="exec";
                }
                break;
        }

        // Text is centred horizontally: on a 1920x1080 display the title goes at (960, 440), the
        // description at y 540 and the comment at y 660.
        int widthPixel = displayMetrics.widthPixels;
        int heightPixel = displayMetrics.heightPixels;
        int startX = widthPixel/2;
        int centerY =  heightPixel/2;
        int startY = centerY-100;
        int statusY= centerY+120;
        int fSize1=20;
        int fSize2=24;
        int fSize3=16;
        // Font sizes are 16/20/12 up to 1536 px wide, 24/28/20 from 3500 px, and 20/24/16 in
        // between.
        if (widthPixel <=1536){
            fSize1=16;
            fSize2=20;
            fSize3=12;

        }
        if (widthPixel >=3500){
            fSize1=24;
            fSize2=28;
            fSize3=20;
        }
        // Only the title's result decides whether the overlay is refreshed, and the three texts
        // share that single refresh.
        boolean drawn = drawText("1",title + " ; "+fSize1+" ; "+startX+" ; "+startY+" ; #D0D0D0 ; " + "0","center");
        drawText("2",desc+ " ; "+fSize2+" ; "+startX+" ; "+centerY+" ; WHITE ; " + "0","center");
        // Comments longer than one character are wrapped in parentheses, so the single space of
        // case 0 stays a space.
        String commentText = (comment.length()>1) ? "("+comment+")" : comment;
        drawText("3",commentText+ " ; "+fSize3+" ; "+startX+" ; "+statusY+" ; #D0D0D0 ; " + "0","center");
        refreshOverlay(drawn);
        // The description is spoken only while browsing, not selecting, and only when it has more
        // than one character.
        if(!selected && desc.length()>1){
            speak(desc,true);
        }
    }

    /**
     * Callable from page JavaScript. Sends zodiaconfigzwave.zdat from jamalertDataDir, plus
     * user_patches.json from zwaveDefsDir when that file exists, and returns without sending when
     * the configuration file is absent.
     */
    @JavascriptInterface
    public static void emailZwaveFiles(String email, String text, String subject, String body)
    {
        String jamalertDir=JamalertServiceMainActivity.jamalertDataDir;
        String zwaveDir=JamalertServiceMainActivity.zwaveDefsDir;
        File file=new File(jamalertDir+"zodiaconfigzwave.zdat");
        File patchesFile=new File(zwaveDir+"user_patches.json");
        if(!file.exists()){
            return;
        }
        MailSender sender = new MailSender();
        sender.setRecipients(email);
        sender.setSubject(subject);
        // An empty body falls back to the subject. Send errors are printed and not reported to the
        // caller.
        sender.setBody(body.length() != 0 ? body : subject);
        try {
            sender.attachFile(jamalertDir, file.getName());
            if(patchesFile.exists()) sender.attachFile(zwaveDir, patchesFile.getName());
            sender.send();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Choosing the current value again changes nothing. A new value refreshes the icons in mode 1,
     * is saved under "threshold" and sets jammingText, e.g. "JAMMING  7" with two spaces.
     */
    private void setJamThreshold(int newthreshold){

        int oldthreshold=jamThreshold;
        jamThreshold = newthreshold;
        if (oldthreshold!=jamThreshold) {
            updateIcons(1);
            SharedPreferences pref = getSharedPreferences(
                "com.zaltenor.jamalert.service.PrefsFile", MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt("threshold", jamThreshold);
            edit.apply();

            jammingText = "JAMMING  " + jamThreshold;
        }
    }

    /**
     * Runs one ping against up to three hosts in turn and stops at the first exit code 0. Blocks
     * the calling thread while each process runs; returns false when the command cannot start or
     * the wait is interrupted.
     */
    public static boolean pingInternet() {
        String host0 = "google.com";
        String host1= "amazon.com";
        String host2= "facebook.com";
        int    result =-1;
        boolean reachable = false;
        Runtime runtime = Runtime.getRuntime();
        try
        {
            Process ping0 = runtime.exec("/system/bin/ping -c 1 " + host0);
            result = ping0.waitFor();
            if(result!=0){
                Process ping1 = runtime.exec("/system/bin/ping -c 1 " + host1);
                result = ping1.waitFor();
                if(result!=0){
                    Process ping2 = runtime.exec("/system/bin/ping -c 1 " + host2);
                    result = ping2.waitFor();
                }
            }
            if(result==0){
                reachable = true;
            }
        }
        catch (IOException e)          { e.printStackTrace(); }
        catch (InterruptedException e) { e.printStackTrace(); }
        return reachable;
    }

    /**
     * Replaces lowercase French accented letters and ç with plain letters; uppercase accented
     * letters stay unchanged. For example "élève à" becomes "eleve a". null comes back as null.
     */
    public static String stripAccents(final String text)
    {
        String resp=text;
        if(resp!=null){

            resp=resp.replaceAll("é", "e");
            resp=resp.replaceAll("è", "e");
            resp=resp.replaceAll("ê", "e");
            resp=resp.replaceAll("ë", "e");
            resp=resp.replaceAll("à", "a");
            resp=resp.replaceAll("â", "a");
            resp=resp.replaceAll("ä", "a");
            resp=resp.replaceAll("ü", "u");
            resp=resp.replaceAll("ù", "u");
            resp=resp.replaceAll("û", "u");
            resp=resp.replaceAll("î", "i");
            resp=resp.replaceAll("ï", "i");
            resp=resp.replaceAll("ô", "o");
            resp=resp.replaceAll("ö", "o");
            resp=resp.replaceAll("ç", "c");
        }

        return resp;
    }

    // keeps the leading digits (dots skipped) behind a "0" prefix
    public static String sanitizeNumber(final String number)
    {
        // The result starts with "0". Dots are skipped and the scan stops at the first other
        // non-digit: "06.12a3" gives "00612". number must not be null.
        String resp="0";
        Character ch ;

        for(int  i=0; i<number.length(); i++){
            ch=number.charAt(i);
            if(ch=='.') continue;
            if(ch<'0' || ch>'9'){
                return resp;
            }
            resp+=ch;
        }
        return resp;
    }

    /**
     * Matches the whole response body, not a code inside it: only the exact bodies "ERROR 01" to
     * "ERROR 05" and "ERROR" yield a message. Any other body, and null from a failed request,
     * gives null, which callers treat as success.
     */
    private String mapSmsError(String smsbox_code){
        String label=null;
        if(smsbox_code==null) return null;
        switch(smsbox_code){
            case "ERROR 01" : label=getResources().getString(R.string.smsbox_error_01);
                break;
            case "ERROR 02" : label=getResources().getString(R.string.smsbox_error_02);
                break;
            case "ERROR 03" : label=getResources().getString(R.string.smsbox_error_03);
                break;
            case "ERROR 04" : label=getResources().getString(R.string.smsbox_error_04);
                break;
            case "ERROR 05" : label=getResources().getString(R.string.smsbox_error_05);
                break;
            case "ERROR" : label=getResources().getString(R.string.smsbox_error);
                break;
            default:
                break;
        }
        return label;
    }

    /**
     * Both readers return the field's current text as a String.
     */
    public static String readText(final EditText inputTxt)
    {
        return inputTxt.getText().toString();
    }

    public static String readTextAlt(final EditText inputTxt)
    {
        return inputTxt.getText().toString();
    }

    /**
     * Performs a blocking GET with 10 s connect and read timeouts on the calling thread. Returns
     * the body for 200; otherwise returns null after toasting an identification error for 403 or a
     * server error with the code for other statuses.
     */
    private String fetchUrl(String requestedUrl) {
        String url="";

        String result = null;
        HttpURLConnection httpcon=null;
        try {
            url = String.format("%s", requestedUrl);
            httpcon = (HttpURLConnection) ((new URL(url).openConnection()));

            if(httpcon==null) return null;

            httpcon.setConnectTimeout(10000);
            httpcon.setReadTimeout(10000);
            httpcon.setRequestProperty("Content-Type", "application/json");
            httpcon.setRequestMethod("GET");
            int responseCode = httpcon.getResponseCode();
            Log.i("Jamalert", "==================== => responseCode = "+responseCode);

            if(responseCode == 200) {
                result = readResponse(httpcon);
                Log.i("Jamalert", "==================== => result received");

            } else if(responseCode == 403){
                String endMsg =getResources().getString(R.string.smsbox_identification_error)+ " (err="+responseCode+")";
                Log.i("Jamalert", "err msg = "+endMsg);
                if(endMsg!=null) {
                    Toast.makeText(appContext, endMsg, Toast.LENGTH_LONG).show();
                    Toast.makeText(appContext, endMsg, Toast.LENGTH_LONG).show();
                }

            }else{
                String endMsg =getResources().getString(R.string.smsbox_server_error)+ " (err="+responseCode+")";
                Log.i("Jamalert", "err msg = "+endMsg);
                if(endMsg!=null) {
                    Toast.makeText(appContext, endMsg, Toast.LENGTH_LONG).show();
                    Toast.makeText(appContext, endMsg, Toast.LENGTH_LONG).show();
                }

            }
        } catch (UnknownHostException e){
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // The connection is disconnected on every path, including after an IOException.
        if(httpcon!=null) httpcon.disconnect();
        return result;
    }

    /**
     * Joins the lines without separators, so a body of "{", "\"result\":1" and "}" on three lines
     * becomes {"result":1}. Returns null when reading fails; the stream is closed in either case.
     */
    private static String readResponse(HttpURLConnection urlConnection)
    {
        InputStream in = null;
        String result = null;
        StringBuffer buffer=new StringBuffer();
        try {
            in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader= new BufferedReader(new InputStreamReader(in));
            String line;
            while((line=reader.readLine()) != null){
                buffer.append(line);
            }
            result=buffer.toString();
        } catch(Exception e)
        {
            Log.i("Jamalert","Error reading InputStream");
        } finally
        {
            if (in != null) {
                try
                {
                    in.close();
                }
                catch(IOException e)
                {
                    Log.i("Jamalert","Error closing InputStream");
                }
            }
        }
        return result;
    }

    /**
     * Blocks on network calls. setOnOff true sends the configured alert text and false the
     * end-of-alert text, while test adds the "TEST: " prefix. Stops early when the radio player is
     * not ready or a required setting is empty.
     */
    public final void sendSmsAlert(boolean setOnOff,boolean test){

        if (!rfPlayerReady) {
            String noRsp = getResources().getString(R.string.rfplayer_needed_error);
            if (noRsp!=null) {
                showToast(true, noRsp);
                showToast(true, noRsp);
                return;
            }
        }

        String msgResponse  = "";
        String apikey       =null;
        String hint=null;

        // Rows 0 to messageIdx are required except phone 2; the first empty one names the missing
        // value in the toast, e.g. the login hint when no login is stored.
        for (int i=0; i<=messageIdx; i++) {
            if(i==phone2Idx) continue;
            if (readSetting(i)==null || readSetting(i)==""){
                if (settingFields[i][errorCol]!=0) {
                    hint = getResources().getString(settingFields[i][errorCol]);
                }
                else hint="???";
                break;
            }
        }
        // The warning is posted twice; ",!" in the text becomes a line break inside showToast.
        if(hint!=null){
            for(int i=0; i<2; i++) {
                String err = getResources().getString(R.string.infos_lacks);
                String lackMsg=err+",!(" + hint + "?).";
                showToast(true, lackMsg + ",!" + getResources().getString(R.string.infos_lacks2));
            }
            return;
        }
        // get the API key and save it in preferences
        apikey = getPrefValue("apikey");

        // A cached key from the "apikey" preference skips generation; otherwise one is requested
        // with the URL-encoded login and password and stored when it arrives.
        if (apikey==null || apikey.equals("")) {
            String params = "username="
                    + Uri.encode(readSetting(loginIdx)) + "&password="
                    + Uri.encode(readSetting(passwordIdx));
            msgResponse = fetchUrl("https://api.smsbox.net/custom/1.0/json/ACCOUNT_ID/apikey-gen?"+params);
            if(msgResponse==null) return ;

            // An error body is reported and ends the send; a null response has already returned
            // above.
            String rspStr = mapSmsError(msgResponse);
            if (rspStr!=null) {
                showToast(true, rspStr);
                showToast(true, rspStr);
                return;
            }
            try {
                // The key is taken only when the JSON "result" field is non-zero; a parse failure
                // leaves apikey null, so nothing is stored or sent.
                JSONObject jObj = new JSONObject(msgResponse);
                int result = jObj.getInt("result");
                Log.d("Jamalert","res="+result);
                if( result!= 0 ) {
                    apikey=jObj.getString("key");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(apikey != null) {
                saveString("apikey", apikey);
            }
        }

        if (apikey!=null && !apikey.equals("")) {
            // send alert msg to cell 1
            String endMsg=null;
            if(setOnOff){
                if(readSetting(messageIdx)!=null)  endMsg =readSetting(messageIdx);
            }else{
                endMsg =getResources().getString(R.string.end_of_alert);
            }

            // Toast and speech use the text without the suffix, which is added only to what is
            // sent. Example: test with message "Jam detected" shows "TEST: Jam detected" and sends
            // "TEST: Jam detected  (Jam'Alert)"; the 139-character input limit keeps prefix,
            // message and suffix within 158 characters.
            String trueMsg;
            if(endMsg != null) {
                trueMsg = (test?testPrefix:"") + endMsg;
                showToast(true,trueMsg);
                speak(trueMsg,true);
                trueMsg+=appSuffix;
            } else {
                // Without a message text the plain "Alert!" is sent, with no prefix or suffix.
                trueMsg = "Alert!";
            }
            // Only the text and the key are URL-encoded; the phone number goes into the query as
            // stored.
            String msg=Uri.encode(trueMsg);
            String keyParam = "apikey="+ Uri.encode(apikey);

            String params =
                keyParam
                    +"&msg="+ msg
                    +"&dest="+ readSetting(phone1Idx)
                    +"&mode=Standard&strategy=2&charset=utf-8";

            String rspStr = mapSmsError(fetchUrl("https://api.smsbox.fr/1.1/api.php?" + params));
            if(rspStr!=null) {
                showToast(true,"Tel1: "+rspStr);
                showToast(true,"Tel1: "+rspStr);
            }
            // send alert msg to cell 2
            String phone2=readSetting(phone2Idx);
            // The second number is used only when longer than six characters, and its error toasts
            // are labelled Tel2.
            if(phone2!=null && phone2.length()>6){

                params =
                    keyParam
                        +"&msg="+ msg
                        +"&dest="+ phone2
                        +"&mode=Standard&strategy=2&charset=utf-8";

                String url2 = "https://api.smsbox.fr/1.1/api.php?" +params;
                rspStr = mapSmsError(fetchUrl(url2));
                if(rspStr!=null) {
                    showToast(true,"Tel2: "+rspStr);
                    showToast(true,"Tel2: "+rspStr);
                }
            }
        }
    }

    /**
     * Returns null for both a missing and an empty value, so callers need to test only one case.
     */
    public final String getPrefValue(String tag) {

        SharedPreferences pref = getSharedPreferences("com.zaltenor.jamalert.service.PrefsFile", MODE_PRIVATE);
        String prefValue = pref.getString(tag, null);

        if (prefValue==null) return null;
        if (prefValue.isEmpty()) return null;
        return prefValue;
    }

    public final void showNotDetected(){
        showToast(true,getResources().getString(R.string.rfplayer_not_detected));
    }

    public final void showInternetNotDetected(){
        showToast(true,getResources().getString(R.string.internet_not_detected));
    }

    /**
     * Builds the dialog on appContext; the API-level toast appears once per activity instance. The
     * buttons use the refresh, realtime and close strings.
     */
    final void showLogDialog() {
        // Cleared first; onChanged pushes terminal updates into the open dialog only while
        // logRequested is true.
        logRequested=false;
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        String zdatTxt = getLogText();
        if(zdatTxt==null) return;
        if(toastShown==false) {
            Toast.makeText(appContext, "ANDROID API VERSION:" + Build.VERSION.SDK_INT, Toast.LENGTH_SHORT).show();
            toastShown = true;
        }
        final String zdatTxtFinal=new String(zdatTxt);

        builder.setTitle(appContext.getResources().getString(R.string.log));
        builder.setMessage(zdatTxtFinal);
        builder.setPositiveButton( getResources().getString(R.string.refresh),new ShowMenuClickListener(this));
        builder.setNeutralButton( getResources().getString(R.string.realtime),new ShowMenuAndFlagClickListener(this));
        builder.setNegativeButton( getResources().getString(R.string.close),new ResetFlagClickListener(this));
        dialog=builder.show();
    }

    final boolean isOptionsMenuActive() {
        return menuOption != 0;
    }

    /**
     * Moves to the next option; passing optionCount closes the menu.
     */
    private void  nextOptionsMenuItem(boolean selected){

        menuOption++;
        Log.d("Jamalert", "nextOptionsMenuItem:" + menuOption);
        if (menuOption > optionCount) {
            removeOptionsMenuItem();
        } else {
            // Entering option 1, or a selected jump, saves the central-icon state, hides the
            // icons, clears the text slots and rebuilds the layout; RedrawRunnable is posted 400
            // ms later.
            if (menuOption == 1 || selected) {
                Log.d("Jamalert", "setupOptionsMenuItem()");
                savedCentralIcons = noCentralIcons;
                noCentralIcons=1;
                textBySlot.clear();
                updateHeartsAndLayout(false,false);
                mainHandler.postDelayed(new RedrawRunnable(this), 400);
            } else {
                showOptionsMenu(false);
            }
        }
    }

    /**
     * Closes the menu: restores the saved icon setting, blanks the three text slots through case 0
     * of showOptionsMenu, shows or hides the central icons and resends the dashboard setting.
     */
    private void removeOptionsMenuItem() {
        Log.d("Jamalert", "removeOptionsMenuItem()");
        menuOption=0;
        noCentralIcons =savedCentralIcons;
        showOptionsMenu(false);
        setCentralState(noCentralIcons==0?1:0);
        updateRtDashboard();
    }

    /**
     * Stops a running video first. Request code 2 makes onActivityResult clear videoPlaying when
     * the player ends; the path goes in the "url" extra with an "offline " prefix.
     */
    private void playOfflineVideo(String urlPath) {

        if(videoPlaying) stopVideo();
        Intent intent = new Intent(getApplicationContext(), VideoPlayer.class);
        videoPlaying=true;
        intent.putExtra("url", "offline "+ urlPath);
        startActivityForResult(intent, 2);
    }

    private void stopVideo() {

        VideoPlayer.stopVideo();
        videoPlaying=false;

    }

    /**
     * Releases the locks only when all three are held, then pauses BLE and ends the process with
     * status 0.
     */
    public static void exitApp(){
        if(wakeLock.isHeld() && wifiLock.isHeld() && multicastLock.isHeld()) releaseLocks();
        Log.e("Jamalert","closeLocks/System.exit");
        stopListeners();
        System.exit(0);
    }

    /**
     * Stops the player first and then the service through appContext.
     */
    public static void stopMuzakService(){
        MuzakService.stopPlayer();
        Intent stopIntent = new Intent(appContext, MuzakService.class);
        appContext.stopService(stopIntent);
    }

    /**
     * Relative names resolve under the public Music directory and ".mp3" is added when missing, so
     * "song" becomes "<Music>/song.mp3". The "music" favourite is removed first because
     * addFavorite refuses existing names. The service starts with action "offline" even when the
     * file was not found.
     */
    private void playOfflineMusic(String urlPath) {

        if(!urlPath.endsWith(".mp3")) urlPath+=".mp3";
        if(urlPath.charAt(0)!='/')      urlPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath()+"/"+urlPath;

        getSharedPreferences("Music_Prefs", Context.MODE_PRIVATE).edit().remove("music").apply();
        if (new File(urlPath).exists()) {
            addFavorite("Music", "music", urlPath);
        }else {
            runOnUiThread(new FileUnreachableToastRunnable(this));
        }
        Intent intent= new Intent(this,MuzakService.class);
        intent.putExtra("action","offline");
        startService(intent);
    }

    /**
     * Each lock is acquired only when not held, so repeated onResume calls keep a single hold; a
     * default WakeLock is reference-counted and a second acquire would need a second release.
     */
    private static void acquireLocks() {

        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
            Log.e("wifi", "lock");
        }
        if (!multicastLock.isHeld()) {
            multicastLock.acquire();
            Log.e("multicast", "lock");

        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
            Log.e("wl", "lock");
        }
    }

    /**
     * Releasing only held locks lets onDestroy, restartApp and exitApp all call this without
     * failing on a lock already released.
     */
    private static void releaseLocks() {

        if (wakeLock.isHeld()) {
            wakeLock.release();

        }
        Log.e("wl", "release");
        if (wifiLock.isHeld()) {
            wifiLock.release();

        }
        Log.e("wifiLock", "release");
        if (multicastLock.isHeld()) {
            multicastLock.release();

        }
        Log.e("multicastLock", "release");
    }

    /**
     * msgId holds "title;message;ok label;cancel label". String.split drops trailing empty fields,
     * so "Code;Enter PIN;Go;" gives no cancel button, while "Code;;;Stop" gives no message, the
     * default enter label and a Stop button. An empty fourth field followed by more fields selects
     * the default cancel label.
     */
    public final void showInputDialog(String msgId,String scenario){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String [] msgInput = msgId.split(";");
        builder.setTitle(msgInput[0]);
        if(msgInput.length>1 && msgInput[1].length()>0) builder.setMessage(msgInput[1]);
        final EditText edittext = new EditText(this);
        builder.setView(edittext);
        String okStr=getResources().getString(R.string.enter);
        String cancelStr=null;
        if(msgInput.length>2 && msgInput[2].length()>0) { okStr= msgInput[2];}
        if(msgInput.length>3) {
            if(msgInput[3].length()>0) cancelStr=msgInput[3];
            else cancelStr=getResources().getString(R.string.cancel);

        }
        builder.setPositiveButton(okStr, new SaveInputClickListener(this,edittext,scenario));
        if(cancelStr!=null) builder.setNegativeButton(cancelStr, new NoOpClickListener(this));
        builder.show();
    }

    /**
     * Input limits are 139 characters for the message row, 17 for phone 1 and 50 otherwise. A
     * stored value of five or more characters is shown as is; a shorter one is replaced by the
     * row's default when there is one, otherwise kept. Rows without a key column show no edit
     * field, and on the phone 2 row the negative button reads pass-to-next.
     */
    public final void showSettingDialog(final int row,boolean getNext) {

        SharedPreferences pref = getSharedPreferences("com.zaltenor.jamalert.service.PrefsFile", MODE_PRIVATE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(settingFields[row][titleCol]==0?"":getResources().getString(settingFields[row][titleCol]));
        if(settingFields[row][messageCol]!=0)builder.setMessage(getResources().getString(settingFields[row][messageCol]));
        final EditText edittext = new EditText(this);
        String key =null;
        int maxLength=(row==messageIdx)?(158-appSuffix.length()-testPrefix.length()):50;
        maxLength=(row==phone1Idx)?17:maxLength;
        edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        if(settingFields[row][keyCol]!=0){
            key =getResources().getString(settingFields[row][keyCol]);
            String val =pref.getString(key, null);
            if (val !=null && val.length()>=5) {
                Log.i("Jamalert", "msg in place !");
            } else {
                Log.i("Jamalert", "no msg");
                if(settingFields[row][defaultCol]!=0) val=getResources().getString(settingFields[row][defaultCol]);
            }
            edittext.setText(val==null?"":val);
            edittext.setSelection(edittext.getText().length());
            builder.setView(edittext);
        }
        String cancelStr=getResources().getString(R.string.cancel);
        builder.setNegativeButton((row==phone2Idx)?getResources().getString(R.string.pass_to_next):cancelStr,
            new RetryClickListener(this,row,getNext));
        builder.setPositiveButton("OK",
            new SaveSettingsClickListener(this,row,key,edittext,pref,getNext));
        builder.show();
    }

    /**
     * Does nothing before the options menu is created. Minor numbers below 10 are zero-padded:
     * firmwareVersion 127 with upgradeFromVersion 105 gives "(V1.05->V1.27)", and with
     * upgradeFromVersion 0 just "(V1.27)".
     */
    final void updateUpgradeMenu(boolean rpVisible) {
        if(menuRef!=null){
            MenuItem rfPlayerMenu = menuRef.findItem(R.id.upgrade_rfplayer_menu);
            rfPlayerMenu.setVisible(rpVisible);
            String oldVersion="";
            String newVersion="";
            String rpTitle = getResources().getString(R.string.upgrade_rfplayer);
            int currentMajorVersion= firmwareVersion/100;
            int currentMinorVersion= firmwareVersion%100;

            String currentMinorVersionStr=String.valueOf(currentMinorVersion);
            if(currentMinorVersion<10){
                currentMinorVersionStr="0"+ currentMinorVersionStr;
            }
            newVersion="V"+currentMajorVersion+"."+currentMinorVersionStr;
            if(upgradeFromVersion!=0) {
                currentMajorVersion = upgradeFromVersion / 100;
                currentMinorVersion = upgradeFromVersion % 100;
                currentMinorVersionStr = String.valueOf(currentMinorVersion);
                if (currentMinorVersion < 10) {
                    currentMinorVersionStr = "0" + currentMinorVersionStr;
                }
                oldVersion="V"+currentMajorVersion+"."+currentMinorVersionStr+"->";
            }
            rfPlayerMenu.setTitle(rpTitle + " (" + oldVersion+newVersion + ")");
        }
    }

    /**
     * Can be called off the UI thread because the toast is posted with runOnUiThread. ",!" in msg
     * becomes a newline, so "a,!b" shows two lines.
     */
    public final void showToast(boolean longFlag,String msg) {

        String newMsg=msg.replaceAll(",!", "\n");
        if(longFlag) runOnUiThread(new LongToastRunnable(this, newMsg));
        else runOnUiThread(new ShortToastRunnable(this, newMsg));
    }

    /**
     * Reads the preference named by the row's key-column resource and turns an empty value into
     * null. The row must have a key column, since getString(0) throws Resources.NotFoundException.
     */
    private String readSetting(int row) {

        SharedPreferences pref = getSharedPreferences("com.zaltenor.jamalert.service.PrefsFile", MODE_PRIVATE);
        String val =pref.getString(getResources().getString(settingFields[row][keyCol]), null);
        if (val ==null || val.isEmpty()) {
            val=null;
        }
        return val;
    }

    public final void saveString(String key,String value)
    {
        SharedPreferences pref = getSharedPreferences("com.zaltenor.jamalert.service.PrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * backPressedFlag swallows one back press. Otherwise the default handling runs, the
     * notification service is stopped and the process exits. The home action-bar item also lands
     * here when no BLE service exists.
     */
    @Override
    public void onBackPressed(){
        if (backPressedFlag ) {
            backPressedFlag =false;
        } else {

            super.onBackPressed();
            stopService(new Intent(this, NotifService.class));
            exitApp();
        }
    }

    public static void setReceivedMessage(String message) {
        receivedMessage = message;
    }

    public static void setUsbMessage(String message) {
        usbMessage = message;
    }

    /**
     * Wraps the command as "JCMD:<id>:<cmd>\n": sendCommand("SCRIPT:x", 0) sends
     * "JCMD:0:SCRIPT:x". The next method builds the same line but sends it through sendLatin1.
     */
    public static void sendCommand(String cmd,int id) {
        terminal.sendLine("JCMD:"+id+":"+cmd+"\n");
    }

    public static void sendCommandLatin1(String cmd,int id) {
        terminal.sendLatin1("JCMD:"+id+":"+cmd+"\n");
    }

    /**
     * Colons are removed and brackets become spaces so the text fits inside the bracketed script
     * argument; a non-zero delay adds " dly<n> ". Example: ("Hi: [x]", 500) sends "SCRIPT:droidtts
     * dly500  [Hi  x ]" with id 0.
     */
    public static void buildTtsCommand(String scriptStr, int delayValue) {

        String cleanStr=scriptStr.replaceAll(":","").replaceAll("\\[", " ").replaceAll("]", " ");
        String delayStr=(delayValue!=0)?" dly"+delayValue+" ":"";
        String command = "droidtts"+delayStr+" ["+cleanStr+"]";
        sendCommandLatin1("SCRIPT:" + command, 0);
    }

    /**
     * Locks are taken again on each resume, after possible release elsewhere.
     */
    @Override
    protected void onResume() {

        acquireLocks();
        super.onResume();
        Log.e("JAMALERT", "onResume");
    }

    @Override
    protected void onPause(){
        Log.e("JAMALERT", "pause");
        super.onPause();
    }

    /**
     * Releases the locks and stops music before dropping the drawing, dialog and speech
     * references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("JAMALERT", "dest");

        releaseLocks();
        stopMuzakService();
        overlayBitmap = null;
        overlayCanvas = null;
        mainHandler=null;
        textPaint=null;
        dialog=null;
        tts=null;
        helper =null;
        displayMetrics =null;
        textBySlot=null;
    }

    @Override
    public void onStart() {
        Log.e("JAMALERT", "start");
        appForeground = true;
        super.onStart();

    }

    @Override
    public void onRestart(){
        super.onRestart();
        Log.e("JAMALERT", "restart");
    }

    /**
     * Unless MUSICBACK asked to keep music, a ForegroundCheckTask runs and get() blocks this
     * callback until it answers; music stops when it returns false. appForeground is cleared after
     * super.onStop().
     */
    @Override
    protected void onStop(){
        if(!musicBack){
            try {
                Boolean foreground= new ForegroundCheckTask().execute(appContext).get();
                Log.e("JAMALERT", "fore");
                if(!foreground) {
                    Log.e("JAMALERT", "back");
                    stopMuzakService();
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        }
        super.onStop();
        appForeground=false;
        Log.e("JAMALERT", "stop");
    }

    final String getLogText(){
        return (dialogMode ==2)?terminal.getLogText():null;
    }

    /**
     * With restartRequested, the launcher intent is scheduled through AlarmManager 4000 ms ahead
     * on the wall clock; the process exits with status 2 whether or not a relaunch was scheduled.
     */
    public final void restartApp(){

        stopService(new Intent(this, NotifService.class));
        stopMuzakService();
        releaseLocks();
        Log.e("Jamalert","doRestart="+restartRequested);
        if (restartRequested) {
            Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage( appContext.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager manager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            manager.set(AlarmManager.RTC, System.currentTimeMillis() + 4000, pendingIntent);
        }
        Log.e("Jamalert","System.exit");

        System.exit(2);
    }

    /**
     * Decodes the bytes as UTF-8 and handles each newline-separated line as
     * "COMMAND:arg1:arg2...". SCENARIOSFROMUSER, ZUPGRADE, MAKETOAST and TTSMSG are handled at any
     * time; the rest are skipped while the options menu is open. Other commands are grouped by
     * field count: none, one or more arguments. Drawing commands set draw, and the overlay is
     * refreshed once after all lines when any line drew.
     */
    @Override
    public final void onData(byte[] bytes) {
        try {
            Boolean draw=false;
            boolean drawn=false;
            // UTF-8 is supported on every Java platform, so the catch only satisfies the checked
            // exception.
            String msg = new String(bytes, "UTF-8");
            String [] msgList= msg.split("\n");
            for(String line : msgList) {

            draw   = false;

            // ':' separates fields, so payloads that need a colon carry it as %3A and the handlers
            // below decode it.
            String[] split0 = line.split(":");
            // User scenarios end demo mode: the flag and the "demo" preference are cleared and the
            // exit hint is shown and spoken.
            if(split0[0].equalsIgnoreCase("SCENARIOSFROMUSER")){
                if(demoMode){
                    String demoExit = appContext.getResources().getString(R.string.demo_mode_exit);
                    showToast(true, demoExit);
                    showToast(true, demoExit);
                    speak(demoExit, false);
                    demoMode = false;
                    SharedPreferences pref = getSharedPreferences(
                            "com.zaltenor.jamalert.service.PrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("demo", false);
                    edit.apply();

                }
            }else if(split0[0].equalsIgnoreCase("ZUPGRADE")) {
                // Needs exactly five fields: "ZUPGRADE:128:a:b:c" sets upgradeVersion 128 and the
                // three file names, then a redraw is posted to the main handler.
                if(split0.length==5){
                    Log.e("Jamalert ", ">>>>>>ZUPGRADE>>>>>>:"+msg);
                    upgradeVersion = Integer.parseInt(split0[1]);
                    upgradeFileA= split0[2];
                    upgradeFileB= split0[3];
                    upgradeFileC= split0[4];
                    mainHandler.post(new RedrawIfModeRunnable(this));
                }
            } else if(split0[0].equalsIgnoreCase("MAKETOAST")) {
                // MAKETOAST:0:text shows a short toast and any other second field a long one; a
                // text that contains ':' yields more fields and is ignored.
                if(split0.length==3){
                    if(split0[1].equals("0")){
                        showToast(false, split0[2]);
                    }else {
                        showToast(true, split0[2]);
                    }
                }
            } else if(split0[0].equalsIgnoreCase("TTSMSG")) {
                // TTSMSG speech is queued after the current utterance instead of interrupting it.
                if(split0.length==2){
                    speak(split0[1],false);
                }
            }else{
                // Skipping here leaves draw false for this line.
                if(isOptionsMenuActive()) continue;

                // Reports the device clock as invalid, with the current local time in the first
                // toast.
                if(split0[0].equalsIgnoreCase("JNINOTIFIEDINVALIDDATE")) {

                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss  dd/MM/yyyy ");
                    String formattedDate = df.format(c.getTime());

                    String strdate = appContext.getResources().getString(R.string.android_invalid_date);
                    String hint = strdate + " ("+formattedDate+") !";

                    showToast(true, hint);
                    hint=appContext.getResources().getString(R.string.android_invalid_date2);
                    showToast(true, hint);

                } else if(split0[0].equalsIgnoreCase("WELCOMEFROMJNI")) {

                } else if(split0[0].equalsIgnoreCase("CLOSESCANNER")) {
                    // The "stop" message goes to scannerHandler when one is registered; otherwise
                    // it is only logged.
                    Message stopMessage = Message.obtain();
                    stopMessage.obj = "stop";
                    if(scannerHandler!=null) {
                        stopMessage.setTarget(scannerHandler);
                        stopMessage.sendToTarget();
                    }else{
                        Log.e("Jamalert ", ">>>>>>>closeCVPictEntry:CameraCustomHandler null");
                    }

                }else if(split0.length<2){

                    // Wi-Fi is disconnected and reconnected 500 ms apart, and the current thread
                    // sleeps during the pause.
                    if(split0[0].equalsIgnoreCase("REASSOCWIFI")) {
                        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        if(wifiMgr!=null && wifiMgr.isWifiEnabled()) {
                            wifiMgr.disconnect();
                            SystemClock.sleep(500);
                            wifiMgr.reconnect();
                            showToast(false, "Jamalert restarts Wifi");
                        }
                    } else if(split0[0].equalsIgnoreCase("ZIBASEREADY")){

                        // Marks the peer ready, which also lets the D-pad options open, then
                        // closes the BLE service, starts the broadcast daemon script in web view 0
                        // on API 19+ when the relay has a device label, refreshes the menu,
                        // resends the dashboard setting and shows the demo and networkless hints.
                        zibaseWarned = false;
                        zibaseReady = true;

                        if (beewiBleService != null) {
                            beewiBleService.close();
                        }
                        if (eventRelay != null) {
                            final EventRelay mEventRelay = eventRelay;
                            final WebViewController mWebViewController = webViews[0];
                            if (mWebViewController != null && Build.VERSION.SDK_INT >= 19 && mEventRelay.deviceLabel != null)
                                mWebViewController.injectJavascript("network.launchBroadcastJSCmdDaemon() ");
                        }
                        if (menuRef != null) {
                            mainHandler.post(new UpdateRunnable(this));
                        }
                        updateRtDashboard();

                        if(demoMode) {
                            String demoHint = appContext.getResources().getString(R.string.demo_mode);
                            showToast(true, demoHint);
                            showToast(true, demoHint);
                            if(!alreadyStarted)speak(demoHint, true);
                            for(int i=0;i<2; i++) {
                                demoHint = appContext.getResources().getString(R.string.demo_mode_comment1);
                                showToast(true, demoHint);
                            }
                            for(int i=0;i<2; i++) {
                                demoHint = appContext.getResources().getString(R.string.demo_mode_comment2);
                                showToast(true, demoHint);
                            }
                            // The third demo hint applies only to the default design, designPref
                            // 0.
                            if(designPref == 0) for(int i=0;i<2; i++) {
                                demoHint = appContext.getResources().getString(R.string.demo_mode_comment3);
                                showToast(true, demoHint);
                            }
                            demoHint = appContext.getResources().getString(R.string.demo_mode_comment4);
                            showToast(true, demoHint);
                            demoHint = appContext.getResources().getString(R.string.demo_mode_comment5);
                            showToast(true, demoHint);
                            if(!remoteOptionsAccess){
                                demoHint = appContext.getResources().getString(R.string.remote_control_options_access_comment);
                                showToast(true, demoHint);
                            }

                        }
                        if(networkless) {
                            String hint = appContext.getResources().getString(R.string.warning_networkless_mode);
                            showToast(true, hint);
                            hint = appContext.getResources().getString(R.string.warning_networkless_mode2);
                            showToast(true, hint);

                            Calendar c = Calendar.getInstance();
                            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss  E dd/MM/yyyy ");
                            String formattedDate = df.format(c.getTime());
                            hint = appContext.getResources().getString(R.string.warning_networkless_mode3) + " " + formattedDate;
                            showToast(true, hint);
                        }
                    }else if( split0[0].equalsIgnoreCase("RTDASHBOARDBYSCENARIO")) {
                        rtDashboardWarn=true;
                    }else if (split0[0].equalsIgnoreCase("PROCESSVOICELIST")) {
                        if (hasVoiceRecognition()) {
                            JamalertServiceMainActivity.eventRelay.handleVoice(voiceMatches, voiceCommand);
                            voiceCommand = "";
                        }
                    }else  if(split0[0].equalsIgnoreCase("TRYTOWAKEUP")){
                        // Brings the activity to the front only while it is in the background.
                        if(appForeground==false){
                            Intent intent = new Intent(appContext,
                                    JamalertServiceMainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            startActivity(intent);
                        }
                    }else if (split0[0].equalsIgnoreCase("PROCESSVOICEUSERLIST")) {
                        EventRelay relay = JamalertServiceMainActivity.eventRelay;
                        String matchesJson = new JSONArray(voiceMatches).toString();
                        EventRelay.callBridge(relay.replyBridge, voiceCommand, matchesJson, null);
                        voiceCommand = "";
                    }else if (split0[0].equalsIgnoreCase("WIFISTATE")) {
                        if(wifiLock.isHeld()){
                            speak("ok",true);
                        }else {
                            speak("Not ok",true);
                        }
                    }else if(split0[0].equalsIgnoreCase("PERIODICCHECKING")) {
                        // Rechecks network and power, drains the relay queue, draws any
                        // pendingMessage in red at slot 1 and runs a pending restart. Newlines
                        // become ",!" and " ; " becomes spaces because drawText splits its spec on
                        // " ; ".
                        networkMonitor.checkNetwork();
                        powerMonitor.checkPower();
                        eventRelay.processQueue();
                        if(pendingMessage!=null){
                            if(pendingMessage!=null){
                                Log.e("Jamalert", pendingMessage);

                                String pmsg=pendingMessage;
                                if(pmsg.contains("\n")) pmsg=pmsg.replaceAll("\n", ",!");
                                if(pmsg.contains(" ; ")) pmsg=pmsg.replaceAll(" ; ", "   ");
                                drawText("1",pmsg+ " ; 11 ; 5 ; 20 ; RED ; " + "0","");
                                pendingMessage=null;
                            }
                            pendingMessage=null;
                        }
                        if(restartPending){
                            handleCrashRestart("0");
                            restartPending=false;
                        }
                    }else if( split0[0].equalsIgnoreCase("NULLE")) {

                    }else if( split0[0].equalsIgnoreCase("ERROR")) {
                        Log.e("erreur","launched");

                        // ERROR starts the music service with action "error".
                        Intent intent = new Intent(this,MuzakService.class);
                        intent.putExtra("action","error");
                        startService(intent);
                    }else if( split0[0].equalsIgnoreCase("RESETSCREEN")) {
                        // RESETSCREEN forgets every text rectangle, rebuilds the layout and clears
                        // the dashboard warning flag.
                        textBySlot.clear();
                        updateHeartsAndLayout(false,false);
                        rtDashboardWarn=false;
                    }else if( split0[0].equalsIgnoreCase("STOPYOUTUBEHD")) {
                        YoutubePlayer.finishActivity();
                    }else if( split0[0].equalsIgnoreCase("STOPMUSIC")) {
                        stopMuzakService();
                    }else if( split0[0].equalsIgnoreCase("STOPVIDEO")){
                        stopVideo();
                    }else if( split0[0].equalsIgnoreCase("DRAWHTTPSTATUS")) {
                        // Replies ready only when no download is running; otherwise nothing is
                        // sent here.
                        if(httpReady) terminal.sendLine("DRAWHTTPREADY:ready\n");
                    }

                }else if(split0.length==2){

                    // RESTART:<code> records JNI as the source and starts the delayed restart.
                    if(split0[0].equalsIgnoreCase("RESTART")){
                        Log.d("Jamalert", "Restart resquested by JNI...");
                        restartSource="JNI";
                        handleCrashRestart( split0[1]);
                    }else if(split0[0].equalsIgnoreCase("BLUETOOTHCMD")) {
                        if(beewiBleService!=null){
                            beewiBleService.handleCommand(split0[1]);
                        }
                    } else if(split0[0].equalsIgnoreCase("CENTRALICONSINVISIBILITY")) {

                        // CENTRALICONSINVISIBILITY:0 shows the central icons (state 1); any other
                        // value hides them.
                        if(split0[1].equals("0")) setCentralState(1);
                        else setCentralState(0);
                        centralIconsHidden=false;

                    } else  if(split0[0].equalsIgnoreCase("BROWSE")){
                        String url = split0[1];
                        if(url!=null){
                            // Only %3A is decoded before the URL opens; the browser flag is
                            // cleared again in onActivityResult.
                            url=url.replaceAll("%3A", ":");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            browserActive  =true;
                            startActivityForResult(intent,305414946);
                        }
                    } else  if(split0[0].equalsIgnoreCase("WEBVIEWINIT")){
                        // Resets the relay's filters, triggers and listeners, bumps
                        // listenGeneration, empties the face-recognition list and reloads the
                        // chosen web view with an empty script.
                        webViewInit=true;
                        // Indexes at or above webViewCount fall back to view 0.
                        int webViewIndex=Integer.parseInt(split0[1]);
                        if(webViewIndex>=webViewCount) webViewIndex=0;
                        faceRecognitionList=JamalertServiceMainActivity.newStringList();
                        EventRelay relay = eventRelay;
                        relay.clearFilters();
                        relay.clearTriggers();
                        relay.listeners.clear();
                        relay.listenGeneration++;
                        WebViewController webViewCtr=webViews[webViewIndex];
                        webViewCtr.pendingInjection=0;
                        webViewCtr.flags=0;
                        webViewCtr.baseDir="//EMPTY SCRIPT\r\n";
                        webViewCtr.fileName="";
                        webViewCtr.scenarioName="Unknown";
                        webViewCtr.triggerName="Unknown";
                        webViewCtr.timeout=0;
                        webViewCtr.retryCount=0;
                        webViewCtr.delay=0;
                        webViews[webViewIndex].scheduleLoad();

                    } else  if(split0[0].equalsIgnoreCase("WEBVIEWEXITSIGNAL")){
                        int webViewIndex=Integer.parseInt(split0[1]);
                        if(webViewIndex>=webViewCount) webViewIndex=0;
                        webViews[webViewIndex].jsRunning=1;
                        terminal.sendLine("INFO : Previous JavaScript not finished. Send now a signal to stop current JavaScript...\n");
                        // The exit event is queued only when queue 0 is active for this web view
                        // and empty, so at most one such request waits there.
                        if(queueActive && queueIndex==webViewIndex && eventQueues[0].size() == 0){
                            String signal="{ \"event\" : { \"type\" : \"systems\", \"data\" : {\"id\" : \"JSexitReq\", \"name\" : \"JSexitReq\",\"time\" : 0}}}";
                            eventQueues[0].offer(signal);
                        }
                    } else  if(split0[0].equalsIgnoreCase("ZIBASEEVENTFLOW")) {
                        // Decoding order matters: %25 becomes % last, so an escaped "%253A" ends
                        // as the text "%3A" instead of a colon. %0D is removed.
                        String eventString = split0[1];
                        if (eventString.contains("%3A")) eventString = eventString.replaceAll("%3A", ":");
                        if (eventString.contains("%0D")) eventString = eventString.replaceAll("%0D", "");
                        if (eventString.contains("%25")) eventString = eventString.replaceAll("%25", "%");
                        eventRelay.dispatchEvent(eventString);

                        if(queueActive){
                            eventQueues[0].offer(eventString);
                        }
                        eventQueues[1].offer(eventString);

                    } else  if(split0[0].equalsIgnoreCase("DRAWLINE")){
                        // DRAWLINE:x1 y1 x2 y2 color draws through ImageDrawer, with the colour
                        // read by parseColor.
                        String [] splitData=split0[1].split(" ");
                        draw=ImageDrawer.drawLine(Float.parseFloat(splitData[0]),Float.parseFloat(splitData[1]),
                            Float.parseFloat(splitData[2]),Float.parseFloat(splitData[3]),parseColor(splitData[4]));
                    } else if(split0[0].equalsIgnoreCase("SHOWFAV")){
                        // SHOWFAV opens the favourites list for the given type; the choice returns
                        // under request code 1.
                        String favouriteType = split0[1];
                        Intent intent = new Intent(getApplicationContext(), ListFavorites.class);
                        intent.putExtra("Fav",favouriteType);
                        startActivityForResult(intent, 1);
                    }else if(split0[0].equalsIgnoreCase("DRAWPICT")){
                        draw = drawPicture(split0[1]);
                    } else if(split0[0].equalsIgnoreCase("SETBCK")){

                        // SETBCK:originalBck restores the layout's resource background; other
                        // names are files, relative ones under the public Pictures directory. A
                        // missing file leaves the background unchanged.
                        String fname = split0[1];
                        RelativeLayout layout = findViewById(R.id.relative);
                        if(!fname.equals("originalBck")){

                            File f;

                            if(fname.charAt(0) !='/'){
                                String picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                                String path = picturesDir + "/" + fname;
                                f = new File(path);

                            }else{
                                f=new File(fname);
                            }
                            if(f.exists() ) {
                                runOnUiThread(new SetBackgroundRunnable(this, f, layout));
                            }

                        }else {
                            runOnUiThread(new SetBackgroundResourceRunnable(this, layout));
                        }

                    } else if(split0[0].equalsIgnoreCase("ASK")) {

                        String msgId  = split0[1];
                        runOnUiThread(new ShowIconDialogRunnable(this, msgId));

                    }else if(split0[0].equalsIgnoreCase("MUSICBACK")){
                        musicBack=Boolean.parseBoolean(split0[1]);
                    } else if(split0[0].equalsIgnoreCase("ADDTOFAV")){
                        String [] splitData=split0[1].split(" ");
                        String url = splitData[1];

                        if(url.contains("www.")) {
                            runOnUiThread(new OnlineLinkToastRunnable(this));
                        }else{
                            if(url.endsWith(".mp3")){
                                if(url.charAt(0)!='/') url = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath()+"/"+splitData[1];
                                if (new File(url).exists()) {
                                    addFavorite("Music", splitData[0], url);
                                } else {
                                    runOnUiThread(new FileUnreachableToastRunnable(this));
                                }

                            }else
                            {
                                if(url.charAt(0)!='/') url = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath()+"/"+splitData[1];
                                if (new File(url).exists()) {
                                    addFavorite("Video", splitData[0], url);
                                } else {
                                    runOnUiThread(new FileUnreachableToastRunnable(this));
                                }
                            }
                        }
                    }else if(split0[0].equalsIgnoreCase("REMOVEFROMFAV")){
                        String [] splitData=split0[1].split(" ");
                        // REMOVEFROMFAV:MUSIC <name> targets music and any other type targets
                        // videos; the name "all" clears the whole list.
                        if (splitData[0].equalsIgnoreCase("MUSIC")){
                            removeFavorite("Music",splitData[1]);
                        }else{
                            removeFavorite("Video", splitData[1]);
                        }

                    }else   if(split0[0].equalsIgnoreCase("CLEARPICT")){
                        String picture = split0[1];
                        // CLEARPICT and FILLPICT use a stored picture and FILLAPK an image
                        // resource; a failed load leaves draw false.
                        if(helper.loadPicture(picture)) {
                            draw=helper.drawRect();
                        }
                    } else if(split0[0].equalsIgnoreCase("CLEARAPK")){
                        draw = clearApk(split0[1]);
                    }else if(split0[0].equalsIgnoreCase("DRAWFORM")){
                        draw = drawForm(split0[1]);
                    }else if(split0[0].equalsIgnoreCase("FILLPICT")){
                        String picture = split0[1];
                        if(helper.loadPicture(picture)) {
                            draw=helper.drawFilledRect();
                        }
                    }else if(split0[0].equalsIgnoreCase("FILLAPK")){
                        String picture = split0[1];
                        if(helper.loadImageResource(picture)) {
                            draw=helper.drawFilledRect();
                        }
                    }else if(split0[0].equalsIgnoreCase("FILLTEXT")){
                        // FILLTEXT:<slot> <color> fills the rectangle last drawn in that slot:
                        // with slot 2 stored as "860 440 200 30" and props "2 RED", drawForm gets
                        // "860 440 200 30 RED". An unknown slot draws nothing.
                        String[] props= split0[1].split(" ");
                        int key= Integer.parseInt(props[0]);
                        String rawData=textBySlot.get(key);
                        boolean filled;
                        if(rawData!=null){
                            String[] data=rawData.split(" ");
                            filled = drawForm(data[0] + " " + data[1] + " " + data[2] + " " + data[3] + " "+ props[1]);
                        } else {
                            filled = false;
                        }
                        draw = filled;

                    }else if(split0[0].equalsIgnoreCase("DELETETEXT")){
                        draw = deleteText(split0[1]);
                    } else if(split0[0].equalsIgnoreCase("DRAWAPK")){
                        draw = drawApkImage(split0[1]);
                    }else if(split0[0].equalsIgnoreCase("PLAYMUOFF")){
                        // The PLAYReady replies are sent right after the start request, not once
                        // playback is running.
                        playOfflineMusic(split0[1]);
                        terminal.sendLine("PLAYReady_MUOFF\n");

                    }else if(split0[0].equalsIgnoreCase("PLAYAPK")){
                        String apk = split0[1];
                        Intent intent = new Intent(this,MuzakService.class);
                        intent.putExtra("action","apk "+apk);
                        startService(intent);
                        terminal.sendLine("PLAYReady_APK\n");

                    }else if( split0[0].equalsIgnoreCase("DRAWAPK")) {
                        draw=drawApkImage(split0[1]);

                    } else if(split0[0].equalsIgnoreCase("SETVOLUME")){
                        String [] sp=split0[1].split(" ");
                        // SETVOLUME:<index> <flags> sets the music stream volume with the given
                        // AudioManager flags.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,Integer.parseInt(sp[0]),Integer.parseInt(sp[1]));
                    } else if(split0[0].equalsIgnoreCase("SETBRIGHTNESS")){
                        int brightness =  Integer.parseInt(split0[1]);
                        // SETBRIGHTNESS writes the value into the system brightness setting.
                        Settings.System.putInt(getContentResolver(),  Settings.System.SCREEN_BRIGHTNESS, brightness);

                    }else if(split0[0].equalsIgnoreCase("PLAYMUON")){
                        String url = split0[1];
                        Intent intent = new Intent(this,MuzakService.class);
                        intent.putExtra("action","online "+url);
                        startService(intent);
                        terminal.sendLine("PLAYReady_MUON\n");
                    }else if(split0[0].equalsIgnoreCase("PLAYRADIO")){
                        String url = split0[1];
                        Intent intent = new Intent(this,MuzakService.class);
                        intent.putExtra("action","radio "+url);
                        startService(intent);
                        terminal.sendLine("PLAYReady_RADIO\n");
                    }else if(split0[0].equalsIgnoreCase("PLAYOUTUBE")){
                        String url = split0[1];

                        Intent intent = new Intent(getApplicationContext(), VideoPlayer.class);
                        intent.putExtra("url", "Utube "+url);
                        startActivity(intent);
                        terminal.sendLine("PLAYReady_YOUTUBE\n");
                    }else if(split0[0].equalsIgnoreCase("PLAYOUTUBEHD")){
                        String url = split0[1];

                        Intent intent = new Intent(getApplicationContext(), YoutubePlayer.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                        terminal.sendLine("PLAYReady_YOUTUBE\n");
                    }else if(split0[0].equalsIgnoreCase("PLAYVIDON")){
                        String url = split0[1];

                        // Uses request code 2 like offline playback, so videoPlaying is cleared
                        // when the player ends.
                        if (videoPlaying)  stopVideo();
                        Intent intent = new Intent(getApplicationContext(), VideoPlayer.class);
                        videoPlaying=true;
                        intent.putExtra("url", "online "+url);
                        startActivityForResult(intent, 2);

                        terminal.sendLine("PLAYReady_VIDON\n");
                    }else if(split0[0].equalsIgnoreCase("PLAYVIDOFF")) {
                        playOfflineVideo(split0[1]);
                        terminal.sendLine("PLAYReady_VIDOFF\n");
                    }else    {
                        // Any other one-argument command addresses an image view by the text after
                        // its first three characters: "IMG3:heart" sets imageView3 to drawable
                        // heart. A non-default design tries "heart_flat" first, and an unknown
                        // drawable is only logged.
                        String imgStr=split0[0].substring(3);
                        ImageView mImageView = findViewById(getResources().getIdentifier("imageView" + imgStr, "id", getPackageName()));

                        if (mImageView != null) {
                            int imgId = 0;

                            if(designPref != 0){
                                imgId = getResources().getIdentifier(split0[1] + "_flat", "drawable", getPackageName());
                            }

                            if (imgId==0)
                                imgId = getResources().getIdentifier(split0[1], "drawable", getPackageName());
                            if (imgId != 0) {
                                mainHandler.post(new SetImageResourceRunnable(this, mImageView, imgId));
                            }else{
                                Log.e("Jamalert" , "apk file lack ="+split0[0]+" split[1]="+split0[1]);
                            }
                        }
                    }

                }else if(split0.length>2){

                    if(split0[0].equalsIgnoreCase("RS232SERIALIN")) {
                        if(eventRelay!=null){
                            // RS232SERIALIN:<port>:<data> reaches the relay as an RS232SERIAL
                            // trigger with the port number.
                            eventRelay.notifyTrigger("RS232SERIAL",split0[2],Integer.parseInt(split0[1]));
                        }
                    } else if(split0[0].equalsIgnoreCase("TAKECAMPICT") && split0.length>3) {
                        String frontorback = split0[1];
                        String fileName    = split0[2];
                        String callback =split0[3];

                        if(!appForeground) showToast(false,"Jamalert must be in foreground to take photo");
                        else   if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) showToast(false,"No camera on this device");
                        else{
                            Intent intent = new Intent();
                            intent.setClass(this, CameraPicture.class);
                            intent.putExtra("FILENAME",fileName);
                            intent.putExtra("FRONTORBACK",frontorback);
                            intent.putExtra("CALLBACK",callback);
                            startActivityForResult(intent, 305414949);
                        }

                    } else if(split0[0].equalsIgnoreCase("ONFACERECOGNITION") && split0.length>4) {
                        updateFaceRecognitionList(split0[1],split0[2],split0[3],split0[4]);
                    } else if(split0[0].equalsIgnoreCase("OPENSCANNER") && split0.length>3) {
                        String frontorback = split0[1];
                        String fileName    = split0[2];
                        String callback =split0[3];
                        Log.e("Jamalert ", ">>>>>>>>>>>>>openCVPictEntry:"+fileName);
                        Log.e("Jamalert ", ">>>>>>>>>>>>>JamalertAppStateIsOn:"+appForeground);
                        // Requires an ARM CPU, the foreground and a camera, tested in that order
                        // with a toast for the first that fails. A real file name opens
                        // CameraCustomScanner; "null" opens FacePreviewJavaCV.
                        if(!checkArmCpu()) showToast(false,"Face recognition runs on ARM CPUs only !");
                        else if(!appForeground) showToast(false,"Jamalert must be in foreground to do images processing");
                        else   if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) showToast(false,"No camera on this device");
                        else{
                            Intent intent = new Intent();
                            if(!fileName.equals("null")) intent.setClass(this, CameraCustomScanner.class);
                            else    intent.setClass(this, FacePreviewJavaCV.class);
                            intent.putExtra("FILENAME",fileName);
                            intent.putExtra("FRONTORBACK",frontorback);
                            intent.putExtra("CALLBACK",callback);
                            intent.putExtra("NOACCELERATOR",noAccelerator);
                            startActivity(intent);
                        }

                    }else if(split0[0].equalsIgnoreCase("SKYPE")){
                        // With three fields the test argument is "NOTEST", which skips the busy
                        // check; a fourth field is passed as the test mode.
                        if(split0.length==3) handleSkype(split0[1], split0[2],"NOTEST");
                        if(split0.length>=4) handleSkype(split0[1], split0[2],split0[3]);
                    } else if(split0[0].equalsIgnoreCase("VOICERECOGNITION")){

                        // VOICERECOGNITION:<kind>:<command>:<prompt> needs exactly four fields and
                        // starts only while no recognition is running.
                        if(split0.length==4){
                            String catlingScript = split0[1];
                            String command = split0[2];
                            String prompt = split0[3];
                            voiceMatches=null;
                            if (hasVoiceRecognition() && !voiceActive) {
                                voiceCommand=command;
                                // The count is maxVoiceResults when a command is named and 10 for
                                // "null", clamped to 1..10: maxVoiceResults 25 gives 10, and 0
                                // gives 1.
                                int resultNb=(!command.equals("null"))?maxVoiceResults:10;
                                if(resultNb >10) resultNb=10;
                                if(resultNb <=0) resultNb=1;
                                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,resultNb);
                                intent.putExtra(RecognizerIntent.EXTRA_PROMPT,prompt);
                                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-US");
                                voiceActive=true;
                                // Kind "action" returns under one voice request code and any other
                                // kind under the user-list code.
                                if(catlingScript.equals("action"))  startActivityForResult(intent, 305414947);
                                else                                startActivityForResult(intent, 305414948);
                            }
                        }

                    }else if(split0[0].equalsIgnoreCase("WEBVIEW")){

                        // A WEBVIEW line with fewer than ten fields only logs and marks the
                        // request taken and the log ready on that view before moving to the next
                        // line.
                        if(split0.length<10){
                            Log.e("Jamalert","error param WEBVIEW:"+split0.length);
                            int webViewIndex=Integer.parseInt(split0[1]);
                            if(webViewIndex>=webViewCount) webViewIndex=0;
                            webViews[webViewIndex].logRequestTaken();
                            webViews[webViewIndex].logReady();
                            continue;
                        }

                        // Field order: index, pendingInjection, flags, timeout, retryCount, delay,
                        // scenario name, trigger name, script, optional file name.
                        int webViewIndex=Integer.parseInt(split0[1]);
                        int pendingInjection=Integer.parseInt(split0[2]);
                        int flags=Integer.parseInt(split0[3]);
                        int timeout=Integer.parseInt(split0[4]);
                        int retryCount=Integer.parseInt(split0[5]);
                        int delay=Integer.parseInt(split0[6]);
                        String scenarioName=split0[7];
                        String triggerName=split0[8];
                        String scriptStr    = split0[9];
                        String fileName =(split0.length>10)?split0[10]:null;

                        // %0D becomes a newline and &quote; a double quote; %25 is decoded last,
                        // as in the event flow.
                        if(scriptStr.contains("%0D"))scriptStr = scriptStr.replaceAll("%0D", "\n");
                        if(scriptStr.contains("&quote;"))scriptStr=scriptStr.replaceAll("&quote;","\"");
                        if(scriptStr.contains("%3A")) scriptStr = scriptStr.replaceAll("%3A", ":");
                        if(scriptStr.contains("%25")) scriptStr = scriptStr.replaceAll("%25", "%");

                        if(webViewIndex>=webViewCount) webViewIndex=0;
                        WebViewController webViewCtr=webViews[webViewIndex];
                        webViewCtr.pendingInjection=pendingInjection;
                        webViewCtr.flags=flags;
                        webViewCtr.baseDir=scriptStr;
                        webViewCtr.fileName=fileName;
                        webViewCtr.scenarioName=scenarioName;
                        webViewCtr.triggerName=triggerName;
                        webViewCtr.timeout=timeout;
                        webViewCtr.retryCount=retryCount;
                        webViewCtr.delay=delay;
                        webViews[webViewIndex].scheduleLoad();
                    } else if(split0[0].equalsIgnoreCase("ASK")) {

                        String msgId  = split0[1];
                        String catScript = split0[2];
                        runOnUiThread(new ShowIconImageDialogRunnable(this, msgId, catScript));

                    }else if(split0[0].equalsIgnoreCase("ASKJS")) {

                        String type  = split0[1];
                        String title = split0[2];
                        String message = split0[3];

                        // Type "0" shows an icon dialog through runOnUiThread; other types post a
                        // message runnable on mainHandler.
                        if(type.equals("0")){
                            runOnUiThread(new IconDialogRunnable(this, title, message));
                        }else {
                            mainHandler.post(new ShowMessageRunnable(this, title, message));
                        }
                    }else if(split0[0].equalsIgnoreCase("DRAWHTTPT")) {
                        // With fewer than six fields no user or password is passed:
                        // DRAWHTTPT:site:name:command.
                        if(split0.length<6) drawHttpPicture("","",split0[1],split0[2],split0[3]);
                        else                drawHttpPicture(split0[1],split0[2],split0[3],split0[4],split0[5]);
                    }else if(split0[0].equalsIgnoreCase("DRAWHTTP")) {
                        if(split0.length<6) drawHttpPictureLogged("","",split0[1],split0[2],split0[3]);
                        else                drawHttpPictureLogged(split0[1],split0[2],split0[3],split0[4],split0[5]);
                    }else if(split0[0].equalsIgnoreCase("LOADFAV")) {
                        String favType =split0[1];
                        String favName =split0[2];

                        if (favType.equalsIgnoreCase("MUSIC")) {
                            Intent intent = new Intent(this,MuzakService.class);
                            intent.putExtra("action", "favorite " + favName);
                            startService(intent);
                        } else {
                            // Video favourites come from Video_Prefs; the literal "File
                            // Unreachable" marks a missing entry.
                            String path = getSharedPreferences("Video_Prefs", Context.MODE_PRIVATE).getString(favName, "File Unreachable");
                            if (path.equals("File Unreachable")) {
                                runOnUiThread(new ShortToastRunnable(this, "File Unreachable"));
                            } else {
                                playOfflineVideo(path);
                            }
                        }
                        terminal.sendLine("PLAYReady_FAV\n");

                    }else if(split0[0].equalsIgnoreCase("WRITETEXT")){
                        // WRITETEXT:<slot>:<text spec> draws unaligned; a fourth field gives the
                        // alignment, e.g. center.
                        if(split0.length==3) draw = drawText(split0[1],split0[2],"");
                        if(split0.length==4) draw = drawText(split0[1],split0[2],split0[3]);
                    }
                }
            }
            drawn |= draw;
            }

            if(drawn) refreshOverlay(drawn);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // draws a picture already stored in Pictures, otherwise downloads it first
    private boolean drawHttpPicture(String user, String pass, String site, String name, String command) {
        // A cached <name>.jpg is drawn at once and DRAWHTTPREADY is sent right away; otherwise
        // httpReady stays false while the download runs. Site escapes decode like other fields,
        // with %0D becoming "\n\r".
        boolean done;
        String picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        String path = picturesDir + File.separator + name + ".jpg";
        if(new File(path).exists()){
            path=name+".jpg";
            if(drawPicture(path+ " " + command)) mainHandler.post(new DrawHttpsRunnable(this));
            terminal.sendLine("DRAWHTTPREADY:ready\n");
            done = true;
        } else {
            try {
                httpReady=false;
                Log.e("ddl", site);
                String urlStr = site;
                if(urlStr.contains("%0D")) urlStr=  urlStr.replaceAll("%0D", "\n\r");
                if(urlStr.contains("%3A"))urlStr = urlStr.replaceAll("%3A", ":");
                if(urlStr.contains("%25"))urlStr = urlStr.replaceAll("%25", "%");
                downloadPicture(urlStr, name, command, user, pass);
                done = true;
            } catch (IOException e) {
                e.printStackTrace();
                httpReady = true;
                terminal.sendLine("DRAWHTTPREADY:ready\n");
                done = false;
            }
        }
        return done;
    }

    /**
     * Downloads even when the file exists, passing user and password on. When the download cannot
     * start, httpReady is reset and the ready line is sent so DRAWHTTPSTATUS reports ready again.
     */
    private boolean drawHttpPictureLogged(String user, String pass, String site, String name, String command) {
        try {

            httpReady=false;
            String urlStr = site;
            if(urlStr.contains("%0D")) urlStr=  urlStr.replaceAll("%0D", "\n\r");
            if(urlStr.contains("%3A"))urlStr = urlStr.replaceAll("%3A", ":");
            if(urlStr.contains("%25"))urlStr = urlStr.replaceAll("%25", "%");
            Log.e("ddl", urlStr+" "+name+" "+command+" "+user);
            downloadPicture(urlStr, name, command, user, pass);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ddl","failed");
            httpReady = true;
            terminal.sendLine("DRAWHTTPREADY:ready\n");
            return false;
        }
    }

    private void downloadPicture(String site, String name, String command, String user, String pass) throws IOException {
        String urlStr = "http://" + site;
        String fileName = name + ".jpg";
        DownloadTask dtask = new DownloadTask(this,this,user,pass,new PictureReadyCallback(this,fileName, command));
        dtask.execute(
             urlStr.trim(),
             fileName);
    }

    // text format: "text ; size ; x ; y ; color ; background"
    private Boolean drawText(final String num, final String text,final String align) {
        // Slot numbers are the keys of textBySlot; text already in the slot is erased before the
        // new text is drawn.
        int msgId = Integer.parseInt(num);
        if(textBySlot.get(msgId)!=null){
            deleteText(num);
        }
        String[] contents = text.split(" ; ");
        String content = contents[0];
        int posX = Integer.parseInt(contents[2]);
        int posY = Integer.parseInt(contents[3]);

        textView = new TextView(this);
        textView.setDrawingCacheEnabled(true);
        textView.setSingleLine(false);
        textView.setGravity(Gravity.CENTER);
        if (content.contains(",!"))
            content = content.replaceAll(",!", "\n");
        textView.setText(content);
        textView.setTextColor(parseColor(contents[4]));
        // setTextSize(float) takes scaled pixels, so the size field is in sp.
        textView.setTextSize(Integer.parseInt(contents[1]));
        // A background of "0" means none.
        if (!contents[5].equals("0"))
            textView.setBackgroundColor(parseColor(contents[5]));
        // The view is measured and laid out by hand because it is never attached to a window; its
        // drawing cache is then copied onto the overlay.
        textView.measure(0, 0);
        textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
        // At x 960 a 200-px-wide centred text starts at 860; a start below 0 becomes 0, and a text
        // that would pass the right screen edge is moved left until it ends there.
        if(align.equals("center")) posX-=(textView.getMeasuredWidth()/2);
        if(posX<0) posX=0;
        if((posX+textView.getMeasuredWidth())>displayMetrics.widthPixels) posX-=((posX+textView.getMeasuredWidth())-displayMetrics.widthPixels) ;
        overlayCanvas.drawBitmap(textView.getDrawingCache(),posX ,posY , textPaint);
        textView.setDrawingCacheEnabled(false);
        // The stored rectangle is what deleteText and FILLTEXT use later.
        textBySlot.put(msgId, posX + " " + posY + " " + textView.getMeasuredWidth() + " " + textView.getMeasuredHeight());
        return true;
    }

    private boolean deleteText(String deletion) {
        // Erases the rectangle stored for the slot and forgets it; an empty slot returns false.
        int slot=Integer.parseInt(deletion);
        if(textBySlot.get(slot)!=null){
            String[] data=textBySlot.get(slot).split(" ");
            textBySlot.delete(slot);
            return clearApk("cinema " + data[0] + " " + data[1] + " " + data[2] + " " + data[3]);
        }
        return false;
    }

    private void updateHeartsAndLayout(boolean skinChange , boolean resetFlag) {

        // The update is posted to the root view's queue, so it runs on the UI thread whatever
        // thread calls this.
        findViewById(R.id.relative).post(new ImageLayoutUpdater(this, resetFlag, skinChange));
    }

    final void displayHeart(boolean angry) {
        // angry shows the heart view and posts a HideViewRunnable 300 ms later; otherwise the view
        // is hidden at once. Views must be changed on the UI thread.
        final int heartId = getResources().getIdentifier(
                "imageView", "id", getPackageName());
        Log.d("Jamalert ", ">>>display_one_heart>>>id=" + heartId);
        final View heartImgView =  findViewById(heartId);
        if (angry) {
            heartImgView.setVisibility(View.VISIBLE);
            mainHandler.postDelayed(new HideViewRunnable(this, heartImgView), 300);
        }else
            heartImgView.setVisibility(View.INVISIBLE);
    }

    private void updateIcons(final int mode) {

        // Mode 0 shows the mini image and hides the logo, cursors and levels; any other mode does
        // the opposite.
        final int visibilityA = (mode == 0) ? View.VISIBLE : View.INVISIBLE;
        final int visibilityB = (mode == 0) ? View.INVISIBLE : View.VISIBLE;

        findViewById(R.id.imageViewMini).setVisibility(visibilityA);

        final int id = getResources().getIdentifier(
                "imageView0", "id", getPackageName());

        findViewById(id).setVisibility(visibilityB);

        final int flatIconId = getResources().getIdentifier("jamalert318", "drawable", getPackageName() );

        int logoId = flatIconId;

        if(jamAlert) logoId=getResources().getIdentifier("jamalert318_red", "drawable", getPackageName() );
        else if(greyNoData || internetNotDetected)  logoId=getResources().getIdentifier("jamalert318_grey", "drawable", getPackageName() );

        ((ImageView) findViewById(id)).setImageResource(logoId);

        // Ten cursor and level views, imageCursor1..10 and imageLevel1..10, are looked up by name
        // on each call. Example: jamThreshold 7 and ledLevel 3 give the highlighted cursor at 7
        // and lit levels 1 to 3.
        for(int i =1; i<=10; i++){

            Log.d("Jamalert",">>>i= "+i);

            final  int cursorViewId = getResources().getIdentifier("imageCursor"+i, "id", getPackageName());

            findViewById(cursorViewId).setVisibility(visibilityB);

            int imgCursorId = getResources().getIdentifier("cursor_jamalert_grey", "drawable", getPackageName() );

            if(jamThreshold==i){
                imgCursorId = getResources().getIdentifier("cursor_jamalert", "drawable", getPackageName() );
            }

            ((ImageView) findViewById(cursorViewId)).setImageResource(imgCursorId);

            final  int levelViewId = getResources().getIdentifier("imageLevel"+i, "id", getPackageName());

            findViewById(levelViewId).setVisibility(visibilityB);

            int imgLevelId = ledLevel>=i?
                getResources().getIdentifier("small_transparent", "drawable", getPackageName() ):
                getResources().getIdentifier("small_transparent_grey", "drawable", getPackageName() );

            ((ImageView) findViewById(levelViewId)).setImageResource(imgLevelId);

        }
    }

    public final void showPbVersion(){

        showToast(true, getResources().getString(R.string.rfplayer_pb_version));

    }

    public static void sendOnOn(String id){
        // Example: id "A1" sends "JCMD:0:ONOFF:[A1] OP:1 VAR:0 DIMVAL:0 PROT:0 DURING:0 AFTER:0";
        // sendOnOff differs only in OP:0.
        sendCommand("ONOFF:" + '[' + id + ']' +" OP:1 VAR:0 DIMVAL:0 PROT:0 DURING:0 AFTER:0",0);
    }

    public static void sendOnOff(String id){
        sendCommand("ONOFF:" + '[' + id + ']' +" OP:0 VAR:0 DIMVAL:0 PROT:0 DURING:0 AFTER:0",0);
    }

    private void setCentralState(final int mode) {
        // The mode is kept in centralState for the runnable posted to the UI thread; 1 shows the
        // central icons.
        centralState = mode;
        runOnUiThread(new CentralIconsRunnable(this));
    }

    private void refreshOverlay(boolean drawn) {
        if (drawn) {
            mainHandler.post(new DrawBitmapRunnable(this));
        }
    }

    @SuppressLint("NewApi")
    private boolean checkArmCpu() {
        // Below API 21 the two legacy ABI fields are searched; from 21 the 32-bit list, then the
        // 64-bit list, each loop stopping at the first "arm" entry. Without a match a dialog lists
        // the ABIs seen, and its OK button goes to BackPressedClickListener.
        String abis="";
        boolean armFound=false;
        if (Build.VERSION.SDK_INT < 21) {
            Log.d("Jamalert ", ">>>>>>>>>Build.CPU_ABI:"+Build.CPU_ABI);
            Log.d("Jamalert ", ">>>>>>>>>Build.CPU_ABI2:"+Build.CPU_ABI2);
            abis=Build.CPU_ABI+" "+Build.CPU_ABI2;
            if(abis.toLowerCase().contains("arm")) armFound=true;
        }else  {
            Log.d("Jamalert ", ">>>>>>>>>Build.SUPPORTED_32_BIT_ABIS :"+Arrays.toString(Build.SUPPORTED_32_BIT_ABIS));
            for( String abi:Build.SUPPORTED_32_BIT_ABIS) {
                if(abis.length()!=0) abis+=" ";
                abis+=abi;
                if(abi.toLowerCase().contains("arm")) {
                    armFound=true;
                    break;
                }
            }
            for( String abi:Build.SUPPORTED_64_BIT_ABIS) {
                if(abis.length()!=0) abis+=" ";
                abis+=abi;
                if(abi.toLowerCase().contains("arm")) {
                    armFound=true;
                    break;
                }
            }
        }
        if(!armFound){
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle("Error message");

            builder.setMessage("Sorry, Jamalert cannot work with the CPU of this device('"+abis + "'). A CPU '"+"arm".toUpperCase()+"' is needed.");

            builder.setPositiveButton("OK",new BackPressedClickListener(this));
            builder.show();
        }
        return armFound;
    }

    private boolean hasVoiceRecognition() {
        // False on a TV or without a microphone; when no activity handles speech recognition a
        // toast is posted and false returned.
        boolean available = false;
        final PackageManager pm = getPackageManager();
        if(!androidTv && getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            if (pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() == 0) {
                mainHandler.post(new VoiceRecognizerMissingToastRunnable(this));
            } else {
                available = true;
            }
        }
        return available;
    }

    private void speak(String msg,boolean force) {

        // Silent until ttsReady is set. force flushes the queue so the text is spoken at once;
        // otherwise it is queued.
        if(!ttsReady) return;

        // API 21+ uses the overload with an utterance id string, here the activity's hash code;
        // older versions pass the id in a parameter map.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            String name=hashCode()+"";
            if(force) tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null, name);
            else tts.speak(msg, TextToSpeech.QUEUE_ADD, null, name);

        } else {
            HashMap<String, String> alarmParam = new HashMap<String, String>();
            alarmParam.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
            if(force) tts.speak(msg, TextToSpeech.QUEUE_FLUSH, alarmParam);
            else tts.speak(msg, TextToSpeech.QUEUE_ADD, alarmParam);
        }
    }

    private void handleSkype(final String user ,final String action,final String test) {

        // The contact's %3A is decoded. A TESTBUSY test while a session is active sends a warning
        // line to the terminal and starts nothing.
        if(user==null || action == null || test==null)return;

        String url;

        String contact=(user.contains("%3A"))?  user.replaceAll("%3A",":") : user;

        if(test.toUpperCase().contains("TESTBUSY") && skypeActive==true) {
            terminal.sendLine("WARNING: Previous Skype session is not terminated and this request is canceled\n");
        }else {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // The action is matched case-insensitively in the order VIDEO, AUDIO, CHAT, so
            // "videoaudio" makes a video call; anything else is appended as the query, e.g. "add"
            // gives "?add".
            if(action.toUpperCase().contains("VIDEO"))       url = "skype:" + contact + "?call&video=true";
            else if(action.toUpperCase().contains("AUDIO"))  url = "skype:" + contact + "?call";
            else if(action.toUpperCase().contains("CHAT"))   url = "skype:" + contact + "?chat" ;
            else  url = "skype:" + contact + "?"+action;

            if(url!=null){
                intent.setData(Uri.parse(url));
                skypeActive=true;
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                try {
                    // FLAG_ACTIVITY_NO_HISTORY keeps the call screen out of the back stack; a
                    // missing handler shows a toast.
                    startActivityForResult(intent,305414945);
                }catch (ActivityNotFoundException e ) {
                    showToast(true, getResources().getString(R.string.skype_not_found));
                }

            }
        }
    }

    private static void updateFaceRecognitionList(String tag,String command,String catScript,String action){
        // Entries read "tag:command:script:action". Tag, script and action all "null" empties the
        // list. A "scenario" or "javascript" action adds an entry only for a new tag, and "remove"
        // deletes the last entry found for the tag. Only entries splitting into exactly four
        // fields are matched.
        String existing=null;
        if(tag.equals("null") && catScript.equals("null") && action.equals("null")){
            faceRecognitionList = JamalertServiceMainActivity.newStringList();
            Log.d("Jamalert ", ">>>>>>>reactingUseFaceRecognitionList init all");
            return;
        }
        for (String elem:faceRecognitionList){
            String [] parts= elem.split(":");

            if(parts.length==4 && parts[0].equals(tag)) {
                Log.d("Jamalert " , ">>>>>>>inside reactingUseFaceRecognitionList ="+elem);
                existing=elem;
            }
        }

        if(existing==null &&(action.equals("scenario")||
                action.equals("javascript"))){
            faceRecognitionList.add(tag+":"+command+":"+catScript+":"+action);
        }
        if(existing!=null && action.equals("remove")){
            faceRecognitionList.remove(existing);
        }

        Log.d("Jamalert ", ">>>>>>>reactingUseFaceRecognitionList nb elems="+faceRecognitionList.size());
    }

    final void resetState(){
        // Sets the poll request flags, hides the firmware menu item and forgets the version being
        // upgraded from.
        pollRequested=true;
        resetPendingB=true;
        resetPendingC=false;
        updateUpgradeMenu(false);
        upgradeFromVersion=0;
    }

    /**
     * TerminalListener callback: when the log dialog is open in mode 2 and real-time logging was
     * requested, the text update is posted to the main handler.
     */
    @Override
    public final void onChanged() {
        if (logRequested && dialogMode == 2 && dialog != null) {
            mainHandler.post(new UpdateDialogMessageRunnable(this));
        }
    }

    /**
     * appContext is set first because the skin names, initRuntime and many static helpers use it.
     * Paths, preferences and TV detection come before the layout, locks and timers follow, then
     * the terminal and dongles, and initRuntime runs last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext=this;

        delayMillis=2000;

        // The data directories sit under external storage, e.g.
        // <storage>/data/data/jamalert/userfiles/.
        String extdir = Environment.getExternalStorageDirectory().getPath();
        zibaseDataDir = extdir + "/data/data/zibase/";
        jamalertDataDir = extdir + "/data/data/jamalert/";
        userFilesDir = jamalertDataDir + "userfiles/";
        userScriptsDir = jamalertDataDir + "userscripts/";
        userFacesDir = jamalertDataDir + "usersfaces/";
        zwaveDefsDir = jamalertDataDir + "zwavedefs/";
        zwaveUpgradesDir = jamalertDataDir + "zwaveupgrades/";
        cacheDir = jamalertDataDir + "cache/";
        databasesDir = jamalertDataDir + "databases/";
        bluetoothDir = jamalertDataDir + "bluetooth/";

        // permitAll removes thread-policy checks, so the synchronous network calls in fetchUrl and
        // pingInternet do not throw NetworkOnMainThreadException on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        detectTv();
        SharedPreferences pref = getSharedPreferences(
                "com.zaltenor.jamalert.service.PrefsFile", Context.MODE_PRIVATE);
        // Defaults are threshold 7, autostart on, server connection 1, design -1 meaning not
        // chosen, and dashboard 1, meaning on.
        jamThreshold=pref.getInt("threshold", 7);
        autostart=pref.getBoolean("auto", true);
        serverConnection=pref.getInt("serverConnection", 1);
        autoServer=pref.getBoolean("autoServer", false);
        autoZodianetHD=pref.getBoolean("autoZodianetHD", false);
        alreadyStarted=pref.getBoolean("alreadystarted", false);
        networkless = pref.getBoolean("networkless",false);
        demoMode = pref.getBoolean("demo",false);
        designPref = pref.getInt("design", -1);

        launchAction= getIntent().getAction();
        Log.d("Jamalert", "lanchingSource="+launchAction);
        bootTime=SystemClock.uptimeMillis();

        firmwareLabel = getResources().getString(R.string.firmware_upgrade);

        Log.d("Jamalert", "TimeSinceBoot="+bootTime/1000+"s");
        // A USB-attach launch less than 180 s after boot ends the process at once.
        if(bootTime<180000 && launchAction.contains("USB_DEVICE_ATTACHED")) {
            Log.d("Jamalert", "Cancel Jamalert launching on USB trigger because TimeSinceBoot < 180s ?");
            System.exit(0);
        }

        // A design of -1 becomes defaultSkin; the preference is written only when the user changes
        // skin.
        designSkin=designPref = (designPref < 0) ? defaultSkin : designPref;

        noCentralIcons = pref.getInt("nocentralicons",0);
        boolean tmpTv =androidTv;
        rtDashboard = pref.getInt("rtdashboard",1);
        int currentAndroidId=Build.VERSION.SDK_INT;
        bleEnabled=false;
        skinNames = new String[skinCount];
        skinNames[defaultSkin] = JamalertServiceMainActivity.appContext.getResources().getString(R.string.skin_3d_glossy);
        skinNames[1] = JamalertServiceMainActivity.appContext.getResources().getString(R.string.skin_blue);
        skinNames[2] = JamalertServiceMainActivity.appContext.getResources().getString(R.string.skin_green);
        skinNames[3] = JamalertServiceMainActivity.appContext.getResources().getString(R.string.skin_grey);
        skinNames[4] = JamalertServiceMainActivity.appContext.getResources().getString(R.string.skin_dark_grey);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int wPixel = displayMetrics.widthPixels;
        int hPixel = displayMetrics.heightPixels;
        float xdpi = displayMetrics.xdpi;
        float ydpi = displayMetrics.ydpi;
        // The diagonal in inches comes from pixels and dpi: 480x640 px at 160 dpi gives 3 by 4 in,
        // so 5 in. That screen is locked to portrait because its height is under 768 px, its width
        // is below its height and 5 < 6.
        float a = wPixel / xdpi;
        float b = hPixel / ydpi;
        double screenInches = Math.sqrt(a * a + b * b);

        if (hPixel < 768 && wPixel < hPixel && screenInches < 6.0) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.zibase_service_main_ui);
        contentView = findViewById(R.id.relative);

        Context context=JamalertServiceMainActivity.appContext;

        // The cache directory is walked without changes, and any failure is ignored.
        try
        {
            File dir = context.getCacheDir();
            Log.e("Jamalert CacheDir:", dir.getName().toString());

            if (dir!= null && dir.isDirectory())
            {
                scanDirectory(dir);
            }
        } catch (Exception e) {}
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "LockTag");

        multicastLock = wifiManager.createMulticastLock("multicastLock");

        PowerManager powerMngr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerMngr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Jamalert");
        getSystemService(Context.KEYGUARD_SERVICE);

        // Locks are taken here and again in onResume; acquireLocks skips those already held.
        acquireLocks();
        orientation = getResources().getConfiguration().orientation;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // A source with alpha 0 under SRC_OUT leaves zero in the pixels it covers, so clearPaint
        // erases.
        clearPaint.setAlpha(0);
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        findViewById(R.id.logs).setOnClickListener(new OptionsButtonListener(this));
        findViewById(R.id.imageView0).setOnClickListener(new PushZeroClickListener(this));
        findViewById(R.id.relative).setOnTouchListener(new TouchListener(this));

        // The pending intent copies the launching intent; FLAG_CANCEL_CURRENT replaces one made by
        // an earlier instance.
        relaunchIntent = PendingIntent.getActivity(getBaseContext(), 0,
            new Intent(getIntent()), PendingIntent.FLAG_CANCEL_CURRENT);
        startService(new Intent(this, NotifService.class));
        updateHeartsAndLayout(true ,true);

        // First run only: "alreadystarted" is stored as true while the static field stays false
        // for this run.
        if(alreadyStarted==false) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("alreadystarted", true);
            edit.apply();

            if(JamalertServiceMainActivity.appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                int testVersion=Build.VERSION.SDK_INT;
            }
        }
        displayHeart(false);

        // Four timers start here; tickTimer keeps a reference only to the last one started.
        tickTimer=new JammingPollTimer(this).start();
        tickTimer=new StatusTickTimer(this).start();
        tickTimer=new ModeCheckTimer(this).start();
        tickTimer=new StatusPollTimer(this).start();

        Log.d("Jamalert ", "Target Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
        if(Build.VERSION.SDK_INT<21) Log.d("Jamalert ", "Build.CPU_ABI:" + Build.CPU_ABI);

        menuRef =optionsMenu;

        actionBar = getActionBar();
        if(actionBar != null ) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            detectTv();
            actionBar.show();
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The first check uses 2000 ms; later checks use 7000 ms, or 15000 ms on a TV.
        delayMillis=2000;
        postDelayedCheck(mainHandler);
        if(androidTv) delayMillis=15000;
        else delayMillis=7000;

        // The array must hold at least nine numbers: two for the terminal session and one for each
        // dongle at indexes 2 to 8.
        portNumbers = PortConfig.load();

        terminal = new TerminalSession(this, portNumbers[0], portNumbers[1]);
        helper=new ImageDrawer();

        UsbDongle dongle = new UsbDongle(DeviceType.ZWAVE, portNumbers[2], this, this);
        usbDevices.put(DeviceType.ZWAVE, dongle);
        dongle = new UsbDongle(DeviceType.ENOCEAN, portNumbers[3], this, this);
        usbDevices.put(DeviceType.ENOCEAN, dongle);
        dongle = new UsbDongle(DeviceType.RFXCOM, portNumbers[4], this, this);
        usbDevices.put(DeviceType.RFXCOM, dongle);
        dongle = new UsbDongle(DeviceType.RS232SERIAL, portNumbers[5], this, this);
        usbDevices.put(DeviceType.RS232SERIAL, dongle);
        dongle = new UsbDongle(DeviceType.RFPLAYER, portNumbers[6], this, this);
        usbDevices.put(DeviceType.RFPLAYER, dongle);
        dongle = new UsbDongle(DeviceType.RFMBUS, portNumbers[7], this, this);
        usbDevices.put(DeviceType.RFMBUS, dongle);
        dongle = new UsbDongle(DeviceType.TELEINFO, portNumbers[8], this, this);
        usbDevices.put(DeviceType.TELEINFO, dongle);

        new UsbDeviceManager(this, new UsbAttachListener(this));

        // Sleeps 600 ms on the main thread before the speech-data check.
        SystemClock.sleep(600);

        try {
            // The speech-data check answers under its own request code, where onActivityResult
            // creates the engine.
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            startActivityForResult(checkIntent,227553929);
        } catch (Exception e) {
            Log.e("ZIhome ", ">>>>>>>>>>>>>>>>>>>>>>>> unable to start ACTION_CHECK_TTS_DATA");
        }

        // initRuntime runs after setContentView and after the terminal exists.
        initRuntime();
        Log.d("Jamalert ", "SomeGlobalInitForJavaScript() Done");

        findViewById(R.id.imageView).setOnClickListener(new VoiceButtonClickListener(this));
    }

    /**
     * Only an orientation change does work here: the text slots are forgotten and the layout is
     * rebuilt as for a skin change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if( orientation != getResources().getConfiguration().orientation) {
            orientation = getResources().getConfiguration().orientation;
            textBySlot.clear();
            updateHeartsAndLayout(true,false);
        }
    }

    /**
     * Back and Escape open the exit dialog and the event is consumed.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Returns true for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        item.getTitle().toString();
        switch (item.getItemId()) {
            // Home opens the exit dialog when a BLE service exists and otherwise acts as back.
            case android.R.id.home:
                if (beewiBleService != null) {
                    showExitDialog();
                    break;
                }
                onBackPressed();
                break;
            case R.id.multi_menu_auto_on: {
                SharedPreferences.Editor edit = getSharedPreferences("com.zaltenor.jamalert.service.PrefsFile", MODE_PRIVATE).edit();
                String autostartIs = getResources().getString(R.string.multi_autostart_is);
                // Toggles autostart, stores it under "auto", shows the new state and relabels the
                // menu.
                if (autostart) {
                    edit.putBoolean("auto", false);
                    autostart = false;
                    autostartIs += " OFF";
                } else {
                    edit.putBoolean("auto", true);
                    autostart = true;
                    autostartIs += " ON";
                }
                Toast.makeText(appContext, autostartIs, Toast.LENGTH_LONG).show();
                edit.apply();
                updateMenuTitles(menuRef);
                break;
            }
            case R.id.menu_help: {
                licenceMode = false;
                Intent intent = new Intent();
                intent.setClass(this, WebPage.class);
                startActivity(intent);
                break;
            }
            // The wizard starts at the login row with getNext true; the upgrade item opens its row
            // with getNext false.
            case R.id.menu_wizard:
                showSettingDialog(loginIdx, true);
                break;
            case R.id.menu_test_sms:
                sendSmsAlert(true, true);
                break;
            // Each threshold item sets the matching value from 1 to 10.
            case R.id.jam_threshold_menu1:
                setJamThreshold(1);
                break;
            case R.id.jam_threshold_menu2:
                setJamThreshold(2);
                break;
            case R.id.jam_threshold_menu3:
                setJamThreshold(3);
                break;
            case R.id.jam_threshold_menu4:
                setJamThreshold(4);
                break;
            case R.id.jam_threshold_menu5:
                setJamThreshold(5);
                break;
            case R.id.jam_threshold_menu6:
                setJamThreshold(6);
                break;
            case R.id.jam_threshold_menu7:
                setJamThreshold(7);
                break;
            case R.id.jam_threshold_menu8:
                setJamThreshold(8);
                break;
            case R.id.jam_threshold_menu9:
                setJamThreshold(9);
                break;
            case R.id.jam_threshold_menu10:
                setJamThreshold(10);
                break;
            case R.id.upgrade_rfplayer_menu:
                showSettingDialog(upgradeIdx, false);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Removes every pending callback and message of the handler before posting, so on mainHandler
     * it also drops redraws and other runnables still waiting; repeated calls push the check back
     * by delayMillis.
     */
    private void postDelayedCheck(Handler handler){
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new ActionBarInitRunnable(this), delayMillis);
    }

    /**
     * Once remoteOptionsAccess is set and an action bar exists, keys only show the bar and restart
     * its hide timer. Otherwise the D-pad drives the options screens: keys are debounced for 500
     * ms, non-D-pad keys pass through while the menu is open, and nothing opens before ZIBASEREADY
     * unless forceOptions is set. The default dispatch result is returned on each path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        int keyCode=keyEvent.getKeyCode();
        Log.i("Jamalert ", "event.getKeyCode():" + keyCode);

        if(remoteOptionsAccess && actionBar!=null){
            actionBar.show();
            postDelayedCheck(mainHandler);
        }else{
            // Inside the menu, only the five D-pad keys are handled here.
            if(isOptionsMenuActive() && keyCode !=KeyEvent.KEYCODE_DPAD_LEFT && keyCode !=KeyEvent.KEYCODE_DPAD_RIGHT && keyCode !=KeyEvent.KEYCODE_DPAD_CENTER && keyCode !=KeyEvent.KEYCODE_DPAD_UP && keyCode !=KeyEvent.KEYCODE_DPAD_DOWN) return super.dispatchKeyEvent(keyEvent);

            if(!keyReady) return super.dispatchKeyEvent(keyEvent);

            keyReady=false;

            mainHandler.postDelayed(new EnableFlagRunnable(this), 500);

            // Any other key resets the count, so only ten consecutive right presses set
            // forceOptions.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) keyPressCount++;
            else keyPressCount = 0;

            if (keyPressCount >= 10) forceOptions = true;

            if (!zibaseReady && !forceOptions) {
                Toast.makeText(appContext, getResources().getString(R.string.zibase_not_yet_ready_for_options), Toast.LENGTH_SHORT).show();
                return super.dispatchKeyEvent(keyEvent);
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    Log.d("Jamalert ", "DPAD_UP");
                    if (isOptionsMenuActive()) {
                        removeOptionsMenuItem();
                        break;
                    }
                    // Outside the menu, up shows (0) and down hides (1) the central icons, storing
                    // the choice and resending the dashboard; inside the menu both close it.
                    centralIconsHidden = true;
                    noCentralIcons = 0;
                    saveCentralIconsPref(noCentralIcons);
                    updateRtDashboard();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    Log.d("Jamalert ", "DPAD_DOWN");
                    if (isOptionsMenuActive()) {
                        removeOptionsMenuItem();
                        break;
                    }
                    centralIconsHidden = true;
                    noCentralIcons = 1;
                    saveCentralIconsPref(noCentralIcons);
                    updateRtDashboard();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    Log.d("Jamalert ", "DPAD_LEFT");
                    Log.d("Jamalert", "previousOptionsMenuItem:" + menuOption);
                    // Left from a closed menu sets menuOption to optionCount - 1 so
                    // nextOptionsMenuItem(true) lands on the last option, 13, with a full redraw;
                    // otherwise it steps back and closes at 0.
                    if (menuOption <= 0) {
                        menuOption = optionCount - 1;
                        nextOptionsMenuItem(true);
                    } else {
                        menuOption--;
                        if (menuOption == 0) removeOptionsMenuItem();
                        else showOptionsMenu(false);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    Log.d("Jamalert ", "DPAD_RIGHT");
                    nextOptionsMenuItem(false);
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    Log.d("Jamalert ", "DPAD_CENTER");
                    // Center runs the current option, or sends "push0" when the menu is closed.
                    if(isOptionsMenuActive()) {
                        showOptionsMenu(true);
                    } else {
                        terminal.sendLine("push0\n");
                    }
                    break;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Modes 0 and 1 are stored as given; a larger mode toggles noCentralIcons and stores the
     * result.
     */
    private void saveCentralIconsPref(int mode) {

        SharedPreferences pref = getSharedPreferences(
            "com.zaltenor.jamalert.service.PrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        if(mode<=1)     {
            edit.putInt("nocentralicons", mode);
        }else {
            noCentralIcons = (noCentralIcons==0)?1:0;
            edit.putInt("nocentralicons", noCentralIcons);
        }
        edit.apply();
    }

    /**
     * Type "Music" selects Music_Prefs and anything else Video_Prefs. "all" removes every key,
     * toasting only when something existed, and returns true; a missing name gives a toast and
     * false.
     */
    private boolean removeFavorite(String favType, String favName) {
        SharedPreferences pref;
        if (favType.equalsIgnoreCase("Music")) {
            pref = getSharedPreferences("Music_Prefs", Context.MODE_PRIVATE);
        } else {
            pref = getSharedPreferences("Video_Prefs", Context.MODE_PRIVATE);
        }
        boolean done;
        if (favName.equalsIgnoreCase("all")) {
            Map<String, ?>allEntries = pref.getAll();

            if(!allEntries.isEmpty()){
                SharedPreferences.Editor editor = pref.edit();
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    editor.remove(entry.getKey());
                    editor.apply();
                }
                runOnUiThread(new RemoveFavoriteToastRunnable(this));
            }
            done = true;
        } else if (pref.contains(favName)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(favName);
            editor.apply();
            runOnUiThread(new RemoveFavoriteToastRunnable(this));
            done = true;
        } else {
            runOnUiThread(new KeyMissingToastRunnable(this));
            done = false;
        }
        return done;
    }

    /**
     * An existing name is not overwritten; the duplicate toast is shown and false returned.
     */
    private boolean addFavorite(String favType, String favName, String path) {
        SharedPreferences pref;
        if (favType.equalsIgnoreCase("Music")) {
            pref = getSharedPreferences("Music_Prefs", Context.MODE_PRIVATE);
        } else {
            pref = getSharedPreferences("Video_Prefs", Context.MODE_PRIVATE);
        }
        boolean done;
        if (!pref.contains(favName)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(favName, path);
            editor.apply();
            done = true;
        } else {
            runOnUiThread(new AlreadyFavoriteToastRunnable(this));
            done = false;
        }
        return done;
    }

    /**
     * Exact upper-case names map to Color constants; anything else goes to Color.parseColor, which
     * reads #RRGGBB or #AARRGGBB and a set of names, and throws IllegalArgumentException for text
     * it cannot read.
     */
    private static int  parseColor(final String color){
        if(color.equals("BLACK") )       return Color.BLACK;
        if(color.equals("BLUE") )        return Color.BLUE ;
        if(color.equals("CYAN") )        return Color.CYAN;
        if(color.equals("DKGRAY") )      return Color.DKGRAY ;
        if(color.equals("GRAY") )        return Color.GRAY ;
        if(color.equals("GREEN") )       return Color.GREEN ;
        if(color.equals("LTGRAY") )      return Color.LTGRAY ;
        if(color.equals("MAGENTA") )     return Color.MAGENTA ;
        if(color.equals("RED") )         return Color.RED ;
        if(color.equals("WHITE") )       return Color.WHITE ;
        if(color.equals("YELLOW") )      return Color.YELLOW ;
        if(color.equals("TRANSPARENT") ) return Color.TRANSPARENT ;
        else return Color.parseColor(color);
    }

    // walks the directory tree; nothing is deleted
    private static boolean scanDirectory(File fileOrDirectory) {
        // A null path or a plain file returns true at once.
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i <children.length; i++)  {
                if (!scanDirectory(new File(fileOrDirectory, children[i]))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Not cancelable, and BLE listeners are paused when it opens. Earlier delayHandler tasks are
     * cancelled and ExitWithDelayRunnable is posted for 30 s later; exitWithDelay and
     * handleCrashRestart clear the same handler.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.shutdown));
        builder.setCancelable(false);
        stopListeners();
        builder.setPositiveButton(getResources().getString(R.string.yes), new OkDialogClickListener(this));
        builder.setNegativeButton(getResources().getString(R.string.no), new CancelAllDialogListener(this));
        builder.show();
        delayHandler.removeCallbacksAndMessages(null);
        delayHandler.postDelayed(new ExitWithDelayRunnable(this), 30000);
    }

    public static String emptyValue(){
        return "";
    }

    /**
     * Stores this restart's time under "lastcrash" and compares it with the previous one. A gap
     * over 60 s, a negative gap after a clock change, or a first crash with stored 0 sets
     * restartRequested. Example: a restart 30 s after the last leaves it unchanged, so restartApp
     * exits without a relaunch.
     */
    private void handleCrashRestart(String errorCode) {

        stopListeners();
        SharedPreferences pref =
                getSharedPreferences("com.zaltenor.jamalert.service.PrefsFile", Context.MODE_PRIVATE);
        long crashDate=System.currentTimeMillis();
        long lastCrashDate= pref.getLong("lastcrash",0);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong("lastcrash", crashDate);
        edit.apply();
        long crashDateGap=(crashDate-lastCrashDate);
        Log.e("Jamalert", ">doOneDelayedRestartSource="+restartSource);
        Log.e("Jamalert", ">doOneDelayedRestart>errorTag="+errorCode);
        Log.e("Jamalert", ">doOneDelayedRestart>last crash elapsed time="+crashDateGap);
        if(crashDateGap<0 || crashDateGap>60000 ){
            restartRequested=true;
        }

        // RestartMessageThread gets the error code; restartApp follows 8000 ms later, and clearing
        // delayHandler first cancels any pending exit timer.
        new RestartMessageThread(this,errorCode).start();

        delayHandler.removeCallbacksAndMessages( null );
        delayHandler.postDelayed(new RestartAppRunnable(this), 8000);
    }
}
