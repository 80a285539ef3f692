package com.zaltenor.jamalert.service;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shortcut list. Rows come from userFilesDir/shortcuts.txt (the scripts write it with the file
 * bridge), one "name;icon;command" line each, shown in item11, item14 and item15. The command is
 * "shortcut:MODE" (ask with the dialog of that mode) or "execute:MODE" (run its first action at
 * once). The actions switch the device labelled with the shortcut's name through the core.
 * Boolean extras "noTitle" and "finishOnClose" set the dialog's look and what its close button does.
 */
public class ListShorcuts extends Activity {

    /**
     * Set on every onCreate, so it always holds the list created last.
     */
    static Context shortcutContext;
    boolean noTitle;
    boolean finishOnClose;
    int iconResId;
    private ShortcutMessageHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shortcutContext = this;
        noTitle = getIntent().getBooleanExtra("noTitle", false);
        finishOnClose = getIntent().getBooleanExtra("finishOnClose", false);
        handler = new ShortcutMessageHandler(this);
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(JamalertServiceMainActivity.userFilesDir + "shortcuts.txt"));
            String line;
            while ((line = reader.readLine()) != null) {
                // With a limit of 3, any further ';' stays in the command.
                // "Lamp;lamp.png;shortcut:2" gives name "Lamp", icon "lamp.png", command
                // "shortcut:2". Lines with fewer than three fields are skipped.
                String[] fields = line.split(";", 3);
                if (fields.length < 3) continue;
                Map<String, String> row = new HashMap<String, String>();
                row.put("name", fields[0]);
                row.put("icon", fields[1]);
                row.put("command", fields[2]);
                rows.add(row);
            }
            reader.close();
        } catch (IOException e) {
            Log.d("Jamalert", "no shortcuts: " + e);
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new SimpleAdapter(this, rows, R.layout.list_item,
                new String[] {"name", "icon", "command"}, new int[] {R.id.item11, R.id.item14, R.id.item15}));
        listView.setOnItemClickListener(new ShortcutItemClickListener(this));
        setContentView(listView);
    }

    // "lamp.png" from "icons/lamp.png"
    static String iconBaseName(String path) {
        // When there is no '/', lastIndexOf gives -1 and the whole path is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    final void launchShortcut(String icon, String name, String command) {
        // Builds the text handleShortcut parses. For example, "shortcut:2" with icon "lamp.png"
        // and name "Lamp" gives "shortcut:2:lamp.png:Lamp".
        handler.obtainMessage(0, command + ":" + icon + ":" + name).sendToTarget();
    }

    // message: "shortcut|execute:MODE:icon:name"
    final void handleShortcut(String message, boolean execute) {
        // A limit of 4 keeps any ':' inside the name, but the icon must not contain one. parts[1]
        // must be a number, or parseInt throws NumberFormatException.
        String[] parts = message.split(":", 4);
        int mode = Integer.parseInt(parts[1]);
        // Execute runs action 1 at once. Otherwise the dialog for the mode is built on the UI
        // thread.
        if (execute)
            runShortcutMode(this, parts[2], parts[3], mode, 1);
        else
            runOnUiThread(new ShortcutDialogRunnable(this, mode, parts[2], parts[3]));
    }

    // action 1: ON (Launch in mode 1), 2: OFF, 3: ON then OFF, or in mode 3 the emulated
    // detection, sent as the device's alert line
    static void runShortcutMode(ListShorcuts owner, String iconName, String title, int mode, int action) {
        Log.d("Jamalert", "shortcut " + title + " mode " + mode + " action " + action);
        // Actions 1 and 2 ignore the mode. Only action 3 looks at it.
        if (action == 1) {
            JamalertServiceMainActivity.sendOnOn(title);
        } else if (action == 2) {
            JamalertServiceMainActivity.sendOnOff(title);
        } else if (mode == 3) {
            JamalertServiceMainActivity.sendCommand("SCRIPT:sev 0 [" + title + "]", 0);
        } else {
            JamalertServiceMainActivity.sendOnOn(title);
            JamalertServiceMainActivity.sendOnOff(title);
        }
    }
}
