/*
 * Runs programs from the test resources in a RuntimeSession and reads back the views built for
 * given node idRefs, checking how a label is styled and which drawable each image node ends up
 * with; one test calls BitmapHelper directly on a JPEG it builds. view and image look a node up
 * through the current activity's nodes manager, and image polls with the main looper idling
 * because drawables arrive after the form is shown. The @After method closes the session, stops
 * the HTTP server and deletes the port-specific copy of styles.txt, each only if the test created
 * it.
 */
package com.torberex.gma.client.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.sun.net.httpserver.HttpServer;
import com.torberex.gma.RuntimeSession;
import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.ImageController;
import com.torberex.gma.core.R;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.BitmapHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Through programs/styles.txt: the style list colours and bolds a label; images come from
 * the runtime by file transfer, from a loopback HTTP server, from an image font the runtime sends
 * (while another image font is missing there) and from the built-in glyph names (after the runtime
 * has answered that it has no such file).
 */
@RunWith(RobolectricTestRunner.class)
public class StylesImagesTest {
    /**
     * Serves /web.png; only the first test starts it.
     */
    private HttpServer mServer;
    /**
     * Copy of styles.txt with the port filled in; deleted after the test.
     */
    private File mProgram;
    private RuntimeSession mSession;

    @After
    public void close() {
        // Null checks are needed because each test sets only some of these fields.
        if (mSession != null) mSession.close();
        if (mServer != null) mServer.stop(0);
        if (mProgram != null) mProgram.delete();
    }

    @Test
    public void styleListAndImagesByFileTransferHttpImageFontAndGlyphReachTheViews() throws Exception {
        // Folder of the program resources, found through the class path so that the copy lands
        // beside styles.txt and photo.png.
        File programs = new File(getClass().getClassLoader().getResource("programs/styles.txt").toURI()).getParentFile();
        byte[] png = Files.readAllBytes(new File(programs, "photo.png").toPath());
        // Counts requests so the test can check how often the web image was fetched.
        AtomicInteger webRequests = new AtomicInteger();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/web.png", exchange -> {
            webRequests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            // The length is known up front, so the body is sent with a Content-Length.
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        mServer.start();
        // The program with the server's port in its image URL, beside the files it serves
        mProgram = new File(programs, "styles-" + mServer.getAddress().getPort() + ".txt");
        String text = new String(Files.readAllBytes(new File(programs, "styles.txt").toPath()), StandardCharsets.UTF_8);
        // Every @PORT@ in the program becomes the server's actual port.
        Files.write(mProgram.toPath(), text.replace("@PORT@", Integer.toString(mServer.getAddress().getPort())).getBytes(StandardCharsets.UTF_8));

        // The session loads the copy by its name under programs/.
        mSession = RuntimeSession.remote("programs/" + mProgram.getName());

        TextView label = (TextView) view(13);
        // Red text and bold, as the style list gives them; bold is checked with a mask, so any
        // other style bits set alongside it do not matter.
        assertEquals(Color.RED, label.getCurrentTextColor());
        assertEquals(Typeface.BOLD, label.getTypeface().getStyle() & Typeface.BOLD);
        // The background is a layer list, and its customisable_color layer carries the background
        // colour.
        Drawable background = ((LayerDrawable) label.getBackground()).findDrawableByLayerId(R.id.customisable_color);
        assertEquals(Color.YELLOW, ((ShapeDrawable) background).getPaint().getColor());

        Drawable fetched = image(14);
        assertTrue("file transfer: " + fetched, fetched instanceof BitmapDrawable);
        // The width is checked on the bitmap that was decoded from the transferred file.
        assertEquals(16, ((BitmapDrawable) fetched).getBitmap().getWidth());
        Drawable web = image(15);
        assertTrue("http: " + web, web instanceof BitmapDrawable);
        // One request: the HTTP image was fetched a single time.
        assertEquals(1, webRequests.get());
        Drawable glyph = image(16);
        assertTrue("image font: " + glyph, glyph instanceof GeneroIconicsDrawable);
        // The glyph is drawn from the image font named Ogham.
        assertEquals("Ogham", ((GeneroIconicsDrawable) glyph).getFontName());
        Drawable builtIn = image(17);
        assertTrue("built-in glyph: " + builtIn, builtIn instanceof GeneroIconicsDrawable);
    }

    /** A content URI whose provider gives no file path shows nothing, and the images after it still arrive. */
    @Test
    public void contentImageWithoutFilePathLeavesTheNextImagesLoading() throws Exception {
        // Registers the provider under this authority, so content URIs for it are answered by
        // NoFilePathProvider.
        Robolectric.setupContentProvider(NoFilePathProvider.class, "standin.images");
        mSession = RuntimeSession.remote("programs/content.txt");
        assertTrue(image(15) instanceof GeneroIconicsDrawable);
    }

    /** Answers every query with one row whose columns are all null. */
    public static class NoFilePathProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Uses the columns the caller asked for, with one row of nulls, so every column read,
            // the file path included, is null.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A new Object array of that length holds only nulls.
            cursor.addRow(new Object[projection.length]);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /** The log player's cache serves its 300x300 image as a stream; on a 200x240 screen it is fitted to 240. */
    @Test
    @Config(qualifiers = "w200dp-h240dp-mdpi")
    public void imageServedAsAStreamIsFittedToTheScreen() throws Exception {
        mSession = RuntimeSession.logPlayer("programs/image.log");
        // The 300x300 image scaled by 240/300 = 0.8 gives 240x240, a square staying square.
        Bitmap bitmap = ((BitmapDrawable) image(4)).getBitmap();
        assertEquals(240, bitmap.getWidth());
        assertEquals(240, bitmap.getHeight());
    }

    /** A 4x2 photo whose Exif says "rotate 90" comes out of a stream as 2x4. */
    @Test
    public void rotatedPhotoFromAStreamIsTurnedUpright() throws Exception {
        File photo = File.createTempFile("rotated", ".jpg");
        byte[] jpeg;
        try {
            try (OutputStream out = new FileOutputStream(photo)) {
                // A blank 4x2 bitmap compressed as JPEG; only its size matters here.
                Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ExifInterface exif = new ExifInterface(photo.getPath());
            // ExifInterface rewrites the file with the orientation tag added.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
            // The bytes are read before the file is deleted, so the decode below works from
            // memory, as from a stream.
            jpeg = Files.readAllBytes(photo.toPath());
        } finally {
            photo.delete();
        }

        // A max size of 100 is above both sides, so only the rotation changes the shape: 4x2
        // turned 90 degrees is 2x4.
        Bitmap bitmap = BitmapHelper.create().setInputStream(new ByteArrayInputStream(jpeg)).setMaxSize(100).decode();
        assertEquals(2, bitmap.getWidth());
        assertEquals(4, bitmap.getHeight());
    }

    private View view(int idRef) {
        // idRef to node, node to its controller, controller to the view it built.
        return ((AbstractClientActivity) mSession.activity()).getCurrentApplication().getNodesManager().getNode(idRef).getController().getView();
    }

    /** The image shown by an Image node, once the drawable factory has delivered it. */
    private Drawable image(int idRef) throws InterruptedException {
        ImageView imageView = ((ImageController) ((AbstractClientActivity) mSession.activity()).getCurrentApplication()
                .getNodesManager().getNode(idRef).getController()).getImageView();
        // Polls for up to ten seconds; idling the main looper runs the drawable deliveries posted
        // to it.
        for (long deadline = System.currentTimeMillis() + 10000; imageView.getDrawable() == null && System.currentTimeMillis() < deadline; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Still null if the deadline passed; the callers' instanceof checks then fail with the
        // value in the message.
        return imageView.getDrawable();
    }
}
