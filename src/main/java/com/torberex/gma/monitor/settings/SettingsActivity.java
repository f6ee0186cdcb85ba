/*
 * Shows the app's settings screen by placing a preferences fragment in the activity's content
 * view, then wiring its switches and action items to running components. Each switch starts from
 * live runtime state: the debug service, the static log level and the remote server. Two broadcast
 * receivers keep the switches in step as those components start and stop. User toggles arrive
 * through the shared-preferences change listener, which starts or stops services, changes the log
 * level or toggles logcat recording. The record-logcat switch is shared by the receiver and the
 * listener, which both enable, disable or check it.
 */
package com.torberex.gma.monitor.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.ConnectivityHelper;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.server.RemoteFglServer;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.io.IOException;

/**
 * Acts as its own shared-preferences listener. It is registered in onCreate and onResume and
 * removed in onPause, so toggles are acted on only while the screen is in the foreground.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
    /**
     * Null until onCreate builds it, which is why onDestroy checks it before unregistering.
     */
    private BroadcastReceiver mDebugServiceReceiver;
    /**
     * Listens only on the local broadcast manager, for the remote server's start and stop
     * notifications.
     */
    private BroadcastReceiver mRemoteFglServerReceiver;
    /**
     * Default shared preferences for this context; onResume and onPause skip the listener calls
     * while it is still null.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Kept as a field, unlike the other switches, because the change listener and the debug
     * receiver both update it after onCreate returns. It is enabled only while the debug service
     * runs.
     */
    private SwitchPreference mAdvancedToggleRecordLogcatSwitch;

    public static final String KEY_PREF_FRONTENDS_UR = "settings_frontends_ur";
    /**
     * These keys must match the keys the fragment's preferences use. findPreference returns null
     * for an absent key, and onCreate uses each result without a null check.
     */
    public static final String KEY_PREF_ADVANCED_TOGGLE_DEBUG_SERVICE = "settings_advanced_toggle_debug_service_switch";
    public static final String KEY_PREF_ADVANCED_TOGGLE_LOG_VERBOSITY = "settings_advanced_toggle_log_verbosity_switch";
    public static final String KEY_PREF_ADVANCED_TOGGLE_RECORD_LOGCAT = "settings_advanced_toggle_record_logcat_switch";
    public static final String KEY_PREF_ADVANCED_TOGGLE_FGL_SERVICES = "settings_advanced_toggle_fgl_service_switch";
    public static final String KEY_PREF_ADVANCED_CLEAR_COOKIES = "settings_advanced_clear_cookies";
    public static final String KEY_PREF_ADVANCED_CLEAR_CACHE = "settings_advanced_clear_cache";
    public static final String KEY_PREF_SECURITY_MANAGE_CERTIFICATES = "settings_security_manage_allowed_certificates";

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Log.v("protected void onCreate(savedInstanceState='", savedState,  "')");
        final SettingsPreferencesFragment settingsPreferencesFragment = new SettingsPreferencesFragment();

        // commit only schedules the replacement, so executePendingTransactions must run before any
        // findPreference call or the lookups would find nothing.
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsPreferencesFragment).commit();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is registered before the switches are initialised below. A setChecked that
        // changes a persisted value can therefore reach onSharedPreferenceChanged while onCreate
        // is still running.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);


        //we wait the fragment to be loaded in order to retrieve the preferences
        getFragmentManager().executePendingTransactions();

        final float density = this.getResources().getDisplayMetrics().density;

        // Icons are 50 dp converted to pixels and rounded: density 2.0 gives 100 px, and density
        // 1.5 gives 75 px.
        final int iconSize = Math.round(50 * density);

        final SwitchPreference advancedToggleDebugServiceSwitchPreference = (SwitchPreference) settingsPreferencesFragment
                .findPreference(KEY_PREF_ADVANCED_TOGGLE_DEBUG_SERVICE);

        final SwitchPreference advancedToggleVerboseLogSwitchPreference = (SwitchPreference) settingsPreferencesFragment
                .findPreference(KEY_PREF_ADVANCED_TOGGLE_LOG_VERBOSITY);

        final SwitchPreference advancedToggleFglServicesSwitchPreference = (SwitchPreference) settingsPreferencesFragment
                .findPreference(KEY_PREF_ADVANCED_TOGGLE_FGL_SERVICES);

        final Preference advancedClearCookiesPreference = settingsPreferencesFragment
                .findPreference(KEY_PREF_ADVANCED_CLEAR_COOKIES);

        final Preference advancedClearCachePreference = settingsPreferencesFragment
                .findPreference(KEY_PREF_ADVANCED_CLEAR_CACHE);

        final Preference securityManageCertificatesPreference = settingsPreferencesFragment
                .findPreference(KEY_PREF_SECURITY_MANAGE_CERTIFICATES);

        mAdvancedToggleRecordLogcatSwitch = (SwitchPreference) settingsPreferencesFragment
                .findPreference(KEY_PREF_ADVANCED_TOGGLE_RECORD_LOGCAT);

        //initialize the state of the advanced switches from the current runtime state
        advancedToggleDebugServiceSwitchPreference.setChecked(DebugService.isRunning());
        advancedToggleDebugServiceSwitchPreference.setIcon(new GeneroIconicsDrawable(this)
                .icon(MaterialDesignIconic.Icon.gmi_bug)
                .color(ActivityHelper.getColor(this, R.color.accent))
                .sizePx(iconSize)); //we get the icons size programmatically to support density
        // Checked only when the static level is exactly verbose; any other level, debug included,
        // shows the switch off.
        advancedToggleVerboseLogSwitchPreference.setChecked(Log.LOG_LEVEL == Log.LEVEL_VERBOSE);
        advancedToggleVerboseLogSwitchPreference.setIcon(new GeneroIconicsDrawable(this)
                .icon(MaterialDesignIconic.Icon.gmi_assignment)
                .color(ActivityHelper.getColor(this, R.color.accent))
                .sizePx(iconSize));
        // The short-circuit matters: getInstance is called only when isRunning is true, so
        // isRecordingLogcat is never asked of a stopped service.
        mAdvancedToggleRecordLogcatSwitch.setChecked(DebugService.isRunning() && DebugService.getInstance().isRecordingLogcat());
        // Recording logcat needs the debug service, so the switch is greyed out while that service
        // is stopped.
        mAdvancedToggleRecordLogcatSwitch.setEnabled(DebugService.isRunning());
        mAdvancedToggleRecordLogcatSwitch.setIcon(new GeneroIconicsDrawable(this)
                .icon(MaterialDesignIconic.Icon.gmi_play_circle)
                .color(ActivityHelper.getColor(this, R.color.accent))
                .sizePx(iconSize));
        // Reflects whether the remote server is running right now, not the last stored preference
        // value.
        advancedToggleFglServicesSwitchPreference.setChecked(ConnectivityHelper.isRemoteFglServerRunning());
        advancedToggleFglServicesSwitchPreference.setIcon(new GeneroIconicsDrawable(this)
                .icon(MaterialDesignIconic.Icon.gmi_layers)
                .color(ActivityHelper.getColor(this, R.color.accent))
                .sizePx(iconSize));
        advancedClearCookiesPreference.setIcon(new GeneroIconicsDrawable(this)
                .icon(MaterialDesignIconic.Icon.gmi_collection_text)
                .color(ActivityHelper.getColor(this, R.color.accent))
                .sizePx(iconSize));

        // Clears all cookies, then shows a short confirmation. Returning true marks the click as
        // handled.
        advancedClearCookiesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference pSelectedPreference) {
                Log.v("public boolean onPreferenceClick(preference='", pSelectedPreference, "')");
                NetHelper.clearAllCookies(SettingsActivity.this);

                Boast.showText(SettingsActivity.this, R.string.cookies_cleared, Toast.LENGTH_SHORT);

                return true;
            }
        });

        advancedClearCachePreference.setIcon(new GeneroIconicsDrawable(this)
                .icon(MaterialDesignIconic.Icon.gmi_archive)
                .color(ActivityHelper.getColor(this, R.color.accent))
                .sizePx(iconSize));

        // Clears the cache without showing any confirmation, unlike the cookie item.
        advancedClearCachePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference pSelectedPreference) {
                Log.v("public boolean onPreferenceClick(preference='", pSelectedPreference, "')");
                ActivityHelper.clearCache(SettingsActivity.this);

                return true;
            }
        });

        securityManageCertificatesPreference.setIcon(new GeneroIconicsDrawable(this)
                .icon(MaterialDesignIconic.Icon.gmi_shield_security)
                .color(ActivityHelper.getColor(this, R.color.accent))
                .sizePx(iconSize));

        // Opens the certificate management screen as a plain activity; no result comes back.
        securityManageCertificatesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference pSelectedPreference) {
                Log.v("public boolean onPreferenceClick(preference='", pSelectedPreference, "')");

                final Intent lAllowedCertificatesIntent = new Intent (SettingsActivity.this, ManageAllowedCertificatesActivity.class);
                SettingsActivity.this.startActivity(lAllowedCertificatesIntent);

                return true;
            }
        });

        // Only an intent carrying IS_STARTED moves the switch. Intents with no extras, or without
        // that key, are ignored rather than read as false by getBoolean's default.
        mRemoteFglServerReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context pContext, Intent pIntent) {
                Log.v("public void onReceive(context='", pContext, "', intent='", pIntent, "')");

                final Bundle lExtras = pIntent.getExtras();
                if(lExtras != null && lExtras.containsKey("IS_STARTED")){
                    final boolean lThreadIsStarted = lExtras.getBoolean("IS_STARTED");

                    advancedToggleFglServicesSwitchPreference.setChecked(lThreadIsStarted);
                }
            }
        };

        // The action must match the one the remote server broadcasts. Delivery goes through the
        // local manager, so only senders in this app's process reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRemoteFglServerReceiver,
                new IntentFilter("com.torberex.gma.vm.server.RemoteFglServer.RECEIVER_NOTIFICATION"));

        // This one is registered on the activity context and on the local broadcast manager, and
        // onDestroy unregisters it from both. Mixing the two managers would leave a receiver
        // registered.
        mDebugServiceReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context pContext, Intent pIntent) {
                Log.v("public void onReceive(context='", pContext, "', intent='", pIntent, "')");

                final Bundle lExtras = pIntent.getExtras();
                if(lExtras != null){
                    // IS_STARTED is tested first, so an intent carrying both keys updates only the
                    // service switches and drops the recording value.
                    if(lExtras.containsKey("IS_STARTED")){
                        final boolean lIsDebugServiceStarted = lExtras.getBoolean("IS_STARTED");

                        advancedToggleDebugServiceSwitchPreference.setChecked(lIsDebugServiceStarted);

                        // Starting only re-enables the record switch and leaves its checked state
                        // unchanged.
                        if(lIsDebugServiceStarted){
                            mAdvancedToggleRecordLogcatSwitch.setEnabled(true);
                        }else{
                            // On stop, verbose logging is unchecked and recording is unchecked and
                            // disabled. Because setChecked can persist the change, these updates
                            // can re-enter onSharedPreferenceChanged. For the verbosity key, that
                            // sets the log level back to debug.
                            advancedToggleVerboseLogSwitchPreference.setChecked(false);
                            mAdvancedToggleRecordLogcatSwitch.setChecked(false);
                            mAdvancedToggleRecordLogcatSwitch.setEnabled(false);
                        }
                    }else if(lExtras.containsKey("IS_RECORD_LOGCAT_STARTED")){
                        final boolean lIsRecordLogcatStarted = lExtras.getBoolean("IS_RECORD_LOGCAT_STARTED");

                        // Reflects the recording state the service reports; enabling the switch is
                        // left to the IS_STARTED branch.
                        mAdvancedToggleRecordLogcatSwitch.setChecked(lIsRecordLogcatStarted);
                    }
                }
            }
        };

        //the debug service notifies its state changes through this broadcast
        registerReceiver(mDebugServiceReceiver, new IntentFilter("com.torberex.gma.debugservice.DebugService.RECEIVER"));
        // The logcat recording state comes through the local broadcast manager under the same action
        LocalBroadcastManager.getInstance(this).registerReceiver(mDebugServiceReceiver, new IntentFilter("com.torberex.gma.debugservice.DebugService.RECEIVER"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v("protected void onResume()");
        // Restores the listener that onPause removed, so toggles made after returning to the
        // screen are handled again.
        if( mSharedPreferences != null){
            mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v("protected void onPause()");
        if( mSharedPreferences != null){
            //we unregister the preferences listener to avoid activity leaking
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onDestroy() {
        Log.v("public void onDestroy()");

        // The null checks skip receivers that onCreate never created.
        if(mDebugServiceReceiver != null){
            unregisterReceiver(mDebugServiceReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDebugServiceReceiver);
        }

        if(mRemoteFglServerReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRemoteFglServerReceiver);
        }

        // super.onDestroy runs last, after the receivers have been removed.
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("incomplete-switch")
    public void onSharedPreferenceChanged(SharedPreferences pSharedPreferences, String pPreferenceKey) {
        Log.v("public void onSharedPreferenceChanged(sharedPreferences='", pSharedPreferences, "', key='", pPreferenceKey, "')");

        // Dispatches on the changed key; keys without a case, such as the frontends key, are
        // ignored.
        switch(pPreferenceKey){
            case KEY_PREF_ADVANCED_TOGGLE_LOG_VERBOSITY:
                // A missing value reads as false, which selects the debug level.
                final boolean lDebug = pSharedPreferences.getBoolean(pPreferenceKey, false);

                Boast.showText(this, lDebug ? this.getString(R.string.log_verbosity_enabled) :
                                this.getString(R.string.log_verbosity_disabled),
                        Toast.LENGTH_SHORT);

                // Assigns the static level used by Log, so the change applies at once to every
                // later log call in the process. Nothing here resets it when the activity closes.
                Log.LOG_LEVEL = lDebug ? Log.LEVEL_VERBOSE : Log.LEVEL_DEBUG;

                break;
            case KEY_PREF_ADVANCED_TOGGLE_DEBUG_SERVICE:
                final boolean lIsDebugServiceRunning = pSharedPreferences.getBoolean(pPreferenceKey, false);
                // Turning the switch on starts the service only if it is not already running.
                // Turning it off sends a STOP broadcast whether or not the service is running.
                if(lIsDebugServiceRunning){
                    if(!DebugService.isRunning()){
                        startService(new Intent(this, DebugService.class));
                    }
                }else{
                    // Sent as a normal context broadcast, not through the local manager.
                    sendBroadcast(new Intent("com.torberex.gma.debugservice.DebugService.STOP"));
                }

                //we enable the record logcat preference only if the debug service is running
                mAdvancedToggleRecordLogcatSwitch.setEnabled(lIsDebugServiceRunning);

                break;
            case KEY_PREF_ADVANCED_TOGGLE_RECORD_LOGCAT:
                // getInstance can be null when the service is not running. In that case the toggle
                // has no effect, and the switch keeps the value the user chose.
                final DebugService lDebugService = DebugService.getInstance();
                if(lDebugService != null){
                    lDebugService.recordLogcat(pSharedPreferences.getBoolean(pPreferenceKey, false));
                }
                break;
            case KEY_PREF_ADVANCED_TOGGLE_FGL_SERVICES:
                // Without a connectivity service instance, only a message is shown, and the switch
                // keeps the value the user chose.
                final ConnectivityService lConnectivityService = ConnectivityService.getInstance();
                if(lConnectivityService == null){
                   Boast.showText(this, R.string.connectivity_service_isnt_available, Toast.LENGTH_SHORT);
                }else{
                    final boolean lRemoteFglServerThreadStatus = pSharedPreferences.getBoolean(pPreferenceKey, false);
                    // Turning the switch on starts the server only when none is running; turning
                    // it off stops the current server if one exists.
                    if (lRemoteFglServerThreadStatus == true) {
                        //no need to start an already running thread
                        if (ConnectivityHelper.isRemoteFglServerRunning() == false) {
                            try {
                                // A failed start is logged and reported with the exception
                                // message. The switch is left checked.
                                lConnectivityService.startRemoteFglServer();
                            } catch (IOException pException) {
                                Log.e(pException);
                                Boast.showText(this, this.getString(R.string.couldnt_start_remote_fgl_server,
                                                pException.getMessage()),
                                        Toast.LENGTH_SHORT);
                            }
                        }
                    } else {
                        // With no server object to stop, a message is shown instead, and the
                        // switch stays unchecked.
                        final RemoteFglServer lThread = lConnectivityService.getRemoteFglServer();
                        if (lThread != null) {
                            lThread.stop();
                        }else{
                            Boast.showText(this, R.string.remote_fgl_server_isnt_available, Toast.LENGTH_SHORT);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Shows a modal error with the given text and a single OK button that closes it.
     */
    private void showError(String pMessage){
        Log.v("private void showError(message='", pMessage, "')");

        AlertDialog.Builder lAlertDialogBuilder = new AlertDialog.Builder(this);
        // Unlike the preference icons, this icon is given no explicit pixel size.
        lAlertDialogBuilder.setIcon(new GeneroIconicsDrawable(this)
                                        .icon(MaterialDesignIconic.Icon.gmi_alert_circle)
                                        .color(ActivityHelper.getColor(this, R.color.accent)) );
        lAlertDialogBuilder.setTitle(R.string.error);
        lAlertDialogBuilder.setMessage(pMessage);
        lAlertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface pDialog, int which) {
                Log.v("public void onClick(dialog='", pDialog, "', which='", which, "')");
                pDialog.dismiss();
            }
        });

        // show creates the dialog from the builder and displays it in one call.
        lAlertDialogBuilder.show();
    }
}
