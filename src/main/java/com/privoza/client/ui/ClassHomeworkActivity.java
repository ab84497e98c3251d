/*
 * Shows one class's homework assignments in a RecyclerView, optionally topped by a
 * recommended-practice card, and opens the screens for assigning, viewing and deleting homework.
 * onCreate parses the class JSON passed in the intent, wires the header views, builds the adapter,
 * takes the homework list from WordCache and requests recommendations from the server. onResume
 * resolves the class's catalogue from the cache or the network. The adapter's item count and view
 * types depend on shouldShowRecommendation, which reads the shared homeworks, recommendation and
 * catalogueId fields, so each async callback calls notifyDataSetChanged to recompute them. The
 * holders subtract one from the adapter position when the card is present at position 0 so they
 * index homeworks correctly.
 */
package com.privoza.client.ui;

import android.app.Dialog;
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
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.Classroom;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.ItemListener;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.Recommendations;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.TimeFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ClassHomeworkActivity extends BaseActivity {
    /**
     * Copied from classInfo in onCreate and used in request paths and intent extras.
     */
    private int classId;
    private Classroom classInfo;

    private RecyclerView homeworkList;
    private HomeworkAdapter adapter;
    private List<Assignment> homeworks;

    /**
     * Stays null until onResume resolves it from the cache or from fetchCatalogueTree; while it is
     * null, assign taps are ignored and the card shows no unit name or assign action.
     */
    private Catalogue catalogue;
    private Recommendations recommendation;
    /**
     * Taken from the "catalogueId" extra, falling back to the class's own catalogue id; 0 means no
     * book is chosen, which routes assigning to ChooseBookActivity and hides the recommendation
     * card.
     */
    private int catalogueId;
    /**
     * Container that also holds the grade text set by setClassGrade; dataObserver shows or hides
     * it together with the list.
     */
    private View assignButton;

    /**
     * Passes the whole class as a JSON string under "class".
     */
    private void openClassManager(View v) {
        Intent intent = new Intent(this, ClassMembersActivity.class);
        intent.putExtra("class", classInfo.toJSONString());
        startActivity(intent);
    }

    /**
     * Only catalogue type 2 yields an intent: view type 1 opens PicturebookSetActivity, and any
     * other view type opens UnitContentsActivity, e.g. type 2 with view type 3 goes to unit
     * contents. Any other catalogue type returns null, and the caller falls back to
     * ChooseBookActivity.
     */
    private Intent createAssignIntent(int catalogueType) {
        Intent i = null;
        if (catalogueType == 2) {
            if(catalogue.getViewType() == 1){
                i = new Intent(activity,PicturebookSetActivity.class);
            } else{
                i = new Intent(activity,UnitContentsActivity.class);
            }
            i.putExtra("assignment",true);
        }
        return i;
    }

    private void setClassGrade(String name) {
        TextView v = ((TextView) assignButton.findViewById(R.id.txt_class_grade));
        v.setText(name);
    }

    /**
     * Three cases: no catalogue id opens book selection, a pending catalogue ignores the tap, and
     * a loaded catalogue goes to createAssignIntent. Each intent copies all of this activity's
     * extras, then sets the class name and id.
     */
    public void onAssignHomework(View v) {
        Intent i = null;
        if (catalogueId == 0) {
            i = new Intent(ClassHomeworkActivity.this, ChooseBookActivity.class);
            i.putExtras(getIntent());
        } else if (catalogue == null) {
            // The catalogue is still loading; the tap is ignored until it arrives.
            return;
        } else {
            i = createAssignIntent(catalogue.getCatalogueType());
            if(i==null){
                i = new Intent(ClassHomeworkActivity.this, ChooseBookActivity.class);
                i.putExtras(getIntent());
            }else{
                i.putExtras(getIntent());
                // Carries the catalogue JSON so the target screen starts at this catalogue.
                i.putExtra("parentResource", catalogue.toJSONString());
            }
        }
        i.putExtra("class_name", classInfo.getName());
        i.putExtra("class_id", classId);
        startActivity(i);
    }

    // The recommendation is shown only when the newest homework was not created today
    private boolean shouldShowRecommendation(){
        // Checks run in order: no catalogue id, or a missing or zero-count recommendation, gives
        // false; an empty list gives true; otherwise the first homework is taken as the newest and
        // compared with today.
        if(catalogueId == 0) {
            return false;
        } else if(recommendation == null || recommendation.getRecommendCount() == 0) {
            return false;
        } else if (ListUtils.size(homeworks) == 0) {
            return true;
        } else {
            Date date = homeworks.get(0).getDate("createdAt");
            Calendar today = Calendar.getInstance();
            Calendar createdAt = Calendar.getInstance();
            createdAt.setTime(date);
            // Compares year and day of year in the default time zone, e.g. created on day 45 and
            // today is day 46 of the same year gives true, and 31 December against 1 January also
            // gives true because the years differ.
            return today.get(Calendar.YEAR) != createdAt.get(Calendar.YEAR)
                    || today.get(Calendar.DAY_OF_YEAR) != createdAt.get(Calendar.DAY_OF_YEAR);
        }
    }

    /**
     * Sends a GET to classes/{id}/recommendPracticeTypes; on error the previous recommendation is
     * kept, which is null at first, so the card stays hidden.
     */
    private void loadRecommendation() {
        new RequestBuilder(String.format("classes/%d/recommendPracticeTypes", classId)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder request, ApiException error, JsonModel result) {
                if(error==null) {
                    recommendation = new Recommendations(result.getJson());

                    // A full refresh is needed because adding the card shifts every homework
                    // position by one.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only onChanged is overridden, so visibility is re-evaluated on full data-set changes but not
     * on item-range notifications such as notifyItemRemoved.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // With no homework and no card, both the list and the assign button are hidden.
            if (adapter.getItemCount() == 0) {
                homeworkList.setVisibility(View.GONE);
                assignButton.setVisibility(View.GONE);
            } else {
                homeworkList.setVisibility(View.VISIBLE);
                assignButton.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the "class" extra the activity closes before inflating its layout.
        String clsInfo = getIntent().getStringExtra("class");
        if (clsInfo == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_class_homework);

        classInfo = new Classroom(JSONObject.parseObject(clsInfo));
        classId = classInfo.getId();
        catalogueId = getIntent().getIntExtra("catalogueId", classInfo.getCatalogueId());
        setTitle("");

        TextView className = (TextView)findViewById(R.id.class_name);
        className.setText(classInfo.getName());

        TextView classIdView = (TextView)findViewById(R.id.class_id);
        classIdView.setText(getString(R.string.class_id, classInfo.getJoinCode()));

        TextView studentCount = (TextView)findViewById(R.id.student_count);
        studentCount.setText(Integer.toString(classInfo.getStudentCount()));
        studentCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openClassManager(v);
            }
        });

        findViewById(R.id.class_messages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ClassHomeworkActivity.this, MessageListActivity.class);
                i.putExtra("classId", classId);
                startActivity(i);
            }
        });

        assignButton = findViewById(R.id.btn_assign_homework);
        homeworkList = (RecyclerView)findViewById(R.id.homework_list);
        homeworkList.setLayoutManager(new LinearLayoutManager(this));

        adapter = new HomeworkAdapter();
        homeworkList.setAdapter(adapter);

        // The returned list fills homeworks right away, and the listener replaces it and refreshes
        // the adapter when results arrive without error.
        homeworks = WordCache.getInstance().fetchClassWordSetsExcludingDone(classId, new ListListener<Assignment>() {
            @Override
            public void onResults(ApiException error, List<Assignment> results) {
                if(error==null) {
                    homeworks = results;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Registered after the first list is assigned; later notifyDataSetChanged calls toggle
        // visibility through it.
        adapter.registerAdapterDataObserver(dataObserver);

        loadRecommendation();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to this screen, so the catalogue and grade label are resolved again
        // each time.
        if (catalogueId != 0) {
            JsonModel catalogueTree = WordCache.getInstance().getCachedRootCatalogues(catalogueId);
            // The "parentCatalogue" model from the cached tree is used when present; otherwise the
            // tree is fetched.
            catalogue = catalogueTree.getModel(Catalogue.class, "parentCatalogue");
            if(catalogue == null) {
                WordCache.getInstance().fetchCatalogueTree(catalogueId, new ItemListener<JsonModel>() {
                    @Override
                    public void onResult(ApiException error, JsonModel result) {
                        if(error==null) {
                            catalogue = result.getModel(Catalogue.class, "parentCatalogue");
                            // Shows the catalogue name on the assign button and refreshes the
                            // list, so the card rebinds with the unit name and its assign
                            // listener.
                            setClassGrade(catalogue.getName());
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                setClassGrade(catalogue.getName());
            }
        }
    }

    /**
     * Reads the activity's recommendation and catalogue at bind time rather than holding copies.
     */
    private class RecommendationHolder extends RecyclerView.ViewHolder {
        private View root;

        public RecommendationHolder(View itemView) {
            super(itemView);
            root = itemView;
        }

        public void bind() {
            TextView unitName = root.findViewById(R.id.unit_name);
            if(catalogue != null) {
                unitName.setText(catalogue.getName());
            }

            // The first recommended item decides the scope label and, for paragraph scope, the
            // detail title.
            JsonModel g = recommendation.getModelList("recommendItems").get(0);
            String scope = g.getString("scope");
            ((TextView)root.findViewById(R.id.practice_category)).setText(scope);

            // For paragraph scope, paragraphs are searched for an id equal to the item's
            // paragraphId, e.g. paragraphId 7 takes the title of the first paragraph with id 7;
            // with no match the detail text is left unchanged.
            if(scope.equals("paragraph")) {
                String title = null;
                for (JsonModel p : recommendation.getModelList("paragraphs")) {
                    if(g.getInt("paragraphId") == p.getId()) {
                        title = p.getString("title");
                        break;
                    }
                }
                if(title != null) {
                    ((TextView)root.findViewById(R.id.practice_detail)).setText(title);
                }
            }

            LinearLayout practiceItems = (LinearLayout)root.findViewById(R.id.proposed_practice_list);
            // Clears rows from an earlier bind before one row per recommended item is inflated.
            practiceItems.removeAllViewsInLayout();
            for(JsonModel item : recommendation.getModelList("recommendItems")) {
                View recommendItem = getLayoutInflater().inflate(R.layout.recommend_practice_item, practiceItems, false);
                // Each item's ptype string is mapped to a PracticeType that supplies the title and
                // both icons.
                PracticeManager.PracticeType pt = PracticeManager.getInstance().getPracticeType(item.getString("ptype"));
                ((TextView)recommendItem.findViewById(R.id.practice_name)).setText(pt.title);
                ((ImageView)recommendItem.findViewById(R.id.practice_icon)).setImageResource(pt.selectedIconRes);
                ((ImageView)recommendItem.findViewById(R.id.practice_category)).setImageResource(pt.skillIconRes);

                practiceItems.addView(recommendItem);
            }

            // The assign action is wired only once the catalogue is known, since its JSON is sent
            // along.
            if(catalogue != null) {
                root.findViewById(R.id.proposed_practice_assign).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // AssignCourseActivity2 gets both the catalogue and the recommendation as
                        // JSON, plus the class id and name.
                        Intent i = new Intent(ClassHomeworkActivity.this, AssignCourseActivity2.class);
                        i.putExtras(getIntent());
                        i.putExtra("parentResource", catalogue.toJSONString());
                        i.putExtra("recommendation", recommendation.toJSONString());
                        i.putExtra("class_id", classId);
                        i.putExtra("class_name", classInfo.getName());
                        startActivity(i);
                    }
                });
            }
        }
    }

    /**
     * Binds one assignment row; a tap opens its details and a long press offers deletion to the
     * user who created it.
     */
    private class HomeworkViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener
    {
        TextView unitName;
        ImageView statusIcon;
        TextView createdText;
        TextView dueDateText;
        TextView completionText;
        LinearLayout detailLayout;
        private final LayoutInflater inflater;

        public HomeworkViewHolder(View itemView) {
            super(itemView);
            unitName = itemView.findViewById(R.id.homework_unit_name);
            createdText = itemView.findViewById(R.id.homework_created);
            completionText = itemView.findViewById(R.id.homework_completion);
            statusIcon = itemView.findViewById(R.id.homework_status);
            dueDateText = itemView.findViewById(R.id.homework_due_date);
            detailLayout = itemView.findViewById(R.id.homework_detail);
            inflater = getLayoutInflater();

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Builds a confirmation dialog; on confirm it sends DELETE words/wordsets/{shareCode}, and
         * on success it removes the assignment from homeworks and notifies removal at the adapter
         * position captured at the long press.
         */
        private void showDeleteDialog(final int position, final Assignment assignment) {
            final Dialog dialog = new Dialog(ClassHomeworkActivity.this, R.style.CustomDialog);

            View root = getLayoutInflater().inflate(R.layout.dialog_confirm_delete_homework, null, false);
            TextView titleTextView = (TextView)root.findViewById(R.id.title);
            titleTextView.setText(String.format("删除\"%s\"?", assignment.getName()));
            TextView textView = (TextView)root.findViewById(R.id.homework_student_finished);
            textView.setText(String.format("已有%d人完成该作业", assignment.getDoneStudentsCount()));
            View btnCancel = root.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            View btnConfirm = root.findViewById(R.id.btn_confirm);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissed first so the loading indicator takes its place while the request
                    // runs.
                    dialog.dismiss();
                    showLoading();
                    new RequestBuilder(String.format("words/wordsets/%s", assignment.getShareCode())).delete(new RequestBuilder.ResponseListener() {
                        @Override
                        public void onResponse(RequestBuilder request, ApiException error, JsonModel result) {
                            hideLoading();
                            if(error == null) {
                                // List.remove(Object) removes the first element equal to this
                                // assignment.
                                homeworks.remove(assignment);
                                adapter.notifyItemRemoved(position);
                            } else {
                                ErrorHandler.handleApiException(ClassHomeworkActivity.this, error);
                            }
                        }
                    });
                }
            });

            dialog.setContentView(root);
            dialog.show();
        }

        /**
         * Adds one row per grade entry under the given section title; the title is visible only on
         * the first row, and later rows keep it INVISIBLE so they still take the space and columns
         * line up. An empty list adds no rows, so the section does not appear.
         */
        private void addPracticeItems(ViewGroup parent, String title, List<GradeEntry> practiceModels) {
            boolean first = true;
            for(GradeEntry setModel : practiceModels) {
                PracticeManager.PracticeType pt = PracticeManager.getInstance().getPracticeType(setModel.getLabel());
                View pi = inflater.inflate(R.layout.homework_item, parent, false);

                TextView practiceType = ((TextView) pi.findViewById(R.id.homework_practice_type));
                practiceType.setText(title);
                practiceType.setVisibility(first ? View.VISIBLE : View.INVISIBLE);
                ((ImageView) pi.findViewById(R.id.homework_practice_ic)).setImageResource(pt.selectedIconRes);
                ((TextView) pi.findViewById(R.id.homework_practice_desc)).setText(pt.title);

                int accuracy = setModel.getInt("accuracy");
                ScoreTextHelper.setPercentText(ClassHomeworkActivity.this, ((TextView) pi.findViewById(R.id.homework_practice_accuracy)), accuracy);
                TextView accuracyView = pi.findViewById(R.id.homework_practice_accuracy);
                // Three display cases: no students hides the score and its label; speak or imitate
                // types show evalScore as a score and hide the label; every other type shows
                // accuracy as a percent.
                if(classInfo.getStudentCount() == 0) {
                    accuracyView.setVisibility(View.INVISIBLE);
                    pi.findViewById(R.id.homework_practice_correct).setVisibility(View.INVISIBLE);
                } else if(PracticeManager.isSpeakOrImitateType(pt.key)) {
                    pi.findViewById(R.id.homework_practice_correct).setVisibility(View.INVISIBLE);
                    ScoreTextHelper.setScoreText(ClassHomeworkActivity.this, accuracyView, setModel.getFloat("evalScore"));
                } else {
                    ScoreTextHelper.setPercentText(ClassHomeworkActivity.this, accuracyView, setModel.getInt("accuracy"));
                }

                parent.addView(pi);
                first = false;
            }
        }

        /**
         * Fills the row's texts and rebuilds its practice detail rows from the assignment's grade
         * lists.
         */
        public void bindAssignment(Assignment assignment) {
            unitName.setText(assignment.getName());
            createdText.setText(TimeFormatter.formatRelativeTime(ClassHomeworkActivity.this, assignment.getCreatedAt()));
            
            int doneCount = assignment.getInt("doneCount");
            int studentCount = classInfo.getStudentCount();
            if(studentCount == 0) {
                completionText.setVisibility(View.INVISIBLE);
                itemView.findViewById(R.id.homework_completion_ext).setVisibility(View.INVISIBLE);
            } else {
                // Integer division truncates, e.g. 7 done of 30 students gives 700 / 30 = 23
                // percent; the zero-student branch above keeps this from dividing by zero.
                ScoreTextHelper.setPercentText(ClassHomeworkActivity.this, completionText, doneCount * 100 / studentCount);
            }

            // Without a due date the status icon and due text are not touched.
            Date dueDate = assignment.getDate("dueDate");
            if(dueDate != null) {
                // Within one day shows the open icon and a relative day; otherwise it shows the
                // closed icon and fixed text.
                if(TimeFormatter.isWithinOneDay(dueDate)) {
                    statusIcon.setImageResource(R.drawable.ic_homework_open);
                    dueDateText.setText(TimeFormatter.formatDayRelative(ClassHomeworkActivity.this, dueDate, false));
                } else {
                    statusIcon.setImageResource(R.drawable.ic_homework_close);
                    dueDateText.setText("已截止");
                }
            }

            // Recycled holders keep earlier detail rows, so they are cleared before the rebuild.
            detailLayout.removeAllViewsInLayout();

            // Show basic practice items
            addPracticeItems(detailLayout, "单词:", assignment.getPracticeTypeGrades());
            // Sections appear in a fixed order: words, then sentences, then scenes, each labelled
            // only on its first row.
            addPracticeItems(detailLayout, "句子:", assignment.getSentenceTypeGrades());
            addPracticeItems(detailLayout, "场景:", assignment.getFindSomethingGrades());

            // Show practice for a paragraph
            Map<String, List<GradeEntry>> paragraphModels = assignment.getParagraphGrades();
            // Each paragraph gets a header row with its key as the title, followed by its practice
            // rows; only the first header shows the type label, and paragraphs appear in the map's
            // key order.
            boolean isFirst = true;
            for(String key : paragraphModels.keySet()) {
                View pp = inflater.inflate(R.layout.homework_paragraph_item, detailLayout, false);
                ((TextView) pp.findViewById(R.id.homework_practice_type)).setVisibility(isFirst ? View.VISIBLE : View.INVISIBLE);
                ((TextView) pp.findViewById(R.id.homework_practice_title)).setText(key);
                detailLayout.addView(pp);
                for(GradeEntry setModel : paragraphModels.get(key)) {
                    PracticeManager.PracticeType pt = PracticeManager.getInstance().getPracticeType(setModel.getLabel());
                    View pi = inflater.inflate(R.layout.homework_item, detailLayout, false);
                    // Item rows under a paragraph always hide the type label because the header
                    // carries it.
                    pi.findViewById(R.id.homework_practice_type).setVisibility(View.INVISIBLE);
                    ((ImageView) pi.findViewById(R.id.homework_practice_ic)).setImageResource(pt.selectedIconRes);
                    ((TextView) pi.findViewById(R.id.homework_practice_desc)).setText(pt.title);
                    TextView accuracyView = pi.findViewById(R.id.homework_practice_accuracy);
                    if(studentCount == 0) {
                        accuracyView.setVisibility(View.INVISIBLE);
                        pi.findViewById(R.id.homework_practice_correct).setVisibility(View.INVISIBLE);
                    } else if(PracticeManager.isSpeakOrImitateType(pt.key)) {
                        pi.findViewById(R.id.homework_practice_correct).setVisibility(View.INVISIBLE);
                        ScoreTextHelper.setScoreText(ClassHomeworkActivity.this, accuracyView, setModel.getFloat("evalScore"));
                    } else {
                        ScoreTextHelper.setPercentText(ClassHomeworkActivity.this, accuracyView, setModel.getInt("accuracy"));
                    }
                    detailLayout.addView(pi);
                }
                isFirst = false;
            }
        }

        @Override
        public void onClick(View v) {
            // Maps the adapter position to a list index, e.g. with the card shown, position 3 is
            // homeworks[2].
            Assignment assignment = homeworks.get(getAdapterPosition() - (shouldShowRecommendation() ? 1 : 0));

            int doneCount = assignment.getInt("doneCount");
            int studentCount = classInfo.getStudentCount();
            Intent intent = new Intent(ClassHomeworkActivity.this, HomeworkActivity.class);
            intent.putExtras(getIntent());
            intent.putExtra("quiz_set", assignment.toJSONString());
            // Students who have not finished, e.g. 30 students with 7 done gives 23.
            intent.putExtra("not_done_count", studentCount - doneCount);
            intent.putExtra("done_count", doneCount);
            startActivity(intent);
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            final Assignment assignment = homeworks.get(position - (shouldShowRecommendation() ? 1 : 0));
            // Only the assignment's creator gets the delete dialog; returning false leaves the
            // long press unconsumed for everyone else.
            if(AccountManager.getInstance().getUserData().getId() == assignment.getCreatorId()) {
                showDeleteDialog(position, assignment);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Untyped adapter with two view types: 0 for homework rows and 2 for the recommendation card.
     */
    private class HomeworkAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public HomeworkAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public int getItemCount() {
            // Homework count plus one when the card is shown, e.g. 4 homeworks with the card gives
            // 5 items.
            int count = ListUtils.size(homeworks);
                count += shouldShowRecommendation() ? 1 : 0;
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // The card can only sit at position 0; every other position is a homework row.
            if(position==0 && shouldShowRecommendation()) {
                return 2;
            } else {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only types 0 and 2 come from getItemViewType, so the null result is never reached
            // through it.
            RecyclerView.ViewHolder h = null;
            if(viewType==0) {
                View v = inflater.inflate(R.layout.class_homework_item, parent, false);
                h = new HomeworkViewHolder(v);
            } else if(viewType==2){
                View v = inflater.inflate(R.layout.homework_recommendation, parent, false);
                h = new RecommendationHolder(v);
            }
            return h;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof RecommendationHolder) {
                ((RecommendationHolder)holder).bind();
            } else if(holder instanceof HomeworkViewHolder) {
                // Same one-position offset as in the click handlers when the card takes position
                // 0.
                if(shouldShowRecommendation()) {
                    ((HomeworkViewHolder) holder).bindAssignment(homeworks.get(position - 1));
                } else {
                    ((HomeworkViewHolder) holder).bindAssignment(homeworks.get(position));
                }
            }
        }
    }
}
