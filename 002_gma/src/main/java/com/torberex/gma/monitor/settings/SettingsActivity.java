/*
 * Builds a settings screen by putting a preferences fragment into the activity content, then
 * looking up its preferences to add icons, fill the runtime connection type list and set switches
 * from the live state of the debug service, the log level and the remote FGL server. Changes the
 * user makes arrive in onSharedPreferenceChanged, which starts or stops those services, changes
 * the log level or checks a URL. Two broadcast receivers carry state the other way, moving
 * switches when the services report that they started or stopped. The preference listener is
 * removed in onPause and added back in onResume, while the receivers stay registered from onCreate
 * until onDestroy.
 */
package com.torberex.gma.monitor.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.torberex.gma.client.ur.URRuntimeConnectionType;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.ConnectivityHelper;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.installer.GbcRuntimeInstaller;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.server.RemoteFglServer;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own shared preference listener, so a stored switch change reaches
 * onSharedPreferenceChanged whether the user made it or a setChecked call in this class did.
 */
public class SettingsActivity extends PreferenceActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener {
/**
 * Default preferences store, kept so that onResume and onPause can add and remove this activity as
 * its listener.
 */
private SharedPreferences mSharedPreferences;
/**
 * Kept so that onDestroy can unregister it; this one is registered on the context, not on
 * LocalBroadcastManager.
 */
private BroadcastReceiver mDebugServiceReceiver;
/**
 * Kept so that onDestroy can unregister it from LocalBroadcastManager, where it was registered.
 */
private BroadcastReceiver mRemoteFglServerReceiver;

/**
 * onSharedPreferenceChanged switches on these strings and onCreate looks preferences up by them,
 * so each must equal the key its preference is stored under.
 */
public final static String KEY_PREF_FRONTENDS_TOGGLE_UR =
    "settings_frontends_toggle_ur_switch";

public final static String KEY_PREF_ADVANCED_TOGGLE_DEBUG_SERVICE =
    "settings_advanced_toggle_debug_service_switch";

public final static String KEY_PREF_ADVANCED_TOGGLE_RECORD_LOGCAT =
    "settings_advanced_toggle_record_logcat_switch";

public final static String KEY_PREF_ADVANCED_TOGGLE_FGL_SERVICES =
    "settings_advanced_toggle_fgl_service_switch";

public static final String KEY_PREF_ADVANCED_TOGGLE_LOG_VERBOSITY =
    "settings_advanced_toggle_log_verbosity_switch";

public final static String KEY_PREF_UR_RUNTIME_CONNECTION_TYPE =
    "settings_ur_runtime_connection_type_list";

public final static String KEY_PREF_UR_EXTERNAL_HTTP_URL =
    "settings_ur_external_http_server_url";

public final static String KEY_PREF_ADVANCED_CLEAR_COOKIES =
    "settings_advanced_clear_cookies";

public final static String KEY_PREF_ADVANCED_CLEAR_CACHE =
    "settings_advanced_clear_cache";

public final static String KEY_PREF_SECURITY_MANAGE_CERTIFICATES =
    "settings_security_manage_allowed_certificates";

/**
 * Held as a field because the debug receiver and onSharedPreferenceChanged change its checked and
 * enabled state after onCreate returns.
 */
private SwitchPreference mAdvancedToggleRecordLogcatSwitch;
private EditTextPreference mUrHttpServerUrlSwitch;

@Override
protected void onCreate(final Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");

  SettingsPreferencesFragment preferencesFragment = new
      SettingsPreferencesFragment();

  //noinspection ConstantConditions
  getFragmentManager().beginTransaction().replace(android.R.id.content,
      preferencesFragment).commit();

  mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

  // Registered before the switches are set below; setChecked stores the value, so a change made
  // there also runs onSharedPreferenceChanged, whose isRunning guards keep a running service from
  // being started twice.
  mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

  //noinspection ConstantConditions
  getFragmentManager().executePendingTransactions();

  final float density = getResources().getDisplayMetrics().density;
  // Icons are 50 dp converted to pixels, e.g. density 2.0 gives 100 px and density 1.5 gives 75
  // px.
  final int widthAndHeightForPreferenceIconInPixels = Math.round(50 * density);

  final SwitchPreference frontendsToggleUrSwitch =
      (SwitchPreference) preferencesFragment.findPreference(KEY_PREF_FRONTENDS_TOGGLE_UR);

  final ListPreference urRuntimeTypeList = (ListPreference)
      preferencesFragment.findPreference(KEY_PREF_UR_RUNTIME_CONNECTION_TYPE);

  final SwitchPreference advancedToggleDebugServiceSwitch =
      (SwitchPreference) preferencesFragment.findPreference(KEY_PREF_ADVANCED_TOGGLE_DEBUG_SERVICE);

  final SwitchPreference advancedToggleLogVerbositySwitch =
      (SwitchPreference) preferencesFragment.findPreference(KEY_PREF_ADVANCED_TOGGLE_LOG_VERBOSITY);

  final SwitchPreference advancedToggleFglServicesSwitch =
      (SwitchPreference) preferencesFragment.findPreference(KEY_PREF_ADVANCED_TOGGLE_FGL_SERVICES);

  final Preference advancedClearCookies =
      preferencesFragment.findPreference(KEY_PREF_ADVANCED_CLEAR_COOKIES);

  final Preference advancedClearCache =
      preferencesFragment.findPreference(KEY_PREF_ADVANCED_CLEAR_CACHE);

  final Preference advancedManageCertificates =
      preferencesFragment.findPreference(KEY_PREF_SECURITY_MANAGE_CERTIFICATES);

  mAdvancedToggleRecordLogcatSwitch =
      (SwitchPreference) preferencesFragment.findPreference(KEY_PREF_ADVANCED_TOGGLE_RECORD_LOGCAT);

  mUrHttpServerUrlSwitch =
      (EditTextPreference) preferencesFragment.findPreference(KEY_PREF_UR_EXTERNAL_HTTP_URL);

  // Set the Icons
  mUrHttpServerUrlSwitch.setIcon(
      new GeneroIconicsDrawable(this)
          .icon(MaterialDesignIconic.Icon.gmi_dns)
          .color(ActivityHelper.getColor(this, R.color.accent))
          .sizePx(widthAndHeightForPreferenceIconInPixels));

  frontendsToggleUrSwitch.setIcon(
      new GeneroIconicsDrawable(this)
          .icon(MaterialDesignIconic.Icon.gmi_view_web)
          .color(ActivityHelper.getColor(this, R.color.accent))
          .sizePx(widthAndHeightForPreferenceIconInPixels));

  urRuntimeTypeList.setIcon(
      new GeneroIconicsDrawable(this)
          .icon(MaterialDesignIconic.Icon.gmi_cloud_circle)
          .color(ActivityHelper.getColor(this, R.color.accent))
          .sizePx(widthAndHeightForPreferenceIconInPixels));

  // The installer instance is not kept
  new GbcRuntimeInstaller(this);

  // Setup the Universal Runtime supported types
  final List<URRuntimeConnectionType> urRuntimeConnectionTypes = new ArrayList<>();

  // The order of adds is the order the list shows, DEFAULT at index 0 and HTTP at index 1.
  urRuntimeConnectionTypes.add(URRuntimeConnectionType.DEFAULT);

  urRuntimeConnectionTypes.add(URRuntimeConnectionType.HTTP);

  // Setup the Universal Runtime connection type list
  final String[] urTypeEntries =
      new String[urRuntimeConnectionTypes.size()];

  final String[] urTypeEntryValues =
      new String[urRuntimeConnectionTypes.size()];

  // Each type's position comes from indexOf, which relies on every type being added only once; a
  // duplicate would land on its first index and leave a null slot in the array.
  for (URRuntimeConnectionType urRuntimeConnectionType : urRuntimeConnectionTypes) {
    urTypeEntries[urRuntimeConnectionTypes.indexOf(urRuntimeConnectionType)] =
        urRuntimeConnectionType.getText(this);
  }

  // Stored values are the enum names, e.g. {"DEFAULT", "HTTP"}, while the entries above hold the
  // display text at the same indexes.
  for (URRuntimeConnectionType urRuntimeConnectionType : urRuntimeConnectionTypes) {
    urTypeEntryValues[urRuntimeConnectionTypes.indexOf(urRuntimeConnectionType)] =
        urRuntimeConnectionType.name();
  }

  urRuntimeTypeList.setEntries(urTypeEntries);

  urRuntimeTypeList.setEntryValues(urTypeEntryValues);

  // Set the default connection type
  urRuntimeTypeList.setDefaultValue(URRuntimeConnectionType.DEFAULT.name());

  // Setup the advanced settings
  advancedToggleDebugServiceSwitch.setChecked(DebugService.isRunning());

  advancedToggleDebugServiceSwitch.setIcon(
      new GeneroIconicsDrawable(this)
          .icon(MaterialDesignIconic.Icon.gmi_bug)
          .color(ActivityHelper.getColor(this, R.color.accent))
          .sizePx(widthAndHeightForPreferenceIconInPixels));

  // Checked only when the level equals 4, the same value onSharedPreferenceChanged sets when
  // verbosity is turned on.
  advancedToggleLogVerbositySwitch.setChecked(Log.LOG_LEVEL == 4);

  advancedToggleLogVerbositySwitch.setIcon(
      new GeneroIconicsDrawable(this)
          .icon(MaterialDesignIconic.Icon.gmi_assignment)
          .color(ActivityHelper.getColor(this, R.color.accent))
          .sizePx(widthAndHeightForPreferenceIconInPixels));

  // The && stops getInstance from being called when the service is not running, so it is checked
  // only while the service runs and records.
  mAdvancedToggleRecordLogcatSwitch.setChecked(
      DebugService.isRunning() && DebugService.getInstance().isRecordingLogcat());

  // Recording can only be toggled while the debug service runs; the debug receiver and
  // onSharedPreferenceChanged keep this in step afterwards.
  mAdvancedToggleRecordLogcatSwitch.setEnabled(DebugService.isRunning());

  mAdvancedToggleRecordLogcatSwitch.setIcon(
      new GeneroIconicsDrawable(this)
          .icon(MaterialDesignIconic.Icon.gmi_play_circle)
          .color(ActivityHelper.getColor(this, R.color.accent))
          .sizePx(widthAndHeightForPreferenceIconInPixels));

  advancedToggleFglServicesSwitch.setChecked(ConnectivityHelper.isRemoteFglServerRunning());

  advancedToggleFglServicesSwitch.setIcon(
      new GeneroIconicsDrawable(this)
          .icon(MaterialDesignIconic.Icon.gmi_layers)
          .color(ActivityHelper.getColor(this, R.color.accent))
          .sizePx(widthAndHeightForPreferenceIconInPixels));

  advancedClearCookies.setIcon(
      new GeneroIconicsDrawable(this)
          .icon(MaterialDesignIconic.Icon.gmi_collection_text)
          .color(ActivityHelper.getColor(this, R.color.accent))
          .sizePx(widthAndHeightForPreferenceIconInPixels));

  // Clears cookies at once and reports it in a toast; returning true marks the click as handled,
  // and nothing is stored for this preference.
  advancedClearCookies.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    @Override
    public boolean onPreferenceClick(final Preference preference) {
      Log.v("public boolean onPreferenceClick(preference='", preference, "')");
      NetHelper.clearAllCookies(SettingsActivity.this);
      Boast.showText(SettingsActivity.this, R.string.cookies_cleared, Toast.LENGTH_SHORT);
      return true;
    }
  });

  advancedClearCache.setIcon(
      new GeneroIconicsDrawable(this)
          .icon(MaterialDesignIconic.Icon.gmi_archive)
          .color(ActivityHelper.getColor(this, R.color.accent))
          .sizePx(widthAndHeightForPreferenceIconInPixels));

  // Clears the cache through the helper when tapped, with no toast shown here.
  advancedClearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    @Override
    public boolean onPreferenceClick(final Preference preference) {
      Log.v("public boolean onPreferenceClick(preference='", preference, "')");
      ActivityHelper.clearCache(SettingsActivity.this);
      return true;
    }
  });

  advancedManageCertificates.setIcon(
      new GeneroIconicsDrawable(this)
          .icon(MaterialDesignIconic.Icon.gmi_shield_security)
          .color(ActivityHelper.getColor(this, R.color.accent))
          .sizePx(widthAndHeightForPreferenceIconInPixels));

  // Opens the allowed certificates screen; the tap stores no preference value.
  advancedManageCertificates.setOnPreferenceClickListener(
      new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {

          Log.v("public boolean onPreferenceClick(preference='", preference, "')");

          final Intent allowedCertificatesIntent =
              new Intent(SettingsActivity.this, ManageAllowedCertificatesActivity.class);

          SettingsActivity.this.startActivity(allowedCertificatesIntent);

          return true;
        }
      });

  // Moves the FGL services switch when the remote server reports a start or stop; the assignment
  // also keeps the receiver in the field for onDestroy.
  final BroadcastReceiver remoteFglServerReceiver = mRemoteFglServerReceiver = new
      BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
          Log.v("public void onReceive(context='", context, "', intent='", intent, "')");

          // The extras contain various information
          final Bundle extras = intent.getExtras();

          // Intents without extras, or without IS_STARTED, leave the switch as it is.
          if (extras != null) {
            if (extras.containsKey("IS_STARTED")) {
              // The server was started or stopped
              boolean isStarted = extras.getBoolean("IS_STARTED");

              // While the preference listener is registered, this also runs the FGL case of
              // onSharedPreferenceChanged, whose isRunning check avoids a second start.
              advancedToggleFglServicesSwitch.setChecked(isStarted);
            }
          }
        }
      };

  // Registered on LocalBroadcastManager, so it only sees broadcasts sent inside this process with
  // exactly this action.
  LocalBroadcastManager.getInstance(this).registerReceiver(
      remoteFglServerReceiver,
      new IntentFilter("com.torberex.gma.vm.server.RemoteFglServer.RECEIVER_NOTIFICATION"));

  // Mirrors the debug service's state into three switches: the service switch, log verbosity and
  // logcat recording.
  final BroadcastReceiver debugServiceReceiver = mDebugServiceReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      Log.v("public void onReceive(context='", context, "', intent='", intent, "')");

      // Get the bundle that is passed from the service
      final Bundle extras = intent.getExtras();

      // Check for what happened
      if (extras == null) {
        return;
      }

      // IS_STARTED is checked first, so an intent carrying both keys updates only the service
      // state and its IS_RECORD_LOGCAT_STARTED value is ignored.
      if (extras.containsKey("IS_STARTED")) {
        // The service was started or stopped
        boolean isStarted = extras.getBoolean("IS_STARTED");

        advancedToggleDebugServiceSwitch.setChecked(isStarted);

        // A started service makes recording available but leaves it unchecked until the service
        // reports IS_RECORD_LOGCAT_STARTED.
        if (isStarted) {
          // It was started
          mAdvancedToggleRecordLogcatSwitch.setEnabled(true);
        } else {
          // It was stopped
          advancedToggleLogVerbositySwitch.setChecked(false);
          // On stop, unchecking verbosity also runs the verbosity case of
          // onSharedPreferenceChanged while the listener is registered, which sets the log level
          // to 3 and shows a toast.
          mAdvancedToggleRecordLogcatSwitch.setChecked(false);
          mAdvancedToggleRecordLogcatSwitch.setEnabled(false);
        }
      } else {
        if (extras.containsKey("IS_RECORD_LOGCAT_STARTED")) {
          // The logcat recording was started or stopped
          final boolean isRecordLogcatStarted = extras.getBoolean("IS_RECORD_LOGCAT_STARTED");
          mAdvancedToggleRecordLogcatSwitch.setChecked(isRecordLogcatStarted);
        }
      }
    }
  };

  // Registered on the context rather than LocalBroadcastManager, so it also receives broadcasts
  // from outside this process that carry this action.
  registerReceiver(debugServiceReceiver,
      new IntentFilter("com.torberex.gma.debugservice.DebugService.RECEIVER"));
}

@Override
protected void onResume() {
  super.onResume();
  Log.v("protected void onResume()");
  // Adds the listener back after onPause removed it; preference changes made while paused are not
  // handled.
  if (mSharedPreferences != null) {
    mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
  }
}

@Override
protected void onPause() {
  super.onPause();
  Log.v("protected void onPause()");
  if (mSharedPreferences != null) {
    mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
  }
}

@SuppressWarnings("squid:S1604")
@Override
public void onDestroy() {
  Log.v("public void onDestroy()");

  // Each receiver is removed from the same manager it was registered with before the activity is
  // torn down.
  if (mDebugServiceReceiver != null) {
    unregisterReceiver(mDebugServiceReceiver);
  }

  if (mRemoteFglServerReceiver != null) {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mRemoteFglServerReceiver);
  }

  super.onDestroy();
}

@Override
public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                      final String key) {
  Log.v("public void onSharedPreferenceChanged(sharedPreferences='", sharedPreferences,
      "', key='", key, "')");

  // Runs after the new value has been stored, so every case reads the current value back from
  // sharedPreferences.
  switch (key) {
    case KEY_PREF_UR_EXTERNAL_HTTP_URL: {
      final String externalUrHttpServerUrl =
          sharedPreferences.getString(key, null);
      // An invalid URL is still stored; only the error dialog is shown, e.g. "abc" adds " (abc)"
      // to the message, while a null or empty value adds no suffix.
      if (!URLUtil.isValidUrl(externalUrHttpServerUrl)) {
        showError(getString(R.string.ur_http_url_isnt_valid) + (externalUrHttpServerUrl != null &&
            !externalUrHttpServerUrl.isEmpty() ? " (" + externalUrHttpServerUrl + ")" : ""));
      }
      break;
    }
    // Enabling starts the service only if it is not running; disabling asks it to stop by
    // broadcast, and the recording switch is enabled or disabled at once without waiting for the
    // service to report back.
    case KEY_PREF_ADVANCED_TOGGLE_DEBUG_SERVICE: {
      final boolean enableDebugService =
          sharedPreferences.getBoolean(key, false);
      if (enableDebugService) {
        if (!DebugService.isRunning()) {
          startService(new Intent(this, DebugService.class));
        }
      } else {
        // Sent with sendBroadcast on the context, so the service must listen for this exact action
        // to stop.
        sendBroadcast(new Intent("com.torberex.gma.debugservice.DebugService.STOP"));
      }
      // Update the switch status for the record logcat option
      mAdvancedToggleRecordLogcatSwitch.setEnabled(enableDebugService);
      break;
    }
    case KEY_PREF_ADVANCED_TOGGLE_LOG_VERBOSITY: {
      final boolean enableLogVerbosity =
          sharedPreferences.getBoolean(key, false);
      Boast.showText(this, enableLogVerbosity ?
          getString(R.string.log_verbosity_enabled) : getString(R.string.log_verbosity_disabled),
          Toast.LENGTH_SHORT);
      // Changes the process-wide static level, 4 when on and 3 when off, matching the check used
      // in onCreate.
      Log.LOG_LEVEL = enableLogVerbosity ? 4 : 3;
      break;
    }
    case KEY_PREF_ADVANCED_TOGGLE_RECORD_LOGCAT: {
      // With no service instance the new switch value stays stored but no recording starts or
      // stops.
      final DebugService debugService = DebugService.getInstance();
      if (debugService != null) {
        // Start or stop the logcat recording
        debugService.recordLogcat(sharedPreferences.getBoolean(key, false));
      }
      break;
    }
    case KEY_PREF_ADVANCED_TOGGLE_FGL_SERVICES: {
      final ConnectivityService connectivityService = ConnectivityService.getInstance();

      // Without the connectivity service the handler returns early after a toast, and the switch
      // keeps its new stored value.
      if (connectivityService == null) {
        Boast.showText(this, R.string.connectivity_service_isnt_available,
            Toast.LENGTH_SHORT);
        return;
      }

      final boolean startRemoteFglServer =
          sharedPreferences.getBoolean(key, false);

      // Start failures surface only as a logged IOException and a toast with its message; the
      // switch stays on.
      if (startRemoteFglServer) {
        // Start the Remote FGL Server if not already running
        if (!ConnectivityHelper.isRemoteFglServerRunning()) {
          try {
            connectivityService.startRemoteFglServer();
          } catch (IOException e) {
            Log.e(e);
            Boast.showText(this, getString(
                R.string.couldnt_start_remote_fgl_server, e.getMessage()),
                Toast.LENGTH_SHORT);
          }
        }
      } else {
        // Stop the Remote FGL Server if running
        final RemoteFglServer remoteFglServer = connectivityService.getRemoteFglServer();
        // Stopping goes through the service's server instance; when there is none, a toast is
        // shown and the switch stays off.
        if (remoteFglServer != null) {
          remoteFglServer.stop();
        } else {
          Boast.showText(this, R.string.remote_fgl_server_isnt_available,
              Toast.LENGTH_SHORT);
        }
      }
      break;
    }
    // These keys need no action here; their values are only stored.
    case KEY_PREF_FRONTENDS_TOGGLE_UR:
    case KEY_PREF_UR_RUNTIME_CONNECTION_TYPE:
    default:
      break;
  }
}

/**
 * Shows a modal error dialog with an alert icon, the given message and an OK button that dismisses
 * it.
 */
private void showError(final String message) {
  Log.v("private void showError(message='", message, "')");
  final AlertDialog.Builder builder = new AlertDialog.Builder(this);

  // Unlike the preference icons, no pixel size is set for this icon.
  builder.setIcon(new GeneroIconicsDrawable(this)
      .icon(MaterialDesignIconic.Icon.gmi_alert_circle)
      .color(ActivityHelper.getColor(this, R.color.accent)));

  builder.setTitle(R.string.error);
  builder.setMessage(message);
  builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
      Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
      dialog.dismiss();
    }
  });
  builder.show();
}
}
