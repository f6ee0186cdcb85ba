package com.torberex.gma.client.ur;

import android.content.Context;

import java.util.Locale;

public final class URHelper {
    private URHelper() {
    }

    /**
     * The locale of the application's configuration as a language tag, e.g. "fr-FR", or just the
     * language when no country is set.
     */
    @SuppressWarnings("deprecation")
    public static String getFormattedLocale(Context context) {
        // The field form works on every supported API level (getLocales needs API 24).
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }
}
