/*
 * A plain list dialog of the given strings. A tap forwards the item's position to the one
 * registered listener, then closes the dialog. A tap still closes it when no listener is set.
 */
package com.privoza.client.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The item list MySpinner opens. Picking an item tells the listener and closes the dialog.
 */
public class SpinnerDialog extends Dialog {
    /**
     * Null until setOnItemClickListener is called; a later call replaces the earlier listener.
     */
    private AdapterView.OnItemClickListener itemClickListener;

    public SpinnerDialog(Context context, String[] items) {
        super(context);
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
                // Closes the dialog after the listener has run, so the listener sees the dialog
                // still showing.
                dismiss();
            }
        });
        setContentView(listView);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
