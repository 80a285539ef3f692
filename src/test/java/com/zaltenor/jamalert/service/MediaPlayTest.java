package com.zaltenor.jamalert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;

import com.zaltenor.jamalert.core.CoreStandIn;
import com.zaltenor.jamalert.service.support.PortConfig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayTest {

    static CoreStandIn core() throws Exception {
        int[] ports = PortConfig.load();
        CoreStandIn core = new CoreStandIn(ports[0], ports[1]);
        core.connect();
        return core;
    }

    // sends the line and waits for the app's answer line
    static void send(CoreStandIn core, String line, String answer) throws Exception {
        core.send(line);
        for (String got = core.nextLine(10000); !answer.equals(got); got = core.nextLine(10000)) {
            assertNotNull("no " + answer, got);
        }
    }

    // the service Android starts for the app's next startService
    static MuzakService service() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(MuzakService.class.getName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        return Robolectric.buildService(MuzakService.class, intent).create().startCommand(0, 1).get();
    }

    static String source(String s) {
        return shadowOf(MuzakService.mediaPlayer).getDataSource().toString();
    }

    @Test
    public void explore() throws Exception {
        File song = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "song.mp3");
        song.getParentFile().mkdirs();
        song.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(song)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        JamalertServiceMainActivity activity = AppHarness.launch();
        CoreStandIn core = core();
        send(core, "PLAYMUOFF:song", "PLAYReady_MUOFF");
        MuzakService s = service();
        System.out.println("PLAYER " + MuzakService.mediaPlayer + " " + (MuzakService.mediaPlayer == null ? "" : shadowOf(MuzakService.mediaPlayer).getState()));
        System.out.println("TOASTS " + AppHarness.toasts());
        AppHarness.run(1500);
        System.out.println("PLAYER " + MuzakService.mediaPlayer + " stopped " + shadowOf(s).isStoppedBySelf());
        core.send("SHOWFAV:music");
        Thread.sleep(1000);
        System.out.println("ACT " + shadowOf(activity).getNextStartedActivityForResult());
        core.send("LOADFAV:video:nosuch");
        Thread.sleep(1000);
        AppHarness.run(100);
        System.out.println("TOASTS " + AppHarness.toasts());
        core.close();
    }
}
