/*
 * Shows a message node's text as a short Snackbar anchored to the current window's view. A TEXT
 * update posts a one-time display onto the application's input handler, and a COUNT update above
 * one dismisses and rebuilds the shown Snackbar so a repeated message appears again. Each Snackbar
 * comes from makeSnackbar, which picks a default background from the message type, registers
 * style-manager listeners for background and text, then applies the node's own underline, color,
 * reverse and bold attributes. The fields carry state between the two update paths, so a COUNT
 * update only rebuilds once a Snackbar exists.
 */
package com.torberex.gma.client.controllers;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.MessageNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StyleHelper.From;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.styles.StylesManager.Status;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.StringHelper;
import com.google.android.material.R;
import com.google.android.material.snackbar.Snackbar;

public final class MessageController extends AbstractController {
	private final MessageNode mMessageNode;
	/**
	 * The Snackbar last built; null until a posted TEXT task runs or a COUNT update builds one
	 * without showing it.
	 */
	private Snackbar mSnackbar;
	/**
	 * Background chosen by the latest makeSnackbar call; the background style listener falls back
	 * to it when its status is not OK.
	 */
	private int mDefaultColor;
	/**
	 * Set after the first Snackbar is shown from a TEXT update, so later TEXT updates show nothing
	 * new.
	 */
	private boolean mHasBeenDisplayed = false;

	public MessageController(final MessageNode messageNode) {
		super(messageNode);
		Log.v("public MessageController(messageNode='", messageNode, "')");
		mMessageNode = messageNode;
	}

	@Override
	public void onSetAttribute(final AbstractNode.AttributeType attributeType) {
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		switch (attributeType) {
			case TEXT:
				final String text = mMessageNode.getAuiText();
				// Empty text, or a missing application or input handler, skips display; the flag
				// is tested inside the posted task, so several TEXT updates queued before it runs
				// still show one Snackbar.
				if (!text.isEmpty() && mMessageNode.getApplication() != null && mMessageNode.getApplication().getDvmInputHandler() != null) {
					mMessageNode.getApplication().getDvmInputHandler().post(new Runnable() {
						@Override
						public void run() {
							if (!mHasBeenDisplayed) {
								mSnackbar = makeSnackbar();
								mSnackbar.show();
								mHasBeenDisplayed = true;
							}
						}
					});
				}
				break;

			case COUNT:
				int count = mMessageNode.getAuiCount();
				String messageText = mMessageNode.getAuiText();
				// A count above one means the message repeated; the old Snackbar is dismissed and
				// a new one built from the current text, so the same message is visible again.
				if (count > 1 && mSnackbar != null && !messageText.isEmpty() && mMessageNode.getApplication() != null && mMessageNode.getApplication().getDvmInputHandler() != null) {
					mMessageNode.getApplication().getDvmInputHandler().post(new Runnable() {
						@Override
						public void run() {
							mSnackbar.dismiss();
							mSnackbar = makeSnackbar();
							mSnackbar.show();
						}
					});
				}
				// A COUNT update with no Snackbar yet builds one on the calling thread without
				// showing it, which makes later counts above one eligible for the rebuild path.
				if (mSnackbar == null) {
					mSnackbar = makeSnackbar();
				}
				break;

			default:
				break;
		}
	}

	@SuppressLint("WrongConstant")
	private Snackbar makeSnackbar() {
		Log.v("private Snackbar makeSnackbar()");

		// The Snackbar is anchored to the current window's controller view, so this needs a
		// user-interface ancestor whose current window has a controller.
		UserInterfaceNode uiNode = mMessageNode.getAncestor(UserInterfaceNode.class);

		/* Create the SnackBar object holding the message */
		final Snackbar snackbar = Snackbar.make(uiNode.getCurrentWindowNode().getController().getView(), mMessageNode.getAuiText(), Snackbar.LENGTH_SHORT);

		/* Extract the view hierarchy holding the text : layout for the background (i.e. window) and text holding the text */
		ViewGroup layout = (ViewGroup) snackbar.getView();
		// snackbar_text is the Material library's id for the message TextView inside the Snackbar
		// layout.
		final TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);

		/* Configure it to be white, centered with a bold typeface */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		} else {
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		textView.setTextColor(Color.WHITE);
		StyleHelper.applyTextTypeface(textView, Typeface.DEFAULT_BOLD);

		/* Set default background color (according to type of message : info or error) */
		if (mMessageNode.getAuiType().equals("error")) {
			mDefaultColor = Color.RED;
		} else {
			mDefaultColor = Color.DKGRAY;
		}

		// The default color is kept in a tag on the layout, and the SRC_IN filter tints the
		// background drawable with it.
		layout.setTag(com.torberex.gma.core.R.id.original_view_background_color, mDefaultColor);
		layout.getBackground().setColorFilter(mDefaultColor, PorterDuff.Mode.SRC_IN);

		/* Apply background color style */
		getStylesManager().apply(new OnStyleChangedListener() {
			@Override
			public void onBackgroundColorChanged(final Status status, final int colorId, final From from) {
				Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
				if (status == Status.OK) {
					layout.setTag(com.torberex.gma.core.R.id.style_view_background_color, colorId);
					layout.getBackground().setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
				} else {
					layout.getBackground().setColorFilter(mDefaultColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}, mMessageNode, layout, WindowNode.class, StylesManager.Style.BACKGROUND);

		/* Apply text color style */
		getStylesManager().apply(new OnStyleChangedListener() {
			@Override
			public void onTextColorChanged(final Status status, final int colorId, final From from) {
				Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
				if (status == Status.OK) {
					StyleHelper.applyTextColor(textView, colorId, from);
				} else {
					StyleHelper.restoreTextColor(textView, from);
				}
			}

			@Override
			public void onTextTypefaceChanged(final Status status, final Typeface typeFace) {
				Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");
				if (status == Status.OK) {
					StyleHelper.applyTextTypeface(textView, typeFace);
				} else {
					StyleHelper.restoreTextTypeface(textView);
				}
			}

			@Override
			public void onTextFontSizeChanged(final Status status, final float fontSize) {
				Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
				if (status == Status.OK) {
					StyleHelper.applyTextFontSize(textView, fontSize);
				} else {
					StyleHelper.restoreTextFontSize(textView);
				}
			}

			@Override
			public void onTextFormatChanged(final Status status, final String textFormat) {
				Log.v("public void onSpellCheckChanged(status='", status, "', textFormat='", textFormat, "')");
				// The text is re-read from the node on each format change; "html" in any case goes
				// through StringHelper.toHtml, and a null or other format sets the plain text.
				CharSequence value = mMessageNode.getAuiText();

				if (textFormat != null && textFormat.equalsIgnoreCase("html")) {
					snackbar.setText(StringHelper.toHtml(value.toString()));
				} else {
					snackbar.setText(value);
				}
			}
		}, mMessageNode, textView, WindowNode.class, StylesManager.Style.TEXT);

		/* Apply underline attribute */
		if (mMessageNode.hasAuiUnderline()) {
			// The underline flag is set or cleared only when the node defines the attribute; other
			// paint flags are kept by the bitwise OR and AND-NOT.
			if (mMessageNode.isAuiUnderline()) {
				textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			} else {
				textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
			}
		}

		/* Apply color and reverse color attributes */
		if (mMessageNode.hasAuiColor() || (mMessageNode.hasAuiColor() && mMessageNode.hasAuiReverse())) {
			if (!mMessageNode.isAuiReverse()) {
				StyleHelper.applyTextColor(textView, mMessageNode.getAuiColor().getColorId(From.ATTRIBUTE), From.ATTRIBUTE);
			} else {
				layout.setTag(com.torberex.gma.core.R.id.attribute_view_background_color, mMessageNode.getAuiColor().getColorId(From.ATTRIBUTE));
				layout.getBackground().setColorFilter(mMessageNode.getAuiColor().getColorId(From.ATTRIBUTE), PorterDuff.Mode.SRC_IN);
			}
		}

		/* Apply bold attribute */
		if (mMessageNode.hasAuiBold()) {
			// Bold is switched on or off through applyTypefaceStyle only when the node defines the
			// attribute.
			applyTypefaceStyle(textView, Typeface.BOLD, mMessageNode.isAuiBold());
		}

		return snackbar;
	}
}
