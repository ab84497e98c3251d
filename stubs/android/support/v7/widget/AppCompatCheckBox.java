// Stands in for appcompat-v7's AppCompatCheckBox, over the framework CheckBox.
package android.support.v7.widget;

import android.content.Context;
import android.widget.CheckBox;

public class AppCompatCheckBox extends CheckBox {
    public AppCompatCheckBox(Context context) {
        super(context);
    }
}
