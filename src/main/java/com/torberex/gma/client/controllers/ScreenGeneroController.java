/*
 * Shows a ScreenNode as a grid layout whose size comes from the node's width and height, which are
 * passed to the grid superclass. The constructor turns on layout-change animation and attaches the
 * grid to its parent. After that, only the background style and the HIDDEN attribute are applied
 * to it.
 */
package com.torberex.gma.client.controllers;

import android.animation.LayoutTransition;
import android.view.View;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.StylePseudoSelector;
import com.torberex.gma.client.model.AbstractNode.Visibility;
import com.torberex.gma.client.model.ScreenNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StyleHelper.From;
import com.torberex.gma.client.styles.StylesManager.Status;
import com.torberex.gma.client.styles.StylesManager.Style;
import com.torberex.gma.core.android.Log;

public class ScreenGeneroController extends AbstractGeneroGridController {
	private ScreenNode mScreenNode;
	
	public ScreenGeneroController(ScreenNode screenNode) {
		super(screenNode, screenNode.getWidth().getValue(), screenNode.getHeight().getValue());
		Log.v("public ScreenGeneroController(screenNode='", screenNode, "')");
		
		mScreenNode = screenNode;
		
		// With a LayoutTransition the grid animates children being added, removed or changing
		// visibility.
		getGridLayout().setLayoutTransition(new LayoutTransition());
		
		addViewToParent(mScreenNode, this, getGridLayout());
	}

	@Override
	public void onUpdateStyles(StylePseudoSelector... stylePseudoSelectors) {
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
		super.onUpdateStyles(stylePseudoSelectors);
		getStylesManager().apply(new OnStyleChangedListener() {
			@Override
			public void onBackgroundColorChanged(Status status, int colorId, From from) {
				Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
				if (status == Status.OK) {
					StyleHelper.applyBackgroundColor(getGridLayout(), colorId, from);
				}
				else {
					StyleHelper.restoreBackgroundColor(getGridLayout(), from);
				}
			}
		}, mScreenNode, getGridLayout(), Style.BACKGROUND);
	}

	@Override
	public AbstractNode getNode() {
		return mScreenNode;
	}
	
	@Override
	public View getView() {
		return getGridLayout();
	}
	
	@Override
	public final void onSetAttribute(AttributeType attributeType) {
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");	
		switch(attributeType) {
			case HIDDEN:
				// Any visibility other than VISIBLE gives GONE, so a hidden screen also gives up
				// its space.
				getGridLayout().setVisibility(mScreenNode.getAuiHidden() == Visibility.VISIBLE ? View.VISIBLE : View.GONE);
				break;
			
			default:
				break;
		}
	}

	@Override
	public int getGridExtraWidth() {
		return 0;
	}

	@Override
	public int getGridExtraHeight() {
		return 0;
	}	
}
