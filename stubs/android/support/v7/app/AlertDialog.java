// Stands in for appcompat-v7's AlertDialog and its Builder, over the framework AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** setTitle(int). */
        public Builder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** setIcon(int). */
        public Builder setIcon(int iconId) {
            builder.setIcon(iconId);
            return this;
        }

        /** setMessage(CharSequence). */
        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** setPositiveButton(CharSequence, listener). */
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /** setNegativeButton(int, listener). */
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        /** setView(View). */
        public Builder setView(View view) {
            builder.setView(view);
            return this;
        }

        /** show(). */
        public android.app.AlertDialog show() {
            // Returns the framework android.app.AlertDialog, while appcompat's Builder.show()
            // returns an android.support.v7.app.AlertDialog.
            return builder.show();
        }
    }
}
