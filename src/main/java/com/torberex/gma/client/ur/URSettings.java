package com.torberex.gma.client.ur;

import android.net.Uri;

/**
 * Where a UR application lives. The application base URI is the address the web view loads the
 * application under; its runtime files sit under the rendering base URI, which replaces the
 * application base when a request is translated. Resources of the program are requested under
 * the application base followed by {@value #NATIVE_RESOURCES_SEGMENT}.
 */
public class URSettings {
    private static final String INDEX_FILE = "index.html";
    static final String NATIVE_RESOURCES_SEGMENT = "nativeResources";

    private String mApplicationURBaseUri;
    private String mRenderingBaseUri;
    private URRuntimeConnectionType mRenderingConnectionType = URRuntimeConnectionType.DEFAULT;

    public void setApplicationURBaseUri(String applicationURBaseUri) {
        mApplicationURBaseUri = applicationURBaseUri;
    }

    public void setRenderingBaseUri(String renderingBaseUri) {
        mRenderingBaseUri = renderingBaseUri;
    }

    public void setRenderingConnectionType(URRuntimeConnectionType renderingConnectionType) {
        mRenderingConnectionType = renderingConnectionType;
    }

    /**
     * The application base URI, empty when the connection gave none.
     */
    public Uri getApplicationBaseUri() {
        return mApplicationURBaseUri == null ? Uri.EMPTY : Uri.parse(mApplicationURBaseUri);
    }

    /**
     * The page that starts the application, e.g. "gbc://localhost/index.html".
     */
    public Uri getApplicationIndexUri() {
        return Uri.withAppendedPath(getApplicationBaseUri(), INDEX_FILE);
    }

    /**
     * The prefix of the program's resource requests under the given base URI.
     */
    public Uri getResourcePrefixFromBaseUri(Uri baseUri) {
        return Uri.withAppendedPath(baseUri, NATIVE_RESOURCES_SEGMENT);
    }

    /**
     * Moves a URL under the application base URI to the rendering base URI, e.g.
     * "gbc://localhost/js/main.js" to "gbc://js/main.js" for a rendering base of "gbc://". Any
     * other URL, or any URL when there is no rendering base, is returned unchanged.
     */
    public String translateToRenderingUrl(String url) {
        if (mApplicationURBaseUri == null || mRenderingBaseUri == null || !url.startsWith(mApplicationURBaseUri)) {
            return url;
        }

        String path = url.substring(mApplicationURBaseUri.length());
        while (path.startsWith("/")) {
            path = path.substring(1);
        }

        if (mRenderingBaseUri.endsWith("/")) {
            return mRenderingBaseUri + path;
        }
        return mRenderingBaseUri + "/" + path;
    }
}
