// Stand-in for Google Play services base (com.google.android.gms:play-services-basement): availability result codes.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
