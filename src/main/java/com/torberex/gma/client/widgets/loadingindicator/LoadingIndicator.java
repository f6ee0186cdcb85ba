package com.torberex.gma.client.widgets.loadingindicator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

/**
 * LoadingIndicator
 * 
 * This is the class in charge of the LoadingIndicatorView object, shown centered on a translucent
 * full-screen overlay that blocks touches while it is visible.
 */

public class LoadingIndicator
{
  /**
   * Stays true from the first add until a remove, so repeated add calls neither set the window
   * flag again nor restart the animation.
   */
  private Boolean mIsAlreadyAdded = false;
  private Context mContext;
  private RelativeLayout mLayoutIndicator;
  private LoadingIndicatorView mLoadingIndicator;

  public LoadingIndicator(Context context)
  {
  	Log.v("public LoadingIndicator(context='", context, "')");
  	
    // The context must be an Activity: the casts here and below throw ClassCastException
    // otherwise.
    mContext = context;

    mLayoutIndicator = new RelativeLayout(context);
    // ARGB colour: alpha 0x1A is 26/255, about 10% black, a light dim over the screen.
    mLayoutIndicator.setBackgroundColor(Color.parseColor("#1A000000"));
    mLayoutIndicator.setTag(R.id.view_busy_indicator);

    mLoadingIndicator = new LoadingIndicatorView(context, 80);
    mLoadingIndicator.setAlpha(0);
    // The view is a square whose side is twice the radius, centred in the overlay.
    RelativeLayout.LayoutParams loadingIndicatorLayoutParams = new RelativeLayout.LayoutParams((int) (mLoadingIndicator.radius * 2), (int) (mLoadingIndicator.radius * 2));
    loadingIndicatorLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    mLoadingIndicator.setLayoutParams(loadingIndicatorLayoutParams);

    mLayoutIndicator.addView(mLoadingIndicator);

    mLayoutIndicator.requestDisallowInterceptTouchEvent(true);

    ((Activity) context).getWindow().addContentView(mLayoutIndicator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // The overlay is attached once, here, and afterwards only switched between GONE and VISIBLE.
    mLayoutIndicator.setVisibility(View.GONE);
  }

  /***
   * This method is called to add or remove the loading indicator from the screen.
   * 
   * @param add
   *          Determine if it is necessary to add or remove the loading indicator.
   */
  public void addOrRemoveLoadingIndicator(Boolean add)
  {
  	Log.v("public void addOrRemoveLoadingIndicator(add='", add, "')");
  	
    if (add)
    {
      // FLAG_NOT_TOUCHABLE makes the whole window ignore touches while the indicator is shown.
      if (!mIsAlreadyAdded)
      {
        ((Activity) mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        mLoadingIndicator.startAnimating();
        mIsAlreadyAdded = true;

        mLayoutIndicator.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      // Hiding always runs, even when nothing is shown.
      removeLoadingIndicator();
    }
  }

  /***
   * Stops the loading indicator animation and hides it
   */
  private void removeLoadingIndicator()
  {
  	Log.v("public void removeLoadingIndicator()");
  	
    if (mLoadingIndicator != null)
      mLoadingIndicator.stopAnimating();

    // Each flag set on show must be cleared here, or the window stays untouchable.
    mLayoutIndicator.setVisibility(View.GONE);

    ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    mIsAlreadyAdded = false;
  }
  
  /***
   * Get a reference to the loading indicator view
   * @return the loading indicator view
   */
  public LoadingIndicatorView getLoadingIndicatorView() {
    return mLoadingIndicator;
  }
}
