/*
 * Builds and drives the view for one table row, shown as a swipeable card holding a main text, a
 * secondary text, an optional image and a row menu button. The constructor inflates the row layout
 * and finds the table's first two columns. It routes clicks, long clicks and menu-button clicks to
 * the table's controller along with this row's number. onSetAttribute applies attribute changes to
 * one of the two text views: a value node is matched by its position among the row's value nodes,
 * and a decoration node by its column's index. Horizontal placement is kept as RelativeLayout
 * rules, and the rules last applied to each text view are stored in a view tag so the next change
 * can clear them first; invalidate recomputes the default placement, font pitch and menu-button
 * visibility.
 */
package com.torberex.gma.client.controllers;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.cardview.widget.CardView;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractDecorationNode;
import com.torberex.gma.client.model.AbstractLineController;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.TableActionNode;
import com.torberex.gma.client.model.TableColumnNode;
import com.torberex.gma.client.model.TableNode;
import com.torberex.gma.client.model.ValueNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.widgets.ProgressImage;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import thirdparty.com.daimajia.swipe.SwipeLayout;

/**
 * Only two text slots exist, so only the first two value nodes or columns of a row are ever shown.
 */
public class TableColumnLineController extends AbstractLineController
{
	/**
	 * Pairs a RelativeLayout verb with an optional anchor view id; instances are stored in a text
	 * view's tag so applyAlignmentRules can later clear exactly the verbs it set.
	 */
	private class LayoutParamsRule
	{
		/**
		 * Sentinel meaning "no anchor"; with it, hasId is false and applyAlignmentRules uses the
		 * one-argument addRule.
		 */
		private static final int INVALID = -1;
		private final int mRule;
		private final int mId;

		/**
		 * For anchorless verbs such as ALIGN_PARENT_LEFT or CENTER_HORIZONTAL.
		 */
		LayoutParamsRule(int rule)
		{
			mRule = rule;
			mId = LayoutParamsRule.INVALID;
		}

		/**
		 * For verbs that need an anchor, such as BELOW with the main text's view id.
		 */
		LayoutParamsRule(int rule, int id)
		{
			mRule = rule;
			mId = id;
		}

		int getRule()
		{
			return mRule;
		}

		int getId()
		{
			return mId;
		}

		boolean hasId()
		{
			return mId != LayoutParamsRule.INVALID;
		}
	}


	/**
	 * Root of the row: getView returns it, and the constructor passes it to setRootLayout; swiping
	 * stays off until enableSwipeToDelete.
	 */
	private final SwipeLayout       mSwipeLayout;
	private final RelativeLayout    mTextContainer;
	private final TextView          mMainText;
	private final TextView          mSecondaryText;
	private final FrameLayout       mImageContainer;
	private final ProgressImage     mImage;
	private final ImageView         mRowBoundMenuButton;
	/**
	 * Index 0 is the main text and index 1 the secondary text; this index is the column index and
	 * the value-node position used by the lookup methods.
	 */
	private final TextView[]        mTextViews;
	private final TableNode         mTableNode;

	private final CardView mCardView;
	private final LinearLayout   mListLineContainerView;
	/**
	 * The table's first two column children in iteration order; mSecondTableColumn stays null when
	 * the table has a single column, and JUSTIFY handling checks for that.
	 */
	private TableColumnNode     mFirstTableColumn;
	private TableColumnNode     mSecondTableColumn;


	/**
	 * No extra grid width or height is reserved for this row layout.
	 */
	@Override
	public int getGridExtraWidth()
	{
		return 0;
	}

	@Override
	public int getGridExtraHeight()
	{
		return 0;
	}

	/**
	 * Wires the inflated layout to its fields and listeners; valueNode must have a TableNode
	 * ancestor, because mTableNode is used without a null check.
	 */
	@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
	public TableColumnLineController(final @NotNull ValueNode valueNode)
	{
		super(valueNode);
		Log.v("public TableColumnLineController(valueNode='", valueNode, "')");

		mTableNode = valueNode.getAncestor(TableNode.class);

		// The iterator is advanced at most twice, so any further columns are ignored; with no
		// columns both fields remain null.
		Iterable<TableColumnNode> tableColumns = mTableNode.getChildren(TableColumnNode.class);
		Iterator<TableColumnNode> tableColumnsIterator = tableColumns.iterator();
		if (tableColumnsIterator.hasNext())
		{
			mFirstTableColumn = tableColumnsIterator.next();
		}

		if (tableColumnsIterator.hasNext())
		{
			mSecondTableColumn = tableColumnsIterator.next();
		}

		// Inflated with the table's view as parent but not attached, so the row gets the parent's
		// layout params and is added elsewhere.
		mSwipeLayout = createEmptyView(getCreationNode(), mTableNode.getController().getView());

		// Tags the root with this controller so code holding only the view can find the controller
		// again.
		mSwipeLayout.setTag(R.id.multiple_values_view_controller, this);
		mSwipeLayout.addSwipeListener(this);
		mSwipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
		// LayDown mode leaves the swipe actions fixed underneath while the card slides; swiping is
		// enabled only by enableSwipeToDelete.
		mSwipeLayout.setSwipeEnabled(false);

		mCardView = mSwipeLayout.findViewById(R.id.gmaWidgetTableLineCardView);

		mListLineContainerView = mCardView.findViewById(R.id.listLineContainer);
		mTextContainer = (RelativeLayout) mSwipeLayout.findViewById(R.id.listLineTextContainer);
		mMainText = (TextView) mSwipeLayout.findViewById(R.id.listLineMainText);
		mSecondaryText = (TextView) mSwipeLayout.findViewById(R.id.listLineSecondaryText);

		mImageContainer = (FrameLayout) mSwipeLayout.findViewById(R.id.listLineProgressImageContainer);
		mImage = (ProgressImage) mSwipeLayout.findViewById(R.id.listLineProgressImage);

		mRowBoundMenuButton = (ImageView) mSwipeLayout.findViewById(R.id.gmaWidgetLineMenuButton);

		// The order here fixes the index mapping used by getViewForValueNode,
		// getViewForDecorationNode and getValueNodeForView.
		mTextViews = new TextView[]{mMainText, mSecondaryText};

		mImage.getImageView().setTag("IMAGE_TABLE_COLUMN_LINE");

		// The menu button only reports the row number to the table's controller; the popup itself
		// is built by initAndShowPopupMenu.
		mRowBoundMenuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				Log.v("public void onClick(v='", v, "')");

				mTableNode.getController().onRowBoundMenuButtonClicked(mTableNode, getRowNumberFromIndex());
			}
		});

		// Initial stacked layout: both texts at the left, secondary below main. These are the same
		// rules applyDefaultAlignmentRules produces when neither text is right aligned, and this
		// call also records them in the tag.
		applyAlignmentRules(mMainText, new LayoutParamsRule(RelativeLayout.ALIGN_PARENT_LEFT));
		applyAlignmentRules(mSecondaryText,
				new LayoutParamsRule(RelativeLayout.ALIGN_PARENT_LEFT),
				new LayoutParamsRule(RelativeLayout.BELOW, mMainText.getId()));

		mListLineContainerView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.v("public void onClick(v='", v, "')");

				mTableNode.getController().onItemClicked(mTableNode, getRowNumberFromIndex());
			}
		});

		// Returning true consumes the long press, so no ordinary click is delivered after it.
		mListLineContainerView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.v("public boolean onLongClick(v='", v, "')");

				mTableNode.getController().onItemLongClicked(mTableNode, getRowNumberFromIndex());

				return true;
			}
		});

		setRootLayout(mSwipeLayout);
	}

	/**
	 * Uses the inflater of the node's activity; attachToRoot is false, so the caller decides where
	 * the row is inserted.
	 */
	private static SwipeLayout createEmptyView(@NotNull final AbstractNode node, @NotNull final ViewGroup parentView)
	{
		Log.v("public TableLineLinearLayout createEmptyView(node='", node, "', parentView='", parentView, "')");

		return (SwipeLayout) LayoutInflater.from(node.getApplication().getActivity()).inflate(R.layout
				.gma_widget_table_line, parentView, false);
	}

	/**
	 * After the base class update, only the table node's BACKGROUND style is resolved, and it is
	 * applied to the card. A status other than OK restores the card's previous background.
	 */
	@Override
	public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors)
	{
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");

		super.onUpdateStyles(stylePseudoSelectors);

		getStylesManager().apply(new OnStyleChangedListener()
		{
			@Override
			public void onBackgroundColorChanged(StylesManager.Status status, @ColorInt int colorId, StyleHelper.From
					forced)
			{
				Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "', forced='",
						forced, "')");

				if (status == StylesManager.Status.OK)
				{
					StyleHelper.applyBackgroundColor(mCardView, colorId, forced);
				} else
				{
					StyleHelper.restoreBackgroundColor(mCardView, forced);
				}

			}
		}, mTableNode, mCardView, StylesManager.Style.BACKGROUND);
	}

	@NotNull
	@Override
	public SwipeLayout getView()
	{
		return mSwipeLayout;
	}

	/**
	 * Maps a decoration node to a text view through its column's index: 0 gives the main text, 1
	 * the secondary, and 2 or more gives null, so attributes of later columns are ignored. The
	 * column ancestor is used without a null check.
	 */
	@Nullable
	private TextView getViewForDecorationNode(@NotNull AbstractDecorationNode decorationNode)
	{
		final TableColumnNode tableColumnNode = decorationNode.getAncestor(TableColumnNode.class);
		@Nullable TextView textView = null;

		if (tableColumnNode.getIndex() < mTextViews.length)
		{
			textView = mTextViews[tableColumnNode.getIndex()];
		}

		return textView;
	}

	/**
	 * Maps a value node to a text view by its position in getValueNodes: position 0 gives the main
	 * text and 1 the secondary. A node that is absent (-1), or a third node (position 2), gets
	 * null.
	 */
	@Nullable
	@Override
	public TextView getViewForValueNode(@NotNull final ValueNode valueNode)
	{
		final int indexOfValueNode = getValueNodes().indexOf(valueNode);
		@Nullable TextView valueTextView = null;

		if (indexOfValueNode != -1 && indexOfValueNode < 2)
		{
			valueTextView = mTextViews[indexOfValueNode];
		}

		return valueTextView;
	}

	/**
	 * Reverse of the text-view mapping. The loop stops at the view's index, or runs to 2 when the
	 * view is neither text; the node at that index is returned only if the row has that many value
	 * nodes.
	 */
	@Nullable
	private ValueNode getValueNodeForView(@NotNull final View view)
	{
		int i = 0;
		for (final TextView textView : mTextViews)
		{
			if (textView == view)
			{
				break;
			}

			i++;
		}
		ValueNode valueNode = null;
		if (i < getValueNodes().size())
		{
			valueNode = getValueNodes().get(i);
		}
		return valueNode;
	}

	/**
	 * Adding or removing value nodes changes no views here; the texts are refreshed through
	 * onSetAttribute and invalidate.
	 */
	@Override
	public void onValueNodeAdded(@NotNull final ValueNode valueNode)
	{
		Log.v("public void onValueNodeAdded(valueNode='", valueNode, "')");
	}

	@Override
	public void onValueNodeRemoved(@NotNull final ValueNode valueNode)
	{
		Log.v("public void onValueNodeRemoved(valueNode='", valueNode, "')");
	}

	/**
	 * Restyles every value node's text first, then the row. When the highlight state changes,
	 * onUpdateStyles runs before setIsHighlighted and again afterwards, so the card is styled
	 * under both the old and the new flag.
	 */
	@Override
	public void highlight(final boolean highlight)
	{
		Log.v("public void highlight(highlight='", highlight, "')");

		final List<ValueNode> valueNodes = getValueNodes();
		for (final ValueNode valueNode : valueNodes)
		{
			onUpdateStyles(valueNode);
		}

		if (highlight != isHighlighted())
		{
			onUpdateStyles();
			setIsHighlighted(highlight);
		}

		onUpdateStyles();
	}


	/**
	 * The base class receives the action node first, then swiping is switched on; nothing in this
	 * class turns it off again.
	 */
	@Override
	public void enableSwipeToDelete(IMenuActionNode actionNode)
	{
		Log.v("public void enableSwipeToDelete(enable='", actionNode, "')");

		super.enableSwipeToDelete(actionNode);
		mSwipeLayout.setSwipeEnabled(true);
	}

	@Override
	public void enableRowBoundActions(boolean enable)
	{
		Log.v("public void enableRowBoundActions(enable='", enable, "')");

		// GONE rather than INVISIBLE, so a hidden button takes no space in the row.
		mRowBoundMenuButton.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * Row actions are offered through the popup menu built in initAndShowPopupMenu, so no
	 * container is returned.
	 */
	@Nullable
	@Override
	public ViewGroup getRowboundActionsContainer()
	{
		return null;
	}

	/**
	 * Builds a popup anchored to the menu button from the table's row-bound actions. Each item's
	 * id is the action's idRef, so a click can resolve the node again through the nodes manager.
	 * The label is the action's text when set, and its name otherwise.
	 */
	void initAndShowPopupMenu()
	{
		PopupMenu popupMenu = new PopupMenu(getCreationNode().getApplication().getActivity(), mRowBoundMenuButton);

		Iterable<TableActionNode> rowBoundActions = mTableNode.getRowBoundActions();
		Menu menu = popupMenu.getMenu();
		for (TableActionNode tableActionNode : rowBoundActions)
		{
			// An action is listed when it has no hidden attribute or is explicitly VISIBLE;
			// inactive actions are still listed but disabled.
			if (!tableActionNode.hasAuiHidden() || tableActionNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE)
			{
				MenuItem item = menu.add(Menu.NONE, tableActionNode.getIdRef(), Menu.NONE, tableActionNode.hasAuiText() ? tableActionNode.getAuiText() : tableActionNode.getAuiName());
				item.setEnabled(tableActionNode.isAuiActive());
			}
		}

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				Log.v("public boolean onMenuItemClick(item='", item, "')");

				// The click is forwarded only when the table lies under a window and the item id
				// resolves to a node; the click counts as handled either way.
				WindowNode windowNode = mTableNode.getAncestor(WindowNode.class);
				if (windowNode != null)
				{
					TableActionNode actionNode = (TableActionNode) mTableNode.getNodesManager().getNode(item.getItemId());
					if (actionNode != null)
					{
						mTableNode.getController().onRowBoundButtonClicked(mTableNode, getRowNumberFromIndex(), actionNode);
					}
				}

				return true;
			}
		});

		popupMenu.show();
	}

	/**
	 * Dispatches on node type. Value nodes are handled in the VALUE branch; other nodes are
	 * handled only if they are decoration nodes. An attribute for a node with no matching text
	 * view is dropped.
	 */
	@Override
	@SuppressLint("WrongConstant")
	public void onSetAttribute(final AbstractNode node, final AbstractNode.AttributeType attributeType)
	{
		Log.v("public void onSetAttribute(node='", node, "', attributeType='", attributeType, "')");

		switch (node.getType())
		{
			case VALUE:
			{
				final ValueNode valueNode = (ValueNode) node;
				final TextView textView = getViewForValueNode(valueNode);

				// Value nodes past the second have no text view, so their attributes are ignored.
				if (textView == null)
					return;

				switch (attributeType)
				{
					case VALUE:
						textView.setText(valueNode.getAuiValue());
						return;

					// REVERSE and COLOR share one path. Normal mode sets the text colour from the
					// attribute and restores the parent's background. Reverse mode restores the
					// text colour and paints the parent's background with reverseBackgroundColor.
					case REVERSE:
					case COLOR:
						final View parent = (View) textView.getParent();

						if (!valueNode.isAuiReverse())
						{
							StyleHelper.applyTextColor(textView, valueNode.getAuiColor()
									.getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
							StyleHelper.restoreBackgroundColor(parent, StyleHelper.From.ATTRIBUTE);
						} else
						{
							StyleHelper.restoreTextColor(textView, StyleHelper.From.ATTRIBUTE);
							StyleHelper.applyBackgroundColor(parent,
									reverseBackgroundColor(valueNode, valueNode.getAuiColor()).getColorId(StyleHelper
											.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
						}
						return;

					// With no image, or an empty one, a visible container is flipped to empty and
					// hidden, and the table's default picture visibility is set to GONE. An
					// already hidden container is left alone. The break leaves only the inner
					// switch, and the method then returns.
					case IMAGE:
						if (!valueNode.hasAuiImage() || valueNode.getAuiImage().isEmpty())
						{
							if (mImage.getImageView() == null || mImageContainer.getVisibility() != View.VISIBLE)
								break;

							mImage.flipToEmpty();
							mImageContainer.setVisibility(View.GONE);

							mTableNode.getController().setDefaultPictureVisibility(View.GONE);
							break;
						}

						// Made visible before the load starts, so the progress state can show
						// while the image loads.
						mImageContainer.setVisibility(View.VISIBLE);
						if (valueNode.getApplication() != null && valueNode.getApplication().getDrawableFactory() != null)
						{
							// onLoading shows the progress state. onDrawableRetrieved records how
							// the image was loaded on the image view, then shows the drawable. A
							// null drawable leaves the image view in its current state.
							final IProgressDrawableRequester drawableRequester = new IProgressDrawableRequester()
							{
								@Override
								public final void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy loadedBy)
								{
									Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");

									mImage.getImageView().setTag(R.id.view_image_load_by, loadedBy);

									if (drawable != null)
									{
										mImage.flipToDrawable(drawable);

										// show the images of the Table if the previously loaded picture of the same node has been hidden
										if (mTableNode.getController().getDefaultPictureVisibility() != View.VISIBLE)
										{
											mTableNode.getController().setDefaultPictureVisibility(View.VISIBLE);
											mImageContainer.setVisibility(mTableNode.getController()
													.getDefaultPictureVisibility());
										}
									}
								}

								@Override
								public void onLoading()
								{
									Log.v("public void onLoading()");
									mImageContainer.setVisibility(View.VISIBLE);
									mImage.flipToProgress();
								}
							};

							// The list line height is used for both width and height, so a square
							// image is requested; example: a 56dp line gives a 56dp by 56dp
							// request.
							float size = valueNode.getApplication().getActivity().getResources().getDimension(R
									.dimen.list_line_height);

							// Skipped when there is no application or drawable factory; the
							// container then stays visible without a load.
							valueNode.getApplication().getDrawableFactory().build(drawableRequester, valueNode).setUri
									(UriHelper.parseAndCleanUri(valueNode.getAuiImage())).setWidth(size).setHeight
									(size).fire();
						}
						return;

					case BOLD:
						// applyTypefaceStyle toggles the BOLD style bit according to the
						// attribute.
						applyTypefaceStyle(textView, Typeface.BOLD, valueNode.isAuiBold());
						return;

					case UNDERLINE:
						// Only the underline bit is set or cleared, so other paint flags on the
						// view are kept.
						if (valueNode.isAuiUnderline())
							textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
						else
							textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
				}

				return;
			}

			default:

				if (node instanceof AbstractDecorationNode)
				{
					AbstractDecorationNode decorationNode = (AbstractDecorationNode) node;
					final TextView textView = getViewForDecorationNode(decorationNode);

					if (textView == null)
						return;

					switch (attributeType)
					{
						case COLOR:
						case REVERSE:
							// A colour set on the value node in the same text view takes
							// precedence, so the decoration's COLOR or REVERSE is ignored for that
							// text.
							ValueNode valueNode2 = getValueNodeForView(textView);

							if (valueNode2 != null && valueNode2.hasAuiColor())
								return;

							final View parent = (View) textView.getParent();

							if (!decorationNode.isAuiReverse())
							{
								StyleHelper.applyTextColor(textView, decorationNode.getAuiColor()
										.getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
								StyleHelper.restoreBackgroundColor(parent, StyleHelper.From.ATTRIBUTE);
							} else
							{
								StyleHelper.restoreTextColor(textView, StyleHelper.From.ATTRIBUTE);
								StyleHelper.applyBackgroundColor(parent,
										reverseBackgroundColor(decorationNode, decorationNode
												.getAuiColor()).getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper
												.From.ATTRIBUTE);
							}
							return;

						case BOLD:
							applyTypefaceStyle(textView, Typeface.BOLD, decorationNode.isAuiBold());
							return;

						case IS_PASSWORD:
							// The password transformation masks the displayed characters; setting
							// null shows plain text again.
							if (decorationNode.isAuiIsPassword())
								textView.setTransformationMethod(new PasswordTransformationMethod());
							else
								textView.setTransformationMethod(null);
							return;

						case HIDDEN:
							AbstractNode.Visibility visibility = decorationNode.getAuiHidden();
							// Any visibility other than VISIBLE collapses the text view with GONE.
							if (visibility != AbstractNode.Visibility.VISIBLE)
								textView.setVisibility(View.GONE);
							else
								textView.setVisibility(View.VISIBLE);
							return;

						case UNDERLINE:
							if (decorationNode.isAuiUnderline())
								textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
							else
								textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
							return;

						case JUSTIFY:
							// Maps the justify string to a horizontal verb; any string other than
							// left, right or center keeps ALIGN_PARENT_LEFT.
							int alignmentRule = RelativeLayout.ALIGN_PARENT_LEFT;
							switch (decorationNode.getAttribute(AbstractNode.AttributeType.JUSTIFY))
							{
								case "left":
									alignmentRule = RelativeLayout.ALIGN_PARENT_LEFT;
									break;
								case "right":
									alignmentRule = RelativeLayout.ALIGN_PARENT_RIGHT;
									break;
								case "center":
									alignmentRule = RelativeLayout.CENTER_HORIZONTAL;
									break;
							}

							// remove previous "below" rules
							for (TextView view : mTextViews)
							{
								removeAlignmentRules(view, new LayoutParamsRule(RelativeLayout.BELOW));
							}

							// add alignment rule to the current text view
							if (decorationNode.getAncestor(TableColumnNode.class) == mFirstTableColumn)
							{
								applyAlignmentRules(textView, new LayoutParamsRule(alignmentRule));

								if (mSecondTableColumn == null)
								{
									return;
								}

								// The sibling is the text for the second column's first decoration
								// descendant.
								TextView siblingView = getViewForDecorationNode(mSecondTableColumn.getFirstDescendant
										(AbstractDecorationNode.class));
								// place the second text view below the first one if both have the same alignment
								for (LayoutParamsRule layoutParamsRule : getLayoutAlignmentRules(siblingView))
								{
									if (layoutParamsRule.getRule() == alignmentRule)
									{
										applyAlignmentRules(siblingView, new LayoutParamsRule(alignmentRule),
												new LayoutParamsRule(RelativeLayout.BELOW, textView
														.getId()));
										return;
									}
								}
							} else
							{
								// For another column, its text goes BELOW the first column's text
								// only when that text already uses the same verb. The first text
								// is then re-applied with the verb alone, which also drops any
								// BELOW it had. Example: main "center", this one set to "center",
								// gives CENTER_HORIZONTAL plus BELOW main.
								boolean hasSameAlignment = false;
								TextView siblingView = getViewForDecorationNode(mFirstTableColumn.getFirstDescendant
										(AbstractDecorationNode.class));
								//check if the first text view has the same alignment
								for (LayoutParamsRule layoutParamsRule : getLayoutAlignmentRules(siblingView))
								{
									if (layoutParamsRule.getRule() == alignmentRule)
									{
										hasSameAlignment = true;
										break;
									}
								}
								if (hasSameAlignment)
								{
									applyAlignmentRules(textView, new LayoutParamsRule(alignmentRule),
											new LayoutParamsRule(RelativeLayout.BELOW, siblingView
													.getId()));

									applyAlignmentRules(siblingView, new LayoutParamsRule(alignmentRule));
								} else
								{
									applyAlignmentRules(textView, new LayoutParamsRule(alignmentRule));
								}
							}
							return;
						default:
					}
				}
		}
	}

	@Override
	public void onUpdateStyles(final ValueNode valueNode)
	{
		Log.v("public void onUpdateStyles(valueNode='", valueNode, "')");

		// Runs only for the first two value nodes; others have no text view to style.
		final TextView textView = getViewForValueNode(valueNode);
		if (textView != null)
		{
			final TableColumnNode tableColumnNode = valueNode.getAncestor(TableColumnNode.class);
			// The column's first decoration child is the style source for this text; it is assumed
			// to exist.
			final AbstractDecorationNode decorationNode = tableColumnNode.getFirstChild(AbstractDecorationNode.class);

			/* We perform style selection only on the decoration node concerning the value. */
			getStylesManager().apply(new OnStyleChangedListener()
			{
				@Override
				public void onBackgroundColorChanged(final StylesManager.Status status, final @ColorInt int colorId,
					final StyleHelper.From forced)
				{
					// The background goes to the text's parent view, matching where REVERSE paints
					// in onSetAttribute.
					Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "', forced='", forced, "')");

					final View parent = (View) textView.getParent();
					if (status == StylesManager.Status.OK)
						StyleHelper.applyBackgroundColor(parent, colorId, forced);
					else
						StyleHelper.restoreBackgroundColor(parent, forced);
				}

				@Override
				public void onTextColorChanged(final StylesManager.Status status, final @ColorInt int colorId,
					final StyleHelper.From forced)
				{
					Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "', forced='", forced, "')");

					if (status == StylesManager.Status.OK)
						StyleHelper.applyTextColor(textView, colorId, forced);
					else
						StyleHelper.restoreTextColor(textView, forced);
				}

				@Override
				public void onTextTypefaceChanged(final StylesManager.Status status, final Typeface typeFace)
				{
					Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");

					if (status == StylesManager.Status.OK)
						StyleHelper.applyTextTypeface(textView, typeFace);
					else
						StyleHelper.restoreTextTypeface(textView);
				}

				@Override
				public void onTextFontSizeChanged(final StylesManager.Status status, final float fontSize)
				{
					Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");

					if (status == StylesManager.Status.OK)
						StyleHelper.applyTextFontSize(textView, fontSize);
					else
						StyleHelper.restoreTextFontSize(textView);
				}
			}, decorationNode, textView, StylesManager.Style.ALL);
		}
	}

	/**
	 * Derives a default left/right placement from each column's numeric alignment. A justify
	 * attribute on any shown column turns the defaults off for the whole row, so JUSTIFY rules
	 * from onSetAttribute are not overwritten. It also applies font pitch and updates menu-button
	 * visibility.
	 */
	@Override
	public void invalidate()
	{
		Log.v("public void invalidate()");

		boolean mainTextRightAligned = false;
		boolean secondTextRightAligned = false;
		boolean applyDefaultAlignmentRules = true;

		/* With a single value node, the unused secondary text is considered right aligned */
		if (getValueNodes().size() == 1)
		{
			// Example: a single value node, not numerically aligned, gives main false and
			// secondary true, so the main text sits left and the unused secondary text sits right
			// instead of stacking.
			secondTextRightAligned = true;
		}

		for (final ValueNode valueNode : getValueNodes())
		{
			final TextView textView = getViewForValueNode(valueNode);

			if (textView == null)
				continue;

			final TableColumnNode tableColumnNode = valueNode.getAncestor(TableColumnNode.class);
			assert tableColumnNode != null;
			final AbstractDecorationNode decorationNode = tableColumnNode.getFirstChild(AbstractDecorationNode.class);
			assert decorationNode != null;

			/* place the value on the left or right following the column option */
			if (!decorationNode.hasAuiJustify())
			{
				if (textView == mMainText)
				{
					// A numerically aligned column is placed at the right.
					mainTextRightAligned = tableColumnNode.isAuiNumAlign();
				} else
				{
					secondTextRightAligned = tableColumnNode.isAuiNumAlign();
					if (!secondTextRightAligned)
					{
						// An empty second value also counts as right aligned. Example: secondary
						// "" in a non-numeric column gives main left and secondary right, so no
						// empty line is stacked under the main text.
						secondTextRightAligned = valueNode.getAuiValue().isEmpty();
					}
				}
			} else
			{
				if (applyDefaultAlignmentRules)
				{
					// Once any justified column is found the flag stays false, but the loop
					// continues so font pitch is still applied to every text.
					applyDefaultAlignmentRules = false;
				}
			}

			// Font pitch comes from the node returned by getFirstParentWithAttributeSet for
			// FONT_PITCH. FIXED selects monospace and any other pitch the default family. The
			// current style (bold, italic) is kept, or NORMAL when the view has no typeface. When
			// no such node exists, the typeface is unchanged.
			final AbstractNode widgetNode = valueNode.getFirstParentWithAttributeSet(AbstractNode.AttributeType
					.FONT_PITCH);
			if (widgetNode != null)
			{
				final Typeface typefaceOld = textView.getTypeface();

				if (AbstractNode.FontPitch.fromDvmName(widgetNode.getAttribute(AbstractNode.AttributeType.FONT_PITCH))
						== AbstractNode.FontPitch.FIXED)
				{
					textView.setTypeface(Typeface.MONOSPACE, typefaceOld != null ? typefaceOld.getStyle() : Typeface
							.NORMAL);
				} else
				{
					textView.setTypeface(Typeface.DEFAULT, typefaceOld != null ? typefaceOld.getStyle() : Typeface
							.NORMAL);
				}
			}
		}

		if (applyDefaultAlignmentRules)
		{
			applyDefaultAlignmentRules(mainTextRightAligned, secondTextRightAligned);
		}

		// The button is shown whenever at least one row-bound action exists, whether or not that
		// action is hidden; hidden ones are filtered only when the popup is built.
		Iterable<TableActionNode> rowBoundActions = mTableNode.getRowBoundActions();
		Iterator<TableActionNode> iterator = rowBoundActions.iterator();
		enableRowBoundActions(iterator.hasNext());
	}

	/**
	 * Four cases. (true,true) is forced to main left and secondary right. (true,false) gives main
	 * right and secondary left. (false,true) gives main left and secondary right. (false,false)
	 * stacks both at the left with the secondary BELOW the main text.
	 */
	private void applyDefaultAlignmentRules(boolean mainTextRightAligned, boolean secondTextRightAligned)
	{
		Log.v("private void applyDefaultAlignmentRules(mainTextRightAligned='", mainTextRightAligned, "', secondTextRightAligned='", secondTextRightAligned, "')");

		ArrayList<LayoutParamsRule> mainTextLayoutRules = new ArrayList<>();
		ArrayList<LayoutParamsRule> secondTextLayoutRules = new ArrayList<>();

		if (mainTextRightAligned && secondTextRightAligned)
		{
			mainTextRightAligned = false;
		}

		if (mainTextRightAligned)
		{
			mainTextLayoutRules.add(new LayoutParamsRule(RelativeLayout.ALIGN_PARENT_RIGHT));
			secondTextLayoutRules.add(new LayoutParamsRule(RelativeLayout.ALIGN_PARENT_LEFT));
		} else if (secondTextRightAligned)
		{
			secondTextLayoutRules.add(new LayoutParamsRule(RelativeLayout.ALIGN_PARENT_RIGHT));
			mainTextLayoutRules.add(new LayoutParamsRule(RelativeLayout.ALIGN_PARENT_LEFT));
		} else
		{
			mainTextLayoutRules.add(new LayoutParamsRule(RelativeLayout.ALIGN_PARENT_LEFT));

			secondTextLayoutRules.add(new LayoutParamsRule(RelativeLayout.ALIGN_PARENT_LEFT));
			secondTextLayoutRules.add(new LayoutParamsRule(RelativeLayout.BELOW, mMainText.getId()));
		}

		applyAlignmentRules(mMainText, mainTextLayoutRules.toArray(new LayoutParamsRule[mainTextLayoutRules.size()]));
		applyAlignmentRules(mSecondaryText, secondTextLayoutRules.toArray(new LayoutParamsRule[secondTextLayoutRules
				.size()]));
	}

	/**
	 * Clears every verb recorded in the view's tag, then adds the given rules, then records them
	 * as the new tag. Verbs set by other means, such as the layout file, are not recorded and so
	 * are not cleared. The view must already have RelativeLayout params.
	 */
	private void applyAlignmentRules(@NotNull TextView textView, @NotNull LayoutParamsRule... layoutParamsRules)
	{
		Log.v("private void applyAlignmentRules(textView='", textView, "', layoutParamsRules='", layoutParamsRules, "')");

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
		List<LayoutParamsRule> layoutParamsRulesPrevious = getLayoutAlignmentRules(textView);
		for (LayoutParamsRule layoutParamsRule : layoutParamsRulesPrevious)
		{
			// Adding a verb with anchor 0 clears it. Example: a secondary text with [LEFT, BELOW
			// main] given [RIGHT] has LEFT and BELOW cleared, then RIGHT added.
			layoutParams.addRule(layoutParamsRule.getRule(), 0);
		}
		final int length = layoutParamsRules.length;
		for (int i = 0; i < length; i++)
		{
			LayoutParamsRule layoutParamsRule = layoutParamsRules[i];
			if (layoutParamsRule.hasId())
			{
				layoutParams.addRule(layoutParamsRule.getRule(), layoutParamsRule.getId());
			} else
			{
				layoutParams.addRule(layoutParamsRule.getRule());
			}
		}

		// The array passed in becomes the record of this view's rules for the next call.
		textView.setTag(R.id.view_layout_params_rules, layoutParamsRules);
	}

	/**
	 * Clears each given verb in the layout params, then removes the matching entries from the
	 * recorded list and stores the remainder as the new tag. A view without layout params is left
	 * unchanged.
	 */
	private void removeAlignmentRules(@NotNull TextView textView, @NotNull LayoutParamsRule... layoutParamsRules)
	{
		Log.v("private void removeAlignmentRules(textView='", textView, "', layoutParamsRules='", layoutParamsRules, "')");

		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
		if (layoutParams == null)
			return;

		List<LayoutParamsRule> layoutParamsRulesPrevious = getLayoutAlignmentRules(textView);
		final int length = layoutParamsRules.length;
		for (int i = 0; i < length; i++)
		{
			LayoutParamsRule layoutParamsRule = layoutParamsRules[i];
			layoutParams.addRule(layoutParamsRule.getRule(), 0);
			layoutParamsRulesPrevious.remove(layoutParamsRule);
		}


		textView.setTag(R.id.view_layout_params_rules,
				layoutParamsRulesPrevious.toArray(new LayoutParamsRule[layoutParamsRulesPrevious.size()]));
	}

	/**
	 * Returns the rules recorded by the last applyAlignmentRules or removeAlignmentRules call,
	 * wrapped as a list over the stored array, or a new empty list when nothing has been recorded
	 * yet.
	 */
	private List<LayoutParamsRule> getLayoutAlignmentRules(@NotNull TextView textView)
	{
		Object tagObject = textView.getTag(R.id.view_layout_params_rules);
		List<LayoutParamsRule> layoutParamsRulesPrevious;

		if (tagObject != null)
		{
			layoutParamsRulesPrevious = Arrays.asList((LayoutParamsRule[]) tagObject);
		} else
		{
			layoutParamsRulesPrevious = new ArrayList<LayoutParamsRule>();
		}
		return layoutParamsRulesPrevious;
	}

	/**
	 * The row exposes no single node value or widget value, so both methods return null.
	 */
	@Nullable
	@Override
	protected String getNodeValue()
	{
		return null;
	}

	@Nullable
	@Override
	protected String getWidgetValue()
	{
		return null;
	}

	/**
	 * Only logs; the row registers no dialog-touch listener.
	 */
	@Override
	public void registerDialogTouchedListener()
	{
		Log.v("public void registerDialogTouchedListener()");
	}
}
