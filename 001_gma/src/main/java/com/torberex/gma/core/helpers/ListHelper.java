package com.torberex.gma.core.helpers;

/**
 * List and array utilities.
 */
public class ListHelper {

    /**
     * Formats the items as "a, b, c"; a null array gives "null".
     */
    public static String formatToString(Object[] items) {
        if (items == null) {
            return "null";
        }
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(items[i]);
        }
        return builder.toString();
    }
}
