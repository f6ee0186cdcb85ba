package com.torberex.gma.client.widgets.webview;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.widgets.StackLayout;
import com.torberex.gma.core.android.Log;

/**
 * This is the effective view of the WebView.
 */
@SuppressLint("ViewConstructor")
public class FWebView extends WebView {
    private final View mContentView;
    /**
     * -1 means no maximum height is known yet, so no cap is applied.
     */
    private int mMaxHeightPixels = -1;

    /**
     * This constructor identify the parent content view and allow access to file in the webview.
     * 
     * @param activity
     *          Activity containing the WebView
     */
    public FWebView(AbstractClientActivity activity) {
        super(activity);
        Log.v("public FWebView(activity='",activity,"')");
        // The window content view supplies the height cap used in onMeasure.
        mContentView = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        getSettings().setAllowFileAccess(true); // allow loading of files
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.v("protected void onMeasure(widthMeasureSpec='",widthMeasureSpec,"', heightMeasureSpec='",heightMeasureSpec,"')");
        
        // The height cap applies only when some ancestor is a StackLayout.
        if(isInStackLayout()) {
            final int childHeight = getMeasuredHeight();

            // A measured height of 0 sets the cap to the content view height. Once it is set,
            // taller measures are clipped, e.g. a 3000 px page in a 1200 px content view measures
            // 1200.
            if (childHeight == 0) {
                // Use the content view height as maximum height
                mMaxHeightPixels = mContentView.getMeasuredHeight();
            }
            
            // Once a maximum height is known, never measure higher than it
            if (mMaxHeightPixels != -1 && childHeight > mMaxHeightPixels) {
                setMeasuredDimension(getMeasuredWidth(), mMaxHeightPixels);
            }
        }
    }

    // enable scrolling
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	Log.v("public boolean onTouchEvent(event='",event,"')");

        // Each touch stops ancestors from intercepting the gesture, so the page scrolls instead of
        // its parent; onOverScrolled hands control back.
        requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }
    
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        Log.v("protected void onOverScrolled(scrollX='",scrollX,"', scrollY='",scrollY,"', clampedX='",clampedX,"', clampedY='",clampedY,"')");

        // Reaching an edge on either axis is enough to release the gesture.
        if (clampedY || clampedX) {
            // Scrolling has reached the limit of the content, we give back the control to the parent
            requestDisallowInterceptTouchEvent(false);
        }
    }
    
    /**
     * Walks every ancestor, not only the direct parent.
     */
    private boolean isInStackLayout() {
        ViewParent parent = this.getParent();
        while (parent != null) {
            if (parent instanceof StackLayout)
                return true;
            parent = parent.getParent();
        }
        return false;
    }

}
