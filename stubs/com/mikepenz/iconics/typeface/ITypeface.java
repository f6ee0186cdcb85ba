// Stand-in for Android-Iconics (com.mikepenz:iconics-core): an icon font, its typeface and the icons it holds.
package com.mikepenz.iconics.typeface;

import android.content.Context;
import android.graphics.Typeface;

public interface ITypeface {
    /** The prefix of the font's icon keys (e.g. gmi). */
    String getMappingPrefix();

    /** The icon of the key, or null when the font has none of that key. */
    IIcon getIcon(String key);

    Typeface getTypeface(Context context);
}
