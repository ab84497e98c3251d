/*
 * Manages a group of clickable views, each paired with a fragment, in which at most one item is
 * selected at a time. addItem makes the group the click listener of each view. A click finds the
 * item that owns the view and passes it to selectItem, and selectAt does the same by index.
 * selectItem clears the old item's selected state, marks the new one and notifies the listener, so
 * callers can swap in the returned fragment.
 */
package com.privoza.client.ui;

import android.view.View;

import java.util.ArrayList;

public class SingleSelectGroup implements View.OnClickListener {
    public static interface OnItemSelectedListener {
        void onItemSelected(android.support.v4.app.Fragment fragment, int position, boolean selected, SelectableItem item);
    }

    public static class SelectableItem {
        private android.support.v4.app.Fragment fragment;
        private View view;
        private boolean selected;

        public SelectableItem(View view, android.support.v4.app.Fragment fragment) {
            this.view = view;
            this.fragment = fragment;
        }

        public android.support.v4.app.Fragment getFragment() {
            return fragment;
        }

        public void bindClick(SingleSelectGroup listener) {
            this.view.setOnClickListener(listener);
        }

        /**
         * Copies the flag onto the view's selected state, so selector drawables on the view follow
         * it.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
            this.view.setSelected(selected);
        }

        public View getView() {
            return view;
        }
    }

    private ArrayList<SelectableItem> items;
    private OnItemSelectedListener listener;
    private SelectableItem selectedItem;
    private int selectedIndex;

    /**
     * Needs a prior selection, because it reads the selected item directly.
     */
    public android.support.v4.app.Fragment getSelectedFragment() {
        return selectedItem.getFragment();
    }

    /**
     * Out-of-range positions are ignored, so with three items a position of 3 or -1 does nothing.
     */
    public void selectAt(int position) {
        if (position < 0 || position >= items.size()) return;
        SelectableItem item = items.get(position);
        selectItem(item);
    }

    public void addItem(SelectableItem item) {
        item.bindClick(this);
        items.add(item);
    }

    public SingleSelectGroup() {
        items = new ArrayList<>();
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the newly selected fragment. It returns null and changes nothing when the item is
     * null, is not in the group, or is already selected. The listener is called only for the new
     * item, always with selected true; the old item is deselected without a callback.
     */
    public android.support.v4.app.Fragment selectItem(SelectableItem item) {
        if (selectedItem != item) {
            if (item != null) {
                if (items.contains(item)) {
                    if (selectedItem != null) {
                        selectedItem.setSelected(false);
                        if (listener != null) {
                        }
                    }
                    // indexOf finds the first match, so an item added twice reports the index of
                    // its first entry.
                    selectedIndex = items.indexOf(item);
                    item.setSelected(true);
                    if (listener != null)
                        listener.onItemSelected(item.getFragment(), selectedIndex, true, item);
                    selectedItem = item;
                    return selectedItem.getFragment();
                }

            }
        }
        return null;
    }

    /**
     * Removes every item and deselects the current one, so the next selectItem call starts with no
     * previous item to clear.
     */
    public void clear() {
        items.clear();
        if (selectedItem != null) {
            selectedItem.setSelected(false);
        } 
        selectedItem = null;
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity, and the loop does not stop at a match. If two items share
        // one view, each is selected in turn and the later one stays selected.
        for (SelectableItem item : items) {
            if (view == item.getView()) {
                selectItem(item);
            }
        }
    }
}
