package com.torberex.gma.vm.connection;

import com.torberex.gma.core.android.Log;

import java.util.Locale;

public class Rendering {

    public enum Type {
        UNDEFINED,
        UNKNOWN,
        NATIVE,
        UNIVERSAL
    }

    private boolean mHasUri = false;
    private String mUrl;

    private final Type mType;

    Rendering(Type type) {
        mType = type;
    }

    public static Rendering parse(String value) {
        Log.v("public Rendering parse(value='", value, "')");

        if (value != null) {
            String[] tokens = value.split("\\+");
            String text = tokens[0];

            try {
                // valueOf throws IllegalArgumentException for a name outside the enum, such as
                // "html", and the catch turns that into UNKNOWN. The text "undefined" still parses
                // to UNDEFINED. Locale.ROOT keeps case mapping independent of the device language.
                Type type = Type.valueOf(text.toUpperCase(Locale.ROOT));
                Rendering rendering = new Rendering(type);

                // If a url accompanies the rendering type, set url to rendering
                if (tokens.length > 1) {
                    text = tokens[1];
                    String[] urlTokens = text.split("=");

                    // Check validity of url text
                    if (urlTokens.length == 2) {
                        text = urlTokens[1];
                        // Each end is trimmed on its own, so a single quote on either side is
                        // removed even if the quotes do not match.
                        if (text.startsWith("\"") || text.startsWith("'")) {
                            text = text.substring(1);
                        }
                        if (text.endsWith("\"") || text.endsWith("'")) {
                            text = text.substring(0, text.length() - 1);
                        }
                        rendering.setUrl(text);
                    }
                }
                return rendering;
            } catch (IllegalArgumentException e) {
                Log.w(e);
            }
        }
        // Rendering value missing or not a known type
        return new Rendering(Type.UNKNOWN);
    }

    public void setUrl(String url) {
        Log.v("public void setRenderingBaseUri(url='", url, "')");
        // hasUri becomes true whatever the url value is, including null.
        mHasUri = true;
        this.mUrl = url;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public boolean hasUri() {
        return mHasUri;
    }

    public Type getType() {
        return this.mType;
    }
}
