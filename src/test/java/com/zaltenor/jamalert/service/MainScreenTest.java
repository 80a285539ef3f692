/*
 * Checks the main screen after launch with Robolectric. The logo is greyed because the test host
 * finds no internet, and the jam threshold starts at 7. Of the ten cursors, only the one at the
 * threshold uses the coloured drawable, and all ten level bars are transparent grey. The Options
 * button has a click listener, and the action bar is showing.
 */
package com.zaltenor.jamalert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Reads the resource id the view's drawable was created from, through its Robolectric shadow,
     * so the assertions compare resource ids rather than images.
     */
    private static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startsWithLogoCursorsLevelBarsAndOptionsButton() {
        JamalertServiceMainActivity activity = AppHarness.launch();
        // Runs the main looper for 500 ms so the startup work, including the internet check, has
        // finished before anything is asserted.
        AppHarness.run(500);

        ImageView logo = activity.findViewById(R.id.imageView0);
        assertEquals(View.VISIBLE, logo.getVisibility());
        // this host has no ping, so the app finds no internet and greys its logo
        assertTrue(activity.internetNotDetected);
        assertEquals(R.drawable.jamalert318_grey, drawable(logo));
        int threshold = JamalertServiceMainActivity.jamThreshold;
        assertEquals(7, threshold);
        // The ten cursors and ten level bars are looked up by name, imageCursor1 to imageLevel10;
        // with threshold 7, only imageCursor7 must show cursor_jamalert.
        for (int i = 1; i <= 10; i++) {
            ImageView cursor = activity.findViewById(activity.getResources().getIdentifier("imageCursor" + i, "id", activity.getPackageName()));
            ImageView level = activity.findViewById(activity.getResources().getIdentifier("imageLevel" + i, "id", activity.getPackageName()));
            assertEquals(View.VISIBLE, cursor.getVisibility());
            assertEquals(i == threshold ? R.drawable.cursor_jamalert : R.drawable.cursor_jamalert_grey, drawable(cursor));
            assertEquals(R.drawable.small_transparent_grey, drawable(level));
        }
        Button options = activity.findViewById(R.id.logs);
        assertEquals("Options", options.getText().toString());
        assertTrue(options.hasOnClickListeners());
        assertTrue(activity.getActionBar().isShowing());
    }
}
