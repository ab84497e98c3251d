/*
 * Shows a student's homework home screen: a RecyclerView of pending assignment cards followed by
 * optional extra cards, a banner with the pending count, and a button to the finished list.
 * onCreate wires the views and then starts two loads. WordCache.fetchHomeStudent supplies progress
 * and the pending sets, and ClassRepository.fetchDoneToday supplies today's finished assignments.
 * Each callback calls refreshViews, which sets the banner from progress and the finished button
 * from the finished list. The adapter counts and types its trailing rows from three flags that it
 * reads on every call, so a changed preference or new progress alters the layout on the next
 * count. Practice screens are started with request code 1, and returning from them reloads both
 * lists.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.ClassRepository;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.ItemListener;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.Student;
import com.privoza.client.model.StudentProgress;
import com.privoza.client.model.WordCache;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.UserModel;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.TimeFormatter;

import java.util.List;

public class StudentHomeworkActivity extends BaseActivity {
    private int studentId;
    /**
     * Set from fetchHomeStudent's return value and later from its listener. refreshViews and
     * hasForgottenWords dereference it, so both rely on it having been assigned.
     */
    private StudentProgress progress;
    /**
     * Pending assignments taken from progress.getNotDoneWordSets(); the first rows of the list
     * adapter index into it.
     */
    private List<Assignment> todoHomeworks;
    /**
     * Only its size is read, for the finished button's label.
     */
    private List<Assignment> finishedHomeworks;
    private View monsterImage;
    private View finishedMessage;
    private TextView finishedButton;
    private TextView countText;
    private StudentHomeworkAdapter todoAdapter;
    private RecyclerView todoList;
    private View finishedView;

    private void loadHomeworkSet(int studentId) {
        progress = WordCache.getInstance().fetchHomeStudent(studentId,
                new ItemListener<StudentProgress>() {
                    @Override
                    public void onResult(ApiException e, StudentProgress sp) {
                        if (e != null) {
                            ErrorHandler.handleApiException(activity, e);
                            return;
                        }

                        progress = sp;
                        refreshViews();

                        todoHomeworks = progress.getNotDoneWordSets();
                        todoAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Keeps the returned list, then the listener's list. The refresh that follows also reads
     * progress for the banner.
     */
    private void loadFinishedHomeworks() {
        finishedHomeworks = ClassRepository.getInstance().fetchDoneToday(studentId, new ListListener<Assignment>() {
            @Override
            public void onResults(ApiException e, List<Assignment> results) {
                finishedHomeworks = results;
                refreshViews();
            }
        });
    }

    /**
     * With no pending sets, the finished message and finished view are shown and the count and
     * monster image are hidden. Otherwise the reverse happens, with the count filled into the
     * homework_todo string and parsed as HTML.
     */
    private void refreshViews() {
        int todoCount = ListUtils.size(progress.getNotDoneWordSets());
        if (todoCount == 0) {
            finishedMessage.setVisibility(View.VISIBLE);
            countText.setVisibility(View.GONE);
            monsterImage.setVisibility(View.GONE);

            finishedView.setVisibility(View.VISIBLE);
        } else {
            finishedMessage.setVisibility(View.GONE);
            finishedView.setVisibility(View.GONE);

            countText.setText(Html.fromHtml(getResources().getString(R.string.homework_todo, todoCount)));
            countText.setVisibility(View.VISIBLE);
            monsterImage.setVisibility(View.VISIBLE);
        }

        int finishedCount = ListUtils.size(finishedHomeworks);
        // The button is only ever made visible here; a later count of zero leaves it as it was.
        if (finishedCount > 0) {
            finishedButton.setText(getString(R.string.homework_finished, finishedCount));
            finishedButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_student_homework);
        setTitle("");

        studentId = getIntent().getIntExtra("studentId", 0);
        // Without a student id the layout stays on screen, but no listeners are wired and no loads
        // start.
        if (studentId == 0) {
            return;
        }

        monsterImage = findViewById(R.id.img_monster_practices);
        finishedMessage = findViewById(R.id.homework_finished_msg);
        countText = (TextView) findViewById(R.id.homework_count);
        finishedView = findViewById(R.id.homework_finished_view);
        // The discovery button inside the finished view opens StudentDiscoveryActivity for the
        // same student.
        finishedView.findViewById(R.id.btn_goto_discovery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StudentHomeworkActivity.this, StudentDiscoveryActivity.class);
                intent.putExtra("studentId", studentId);
                startActivity(intent);
            }
        });

        todoList = (RecyclerView)findViewById(R.id.student_todo_list);
        todoList.setLayoutManager(new LinearLayoutManager(this));
        todoAdapter = new StudentHomeworkAdapter();
        todoList.setAdapter(todoAdapter);

        finishedButton = (TextView) findViewById(R.id.btn_homework_finished);
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StudentHomeworkActivity.this, StudentFinishedHomeworkActivity.class);
                intent.putExtra("studentId", studentId);
                startActivity(intent);
            }
        });

        loadHomeworkSet(studentId);
        loadFinishedHomeworks();

        // Also runs at once, using whatever values the two fetch calls returned.
        refreshViews();
    }

    /**
     * True only when the student's wordsProfile has a forgottenWords count above zero; a missing
     * student or profile gives false. This flag decides whether the SRS card is added.
     */
    private boolean hasForgottenWords() {
        boolean needed = false;

        Student s = progress.getStudent();
        if (s != null) {
            JsonModel profile = s.getModelValue("wordsProfile");
            if (profile != null) {
                needed = profile.getInt("forgottenWords") > 0;
            }
        }

        return  needed;
    }

    /**
     * Constant false, so the picture book card is never counted or typed.
     */
    private boolean hasExtraItem() {
        return false;
    }

    private boolean shouldShowMoreDevices() {
        // Defaults to true until the more-devices card's close button stores false.
        return Preferences.getBoolean("option_more_devices", true);
    }

    /**
     * Requests a practice for the student from the generalWordsPracticeBySkillType endpoint.
     * Loading is hidden before the error check, so it disappears in both cases. On success,
     * earlier practice records are cleared, and the practiceType in the response picks the screen
     * through PracticeManager. The response JSON is passed as words, with need_cache set.
     */
    private void launchWordPractice() {
        showLoading();

        RequestBuilder rb = new RequestBuilder(String.format("students/%d/generalWordsPracticeBySkillType", studentId));
        rb.get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder request, ApiException e, JsonModel data) {
                hideLoading();
                if (e != null) {
                    ErrorHandler.handleApiException(StudentHomeworkActivity.this, e);
                    return;
                }

                String practiceType = data.getString("practiceType");
                PracticeManager.getInstance().clearRecords();
                Intent intent = PracticeManager.createIntent(activity, practiceType);

                intent.putExtra("studentId", studentId);
                intent.putExtra("words", data.toJSONString());
                intent.putExtra("need_cache", true);

                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every screen started from here uses code 1, so any return reloads progress and the
        // finished list whatever the result code.
        switch (requestCode) {
            case 1:
                loadHomeworkSet(studentId);
                loadFinishedHomeworks();
                break;
        }
    }

    /**
     * Grid adapter showing one practice icon per grade entry of an assignment. It reuses the
     * recycled view and inflates only when none is given, and it uses the type's plain iconRes.
     */
    private class PracticeAdapter extends BaseAdapter {
        private List<GradeEntry> practices;

        public PracticeAdapter(List<GradeEntry> practices) {
            this.practices = practices;
        }

        public GradeEntry getPractice(int position) {
           return practices.get(position);
        }

        @Override
        public int getCount() {
            return ListUtils.size(practices);
        }

        @Override
        public Object getItem(int position) {
            return getPractice(position);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            if (view ==null) {
                view = activity.getLayoutInflater().inflate(R.layout.student_homework_practice_item, parent,false);
            }

            GradeEntry practice = getPractice(i);
            PracticeManager.PracticeType practiceType =  PracticeManager.getInstance().getPracticeType(practice.getLabel());
            ((ImageView)view.findViewById(R.id.practice_icon)).setImageResource(practiceType.iconRes);

            return view;
        }
    }

    private class TodoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View itemView;
        private Assignment homework;

        public TodoViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            itemView.setOnClickListener(this);
        }

        public void bindHomework(int i) {
            homework = todoHomeworks.get(i);

            ((TextView)itemView.findViewById(R.id.catalogue_name)).setText(homework.getName());
            ((TextView)itemView.findViewById(R.id.homework_created)).setText(TimeFormatter.formatDate(homework.getCreatedAt()));
            ((TextView)itemView.findViewById(R.id.homework_completed)).setText(homework.getString("doneStudentsSummary"));
            ((TextView)itemView.findViewById(R.id.homework_last_done)).setText(TimeFormatter.formatRelativeTime(StudentHomeworkActivity.this, homework.getUpdatedAt()));

            UserModel teacher = homework.getModel(UserModel.class, "creator");
            ((TextView)itemView.findViewById(R.id.teacher_name)).setText(teacher.getName());

            ListUtils.loadImage((ImageView)itemView.findViewById(R.id.teacher_avatar), teacher.getAvatarUrl(), R.drawable.teacher_default_avatar);
            ((TextView)itemView.findViewById(R.id.todo_index)).setText("Todo " + (i+1));
            ((GridView) itemView.findViewById(R.id.homework_detail)).setAdapter(new PracticeAdapter(homework.getAllGrades()));
       }

        @Override
        public void onClick(View v) {
            Intent intent;

            // Catalogue type 1 is a picture book
            if (homework.getCatalogue().getCatalogueType() == 1) {
                intent = new Intent(activity, PicturebookPracticesActivity.class);
            } else {
                intent = new Intent(activity, PracticeDetailActivity.class);
                 intent.putExtra("quiz_set_id", homework.getId());
                intent.putExtra("classId", homework.getClassId());
            }


             // Picture book intents carry no quiz_set_id or classId; both kinds get the serialized
             // assignment, the test URL and the student id.
             intent.putExtra("quiz_set", homework.toJSONString());
            intent.putExtra("test_url", String.format("students/%d/wordsets/%s/generalTest", studentId, homework.getShareCode()));
            intent.putExtra("studentId", studentId);

            // Code 1 makes onActivityResult reload both lists when this screen returns.
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Card used for view type 3, which is typed only when hasForgottenWords is true; a tap starts
     * word practice.
     */
    private class SrsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public SrsViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            launchWordPractice();
        }
    }

    /**
     * Card used for view type 2, which getItemViewType returns only when hasExtraItem is true.
     */
    private class PicturebookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public PicturebookViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

    private class MoreDevicesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Adapter position stored on bind, so the close button can announce this card's removal.
         */
        private int position;

        public MoreDevicesViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.btn_close).setOnClickListener(this);
        }

        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * The root view and the close button share this listener and are told apart by id. Closing
         * stores false, so shouldShowMoreDevices drops the card from getItemCount, and removal is
         * then notified at the stored position. A tap anywhere else opens MoreDevicesActivity.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_close) {
                Preferences.putBoolean("option_more_devices", false);
                todoAdapter.notifyItemRemoved(position);
            } else {
                Intent intent = new Intent(StudentHomeworkActivity.this, MoreDevicesActivity.class);
                startActivity(intent);
            }
        }
    }

    // View types: 0 todo card, 1 more devices card, 2 picture book card, 3 srs card
    private class StudentHomeworkAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            // The count is the pending assignments plus one row per true flag; for example, 4
            // assignments with forgotten words and the more-devices card enabled give 6.
            int numItem = 0;

            if (hasForgottenWords()) {
                numItem += 1;
            }

            if (shouldShowMoreDevices()) {
                numItem += 1;
            }

            if (hasExtraItem()) {
                numItem += 1;
            }

            return ListUtils.size(todoHomeworks) + numItem;
        }

        @Override
        public int getItemViewType(int position){
            int viewType;

            int numHomework =ListUtils.size(todoHomeworks);
            if (position < numHomework) {
                 viewType = 0;
            } else {
                // Trailing rows are typed by their distance from the end. Trace: 4 assignments
                // with forgotten words and more devices on give a count of 6. Position 4 is
                // distance 2, and with hasExtraItem false it becomes 1 (more devices). Position 5
                // is distance 1 and becomes 3 (SRS). With three flags, a distance above 3 cannot
                // arise, and it would throw.
                switch (getItemCount() - position) {
                    case 1:
                        viewType = hasForgottenWords() ? 3 : (hasExtraItem() ? 2 : 1);
                        break;
                    case 2:
                        viewType = hasExtraItem() ? 2 : 1;
                        break;
                    case 3:
                        viewType = 1;
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
            }

            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            View view;

            // Maps each view type to its card layout and holder; an unknown type throws.
            switch (viewType) {
                case 2:
                    view = activity.getLayoutInflater().inflate(R.layout.picturebook_card, parent, false);
                    vh = new PicturebookViewHolder(view);
                    break;
                case 3:
                    view = activity.getLayoutInflater().inflate(R.layout.srs_todo_card, parent, false);
                    vh = new SrsViewHolder(view);
                    break;
                case 1:
                    view = activity.getLayoutInflater().inflate(R.layout.more_devices_card, parent, false);
                    vh = new MoreDevicesViewHolder(view);
                    break;
                case 0:
                    view = activity.getLayoutInflater().inflate(R.layout.homework_todo_card, parent, false);
                    vh = new TodoViewHolder(view);
                    break;
                default:
                    throw new IllegalArgumentException();
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position < ListUtils.size(todoHomeworks)) {
                 ((TodoViewHolder)holder).bindHomework(position);
            } else {

                if (holder instanceof MoreDevicesViewHolder) {
                    ((MoreDevicesViewHolder) holder).setPosition(position);
                } else if (holder instanceof PicturebookViewHolder) {
                } else if (holder instanceof SrsViewHolder) {
                }

            }
        }
    }
}
