/*
 * Binds a SliderNode's integer value to a SeekBar whose progress is zero-based. Progress is value
 * minus valueMin, and the bar's max is valueMax minus valueMin. Node attribute changes are
 * converted to progress; user drags are converted back by adding the minimum. User moves are
 * snapped to multiples of the step, written back to the bar and sent as the value. When the base
 * class reports a changed value and a dialog-touched action exists, values are also sent and that
 * action is fired. The bar starts disabled and is enabled from the container's editability on
 * DIALOG_TYPE or ACTIVE.
 */
package com.torberex.gma.client.controllers;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.SeekBar;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.SliderNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

/**
 * Controller for the SliderNode, laying out the widgets from the node tree
 * It is associated with a SeekBar
 */
public final class SliderController extends AbstractFocusableController implements IDecorationController {
    private final IValueNode mValueNode;
    /**
     * Supplies editability and visibility; mValueNode holds the textual value that is parsed and
     * sent.
     */
    private final IValueContainerNode mContainerNode;
    private final SeekBar mSeekBar;
    private final SliderNode mSliderNode;

    @SuppressLint("InflateParams")
    public SliderController(SliderNode sliderNode, IValueContainerNode iValueContainerNode, IValueNode iValueNode) {
        super(sliderNode);
        Log.v("public SliderController(sliderNode='", sliderNode, "', valueContainerNode='", iValueContainerNode, "', valueNode='", iValueNode, "')");

        mSliderNode = sliderNode;
        mContainerNode = iValueContainerNode;
        mValueNode = iValueNode;
        // Inflated with no parent view; it is attached later by addViewToParent.
        mSeekBar = (SeekBar) mSliderNode.getApplication().getActivity().getLayoutInflater().inflate(R.layout.gma_widget_seekbar, null);
        mSeekBar.setEnabled(false); // in observation by default

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.v("public void onStopTrackingTouch(seekBar='", seekBar, "')");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.v("public void onStartTrackingTouch(seekBar='", seekBar, "')");
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.v("public void onProgressChanged(seekBar='", seekBar, "', progress='", progress, "', fromUser='", fromUser, "')");

                // Slider UI is in edition and so the step is taken into account
                if (fromUser) {
                    // Snaps to the nearest multiple of step, capped at the bar's max. With step 5,
                    // progress 12 gives 2.4, rounds to 2, so 10; progress 13 gives 15. With max
                    // 23, progress 23 rounds to 25 and is capped to 23.
                    float fraction = (float) progress / mSliderNode.getAuiStep();

                    // round to right multiple of step
                    int roundedValue = Math.min(Math.round(fraction) * mSliderNode.getAuiStep(), seekBar.getMax());

                    // setProgress calls this listener again with fromUser false, so the re-entry
                    // skips snapping and sending.
                    SliderController.this.mSeekBar.setProgress(roundedValue);

                    int minValue = mSliderNode.getAuiValueMin();
                    // The minimum is added back before sending: minimum 10 and snapped progress 15
                    // send "25".
                    SliderController.this.sendValue(String.valueOf(roundedValue + minValue));

                    final ActionNode dialogTouchedEventNode = getDialogTouchedNode(mSliderNode);

                    // Values are sent and the dialog-touched action fired only when both a change
                    // and such an action exist.
                    if (hasWidgetValueChanged() && dialogTouchedEventNode != null) {
                        sendValueAndCursorsIfModified();
                        new ActionEvent(dialogTouchedEventNode).fire();
                    }
                }
            }
        });
        registerListeners(mSliderNode.getParent(), mSeekBar);
        registerDialogTouchedListener();

        addViewToParent(sliderNode, this, mSeekBar);
    }

    @Override
    public void onUpdateStyles(AbstractNode.StylePseudoSelector... pseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", pseudoSelectors, "')");

        super.onUpdateStyles(pseudoSelectors);
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(SliderController.this.mSeekBar, colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(SliderController.this.mSeekBar, from);
                }
            }
        }, mSliderNode, mSeekBar, StylesManager.Style.BACKGROUND);
    }

    @Override
    public final void onSetAttribute(IAttributeNode attributeNode, AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        switch (attributeType) {
            case DIALOG_TYPE:
                // DIALOG_TYPE and ACTIVE both re-derive enablement from the container's
                // editability.
                getView().setEnabled(isEditable(mContainerNode));
                break;

            case ACTIVE:
                getView().setEnabled(isEditable(mContainerNode));
                break;

            case HIDDEN:
                // Any state other than VISIBLE maps to GONE.
                if (mContainerNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE) {
                    mSeekBar.setVisibility(View.VISIBLE);
                } else {
                    mSeekBar.setVisibility(View.GONE);
                }
                break;

            case STEP:
                // The step also becomes the keyboard increment, so key presses move by whole
                // steps.
                mSeekBar.setKeyProgressIncrement(mSliderNode.getAuiStep());
                break;

            case VALUE_MAX:
            case VALUE_MIN:
                // Minimum 10 and maximum 50 give a 0..40 bar. This falls through to VALUE because
                // progress depends on the minimum and must be recomputed.
                mSeekBar.setMax(mSliderNode.getAuiValueMax() - mSliderNode.getAuiValueMin());
                // don't break here. fall through
            case VALUE:
                try {
                    int minValue = mSliderNode.getAuiValueMin();
                    String value = mValueNode.getAuiValue();
                    // An empty value leaves progress unchanged; a non-numeric value is logged and
                    // also leaves it unchanged.
                    if (!value.isEmpty()) {
                        int progressValue = Integer.parseInt(value) - minValue;
                        mSeekBar.setProgress(progressValue);
                    }
                } catch (NumberFormatException exception) {
                    Log.e("[CLIENT][CONTROLLER] Value is not a number", exception);
                }
                break;

            case COLOR:
            case REVERSE:
                // COLOR and REVERSE share one path: with reverse off, the attribute background is
                // restored and nothing more is done.
                if (!attributeNode.isAuiReverse()) {
                    StyleHelper.restoreBackgroundColor(getView(), StyleHelper.From.ATTRIBUTE);
                    return;
                }

                // With reverse on, the background comes from the reverse colour derived from the
                // node's colour.
                StyleHelper.applyBackgroundColor(getView(), reverseBackgroundColor((AbstractNode) attributeNode, attributeNode.getAuiColor()).getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                break;
            default:
                break;
        }
    }

    @Override
    public final SeekBar getView() {
        return mSeekBar;
    }

    @Override
    public final void onRemoved() {
        Log.v("public void onRemoved()");

        // Only detaches the bar from its parent view.
        removeViewFromParent(mSliderNode, mSeekBar);
    }

    @Override
    protected final String getNodeValue() {
        // an empty AUI value stands for 0
        return (mValueNode.getAuiValue().isEmpty()) ? "0" : mValueNode.getAuiValue();
    }

    @Override
    protected final IValueNode getValueNode() {
        return mValueNode;
    }

    @Override
    protected final String getWidgetValue() {
        // The inverse of VALUE handling: progress 15 with minimum 10 gives "25".
        int minValue = mSliderNode.getAuiValueMin();
        return Integer.toString(mSeekBar.getProgress() + minValue);
    }

    @Override
    public void registerDialogTouchedListener() {
        Log.v("public void registerDialogTouchedListener()");
    }

    @Override
    public int getGridExtraWidth() {
        // The grid's extra size is the bar's own padding on that axis.
        return mSeekBar.getPaddingLeft() + mSeekBar.getPaddingRight();
    }

    @Override
    public int getGridExtraHeight() {
        return mSeekBar.getPaddingTop() + mSeekBar.getPaddingBottom();
    }
}
