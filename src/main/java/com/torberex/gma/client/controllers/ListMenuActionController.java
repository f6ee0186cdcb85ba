/*
 * Shows one menu action as a row inflated from the list-line layout, under the menu's view. The
 * constructor looks up the row's image, text, container and divider views, starts with the comment
 * line hidden, and adds the row to its parent. onSetAttribute maps node attributes onto the row.
 * Images are requested from the drawable factory and arrive through onDrawableRetrieved; hidden
 * and default-view changes ask the parent ListMenuController to refresh. configureView reads the
 * row's position and the list size from a bundle to toggle the image column and the divider.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.MenuActionNode;
import com.torberex.gma.client.model.MenuNode;
import com.torberex.gma.client.widgets.ProgressImage;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;

public final class ListMenuActionController extends AbstractActionController implements IDrawableRequester {

    /**
     * Bundle keys read by configureView: the row's index and the number of rows.
     */
    public static final String POSITION = "POSITION";
    public static final String SIZE = "SIZE";
    private final MenuActionNode mMenuActionNode;
    private final MenuNode mMenuNode;
    private final LinearLayout mLinearLayout;
    private final LinearLayout mContentContainer;
    private final FrameLayout mProgressImageContainer;
    private final ProgressImage mProgressImage;
    private final LinearLayout mMainTextContainer;
    private final LinearLayout mSecondaryTextContainer;
    private final TextView mMainText;
    private final TextView mCommentText;
    private final RelativeLayout mTextContainer;
    private final View mDivider;

    public ListMenuActionController(MenuActionNode menuActionNode) {
        super(menuActionNode);
        Log.v("public ListMenuActionController(menuActionNode='", menuActionNode, "')");
        mMenuActionNode = menuActionNode;
        // The enclosing menu supplies the parent view for inflation and the ListMenuController
        // used for refreshes and image mode.
        mMenuNode = mMenuActionNode.getAncestor(MenuNode.class);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with attachToRoot false, so the menu view only supplies layout parameters;
        // addViewToParent attaches the row afterwards.
        mLinearLayout = (LinearLayout) inflater.inflate(R.layout.gma_widget_list_line, (ViewGroup) mMenuNode
                .getController().getView(), false);

        mProgressImageContainer = (FrameLayout) mLinearLayout.findViewById(R.id.listLineProgressImageContainer);
        mProgressImage = (ProgressImage) mLinearLayout.findViewById(R.id.listLineProgressImage);
        mMainTextContainer = (LinearLayout) mLinearLayout.findViewById(R.id.listLineMainContainer);
        mSecondaryTextContainer = (LinearLayout) mLinearLayout.findViewById(R.id.listLineSecondaryContainer);
        mMainText = (TextView) mLinearLayout.findViewById(R.id.listLineMainText);
        mCommentText = (TextView) mLinearLayout.findViewById(R.id.listLineSecondaryText);
        mTextContainer = (RelativeLayout) mLinearLayout.findViewById(R.id.listLineTextContainer);
        mContentContainer = (LinearLayout) mLinearLayout.findViewById(R.id.listLineContentContainer);
        mDivider = mLinearLayout.findViewById(R.id.listLineDivider);

        mMainTextContainer.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Until a COMMENT arrives the row is single-line, with the main text vertically centred.
        mSecondaryTextContainer.setVisibility(View.GONE);

        addViewToParent(mMenuActionNode, this, mLinearLayout);
    }

    @Override
    public final void onSetAttribute(AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        switch (attributeType) {
        case ACTIVE:
            boolean isActive = mMenuActionNode.isAuiActive();
            mLinearLayout.setEnabled(isActive);
            break;
        case COMMENT:
            String comment = mMenuActionNode.getAuiComment();
            // The comment serves both as the main text's hint and as the second line's text.
            mMainText.setHint(comment);
            mCommentText.setText(comment);

            // An empty comment hides the second line and centres the main text; a non-empty one
            // shows the second line and moves the main text to the top.
            if (comment.isEmpty()) {
                mMainTextContainer.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                mSecondaryTextContainer.setVisibility(View.GONE);
            } else {
                mMainTextContainer.setGravity(Gravity.START | Gravity.TOP);
                mSecondaryTextContainer.setVisibility(View.VISIBLE);
            }
            break;
        case DEFAULT_VIEW:
        case HIDDEN:
            ((ListMenuController) mMenuActionNode.getParent().getController()).notifyDataSetChanged();
            break;
        case IMAGE:
            // Images are requested square, at the platform's app icon size; the result comes back
            // through onDrawableRetrieved.
            float listImageWidth = mMenuActionNode.getApplication().getActivity().getResources()
                    .getDimension(android.R.dimen.app_icon_size);
            mMenuActionNode
                    .getApplication()
                    .getDrawableFactory()
                    .build(this, mMenuActionNode)
                    .setUri(UriHelper.parseAndCleanUri(mMenuActionNode.getAuiImage())).setWidth(listImageWidth)
                    .setHeight(listImageWidth).fire();
            break;
        case NAME:
            String text = mMenuActionNode.hasAuiText() ? mMenuActionNode.getAuiText() : mMenuActionNode.getAuiName();
            mMainText.setText(text);
            // Without an explicit image, a default image is looked up by the action name.
            if (!mMenuActionNode.hasAuiImage()) {
                fetchDefaultActionImageWithName(mMenuActionNode, mMenuActionNode.getActionName());
            }
        // NAME has no break and continues into this case; both use the text when present and fall
        // back to the name.
        case TEXT:
            String text2 = mMenuActionNode.hasAuiText() ? mMenuActionNode.getAuiText() : mMenuActionNode.getAuiName();
            mMainText.setText(text2);
            break;
        default:
            break;
        }
    }

    @Override
    public void configureView(Bundle actionConfig, ViewGroup actionList) {
        Log.v("public void configureView(bundle='", actionConfig, "', parent='", actionList, "')");
        // Only menus shown by a ListMenuController get this layout; otherwise the row keeps its
        // current setup.
        if (mMenuNode.getController() instanceof ListMenuController) {
            int basePadding = Math.round(mLinearLayout.getContext().getResources()
                    .getDimension(R.dimen.list_line_base_padding));

            // With images, the image column shows and basePadding sits on the content container's
            // left; without them, the column is gone and basePadding moves to the text container,
            // so the text still has that left inset.
            if (((ListMenuController) mMenuNode.getController()).canShowImages()) {
                mProgressImageContainer.setVisibility(View.VISIBLE);
                mContentContainer.setPadding(basePadding, mContentContainer.getPaddingTop(),
                        mContentContainer.getPaddingRight(), mContentContainer.getPaddingBottom());
                mTextContainer.setPadding(0, mTextContainer.getPaddingTop(), mTextContainer.getPaddingRight(),
                        mTextContainer.getPaddingBottom());
            } else {
                mProgressImageContainer.setVisibility(View.GONE);
                mContentContainer.setPadding(0, mContentContainer.getPaddingTop(), mContentContainer.getPaddingRight(),
                        mContentContainer.getPaddingBottom());
                mTextContainer.setPadding(basePadding, mTextContainer.getPaddingTop(),
                        mTextContainer.getPaddingRight(), mTextContainer.getPaddingBottom());
            }

            // A bundle without a position leaves the divider as it is.
            if (actionConfig.containsKey(POSITION)) {
                int position = actionConfig.getInt(POSITION);
                int size = actionConfig.getInt(SIZE);
                // The last row hides its divider: with SIZE 5, position 4 hides it and positions 0
                // to 3 show it.
                if (position == size - 1) {
                    mDivider.setVisibility(View.GONE);
                } else {
                    mDivider.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public final LinearLayout getView() {
        return mLinearLayout;
    }

    @Override
    public final void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy loadedBy) {
        Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
        mProgressImage.flipToDrawable(drawable);
        // A non-null image on a visible action switches the whole menu to showing images; nothing
        // here switches it back off.
        if (drawable != null && mMenuNode.getController() instanceof ListMenuController
                && mMenuActionNode.isVisible()) {
            ((ListMenuController) mMenuNode.getController()).setCanShowImages(true);
        }
    }

    @Override
    void setItemVisible(boolean visible) {
        mLinearLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    void setItemVisiblePermanently(boolean visible) {
        // A list row treats permanent and temporary visibility the same way.
        setItemVisible(visible);
    }

    @Override
    public void onRuntimeStatusUpdated(AbstractNode.RuntimeStatus runtimeStatus) {
        Log.v("public void onRuntimeStatusChanged(status='", runtimeStatus, "')");
        // Only the interrupt action reacts, and it is enabled only while the runtime status is
        // PROCESSING.
        if (mMenuActionNode.getActionName().equals("interrupt")) {
            mLinearLayout.setEnabled(runtimeStatus == AbstractNode.RuntimeStatus.PROCESSING);
        }
    }

    @Override
    public Drawable getImageDrawable() {
        // Returns whatever drawable the row's image view currently shows.
        return mProgressImage.getImageView().getDrawable();
    }
}
