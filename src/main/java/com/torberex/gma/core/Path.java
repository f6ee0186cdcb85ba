package com.torberex.gma.core;

import android.content.Context;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.FileHelper;

import java.io.File;

/**
 * Folders of the application.
 * <ul>
 * <li>Private: under the internal files dir (installed FGL runtime, GBC runtime, applications,
 * dumps) and the internal cache dir (temporary files, FGL resources, HTTP cache, logcat logs and
 * one folder per connection, named by its id).</li>
 * <li>Public: under the external files dir (applications a user copied) and the external cache
 * dir (application data, about attachments, vCards per connection).</li>
 * </ul>
 * Paths are absolute and end without a separator. Per-connection folders are created when their
 * path is asked for; the static ones by {@link #createStaticFolders} and
 * {@link #createStaticCacheFolders}; the runtime folders by the installers.
 */
public final class Path {

    private static final String APPS_FOLDER        = "GeneroApps";
    private static final String FGL_FOLDER         = "fgl";
    private static final String FGL_UR_FOLDER      = "ur";
    private static final String GBC_FOLDER         = "gbc";
    private static final String DUMPS_FOLDER       = "dumps";
    private static final String TMP_FOLDER         = "tmp";
    private static final String CONNECTIONS_FOLDER = "connections";
    private static final String FGL_RESOURCES_FOLDER = "fglresources";
    private static final String HTTP_FOLDER        = "http";
    private static final String HTTP_TEMP_FOLDER   = "httptemp";
    private static final String VM_LOGS_FOLDER     = "vmlogs";
    private static final String LOGCAT_FOLDER      = "logcat";
    private static final String APPDATA_FOLDER     = "appdata";
    private static final String ABOUT_FOLDER       = "about";
    private static final String VCARD_FOLDER       = "vcard";

    private Path() {
    }

    //<editor-fold desc="Roots">
    private static String getPrivateRootPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    private static String getPrivateCacheRootPath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    private static String getPublicCacheRootPath(Context context) {
        final File externalCacheDir = context.getExternalCacheDir();
        return externalCacheDir != null ? externalCacheDir.getAbsolutePath() : getPrivateCacheRootPath(context);
    }

    public static String getPublicRootPath(Context context) {
        final File externalFilesDir = context.getExternalFilesDir(null);
        return externalFilesDir != null ? externalFilesDir.getAbsolutePath() : getPrivateRootPath(context);
    }

    public static boolean doesExternalCacheDirExists(Context context) {
        return context.getExternalCacheDir() != null;
    }
    //</editor-fold>

    //<editor-fold desc="Private folders">
    public static String getPrivateAppsPath(Context context) {
        return getPrivateRootPath(context) + File.separator + APPS_FOLDER;
    }

    public static String getPrivateFglDirPath(Context context) {
        return getPrivateRootPath(context) + File.separator + FGL_FOLDER;
    }

    public static String getPrivateFglURPath(Context context) {
        return getPrivateFglDirPath(context) + File.separator + FGL_UR_FOLDER;
    }

    public static String getPrivateGbcPath(Context context) {
        return getPrivateRootPath(context) + File.separator + GBC_FOLDER;
    }

    public static String getPrivateRootDumpsPath(Context context) {
        return getPrivateRootPath(context) + File.separator + DUMPS_FOLDER;
    }
    //</editor-fold>

    //<editor-fold desc="Private cache folders">
    public static String getPrivateCacheTmpPath(Context context) {
        return getPrivateCacheRootPath(context) + File.separator + TMP_FOLDER;
    }

    public static String getPrivateCacheConnectionsPath(Context context) {
        return getPrivateCacheRootPath(context) + File.separator + CONNECTIONS_FOLDER;
    }

    public static String getPrivateFglResourcesCachePath(Context context) {
        return getPrivateCacheRootPath(context) + File.separator + FGL_RESOURCES_FOLDER;
    }

    public static String getPrivateHttpCachePath(Context context) {
        return getPrivateCacheRootPath(context) + File.separator + HTTP_FOLDER;
    }

    public static String getPrivateLogcatLogsPath(Context context) {
        return getPrivateCacheRootPath(context) + File.separator + LOGCAT_FOLDER;
    }

    public static String getPrivateAppCacheRootPath(Context context, long connectionId) {
        return createdFolder(getPrivateCacheConnectionsPath(context) + File.separator + connectionId);
    }

    public static String getPrivateAppHttpTempCachePath(Context context, long connectionId) {
        return createdFolder(getPrivateAppCacheRootPath(context, connectionId) + File.separator + HTTP_TEMP_FOLDER);
    }

    public static String getPrivateAppVMLogsCachePath(Context context, long connectionId) {
        return createdFolder(getPrivateAppCacheRootPath(context, connectionId) + File.separator + VM_LOGS_FOLDER);
    }
    //</editor-fold>

    //<editor-fold desc="Public folders">
    public static String getPublicAppsPath(Context context) {
        return getPublicRootPath(context) + File.separator + APPS_FOLDER;
    }

    public static String getPublicAppdataCachePath(Context context) {
        return getPublicCacheRootPath(context) + File.separator + APPDATA_FOLDER;
    }

    public static String getPublicAboutCachePath(Context context) {
        return getPublicCacheRootPath(context) + File.separator + ABOUT_FOLDER;
    }

    private static String getPublicAppCacheRootPath(Context context, long connectionId) {
        return getPublicCacheRootPath(context) + File.separator + CONNECTIONS_FOLDER + File.separator + connectionId;
    }

    public static String getPublicVCardCachePath(Context context, long connectionId) {
        return createdFolder(getPublicAppCacheRootPath(context, connectionId) + File.separator + VCARD_FOLDER);
    }
    //</editor-fold>

    //<editor-fold desc="Creation and removal">
    /**
     * Creates the folders of installed and copied applications and of the dumps. The FGL and GBC
     * runtime folders are left to their installers.
     */
    public static void createStaticFolders(Context context) {
        Log.v("public static void createStaticFolders(context='", context, "')");
        FileHelper.createFolder(getPrivateAppsPath(context));
        FileHelper.createFolder(getPrivateRootDumpsPath(context));
        FileHelper.createFolder(getPublicAppsPath(context));
    }

    /**
     * Creates the cache folders that do not depend on a connection. Called at startup and after the
     * cache was cleared.
     */
    public static void createStaticCacheFolders(Context context) {
        Log.v("public static void createStaticCacheFolders(context='", context, "')");
        FileHelper.createFolder(getPrivateCacheTmpPath(context));
        FileHelper.createFolder(getPrivateCacheConnectionsPath(context));
        FileHelper.createFolder(getPrivateFglResourcesCachePath(context));
        FileHelper.createFolder(getPrivateHttpCachePath(context));
        FileHelper.createFolder(getPrivateLogcatLogsPath(context));
        FileHelper.createFolder(getPublicAppdataCachePath(context));
    }

    public static void createAboutCacheFolder(Context context) {
        Log.v("public static void createAboutCacheFolder(context='", context, "')");
        FileHelper.createFolder(getPublicAboutCachePath(context));
    }

    public static void deleteAboutCacheFolder(Context context) {
        Log.v("public static void deleteAboutCacheFolder(context='", context, "')");
        FileHelper.delete(new File(getPublicAboutCachePath(context)));
    }

    /**
     * Removes the private and public cache folders of a connection.
     */
    public static void deleteApplicationCacheFolders(Context context, long connectionId) {
        Log.v("public static void deleteApplicationCacheFolders(context='", context, "', connectionId='", connectionId, "')");
        FileHelper.delete(new File(getPrivateCacheConnectionsPath(context), String.valueOf(connectionId)));
        FileHelper.delete(new File(getPublicAppCacheRootPath(context, connectionId)));
    }
    //</editor-fold>

    private static String createdFolder(String path) {
        FileHelper.createFolder(path);
        return path;
    }
}
