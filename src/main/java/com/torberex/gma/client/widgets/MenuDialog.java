/*
 * Dialog for a menu node that, when Back is pressed, passes the press on to the node's application
 * activity and then cancels itself.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;

import com.torberex.gma.client.model.MenuNode;
import com.torberex.gma.core.android.Log;

public final class MenuDialog extends AlertDialog
{
  private MenuNode mMenuNode;

  public MenuDialog(Context context, MenuNode menuNode)
  {
    this(context, 0);
    Log.v("public MenuDialog(context='", context, "', menuNode='", menuNode, "')");

    mMenuNode = menuNode;
  }

  public MenuDialog(Context context, int theme)
  {
    super(context, theme);
    Log.v("public MenuDialog(context='", context, "', theme='", theme, "')");
  }

  @Override
  public void onBackPressed()
  {
    Log.v("public void onBackPressed()");

    // The activity handles Back first; cancel() then closes this dialog.
    mMenuNode.getApplication().getActivity().onBackPressed();
    cancel();
  }
}
