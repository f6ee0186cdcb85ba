/*
 * Shows a node's image inside a padded container and fires an action event when it is tapped.
 * Image and value attribute changes call askForImage, which asks the application's drawable
 * factory for the URI from the UI queue. The result comes back through onDrawableRetrieved, which
 * stores it and runs processDrawable to size the view and apply alignment. Style updates recompute
 * the gravity from the alignment style attribute and reapply it to the current drawable.
 * mLastImage lets a repeat request for the same image bypass the cache.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.ImageNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleAlignment;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ListHelper;
import com.torberex.gma.core.helpers.UriHelper;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Locale;

public class ImageController extends AbstractLayoutableController implements IDrawableRequester {

   /**
    * Style attribute read in onUpdateStyles to set the image's alignment gravity.
    */
   private static final String ALIGNMENT_STYLE_ATTRIBUTE = "alignment";

   private final ImageNode mImageNode;
   private final IValueNode mValueNode;
   private final ImageView mImageView;
   private final LinearLayout mLinearLayout;
   private final IValueContainerNode mContainerNode;
   /**
    * Set by the NAME attribute and used as the prefix of the image's content description.
    */
   private String mName;

   /**
    * Last drawable delivered by the factory, or null after invalidation; processDrawable does
    * nothing while it is null.
    */
   private Drawable mDrawable = null;

   /**
    * Gravity that processDrawable applies to the container; TOP|START until an alignment style is
    * read.
    */
   private int mAlignmentGravity;
   /**
    * Last image string requested, never null; a request matching it sets ignoreCache.
    */
   private String mLastImage;

   public ImageController(ImageNode imageNode, IValueContainerNode valueContainerNode, IValueNode valueNode) {
      super(imageNode);
      // With no alignments this takes the early TOP|START return, which runs before mImageNode is
      // assigned and so never touches it.
      mAlignmentGravity = applyGravityFromAlignment();
      // Starting empty means the first request skips the cache only when the value itself is
      // empty.
      mLastImage = "";

      Log.v("public ImageController(imageNode='", imageNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");

      mImageNode = imageNode;
      mValueNode = valueNode;
      mContainerNode = valueContainerNode;

      mLinearLayout = new LinearLayout(getActivity());
      mLinearLayout.setHorizontalGravity(Gravity.START);
      mLinearLayout.setVerticalGravity(Gravity.START);
      mLinearLayout.setPadding(Application.TEXT_PADDING_LEFT, Application.TEXT_PADDING_TOP, Application.TEXT_PADDING_RIGHT, Application.TEXT_PADDING_BOTTOM);

      mImageView = new ImageView(getActivity());
      mImageView.setClickable(true);
      mImageView.setScaleType(ImageView.ScaleType.FIT_START);
      mImageView.setAdjustViewBounds(true);
      mImageView.setTag("IMAGE_CONTROLLER");
      mImageView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Log.v("public void onClick(v='", v, "')");
            // Each tap fires a new ActionEvent for the image node.
            new ActionEvent(mImageNode).fire();
         }
      });

      // Starts at wrap-content size; processDrawable replaces these params once a drawable
      // arrives.
      mLinearLayout.addView(mImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      addViewToParent(mImageNode, this, mLinearLayout);
   }

   @Override
   public final LinearLayout getView() {
      return mLinearLayout;
   }

   @Override
   public View getView(String subIdRef, String subPart) {
      // Locale.US keeps the lowercase comparison stable in any device locale; any sub part other
      // than "container" (in any case) resolves to the image view.
      if (subPart.toLowerCase(Locale.US).equals("container")) {
         return mLinearLayout;
      }
      return mImageView;
   }

   public ImageView getImageView() {
      return mImageView;
   }

   public int getAlignmentGravity() {
      return mAlignmentGravity;
   }

   @Override
   public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
      Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
      super.onUpdateStyles(stylePseudoSelectors);
      String alignmentAttribute = mImageNode.getStyleAttributeString(ALIGNMENT_STYLE_ATTRIBUTE);
      if (alignmentAttribute != null) {
         // Splits on non-word characters, so "bottom right" and "bottom-right" both yield
         // ["bottom", "right"]; processDrawable then reapplies the new gravity to any loaded
         // drawable. Without the attribute the previous gravity stays.
         mAlignmentGravity = applyGravityFromAlignment(alignmentAttribute.split("\\W"));
         processDrawable();
      }

      getStylesManager().apply(new OnStyleChangedListener() {
         @Override
         public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
            Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
            if (status == StylesManager.Status.OK) {
               // The background goes on the container, not on the image view.
               StyleHelper.applyBackgroundColor(mLinearLayout, colorId, from);
            } else {
               StyleHelper.restoreBackgroundColor(mLinearLayout, from);
            }
         }
      }, mImageNode, mLinearLayout, StylesManager.Style.BACKGROUND);
   }

   @Override
   public final void onSetAttribute(AbstractNode.AttributeType attributeType) {
      Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
      boolean isHidden;
      switch (attributeType) {
         case NAME:
            // The image node's own name wins; otherwise the value node's NAME attribute is used.
            mName = mImageNode.hasAuiName() ? mImageNode.getAuiName() : mValueNode.getAttribute(AbstractNode.AttributeType.NAME);
            break;
         case IMAGE:
            // Asking again for the image last requested passes ignoreCache true; a different image
            // passes false.
            askForImage(mImageNode.getAuiImage(), mLastImage.equals(mImageNode.getAuiImage()));
            break;
         case VALUE:
            // The value attribute takes the same path, so a bound value can also name the image.
            askForImage(mValueNode.getAuiValue(), mLastImage.equals(mValueNode.getAuiValue()));
            break;
         case HIDDEN:
            // A container node's hidden setting, when it has one, overrides the image node's own.
            if (mContainerNode != null && mContainerNode.hasAuiHidden()) {
               isHidden = mContainerNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE;
            } else {
               isHidden = mImageNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE;
            }
            mLinearLayout.setVisibility(isHidden ? View.GONE : View.VISIBLE);
            break;
      }
   }

   private void invalidateDrawable() {
      Log.v("private void invalidateDrawable()");
      // Clears the view before dropping the reference so the view keeps no old drawable.
      mImageView.setImageDrawable(null);
      mDrawable = null;
   }

   @Override
   public final void onRemoved() {
      Log.v("public void onRemoved()");
      // The drawable is cleared before the view is removed.
      invalidateDrawable();
      removeViewFromParent(mImageNode, mImageView);
   }

   @Override
   public void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy loadedBy) {
      Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
      mDrawable = drawable;
      mImageView.setImageDrawable(mDrawable);
      // Stored first so a later alignment update in onUpdateStyles can resize the same drawable.
      processDrawable();
   }

   /**
    * Sizes the image view from the drawable dimensions, or fills the layout's
    * shorter side when the image is auto-scaled.
    */
   private void processDrawable() {
      Log.v("private void processDrawable()");
      if (mDrawable != null) {
         int widthPx, heightPx;
         // Icon font drawables are sized from their bounds, other drawables from their intrinsic
         // size. A drawable with no intrinsic size reports -1, which LayoutParams reads as
         // MATCH_PARENT.
         boolean isFont = mDrawable instanceof IconicsDrawable;
         if (isFont) {
            IconicsDrawable fontDrawable = (IconicsDrawable) mDrawable;
            widthPx = fontDrawable.getBounds().width();
            heightPx = fontDrawable.getBounds().height();
         } else {
            widthPx = mDrawable.getIntrinsicWidth();
            heightPx = mDrawable.getIntrinsicHeight();
         }

         Log.d("[CLIENT][CONTROLLER] Image(", mImageNode.getIdRef(), ") drawable initial dimensions w(", widthPx, "), h(", heightPx, ")");

         mLinearLayout.setGravity(mAlignmentGravity);
         // Auto-scale waits for the posted runnable so the container has been measured. A 300 by
         // 100 container is wider than tall, giving WRAP_CONTENT width and MATCH_PARENT height; a
         // square or taller one gives MATCH_PARENT width and WRAP_CONTENT height.
         if (mImageNode.isAuiAutoScale()) {
            mLinearLayout.post(new Runnable() {
               @Override
               public void run() {
                  final int finalWidth = mLinearLayout.getWidth() > mLinearLayout.getHeight() ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT;
                  final int finalHeight = mLinearLayout.getWidth() > mLinearLayout.getHeight() ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;
                  mImageView.setLayoutParams(new LinearLayout.LayoutParams(finalWidth, finalHeight));
                  mLinearLayout.requestLayout();
                  return;
               }
            });
         } else {
            // Without auto-scale the view takes the drawable's pixel size exactly.
            mImageView.setLayoutParams(new LinearLayout.LayoutParams(widthPx, heightPx));
         }
         mLinearLayout.requestLayout();
      }
   }

   private void askForImage(final String value, final boolean ignoreCache) {
      Log.v("private void askForImage(value='", value, "', ignoreCache='", ignoreCache, "')");
      Log.d("[CLIENT][CONTROLLER] Ask for image '", value, "'");
      // A null or empty value clears the shown drawable, but the build below is still posted with
      // that value.
      if (value == null || value.isEmpty()) {
         invalidateDrawable();
      }

      // The content description is name_value, e.g. "logo" and "a.png" give "logo_a.png"; with no
      // name it is just the value.
      mImageView.setContentDescription((mName != null && !mName.isEmpty() ? mName + "_" : "") + value);

      // The build runs later on the UI queue, after this method has already recorded mLastImage.
      mLinearLayout.post(new Runnable() {
         @Override
         public void run() {
            DrawableFactory.DrawableBuild drawableBuild = mImageNode.getApplication().getDrawableFactory()
               .build(ImageController.this, mImageNode)
               .setUri(UriHelper.parseAndCleanUri(value))
               .ignoreCache(ignoreCache);
            drawableBuild.fire();
         }
      });
      // A null value is stored as empty so the equals checks in onSetAttribute never see null.
      mLastImage = value != null ? value : "";
   }

   /**
    * Maps alignment names to a Gravity value. Empty input gives TOP|START, and a lone CENTER
    * returns its own gravity. Otherwise the last vertical name replaces TOP, every horizontal name
    * is ORed on, and START is added when none is horizontal. For ["bottom", "right"] the result is
    * BOTTOM's gravity ORed with RIGHT's.
    */
   private int applyGravityFromAlignment(String... alignments) {
      Log.v("private int applyGravityFromAlignment(alignments='", alignments, "')");
      int gravity = Gravity.TOP;
      boolean hasHorizontal = false;

      if (alignments.length == 0) {
         gravity = gravity | Gravity.START;
         return gravity;
      }

      if (alignments.length == 1) {
         StyleAlignment.Alignment alignment = StyleAlignment.Alignment.fromName(alignments[0]);
         if (alignment == StyleAlignment.Alignment.CENTER) {
            return alignment.getGravity();
         }
      }

      Log.d("[CLIENT][CONTROLLER] Apply gravity to image ", mImageNode, " with alignments ", ListHelper.formatToString(alignments));

      // Vertical names are read first so the horizontal pass ORs onto the final vertical gravity;
      // names that resolve to null are skipped in both passes.
      for (String align : alignments) {
         StyleAlignment.Alignment alignment = StyleAlignment.Alignment.fromName(align);

         if (alignment != null) {
            switch (alignment) {
               case TOP:
               case BOTTOM:
               case VERTICAL_CENTER:
                  gravity = alignment.getGravity();
                  break;
            }
         }
      }

      // CENTER listed with other names is treated here as a horizontal alignment.
      for (String align : alignments) {
         StyleAlignment.Alignment alignment = StyleAlignment.Alignment.fromName(align);

         if (alignment != null) {
            switch (alignment) {
               case LEFT:
               case RIGHT:
               case CENTER:
               case HORIZONTAL_CENTER:
                  hasHorizontal = true;
                  gravity = gravity | alignment.getGravity();
                  break;
            }
         }
      }

      if (!hasHorizontal) {
         gravity = gravity | Gravity.START;
      }

      return gravity;
   }

   @Override
   public int getGridExtraWidth() {
      // Adds nothing to grid width or height; the container's text padding is not reported.
      return 0;
   }

   @Override
   public int getGridExtraHeight() {
      return 0;
   }
}
