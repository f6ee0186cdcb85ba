package com.torberex.gma.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The allowed orientations a program asks for (window style or web client) on a tablet, whose
 * natural orientation is landscape: Android shows portrait there at a rotation of 270 degrees, and
 * the sensor's readings of 0 and 180 degrees are landscape positions.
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

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void portraitAllOnALandscapeHeldTabletForcesNoPortrait() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Landscape at 0 degrees: a display whose natural orientation is landscape
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        OrientationManager manager = new OrientationManager(activity);
        manager.changeScreenOrientation("PORTRAIT_ALL", null);
        // The tablet held upright in landscape, its natural position: a reading of 0 degrees
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, SensorManager.STANDARD_GRAVITY, 0}).build());
        // No fixed orientation is forced from it: the choice stays with the system's sensor
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        manager.cleanup();
    }
}
