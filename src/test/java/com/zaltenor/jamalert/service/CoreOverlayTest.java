/*
 * Drives the app's overlay drawing through core lines and checks the result pixel by pixel. Each
 * test launches the app through AppHarness and connects a core on the configured ports. It then
 * sends lines through send, whose DRAWHTTPSTATUS round trip shows they were handled before pixels
 * of the shared static overlay bitmap are read. One test serves a picture from a local HTTP server
 * that latches hold back, to show that other lines keep flowing during a download.
 */
package com.zaltenor.jamalert.service;

import static com.zaltenor.jamalert.service.CoreLinkTest.await;
import static com.zaltenor.jamalert.service.CoreLinkTest.ink;
import static com.zaltenor.jamalert.service.CoreLinkTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.zaltenor.jamalert.core.CoreStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes the drawing calls really paint, so getPixel returns the colours
 * drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreOverlayTest {

    /**
     * Reads the app's shared overlay bitmap; a value of 0 means a transparent pixel that nothing
     * covered.
     */
    private static int px(int x, int y) {
        return JamalertServiceMainActivity.overlayBitmap.getPixel(x, y);
    }

    // a 20 x 10 picture of one colour, and the public Pictures folder
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static File pictures() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The folder may not exist in a fresh test environment, and writing the picture into it
        // would fail without it.
        dir.mkdirs();
        return dir;
    }

    @Test
    public void coreDrawsOnTheOverlay() throws Exception {
        JamalertServiceMainActivity a = AppHarness.launch();
        CoreStandIn core = CoreLinkTest.connect();
        Files.write(new File(pictures(), "pic.png").toPath(), png(Color.RED));
        send(core, "WRITETEXT:5:Hi ; 20 ; 10 ; 10 ; RED ; 0");
        assertTrue(ink(10, 10, 60, 50) > 0);
        send(core, "FILLTEXT:5 BLUE");
        assertEquals(Color.BLUE, px(12, 12));
        send(core, "DELETETEXT:5");
        assertEquals(0, ink(0, 0, 80, 60));
        send(core, "DRAWPICT:pic.png 0 100 40 20");
        // The picture is drawn in the box x 0 to 40, y 100 to 120, so (35, 115) lies inside it.
        assertEquals(Color.RED, px(35, 115));
        send(core, "FILLPICT:pic.png 0 100 40 20 GREEN");
        assertEquals(Color.GREEN, px(35, 115));
        send(core, "CLEARPICT:pic.png 0 100 40 20", "DRAWAPK:jamalert318_red 100 100 40 40");
        // CLEARPICT empties exactly that box, while the APK drawable at 100,100 sized 40 by 40
        // covers its centre (120, 120).
        assertEquals(0, ink(0, 100, 40, 120));
        assertTrue(px(120, 120) != 0);
        send(core, "FILLAPK:jamalert318 100 100 40 40 YELLOW");
        assertEquals(Color.YELLOW, px(120, 120));
        // a name that starts with a digit is a Z-Wave picture of the assets
        send(core, "CLEARAPK:jamalert318 100 100 40 40", "DRAWAPK:000 200 100 20 20");
        assertEquals(0, ink(100, 100, 140, 140));
        assertEquals(Color.BLUE, px(210, 110));
        // The circle is centred at (50, 300), the rectangle spans x 100 to 130 and y 300 to 330,
        // and the line runs along y 400 from x 0 to 300, so each probed pixel lies on its shape.
        send(core, "DRAWFORM:circle 50 300 20 MAGENTA", "DRAWFORM:100 300 30 30 #123456", "DRAWLINE:0 400 300 400 CYAN");
        assertEquals(Color.MAGENTA, px(50, 300));
        assertEquals(0xff123456, px(110, 310));
        assertEquals(Color.CYAN, px(150, 400));
        // The main image view must show the overlay bitmap itself, so later drawings appear
        // without setting it again.
        assertEquals(JamalertServiceMainActivity.overlayBitmap, ((BitmapDrawable) a.mainImage.getDrawable()).getBitmap());
        // a drawing followed by another line in one chunk is shown too
        a.mainImage.setImageDrawable(null);
        send(core, "DRAWLINE:0 410 300 410 CYAN\nTTSMSG:drawn");
        assertEquals(JamalertServiceMainActivity.overlayBitmap, ((BitmapDrawable) a.mainImage.getDrawable()).getBitmap());

        send(core, "SETBCK:pic.png", "IMG0:jamalert318_red");
        assertEquals(Color.RED, ((BitmapDrawable) a.findViewById(R.id.relative).getBackground()).getBitmap().getPixel(5, 5));
        assertEquals(R.drawable.jamalert318_red, shadowOf(((ImageView) a.findViewById(R.id.imageView0)).getDrawable()).getCreatedFromResId());
        // originalBck brings back the background resource in place of the stored picture.
        send(core, "SETBCK:originalBck");
        assertEquals(R.drawable.app_background, shadowOf(a.findViewById(R.id.relative).getBackground()).getCreatedFromResId());
    }

    @Test
    public void coreDrawsPicturesFromTheWeb() throws Exception {
        JamalertServiceMainActivity a = AppHarness.launch();
        CoreStandIn core = CoreLinkTest.connect();
        pictures();
        byte[] picture = png(Color.GREEN);
        // asked opens once the server gets the request, and answer holds the reply back, so the
        // download stays pending for as long as the test needs.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, picture.length);
            exchange.getResponseBody().write(picture);
            exchange.close();
        });
        server.start();
        // The port's colon is sent as %3A, presumably so it is not read as one of the colons that
        // separate the line's fields.
        String site = "127.0.0.1%3A" + server.getAddress().getPort() + "/cam.png";
        try {
            core.send("DRAWHTTP:" + site + ":web:0 200 40 20");
            assertTrue(AppHarness.runUntil(5000, () -> asked.getCount() == 0));
            // while it downloads, the status gets no answer
            core.send("DRAWHTTPSTATUS");
            core.send("MAKETOAST:0:behind");
            assertTrue(AppHarness.runUntil(3000, () -> AppHarness.toasts().contains("behind")));
            assertFalse(a.httpReady);
            answer.countDown();
            assertEquals("DRAWHTTPREADY:ready", await(core, "DRAWHTTP"));
            assertEquals(Color.GREEN, px(35, 215));
            // credentials serve their own download alone
            core.send("DRAWHTTP:bob:pw:" + site + ":web2:0 300 40 20");
            assertEquals("DRAWHTTPREADY:ready", await(core, "DRAWHTTP"));
            // After the download with credentials, no default Authenticator is left set for later
            // connections.
            assertEquals(null, Authenticator.getDefault());
            // DRAWHTTPT draws a picture already stored without asking the server again
            server.removeContext("/");
            core.send("DRAWHTTPT:" + site + ":web:0 250 40 20");
            assertEquals("DRAWHTTPREADY:ready", await(core, "DRAWHTTP"));
            assertEquals(Color.GREEN, px(35, 265));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void textSlotsColoursAndMissingPictures() throws Exception {
        JamalertServiceMainActivity a = AppHarness.launch();
        CoreStandIn core = CoreLinkTest.connect();
        // a slot written again loses its old text; filling or deleting a free slot does nothing
        send(core, "WRITETEXT:3:Wide wide text ; 20 ; 10 ; 10 ; GREEN ; 0", "WRITETEXT:3:I ; 20 ; 10 ; 10 ; #00FF00 ; 0");
        String[] slot = a.textBySlot.get(3).split(" ");
        // The test takes the slot's first and third fields as the left edge and width, so right is
        // where the short text "I" ends; no ink beyond it shows the wide text was erased.
        int right = Integer.parseInt(slot[0]) + Integer.parseInt(slot[2]);
        assertTrue(ink(0, 0, right, 60) > 0);
        assertEquals(0, ink(right, 0, 320, 60));
        send(core, "FILLTEXT:4 RED", "DELETETEXT:4");
        assertEquals(null, a.textBySlot.get(4));
        // a background colour behind the text
        send(core, "WRITETEXT:6:B ; 20 ; 100 ; 100 ; WHITE ; #FF0000");
        // (101, 101) lies just inside the text's top left corner at 100,100, where only the
        // background colour shows.
        assertEquals(Color.RED, px(101, 101));
        // missing pictures are reported; an unknown drawable is not drawn
        assertEquals(Arrays.asList("ERROR: NoPictureFound none.png"),
                send(core, "DRAWPICT:none.png 0 0", "DRAWAPK:no_such_drawable 0 0 10 10"));
        // a Z-Wave picture a.b.c.png falls back to a.c.png, a.png and then 000.png
        send(core, "DRAWAPK:006.1.2.png 200 100 20 20");
        // The same blue as the 000 picture shows that the fallback chain ends at 000.png.
        assertEquals(Color.BLUE, px(210, 110));
    }
}
