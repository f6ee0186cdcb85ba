package com.torberex.gma.client;

import android.os.Bundle;

import com.torberex.gma.core.android.Log;

/**
 * @brief This is the holding activity for an application rendered natively: the base class
 * builds the screen from the runtime's orders once the options menu exists.
 */
public class GeneroNativeActivity extends AbstractClientActivity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");

		super.onCreate(savedInstanceState);
		Log.d("[CLIENT][NATIVE] Created activity");
	}
}
