package com.torberex.gma.core.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class decode a bitmap from a file path.
 *
 */
public class BitmapHelper {


    /**
     * Selects the decode path. The most recent setPath/setFile/setInputStream call decides it.
     */
    public enum Type { FILE, INPUT_STREAM }

    private Type mType;
    private File mFile;
    private InputStream mInputStream;

    private int mRequestedWidth = 0;
    private int mRequestedHeight = 0;
    /**
     * -1 means unset. decode() throws until setMaxSize is called.
     */
    private int mMaxSize = -1;

    public static BitmapHelper create() {

        Log.v("public BitmapHelper create()");

        return new BitmapHelper();
    }

    public BitmapHelper setPath(String path) {

        Log.v("public BitmapHelper setPath(path='", path, "')");

        mFile = new File(path);
        mType = Type.FILE;

        return this;
    }

    public BitmapHelper setFile(File file) {

        Log.v("public BitmapHelper setFile(file='", file, "')");

        // Setting one source does not clear the other field. The file checks in decode() run
        // whenever a file was ever set.
        mFile = file;
        mType = Type.FILE;

        return this;
    }
    public BitmapHelper setInputStream(InputStream inS) {

        Log.v("public BitmapHelper setFileDescriptor(inputStream='", inS, "')");

        // Buffered so that decode() can go back to the start of the stream to read the Exif.
        mInputStream = new BufferedInputStream(inS);
        mType = Type.INPUT_STREAM;

        return this;
    }

    public BitmapHelper setRequestedWidth(int width) {

        Log.v("public BitmapHelper setRequestedWidth(width='", width, "')");

        mRequestedWidth = width;

        return this;
    }

    public BitmapHelper setRequestedHeight(int height) {

        Log.v("public BitmapHelper setRequestedHeight(height='", height, "')");

        mRequestedHeight = height;

        return this;
    }

    public BitmapHelper setMaxSize(int maxSize) {

        Log.v("public BitmapHelper setMaxSize(maxSize='", maxSize, "')");

        mMaxSize =maxSize;

        return this;
    }

    /**
     * Try to decode bitmap from given path. If we can't decode the bitmap given path, then returns null.
     *
     * @return bitmap. Could be null.
     */
    public Bitmap decode() {
        Log.v("public Bitmap decode()");

        Bitmap bitmap = null;

        if (mMaxSize == -1) {
            // The max size is required because it fills in missing requested sizes and bounds the
            // sampling.
            throw new RuntimeException("Cannot decode image as max size isn't defined: " + this);
        }

        if (mFile != null) {
            if (!mFile.exists() || !mFile.isFile()) {
                Log.e("[CORE] Cannot decode bitmap from file ", mFile.getAbsolutePath(), ": doesn't exist");
                return null;
            }

            if (!mFile.canRead()) {
                Log.e("[CORE] Cannot decode bitmap from file ", mFile.getAbsolutePath(), ": can't be read");
                return null;
            }
        }

        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

        // Non-positive requests are replaced by mMaxSize and written back to the fields, so later
        // decode calls see the replaced values.
        if (mRequestedWidth <= 0) {
            mRequestedWidth = mMaxSize;
        }

        if (mRequestedHeight <= 0) {
            mRequestedHeight = mMaxSize;
        }

        if(mType == Type.INPUT_STREAM) {
            // A stream is decoded once, with no bounds pass and no inSampleSize. It is marked first so
            // that the Exif can be read from its start after decoding.
            mInputStream.mark(Integer.MAX_VALUE);
            bitmap = BitmapFactory.decodeStream(mInputStream, null, bitmapOptions);
        }
        else {
            // This first pass only fills outWidth and outHeight; no pixels are allocated.
            bitmapOptions.inJustDecodeBounds = true;

            switch (mType) {
                case FILE:
                    BitmapFactory.decodeFile(mFile.getAbsolutePath(), bitmapOptions);
                    break;
            }

            // Worked example for 4000x3000 with request and max 1024: the sample becomes 4, giving
            // 1000x750.
            bitmapOptions.inSampleSize = calculateImageSize(bitmapOptions.outWidth, bitmapOptions.outHeight, mRequestedWidth, mRequestedHeight, mMaxSize);
            bitmapOptions.inJustDecodeBounds = false;

            switch (mType) {
                case FILE:
                    bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath(), bitmapOptions);
                    break;
            }
        }

        if (bitmap == null) {
            Log.e("[CORE] Cannot decode bitmap of ", this);
            return null;
        }

        // After the full decode, outWidth and outHeight hold the sampled size, which decides
        // whether a further scale is needed.
        if ((bitmapOptions.outWidth > mMaxSize) || (bitmapOptions.outHeight > mMaxSize)) {
            // Passing mMaxSize for all three sizes fits the longer side to mMaxSize while keeping
            // the ratio.
            Bitmap newBitmap = scale(bitmap, mMaxSize, mMaxSize, mMaxSize);
            // scale() can return the same instance, which must not be recycled.
            if (newBitmap != bitmap) {
                bitmap.recycle();
                bitmap = newBitmap;
            }
        }

        if (bitmap == null) {
            Log.e("[CORE] Cannot decode bitmap of ", mMaxSize);
            return null;
        }

        try {

            // Rotation happens after scaling, so the rotated copy is made from the smaller bitmap.
            ExifInterface exif = null;

            switch (mType) {
                case FILE:
                    exif = new ExifInterface(mFile.getAbsolutePath());
                    break;
                case INPUT_STREAM:
                    mInputStream.reset();
                    exif = new ExifInterface(mInputStream);
                    break;
            }

            // A missing tag counts as normal and gives 0 degrees, meaning no rotation.
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int exifDegree = exifOrientationToDegrees(exifOrientation);
            if (exifDegree != 0) {
                final Matrix matrix = new Matrix();
                matrix.postRotate(exifDegree);

                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                if (newBitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = newBitmap;
                }
            }
        } catch (IOException e) {
            Log.e("[CORE] Cannot get exif interface of ", this);
        }

        return bitmap;
    }

    @Override
    public String toString() {
        return "{TYPE: " + mType + ", " +
                (mFile != null ? "FILE: " + mFile.getAbsolutePath() + ", " : "") +
                "REQUESTED_WIDTH: " + mRequestedWidth + ", " +
                "REQUESTED_HEIGHT: " + mRequestedHeight + ", " +
                "MAX_SIZE: " + mMaxSize + ", " +
                "}";
    }

    /**
     * Scale bitmap to given size : reqWidth x reqHeight. If image width or height > maxSize, then we calculate a new size that keep the ratio.
     *
     * @param bitmap
     *            the bitmap
     * @param reqWidth
     *            the width to scale
     * @param reqHeight
     *            the height to scale
     * @param maxSize
     *            the maximum size
     * @return the bitmaps. Returns null is bitmaps are null.
     */
    private static Bitmap scale(Bitmap bitmap, int reqWidth, int reqHeight, int maxSize) {

        Log.v("public Bitmap scale(bitmap='", bitmap, "', reqWidth='", reqWidth, "', reqHeight='", reqHeight, "')");

        if (bitmap == null) {
            return null;
        }

        // A zero requested side falls back to maxSize.
        int targetWidth = reqWidth == 0 ? maxSize : reqWidth;
        int targetHeight = reqHeight == 0 ? maxSize : reqHeight;

        // If a requested side exceeds maxSize, that side becomes maxSize and the other keeps the
        // requested ratio, checking width first. A request of 2048x1024 with max 1024 gives
        // 1024x512.
        if (reqWidth > maxSize || reqHeight > maxSize) {
            if (reqWidth > maxSize) {
                targetWidth = maxSize;
                targetHeight = maxSize * reqHeight / reqWidth;
            } else if (reqHeight > maxSize) {
                targetWidth = maxSize * reqWidth / reqHeight;
                targetHeight = maxSize;
            }
        }


        final int imgHeight = bitmap.getHeight();
        final int imgWidth = bitmap.getWidth();

        int scaledWidth;
        int scaledHeight;

        // The image's longer side is fitted to the target and the other side follows the image
        // ratio with integer truncation. 3000x2000 into 1024x1024 gives 1024x682.
        if (imgWidth >= imgHeight) {
            scaledWidth = targetWidth;
            scaledHeight = targetWidth * imgHeight / imgWidth;
        }
        else {
            scaledWidth = targetHeight * imgWidth / imgHeight;
            scaledHeight = targetHeight;
        }

        if ((imgHeight != scaledHeight) || (imgWidth != scaledWidth)) {
            // filter=false skips bilinear filtering when resizing.
            return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
        }

        // Returned unchanged when the size already matches, so callers compare references before
        // recycling.
        return bitmap;
    }

    public static int calculateImageSize(int outWidth, int outHeight, int reqWidth, int reqHeight, int maxSize) {

        Log.v("public int calculateImageSize(outWidth='", outWidth, "', outHeight='", outHeight, "', reqWidth='", reqWidth,"', reqHeight='", reqHeight, "', maxSize='", maxSize, "')");

        int inSampleSize = 1;

        // Without positive requested sizes no sampling is done and 1 is returned.
        if (reqHeight > 0 && reqWidth > 0) {

            if (outHeight > reqHeight || outWidth > reqWidth) {

                // The loop doubles the sample, so it stays a power of 2. It continues while both
                // halves still exceed the request, or while either full side divided by the sample
                // exceeds maxSize.
                final int halfHeight = outHeight / 2;
                final int halfWidth = outWidth / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth || outHeight / inSampleSize > maxSize || outWidth / inSampleSize > maxSize) {
                    inSampleSize *= 2;
                }
            }
        }

        return inSampleSize;
    }

    /**
     * Scale bitmap to given size : reqWidth x reqHeight. If image width or height > maxSize, then we calculate a new size that keep the ratio.
     *
     * @param uriPath
     *            the uri path.
     * @param bitmap
     *            the bitmap
     * @param width
     *            the width to scale
     * @param height
     *            the height to scale
     * @param maxSize
     *            the maximum size
     * @return the bitmaps. Returns null if bitmap is null.
     */
    public static Bitmap scale(String uriPath, Bitmap bitmap, int width, int height, int maxSize) {

        Log.v("private Bitmap scale(uriPath='", uriPath, "', bitmap='", bitmap, "', reqWidth='", width, "', reqHeight='", height, "')");

        Log.d("[DRAWABLE-FACTORY] scale bitmap ", uriPath, " with width=", width, " and height=", height);

        Bitmap scaledBitmap = null;

        ConnectivityService cs = ConnectivityService.getInstance();

        // Null is returned when there is no ConnectivityService instance, as well as for a null
        // bitmap.
        if (cs != null) {
            cs.getApplicationContext();
            if (bitmap != null) {
                scaledBitmap = scale(bitmap, width, height, maxSize);
            }
        }
        return scaledBitmap;
    }

    /**
     * Returns the image rotation.
     *
     * @param in
     *            the exif stream.
     * @return The angle of the rotation. 1 means no rotation, 3 means 180 degrees, 6 means 90 degrees, 8 means 270 degrees. -2 means a read error. -1 means a parsing error.
     * @throws IOException
     *             The read error.
     */
    public static int getRotationFromInputStream(InputStream in) throws IOException {
        // Only the first 100 bytes after the "Exif" header are parsed, so an orientation tag
        // beyond them yields -1. The value returned is the raw EXIF orientation, not degrees.
        int marker[] = new int[100];
        for (int i = 0; i < 4; i++) {
            marker[i] = in.read();
        }
        // The stream must open with the JPEG start marker followed directly by an APP1 segment,
        // otherwise -2 is returned. in.read() gives -1 at end of stream, which fails these checks.
        if (marker[0] == 0xff && marker[1] == 0xd8 && marker[2] == 0xff && marker[3] == 0xe1) {
            // The big-endian segment length counts its own 2 bytes. Subtracting 8 also drops the
            // 6-byte "Exif\0\0" header, so a length of 100 leaves 92 bytes of TIFF data.
            int exif_length = (in.read() << 8) | in.read();
            if (exif_length < 8) {
                // invalid
                return -1;
            }
            exif_length = exif_length - 8;
            // Read EXIF Identifier. (6 bytes)
            for (int i = 0; i < 6; i++) {
                marker[i] = in.read();
            }
            if (marker[0] != 'E' || marker[1] != 'x' || marker[2] != 'i' || marker[3] != 'f' || marker[4] != 0x00 || marker[5] != 0x00) {
                // invalid
                return -1;
            }
            // Starting byte order. (2 bytes)
            exif_length = exif_length > marker.length ? marker.length : exif_length;
            for (int i = 0; i < exif_length; i++) {
                marker[i] = in.read();
            }
            if (exif_length < 12) {
                return -1;
            }
            boolean bigEndian;
            if (marker[0] == 'I' && marker[1] == 'I') {
                // little-endian
                bigEndian = false;
            } else if (marker[0] == 'M' && marker[1] == 'M') {
                // big-endian
                bigEndian = true;
            } else {
                return -1;
            }
            // 0x002A (Fixed value)
            if (bigEndian) {
                if (marker[2] != 0x00) {
                    return -1;
                } else if (marker[3] != 0x2A) {
                    return -1;
                }
            } else {
                if (marker[3] != 0x00) {
                    return -1;
                } else if (marker[2] != 0x2A) {
                    return -1;
                }
            }
            // Offset of the 0th IFD. (4 bytes)
            int first_ifd = 0;
            // The upper two offset bytes must be zero, so only offsets below 65536 are accepted.
            if (bigEndian) {
                if (marker[4] != 0x00) {
                    return -1;
                } else if (marker[5] != 0x00) {
                    return -1;
                }
                first_ifd = (marker[6] << 8) + marker[7];
            } else {
                if (marker[7] != 0x00) {
                    return -1;
                } else if (marker[6] != 0x00) {
                    return -1;
                }
                first_ifd = (marker[5] << 8) + marker[4];
            }
            // Two bytes for the tag count must fit inside the bytes read.
            if (first_ifd > exif_length - 2) {
                return -1;
            }
            int tag_count = 0;
            if (bigEndian) {
                tag_count = (marker[first_ifd] << 8) + marker[first_ifd + 1];
            } else {
                tag_count = (marker[first_ifd + 1] << 8) + marker[first_ifd];
            }
            if (tag_count == 0) {
                return -1;
            }
            // shift to the tag list
            first_ifd += 2;
            // parse each tag for the orientation one
            while (first_ifd <= exif_length - 12) {
                // Each IFD entry is 12 bytes: tag (2), type (2), count (4) and value (4). A SHORT
                // value sits in the first two value bytes at entry offset 8.
                int tag;
                if (bigEndian) {
                    tag = (marker[first_ifd] << 8) + marker[first_ifd + 1];
                } else {
                    tag = (marker[first_ifd + 1] << 8) + marker[first_ifd];
                }
                if (tag == 0x0112) { // tag for the orientation
                    int value;
                    if (bigEndian) {
                        if (marker[first_ifd + 8] != 0) {
                            return -1;
                        }
                        // Orientation is a 16-bit value whose high byte must be zero, so only the
                        // low byte is kept.
                        value = marker[first_ifd + 9];
                    } else {
                        if (marker[first_ifd + 9] != 0) {
                            return -1;
                        }
                        value = marker[first_ifd + 8];
                    }
                    if (value > 8) {
                        return -1;
                    }
                    return value;
                }
                // Stops after the IFD's declared number of entries even if buffered bytes remain.
                if (--tag_count == 0) {
                    return -1;
                }
                first_ifd += 12;
            }
        } else {
            return -2;
        }
        // false positive as orientation tag is not in the exif return no rotation
        return -1;
    }

    /**
     * Returns the rotation angle of a bitmap from its exif tag.
     *
     * @param exifOrientation
     *            the exif tag of orientation.
     * @return The angle of the rotation.
     */
    public static int exifOrientationToDegrees(int exifOrientation) {

        Log.v("private int exifOrientationToDegrees(exifOrientation='", exifOrientation, "')");

        int degree = 0;

        // Only the three pure rotations map to an angle. Mirrored, transposed and unknown values
        // give 0.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            degree = 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            degree = 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            degree = 270;
        }
        return degree;
    }
}
