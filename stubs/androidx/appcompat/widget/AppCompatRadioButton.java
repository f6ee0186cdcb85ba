// Stand-in for AndroidX AppCompat (androidx.appcompat:appcompat): the radio button, the framework android.widget.RadioButton under the AppCompat name.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.RadioButton;

public class AppCompatRadioButton extends RadioButton {
    public AppCompatRadioButton(Context context) {
        super(context);
    }
}
