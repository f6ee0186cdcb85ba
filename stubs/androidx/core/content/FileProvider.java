// Stand-in for AndroidX Core (androidx.core:core): a content provider serving the files under the roots named in its android.support.FILE_PROVIDER_PATHS meta-data.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The paths XML holds elements root-path, files-path, cache-path, external-path,
 * external-files-path and external-cache-path, each with a name and an optional path below its
 * base folder. A file gets the URI content://authority/name/relative-path of the deepest root
 * holding it.
 */
public class FileProvider extends ContentProvider {
    private static final String PATHS_META_DATA = "android.support.FILE_PROVIDER_PATHS";
    private static final String[] DEFAULT_COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    private static final Map<String, Roots> sRoots = new HashMap<>();

    private Roots mRoots;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Unlike the AndroidX FileProvider, which throws a SecurityException here when the
        // provider is exported or does not grant URI permissions, this stub checks neither.
        super.attachInfo(context, info);
        mRoots = getRoots(context, info.authority.split(";")[0]);
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        return getRoots(context, authority).getUri(file);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final File file = mRoots.getFile(uri);
        // In this stub, a projection column other than the display name and size stays in the
        // cursor with a null value. The AndroidX FileProvider leaves such columns out of the
        // cursor it returns.
        final String[] columns = projection != null ? projection : DEFAULT_COLUMNS;
        final MatrixCursor cursor = new MatrixCursor(columns, 1);
        final Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        final String name = mRoots.getFile(uri).getName();
        final int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("FileProvider serves files; it inserts none");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("FileProvider serves files; it updates none");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mRoots.getFile(uri).delete() ? 1 : 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(mRoots.getFile(uri), ParcelFileDescriptor.parseMode(mode));
    }

    private static Roots getRoots(Context context, String authority) {
        synchronized (sRoots) {
            Roots roots = sRoots.get(authority);
            if (roots == null) {
                try {
                    roots = readRoots(context, authority);
                } catch (IOException | XmlPullParserException e) {
                    throw new IllegalArgumentException("Unreadable " + PATHS_META_DATA + " resource of provider " + authority, e);
                }
                sRoots.put(authority, roots);
            }
            return roots;
        }
    }

    private static Roots readRoots(Context context, String authority) throws IOException, XmlPullParserException {
        final ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("No provider has the authority " + authority);
        }
        final int pathsId = info.metaData != null ? info.metaData.getInt(PATHS_META_DATA, 0) : 0;
        if (pathsId == 0) {
            throw new IllegalArgumentException("Provider " + authority + " names no " + PATHS_META_DATA + " resource");
        }
        final Roots roots = new Roots(authority);
        final XmlResourceParser in = context.getResources().getXml(pathsId);
        try {
            int type;
            while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                final File base = baseFolder(context, in.getName());
                if (base != null) {
                    final String path = in.getAttributeValue(null, "path");
                    roots.add(in.getAttributeValue(null, "name"), path != null ? new File(base, path) : base);
                }
            }
        } finally {
            in.close();
        }
        return roots;
    }

    private static File baseFolder(Context context, String tag) {
        switch (tag) {
            case "root-path":
                return new File("/");
            case "files-path":
                return context.getFilesDir();
            case "cache-path":
                return context.getCacheDir();
            case "external-path":
                return Environment.getExternalStorageDirectory();
            case "external-files-path":
                return context.getExternalFilesDir(null);
            case "external-cache-path":
                return context.getExternalCacheDir();
            // In the AndroidX FileProvider, external-media-path maps to the first external media
            // folder. This stub has no case for it, so the tag lands here, such a root is skipped,
            // and files under it get no URI.
            default:
                return null;
        }
    }

    /** The configured roots of one authority, by name. */
    private static final class Roots {
        private final String mAuthority;
        private final Map<String, File> mRoots = new HashMap<>();

        Roots(String authority) {
            mAuthority = authority;
        }

        void add(String name, File root) throws IOException {
            if (TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("A root of provider " + mAuthority + " has no name");
            }
            mRoots.put(name, root.getCanonicalFile());
        }

        Uri getUri(File file) {
            final String path;
            try {
                path = file.getCanonicalPath();
            } catch (IOException e) {
                throw new IllegalArgumentException("Can't resolve " + file);
            }
            Map.Entry<String, File> best = null;
            for (Map.Entry<String, File> root : mRoots.entrySet()) {
                final String rootPath = root.getValue().getPath();
                if (isInside(path, rootPath)
                        && (best == null || rootPath.length() > best.getValue().getPath().length())) {
                    best = root;
                }
            }
            if (best == null) {
                throw new IllegalArgumentException("No root of provider " + mAuthority + " holds " + path);
            }
            final String rootPath = best.getValue().getPath();
            String relative = path.substring(rootPath.length());
            if (relative.startsWith("/")) {
                relative = relative.substring(1);
            }
            return new Uri.Builder().scheme("content").authority(mAuthority)
                    .encodedPath(Uri.encode(best.getKey()) + '/' + Uri.encode(relative, "/")).build();
        }

        File getFile(Uri uri) {
            final String encodedPath = uri.getEncodedPath();
            final int split = encodedPath.indexOf('/', 1);
            final File root = split < 0 ? null : mRoots.get(Uri.decode(encodedPath.substring(1, split)));
            if (root == null) {
                throw new IllegalArgumentException("No root of provider " + mAuthority + " serves " + uri);
            }
            final File file;
            try {
                file = new File(root, Uri.decode(encodedPath.substring(split + 1))).getCanonicalFile();
            } catch (IOException e) {
                throw new IllegalArgumentException("Can't resolve " + uri);
            }
            if (!isInside(file.getPath(), root.getPath())) {
                throw new SecurityException(uri + " leads out of its root");
            }
            return file;
        }

        private static boolean isInside(String path, String rootPath) {
            return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + '/');
        }
    }
}
