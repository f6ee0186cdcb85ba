/*
 * View that flips between a blank view, a progress indicator and an image in the same place. The
 * constructor adds these as children in that order, then shows the progress child. The progress
 * and image views come from the optional progressLayout and imageLayout style attributes, or are
 * built by default. The flipTo methods choose a child by position: 0 for blank, 1 for progress and
 * the last child for the image. Leaving the image clears it.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class ProgressImage extends ViewFlipper
{
  private ImageView mImageView;

  public ProgressImage(Context context)
  {
    this(context, null);
    Log.v("public ProgressImage(context='", context, "')");
  }

  public ProgressImage(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    Log.v("public ProgressImage(context='", context, "', attrs='", attrs, "')");

    // 0 means no layout was given, which leads to a default-built view below.
    int progressLayoutReference = 0;
    int imageLayoutReference = 0;

    if (attrs != null && context.getTheme() != null)
    {
      TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProgressImage, 0, 0);
      if (attributes != null)
      {
        try
        {
          progressLayoutReference = attributes.getResourceId(R.styleable.ProgressImage_progressLayout, 0);
          imageLayoutReference = attributes.getResourceId(R.styleable.ProgressImage_imageLayout, 0);
        }
        finally
        {
          // Recycled in finally, so the TypedArray is released even if a lookup throws.
          attributes.recycle();
        }
      }
    }

    // Initialize with an empty view to prevent both the progress bar and the image from appearing on the screen for a very short period of time
    View empty = new View(context);
    addView(empty);

    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    ProgressBar progressBar;

    if (progressLayoutReference != 0)
    {
      // The inflated layout's root must be a ProgressBar or this cast fails. It is inflated
      // without a parent and added below with centered params.
      progressBar = (ProgressBar) layoutInflater.inflate(progressLayoutReference, null);
    }
    else
    {
      progressBar = new ProgressBar(context);
    }

    if (imageLayoutReference != 0)
    {
      mImageView = (ImageView) layoutInflater.inflate(imageLayoutReference, null);
    }
    else
    {
      mImageView = new ImageView(context);
    }

    // Without a progress bar the image view would become child 1, and flipToProgress would show it
    // instead.
    if (progressBar != null)
    {
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER;
      addView(progressBar, params);
    }

    addView(mImageView);

    // Display the progress bar by default
    flipToProgress();
  }

  public void flipToEmpty()
  {
    Log.v("public void flipToEmpty()");

    // Clearing the drawable drops the reference to the old image while another child is shown.
    mImageView.setImageDrawable(null);
    setDisplayedChild(0);
  }

  public void flipToProgress()
  {
    Log.v("public void flipToProgress()");

    mImageView.setImageDrawable(null);
    setDisplayedChild(1);
  }

  public void flipToBitmap(Bitmap bitmap)
  {
    Log.v("public void flipToBitmap(bitmap='", bitmap, "')");

    mImageView.setImageBitmap(bitmap);
    // The image view is always added last, so the last child index selects it whether or not the
    // progress bar was added.
    setDisplayedChild(getChildCount() - 1);
  }

  public void flipToDrawable(Drawable drawable)
  {
    Log.v("public void flipToDrawable(drawable='", drawable, "')");

    mImageView.setImageDrawable(drawable);
    setDisplayedChild(getChildCount() - 1);
  }

  public ImageView getImageView()
  {
    return mImageView;
  }

  @Override
  protected void onDetachedFromWindow()
  {
    Log.v("protected void onDetachedFromWindow()");

    // Detaching may throw in rare cases; the view is no longer needed then, so just stop the flipping
    try
    {
      super.onDetachedFromWindow();
    }
    catch (IllegalArgumentException e)
    {
      stopFlipping();
    }
  }
}
