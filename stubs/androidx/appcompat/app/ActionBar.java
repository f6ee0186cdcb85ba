// Stand-in for AndroidX AppCompat (androidx.appcompat:appcompat): the support action bar, handing each call to the framework android.app.ActionBar.
package androidx.appcompat.app;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SpinnerAdapter;

@SuppressWarnings("deprecation")
public class ActionBar {
    public static final int NAVIGATION_MODE_STANDARD = android.app.ActionBar.NAVIGATION_MODE_STANDARD;
    public static final int NAVIGATION_MODE_LIST = android.app.ActionBar.NAVIGATION_MODE_LIST;

    public interface OnNavigationListener {
        boolean onNavigationItemSelected(int itemPosition, long itemId);
    }

    private final android.app.ActionBar mActionBar;

    /**
     * Unlike AppCompat, whose ActionBar is abstract and implemented by its own bar classes, this
     * stub hands every call to the wrapped framework bar, so behaviour follows
     * android.app.ActionBar.
     */
    ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    boolean wraps(android.app.ActionBar actionBar) {
        return mActionBar == actionBar;
    }

    public void setTitle(CharSequence title) {
        mActionBar.setTitle(title);
    }

    public void setIcon(int resId) {
        mActionBar.setIcon(resId);
    }

    public void setIcon(Drawable icon) {
        mActionBar.setIcon(icon);
    }

    public void setBackgroundDrawable(Drawable drawable) {
        mActionBar.setBackgroundDrawable(drawable);
    }

    public View getCustomView() {
        return mActionBar.getCustomView();
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        mActionBar.setDisplayShowHomeEnabled(showHome);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        mActionBar.setHomeButtonEnabled(enabled);
    }

    public int getNavigationMode() {
        return mActionBar.getNavigationMode();
    }

    public void setNavigationMode(int mode) {
        mActionBar.setNavigationMode(mode);
    }

    public void setSelectedNavigationItem(int position) {
        mActionBar.setSelectedNavigationItem(position);
    }

    public void setListNavigationCallbacks(SpinnerAdapter adapter, final OnNavigationListener callback) {
        mActionBar.setListNavigationCallbacks(adapter, callback == null ? null : new android.app.ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                return callback.onNavigationItemSelected(itemPosition, itemId);
            }
        });
    }
}
