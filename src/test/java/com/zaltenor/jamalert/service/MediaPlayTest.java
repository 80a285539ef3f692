/*
 * Plays media in the app by sending command lines from a core connection, then checks the music
 * service's static media player, the started video activities and the system settings.
 * Robolectric's ShadowMediaPlayer is given a duration for each source a test expects, so playback
 * can reach its end as the main looper runs. Commands are sent either waiting for the app's
 * PLAYReady_ answer line or until a condition holds. After a play command, service() builds the
 * music service from the intent the app queued, because Robolectric starts no service by itself.
 * The static helpers are shared with MediaFavoritesTest.
 */
package com.zaltenor.jamalert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.zaltenor.jamalert.core.CoreStandIn;
import com.zaltenor.jamalert.service.support.PortConfig;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayTest {

    /**
     * Builds a core connection on the two port numbers from PortConfig and connects it; every test
     * here launches the app before calling this.
     */
    static CoreStandIn core() throws Exception {
        int[] ports = PortConfig.load();
        CoreStandIn core = new CoreStandIn(ports[0], ports[1]);
        core.connect();
        return core;
    }

    // sends the core line and waits for the app's answer line
    static void send(CoreStandIn core, String line, String answer) throws Exception {
        core.send(line);
        // Reads lines with a 10 s limit each and skips any other lines until the expected answer
        // arrives. A null line cannot equal the answer, so it reaches the assertion and fails with
        // "no" followed by the answer.
        for (String got = core.nextLine(10000); !answer.equals(got); got = core.nextLine(10000)) {
            assertNotNull("no " + answer, got);
        }
    }

    // sends the core line and runs the main looper until the condition holds
    static void send(CoreStandIn core, String line, BooleanSupplier until) throws Exception {
        core.send(line);
        // If 10 s pass without the condition, the sent line itself becomes the failure message.
        assertTrue(line, AppHarness.runUntil(10000, until));
    }

    // the player is static: no test leaves it to the next one
    @After
    public void stopMusic() {
        MuzakService.stopPlayer();
    }

    // a file of that name in a public folder, and the media player's source for it (1 s long)
    static File file(String folder, String name) throws Exception {
        // A file in the shared public folder of that type, for example Music for songs, where the
        // app finds it by name in these tests.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        file.getParentFile().mkdirs();
        // An empty file is enough, since ShadowMediaPlayer plays from the media info registered
        // below rather than from the file's bytes.
        file.createNewFile();
        // The info is keyed by the file's uri, so the app must hand the player this same uri;
        // MediaInfo(1000, 0) is 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                new MediaInfo(1000, 0));
        return file;
    }

    /**
     * Registers an online url as a 1 s source, so the player can play a link without any network.
     */
    static DataSource link(String url) {
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url));
        ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(1000, 0));
        return source;
    }

    // the music service as Android starts it for the app's next startService
    static MuzakService service() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] found = new Intent[1];
        assertTrue(AppHarness.runUntil(10000, () -> {
            Intent intent;
            // Drains the queued service starts and skips other services until one for MuzakService
            // appears; the one-slot array carries the result out of the lambda.
            while (found[0] == null && (intent = app.getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(MuzakService.class.getName())) found[0] = intent;
            }
            return found[0] != null;
        }));
        // Creates the service and calls onStartCommand with flags 0 and start id 1, as Android
        // would for that intent.
        return Robolectric.buildService(MuzakService.class, found[0]).create().startCommand(0, 1).get();
    }

    // the app's raw sound "error" (0.2 s)
    static DataSource errorSound() {
        DataSource error = DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.error);
        ShadowMediaPlayer.addMediaInfo(error, new MediaInfo(200, 0));
        return error;
    }

    static void assertPlays(DataSource source) {
        assertNotNull(MuzakService.mediaPlayer);
        // Checks both the source and the STARTED state, so a player that was only prepared, or one
        // set to a different uri, fails.
        assertEquals(source, shadowOf(MuzakService.mediaPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(MuzakService.mediaPlayer).getState());
    }

    // plays to the end; the service's completion listener releases the player and stops the service
    static void assertEndsAndStops(MuzakService service) {
        // 1200 ms outlasts the 1000 ms files and links registered above, so the completion has run
        // by now.
        AppHarness.run(1200);
        assertNull(MuzakService.mediaPlayer);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // the next activity main started of that class, built as Android starts it
    static <T extends Activity> T started(Class<T> type, int requestCode) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent = app.getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(type.getName())) intent = app.getNextStartedActivity();
        // A negative request code means the activity is not matched against main's requests for a
        // result, as for the YouTube players below.
        if (requestCode >= 0) assertEquals(intent, request(requestCode).intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // the next request main started with that request code (others, as the TTS check, are skipped)
    static ShadowActivity.IntentForResult request(int requestCode) throws Exception {
        // appContext is cast to main's Activity, whose shadow records each startActivityForResult.
        ShadowActivity main = shadowOf((Activity) JamalertServiceMainActivity.appContext);
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        assertTrue(AppHarness.runUntil(10000, () -> {
            ShadowActivity.IntentForResult next;
            while (found[0] == null && (next = main.getNextStartedActivityForResult()) != null) {
                if (next.requestCode == requestCode) found[0] = next;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    static <V> V content(Activity activity) {
        // The first child of the content frame is the view the activity set as its content; the
        // cast to V is unchecked, so a wrong type only fails where the value is used.
        return (V) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    // Android stops the activity when the user leaves it
    static void leave(Activity activity) {
        ((Instrumentation) ReflectionHelpers.getField(activity, "mInstrumentation")).callActivityOnStop(activity);
    }

    @Test
    public void playMuOffPlaysSongsFromTheMusicFolder() throws Exception {
        File song = file(Environment.DIRECTORY_MUSIC, "song.mp3");
        File other = file(Environment.DIRECTORY_MUSIC, "other.mp3");
        AppHarness.launch();
        CoreStandIn core = core();
        // PLAYMUOFF finds a music-folder song with or without its extension, as song here and
        // other.mp3 below show.
        send(core, "PLAYMUOFF:song", "PLAYReady_MUOFF");
        MuzakService service = service();
        assertPlays(DataSource.toDataSource(service, Uri.fromFile(song)));
        assertEndsAndStops(service);
        // the next song is the one played, not the first again
        send(core, "PLAYMUOFF:other.mp3", "PLAYReady_MUOFF");
        service();
        assertPlays(DataSource.toDataSource(service, Uri.fromFile(other)));
        core.close();
    }

    @Test
    public void playMuOnAndPlayRadioPlayOnlineLinks() throws Exception {
        // Both links are registered before launch; the tune is played to its end and the radio is
        // checked while it plays.
        link("http://music.test/tune.mp3");
        DataSource radio = link("http://radio.test/live");
        AppHarness.launch();
        CoreStandIn core = core();
        // The url arrives with %3A for the colon; the registered source has a plain colon, so the
        // app must decode it before the player gets it.
        send(core, "PLAYMUON:http%3A//music.test/tune.mp3", "PLAYReady_MUON");
        assertEndsAndStops(service());
        send(core, "PLAYRADIO:http%3A//radio.test/live", "PLAYReady_RADIO");
        service();
        assertPlays(radio);
        core.close();
    }

    @Test
    public void errorAndPlayApkPlayTheAppSounds() throws Exception {
        DataSource error = errorSound();
        AppHarness.launch();
        CoreStandIn core = core();
        // ERROR has no answer line, so the test waits for the service instead.
        core.send("ERROR");
        MuzakService service = service();
        assertPlays(error);
        assertEndsAndStops(service);
        send(core, "PLAYAPK:error", "PLAYReady_APK");
        service = service();
        assertPlays(error);
        assertEndsAndStops(service);
        // an unknown sound plays nothing
        send(core, "PLAYAPK:nosuch", "PLAYReady_APK");
        service = service();
        // The service still starts for the unknown sound but holds no player and stops itself.
        assertNull(MuzakService.mediaPlayer);
        assertTrue(shadowOf(service).isStoppedBySelf());
        core.close();
    }

    @Test
    public void aSoundInterruptsTheMusicWhichThenStartsAgain() throws Exception {
        File song = file(Environment.DIRECTORY_MUSIC, "song.mp3");
        DataSource music = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(song));
        DataSource error = errorSound();
        AppHarness.launch();
        CoreStandIn core = core();
        send(core, "PLAYMUOFF:song", "PLAYReady_MUOFF");
        service();
        core.send("ERROR");
        service();
        assertPlays(error);
        // 300 ms is past the 200 ms error sound; its end leads to another service start, which
        // resumes the song.
        AppHarness.run(300);
        service();
        assertPlays(music);
        // music asked for during a sound waits for its end
        core.send("ERROR");
        service();
        // The song request during the sound is still answered, but the error sound keeps playing.
        send(core, "PLAYMUOFF:song", "PLAYReady_MUOFF");
        service();
        assertPlays(error);
        AppHarness.run(300);
        // The song follows once the sound ends, with no further service start awaited.
        assertPlays(music);
        core.close();
    }

    @Test
    public void stopMusicAndLeavingTheAppStopIt_musicBackKeepsIt() throws Exception {
        file(Environment.DIRECTORY_MUSIC, "song.mp3");
        JamalertServiceMainActivity activity = AppHarness.launch();
        CoreStandIn core = core();
        send(core, "PLAYMUOFF:song", "PLAYReady_MUOFF");
        service();
        android.content.Intent[] stopped = new android.content.Intent[1];
        // STOPMUSIC must both clear the static player and stop the service; the stopped intent is
        // kept to check that it names MuzakService.
        send(core, "STOPMUSIC", () -> MuzakService.mediaPlayer == null
                && (stopped[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null);
        assertEquals(MuzakService.class.getName(), stopped[0].getComponent().getClassName());
        // the app goes to the background: the music goes on only after MUSICBACK:true
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), 1, null);
        // The app's process is the only one listed and has cached importance, so the
        // ActivityManager reports the app as not in the foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        core.send("MUSICBACK:true");
        send(core, "PLAYMUOFF:song", "PLAYReady_MUOFF");
        service();
        // With MUSICBACK:true, stopping the activity leaves the player running.
        leave(activity);
        assertNotNull(MuzakService.mediaPlayer);
        core.send("MUSICBACK:false");
        send(core, "PLAYMUOFF:song", "PLAYReady_MUOFF");
        service();
        // After MUSICBACK:false, the same stop releases the player.
        leave(activity);
        assertNull(MuzakService.mediaPlayer);
        core.close();
    }

    @Test
    public void videosPlayAndStop() throws Exception {
        File clip = file(Environment.DIRECTORY_MOVIES, "clip.mp4");
        AppHarness.launch();
        CoreStandIn core = core();
        send(core, "PLAYVIDOFF:clip.mp4", "PLAYReady_VIDOFF");
        // An offline video opens VideoPlayer with request code 2, and the file's absolute path
        // becomes its video path.
        VideoPlayer video = started(VideoPlayer.class, 2);
        assertEquals(clip.getAbsolutePath(), shadowOf((VideoView) content(video)).getVideoPath());
        // STOPVIDEO finishes that same activity.
        send(core, "STOPVIDEO", () -> video.isFinishing());
        send(core, "PLAYVIDON:http%3A//video.test/a.mp4", "PLAYReady_VIDON");
        VideoPlayer online = started(VideoPlayer.class, 2);
        // An online video is set by uri, decoded from its %3A form.
        assertEquals("http://video.test/a.mp4", shadowOf((VideoView) content(online)).getVideoURIString());
        send(core, "PLAYOUTUBE:https%3A//www.youtube.com/watch?v=x", "PLAYReady_YOUTUBE");
        // A YouTube link opens VideoPlayer with no result request, hence -1; the HD form opens
        // YoutubePlayer, whose WebView loads the url.
        VideoPlayer utube = started(VideoPlayer.class, -1);
        assertEquals("https://www.youtube.com/watch?v=x", shadowOf((VideoView) content(utube)).getVideoURIString());
        send(core, "PLAYOUTUBEHD:https%3A//www.youtube.com/watch?v=y", "PLAYReady_YOUTUBE");
        YoutubePlayer hd = started(YoutubePlayer.class, -1);
        assertEquals("https://www.youtube.com/watch?v=y", shadowOf((WebView) content(hd)).getLastLoadedUrl());
        send(core, "STOPYOUTUBEHD", () -> hd.isFinishing());
        core.close();
    }

    @Test
    public void setVolumeAndSetBrightness() throws Exception {
        JamalertServiceMainActivity activity = AppHarness.launch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        CoreStandIn core = core();
        // Only the music stream volume, the first number, is checked.
        send(core, "SETVOLUME:3 0", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 3);
        // Brightness is read back from system settings, with 0 when it is unset.
        send(core, "SETBRIGHTNESS:77",
                () -> Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0) == 77);
        core.close();
    }
}
