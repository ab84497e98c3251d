/*
 * Lets the user pick which student's station an alarm plays, shown as a grid with one cell per
 * student. onCreate checks the cell for the id stored in preferences, falling back to the intent's
 * studentId. onBackPressed writes the checked student's id back before returning RESULT_OK.
 */
package com.privoza.client.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.Student;

import java.util.List;

public class AlarmContentActivity extends BaseActivity {

    private GridView gridView;

    private List<Student> stations;

    @Override
    public void onBackPressed() {
        int index = gridView.getCheckedItemPosition();
        // Only a position inside the list is saved, so no checked cell or an out-of-range position
        // leaves the stored id unchanged.
        if (index >= 0 && index < stations.size()) {
            int childId = stations.get(index).getId();
            Preferences.putInt("alarm_content_child", childId);
        }
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_content);
        setTitle("播放内容");

        stations = AccountManager.getInstance().getStudents();

        gridView = (GridView) findViewById(R.id.alarm_content_grid);
        // A transparent selector hides the default press highlight.
        gridView.setSelector(new ColorDrawable(0));
        gridView.setAdapter(new ContentAdapter());

        // The preference wins when present; the intent's studentId, or 0 without one, is only the
        // default.
        int childId = Preferences.getInt("alarm_content_child", getIntent().getIntExtra("studentId", 0));
        int index = findPosition(childId);
        gridView.setItemChecked(index, true);
    }

    /**
     * Returns the list size when no student matches, e.g. 3 students and an unknown id give 3, a
     * position past the last cell.
     */
    private int findPosition(int childId) {
        int index = 0;
        for (Student station : stations) {
            if (station.getId() == childId) {
                return index;
            }
            ++index;
        }
        return index;
    }

    private class ContentAdapter extends BaseAdapter {

        public Student getStation(int position) {
            return stations.get(position);
        }

        @Override
        public int getCount() {
            return stations.size();
        }

        @Override
        public Object getItem(int position) {
            return getStation(position);
        }

        @Override
        public long getItemId(int position) {
            return stations.get(position).getId();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.alarm_content_item, parent, false);
            }
            TextView nameView = (TextView) v.findViewById(R.id.alarm_content_child);
            String name = getStation(position).getName();
            nameView.setText(String.format("%s的电台", name));
            return v;
        }
    }
}
