/*
 * Shows a three-tab about screen: product name, locale and version; the license text read from an
 * asset; and package debug details. The debug tab's button gathers diagnostics into a cache folder
 * and launches an ACTION_SEND_MULTIPLE intent. Those diagnostics are the VM stdout and stderr
 * logs, when present, and a fresh logcat dump, each shared as a content URI. The package
 * information list is computed once in onCreate and shared by the details text and the intent
 * body. The cache folder is created on each send and deleted in onDestroy.
 */
package com.torberex.gma.monitor;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.client.widgets.TabView;
import com.torberex.gma.core.BuildConfig;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.DebugHelper;
import com.torberex.gma.core.helpers.FileHelper;
import com.torberex.gma.core.helpers.StringHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult for the send intent.
     */
    private static final int SEND_MAIL_REQUEST = 1;

    /**
     * Path relative to the app's assets, read by getLicenses.
     */
    private static final String LICENSES_FILE_PATH = "licenses.txt";

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        Log.v("protected void onCreate(bundle='", bundle, "')");

        // Computed once and captured by the click listener, so the details page and the sent text
        // always match.
        final List<String> packageInformations =  DebugHelper.getPackageInformations(this);

        /** Create the tabs */
        TabView tabView = new TabView(this);

        View main = getLayoutInflater().inflate(R.layout.gma_about_main, null);
        TextView text = main.findViewById(R.id.aboutMainProductName);
        text.setText(R.string.app_name);
        text = main.findViewById(R.id.aboutMainLocale);
        text.setText(getString(R.string.locale) + " " + ActivityHelper.getLocaleLanguage(this) + ", " + ActivityHelper.getLocaleWithCountry(this));
        text = main.findViewById(R.id.aboutMainProductVersion);
        text.setText(BuildConfig.VERSION_NAME);

        tabView.addPageWithTitle(R.string.about_main_title, main, 0);


        ScrollView scrollView = (ScrollView) getLayoutInflater().inflate(R.layout.gma_about_legal, null);
        int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int verticalPadding = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        // Padding is set in code from the activity margin dimensions so the legal text lines up
        // with the other pages.
        scrollView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        TextView textView = scrollView.findViewById(R.id.textView);
        textView.setText(getLicenses(this));

        tabView.addPageWithTitle(R.string.about_legal_title, scrollView, 0);

        View details = getLayoutInflater().inflate(R.layout.gma_about_details, null);
        text = details.findViewById(R.id.aboutDetailsText);
        // One package information entry per line.
        text.setText(StringHelper.join('\n', packageInformations));
        Button send = details.findViewById(R.id.aboutDetailsSend);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.v("public void onClick(v='", v, "')");

                // Ensures the cache folder exists before any log is copied or logcat writes into
                // it.
                Path.createAboutCacheFolder(AboutActivity.this);

                Intent sendIntent = new Intent();
                // SEND_MULTIPLE is required because EXTRA_STREAM carries a list of URIs rather
                // than a single one.
                sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AboutActivity.this.getString(R.string.genero_mobile_for_android_debug_info));
                sendIntent.putExtra(Intent.EXTRA_TEXT, StringHelper.join('\n', packageInformations));
                sendIntent.setType("text/plain");

                ArrayList<Uri> uris = new ArrayList<>();

                String fglPath = Path.getPrivateAppVMLogsCachePath(AboutActivity.this, 0L);
                File cache = new File(Path.getPublicAboutCachePath(AboutActivity.this));
                // Each channel log is optional: a missing file is skipped, and a failed copy is
                // logged and left out of the attachments.
                for (String channel : new String[]{ "stdout.log", "stderr.log" }) {
                    File log = new File(fglPath, channel);

                    if (log.exists()) {
                        try {

                            // The log is copied into the cache folder and shared as a content URI
                            // from the package-name plus ".provider" authority, so the receiving
                            // app never needs direct file access.
                            File cacheLog = new File(cache, channel);
                            FileHelper.copy(log, cacheLog);

                            Uri uriFile = FileProvider.getUriForFile(AboutActivity.this, AboutActivity.this.getPackageName() + ".provider", cacheLog);
                            uris.add(uriFile);

                        } catch (IOException e) {
                            Log.e("[MONITOR] Unable to copy the ", channel, " log file", e);
                        }
                    }
                }

                Process process;
                try {
                    File logCatFile = new File(cache, "logcat.log");
                    // An old dump is removed so the file holds only this run's output; a failed
                    // delete is only logged and logcat still runs.
                    if (logCatFile.exists()) {
                        boolean isDeleted = logCatFile.delete();

                        if (isDeleted) {
                            Log.i("The file "+logCatFile.getName()+" has been deleted");
                        } else {
                            Log.w("The file "+logCatFile.getName()+" cannot be deleted");
                        }
                    }

                    // "-d" dumps the current log buffer and exits, and "-f" writes it to the file.
                    // waitFor blocks the click handler until the dump finishes, so the file is
                    // complete before its URI is shared.
                    process = Runtime.getRuntime().exec("logcat -d -f " + logCatFile.getPath());
                    process.waitFor();

                    // Skipped when exec throws or waitFor is interrupted, so the logcat attachment
                    // is then absent.
                    Uri uriFile = FileProvider.getUriForFile(AboutActivity.this, AboutActivity.this.getPackageName() + ".provider", logCatFile);
                    uris.add(uriFile);

                } catch (IOException e) {
                    Log.e("[MONITOR] Unable to get the logcat output", e);
                } catch (InterruptedException e) {
                    Log.e("[MONITOR] Unable to get the logcat output", e);
                }

                // The list may be empty, in which case the intent carries only the subject and
                // text.
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                try {
                    // Throws ActivityNotFoundException when no installed app handles the intent;
                    // the user then gets an error dialog instead of a crash.
                    startActivityForResult(sendIntent, SEND_MAIL_REQUEST);
                } catch (ActivityNotFoundException e) {
                    Log.e("[MONITOR] No mail client configured", e);

                    AlertDialog dialog = new AlertDialog(AboutActivity.this,
                        R.string.error,
                        R.string.no_mail_client_configured);
                    dialog.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                                dialog.dismiss();
                            }
                        });
                    dialog.show();
                }
            }
        });
        tabView.addPageWithTitle(R.string.about_details_title, details, 0);

        setContentView(tabView);
        // Makes the window fill the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDestroy() {
        Log.v("public void onDestroy()");

        // Removes the copied logs and logcat dump when the screen is destroyed.
        Path.deleteAboutCacheFolder(this);
        super.onDestroy();
    }

    /**
     * Static, so the license text can be read with any context, without an activity instance.
     */
    public static String getLicenses(Context context) {
        return FileHelper.readAsset(context, LICENSES_FILE_PATH);
    }
}
