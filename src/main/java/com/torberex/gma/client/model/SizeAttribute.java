package com.torberex.gma.client.model;

import java.util.Locale;

/**
 * A width or height as the runtime sends it: a number followed by an optional unit, such as "10",
 * "120px", "3ln" or "12co". A plain number counts characters. The layout code reads the value and
 * the unit apart; toString gives back the same notation.
 */
public final class SizeAttribute {

    public enum Unit {
        CHARACTER(""),
        COLUMN("co"),
        LINE("ln"),
        PIXEL("px");

        private final String mSuffix;

        Unit(String suffix) {
            mSuffix = suffix;
        }

        public String getSuffix() {
            return mSuffix;
        }

        /**
         * Matches on the first letters, so "px" and "pixels" both give PIXEL, "ln" and "lines"
         * give LINE, "co" and "columns" give COLUMN. An empty suffix, "ch" or anything else
         * counts characters.
         */
        static Unit fromSuffix(String suffix) {
            String lower = suffix.trim().toLowerCase(Locale.US);

            if (lower.startsWith("p")) {
                return PIXEL;
            } else if (lower.startsWith("l")) {
                return LINE;
            } else if (lower.startsWith("co")) {
                return COLUMN;
            }
            return CHARACTER;
        }
    }

    private final int mValue;
    private final Unit mUnit;

    /**
     * No size: 0 characters.
     */
    public SizeAttribute() {
        this(0, Unit.CHARACTER);
    }

    public SizeAttribute(int value, Unit unit) {
        mValue = value;
        mUnit = (unit == null) ? Unit.CHARACTER : unit;
    }

    /**
     * Parses "10", "10.5px" or "3 ln". The number is rounded to an int; a value without digits
     * (null or "") gives 0, and a decimal part is kept only for the rounding.
     */
    public SizeAttribute(String value) {
        int value0 = 0;
        Unit unit = Unit.CHARACTER;

        if (value != null) {
            String text = value.trim();
            int end = 0;
            while (end < text.length()
                    && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.'
                        || (end == 0 && (text.charAt(end) == '-' || text.charAt(end) == '+')))) {
                ++end;
            }

            String number = text.substring(0, end);
            if (!number.isEmpty() && !number.equals("-") && !number.equals("+") && !number.equals(".")) {
                value0 = Math.round(Float.parseFloat(number));
            }
            unit = Unit.fromSuffix(text.substring(end));
        }

        mValue = value0;
        mUnit = unit;
    }

    public int getValue() {
        return mValue;
    }

    public Unit getUnit() {
        return mUnit;
    }

    /**
     * The value followed by the unit suffix: "10" for characters, "120px" for pixels.
     */
    @Override
    public String toString() {
        return Integer.toString(mValue) + mUnit.getSuffix();
    }
}
