/*
 * Paints this layout with an opaque white rounded-rectangle drawable, then halves the whole view's
 * opacity; the radius passed to the constructor sets the corner rounding.
 */
package com.torberex.gma.client.widgets.loadingindicator;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.widget.RelativeLayout;

import com.torberex.gma.core.android.Log;

/**
 * LoadingIndicatorBarView
 * 
 * A half transparent white bar with rounded corners.
 */
public class LoadingIndicatorBarView extends RelativeLayout
{
	private float mCornerRadius;
	
	public LoadingIndicatorBarView(Context context, float cornerRadius)
	{
		super(context);
		Log.v("public LoadingIndicatorBarView(context='", context, "', cornerRadius='", cornerRadius, "')");
		// Must be stored before initViews runs, because the drawable reads this radius.
		mCornerRadius = cornerRadius;
		initViews();
	}
	
	/***
	 * Set the rounded background
	 */
	public void initViews()
	{
		Log.v("public void initViews()");
		
		// setBackground exists only from API 16, so older versions fall back to
		// setBackgroundDrawable with the same drawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			setBackground(DrawIndicator.roundedCornerRectWithColor(Color.argb(255 * 1, 0xFF, 0xFF, 0xFF), mCornerRadius ));
		}
		else
		{
			setBackgroundDrawable(DrawIndicator.roundedCornerRectWithColor(Color.argb(255 * 1, 0xFF, 0xFF, 0xFF), mCornerRadius ));
		}
		
		// Applies to the whole view, so the opaque white shows at half strength.
		setAlpha((float)0.5);
	}
}
