/*
 * Shows a combo box node as a single-line field that cannot be typed into and opens a modal list
 * dialog of the node's item children when clicked. The field shows the text of the item whose name
 * matches the value node, or the raw name if no item matches. Picking a row stores that item's
 * name in mCurrentValueName, which getWidgetValue reports, then sends the value and may fire the
 * dialog-touched action. Attribute changes restyle both the field and each popup row. mPopup
 * records whether the dialog is open, so it can be reopened after a state restore and dismissed on
 * removal.
 */
package com.torberex.gma.client.controllers;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.ComboBoxNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.ItemNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.widgets.FSpinnerEditText;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

import java.util.List;
import java.util.Locale;

public final class ComboBoxController extends AbstractFocusableController implements IDecorationController {
	/**
	 * Bundle key that records whether the popup was open when state was saved.
	 */
	private static final String POPUP_VISIBLE = "POPUP_VISIBLE";

	private final ComboBoxNode  mComboBoxNode;
	private final IValueNode    mValueNode;
	private final IValueContainerNode mContainerNode;

	private       FSpinnerEditText     mEditText;
	/**
	 * Non-null only while the list dialog is open; showPopup sets it, and a selection, a cancel or
	 * onRemoved clears it.
	 */
	private       AlertDialog  mPopup         = null;
	/**
	 * Name of the item last read from the value node or picked in the popup; after a pick it can
	 * differ from the node's value.
	 */
	private String mCurrentValueName;

	public ComboBoxController(final ComboBoxNode comboBoxNode, final IValueContainerNode valueContainerNode, final IValueNode valueNode) {
		super(comboBoxNode);
		Log.v("public ComboBoxController(comboBoxNode='", comboBoxNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
		mComboBoxNode = comboBoxNode;
		mContainerNode = valueContainerNode;
		mValueNode = valueNode;
		mEditText = new FSpinnerEditText(getActivity());
		mEditText.setFocusableInTouchMode(true);
		// Stays disabled until an ACTIVE or DIALOG_TYPE attribute enables it; TYPE_NULL and the
		// hidden cursor keep the soft keyboard away, so the field only reacts to clicks.
		mEditText.setEnabled(false);
		mEditText.setEllipsize(TextUtils.TruncateAt.END);
		mEditText.setSingleLine(true);
		mEditText.setCursorVisible(false);
		mEditText.setInputType(InputType.TYPE_NULL);
		mEditText.setAbstractController(this);
		mEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Log.v("public void onClick(v='", v, "')");
				showPopup();
			}
		});

		addViewToParent(mComboBoxNode, this, mEditText);
		registerListeners(mComboBoxNode.getParent(), mEditText);
		registerDialogTouchedListener();
	}

	@Override
	public int getGridExtraWidth() {
		// Reserves 24dp, converted to pixels, for the dropdown image; at density 2.0 that is 48px,
		// added to the left and right padding.
		final float dropdownImageSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
				getActivity().getResources().getDisplayMetrics());

		return (mEditText.getPaddingLeft() + mEditText.getPaddingRight() + Math.round(dropdownImageSize));
	}

	@Override
	public int getGridExtraHeight() {
		return (mEditText.getPaddingTop() + mEditText.getPaddingBottom());
	}

	/**
	 * Applies every style category of the combo box node to the given view; each callback applies
	 * the resolved value when the status is OK and otherwise restores that category's default.
	 * Serves both the field and each popup row; the pseudo selectors are only logged.
	 */
	private void onUpdateStyles(final TextView textView, final AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
		Log.v("private void onUpdateStyles(textView='", textView, "', stylePseudoSelectors='", stylePseudoSelectors, "')");
		getStylesManager().apply(new OnStyleChangedListener() {
			@Override
			public void onBackgroundColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from) {
				Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
				if (status == StylesManager.Status.OK) {
					StyleHelper.applyBackgroundColor(textView, colorId, from);
				} else {
					StyleHelper.restoreBackgroundColor(textView, from);
				}
			}

			@Override
			public void onTextColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from) {
				Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
				if (status == StylesManager.Status.OK) {
					StyleHelper.applyTextColor(textView, colorId, from);
				} else {
					StyleHelper.restoreTextColor(textView, from);
				}
			}

			@Override
			public void onTextTypefaceChanged(final StylesManager.Status status, final Typeface typeFace) {
				Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");
				if (status == StylesManager.Status.OK) {
					StyleHelper.applyTextTypeface(textView, typeFace);
				} else {
					StyleHelper.restoreTextTypeface(textView);
				}
			}

			@Override
			public void onTextFontSizeChanged(final StylesManager.Status status, final float fontSize) {
				Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
				if (status == StylesManager.Status.OK) {
					StyleHelper.applyTextFontSize(textView, fontSize);
				} else {
					StyleHelper.restoreTextFontSize(textView);
				}
			}
		}, mComboBoxNode, textView, StylesManager.Style.ALL);
	}

	@Override
	public void onUpdateStyles(final AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
		super.onUpdateStyles(stylePseudoSelectors);
		onUpdateStyles(mEditText, stylePseudoSelectors);
	}

	@Override
	public final void onSetAttribute(IAttributeNode node, final AbstractNode.AttributeType attributeType) {
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		switch (attributeType) {
		case HIDDEN:
			// Any visibility other than VISIBLE uses GONE, so the field takes no layout space.
			if(mContainerNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE) {
				mEditText.setVisibility(View.GONE);
			} else {
				mEditText.setVisibility(View.VISIBLE);
			}
			break;
		case VALUE:
			// The tag keeps the item name while the text shows its display text; for example,
			// value "fr" with an item named "fr" whose text is "France" shows "France", and a
			// value that matches no item is shown unchanged.
			mCurrentValueName = mValueNode.getAuiValue();
			final String displayValue = getTextForName(mCurrentValueName);
			mEditText.setTag(mCurrentValueName);
			if(displayValue != null) {
				mEditText.setText(displayValue);
			} else {
				mEditText.setText(mCurrentValueName);
			}
			break;
		case COLOR:
		case REVERSE:
			// Reverse puts the reversed color on the background and restores the text color;
			// otherwise the background is restored and the color goes to the text. getView returns
			// mEditText, so both target the field.
			if(!node.isAuiReverse()) {
				StyleHelper.restoreBackgroundColor(getView(), StyleHelper.From.ATTRIBUTE);
				StyleHelper.applyTextColor(mEditText, node.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
			} else {
				StyleHelper.applyBackgroundColor(getView(), reverseBackgroundColor((AbstractNode)node, node.getAuiColor()).getColorId(StyleHelper.From.ATTRIBUTE),
						StyleHelper.From.ATTRIBUTE);
				StyleHelper.restoreTextColor(mEditText, StyleHelper.From.ATTRIBUTE);
			}
			break;
		case FONT_PITCH:
			updateWidgetTypeFace(mEditText);
			break;
		case BOLD:
			applyTypefaceStyle(mEditText, Typeface.BOLD, mComboBoxNode.isAuiBold());
			break;
		case UNDERLINE:
			if (node.isAuiUnderline()){
				// OR sets and AND-NOT clears only the underline bit, keeping the other paint
				// flags.
				mEditText.setPaintFlags(mEditText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			} else {
				mEditText.setPaintFlags(mEditText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
			}

			break;
		case DIALOG_TYPE:
			mEditText.setEnabled(isEditable(mContainerNode));
			break;
		case ACTIVE:
			// A non-empty placeholder wins over the comment; if both are empty, the current hint
			// is kept. A field that is not editable always gets an empty hint.
			final boolean isEditable = isEditable(mContainerNode);
			mEditText.setEnabled(isEditable);
			if (isEditable) {
				final String placeholder = mComboBoxNode.getAuiPlaceHolder();
				final String comment = mComboBoxNode.getAuiComment();
				if (placeholder != null && !placeholder.isEmpty()) {
					mEditText.setHint(placeholder);
				} else if (comment != null && !comment.isEmpty()){
					mEditText.setHint(comment);
				}
			} else {
				mEditText.setHint("");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final View getView() {
		return mEditText;
	}

	@Override
	public void onSaveInstanceState(final Bundle state) {
		Log.v("public void onSaveInstanceState(state='", state, "')");
		// Only whether the popup was open is saved, not the list's scroll position.
		state.putBoolean(POPUP_VISIBLE, mPopup != null);
	}

	@Override
	public void onRestoreInstanceState(final Bundle state) {
		Log.v("public void onRestoreInstanceState(state='", state, "')");
		// Skipped when a dialog is already open, so a second one is not stacked on top.
		if(mPopup == null) {
			if(state.getBoolean(POPUP_VISIBLE, false))  {
				showPopup();
			}
		}
	}

	@Override
	public final void onRemoved() {
		Log.v("public void onRemoved()");
		// The dialog is dismissed before the view is detached, so no open popup outlives the
		// field.
		if (mPopup != null) {
			mPopup.dismiss();
			mPopup = null;
		}
		removeViewFromParent(mComboBoxNode, mEditText);
	}

	@Override
	protected final String getNodeValue() {
		// Reads the model's value, while getWidgetValue returns the choice held here; the two
		// differ after a pick.
		return mValueNode.getAuiValue();
	}

	@Override
	protected final IValueNode getValueNode() {
		return mValueNode;
	}

	@Override
	protected final String getWidgetValue() {
		return mCurrentValueName;
	}

	@Override
	public void registerDialogTouchedListener(){
		Log.v("public void registerDialogTouchedListener()");
	}

	/**
	 * Returns "" when no item exists at the index, so getView can change its case without a null
	 * check.
	 */
	private String getText(final int index) {
		final ItemNode node = mComboBoxNode.getChild(ItemNode.class, index);
		return node != null? node.getAuiText():"";
	}

	/**
	 * Returns "" for a missing item, so the equals call in the popup's click handler cannot hit
	 * null.
	 */
	private String getName(final int index) {
		final ItemNode node = mComboBoxNode.getChild(ItemNode.class, index);
		return node == null? "":node.getAuiName();
	}

	/**
	 * Compares against the value node, not mCurrentValueName. The first item whose name equals
	 * that value decides, and the row is checked only if its index matches; for example, value "b"
	 * on the item at index 2 checks row 2 alone. An empty value checks no row.
	 */
	private boolean isChecked(final int position) {
		if(!mValueNode.getAuiValue().isEmpty()) {
			final List<ItemNode> itemNodeList = mComboBoxNode.getChildren(ItemNode.class);
			for(final ItemNode itemNode : itemNodeList) {
				if(itemNode.getAuiName().equals(mValueNode.getAuiValue())) {
					return (itemNode.getIndex() == position);
				}
			}
		}
		return false;
	}

	/**
	 * Returns the text of the first item with a matching name, or null when none matches; a null
	 * name equals nothing, so it also yields null.
	 */
	private String getTextForName(String itemName) {
		final List<ItemNode> itemNodeList = mComboBoxNode.getChildren(ItemNode.class);
		for(final ItemNode itemNode : itemNodeList) {
			if(itemNode.getAuiName().equals(itemName)) {
				return itemNode.getAuiText();
			}

		}
		return null;
	}

	/**
	 * The adapter reads the node's item children live on each call, so its count and rows follow
	 * the model while ArrayAdapter's own list stays empty. Rows get 16sp of padding on every side.
	 */
	public ListAdapter createAdapter() {
		Log.v("public ListAdapter createAdapter()");
		final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getActivity().getResources().getDisplayMetrics());
		ArrayAdapter adapter = new ArrayAdapter<ItemNode>(mComboBoxNode.getApplication().getActivity(), android.R.layout.simple_spinner_item) {
			@Override
			public int getCount() {
				return mComboBoxNode.getChildCount(ItemNode.class);
			}

			@Override
			public ItemNode getItem(final int position) {
				return mComboBoxNode.getChild(ItemNode.class, position);
			}

			@Override
			public long getItemId(final int position) {
				// The id is the row position, which is the value the dialog passes to the click
				// listener.
				return position;
			}

			@NonNull
			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {
				CheckedTextView textView;

				// Only new rows get the check mark, text appearance, padding and gravity; text,
				// check state and styling are reapplied below on every call, so reused rows show
				// fresh data.
				if (convertView == null) {
					textView = new CheckedTextView(getActivity());
					textView.setCheckMarkDrawable(ActivityHelper.getAttribute(getActivity(), android.R.attr.listChoiceIndicatorSingle).getDrawable(0));
					textView.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Medium);
					textView.setPadding(padding, padding, padding, padding);
					textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				} else {
					textView = (CheckedTextView)convertView;
				}

				// Styles are applied first, so the attribute color, typeface and underline set
				// afterwards override them.
				onUpdateStyles(textView);

				final String text = getText(position);
				// Shift changes only the displayed case, using the default locale; the stored name
				// is left unchanged.
				if (mComboBoxNode.getAuiShift() == AbstractNode.Shift.UP) {
					textView.setText(text.toUpperCase(Locale.getDefault()));
				} else if (mComboBoxNode.getAuiShift() == AbstractNode.Shift.DOWN) {
					textView.setText(text.toLowerCase(Locale.getDefault()));
				} else {
					textView.setText(text);
				}
				textView.setChecked(isChecked(position));

				if(mComboBoxNode.hasAuiColor()) {
					if(!mComboBoxNode.isAuiReverse()) {
						StyleHelper.restoreBackgroundColor(textView, StyleHelper.From.ATTRIBUTE);
						StyleHelper.applyTextColor(textView, mComboBoxNode.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
					} else {
						StyleHelper.applyBackgroundColor(textView, reverseBackgroundColor(mComboBoxNode, mComboBoxNode.getAuiColor()).getColorId(StyleHelper.From.ATTRIBUTE),
								StyleHelper.From.ATTRIBUTE);
						StyleHelper.restoreTextColor(textView, StyleHelper.From.ATTRIBUTE);
					}
				}

				updateWidgetTypeFace(textView);

				if (mComboBoxNode.isAuiUnderline()){
					textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				} else {
					textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
				}

				return textView;
			}
		};

		return adapter;
	}

	public void showPopup() {
		Log.v("public void showPopup()");
		// A fresh adapter is built for each popup, so it reflects the items at the time it opens.
		final ListAdapter adapter = createAdapter();
		AlertDialog.Builder popupBuilder = new AlertDialog.Builder(getActivity());

		popupBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
				// which is the tapped row's position, turned into the item name, or "" if no item
				// is there.
				mCurrentValueName = getName(which);

				final ActionNode dialogTouchedNode = getDialogTouchedNode(mComboBoxNode);
				// The value is sent first in both branches; the action fires afterwards, and only
				// when the picked name differs from the node value and a dialog-touched node
				// exists.
				if (!mCurrentValueName.equals(getNodeValue()) && dialogTouchedNode != null) {
					sendValueAndCursorsIfModified();
					new ActionEvent(dialogTouchedNode).fire();
				} else {
					sendValueAndCursorsIfModified();
				}
				dialog.dismiss();
				// Clearing mPopup lets saved state report the dialog as closed.
				mPopup = null;
			}
		});

		// Back or an outside tap only closes the dialog and keeps the previous value.
		popupBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				Log.v("public void onCancel(dialog='", dialog, "')");
				dialog.dismiss();
				mPopup = null;
			}
		});

		mPopup = popupBuilder.create();
		mPopup.show();
	}

	/**
	 * The nearest ancestor with a font pitch sets the typeface first, and the node's own pitch
	 * overrides it; FIXED gives monospace and any other pitch gives the default typeface. Bold and
	 * the node's color are applied last.
	 */
	private void updateWidgetTypeFace(final TextView v) {
		Log.v("private void updateWidgetTypeFace(view='", v, "')");
		v.getTypeface();

		//font pitch
		final AbstractNode nodeWithFontPitchNode = mComboBoxNode.getFirstParentWithAttributeSet(AbstractNode.AttributeType.FONT_PITCH);
		if(nodeWithFontPitchNode != null) {
			if (AbstractNode.FontPitch.fromDvmName(nodeWithFontPitchNode.getAttribute(AbstractNode.AttributeType.FONT_PITCH)) == AbstractNode.FontPitch.FIXED) {
				applyTypeface(v, Typeface.MONOSPACE);
			} else {
				applyTypeface(v, Typeface.DEFAULT);
			}
		}

		if(mComboBoxNode.hasAuiFontPitch()) {
			if (mComboBoxNode.getAuiFontPitch() == AbstractNode.FontPitch.FIXED) {
				applyTypeface(v, Typeface.MONOSPACE);
			} else {
				applyTypeface(v, Typeface.DEFAULT);
			}
		}

		applyTypefaceStyle(v, Typeface.BOLD, mComboBoxNode.isAuiBold());

		if(mComboBoxNode.hasAuiColor()) {
			v.setTextColor(mComboBoxNode.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE));
		}
	}

	/**
	 * Returns null whenever no popup is open.
	 */
	public AlertDialog getPopup() {
		return mPopup;
	}

}
