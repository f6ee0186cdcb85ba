package com.torberex.gma.client.controllers;

import static com.torberex.gma.client.controllers.FormWidgetsTest.texts;
import static com.torberex.gma.client.controllers.FormWidgetsTest.view;
import static com.torberex.gma.client.controllers.FormWidgetsTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torberex.gma.RuntimeSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A table, a scroll grid of matrices and a tree, their rows, and a tap on a row (programs/tables.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class TablesTest {

    @Test
    public void listsShowTheirRowsAndATapSelectsThenActivatesTheRow() {
        final RuntimeSession session = RuntimeSession.remote("programs/tables.txt");
        try {
            // Each list tells the runtime how many rows it shows; the tree asks again once expanded
            final String pages = session.awaitEvent();
            assertTrue(pages, pages.contains("{{idRef \"4\"}{bufferSize \"8\"}}") && pages.contains("{{idRef \"20\"}{bufferSize \"7\"}}"));
            assertTrue(session.awaitEvent().contains("{{idRef \"40\"}{bufferSize \"8\"}}"));

            final List<View> views = views(session.activity().getWindow().getDecorView(), new ArrayList<>());
            final List<String> texts = texts(views);
            assertTrue(texts.toString(), texts.containsAll(Arrays.asList("a1", "b1", "a2", "b2", "a3", "b3", "m1", "m2")));
            // The scroll grid repeats its label on each row
            assertEquals(2, texts.stream().filter("Name"::equals).count());
            // The tree's first row shows its child below it
            assertTrue(texts.toString(), texts.indexOf("root") < texts.indexOf("child") && texts.indexOf("child") < texts.indexOf("other"));

            // A tap on the second row makes it current; once current, the tap activates it
            View row = view(views, "a2");
            while (!row.hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            row.performClick();
            final String select = session.awaitEvent();
            assertTrue(select, select.matches("\\{an 0 ConfigureEvent \\d+ \\{\\{idRef \"4\"\\}\\{currentRow \"1\"\\}\\} \\{\\}\\}"));
            final String action = session.awaitEvent();
            assertTrue(action, action.matches("\\{an 0 ActionEvent \\d+ \\{\\{idRef \"4\"\\}\\} \\{\\}\\}"));
            session.idle();

            // A finger on the scroll grid's second row makes it current; on the current row, it activates it
            final View field = view(views, "m2");
            tap(session.activity(), field);
            final String tapped = session.awaitEvent();
            assertTrue(tapped, tapped.contains("{{idRef \"22\"}{currentRow \"1\"}}"));
            session.idle();
            tap(session.activity(), field);
            final String activated = session.awaitEvent();
            assertTrue(activated, activated.matches(".*\\{an 0 ActionEvent \\d+ \\{\\{idRef \"20\"\\}\\} \\{\\}\\}.*"));
        } finally {
            session.close();
        }
    }

    @Test
    public void aTapOnARowOfALeftWindowWithoutRightWindowActivatesTheRow() {
        final RuntimeSession session = RuntimeSession.remote("programs/split.txt");
        try {
            assertTrue(session.awaitEvent().contains("{{idRef \"4\"}{pageSize"));
            session.idle();

            // With the right window gone, a tap on the second row still selects then activates it
            View row = view(views(session.activity().getWindow().getDecorView(), new ArrayList<>()), "a2");
            while (!row.hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            row.performClick();
            assertTrue(session.awaitEvent().contains("{{idRef \"4\"}{currentRow \"1\"}}"));
            final String action = session.awaitEvent();
            assertTrue(action, action.matches("\\{an 0 ActionEvent \\d+ \\{\\{idRef \"4\"\\}\\} \\{\\}\\}"));
            session.idle();
        } finally {
            session.close();
        }
    }

    /** A finger down then up on the middle of the view, dispatched through the activity. */
    static void tap(final Activity activity, final View view) {
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        final float x = at[0] + view.getWidth() / 2f;
        final float y = at[1] + view.getHeight() / 2f;
        final long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
