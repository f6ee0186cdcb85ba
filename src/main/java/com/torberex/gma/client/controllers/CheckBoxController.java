/*
 * Creates an FCheckBox for a checkbox node and maps the node's attributes, styles and value onto
 * it. Whether the box is checked is decided by comparing the value node's value with the
 * checkbox's checked value, and the widget reports back the checked or unchecked value string.
 * Editability comes from the value container node, which also governs visibility. Each change of
 * the check state sends the value if modified and then fires the dialog-touched action when the
 * node has one.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.CheckBoxNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.widgets.FCheckBox;
import com.torberex.gma.core.android.Log;

public final class CheckBoxController extends AbstractFocusableController implements IDecorationController
{
  private FCheckBox mCheckBox;
  private CheckBoxNode mCheckBoxNode;
  /**
   * Holds the value the checkbox displays; it is read for VALUE updates and returned by
   * getNodeValue.
   */
  private IValueNode   mValueNode;
  /**
   * Container whose editability enables the widget and whose hidden attribute controls its
   * visibility.
   */
  private IValueContainerNode mContainerNode;


  public CheckBoxController(final CheckBoxNode checkboxNode, final IValueContainerNode valueContainerNode,
      final IValueNode valueNode)
  {
    super(checkboxNode);

    Log.v("public CheckBoxController(checkBoxNode='", checkboxNode, "', valueContainerNode='", valueContainerNode,
        "', valueNode='", valueNode, "')");

    mCheckBoxNode  = checkboxNode;
    mValueNode     = valueNode;
    mContainerNode = valueContainerNode;

    mCheckBox = new FCheckBox(mCheckBoxNode.getApplication().getActivity());
    mCheckBox.setId(getNextViewId());
    mCheckBox.setFocusable(true);
    mCheckBox.setFocusableInTouchMode(true);
    // Starts disabled; only the DIALOG_TYPE and ACTIVE attribute updates enable it, based on the
    // container's editability.
    mCheckBox.setEnabled(false);

    // Get the fontPitch attribute from the first ancestor parent that has one (the less "specific" one)
    final AbstractNode parentNode = mCheckBoxNode.getFirstParentWithAttributeSet(AbstractNode.AttributeType.FONT_PITCH);
    // With no ancestor carrying a font pitch the widget keeps its own typeface; any pitch other
    // than FIXED selects the default typeface.
    if (parentNode != null)
    {
      AbstractNode.FontPitch fontPitch =
          AbstractNode.FontPitch.fromDvmName(parentNode.getAttribute(AbstractNode.AttributeType.FONT_PITCH));

      if (fontPitch == AbstractNode.FontPitch.FIXED)
      {
        applyTypeface(mCheckBox, Typeface.MONOSPACE);
      }
      else
      {
        applyTypeface(mCheckBox, Typeface.DEFAULT);
      }
    }

    registerListeners(mCheckBoxNode.getParent(), mCheckBox);
    registerDialogTouchedListener();

    addViewToParent(mCheckBoxNode, this, mCheckBox);
  }

  @Override
  public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors)
  {
    Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");

    super.onUpdateStyles(stylePseudoSelectors);

    // All styles go to the single checkbox view, which carries both the background and the text.
    getStylesManager().apply(new OnStyleChangedListener()
    {
      @Override
      public void onBackgroundColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from)
      {
        Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");

        if (status == StylesManager.Status.OK)
        {
          StyleHelper.applyBackgroundColor(mCheckBox, colorId, from);
        }
        else
        {
          StyleHelper.restoreBackgroundColor(mCheckBox, from);
        }
      }

      @Override
      public void onTextColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from)
      {
        Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");

        if (status == StylesManager.Status.OK)
        {
          StyleHelper.applyTextColor(mCheckBox, colorId, from);
        }
        else
        {
          StyleHelper.restoreTextColor(mCheckBox, from);
        }
      }

      @Override
      public void onTextTypefaceChanged(final StylesManager.Status status, final Typeface typeFace)
      {
        Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");

        if (status == StylesManager.Status.OK)
        {
          StyleHelper.applyTextTypeface(mCheckBox, typeFace);
        }
        else
        {
          StyleHelper.restoreTextTypeface(mCheckBox);
        }
      }

      @Override
      public void onTextFontSizeChanged(final StylesManager.Status status, final float fontSize)
      {
        Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");

        if (status == StylesManager.Status.OK)
        {
          StyleHelper.applyTextFontSize(mCheckBox, fontSize);
        }
        else
        {
          StyleHelper.restoreTextFontSize(mCheckBox);
        }
      }
    }, mCheckBoxNode, mCheckBox, StylesManager.Style.ALL);
  }

  @Override
  public final CheckBox getView()
  {
    return mCheckBox;
  }


  @Override
  public final void onSetAttribute(final IAttributeNode node, AbstractNode.AttributeType attributeType)
  {
    Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

    switch (attributeType)
    {
      case DIALOG_TYPE:
        // Only the enabled state changes here; the hint is updated in the ACTIVE case alone.
        getView().setEnabled(isEditable(mContainerNode));
        break;

      case ACTIVE:
        final boolean isEditable = isEditable(mContainerNode);
        getView().setEnabled(isEditable);

        // A non-empty placeholder takes precedence over the comment as the hint; when editable
        // with both empty the earlier hint is left as it was, and a non-editable checkbox gets an
        // empty hint.
        if (isEditable)
        {
          final String placeHolder = mCheckBoxNode.getAuiPlaceHolder();
          final String comment = mCheckBoxNode.getAuiComment();

          if (placeHolder != null && !placeHolder.isEmpty())
          {
            mCheckBox.setHint(placeHolder);
          }

          else if (comment != null && !comment.isEmpty())
          {
              mCheckBox.setHint(comment);
          }
        }
        else
        {
          mCheckBox.setHint("");
        }

        break;

      case COLOR:
      case REVERSE:
        // Normal colouring puts the node colour on the text and resets the background; reverse
        // puts a background derived by reverseBackgroundColor from that colour behind the text and
        // resets the text colour.
        if (!node.isAuiReverse())
        {
          StyleHelper.restoreBackgroundColor(this.getView(), StyleHelper.From.ATTRIBUTE);
          StyleHelper.applyTextColor(mCheckBox, node.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
        }
        else
        {
          StyleHelper.applyBackgroundColor(this.getView(),
                  reverseBackgroundColor((AbstractNode) node, node.getAuiColor()).getColorId(StyleHelper.From.ATTRIBUTE),
                  StyleHelper.From.ATTRIBUTE);
          StyleHelper.restoreTextColor(mCheckBox, StyleHelper.From.ATTRIBUTE);
        }
        break;

      case HIDDEN:
        // Visibility follows the container node rather than the checkbox node, and any value other
        // than VISIBLE collapses the view with GONE.
        if (mContainerNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE)
        {
          mCheckBox.setVisibility(View.GONE);
        }
        else
        {
          mCheckBox.setVisibility(View.VISIBLE);
        }

        break;

      case TEXT:
        mCheckBox.setText(mCheckBoxNode.getAuiText());
        break;

      case FONT_PITCH:
        AbstractNode.FontPitch fontPitch = mCheckBoxNode.getAuiFontPitch();
        if (fontPitch == AbstractNode.FontPitch.FIXED)
        {
          applyTypeface(mCheckBox, Typeface.MONOSPACE);
        }
        else
        {
          applyTypeface(mCheckBox, Typeface.DEFAULT);
        }
        break;

      case BOLD:
        applyTypefaceStyle(mCheckBox, Typeface.BOLD, mCheckBoxNode.isAuiBold());
        break;

      case UNDERLINE:
        if (node.isAuiUnderline())
        {
          mCheckBox.setPaintFlags(mCheckBox.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        else
        {
          mCheckBox.setPaintFlags(mCheckBox.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        }
        break;

      case VALUE:
        // Example: with checked value "Y" and unchecked value "N", a node value of "Y" checks the
        // box and any other value, such as "N" or "maybe", leaves it unchecked, so "maybe" is read
        // back from the widget as "N".
        final boolean value = mValueNode.getAuiValue().equals(mCheckBoxNode.getAuiValueChecked());

        mCheckBox.setCheckedWithoutListener(value);
        break;

      case JUSTIFY:
        // Any justification other than CENTER or RIGHT, left included, stays at START.
        int gravity_align_value = Gravity.START; //default - Left

        switch (mCheckBoxNode.getAuiJustify())
        {
          case CENTER:
            gravity_align_value = Gravity.CENTER_HORIZONTAL;
            break;
          case RIGHT:
            gravity_align_value = Gravity.END;
            break;
          default:
            break;
        }
        mCheckBox.setGravity(gravity_align_value);
        break;

      default:
        // ignore unused ui properties
        break;
    }
  }

  @Override
  public final void onRemoved()
  {
    Log.v("public void onRemoved()");

    // Remove the check box from its parent view
    removeViewFromParent(mCheckBoxNode, mCheckBox);
  }

  @Override
  protected final String getNodeValue()
  {
    return mValueNode.getAuiValue();
  }

  @Override
  protected final IValueNode getValueNode()
  {
    return mValueNode;
  }

  @Override
  protected final String getWidgetValue()
  {
    // Inverse of the VALUE case: the check state is turned back into the node's checked or
    // unchecked value string.
    return mCheckBox.isChecked() ? mCheckBoxNode.getAuiValueChecked() : mCheckBoxNode.getAuiValueUnchecked();
  }

  @Override
  public void registerDialogTouchedListener()
  {
    Log.v("public void registerDialogTouchedListener()");

    mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        Log.v("public void onCheckedChanged(buttonView='", buttonView, "', isChecked='", isChecked, "')");

        // The value is sent before the dialog-touched action fires, so the action follows the new
        // value; without a dialog-touched node only the value is sent.
        sendValueAndCursorsIfModified();
        final ActionNode dialogTouchedNode = getDialogTouchedNode(mCheckBoxNode);

        if (dialogTouchedNode != null)
        {
          new ActionEvent(dialogTouchedNode).fire();
        }
      }
    });
  }

  @Override
  public int getGridExtraWidth()
  {
    // Extra width is left plus right padding; getGridExtraHeight below sums top and bottom
    // padding.
    return mCheckBox.getPaddingLeft() + mCheckBox.getPaddingRight();
  }

  @Override
  public int getGridExtraHeight()
  {
    return mCheckBox.getPaddingTop() + mCheckBox.getPaddingBottom();
  }
}
