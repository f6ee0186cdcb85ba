/*
 * Keeps a menu's attributes, which arrive as strings through setAttribute, converting each into a
 * typed field and recording that it was set, and turns them back into strings for getAttribute.
 * When the node is added, onAdded picks one of three controllers from the style and from whether
 * the parent has a FormNode child. refreshController repeats that choice later and swaps the
 * controller when the kind changes, then refreshes the child MenuActionNodes and calls
 * resetAttributes. Child actions can be looked up by qualified name or scanned for images.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractActionContainerController;
import com.torberex.gma.client.controllers.ActionBarMenuController;
import com.torberex.gma.client.controllers.DialogMenuController;
import com.torberex.gma.client.controllers.ListMenuController;
import com.torberex.gma.core.android.Log;

import java.util.HashMap;

public final class MenuNode extends AbstractNode implements IActionContainerNode {

	/**
	 * Maps the menu style strings to constants; fromDvmName turns any name it does not know into
	 * DEFAULT.
	 */
	public enum MenuStyle {
		DEFAULT("default"),
		DIALOG("dialog"),
		POPUP("popup"),
		WINMSG("winmsg");

		/**
		 * Filled once in the static block below, keyed by each constant's getDvmName, so "popup"
		 * maps to POPUP.
		 */
		private static final HashMap<String, MenuStyle>	mLookup	= new HashMap<String, MenuStyle>();

		static {
			for (final MenuStyle attr : MenuStyle.values()) {
				MenuStyle.mLookup.put(attr.getDvmName(), attr);
			}
		}

		private final String	mDvmName;

		private MenuStyle(final String name) {
			this.mDvmName = name;
		}

		public final String getDvmName() {
			return this.mDvmName;
		}

		/**
		 * Lookup is case-sensitive, so "Dialog" yields DEFAULT; HashMap accepts a null key, so a
		 * null name also yields DEFAULT instead of throwing.
		 */
		public static MenuStyle fromDvmName(final String name) {
			Log.v("public MenuStyle fromDvmName(name='", name, "')");
			final MenuStyle menuStyle = MenuStyle.mLookup.get(name);
			return menuStyle == null ? MenuStyle.DEFAULT : menuStyle;
		}

	}

	/**
	 * getAttributeTypes returns this same shared array, so a change made by any caller is seen by
	 * every MenuNode.
	 */
	private static final AttributeType[]	mAttributeTypes	= new AttributeType[] {
			AttributeType.ACTIVE,
			AttributeType.COMMENT,
			AttributeType.HIDDEN,
			AttributeType.IMAGE,
			AttributeType.NAME,
			AttributeType.PARENT,
			AttributeType.POS_Y,
			AttributeType.SELECTION,
			AttributeType.STYLE,
			AttributeType.TAG,
			AttributeType.TEXT				};

	/**
	 * Defaults that hold until setAttribute stores a value; each field is paired with a flag
	 * below.
	 */
	private boolean							mAuiActive		= false;
	private String							mAuiComment		= "";
	private Visibility						mAuiHidden		= Visibility.VISIBLE;
	private String							mAuiImage		= "";
	private String							mAuiName		= "";
	private int								mAuiParent		= 0;
	private int								mAuiPosY		= 0;
	private String							mAuiSelection	= "";
	private MenuStyle						mAuiStyle		= MenuStyle.DEFAULT;
	private String							mAuiTag			= "";
	private String							mAuiText		= "";

	/**
	 * A flag becomes true the first time its attribute is set, even if the value equals the
	 * default, and nothing shown clears it. hasAttribute reports these flags.
	 */
	private boolean							mHasAuiActive	= false;
	private boolean							mHasAuiComment	= false;
	private boolean							mHasAuiHidden	= false;
	private boolean							mHasAuiImage	= false;
	private boolean							mHasAuiName		= false;
	private boolean							mHasAuiParent	= false;
	private boolean							mHasAuiPosY		= false;
	private boolean							mHasAuiSelection= false;
	private boolean							mHasAuiStyle	= false;
	private boolean							mHasAuiTag		= false;
	private boolean							mHasAuiText		= false;

	/**
	 * Only changed through setAlreadyAdded; nothing else in this class reads it.
	 */
	private boolean							mAlreadyAdded	= false;

	/**
	 * Stays null until onAdded runs, so getController returns null before then.
	 */
	private AbstractActionContainerController	mActionContainerController;

	public MenuNode(final Application app, final int idRef, final AbstractNode parent) {
		super(app, idRef, parent);
		Log.v("public MenuNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType() {
		return NodeType.MENU;
	}

	@Override
	public AttributeType[] getAttributeTypes() {
		return MenuNode.mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(final AttributeType attr) {
		// Answers for the eleven menu attributes and hands every other type to the superclass.
		switch (attr) {
		case ACTIVE:
			return this.mHasAuiActive;
		case COMMENT:
			return this.mHasAuiComment;
		case HIDDEN:
			return this.mHasAuiHidden;
		case IMAGE:
			return this.mHasAuiImage;
		case NAME:
			return this.mHasAuiName;
		case PARENT:
			return this.mHasAuiParent;
		case POS_Y:
			return this.mHasAuiPosY;
		case SELECTION:
			return this.mHasAuiSelection;
		case STYLE:
			return this.mHasAuiStyle;
		case TAG:
			return this.mHasAuiTag;
		case TEXT:
			return this.mHasAuiText;
		default: return super.hasAttribute(attr);
		}
	}

	@Override
	public final String getAttribute(final AttributeType attr) {
		switch (attr) {
		case ACTIVE:
			// ACTIVE is written back as "1" or "0", so a stored "5" reads back as "1"; PARENT and
			// POS_Y come out as decimal strings.
			return this.mAuiActive ? "1" : "0";
		case COMMENT:
			return this.mAuiComment;
		case HIDDEN:
			return this.mAuiHidden.getDvmName();
		case IMAGE:
			return this.mAuiImage;
		case NAME:
			return this.mAuiName;
		case PARENT:
			return Integer.toString(this.mAuiParent);
		case POS_Y:
			return Integer.toString(this.mAuiPosY);
		case SELECTION:
			return this.mAuiSelection;
		case STYLE:
			return this.mAuiStyle.getDvmName();
		case TAG:
			return this.mAuiTag;
		case TEXT:
			return this.mAuiText;
		default: return super.getAttribute(attr);
		}
	}

	@Override
	public void setAttribute(final AttributeType attr, final String value) {
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

		// For ACTIVE, PARENT and POS_Y, Integer.parseInt throws NumberFormatException on input
		// such as "" or "abc". The throw happens before the flag is set and before
		// super.setAttribute runs, so neither is reached. An unknown STYLE string still sets the
		// flag, giving hasAuiStyle() true with the DEFAULT style.
		switch (attr) {
		case ACTIVE:
			this.mAuiActive = Integer.parseInt(value) != 0;
			this.mHasAuiActive = true;
			break;
		case COMMENT:
			this.mAuiComment = value;
			this.mHasAuiComment = true;
			break;
		case HIDDEN:
			this.mAuiHidden = Visibility.fromDvmName(value);
			this.mHasAuiHidden = true;
			break;
		case IMAGE:
			this.mAuiImage = value;
			this.mHasAuiImage = true;
			break;
		case NAME:
			this.mAuiName = value;
			this.mHasAuiName = true;
			break;
		case PARENT:
			this.mAuiParent = Integer.parseInt(value);
			this.mHasAuiParent = true;
			break;
		case POS_Y:
			this.mAuiPosY = Integer.parseInt(value);
			this.mHasAuiPosY = true;
			break;
		case SELECTION:
			this.mAuiSelection = value;
			this.mHasAuiSelection = true;
			break;
		case STYLE:
			this.mAuiStyle = MenuStyle.fromDvmName(value);
			this.mHasAuiStyle = true;
			break;
		case TAG:
			this.mAuiTag = value;
			this.mHasAuiTag = true;
			break;
		case TEXT:
			this.mAuiText = value;
			this.mHasAuiText = true;
			break;
		default:
			break;
		}

		// Runs for every attribute, including those handled above, after the local field has been
		// updated.
		super.setAttribute(attr, value);
	}

	/**
	 * @return the auiActive
	 */
	public final boolean isAuiActive() {
		return this.mAuiActive;
	}

	/**
	 * @return the auiComment
	 */
	public final String getAuiComment() {
		return this.mAuiComment;
	}

	/**
	 * @return the auiHidden
	 */
	public final Visibility getAuiHidden() {
		return this.mAuiHidden;
	}

	/**
	 * @return the auiImage
	 */
	public final String getAuiImage() {
		return this.mAuiImage;
	}

	/**
	 * @return the auiName
	 */
	@Override
	public final String getAuiName() {
		return this.mAuiName;
	}

	/**
	 * @return the auiParent
	 */
	public final int getAuiParent() {
		return this.mAuiParent;
	}

	/**
	 * @return the auiPosY
	 */
	public final int getAuiPosY() {
		return this.mAuiPosY;
	}

	/**
	 * @return the auiSelection
	 */
	public final String getAuiSelection() {
		return this.mAuiSelection;
	}

	/**
	 * @return the auiStyle
	 */
	public final MenuStyle getAuiStyle() {
		return this.mAuiStyle;
	}

	/**
	 * @return the auiTag
	 */
	public final String getAuiTag() {
		return this.mAuiTag;
	}

	/**
	 * @return the auiText
	 */
	public final String getAuiText() {
		return this.mAuiText;
	}

	/**
	 * @return the hasAuiActive
	 */
	public final boolean hasAuiActive() {
		return this.mHasAuiActive;
	}

	/**
	 * @return the hasAuiComment
	 */
	public final boolean hasAuiComment() {
		return this.mHasAuiComment;
	}

	/**
	 * @return the hasAuiHidden
	 */
	public final boolean hasAuiHidden() {
		return this.mHasAuiHidden;
	}

	/**
	 * @return the hasAuiImage
	 */
	public final boolean hasAuiImage() {
		return this.mHasAuiImage;
	}

	/**
	 * @return the hasAuiName
	 */
	@Override
	public final boolean hasAuiName() {
		return this.mHasAuiName;
	}

	/**
	 * @return the hasAuiParent
	 */
	public final boolean hasAuiParent() {
		return this.mHasAuiParent;
	}

	/**
	 * @return the hasAuiPosY
	 */
	public final boolean hasAuiPosY() {
		return this.mHasAuiPosY;
	}

	/**
	 * @return the hasAuiSelection
	 */
	public final boolean hasAuiSelection() {
		return this.mHasAuiSelection;
	}

	/**
	 * @return the hasAuiStyle
	 */
	public final boolean hasAuiStyle() {
		return this.mHasAuiStyle;
	}

	/**
	 * @return the hasAuiTag
	 */
	public final boolean hasAuiTag() {
		return this.mHasAuiTag;
	}

	/**
	 * @return the hasAuiText
	 */
	public final boolean hasAuiText() {
		return this.mHasAuiText;
	}

	/**
	 * @return the alreadyAdded
	 */
	public final boolean isAlreadyAdded() {
		return this.mAlreadyAdded;
	}

	/**
	 * @param value the alreadyAdded to set
	 */
	public void setAlreadyAdded(final boolean value) {
		Log.v("public void setAlreadyAdded(value='", value, "')");
		this.mAlreadyAdded = value;
	}

	@Override
	public final void onAdded() {
		Log.v("public void onAdded()");
		// The style only counts if it was set explicitly; DIALOG, WINMSG and POPUP all share the
		// dialog controller.
		if (this.hasAuiStyle() && (this.getAuiStyle() == MenuStyle.DIALOG || this.getAuiStyle() == MenuStyle.WINMSG || this.getAuiStyle() == MenuStyle.POPUP)) {
			// Dialog menu
			this.mActionContainerController = new DialogMenuController(this);
		} else if (this.getParent() != null && this.getParent().getFirstChild(FormNode.class) != null) {
			// Optional ActionBar
			this.mActionContainerController = new ActionBarMenuController(this);
		} else {
			// Menu list
			this.mActionContainerController = new ListMenuController(this);
		}
	}

	@Override
	public final AbstractActionContainerController getController() {
		return this.mActionContainerController;
	}

	/**
	 * Repeats the choice made in onAdded but replaces the controller only when its kind differs.
	 * Unlike onAdded, a non-dialog style reaches getParent() without a null check, so that case
	 * needs a parent.
	 */
	public final void refreshController() {
		Log.v("public void refreshController()");
		boolean controllerRefreshed = false;
		if (this.hasAuiStyle() && (this.getAuiStyle() == MenuStyle.DIALOG || this.getAuiStyle() == MenuStyle.WINMSG || this.getAuiStyle() == MenuStyle.POPUP)) {
			if (!(this.mActionContainerController instanceof DialogMenuController)) {
				this.mActionContainerController = new DialogMenuController(this);
				controllerRefreshed = true;
			}
		} else if (this.getParent().getFirstChild(FormNode.class) != null) {
			if (!(this.mActionContainerController instanceof ActionBarMenuController)) {
				// Only a change from list to action bar detaches the old controller's view from
				// this node's parent view.
				if (this.mActionContainerController instanceof ListMenuController) {
					this.mActionContainerController.removeViewFromParent(this, this.mActionContainerController.getView());
				}
				this.mActionContainerController = new ActionBarMenuController(this);
				controllerRefreshed = true;
			}
		} else {
			if (!(this.mActionContainerController instanceof ListMenuController)) {
				this.mActionContainerController = new ListMenuController(this);
				controllerRefreshed = true;
			}
		}
		// Children are refreshed before resetAttributes is called; if the controller kind did not
		// change, neither step runs.
		if (controllerRefreshed) {
			for (final MenuActionNode menuActionNode : this.getChildren(MenuActionNode.class)) {
				menuActionNode.refreshController();
			}
			this.resetAttributes();
		}
	}

	/**
	 * Returns the first child whose qualified action name equals actionName, or null if no child
	 * matches or there are no children.
	 */
	@Override
	public IMenuActionNode getActionNode(final String actionName) {
		for (final IMenuActionNode action : this.getChildren(IMenuActionNode.class)) {
			if (action.getQualifiedActionName().equals(actionName)) {
				return action;
			}
		}

		return null;
	}

	/**
	 * Looks only at MenuActionNode children and stops at the first one whose image attribute has
	 * been set, even if it was set to an empty string.
	 */
	@Override
	public boolean containsActionWithImage() {
		Log.v("public boolean containsActionWithImage()");

		for (final MenuActionNode action : this.getChildren(MenuActionNode.class)) {
			if (action.hasAuiImage()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirrors the ACTIVE attribute, so it stays false until ACTIVE is set to a nonzero number.
	 */
	@Override
	public boolean isActive() {
		return this.mAuiActive;
	}
}
