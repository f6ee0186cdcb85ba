// Stand-in for AndroidX AppCompat (androidx.appcompat:appcompat): an activity whose support action bar is the framework ActionBar.
package androidx.appcompat.app;

import android.content.res.Resources;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

/**
 * The window's action bar comes from the framework, so the activity's theme must be a framework
 * theme with an action bar; getSupportActionBar returns null under a NoActionBar theme.
 */
public class AppCompatActivity extends FragmentActivity {
    private static final String ACTION_BAR_CONTAINER = "action_bar_container";

    private ActionBar mSupportActionBar;

    public ActionBar getSupportActionBar() {
        final android.app.ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            mSupportActionBar = null;
        } else if (mSupportActionBar == null || !mSupportActionBar.wraps(actionBar)) {
            mSupportActionBar = new ActionBar(actionBar);
            exposeActionBarContainer();
        }
        return mSupportActionBar;
    }

    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }

    /**
     * AppCompat's bar container carries the id R.id.action_bar_container of the app's R; the
     * framework's container gets that id here so that the app's code finds it in the decor view.
     */
    private void exposeActionBarContainer() {
        final int appId = getResources().getIdentifier(ACTION_BAR_CONTAINER, "id", getPackageName());
        final int frameworkId = Resources.getSystem().getIdentifier(ACTION_BAR_CONTAINER, "id", "android");
        if (appId != 0 && frameworkId != 0) {
            final View container = getWindow().getDecorView().findViewById(frameworkId);
            if (container != null) {
                container.setId(appId);
            }
        }
    }
}
