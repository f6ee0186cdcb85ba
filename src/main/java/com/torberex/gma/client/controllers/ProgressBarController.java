/*
 * Shows a field's value as a determinate horizontal ProgressBar that the user cannot change. The
 * node's minimum and maximum set the bar's range as 0 to (max - min), and each value is shifted
 * down by the minimum. Visibility follows the value container when there is one, and otherwise the
 * progress bar node. The color attribute tints the progress, and the bar's padding is reported to
 * the grid as extra size.
 */
package com.torberex.gma.client.controllers;

import android.view.View;
import android.widget.ProgressBar;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.ProgressBarNode;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.core.android.Log;

/**
 * Shows the value of a field as a horizontal progress bar between valueMin and valueMax. The user
 * cannot change it.
 */
public class ProgressBarController extends AbstractLayoutableController implements IDecorationController {

    private final ProgressBarNode mProgressBarNode;
    private final IValueContainerNode mContainerNode;
    private final IValueNode mValueNode;
    private final ProgressBar mProgressBar;

    public ProgressBarController(final ProgressBarNode progressBarNode, final IValueContainerNode valueContainerNode,
                                 final IValueNode valueNode) {
        super(progressBarNode);
        Log.v("public ProgressBarController(progressBarNode='", progressBarNode, "', valueContainerNode='", valueContainerNode,
                "', valueNode='", valueNode, "')");
        mProgressBarNode = progressBarNode;
        mContainerNode = valueContainerNode;
        mValueNode = valueNode;

        // The horizontal style attribute gives a bar rather than a spinner, and turning off
        // indeterminate mode makes it show the set progress.
        mProgressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setId(getNextViewId());
        mProgressBar.setIndeterminate(false);
        setNameTag(mProgressBar);

        addViewToParent(mProgressBarNode, this, mProgressBar);
    }

    @Override
    public ProgressBarNode getNode() {
        return mProgressBarNode;
    }

    @Override
    public ProgressBar getView() {
        return mProgressBar;
    }

    @Override
    public void onSetAttribute(final IAttributeNode node, final AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        switch (attributeType) {
            case HIDDEN:
                // The container's hidden state takes precedence; the progress bar node's own state
                // is used only when there is no container.
                final AbstractNode.Visibility hidden = mContainerNode != null ? mContainerNode.getAuiHidden() : mProgressBarNode.getAuiHidden();
                mProgressBar.setVisibility(hidden == AbstractNode.Visibility.VISIBLE ? View.VISIBLE : View.GONE);
                break;
            case VALUE_MIN:
            case VALUE_MAX:
                // The bar runs from 0 to (max - min); values are shifted by the minimum
                mProgressBar.setMax(mProgressBarNode.getAuiValueMax() - mProgressBarNode.getAuiValueMin());
                // The value is applied again within the new range
            case VALUE:
                // Without a value node there is no value to show, so the bar keeps its current
                // progress.
                if (mValueNode != null) {
                    final String value = mValueNode.getAuiValue();
                    try {
                        // With min 10 and max 50 the bar's maximum is 40; a value of "35.6" rounds
                        // to 36 and becomes 26 of 40. An empty value gives 0, an empty bar.
                        // ProgressBar clamps results outside 0 to max.
                        final int progress = value.isEmpty() ? 0 : (int) Math.round(Double.parseDouble(value)) - mProgressBarNode.getAuiValueMin();
                        mProgressBar.setProgress(progress);
                    } catch (final NumberFormatException exception) {
                        // A value that is not a number leaves the previous progress in place.
                        Log.e("[CLIENT][CONTROLLER] Progress bar value is not a number: ", value);
                    }
                }
                break;
            case COLOR:
            // REVERSE reapplies the same tint as COLOR.
            case REVERSE:
                // The color tints the bar itself
                if (node.getAuiColor() != null && node.getAuiColor() != AbstractNode.Color.DEFAULT) {
                    mProgressBar.setProgressTintList(android.content.res.ColorStateList.valueOf(node.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE)));
                } else {
                    // A missing or default color removes any tint set before.
                    mProgressBar.setProgressTintList(null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getGridExtraWidth() {
        // The horizontal padding is reported so the grid can leave room for it around the bar.
        return mProgressBar.getPaddingLeft() + mProgressBar.getPaddingRight();
    }

    @Override
    public int getGridExtraHeight() {
        // The vertical padding is reported in the same way.
        return mProgressBar.getPaddingTop() + mProgressBar.getPaddingBottom();
    }
}
