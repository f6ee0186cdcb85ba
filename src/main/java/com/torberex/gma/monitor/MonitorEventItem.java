package com.torberex.gma.monitor;

import android.view.View;

/**
 * One row of the monitor's events list: a status text, what a tap on the row does, and whether
 * the row shows a progress bar for a state still in progress.
 */
public class MonitorEventItem
{
    private String               mText;
    private View.OnClickListener mOnClickListener;
    /**
     * The rows built so far report settled states, so none shows the bar.
     */
    private boolean              mShowProgressBar = false;

    public String getText()
    {
        return mText;
    }

    public void setText(String text)
    {
        mText = text;
    }

    public View.OnClickListener getOnClickListener()
    {
        return mOnClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener)
    {
        mOnClickListener = onClickListener;
    }

    public boolean showProgressBar()
    {
        return mShowProgressBar;
    }
}
