package com.zaltenor.jamalert.service;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import com.zaltenor.jamalert.core.CoreStandIn;
import com.zaltenor.jamalert.service.support.PortConfig;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreScratchTest {
    static void dump(CoreStandIn core) throws Exception {
        String l;
        while ((l = core.nextLine(0)) != null) System.out.println("APP> " + l);
    }
    static void png(String name) throws Exception {
        try (FileOutputStream o = new FileOutputStream("/tmp/i4/" + name + ".png")) {
            JamalertServiceMainActivity.overlayBitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
    @Test
    public void probe() throws Exception {
        long t0 = System.currentTimeMillis();
        JamalertServiceMainActivity a = AppHarness.launch();
        System.out.println("launch ms " + (System.currentTimeMillis() - t0));
        int[] p = PortConfig.load();
        CoreStandIn core = new CoreStandIn(p[0], p[1]);
        core.connect();
        AppHarness.run(500);
        System.out.println("remoteOptionsAccess=" + a.remoteOptionsAccess + " actionBar=" + a.actionBar + " bitmap=" + JamalertServiceMainActivity.overlayBitmap.getWidth() + "x" + JamalertServiceMainActivity.overlayBitmap.getHeight() + " tts=" + a.ttsReady);
        core.send("ZIBASEREADY");
        AppHarness.runUntil(3000, () -> JamalertServiceMainActivity.zibaseReady);
        a.remoteOptionsAccess = false;
        for (int i = 0; i < 3; i++) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            AppHarness.run(600);
            System.out.println("menuOption=" + a.menuOption);
            png("opt" + a.menuOption);
        }
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        AppHarness.run(600);
        png("opt3sel");
        System.out.println("toasts " + AppHarness.toasts());
        dump(core);
        System.out.println("total ms " + (System.currentTimeMillis() - t0));
    }
}
