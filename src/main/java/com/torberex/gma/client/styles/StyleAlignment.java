/*
 * Maps the alignment names used in styles to Android Gravity flags, looked up by name without
 * regard to case.
 */
package com.torberex.gma.client.styles;

import android.view.Gravity;

import com.torberex.gma.core.android.Log;

import java.util.Locale;

public class StyleAlignment {

  public static enum Alignment {
    /**
     * LEFT and RIGHT use START and END, which follow the layout direction rather than fixed sides.
     */
    LEFT("left", Gravity.START),
    RIGHT("right", Gravity.END),
    HORIZONTAL_CENTER("horizontalCenter", Gravity.CENTER_HORIZONTAL),
    TOP("top", Gravity.TOP),
    VERTICAL_CENTER("verticalCenter", Gravity.CENTER_VERTICAL),
    BOTTOM("bottom", Gravity.BOTTOM),
    CENTER("center", Gravity.CENTER);

    private final int mGravity;
    private final String mName;

    private Alignment(String alignment, int gravity) {
      mName = alignment;
      mGravity = gravity;
    }

    public String getName() {
      return mName;
    }

    public int getGravity() {
      return mGravity;
    }

    /**
     * Both sides are lowercased in Locale.US, so "HorizontalCenter" gives HORIZONTAL_CENTER; an
     * unknown name returns null and a null name throws NullPointerException.
     */
    public static Alignment fromName(String name) {
      Log.v("public Alignment fromName(name='", name, "')");

      for (Alignment alignment : Alignment.values()) {
        if (alignment.getName().toLowerCase(Locale.US).equals(name.toLowerCase(Locale.US))) {
          return alignment;
        }
      }

      return null;
    }
  }
}
