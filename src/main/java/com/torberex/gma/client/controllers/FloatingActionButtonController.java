/*
 * Shows a menu action as a floating action button in the bottom end corner of its window's
 * FrameLayout, and fires the action's ActionEvent on click. The constructor creates the button
 * disabled and dimmed, with a default icon when FloatingActionDefault knows the action name.
 * Attribute updates then set its description, enabled state and alpha, visibility and image.
 * Images arrive asynchronously through onDrawableRetrieved, which ignores them once onRemoved has
 * detached the button and cleared the field.
 */
package com.torberex.gma.client.controllers;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torberex.gma.client.FloatingActionDefault;
import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.UriHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;

public class FloatingActionButtonController extends AbstractActionController {

    /**
     * Tag placed on each button this class creates.
     */
    @NonNull
    public static final String TAG_FLOATING_ACTION_BUTTON = "FLOATING_ACTION_BUTTON";

    /**
     * Set to null by onRemoved; onDrawableRetrieved checks for that.
     */
    private FloatingActionButton mFloatingActionButton;
    @NonNull
    private final IMenuActionNode mActionNode;

    /**
     * While false, HIDDEN and DEFAULT_VIEW updates keep the button hidden whatever the node's
     * visibility.
     */
    private boolean mItemVisiblePermanently = true;

    /**
     * Create the controller
     *
     * @param anActionNode the view model component to be controlled
     */
    public FloatingActionButtonController(@NonNull final IMenuActionNode anActionNode) {
        super(anActionNode);
        Log.v("public FloatingActionButtonController(actionNode='", anActionNode, "')");
        mActionNode = anActionNode;
        final Activity activity = mActionNode.getApplication().getActivity();

        // Null when the action name has no default, which leaves the button without an icon until
        // an image is retrieved.
        final FloatingActionDefault actionDefault = FloatingActionDefault.fromName(mActionNode.getActionName());

        IconicsDrawable iconDrawable = null;
        if (actionDefault != null) {
            iconDrawable = new GeneroIconicsDrawable(getActivity()).icon(actionDefault.getIcon())
                    .color(activity.getResources().getColor(R.color.action_bar_text));
        }

        mFloatingActionButton = createFloatingActionButton(iconDrawable);

        // The button starts disabled and dimmed until an ACTIVE or ACTION_ACTIVE update; without a
        // default icon toggleIconAlpha does nothing here.
        mFloatingActionButton.setEnabled(false);
        toggleIconAlpha(false);

        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.v("public void onClick(v='", view, "')");
                new ActionEvent(mActionNode).fire();
            }
        });
    }

    @Nullable
    @Override
    public FloatingActionButton getView() {
        return mFloatingActionButton;
    }

    @Override
    public final void onSetAttribute(@NonNull final AbstractNode.AttributeType aAttributeType) {
        Log.v("public void onSetAttribute(attributeType='", aAttributeType, "')");
        switch (aAttributeType) {
            case TEXT:
                // Uses the action text when set, else the action name, as the description, since
                // the button shows no label.
                final String title = (mActionNode.hasActionText()) ? mActionNode.getActionText() : mActionNode.getActionName();
                mFloatingActionButton.setContentDescription(title);
                break;
            case NAME:
                // An explicit image takes precedence, so the default image for the name is fetched
                // only when none is set.
                if (!mActionNode.hasAuiImage()) {
                    fetchDefaultActionImageWithName(mActionNode, mActionNode.getActionName());
                }
                break;
            case ACTIVE:
            case ACTION_ACTIVE:
                // Enabling does not restyle the icon, so its alpha is toggled alongside.
                mFloatingActionButton.setEnabled(mActionNode.isActionActive());
                toggleIconAlpha(mActionNode.isActionActive());
                break;
            case HIDDEN:
            case DEFAULT_VIEW:
                // Having no WindowNode ancestor counts as current. Otherwise the button shows only
                // while its window is on top, the permanent flag is set and the node is visible.
                final WindowNode root = mActionNode.getAncestor(WindowNode.class);
                // See if this window is currently on the top
                final boolean isCurrent = root == null || root.isCurrentWindow();

                if (mItemVisiblePermanently && isCurrent && mActionNode.isVisible()) {
                    mFloatingActionButton.show();
                } else {
                    mFloatingActionButton.hide();
                }
                break;
            case IMAGE:
                // Square icon sized from menu_icon_size; the result arrives in
                // onDrawableRetrieved.
                final float menuIconSize = getActivity().getResources().getDimension(R.dimen.menu_icon_size);

                mActionNode.getApplication().getDrawableFactory().build(this, mActionNode).setUri(UriHelper.parseAndCleanUri(mActionNode.getAuiImage())).setWidth(menuIconSize) //
                        .setHeight(menuIconSize).fire();
                break;
            default:
        }
    }

    @Override
    void setItemVisible(final boolean aVisible) {
        // Showing still requires the node to be visible, but this path checks neither
        // mItemVisiblePermanently nor the window.
        if (aVisible && mActionNode.isVisible()) {
            mFloatingActionButton.show();
        } else {
            mFloatingActionButton.hide();
        }
    }

    @Override
    void setItemVisiblePermanently(final boolean aVisible) {
        // Stored before applying so that later HIDDEN and DEFAULT_VIEW updates respect it.
        mItemVisiblePermanently = aVisible;
        setItemVisible(aVisible);
    }

    /**
     * When removed necessary to remove the native button from the current form (native UI)
     */
    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");
        // Expects a WindowNode ancestor, as createFloatingActionButton does; nulling the field
        // afterwards makes late drawables be ignored.
        final FrameLayout frameLayout = mActionNode.getAncestor(WindowNode.class).getController().getView();
        frameLayout.removeView(mFloatingActionButton);
        mFloatingActionButton.setOnClickListener(null);
        mFloatingActionButton = null;
    }

    /**
     * Toggle the alpha of the icon
     *
     * @param aToggle true for a fully opaque icon, false for a dimmed icon
     */
    private void toggleIconAlpha(final boolean aToggle) {
        Log.v("private void toggleIconAlpha(enabled='", aToggle, "')");
        // Check if icon exists
        if (mFloatingActionButton.getDrawable() != null) {
            // Because the icon has no state list
            if (aToggle) {
                // Alpha 255 is fully opaque; 100 out of 255 dims a disabled icon to about 39
                // percent.
                mFloatingActionButton.getDrawable().setAlpha(255);
            } else {
                mFloatingActionButton.getDrawable().setAlpha(100);
            }
        }
    }

    /**
     * Create the floating action button
     *
     * @param aGeneroIconicsDrawable the icon to show, or null
     * @return the floating action button
     */
    public FloatingActionButton createFloatingActionButton(final IconicsDrawable aGeneroIconicsDrawable) {
        Log.v("public FloatingActionButton createFloatingActionButton(fontDrawable='", aGeneroIconicsDrawable, "')");
        final Activity activity = mActionNode.getApplication().getActivity();

        // The window controller's FrameLayout is the parent; gravity BOTTOM|END with right and
        // bottom margins pins the button to that corner.
        final FrameLayout frameLayout = mActionNode.getAncestor(WindowNode.class).getController().getView();

        final int fabMarginRight = activity.getResources().getDimensionPixelSize(com.torberex.gma.core.R.dimen.floating_action_button_margin_right);
        final int fabMarginBottom = activity.getResources().getDimensionPixelSize(com.torberex.gma.core.R.dimen.floating_action_button_margin_bottom);

        final FloatingActionButton fab = new FloatingActionButton(activity);

        fab.setTag(TAG_FLOATING_ACTION_BUTTON);
        fab.setRippleColor(activity.getResources().getColor(com.torberex.gma.core.R.color.primary));

        if (aGeneroIconicsDrawable != null) {
            fab.setImageDrawable(aGeneroIconicsDrawable);
        }

        final FrameLayout.LayoutParams fabParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        fabParams.gravity = Gravity.BOTTOM | Gravity.END;
        fabParams.setMargins(0, 0, fabMarginRight, fabMarginBottom);

        frameLayout.addView(fab, fabParams);

        return fab;
    }

    @Override
    public void onDrawableRetrieved(final Drawable aDrawable, DrawableFactory.LoadedBy loadedBy) {
        Log.v("public void onDrawableRetrieved(drawable='", aDrawable, "')");
        // Ignores images arriving after onRemoved, and applies the alpha for the current enabled
        // state to the new drawable.
        if (mFloatingActionButton != null) {
            mFloatingActionButton.setImageDrawable(aDrawable);
            toggleIconAlpha(mFloatingActionButton.isEnabled());
        }
    }

    @Override
    public int getFallBackColor() {
        // Same action bar text colour that tints the default icon.
        return ActivityHelper.getColor(mActionNode.getApplication().getActivity(), R.color.action_bar_text);
    }

    @Override
    public Drawable getImageDrawable() {
        // May be null when no default icon or image has been set, which toggleIconAlpha also
        // allows for.
        return mFloatingActionButton.getDrawable();
    }

}
