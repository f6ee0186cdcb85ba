/*
 * Builds the Android view for a group node as a card that holds a stacked layout of its children,
 * and keeps that view in step with the node's attributes and styles. The constructor inflates the
 * group layout, finds the container, card, label and comment views, puts the superclass's stacked
 * layout inside the container, then hands the outer frame to addViewToParent. Attribute changes
 * show or hide the frame, label and comment and set their text. Style updates give the background
 * colour to both the frame and the card, and text styles to the label only.
 */
package com.torberex.gma.client.controllers;

import android.animation.LayoutTransition;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.GroupNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class GroupStackedController extends AbstractStackLayoutController {
    private final GroupNode mGroupNode;

    private final FrameLayout mFrameLayout;

    private final FrameLayout mContainer;

    private final TextView mLabel, mComment;

    private final CardView mCardView;

    public GroupStackedController(final GroupNode groupNode) {
        super(groupNode);
        Log.v("public GroupStackedController(groupNode='", groupNode, "')");
        mGroupNode = groupNode;
        // The parent controller's view is passed only for layout params (attachToRoot is false).
        // Attaching is left to addViewToParent at the end of the constructor. The parent node's
        // controller view must be a ViewGroup, or this cast throws.
        mFrameLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.gma_widget_group_stack, (ViewGroup) mGroupNode.getParent().getController().getView(), false);
        // Animates child layout changes in the frame, such as the label or comment switching
        // between GONE and VISIBLE.
        mFrameLayout.setLayoutTransition(new LayoutTransition());

        mContainer = (FrameLayout) mFrameLayout.findViewById(R.id.groupContainer);
        mCardView = (CardView) mFrameLayout.findViewById(R.id.groupCardView);
        mLabel = (TextView) mFrameLayout.findViewById(R.id.groupLabel);
        mComment = (TextView) mFrameLayout.findViewById(R.id.groupComment);
        // The superclass's stacked layout goes inside the card's container, so the group's
        // children are drawn within the card.
        mContainer.addView(getStackedLayout());

        // Runs last, once every view reference above is resolved and the stacked layout is in
        // place.
        addViewToParent(mGroupNode, this, mFrameLayout);
    }

    /**
     * Runs the superclass styling first, then two style lookups: background on the frame and text
     * on the label. The comment view receives no text styling here.
     */
    @Override
    public void onUpdateStyles(final AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        super.onUpdateStyles(stylePseudoSelectors);
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                // On OK the colour goes to both the frame and the card. Any other status restores
                // both from the same source, so the two never disagree.
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mFrameLayout, colorId, from);
                    StyleHelper.applyBackgroundColor(mCardView, colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(mFrameLayout, from);
                    StyleHelper.restoreBackgroundColor(mCardView, from);
                }
            }
        }, mGroupNode, mFrameLayout, StylesManager.Style.BACKGROUND);
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onTextColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from) {
                Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextColor(mLabel, colorId, from);

                } else {
                    StyleHelper.restoreTextColor(mLabel, from);
                }

            }

            @Override
            public void onTextTypefaceChanged(final StylesManager.Status status, final Typeface typeFace) {
                Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextTypeface(mLabel, typeFace);
                } else {
                    StyleHelper.restoreTextTypeface(mLabel);
                }

            }

            @Override
            public void onTextFontSizeChanged(final StylesManager.Status status, final float fontSize) {
                Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextFontSize(mLabel, fontSize);
                } else {
                    StyleHelper.restoreTextFontSize(mLabel);

                }

            }
        }, mGroupNode, mLabel, StylesManager.Style.TEXT);

    }

    @Override
    public GroupNode getNode() {
        return mGroupNode;
    }

    @Override
    public FrameLayout getView() {
        return mFrameLayout;
    }

    @Override
    public final void onSetAttribute(final AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        switch (attributeType) {
            case HIDDEN:
                // Any visibility other than VISIBLE maps to GONE, so a hidden group also gives up
                // its space in the layout.
                mFrameLayout.setVisibility((mGroupNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE) ? View.VISIBLE : View.GONE);
                break;
            case TEXT:
                // An empty text hides the label entirely rather than leaving a blank line. The
                // text must be non-null, since isEmpty is called on it.
                mLabel.setVisibility(mGroupNode.getAuiText().isEmpty() ? View.GONE : View.VISIBLE);
                mLabel.setText(mGroupNode.getAuiText());
                break;
            case COMMENT:
                mComment.setVisibility(mGroupNode.getAuiComment().isEmpty() ? View.GONE : View.VISIBLE);
                mComment.setText(mGroupNode.getAuiComment());
                break;
            // Other attribute types have no effect on a group.
            default:
                break;
        }
    }

    @Override
    public int getGridExtraWidth() {
        // The group reports no extra grid width or height.
        return 0;
    }

    @Override
    public int getGridExtraHeight() {
        return 0;
    }
}
