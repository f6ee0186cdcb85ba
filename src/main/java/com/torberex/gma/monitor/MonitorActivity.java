/*
 * Shows a screen of actions (open a demo address, run an app from a server address, browse
 * embedded applications, settings, about, and an optional test extension) above a list of status
 * events about the remote runtime server. The screen depends on ConnectivityService: onCreate
 * starts the service and closes when no instance exists, onResume closes when the service is gone,
 * and finish stops it. Event rows are rebuilt by generateEvents on each resume and whenever a
 * local server notification or a system connectivity broadcast arrives; both receivers are
 * registered in onCreate and removed in onDestroy. Addresses typed in the run dialog are kept in a
 * private preferences file and shown as a sorted history with tap, double-tap and swipe-to-delete
 * gestures. Addresses from the demo action, the dialog and the scanner all open through launchUrl.
 */
package com.torberex.gma.monitor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.AppCompatRequestPermissionsActivity;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.AnimationHelper;
import com.torberex.gma.core.helpers.ConnectivityHelper;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.core.helpers.NotificationsHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.monitor.settings.SettingsActivity;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class MonitorActivity extends AppCompatRequestPermissionsActivity {
    /**
     * Request code for the applications browser; onActivityResult compares against it to recognise
     * the browser's cancelled result and its "noFile" extra.
     */
    private static final int APPLICATIONS_BROWSER_ACTIVITY = 101;
    /**
     * Extra keys read from a scanner result in onActivityResult.
     */
    private static final String SCAN_RESULT = "SCAN_RESULT";
    private static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
    /**
     * Intent action used by the Scan button; when no activity handles it, startActivityForResult
     * throws ActivityNotFoundException and a toast is shown instead.
     */
    private static final String SCAN_INTENT_ACTION = "com.google.zxing.client.android.SCAN";
    /**
     * Fully qualified class name probed with ActivityHelper.hasClass; the Test extension action is
     * added only when it resolves.
     */
    private static final String TEST_EXTENSION_PACKAGE_CLASS = "com.gma.extension.activities.TestExtensionActivity";
    /**
     * Name of the private preferences file whose keys are submitted server URLs and whose values
     * are the time in milliseconds when each was saved. Only the keys are read back.
     */
    private final static String RUN_ON_SERVER_URLS = "RUN_ON_SERVER_URLS";
    /**
     * Holds both the action rows built in onCreate and the event rows rebuilt by generateEvents;
     * it stays null on the path where onCreate finishes early.
     */
    private MonitorRecyclerViewAdapter mMonitorRecyclerViewAdapter;

    /**
     * Both receivers stay null unless onCreate reached registerBroadcasts, which is why onDestroy
     * checks them before unregistering.
     */
    private BroadcastReceiver mRemoteFglServerReceiver;
    private BroadcastReceiver mConnectivityStateChangedReceiver;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");

        // The service instance is the precondition for the whole screen: without it the activity
        // ends and starts the service instead of building its views.
        @Nullable
        ConnectivityService connectivityService = ConnectivityService.getInstance();
        if (connectivityService == null) {
            Log.d("[MONITOR] Connectivity service not running");
            // finish runs before startService: the overridden finish stops the service only when
            // an instance exists, so here it just closes the activity, and the service is then
            // started with an empty STARTUP_PARAMETERS bundle.
            finish();

            Intent intent = new Intent(this, ConnectivityService.class);
            intent.putExtra("STARTUP_PARAMETERS", Bundle.EMPTY);
            startService(intent);
        } else {
            setContentView(R.layout.gma_activity_monitor);
            Path.createStaticFolders(this);

            /* Initiate collapsingToolBarLayout title! */
            CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.monitorCollapsingToolBar);
            if (collapsingToolbarLayout != null) {
                // The monitor title string is formatted with the deploy package title as its
                // argument.
                collapsingToolbarLayout.setTitle(getString(R.string.activity_monitor_title, getString(R.string.deploy_package_title)));
            }

            final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.monitorRecyclerView);
            if (recyclerView != null) {
                // Item changes don't alter the list's own size, so RecyclerView can skip
                // re-measuring itself on adapter updates.
                recyclerView.setHasFixedSize(true);
                recyclerView.setClipToPadding(false);
                recyclerView.setItemAnimator(new DefaultItemAnimator());

                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);

                mMonitorRecyclerViewAdapter = new MonitorRecyclerViewAdapter(this) ;

                // Each action below follows the same pattern of label, accent-tinted icon and
                // click listener; rows appear in the order they are added to the adapter further
                // down.
                MonitorActionItem startDemoAction = new MonitorActionItem();
                startDemoAction.setText(getString(R.string.start_demo));
                startDemoAction.setDrawable(new GeneroIconicsDrawable(this)
                        .icon(MaterialDesignIconic.Icon.gmi_globe)
                        .color(ActivityHelper.getColor(this, R.color.accent)));
                startDemoAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("public void onClick(v='", v, "')");
                        // Open a URL on the public demo of Genero Applications Server
                        launchUrl("https://demo.example/gas/ua/r/phonemain");
                    }
                });

                MonitorActionItem remoteConnectionAction = new MonitorActionItem();
                remoteConnectionAction.setText(getString(R.string.connection_type_http));
                remoteConnectionAction.setDrawable(new GeneroIconicsDrawable(this)
                        .icon(MaterialDesignIconic.Icon.gmi_cloud)
                        .color(ActivityHelper.getColor(this, R.color.accent)));
                remoteConnectionAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("public void onClick(v='", v, "')");
                        // Run application on a remote Genero Applications Server
                        runOnServer();
                    }
                });

                MonitorActionItem embeddedConnectionAction = new MonitorActionItem();
                embeddedConnectionAction.setText(getString(R.string.connection_type_embedded));
                embeddedConnectionAction.setDrawable(new GeneroIconicsDrawable(this)
                        .icon(MaterialDesignIconic.Icon.gmi_play_circle)
                        .color(ActivityHelper.getColor(this, R.color.accent)));
                embeddedConnectionAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("public void onClick(v='", v, "')");

                        // Browse the embedded applications, once storage access is granted
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ActivityPermissionsHelper.askForPermissions(MonitorActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                    new IPermissionsRequester() {
                                        @Override
                                        public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                                            Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions, "', grantResults='", grantResults, "')");
                                            // Nothing to do here, only onPermissionGranted and onPermissionDenied are used
                                        }

                                        @Override
                                        public void onPermissionGranted(int requestCode, String... permissions) {
                                            Log.v("public void onPermissionGranted(permissions='", permissions, "')");
                                            // The browser opens only when both requested
                                            // permissions are reported as granted; a callback
                                            // carrying fewer names does nothing.
                                            if (permissions.length == 2) {
                                                startBrowser();
                                            }
                                        }

                                        @Override
                                        @SuppressLint("InlinedApi")
                                        public void onPermissionDenied(int requestCode, String... permissions) {
                                            Log.v("public void onPermissionDenied(permissions='", permissions, "')");

                                            // A denial is only logged; the user sees no message
                                            // and the browser stays closed.
                                            String permissionDeniedError = ("Permission '"
                                                    + Manifest.permission.WRITE_EXTERNAL_STORAGE + ", "
                                                    + Manifest.permission.READ_EXTERNAL_STORAGE
                                                    + "' has been denied. Couldn't read or write to external storage");
                                            Log.e(permissionDeniedError);
                                        }
                                    });
                        } else {
                            startBrowser();
                        }
                    }
                });

                MonitorActionItem settingsAction = new MonitorActionItem();
                settingsAction.setText(getString(R.string.settings));
                settingsAction.setDrawable(new GeneroIconicsDrawable(this)
                        .icon(MaterialDesignIconic.Icon.gmi_settings)
                        .color(ActivityHelper.getColor(this, R.color.accent)));
                settingsAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("public void onClick(v='", v, "')");
                        // Show settings
                        Intent intent = new Intent(MonitorActivity.this, SettingsActivity.class);
                        startActivity(intent);
                    }
                });

                MonitorActionItem aboutBoxAction = new MonitorActionItem();
                aboutBoxAction.setText(getString(R.string.about));
                aboutBoxAction.setDrawable(new GeneroIconicsDrawable(this)
                        .icon(MaterialDesignIconic.Icon.gmi_info)
                        .color(ActivityHelper.getColor(this, R.color.accent)));
                aboutBoxAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("public void onClick(v='", v, "')");
                        // Show the about screen
                        Intent intent = new Intent(MonitorActivity.this, AboutActivity.class);
                        startActivity(intent);
                    }
                });

                // Fixed order of the action rows: demo, remote server, embedded applications,
                // settings, about.
                mMonitorRecyclerViewAdapter.addAction(startDemoAction);
                mMonitorRecyclerViewAdapter.addAction(remoteConnectionAction);
                mMonitorRecyclerViewAdapter.addAction(embeddedConnectionAction);
                mMonitorRecyclerViewAdapter.addAction(settingsAction);
                mMonitorRecyclerViewAdapter.addAction(aboutBoxAction);

                // The test extension row is optional and appended last, only when its class can be
                // loaded at run time.
                if (ActivityHelper.hasClass(TEST_EXTENSION_PACKAGE_CLASS)) {
                    MonitorActionItem testExtensionActivityAction = new MonitorActionItem();
                    testExtensionActivityAction.setText("Test extension");
                    testExtensionActivityAction.setDrawable(new GeneroIconicsDrawable(this)
                            .icon(MaterialDesignIconic.Icon.gmi_collection_plus)
                            .color(ActivityHelper.getColor(this, R.color.accent)));
                    testExtensionActivityAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.v("public void onClick(v='", v, "')");

                            try {
                                // The class is resolved again on click; a ClassNotFoundException
                                // shows its message in a toast instead of crashing.
                                Intent intent = new Intent(MonitorActivity.this, Class.forName(TEST_EXTENSION_PACKAGE_CLASS));
                                startActivity(intent);
                            } catch (ClassNotFoundException cnfe) {
                                Boast.showText(MonitorActivity.this, cnfe.getMessage());
                            }
                        }
                    });
                    mMonitorRecyclerViewAdapter.addAction(testExtensionActivityAction);
                }
                recyclerView.setAdapter(mMonitorRecyclerViewAdapter);
            }
            // Receivers are registered only on the path that built the views, matching the null
            // checks in onDestroy.
            registerBroadcasts();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("public void onActivityResult(resultCode='", resultCode, "', data='", data, "')");

        // Only the cancelled browser result checks the request code; there a "noFile" extra set to
        // true means the applications folder held no file.
        if (requestCode == APPLICATIONS_BROWSER_ACTIVITY && resultCode == RESULT_CANCELED) {
            if (data != null && data.getBooleanExtra("noFile", false)) {
                Boast.showText(this, "No file in GeneroApps folder", Toast.LENGTH_LONG);
            }
        } else if (resultCode == RESULT_OK) {
            // Every other RESULT_OK, whatever its request code, is read as a scanner result and
            // its SCAN_RESULT text is opened with launchUrl.
            String result = data.getStringExtra(SCAN_RESULT);
            String format = data.getStringExtra(SCAN_RESULT_FORMAT);
            Log.d("onActivityResult RESULT: " + result);
            Log.d("onActivityResult FORMAT: " + format);
            launchUrl(result);
        } else if (resultCode != RESULT_CANCELED) {
            // Codes other than OK and CANCELED are reported as a scanner error with the numeric
            // code.
            Boast.showText(this, "Error with barcode scanner, code: " + resultCode, Toast.LENGTH_LONG);
        }
    }

    private void startBrowser() {
        Log.v("private void startBrowser()");
        Intent intent = new Intent(this, ApplicationsBrowserActivity.class);
        // FLAG_ACTIVITY_NO_HISTORY keeps the browser out of the back stack once the user leaves
        // it; its result still returns to onActivityResult under APPLICATIONS_BROWSER_ACTIVITY.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(intent, APPLICATIONS_BROWSER_ACTIVITY);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("protected void onStart()");
        // Focus is requested each time the activity becomes visible; the view may be absent, so
        // the lookup is null-checked.
        final View view = findViewById(R.id.monitorRecyclerView);
        if (view != null) {
            view.requestFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("protected void onResume()");
        final ConnectivityService connectivity = ConnectivityService.getInstance();
        // The service can stop while the activity is in the background; resuming without it closes
        // the screen, otherwise the event rows are refreshed to the current server and network
        // state.
        if (connectivity == null) {
            finish();
        } else {
            generateEvents();
        }
    }

    private void generateEvents() {
        Log.v("private void generateEvents()");
        @Nullable final ConnectivityService connectivityService = ConnectivityService.getInstance();

        // Clearing first keeps repeated calls from resume and both receivers from stacking
        // duplicate rows.
        mMonitorRecyclerViewAdapter.clearEvents();

        // One listener is shared by every event row; it reads the text back from the clicked row's
        // monitorListItemEventText view and shows it in a dialog.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("public void onClick(v='", v, "')");
                String title = getString(R.string.monitor_events_title);
                AlertDialog alertDialog = new AlertDialog(MonitorActivity.this);
                // The dialog title drops the last character of the events title string, so a title
                // of n characters appears with n - 1.
                alertDialog.setTitle(title.substring(0, title.length() - 1));
                alertDialog.setMessage(((TextView) v.findViewById(R.id.monitorListItemEventText)).getText());
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        };

        // Defaults used when the remote server isn't running: the "not running" text and a debug
        // text pointing at the forwarded debug port.
        String fglServerInfo = getString(R.string.fgl_service_not_running);
        String debugConnectionInfo = getString(R.string.debug_connection_info, getString(R.string.adb_forward_debug_port));

        if (ConnectivityHelper.isRemoteFglServerRunning()) {

            // -1 marks an unknown port; it stays -1 when the service instance is null, and then
            // the emulator overrides and the debug row are skipped.
            int port = -1;
            if (connectivityService != null) {
                port = connectivityService.getRemoteFglServer().getServerSocket().getLocalPort();
            }

            @Nullable String ip = NetHelper.getHostIpAddress(this);
            // A null host address selects the Wi-Fi-off text plus port forwarding guidance, and
            // the debug text keeps its forwarded-port default.
            if (ip == null) {
                fglServerInfo = getString(R.string.wifi_off) + "\n" + getString(R.string.adb_forward_fglrun_port);
            } else {
                fglServerInfo = getString(R.string.waiting_genero_vm_on, ip + ":" + port);
                // The debug connection uses the same host with the fixed port 6480.
                debugConnectionInfo = getString(R.string.debug_connection_info, ip + ":6480");
            }
            // Emulators are reached through forwarded ports or a fixed address
            if (port != -1) {
                // Product names containing "sdk" or "vbox" replace both texts with fixed emulator
                // guidance, overriding the address found above.
                if (Build.PRODUCT.contains("sdk")) {
                    fglServerInfo = getString(R.string.adb_forward_fglrun_port);
                    debugConnectionInfo = getString(R.string.debug_connection_info, getString(R.string.adb_forward_debug_port));
                } else if (Build.PRODUCT.contains("vbox")) {
                    fglServerInfo = getString(R.string.genymotion_address);
                    debugConnectionInfo = getString(R.string.debug_connection_info, getString(R.string.adb_forward_debug_port));
                }
                // The debug row is added before the status row, which addFirstEvent then places
                // above it.
                if (DebugService.getInstance() != null) {
                    MonitorEventItem eventListItem = new MonitorEventItem();
                    eventListItem.setText(debugConnectionInfo);
                    eventListItem.setOnClickListener(onClickListener);
                    mMonitorRecyclerViewAdapter.addEvent(eventListItem);
                }
            }
        }

        MonitorEventItem eventListItem = new MonitorEventItem();
        eventListItem.setText(fglServerInfo);
        eventListItem.setOnClickListener(onClickListener);
        mMonitorRecyclerViewAdapter.addFirstEvent(eventListItem);
    }

    private void registerBroadcasts() {
        Log.v("private void registerBroadcasts()");
        // Both receivers only call generateEvents, so any matching broadcast refreshes the event
        // rows.
        mRemoteFglServerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v("public void onReceive(context='", context, "', intent='", intent, "')");
                generateEvents();
            }
        };
        mConnectivityStateChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v("public void onReceive(context='", context, "', intent='", intent, "')");
                generateEvents();
            }
        };
        // The server notification arrives through LocalBroadcastManager and must be unregistered
        // there; the connectivity action is a system broadcast registered on the activity itself.
        // onDestroy mirrors this split.
        IntentFilter remoteFglServerIntentFilter = new IntentFilter("com.torberex.gma.vm.server.RemoteFglServer.RECEIVER_NOTIFICATION");
        IntentFilter connectivityStateChangedIntentFilter = new IntentFilter();
        connectivityStateChangedIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        LocalBroadcastManager.getInstance(this).registerReceiver(mRemoteFglServerReceiver, remoteFglServerIntentFilter);
        super.registerReceiver(mConnectivityStateChangedReceiver, connectivityStateChangedIntentFilter);
    }

    @Override
    public void finish() {
        Log.v("public void finish()");
        // Every finish, including the early one in onCreate, stops ConnectivityService when an
        // instance exists, so closing this screen ends the service too.
        if (ConnectivityService.getInstance() != null) {
            stopService(new Intent(MonitorActivity.this, ConnectivityService.class));
        }
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("public void onDestroy()");
        // Null checks cover the early-finish path in onCreate where no receiver was created.
        if (mRemoteFglServerReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRemoteFglServerReceiver);
        }
        if (mConnectivityStateChangedReceiver != null) {
            super.unregisterReceiver(mConnectivityStateChangedReceiver);
        }
    }

    /**
     * Turns the text into a URL and starts an HttpDvmConnection bound to the current
     * ConnectivityService instance; text the URL constructor rejects, such as one without a
     * scheme, shows the malformed URL toast and starts nothing.
     */
    private void launchUrl(String url) {
        Log.v("private void launchUrl(url='", url, "')");
        try {
            new HttpDvmConnection.Builder(ConnectivityService.getInstance(), new URL(url))
                    .setOnConnectionStateChanged(new AbstractDvmConnection.OnConnectionStateChanged() {
                        @Override
                        public void onConnectionClosed(AbstractDvmConnection abstractDvmConnection) {
                            Log.v("public void onConnectionClosed(abstractDvmConnection='", abstractDvmConnection, "')");
                            // Only a connection that raised exceptions is reported through
                            // NotificationsHelper; a normal close does nothing.
                            if (abstractDvmConnection.raisedExceptions()) {
                                NotificationsHelper.onException((HttpDvmConnection) abstractDvmConnection);
                            }
                        }
                    })
                    .start();
        } catch (MalformedURLException mue) {
            Boast.showText(this, R.string.malformed_url, Toast.LENGTH_LONG);
        }
    }

    private void runOnServer() {
        // Shows a dialog with an autocomplete field and a history list, both fed from the
        // RUN_ON_SERVER_URLS preferences. History is read afresh on each call, so URLs saved by an
        // earlier OK appear the next time the dialog opens. OK launches the typed URL, Scan starts
        // an external scanner, Cancel closes.
        final SharedPreferences sharedPreferences = getSharedPreferences(RUN_ON_SERVER_URLS, Context.MODE_PRIVATE);

        final List<String> runOnServerHistory = new ArrayList<>();

        //noinspection unchecked
        Map<String, Long> allUris = (Map<String, Long>) sharedPreferences.getAll();
        runOnServerHistory.addAll(new TreeSet<String>(allUris.keySet()));

        final AlertDialog alertDialog = new AlertDialog(this);
        alertDialog.setTitle(R.string.app_url);

        LinearLayout urlLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.gma_monitor_run_on_server, null);

        // The completer keeps its own filtered list; getCount and getItem read it, so the dropdown
        // shows only the latest filter results.
        final ArrayAdapter<String> historyCompleterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {

            final LinkedList<String> mFilteredHistory = new LinkedList<>();

            @NonNull
            @Override
            public Filter getFilter() {
                return new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        Log.v("protected FilterResults performFiltering(constraint='", constraint, "')");
                        FilterResults filterResults = new FilterResults();
                        final LinkedList<String> filteredHistory = new LinkedList<>();
                        if (constraint != null) {
                            for (String item : runOnServerHistory) {
                                if (item.startsWith(constraint.toString())) {
                                    filteredHistory.add(item);
                                }
                            }
                        }
                        filterResults.count = filteredHistory.size();
                        filterResults.values = filteredHistory;
                        return filterResults;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        Log.v("protected void publishResults(constraint='", constraint, "', results='", results, "')");
                        // The previous matches are replaced in full; an empty result invalidates
                        // the dropdown instead of refreshing it.
                        mFilteredHistory.clear();
                        if (results.values != null) {
                            //noinspection unchecked
                            mFilteredHistory.addAll((List<String>) results.values);
                        }
                        if (results.count > 0) {
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }
                    }
                };
            }

            @Override
            public int getCount() {
                return mFilteredHistory.size();
            }

            @Override
            public String getItem(int position) {
                return mFilteredHistory.get(position);
            }
        };

        // The visible list is backed by runOnServerHistory, the same list the gestures below index
        // with pointToPosition; rows are drawn in light gray.
        ArrayAdapter<String> historyListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, runOnServerHistory) {
            @Override
            public @NonNull
            View getView(int position, View view, @NonNull ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, view, parent);
                textView.setTextColor(Color.LTGRAY);
                return textView;
            }
        };

        final AutoCompleteTextView urlEdit = (AutoCompleteTextView) urlLayout.findViewById(R.id.runOnServerUrl);
        final ListView historyListView = (ListView) urlLayout.findViewById(R.id.runOnServerList);

        urlEdit.setThreshold(0);
        urlEdit.setAdapter(historyCompleterAdapter);
        urlEdit.setText("");
        urlEdit.setHint("http://");
        urlEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                Log.v("public boolean onKey(v='", view, "', keyCode='", keyCode, "', event='", keyEvent, "')");
                // Enter pressed down acts as the OK button, so it submits the URL; other keys and
                // the key-up event keep their default handling.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Perform action on key press
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });
        historyListView.setAdapter(historyListAdapter);

        // One-element arrays give the anonymous listeners mutable state: the touch start
        // coordinates and the row under the finger, shared between the touch listener and the
        // removal dialog buttons.
        final float[] startX = {0};
        final float[] startY = {0};

        final View[] childView = {null};

        historyListView.setOnTouchListener(new View.OnTouchListener() {
            // The gesture detector sees each event first; when it consumes a double tap or a
            // confirmed single tap, the swipe logic below is skipped for that event.
            private final GestureDetector gestureDetector = new GestureDetector(MonitorActivity.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    Log.v("public boolean onDoubleTap(e='", e, "')");
                    // A tap outside any row returns false so the event falls through; a double tap
                    // only copies the URL into the field for editing.
                    int position = historyListView.pointToPosition((int) e.getX(), (int) e.getY());
                    if (position == ListView.INVALID_POSITION) {
                        return false;
                    }
                    String url = runOnServerHistory.get(position);
                    urlEdit.setText(url);
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    Log.v("public boolean onSingleTapConfirmed(e='", e, "')");
                    // A confirmed single tap launches the row's URL at once and closes the dialog.
                    int position = historyListView.pointToPosition((int) e.getX(), (int) e.getY());
                    if (position == ListView.INVALID_POSITION) {
                        return false;
                    }
                    String url = runOnServerHistory.get(position);
                    launchUrl(url);
                    alertDialog.dismiss();
                    return true;
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.v("public boolean onTouch(v='", v, "', event='", event, "')");
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // ListView holds views only for visible rows, so the child index is the
                    // adapter position minus the first visible position, e.g. position 7 with 5
                    // first visible is child 2; off any row the index is negative and getChildAt
                    // gives null.
                    childView[0] = historyListView.getChildAt(historyListView.pointToPosition((int) event.getX(), (int) event.getY()) - historyListView.getFirstVisiblePosition());
                    startX[0] = event.getX();
                    startY[0] = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (childView[0] != null) {
                        // While moving, the row follows the finger horizontally with no animation
                        // delay; returning true keeps the gesture coming here.
                        childView[0].animate().x(event.getX() - startX[0]).setDuration(0L).start();
                    }
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release more than half the list width from the start counts as a
                    // swipe-out; with width 1080 the limit is 540, so a drag from x=100 to x=700
                    // (600 px) asks for removal, while a 400 px drag snaps the row back in 50 ms.
                    if (Math.abs(startX[0] - event.getX()) > historyListView.getWidth() / 2) {
                        try {
                            // Releasing off any row makes pointToPosition return -1.
                            // ArrayList.get(-1) then throws IndexOutOfBoundsException, and the
                            // catch below ignores that swipe.
                            final String urlToRemove = runOnServerHistory.get(historyListView.pointToPosition((int) event.getX(), (int) event.getY()));
                            final AlertDialog alertDialog = new AlertDialog(MonitorActivity.this, "Remove GAS URL", "Do you want to remove the GAS url '" + urlToRemove + "'");
                            alertDialog.setIcon(new GeneroIconicsDrawable(MonitorActivity.this)
                                    .icon(MaterialDesignIconic.Icon.gmi_delete)
                                    .color(ActivityHelper.getColor(MonitorActivity.this, R.color.accent)));
                            // Cancel slides the row back to x=0 and keeps the URL.
                            alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                                    if (childView[0] != null) {
                                        childView[0].animate().x(0).setDuration(50L).start();
                                    }
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                                    // Confirming deletes the URL from the preferences file and
                                    // from the in-memory history, refreshes the list and fades out
                                    // the swiped row.
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.remove(urlToRemove);
                                    editor.apply();
                                    runOnServerHistory.remove(urlToRemove);
                                    historyListAdapter.notifyDataSetChanged();
                                    if (childView[0] != null) {
                                        AnimationHelper.fadeOut(historyListView.getContext(), childView[0]);
                                    }
                                }
                            });
                            alertDialog.show();
                        } catch (IndexOutOfBoundsException ignored) {
                        }

                        // A swipe past the limit is consumed even when the release lands off any
                        // row and no dialog opens.
                        return true;
                    } else if (childView[0] != null) {
                        childView[0].animate().x(0).setDuration(50L).start();
                    }
                }
                // Any other event is reported unconsumed so the ListView keeps its own handling,
                // such as scrolling.
                return false;
            }
        });

        alertDialog.setView(urlLayout);
        alertDialog.setNeutralButton(R.string.scan, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");

                try {
                    Intent intent = new Intent(SCAN_INTENT_ACTION);
                    // The scanner is started with RESULT_CANCELED as its request code; its answer
                    // returns through onActivityResult, where a RESULT_OK is opened with
                    // launchUrl.
                    startActivityForResult(intent, RESULT_CANCELED);
                } catch (ActivityNotFoundException exception) {
                    Boast.showText(MonitorActivity.this, "Zxing Barcode Scanner application isn't installed. Please install it from the PlayStore", Toast.LENGTH_LONG);
                }
            }
        });
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                dialog.dismiss();
                String url = urlEdit.getText().toString();
                // Empty input closes the dialog without launching or saving.
                if (!url.isEmpty()) {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    launchUrl(url);
                    // Only new URLs are saved, with the current time as value; the in-memory list
                    // isn't updated because the next call rebuilds it from preferences.
                    if (!runOnServerHistory.contains(url)) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong(url, System.currentTimeMillis());
                        editor.apply();
                    }
                }
                // Hiding the keyboard is posted to the decor view so it runs after the click
                // handling and dismissal have finished.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityHelper.hideSoftKeyboard(MonitorActivity.this);
                    }
                });
            }
        });
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                dialog.dismiss();
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityHelper.hideSoftKeyboard(MonitorActivity.this);
                    }
                });
            }
        });
        alertDialog.show();
    }
}
