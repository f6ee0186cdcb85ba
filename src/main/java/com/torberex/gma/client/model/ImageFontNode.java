/*
 * Model node carrying name and href attributes, each with a flag that setAttribute sets once the
 * value is stored. String values come in through setAttribute and go out through getAttribute.
 * Types other than NAME and HREF are handed to AbstractNode, and every setAttribute call also
 * reaches AbstractNode. onAdded creates the ImageFontController, so getController returns null
 * until the node has been added.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.ImageFontController;
import com.torberex.gma.core.android.Log;

public final class ImageFontNode extends AbstractNode {
	private String mAuiName = "";
	private String mAuiHref = "";
	private boolean mHasAuiName = false;
	private boolean mHasAuiHref = false;

	/**
	 * Assigned in onAdded; each further onAdded call would replace it with a new controller.
	 */
	private ImageFontController mImageFontController;

	public final String getAuiName() {
		return mAuiName;
	}

	public final String getAuiHref() {
		return mAuiHref;
	}

	public final boolean hasAuiName() {
		return mHasAuiName;
	}

	public final boolean hasAuiHref() {
		return mHasAuiHref;
	}

	@Override
	public final NodeType getType() {
		return NodeType.IMAGE_FONT;
	}

	private static final AttributeType[] mAttributeTypes = new AttributeType[]{
			AttributeType.NAME,
			AttributeType.HREF
			};
	
	@Override
	public AttributeType[] getAttributeTypes(){
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(AttributeType attr) {
		switch (attr) {
		case NAME:
				return mHasAuiName ;
		case HREF:
				return mHasAuiHref ;
		default:
				return super.hasAttribute(attr);
		}
	}

	@Override
	public final String getAttribute(AttributeType attr) {
		switch (attr) {
		case NAME:
				return mAuiName ;
		case HREF:
				// Unset attributes return their initial field values; hasAttribute tells whether a
				// value was actually stored.
				return mAuiHref ;
		default:
				return super.getAttribute(attr);
		}
	}

	@Override
	public void setAttribute(AttributeType attr, String value) {
		Log.v("public void setAttribute(attr='",attr,"', value='",value,"')");
		switch (attr) {
		case NAME:
			this.mAuiName = value;
			mHasAuiName = true;
			break;
		case HREF:
			this.mAuiHref = value;
			mHasAuiHref = true;
			break;
		default:
			break;
		}
		super.setAttribute(attr, value);
		
	}

	public ImageFontNode(Application app, int idRef, AbstractNode parent) {
		super(app, idRef, parent);
		Log.v("public ImageFontNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final void onAdded() {
		Log.v("public void onAdded()");
		
		// The controller is built only here, after the node is added, so it can see any attributes
		// set earlier.
		mImageFontController = new ImageFontController(this);
	}
	
	@Override
	public final ImageFontController getController() {
		return mImageFontController;
	}
}
