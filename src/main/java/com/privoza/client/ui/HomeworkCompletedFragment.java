/*
 * Lists the students who finished an assignment, each with error count, accuracy and finish time;
 * the assignment is identified by a share code from the arguments. onViewCreated builds the
 * adapter before loading, because the load callback refreshes it. Loading first shows the stats
 * the word cache returns at once, then re-reads the cache when the fetch reports success. Rows
 * with mistakes open a per-student screen for that share code. The footer asks the host
 * HomeworkActivity to show its share dialog.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.AssignmentStats;
import com.privoza.client.model.ItemListener;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class HomeworkCompletedFragment extends BaseFragment {
  private RecyclerView recyclerView;
  private CompletedItemAdapter adapter;

  /**
   * Shared by the adapter and the holders. Each successful load replaces the whole list.
   */
  private List<AssignmentStats.RankedStudent> completedItems;
  private AssignmentStats homework;
  private String shareCode;

  private void loadHomework(final String shareCode) {
    homework = WordCache.getInstance().fetchWordSetStudentsAccuracy(shareCode, new ItemListener<JsonModel>() {
      @Override
      public void onResult(ApiException error, JsonModel item) {
        if (error == null) {
          // The callback's item is not used; the stats are read back from the cache by share code.
          homework = WordCache.getInstance().getCachedWordSetAccuracy(shareCode);
          completedItems = homework.getRankedStudents();
          adapter.notifyDataSetChanged();
        }
      }
    });
    // Fills the list from the fetch's immediate return value. The callback above replaces it once
    // the fetch succeeds.
    completedItems = homework.getRankedStudents();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_homework_completed, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    view.findViewById(R.id.homework_footer).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((HomeworkActivity) getActivity()).showShareDialog("鼓励一下");
      }
    });

    recyclerView = (RecyclerView) view.findViewById(R.id.homework_completed_list);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    adapter = new CompletedItemAdapter();
    recyclerView.setAdapter(adapter);

    // The arguments must carry a shareCode string. It is also kept in a field for the per-student
    // click.
    shareCode = getArguments().getString("shareCode");
    loadHomework(shareCode);
  }

  private class CompletedItemAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater = getActivity().getLayoutInflater();

    @Override
    public int getItemCount() {
      return ListUtils.sizeOf(completedItems);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new CompletedItemHolder(inflater.inflate(R.layout.homework_completed_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      CompletedItemHolder sh = (CompletedItemHolder) holder;
      sh.bind(position);
    }
  }

  private class CompletedItemHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener {
    private View itemView;
    private TextView nameView;
    private TextView errorsView;
    private TextView accuracyView;
    private TextView timeView;

    public CompletedItemHolder(View itemView) {
      super(itemView);
      this.itemView = itemView;
      this.nameView = (TextView) itemView.findViewById(R.id.homework_completed_name);
      this.errorsView = (TextView) itemView.findViewById(R.id.homework_completed_errors);
      this.accuracyView = (TextView) itemView.findViewById(R.id.homework_completed_accuracy);
      this.timeView = (TextView) itemView.findViewById(R.id.homework_completed_time);
    }

    private void setErrorCount(TextView tv, int errors) {
      // Zero errors gets the good colour; any other count gets the bad one.
      if (errors == 0) {
        tv.setTextColor(getResources().getColor(R.color.homework_status_good));
      } else {
        tv.setTextColor(getResources().getColor(R.color.homework_status_bad));
      }
      tv.setText(Integer.toString(errors));
    }

    private void setAccuracy(TextView tv, int accuracy) {
      // The threshold is 60: an accuracy of 60 shows in the good colour and 59 in the bad one.
      if (accuracy >= 60) {
        tv.setTextColor(getResources().getColor(R.color.homework_status_good));
      } else {
        tv.setTextColor(getResources().getColor(R.color.homework_status_bad));
      }
      tv.setText(accuracy + "%");
    }

    public void bind(int position) {
      AssignmentStats.RankedStudent item = completedItems.get(position);
      nameView.setText(item.getName());
      int wrongCount = item.getWrongCount();
      setErrorCount(errorsView, wrongCount);
      // Holders are recycled, so both branches set the tag and the listener. Otherwise a
      // zero-error row could keep the click target of an earlier student.
      if (wrongCount > 0) {
        // The student id is stored as a string and parsed back to an int in onClick.
        itemView.setTag(Integer.toString(item.getId()));
        itemView.setOnClickListener(this);
      } else {
        itemView.setTag(null);
        itemView.setOnClickListener(null);
      }
      setAccuracy(accuracyView, item.getAccuracyRate());
      timeView.setText(item.getFinishedAtText(getActivity()));
    }

    @Override
    public void onClick(View v) {
      Intent perStudent = new Intent(getActivity(), HomeworkPerStudentActivity.class);
      perStudent.putExtra("studentId", Integer.parseInt((String) v.getTag()));
      perStudent.putExtra("shareCode", shareCode);
      startActivity(perStudent);
    }
  }
}
