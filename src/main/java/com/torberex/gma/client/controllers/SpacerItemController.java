package com.torberex.gma.client.controllers;

import android.widget.Space;

import com.torberex.gma.client.model.BoxNode;
import com.torberex.gma.client.model.SpacerItemNode;
import com.torberex.gma.core.android.Log;

/**
 * Empty room between the children of a box. Elsewhere (a toolbar shown in the action bar) the
 * spacer has nothing to show.
 */
public class SpacerItemController extends AbstractController {

    private final SpacerItemNode mSpacerItemNode;
    private final Space mSpace;

    public SpacerItemController(final SpacerItemNode spacerItemNode) {
        super(spacerItemNode);
        Log.v("public SpacerItemController(spacerItemNode='", spacerItemNode, "')");
        mSpacerItemNode = spacerItemNode;
        mSpace = new Space(getActivity());
        if (mSpacerItemNode.getParent() instanceof BoxNode) {
            addViewToParent(mSpacerItemNode, this, mSpace);
        }
    }

    @Override
    public Space getView() {
        return mSpace;
    }

    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");
        if (mSpace.getParent() != null) {
            removeViewFromParent(mSpacerItemNode, mSpace);
        }
    }
}
