/*
 * A box layout node that holds its attribute values in typed fields, records which ones were
 * explicitly set, picks one of three controllers, and works out its size from its children.
 * setAttribute parses each incoming string into a typed field and raises the matching flag.
 * getAttribute turns the typed values back into strings, and hasAttribute reports the flags. The
 * orientation is fixed at construction and decides the reported node type, which axis adds up
 * child sizes, and whether split-view rendering can apply. onAdded builds the controller unless
 * the node sits inside a navigator window, so getController returns null until createController
 * has run.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.BoxGeneroController;
import com.torberex.gma.client.controllers.BoxSplitViewController;
import com.torberex.gma.client.controllers.BoxStackedController;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;

public final class BoxNode extends AbstractGridLayoutableNode {
	
	/**
	 * These are the attribute types this node handles. getAttributeTypes returns this same shared
	 * array instance on every call.
	 */
	private static final AttributeType[] mAttributeTypes = new AttributeType[] {
		AttributeType.COMMENT,
		AttributeType.FONT_PITCH,
		AttributeType.GRID_HEIGHT,
		AttributeType.GRID_WIDTH,
		AttributeType.HEIGHT,
		AttributeType.HIDDEN,
		AttributeType.NAME,
		AttributeType.POS_X,
		AttributeType.POS_Y,
		AttributeType.SAMPLE,
		AttributeType.SPLITTER,
		AttributeType.STYLE,
		AttributeType.TAG,
		AttributeType.TEXT,
		AttributeType.WIDTH,
	};
	
	/**
	 * Each typed value keeps its default until setAttribute supplies a value; the matching mHas
	 * flag shows whether the value came from setAttribute.
	 */
	private String          mAuiComment      = "";
	private FontPitch       mAuiFontPitch    = FontPitch.DEFAULT;
	private int             mAuiGridHeight   = 1;
	private int             mAuiGridWidth    = 1;
	private SizeAttribute   mAuiHeight       = new SizeAttribute();
	private Visibility      mAuiHidden       = Visibility.VISIBLE;
	private String          mAuiName         = "";
	private int             mAuiPosX         = 0;
	private int             mAuiPosY         = 0;
	private String          mAuiSample       = "";
	private boolean         mAuiSplitter     = false;
	private String          mAuiStyle        = "";
	private String          mAuiTag          = "";
	private String          mAuiText         = "";
	private SizeAttribute   mAuiWidth        = new SizeAttribute();
	/**
	 * Each flag turns true when setAttribute receives its attribute, and nothing in this node
	 * resets it to false.
	 */
	private boolean         mHasAuiComment   = false;
	private boolean         mHasAuiFontPitch = false;
	private boolean         mHasAuiGridHeight = false;
	private boolean         mHasAuiGridWidth = false;
	private boolean         mHasAuiHeight    = false;
	private boolean         mHasAuiHidden    = false;
	private boolean         mHasAuiName      = false;
	private boolean         mHasAuiPosX      = false;
	private boolean         mHasAuiPosY      = false;
	private boolean         mHasAuiSample    = false;
	private boolean         mHasAuiSplitter  = false;
	private boolean         mHasAuiStyle     = false;
	private boolean         mHasAuiTag       = false;
	private boolean         mHasAuiText      = false;
	private boolean         mHasAuiWidth     = false;
	/**
	 * Set once in the constructor. A null orientation makes getType report H_BOX and rules out
	 * split view.
	 */
	private Orientation     mOrientation     = null;
	/**
	 * Holds the controller from the latest createController call. It stays null until that call.
	 */
	private AbstractController mController;

	/**
	 * The style attribute key that isSplitView reads. Only the exact value "yes" turns split view
	 * on.
	 */
	private final static String SPLIT_VIEW_RENDERING = "splitViewRendering";


	public BoxNode(Application app, int idRef, AbstractNode parent, Orientation orientation) {
		super(app, idRef, parent);
		Log.v("public BoxNode(app='", app, "', idRef='", idRef,
			"', parent='", parent, "', orientation='", orientation, "')");

		mOrientation = orientation;
	}
	
	@Override
	public final NodeType getType() {
		// Any orientation other than VERTICAL, including null, gives H_BOX.
		if (getOrientation() == Orientation.VERTICAL) {
			return NodeType.V_BOX;
		} else {
			return NodeType.H_BOX;
		}
	}
	
	@Override
	public AttributeType[] getAttributeTypes() {
		return mAttributeTypes;
	}
	
	@Override
	public final boolean hasAttribute(AttributeType attr) {
		switch (attr) {
			case COMMENT:
				return mHasAuiComment;
			case FONT_PITCH:
				return mHasAuiFontPitch;
			case GRID_HEIGHT:
				return mHasAuiGridHeight;
			case GRID_WIDTH:
				return mHasAuiGridWidth;
			case HEIGHT:
				return mHasAuiHeight;
			case HIDDEN:
				return mHasAuiHidden;
			case NAME:
				return mHasAuiName;
			case POS_X:
				return mHasAuiPosX;
			case POS_Y:
				return mHasAuiPosY;
			case SAMPLE:
				return mHasAuiSample;
			case SPLITTER:
				return mHasAuiSplitter;
			case STYLE:
				return mHasAuiStyle;
			case TAG:
				return mHasAuiTag;
			case TEXT:
				return mHasAuiText;
			case WIDTH:
				return mHasAuiWidth;
			// Attributes outside this node's own list are answered by the superclass.
			default:
				return super.hasAttribute(attr);
		}
	}
	
	@Override
	public final String getAttribute(AttributeType attr) {
		switch (attr) {
			case COMMENT:
				return mAuiComment;
			case FONT_PITCH:
				return mAuiFontPitch.getDvmName();
			case GRID_HEIGHT:
				return Integer.toString(mAuiGridHeight);
			case GRID_WIDTH:
				return Integer.toString(mAuiGridWidth);
			case HEIGHT:
				return mAuiHeight.toString();
			case HIDDEN:
				return mAuiHidden.getDvmName();
			case NAME:
				return mAuiName;
			case POS_X:
				return Integer.toString(mAuiPosX);
			case POS_Y:
				return Integer.toString(mAuiPosY);
			case SAMPLE:
				return mAuiSample;
			case SPLITTER:
				// The splitter flag is stored as a boolean, so a value set as "2" reads back as
				// "1".
				return ((mAuiSplitter) ? "1" : "0");
			case STYLE:
				return mAuiStyle;
			case TAG:
				return mAuiTag;
			case TEXT:
				return mAuiText;
			case WIDTH:
				return mAuiWidth.toString();
			default:
				return super.getAttribute(attr);
		}
	}
	
	@Override
	public void setAttribute(AttributeType attr, String value) {
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

		// Each case parses and stores the value before raising its flag. If Integer.parseInt
		// rejects input such as "abc", it throws before the flag is set, so the earlier value and
		// flag stay as they were. An attribute that matches no case is passed only to the
		// superclass.
		switch (attr) {
			case COMMENT:
				mAuiComment = value;
				mHasAuiComment = true;
				break;
			case FONT_PITCH:
				mAuiFontPitch = FontPitch.fromDvmName(value);
				mHasAuiFontPitch = true;
				break;
			case GRID_HEIGHT:
				mAuiGridHeight = Integer.parseInt(value);
				mHasAuiGridHeight = true;
				break;
			case GRID_WIDTH:
				mAuiGridWidth = Integer.parseInt(value);
				mHasAuiGridWidth = true;
				break;
			case HEIGHT:
				mAuiHeight = new SizeAttribute(value);
				mHasAuiHeight = true;
				break;
			case HIDDEN:
				mAuiHidden = Visibility.fromDvmName(value);
				mHasAuiHidden = true;
				break;
			case NAME:
				mAuiName = value;
				mHasAuiName = true;
				break;
			case POS_X:
				mAuiPosX = Integer.parseInt(value);
				mHasAuiPosX = true;
				break;
			case POS_Y:
				mAuiPosY = Integer.parseInt(value);
				mHasAuiPosY = true;
				break;
			case SAMPLE:
				mAuiSample = value;
				mHasAuiSample = true;
				break;
			case SPLITTER:
				// "0" gives false and any other integer gives true; non-numeric text throws
				// NumberFormatException.
				mAuiSplitter = (Integer.parseInt(value) != 0);
				mHasAuiSplitter = true;
				break;
			case STYLE:
				mAuiStyle = value;
				mHasAuiStyle = true;
				break;
			case TAG:
				mAuiTag = value;
				mHasAuiTag = true;
				break;
			case TEXT:
				mAuiText = value;
				mHasAuiText = true;
				break;
			case WIDTH:
				mAuiWidth = new SizeAttribute(value);
				mHasAuiWidth = true;
				break;
		}

		// The superclass also receives every attribute, including the ones handled above.
		super.setAttribute(attr, value);
	}
	
	public final String getAuiComment() {
		return mAuiComment;
	}

	@Override
	public final FontPitch getAuiFontPitch() {
		return mAuiFontPitch;
	}

	@Override
	public final int getAuiGridHeight() {
		return mAuiGridHeight;
	}

	@Override
	public final int getAuiGridWidth() {
		return mAuiGridWidth;
	}

	@Override
	public final SizeAttribute getAuiHeight() {
		return mAuiHeight;
	}

	@Override
	public final Visibility getAuiHidden() {
		return mAuiHidden;
	}

	public final String getAuiName() {
		return mAuiName;
	}

	@Override
	public final int getAuiPosX() {
		return mAuiPosX;
	}

	@Override
	public final int getAuiPosY() {
		return mAuiPosY;
	}

	public final String getAuiSample() {
		return mAuiSample;
	}

	public final boolean isAuiSplitter() {
		return mAuiSplitter;
	}

	public final String getAuiStyle() {
		return mAuiStyle;
	}

	public final String getAuiTag() {
		return mAuiTag;
	}

	public final String getAuiText() {
		return mAuiText;
	}

	@Override
	public final SizeAttribute getAuiWidth() {
		return mAuiWidth;
	}

	public final boolean hasAuiComment() {
		return mHasAuiComment;
	}

	@Override
	public final boolean hasAuiFontPitch() {
		return mHasAuiFontPitch;
	}

	@Override
	public final boolean hasAuiGridHeight() {
		return mHasAuiGridHeight;
	}

	@Override
	public final boolean hasAuiGridWidth() {
		return mHasAuiGridWidth;
	}

	@Override
	public final boolean hasAuiHeight() {
		return mHasAuiHeight;
	}

	@Override
	public final boolean hasAuiHidden() {
		return mHasAuiHidden;
	}

	public final boolean hasAuiName() {
		return mHasAuiName;
	}

	@Override
	public final boolean hasAuiPosX() {
		return mHasAuiPosX;
	}

	@Override
	public final boolean hasAuiPosY() {
		return mHasAuiPosY;
	}

	public final boolean hasAuiSample() {
		return mHasAuiSample;
	}

	public final boolean hasAuiSplitter() {
		return mHasAuiSplitter;
	}

	public final boolean hasAuiStyle() {
		return mHasAuiStyle;
	}

	public final boolean hasAuiTag() {
		return mHasAuiTag;
	}

	public final boolean hasAuiText() {
		return mHasAuiText;
	}

	@Override
	public final boolean hasAuiWidth() {
		return mHasAuiWidth;
	}

	public final Orientation getOrientation() {
		return mOrientation;
	}

	@Override
	public AbstractController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
		Log.v("public AbstractController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");

		// The order of checks sets the priority. Split view beats stacked layout, so a horizontal
		// box styled "yes" with two children inside a stacked layout still gets
		// BoxSplitViewController. Each call replaces the stored controller.
		if (this.isSplitView()) {
			mController = new BoxSplitViewController(this);
		} else if (this.isInStackedLayout()) {
			mController = new BoxStackedController(this);
		} else {
			mController = new BoxGeneroController(this);
		}

		return mController;
	}

	@Override
	public final void onAdded() {
		Log.v("public void onAdded()");

		// Boxes inside a navigator window get no controller here, so getController stays null for
		// them. A box with no window ancestor still gets a controller.
		WindowNode windowNode = getAncestor(WindowNode.class); 

		if (windowNode == null || windowNode.getAuiWindowType() != WindowType.NAVIGATOR) {
			createController(null, null);
		}
	}

	@Override
	public AbstractController getController() {
		return mController;
	}
	
	@Override
	public boolean canTakeFullScreen() {
		Log.v("public boolean canTakeFullScreen()");
		
		// Only a box that meets the split-view conditions can take the full screen.
		return isSplitView();
	}

	/**
	 * Checks whether or not this node is the only layoutable node in the form.
	 * 
	 * @return true if this is the only layoutable node, false otherwise.
	 */
	@Override
	public boolean isSingleLayoutableNode() {
		// Holds the grid-layoutable nodes found between this node and its enclosing FormNode.
		ArrayList<AbstractNode> nodes = new ArrayList<AbstractNode>();

		// Gathers AbstractGridLayoutableNode instances, bounded by FormNode, into the list.
		fillTypeNodesToTargetNode(null,
				this, AbstractGridLayoutableNode.class, FormNode.class, nodes);

		// True only when exactly one node was collected and that node is this box; an empty list
		// gives false.
		return (nodes.size() == 1) && (nodes.get(0) == this);
	}

	private boolean isSplitView() {
		String splitViewRendering = getStyleAttributeString(SPLIT_VIEW_RENDERING);
		// Split view needs horizontal orientation, the style value "yes" and exactly two children.
		// The null check comes before equals so a missing style gives false instead of throwing,
		// and a third child turns split view off.
		return this.getOrientation() == Orientation.HORIZONTAL && splitViewRendering != null
		        && splitViewRendering.equals("yes") && this.getChildCount() == 2;
	}

	/*****************************************************************************************
	 * Box sizing methods
	 *****************************************************************************************/

	@Override
	public final SizeAttribute getWidth() {
		// The declared width value is ignored and only its unit is kept. A horizontal box adds up
		// child widths, while a vertical box takes the widest child. For children of width 3 and 5
		// that gives 8 horizontally and 5 vertically, and a box with no children gives 0.
		int width = 0;
		for (AbstractGridLayoutableNode child : this.getChildren(AbstractGridLayoutableNode.class)) {
			if (mOrientation == Orientation.HORIZONTAL) {
				width += child.getWidth().getValue();
			} else {
				width = Math.max(width, child.getWidth().getValue());
			}
		}
		return new SizeAttribute(width,mAuiWidth.getUnit());
	}

	@Override
	public SizeAttribute getHeight() {
		// This mirrors getWidth across the axes. A vertical box adds up child heights, so children
		// of height 2 and 4 give 6, while a horizontal box gives 4. The declared height supplies
		// only the unit.
		int height = 0;
		for (AbstractGridLayoutableNode child : this.getChildren(AbstractGridLayoutableNode.class)) {
			if (mOrientation == Orientation.VERTICAL) {
				height += child.getHeight().getValue();
			} else {
				height = Math.max(height, child.getHeight().getValue());
			}
		}
		return new SizeAttribute(height,mAuiHeight.getUnit());
	}

	public final SizePolicy getSizePolicy() {
		// A box has no size policy of its own; this returns null, and hasSizePolicy agrees by
		// returning false.
		return null;
	}

	public final boolean hasSizePolicy() {
		return false;
	}

	@Override
	public int getGridWidthLayoutFlags() {
		// The base value 3 is combined by OR with the descendants' horizontal flexible flags, so
		// the two low bits are set no matter what the children report.
		int flags = 3;
		flags |= getDescendentFlexibleFlags(Orientation.HORIZONTAL);
		return flags;
	}

	@Override
	public int getGridHeightLayoutFlags() {
		// Same scheme as the width flags, but using the descendants' vertical flexible flags.
		int flags = 3;
		flags |= getDescendentFlexibleFlags(Orientation.VERTICAL);
		return flags;
	}

	@Override
	public int getGridMinimumWidth() {
		// The box imposes no minimum grid width; getGridMinimumHeight likewise returns 0.
		return 0;
	}

	@Override
	public int getGridMinimumHeight() {
		return 0;
	}
}
