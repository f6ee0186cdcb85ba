/*
 * Applies style attributes read from nodes to arbitrary target objects such as views or paints,
 * and reports to a listener only the styles whose value differs from the one last applied to that
 * target. For each requested style, apply reads the node's attribute string and compares it with a
 * per-target cache of the last strings. It then reports the result through an
 * OnStyleChangedListener as a Status plus a converted value. A second map records which targets
 * each node has styled, so that delete can drop their cache entries, while stop clears the whole
 * style cache.
 */
package com.torberex.gma.client.styles;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * This class allows to apply style to objects (views, paint, etc.)
 */
public class StylesManager {
    /**
     * Sentinel passed to the listener as the colour int, or as the float font size (-1.0f),
     * whenever a style's status is not OK.
     */
    private final static int INVALID_INT = -1;

    /**
     * Used to resolve the fallback highlight background colour and to convert font size strings to
     * floats.
     */
    private final Activity mActivity;

    // All the styles
    public enum Style {
        /**
         * ALL, TEXT and BACKGROUND are group requests expanded in apply, so their names stay
         * empty; when ALL expands to every value, these three entries reach the default branch and
         * do nothing.
         */
        ALL(""),
        TEXT(""),
        BACKGROUND(""),
        BACKGROUND_COLOR("backgroundColor"),
        TEXT_COLOR("textColor"),
        FONT_FAMILY("fontFamily"),
        FONT_SIZE("fontSize"),
        FONT_STYLE("fontStyle"),
        FONT_WEIGHT("fontWeight"),
        HIGHLIGHT_COLOR("highlightColor"),
        HIGHLIGHT_TEXT_COLOR("highlightTextColor"),
        SPELL_CHECK("spellCheck"),
        TEXT_FORMAT("textFormat"),
        /**
         * Its name is the same literal as STYLE_DEFAULT_TTF_COLOR below.
         */
        DEFAULTTTF_COLOR("defaultTTFColor");

        /**
         * Attribute key passed to node.getStyleAttributeString when this style is looked up.
         */
        private String mName;

        Style(String name) {
            mName = name;
        }

        public String getName() { return mName; }
    }

    /**
     * Outcome handed to the listener with each reported style.
     */
    public enum Status {
        OK,         // The style has a value to apply
        NOK,        // The style has not changed
        RESTORE     // This is a restore (There's nothing to change, it needs to be set back to the default)
    }

    /**
     * Last raw attribute strings applied to each target object, so apply can skip styles that did
     * not change; entries are created lazily on the first apply for a target.
     */
    private final HashMap<Object, ViewNodeStyle> mViewStyles = new HashMap<Object, ViewNodeStyle>();
    /**
     * Targets styled on behalf of each node, without duplicates, so delete can remove their cache
     * entries from mViewStyles.
     */
    private final HashMap<INode, List<Object>> mNodeViews = new HashMap<INode, List<Object>>();
    public static final String STYLE_DEFAULT_TTF_COLOR = "defaultTTFColor";

    public StylesManager(Activity activity) {
        Log.v("public StylesManager(activity='", activity, "')");

        mActivity = activity;
    }

    /**
     * Apply a style to the associated view.
     * Style is applied only if there's a difference with the last style applied to that view
     *
     * @param callback listener which possibly gets called for each style
     * @param node node which is using the style
     * @param view any object (paint, view, canvas, ...) the styles are applied to
     * @param styles one or many styles that needs to be applied
     */
    public void apply(OnStyleChangedListener callback, INode node, Object view, Style... styles) {
        Log.v("public void apply(callback='", callback, "', node='", node, "', view='", view, "', styles='", styles,
                "')");

        // Same as the overload below with a null limitParentNode.
        apply(callback, node, view, null, styles);
    }

    /**
     * Apply a style to the associated view while specifying an extra condition on which node we want to
     * start looking for the style. The style will prioritize the closest style that corresponds to the class: limitParentNode.
     * @param limitParentNode the closest parent that the style will look for.
     */
    public void apply(OnStyleChangedListener callback, INode node, Object view, Class<?> limitParentNode, Style... styles) {
        Log.v("public void apply(callback='", callback, "', node='", node, "', view='", view, "', styles='", styles,
                "')");

        // In this method, we have no idea that an object is a View or something else.
        // We have to go blind with expectations to get the right style.
        // If you are thinking of making some changes to this code then be careful :-)

        // Get all the styles we need (Manage ALL, TEXT & BACKGROUND to pick all inner styles)
        List<Style> expandedStyles = new ArrayList<Style>();

        // ALL is expanded only when it is the sole argument; passed together with other styles it
        // is added as itself and matches no case in the switch.
        if (styles.length == 1 && styles[0] == Style.ALL) {
            expandedStyles = Arrays.asList(Style.values());
        } else {
            for (Style style : styles) {
                if (style == Style.TEXT) {
                    // SPELL_CHECK and DEFAULTTTF_COLOR are not part of TEXT, so they are applied
                    // only when requested directly or through ALL.
                    expandedStyles.addAll(Arrays.asList(new Style[]{Style.TEXT_COLOR, Style.HIGHLIGHT_TEXT_COLOR, Style.FONT_FAMILY,
                            Style.FONT_SIZE, Style.FONT_STYLE, Style.FONT_WEIGHT, Style.TEXT_FORMAT}));
                } else if (style == Style.BACKGROUND) {
                    // BACKGROUND covers the plain and the highlight background; the highlight one
                    // is reported through the same background callback.
                    expandedStyles.addAll(Arrays.asList(new Style[]{Style.BACKGROUND_COLOR, Style.HIGHLIGHT_COLOR}));
                } else {
                    expandedStyles.add(style);
                }
            }
        }

        // Only one switch branch runs per iteration and each branch sets only its own flags, so at
        // most one listener call happens per style, in the order of expandedStyles. A style listed
        // twice finds its value already cached and reports nothing the second time, except
        // HIGHLIGHT_COLOR while highlighted.
        for (Style style : expandedStyles) {
            ViewNodeStyle viewNodeStyle;

            // On the first apply for a target the new cache holds only nulls, so every style with
            // a non-null attribute is reported as OK.
            viewNodeStyle = mViewStyles.get(view);
            boolean hasNodeStyle = viewNodeStyle != null;
            if (!hasNodeStyle) {
                viewNodeStyle = new ViewNodeStyle();
                mViewStyles.put(view, viewNodeStyle);
            }

            // Keep the node/view relationship
            List<Object> nodeViews = mNodeViews.get(node);
            // Record the target under the node so delete can later find and evict it.
            boolean hasNodeView = nodeViews != null;
            if (!hasNodeView) {
                nodeViews = new ArrayList<Object>();
                nodeViews.add(view);

                mNodeViews.put(node, nodeViews);
            } else if (!nodeViews.contains(view)) {
                nodeViews.add(view);
            }

            // Keep a flag for every style to know if it needs to callback the observer
            boolean backgroundColorChanged = false;
            boolean defaultTTFColorChanged = false;
            boolean textColorChanged = false;
            boolean highlightTextColorChanged = false;
            boolean highlightBackgroundColorChanged = false;
            boolean fontSizeChanged = false;
            boolean textFontFamilyChanged = false;
            boolean textFontWeightChanged = false;
            boolean textFontStyleChanged = false;
            boolean spellCheckChanged = false;
            boolean textFormatChanged = false;

            Status backgroundColorStatus = Status.NOK;
            int backgroundColorInt = 0;
            Status defaultTTFColorStatus = Status.NOK;
            int defaultTTFColorInt = 0;
            Status highlightBackgroundColorStatus = Status.NOK;
            int highlightBackgroundColorInt = 0;
            Status textColorStatus = Status.NOK;
            int textColorInt = 0;
            Status highlightTextColorStatus = Status.NOK;
            int highlightTextColorInt = 0;
            Status textFontSizeStatus = Status.NOK;
            float textFontSizeFloat = 0;
            Status textTypefaceStatus = Status.NOK;
            Typeface textTypeface = null;
            Status spellCheckStatus = Status.NOK;
            // This default is always replaced in the SPELL_CHECK branch, which is the only branch
            // that can set spellCheckChanged.
            String spellCheckValue = "yes";
            Status textFormatStatus = Status.NOK;
            String textFormatValue = null;

            switch(style) {
                case DEFAULTTTF_COLOR:
                    // Change rule shared by the plain string styles: cached null and new null
                    // means unchanged; a new value that differs is cached and reported OK; a new
                    // null replacing a cached value is reported RESTORE. Example: cached
                    // "#FF0000", attribute now null, gives changed with RESTORE and INVALID_INT.
                    String defaultTTFColor = node.getStyleAttributeString(style.getName(), limitParentNode);
                    if (viewNodeStyle.getDefaultTTFColor() == null) {
                        defaultTTFColorChanged = defaultTTFColor != null;
                    } else {
                        defaultTTFColorChanged = !viewNodeStyle.getDefaultTTFColor().equals(defaultTTFColor);
                    }
                    if (defaultTTFColorChanged) {
                        viewNodeStyle.setDefaultTTFColor(defaultTTFColor);
                        defaultTTFColorStatus = defaultTTFColor != null ? Status.OK : Status.RESTORE;
                    }
                    // The colour string is converted only when the status is OK, so a null string
                    // never reaches the converter.
                    defaultTTFColorInt = defaultTTFColorStatus == Status.OK ? StyleHelper.stringColorToColorId(defaultTTFColor) :  INVALID_INT;
                    break;
                case BACKGROUND_COLOR:
                    // From view style
                    String backgroundColor = node.getStyleAttributeString(style.getName(), limitParentNode);
                    if (viewNodeStyle.getBackgroundColor() == null) {
                        backgroundColorChanged = backgroundColor != null;
                    } else {
                        backgroundColorChanged = !viewNodeStyle.getBackgroundColor().equals(backgroundColor);
                    }
                    if (backgroundColorChanged) {
                        viewNodeStyle.setBackgroundColor(backgroundColor);
                        backgroundColorStatus = backgroundColor != null ? Status.OK : Status.RESTORE;
                    }
                    backgroundColorInt = backgroundColorStatus == Status.OK ? StyleHelper.stringColorToColorId(backgroundColor) :  INVALID_INT;
                    break;

                case HIGHLIGHT_COLOR:
                    // Only a View target can be highlighted. Paint or any other object is treated
                    // as not highlighted here, and ALL includes this style.
                    if (view instanceof View && StyleManagerHelper.viewIsHighlighted((View) view, node)) {
                        // While the target is highlighted this style is reported on every call,
                        // with no cache comparison, and the cache only remembers that a highlight
                        // was applied.
                        highlightBackgroundColorChanged = true;
                        viewNodeStyle.setIsBackgroundHighlighted(true);
                        String highlightBackgroundColor = node.getStyleAttributeString(style.getName(), limitParentNode);
                        highlightBackgroundColorStatus = Status.OK;
                        // Without a highlightColor attribute, the activity's activated_background
                        // colour is used.
                        highlightBackgroundColorInt = (highlightBackgroundColor != null ? StyleHelper.stringColorToColorId(highlightBackgroundColor) :
                                ActivityHelper.getColor(mActivity, R.color.activated_background));
                    } else {
                        // Leaving the highlight is reported once as RESTORE, after which the flag
                        // is cleared and later calls report nothing.
                        if (viewNodeStyle.isBackgroundHighlighted()) {
                            highlightBackgroundColorChanged = true;
                            viewNodeStyle.setIsBackgroundHighlighted(false);
                            highlightBackgroundColorStatus = Status.RESTORE;
                        } else {
                            highlightBackgroundColorChanged = false;
                            highlightBackgroundColorStatus = Status.NOK;
                        }
                        highlightBackgroundColorInt = INVALID_INT;
                    }
                    break;

                case HIGHLIGHT_TEXT_COLOR:
                    // Highlight text colour follows the usual cache comparison, but only while the
                    // target is a highlighted View.
                    if (view instanceof View && StyleManagerHelper.viewIsHighlighted((View) view, node)) {
                        String highlightTextColor = node.getStyleAttributeString(style.getName(), limitParentNode);
                        if (viewNodeStyle.getHighlightTextColor() == null) {
                            highlightTextColorChanged = highlightTextColor != null;
                        } else {
                            highlightTextColorChanged = !viewNodeStyle.getHighlightTextColor().equals(highlightTextColor);
                        }
                        if (highlightTextColorChanged) {
                            viewNodeStyle.setHighlightTextColor(highlightTextColor);
                            highlightTextColorStatus = highlightTextColor != null  ? Status.OK : Status.RESTORE;
                        }
                        highlightTextColorInt = highlightTextColorStatus == Status.OK ? StyleHelper.stringColorToColorId(highlightTextColor) :
                                INVALID_INT;
                    } else {
                        // When not highlighted, a cached highlight text colour is reported as
                        // RESTORE and then cleared, so the next highlighted pass compares against
                        // null and reports again.
                        highlightTextColorChanged = viewNodeStyle.getHighlightTextColor() != null;
                        highlightTextColorStatus = highlightTextColorChanged ? Status.RESTORE : Status.NOK;
                        highlightTextColorInt = INVALID_INT;
                        viewNodeStyle.setHighlightTextColor(null);
                    }
                    break;

                case TEXT_COLOR:
                    // From view style
                    String textColor = node.getStyleAttributeString(style.getName(), limitParentNode);
                    if (viewNodeStyle.getTextColor() == null) {
                        textColorChanged = textColor != null;
                    } else {
                        textColorChanged = !viewNodeStyle.getTextColor().equals(textColor);
                    }

                    if (textColorChanged) {
                        viewNodeStyle.setTextColor(textColor);
                        textColorStatus = textColor != null ? Status.OK : Status.RESTORE;
                    }
                    textColorInt = textColorStatus == Status.OK ? StyleHelper.stringColorToColorId(textColor) :  INVALID_INT;
                    break;

                case FONT_SIZE:
                    // Get the value
                    String textFontSize = node.getStyleAttributeString(style.getName(), limitParentNode);
                    if (viewNodeStyle.getTextFontSize() == null) {
                        fontSizeChanged = textFontSize != null;
                    } else {
                        fontSizeChanged = !viewNodeStyle.getTextFontSize().equals(textFontSize);
                    }

                    if (fontSizeChanged) {
                        viewNodeStyle.setTextFontSize(textFontSize);
                        textFontSizeStatus = textFontSize != null ? Status.OK : Status.RESTORE;
                    }
                    // When the status is not OK the size handed to the listener is INVALID_INT
                    // widened to -1.0f.
                    textFontSizeFloat = textFontSizeStatus == Status.OK ? StyleManagerHelper.convertStyleFontSizeToFloat(mActivity, textFontSize) :  INVALID_INT;
                    break;

                case FONT_FAMILY:
                case FONT_WEIGHT:
                case FONT_STYLE:
                    // Get all font values because we need it at the end
                    String textFontFamily = node.getStyleAttributeString(Style.FONT_FAMILY.getName(), limitParentNode);
                    String textFontWeight = node.getStyleAttributeString(Style.FONT_WEIGHT.getName(), limitParentNode);
                    String textFontStyle = node.getStyleAttributeString(Style.FONT_STYLE.getName(), limitParentNode);

                    if (viewNodeStyle.getTextFontFamily() == null) {
                        textFontFamilyChanged = textFontFamily != null;
                    } else {
                        textFontFamilyChanged = !viewNodeStyle.getTextFontFamily().equals(textFontFamily);
                    }

                    if (viewNodeStyle.getTextFontWeight() == null) {
                        textFontWeightChanged = textFontWeight != null;
                    } else {
                        textFontWeightChanged = !viewNodeStyle.getTextFontWeight().equals(textFontWeight);
                    }

                    if (viewNodeStyle.getTextFontStyle() == null) {
                        textFontStyleChanged = textFontStyle != null;
                    } else {
                        textFontStyleChanged = !viewNodeStyle.getTextFontStyle().equals(textFontStyle);
                    }

                    // Only the parts that changed are written to the cache, but the typeface is
                    // rebuilt from all three current values.
                    if (textFontFamilyChanged || textFontWeightChanged || textFontStyleChanged) {
                        if (textFontFamilyChanged) {
                            viewNodeStyle.setTextFontFamily(textFontFamily);
                        }
                        if (textFontWeightChanged) {
                            viewNodeStyle.setTextFontWeight(textFontWeight);
                        }
                        if (textFontStyleChanged) {
                            viewNodeStyle.setTextFontStyle(textFontStyle);
                        }

                        // RESTORE only when every font attribute is now null. Example: cached
                        // family "serif" with no weight or style, family now null, gives family
                        // changed, all three null, RESTORE and a null typeface.
                        textTypefaceStatus = (textFontFamily == null && textFontWeight == null && textFontStyle == null) ?
                                Status.RESTORE : Status.OK;

                        textTypeface = textTypefaceStatus == Status.OK ? StyleManagerHelper.convertStyleFontStylesToTypeface(textFontStyle,
                                textFontWeight, textFontFamily) :  null;
                    }
                    break;

                case SPELL_CHECK:
                    // Spell check and text format are looked up without limitParentNode.
                    spellCheckValue = node.getStyleAttributeString(style.getName());
                    if (viewNodeStyle.getSpellCheck() == null) {
                        spellCheckChanged = spellCheckValue != null;
                    } else {
                        spellCheckChanged = !viewNodeStyle.getSpellCheck().equals(spellCheckValue);
                    }

                    if (spellCheckChanged) {
                        viewNodeStyle.setSpellCheck(spellCheckValue);
                        spellCheckStatus = spellCheckValue != null ? Status.OK : Status.RESTORE;
                    }
                    break;

                case TEXT_FORMAT:
                    textFormatValue = node.getStyleAttributeString(style.getName());
                    if (viewNodeStyle.getTextFormat() == null) {
                        textFormatChanged = textFormatValue != null;
                    } else {
                        textFormatChanged = !viewNodeStyle.getTextFormat().equals(textFormatValue);
                    }

                    if (textFormatChanged) {
                        viewNodeStyle.setTextFormat(textFormatValue);
                        // Text format and spell check pass the raw string to the listener, with no
                        // conversion.
                        textFormatStatus = textFormatValue != null ? Status.OK : Status.RESTORE;
                    }
                    break;

                default:
                    break;
            }

            // If we detect something from an observed style, we notify
            if (backgroundColorChanged) {
                // The listener is only dereferenced here, so it may be null only if no style turns
                // out changed.
                callback.onBackgroundColorChanged(backgroundColorStatus, backgroundColorInt, StyleHelper.From.STYLE);
            }
            if (defaultTTFColorChanged) {
                callback.onDefaultTTFColorChanged(defaultTTFColorStatus, defaultTTFColorInt, StyleHelper.From.STYLE);
            }
            if (highlightBackgroundColorChanged) {
                // Highlight background goes through the same callback as the plain background,
                // told apart by From.HIGHLIGHT.
                callback.onBackgroundColorChanged(highlightBackgroundColorStatus, highlightBackgroundColorInt,
                        StyleHelper.From.HIGHLIGHT);
            }
            if (textColorChanged) {
                callback.onTextColorChanged(textColorStatus, textColorInt, StyleHelper.From.STYLE);
            }
            if (highlightTextColorChanged) {
                // Highlight text colour likewise shares onTextColorChanged, marked From.HIGHLIGHT.
                callback.onTextColorChanged(highlightTextColorStatus, highlightTextColorInt, StyleHelper.From.HIGHLIGHT);
            }
            if (fontSizeChanged) {
                callback.onTextFontSizeChanged(textFontSizeStatus, textFontSizeFloat);
            }
            if (textFontFamilyChanged || textFontWeightChanged || textFontStyleChanged) {
                // One typeface callback covers any change in family, weight or style.
                callback.onTextTypefaceChanged(textTypefaceStatus, textTypeface);
            }
            if (spellCheckChanged) {
                callback.onSpellCheckChanged(spellCheckStatus, spellCheckValue);
            }
            if (textFormatChanged) {
                callback.onTextFormatChanged(textFormatStatus, textFormatValue);
            }
        }
    }

    /**
     * Clears only the style cache; the node-to-target index is kept, and a later apply rebuilds
     * each target's cache from nulls and reports every non-null style again.
     */
    public void stop() {
        Log.v("public void stop()");

        mViewStyles.clear();
    }

    public void delete(AbstractNode node) {
        Log.v("public void delete(node='", node, "')");

        // Removes the node's target list and evicts each of those targets from the style cache; a
        // node never passed to apply leaves both maps unchanged.
        List<Object> views = mNodeViews.remove(node);
        if (views != null) {
            for (Object view: views) {
                mViewStyles.remove(view);
            }
        }
    }
}
