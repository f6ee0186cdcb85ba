// Stand-in for Material Components (com.google.android.material:material): a drawer panel that lists the items of its menu, a sub-menu as a titled section, and runs an item when it is tapped.
package com.google.android.material.navigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

/**
 * The menu is the framework's own menu implementation. The rows follow it: before each frame the
 * menu's visible items, titles, icons and enabled states are compared with what the rows show, and
 * the rows are made again when they differ. A tapped row runs its item like a menu does (its click
 * listener first).
 */
public class NavigationView extends FrameLayout {

    private static final int ROW_PADDING_DP = 16;
    private static final int ICON_PADDING_DP = 32;

    private final MenuBuilder mMenu;
    private final LinearLayout mRows;
    private ColorStateList mItemIconTintList;
    private String mShownMenuState = "";

    private final ViewTreeObserver.OnPreDrawListener mMenuWatcher = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // A changed menu gets new rows; this frame is dropped so that the next one shows them.
            return !updateRows();
        }
    };

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMenu = new MenuBuilder(context);
        if (getBackground() == null) {
            final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
            setBackgroundColor(a.getColor(0, Color.WHITE));
            a.recycle();
        }
        final ScrollView scrollView = new ScrollView(context);
        mRows = new LinearLayout(context);
        mRows.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mRows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Menu getMenu() {
        return mMenu;
    }

    /** Tints the items' icons; null shows them in their own colours. */
    public void setItemIconTintList(ColorStateList tint) {
        mItemIconTintList = tint;
        mShownMenuState = "";
        updateRows();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(mMenuWatcher);
        updateRows();
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(mMenuWatcher);
        super.onDetachedFromWindow();
    }

    /** Makes the rows again if the menu changed since they were made; says whether it did. */
    private boolean updateRows() {
        final String state = describe(mMenu);
        if (state.equals(mShownMenuState)) {
            return false;
        }
        mShownMenuState = state;
        mRows.removeAllViews();
        for (int i = 0; i < mMenu.size(); i++) {
            final MenuItem item = mMenu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            if (item.hasSubMenu()) {
                mRows.addView(makeHeader(item.getTitle()));
                final Menu subMenu = item.getSubMenu();
                for (int j = 0; j < subMenu.size(); j++) {
                    if (subMenu.getItem(j).isVisible()) {
                        mRows.addView(makeRow(subMenu.getItem(j)));
                    }
                }
            } else {
                mRows.addView(makeRow(item));
            }
        }
        return true;
    }

    private static String describe(Menu menu) {
        final StringBuilder state = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            state.append(System.identityHashCode(item)).append(item.isVisible()).append(item.isEnabled())
                    .append(System.identityHashCode(item.getIcon())).append('[').append(item.getTitle()).append(']');
            if (item.hasSubMenu()) {
                state.append('{').append(describe(item.getSubMenu())).append('}');
            }
        }
        return state.toString();
    }

    private TextView makeHeader(CharSequence title) {
        final TextView header = new TextView(getContext());
        header.setText(title);
        header.setAlpha(0.6f);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setGravity(Gravity.CENTER_VERTICAL);
        final int padding = dp(ROW_PADDING_DP);
        header.setPadding(padding, padding, padding, padding / 2);
        return header;
    }

    private TextView makeRow(final MenuItem item) {
        final TextView row = new TextView(getContext());
        row.setText(item.getTitle());
        row.setEnabled(item.isEnabled());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight(dp(48));
        final int padding = dp(ROW_PADDING_DP);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        Drawable icon = item.getIcon();
        if (icon != null && mItemIconTintList != null) {
            icon = icon.mutate();
            icon.setTintList(mItemIconTintList);
        }
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        row.setCompoundDrawablePadding(dp(ICON_PADDING_DP));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMenu.performItemAction(item, 0);
            }
        });
        return row;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
