/*
 * Builds the Android view for a button node and keeps it in step with that node. The constructor
 * inflates a bordered or borderless layout, applies the inherited font pitch and the action-active
 * state, adds the view to its parent and wires a click handler that sends the focused value before
 * firing the node's action event. Attribute changes arrive through onSetAttribute and styles
 * through onUpdateStyles, which also turns the alignment style into gravity. Whenever the button's
 * bounds change or its image attribute is set, redrawButton requests a square drawable from the
 * drawable factory, and the result comes back through onDrawableRetrieved.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ButtonNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleAlignment;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ListHelper;
import com.torberex.gma.core.helpers.UriHelper;

public class ButtonController extends AbstractLayoutableController implements IDrawableRequester
{
  /**
   * Style attribute read once in the constructor; only the value "none", compared ignoring case,
   * selects the borderless layout, and any other value or no value keeps the bordered one.
   */
  private static final String BORDER_STYLE              = "border";
  /**
   * Style attribute that onUpdateStyles splits into words and hands to applyGravityFromAlignment.
   */
  private static final String ALIGNMENT_STYLE_ATTRIBUTE = "alignment";

  private View        mButton;
  private ButtonNode  mButtonNode;
  private TextView    mButtonText;
  private ImageView   mImageView;
  private LinearLayout mButtonLayout;

  /**
   * Runs after the super constructor and before the rest of the constructor body, with no
   * alignments, so it holds Gravity.CENTER combined with Gravity.START until a style supplies an
   * alignment; that path returns before anything reads mButtonNode, which is still null here.
   */
  private int mAlignmentGravity = applyGravityFromAlignment(); // Default gravity

  public ButtonController(final ButtonNode buttonNode)
  {
    super(buttonNode);

    Log.v("public ButtonController(buttonNode='", buttonNode, "')");

    mButtonNode = buttonNode;

    int resId = R.layout.gma_widget_fbutton;
    String borderStyle = buttonNode.getStyleAttributeString(BORDER_STYLE);
    // check custom borders style
    if (borderStyle != null && borderStyle.equalsIgnoreCase("none")) {
      resId = R.layout.gma_widget_fbutton_borderless;
    }
    // Either layout may be inflated, so both must contain the three child views looked up below;
    // every later method uses them without a null check.
    mButton = getActivity().getLayoutInflater().inflate(resId, null);
    setNameTag(mButton);
    mButtonLayout = (LinearLayout) mButton.findViewById(R.id.buttonLinearLayout);
    mImageView = (ImageView) mButton.findViewById(R.id.buttonImage);
    mButtonText = (TextView) mButton.findViewById(R.id.buttonText);

    // Get the fontPitch attribute from the first ancestor parent that has one (the less "specific" one)
    final AbstractNode parentNode = mButtonNode.getFirstParentWithAttributeSet(AbstractNode.AttributeType.FONT_PITCH);
    // With no ancestor carrying a font pitch the text keeps the layout's own typeface; any pitch
    // other than FIXED selects the default typeface.
    if (parentNode != null)
    {
      AbstractNode.FontPitch fontPitch =
          AbstractNode.FontPitch.fromDvmName(parentNode.getAttribute(AbstractNode.AttributeType.FONT_PITCH));

      if (fontPitch == AbstractNode.FontPitch.FIXED)
      {
        applyTypeface(mButtonText, Typeface.MONOSPACE);
      }
      else
      {
        applyTypeface(mButtonText, Typeface.DEFAULT);
      }
    }

    // The initial enabled state comes from the node's action-active flag; onSetAttribute and
    // onRuntimeStatusUpdated change it later.
    setButtonEnabled(mButtonNode.isActionActive());

    addViewToParent(mButtonNode, this, mButton);

    mButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        Log.v("public void onClick(v='", v, "')");
        // The focused field's modified value is sent first, so the action event is fired only
        // after that value has gone out.
        sendFocusedValueIfModified();
        new ActionEvent(mButtonNode).fire();
      }
    });

    mButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
    {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
      {
        Log.v("public void onLayoutChange(v='", v, "', left='", left, "', top='", top, "', right='", right,
            "', bottom='", bottom, "', oldLeft='", oldLeft, "', oldTop='", oldTop, "', oldRight='", oldRight,
            "', oldBottom='", oldBottom, "')");

        // Layout passes that leave all four edges unchanged skip the redraw, so the image is
        // re-requested only when the button's size or position actually changes.
        if (oldLeft != left || oldTop != top || oldRight != right || oldBottom != bottom)
        {
          redrawButton();
        }
      }
    });
  }

  public int getAlignmentGravity()
  {
    return mAlignmentGravity;
  }

  @Override
  public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors)
  {
    Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");

    super.onUpdateStyles(stylePseudoSelectors);

    String alignmentAttribute = mButtonNode.getStyleAttributeString(ALIGNMENT_STYLE_ATTRIBUTE);
    if (alignmentAttribute != null)
    {
      // Splitting on any non-word character turns "top left" into ["top", "left"]; a separator
      // pair such as ", " also yields an empty entry, which is passed on like any other name.
      final String[] alignmentAttributes = alignmentAttribute.split("\\W");
      mAlignmentGravity = applyGravityFromAlignment(alignmentAttributes);

      // Gravity is set on the inner buttonFbutton layout, not on the root view; without an
      // alignment style the previous gravity is left in place.
      final LinearLayout linearLayout = (LinearLayout)mButton.findViewById(R.id.buttonFbutton);
      linearLayout.setGravity(mAlignmentGravity);
    }

    // Background colour goes to the whole button view, while the text styles below go only to the
    // text view.
    getStylesManager().apply(new OnStyleChangedListener()
    {
      @Override
      public void onBackgroundColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from)
      {
        Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");

        if (status == StylesManager.Status.OK)
        {
          StyleHelper.applyBackgroundColor(mButton, colorId, from);
        }
        else
        {
          StyleHelper.restoreBackgroundColor(mButton, from);
        }
      }
    }, mButtonNode, mButton, StylesManager.Style.BACKGROUND);

    getStylesManager().apply(new OnStyleChangedListener()
    {
      @Override
      public void onTextColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from)
      {
        Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");

        if (status == StylesManager.Status.OK)
        {
          StyleHelper.applyTextColor(mButtonText, colorId, from);
        }
        else
        {
          StyleHelper.restoreTextColor(mButtonText, from);
        }
      }

      @Override
      public void onTextTypefaceChanged(final StylesManager.Status status, final Typeface typeFace)
      {
        Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");

        if (status == StylesManager.Status.OK)
        {
          StyleHelper.applyTextTypeface(mButtonText, typeFace);
        }
        else
        {
          StyleHelper.restoreTextTypeface(mButtonText);
        }
      }

      @Override
      public void onTextFontSizeChanged(final StylesManager.Status status, final float fontSize)
      {
        Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");

        if (status == StylesManager.Status.OK)
        {
          StyleHelper.applyTextFontSize(mButtonText, fontSize);
        }
        else
        {
          StyleHelper.restoreTextFontSize(mButtonText);
        }
      }
    }, mButtonNode, mButtonText, StylesManager.Style.TEXT);
  }

  public TextView getButtonText()
  {
    return mButtonText;
  }

  @Override
  public View getView()
  {
    return mButton;
  }

  private void redrawButton()
  {
    Log.v("public void redrawButton()");

    // Buttons without an image request nothing, and the image view keeps whatever drawable it last
    // received.
    if (mButtonNode.hasAuiImage())
    {
      // The image is sized as a square fitting the inner height of the button
      mButtonNode.getApplication().getDvmInputHandler().post(new Runnable()
      {
        @Override
        public void run()
        {
          // Example: a height of 120 with padding 10 at top and 10 at bottom gives an inner height
          // of 100, so a 100 by 100 drawable is requested.
          float innerHeight = mButton.getHeight() - mButton.getPaddingTop() - mButton.getPaddingBottom();
          // Passing this controller as the requester routes the built drawable back to
          // onDrawableRetrieved.
          mButtonNode.getApplication().getDrawableFactory()
              .build(ButtonController.this, mButtonNode)
              .setUri(UriHelper.parseAndCleanUri(mButtonNode.getAuiImage()))
              .setWidth(innerHeight).setHeight(innerHeight).fire();
        }
      });
    }
  }

  @Override
  public void onSetAttribute(AbstractNode.AttributeType attributeType)
  {
    Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

    switch (attributeType)
    {
      case ACTION_ACTIVE:
        setButtonEnabled(mButtonNode.isActionActive());
        break;

      case HIDDEN:
        // Called when the agent update a hidden attribute of a button.
        // This could be done to display/hide a button node
        if (mButtonNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE)
        {
          mButton.setVisibility(View.GONE);
        }
        else
        {
          mButton.setVisibility(View.VISIBLE);
        }
        break;

      case TEXT:
        final String text = mButtonNode.getAuiText();
        mButtonText.setText(text);

        // An empty text hides the text view, leaving only the image inside the button.
        mButtonText.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);

        break;
      case FONT_PITCH:
        // Unlike the constructor, which takes the pitch from the first ancestor that sets one,
        // this uses the node's own pitch.
        AbstractNode.FontPitch fontPitch = mButtonNode.getAuiFontPitch();
        if (fontPitch == AbstractNode.FontPitch.FIXED)
        {
          applyTypeface(mButtonText, Typeface.MONOSPACE);
        }
        else
        {
          applyTypeface(mButtonText, Typeface.DEFAULT);
        }
        break;

      case IMAGE:
        // Example: a button named "ok" with image "check" gets the description "ok_check"; without
        // a name it is just "check".
        mImageView.setContentDescription(
            (mButtonNode.hasAuiName() ? mButtonNode.getAuiName() + "_" : "") + mButtonNode.getAuiImage());
        redrawButton();
        break;

      case STYLE:
        // Re-applies all styles with no pseudo-selectors.
        onUpdateStyles();
        break;

      default:
        // ignore unused ui attributes
        break;
    }
  }

  @Override
  public void onRemoved()
  {
    Log.v("public void onRemoved()");

    // The drawable is cleared before the view leaves its parent.
    invalidateDrawable();
    removeViewFromParent(mButtonNode, mButton);
  }

  private void invalidateDrawable()
  {
    Log.v("private void invalidateDrawable()");

    mImageView.setImageDrawable(null);
  }

  @Override
  public void onDrawableRetrieved(final Drawable drawable, DrawableFactory.LoadedBy loadedBy)
  {
    Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");

    // A null drawable hides the image view with GONE, so an absent image takes no room in the
    // button.
    if (drawable != null)
    {
      mImageView.setVisibility(View.VISIBLE);
    }
    else
    {
      mImageView.setVisibility(View.GONE);
    }

    mImageView.setImageDrawable(drawable);
    // A new layout is requested because the image's size can change the button's measured size.
    mButton.requestLayout();
  }

  public ImageView getImageView()
  {
    return mImageView;
  }

  @Override
  public void onRuntimeStatusUpdated(final AbstractNode.RuntimeStatus status)
  {
    Log.v("public void onRuntimeStatusChanged(status='", status, "')");

    // Only a button whose action is named "interrupt" reacts: it is enabled while the runtime
    // reports PROCESSING and disabled in every other status, while all other buttons ignore status
    // updates.
    if (mButtonNode.getActionName().equals("interrupt"))
    {
      setButtonEnabled(status == AbstractNode.RuntimeStatus.PROCESSING);
    }
  }

  private void setButtonEnabled(final boolean enabled)
  {
    Log.v("private void setButtonEnabled(enabled='", enabled, "')");

    mButton.setEnabled(enabled);
    mButtonLayout.setEnabled(enabled);
    mButtonText.setEnabled(enabled);
    // The image is dimmed rather than disabled: alpha 100 on the 0 to 255 scale leaves it about 39
    // percent opaque.
    mImageView.setAlpha(enabled ? 255 : 100);
  }

  /**
   * Folds alignment names into one Gravity value. The vertical pass assigns, so the last vertical
   * name wins and replaces the starting CENTER; the horizontal pass ORs every horizontal name in;
   * with no horizontal name START is added. Example: ["top", "left"] gives TOP's gravity OR
   * LEFT's, while ["right"] keeps CENTER and ORs RIGHT's gravity into it. Names for which fromName
   * returns null are skipped.
   */
  private int applyGravityFromAlignment(String... alignmentString)
  {
    Log.v("private int applyGravityFromAlignment(alignments='", alignmentString, "')");

    int gravity = Gravity.CENTER;
    boolean hasHorizontalAlignment = false;

    // Default case - no alignment provided: the image will be aligned on the left side of the button
    if (alignmentString.length == 0)
    {
      gravity |= Gravity.START;
      return gravity;
    }

    // If there is only one alignment param, apply it if it's a Gravity.CENTER
    if (alignmentString.length == 1)
    {
      StyleAlignment.Alignment alignment = StyleAlignment.Alignment.fromName(alignmentString[0]);

      if (alignment != null)
      {
        if (alignment == StyleAlignment.Alignment.CENTER)
        {
          return alignment.getGravity();
        }
      }
    }

    Log.d("[CLIENT][CONTROLLER] Apply gravity to button ", mButtonNode, " with alignments ",
        ListHelper.formatToString(alignmentString));

    // Retrieve a vertical alignment FIRST
    for (String alignmentStringSingular : alignmentString)
    {
      StyleAlignment.Alignment parsedAlignment = StyleAlignment.Alignment.fromName(alignmentStringSingular);

      if (parsedAlignment != null)
      {
        switch (parsedAlignment)
        {
          case TOP:
          case BOTTOM:
          case VERTICAL_CENTER:
            gravity = parsedAlignment.getGravity();
            break;
          default:
            break;
        }
      }
    }

    // THEN retrieve an horizontal alignment
    for (String alignmentStringSingular : alignmentString)
    {
      StyleAlignment.Alignment parsedAlignment = StyleAlignment.Alignment.fromName(alignmentStringSingular);

      if (parsedAlignment != null)
      {
        switch (parsedAlignment)
        {
          case LEFT:
          case RIGHT:
          case CENTER:
          case HORIZONTAL_CENTER:
            hasHorizontalAlignment = true;
            gravity |= parsedAlignment.getGravity();
            break;
          default:
            break;
        }
      }
    }

    if (!hasHorizontalAlignment)
    {
      gravity |= Gravity.START;
    }

    return gravity;
  }

  @Override
  public int getGridExtraWidth()
  {
    // Extra width is the root view's left plus right padding; getGridExtraHeight sums its top and
    // bottom padding in the same way.
    return mButton.getPaddingLeft() + mButton.getPaddingRight();
  }

  @Override
  public int getGridExtraHeight()
  {
    return mButton.getPaddingTop() + mButton.getPaddingBottom();
  }
}
