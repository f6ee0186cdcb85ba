/*
 * Applies and later undoes text color, typeface, text size, background color and spell-check input
 * type on views, keeping earlier values in view tags. Text and background colors use three layers
 * with a fixed priority: HIGHLIGHT over ATTRIBUTE over STYLE over the original. Each apply stores
 * its layer's value in a tag and changes what is shown only when no higher layer is set. Each
 * restore clears its layer and shows the highest layer still set, else the original. Originals are
 * captured on the first apply, so restores depend on an earlier apply. Background changes treat
 * CardView, FButton and other views differently; other views get a LayerDrawable whose
 * customisable_color layer carries the color.
 */
package com.torberex.gma.client.styles;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.widgets.FButton;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.ColorHelper;

import java.util.ArrayList;
import java.util.List;

public class StyleHelper {

	/**
	 * Source layer of a color; priority from high to low is HIGHLIGHT, ATTRIBUTE, STYLE.
	 */
	public enum From {
		ATTRIBUTE,
		STYLE,
		HIGHLIGHT
	}

	/**
	 * Example: STYLE red then ATTRIBUTE blue shows blue; a later STYLE green is stored but blue
	 * stays because the ATTRIBUTE tag is set.
	 */
	public static void applyTextColor(TextView textView, int colorId, From from) {
		Log.v("public void applyTextColor(textView='", textView ,"', colorId='", colorId ,"', from='", from ,"')");

		if(textView == null) {
			Log.w("Cannot define text styles on null text view");

			return;
		}

		// we always try to save the text colour first to allow us to revert back to
		// the original colour later.
		if(textView.getTag(R.id.original_view_text_color) == null) {
			// store original text colour
			textView.setTag(R.id.original_view_text_color, textView.getCurrentTextColor());
		}

		switch (from) {
			case STYLE:
				textView.setTag(R.id.style_view_text_color, colorId);
				if(textView.getTag(R.id.attribute_view_text_color) == null
						&& textView.getTag(R.id.highlight_view_text_color) == null ) {
					textView.setTextColor(colorId);
				}
				break;
			case ATTRIBUTE:
				textView.setTag(R.id.attribute_view_text_color, colorId);
				if(textView.getTag(R.id.highlight_view_text_color) == null ) {
					textView.setTextColor(colorId);
				}
				break;
			case HIGHLIGHT:
				textView.setTag(R.id.highlight_view_text_color, colorId);
				textView.setTextColor(colorId);
				break;
			default:
				break;
		}
	}

	/**
	 * Typeface has no layers: the last call wins, and the original is saved only on the first
	 * call.
	 */
	public static void applyTextTypeface(TextView textView, Typeface typeFace) {
		Log.v("public void applyTextTypeface(textView='", textView ,"', typeFace='", typeFace ,"')");

		if(textView == null) {
			Log.w("Cannot define text styles on null text view");
			return;
		}

		if(textView.getTag(R.id.original_view_typeface) == null) {
			// store original typeface
			textView.setTag(R.id.original_view_typeface, textView.getTypeface());
		}
		textView.setTypeface(typeFace);
		textView.setTag(R.id.style_view_typeface, typeFace);
	}

	public static void applyTextFontSize(TextView textView, float fontSizePx) {
		Log.v("public void applyTextFontSize(textView='", textView ,"', fontSizePx='", fontSizePx,"')");

		if(textView == null) {
			Log.w("Cannot define text styles on null text view");
			return;
		}

		if(textView.getTag(R.id.original_view_text_size) == null) {
			// store original size
			textView.setTag(R.id.original_view_text_size, textView.getTextSize());
		}
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx);
		// The stored style size is read back from the view after setting, so it is in pixels.
		textView.setTag(R.id.style_view_text_size, textView.getTextSize());
	}

	/**
	 * Same layering as applyTextColor. The original is saved once per view, before the first
	 * change, so later calls never overwrite it.
	 */
	public static void applyBackgroundColor(View view, int color, StyleHelper.From from) {
		Log.v("public void applyBackgroundColor(view='", view ,"', color='", color ,"', from='", from ,"')");

		if (view == null) {
			Log.w("Cannot apply background on null view");
			return;
		}

		// What counts as the original depends on view type, and restoreBackgroundColor uses the
		// same split: CardView keeps its color state list, FButton its whole drawable, other views
		// a color.
		if(view instanceof CardView){
			CardView cardView = (CardView) view;
			if(cardView.getTag(R.id.original_view_background_color_state_list) == null) {
				cardView.setTag(R.id.original_view_background_color_state_list, cardView.getCardBackgroundColor());
			}
		} else if (view instanceof FButton) {
			// store original background
			if(view.getTag(R.id.original_view_background) == null) {
				view.setTag(R.id.original_view_background, view.getBackground());
			}
		} else {
			// store original background color
			if(view.getTag(R.id.original_view_background_color) == null) {
				// Other views record 0, which is Color.TRANSPARENT; once no layers are left,
				// restoring paints the customisable layer transparent instead of removing it.
				view.setTag(R.id.original_view_background_color, 0);
			}
		}

		switch (from) {
			case STYLE:
				view.setTag(R.id.style_view_background_color, color);
				if(view.getTag(R.id.attribute_view_background_color) == null
						&& view.getTag(R.id.highlight_view_background_color) == null ) {
					changeBackgroundColor(view, color);
				}
				break;
			case ATTRIBUTE:
				view.setTag(R.id.attribute_view_background_color, color);
				if(view.getTag(R.id.highlight_view_background_color) == null ) {
					changeBackgroundColor(view, color);
				}
				break;
			case HIGHLIGHT:
				view.setTag(R.id.highlight_view_background_color, color);
				changeBackgroundColor(view, color);
				break;
			default:
				break;
		}
	}

	/**
	 * All tags are read before the given layer is cleared, and each case's fallback order skips
	 * that layer.
	 */
	public static void restoreBackgroundColor(View view, StyleHelper.From from) {
		Log.v("public void restoreBackgroundColor(view='", view ,"', from='", from ,"')");

		if (view == null) {
			Log.w("Cannot apply background on null view");
			return;
		}

		// A view never passed to applyBackgroundColor has none of the three original tags and is
		// left unchanged.
		if(view.getTag(R.id.original_view_background_color) == null
				&& view.getTag(R.id.original_view_background) == null
				&& view.getTag(R.id.original_view_background_color_state_list) == null) {
			Log.w("Tried to restore a background before setting it");
			return;
		}

		Integer highlightBackgroundColor = (Integer) view.getTag(R.id.highlight_view_background_color);
		Integer attributeBackgroundColor = (Integer) view.getTag(R.id.attribute_view_background_color);
		Integer styleBackgroundColor = (Integer) view.getTag(R.id.style_view_background_color);
		Integer originalBackgroundColor = (Integer) view.getTag(R.id.original_view_background_color);
		ColorStateList originalBackgroundColorStateList = (ColorStateList) view.getTag(R.id.original_view_background_color_state_list);
		Drawable originalBackground = (Drawable) view.getTag(R.id.original_view_background);
		Integer backgroundColor;

		switch (from) {
			case STYLE:
				view.setTag(R.id.style_view_background_color, null);
				if(highlightBackgroundColor != null) {
					backgroundColor = highlightBackgroundColor;
				}
				else if(attributeBackgroundColor != null) {
					backgroundColor = attributeBackgroundColor;
				}
				else {
					// For other views this is the 0 saved on apply; CardView and FButton save no
					// original color, so null falls through to the branch below.
					backgroundColor = originalBackgroundColor;
				}

				if(backgroundColor != null) {
					changeBackgroundColor(view, backgroundColor);
				} else {
					// A CardView gets its saved color state list back; otherwise the saved
					// drawable is set again, as for FButton.
					if (originalBackgroundColorStateList != null && view instanceof CardView) {
						CardView cardView = (CardView) view;
						cardView.setCardBackgroundColor(originalBackgroundColorStateList);
					} else {
						ActivityHelper.setBackground(view, originalBackground);
					}
				}
				break;
			case ATTRIBUTE:
				view.setTag(R.id.attribute_view_background_color, null);
				if(highlightBackgroundColor != null) {
					backgroundColor = highlightBackgroundColor;
				}
				else if(styleBackgroundColor != null) {
					backgroundColor = styleBackgroundColor;
				}
				else {
					backgroundColor = originalBackgroundColor;
				}

				if(backgroundColor != null) {
					changeBackgroundColor(view, backgroundColor);
				} else {
					if (originalBackgroundColorStateList != null && view instanceof CardView) {
						CardView cardView = (CardView) view;
						cardView.setCardBackgroundColor(originalBackgroundColorStateList);
					} else {
						ActivityHelper.setBackground(view, originalBackground);
					}
				}
				break;
			case HIGHLIGHT:
				// Clearing the highlight falls back to ATTRIBUTE, then STYLE, then the original.
				view.setTag(R.id.highlight_view_background_color, null);
				if(attributeBackgroundColor != null) {
					backgroundColor = attributeBackgroundColor;
				}
				else if(styleBackgroundColor != null) {
					backgroundColor = styleBackgroundColor;
				}
				else {
					backgroundColor = originalBackgroundColor;
				}

				if(backgroundColor != null) {
					changeBackgroundColor(view, backgroundColor);
				}  else {
					if (originalBackgroundColorStateList != null && view instanceof CardView) {
						CardView cardView = (CardView) view;
						cardView.setCardBackgroundColor(originalBackgroundColorStateList);
					} else {
						ActivityHelper.setBackground(view, originalBackground);
					}
				}
				break;
		}
	}

	public static void restoreTextColor(TextView textView, From from) {
		Log.v("public void restoreTextColor(textView='", textView ,"', from='", from ,"')");
		if(textView == null) {
			Log.w("Cannot define text styles on null text view");
			return;
		}

		if(textView.getTag(R.id.original_view_text_color) == null) {
			Log.w("Tried to restore a text color before setting it");
			return;
		}

		// The check above guarantees the original color tag is set, so the last fallback in every
		// case has a value.
		Integer highlightTextColor = (Integer) textView.getTag(R.id.highlight_view_text_color);
		Integer attributeTextColor = (Integer) textView.getTag(R.id.attribute_view_text_color);
		Integer styleTextColor = (Integer) textView.getTag(R.id.style_view_text_color);
		Integer originalTextColor = (Integer) textView.getTag(R.id.original_view_text_color);
		int textColor;

		switch (from) {
			case STYLE:
				textView.setTag(R.id.style_view_text_color, null);
				if(highlightTextColor != null) {
					textColor = highlightTextColor;
				}
				else if(attributeTextColor != null) {
					textColor = attributeTextColor;
				}
				else {
					textColor = originalTextColor;
				}
				textView.setTextColor(textColor);
				break;
			case ATTRIBUTE:
				textView.setTag(R.id.attribute_view_text_color, null);
				if(highlightTextColor != null) {
					textColor = highlightTextColor;
				}
				else if(styleTextColor != null) {
					textColor = styleTextColor;
				}
				else {
					textColor = originalTextColor;
				}
				textView.setTextColor(textColor);
				break;
			case HIGHLIGHT:
				textView.setTag(R.id.highlight_view_text_color, null);
				if(attributeTextColor != null) {
					textColor = attributeTextColor;
				}
				else if(styleTextColor != null) {
					textColor = styleTextColor;
				}
				else {
					textColor = originalTextColor;
				}
				textView.setTextColor(textColor);
				break;
		}

	}

	/**
	 * Restores the original typeface; stored style typefaces are ignored.
	 */
	public static void restoreTextTypeface(TextView textView) {
		Log.v("public void restoreTextStyles(textView='", textView ,"')");
		Typeface originalTypeFace = (Typeface) textView.getTag(R.id.original_view_typeface);

		if(originalTypeFace != null) {
			textView.setTypeface(originalTypeFace);
		}
	}

	/**
	 * Restores the original text size; stored style sizes are ignored.
	 */
	public static void restoreTextFontSize(TextView textView) {
		Log.v("public void restoreTextStyles(textView='", textView ,"')");
		// The saved size is in pixels, so it is applied with COMPLEX_UNIT_PX rather than scaled
		// again as scaled pixels.
		Float originalTextSize = (Float) textView.getTag(R.id.original_view_text_size);

		if(originalTextSize != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) originalTextSize);
		}
	}

	/**
	 * Apply the spell check style
	 */
	public static void applySpellCheck(final TextView view, final String spellCheck) {
		Log.v("public void applySpellCheck(view='", view ,"', spellCheck='", spellCheck ,"')");
		Log.v("public void applySpellCheck(view='", view ,"', spellCheck='", spellCheck ,"')");

		// Only the exact lowercase "no" turns suggestions off, using the visible-password
		// variation plus the no-suggestions flag; any other value or null gives plain text.
		if (spellCheck != null && spellCheck.equals("no")) {
			view.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		} else {
			view.setInputType(InputType.TYPE_CLASS_TEXT);
		}
	}

	/**
	 * Resets the input type to plain text
	 */
	public static void restoreSpellCheck(final TextView view) {
		Log.v("public void restoreSpellCheck(view='", view , "')");
		view.setInputType(InputType.TYPE_CLASS_TEXT);
	}

	/**
	 * Hex strings go through Color.parseColor; other strings are looked up with
	 * AbstractNode.Color.fromDvmName, and an unknown name gives Color.BLACK.
	 */
	public static int stringColorToColorId(String color) {
		Log.v("public int stringColorToColorId(color='", color,"')");
		if (ColorHelper.isHexColor(color)) {
			return Color.parseColor(color);
		}
		else {
			AbstractNode.Color generoColor = AbstractNode.Color.fromDvmName(color);
			if (generoColor != null) {
				return generoColor.getColorId();
			}
		}
		return Color.BLACK;
	}

	/**
	 * Mirrors changeBackgroundColor: inside a LayerDrawable only the customisable_color layer is
	 * read, and a missing drawable or unhandled type gives Color.BLACK.
	 */
	public static Integer getBackgroundColor(View view) {
		Drawable drawable = view.getBackground();
		if (drawable == null) {
			return Color.BLACK;
		}

		if(drawable instanceof LayerDrawable) {
			drawable = ((LayerDrawable) view.getBackground()).findDrawableByLayerId(R.id.customisable_color);
			if (drawable == null) {
				return Color.BLACK;
			}
		}
		if(drawable instanceof ShapeDrawable){
			return ((ShapeDrawable) drawable).getPaint().getColor();
		} else if (drawable instanceof GradientDrawable) {
			// The color is read by reflection from a public mSolidColor field of the constant
			// state; if it is absent or inaccessible, black is returned.
			Drawable.ConstantState cs = drawable.getConstantState();
			try {
				return (Integer) cs.getClass().getField("mSolidColor").get(cs);
			}
			catch (IllegalAccessException e) {
				Log.e(e);
			}
			catch (NoSuchFieldException e) {
				Log.e(e);
			}
			return Color.BLACK;
		}
		else if(drawable instanceof ColorDrawable) {
			return ((ColorDrawable) drawable).getColor();
		}
		else {
			return Color.BLACK;
		}
	}

	/**
	 * Wraps the background so its color can change without losing the drawable: layer 0 is a
	 * transparent ShapeDrawable with id customisable_color, layer 1 the old background.
	 * LayerDrawable draws layers in order, so the color sits beneath the old background. A view
	 * already holding a customisable_color layer is left as is, so repeated calls don't nest
	 * layers.
	 */
	@SuppressWarnings("deprecation")
	private static void replaceBackgroundWithCustomisableDrawable(View view) {
		Log.v("public void replaceBackgroundWithCustomisableDrawable(view='", view,"')");
		Drawable backgroundDrawable = view.getBackground();
		boolean replaceBackground = true;
		LayerDrawable layerDrawable;

		if(backgroundDrawable instanceof LayerDrawable) {
			replaceBackground = ((LayerDrawable) backgroundDrawable).findDrawableByLayerId(R.id.customisable_color) == null;
		}
		if(replaceBackground) {
			ShapeDrawable shapeDrawable = new ShapeDrawable();
			shapeDrawable.getPaint().setColor(Color.TRANSPARENT);
			List<Drawable> drawables = new ArrayList<>();
			drawables.add(shapeDrawable);
			if(backgroundDrawable != null) {
				drawables.add(backgroundDrawable);
			}
			layerDrawable = new LayerDrawable(drawables.toArray(new Drawable[drawables.size()]));
			layerDrawable.setId(0, R.id.customisable_color);
			// Layer 1 gets an id only when an old background existed; otherwise there is a single
			// layer.
			if(drawables.size() > 1) {
				layerDrawable.setId(1, R.id.original_background);
			}

			view.setBackground(layerDrawable);
			view.invalidate();
		}
	}

	/**
	 * CardView takes the color through its card color and FButton through a plain color
	 * background. Other views get the customisable layer painted after it is ensured. Example: a
	 * ColorDrawable background becomes [ShapeDrawable, ColorDrawable], and the ShapeDrawable's
	 * paint takes the color.
	 */
	@SuppressWarnings("deprecation")
	private static void changeBackgroundColor(View view, int color) {
		Log.v("private void changeBackgroundColor(view='", view ,"', color='", color,"')");

		if(view instanceof CardView) {
			CardView cardView = (CardView) view;
			cardView.setCardBackgroundColor(color);
		} else if(view instanceof FButton) {
			view.setBackgroundColor(color);
		} else {
			replaceBackgroundWithCustomisableDrawable(view);
			Drawable drawable = view.getBackground();
			if (drawable == null) {
				drawable = new ColorDrawable(Color.TRANSPARENT);
				view.setBackgroundDrawable(drawable);
			}

			if(drawable instanceof LayerDrawable) {
				drawable = ((LayerDrawable) drawable).findDrawableByLayerId(R.id.customisable_color);
				if (drawable == null) {
					return;
				}
			}
			// A customisable layer supplied by the view's own LayerDrawable may be a shape,
			// gradient or color drawable, so each type is recolored its own way.
			if(drawable instanceof ShapeDrawable) {
				((ShapeDrawable) drawable).getPaint().setColor(color);
			} else if (drawable instanceof GradientDrawable) {
				((GradientDrawable) drawable).setColor(color);
			}
			else if(drawable instanceof ColorDrawable) {
				((ColorDrawable) drawable).setColor(color);
			}
			// Changing a ShapeDrawable's paint does not redraw by itself, so the view is
			// invalidated.
			view.invalidate();
		}
	}
}
