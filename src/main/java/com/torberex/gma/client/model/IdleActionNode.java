/*
 * Model node for an idle or timer action that holds hidden, name, tag, timeout and is-timer
 * attributes, each with a flag recording that setAttribute stored it. Attributes arrive as strings
 * through setAttribute, are parsed into typed fields, and are read back as strings through
 * getAttribute; types this node does not handle go to AbstractNode. When the node is added,
 * onAdded picks a TimerActionController if the is-timer flag is set and an IdleActionController
 * otherwise, so IS_TIMER must be set before onAdded runs. The action methods report the node as
 * always active with no text, and use the name as plain name, qualified name and text.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractIdleActionController;
import com.torberex.gma.client.controllers.IdleActionController;
import com.torberex.gma.client.controllers.TimerActionController;
import com.torberex.gma.core.android.Log;

public final class IdleActionNode extends AbstractNode implements IBackgroundActionNode {
	private Visibility mAuiHidden = Visibility.VISIBLE;
	private String mAuiName = "";
	private String mAuiTag = "";
	private int mAuiTimeout = 0;
	private boolean mAuiIsTimer = false;
	private boolean mHasAuiHidden = false;
	private boolean mHasAuiName = false;
	private boolean mHasAuiTag = false;
	private boolean mHasAuiTimeout = false;
	private boolean mHasAuiIsTimer = false;

	/**
	 * Null until onAdded runs, so getController returns null before the node is added.
	 */
	private AbstractIdleActionController mIdleActionController;

	public final Visibility getAuiHidden() {
		return mAuiHidden;
	}

	public final String getAuiName() {
		return mAuiName;
	}

	public final String getAuiTag() {
		return mAuiTag;
	}

	public final int getAuiTimeout() {
		return mAuiTimeout;
	}

	public final boolean isAuiTimer() {
		return mAuiIsTimer;
	}

	public final boolean hasAuiHidden() {
		return mHasAuiHidden;
	}

	public final boolean hasAuiName() {
		return mHasAuiName;
	}

	public final boolean hasAuiTag() {
		return mHasAuiTag;
	}

	public final boolean hasAuiTimeout() {
		return mHasAuiTimeout;
	}

	public final boolean hasAuiIsTimer() {
		return mHasAuiIsTimer;
	}

	@Override
	public final NodeType getType() {
		return NodeType.IDLE_ACTION;
	}

	/**
	 * These are the attribute types this node handles itself; the same static array is shared by
	 * all instances and returned to every caller.
	 */
	private static final AttributeType[] mAttributeTypes = new AttributeType[]{
			AttributeType.HIDDEN, 
			AttributeType.NAME, 
			AttributeType.TAG, 
			AttributeType.TIMEOUT,
			AttributeType.IS_TIMER};
	
	@Override
	public AttributeType[] getAttributeTypes(){
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(AttributeType attr) {
		switch (attr) {
		case HIDDEN:
				return mHasAuiHidden ;
		case NAME:
				return mHasAuiName ;
		case TAG:
				return mHasAuiTag ;
		case TIMEOUT:
				return mHasAuiTimeout ;
		case IS_TIMER:
				return mHasAuiIsTimer ;
		default:
				return super.hasAttribute(attr);
		}
	}

	@Override
	public final String getAttribute(AttributeType attr) {
		switch (attr) {
		case HIDDEN:
				// If HIDDEN was never set, this returns the name of the initial VISIBLE value.
				return mAuiHidden.getDvmName() ;
		case NAME:
				return mAuiName ;
		case TAG:
				return mAuiTag ;
		case TIMEOUT:
				// The timeout starts at 0, so an unset timeout reads back as "0".
				return Integer.toString(mAuiTimeout) ;
		case IS_TIMER:
				// Encodes the flag as "1" or "0", which setAttribute parses back to the same flag.
				return mAuiIsTimer?"1":"0" ;
		default:
				return super.getAttribute(attr);
		}
	}

	@Override
	public void setAttribute(AttributeType attr, String value) {
		Log.v("public void setAttribute(attr='",attr,"', value='",value,"')");
		switch (attr) {
		case HIDDEN:
			this.mAuiHidden = Visibility.fromDvmName(value);
			mHasAuiHidden = true;
			break;
		case NAME:
			this.mAuiName = value;
			mHasAuiName = true;
			break;
		case TAG:
			this.mAuiTag = value;
			mHasAuiTag = true;
			break;
		case TIMEOUT:
			// Integer.parseInt throws NumberFormatException on non-numeric input. The field and
			// its has-flag then stay unchanged, and the super call is skipped.
			this.mAuiTimeout = Integer.parseInt(value);
			mHasAuiTimeout = true;
			break;
		case IS_TIMER:
			final int auiTimer = Integer.parseInt(value);
			// Any nonzero number counts as true, so both "2" and "-1" set the timer flag; only a
			// value that parses to 0 clears it.
			this.mAuiIsTimer = auiTimer != 0 ? true : false;
			mHasAuiIsTimer = true;
			break;
		default:
			break;
		}
		// Every attribute, including the ones handled above, is also passed on to AbstractNode.
		super.setAttribute(attr, value);
	}

	
	public IdleActionNode(Application app, int idRef, AbstractNode parent) {
		super(app, idRef, parent);
		Log.v("public IdleActionNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final void onAdded() {
		Log.v("public void onAdded()");
		// The controller type is fixed here from the current timer flag. A later IS_TIMER change
		// through setAttribute does not replace the controller.
		if (isAuiTimer()) {
			mIdleActionController = new TimerActionController(this);
		} else {
			mIdleActionController = new IdleActionController(this);
		}
	}
	
	@Override
	public AbstractIdleActionController getController() {
		return mIdleActionController;
	}

	@Override
	public boolean isActionActive() {
		// Reported active unconditionally, whatever the hidden attribute holds.
		return true;
	}

	@Override
	public boolean hasActionName() {
		return mHasAuiName;
	}

	@Override
	public boolean hasActionText() {
		return false;
	}

	@Override
	public String getActionName() {
		return mAuiName;
	}

	@Override
	public String getQualifiedActionName() {
		return mAuiName;
	}

	@Override
	public String getActionText() {
		// There is no separate text attribute, so the name doubles as the action text, even though
		// hasActionText returns false.
		return mAuiName;
	}

}
