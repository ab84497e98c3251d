/*
 * Shows a title-less dialog that lists the teacher's classes, followed by one extra row that opens
 * class creation. The constructor inflates the layout, wires the click handler and installs the
 * adapter before it starts loading, so the adapter already exists when the first refresh arrives.
 * The adapter reads the shared classes field. The load step fills that field first from the
 * repository's immediate return value and then again from the callback on success. A click either
 * reports the chosen class to the listener or launches the create screen for a result, and both
 * paths close the dialog.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.ClassRepository;
import com.privoza.client.model.Classroom;
import com.privoza.client.model.ListListener;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class ChooseClassDialog extends Dialog {
  private ListView classListView;
  private ClassListAdapter classAdapter;
  private OnClassSelectedListener classSelectedListener;
  /**
   * Backs the adapter. The load callback can replace it, and the adapter is then told to refresh.
   */
  private List<Classroom> classes;
  private Activity activity;

  public ChooseClassDialog(Activity context) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    this.activity = context;

    View dialogView =
        LayoutInflater.from(context).inflate(R.layout.dialog_choose_or_create_class, null);
    setContentView(dialogView);

    classListView = (ListView) dialogView.findViewById(R.id.dialog_class_list);
    classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The last row is always the create row, because getCount adds one to the class count.
        // With three classes, positions 0 to 2 are classes and position 3 opens creation.
        int lastIndex = classAdapter.getCount() - 1;
        if (position >= lastIndex) {
          Intent intent = new Intent(activity, CreateClassActivity.class);
          intent.putExtra("create_class_on_assignment", true);
          // Started on the host activity so that the activity, not this dialog, receives the
          // result with request code 0.
          activity.startActivityForResult(intent, 0);
        } else if (classSelectedListener != null) {
          classSelectedListener.onClassSelected(classAdapter.getClassAt(position));
        }

        // Runs after either branch, including when no listener has been set.
        dismiss();
      }
    });
    classAdapter = new ClassListAdapter();
    classListView.setAdapter(classAdapter);

    loadClasses();
  }

  private void loadClasses() {
    // The repository's return value is shown at once. The callback swaps in the fetched list only
    // when no error came back; on an error the earlier list stays.
    classes = ClassRepository.getInstance().fetchTeacherClasses(new ListListener<Classroom>() {
      @Override
      public void onResults(ApiException error, List<Classroom> list) {
        if (error == null) {
          classes = list;
          classAdapter.notifyDataSetChanged();
        }
      }
    });
  }

  public void setOnClassSelectedListener(OnClassSelectedListener listener) {
    this.classSelectedListener = listener;
  }

  public interface OnClassSelectedListener {
    void onClassSelected(Classroom selectedClass);
  }

  private class ClassListAdapter extends BaseAdapter {
    public Classroom getClassAt(int index) {
      return classes.get(index);
    }

    // One extra row at the end for creating a new class.
    @Override
    public int getCount() {
      return ListUtils.sizeOf(classes) + 1;
    }

    @Override
    public Object getItem(int position) {
      return getClassAt(position);
    }

    @Override
    public long getItemId(int position) {
      int count = ListUtils.sizeOf(classes);
      return count > 0 && position < count ? classes.get(position).getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.dialog_class_item, parent, false);
      }

      TextView tv = (TextView) convertView.findViewById(R.id.name);
      // Uses the same rule as the click handler: the final position is the create row, drawn with
      // the primary colour and its own background.
      int lastIndex = getCount() - 1;
      if (position >= lastIndex) {
        tv.setText("+新的班级");
        tv.setTextColor(activity.getResources().getColor(R.color.primary_color));
        tv.setBackgroundResource(R.drawable.bg_class_new);
      } else {
        tv.setText(getClassAt(position).getName());
        tv.setTextColor(activity.getResources().getColor(R.color.white));
        tv.setBackgroundResource(R.drawable.bg_class_option);
      }
      return convertView;
    }
  }
}
