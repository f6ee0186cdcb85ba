/*
 * Fills the allowed_certificates table of the settings database with three rows and opens the
 * management screen. It checks that each row shows its domain on one line and its name on the
 * next. A left swipe on the b row removes only that row from screen and table, with a toast naming
 * the count and the domain. Clear all then removes the other two. swipeLeft maps the row's bounds
 * into list coordinates and sends a down, two moves and an up through the list.
 */
package com.torberex.gma.monitor.settings;

import static com.torberex.gma.monitor.Screens.app;
import static com.torberex.gma.monitor.Screens.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torberex.gma.core.R;
import com.torberex.gma.core.db.helpers.SettingsDbHelper;
import com.torberex.gma.monitor.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ManageAllowedCertificatesActivityTest {
    @Test
    public void listsTheAllowedCertificatesSwipeDeletesOneClearAllTheRest() {
        SettingsDbHelper helper = new SettingsDbHelper(app());
        SQLiteDatabase db = helper.getWritableDatabase();
        for (String host : new String[]{"a", "b", "c"}) {
            ContentValues values = new ContentValues();
            // For host "a" this gives name "CN=a" and domain "a.localhost".
            values.put("name", "CN=" + host);
            values.put("domain", host + ".localhost");
            db.insert("allowed_certificates", null, values);
        }
        ManageAllowedCertificatesActivity screen = Robolectric.buildActivity(ManageAllowedCertificatesActivity.class,
                new Intent(app(), ManageAllowedCertificatesActivity.class)).setup().get();
        Screens.idle();
        // A row's text is the domain, a line break, then the name.
        assertNotNull(findText(screen, "a.localhost\nCN=a"));
        assertNotNull(findText(screen, "c.localhost\nCN=c"));

        swipeLeft(screen.findViewById(R.id.gmaManageAllowedCertificatesRecyclerView), findText(screen, "b.localhost\nCN=b"));
        // The count goes into the message as the string "1".
        assertEquals(screen.getString(R.string.removed_allowed_certificates_from_url, "1", "b.localhost"), ShadowToast.getTextOfLatestToast());
        assertNull(findText(screen, "b.localhost\nCN=b"));
        // Three rows minus the swiped one leave 2 in the table.
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "allowed_certificates"));

        Screens.click(screen, screen.getString(R.string.manage_allowed_certificates_clear_all));
        assertEquals(screen.getString(R.string.removed_allowed_certificates, "2"), ShadowToast.getTextOfLatestToast());
        assertNull(findText(screen, "a.localhost\nCN=a"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "allowed_certificates"));
        // The helper is closed at the end of the test, after the last query.
        helper.close();
    }

    /** Drags the row leftwards across the list, as a finger does, and lets it slide out. */
    private static void swipeLeft(ViewGroup list, View row) {
        Rect bounds = new Rect();
        row.getDrawingRect(bounds);
        // getDrawingRect gives the row's own coordinates; offsetting maps them into the list's,
        // since the events are dispatched to the list.
        list.offsetDescendantRectToMyCoords(row, bounds);
        float x = bounds.right - 10;
        float y = bounds.centerY();
        long down = SystemClock.uptimeMillis();
        // The finger starts 10 px inside the row's right edge, moves 40 px, then a full list width
        // further left; for right 1080 and width 1080 that is 1070, 1030, then -10 twice.
        float[] xs = {x, x - 40, x - list.getWidth(), x - list.getWidth()};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The events share one down time and follow 50 ms apart.
            MotionEvent event = MotionEvent.obtain(down, down + 50L * i, actions[i], xs[i], y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        // The 500 ms lets the row finish sliding out and the removal run before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
