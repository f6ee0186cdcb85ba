/*
 * Builds the main monitor screen, which stays open only while the connectivity service singleton
 * exists; when it is missing, the screen closes and starts that service. onCreate fills a
 * RecyclerView adapter with fixed action rows and registers two receivers. generateEvents rebuilds
 * the event rows from the remote server state and the device address on every resume and on every
 * broadcast. The demo, run-on-server, history and scan paths all end in launchUrl, which opens an
 * HTTP VM connection through the service. URLs entered in the run-on-server dialog are saved as
 * SharedPreferences keys and shown again as history.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.AppCompatRequestPermissionsActivity;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.ConnectivityHelper;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.core.helpers.NotificationsHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;
import com.torberex.gma.monitor.settings.SettingsActivity;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * This activity shows the connectivity events under a Recycler view
 */
public class MonitorActivity extends AppCompatRequestPermissionsActivity {
    /**
     * Listens on the local broadcast manager for the remote server notification action. It stays
     * null if onCreate returns early, and onDestroy relies on that to skip unregistering.
     */
    private BroadcastReceiver mRemoteFglServerReceiver;
    /**
     * Listens through the activity context for the system connectivity change action. Like the
     * other receiver, it is null until registerBroadcasts runs.
     */
    private BroadcastReceiver mConnectivityStateChangedReceiver;

    /**
     * Name of the private SharedPreferences file that stores the URL history. Each key is a URL
     * and each value is the time it was first saved.
     */
    private static final String RUN_ON_SERVER_URLS = "RUN_ON_SERVER_URLS";
    /**
     * Fully qualified activity class looked up by name. The test extension action is added only
     * when this class can be loaded.
     */
    private static final String TEXT_EXTENSION_PACKAGE_CLASS = "com.gma.extension.activities.TestExtensionActivity";
    /**
     * Extra read from a scanner result as the text to launch as a URL.
     */
    private static final String SCAN_RESULT = "SCAN_RESULT";
    private static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
    /**
     * Implicit intent action sent by the Scan button. If no installed app handles it,
     * startActivityForResult throws ActivityNotFoundException.
     */
    private static final String SCAN_INTENT_ACTION = "com.google.zxing.client.android.SCAN";
    /**
     * Request code for the applications browser, so onActivityResult can tell its cancel result
     * apart from scanner results, which use request code 0.
     */
    private static final int APPLICATIONS_BROWSER_ACTIVITY = 101;

    /**
     * Holds both the action rows and the event rows. It is created only when the RecyclerView is
     * found in the layout.
     */
    private MonitorRecyclerViewAdapter mMonitorRecyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");

        // The service is read as a static singleton, so null means it is not running at the
        // moment.
        final ConnectivityService connectivityService = ConnectivityService.getInstance();
        if (connectivityService == null) {
            Log.d("[MONITOR] Connectivity service not running");
            // finish is called before the service starts. Because getInstance is still null here,
            // the overridden finish does not stop anything, and the startService call that follows
            // launches the service fresh.
            finish();

            Intent intent = new Intent(this, ConnectivityService.class);
            // The service receives an empty startup bundle on this path.
            intent.putExtra("STARTUP_PARAMETERS", Bundle.EMPTY);
            startService(intent);
            return;
        }

        setContentView(R.layout.gma_activity_monitor);

        // Makes sure all static folders are present
        Path.createStaticFolders(this);

        // Each lookup below is null-checked, so a layout without these views still opens without
        // the title or the list.
        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.monitorCollapsingToolBar);
        if (collapsingToolbarLayout != null)
            collapsingToolbarLayout.setTitle(getString(R.string.activity_monitor_title, getString(R.string.deploy_package_title)));

        // May assign an adapter
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.monitorRecyclerView);
        if (recyclerView != null) {
            // improve performance if you know that changes in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);

            // Allows to replace the padding with empty spaces
            recyclerView.setClipToPadding(false);

            recyclerView.setItemAnimator(new DefaultItemAnimator());

            // Adds a vertical layout
            final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            // Rows appear in the order addAction is called below: demo, server, embedded,
            // settings, about, and then the optional test extension.
            mMonitorRecyclerViewAdapter = new MonitorRecyclerViewAdapter(this);

            // Start demoapp
            final MonitorActionItem startDemoAction = new MonitorActionItem();
            startDemoAction.setText(getString(R.string.start_demo));
            startDemoAction.setDrawable(new GeneroIconicsDrawable(this).icon(MaterialDesignIconic.Icon.gmi_globe)
                .color(ActivityHelper.getColor(this, R.color.accent)));
            startDemoAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("public void onClick(v='", v, "')");

                    // This uses the same path as a typed URL, so a failure is reported through the
                    // connection-closed callback in launchUrl.
                    launchUrl("https://demo.example/gas/ua/r/phonemain");
                }
            });

            // Run on server
            final MonitorActionItem remoteConnectionAction = new MonitorActionItem();
            remoteConnectionAction.setText(getString(R.string.connection_type_http));
            remoteConnectionAction.setDrawable(new GeneroIconicsDrawable(this).icon(MaterialDesignIconic.Icon.gmi_cloud)
                .color(ActivityHelper.getColor(this, R.color.accent)));
            remoteConnectionAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("public void onClick(v='", v, "')");

                    runOnServer();
                }
            });

            // Embedded applications browser Action
            final MonitorActionItem embeddedConnectionAction = new MonitorActionItem();
            embeddedConnectionAction.setText(getString(R.string.connection_type_embedded));
            embeddedConnectionAction.setDrawable(new GeneroIconicsDrawable(this).icon(MaterialDesignIconic.Icon.gmi_play_circle)
                .color(ActivityHelper.getColor(this, R.color.accent)));
            embeddedConnectionAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("public void onClick(v='", v, "')");
                    // Runtime permission prompts exist only from API 23. On older versions the
                    // storage permissions come with the install, so the browser opens at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        final String [] requestedPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

                        ActivityPermissionsHelper.askForPermissions(MonitorActivity.this, requestedPermissions, new IPermissionsRequester() {
                            @Override
                            public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                                Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='",
                                        permissions, "', grantResults='", grantResults, "')");
                            }

                            @Override
                            public void onPermissionGranted(int requestCode, String... permissions) {
                                Log.v("public void onPermissionGranted(permissions='", permissions, "')");
                                // Both storage permissions must be granted. If only one of the two
                                // comes back, the lengths differ (1 versus 2) and the browser is
                                // not opened.
                                if (permissions.length == requestedPermissions.length) {
                                    startBrowser();
                                }
                            }

                            @Override
                            @SuppressLint("InlinedApi")
                            public void onPermissionDenied(int requestCode, String... permissions) {
                                // A denial is only logged, so the user sees no message and the
                                // browser stays closed.
                                Log.v("public void onPermissionDenied(permissions='", permissions, "')");
                                final String permissionDeniedError = "Permission 'android.permission.WRITE_EXTERNAL_STORAGE, android.permission.READ_EXTERNAL_STORAGE' has been denied. Couldn't read or write to external storage";
                                Log.e(permissionDeniedError);
                            }
                        });
                    } else {
                        startBrowser();
                    }
                }
            });

            // Settings Action
            final MonitorActionItem settingsAction = new MonitorActionItem();
            settingsAction.setText(getString(R.string.settings));
            settingsAction.setDrawable(new GeneroIconicsDrawable(this).icon(MaterialDesignIconic.Icon.gmi_settings)
                .color(ActivityHelper.getColor(this, R.color.accent)));
            settingsAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("public void onClick(v='", v, "')");

                    final Intent intent = new Intent(MonitorActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
            });

            // Display About box
            final MonitorActionItem aboutBoxAction = new MonitorActionItem();
            aboutBoxAction.setText(getString(R.string.about));
            aboutBoxAction.setDrawable(new GeneroIconicsDrawable(this).icon(MaterialDesignIconic.Icon.gmi_info)
                .color(ActivityHelper.getColor(this, R.color.accent)));
            aboutBoxAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("public void onClick(v='", v, "')");

                    final Intent intent = new Intent(MonitorActivity.this, AboutActivity.class);
                    startActivity(intent);
                }
            });

            mMonitorRecyclerViewAdapter.addAction(startDemoAction);
            mMonitorRecyclerViewAdapter.addAction(remoteConnectionAction);
            mMonitorRecyclerViewAdapter.addAction(embeddedConnectionAction);
            mMonitorRecyclerViewAdapter.addAction(settingsAction);
            mMonitorRecyclerViewAdapter.addAction(aboutBoxAction);

            // TEST EXTENSIONS
            if (ActivityHelper.hasClass(TEXT_EXTENSION_PACKAGE_CLASS)) {
                final MonitorActionItem testExtensionActivityAction = new MonitorActionItem();
                testExtensionActivityAction.setText("Test extension");
                testExtensionActivityAction.setDrawable(new GeneroIconicsDrawable(this).icon(MaterialDesignIconic.Icon.gmi_collection_plus)
                        .color(ActivityHelper.getColor(this, R.color.accent)));
                testExtensionActivityAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("public void onClick(v='", v, "')");

                        try {
                            final Intent intent = new Intent(MonitorActivity.this, Class.forName(TEXT_EXTENSION_PACKAGE_CLASS));
                            startActivity(intent);
                        } catch (final ClassNotFoundException e) {
                            // This runs only if the class disappears between the check and the
                            // click, and it shows the exception message.
                            Boast.showText(MonitorActivity.this, e.getMessage());
                        }
                    }
                });

                mMonitorRecyclerViewAdapter.addAction(testExtensionActivityAction);
            }
            // The adapter is attached only after every action is added.
            recyclerView.setAdapter(mMonitorRecyclerViewAdapter);
        }

        // Register application broadcasts
        registerBroadcasts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Log.d("public void onActivityResult(resultCode='", resultCode, "', data='", data, "')");

        // The browser returns RESULT_CANCELED with a boolean noFile extra when it had nothing to
        // show. A canceled result without data, or with noFile false, does nothing.
        if (requestCode == APPLICATIONS_BROWSER_ACTIVITY && resultCode == RESULT_CANCELED) {
            if (data != null) {
                final boolean noFile = data.getBooleanExtra("noFile", false);
                if (noFile)
                    Boast.showText(this, "No file in GeneroApps folder", Toast.LENGTH_LONG);
            }
        } else if (resultCode == RESULT_OK) {
            final String result = data.getStringExtra(SCAN_RESULT);
            final String format = data.getStringExtra(SCAN_RESULT_FORMAT);

            Log.d("onActivityResult RESULT: " + result);

            Log.d("onActivityResult FORMAT: " + format);

            launchUrl(result);
        } else if (resultCode != RESULT_CANCELED) {
            Boast.showText(this, "Error with barcode scanner, code: " + resultCode, Toast.LENGTH_LONG);
        }
    }

    /**
     * Opens the embedded applications browser and waits for its result under
     * APPLICATIONS_BROWSER_ACTIVITY.
     */
    private void startBrowser() {
        Log.v("private void startBrowser()");

        final Intent intent = new Intent(MonitorActivity.this, ApplicationsBrowserActivity.class);
        // NO_HISTORY keeps the browser out of the back stack once the user leaves it, while its
        // result is still delivered here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(intent, APPLICATIONS_BROWSER_ACTIVITY);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("protected void onStart()");

        // Focus goes to the list so key and D-pad navigation start on the action rows.
        final View view = findViewById(R.id.monitorRecyclerView);
        if (view != null)
            view.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("protected void onResume()");

        // The service can stop while this screen is in the background. Resuming then closes the
        // screen instead of showing stale events.
        final ConnectivityService connectivityService = ConnectivityService.getInstance();
        if (connectivityService == null)
            finish();
        else
            generateEvents();
    }

    /**
     * Rebuilds the event rows from scratch, so repeated calls from onResume and from the receivers
     * never stack duplicates. Rows are added in a fixed order: the Wi-Fi-off warning, then the
     * emulator hint, then the server status line, which always comes last.
     */
    private void generateEvents() {
        Log.v("private void generateEvents()");

        final ConnectivityService connectivityService = ConnectivityService.getInstance();

        // Only events are cleared; the action rows added in onCreate stay.
        mMonitorRecyclerViewAdapter.clearEvents();

        // One shared listener serves every event row. It copies the row's text into a dialog, so
        // each row can be opened for its full message.
        final View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v("public void onClick(v='", v, "')");

                final String title = getString(R.string.monitor_events_title);
                final AlertDialog alertDialog = new AlertDialog(MonitorActivity.this);
                // The title string is used with its last character removed. For example, a
                // seven-character title keeps its first six.
                alertDialog.setTitle(title.substring(0, title.length() - 1));
                alertDialog.setMessage(((TextView) v.findViewById(R.id.monitorListItemEventText)).getText());
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");

                        dialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        };

        // This default stays in place when the remote server is not running, or when the port
        // could not be read because the service is gone.
        String fglServerInfo = "FGL service isn't running";
        // If remote FGL server is running
        if (ConnectivityHelper.isRemoteFglServerRunning()) {
            int port = -1;
            // Broadcasts can reach this method after the service has stopped. The null check
            // leaves port at -1 in that case.
            if (connectivityService != null)
                port = connectivityService.getRemoteFglServer().getServerSocket().getLocalPort();

            // With no host address, the status falls back to "localhost" and a warning row is
            // added first.
            String ipAddress = NetHelper.getHostIpAddress(this);
            if (ipAddress == null) {
                ipAddress = "localhost";

                // onClick shows a popup dialog
                final MonitorEventItem eventListItem = new MonitorEventItem();
                eventListItem.setText(getResources().getText(R.string.wifi_off).toString());
                eventListItem.setOnClickListener(onClickListener);
                mMonitorRecyclerViewAdapter.addEvent(eventListItem);
            }

            if (port != -1) {
                final String host = ipAddress + ":" + port;
                fglServerInfo = getString(R.string.waiting_genero_vm_on, host);

                // Emulator
                if (Build.PRODUCT.contains("sdk")) {
                    final MonitorEventItem emuEvent = new MonitorEventItem();
                    emuEvent.setText(getString(R.string.emulator_redirection));
                    emuEvent.setOnClickListener(onClickListener);
                    mMonitorRecyclerViewAdapter.addEvent(emuEvent);
                }
                // Genymotion
                else if (Build.PRODUCT.contains("vbox")) {
                    final MonitorEventItem emuEvent = new MonitorEventItem();
                    emuEvent.setText(getString(R.string.genymotion_address));
                    emuEvent.setOnClickListener(onClickListener);
                    mMonitorRecyclerViewAdapter.addEvent(emuEvent);
                }
            }
        }

        final MonitorEventItem eventListItem = new MonitorEventItem();
        eventListItem.setText(fglServerInfo);
        eventListItem.setOnClickListener(onClickListener);

        mMonitorRecyclerViewAdapter.addEvent(eventListItem);
    }

    /**
     * Creates both receivers. Each one simply calls generateEvents, so the event list follows
     * server and network changes while the activity is alive.
     */
    private void registerBroadcasts() {
        Log.v("private void registerBroadcasts()");

        // Broadcast method called when a event occurs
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

        final IntentFilter remoteFglServerIntentFilter = new IntentFilter("com.torberex.gma.vm.server.RemoteFglServer.RECEIVER_NOTIFICATION");
        final IntentFilter connectivityStateChangedIntentFilter = new IntentFilter();
        connectivityStateChangedIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // The server notification goes through the in-process local broadcast manager. The system
        // connectivity action needs a normal context registration, and onDestroy unregisters each
        // receiver through the same mechanism it used.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRemoteFglServerReceiver, remoteFglServerIntentFilter);
        super.registerReceiver(mConnectivityStateChangedReceiver, connectivityStateChangedIntentFilter);
    }

    /**
     * Overridden so that any close of this screen, including the finish calls in onCreate and
     * onResume, also stops the connectivity service if it is still running.
     */
    @Override
    public void finish() {
        Log.v("public void finish()");

        if (ConnectivityService.getInstance() != null)
            stopService(new Intent(this, ConnectivityService.class));
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("public void onDestroy()");

        // Each receiver is unregistered only if it was created. This avoids an exception when
        // onCreate returned before registerBroadcasts.
        if (mRemoteFglServerReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRemoteFglServerReceiver);

        if (mConnectivityStateChangedReceiver != null)
            super.unregisterReceiver(mConnectivityStateChangedReceiver);
    }

    /**
     * Builds an HTTP VM connection on the running service for the given URL and starts it. Errors
     * are not returned to the caller: a bad URL shows a toast, and runtime errors surface only
     * when the connection closes.
     */
    private void launchUrl(String url) {
        Log.v("private void launchUrl(url='", url, "')");

        try {
            new HttpDvmConnection.Builder(ConnectivityService.getInstance(), new URL(url)).
                    setOnConnectionStateChanged(new AbstractDvmConnection.OnConnectionStateChanged() {
                        @Override
                        public void onConnectionClosed(AbstractDvmConnection abstractDvmConnection) {
                            Log.v("public void onConnectionClosed(abstractDvmConnection='", abstractDvmConnection, "')");

                            // Notifications are raised only for connections that closed with
                            // exceptions; a normal close is just logged.
                            if (abstractDvmConnection.raisedExceptions())
                                NotificationsHelper.onException((HttpDvmConnection) abstractDvmConnection);
                        }
                    }).start();
        } catch (final MalformedURLException e) {
            // A string that java.net.URL cannot parse, such as one with an unknown scheme, ends
            // here without starting a connection.
            Boast.showText(MonitorActivity.this, R.string.malformed_url, Toast.LENGTH_LONG);
        }
    }

    /**
     * Dialog to run a VM on a server
     */
    private void runOnServer() {
        // Builds and shows the run-on-server dialog. It offers a URL field with suggestions, a
        // tappable history list, a Scan button and OK or Cancel. The history list below is shared
        // by the completer, the list adapter and the click handlers.
        final SharedPreferences sharedPreferences = getSharedPreferences(RUN_ON_SERVER_URLS, Context.MODE_PRIVATE);
        final List<String> runOnServerHistory = new ArrayList<>();
        final Map<String, ?> allUris = sharedPreferences.getAll();
        // Sorts URLs alphabetically
        runOnServerHistory.addAll(new TreeSet<>(allUris.keySet()));

        final AlertDialog alertDialog = new AlertDialog(this);
        alertDialog.setTitle(R.string.app_url);

        final LinearLayout urlLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.gma_monitor_run_on_server, null);

        // Suggestion adapter that ignores its own backing list. getCount and getItem read
        // mFilteredHistory, which is replaced each time the filter publishes results.
        final ArrayAdapter<String> historyCompleterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
            LinkedList<String> mFilteredHistory = new LinkedList<>();

            @NonNull
            @Override
            public Filter getFilter() {
                return new Filter() {
                    @Override
                    protected Filter.FilterResults performFiltering(CharSequence constraint) {
                        Log.v("protected FilterResults performFiltering(constraint='", constraint, "')");

                        final FilterResults filterResults = new FilterResults();
                        final LinkedList<String> filteredHistory = new LinkedList<>();

                        // The test is a plain substring match over the sorted history. Using
                        // addFirst reverses the order, so matches "a" and "b" are suggested as
                        // "b", "a".
                        for (final String uri : runOnServerHistory)
                            if (uri.contains(constraint))
                                filteredHistory.addFirst(uri);

                        // A new list is handed over as the result, and publishResults swaps it in
                        // on the UI thread before notifying.
                        filterResults.values = filteredHistory;
                        filterResults.count = filteredHistory.size();
                        return filterResults;
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        Log.v("protected void publishResults(constraint='", constraint, "', results='", results, "')");

                        mFilteredHistory = (LinkedList<String>) results.values;

                        // An empty result invalidates the adapter so the dropdown closes. Any
                        // match refreshes it instead.
                        if (results.count > 0)
                            notifyDataSetChanged();
                        else
                            notifyDataSetInvalidated();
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

        // Shows the whole sorted history below the field in light grey. It wraps the same list
        // that the click and long-click handlers index, so positions line up.
        final ArrayAdapter<String> historyListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, runOnServerHistory) {
            @Override
            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                final TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setTextColor(Color.LTGRAY);
                return textView;
            }
        };

        final AutoCompleteTextView urlEdit = (AutoCompleteTextView) urlLayout.findViewById(R.id.runOnServerUrl);
        final ListView historyListView = (ListView) urlLayout.findViewById(R.id.runOnServerList);

        // The widget treats a threshold of zero or less as one, so suggestions start after the
        // first typed character.
        urlEdit.setThreshold(0);
        urlEdit.setAdapter(historyCompleterAdapter);
        urlEdit.setText("");
        urlEdit.setHint("http://");
        historyListView.setAdapter(historyListAdapter);

        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v("public void onItemClick(parent='", parent, "', view='", view, "', position='", position,
                        "', id='", id, "')");

                // The URL is launched exactly as stored, without the prefix check that typed URLs
                // get.
                launchUrl(runOnServerHistory.get(position));
                alertDialog.dismiss();
            }
        });

        historyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v("public boolean onItemLongClick(parent='", parent, "', view='", view, "', position='", position,
                        "', id='", id, "')");

                // The removal dialog captures this URL at press time. Confirming deletes it from
                // both the preferences file and the shared list, so the list and later suggestions
                // stop showing it.
                final String urlToRemove = runOnServerHistory.get(position);

                final AlertDialog alertDialog = new AlertDialog(MonitorActivity.this, "Remove GAS URL",
                        "Do you want to remove the GAS url '" + urlToRemove + "'");
                alertDialog.setIcon(new GeneroIconicsDrawable(MonitorActivity.this).icon(MaterialDesignIconic.Icon.gmi_delete)
                        .color(ActivityHelper.getColor(MonitorActivity.this, R.color.accent)));
                alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");

                        dialog.dismiss();
                    }
                });

                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");

                        final SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.remove(urlToRemove);
                        editor.apply();
                        runOnServerHistory.remove(urlToRemove);
                        historyListAdapter.notifyDataSetChanged();
                    }
                });

                alertDialog.show();

                // Returning true consumes the long press, so a normal click does not also fire.
                return true;
            }
        });

        alertDialog.setView(urlLayout);
        alertDialog.setNeutralButton(R.string.scan, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");

                try {
                    final Intent intent = new Intent(SCAN_INTENT_ACTION);
                    // Request code 0 is what onActivityResult receives back. A RESULT_OK from the
                    // scanner is then launched as a URL.
                    startActivityForResult(intent, 0);
                } catch (final ActivityNotFoundException activityNotFoundException) {
                    Boast.showText(MonitorActivity.this, "Zxing Barcode Scanner application isn't installed. Please install it from the PlayStore", Toast.LENGTH_LONG);
                }
            }
        });

        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");

                // The dialog is dismissed before the URL is read. The field still holds its text,
                // because the view itself is not cleared.
                dialog.dismiss();

                String url = urlEdit.getText().toString();
                if (!url.isEmpty()) {
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;

                    launchUrl(url);
                    // If history doesn't already have the application url
                    if (!runOnServerHistory.contains(url)) {
                        final SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong(url, System.currentTimeMillis());
                        editor.apply();
                    }
                }

                // Hiding the keyboard is posted to the decor view so it runs after the dialog
                // finishes its dismissal. Cancel does the same below.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityHelper.hideSoftKeyboard(MonitorActivity.this);
                    }
                });
            }
        });
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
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
