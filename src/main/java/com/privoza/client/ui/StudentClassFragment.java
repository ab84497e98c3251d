/*
 * Shows a student's class: the teacher header with join code, member count and unread/homework
 * badges, plus a weekly coins ranking, or an empty view with a join button when the student has no
 * class. onCreate resolves the student id and starts a class fetch; the list it returns is stored
 * at once, and the callback later replaces it and calls refreshView. selectInitialClass sets
 * currentClass and classId, bindClassHeader draws the header, and loadRankings fills the rankings
 * list that the adapter reads. Activities started from here report back through onActivityResult,
 * which refetches classes. The host activity must implement ClassPickerListener, and switchClass
 * changes the selection afterwards.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.ClassRepository;
import com.privoza.client.model.Classroom;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.UserModel;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.TimeFormatter;

import java.util.List;

public class StudentClassFragment extends BaseFragment {

    private TextView teacherName;
    private TextView classCode;
    private TextView studentCount;
    private View emptyView;
    private View rankView;
    private ImageView teacherAvatar;
    private RecyclerView rankList;
    private RankAdapter rankAdapter;

    /**
     * Shared list read by RankAdapter for the row count and by MedalViewHolder for each row;
     * loadRankings replaces it.
     */
    private List<UserModel> rankings;

    private View messageButton;
    private View unreadBadge;
    private View homeworkButton;
    private View homeworkBadge;

    /**
     * The host activity, cast in onAttach; the class picker click hands it the full class list.
     */
    private ClassPickerListener pickerListener;

    /**
     * Taken from preferences or the account's first student in onCreate, and passed to every child
     * screen opened here.
     */
    private int studentId;
    /**
     * 0 means no class chosen yet. It is read from the arguments in onCreateView and then updated
     * by selectInitialClass and selectClass, so the rank and message screens get the class on
     * display.
     */
    private int classId;
    private List<Classroom> classes;
    private Classroom currentClass;

    /**
     * Runs from the class-fetch callbacks. The message and homework buttons start disabled in
     * onViewCreated and are enabled only here, once at least one class exists.
     */
    private void refreshView() {
        if (ListUtils.size(classes) > 0) {
            emptyView.setVisibility(View.GONE);
            rankView.setVisibility(View.VISIBLE);
            messageButton.setEnabled(true);
            homeworkButton.setEnabled(true);
            // This must run before loadRankings, because it is what sets currentClass.
            selectInitialClass();
            loadRankings(currentClass.getId());
        } else {
            emptyView.setVisibility(View.VISIBLE);
            rankView.setVisibility(View.GONE);
        }
    }

    /**
     * With a nonzero classId (from the arguments or from an earlier pick) the class with that id
     * is selected. With classId 0, or an id no longer in the list, the first class is taken and its
     * id is stored, so later refreshes keep the same class.
     */
    private void selectInitialClass() {
        if (classId != 0) {
            for (Classroom clazz: classes) {
                if (clazz.getId() == classId) {
                    currentClass = clazz;
                    bindClassHeader(currentClass);
                    return;
                }
            }
        }
        if (ListUtils.size(classes) != 0) {
            currentClass = classes.get(0);
            classId = currentClass.getId();
            bindClassHeader(currentClass);
        }
    }

    /**
     * Accepts the class only if a class with the same id is in the current list, and stores the
     * object passed in rather than the list entry. Example: with ids [5, 8], picking 8 sets
     * classId to 8 and redraws the header; picking 9 changes nothing.
     */
    private void selectClass(Classroom clazz) {
        for (Classroom aClazz: classes) {
            if (aClazz.getId() == clazz.getId()) {
                currentClass = clazz;
                classId = currentClass.getId();
                bindClassHeader(currentClass);
                break;
            }
        }
    }

    /**
     * Implemented by the host activity; onAttach fails without it. It receives the whole class
     * list when the picker is tapped.
     */
    public static interface ClassPickerListener {
        void onClassesPicked(List<Classroom> classes);
    }

    /**
     * The teacher is the model stored under "owner" in the class. Both the fragment title and the
     * activity title are set to the class name.
     */
    private void bindClassHeader(Classroom clazz) {
        UserModel teacher = clazz.getModel(UserModel.class, "owner");
        ListUtils.loadImage(teacherAvatar, teacher.getAvatarUrl());
        teacherName.setText("老师: " + teacher.getName());
        classCode.setText("班级码: " + clazz.getJoinCode());
        studentCount.setText(Integer.toString(clazz.getStudentCount()));
        setTitle(clazz.getName());
        getActivity().setTitle(clazz.getName());

        // INVISIBLE rather than GONE keeps the badge's space in the layout. Example:
        // unreadMessageCount 3 shows the badge, 0 hides it; homework uses incompleteWordSets the
        // same way.
        if (clazz.getInt("unreadMessageCount") > 0) {
            unreadBadge.setVisibility(View.VISIBLE);
        } else {
            unreadBadge.setVisibility(View.INVISIBLE);
        }

        if (clazz.getInt("incompleteWordSets") > 0) {
            homeworkBadge.setVisibility(View.VISIBLE);
        } else {
            homeworkBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The class goes over as a JSON string. The last message title is added only when there is a
     * last message. Request code 2 makes onActivityResult refetch classes without redrawing.
     */
    private void openClassDetail(Classroom clazz) {
        Intent intent = new Intent(getActivity(), StudentClassDetailActivity.class);
        intent.putExtra("class", clazz.toJSONString());
        intent.putExtra("studentId", studentId);
        JsonModel lastMessage = clazz.getLastMessage();
        if (lastMessage != null) {
            intent.putExtra("last_message", lastMessage.getString("title"));
        }
        intent.putExtra("unread_message_count", clazz.getInt("unreadMessageCount"));
        startActivityForResult(intent, 2);
    }

    /**
     * The list the call returns is used at once and shadows nothing in the view until the callback
     * runs. On success the callback replaces it and redraws the rows; on error the earlier list
     * stays.
     */
    private void loadRankings(int classId) {
        rankings = WordCache.getInstance().fetchCoinsWeeklyRanking(classId, new ListListener<UserModel>() {
            @Override
            public void onResults(ApiException error, List<UserModel> data) {
                if (error == null) {
                    rankings = data;
                    rankAdapter.setRankings(rankings);
                }
            }
        });
    }

    /**
     * One row per ranked student, all of the same view type, bound by position.
     */
    private class RankAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return ListUtils.size(rankings);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = activity.getLayoutInflater().inflate(R.layout.class_rank_medal_item, parent, false);
            return new MedalViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MedalViewHolder medal = (MedalViewHolder) holder;
            medal.bind(position);
        }

        /**
         * Rebinds every row; rows read the fragment's rankings field, so the caller sets that
         * field first.
         */
        public void setRankings(List<UserModel> rankings) {
            notifyDataSetChanged();
        }
    }

    private class MedalViewHolder extends RecyclerView.ViewHolder {
        private ImageView childAvatar;
        private ImageView medalView;
        private TextView childName;
        private TextView pointsView;
        private TextView indexView;

        public MedalViewHolder(View view) {
            super(view);
            childAvatar = (ImageView) view.findViewById(R.id.child_avatar);
            childName = (TextView) view.findViewById(R.id.child_name);
            pointsView = (TextView) view.findViewById(R.id.got_points);
            medalView = (ImageView) view.findViewById(R.id.medal);
            indexView = (TextView) view.findViewById(R.id.index);
        }

        /**
         * The index text is cleared first so that a recycled row does not keep an old number.
         */
        public void bind(int pos) {
            UserModel student = rankings.get(pos);
            ListUtils.loadImage(childAvatar, student.getAvatarUrl(), R.drawable.ic_default_avatar);
            childName.setText(student.getName());
            pointsView.setText("" + student.getInt("coins"));
            indexView.setText("");
            // Positions 0 to 2 get gold, silver and copper medals with no number. From position 3
            // on, the medal image is cleared and the rank pos + 1 is shown, e.g. position 3 shows
            // "4".
            switch (pos) {
                case 0: medalView.setImageResource(R.drawable.ic_medal_gold); break;
                case 1: medalView.setImageResource(R.drawable.ic_medal_silver); break;
                case 2: medalView.setImageResource(R.drawable.ic_medal_copper); break;
                default:
                    medalView.setImageResource(0);
                    indexView.setText(Integer.toString(pos + 1));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the fragment to have an arguments bundle; a missing "classId" gives 0, so the
        // first class is chosen.
        classId = getArguments().getInt("classId", 0);
        return inflater.inflate(R.layout.fragment_student_class, container, false);
    }

    /**
     * Stores the refetched list on success but does not redraw; the new list shows on the next
     * refresh or selection.
     */
    public void reloadClasses() {
        ClassRepository.getInstance().fetchStudentClasses(studentId, new ListListener<Classroom>() {
            @Override
            public void onResults(ApiException error, List<Classroom> data) {
                if (error == null) {
                    classes = data;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored entirely.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Code 3 comes from the join-class button. These codes may change the class list,
                // so it is refetched and the whole view redrawn; the return skips the super call.
                case 0:
                case 1:
                case 3: {
                    ClassRepository.getInstance().fetchStudentClasses(studentId, new ListListener<Classroom>() {
                        @Override
                        public void onResults(ApiException error, List<Classroom> data) {
                            if (error == null) {
                                classes = data;
                                refreshView();
                            }
                        }
                    });
                    return;
                }
                // Code 2 comes from openClassDetail; the list is refetched and stored, but the
                // screen is not redrawn.
                case 2: {
                    ClassRepository.getInstance().fetchStudentClasses(studentId, new ListListener<Classroom>() {
                        @Override
                        public void onResults(ApiException error, List<Classroom> data) {
                            if (error == null) {
                                classes = data;
                            }
                        }
                    });
                    break;
                }
                case IntentIntegrator.REQUEST_CODE: {
                    // scanned QR code: its link carries the child code in the "code" parameter
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode,
                            resultCode, data);
                    if (scanResult != null) {
                        String codeUrl = scanResult.getContents();
                        if (codeUrl != null) {
                            Uri uri = Uri.parse(codeUrl);
                            // Only the "code" query parameter is used; a missing or empty value
                            // shows the unrecognized toast. The current class's join code is
                            // passed along with it.
                            String code = uri.getQueryParameter("code");
                            if (TextUtils.isEmpty(code)) {
                                showToast("无法识别");
                            } else {
                                Intent intent = new Intent(activity, SearchChildActivity.class);
                                intent.putExtra("code", code);
                                // With no class selected, currentClass is null and the
                                // "class_code" extra is null.
                                intent.putExtra("class_code", currentClass == null ? null : currentClass.getJoinCode());
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
            // Reached for codes 2, the scan code and any other code.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item's id is matched in onOptionsItemSelected.
        menu.add(0, R.id.ui1_menu_scan, 0, R.string.ui1_scan);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ui1_menu_scan) {
            // The scanner result comes back through onActivityResult under
            // IntentIntegrator.REQUEST_CODE.
            startActivityForResult(new IntentIntegrator(activity).createScanIntent(), IntentIntegrator.REQUEST_CODE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement ClassPickerListener fails here, at attach time.
            pickerListener = (ClassPickerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnClassSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked and the scan item never appears.
        setHasOptionsMenu(true);

        // Falls back to the account's first student; any exception, such as no students, leaves
        // studentId at 0.
        studentId = Preferences.getInt("last_choosed_child", 0);
        if (studentId == 0) {
            try {
                studentId = AccountManager.getInstance().getStudents().get(0).getId();
            } catch (Exception ignored) { }
        }

        // The returned list is kept at once so that onViewCreated can draw from it; the callback
        // then stores fresh data and redraws.
        classes = ClassRepository.getInstance().fetchStudentClasses(studentId, new ListListener<Classroom>() {
            @Override
            public void onResults(ApiException error, List<Classroom> data) {
                if (error == null) {
                    classes = data;
                    refreshView();
                }
            }
        });
    }

    @Override
    public void onViewCreated(final View view, Bundle saveInstance) {
        super.onViewCreated(view, saveInstance);
        setTitleRes(R.string.tab_class);

        emptyView = view.findViewById(R.id.empty_view);
        View joinButton = emptyView.findViewById(R.id.btn_join_class);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, JoinClassActivity.class);
                intent.putExtra("studentId", studentId);
                // Code 3 makes onActivityResult refetch classes and redraw the view.
                startActivityForResult(intent, 3);
            }
        });

        rankView = view.findViewById(R.id.rank_view);
        teacherAvatar = (ImageView) rankView.findViewById(R.id.teacher_avatar);
        teacherName = (TextView) rankView.findViewById(R.id.txt_teacher_name);
        classCode = (TextView) rankView.findViewById(R.id.txt_class_code);
        studentCount = (TextView) rankView.findViewById(R.id.txt_class_students);
        studentCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ClassMembersActivity.class);
                // The members screen gets the current class as a JSON string.
                intent.putExtra("class", currentClass.toJSONString());
                startActivity(intent);
            }
        });

        rankList = (RecyclerView) rankView.findViewById(R.id.rank_list);
        rankList.setLayoutManager(new LinearLayoutManager(activity));
        rankAdapter = new RankAdapter();
        rankList.setAdapter(rankAdapter);

        TextView date = (TextView) rankView.findViewById(R.id.txt_rank_date);
        // Labels the ranking with the current week's range.
        date.setText(TimeFormatter.getWeekRange());

        rankView.findViewById(R.id.btn_rank_in_total).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ClassRankActivity.class);
                // Passes the classId field, which follows the class on display.
                intent.putExtra("classId", classId);
                intent.putExtra("studentId", studentId);
                startActivity(intent);
            }
        });

        messageButton = rankView.findViewById(R.id.btn_class_message);
        unreadBadge = rankView.findViewById(R.id.message_to_read);
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MessageListActivity.class);
                intent.putExtra("classId", classId);
                intent.putExtra("studentId", studentId);
                startActivity(intent);
            }
        });
        // Stays disabled until refreshView finds at least one class.
        messageButton.setEnabled(false);

        homeworkButton = rankView.findViewById(R.id.btn_class_homework);
        homeworkBadge = rankView.findViewById(R.id.homework_todo);
        homeworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openClassDetail(currentClass);
            }
        });
        homeworkButton.setEnabled(false);

        // Uses the list returned in onCreate. Rankings are not loaded here, only by refreshView
        // and switchClass.
        selectInitialClass();
        if (ListUtils.size(classes) > 0) {
            rankView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // The picker icon in the activity layout is shown only with two or more classes; with
            // one class it is hidden.
            if (ListUtils.size(classes) > 1) {
                getActivity().findViewById(R.id.ic_class_picker).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.class_picker).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickerListener.onClassesPicked(classes);
                    }
                });
            } else {
                getActivity().findViewById(R.id.ic_class_picker).setVisibility(View.GONE);
            }
        } else {
            rankView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rankings are loaded for the id of the class passed in, whether or not selectClass found it
     * in the list.
     */
    public void switchClass(Classroom clazz) {
        selectClass(clazz);
        loadRankings(clazz.getId());
    }
}
