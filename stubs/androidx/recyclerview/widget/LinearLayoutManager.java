// Stand-in for AndroidX RecyclerView (androidx.recyclerview:recyclerview): a layout manager that lines the items up in one vertical, scrolling column.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Items stack top to bottom in adapter order inside a ScrollView; an item view without layout
 * params gets the column's width and its own height.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    @Override
    ViewGroup createScroller(Context context) {
        return new ScrollView(context);
    }

    @Override
    ViewGroup createItemContainer(Context context) {
        final LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return column;
    }
}
