/*
 * Makes a GridView that, while `expanded` (the default), measures itself at the full height of all
 * its rows and fixes that height in its layout params, so it can sit inside a scrolling parent
 * without scrolling itself. setExpanded(false) returns to normal GridView measuring.
 */
package com.privoza.client.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView
{
    
    boolean expanded = true;
    
    public ExpandableHeightGridView(Context context) {
        super(context);
    }
    
    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public boolean isExpanded() {
        return expanded;
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (isExpanded()) {
            // Measure with a very large height so all rows are laid out, then take that height
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 7,
                    MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            ViewGroup.LayoutParams params = getLayoutParams();
            // Pins the measured height in the layout params; this needs params to be set, meaning
            // the view has a parent.
            params.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
