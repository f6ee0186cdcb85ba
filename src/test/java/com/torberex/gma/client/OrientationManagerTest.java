package com.torberex.gma.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The allowed orientations a program asks for (window style or web client) on a tablet, whose
 * natural orientation is landscape: Android shows portrait there at a rotation of 270 degrees.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-port")
public class OrientationManagerTest {

    @Test
    public void portraitOnANaturallyLandscapeTabletIsReportedAsPortrait() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Portrait at 270 degrees: a display whose natural orientation is landscape
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        List<Integer> reported = new ArrayList<>();
        new OrientationManager(activity).changeScreenOrientation("PORTRAIT", reported::add);
        // Already shown: reported at once, with no wait for a change
        assertEquals(List.of(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT), reported);
    }
}
