package com.torberex.gma.core.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.core.android.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Uri utilities: the form in which content URIs are handed to the runtime, the parsing of the
 * names the runtime sends back, and the opening of a file the runtime asks for.
 */
public class UriHelper {

    /**
     * Gives the text under which a content URI is handed to the runtime. It is the URI's encoded
     * form, so {@link #parseAndCleanUri} gives the same URI back from it.
     */
    public static String encodeGeneroContent(Context context, Uri uri) {
        Log.v("public static String encodeGeneroContent(context='", context, "', uri='", uri, "')");
        return uri == null ? null : uri.toString();
    }

    /**
     * Parses a name sent by the runtime (an image name, a relative or absolute path, an URL, a
     * content URI). Surrounding blanks are dropped, and a "file:" URI becomes its plain path, so
     * that it is read as a local file.
     */
    public static Uri parseAndCleanUri(String uriString) {
        Log.v("public static Uri parseAndCleanUri(uriString='", uriString, "')");
        if (uriString == null) {
            return null;
        }
        final String cleaned = uriString.trim();
        final Uri uri = Uri.parse(cleaned);
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            return new Uri.Builder().path(uri.getPath()).build();
        }
        return uri;
    }

    /**
     * Opens a file the runtime asks for. A content URI is opened through the content resolver.
     * Otherwise the path is looked for as given when absolute, else in each folder of the
     * connection's file search path; at each place the name as given, then the name followed by
     * each extension (".png" or "png"), is tried.
     *
     * @return the stream, or null when no such file is found
     * @throws FileNotFoundException when the content resolver cannot open a content URI
     */
    public static InputStream getInputStreamFromPath(Context context, String path, String[] extensions) throws FileNotFoundException {
        Log.v("public static InputStream getInputStreamFromPath(context='", context, "', path='", path, "', extensions='", extensions, "')");
        if (path == null || path.isEmpty()) {
            return null;
        }

        final Uri uri = parseAndCleanUri(path);
        final String scheme = uri.getScheme();
        if (scheme != null && scheme.contains(ContentResolver.SCHEME_CONTENT)) {
            return context.getContentResolver().openInputStream(uri);
        }

        final String filePath = uri.getScheme() == null && uri.getPath() != null ? uri.getPath() : path;
        final File file = new File(filePath);
        final List<File> folders = new ArrayList<>();
        if (file.isAbsolute()) {
            folders.add(null);
        } else if (context instanceof AbstractClientActivity
                && ((AbstractClientActivity) context).getDvmConnection() != null) {
            for (String folder : ((AbstractClientActivity) context).getDvmConnection().getFileSearchPath()) {
                folders.add(new File(folder));
            }
        }

        for (File folder : folders) {
            File candidate = new File(folder, filePath);
            if (candidate.isFile()) {
                return new FileInputStream(candidate);
            }
            if (extensions != null) {
                for (String extension : extensions) {
                    if (extension.isEmpty()) {
                        continue;
                    }
                    candidate = new File(folder, filePath + (extension.startsWith(".") ? extension : "." + extension));
                    if (candidate.isFile()) {
                        return new FileInputStream(candidate);
                    }
                }
            }
        }
        return null;
    }
}
