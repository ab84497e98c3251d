/*
 * Shows one class's homework for one student, with teacher, date, a completion mark and star
 * grades per practice, and opens an assignment for practice when tapped. onCreate parses the class
 * JSON from the intent and asks WordCache for the assignments. The list it returns is shown at
 * once and replaced whenever the listener reports results without error. A data observer on the
 * adapter switches between the list, an empty view and a no-student view on each change. Returning
 * from a practice screen fetches the list again so the grades refresh.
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

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.Classroom;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.PracticeManager.PracticeType;
import com.privoza.client.model.UserModel;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.TimeFormatter;
import com.privoza.client.widget.InviteStudentDialog;

import java.util.List;
import java.util.Map;

public class StudentClassDetailActivity extends BaseActivity {

    /**
     * Each holder keeps its assignment and detail container. bind fills both from the homeworks
     * field, and clicks read the current position back from that same field.
     */
    private class HomeworkViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private View itemView;
        private Assignment homework;
        private LinearLayout detailLayout;
        private LayoutInflater inflater;

        public HomeworkViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            detailLayout = (LinearLayout) itemView
                    .findViewById(R.id.homework_detail);
            inflater = getLayoutInflater();
            itemView.setOnClickListener(this);
        }

        /**
         * Fills the three star images from the grade, star k lit when grade >= k. For example,
         * grade 2 lights stars 1 and 2 and marks star 3 lost. Grades above 3 light all three, and
         * negative grades light none. Grade 0 returns before touching the images, so they keep
         * whatever the inflated layout gives them.
         */
        private void setStars(ViewGroup starsView, int grade) {
            if (grade == 0) {
                return;
            }
            ImageView s1 = (ImageView) starsView
                    .findViewById(R.id.homework_star_1);
            ImageView s2 = (ImageView) starsView
                    .findViewById(R.id.homework_star_2);
            ImageView s3 = (ImageView) starsView
                    .findViewById(R.id.homework_star_3);
            if (grade >= 3)
                s3.setImageResource(R.drawable.ic_homework_star_got);
            else
                s3.setImageResource(R.drawable.ic_homework_star_lost);

            if (grade >= 2)
                s2.setImageResource(R.drawable.ic_homework_star_got);
            else
                s2.setImageResource(R.drawable.ic_homework_star_lost);

            if (grade >= 1)
                s1.setImageResource(R.drawable.ic_homework_star_got);
            else
                s1.setImageResource(R.drawable.ic_homework_star_lost);
        }

        /**
         * Adds one inflated row per entry. Only the first row shows the section title; later rows
         * hide it with INVISIBLE, which keeps its space so the icons line up under the first. An
         * empty list adds nothing, not even the title.
         */
        private void addPractices(ViewGroup container, String title,
                List<GradeEntry> practices) {
            boolean first = true;
            for (GradeEntry pe : practices) {
                PracticeType practice = PracticeManager.getInstance()
                        .getPracticeType(pe.getLabel());

                View homeworkItemView = inflater.inflate(
                        R.layout.student_homework_item, container, false);
                TextView homeworkType = (TextView) homeworkItemView
                        .findViewById(R.id.homework_practice_type);
                homeworkType.setText(title);
                homeworkType
                        .setVisibility(first ? View.VISIBLE : View.INVISIBLE);
                ((ImageView) homeworkItemView
                        .findViewById(R.id.homework_practice_ic))
                        .setImageResource(practice.selectedIconRes);
                ((TextView) homeworkItemView
                        .findViewById(R.id.homework_practice_desc))
                        .setText(practice.title);

                ViewGroup starsView = (LinearLayout) homeworkItemView
                        .findViewById(R.id.homework_stars);
                setStars(starsView, pe.getGrade());

                container.addView(homeworkItemView);
                first = false;
            }
        }

        /**
         * Rebuilds the whole card for the assignment at position. The teacher shown is the
         * assignment's "creator" model.
         */
        public void bind(int position) {
            homework = homeworks.get(position);
            ((TextView) itemView.findViewById(R.id.catalogue_name))
                    .setText(homework.getName());
            ((TextView) itemView.findViewById(R.id.homework_created))
                    .setText(TimeFormatter.formatDate(homework.getCreatedAt()));

            UserModel teacher = homework
                    .getModel(UserModel.class, "creator");
            ((TextView) itemView.findViewById(R.id.teacher_name))
                    .setText(teacher.getName());
            ListUtils.loadAvatar(
                    (ImageView) itemView.findViewById(R.id.teacher_avatar),
                    teacher.getAvatarUrl(), R.drawable.teacher_default_avatar);
            // The completion mark must be set both ways, because a recycled card may still show
            // the previous assignment's state.
            if(!homework.isFinished()){
                itemView.findViewById(R.id.img_homework_completed).setVisibility(View.INVISIBLE);
            }
            else{
                itemView.findViewById(R.id.img_homework_completed).setVisibility(View.VISIBLE);
            }
            // Holders are recycled, so the rows from the previous bind must be removed first or
            // they would pile up under the new ones.
            detailLayout.removeAllViewsInLayout();
            addPractices(detailLayout, "单词:",
                    homework.getPracticeTypeGrades());
            addPractices(detailLayout, "句子:",
                    homework.getSentenceTypeGrades());
            addPractices(detailLayout, "场景:",
                    homework.getFindSomethingGrades());
            // Paragraph grades are grouped by paragraph name. Each name gets a header row followed
            // by its entry rows, and the type label appears only on the first header. Rows follow
            // the map's key iteration order.
            Map<String, List<GradeEntry>> paragraphs = homework
                    .getParagraphGrades();
            boolean firstPara = true;
            for (String name : paragraphs.keySet()) {
                View para = inflater.inflate(R.layout.homework_paragraph_item,
                        detailLayout, false);
                ((TextView) para.findViewById(R.id.homework_practice_type))
                        .setVisibility(firstPara ? View.VISIBLE : View.INVISIBLE);
                ((TextView) para.findViewById(R.id.homework_practice_title))
                        .setText(name);
                detailLayout.addView(para);
                for (GradeEntry pe : paragraphs.get(name)) {
                    PracticeType practice = PracticeManager.getInstance()
                            .getPracticeType(pe.getLabel());
                    View homeworkItemView = inflater.inflate(
                            R.layout.student_homework_item, detailLayout, false);
                    // Entry rows under a paragraph hide the type label, since the paragraph header
                    // above them carries it.
                    homeworkItemView
                            .findViewById(R.id.homework_practice_type)
                            .setVisibility(View.INVISIBLE);
                    ((ImageView) homeworkItemView
                            .findViewById(R.id.homework_practice_ic))
                            .setImageResource(practice.selectedIconRes);
                    ((TextView) homeworkItemView
                            .findViewById(R.id.homework_practice_desc))
                            .setText(practice.title);
                    setStars((LinearLayout) homeworkItemView
                            .findViewById(R.id.homework_stars), pe.getGrade());
                    detailLayout.addView(homeworkItemView);
                }
                firstPara = false;
            }
        }

        @Override
        public void onClick(View v) {
            // The adapter position indexes the current homeworks list, so the click opens whatever
            // assignment that row now shows.
            int position = getPosition();
            Assignment item = homeworks.get(position);
            Intent intent = new Intent(StudentClassDetailActivity.this,
                    PracticeDetailActivity.class);
            intent.putExtra("studentId", studentId);
            // The test path joins the student id and the assignment's share code. For example,
            // student 42 and share code "abc" give "students/42/wordsets/abc/generalTest".
            intent.putExtra("test_url",
                    String.format("students/%d/wordsets/%s/generalTest", studentId,
                            item.getShareCode()));
            intent.putExtra("quiz_set_id", item.getId());
            intent.putExtra("quiz_set", item.toJSONString());
            intent.putExtra("classId", classId);
            // Started for result under PRACTICE_HOMEWORK so that onActivityResult reloads the
            // grades when the user comes back.
            startActivityForResult(intent, PRACTICE_HOMEWORK);
        }

    }

    /**
     * Raw adapter over the activity's homeworks field. Because it reads the field on every call, a
     * newly assigned list shows up after the next notifyDataSetChanged.
     */
    private class HomeworkAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return ListUtils.size(homeworks);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                int viewType) {
            View view = getLayoutInflater().inflate(
                    R.layout.homework_done_card, parent, false);
            RecyclerView.ViewHolder vh = new HomeworkViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((HomeworkViewHolder) holder).bind(position);
        }

    }

    private Classroom schoolClass;
    private int studentId;
    private RecyclerView homeworkList;
    private RecyclerView.Adapter homeworkAdapter;
    private List<Assignment> homeworks;
    /**
     * Runs on every notifyDataSetChanged. With no items it shows the no-student view if the class
     * has zero students, otherwise the empty view; with items it shows only the list.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            if (homeworkAdapter.getItemCount() == 0) {
                homeworkList.setVisibility(View.GONE);
                if (schoolClass.getStudentCount() == 0) {
                    emptyView.setVisibility(View.GONE);
                    noStudentView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    noStudentView.setVisibility(View.GONE);
                }
            } else {
                emptyView.setVisibility(View.GONE);
                noStudentView.setVisibility(View.GONE);
                homeworkList.setVisibility(View.VISIBLE);
            }
        }

    };

    private int classId;
    private View emptyView;
    private View noStudentView;

    /**
     * Request codes that tell onActivityResult which screen is returning.
     */
    private static final int PRACTICE_HOMEWORK = 1;
    private static final int JOIN_NEW_CLASS = 2;
    private InviteStudentDialog joinCodeDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from practice, whatever its result code, fetches the assignments again. Only
        // a result without error replaces the list and notifies the adapter.
        if (requestCode == PRACTICE_HOMEWORK) {
            WordCache.getInstance().fetchClassWordSets(classId, studentId, new ListListener<Assignment>() {

                @Override
                public void onResults(ApiException error, List<Assignment> results) {
                    if (error == null) {
                        homeworks = results;
                        homeworkAdapter.notifyDataSetChanged();
                    }
                }

            });
        } else {
            // Passes RESULT_OK back to this screen's caller and re-runs the observer, then hands
            // the result to the base class.
            if (requestCode == JOIN_NEW_CLASS) {
                setResult(RESULT_OK);
                homeworkAdapter.notifyDataSetChanged();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String strClass = getIntent().getStringExtra("class");
        // The class JSON is required. Returning right after finish keeps the rest of setup from
        // parsing a null string.
        if (strClass == null) {
            finish();
            return;
        }

        studentId = getIntent().getIntExtra("studentId", 0);
        setContentView(R.layout.activity_student_class_tests);
        schoolClass = new Classroom(JSONObject.parseObject(strClass));
        setTitle(schoolClass.getName());

        ((TextView) findViewById(R.id.empty_join_code)).setText(schoolClass
                .getJoinCode());
        ((TextView) findViewById(R.id.student_count)).setText(""
                + schoolClass.getStudentCount());

        homeworkList = (RecyclerView) findViewById(R.id.list);
        homeworkList.setLayoutManager(new LinearLayoutManager(this));
        homeworkAdapter = new HomeworkAdapter();
        homeworkList.setAdapter(homeworkAdapter);

        emptyView = findViewById(R.id.empty_view);
        noStudentView = findViewById(R.id.no_student_view);
        // Visible until the first observer call decides which view applies.
        noStudentView.setVisibility(View.VISIBLE);// default
        noStudentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is created once and reused, and the invite code is set again on each
                // show.
                if (joinCodeDialog == null) {
                    joinCodeDialog = new InviteStudentDialog(StudentClassDetailActivity.this);
                }

                joinCodeDialog.setInviteCode(schoolClass.getJoinCode());
                joinCodeDialog.show();
            }
        });

        classId = schoolClass.getId();
        // The returned list is displayed immediately, and the listener swaps in the fetched
        // results later.
        homeworks = WordCache.getInstance().fetchClassWordSets(classId, studentId, new ListListener<Assignment>() {

            @Override
            public void onResults(ApiException error, List<Assignment> results) {
                if (error == null) {
                    homeworks = results;
                    homeworkAdapter.notifyDataSetChanged();
                }
            }

        });
        // The observer is registered before the notify below, so that first onChanged sets the
        // initial visibility from the list just returned.
        homeworkAdapter.registerAdapterDataObserver(dataObserver);
        homeworkAdapter.notifyDataSetChanged();

        findViewById(R.id.student_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShowClassMembers(view);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaches the observer that onCreate registered, so it does not outlive the activity.
        homeworkAdapter.unregisterAdapterDataObserver(dataObserver);
        super.onDestroy();
    }

    /**
     * Opens the member list for this class, passing the class as JSON under the same "class" key
     * this screen reads.
     */
    public void onShowClassMembers(View v) {
        Intent intent = new Intent(this, ClassMembersActivity.class);
        intent.putExtra("class", schoolClass.toJSONString());
        startActivity(intent);
    }

}
