/*
 * Lists the homework a student finished today as cards with per-practice star grades, and opens a
 * practice detail screen when a card is tapped. onCreate reads the student id from the intent,
 * attaches the inner adapter to a RecyclerView and then starts the load. The list that
 * ClassRepository.fetchDoneToday returns is kept in homeworks. When the listener delivers results,
 * that list replaces it and the adapter redraws. The adapter's count, each holder's binding and
 * each click all read the same homeworks field by position. A card is rebuilt on every bind: first
 * the header, then three flat grade groups, then the paragraph groups.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.network.ApiException;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.ClassRepository;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.UserModel;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.TimeFormatter;

import java.util.List;
import java.util.Map;

public class StudentFinishedHomeworkActivity extends BaseActivity {
    /**
     * Comes from the launching intent; 0 means the extra was absent, and the activity closes.
     */
    private int studentId;
    /**
     * Positions from the adapter index straight into this list for counting, binding and clicks.
     */
    private List<Assignment> homeworks;
    private RecyclerView doneList;
    private RecyclerView.Adapter adapter;

    /**
     * Keeps fetchDoneToday's return value first; the listener's list then overwrites it and the
     * whole adapter is refreshed.
     */
    private void loadHomeworks() {
        homeworks = ClassRepository.getInstance().fetchDoneToday(studentId, new ListListener<Assignment>() {
            @Override
            public void onResults(ApiException eptt, List<Assignment> homeworks) {
                StudentFinishedHomeworkActivity.this.homeworks = homeworks;
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getIntExtra falls back to 0 when no id was passed, so finishing and returning here skips
        // building any views for a missing student.
        studentId = getIntent().getIntExtra("studentId", 0);
        if (studentId == 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_student_finished_homework);
        setTitle("已完成的作业");

        doneList = (RecyclerView)findViewById(R.id.student_done_list);
        doneList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FinishedHomeworkAdapter();
        doneList.setAdapter(adapter);

        // Runs last because its listener calls notifyDataSetChanged on adapter, which must already
        // be set up.
        loadHomeworks();
    }

    /**
     * One finished-homework card; it keeps the activity's inflater so it can add detail rows to
     * detailLayout on each bind.
     */
    private class FinishedHomeworkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View itemView;
        private Assignment homework;
        private LinearLayout detailLayout;
        private LayoutInflater inflater;

        public FinishedHomeworkViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            detailLayout = (LinearLayout)itemView.findViewById(R.id.homework_detail);
            inflater = getLayoutInflater();

            itemView.setOnClickListener(this);

        }

        /**
         * A star is lit when graded reaches its rank. For graded 2, the first and second stars are
         * got and the third is lost; 0 or less lights none, and 3 or more lights all three.
         */
        private void applyStars(ViewGroup parent, int graded) {
            ImageView first, second, third;
            first = (ImageView)parent.findViewById(R.id.homework_star_1);
            second = (ImageView)parent.findViewById(R.id.homework_star_2);
            third = (ImageView)parent.findViewById(R.id.homework_star_3);

            if (graded >= 3) {
                third.setImageResource(R.drawable.ic_homework_star_got);
            } else {
                third.setImageResource(R.drawable.ic_homework_star_lost);
            }
            if (graded >= 2) {
                second.setImageResource(R.drawable.ic_homework_star_got);
            } else {
                second.setImageResource(R.drawable.ic_homework_star_lost);
            }
            if (graded >= 1) {
                first.setImageResource(R.drawable.ic_homework_star_got);
            } else {
                first.setImageResource(R.drawable.ic_homework_star_lost);
            }
        }

        /**
         * Appends one row per grade entry, each showing the practice type's selected icon, its
         * title and its stars. The demo label is set on every row but visible only on the first.
         * Later rows use INVISIBLE, which keeps the label's space so the columns line up. An empty
         * list adds nothing, not even the label.
         */
        private void addPracticeRows(ViewGroup parent, String demo, List<GradeEntry> grades) {
            View item;
            TextView tv;
            ImageView img;
            PracticeManager.PracticeType practiceType;
            int index = 1;

            for (GradeEntry g : grades) {
                practiceType =  PracticeManager.getInstance().getPracticeType(g.getLabel());

                // Inflated with attachToRoot false so that the row's layout params come from
                // parent; it is then added explicitly once filled.
                item = inflater.inflate(R.layout.student_homework_item, parent, false);
                tv = (TextView)item.findViewById(R.id.homework_practice_type);
                tv.setText(demo);
                tv.setVisibility(index == 1 ? View.VISIBLE : View.INVISIBLE);

                img = (ImageView)item.findViewById(R.id.homework_practice_ic);
                img.setImageResource(practiceType.selectedIconRes);

                tv = (TextView)item.findViewById(R.id.homework_practice_desc);
                tv.setText(practiceType.title);

                applyStars((LinearLayout)item.findViewById(R.id.homework_stars), g.getGrade());
                parent.addView(item);
                index += 1;
            }

        }

        /**
         * Fills the header from the assignment at position i, including the creator's name and
         * avatar, with the default drawable as the image fallback. It then rebuilds every detail
         * row beneath it.
         */
        public void bindHomework(int i) {
            homework = homeworks.get(i);

            ((TextView)itemView.findViewById(R.id.catalogue_name)).setText(homework.getName());
            ((TextView)itemView.findViewById(R.id.homework_created)).setText(TimeFormatter.formatDate(homework.getCreatedAt()));
            UserModel teacher = homework.getModel(UserModel.class, "creator");
            ((TextView)itemView.findViewById(R.id.teacher_name)).setText(teacher.getName());
            ListUtils.loadImage((ImageView)itemView.findViewById(R.id.teacher_avatar), teacher.getAvatarUrl(), R.drawable.teacher_default_avatar);

            // Holders are recycled, so rows from a previously bound homework must be cleared first
            // or they would pile up under the new ones.
            detailLayout.removeAllViewsInLayout();

            addPracticeRows(detailLayout, "单词:", homework.getPracticeTypeGrades());
            addPracticeRows(detailLayout, "句子:", homework.getSentenceTypeGrades());
            addPracticeRows(detailLayout, "场景:", homework.getFindSomethingGrades());

            // Each paragraph title gets a header row followed by its own grade rows, in the map's
            // keySet order.
            Map<String, List<GradeEntry>> paras = homework.getParagraphGrades();
            View item;
            TextView tv;
            ImageView img;
            int index = 1;
            for (String title : paras.keySet()) {
                item = inflater.inflate(R.layout.homework_paragraph_item, detailLayout, false);
                tv = (TextView)item.findViewById(R.id.homework_practice_type);
                tv.setVisibility(index == 1 ? View.VISIBLE : View.INVISIBLE);

                tv = (TextView)item.findViewById(R.id.homework_practice_title);
                tv.setText(title);

                detailLayout.addView(item);
                // Rows under a paragraph title never show the type label
                for (GradeEntry g : paras.get(title)) {
                    PracticeManager.PracticeType practiceType = PracticeManager.getInstance().getPracticeType(g.getLabel());

                    item = inflater.inflate(R.layout.student_homework_item, detailLayout, false);
                    item.findViewById(R.id.homework_practice_type).setVisibility(View.INVISIBLE);

                    img = (ImageView)item.findViewById(R.id.homework_practice_ic);
                    img.setImageResource(practiceType.selectedIconRes);

                    tv = (TextView)item.findViewById(R.id.homework_practice_desc);
                    tv.setText(practiceType.title);

                    applyStars((LinearLayout)item.findViewById(R.id.homework_stars), g.getGrade());
                    detailLayout.addView(item);
                }
                // index starts at 1, so only the first paragraph header shows the type label;
                // after the first title it stays 0.
                index = 0;
            }
       }

        @Override
        public void onClick(View view) {
            // Looks the assignment up again by the holder's current position. For studentId 42 and
            // share code abc, the test URL is students/42/wordsets/abc/generalTest.
            Assignment homework = homeworks.get(getPosition());
            List<GradeEntry> grades = homework.getAllGrades();

            Intent intent = new Intent(StudentFinishedHomeworkActivity.this, PracticeDetailActivity.class);
            intent.putExtra("studentId", studentId);
            intent.putExtra("test_url", String.format("students/%d/wordsets/%s/generalTest", studentId, homework.getShareCode()));
            intent.putExtra("quiz_set_id", homework.getId());

            // The whole assignment travels to the detail screen as a JSON string.
            intent.putExtra("quiz_set", homework.toJSONString());
            startActivity(intent);
        }
    }

    /**
     * Single view type: one done card per entry in homeworks.
     */
    private class FinishedHomeworkAdapter extends  RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.homework_done_card, parent, false);
            return new FinishedHomeworkViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FinishedHomeworkViewHolder fvh = (FinishedHomeworkViewHolder)holder;
            fvh.bindHomework(position);
        }

        @Override
        public int getItemCount() {
            // The count follows homeworks, so after the listener swaps the list,
            // notifyDataSetChanged also updates the number of rows.
            return ListUtils.size(homeworks);
        }
    }

}
