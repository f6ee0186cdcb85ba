package com.torberex.gma.monitor;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One row of the monitor's actions list: a text with an icon, what a tap on the row does, and an
 * optional control shown at the row's end.
 */
public class MonitorActionItem
{
    private String               mText;
    private Drawable             mDrawable;
    private View.OnClickListener mOnClickListener;
    /**
     * Shown in the row's widget container when set; the rows built so far have none.
     */
    private View                 mControlWidget;

    public String getText()
    {
        return mText;
    }

    public void setText(String text)
    {
        mText = text;
    }

    public Drawable getDrawable()
    {
        return mDrawable;
    }

    public void setDrawable(Drawable drawable)
    {
        mDrawable = drawable;
    }

    public View.OnClickListener getOnClickListener()
    {
        return mOnClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener)
    {
        mOnClickListener = onClickListener;
    }

    public View getControlWidget()
    {
        return mControlWidget;
    }
}
