/*
 * Plays transfer programs through a remote RuntimeSession and reads the result line that each file
 * transfer leaves in the session transcript. start copies programs/<name>.txt to <name>-run.txt
 * beside it, replacing @DATA@ with the client's public app-data cache path, then plays that copy
 * and returns the image view of node 4. awaitLines keeps idling the main looper until enough lines
 * (and, when asked, the image) have arrived. tearDown closes the session and deletes the run
 * copies and the fetched-back file, so that each run starts from the same files.
 */
package com.torberex.gma.vm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.torberex.gma.RuntimeSession;
import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.ImageController;
import com.torberex.gma.core.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Files both ways between the runtime and the client: the runtime sends files and fetches them,
 * and the client fetches images from the runtime through its resource cache.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private final String mData = Path.getPublicAppdataCachePath(RuntimeEnvironment.getApplication());
    /**
     * Set by start; tearDown uses it to find the files to delete.
     */
    private File mPrograms;
    private RuntimeSession mSession;

    @Test
    public void sendsFetchesBackAndShowsAFetchedImage() throws Exception {
        // This program makes three transfers: a PUTFILE, a GETFILE and a SERVEFILE.
        ImageView image = start("transfer");
        List<String> lines = awaitLines(3, image);
        // Passing the transcript as the message shows every line when an assertion fails.
        assertTrue(lines.toString(), lines.contains("PUTFILE transfer.png " + mData + "/transfer.png OK"));
        assertTrue(lines.toString(), lines.contains("GETFILE " + mData + "/transfer.png transfer-back.png OK"));
        assertTrue(lines.toString(), lines.contains("SERVEFILE transfer?s=0&t=0 OK"));
        // The same bytes must arrive in the data folder and come back as transfer-back.png, which
        // shows that both directions copy the file exactly.
        byte[] sent = Files.readAllBytes(new File(mPrograms, "transfer.png").toPath());
        assertArrayEquals(sent, Files.readAllBytes(new File(mData, "transfer.png").toPath()));
        assertArrayEquals(sent, Files.readAllBytes(new File(mPrograms, "transfer-back.png").toPath()));
        Drawable drawable = image.getDrawable();
        // A BitmapDrawable shows that the image fetched by SERVEFILE was decoded into the view.
        assertTrue(String.valueOf(drawable), drawable instanceof BitmapDrawable);
    }

    /** A file missing on either side ends as SOURCE_ERROR; a file outside the client's folders is refused. */
    @Test
    public void reportsMissingFilesAndRefusesOtherFolders() throws Exception {
        start("transfer-errors");
        // With null, the wait does not depend on any image being shown.
        List<String> lines = awaitLines(3, null);
        assertTrue(lines.toString(), lines.contains("GETFILE " + mData + "/nosuchfile.txt nosuchfile.txt SOURCE_ERROR"));
        // The target climbs out of the data folder with "..", so the client refuses to write it.
        assertTrue(lines.toString(), lines.contains("PUTFILE transfer.png " + mData + "/../refused/transfer.png DESTINATION_ERROR"));
        assertTrue(lines.toString(), lines.contains("SERVEFILE nosuchimage?s=0&t=0 SOURCE_ERROR"));
        // Refusing the transfer must also leave nothing written outside the data folder.
        assertFalse(new File(mData, "../refused/transfer.png").exists());
    }

    @After
    public void tearDown() {
        if (mSession != null) {
            mSession.close();
        }
        // Removes the run copies made by start and the file fetched back in the first test.
        new File(mPrograms, "transfer-run.txt").delete();
        new File(mPrograms, "transfer-errors-run.txt").delete();
        new File(mPrograms, "transfer-back.png").delete();
    }

    /** Plays programs/<name>.txt with the client's data folder written in; returns the image view of node 4. */
    private ImageView start(String name) throws Exception {
        // The programs folder is found through the transfer.txt resource on the class path; its
        // parent folder also receives the run copies.
        mPrograms = new File(getClass().getClassLoader().getResource("programs/transfer.txt").toURI()).getParentFile();
        File program = new File(mPrograms, name + "-run.txt");
        // Only the @DATA@ marker changes, so the copy differs from its source only in the folder
        // path.
        Files.writeString(program.toPath(), Files.readString(new File(mPrograms, name + ".txt").toPath()).replace("@DATA@", mData));
        mSession = RuntimeSession.remote("programs/" + program.getName());
        // Expects node 4 of both programs to hold an ImageController; if it does not, the cast
        // fails.
        return ((ImageController) ((AbstractClientActivity) mSession.activity()).getCurrentApplication()
                .getNodesManager().getNode(4).getController()).getImageView();
    }

    /** The transcript once it holds the client meta, the group and `transfers` transfers (and the image shows, when given), 10 s at most. */
    private List<String> awaitLines(int transfers, ImageView image) throws InterruptedException {
        // The 10-second deadline uses wall-clock time; once it passes, the lines are returned
        // anyway and the caller's assertions report what is missing.
        long deadline = System.currentTimeMillis() + 10000;
        List<String> lines = mSession.transcript().getLines();
        while (System.currentTimeMillis() < deadline
                && (lines.size() < transfers + 2 || image != null && image.getDrawable() == null)) {
            // Idling runs the UI work posted to the main looper; the short sleep lets the
            // session's other threads move on.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            lines = mSession.transcript().getLines();
        }
        return lines;
    }
}
