// Stand-in for AndroidX AppCompat (androidx.appcompat:appcompat): ties a DrawerLayout's start drawer to the home button of the framework action bar.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The home button shows a three-bar indicator and opens or closes the start drawer; its content
 * description tells what a tap does. The toolbar argument (null in every caller) is not used: the
 * indicator goes on the activity's action bar.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity mActivity;
    private final DrawerLayout mDrawerLayout;
    private final int mOpenDrawerContentDescRes;
    private final int mCloseDrawerContentDescRes;
    private BarsDrawable mIndicator;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        mActivity = activity;
        mDrawerLayout = drawerLayout;
        mOpenDrawerContentDescRes = openDrawerContentDescRes;
        mCloseDrawerContentDescRes = closeDrawerContentDescRes;
    }

    /** Sets the indicator and its description from the drawer's current state. */
    public void syncState() {
        final android.app.ActionBar actionBar = mActivity.getActionBar();
        if (actionBar == null) {
            return;
        }
        if (mIndicator == null) {
            final TypedArray colors = actionBar.getThemedContext().obtainStyledAttributes(
                    new int[] { android.R.attr.textColorPrimary });
            mIndicator = new BarsDrawable(colors.getColor(0, Color.WHITE),
                    Math.round(24 * mActivity.getResources().getDisplayMetrics().density));
            colors.recycle();
        }
        actionBar.setHomeAsUpIndicator(mIndicator);
        actionBar.setHomeActionContentDescription(mDrawerLayout.isDrawerOpen(Gravity.START)
                ? mCloseDrawerContentDescRes : mOpenDrawerContentDescRes);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        mIndicator = null;
        syncState();
    }

    /** Handles the home button: closes the open drawer, or opens it unless it is locked closed. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home) {
            return false;
        }
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (mDrawerLayout.getDrawerLockMode() != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            mDrawerLayout.openDrawer(Gravity.START);
        }
        return true;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    /** Three horizontal bars in the action bar's text colour. */
    private static final class BarsDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mSize;

        BarsDrawable(int color, int size) {
            mPaint.setColor(color);
            mSize = size;
        }

        @Override
        public void draw(Canvas canvas) {
            final Rect bounds = getBounds();
            final float unit = bounds.height() / 12f;
            for (int i = 0; i < 3; i++) {
                final float top = bounds.top + unit * (3 + 2.5f * i);
                canvas.drawRect(bounds.left + 3 * unit, top, bounds.right - 3 * unit, top + 1.5f * unit, mPaint);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return mSize;
        }

        @Override
        public int getIntrinsicHeight() {
            return mSize;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
