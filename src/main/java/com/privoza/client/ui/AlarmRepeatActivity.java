/*
 * Edits which weekdays an alarm repeats on, stored in preferences as comma-separated Calendar day
 * constants. The grid shows Monday to Sunday as positions 0 to 6. toRepeatIndex and toCalendarDay
 * convert between the two numberings when onCreate checks the stored days and when onBackPressed
 * writes the checked ones back. loadRepeatDays reads the same string into an
 * AlarmSettings.RepeatDays for other code.
 */
package com.privoza.client.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.alarm.AlarmSettings;
import com.privoza.client.model.Preferences;

import java.util.Calendar;

public class AlarmRepeatActivity extends BaseActivity {

    private GridView gridView;

    @Override
    public void onBackPressed() {
        // An empty string is saved when no day is checked, which both readers treat as no repeat
        // days.
        Preferences.putString("alarm_repeat_days", buildRepeatValue());
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_repeat);
        setTitle("重复");

        gridView = (GridView) findViewById(R.id.alarm_repeat_grid);
        gridView.setSelector(new ColorDrawable(0));
        gridView.setAdapter(new DayAdapter());

        String days = Preferences.getString("alarm_repeat_days");
        // The first visit stores and checks Monday to Friday, as Calendar values 2 to 6.
        if (days == null) {
            String defaultValue = "2,3,4,5,6";
            Preferences.putString("alarm_repeat_days", defaultValue);
            days = defaultValue;
        }

        // Splitting an empty string would give one empty token that parseInt rejects, so the empty
        // case yields no days.
        String[] daysArray = days.isEmpty() ? new String[0] : days.split(",");
        for (String day : daysArray) {
            int index = toRepeatIndex(Integer.parseInt(day));
            gridView.setItemChecked(index, true);
        }
    }

    /**
     * Unlike onCreate, a missing value is not defaulted here: null or empty leaves every day
     * unset. A malformed entry throws from parseInt or toRepeatIndex.
     */
    public static AlarmSettings.RepeatDays loadRepeatDays() {
        AlarmSettings.RepeatDays repeatDays = new AlarmSettings.RepeatDays(0);
        String days = Preferences.getString("alarm_repeat_days");
        if (!TextUtils.isEmpty(days)) {
            String[] daysArray = days.split(",");
            for (String day : daysArray) {
                int index = toRepeatIndex(Integer.parseInt(day));
                repeatDays.setDay(index, true);
            }
        }
        return repeatDays;
    }

    private String buildRepeatValue() {
        StringBuilder builder = new StringBuilder();
        SparseBooleanArray checkedPosition = gridView.getCheckedItemPositions();
        // Grid positions are walked in order, so the output is Monday first and Sunday last, e.g.
        // Monday, Wednesday and Sunday checked give "2,4,1".
        for (int i = 0; i < 7; ++i) {
            if (checkedPosition.get(i)) {
                int repeatDay = toCalendarDay(i);
                if (builder.length() == 0) {
                    builder.append(repeatDay);
                } else {
                    builder.append("," + repeatDay);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Calendar numbers Sunday 1 through Saturday 7, so Monday 2 to Saturday 7 shift down by 2 to
     * positions 0 to 5, and Sunday moves to 6; anything else throws.
     */
    private static int toRepeatIndex(int day) {
        switch (day) {
            case Calendar.MONDAY:
            case Calendar.TUESDAY:
            case Calendar.WEDNESDAY:
            case Calendar.THURSDAY:
            case Calendar.FRIDAY:
            case Calendar.SATURDAY:
                return day - 2;
            case Calendar.SUNDAY:
                return 6;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Inverse of toRepeatIndex: positions 0 to 5 become 2 to 7, and 6 becomes Sunday (1).
     */
    private static int toCalendarDay(int index) {
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return index + 2;
            case 6:
                return Calendar.SUNDAY;
            default:
                throw new IllegalArgumentException();
        }
    }

    private class DayAdapter extends BaseAdapter {

        private String dayName(int index) {
            if (index < 0 || index > 7) {
                throw new IllegalArgumentException();
            }
            String name = null;
            switch (index) {
                case 0:
                    name = "周一";
                    break;
                case 1:
                    name = "周二";
                    break;
                case 2:
                    name = "周三";
                    break;
                case 3:
                    name = "周四";
                    break;
                case 4:
                    name = "周五";
                    break;
                case 5:
                    name = "周六";
                    break;
                case 6:
                    name = "周天";
                    break;
            }
            return name;
        }

        @Override
        public int getCount() {
            // The count is fixed at seven cells, one per weekday, matching the range the two
            // converters accept.
            return 7;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.alarm_repeat_item, parent, false);
            }
            TextView txtView = (TextView) v.findViewById(R.id.alarm_repeat_day);
            txtView.setText(dayName(position));
            return v;
        }
    }
}
