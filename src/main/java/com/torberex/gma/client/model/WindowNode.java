/*
 * Models one window in the client's node tree. Each supported attribute is kept as a typed field
 * plus a "has" flag: setAttribute parses incoming strings into those fields, and getAttribute
 * turns them back into strings. When the node is added, it picks its controller from the window
 * type and name gathered so far. The rest of the class uses the node's children and its parent to
 * find the active action container, a dialog's "dialogtouched" action, and whether this window may
 * show actions, which depends on an optional split-view controller.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.PromptController;
import com.torberex.gma.client.controllers.WindowController;
import com.torberex.gma.client.controllers.WindowSplitViewController;
import com.torberex.gma.core.android.Log;

/**
 * Only the attribute types listed in mAttributeTypes get local storage here; every other type is
 * handled by AbstractNode through the default branches below.
 */
public final class WindowNode extends AbstractNode {

	/**
	 * The {@link AttributeType}s supported by this node.
	 */
	private static final AttributeType[] mAttributeTypes = new AttributeType[] {
		AttributeType.BLINK,
		AttributeType.BOLD,
		AttributeType.BORDER,
		AttributeType.COLOR,
		AttributeType.COMMENT_LINE,
		AttributeType.COMMENT_LINE_HIDDEN,
		AttributeType.DIM,
		AttributeType.ERROR_LINE,
		AttributeType.FORM_LINE,
		AttributeType.GRID_HEIGHT,
		AttributeType.GRID_WIDTH,
		AttributeType.HEIGHT,
		AttributeType.IMAGE,
		AttributeType.IS_PASSWORD,
		AttributeType.MENU_LINE,
		AttributeType.MESSAGE_LINE,
		AttributeType.NAME,
		AttributeType.PARENT,
		AttributeType.POS_X,
		AttributeType.POS_Y,
		AttributeType.PROMPT_LINE,
		AttributeType.REVERSE,
		AttributeType.STYLE,
		AttributeType.TAG,
		AttributeType.TEXT,
		AttributeType.UNDERLINE,
		AttributeType.WIDTH,
		AttributeType.WINDOW_TYPE,
	};

	/**
	 * Constructor to create {@link WindowNode} instances.
	 * 
	 * @param app
	 *            the {@link Application} instance
	 * @param idRef
	 *            the identifier of this node
	 * @param parent
	 *            the parent of this node
	 */
	public WindowNode(final Application app,
			final int idRef,
			final AbstractNode parent) {
		// The parent is handed to AbstractNode, and isCurrentWindow later casts getParent() to
		// UserInterfaceNode, so a window is expected to hang directly under the user-interface
		// node.
		super(app, idRef, parent);
		Log.v("public WindowNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	// -------------------------------------------------------------
	// Required overridden methods
	// -------------------------------------------------------------

	@Override
	public final NodeType getType() {
		return NodeType.WINDOW;
	}

	@Override
	public AttributeType[] getAttributeTypes() {
		// The same static array goes to every caller and every WindowNode, so changing one of its
		// elements would change the reported attribute set for all windows.
		return mAttributeTypes;
	}

	// -------------------------------------------------------------
	// Retrieval of attributes
	// -------------------------------------------------------------

	@Override
	public final boolean hasAttribute(final AttributeType attr) {
		// A case returns true only once setAttribute has received that type, so it tells a default
		// value apart from one the server actually sent.
		switch (attr) {
			case BLINK: return mHasAuiBlink;
			case BOLD: return mHasAuiBold;
			case BORDER: return mHasAuiBorder;
			case COLOR: return mHasAuiColor;
			case COMMENT_LINE: return mHasAuiCommentLine;
			case COMMENT_LINE_HIDDEN: return mHasAuiCommentLineHidden;
			case DIM: return mHasAuiDim;
			case ERROR_LINE: return mHasAuiErrorLine;
			case FORM_LINE: return mHasAuiFormLine;
			case GRID_HEIGHT: return mHasAuiGridHeight;
			case GRID_WIDTH: return mHasAuiGridWidth;
			case HEIGHT: return mHasAuiHeight;
			case IMAGE: return mHasAuiImage;
			case IS_PASSWORD: return mHasAuiIsPassword;
			case MENU_LINE: return mHasAuiMenuLine;
			case MESSAGE_LINE: return mHasAuiMessageLine;
			case NAME: return mHasAuiName;
			case PARENT: return mHasAuiParent;
			case POS_X: return mHasAuiPosX;
			case POS_Y: return mHasAuiPosY;
			case PROMPT_LINE: return mHasAuiPromptLine;
			case REVERSE: return mHasAuiReverse;
			case STYLE: return mHasAuiStyle;
			case TAG: return mHasAuiTag;
			case TEXT: return mHasAuiText;
			case UNDERLINE: return mHasAuiUnderline;
			case WIDTH: return mHasAuiWidth;
			case WINDOW_TYPE: return mHasAuiWindowType;
			// Types outside this node's list fall through to AbstractNode's own bookkeeping.
			default: return super.hasAttribute(attr);
		}
	}

	@Override
	public final String getAttribute(final AttributeType attr) {
		// Booleans come back as "1" or "0", ints in decimal, Color and WindowType through
		// getDvmName, and sizes through SizeAttribute.toString. Unset attributes still return
		// their defaults: GRID_WIDTH reads "1" and PARENT reads "-1" before any set, so callers
		// should check hasAttribute first.
		switch (attr) {
			// This mirrors setAttribute's parsing, so a stored "5" comes back as "1": any non-zero
			// value collapses to true.
			case BLINK: return mAuiBlink ? "1" : "0";
			case BOLD: return mAuiBold ? "1" : "0";
			case BORDER: return mAuiBorder ? "1" : "0";
			case COLOR: return mAuiColor.getDvmName();
			case COMMENT_LINE: return Integer.toString(mAuiCommentLine);
			case COMMENT_LINE_HIDDEN: return Integer.toString(mAuiCommentLineHidden);
			case DIM: return mAuiDim ? "1" : "0";
			case ERROR_LINE: return Integer.toString(mAuiErrorLine);
			case FORM_LINE: return Integer.toString(mAuiFormLine);
			case GRID_HEIGHT: return Integer.toString(mAuiGridHeight);
			case GRID_WIDTH: return Integer.toString(mAuiGridWidth);
			case HEIGHT: return mAuiHeight.toString();
			case IMAGE: return mAuiImage;
			case IS_PASSWORD: return mAuiIsPassword ? "1" : "0";
			case MENU_LINE: return Integer.toString(mAuiMenuLine);
			case MESSAGE_LINE: return Integer.toString(mAuiMessageLine);
			case NAME: return mAuiName;
			case PARENT: return Integer.toString(mAuiParent);
			case POS_X: return Integer.toString(mAuiPosX);
			case POS_Y: return Integer.toString(mAuiPosY);
			case PROMPT_LINE: return Integer.toString(mAuiPromptLine);
			case REVERSE: return mAuiReverse ? "1" : "0";
			case STYLE: return mAuiStyle;
			case TAG: return mAuiTag;
			case TEXT: return mAuiText;
			case UNDERLINE: return mAuiUnderline ? "1" : "0";
			case WIDTH: return mAuiWidth.toString();
			case WINDOW_TYPE: return mAuiWindowType.getDvmName();
			default: return super.getAttribute(attr);
		}
	}

	// -------------------------------------------------------------
	// Specialized Implementation Objects
	// -------------------------------------------------------------

	private boolean mAuiBlink = false;
	/**
	 * These defaults are what getters and getAttribute report until the matching attribute is set.
	 */
	private boolean mAuiBold = false;
	private boolean mAuiBorder = false;
	private Color   mAuiColor = Color.BLACK;
	private int     mAuiCommentLine = 0;
	private int     mAuiCommentLineHidden = 0;
	private boolean mAuiDim = false;
	private int     mAuiErrorLine = 0;
	private int     mAuiFormLine = 0;
	/**
	 * Grid height and width start at 1 rather than 0, unlike the other integer attributes.
	 */
	private int     mAuiGridHeight = 1;
	private int     mAuiGridWidth = 1;
	/**
	 * A default SizeAttribute is created up front, so getAuiHeight and getAuiWidth never return
	 * null, even before HEIGHT or WIDTH arrives.
	 */
	private SizeAttribute mAuiHeight = new SizeAttribute();
	private String  mAuiImage = "";
	private boolean mAuiIsPassword = false;
	private int     mAuiMenuLine = 0;
	private int     mAuiMessageLine = 0;
	private String  mAuiName = "";
	/**
	 * -1 is the default parent reference, distinct from any value a successful PARENT set has
	 * supplied.
	 */
	private int     mAuiParent = -1;
	private int     mAuiPosX = 0;
	private int     mAuiPosY = 0;
	private int     mAuiPromptLine = 0;
	private boolean mAuiReverse = false;
	private String  mAuiStyle = "";
	private String  mAuiTag = "";
	private String  mAuiText = "";
	private boolean mAuiUnderline = false;
	private SizeAttribute mAuiWidth = new SizeAttribute();
	/**
	 * A window counts as NORMAL until WINDOW_TYPE is received, and onAdded relies on this value.
	 */
	private WindowType mAuiWindowType = WindowType.NORMAL;

	/**
	 * Nothing in this class resets these flags, so once an attribute is set it stays reported as
	 * present for the node's lifetime.
	 */
	private boolean mHasAuiBlink = false;
	private boolean mHasAuiBold = false;
	private boolean mHasAuiBorder = false;
	private boolean mHasAuiColor = false;
	private boolean mHasAuiCommentLine = false;
	private boolean mHasAuiCommentLineHidden = false;
	private boolean mHasAuiDim = false;
	private boolean mHasAuiErrorLine = false;
	private boolean mHasAuiFormLine = false;
	private boolean mHasAuiGridHeight = false;
	private boolean mHasAuiGridWidth = false;
	private boolean mHasAuiHeight = false;
	private boolean mHasAuiImage = false;
	private boolean mHasAuiIsPassword = false;
	private boolean mHasAuiMenuLine = false;
	private boolean mHasAuiMessageLine = false;
	private boolean mHasAuiName = false;
	private boolean mHasAuiParent = false;
	private boolean mHasAuiPosX = false;
	private boolean mHasAuiPosY = false;
	private boolean mHasAuiPromptLine = false;
	private boolean mHasAuiReverse = false;
	private boolean mHasAuiStyle = false;
	private boolean mHasAuiTag = false;
	private boolean mHasAuiText = false;
	private boolean mHasAuiUnderline = false;
	private boolean mHasAuiWidth = false;
	private boolean mHasAuiWindowType = false;

	/**
	 * @param aAttr the AttributeType to set.
	 * @param aValue the value to set.
	 */
	@Override
	public void setAttribute(final AttributeType aAttr, final String aValue) {
		// Numeric and boolean types go through Integer.parseInt. A non-numeric or null value
		// throws NumberFormatException before the flag is set and before super.setAttribute runs,
		// so the old value stays in place.
		Log.v("public void setAttribute(attr='", aAttr, "', value='", aValue, "')");
		switch (aAttr) {
			case BLINK:
				// Any non-zero integer counts as true: "1", "2" and "-1" all enable blink, and
				// only "0" disables it.
				mAuiBlink = Integer.parseInt(aValue) != 0;
				mHasAuiBlink = true;
				break;
			case BOLD:
				mAuiBold = Integer.parseInt(aValue) != 0;
				mHasAuiBold = true;
				break;
			case BORDER:
				mAuiBorder = Integer.parseInt(aValue) != 0;
				mHasAuiBorder = true;
				break;
			case COLOR:
				mAuiColor = Color.fromDvmName(aValue);
				mHasAuiColor = true;
				break;
			case COMMENT_LINE:
				mAuiCommentLine = Integer.parseInt(aValue);
				mHasAuiCommentLine = true;
				break;
			case COMMENT_LINE_HIDDEN:
				mAuiCommentLineHidden = Integer.parseInt(aValue);
				mHasAuiCommentLineHidden = true;
				break;
			case DIM:
				mAuiDim = Integer.parseInt(aValue) != 0;
				mHasAuiDim = true;
				break;
			case ERROR_LINE:
				mAuiErrorLine = Integer.parseInt(aValue);
				mHasAuiErrorLine = true;
				break;
			case FORM_LINE:
				mAuiFormLine = Integer.parseInt(aValue);
				mHasAuiFormLine = true;
				break;
			case GRID_HEIGHT:
				mAuiGridHeight = Integer.parseInt(aValue);
				mHasAuiGridHeight = true;
				break;
			case GRID_WIDTH:
				mAuiGridWidth = Integer.parseInt(aValue);
				mHasAuiGridWidth = true;
				break;
			case HEIGHT:
				// A new SizeAttribute replaces the old one rather than being updated in place, so
				// a reference taken earlier from getAuiHeight keeps the previous size.
				mAuiHeight = new SizeAttribute(aValue);
				mHasAuiHeight = true;
				break;
			case IMAGE:
				// String attributes are stored exactly as received, without trimming or
				// validation.
				mAuiImage = aValue;
				mHasAuiImage = true;
				break;
			case IS_PASSWORD:
				mAuiIsPassword = Integer.parseInt(aValue) != 0;
				mHasAuiIsPassword = true;
				break;
			case MENU_LINE:
				mAuiMenuLine = Integer.parseInt(aValue);
				mHasAuiMenuLine = true;
				break;
			case MESSAGE_LINE:
				mAuiMessageLine = Integer.parseInt(aValue);
				mHasAuiMessageLine = true;
				break;
			case NAME:
				// isPromptWindow reads this name, so it should be set before onAdded if the window
				// is meant to become a prompt.
				mAuiName = aValue;
				mHasAuiName = true;
				break;
			case PARENT:
				mAuiParent = Integer.parseInt(aValue);
				mHasAuiParent = true;
				break;
			case POS_X:
				mAuiPosX = Integer.parseInt(aValue);
				mHasAuiPosX = true;
				break;
			case POS_Y:
				mAuiPosY = Integer.parseInt(aValue);
				mHasAuiPosY = true;
				break;
			case PROMPT_LINE:
				mAuiPromptLine = Integer.parseInt(aValue);
				mHasAuiPromptLine = true;
				break;
			case REVERSE:
				mAuiReverse = Integer.parseInt(aValue) != 0;
				mHasAuiReverse = true;
				break;
			case STYLE:
				mAuiStyle = aValue;
				mHasAuiStyle = true;
				break;
			case TAG:
				mAuiTag = aValue;
				mHasAuiTag = true;
				break;
			case TEXT:
				mAuiText = aValue;
				mHasAuiText = true;
				break;
			case UNDERLINE:
				mAuiUnderline = Integer.parseInt(aValue) != 0;
				mHasAuiUnderline = true;
				break;
			case WIDTH:
				mAuiWidth = new SizeAttribute(aValue);
				mHasAuiWidth = true;
				break;
			case WINDOW_TYPE:
				// The window type decides the controller in onAdded and the split-view test in
				// isSplitViewFragment.
				mAuiWindowType = WindowType.fromDvmName(aValue);
				mHasAuiWindowType = true;
				break;
			// Types this node does not list only update the superclass.
			default:
				break;
		}
		// The superclass is called for every type, after the local field and flag are updated, so
		// it never runs ahead of this node's own state.
		super.setAttribute(aAttr, aValue);
	}

	/**
	 * @return the blink
	 */
	public final boolean isAuiBlink() {
		return mAuiBlink;
	}

	/**
	 * @return the bold
	 */
	public final boolean isAuiBold() {
		return mAuiBold;
	}

	/**
	 * @return the border
	 */
	public final boolean isAuiBorder() {
		return mAuiBorder;
	}

	/**
	 * @return the color
	 */
	public final Color getAuiColor() {
		return mAuiColor;
	}

	/**
	 * @return the commentLine
	 */
	public final int getAuiCommentLine() {
		return mAuiCommentLine;
	}

	/**
	 * @return the commentLineHidden
	 */
	public final int getAuiCommentLineHidden() {
		return mAuiCommentLineHidden;
	}

	/**
	 * @return the dim
	 */
	public final boolean isAuiDim() {
		return mAuiDim;
	}

	/**
	 * @return the errorLine
	 */
	public final int getAuiErrorLine() {
		return mAuiErrorLine;
	}

	/**
	 * @return the formLine
	 */
	public final int getAuiFormLine() {
		return mAuiFormLine;
	}

	/**
	 * @return the gridHeight
	 */
	public final int getAuiGridHeight() {
		return mAuiGridHeight;
	}

	/**
	 * @return the gridWidth
	 */
	public final int getAuiGridWidth() {
		return mAuiGridWidth;
	}

	/**
	 * @return the height
	 */
	public final SizeAttribute getAuiHeight() {
		// This returns the live object currently held, which a later HEIGHT set replaces.
		return mAuiHeight;
	}

	/**
	 * @return the image
	 */
	public final String getAuiImage() {
		return mAuiImage;
	}

	/**
	 * @return the isPassword
	 */
	public final boolean isAuiIsPassword() {
		return mAuiIsPassword;
	}

	/**
	 * @return the menuLine
	 */
	public final int getAuiMenuLine() {
		return mAuiMenuLine;
	}

	/**
	 * @return the messageLine
	 */
	public final int getAuiMessageLine() {
		return mAuiMessageLine;
	}

	/**
	 * @return the name
	 */
	public final String getAuiName() {
		return mAuiName;
	}

	/**
	 * @return the parent
	 */
	public final int getAuiParent() {
		return mAuiParent;
	}

	/**
	 * @return the posX
	 */
	public final int getAuiPosX() {
		return mAuiPosX;
	}

	/**
	 * @return the posY
	 */
	public final int getAuiPosY() {
		return mAuiPosY;
	}

	/**
	 * @return the promptLine
	 */
	public final int getAuiPromptLine() {
		return mAuiPromptLine;
	}

	/**
	 * @return the reverse
	 */
	public final boolean isAuiReverse() {
		return mAuiReverse;
	}

	/**
	 * @return the style
	 */
	public final String getAuiStyle() {
		return mAuiStyle;
	}

	/**
	 * @return the tag
	 */
	public final String getAuiTag() {
		return mAuiTag;
	}

	/**
	 * @return the text
	 */
	public final String getAuiText() {
		return mAuiText;
	}

	/**
	 * @return the underline
	 */
	public final boolean isAuiUnderline() {
		return mAuiUnderline;
	}
	
	/**
	 * @return the width
	 */
	public final SizeAttribute getAuiWidth() {
		return mAuiWidth;
	}

	/**
	 * @return the windowType
	 */
	public final WindowType getAuiWindowType() {
		return mAuiWindowType;
	}

	// -------------------------------------------------------------
	// Specialized has-value methods
	// -------------------------------------------------------------

	/**
	 * @return the mHasAuiBlink
	 */
	public final boolean hasAuiBlink() {
		return mHasAuiBlink;
	}

	/**
	 * @return the mHasAuiBold
	 */
	public final boolean hasAuiBold() {
		return mHasAuiBold;
	}

	/**
	 * @return the mHasAuiBorder
	 */
	public final boolean hasAuiBorder() {
		return mHasAuiBorder;
	}

	/**
	 * @return the mHasAuiColor
	 */
	public final boolean hasAuiColor() {
		return mHasAuiColor;
	}

	/**
	 * @return the mHasAuiCommentLine
	 */
	public final boolean hasAuiCommentLine() {
		return mHasAuiCommentLine;
	}

	/**
	 * @return the mHasAuiCommentLineHidden
	 */
	public final boolean hasAuiCommentLineHidden() {
		return mHasAuiCommentLineHidden;
	}

	/**
	 * @return the mHasAuiDim
	 */
	public final boolean hasAuiDim() {
		return mHasAuiDim;
	}

	/**
	 * @return the mHasAuiErrorLine
	 */
	public final boolean hasAuiErrorLine() {
		return mHasAuiErrorLine;
	}

	/**
	 * @return the mHasAuiFormLine
	 */
	public final boolean hasAuiFormLine() {
		return mHasAuiFormLine;
	}

	/**
	 * @return the mHasAuiGridHeight
	 */
	public final boolean hasAuiGridHeight() {
		return mHasAuiGridHeight;
	}

	/**
	 * @return the mHasAuiGridWidth
	 */
	public final boolean hasAuiGridWidth() {
		return mHasAuiGridWidth;
	}

	/**
	 * @return the mHasAuiHeight
	 */
	public final boolean hasAuiHeight() {
		return mHasAuiHeight;
	}

	/**
	 * @return the mHasAuiImage
	 */
	public final boolean hasAuiImage() {
		return mHasAuiImage;
	}

	/**
	 * @return the mHasAuiIsPassword
	 */
	public final boolean hasAuiIsPassword() {
		return mHasAuiIsPassword;
	}

	/**
	 * @return the mHasAuiMenuLine
	 */
	public final boolean hasAuiMenuLine() {
		return mHasAuiMenuLine;
	}

	/**
	 * @return the mHasAuiMessageLine
	 */
	public final boolean hasAuiMessageLine() {
		return mHasAuiMessageLine;
	}

	/**
	 * @return the mHasAuiName
	 */
	public final boolean hasAuiName() {
		return mHasAuiName;
	}

	/**
	 * @return the mHasAuiParent
	 */
	public final boolean hasAuiParent() {
		return mHasAuiParent;
	}

	/**
	 * @return the mHasAuiPosX
	 */
	public final boolean hasAuiPosX() {
		return mHasAuiPosX;
	}

	/**
	 * @return the mHasAuiPosY
	 */
	public final boolean hasAuiPosY() {
		return mHasAuiPosY;
	}

	/**
	 * @return the mHasAuiPromptLine
	 */
	public final boolean hasAuiPromptLine() {
		return mHasAuiPromptLine;
	}

	/**
	 * @return the mHasAuiReverse
	 */
	public final boolean hasAuiReverse() {
		return mHasAuiReverse;
	}

	/**
	 * @return the mHasAuiStyle
	 */
	public final boolean hasAuiStyle() {
		return mHasAuiStyle;
	}

	/**
	 * @return the mHasAuiTag
	 */
	public final boolean hasAuiTag() {
		return mHasAuiTag;
	}

	/**
	 * @return the mHasAuiText
	 */
	public final boolean hasAuiText() {
		return mHasAuiText;
	}

	/**
	 * @return the mHasAuiUnderline
	 */
	public final boolean hasAuiUnderline() {
		return mHasAuiUnderline;
	}

	/**
	 * @return the mHasAuiWidth
	 */
	public final boolean hasAuiWidth() {
		return mHasAuiWidth;
	}

	/**
	 * @return the mHasAuiWindowType
	 */
	public final boolean hasAuiWindowType() {
		return mHasAuiWindowType;
	}

	// -------------------------------------------------------------

	private WindowController mWindowController;

	/**
	 * Creates the controller of this node: a {@link PromptController} for a
	 * prompt window, a {@link WindowController} for any other window that is
	 * not a navigator, none otherwise.
	 */
	@Override
	public final void onAdded() {
		Log.v("public void onAdded()");

		// Window type and name are read once, at the moment the node is added. Setting WINDOW_TYPE
		// or NAME afterwards does not swap the controller.
		if ((mAuiWindowType != WindowType.NAVIGATOR) && (!isPromptWindow())) {
			mWindowController = new WindowController(this);
		} else if (isPromptWindow()) {
			// This branch tests only the name, so a NAVIGATOR window named "Prompt" still gets a
			// PromptController. A navigator with any other name leaves mWindowController null.
			mWindowController = new PromptController(this);
		}
	}

	@Override
	public WindowController getController() {
		// This can return null: before onAdded runs, and afterwards for a navigator that is not a
		// prompt.
		return mWindowController;
	}

	public IActionContainerNode getCurrentActionContainerNode() {
		// Children are checked in getChildren order, and the first active container wins. If
		// several are active, the later ones are never returned.
		for (IActionContainerNode actionContainer : getChildren(IActionContainerNode.class)) {
			if (actionContainer.isActive()) {
				return actionContainer;
			}
		}
		// null means no child container is currently active.
		return null;
	}

	/**
	 * Only direct DialogNode children, and their direct ActionNode children, are searched. The
	 * result is the first action that is both active and named exactly "dialogtouched".
	 */
	public ActionNode getDialogTouchedNode() {
		// Check Dialogs
		for(final DialogNode dialogNode : getChildren(DialogNode.class)) {
			for (ActionNode actionNode : dialogNode.getChildren(ActionNode.class)) {
				// The name comparison is case-sensitive, and an action that is inactive is skipped
				// even when its name matches.
				if (actionNode.isAuiActive() && actionNode.getAuiName().equals("dialogtouched")) {
					return actionNode;
				}
			}
		}
		// null when no dialog currently exposes an active "dialogtouched" action.
		return null;
	}

	// -------------------------------------------------------------

	public IMenuActionNode getActionNode(String actionName) {
		// Checks the active action container
		IActionContainerNode dialog = getCurrentActionContainerNode();

		// Only the active container is searched. An action held by an inactive dialog is not
		// found, and the result is null.
		if (dialog != null) {
			return dialog.getActionNode(actionName);
		}
		return null;
	}

	public boolean isSplitViewFragment() {
		// LEFT and RIGHT are the two types treated as halves of a split view. Every other window
		// type gives false.
		return (mAuiWindowType == WindowType.LEFT)|| (mAuiWindowType == WindowType.RIGHT);
	}

	public boolean isPromptWindow() {
		// The match is exact and case-sensitive: "prompt" or "Prompt " does not make a prompt
		// window.
		if (mAuiName.equals("Prompt")) {
			return true;
		}
		return false;
	}

	/**
	 * This stays null until setSplitViewController is called. canDisplayActions treats null as
	 * "not part of a split view".
	 */
	private WindowSplitViewController mSplitViewController = null;

	public WindowSplitViewController getSplitViewController() {
		return mSplitViewController;
	}
	
	public void setSplitViewController(WindowSplitViewController controller) {
		Log.v("public void setSplitViewController(controller='", controller, "')");
		// null is accepted here and returns canDisplayActions to its plain current-window check.
		mSplitViewController = controller;
	}
	
	public boolean isCurrentWindow() {
		// The parent must be a UserInterfaceNode, or this cast throws ClassCastException. The
		// window counts as current when the UI's current-window id equals this node's idRef.
		return ((UserInterfaceNode)getParent()).getAuiCurrentWindow() == getIdRef();
  }
	
	/**
	 * Three cases. With no split-view controller, actions show only on the current window. In
	 * portrait they also depend on being the current window. In landscape they follow the split
	 * view's visibility, so both visible halves can show actions at once.
	 */
	public boolean canDisplayActions() {
		Log.v("public boolean canDisplayActions()");
		WindowSplitViewController splitViewController = getSplitViewController();
		if (splitViewController != null) {
			// In portrait only one pane is presumably on screen at a time, so the current-window
			// test decides.
			if (splitViewController.isPortraitOrientation()) {
				return isCurrentWindow();
			} else {
				return splitViewController.isVisible();
			}
		}
		// Without a split view, this is the same test as the portrait case.
		return isCurrentWindow();
	}
}
