/*
 * Builds and updates the on-screen view of a group node. A frame inflated from gma_widget_group
 * holds a card, a label, a comment and a container that receives the inherited grid layout. Style
 * updates give the frame and the card one background and style the label's text, and attribute
 * changes set the frame's visibility and the label and comment texts. The extra-size getters
 * report the space around the grid, taken from the card's padding and from dimension resources.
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

@SuppressWarnings("CanBeFinal")
public class GroupGeneroController extends AbstractGeneroGridController {
    private final CardView mCardView;
    private FrameLayout mFrameLayout;
    private GroupNode mGroupNode;
    private TextView mLabel;
    private FrameLayout mContainer;
    private TextView mComment;

    public GroupGeneroController(GroupNode groupNode) {
        super(groupNode, groupNode.getWidth().getValue(), groupNode.getHeight().getValue());
        Log.v("public GroupGeneroController(groupNode='", groupNode, "')");

        mGroupNode = groupNode;
        mFrameLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.gma_widget_group,
                (ViewGroup) mGroupNode.getParent().getController().getView(), false);
        // Animates changes when children of the frame are added, removed or change visibility,
        // such as the label or comment toggling.
        mFrameLayout.setLayoutTransition(new LayoutTransition());

        mContainer = mFrameLayout.findViewById(R.id.groupContainer);
        mCardView = mFrameLayout.findViewById(R.id.groupCardView);
        mLabel = mFrameLayout.findViewById(R.id.groupLabel);
        mComment = mFrameLayout.findViewById(R.id.groupComment);

        // The grid goes into the container before the frame is handed to its parent.
        mContainer.addView(getGridLayout());
        addViewToParent(mGroupNode, this, mFrameLayout);
    }

    @Override
    public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        super.onUpdateStyles(stylePseudoSelectors);

        // Update current container style
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mFrameLayout, colorId, from);
                    StyleHelper.applyBackgroundColor(mCardView, colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(mFrameLayout, from);
                    StyleHelper.restoreBackgroundColor(mCardView, from);
                }
            }
        }, mGroupNode, mFrameLayout, StylesManager.Style.BACKGROUND);

        // Update light container style (label)
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onTextColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextColor(mLabel, colorId, from);
                } else {
                    StyleHelper.restoreTextColor(mLabel, from);
                }
            }

            @Override
            public void onTextTypefaceChanged(StylesManager.Status status, Typeface typeFace) {
                Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextTypeface(mLabel, typeFace);
                } else {
                    StyleHelper.restoreTextTypeface(mLabel);
                }
            }

            @Override
            public void onTextFontSizeChanged(StylesManager.Status status, float fontSize) {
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
    public AbstractNode getNode() {
        return mGroupNode;
    }

    @Override
    public int getGridExtraWidth() {
        // Horizontal space the card's padding takes around the grid, in pixels.
        return mCardView.getPaddingLeft() + mCardView.getPaddingRight();
    }

    @Override
    public int getGridExtraHeight() {
        return mCardView.getPaddingTop() + mCardView.getPaddingBottom();
    }

    @Override
    public int getGridMarginWidth() {
        // getDimension gives float pixels, and the sum is rounded once, so 8.4 plus 12.3 becomes
        // 21.
        return Math.round(getActivity().getResources().getDimension(R.dimen.base_padding)
                + getActivity().getResources().getDimension(R.dimen.group_margin_horizontal));
    }

    @Override
    public int getGridMarginHeight() {
        // Vertical margin is one base padding plus the group's top and bottom margins, rounded
        // once.
        return Math.round(getActivity().getResources().getDimension(R.dimen.base_padding)
                + getActivity().getResources().getDimension(R.dimen.group_margin_top)
                + getActivity().getResources().getDimension(R.dimen.group_margin_bottom));
    }

    @Override
    public FrameLayout getView() {
        return mFrameLayout;
    }

    @Override
    public final void onSetAttribute(AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        switch (attributeType) {
            case HIDDEN:
                // Any value other than VISIBLE uses GONE, so the group takes no space in the
                // layout.
                mFrameLayout.setVisibility(
                        mGroupNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE ? View.VISIBLE : View.GONE);
                break;
            case TEXT:
                // An empty text hides the label so that it takes no space; the text is still set
                // either way.
                mLabel.setVisibility(mGroupNode.getAuiText().isEmpty() ? View.GONE : View.VISIBLE);
                mLabel.setText(mGroupNode.getAuiText());
                break;
            case COMMENT:
                // An empty comment is hidden in the same way as the label.
                mComment.setVisibility(mGroupNode.getAuiComment().isEmpty() ? View.GONE : View.VISIBLE);
                mComment.setText(mGroupNode.getAuiComment());
                break;
        }
    }
}
