// Stand-in for AndroidX Fragment (androidx.fragment:fragment): a part of an activity's screen whose view comes from onCreateView.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    /** The view made by onCreateView while the fragment is added, else null. */
    View mView;

    public Fragment() {
    }

    /** A fragment without a view of its own returns null. */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
