/*
 * Hosts a URApplication, which is created in onCreate, and forwards back presses and background or
 * foreground transitions to it as native actions. When the renderer is not ready or its DVM
 * connection is closed, the back press finishes the activity instead. The inherited
 * mIsInBackground flag pairs the two lifecycle callbacks.
 */
package com.torberex.gma.client;

import android.os.Bundle;

import com.torberex.gma.client.ur.URApplication;
import com.torberex.gma.client.ur.URNativeAction;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

/**
 * @brief This is the holding activity for a Genero Universal Renderer application
 */
public class GeneroURActivity extends AbstractClientActivity
{
	private URApplication mURApplication;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.gma_activity_browser);
		Log.d("[CLIENT][UR] Created activity");
		// The other handlers use this field without a null check, so they rely on onCreate having
		// already run.
		mURApplication = new URApplication(this);

		bootstrapInteractivity();
	}

	public URApplication getURApplication()
	{
		return mURApplication;
	}

	@Override
	public void onBackPressed()
	{
		Log.v("public void onBackPressed()");

		// Starts as closed, so a missing activity or connection counts as closed and the back
		// press finishes the activity.
		boolean isClosed = true;
		if (mURApplication.getActivity() != null && mURApplication.getActivity().getDvmConnection() != null)
			isClosed = mURApplication.getActivity().getDvmConnection().isClosed();

		if (!mURApplication.isURReady() || isClosed)
		{
			Log.d("[CLIENT][UR] Finish the activity as UR isn't ready");
			finish();
		}
		else
		{
			mURApplication.sendNativeAction(URNativeAction.BACK, BACK_ACTIONS);
		}
	}

	@Override
	protected void applicationWillEnterForeground()
	{
		Log.v("private void applicationWillEnterForeground()");

		// Because of this flag, the foreground action is sent at most once per background
		// transition, and a repeated call with no background in between does nothing.
		if (mIsInBackground)
		{
			mIsInBackground = false;
			if (mURApplication.isURReady())
			{
				mURApplication.sendNativeAction(URNativeAction.ENTER_FOREGROUND);
			}
		}
	}

	@Override
	public void applicationDidEnterBackground()
	{
		Log.v("public void applicationDidEnterBackground()");

		// The flag is set even when the UR isn't ready, so the next foreground transition still
		// clears it.
		mIsInBackground = true;
		if (mURApplication.isURReady())
		{
			mURApplication.sendNativeAction(URNativeAction.ENTER_BACKGROUND);
		}
	}
}
