/*
 * Builds a two-button confirmation dialog from a fixed layout, with chained setters that each
 * return the dialog for the title, message and button handlers. The confirm button does nothing
 * until setConfirmListener is called.
 */
package com.privoza.client.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.privoza.client.R;

public class ConfirmDialog extends Dialog {
    private final Context context;
    private final TextView confirmButton;
    private final TextView cancelButton;
    private TextView titleView;
    private TextView messageView;

    public ConfirmDialog(Context context) {
        super(context);
        this.context = context;
        // This must run before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);

        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
        confirmButton = (TextView) findViewById(R.id.btn_confirm);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);

        setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public ConfirmDialog setConfirmListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
        return this;
    }

    public ConfirmDialog setTitleText(CharSequence text){
        titleView.setText(text);
        return this;
    }

    public ConfirmDialog setMessage(String resourceId) {
        messageView.setText(resourceId);
        return this;
    }

    /**
     * A listener passed here replaces the default dismiss handler, so it must call dismiss itself
     * if the dialog should close.
     */
    public ConfirmDialog setCancelListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
        return this;
    }
}
