// Stand-in for Advanced RecyclerView's ItemDraggableRange; the app only returns null (no limit),
// so it has no members.
package com.h6ah4i.android.widget.advrecyclerview.draggable;

public class ItemDraggableRange {
}
