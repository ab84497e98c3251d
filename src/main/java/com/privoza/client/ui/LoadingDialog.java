/*
 * A progress dialog that the back key and outside touches cannot dismiss. The static helpers
 * create, configure and show one, then return it so the caller can dismiss it when the work ends.
 */
package com.privoza.client.ui;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog extends ProgressDialog {


    public LoadingDialog(Context context) {
        super(context);
    }


    public static LoadingDialog showDefault(Context context) {
        return showWithMessage(context, "请稍后....");
    }

    public static LoadingDialog showWithMessage(Context context, String msg) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(msg);
        dialog.show();
        return dialog;
    }

}
