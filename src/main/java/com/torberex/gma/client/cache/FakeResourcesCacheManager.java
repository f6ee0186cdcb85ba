/*
 * Produces placeholder JPEG images instead of fetching real resources. Each request renders the
 * resource name as white text on a 300x300 blue bitmap and returns it as an in-memory stream with
 * status OK and no file. The drawing runs on a new thread while the calling thread waits on a
 * local monitor until a shared done flag is set, so the call stays synchronous for the caller.
 */
package com.torberex.gma.client.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.vm.connection.AbstractDvmConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FakeResourcesCacheManager extends AbstractCacheManager
{
    //Create fake image showing the resource name
    private static final int FAKE_IMAGE_WIDTH           = 300;
    private static final int FAKE_IMAGE_HEIGHT          = 300;
    private static final int FAKE_IMAGE_BACKGROUND_COLOR= Color.BLUE;
    private static final int FAKE_IMAGE_TEXT_COLOR      = Color.WHITE;
    private static final int FAKE_TEXT_SIZE             = 15;
    /**
     * Serves both as the number of characters per text line and as the first baseline in pixels.
     * For example, a 60-character name gives lines of 25, 25 and 10 characters.
     */
    private static final int FAKE_TEXT_SPLIT_SIZE       = 25;


    @Override
    @NonNull
    public Response askForResourceSynchronously(final AbstractDvmConnection resourceDvmConnection, final String resourceName)
    {
        Log.v("public Response askForResourceSynchronously(resourceDvmConnection='", resourceDvmConnection, "', resourceName='", resourceName, "')");

        Log.d("[CLIENT][CACHE] Fetching resource URL ", resourceName);

        final Object             lock = new Object();
        final Response           response = new Response();
        // A one-element array lets the anonymous Runnable change the flag while the variable stays
        // final. It is read and written only while holding lock.
        final boolean[]          done = { false };

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Rect bitmapSize = new Rect(0, 0, FAKE_IMAGE_WIDTH, FAKE_IMAGE_HEIGHT);

                Bitmap bitmap = Bitmap.createBitmap(bitmapSize.width(), bitmapSize.height(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);

                Paint paint = new Paint();
                paint.setColor(FAKE_IMAGE_BACKGROUND_COLOR);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(bitmapSize, paint);
                paint.setTextSize(FAKE_TEXT_SIZE);
                paint.setColor(FAKE_IMAGE_TEXT_COLOR);

                float x = 15;
                float y = FAKE_TEXT_SPLIT_SIZE;
                // The step between lines is the width that measureText reports for "yY" at text
                // size 15.
                float textHeight = paint.measureText("yY");

                List<String> textLines = new ArrayList<>();

                // An empty name produces no lines, which leaves a plain blue image.
                for (int i = 0; i < resourceName.length(); i += FAKE_TEXT_SPLIT_SIZE) {
                    textLines.add(resourceName.substring(i, Math.min(i + FAKE_TEXT_SPLIT_SIZE, resourceName.length())));
                }

                for (String line : textLines) {
                    canvas.drawText(line, x, y, paint);
                    y += textHeight;
                }

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // The JPEG bytes, at quality 90, are wrapped in a ByteArrayInputStream, so no file
                // is involved.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);

                response.setStatus(Status.OK);
                response.setInputStream(new ByteArrayInputStream(outputStream.toByteArray()));

                // Setting done and notifying under the same lock the waiter checks means no wakeup
                // is lost if the worker finishes before the caller begins waiting.
                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }
            }
        }).start();

        try {
            synchronized (lock) {
                // The loop re-checks the flag after each wakeup, so a spurious wakeup does not
                // return early.
                while (!done[0]) {
                    lock.wait();
                }
            }
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the response is returned as it stands, which
            // may still be FAILED with no stream.
            Log.e("[CLIENT][CACHE] Lock interrupted while loading resource '", resourceName, "'", e);
            Thread.currentThread().interrupt();
        }
        return response;
    }


    @Override
    public void close()
    {
        // Only logs, since nothing is held between calls.
        Log.v("public void close()");
    }
}
