// Stand-in for AndroidX RecyclerView (androidx.recyclerview:recyclerview): the item animator that fades items in and out and slides the others into place.
package androidx.recyclerview.widget;

import android.animation.LayoutTransition;

/**
 * The framework's default LayoutTransition does this work: added items fade in, removed items fade
 * out, and the items around them move to their new places.
 */
public class DefaultItemAnimator extends RecyclerView.ItemAnimator {

    public DefaultItemAnimator() {
    }

    @Override
    LayoutTransition createLayoutTransition() {
        return new LayoutTransition();
    }
}
