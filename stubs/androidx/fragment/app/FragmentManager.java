// Stand-in for AndroidX Fragment (androidx.fragment:fragment): puts an activity's fragments' views into their containers and takes them out again.
package androidx.fragment.app;

import android.view.ViewGroup;

/**
 * A fragment's view is made by its onCreateView, with the activity's inflater, when the fragment is
 * added to a container, and leaves the container when the fragment is removed. No state is saved.
 */
public class FragmentManager {

    private final FragmentActivity mActivity;

    FragmentManager(FragmentActivity activity) {
        mActivity = activity;
    }

    void addFragment(Fragment fragment, ViewGroup container) {
        fragment.mView = fragment.onCreateView(mActivity.getLayoutInflater(), container, null);
        if (fragment.mView != null) {
            container.addView(fragment.mView);
        }
    }

    void removeFragment(Fragment fragment, ViewGroup container) {
        if (fragment.mView != null) {
            container.removeView(fragment.mView);
            fragment.mView = null;
        }
    }
}
