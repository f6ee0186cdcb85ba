// Stand-in for AndroidX Core (androidx.core:core): the relative gravity constants of the framework Gravity.
package androidx.core.view;

import android.view.Gravity;

public class GravityCompat {
    public static final int START = Gravity.START;
}
