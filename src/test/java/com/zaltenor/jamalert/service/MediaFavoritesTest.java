/*
 * Drives the app's favourites commands through a core connection and checks the results in the
 * app's shared preferences, its toasts and the media it starts. Music favourites are kept in the
 * Music_Prefs file and video favourites in Video_Prefs, each keyed by the favourite's name with
 * the absolute path as value. The tests either write these files directly or send ADDTOFAV and
 * read them back. Helpers from MediaPlayTest create the media files, wait for answers, and build
 * the music service and the started activities. Each test launches the app before connecting the
 * core.
 */
package com.zaltenor.jamalert.service;

import static com.zaltenor.jamalert.service.MediaPlayTest.assertPlays;
import static com.zaltenor.jamalert.service.MediaPlayTest.content;
import static com.zaltenor.jamalert.service.MediaPlayTest.core;
import static com.zaltenor.jamalert.service.MediaPlayTest.file;
import static com.zaltenor.jamalert.service.MediaPlayTest.request;
import static com.zaltenor.jamalert.service.MediaPlayTest.send;
import static com.zaltenor.jamalert.service.MediaPlayTest.service;
import static com.zaltenor.jamalert.service.MediaPlayTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.VideoView;

import com.zaltenor.jamalert.core.CoreStandIn;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaFavoritesTest {

    /**
     * These tests start the same static player as MediaPlayTest, so they need the same reset.
     */
    @After
    public void stopMusic() {
        MuzakService.stopPlayer();
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; the files are opened by the same names the app uses, so the
     * test and the app share their contents.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /**
     * True only for an exact count of that text. Toasts pile up over a whole test, so waiting for
     * 2 holds out for a second toast instead of passing on the first.
     */
    private static boolean toasted(String text, int times) {
        return Collections.frequency(AppHarness.toasts(), text) == times;
    }

    // the song saved as the music favourite "hit", the clip as the video favourite "film"
    private static void saveFavorites(File song, File clip) {
        // commit writes at once, so both favourites are stored before the app is launched.
        prefs("Music_Prefs").edit().putString("hit", song.getAbsolutePath()).commit();
        prefs("Video_Prefs").edit().putString("film", clip.getAbsolutePath()).commit();
    }

    // opens the list main started for SHOWFAV, taps the favourite and hands its answer back to main
    private static void choose(JamalertServiceMainActivity main, String name) throws Exception {
        // Waits up to 10 s for the request with code 1, the one that SHOWFAV leads to in these
        // tests.
        ShadowActivity.IntentForResult request = request(1);
        ListFavorites list = Robolectric.buildActivity(ListFavorites.class, request.intent).setup().get();
        // Clicks the first row whose text contains the name, so a name that is part of another
        // would pick whichever row comes first.
        shadowOf((ListView) content(list)).clickFirstItemContainingText(name);
        // Tapping a row must finish the list; otherwise it has no result to pass on.
        assertTrue(list.isFinishing());
        // Robolectric does not return results between activities by itself, so the list's result
        // code and intent are handed to main as Android would on return.
        shadowOf(main).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void addToFavSavesMusicAndVideo() throws Exception {
        File song = file(Environment.DIRECTORY_MUSIC, "song.mp3");
        File clip = file(Environment.DIRECTORY_MOVIES, "clip.mp4");
        AppHarness.launch();
        CoreStandIn core = core();
        // The music favourite is given by file name only, yet its saved value must be the full
        // path in the music folder; the video favourite is given by its full path. The .mp3 lands
        // in Music_Prefs and the .mp4 in Video_Prefs.
        send(core, "ADDTOFAV:hit song.mp3", () -> song.getAbsolutePath().equals(prefs("Music_Prefs").getString("hit", null)));
        send(core, "ADDTOFAV:film " + clip.getAbsolutePath(),
                () -> clip.getAbsolutePath().equals(prefs("Video_Prefs").getString("film", null)));
        core.close();
    }

    @Test
    public void removeFromFavRemovesOneOrAll() throws Exception {
        prefs("Music_Prefs").edit().putString("a", "/a.mp3").putString("b", "/b.mp3").commit();
        prefs("Video_Prefs").edit().putString("c", "/c.mp4").putString("d", "/d.mp4").commit();
        AppHarness.launch();
        CoreStandIn core = core();
        // Waiting for the toast first means the removal has happened before the preferences are
        // read; of a and b, only b must remain.
        send(core, "REMOVEFROMFAV:music a", () -> toasted("Remove from Favorites", 1));
        assertEquals(Collections.singleton("b"), prefs("Music_Prefs").getAll().keySet());
        // The name all clears every video favourite; the count is 2 because the earlier removal
        // already toasted once.
        send(core, "REMOVEFROMFAV:video all", () -> toasted("Remove from Favorites", 2));
        assertTrue(prefs("Video_Prefs").getAll().isEmpty());
        core.close();
    }

    @Test
    public void showFavListsThemAndPlaysTheChosenOne() throws Exception {
        File song = file(Environment.DIRECTORY_MUSIC, "song.mp3");
        File clip = file(Environment.DIRECTORY_MOVIES, "clip.mp4");
        saveFavorites(song, clip);
        JamalertServiceMainActivity main = AppHarness.launch();
        CoreStandIn core = core();
        // SHOWFAV is sent without awaiting an answer line; choose waits for the list request
        // itself.
        core.send("SHOWFAV:music");
        choose(main, "hit");
        // Choosing a music favourite starts the music service, which is built here so that its
        // player exists.
        service();
        assertPlays(DataSource.toDataSource(main, Uri.fromFile(song)));
        core.send("SHOWFAV:video");
        choose(main, "film");
        // A video favourite opens VideoPlayer with request code 2 instead of going through the
        // music service.
        assertEquals(clip.getAbsolutePath(), shadowOf((VideoView) content(started(VideoPlayer.class, 2))).getVideoPath());
        core.close();
    }

    @Test
    public void loadFavPlaysASavedOne() throws Exception {
        File song = file(Environment.DIRECTORY_MUSIC, "song.mp3");
        File clip = file(Environment.DIRECTORY_MOVIES, "clip.mp4");
        saveFavorites(song, clip);
        AppHarness.launch();
        CoreStandIn core = core();
        // LOADFAV takes the type and the name separated by colons, and answers PLAYReady_FAV for
        // both types.
        send(core, "LOADFAV:music:hit", "PLAYReady_FAV");
        service();
        assertPlays(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(song)));
        send(core, "LOADFAV:video:film", "PLAYReady_FAV");
        assertEquals(clip.getAbsolutePath(), shadowOf((VideoView) content(started(VideoPlayer.class, 2))).getVideoPath());
        core.close();
    }

    @Test
    public void missingFilesOnlineLinksDuplicatesAndUnknownNames() throws Exception {
        File song = file(Environment.DIRECTORY_MUSIC, "song.mp3");
        // other.mp3 exists, so the second ADDTOFAV under the name hit below is refused because the
        // name is taken, not because the file is missing.
        file(Environment.DIRECTORY_MUSIC, "other.mp3");
        AppHarness.launch();
        CoreStandIn core = core();
        // A missing file is refused whatever its type: nosuch.mp3 and nosuch.mp4 each add one
        // toast, and PLAYMUOFF of a missing song adds the third.
        send(core, "ADDTOFAV:x nosuch.mp3", () -> toasted("File unreachable", 1));
        send(core, "ADDTOFAV:y nosuch.mp4", () -> toasted("File unreachable", 2));
        send(core, "PLAYMUOFF:nosuch", () -> toasted("File unreachable", 3));
        // The service is still started for the missing song, but it holds no player and stops
        // itself.
        MuzakService service = service();
        assertNull(MuzakService.mediaPlayer);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A link is refused with its own toast even though it ends in .mp3.
        send(core, "ADDTOFAV:radio www.radio.test/live.mp3", () -> toasted("Cannot add online links", 1));
        send(core, "ADDTOFAV:hit song.mp3", () -> prefs("Music_Prefs").contains("hit"));
        // The duplicate name keeps the first path, as the next assertion shows.
        send(core, "ADDTOFAV:hit other.mp3", () -> toasted("Already in Favorites", 1));
        assertEquals(song.getAbsolutePath(), prefs("Music_Prefs").getString("hit", null));
        // None of the refused adds wrote a key.
        assertFalse(prefs("Music_Prefs").contains("x") || prefs("Video_Prefs").contains("y") || prefs("Music_Prefs").contains("radio"));
        // Removing a name that isn't stored only shows a toast.
        send(core, "REMOVEFROMFAV:video nosuch", () -> toasted("Key doesn't exist", 1));
        // LOADFAV answers PLAYReady_FAV even for an unknown name. Its toast spells Unreachable
        // with a capital U, so it is counted apart from the add toast. It may come after the
        // answer, hence the wait; the count is 2 here and 3 after the music case.
        send(core, "LOADFAV:video:nosuch", "PLAYReady_FAV");
        assertTrue(AppHarness.runUntil(5000, () -> toasted("File Unreachable", 2)));
        send(core, "LOADFAV:music:nosuch", "PLAYReady_FAV");
        // For music, the service still starts and ends up with no player.
        service();
        assertNull(MuzakService.mediaPlayer);
        assertTrue(toasted("File Unreachable", 3));
        core.close();
    }
}
