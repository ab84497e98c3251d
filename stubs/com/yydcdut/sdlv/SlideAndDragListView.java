// Stand-in for SlideAndDragListView 0.4 (a ListView whose rows slide to show a menu): each row
// shows the menu of its view type (setMenu) after a swipe to the left or a long press; tapping a
// menu button calls OnMenuItemClickListener, tapping the row calls OnListItemClickListener.
// Dragging rows is not used by the app and not rebuilt.
package com.yydcdut.sdlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

public class SlideAndDragListView extends ListView {
    public interface OnListItemClickListener {
        void onListItemClick(View v, int position);
    }

    public interface OnMenuItemClickListener {
        int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction);
    }

    private List<Menu> menus;
    private OnListItemClickListener itemClickListener;
    private OnMenuItemClickListener menuItemClickListener;
    private int openPosition = INVALID_POSITION;
    private float downX;
    private int downPosition = INVALID_POSITION;

    public SlideAndDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (openPosition != INVALID_POSITION) {
                    openMenu(INVALID_POSITION);
                } else if (itemClickListener != null) {
                    itemClickListener.onListItemClick(view, position);
                }
            }
        });
        // A long press opens or closes the menu in this stub; in the library a long press starts
        // dragging the row.
        super.setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                openMenu(position == openPosition ? INVALID_POSITION : position);
                return true;
            }
        });
    }

    public void setMenu(List<Menu> menus) {
        this.menus = menus;
    }

    public void setOnListItemClickListener(OnListItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new BaseAdapter() {
            {
                adapter.registerDataSetObserver(new android.database.DataSetObserver() {
                    public void onChanged() {
                        openPosition = INVALID_POSITION;
                        notifyDataSetChanged();
                    }

                    public void onInvalidated() {
                        notifyDataSetInvalidated();
                    }
                });
            }

            public int getCount() {
                return adapter.getCount();
            }

            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            public int getItemViewType(int position) {
                return adapter.getItemViewType(position);
            }

            public int getViewTypeCount() {
                return adapter.getViewTypeCount();
            }

            public boolean isEnabled(int position) {
                return adapter.isEnabled(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = (LinearLayout) convertView;
                View content = adapter.getView(position, row == null ? null : row.getChildAt(0), row == null ? parent : row);
                if (row == null || row.getChildAt(0) != content) {
                    row = new LinearLayout(getContext());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.addView(content, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                }
                while (row.getChildCount() > 1) {
                    row.removeViewAt(1);
                }
                Menu menu = menuFor(adapter.getItemViewType(position));
                // Buttons are added beside the content, which shrinks to make room, with no slide
                // animation, and all of them go after the content whatever their direction; the
                // library slides the content aside and shows left-direction items at the row's
                // start.
                if (menu != null && position == openPosition) {
                    for (int i = 0; i < menu.items.size(); i++) {
                        row.addView(button(menu.items.get(i), position, i),
                                new LinearLayout.LayoutParams(menu.items.get(i).width, LayoutParams.MATCH_PARENT));
                    }
                }
                return row;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && downPosition != INVALID_POSITION) {
            float dx = ev.getX() - downX;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 2;
            if (dx < -slop && openPosition != downPosition) {
                openMenu(downPosition);
                downPosition = INVALID_POSITION;
            } else if (dx > slop && openPosition != INVALID_POSITION) {
                openMenu(INVALID_POSITION);
                downPosition = INVALID_POSITION;
            }
        }
        return super.onTouchEvent(ev);
    }

    private Menu menuFor(int viewType) {
        if (menus != null) {
            for (Menu menu : menus) {
                if (menu.viewType == viewType && !menu.items.isEmpty()) {
                    return menu;
                }
            }
        }
        return null;
    }

    private void openMenu(int position) {
        openPosition = position;
        invalidateViews();
    }

    private View button(final MenuItem item, final int position, final int index) {
        ImageView button = new ImageView(getContext());
        button.setBackgroundDrawable(item.background);
        button.setImageDrawable(item.icon);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The menu always closes and the listener's return value is ignored; the library
                // reads that value to choose between leaving the menu open, scrolling it back or
                // deleting the row.
                openMenu(INVALID_POSITION);
                if (menuItemClickListener != null) {
                    menuItemClickListener.onMenuItemClick(v, position, index, item.direction);
                }
            }
        });
        return button;
    }
}
