/*
 * Lists the students who have not finished an assignment, each with a progress text measured
 * against quizCount. onViewCreated reads quizCount and shareCode from the arguments, builds the
 * adapter and calls loadHomework. loadHomework takes the stats WordCache returns at once and, when
 * the fetch succeeds, reloads the cached stats and refreshes the list. Holders read the shared
 * items field, so the rows change only when that field is replaced and notifyDataSetChanged
 * follows. The footer asks the host activity, which must be a HomeworkActivity for the cast to
 * hold, to show its share dialog.
 */
package com.privoza.client.ui;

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

public class HomeworkIncompleteFragment extends BaseFragment {
    private IncompleteAdapter adapter;
    private List<AssignmentStats.PendingStudent> items;
    private RecyclerView recyclerView;
    private int quizCount;

    private class IncompleteViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView, progressView;

        public IncompleteViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.homework_incomplete_name);
            progressView = (TextView)itemView.findViewById(R.id.homework_incomplete_progress);
        }

        /**
         * Reads items and quizCount at bind time, not when the holder is created, so each bind
         * shows their current values.
         */
        public void bindItem(int position) {
            AssignmentStats.PendingStudent item = items.get(position);
            nameView.setText(item.getName());
            progressView.setText(item.formatProgress(quizCount));
        }

    }

    private class IncompleteAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        public IncompleteAdapter() {
            // Takes the inflater from getActivity() once, so the adapter must be built only after the
            // fragment is attached.
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public int getItemCount() {
            return ListUtils.size(items);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.homework_incomplete_item, parent, false);
            return new IncompleteViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((IncompleteViewHolder)holder).bindItem(position);
        }
    }

    private AssignmentStats stats;
    private void loadHomework(String shareCode) {
        ItemListener<JsonModel> listener = new ItemListener<JsonModel>() {
            @Override
            public void onResult(ApiException e, JsonModel result) {
                if (e == null) {
                    // On success the stats are re-read from the cache instead of taken from
                    // result. On an error nothing changes, and the list keeps the pending students
                    // from the first fetch call.
                    stats = WordCache.getInstance().getCachedWordSetAccuracy(shareCode);
                    items = stats.getPendingStudents();
                    adapter.notifyDataSetChanged();
                }
            }
        };

        // The returned stats give the list its first contents before the callback arrives.
        stats = WordCache.getInstance().fetchWordSetStudentsAccuracy(shareCode, listener);
        items = stats.getPendingStudents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_homework_incomplete, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.homework_footer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeworkActivity)getActivity()).showShareDialog("提醒完成");
            }
        });

        recyclerView = (RecyclerView)view.findViewById(R.id.homework_incomplete_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is created before loadHomework runs, so the callback's notifyDataSetChanged
        // always has an adapter to refresh.
        adapter = new IncompleteAdapter();
        recyclerView.setAdapter(adapter);

        quizCount = getArguments().getInt("quizCount");
        String shareCode = getArguments().getString("shareCode");
        loadHomework(shareCode);
    }
}
