/*
 * Opens the system new-contact editor pre-filled from a vCard string and, when the editor returns,
 * reads the chosen contact back as vCard text. invoke asks for contact read and write permissions
 * on Android M and later. newContactFromContent then sends an ACTION_INSERT intent whose data rows
 * come from VCardHelper. onActivityResult queries the returned URI and opens the vCard stream for
 * the contact's lookup key. It returns that stream's escaped text, or a single null when nothing
 * comes back. mContent is the only state and is saved and restored with the instance.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.StringHelper;
import com.torberex.gma.core.helpers.VCardHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class NewContact extends AbstractFunctionCall
{
	private String mContent;
	
	private static final String CONTENT = "CONTENT";

	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");
		// mContent is set only for exactly one argument; with any other count it keeps its
		// previous value, which is null on a fresh instance.
		if(args.length == 1)
		{
			mContent = (String)args[0];
		}
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			IPermissionsRequester callback = new IPermissionsRequester()
			{
				@Override
				public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
				{
					Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions,
							"', grantResults='", grantResults, "')");
					// Permission refused: lets raise error in "onPermissionDenied"
				}

				@Override
				public void onPermissionGranted(int requestCode, String... permissions)
				{
					Log.v("public void onPermissionGranted(permissions='", permissions, "')");
					// Checked if I have all the permission needed, if yes new contact from content!
					if(permissions.length == 2)
					{
						newContactFromContent(mContent);
					}
				}

				@Override
				@SuppressLint("InlinedApi")
				public void onPermissionDenied(int requestCode, String... permissions)
				{
					Log.v("public void onPermissionDenied(permissions='", permissions, "')");
					raiseError("Permission '" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "' has been denied. Couldn't access to external storage");
				}
			};

			ActivityPermissionsHelper.askForPermissions(getCurrentActivity(), new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, callback);
		}
		else
		{
			newContactFromContent(mContent);
		}
	}
	
	private void importVcard(String vCardString)
	{
		Log.v("private void importVcard(vCardString='", "')");
		if(!mContent.isEmpty())
		{
			newContactFromContent(vCardString);
		}
		else
		{
			raiseError("the content of the vcard is empty");
		}
	}
	
	@Override
	public void onActivityResult(int resultCode, Intent data)
	{
		Log.v("public void onActivityResult(resultCode='", resultCode, "', data='", data, "')");
		Log.i("onActivityResult");

		if (data == null)
		{
			// No contact was returned
			returnValues(new Object[] {null});
			return;
		}
				
		Uri result = data.getData();
		Activity currentActivity = getCurrentActivity();
		
		// Each row of the returned contact URI carries a lookup key that addresses that contact's
		// vCard.
		Cursor cursor = currentActivity.getContentResolver().query(result, null, null, null, null);

		if (cursor != null && cursor.moveToFirst())
		{
			InputStream stream = null;
			
			try
			{
				// The previous stream is closed before the next one opens, so after the loop only
				// the last row's stream, or the first null one, remains. With one row, that is the
				// saved contact.
				do
				{
					String lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
					Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
					if (stream != null)
					{
						stream.close();
					}
					stream = currentActivity.getContentResolver().openInputStream(uri);
					
				} while (cursor.moveToNext() && stream != null);
				
				if (stream != null)
				{
					StringBuilder sb = new StringBuilder();
					
					// The stream is decoded as UTF-8, so multi-byte characters are kept whole.
					InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
					// Reads one char at a time until -1 marks the end of the stream.
					int data_int = reader.read();

					while(data_int != -1)
					{
						sb.append((char) data_int);
						data_int = reader.read();
					}
					
					returnValues(StringHelper.escape(sb.toString()));
				}
				else
				{
					raiseError("Input stream is null");
				}
			}
			catch (Exception e)
			{
				// Any failure while reading is reported as an error carrying the exception text,
				// including a missing LOOKUP_KEY column from getColumnIndexOrThrow.
				raiseError(e.toString());
			}
			finally
			{
				if (stream != null)
				{
					try
					{
						stream.close();
					}
					catch (IOException ignored)
					{
					}
				}
				// The cursor is closed on every path of this branch; errors when closing the
				// stream are ignored.
				cursor.close();
			}
		}
		else
		{
			// An empty cursor means no contact and is answered like a null Intent, with one null
			// value.
			if (cursor != null)
			{
				cursor.close();
			}
			// No contact was returned
			returnValues(new Object[] {null});
		}
	}

	/**
	 * Import a vcard by opening a new contact page with vCard values
	 * @param vCardString vCard content
	 */
	public void newContactFromContent(String vCardString)
	{
		Log.v("public void newContactFromContent(vCardString='", "')");
		Intent importVcardIntent = new Intent(Intent.ACTION_INSERT);
		
		importVcardIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		importVcardIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Boolean extra under this key set on the insert intent, with the value true.
		final String INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED = "finishActivityOnSaveCompleted";
		boolean finishActivityOnSaveCompleted = true;
		importVcardIntent.putExtra(INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED, finishActivityOnSaveCompleted);

		// The data rows built from the vCard string become the editor's pre-filled fields through
		// the Insert.DATA extra.
		ArrayList<ContentValues> data = VCardHelper.buildVCardData(importVcardIntent, vCardString);

		importVcardIntent.putExtra(ContactsContract.Intents.Insert.DATA, data);
		
		Log.i("newContactIntent: startActivityForResult");
		
		startActivityForResult(importVcardIntent);
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		Log.v("public void onSaveInstanceState(state='", state, "')");
		// mContent is saved even when null, and onRestoreInstanceState reads it back with no key
		// check.
		state.putString(CONTENT, mContent);
	}

	@Override
	public void onRestoreInstanceState(Bundle state)
	{
		Log.v("public void onRestoreInstanceState(state='", state, "')");
		mContent = state.getString(CONTENT);
	}

}
