// Stand-in for AndroidX ViewPager (androidx.viewpager:viewpager): the source of a ViewPager's pages, made and dropped when the pager asks.
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * A page is whatever instantiateItem returns for it, after putting the page's view into the
 * container; isViewFromObject ties a view back to it. notifyDataSetChanged makes the showing pager
 * ask getItemPosition about each page it holds: POSITION_NONE throws the page away and makes it
 * anew, any other answer keeps it.
 */
public abstract class PagerAdapter {

    public static final int POSITION_NONE = -2;

    /** getItemPosition's answer by default: the page stays as it is. */
    static final int KEEP = -1;

    /** The pager that shows this adapter, if any. */
    ViewPager mPager;

    public abstract int getCount();

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    public int getItemPosition(Object object) {
        return KEEP;
    }

    public void notifyDataSetChanged() {
        if (mPager != null) {
            mPager.pagesChanged();
        }
    }
}
