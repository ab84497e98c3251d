/*
 * Shows a grid of scenes read from the JSON in the "scenes" extra and lets the user check several,
 * then either preview them or assign them as homework. Every grid click runs refreshSelectionUi,
 * which uses the grid's checked count to toggle the preview button and relabel the assign view.
 * Preview sends a comma-separated id list to WebGameActivity. Assigning opens
 * HomeworkAssignmentDialog, whose onAssign callback stores the chosen class and due date before
 * assignHomework posts them with the selected ids. Both paths map the grid's checked positions
 * back to the scenes list by index, so the grid and the list must stay in the same order.
 */
package com.privoza.client.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.Classroom;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Lesson;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.ShareDialog;

import java.util.List;

/**
 * Scenes list activity
 */
public class ScenesActivity extends BaseActivity implements HomeworkAssignmentDialog.OnAssignListener{
    /**
     * Holds the selection state; its checked positions index directly into scenes.
     */
    private GridView sceneGrid;
    private View previewButton;
    private TextView recommendText;
    private View recommendView;
    private String dueDate;
    private List<Lesson> scenes;
    /**
     * Last class chosen in the assignment dialog; later dialogs are opened with it, and
     * assignHomework reads its id and name.
     */
    private Classroom selectedClass;
    private HomeworkAssignmentDialog homeworkDialog;
    private SceneGridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene);
        setTitle("Scenes Play");
        Intent intent = getIntent();
        String scenesString = intent.getStringExtra("scenes");
        // Without the scenes extra there is nothing to show, so the activity closes before any
        // view is wired up.
        if(scenesString== null){
            finish();
            return;
        }
        previewButton = findViewById(R.id.scenes_preview);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPreview();
            }
        });
        // The extra is a JSON object whose "scenes" key carries the lesson list that the grid
        // adapter reads.
        JsonModel model = new JsonModel(JSONObject.parseObject(scenesString));
        scenes = model.getList(Lesson.class, "scenes");
        sceneGrid = (GridView)findViewById(R.id.scenes_grid);
        adapter = new SceneGridAdapter();
        sceneGrid.setAdapter(adapter);
        sceneGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                refreshSelectionUi();
            }
        });
        recommendView = findViewById(R.id.recommend_view);
        recommendText = (TextView)recommendView.findViewById(R.id.txt_recommend_to_student);
        recommendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAssignDialog();
            }
        });
    }

    private void openPreview(){
        // A non-zero checked count also means scenes has at least one element, which the
        // scenes.get(0) below relies on.
        if(sceneGrid.getCheckedItemCount() == 0){
            showToast("请选择至少一个场景");
            return;
        }
        Intent intent = new Intent(this,WebGameActivity.class);
        intent.putExtra("practiceType", "fs_find_something");
        intent.putExtra("preview", true);
        // The catalogue id comes from the first scene rather than a selected one, so all scenes on
        // this screen are treated as one catalogue.
        intent.putExtra("catalogue_id",scenes.get(0).getCatalogueId());
        intent.putExtra("catalogue", getIntent().getStringExtra("catalogue") );
        intent.putExtra("ids",selectedIdsCsv());
        startActivity(intent);
    }

    /**
     * Walks the positions in order and joins the ids of checked scenes with commas; checked
     * positions 0 and 2 holding ids 11 and 15 give "11,15", and nothing checked gives an empty
     * string.
     */
    private String selectedIdsCsv(){
        StringBuilder sb = new StringBuilder();
        SparseBooleanArray checkedItem =  sceneGrid.getCheckedItemPositions();
        for(int i = 0;i < ListUtils.sizeOf(scenes); i ++) {
            if(checkedItem.get(i)){
                if(sb.length() == 0){
                    sb.append(scenes.get(i).getId());
                }else{
                    sb.append(","+this.scenes.get(i).getId());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Builds the homework payload: a JSON array with one object holding the checked ids under
     * "findSomethings" and a single "fs_find_something" entry under "pTypes". With nothing checked
     * the array stays empty and the result is "[]".
     */
    private String findSomethingJson() {
        JSONArray array = new JSONArray();
        JSONArray ids = new JSONArray();
        JSONArray types = new JSONArray();
        SparseBooleanArray checkedItem =  sceneGrid.getCheckedItemPositions();
        for(int i = 0;i < ListUtils.sizeOf(scenes); i ++){
            if(checkedItem.get(i)){
                ids.add(scenes.get(i).getId());
            }
        }

        if(ids.size() > 0){
            JSONObject findSomething = new JSONObject();
            findSomething.put("findSomethings",ids);
            types.add("fs_find_something");
            findSomething.put("pTypes",types);
            array.add(findSomething);
        }
        return array.toJSONString();
    }


    /**
     * With three scenes checked the assign label shows (3), and with none the count is dropped and
     * the preview button is hidden. INVISIBLE keeps the button's space in the layout.
     */
    private void refreshSelectionUi(){
        int checkedCount = sceneGrid.getCheckedItemCount();
        if(checkedCount > 0){
            previewButton.setVisibility(View.VISIBLE);
            recommendText.setText(String.format("布置作业(%d)", checkedCount));
        }else{
            previewButton.setVisibility(View.INVISIBLE);
            recommendText.setText("布置作业");
        }
    }

    private void showAssignDialog() {
        if (sceneGrid.getCheckedItemCount() == 0) {
            showToast("请选择至少一个场景");
            return;
        }
        // A remembered class lets the dialog start from the previous choice, and the activity
        // itself receives the confirmed values in onAssign.
        if (selectedClass != null) {
            homeworkDialog = new HomeworkAssignmentDialog(this, selectedClass);
        } else {
            homeworkDialog = new HomeworkAssignmentDialog(this);
        }
        homeworkDialog.setOnAssignListener(this);
        homeworkDialog.show();
    }

    /**
     * Needs selectedClass and dueDate, which onAssign sets just before calling this. For catalogue
     * 42 the path is words/catalogues/42/newWordSet.
     */
    private void assignHomework(){
        RequestBuilder request = new RequestBuilder(String.format("words/catalogues/%d/newWordSet",scenes.get(0).getCatalogueId()))
                .putParam("classIds", selectedClass.getId());
        request.putParam("findSomethingPtypes",findSomethingJson());
        request.putParam("dueDate", dueDate);
        request.postWithTimeout(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder request, ApiException error, JsonModel result) {
                // On success a dialog confirms the assignment; on failure the error goes to
                // ErrorHandler and no state changes.
                if(error == null){
                    final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
                    View doneView = getLayoutInflater().inflate(R.layout.dialog_assign_homework_done,null,false);
                    doneView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This button closes the dialog and opens the chosen class, passed as
                            // a JSON string in the "class" extra.
                            dialog.dismiss();
                            Intent intent = new Intent(ScenesActivity.this, ClassActivity.class);
                            intent.putExtra("class", selectedClass.toJSONString());
                            startActivity(intent);
                        }
                    });
                    TextView classNameText = (TextView)doneView.findViewById(R.id.class_name);
                    classNameText.setText(selectedClass.getName());
                    doneView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The created assignment is read from the response's "wordSet" key
                            // only when the user asks to share it.
                            Assignment set = result.getModel(Assignment.class, "wordSet");
                            ShareDialog shareDialog = new ShareDialog(activity);
                            shareDialog.setContent(set);
                            shareDialog.show();
                        }
                    });
                    dialog.setContentView(doneView);
                    dialog.show();
                }else{
                    ErrorHandler.handleApiException(activity,error);
                }
            }
        });
    }

    @Override
    public void onAssign(Classroom selectedClass, String dueDate) {
        // Both values are stored first because assignHomework reads them from the fields, not from
        // parameters.
        this.selectedClass = selectedClass;
        this.dueDate = dueDate;
        assignHomework();
    }

    private class SceneGridAdapter extends BaseAdapter{
        public Lesson getScene(int pos){
            return scenes.get(pos);
        }

        @Override
        public int getCount() {
            return ListUtils.sizeOf(scenes);
        }

        @Override
        public Object getItem(int position) {
            return getScene(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are plain positions, matching how checked positions are mapped back to
            // scenes.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Recycles the given row when there is one; every field is rebound either way, so a
            // reused row never keeps a previous scene.
            if(v == null){
                v = getLayoutInflater().inflate(R.layout.unit_scene_item, parent, false);
            }
            Lesson scene = getScene(position);
            ImageView imgScene = (ImageView)v.findViewById(R.id.scene_img);
            ListUtils.loadImage(imgScene, scene.getImageUrl());
            TextView txtName = (TextView) v.findViewById(R.id.scene_name);
            txtName.setText(scene.getTitle());
            TextView txtQuiz = (TextView)v.findViewById(R.id.scene_quiz);
            txtQuiz.setText(String.format("(%d quizzes)", scene.getQuestionCount()));
            return v;
        }
    }
}
