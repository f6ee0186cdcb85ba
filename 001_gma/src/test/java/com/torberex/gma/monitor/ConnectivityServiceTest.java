package com.torberex.gma.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torberex.gma.RuntimeSession;
import com.torberex.gma.client.GeneroNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityServiceTest {

    /** Job 2: a runtime joining the TCP server gets its own client screen, which talks back to it. */
    @Test
    public void remoteRuntimeGetsAClientScreenThatSendsItsActions() throws Exception {
        RuntimeSession session = RuntimeSession.remote("programs/hello.txt");
        try {
            assertTrue(session.activity() instanceof GeneroNativeActivity);
            assertTrue(session.transcript().awaitLine("CLIENTMETA meta Client{{name \"GMA\"}", 0) != null);
            assertNotNull(find(session.activity().getWindow().getDecorView(), "Name:"));

            session.activity().onBackPressed(); // Back fires the active "accept"
            assertTrue(session.awaitEvent().matches("\\{an 0 ActionEvent \\d+ \\{\\{idRef \"8\"}} \\{}}"));
            session.idle();
            assertNotNull(find(session.activity().getWindow().getDecorView(), "Thanks:"));

            session.activity().onBackPressed(); // answered with CLOSE: the screen and the connection end
            session.awaitEvent();
            session.idle();
            assertTrue(session.activity().isFinishing());
            assertEquals(0, ConnectivityService.getInstance().getConnectionCount());
        } finally {
            session.close();
        }
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
