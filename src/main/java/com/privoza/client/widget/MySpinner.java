/*
 * TextView that acts as a spinner: a click opens a SpinnerDialog of the items set by
 * setSelections. Picking an item records its index, shows its text and forwards the click to
 * itemClickListener. The dialog reference is kept only while it is showing.
 */
package com.privoza.client.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Spinner
 */
public class MySpinner extends TextView implements DialogInterface.OnDismissListener, View.OnClickListener {

    private SpinnerDialog dialog;
    private String[] items;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * -1 means nothing is selected; getSelection then returns "".
     */
    private int selectedIndex = -1;

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MySpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        setOnClickListener(this);
    }

    public String getSelection() {
        return selectedIndex < 0 ? "" : items[selectedIndex];
    }

    public int getSelectionIndex() {
        return selectedIndex;
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing until setSelections has supplied items.
        if (items != null) {
            dialog = new SpinnerDialog(getContext(), items);
            dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setSelection(position);
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(parent, view, position, id);
                    }
                }
            });
            dialog.setOnDismissListener(this);
            dialog.show();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Drops the reference once the dialog closes.
        this.dialog = null;
    }

    /**
     * No range check is made, so i must be a valid index into items.
     */
    public void setSelection(int i) {
        selectedIndex = i;
        setText(items[i]);
    }

    /**
     * The first equal item is selected; if none matches, the current selection stays.
     */
    public void setSelection(String item) {
        int s = items.length;
        for (int i = 0; i < s; i++) {
            if (items[i].equals(item)) {
                setSelection(i);
                break;
            }
        }
    }

    /**
     * Replacing the items leaves selectedIndex and the shown text as they were.
     */
    public void setSelections(String[] items) {
        this.items = items;
    }
}
