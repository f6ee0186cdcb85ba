package com.torberex.gma.core.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

/**
 * This class is an Android View Helper which manages the screen object's / views:
 * <ul>
 * <li>Action Bar.</li>
 * <li>Menu bar.</li>
 * <li>Touchable objects such as menu item and buttons.</li>
 * <li>Tooltip behavior.</li>
 * </ul>
 */

public class ViewHelper {

    /** The button left identification */
    private static final int BUTTON_LEFT = 0x01;
    /** The button middle identification */
    private static final int BUTTON_MIDDLE = 0x02;
    /** The button right identification */
    private static final int BUTTON_RIGHT = 0x03;

    /**
     * Method to get the Android Action Bar.
     * @param activity The Android activity which has this action bar.
     * @return The Action Bar.
     */
    public static ViewGroup getActionBar(Activity activity) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        int actionBarId = activity.getResources().getIdentifier("action_bar", "id", activity.getPackageName());
        return (ViewGroup) decorView.findViewById(actionBarId);
    }

    /**
     * Method to get the Android Menu bar.
     * @param activity The Android Activity where this menu view is used.
     * @return The menu view from this action bar.
     */
    public static ViewGroup getMenuView(Activity activity) {
        ViewGroup actionBar = getActionBar(activity);
        if (actionBar == null) {
            return null;
        }
        for (int i = 0; i < actionBar.getChildCount(); i++) {
            View view = actionBar.getChildAt(i);
            if (view.getClass().getName().endsWith("ActionMenuView")) {
                return (ViewGroup) view;
            }
        }
        return null;
    }

    /**
     * Method to get the Android Menu Item from the Genero Menu Item.
     * @param activity The Android Activity which has this menu and the item.
     * @param menuItem The Android Menu Item mapped from a Genero Menu Item.
     * @return A Genero Menu Item as Android.
     */
    public static TextView getMenuItemView(Activity activity, MenuItem menuItem) {
        if (!menuItem.isVisible()) {
            return null;
        }
        ViewGroup menuView = getMenuView(activity);
        if (menuView == null) {
            return null;
        }
        for (int j = 0; j < menuView.getChildCount(); j++) {
            if (menuView.getChildAt(j) instanceof TextView) {
                TextView textView = (TextView) menuView.getChildAt(j);
                String actionText = textView.getText().toString();
                String actionDescription = (textView.getContentDescription() != null)? textView.getContentDescription().toString():"";
                if (!actionText.isEmpty()) {  // The Action has text.
                    // Check Action text.
                    if (actionText.equals(menuItem.getTitle().toString())) {
                        return textView;
                    }
                } else {  // The Action is custom.
                    // Check content description.
                    if (!actionDescription.isEmpty()) {
                        // Check content description.
                        String menuItemTitle = menuItem.getTitle().toString();
                        if (actionDescription.equals(menuItemTitle)) {
                        return textView;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Method to Click on an Android button.
     * @param view The Android button to click on.
     */
    public static void clickOnView(View view) {
        Log.v("public void clickOnView(view='", view, "')");
        int duration = 100;
        clickOnView(view, duration, BUTTON_LEFT);
    }

    /**
     * Method to Click on an Android button.
     * @param view The Android button to click on.
     * @param duration The duration between the press and the release.
     * @param button The button identification.
     */
    public static void clickOnView(View view, int duration, int button) {
        Log.v("public void clickOnView(view='", view, "', duration='", duration, "', button='", button, "')");
        if (view != null) {
            View win = view.getRootView();
            long currentTime;
            long eventTime;
            MotionEvent event;

            if (button == BUTTON_RIGHT) {
                duration += ViewConfiguration.getLongPressTimeout();
            }
            int[] tab = new int[2];
            view.getLocationInWindow(tab);

            float x = tab[0] + view.getWidth() / 2;
            float y = tab[1] + view.getHeight() / 2;

            currentTime = SystemClock.uptimeMillis();
            eventTime = currentTime + duration;
            event = MotionEvent.obtain(currentTime, eventTime,
                    MotionEvent.ACTION_DOWN, x, y, 0);
            win.dispatchTouchEvent(event);
            currentTime = SystemClock.uptimeMillis();
            eventTime = currentTime + duration;
            event = MotionEvent.obtain(currentTime, eventTime,
                    MotionEvent.ACTION_UP, x, y, 0);
            if (!win.dispatchTouchEvent(event)) {
                view.performClick();
            }
        }
    }

    /**
     * Method to check if an Android object / view is visible on the screen.
     * @param view The Android object / view to be checked
     * @return {@code true} if the view is visible on the screen, {@code false} don't be.
     */
    public static boolean visibleOnScreen(View view) {
        Log.v("public boolean visibleOnScreen(view='", view, "')");
        Rect region = new Rect();
        boolean visible = view.getGlobalVisibleRect(region);
        return visible && view.getWidth() <= region.width() && view.getHeight() <= region.height();
    }

    /**
     * The list of values describing the toolTip's behavior.
     */
    public enum Tooltip {
        /** An indication to show above a view */
        SHOW_ABOVE,
        /** An indication to show below a view */
        SHOW_BELOW
    }

    /**
     * A public method to display a Toast with the tooltip descriptor for a view.
     * @param view The view to show the tooltip for.
     * @param msg The action text to display.
     * @return Whether a tooltip could be displayed. Returns false if the toolTip is not populated.
     */
    public static boolean showTooltip(View view, CharSequence msg) {
        Log.v("public boolean showTooltip(view='", view, "', text='", msg, "')");
        return showTooltip(view, msg, Tooltip.SHOW_ABOVE);
    }

    /**
     * A public method to display a Toast with the tooltip descriptor for a view.
     * @param view The view to show the tooltip for.
     * @param msg The action text to display.
     * @param tooltip The toolTip's behavior (i.e. above or below a view).
     * @return Whether a tooltip could be displayed. Returns false if the toolTip is not populated.
     */
    public static boolean showTooltip(View view, CharSequence msg, Tooltip tooltip) {
        Log.v("public boolean showTooltip(view='", view, "', text='", msg, "', tooltip='", tooltip, "')");
        if (TextUtils.isEmpty(msg)) return false;

        int [] screenPos = new int[2];
        Rect displayFrame = new Rect();
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = view.getContext();
        final int viewWidth = view.getWidth();
        final int viewHeight = view.getHeight();
        final int viewCenterX = screenPos[0] + viewWidth / 2;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Guesstimate height of tooltip in pixels (i.e. ~2 lines) such that we can determine if it overflows above the view
        final int estimatedToastHeight = (int) context.getResources().getDimension(R.dimen.tooltip_height);

        Toast cheatSheet = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        boolean mustShowBelow = (screenPos[1] < estimatedToastHeight);
        if (mustShowBelow || tooltip == Tooltip.SHOW_BELOW) {
            // Show below
            // Add the y offset of the Toolbar item to the previously computed offset
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, viewCenterX - screenWidth / 2, (screenPos[1] - displayFrame.top) + viewHeight + 20);
        } else {
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, viewCenterX - screenWidth / 2, (screenPos[1] - displayFrame.top) - estimatedToastHeight);
        }

        cheatSheet.show();
        return true;
    }
}
