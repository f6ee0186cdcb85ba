/*
 * Shows a QA alert dialog with OK and Cancel buttons on the current activity and reports the
 * choice later. invoke takes no arguments and returns nothing itself; each button's listener
 * returns "OK" or "CANCEL" as the call's result.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import android.content.DialogInterface;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.core.android.Log;

public class OpenMessageBox extends AbstractFunctionCall {

	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");

		if (args.length != 0) {
			throwIllegalArgumentException(Arg.NO);
		}

		AlertDialog alertDialog = new AlertDialog(getCurrentActivity());
		alertDialog.setTitle("ALERT DIALOG");
		alertDialog.setMessage("This is an alert dialog triggered by QA");
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.v("public void onClick(dialog='",dialog,"', which='", which, "')");
				// The result is sent only from inside a button listener, so no result exists until
				// one of the two buttons is pressed.
				returnValues("OK");
			}
		});

		alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.v("public void onClick(dialog='",dialog,"', which='", which, "')");
				returnValues("CANCEL");
			}
		});
		alertDialog.show();
	}
}
