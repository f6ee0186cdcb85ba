/*
 * Holds the drag-and-drop details of an element as a tree node, in eleven attributes: acceptance,
 * buffer text, whether copy or move is allowed, feedback, a referenced id, MIME types, the
 * operation, a required MIME type, name and tag. Each attribute arrives as a string through
 * setAttribute. It is then turned into a boolean, an int or an enum, or kept as text. getAttribute
 * turns it back into a string, and typed getters expose the stored values. Every value field
 * starts with a default, so a parallel set of flags records which attributes have actually been
 * received.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class DragDropInfoNode extends AbstractNode {

    /**
     * Shared by every instance and returned as the same array on each call; it lists exactly the
     * eleven attributes handled by the switches below.
     */
    private static final AttributeType[] mAttributeTypes;

    static {
        mAttributeTypes = new AttributeType[] {
            AttributeType.DND_ACCEPTED,
            AttributeType.DND_BUFFER,
            AttributeType.DND_CAN_COPY,
            AttributeType.DND_CAN_MOVE,
            AttributeType.DND_FEEDBACK,
            AttributeType.DND_ID_REF,
            AttributeType.DND_MIME_TYPES,
            AttributeType.DND_OPERATION,
            AttributeType.DND_REQUIRED_MIME_TYPE,
            AttributeType.NAME,
            AttributeType.TAG
        };
    }

    private boolean mAuiDndAccepted = false;

    private String mAuiDndBuffer = "";

    private boolean mAuiDndCanCopy = false;

    private boolean mAuiDndCanMove = false;

    /**
     * Defaults hold until setAttribute supplies a value: INSERT for feedback, NONE for the
     * operation, 0 for the id reference, and false or an empty string elsewhere.
     */
    private DndFeedback mAuiDndFeedback = DndFeedback.INSERT;

    private int mAuiDndIdRef = 0;

    private String mAuiDndMimeTypes = "";

    private DndOperation mAuiDndOperation = DndOperation.NONE;

    private String mAuiDndRequiredMimeType = "";

    private String mAuiName = "";

    private String mAuiTag = "";

    /**
     * One presence flag per attribute; setAttribute sets it and nothing here resets it, so
     * hasAttribute and the hasAui getters can separate "never sent" from "sent with the default
     * value".
     */
    private boolean mHasAuiDndAccepted = false;

    private boolean mHasAuiDndBuffer = false;

    private boolean mHasAuiDndCanCopy = false;

    private boolean mHasAuiDndCanMove = false;

    private boolean mHasAuiDndFeedback = false;

    private boolean mHasAuiDndIdRef = false;

    private boolean mHasAuiDndMimeTypes = false;

    private boolean mHasAuiDndOperation = false;

    private boolean mHasAuiDndRequiredMimeType = false;

    private boolean mHasAuiName = false;

    private boolean mHasAuiTag = false;

    public DragDropInfoNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public DragDropInfoNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.DRAG_DROP_INFO;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Attributes not listed fall through to the parent class.
        switch (attr) {
            case DND_ACCEPTED: return mHasAuiDndAccepted;
            case DND_BUFFER: return mHasAuiDndBuffer;
            case DND_CAN_COPY: return mHasAuiDndCanCopy;
            case DND_CAN_MOVE: return mHasAuiDndCanMove;
            case DND_FEEDBACK: return mHasAuiDndFeedback;
            case DND_ID_REF: return mHasAuiDndIdRef;
            case DND_MIME_TYPES: return mHasAuiDndMimeTypes;
            case DND_OPERATION: return mHasAuiDndOperation;
            case DND_REQUIRED_MIME_TYPE: return mHasAuiDndRequiredMimeType;
            case NAME: return mHasAuiName;
            case TAG: return mHasAuiTag;
            default: return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr) {
        switch (attr) {
            // Booleans are written as "1" or "0"; the two enums are written with getDvmName, while
            // setAttribute reads them through fromDvmName.
            case DND_ACCEPTED: return mAuiDndAccepted ? "1" : "0";
            case DND_BUFFER: return mAuiDndBuffer;
            case DND_CAN_COPY: return mAuiDndCanCopy ? "1" : "0";
            case DND_CAN_MOVE: return mAuiDndCanMove ? "1" : "0";
            case DND_FEEDBACK: return mAuiDndFeedback.getDvmName();
            // The id reference is written in decimal, e.g. 42 becomes "42".
            case DND_ID_REF: return Integer.toString(mAuiDndIdRef);
            case DND_MIME_TYPES: return mAuiDndMimeTypes;
            case DND_OPERATION: return mAuiDndOperation.getDvmName();
            case DND_REQUIRED_MIME_TYPE: return mAuiDndRequiredMimeType;
            case NAME: return mAuiName;
            case TAG: return mAuiTag;
            default: return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        switch (attr) {
            // Flags are parsed as integers and any nonzero value counts as true, so "1" and "5"
            // give true and "0" gives false; text that is not an integer makes Integer.parseInt
            // throw NumberFormatException, leaving both the value and its flag unchanged.
            case DND_ACCEPTED: mAuiDndAccepted = Integer.parseInt(value) != 0; mHasAuiDndAccepted = true; break;
            case DND_BUFFER: mAuiDndBuffer = value; mHasAuiDndBuffer = true; break;
            case DND_CAN_COPY: mAuiDndCanCopy = Integer.parseInt(value) != 0; mHasAuiDndCanCopy = true; break;
            case DND_CAN_MOVE: mAuiDndCanMove = Integer.parseInt(value) != 0; mHasAuiDndCanMove = true; break;
            case DND_FEEDBACK: mAuiDndFeedback = DndFeedback.fromDvmName(value); mHasAuiDndFeedback = true; break;
            // Unlike the flags, the parsed number is kept as is, e.g. "-7" stores -7; text outside
            // int range throws NumberFormatException.
            case DND_ID_REF: mAuiDndIdRef = Integer.parseInt(value); mHasAuiDndIdRef = true; break;
            case DND_MIME_TYPES: mAuiDndMimeTypes = value; mHasAuiDndMimeTypes = true; break;
            case DND_OPERATION: mAuiDndOperation = DndOperation.fromDvmName(value); mHasAuiDndOperation = true; break;
            case DND_REQUIRED_MIME_TYPE: mAuiDndRequiredMimeType = value; mHasAuiDndRequiredMimeType = true; break;
            case NAME: mAuiName = value; mHasAuiName = true; break;
            case TAG: mAuiTag = value; mHasAuiTag = true; break;
        }
        // Runs for every attribute, including those stored here, and only after the local fields
        // have been updated.
        super.setAttribute(attr, value);
    }

    public final boolean isAuiDndAccepted() {
        return mAuiDndAccepted;
    }

    public final String getAuiDndBuffer() {
        return mAuiDndBuffer;
    }

    public final boolean isAuiDndCanCopy() {
        return mAuiDndCanCopy;
    }

    public final boolean isAuiDndCanMove() {
        return mAuiDndCanMove;
    }

    public final DndFeedback getAuiDndFeedback() {
        return mAuiDndFeedback;
    }

    /**
     * Returns 0 until an id reference is set; use hasAuiDndIdRef to tell that from a received 0.
     */
    public final int getAuiDndIdRef() {
        return mAuiDndIdRef;
    }

    public final String getAuiDndMimeTypes() {
        return mAuiDndMimeTypes;
    }

    public final DndOperation getAuiDndOperation() {
        return mAuiDndOperation;
    }

    public final String getAuiDndRequiredMimeType() {
        return mAuiDndRequiredMimeType;
    }

    public final String getAuiName() {
        return mAuiName;
    }

    public final String getAuiTag() {
        return mAuiTag;
    }

    public final boolean hasAuiDndAccepted() {
        return mHasAuiDndAccepted;
    }

    public final boolean hasAuiDndBuffer() {
        return mHasAuiDndBuffer;
    }

    public final boolean hasAuiDndCanCopy() {
        return mHasAuiDndCanCopy;
    }

    public final boolean hasAuiDndCanMove() {
        return mHasAuiDndCanMove;
    }

    public final boolean hasAuiDndFeedback() {
        return mHasAuiDndFeedback;
    }

    public final boolean hasAuiDndIdRef() {
        return mHasAuiDndIdRef;
    }

    public final boolean hasAuiDndMimeTypes() {
        return mHasAuiDndMimeTypes;
    }

    public final boolean hasAuiDndOperation() {
        return mHasAuiDndOperation;
    }

    public final boolean hasAuiDndRequiredMimeType() {
        return mHasAuiDndRequiredMimeType;
    }

    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }

}
