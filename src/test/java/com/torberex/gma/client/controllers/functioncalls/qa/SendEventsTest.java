package com.torberex.gma.client.controllers.functioncalls.qa;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.TextView;

import com.torberex.gma.RuntimeSession;
import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.tests.AbstractTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * QA mode, as the acceptance tests start it: the client says it is ready, plays the events that
 * the runtime sends it by qa.sendEvents on its own widgets, and answers qa.rc_getInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class SendEventsTest extends AbstractTest {
    @Test
    public void playsTheEventsTheRuntimeSends() {
        Bundle startupParameters = new Bundle();
        startupParameters.putString(ConnectivityService.IS_QA_PARAM, "enable");
        RuntimeSession session = RuntimeSession.remote("programs/qa.txt", startupParameters);
        try {
            assertEquals("{an ActionEvent {{idRef \"8\"}} {}}", strip(session.awaitEvent()));
            assertEquals("{an FunctionCallEvent {{idRef \"20\"}{status \"0\"}} {{an FunctionCallParameter {{dataType \"INTEGER\"}{isNull \"0\"}{value \"4\"}} {}}}}",
                    strip(session.awaitEvent()));
            // "abc" typed, a sleep, a click on "accept", a sleep
            assertEquals("{an ActionEvent {{idRef \"7\"}} {}}", strip(session.awaitEvent()));
            TextView field = (TextView) ((AbstractClientActivity) session.activity()).getCurrentApplication()
                    .getNodesManager().getNode(4).getController().getView();
            assertEquals("abc", field.getText().toString());
            assertEquals("{an FunctionCallEvent {{idRef \"30\"}{status \"0\"}} {{an FunctionCallParameter {{dataType \"STRING\"}{isNull \"0\"}{value \"OK\"}} {}}}}",
                    strip(session.awaitEvent()));
        } finally {
            session.close();
        }
    }

    @Test
    public void aClickOnAButtonSendsItsActionOnce() {
        Bundle startupParameters = new Bundle();
        startupParameters.putString(ConnectivityService.IS_QA_PARAM, "enable");
        RuntimeSession session = RuntimeSession.remote("programs/qa-click.txt", startupParameters);
        try {
            assertEquals("{an ActionEvent {{idRef \"8\"}} {}}", strip(session.awaitEvent()));
            assertEquals("{an FunctionCallEvent {{idRef \"20\"}{status \"0\"}} {{an FunctionCallParameter {{dataType \"INTEGER\"}{isNull \"0\"}{value \"1\"}} {}}}}",
                    strip(session.awaitEvent()));
            // One click, one action
            assertEquals("{an ActionEvent {{idRef \"4\"}} {}}", strip(session.awaitEvent()));
        } finally {
            session.close();
        }
    }

    /** The event without the ids of its nodes (numbered across the process). */
    private static String strip(String event) {
        return event.replaceAll("an \\d+ (\\w+) \\d+", "an $1");
    }
}
