/*
 * Stateless network helpers for Android: the device's address and host name, MIME type lookup,
 * active network type and header formatting. They also manage WebView cookies through
 * CookieManager. Before Lollipop, cookie work goes through a CookieSyncManager, which has to be
 * created before use. createJavaCookieManagerProxy installs a WebkitCookieManagerProxy as the
 * process-wide java.net cookie handler, leaving any handler already installed in place.
 * getHostName blocks on an AsyncTask so that the lookup itself runs off the calling thread.
 */
package com.torberex.gma.core.helpers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Formatter;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;

import com.torberex.gma.client.sso.WebkitCookieManagerProxy;
import com.torberex.gma.core.android.Log;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class NetHelper {

    private final static String LOOPBACK_ADDRESS = "127.0.0.1";

    /**
     * Returns the IPv4 address of the Wi-Fi connection, or for other network types a loopback or
     * interface address, and null when nothing is available.
     */
    public static String getHostIpAddress(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Log.w("No connection available");
            return null;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            Log.w("No active network available");
            return null;
        }

        switch (activeNetwork.getType()) {
            case ConnectivityManager.TYPE_WIFI:

               WifiManager wManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wManager == null) {
                    Log.e("[CORE] No WIFI available");
                    return null;
                }

                WifiInfo wInfo = wManager.getConnectionInfo();

                int ipAddress = wInfo.getIpAddress();

                if (ipAddress == 0) {
                    Log.e("[CORE] Unable to get the WIFI ip address");
                    return null;
                }

                return Formatter.formatIpAddress(ipAddress);
            default:
                // A product name containing "sdk" or "vbox" is taken as an emulator, and the
                // loopback address is returned without scanning interfaces.
                if (Build.PRODUCT.contains("sdk") || Build.PRODUCT.contains("vbox")) {//If we are running inside Android Emulator
                    return LOOPBACK_ADDRESS;
                } else {
                    try {
                        Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();

                        while (networkInterfaceEnumeration.hasMoreElements()) {
                            NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();

                            Enumeration<InetAddress> networkInterfaceInetAddresses = networkInterface.getInetAddresses();

                            while (networkInterfaceInetAddresses.hasMoreElements()) {
                                // Returns the first non-loopback address in enumeration order,
                                // which may be IPv6. null is returned when every address is
                                // loopback.
                                InetAddress inetAddress = networkInterfaceInetAddresses.nextElement();
                                if (!inetAddress.isLoopbackAddress()) {
                                    return inetAddress.getHostAddress();
                                }
                            }
                        }

                        return null;
                    } catch (SocketException ex) {
                        return null;
                    }
                }
        }
    }

    public static String getMimeTypeFromUrl(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        return mimeTypeMap.getMimeTypeFromExtension(extension);
    }

    @SuppressLint("MissingPermission")
    public static int getActiveNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // Returns a ConnectivityManager.TYPE_* value only while the network is connected or
            // connecting; otherwise -1.
            if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting())) {
                return networkInfo.getType();
            }
        }
        return -1;
    }

    /**
     * Each header becomes "{ key: v1, v2 }", and groups are separated by a single space. For
     * example {A=[1,2], B=[3]} gives "{ A: 1, 2 } { B: 3 }", in the map's key iteration order.
     */
    public static String formatHeaders(Map<String, List<String>> headerFields) {
        Log.v("public String formatHeaders(headerFields='", headerFields, "')");

        String[] headerFieldsKeys = headerFields.keySet().toArray(new String[headerFields.keySet().size()]);
        StringBuilder gasAnswerStringBuilder = new StringBuilder();
        for (String headerFieldKey : headerFieldsKeys) {
            gasAnswerStringBuilder.append("{ ");
            gasAnswerStringBuilder.append(headerFieldKey);
            gasAnswerStringBuilder.append(": ");

            List<String> headerFieldItems = headerFields.get(headerFieldKey);
            for (int i = 0; i < headerFieldItems.size(); i++) {
                String headerFieldItem = headerFieldItems.get(i);
                gasAnswerStringBuilder.append(headerFieldItem);
                if (i != headerFieldItems.size() - 1) {
                    gasAnswerStringBuilder.append(", ");
                }
            }

            gasAnswerStringBuilder.append(" }");

            // The separator is skipped after the key that equals the last key of the array, so the
            // result has no trailing space.
            if (!headerFieldsKeys[headerFieldsKeys.length - 1].equals(headerFieldKey)) {
                gasAnswerStringBuilder.append(" ");
            }
        }

        return gasAnswerStringBuilder.toString();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void startCookieSyncManagerInstance(Context context) {
        Log.v("public void startCookieSyncManagerInstance(context='", context, "')");

        try {
            // getInstance throws IllegalStateException until createInstance has been called, so
            // the catch is the first-time creation path.
            CookieSyncManager.getInstance();
        } catch (IllegalStateException e) {
            // CookieSyncManager isn't initialized; this is expected
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
        }
    }

    public static void createJavaCookieManagerProxy(Context context) {
        Log.v("public void createJavaCookieManagerProxy(context='", context, "')");

        // Below Lollipop, CookieManager depends on a CookieSyncManager instance already existing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            startCookieSyncManagerInstance(context);
        }

        CookieManager webkitCookieManager = CookieManager.getInstance();
        if (webkitCookieManager != null) {
            webkitCookieManager.setAcceptCookie(true);
        }

        CookieHandler handler = CookieHandler.getDefault();
        // Only installs the proxy when no default handler exists, so repeated calls keep the first
        // handler.
        if (handler == null) {
            java.net.CookieHandler.setDefault(new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL));
        }
    }

    public static void clearAllCookies(Context context) {
        Log.v("public void clearAllCookies(context='", context, "')");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Removal is asynchronous; the callback only logs the result, and flush writes the
            // current cookie state to storage.
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    Log.v("public void onReceiveValue(value='", value, "')");
                }
            });
            CookieManager.getInstance().flush();
        } else {
            // Before Lollipop, cookies are removed between startSync and stopSync, and the final
            // sync persists the removal.
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();

            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    public static void flushWebkitCookieManager(Context context) {
        Log.v("public void flushWebkitCookieManager(context='", context, "')");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager webkitCookieManager = CookieManager.getInstance();
            if (webkitCookieManager != null) {
                webkitCookieManager.flush();
            }
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    public static String getHostName() {
        // The lookup runs on the AsyncTask's background thread, and get() makes this method wait
        // for it. Both a failed lookup and an interrupted wait return "UNKNOWN".
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                Log.v("protected String doInBackground(params='", params, "')");

                try {
                    return InetAddress.getLocalHost().getHostName();
                } catch (UnknownHostException e) {
                    return "UNKNOWN";
                }
            }
        };

        try {
            // Blocks until the background lookup is done
            return task.execute().get();
        } catch (InterruptedException | ExecutionException e) {
            return "UNKNOWN";
        }
    }
}
