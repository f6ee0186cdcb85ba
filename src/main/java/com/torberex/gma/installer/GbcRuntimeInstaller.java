package com.torberex.gma.installer;

import android.content.Context;

import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;

/**
 * Installs the UR web client runtime (GBC): the first ZIP archive of the asset folder "gbc" is
 * extracted into the private GBC folder, the rendering base from which the UR activity loads
 * index.html for embedded applications.
 */
public class GbcRuntimeInstaller extends AbstractInstaller {

    private static final String NAME = "GBC runtime";
    private static final String ASSET_FOLDER = "gbc";
    private static final String MD5_FLAG = "GBC_MD5";

    public GbcRuntimeInstaller(final Context context) {
        super(context, ASSET_FOLDER, Path.getPrivateGbcPath(context), MD5_FLAG);
        Log.v("public GbcRuntimeInstaller(context='", context, "')");
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Replaces any previous runtime with the content of the bundled archive.
     */
    @Override
    protected Boolean doInBackground(final Callback... callbacks) {
        Log.v("protected Boolean doInBackground(callbacks='", callbacks, "')");
        setCallbacks(callbacks);
        return installResources(true);
    }
}
