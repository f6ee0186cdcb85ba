/*
 * Runs programs whose FunctionCall nodes reach the client and, through answer, reduces each reply
 * batch to its idRef, status, errorMessage, dataType and value attributes in wire order. Replies
 * arrive in the order the program sends its calls, and each test checks them one by one, closing
 * its session in finally. The picker test fires an action itself, consumes that action's batch,
 * then cancels the started document picker through the shadow activity.
 */
package com.torberex.gma.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.torberex.gma.RuntimeSession;
import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.client.userevents.ActionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Front calls as the runtime sends them: a FunctionCall node with its parameters, answered by a
 * FunctionCallEvent that the runtime receives.
 */
@RunWith(RobolectricTestRunner.class)
public class FunctionCallControllerTest {
    /**
     * Matches {name "value"} for the five listed names; the value takes any character except a
     * quote or backslash, or a backslash together with the next character, so escaped quotes stay
     * inside the value and the escapes are kept as sent.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("\\{(idRef|status|errorMessage|dataType|value) \"((?:[^\"\\\\]|\\\\.)*)\"\\}");

    @Test
    public void answersStandardMobileUnknownAndCordovaCalls() {
        RuntimeSession session = RuntimeSession.remote("programs/calls.txt");
        try {
            assertEquals("idRef=10 status=0 dataType=STRING value=GMA", answer(session));
            assertEquals("idRef=20 status=0 dataType=STRING value=1", answer(session));
            // Call 30 carries only a status, with no dataType and no value.
            assertEquals("idRef=30 status=2", answer(session));
            assertEquals("idRef=40 status=0 dataType=STRING value=echo me", answer(session));
        } finally {
            session.close();
        }
    }

    /** Error statuses, records and arrays as parameters, and quotes in values both ways. */
    @Test
    public void answersErrorsAndTypedParameters() {
        RuntimeSession session = RuntimeSession.remote("programs/calls-faults.txt");
        try {
            assertEquals("idRef=10 status=3 dataType=STRING value=Wrong number of arguments for the 'feInfo' front call: expects one argument(s)", answer(session));
            // Values keep the wire escapes: each \\\" in the Java literal is a backslash followed
            // by a quote.
            assertEquals("idRef=20 status=0 dataType=STRING value={\\\"a\\\":1,\\\"test\\\":\\\"testSeen\\\"}", answer(session));
            assertEquals("idRef=30 status=0 dataType=STRING value=[1,{\\\"i\\\":10,\\\"str\\\":\\\"str10\\\"}]", answer(session));
            assertEquals("idRef=40 status=4 errorMessage=param must be non NULL and not empty", answer(session));
            assertEquals("idRef=50 status=1", answer(session));
            // Both the quotes and the backslash come back escaped.
            assertEquals("idRef=60 status=0 dataType=STRING value=say \\\"hi\\\" C:\\\\x", answer(session));
        } finally {
            session.close();
        }
    }

    /** openFile with no extension to filter on opens the picker on any file; cancelling it returns NULL. */
    @Test
    public void opensThePickerWithoutExtensions() {
        // The read permission is granted up front, so the picker can open with no permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RuntimeSession session = RuntimeSession.remote("programs/openfile.txt");
        try {
            AbstractClientActivity activity = (AbstractClientActivity) session.activity();
            // Fires node 3's action the way a click would; the program's response to it sends the
            // openFile call.
            new ActionEvent((IActionNode) activity.getCurrentApplication().getNodesManager().getNode(3)).fire();
            // Consumes the ActionEvent batch, so the next awaitEvent in answer returns the call's
            // reply.
            session.awaitEvent();
            session.idle();
            Intent picker = shadowOf(activity).getNextStartedActivity();
            assertNotNull("no picker: " + session.transcript().getEvents(), picker);
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
            // The cancelled picker's NULL travels as an empty STRING value.
            assertEquals("idRef=10 status=0 dataType=STRING value=", answer(session));
        } finally {
            session.close();
        }
    }

    /** The next event batch as "name=value" of its attributes, values as on the wire. */
    private static String answer(RuntimeSession session) {
        StringBuilder builder = new StringBuilder();
        // Each find moves on to the next attribute in the batch.
        for (Matcher matcher = ATTRIBUTE.matcher(session.awaitEvent()); matcher.find(); ) {
            // A space goes before every pair except the first.
            builder.append(builder.length() == 0 ? "" : " ").append(matcher.group(1)).append('=').append(matcher.group(2));
        }
        return builder.toString();
    }
}
