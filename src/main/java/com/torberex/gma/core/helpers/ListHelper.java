package com.torberex.gma.core.helpers;

import android.text.TextUtils;

/**
 * List and array utilities.
 */
public class ListHelper {

    /**
     * Formats the items as "a, b, c"; a null array gives "null".
     */
    public static String formatToString(Object[] items) {
        return items == null ? "null" : TextUtils.join(", ", items);
    }
}
