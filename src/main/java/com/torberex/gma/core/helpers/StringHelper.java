package com.torberex.gma.core.helpers;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Map;

/**
 * String utilities: joining, escaping, HTML rendering and JSON conversion.
 */
public class StringHelper {

    /**
     * Joins the string forms of the items, the separator between two of them.
     */
    public static String join(char separator, Iterable<?> items) {
        return TextUtils.join(String.valueOf(separator), items);
    }

    /**
     * Escapes a text so that it stays one quoted value: backslashes and double quotes get a
     * backslash before them, and line breaks and tabs become \n, \r and \t.
     */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder builder = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '\\':
                    builder.append("\\\\");
                    break;
                case '"':
                    builder.append("\\\"");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Renders an HTML text as styled text for a TextView.
     */
    @SuppressWarnings("deprecation")
    public static Spanned toHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * Turns a map of strings, such as the data of a push message, into a JSON object text.
     */
    public static String dataToJson(Map<String, String> data) {
        return new JSONObject(data).toString();
    }
}
