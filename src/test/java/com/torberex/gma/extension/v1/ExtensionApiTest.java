package com.torberex.gma.extension.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.content.pm.PackageManager;

import com.torberex.gma.RuntimeSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * An extension module (the test class com.example.extension.Watch) found on the class path and
 * called by a program as the front call "com.example.extension"."watch": it asks for a permission
 * through the permissions helper, and posts a dialog action through the client handler when the
 * screen comes back to the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionApiTest {

    @Test
    public void extensionAsksForAPermissionAndPostsAnActionOnResume() {
        RuntimeSession session = RuntimeSession.remote("programs/extension.txt");
        try {
            session.activity().onBackPressed(); // "accept": the program calls the extension
            session.awaitEvent();
            session.idle();

            // The user grants the camera the extension asked for
            ShadowActivity.PermissionsRequest request = shadowOf(session.activity()).getLastRequestedPermission();
            assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
            shadowOf(session.activity().getApplication()).grantPermissions(Manifest.permission.CAMERA);
            session.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            String answer = session.awaitEvent();
            assertTrue(answer, answer.matches("\\{an 0 FunctionCallEvent \\d+ \\{\\{idRef \"10\"}\\{status \"0\"}} \\{\\{an \\d+ FunctionCallParameter \\d+ \\{\\{dataType \"STRING\"}\\{isNull \"0\"}\\{value \"granted\"}} \\{}}}}"));
            session.idle();

            Instrumentation instrumentation = ReflectionHelpers.getField(session.activity(), "mInstrumentation");
            instrumentation.callActivityOnPause(session.activity());
            instrumentation.callActivityOnResume(session.activity());
            assertTrue(session.awaitEvent().matches("\\{an 0 ActionEvent \\d+ \\{\\{idRef \"3\"}} \\{}}"));
        } finally {
            session.close();
        }
    }
}
