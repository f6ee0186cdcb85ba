/*
 * Builds the about screen over a log folder seeded with two files, then checks its three tabs and
 * its send button. Each tab is picked and the main looper idled before its page is kept, so
 * visibility and height are checked on a laid-out page. The kept pages are compared with a fixed
 * version, the licences asset and the package details from DebugHelper. The send intent must carry
 * those same details as text and attach the logs through the content provider; each attachment is
 * read back by file descriptor and keyed by file name.
 */
package com.torberex.gma.monitor;

import static com.torberex.gma.monitor.Screens.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torberex.gma.client.widgets.TabView;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.helpers.DebugHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void tabsShowVersionLicencesAndDetailsAndSendSharesTheLogs() throws Exception {
        // These two logs are written to the folder for id 0; the final checks expect both among
        // the attachments of the send intent.
        File logs = new File(Path.getPrivateAppVMLogsCachePath(app(), 0L));
        Files.writeString(new File(logs, "stdout.log").toPath(), "out line");
        Files.writeString(new File(logs, "stderr.log").toPath(), "err line");
        // setup() takes the activity through create, start and resume, so its tabs exist before
        // they are read.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app(), AboutActivity.class)).setup().get();

        // Three titled tabs; each shows its page in the window once picked
        TabView tabs = (TabView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        // The titles are listed in tab order: main, legal, details.
        String[] titles = {about.getString(R.string.about_main_title), about.getString(R.string.about_legal_title),
                about.getString(R.string.about_details_title)};
        assertEquals(titles.length, tabs.getTabWidget().getTabCount());
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            assertNotNull(titles[i], Screens.findText(tabs.getTabWidget().getChildTabViewAt(i), titles[i]));
            tabs.getTabWidget().getChildTabViewAt(i).performClick();
            Screens.idle();
            // A height above zero shows the page was laid out, not just attached.
            assertTrue(titles[i], tabs.getCurrentView().isShown() && tabs.getCurrentView().getHeight() > 0);
            pages.add(tabs.getCurrentView());
        }
        assertEquals("4.01.02", ((TextView) pages.get(0).findViewById(R.id.aboutMainProductVersion)).getText().toString());
        try (InputStream licences = about.getAssets().open("licenses.txt")) {
            // The legal page shows the whole licences asset, unchanged.
            assertEquals(new String(licences.readAllBytes(), StandardCharsets.UTF_8),
                    ((TextView) pages.get(1).findViewById(R.id.textView)).getText().toString());
        }
        // The details page and the text of the send intent must both equal these lines joined with
        // newlines.
        String details = String.join("\n", DebugHelper.getPackageInformations(about));
        assertEquals(details, ((TextView) pages.get(2).findViewById(R.id.aboutDetailsText)).getText().toString());

        pages.get(2).findViewById(R.id.aboutDetailsSend).performClick();
        // The send button starts its activity for a result, so the intent is taken from that
        // record.
        Intent send = shadowOf(about).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(about.getString(R.string.genero_mobile_for_android_debug_info), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(details, send.getStringExtra(Intent.EXTRA_TEXT));
        // Each attachment opens through the FileProvider (the logcat dump only where a logcat command exists)
        Map<String, String> shared = new HashMap<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            assertEquals("com.torberex.gma.core.provider", uri.getAuthority());
            // Read through the descriptor: closing Robolectric's ParcelFileDescriptor needs java.io opened to it on JDK 17
            try (InputStream in = new FileInputStream(about.getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor())) {
                // Attachments are keyed by their last path segment, the file name; two URIs with
                // the same name would keep only the last content.
                shared.put(uri.getLastPathSegment(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals("out line", shared.get("stdout.log"));
        assertEquals("err line", shared.get("stderr.log"));
        // There are exactly two attachments, or else one of them must be the logcat dump.
        assertTrue(shared.keySet().toString(), shared.size() == 2 || shared.containsKey("logcat.log"));
    }
}
