/*
 * Shows an about screen as three tabs: product name, locale and version; license text read from an
 * asset; and package details with a send button. The package details list is built once in
 * onCreate and used both for the details text and as the body of the shared message. On click, the
 * VM stdout and stderr logs are copied into a public cache folder and a fresh logcat dump is
 * written beside them. All of these are exposed through FileProvider URIs in an
 * ACTION_SEND_MULTIPLE intent. That cache folder is created on each click and removed in
 * onDestroy.
 */
package com.torberex.gma.monitor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.client.widgets.TabView;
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
	private static final String        LICENSES_FILE_PATH  = "licenses.txt";
	/**
	 * Request code that tags the share launch in startActivityForResult.
	 */
	private static final int           SEND_MAIL_REQUEST   = 1;

	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);

		Log.v("protected void onCreate(bundle='", bundle, "')");

		// Captured by the click listener, so the sent text always matches what the details tab
		// displays.
		final List<String> packageInformations = DebugHelper.getPackageInformations(this);

		final TabView tabView = new TabView(this);
		final View main = getLayoutInflater().inflate(R.layout.gma_about_main, null);

		TextView text = (TextView)main.findViewById(R.id.aboutMainProductName);
		text.setText(R.string.app_name);

		text = (TextView)main.findViewById(R.id.aboutMainLocale);
		text.setText(getString(R.string.locale) + " " + ActivityHelper.getLocaleLanguage(this) + ", " + ActivityHelper.getLocaleWithCountry(this));

		text = (TextView)main.findViewById(R.id.aboutMainProductVersion);
		text.setText("1.40.18");

		tabView.addPageWithTitle(R.string.about_main_title, main, 0);

		final ScrollView scrollView = (ScrollView)getLayoutInflater().inflate(R.layout.gma_about_legal, null);

		final int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		final int verticalMargin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);

		scrollView.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);

		final TextView textView = (TextView)scrollView.findViewById(R.id.textView);
		textView.setText(AboutActivity.getLicenses(this));

		tabView.addPageWithTitle(R.string.about_legal_title, scrollView, 0);

		final View details = getLayoutInflater().inflate(R.layout.gma_about_details, null);
		text = (TextView)details.findViewById(R.id.aboutDetailsText);
		text.setText(StringHelper.join('\n', packageInformations));

		final Button send = (Button)details.findViewById(R.id.aboutDetailsSend);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("public void onClick(v='", v, "')");

				// The folder must exist before the logs are copied into it and before logcat
				// writes its dump there.
				Path.createAboutCacheFolder(AboutActivity.this);

				final Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.genero_mobile_for_android_debug_info));
				sendIntent.putExtra(Intent.EXTRA_TEXT, StringHelper.join('\n', packageInformations));

				sendIntent.setType("text/plain");

				final ArrayList<Uri> uris = new ArrayList<Uri>();

				final String fglPath = Path.getPrivateAppVMLogsCachePath(AboutActivity.this, 0L);
				final File cache = new File(Path.getPublicAboutCachePath(AboutActivity.this));

				// A channel whose log is absent is skipped, and a failed copy is only logged, so
				// the intent carries only the files that were actually produced.
				for (final String channel : new String[] {"stdout.log", "stderr.log"}) {
					final File log = new File(fglPath, channel);
					if (log.exists()) {
						try {
							final File cacheLog = new File(cache, channel);
							FileHelper.copy(log, cacheLog);

							// The authority is the package name plus ".provider"; FileProvider
							// resolves the cache file against the provider registered under that
							// authority.
							final Uri uriFile = FileProvider.getUriForFile(AboutActivity.this, getPackageName()+".provider", cacheLog);
							uris.add(uriFile);
						}
						catch (IOException e) {
							Log.e("[MONITOR] Unable to copy the ", channel, " log file", e);
						}
					}
				}

				try {
					final File logCatFile = new File(cache, "logcat.log");
					// An older dump is removed first; if deletion fails it is only logged and
					// logcat still runs against the same path.
					if (logCatFile.exists()) {
						final boolean isDeleted = logCatFile.delete();
						if (isDeleted) {
							com.torberex.gma.core.android.Log.i("The file " + logCatFile.getName() + " has been deleted");
						}
						else {
							com.torberex.gma.core.android.Log.w("The file " + logCatFile.getName() + " cannot be deleted");
						}
					}

					// With -d logcat writes the current buffer and exits; waiting for it ensures
					// the file is complete before its URI is attached.
					final java.lang.Process process = Runtime.getRuntime().exec("logcat -d -f " + logCatFile.getPath());
					process.waitFor();

					// Reached only when exec and waitFor did not throw, so the logcat file is
					// attached only after a finished run.
					final Uri uriFile = FileProvider.getUriForFile(AboutActivity.this, getPackageName()+".provider", logCatFile);
					uris.add(uriFile);
				}
				catch (IOException e) {
					Log.e("[MONITOR] Unable to get the logcat output", e);
				} catch (InterruptedException e) {
					Log.e("[MONITOR] Unable to get the logcat output", e);
				}

				// The list is attached even when empty, in which case only the subject and text
				// are shared.
				sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

				try {
					startActivityForResult(sendIntent, SEND_MAIL_REQUEST);
				}
				catch(ActivityNotFoundException exception) {
					Log.e("[MONITOR] No mail client configured", exception);
					final AlertDialog dialog = new AlertDialog(AboutActivity.this, R.string.error, R.string.no_mail_client_configured);
					dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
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

		// The window fills the whole screen
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void onDestroy() {
		Log.v("public void onDestroy()");
		// Deletes the copied logs and the logcat dump, so they exist only while this screen is
		// alive.
		Path.deleteAboutCacheFolder(this);

		super.onDestroy();
	}

	/**
	 * Static so the license text can be read with any Context, not just this activity.
	 */
	public static String getLicenses(final Context context) {
		return FileHelper.readAsset(context, LICENSES_FILE_PATH);
	}
}
