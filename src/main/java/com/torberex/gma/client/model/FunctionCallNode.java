/*
 * Models a function-call node that stores six call attributes: a system flag, module name, name,
 * parameter and return counts, and a tag, each with a flag telling whether it was set. Adding the
 * node creates a FunctionCallController whose callback turns a returned result or a raised error
 * into a FunctionCallEvent fired with this node as its source. Adding also raises the
 * application's wait-for-return flag, and removing the node clears it.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.FunctionCallController;
import com.torberex.gma.client.userevents.FunctionCallEvent;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.extension.v1.IFunctionCall;

public final class FunctionCallNode extends AbstractNode {
	public FunctionCallNode(Application app, int idRef, AbstractNode parent) {
		super(app, idRef, parent);
		Log.v("public FunctionCallNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType() { return NodeType.FUNCTION_CALL; }

	/**
	 * getAttributeTypes returns this same shared array. Each entry has a case in the three
	 * attribute switches below.
	 */
	private static final AttributeType[] sAttributeTypes = {
		AttributeType.IS_SYSTEM, AttributeType.MODULE_NAME, AttributeType.NAME,
		AttributeType.PARAM_COUNT, AttributeType.RETURN_COUNT, AttributeType.TAG
	};

	@Override
	public AttributeType[] getAttributeTypes() { return sAttributeTypes; }
	
	@Override
	public final boolean hasAttribute(AttributeType attr) {
		switch (attr) {
		case IS_SYSTEM: return mHasAuiIsSystem;
		case MODULE_NAME: return mHasAuiModuleName;
		case NAME: return mHasAuiName;
		case PARAM_COUNT: return mHasAuiParamCount;
		case RETURN_COUNT: return mHasAuiReturnCount;
		case TAG: return mHasAuiTag;
		default: return super.hasAttribute(attr);
		}
	}

	@Override
	public final String getAttribute(AttributeType attr) {
		switch (attr) {
		case IS_SYSTEM: return mAuiIsSystem ? "1" : "0";
		case MODULE_NAME: return mAuiModuleName;
		case NAME: return mAuiName;
		case PARAM_COUNT: return Integer.toString(mAuiParamCount);
		case RETURN_COUNT: return Integer.toString(mAuiReturnCount);
		case TAG: return mAuiTag;
		default: return super.getAttribute(attr);
		}
	}

	/**
	 * PARAM_COUNT "2" stores 2 and raises mHasAuiParamCount. Non-numeric text for IS_SYSTEM,
	 * PARAM_COUNT or RETURN_COUNT throws NumberFormatException before the flag is raised and
	 * before the base class is called.
	 */
	@Override
	public void setAttribute(AttributeType attr, String value) {
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

		switch (attr) {
		case IS_SYSTEM: mAuiIsSystem = Integer.parseInt(value) != 0; mHasAuiIsSystem = true; break;
		case MODULE_NAME: mAuiModuleName = value; mHasAuiModuleName = true; break;
		case NAME: mAuiName = value; mHasAuiName = true; break;
		case PARAM_COUNT: mAuiParamCount = Integer.parseInt(value); mHasAuiParamCount = true; break;
		case RETURN_COUNT: mAuiReturnCount = Integer.parseInt(value); mHasAuiReturnCount = true; break;
		case TAG: mAuiTag = value; mHasAuiTag = true; break;
		}

		// Forwarded for every attribute, so the base class also receives the ones handled above.
		super.setAttribute(attr, value);
	}

	private boolean mAuiIsSystem = false;
	private String mAuiModuleName = "";
	private String mAuiName = "";
	private int mAuiParamCount = 0;
	private int mAuiReturnCount = 0;
	private String mAuiTag = "";

	public final boolean isAuiIsSystem() { return mAuiIsSystem; }
	public final String getAuiModuleName() { return mAuiModuleName; }
	public final String getAuiName() { return mAuiName; }
	public final int getAuiParamCount() { return mAuiParamCount; }
	public final int getAuiReturnCount() { return mAuiReturnCount; }
	public final String getAuiTag() { return mAuiTag; }

	private boolean mHasAuiIsSystem = false;
	private boolean mHasAuiModuleName = false;
	private boolean mHasAuiName = false;
	private boolean mHasAuiParamCount = false;
	private boolean mHasAuiReturnCount = false;
	private boolean mHasAuiTag = false;

	public final boolean hasAuiIsSystem() { return mHasAuiIsSystem; }
	public final boolean hasAuiModuleName() { return mHasAuiModuleName; }
	public final boolean hasAuiName() { return mHasAuiName; }
	public final boolean hasAuiParamCount() { return mHasAuiParamCount; }
	public final boolean hasAuiReturnCount() { return mHasAuiReturnCount; }
	public final boolean hasAuiTag() { return mHasAuiTag; }

	@Override
	public final void onAdded() {
		Log.v("public void onAdded()");

		// The controller reports through this callback. Each call of either method builds and
		// fires its own event, so there is one event per report.
		mController = new FunctionCallController(this, new FunctionCallController.Callback() {
			@Override
			public void onReturnValue(IFunctionCall functionCall, FunctionCallEvent.Status status, Object... values) {
				Log.v("public void onReturnValue(functionCall='", functionCall, "', status='", status, "', values='", values, "')");

				// The event is built from this node, not from the IFunctionCall passed in, so
				// listeners receive the node as the source.
				FunctionCallEvent event = new FunctionCallEvent(FunctionCallNode.this);
				event.set(status, values);
				event.fire();
			}

			@Override
			public void onRaiseError(IFunctionCall functionCall, String message) {
				Log.v("public void onRaiseError(functionCall='", functionCall, "', message='", message, "')");

				// An error passes only its message to the event; no status or values are set here.
				FunctionCallEvent event = new FunctionCallEvent(FunctionCallNode.this);
				event.setError(message);
				event.fire();
			}
		});

		// Raised after the controller exists. Only onRemoved lowers it again, so the flag stays
		// set for as long as this node is in the tree.
		getApplication().setWaitForFunctionCallReturn(true);
	}

	@Override
	public final void onRemoved() {
		Log.v("public void onRemoved()");

		// Clears the flag raised in onAdded; the controller is left in mController.
		getApplication().setWaitForFunctionCallReturn(false);
	}

	/**
	 * Package-visible, and null until onAdded assigns it.
	 */
	FunctionCallController mController;

	/**
	 * Returns null if onAdded has not run yet.
	 */
	@Override
	public AbstractController getController() { return mController; }
}
