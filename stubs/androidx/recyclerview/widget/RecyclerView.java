// Stand-in for AndroidX RecyclerView (androidx.recyclerview:recyclerview): a list that shows one ViewHolder per adapter item, in the scrolling container of its LayoutManager.
package androidx.recyclerview.widget;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Every item has its own ViewHolder: nothing is recycled. A data set change binds every position
 * again, keeping the holder already at a position when its view type is unchanged. Items show only
 * once both a LayoutManager and an Adapter are set.
 */
public class RecyclerView extends FrameLayout {

    static final int NO_POSITION = -1;

    private final List<ViewHolder> mHolders = new ArrayList<>();
    private final Rect mHitRect = new Rect();
    private Adapter<?> mAdapter;
    private ItemAnimator mItemAnimator;
    private ViewGroup mScroller;
    private ViewGroup mItemContainer;

    /** Set by ItemTouchHelper.attachToRecyclerView; gets the touches that may be swipes. */
    ItemTouchHelper mItemTouchHelper;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A hint that item changes never change the list's own size. The list's size follows its
     * layout params whatever the hint, so there is nothing to do.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setItemAnimator(ItemAnimator animator) {
        mItemAnimator = animator;
        if (mItemContainer != null) {
            mItemContainer.setLayoutTransition(animator == null ? null : animator.createLayoutTransition());
        }
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (mScroller != null) {
            mItemContainer.removeAllViews();
            removeView(mScroller);
        }
        mScroller = null;
        mItemContainer = null;
        if (layoutManager != null) {
            mItemContainer = layoutManager.createItemContainer(getContext());
            mScroller = layoutManager.createScroller(getContext());
            mScroller.addView(mItemContainer);
            addView(mScroller, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            for (ViewHolder holder : mHolders) {
                mItemContainer.addView(holder.itemView);
            }
            setItemAnimator(mItemAnimator);
        }
        onDataSetChanged();
    }

    public void setAdapter(Adapter<?> adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerViews.remove(this);
        }
        for (ViewHolder holder : mHolders) {
            holder.mPosition = NO_POSITION;
        }
        mHolders.clear();
        if (mItemContainer != null) {
            mItemContainer.removeAllViews();
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerViews.add(this);
        }
        onDataSetChanged();
    }

    /** Binds every position again, creating a holder where none of the right view type is there. */
    @SuppressWarnings("unchecked")
    void onDataSetChanged() {
        if (mAdapter == null || mItemContainer == null) {
            return;
        }
        final Adapter<ViewHolder> adapter = (Adapter<ViewHolder>) mAdapter;
        final int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            final int viewType = adapter.getItemViewType(position);
            ViewHolder holder = position < mHolders.size() ? mHolders.get(position) : null;
            if (holder == null || holder.mItemViewType != viewType) {
                final ViewHolder created = adapter.onCreateViewHolder(this, viewType);
                created.mItemViewType = viewType;
                if (holder == null) {
                    mHolders.add(created);
                } else {
                    detach(holder);
                    mHolders.set(position, created);
                }
                mItemContainer.addView(created.itemView, position);
                holder = created;
            }
            holder.mPosition = position;
            // A holder swiped away by ItemTouchHelper and bound again must show in its place.
            holder.itemView.setTranslationX(0);
            adapter.onBindViewHolder(holder, position);
        }
        while (mHolders.size() > count) {
            detach(mHolders.remove(mHolders.size() - 1));
        }
    }

    /** Drops the holder at the position; the holders after it move up by one, unbound. */
    void onItemRemoved(int position) {
        if (position < 0 || position >= mHolders.size()) {
            return;
        }
        detach(mHolders.remove(position));
        for (int i = position; i < mHolders.size(); i++) {
            mHolders.get(i).mPosition = i;
        }
    }

    /** Takes the holder's view out of the list; the holder no longer has a position. */
    private void detach(ViewHolder holder) {
        holder.mPosition = NO_POSITION;
        mItemContainer.removeView(holder.itemView);
    }

    /** The holder whose item view is under the point, in this view's coordinates, or null. */
    ViewHolder findViewHolderUnder(float x, float y) {
        for (ViewHolder holder : mHolders) {
            holder.itemView.getDrawingRect(mHitRect);
            offsetDescendantRectToMyCoords(holder.itemView, mHitRect);
            if (mHitRect.contains((int) x, (int) y)) {
                return holder;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mItemTouchHelper != null && mItemTouchHelper.onInterceptTouchEvent(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mItemTouchHelper != null && mItemTouchHelper.isSwiping()) {
            mItemTouchHelper.onTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** Makes the scrolling container and the view group that lines up the item views. */
    public abstract static class LayoutManager {
        abstract ViewGroup createScroller(Context context);

        abstract ViewGroup createItemContainer(Context context);
    }

    /** Animates the items that come, go and move, through a LayoutTransition on the container. */
    public abstract static class ItemAnimator {
        abstract LayoutTransition createLayoutTransition();
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
        int mItemViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The holder's position in the adapter, or -1 once its item was removed. */
        public final int getAdapterPosition() {
            return mPosition;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> mRecyclerViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView recyclerView : new ArrayList<>(mRecyclerViews)) {
                recyclerView.onDataSetChanged();
            }
        }

        public final void notifyItemRemoved(int position) {
            for (RecyclerView recyclerView : new ArrayList<>(mRecyclerViews)) {
                recyclerView.onItemRemoved(position);
            }
        }
    }
}
