/*
 * Shows a list of users as ranked rows with avatar, name and coin count, where the rank comes only
 * from list position. The first three rows get gold, silver and copper medals, and the rest get a
 * number. setItems swaps the list and redraws it, and getView reuses recycled rows.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.UserModel;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class ClassRankAdapter extends BaseAdapter {

    private List<UserModel> items;
    private Activity activity;

    public ClassRankAdapter(Activity activity, List<UserModel> items) {
        this.activity = activity;
        this.items = items;
    }

    public UserModel getClassItem(int position) {
        return items.get(position);
    }

    public void setItems(List<UserModel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ListUtils.size(items);
    }

    @Override
    public Object getItem(int position) {
        return getClassItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are positions, so they change whenever setItems reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when the list passes no view to reuse.
            convertView = activity.getLayoutInflater().inflate(R.layout.class_rank_medal_item, parent, false);
        }
        UserModel user = getClassItem(position);

        ListUtils.loadImage((ImageView)convertView.findViewById(R.id.child_avatar), user.getAvatarUrl(), R.drawable.ic_default_avatar);
        ((TextView)convertView.findViewById(R.id.child_name)).setText(user.getName());
        ((TextView)convertView.findViewById(R.id.got_points)).setText("" + user.getInt("coins"));

        ImageView medalView = (ImageView)convertView.findViewById(R.id.medal);
        TextView indexView = (TextView)convertView.findViewById(R.id.index);

        // Reset on every bind because a recycled row may still carry the number or medal of the
        // position it showed before.
        indexView.setText("");
        switch (position) {
            case 0:
                medalView.setImageResource(R.drawable.ic_medal_gold);
                break;
            case 1:
                medalView.setImageResource(R.drawable.ic_medal_silver);
                break;
            case 2:
                medalView.setImageResource(R.drawable.ic_medal_copper);
                break;
            default:
                medalView.setImageResource(0);
                // Ranks are one-based: position 3 shows "4" with no medal.
                indexView.setText(Integer.toString(position + 1));
                break;
        }
        return convertView;
    }
}
