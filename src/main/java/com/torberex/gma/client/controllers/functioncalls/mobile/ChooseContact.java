/*
 * Lets the user pick a contact and hands back its vCard. `invoke` rejects any arguments, and on
 * Android 6.0 and later it opens the picker only once the contacts permission is granted; older
 * versions open it at once. The picker's answer arrives in `onActivityResult`, which looks up the
 * chosen contact, reads its vCard stream and returns the escaped text. It returns null on cancel
 * and raises an error for other outcomes.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.StringHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Opens a screen to choose a contact, asking for the contacts permission first on Android 6.0 and later.</br>
 * </br>Returned object is the contact in vCard format.
 */
public class ChooseContact extends AbstractFunctionCall {

	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");
		if (args.length != 0)
			throwIllegalArgumentException(Arg.NO);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityPermissionsHelper.askForPermission(getCurrentActivity(), Manifest.permission.READ_CONTACTS,
					new IPermissionsRequester() {
						@Override
						public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
							// Only logs; the picker is opened from `onPermissionGranted`.
							Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='",
									permissions, "', grantResults='", grantResults, "')");
						}

						@Override
						public void onPermissionGranted(int requestCode, String... permissions) {
							Log.v("public void onPermissionGranted(permissions='", permissions, "')");
							pickContact();
						}

						@Override
						public void onPermissionDenied(int requestCode, String... permissions) {
							Log.v("public void onPermissionDenied(permissions='", permissions, "')");
							raiseError("Permission '" + Manifest.permission.READ_CONTACTS
									+ "' has been denied. Couldn't access to contacts feature");
						}
					});
		}
		else {
			// Before Android 6.0 the permission is granted at install time, so no runtime request
			// is made.
			pickContact();
		}
	}

	private void pickContact() {
		Log.v("private void pickContact()");
		final Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent);
	}

	@Override
	public void onActivityResult(int resultCode, Intent data) {
		Log.v("public void onActivityResult(resultCode='", resultCode, "', data='", data, "')");

		if (resultCode == Activity.RESULT_OK) {//succeed
			if (data != null) {
				final Uri contactData = data.getData();
				final Activity activity = getCurrentActivity();
				// Queries all columns of the picked contact's URI, but only the lookup key is read
				// from each row.
				final Cursor cursor = activity.getContentResolver().query(contactData, null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					// Open vCard representation.
					InputStream inputStream = null;

					try {
						// Opens a vCard stream for each row, closing the previous one, and stops
						// after the last row or at the first null stream. With two rows, the first
						// stream is closed and the second is the one read.
						do {
							final String lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
							final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
							if (inputStream != null)
								inputStream.close();
							inputStream = activity.getContentResolver().openInputStream(uri);
						}
						while (cursor.moveToNext() && inputStream != null);

						if (inputStream != null) {
							//convert inputStream to string
							final StringBuilder stringBuilder = new StringBuilder();

							// Decodes as UTF-8 one character at a time until `read` returns -1 at
							// the end of the stream.
							final InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
							int c;
							while ((c = reader.read()) != -1) {
								stringBuilder.append((char) c);
							}

							returnValues(StringHelper.escape(stringBuilder.toString()));
						}
						else {
							raiseError("Input stream is null");
						}
					}
					catch (final Exception e) {
						raiseError(e.toString());
					}
					finally {
						// Runs on success and failure alike, closing the cursor and the last
						// opened stream; a failure while closing is ignored.
						cursor.close();
						if (inputStream != null) {
							try {
								inputStream.close();
							}
							catch (final IOException ignored) {
							}
						}
					}

				}
				else {
					// An empty cursor still has to be closed before the error is raised.
					if (cursor != null)
						cursor.close();
					raiseError("Contact not found");
				}
			}
			else {
				// OK without data returns null, the same as a cancel.
				returnValues((Object) null);
			}
		}
		else if (resultCode == Activity.RESULT_CANCELED) { // Activity canceled
			Log.d("[CLIENT][CONTROLLER] Activity canceled");
			returnValues((Object) null);
		}
		else {
			// Any code other than OK or CANCELED becomes an error carrying that code.
			raiseError("Activity doesn't succeeded, code: " + resultCode);
		}
	}
}
