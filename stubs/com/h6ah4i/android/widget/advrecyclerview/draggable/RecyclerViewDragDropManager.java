// Stand-in for Advanced RecyclerView's RecyclerViewDragDropManager, over the framework's internal
// ItemTouchHelper: rows of a DraggableItemAdapter are dragged up and down, the adapter's
// onCheckCanDrop and onMoveItem called as they pass each other. createWrappedAdapter returns the
// adapter itself.
package com.h6ah4i.android.widget.advrecyclerview.draggable;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.android.internal.widget.helper.ItemTouchHelper;

public class RecyclerViewDragDropManager {
    private RecyclerView.Adapter adapter;
    private boolean initiateOnLongPress = true;
    private boolean initiateOnMove = true;

    public RecyclerView.Adapter createWrappedAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        return adapter;
    }

    public void setInitiateOnLongPress(boolean initiateOnLongPress) {
        this.initiateOnLongPress = initiateOnLongPress;
    }

    public void setInitiateOnMove(boolean initiateOnMove) {
        this.initiateOnMove = initiateOnMove;
    }

    public void attachRecyclerView(final RecyclerView recyclerView) {
        final ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(com.android.internal.widget.RecyclerView rv, com.android.internal.widget.RecyclerView.ViewHolder holder) {
                // Any row can move up or down, and onGetItemDraggableRange is never asked; the
                // library limits the drag to the range that method returns.
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean onMove(com.android.internal.widget.RecyclerView rv, com.android.internal.widget.RecyclerView.ViewHolder holder,
                                  com.android.internal.widget.RecyclerView.ViewHolder target) {
                int from = holder.getAdapterPosition();
                int to = target.getAdapterPosition();
                DraggableItemAdapter draggable = (DraggableItemAdapter) adapter;
                if (from == to || !draggable.onCheckCanDrop(from, to)) {
                    return false;
                }
                // This runs at each step as rows pass, so one long drag makes several moves, while
                // the library calls onMoveItem once on drop with the start and end positions.
                draggable.onMoveItem(from, to);
                return true;
            }

            @Override
            public void onSwiped(com.android.internal.widget.RecyclerView.ViewHolder holder, int direction) {
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press drags start through ItemTouchHelper without asking
                // onCheckCanStartDrag, unlike the library, which checks it before any drag.
                return initiateOnLongPress;
            }

            // The framework copy's default drawing keeps state in a framework-id view tag, which
            // View.setTag refuses; the row is moved with plain translation instead.
            @Override
            public void onChildDraw(Canvas c, com.android.internal.widget.RecyclerView rv,
                                    com.android.internal.widget.RecyclerView.ViewHolder holder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                holder.itemView.setTranslationX(dX);
                holder.itemView.setTranslationY(dY);
            }

            @Override
            public void clearView(com.android.internal.widget.RecyclerView rv, com.android.internal.widget.RecyclerView.ViewHolder holder) {
                holder.itemView.setTranslationX(0);
                holder.itemView.setTranslationY(0);
            }
        });
        helper.attachToRecyclerView(recyclerView);
        recyclerView.addOnItemTouchListener(new com.android.internal.widget.RecyclerView.SimpleOnItemTouchListener() {
            private float downX, downY;

            @Override
            public boolean onInterceptTouchEvent(com.android.internal.widget.RecyclerView rv, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = e.getX();
                    downY = e.getY();
                } else if (initiateOnMove && e.getActionMasked() == MotionEvent.ACTION_MOVE
                        && Math.abs(e.getY() - downY) > ViewConfiguration.get(rv.getContext()).getScaledTouchSlop()) {
                    View child = rv.findChildViewUnder(downX, downY);
                    if (child != null) {
                        RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) rv.getChildViewHolder(child);
                        int position = holder.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION && ((DraggableItemAdapter) adapter).onCheckCanStartDrag(holder, position,
                                (int) (downX - child.getLeft()), (int) (downY - child.getTop()))) {
                            helper.startDrag(holder);
                        }
                    }
                }
                return false;
            }
        });
    }
}
