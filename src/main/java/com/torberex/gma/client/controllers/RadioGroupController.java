/*
 * Builds and drives a radio-button group view for a RadioGroupNode. The constructor creates one
 * FRadioButton per ItemNode child and tags each button with its item, so the selection can be
 * mapped to item names and back. Model changes arrive through onSetAttribute and are pushed onto
 * the group or onto each button. VALUE checks the buttons whose item name appears in the
 * pipe-separated value, and getWidgetValue rebuilds that string from the checked buttons. A click
 * sends the value and cursors, then fires the dialog-touched action. mButtonPressed holds a button
 * until a motion event gives focus, at which point it is clicked once.
 */
package com.torberex.gma.client.controllers;

import java.util.List;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.DialogType;
import com.torberex.gma.client.model.AbstractNode.FontPitch;
import com.torberex.gma.client.model.AbstractNode.Orientation;
import com.torberex.gma.client.model.AbstractNode.StylePseudoSelector;
import com.torberex.gma.client.model.AbstractNode.Visibility;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.ItemNode;
import com.torberex.gma.client.model.RadioGroupNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StyleHelper.From;
import com.torberex.gma.client.styles.StylesManager.Status;
import com.torberex.gma.client.styles.StylesManager.Style;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.widgets.FRadioButton;
import com.torberex.gma.client.widgets.RadioGroup;
import com.torberex.gma.core.android.Log;

public final class RadioGroupController extends AbstractFocusableController implements IDecorationController {
	private final RadioGroupNode mRadioGroupNode;
	private final IValueContainerNode mContainerNode;
	private final IValueNode mValueNode;
	
	private final RadioGroup mRadioGroup;

	private FRadioButton mButtonPressed;
	
	/**
	 * valueContainerNode supplies editability, dialog type and visibility, and valueNode supplies
	 * the selection string.
	 */
	public RadioGroupController(RadioGroupNode radioGroupNode, final IValueContainerNode valueContainerNode, final IValueNode valueNode) {
		super(radioGroupNode);
		Log.v("public RadioGroupController(radioGroupNode='", radioGroupNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
		
		mRadioGroupNode = radioGroupNode;
		mContainerNode = valueContainerNode;
		mValueNode = valueNode;
		
		// Only HORIZONTAL maps to a horizontal layout; every other orientation value gives
		// VERTICAL.
		int orientation = mRadioGroupNode.getAuiOrientation() == Orientation.HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
		mRadioGroup = new RadioGroup(getActivity(), orientation);
		mRadioGroup.setFocusable(true);
		mRadioGroup.setFocusableInTouchMode(true);
		mRadioGroup.setId(getNextViewId());
		
		// This child order fixes the button order, and getView(subIdRef, subPart) relies on the
		// same index order.
		final List<ItemNode> radioGroupItems = mRadioGroupNode.getChildren(ItemNode.class);
		for (ItemNode itemNode : radioGroupItems) {
			FRadioButton fRadioButton = new FRadioButton(getActivity());
			fRadioButton.setText(itemNode.getAuiText());
			// The tag keeps the ItemNode so that VALUE and getWidgetValue can cast it back and
			// read the item name.
			fRadioButton.setTag(itemNode);
			
			Typeface typeFace = fRadioButton.getTypeface();
			// A font pitch found on the node returned here is applied first. A pitch set on the
			// group itself is applied afterwards, so it overrides the first one. If neither is
			// set, the button keeps its own typeface.
			AbstractNode node = itemNode.getFirstParentWithAttributeSet(AttributeType.FONT_PITCH);
			
			if(node != null){
				FontPitch fontPitch = FontPitch.fromDvmName(node.getAttribute(AttributeType.FONT_PITCH));
				if (fontPitch == FontPitch.FIXED) {
					applyTypeface(fRadioButton,Typeface.MONOSPACE );
				}else {
					applyTypeface(fRadioButton,Typeface.DEFAULT);
				}
			}
			typeFace = fRadioButton.getTypeface();
			if(mRadioGroupNode.hasAuiFontPitch()){
				FontPitch pitchStyle= mRadioGroupNode.getAuiFontPitch();
				if (pitchStyle == FontPitch.FIXED) {
					applyTypeface(fRadioButton,Typeface.MONOSPACE );
				}else {
					applyTypeface(fRadioButton,Typeface.DEFAULT);
				}
			}
			// Bold is applied after the typeface family is chosen, so it is added on top of
			// MONOSPACE or DEFAULT.
			applyTypefaceStyle(fRadioButton, Typeface.BOLD, mRadioGroupNode.isAuiBold());
			
			mRadioGroup.addView(fRadioButton);
			fRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Log.v("public void onClick(v='", v, "')");
                	// The value is sent before the action event, so the two always go out in that
                	// order.
                	sendValueAndCursorsIfModified();
                	ActionNode dialogTouchedNode = getDialogTouchedNode(mRadioGroupNode);
					if (dialogTouchedNode != null) {
						new ActionEvent(dialogTouchedNode).fire();
					}
                }
            });
			
			// Buttons register listeners for the group's parent node, while the group view
			// registers for the radio group node below.
			registerListeners(mRadioGroupNode.getParent(), fRadioButton);
		}
		
		// The group starts disabled and is enabled only when ACTIVE or DIALOG_TYPE finds the
		// container editable.
		mRadioGroup.setEnabled(false);
		addViewToParent(mRadioGroupNode, this, mRadioGroup);
		registerListeners(mRadioGroupNode, mRadioGroup);
	}
	
	@Override
	public void onUpdateStyles(StylePseudoSelector... stylePseudoSelectors){
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
		super.onUpdateStyles(stylePseudoSelectors);
		getStylesManager().apply(new OnStyleChangedListener() {
			@Override
			public void onBackgroundColorChanged(Status status, int colorId, From from) {
				Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
				if (status == Status.OK) {
					StyleHelper.applyBackgroundColor(mRadioGroup, colorId, from);
				}
				else {
					StyleHelper.restoreBackgroundColor(mRadioGroup, from);
				}
			}
			
			@Override
			public void onTextColorChanged(Status status, int colorId, From from) {
				Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
				if (status == Status.OK) {
					for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
						// The cast holds because the constructor adds only FRadioButton children.
						FRadioButton radioButton = (FRadioButton) mRadioGroup.getChildAt(i);
						StyleHelper.applyTextColor(radioButton, colorId, from);
					}
				}
				else {
					for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
						FRadioButton radioButton = (FRadioButton) mRadioGroup.getChildAt(i);
						StyleHelper.restoreTextColor(radioButton, from);
					}
				}
			}
			
			@Override
			public void onTextTypefaceChanged(Status status, Typeface typeFace) {
				Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");
				if (status == Status.OK) {
					for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
						FRadioButton radioButton = (FRadioButton) mRadioGroup.getChildAt(i);
						StyleHelper.applyTextTypeface(radioButton, typeFace);
					}
				}
				else {
					for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
						FRadioButton radioButton = (FRadioButton) mRadioGroup.getChildAt(i);
						StyleHelper.restoreTextTypeface(radioButton);
					}
				}
			}
			
			@Override
			public void onTextFontSizeChanged(Status status, float fontSize) {
				Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
				if (status == Status.OK) {
					for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
						FRadioButton radioButton = (FRadioButton) mRadioGroup.getChildAt(i);
						StyleHelper.applyTextFontSize(radioButton, fontSize);
					}
				}
				else {
					for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
						FRadioButton radioButton = (FRadioButton) mRadioGroup.getChildAt(i);
						StyleHelper.restoreTextFontSize(radioButton);
					}
				}
			}
		}, mRadioGroupNode, mRadioGroup, Style.ALL);
	}
	
	@Override
	public final void onSetAttribute(final IAttributeNode node, final AttributeType attributeType) {
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		switch(attributeType) {
			case ACTIVE:
				mRadioGroup.setEnabled(isEditable(mContainerNode));
				break;
				
			case COLOR:
			case REVERSE:
				// When reverse is off, the group background is restored and the colour goes to the
				// text. When reverse is on, the reversed colour goes to the group background and
				// the text colour is restored.
				for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
					FRadioButton radioButton = (FRadioButton) mRadioGroup.getChildAt(i);
					if (!node.isAuiReverse()) {
						StyleHelper.restoreBackgroundColor(mRadioGroup, From.ATTRIBUTE);
						StyleHelper.applyTextColor(radioButton, node.getAuiColor().getColorId(From.ATTRIBUTE), From.ATTRIBUTE);
					} else {
						StyleHelper.applyBackgroundColor(mRadioGroup, reverseBackgroundColor((AbstractNode) node, node.getAuiColor()).getColorId(From.ATTRIBUTE), From.ATTRIBUTE);
						StyleHelper.restoreTextColor(radioButton, From.ATTRIBUTE);
					}
				}
				break;
			case DIALOG_TYPE:
				getView().setEnabled(isEditable(mContainerNode));
				// Several buttons may be checked at once only for a CONSTRUCT dialog.
				mRadioGroup.setMultiSelectionAllowed(mContainerNode.getAuiDialogType() == DialogType.CONSTRUCT);
				break;
				
			case HIDDEN:
				if (mContainerNode.getAuiHidden() == Visibility.VISIBLE) {
					mRadioGroup.setVisibility(View.VISIBLE);
				} else {
					mRadioGroup.setVisibility(View.GONE);
				}
				break;
				
			case NAME:
				mRadioGroup.setContentDescription(((AbstractNode) node).getAttribute(AttributeType.NAME));
				break;
			
			case ORIENTATION:
				AbstractNode.Orientation orientation = mRadioGroupNode.getAuiOrientation();
				mRadioGroup.setOrientation(orientation == AbstractNode.Orientation.HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
				break;
				
			case VALUE:
				// split takes a regex, so the pipe is escaped. Example: value "a|c" with items
				// named a, b and c checks the first and third buttons. clearCheck runs first so
				// that buttons missing from the new value end up unchecked.
				String values[] = mValueNode.getAuiValue().split("\\|");
				mRadioGroup.clearCheck();
				for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
					FRadioButton radioButton = (FRadioButton) mRadioGroup.getChildAt(i);
					for (String value : values) {
						if (((ItemNode) radioButton.getTag()).getAuiName().equals(value)) {
							radioButton.setChecked(true);
							// This stops at the first matching value for the current button.
							break;
						}
					}
				}
				break;
			case BOLD:
				for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
					FRadioButton radioButton = (FRadioButton) mRadioGroup.getChildAt(i);
					applyTypefaceStyle(radioButton, Typeface.BOLD, mRadioGroupNode.isAuiBold());
				}
				break;
			case FONT_PITCH:
				for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
					FRadioButton radioButton = (FRadioButton) mRadioGroup.getChildAt(i);
					FontPitch pitchStyle= mRadioGroupNode.getAuiFontPitch();
					if (pitchStyle == FontPitch.FIXED) {
						applyTypeface(radioButton,Typeface.MONOSPACE );
					}else {
						applyTypeface(radioButton,Typeface.DEFAULT);
					}
				}
			case UNDERLINE:
				for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
					FRadioButton radioButton = (FRadioButton) mRadioGroup.getChildAt(i);
					if (node.isAuiUnderline()) {
						radioButton.setPaintFlags(radioButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					} else {
						radioButton.setPaintFlags(radioButton.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
					}
				}
				break;
				
			case NOT_NULL:
				// The attribute's value is not read, so reaching this case always disallows an
				// empty selection.
				mRadioGroup.setNoSelectionAllowed(false);
				break;
				
			case STYLE:
				// Styles are re-applied with no pseudo-selectors.
				onUpdateStyles();
				break;
				
			default:
				break;
		}
	}
	
	@Override
	public final View getView() {
		return mRadioGroup;
	}
	
	@Override
	public View getView(String subIdRef, String subPart) {
		for (ItemNode itemNode : mRadioGroupNode.getChildren(ItemNode.class)) {
			if (itemNode.getAuiText().equals(subPart)) {
				// The index matches the child index because the buttons were added in this same
				// list order.
				int i = mRadioGroupNode.getChildren(ItemNode.class).indexOf(itemNode);
				return mRadioGroup.getChildAt(i);
			}
		}
		return mRadioGroup;
	}
	
	@Override
	public final void onRemoved() {
		Log.v("public void onRemoved()");
		removeViewFromParent(mRadioGroupNode, mRadioGroup);
	}
	
	@Override
	protected final String getNodeValue() {
		return mValueNode.getAuiValue();
	}
	
	@Override
	protected final IValueNode getValueNode() {
		return mValueNode;
	}
	
	@Override
	protected final String getWidgetValue() {
		StringBuilder value = new StringBuilder();
		for (FRadioButton radioButton : mRadioGroup.getCheckedButtons()) {
			ItemNode itemNode = (ItemNode) radioButton.getTag();
			if (value.length() != 0) {
				value.append("|");
			}
			value.append(itemNode.getAuiName());
		}
		return value.toString();
	}

	@Override
	public void registerDialogTouchedListener() {
		Log.v("public void registerDialogTouchedListener()");
	}
	
	@Override
	public void onFocusedChangedByMotionEvent(boolean focused) {
		Log.v("public void onFocusedChangedByMotionEvent(polarity='", focused, "')");
		super.onFocusedChangedByMotionEvent(focused);
		
		if (focused) {
			if (mButtonPressed != null) {
				mButtonPressed.performClick();
			}
			mButtonPressed = null;
		}
	}
	
	void setButtonPressed(FRadioButton radioButton) {
		Log.v("public void setButtonPressed(button='", radioButton, "')");
		mButtonPressed = radioButton;
	}

	@Override
	public int getGridExtraWidth() {
		// The extra grid size is the group's own padding: left plus right here, top plus bottom
		// below.
		return mRadioGroup.getPaddingLeft() + mRadioGroup.getPaddingRight();
	}

	@Override
	public int getGridExtraHeight() {
		return mRadioGroup.getPaddingTop() + mRadioGroup.getPaddingBottom();
	}
}
