/*
 * Runs one named UI action for QA. The single argument is upper-cased and matched against Actions,
 * and OPENDRAWER opens the current user interface's drawer from its start edge. An unknown name
 * makes Actions.valueOf throw IllegalArgumentException before anything runs. A missing UI node or
 * controller is skipped, and an empty result is returned in both cases.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import android.view.Gravity;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.core.android.Log;

import java.util.Locale;

public class Perform extends AbstractFunctionCall {
	private enum Actions {
		OPENDRAWER
	}

	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");

		if (args.length != 1) {
			throwIllegalArgumentException(Arg.ONE);
		}

		// Locale.US keeps the upper-casing independent of the device locale, e.g. "opendrawer"
		// always becomes "OPENDRAWER".
		Actions action = Actions.valueOf(String.valueOf(args[0]).toUpperCase(Locale.US));


		switch (action) {

			case OPENDRAWER:

				AbstractClientActivity activity = (AbstractClientActivity)getCurrentActivity();
				Application currentApp = activity.getCurrentApplication();
				UserInterfaceNode currentUI = currentApp.getUserInterfaceNode();
				if (currentUI != null && currentUI.getController() != null) {
					currentUI.getController().getDrawerLayout().openDrawer(Gravity.START);
				}

				break;

			default:
				break;
		}
		returnValues();
	}
}
