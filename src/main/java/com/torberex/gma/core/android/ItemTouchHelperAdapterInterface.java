/*
 * Defines the callbacks an adapter receives when a RecyclerView item is moved, or dismissed in a
 * given direction.
 */
package com.torberex.gma.core.android;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemTouchHelperAdapterInterface {
    void onItemMove(RecyclerView recyclerView, RecyclerView.ViewHolder fromViewHolder,RecyclerView.ViewHolder toViewHolder);
    void onItemDismiss(RecyclerView.ViewHolder viewHolder, int direction);

}
