/*
 * Receives activity results; the deprecated form omits the result code, and both forms may throw.
 */
package com.torberex.gma.client;

import android.content.Intent;

public interface IActivityResultListener
{
    @Deprecated
    void onActivityResult( int a_requestCode, Intent a_data ) throws Exception;

    void onActivityResult( int a_requestId, int a_resultCode, Intent a_data ) throws Exception;
}
