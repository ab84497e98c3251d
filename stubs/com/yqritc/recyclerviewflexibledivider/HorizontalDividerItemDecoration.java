// Stand-in for RecyclerView-FlexibleDivider's HorizontalDividerItemDecoration and its Builder: a
// horizontal line under every item but the last, drawn with the given Paint (its stroke width is
// the line's height), or a plain 2 px grey line.
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint;
    private final int size;

    private HorizontalDividerItemDecoration(Paint paint) {
        // With no paint this stub draws a light grey 2 px line, and the Builder ignores its
        // context; the library falls back to the theme's list divider drawable.
        if (paint == null) {
            paint = new Paint();
            paint.setColor(Color.LTGRAY);
            paint.setStrokeWidth(2);
        }
        this.paint = paint;
        this.size = Math.max(1, (int) paint.getStrokeWidth());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        boolean last = parent.getAdapter() == null || position == parent.getAdapter().getItemCount() - 1;
        outRect.set(0, 0, 0, last ? 0 : size);
    }

    @Override
    public void onDraw(Canvas c, com.android.internal.widget.RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == com.android.internal.widget.RecyclerView.NO_POSITION || position == count - 1) {
                continue;
            }
            float y = child.getBottom() + child.getTranslationY() + size / 2f;
            c.drawLine(left, y, right, y, paint);
        }
    }

    public static class Builder {
        private Paint paint;

        public Builder(Context context) {
        }

        public Builder paint(Paint paint) {
            this.paint = paint;
            return this;
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(paint);
        }
    }
}
