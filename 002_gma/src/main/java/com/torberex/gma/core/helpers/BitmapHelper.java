/*
 * Builds a Bitmap from a file or an InputStream, limits its size to a maximum edge length and
 * turns it upright using the Exif orientation. Callers chain create(), one source setter, optional
 * requested sizes and setMaxSize(), then call decode(); decode() throws if setMaxSize() was never
 * called. For files, decode() reads the bounds first and lets calculateImageSize() pick a
 * power-of-two sample size, then scale() shrinks the result to the maximum box and
 * exifOrientationToDegrees() gives the rotation to apply. getRotationFromInputStream() is a
 * separate parser that reads the orientation tag straight from a JPEG stream.
 */
package com.torberex.gma.core.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.media.ExifInterface;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper
{
    /**
     * Chooses the decode branch; each source setter overwrites it, but neither clears the other
     * source, so after setFile() then setInputStream() decode() still runs the file checks on
     * mFile.
     */
    private Type mType;
    private File mFile;
    private InputStream mInputStream;

    /**
     * A value of 0 or below means "use mMaxSize"; decode() writes the default back into these
     * fields, so toString() shows the sizes actually used.
     */
    private int mRequestedWidth = 0;
    private int mRequestedHeight = 0;
    /**
     * -1 marks an unset limit, and decode() refuses to run while it is -1.
     */
    private int mMaxSize = -1;

    public enum Type
    {
        FILE,
        INPUT_STREAM
    }

    public static BitmapHelper create()
    {
        Log.v("public BitmapHelper create()");
        return new BitmapHelper();
    }

    public BitmapHelper setPath(String path)
    {
        Log.v("public BitmapHelper setPath(path='", path, "')");

        mFile = new File(path);
        mType = Type.FILE;

        return this;
    }

    public BitmapHelper setFile(File file)
    {
        Log.v("public BitmapHelper setFile(file='", file, "')");
        mFile = file;
        mType = Type.FILE;

        return this;
    }

    /**
     * decode() marks, reads and resets this wrapper but never closes it, so the caller still owns
     * the underlying stream.
     */
    public BitmapHelper setInputStream(InputStream inputStream)
    {
        Log.v("public BitmapHelper setFileDescriptor(inputStream='", inputStream, "')");
        // Buffered so that decode() can go back to the start of the stream to read the Exif.
        mInputStream = new BufferedInputStream(inputStream);
        mType = Type.INPUT_STREAM;

        return this;
    }

    public BitmapHelper setRequestedWidth(int width)
    {
        Log.v("public BitmapHelper setRequestedWidth(width='", width, "')");
        mRequestedWidth = width;

        return this;
    }

    public BitmapHelper setRequestedHeight(int height)
    {
        Log.v("public BitmapHelper setRequestedHeight(height='", height, "')");
        mRequestedHeight = height;

        return this;
    }

    public BitmapHelper setMaxSize(int maxSize)
    {
        Log.v("public BitmapHelper setMaxSize(maxSize='", maxSize, "')");
        mMaxSize = maxSize;

        return this;
    }

    /**
     * Returns null when the file is missing or unreadable or when decoding fails; Exif read errors
     * are only logged and the bitmap is returned unrotated.
     */
    public Bitmap decode()
    {
        Log.v("public Bitmap decode()");

        if(mMaxSize == -1)
        {
            throw new RuntimeException("Cannot decode image as max size isn't defined: " + this);
        }

        if(mFile != null)
        {
            if(!mFile.exists() || !mFile.isFile())
            {
                Log.e("[CORE] Cannot decode bitmap from file ", mFile.getAbsolutePath(), ": doesn't exist");
                return null;
            }

            if(!mFile.canRead())
            {
                Log.e("[CORE] Cannot decode bitmap from file ", mFile.getAbsolutePath(), ": can't be read");
                return null;
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();

        // Defaults are filled in before decoding, so with only setMaxSize(1024) the sample size is
        // computed against a 1024x1024 target.
        if(mRequestedWidth <= 0)
        {
            mRequestedWidth = mMaxSize;
        }
        if(mRequestedHeight <= 0)
        {
            mRequestedHeight = mMaxSize;
        }

        Bitmap bitmap = null;

        // Stream sources skip the bounds pass and decode at full resolution, so the requested
        // sizes have no effect here and only the later scale() limits the size.
        if(mType == Type.INPUT_STREAM)
        {
            // Marked first so that the Exif can be read from the start after decoding.
            mInputStream.mark(Integer.MAX_VALUE);
            bitmap = BitmapFactory.decodeStream(mInputStream, null, options);
        }
        else
        {
            // Bounds-only pass: BitmapFactory fills outWidth and outHeight without allocating
            // pixels, which calculateImageSize() needs before the real decode.
            options.inJustDecodeBounds = true;
            switch(mType)
            {
                case FILE:
                    BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
                    break;
            }

            // For a 4000x3000 file with requested 1024x1024 and max 1024 this yields 4, so the
            // real decode produces about 1000x750.
            options.inSampleSize = calculateImageSize(options.outWidth, options.outHeight, mRequestedWidth, mRequestedHeight, mMaxSize);

            options.inJustDecodeBounds = false;
            switch(mType)
            {
                case FILE:
                    bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
                    break;
            }
        }

        if(bitmap == null)
        {
            Log.e("[CORE] Cannot decode bitmap of ", this);
            return null;
        }

        // Uses the dimensions BitmapFactory reports in options; when either edge exceeds the limit
        // the bitmap is fitted into a mMaxSize square.
        if(options.outWidth > mMaxSize || options.outHeight > mMaxSize)
        {
            Bitmap newBitmap = scale(bitmap, mMaxSize, mMaxSize, mMaxSize);
            // scale() returns the same instance when no resize is needed, and recycling it then
            // would destroy the bitmap being returned.
            if(newBitmap != bitmap)
            {
                bitmap.recycle();
            }
            bitmap = newBitmap;
        }

        if(bitmap == null)
        {
            Log.e("[CORE] Cannot decode bitmap of ", mMaxSize);
            return null;
        }

        try
        {
            ExifInterface exif = null;
            switch(mType)
            {
                case FILE:
                    exif = new ExifInterface(mFile.getAbsolutePath());
                    break;
                case INPUT_STREAM:
                    // Goes back to the mark set before decoding, because ExifInterface must read
                    // the stream from its first byte.
                    mInputStream.reset();
                    exif = new ExifInterface(mInputStream);
                    break;
            }

            // A missing orientation tag counts as normal and gives 0, so no rotation happens.
            int rotation = exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));

            if(rotation != 0)
            {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // A 90 or 270 degree rotation swaps width and height, so a 1024x682 bitmap becomes
                // 682x1024.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if(rotatedBitmap != bitmap)
                {
                    bitmap.recycle();
                }
                bitmap = rotatedBitmap;
            }
        }
        catch(IOException e)
        {
            Log.e("[CORE] Cannot get exif interface of ", this);
        }
        return bitmap;
    }

    @Override
    public String toString()
    {
        return "{" +
            "TYPE: " + mType + ", " +
            (mFile != null ? "FILE: " + mFile.getAbsolutePath() + ", " : "") +
            "REQUESTED_WIDTH: " + mRequestedWidth + ", " +
            "REQUESTED_HEIGHT: " + mRequestedHeight + ", " +
            "MAX_SIZE: " + mMaxSize + ", }";
    }

    /**
     * Fits the bitmap into a box whose longer edge follows the image's longer edge while keeping
     * the aspect ratio; integer division truncates, so 1500x1000 into 1024 gives 1024x682.
     */
    private static Bitmap scale(Bitmap bitmap, int reqWidth, int reqHeight, int maxSize)
    {
        Log.v("public Bitmap scale(", "bitmap='", bitmap, "', reqWidth='", reqWidth, "', reqHeight='", reqHeight, "')");
        if(bitmap == null)
        {
            return null;
        }

        // A zero request falls back to maxSize before any clamping.
        int finalReqWidth = (reqWidth == 0 ? maxSize : reqWidth);
        int finalReqHeight = (reqHeight == 0 ? maxSize : reqHeight);

        /** Make sure that no requested size is greater than maxSize */
        if(reqWidth > maxSize || reqHeight > maxSize)
        {
            if(reqWidth > maxSize)
            {
                finalReqWidth = maxSize;
                finalReqHeight = (maxSize * reqHeight) / reqWidth;
            }
            else
            {
                if(reqHeight > maxSize)
                {
                    finalReqHeight = maxSize;
                    finalReqWidth = (maxSize * reqWidth) / reqHeight;
                }
            }
        }

        int imgHeight = bitmap.getHeight();
        int imgWidth = bitmap.getWidth();

        int finalWidth;
        int finalHeight;

        // Landscape and square images are fitted by width and portrait ones by height; the other
        // edge follows from the image ratio.
        if (imgWidth >= imgHeight)
        {
            finalWidth = finalReqWidth;
            finalHeight = imgHeight * finalReqWidth / imgWidth;
        }
        else
        {
            finalWidth = imgWidth * finalReqHeight / imgHeight;
            finalHeight = finalReqHeight;
        }

        Bitmap scaledBitmap;
        // When the size already matches, the input itself is returned, which callers compare
        // against to decide whether to recycle.
        if (imgHeight != finalHeight || imgWidth != finalWidth)
        {
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, false);
        }
        else
        {
            scaledBitmap = bitmap;
        }
        return scaledBitmap;
    }

    /**
     * Returns 1 when either request is non-positive or the image already fits; otherwise the
     * result is always a power of two.
     */
    public static int calculateImageSize(int outWidth, int outHeight, int reqWidth, int reqHeight, int maxSize)
    {
        Log.v("public int calculateImageSize(", "outWidth='", outWidth, "', outHeight='", outHeight, "', reqWidth='", reqWidth, "', reqHeight='", reqHeight, "', maxSize='", maxSize, "')");

        int inSampleSize = 1;

        if(reqHeight > 0 && reqWidth > 0)
        {
            if (outHeight > reqHeight || outWidth > reqWidth)
            {
                // The first loop doubles while both half-dimensions stay above the request, e.g.
                // 4000x3000 against 1024x1024 stops at 2 because 750 is not above 1024.
                final int halfHeight = outHeight / 2;
                final int halfWidth = outWidth / 2;

                /**
                 * Calculate the largest inSampleSize value that is a power of 2 and keeps both
                 * height and width larger than the requested height and width.
                 */
                while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth)
                {
                    inSampleSize *= 2;
                }

                /**
                 * Make sure that no size of image is greater than maxSize
                 */
                while ((outHeight / inSampleSize) > maxSize
                    || (outWidth / inSampleSize) > maxSize)
                {
                    inSampleSize *= 2;
                }
            }
        }
        return inSampleSize;
    }

    /**
     * uriPath is only logged; the result is null when there is no ConnectivityService instance or
     * no bitmap, otherwise it is the private scale() result.
     */
    public static Bitmap scale(String uriPath, Bitmap bitmap, int reqWidth, int reqHeight, int maxSize)
    {
        Log.v("private Bitmap scale(", "uriPath='", uriPath, "', bitmap='", bitmap, "', reqWidth='", reqWidth, "', reqHeight='", reqHeight, "')");

        Log.d("[DRAWABLE-FACTORY] scale bitmap ", uriPath, " with width=", reqWidth, " and height=", reqHeight);

        ConnectivityService cs = ConnectivityService.getInstance();

        if (cs != null)
        {
            cs.getApplicationContext();
            if(bitmap != null)
            {
                return scale(bitmap, reqWidth, reqHeight, maxSize);
            }
        }

        return null;
    }

    /**
     * Reads the Exif orientation tag of a JPEG stream.
     * @return the raw Exif orientation value, -1 if none could be read, -2 if the stream
     * doesn't start with a JPEG header followed by an Exif marker
     */
    public static int getRotationFromInputStream(InputStream in) throws IOException
    {
        // Consumes bytes from the stream and does not reset it, so a caller that needs the data
        // again must mark or reopen it.
        int num1, num2;
        int orientation;
        // Holds at most 100 bytes of the Exif block, so only entries lying within that window can
        // be found.
        int[] exif_data = new int[100];
        int exif_offset;
        int exif_length;
        int place;
        int exif_entries;
        int tagnum;
        int is_motorola;

        // Read First Four Bytes of JPEG File
        for(int i = 0; i < 4; i++)
        {
            exif_data[i] = in.read();
        }

        // Check for JPEG Header (FF D8) followed by the Exif marker (FF E1)
        if(!(exif_data[0] == 255 && exif_data[1] == 216 && exif_data[2] == 255 && exif_data[3] == 225))
        {
            return -2;
        }

        // Two-byte big-endian segment length; read() returns -1 at end of stream, which gives a
        // value that fails the following checks.
        num1 = in.read();
        num2 = in.read();
        exif_length = (num1 << 8) | num2;

        if (exif_length < 8)
        {
            return -1;
        }

        // Subtracts the 2-byte length field and the 6-byte identifier, leaving the size of the
        // TIFF data that follows.
        exif_length -= 8;

        // Read First Six Bytes of Exif Identifier Code
        for (int i = 0; i < 6; i++)
        {
            exif_data[i] = in.read();
        }

        // Check For Exif Header Bytes (Exif Null-Null)
        if (!(exif_data[0] == 69
            &&
            exif_data[1] == 120
            &&
            exif_data[2] == 105
            &&
            exif_data[3] == 102
            &&
            exif_data[4] == 0
            &&
            exif_data[5] == 0))
        {
            return -1;
        }

        // Caps the read at the buffer size, so a 500-byte segment reads only 100 bytes.
        exif_length = exif_length > exif_data.length ? exif_data.length : exif_length;
        for (int i = 0; i < exif_length; i++)
        {
            exif_data[i] = in.read();
        }

        // 12 bytes is the smallest TIFF header plus entry count these checks index into.
        if (exif_length < 12) {
            return -1;
        }

        // Check Byte-Align Used in Exif Specs:
        if(exif_data[0] == 73 && exif_data[1] == 73)        //  Intel-Style Align
        {
            is_motorola = 0;
        }
        else if(exif_data[0] == 77 && exif_data[1] == 77)   // Motorola-Style Align
        {
            is_motorola = 1;
        }
        else
        {
            return -1;
        }

        // Check the TIFF magic number (42)
        if(is_motorola == 1)
        {
            if(exif_data[2] != 0)
            {
                return -1;
            }

            if(exif_data[3] != 42)
            {
                return -1;
            }
        }
        else
        {
            if(exif_data[3] != 0)
            {
                return -1;
            }

            if(exif_data[2] != 42)
            {
                return -1;
            }
        }

        // Get the IFD0 offset
        if(is_motorola == 1)
        {
            if(exif_data[4] != 0x00)
            {
                return -1;
            }

            if(exif_data[5] != 0x00)
            {
                return -1;
            }

            // Big-endian offset taken from its low two bytes, since the two high bytes were
            // required to be zero.
            exif_offset = exif_data[6];
            exif_offset = exif_offset << 8;
            exif_offset += exif_data[7];
        }
        else
        {
            if(exif_data[7] != 0x00)
            {
                return -1;
            }

            if(exif_data[6] != 0x00)
            {
                return -1;
            }

            // Little-endian offset: bytes 8, 0, 0, 0 give 0x0008, pointing just past the 8-byte
            // header.
            exif_offset = exif_data[5];
            exif_offset = exif_offset << 8;
            exif_offset += exif_data[4];
        }

        // The two-byte entry count at the offset must lie inside the bytes actually read.
        if(exif_offset > (exif_length - 2))
        {
            return -1;
        }

        // Get the Exif Entries count in IFD0
        if(is_motorola == 1)
        {
            exif_entries = exif_data[exif_offset];
            exif_entries = exif_entries << 8;

            exif_entries += exif_data[exif_offset + 1];
        }
        else
        {
            exif_entries = exif_data[exif_offset + 1];
            exif_entries = exif_entries << 8;

            exif_entries += exif_data[exif_offset];
        }

        if(exif_entries == 0x00)
        {
            return -1;
        }
        // Each IFD entry is 12 bytes: tag, type, count and a 4-byte value field, starting right
        // after the count.
        place = exif_offset + 2;

        do
        {
            // Stops before reading an entry that would run past the buffered data.
            if(place > (exif_length - 12))
            {
                return -1;
            }

            if(is_motorola == 1)
            {
                tagnum = exif_data[place];
                tagnum = tagnum << 8;

                tagnum += exif_data[place + 1];
            }
            else
            {
                tagnum = exif_data[place + 1];
                tagnum = tagnum << 8;

                tagnum += exif_data[place];
            }

            if(tagnum == 0x0112) // Orientation tag
            {
                break;
            }
            exif_entries--;
            if(exif_entries == 0)
            {
                return -1;
            }
            // Moves to the next entry; the loop ends by break on the orientation tag or by
            // returning -1 once every entry is checked.
            place += 12;
        } while(true);

        // Orientation is a 16-bit value stored in the first two bytes of the value field, so its
        // high byte must be zero and the low byte carries the number.
        if(is_motorola == 1)
        {
            if(exif_data[place + 8] != 0x00)
            {
                return -1;
            }
            orientation = exif_data[place + 9];
        }
        else
        {
            if(exif_data[place + 9] != 0x00)
            {
                return -1;
            }
            orientation = exif_data[place + 8];
        }

        // Exif orientation values run from 1 to 8; anything larger is rejected as -1.
        if(orientation > 8)
        {
            return -1;
        }
        return orientation;
    }

    /**
     * Only the three pure rotations map to degrees; mirrored orientations and unknown values all
     * give 0, so flips are never applied.
     */
    public static int exifOrientationToDegrees(int exifOrientation)
    {
        Log.v("private int exifOrientationToDegrees(exifOrientation='", exifOrientation, "')");

        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
        {
            return 90;

        }
        else
        {
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
            {
                return 180;

            }
            else
            {
                if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
                {
                    return 270;
                }
            }
        }

        return 0;
    }
}
