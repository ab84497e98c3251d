// Stands in for appcompat-v7's AlertDialog (obfuscated c_2) and its Builder (c_2.a_2), over the framework AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c_2 {

    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** setTitle(int). */
        public a_2 a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** setIcon(int). */
        public a_2 b(int iconId) {
            builder.setIcon(iconId);
            return this;
        }

        /** setMessage(CharSequence). */
        public a_2 b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** setPositiveButton(CharSequence, listener). */
        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /** setNegativeButton(int, listener). */
        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        /** setView(View). */
        public a_2 b(View view) {
            builder.setView(view);
            return this;
        }

        /** show(). */
        public AlertDialog c() {
            return builder.show();
        }
    }
}
