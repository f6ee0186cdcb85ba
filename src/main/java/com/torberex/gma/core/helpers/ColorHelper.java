package com.torberex.gma.core.helpers;

import java.util.regex.Pattern;

/**
 * Color utilities.
 */
public class ColorHelper {

    /** "#RRGGBB" or "#AARRGGBB", the forms that android.graphics.Color.parseColor reads. */
    private static final Pattern HEX_COLOR_PATTERN = Pattern.compile("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$");

    public static boolean isHexColor(String color) {
        return color != null && HEX_COLOR_PATTERN.matcher(color).matches();
    }
}
