// Stands in for appcompat-v7's AppCompatCheckBox (obfuscated j), over the framework CheckBox.
package android.support.v7.widget;

import android.content.Context;
import android.widget.CheckBox;

public class j extends CheckBox {
    public j(Context context) {
        super(context);
    }
}
