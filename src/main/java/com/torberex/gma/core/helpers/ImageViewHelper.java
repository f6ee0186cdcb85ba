package com.torberex.gma.core.helpers;

import android.widget.ImageView;

/**
 * ImageView utilities.
 */
public class ImageViewHelper {

    /**
     * Sets the opacity of the image, from 0 (transparent) to 255 (opaque); the view's background
     * is left as it is.
     */
    public static void setImageAlpha(ImageView imageView, int alpha) {
        imageView.setImageAlpha(alpha);
    }
}
