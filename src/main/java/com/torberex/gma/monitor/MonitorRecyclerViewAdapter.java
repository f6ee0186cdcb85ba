/*
 * Feeds a RecyclerView one flat list made of two sections: a title row, the event rows, a second
 * title row, then the action rows. Events and actions live in two linked lists. getItemViewType
 * maps a flat position to a row type (0 title, 1 event, 2 action), and onCreateViewHolder inflates
 * the matching layout. onBindViewHolder then turns the flat position back into an index in the
 * right list. Every add, clear or remove call refreshes the whole list through
 * notifyDataSetChanged.
 */
package com.torberex.gma.monitor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import java.util.LinkedList;

public class MonitorRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Holds a section header row; its text view is private but the enclosing adapter still reads
     * it when binding, which Java permits for nested classes.
     */
    public static class TitleViewHolder extends RecyclerView.ViewHolder
    {
        public final RelativeLayout mLayout;
        private final TextView      mTextView;

        public TitleViewHolder(RelativeLayout v)
        {
            super(v);
            Log.v("public TitleViewHolder(v='", v, "')");

            mLayout = v;
            mTextView = mLayout.findViewById(R.id.recyclerViewListItemTitleText);
        }
    }

    /**
     * Holds one event row: a text, a progress bar shown only when the event asks for it, and a
     * divider under the row.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder
    {
        public final LinearLayout mLayout;
        public final TextView     mTextView;
        public final ProgressBar  mProgressBar;
        public final View         mDivider;

        public EventViewHolder(LinearLayout v)
        {
            super(v);
            Log.v("public EventViewHolder(v='", v, "')");

            mLayout = v;
            mTextView = mLayout.findViewById(R.id.monitorListItemEventText);
            mProgressBar = mLayout.findViewById(R.id.monitorListItemEventProgressBar);
            mDivider = mLayout.findViewById(R.id.monitorListItemEventDivider);
        }
    }

    /**
     * Holds one action row; the frame layout receives the action's optional control widget at bind
     * time.
     */
    public static class ActionViewHolder extends RecyclerView.ViewHolder
    {
        public final LinearLayout mLayout;
        public final TextView     mTextView;
        public final ImageView    mImageView;
        public final FrameLayout  mWidgetContainer;
        public final View         mDivider;

        public ActionViewHolder(LinearLayout v)
        {
            super(v);
            Log.v("public ActionViewHolder(v='", v, "')");

            mLayout = v;
            mTextView = mLayout.findViewById(R.id.recyclerViewListItemActionText);
            mImageView = mLayout.findViewById(R.id.recyclerViewListItemActionIcon);
            mWidgetContainer = mLayout.findViewById(R.id.recyclerViewListItemActionWidgets);
            mDivider = mLayout.findViewById(R.id.recyclerViewListItemActionDivider);
        }
    }

    private final Activity mActivity;
    /**
     * Section headers in display order: index 0 heads the events and index 1 the actions. Its
     * length, two, is also the number of title rows counted in every position computation.
     */
    private final String[] mTitles;

    /**
     * Both lists keep insertion order; events can also be pushed to the front.
     */
    private final LinkedList<MonitorEventItem>  mEvents  = new LinkedList<>();
    private final LinkedList<MonitorActionItem> mActions = new LinkedList<>();

    public MonitorRecyclerViewAdapter(Activity activity)
    {
        Log.v("public MonitorRecyclerViewAdapter(activity='", activity, "')");

        mActivity = activity;
        mTitles = new String[] {
                mActivity.getString(R.string.monitor_events_title),
                mActivity.getString(R.string.monitor_actions_title)
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Log.v("public onCreateViewHolder(parent='", parent, "', viewType='", viewType, "')");

        // View types come from getItemViewType. Each inflated root is cast to the layout type its
        // holder's constructor expects, so the root element of each layout must match that cast.
        switch (viewType)
        {
            case 0:
            {
                RelativeLayout titleView = (RelativeLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.gma_recycler_view_list_item_title, parent, false);
                return new TitleViewHolder(titleView);
            }
            case 1:
            {
                LinearLayout eventView = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.gma_recycler_view_list_item_event, parent, false);
                return new EventViewHolder(eventView);
            }
            case 2:
            {
                LinearLayout actionView = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.gma_recycler_view_list_item_action, parent, false);
                return new ActionViewHolder(actionView);
            }
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        Log.v("public void onBindViewHolder(holder='", holder, "', position='", position, "')");

        // Position 0 is the events title and the only other title sits at mEvents.size() + 1, so
        // subtracting the event count yields index 1. With 3 events the actions title is at
        // position 4, and 4 - 3 = 1.
        if (holder instanceof TitleViewHolder)
        {
            ((TitleViewHolder) holder).mTextView.setText(mTitles[position == 0 ? 0 : position - mEvents.size()]);
        }

        if (holder instanceof EventViewHolder)
        {
            // Skips the events title at position 0, so position 1 maps to the first event.
            int                eventPositionInEventList = position - 1;
            // The divider is hidden only on the last event, so no line separates the final event
            // from the actions title.
            MonitorEventItem eventItem                = mEvents.get(eventPositionInEventList);

            ((EventViewHolder) holder).mTextView.setText(eventItem.getText());
            ((EventViewHolder) holder).mProgressBar.setVisibility(eventItem.showProgressBar() ? View.VISIBLE : View.GONE);
            ((EventViewHolder) holder).mLayout.setOnClickListener(eventItem.getOnClickListener());

            ((EventViewHolder) holder).mDivider.setVisibility(
                    eventPositionInEventList == mEvents.size() - 1 ? View.GONE : View.VISIBLE);
        }

        if (holder instanceof ActionViewHolder)
        {
            // Removes the event rows and both titles from the flat position. With 3 events,
            // position 5, the row right after the actions title at 4, gives 5 - 3 - 2 = 0, the
            // first action.
            int   actionPositionInActionList = position - mEvents.size() - mTitles.length;
            // The widget container is emptied before binding because a recycled holder may still
            // carry the previous action's widget. As with events, the last action gets no divider.
            MonitorActionItem actionItem                = mActions.get(actionPositionInActionList);

            ((ActionViewHolder) holder).mTextView.setText(actionItem.getText());
            ((ActionViewHolder) holder).mImageView.setImageDrawable(actionItem.getDrawable());
            ((ActionViewHolder) holder).mLayout.setOnClickListener(actionItem.getOnClickListener());

            ((ActionViewHolder) holder).mWidgetContainer.removeAllViews();
            // An action without a control widget leaves the container empty.
            if (actionItem.getControlWidget() != null)
            {
                // A view can only have one parent: detach the widget before adding it here
                if (actionItem.getControlWidget().getParent() != null)
                    ((ViewGroup) actionItem.getControlWidget().getParent()).removeView(actionItem.getControlWidget());

                ((ActionViewHolder) holder).mWidgetContainer.addView(actionItem.getControlWidget());
            }

            ((ActionViewHolder) holder).mDivider.setVisibility(
                    actionPositionInActionList == mActions.size() - 1 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount()
    {
        // Both title rows are always counted, so an adapter with no events and no actions still
        // reports 2 items and shows both headers.
        return mTitles.length + mEvents.size() + mActions.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // With n events the actions title sits at n + 1. Positions strictly between 0 and n + 1
        // are events and everything after is an action. With no events, positions 0 and 1 are both
        // titles.
        if (position == 0 || position == mEvents.size() + 1) // Title
            return 0;
        else if (position < mEvents.size() + 1) // Event
            return 1;
        else                                    // Action
            return 2;
    }

    /**
     * Appends to the end of the events section; like every mutator here, it refreshes the whole
     * list rather than notifying a single inserted row.
     */
    public void addEvent(MonitorEventItem eventItem)
    {
        Log.v("public void addEvent(event='", eventItem, "')");

        mEvents.add(eventItem);
        notifyDataSetChanged();
    }

    /**
     * Pushes the event to the top of the events section, just under its title, shifting every
     * later row down by one.
     */
    public void addFirstEvent(MonitorEventItem eventItem)
    {
        Log.v("public void addFirstEvent(event='", eventItem, "')");

        mEvents.addFirst(eventItem);
        notifyDataSetChanged();
    }

    /**
     * Leaves the actions section and both titles in place.
     */
    public void clearEvents()
    {
        Log.v("public void clearEvents()");

        mEvents.clear();
        notifyDataSetChanged();
    }

    public void addAction (MonitorActionItem actionItem)
    {
        Log.v("public void addAction(action='", actionItem, "')");

        mActions.add(actionItem);
        notifyDataSetChanged();
    }

    /**
     * Removes the first element equal to the given item, as LinkedList.remove(Object) does. If
     * none matches, the lists are unchanged but the list is still refreshed.
     */
    public void removeAction (MonitorActionItem actionItem)
    {
        Log.v("public void removeAction(action='", actionItem, "')");

        mActions.remove(actionItem);
        notifyDataSetChanged();
    }
}
