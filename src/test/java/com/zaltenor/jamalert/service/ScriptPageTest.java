/*
 * Robolectric tests for the app's web page feature, driven the way the core drives it. Each test
 * launches the activity and connects a CoreStandIn on the two ports PortConfig loads. It then
 * sends WEBVIEW, WEBVIEWINIT, WEBVIEWEXITSIGNAL, ZIBASEEVENTFLOW and PERIODICCHECKING commands and
 * checks the lines the app sends back together with the WebView's shadow. The static eventQueues
 * of JamalertServiceMainActivity are the shared state the event tests watch. The two OAuth tests
 * skip the core and call webAppOauth2 directly against a local HttpServer, reading the script call
 * it produces.
 */
package com.zaltenor.jamalert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.zaltenor.jamalert.core.CoreStandIn;
import com.zaltenor.jamalert.service.support.PortConfig;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScriptPageTest {

    /**
     * Set by launch; the OAuth tests skip launch and set only view.
     */
    private JamalertServiceMainActivity activity;
    private CoreStandIn core;
    private WebView view;

    private void launch() throws Exception {
        activity = AppHarness.launch();
        view = activity.findViewById(R.id.webView);
        // StartApp prints ports[0] as the data port and ports[1] as the log port.
        int[] ports = PortConfig.load();
        core = new CoreStandIn(ports[0], ports[1]);
        core.connect();
    }

    // the next line the app sends to the core that holds the text
    private String line(String text) throws Exception {
        // Lines without the text are read and dropped, so later calls never see them and calls
        // must follow the order the app sends. The loop ends when nextLine returns null, after
        // which the error is thrown.
        for (String l; (l = core.nextLine(5000)) != null; ) {
            if (l.contains(text)) return l;
        }
        throw new AssertionError("no line with " + text);
    }

    // a WEBVIEW line of page 0: pendingInjection, flags, scenario S, trigger T, script[:file]
    private ShadowWebView page(int inject, int flags, String script) throws Exception {
        // For example, page(0, 9, "example.com/page") sends
        // WEBVIEW:0:0:9:0:0:0:S:T:example.com/page.
        core.send("WEBVIEW:0:" + inject + ":" + flags + ":0:0:0:S:T:" + script);
        // The acknowledgement comes first; the 200 ms run lets the looper apply the load so the
        // shadow reads that follow see the new page.
        line("WEBVIEWReqTaken:0");
        AppHarness.run(200);
        return shadowOf(view);
    }

    @Test
    public void loadsAPageWithItsBridgesAndTracesItsConsole() throws Exception {
        launch();
        // Flags 8|1 = 9: as the checks below show, 1 turns the script field into an http URL and 8
        // shows the window.
        ShadowWebView web = page(0, 8 | 1, "example.com/page");
        assertEquals("http://example.com/page", web.getLastLoadedUrl());
        assertTrue(line("INFO : Open http://example.com/page").contains("Window enabled"));
        assertEquals(View.VISIBLE, view.getVisibility());
        // All seven bridge names must be registered on the view.
        for (String name : new String[] {"android", "device", "zibase", "jamalert", "network", "file", "recorder"}) {
            assertNotNull(name, web.getJavascriptInterface(name));
        }
        // scripts of a file origin reach no other file nor origin
        assertFalse(view.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
        // One console message gives two TRACE lines, in this order: the message with scenario S
        // and trigger T from page's command, then its source URL.
        web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("hello", "http://example.com/page", 3,
                ConsoleMessage.MessageLevel.LOG));
        assertEquals("TRACE - Script - Scenario 'S' triggered by 'T' -  hello -- From line 3 of file", line("TRACE"));
        assertEquals("TRACE -Source- http://example.com/page", line("TRACE"));
        // Finishing the page is what makes the app report WEBVIEWReady for page 0.
        web.getWebViewClient().onPageFinished(view, "http://example.com/page");
        line("WEBVIEWReady:0");
    }

    @Test
    public void flagsChooseTheSourceTheWindowAndJavascript() throws Exception {
        launch();
        // Injecting before any page has loaded is refused; the same kind of request at 96, after
        // loads, is evaluated.
        page(1, 0, "go()");
        line("ERROR: JavaScript injection must be referenced to URL/file location");
        // Flag 2 gives an https URL, and without 8 the window stays invisible.
        ShadowWebView web = page(0, 2, "secure.example/x");
        assertEquals("https://secure.example/x", web.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, view.getVisibility());
        // With 0x10 the field is inline script. %0D turns into a newline, &quote; into a double
        // quote, %3A into a colon and %25 into a percent sign. The text is wrapped in a script tag
        // loaded with the scripts folder as base URL, and JavaScript ends up disabled.
        page(0, 8 | 0x10, "var a=1;%0Dgo(&quote;x%3A%25&quote;)");
        assertEquals("<script type=\"text/javascript\">var a=1;\ngo(\"x:%\")</script>", web.getLastLoadDataWithBaseURL().data);
        assertEquals("file://" + JamalertServiceMainActivity.userScriptsDir, web.getLastLoadDataWithBaseURL().baseUrl);
        assertFalse(view.getSettings().getJavaScriptEnabled());
        // With flags 0 HTML text loads as it is, while the plain x at 100 gives about:blank and a
        // cache-cleared line.
        page(0, 0, "<p>hi</p>");
        assertEquals("<p>hi</p>", web.getLastLoadDataWithBaseURL().data);
        page(1, 0, "go(1)");
        assertEquals("go(1)", web.getLastEvaluatedJavascript());
        // Injection with flag 1, a URL source, is refused.
        page(1, 1, "go(2)");
        line("ERROR: JavaScript injection only supports incrustation/sdcard source");
        page(0, 0, "x");
        assertEquals("about:blank", web.getLastLoadedUrl());
        line("INFO : JavaScript -  Cached data are cleared");

        // script files: in the scripts folder, in a folder under it, or under an absolute folder
        File scripts = new File(JamalertServiceMainActivity.userScriptsDir);
        write(new File(scripts, "s.html"), "<p>s</p>");
        write(new File(scripts, "sub/t.html"), "<p>t</p>");
        File abs = new File(scripts.getParentFile(), "abs");
        write(new File(abs, "u.html"), "<p>u</p>");
        // Flag 3 reads a file and loads its text with the scripts folder as base URL; the text
        // comes back with a trailing newline the file didn't have.
        page(0, 3, "s.html");
        assertEquals("<p>s</p>\n", web.getLastLoadDataWithBaseURL().data);
        assertEquals("file://" + JamalertServiceMainActivity.userScriptsDir, web.getLastLoadDataWithBaseURL().baseUrl);
        // The field is folder:file; a relative folder such as sub/ is taken under the scripts
        // folder, and an absolute one as it stands.
        page(0, 3, "sub/:t.html");
        assertEquals("<p>t</p>\n", web.getLastLoadDataWithBaseURL().data);
        page(0, 3, abs.getPath() + ":u.html");
        assertEquals("<p>u</p>\n", web.getLastLoadDataWithBaseURL().data);
        // Injected with flag 3, the file's text is evaluated rather than loaded.
        page(1, 3, "s.html");
        assertEquals("<p>s</p>\n", web.getLastEvaluatedJavascript());
        page(1, 3, ":sub/t.html"); // no folder: the scripts folder
        assertEquals("<p>t</p>\n", web.getLastEvaluatedJavascript());
        page(0, 3, "none.html");
        assertTrue(line("ERROR : File Error ! Path=").endsWith("File=none.html"));
    }

    /**
     * Creates missing parent folders first; writeString replaces an existing file.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    @Test
    public void exitSignalEventsInitAndOption8() throws Exception {
        launch();
        ShadowWebView web = page(0, 8, "<p>page</p>");
        WebAppInterfaceCommands android = (WebAppInterfaceCommands) web.getJavascriptInterface("android");
        // once the core is ready the page's script launches its event daemon
        core.send("ZIBASEREADY");
        // Waits up to 5000 ms for that exact call, trailing space included.
        assertTrue(AppHarness.runUntil(5000, () -> "network.launchBroadcastJSCmdDaemon() ".equals(web.getLastEvaluatedJavascript())));
        WebAppInterfaceNetwork network = (WebAppInterfaceNetwork) web.getJavascriptInterface("network");
        // Robolectric's WebView records evaluated script without running it, so the test makes the
        // daemon call itself.
        network.launchBroadcastJSCmdDaemon();

        // While the script runs, the exit signal logs an info line, sets exitRequested to 1 and
        // queues one JSexitReq event; nextEvent then gives "" once the queue is empty.
        core.send("WEBVIEWEXITSIGNAL:0");
        line("INFO : Previous JavaScript not finished");
        assertEquals(1, android.exitRequested());
        assertTrue(AppHarness.runUntil(5000, () -> JamalertServiceMainActivity.eventQueues[0].size() == 1));
        assertTrue(network.nextEvent().contains("JSexitReq"));
        assertEquals("", network.nextEvent());
        // The queued text shows %3A as a colon and %25 as a percent sign, and no trace of the %0D
        // before the closing brace. The event lands on queue 1 and also on the daemon's queue 0.
        core.send("ZIBASEEVENTFLOW:{\"id\"%3A \"5%25\"%0D}");
        assertTrue(AppHarness.runUntil(5000, () -> JamalertServiceMainActivity.eventQueues[1].size() == 1));
        assertEquals("{\"id\": \"5%\"}", JamalertServiceMainActivity.eventQueues[1].peek());
        assertEquals("{\"id\": \"5%\"}", JamalertServiceMainActivity.eventQueues[0].peek());
        // the next page stops the script and drops its pending events
        web.getWebViewClient().onPageFinished(view, "about:blank");
        line("INFO : Previous Javascript Stopped!");
        assertEquals(0, android.exitRequested());
        assertEquals(0, JamalertServiceMainActivity.eventQueues[0].size());

        // Init loads an empty script wrapper and hides the window.
        core.send("WEBVIEWINIT:0");
        line("WEBVIEWReqTaken:0");
        AppHarness.run(200);
        assertEquals("<script type=\"text/javascript\">//EMPTY SCRIPT\r\n</script>", web.getLastLoadDataWithBaseURL().data);
        assertEquals(View.INVISIBLE, view.getVisibility());

        // remote-control option 8 shows the window (on a device without the action bar menu)
        activity.remoteOptionsAccess = false;
        for (int i = 0; i < 8; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            AppHarness.run(600);
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        AppHarness.run(200);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(AppHarness.toasts().contains("HTML5 window"));
    }

    @Test
    public void scriptHooksGetTheCoreEventsUntilTheNextInit() throws Exception {
        launch();
        ShadowWebView web = page(0, 8, "<p>page</p>");
        ZibaseWebInterface zibase = (ZibaseWebInterface) web.getJavascriptInterface("zibase");
        // The D7 trigger fires on that id at once; the listener uses the sensor filter and waits
        // for the periodic check.
        zibase.addTrigger("D7", "onDoor");
        zibase.addEventListener("onSensor", "sensor");
        // the function hooked on an id fires at once
        core.send("ZIBASEEVENTFLOW:{\"id\"%3A \"S1\", \"type\"%3A \"sensor\"}");
        core.send("ZIBASEEVENTFLOW:{\"id\"%3A \"D7\", \"type\"%3A \"door\"}");
        assertTrue(AppHarness.runUntil(5000, () -> "onDoor('{\"id\": \"D7\", \"type\": \"door\"}');".equals(web.getLastEvaluatedJavascript())));
        // the listener gets on the periodic check the events that its filter lets through
        String sensor = "onSensor('{\"id\": \"S1\", \"type\": \"sensor\"}');";
        // Only S1's event passes the sensor filter; D7's has type door, so onSensor gets S1's
        // event.
        periodicCheck();
        assertEquals(sensor, web.getLastEvaluatedJavascript());

        // a page initialised anew drops the hooks of the script before
        core.send("WEBVIEWINIT:0");
        line("WEBVIEWReqTaken:0");
        core.send("PERIODICCHECKING");
        // This event matches both hooks (id D7, type sensor), so the unchanged last script at 197
        // shows that init dropped them.
        core.send("ZIBASEEVENTFLOW:{\"id\"%3A \"D7\", \"type\"%3A \"sensor\"}");
        periodicCheck();
        assertEquals(sensor, web.getLastEvaluatedJavascript());
    }

    // once the core's events are queued, the periodic check hands them on
    private void periodicCheck() throws Exception {
        // Waits for queue 1 to fill, sends the check, waits for it to drain, then runs 200 ms so
        // the resulting calls land on the view.
        assertTrue(AppHarness.runUntil(5000, () -> JamalertServiceMainActivity.eventQueues[1].size() > 0));
        core.send("PERIODICCHECKING");
        assertTrue(AppHarness.runUntil(5000, () -> JamalertServiceMainActivity.eventQueues[1].isEmpty()));
        AppHarness.run(200);
    }

    // a local HTTP server answering "path status body"; it keeps each request's query or form
    private static HttpServer server(List<String> requests, String... answers) throws Exception {
        // Port 0 picks a free port, read back later through getAddress; backlog 0 means the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String answer : answers) {
            // The split keeps spaces in the body: "/text 200 not json" gives /text, 200 and not
            // json.
            String[] a = answer.split(" ", 3);
            server.createContext(a[0], exchange -> {
                String query = exchange.getRequestURI().getRawQuery();
                // A GET keeps its raw query and a POST its body: the token call records
                // grant_type=x and the data call access_token=abc.
                requests.add(query != null ? query : new String(exchange.getRequestBody().readAllBytes()));
                // The length is a char count, which matches the bytes sent only for ASCII bodies
                // like these.
                exchange.sendResponseHeaders(Integer.parseInt(a[1]), a[2].length());
                exchange.getResponseBody().write(a[2].getBytes());
                exchange.close();
            });
        }
        server.start();
        return server;
    }

    // the call the request hands to the page's script once the answer came back
    private String answer(String query, String token, String dataPath, String tokenUrl) throws Exception {
        String before = shadowOf(view).getLastEvaluatedJavascript();
        // A null token makes the request fetch one from tokenUrl first, posting "grant_type=x".
        assertEquals(1, JamalertServiceMainActivity.webAppOauth2.requestWithToken(JamalertServiceMainActivity.webViews[0],
                query, token, "show", dataPath, "grant_type=x", tokenUrl));
        // != compares references, so the wait ends once the shadow returns a different string
        // object from before.
        assertTrue(AppHarness.runUntil(5000, () -> shadowOf(view).getLastEvaluatedJavascript() != before));
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    @Test
    public void oauthRequestHandsTheValueToTheScript() throws Exception {
        view = AppHarness.launch().findViewById(R.id.webView);
        List<String> requests = new ArrayList<String>();
        HttpServer server = server(requests, "/token 200 {\"access_token\":\"abc\"}",
                "/data 200 {\"body\":{\"devices\":[{\"name\":\"hall\",\"dashboard\":{\"Temperature\":21.5}}]}}");
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The token abc from /token goes as the data query; devices:Temperature finds 21.5 in the
        // devices list and passes it unquoted with true.
        assertEquals("show(21.5, true);", answer(base + "/data", null, "devices:Temperature", base + "/token"));
        assertEquals(List.of("grant_type=x", "access_token=abc"), requests);
        server.stop(0);
    }

    @Test
    public void oauthFailuresGiveTheirMessages() throws Exception {
        view = AppHarness.launch().findViewById(R.id.webView);
        HttpServer server = server(new ArrayList<String>(), "/none 404 {}", "/text 200 not json",
                "/notoken 200 {\"token\":\"x\"}", "/data 200 {\"mode\":\"away\"}");
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        assertEquals("show('HTTP/HTTPS Error code: 404', false);", answer(base + "/none", "t", "all:mode", null));
        assertEquals("show('Oupss! No result.', false);", answer(base + "/text", "t", "all:mode", null));
        // A failing token URL gives the same HTTP error text as a failing data URL.
        assertEquals("show('HTTP/HTTPS Error code: 404', false);", answer(base + "/data", null, "all:mode", base + "/none"));
        // A token answer that isn't JSON gives No Token; JSON without access_token gives Token not
        // Found.
        assertEquals("show('Oupss! No Token.', false);", answer(base + "/data", null, "all:mode", base + "/text"));
        assertEquals("show('Oupss! Token not Found.', false);", answer(base + "/data", null, "all:mode", base + "/notoken"));
        // a value that is no number goes to the script as text
        assertEquals("show('away', true);", answer(base + "/data", "t", "all:mode", null));
        server.stop(0);
    }
}
