package com.torberex.gma.client.styles;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.AbstractLineActionsContainerController;
import com.torberex.gma.client.model.AbstractMultipleValuesContainerNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the raw style strings read by StylesManager into values a view takes: a text size in
 * pixels, a typeface, and whether a view stands in the highlighted row of a table or scroll grid.
 */
public final class StyleManagerHelper {

    /**
     * A number with an optional unit, such as "12pt", "1.5em", "120%" or "14".
     */
    private static final Pattern FONT_SIZE_PATTERN = Pattern.compile("^(\\d+(?:\\.\\d+)?|\\.\\d+)\\s*(pt|px|em|%)?$");

    private StyleManagerHelper() {
    }

    /**
     * Units: "pt" (also a bare number) are typographic points, "px" are density-independent
     * pixels, "em" and "%" scale the default text size. Names such as "small" or "x-large" scale
     * the default text size by their AbstractNode.FontSize factor; an unknown name gives the
     * default size.
     *
     * @return the size in pixels
     */
    public static float convertStyleFontSizeToFloat(final Context context, final String fontSize) {
        Log.v("public static float convertStyleFontSizeToFloat(context='", context, "', fontSize='", fontSize, "')");

        final String value = fontSize.trim().toLowerCase(Locale.US);
        final Matcher matcher = FONT_SIZE_PATTERN.matcher(value);

        if (matcher.matches()) {
            final float number = Float.parseFloat(matcher.group(1));
            final String unit = matcher.group(2);

            if ("em".equals(unit)) {
                return number * ActivityHelper.getDefaultTextSize(context);
            } else if ("%".equals(unit)) {
                return number * ActivityHelper.getDefaultTextSize(context) / 100f;
            } else if ("px".equals(unit)) {
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, number, context.getResources().getDisplayMetrics());
            } else {
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, number, context.getResources().getDisplayMetrics());
            }
        }

        return AbstractNode.FontSize.fromDvmName(value).getValue(context);
    }

    /**
     * fontStyle "italic" or "oblique" gives italic; fontWeight "bold", "bolder" or a number of 600
     * or more gives bold. fontFamily is a comma-separated list whose first entry is used; the
     * generic names monospace, serif and sans-serif map to the system families. Any argument may be
     * null.
     */
    public static Typeface convertStyleFontStylesToTypeface(final String fontStyle, final String fontWeight, final String fontFamily) {
        Log.v("public static Typeface convertStyleFontStylesToTypeface(fontStyle='", fontStyle, "', fontWeight='", fontWeight, "', fontFamily='", fontFamily, "')");

        boolean italic = false;
        if (fontStyle != null) {
            final String style = fontStyle.trim().toLowerCase(Locale.US);
            italic = style.equals("italic") || style.equals("oblique");
        }

        boolean bold = false;
        if (fontWeight != null) {
            final String weight = fontWeight.trim().toLowerCase(Locale.US);
            if (weight.equals("bold") || weight.equals("bolder")) {
                bold = true;
            } else {
                try {
                    bold = Integer.parseInt(weight) >= 600;
                } catch (NumberFormatException e) {
                    bold = false;
                }
            }
        }

        final int typefaceStyle;
        if (bold && italic) {
            typefaceStyle = Typeface.BOLD_ITALIC;
        } else if (bold) {
            typefaceStyle = Typeface.BOLD;
        } else if (italic) {
            typefaceStyle = Typeface.ITALIC;
        } else {
            typefaceStyle = Typeface.NORMAL;
        }

        String family = null;
        if (fontFamily != null) {
            family = fontFamily.split(",")[0].trim().replace("\"", "").replace("'", "");
            if (family.isEmpty()) {
                family = null;
            }
        }

        if (family == null) {
            return Typeface.defaultFromStyle(typefaceStyle);
        }

        final String lowerFamily = family.toLowerCase(Locale.US);
        if (lowerFamily.equals("monospace") || lowerFamily.startsWith("courier")) {
            return Typeface.create(Typeface.MONOSPACE, typefaceStyle);
        } else if (lowerFamily.equals("serif") || lowerFamily.startsWith("times")) {
            return Typeface.create(Typeface.SERIF, typefaceStyle);
        } else if (lowerFamily.equals("sans-serif") || lowerFamily.equals("sans")) {
            return Typeface.create(Typeface.SANS_SERIF, typefaceStyle);
        }

        // An unknown family name falls back to the system default family.
        return Typeface.create(family, typefaceStyle);
    }

    /**
     * A view is highlighted when it lies in the current row of the table or scroll grid that holds
     * the node; outside such a container nothing is highlighted.
     */
    public static boolean viewIsHighlighted(final View view, final INode node) {
        Log.v("public static boolean viewIsHighlighted(view='", view, "', node='", node, "')");

        final AbstractMultipleValuesContainerNode containerNode = node.getAncestor(AbstractMultipleValuesContainerNode.class);
        if (containerNode == null) {
            return false;
        }

        final AbstractController controller = containerNode.getController();
        if (controller instanceof AbstractLineActionsContainerController) {
            return ((AbstractLineActionsContainerController) controller).isViewHighlighted(view, node);
        }
        return false;
    }
}
