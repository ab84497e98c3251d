// Stands in for recyclerview-v7's RecyclerView (with its nested Adapter/a_2, ViewHolder/w, ItemDecoration/g,
// OnScrollListener), handing on to the framework jar's internal copy com.android.internal.widget.RecyclerView.
// State, LayoutManager, AdapterDataObserver and SCROLL_STATE_* are the internal copy's, inherited as they are.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends com.android.internal.widget.RecyclerView {

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** addItemDecoration(ItemDecoration). */
    public void a(ItemDecoration decor) {
        addItemDecoration(decor);
    }

    /** addOnScrollListener(OnScrollListener). */
    public void a(OnScrollListener listener) {
        addOnScrollListener(listener);
    }

    /** smoothScrollToPosition(int). */
    public void b(int position) {
        smoothScrollToPosition(position);
    }

    /** findViewHolderForAdapterPosition(int). */
    public com.android.internal.widget.RecyclerView.ViewHolder c(int position) {
        return findViewHolderForAdapterPosition(position);
    }

    public static abstract class ViewHolder extends com.android.internal.widget.RecyclerView.ViewHolder {
        /** itemView. */
        public final View a;

        public ViewHolder(View itemView) {
            super(itemView);
            a = itemView;
        }

        /** getPosition(). */
        public int d() {
            return getPosition();
        }

        /** getAdapterPosition(). */
        public int f() {
            return getAdapterPosition();
        }
    }

    public static abstract class w extends ViewHolder {
        public w(View itemView) {
            super(itemView);
        }
    }

    public static abstract class Adapter<VH extends ViewHolder> extends com.android.internal.widget.RecyclerView.Adapter<VH> {
        @Override
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        @Override
        public abstract void onBindViewHolder(VH holder, int position);

        /** notifyDataSetChanged(). */
        public void d() {
            notifyDataSetChanged();
        }

        /** notifyItemRemoved(int). */
        public void c(int position) {
            notifyItemRemoved(position);
        }

        /** notifyItemMoved(int, int). */
        public void a(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    public static abstract class a_2<VH extends ViewHolder> extends Adapter<VH> {
        /** getItemCount(). */
        public abstract int a();

        /** onCreateViewHolder(ViewGroup, int). */
        public abstract VH a(ViewGroup parent, int viewType);

        /** onBindViewHolder(VH, int). */
        public abstract void a(VH holder, int position);

        /** getItemId(int). */
        public long b(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getItemCount() {
            return a();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return a(parent, viewType);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            a(holder, position);
        }

        @Override
        public long getItemId(int position) {
            return b(position);
        }
    }

    public static abstract class ItemDecoration extends com.android.internal.widget.RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, com.android.internal.widget.RecyclerView parent, State state) {
            getItemOffsets(outRect, view, (RecyclerView) parent, state);
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            super.getItemOffsets(outRect, view, (com.android.internal.widget.RecyclerView) parent, state);
        }
    }

    public static abstract class g extends ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            a(outRect, view, parent, state);
        }

        /** getItemOffsets(Rect, View, RecyclerView, State). */
        public void a(Rect outRect, View view, RecyclerView parent, State state) {
            super.getItemOffsets(outRect, view, parent, state);
        }
    }

    public static abstract class OnScrollListener extends com.android.internal.widget.RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(com.android.internal.widget.RecyclerView recyclerView, int newState) {
            onScrollStateChanged((RecyclerView) recyclerView, newState);
        }

        @Override
        public void onScrolled(com.android.internal.widget.RecyclerView recyclerView, int dx, int dy) {
            onScrolled((RecyclerView) recyclerView, dx, dy);
        }

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
