package com.torberex.gma.installer;

import android.content.Context;

import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;

/**
 * Installs the embedded FGLGWS runtime: the first ZIP archive of the asset folder "fglgws" is
 * extracted into the private FGL folder, the FGLDIR that FglRun hands to the VM.
 */
public class FglRunInstaller extends AbstractInstaller {

    private static final String NAME = "FGLGWS";
    private static final String ASSET_FOLDER = "fglgws";
    private static final String MD5_FLAG = "FGLGWS_MD5";

    public FglRunInstaller(final Context context) {
        super(context, ASSET_FOLDER, Path.getPrivateFglDirPath(context), MD5_FLAG);
        Log.v("public FglRunInstaller(context='", context, "')");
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
