package com.torberex.gma.installer;

import android.content.Context;

import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;

/**
 * Installs the bundled applications: the first ZIP archive of the asset folder "applications" is
 * extracted into the private GeneroApps folder, where the applications browser lists them and
 * where the deployed auto-start application path is resolved.
 */
public class ApplicationInstaller extends AbstractInstaller {

    private static final String NAME = "Applications";
    private static final String ASSET_FOLDER = "applications";
    private static final String MD5_FLAG = "APPLICATIONS_MD5";

    public ApplicationInstaller(final Context context) {
        super(context, ASSET_FOLDER, Path.getPrivateAppsPath(context), MD5_FLAG);
        Log.v("public ApplicationInstaller(context='", context, "')");
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Replaces the previously installed applications with the content of the bundled archive.
     */
    @Override
    protected Boolean doInBackground(final Callback... callbacks) {
        Log.v("protected Boolean doInBackground(callbacks='", callbacks, "')");
        setCallbacks(callbacks);
        return installResources(true);
    }
}
