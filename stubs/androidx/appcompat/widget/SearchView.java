// Stand-in for AndroidX AppCompat (androidx.appcompat:appcompat): the search view, the framework android.widget.SearchView under the AppCompat name.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView {
    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
