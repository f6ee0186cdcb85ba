/*
 * Wraps the platform ProgressDialog so that every constructor ends in one that sets the title and
 * message. That constructor also stops the dialog from being cancelled with Back or by touching
 * outside it.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;

import com.torberex.gma.core.android.Log;

public class ProgressDialog extends android.app.ProgressDialog
{
  public ProgressDialog(Context context)
  {
    this(context, 0);
    Log.v("public ProgressDialog(context='", context, "')");
  }

  public ProgressDialog(Context context, int theme)
  {
    // Title and message stay null here.
    this(context, null, null, theme);
    Log.v("public ProgressDialog(context='", context, "', theme='", theme, "')");
  }

  public ProgressDialog(Context context, int titleId, int messageId)
  {
    // Resource ids are resolved to strings here, with theme 0.
    this(context, context.getResources().getString(titleId), context.getResources().getString(messageId), 0);
    Log.v("public ProgressDialog(context='", context, "', titleId='", titleId, "', messageId='", messageId, "')");
  }

  public ProgressDialog(Context context, String title, String message, int theme)
  {
    super(context, theme);
    Log.v("public ProgressDialog(context='", context, "', title='", title, "', message='", message, "', theme='", theme, "')");

    setTitle(title);
    setMessage(message);
    setCancelable(false);
    setCanceledOnTouchOutside(false);
  }
}
