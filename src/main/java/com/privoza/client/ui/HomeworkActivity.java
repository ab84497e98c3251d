/*
 * Shows one assignment (a word set) to a teacher under three tabs: details, students who have not
 * finished, and students who have, with the two counts taken from intent extras. The word set
 * comes either from the server, looked up by a share code, or as JSON in the intent; with neither,
 * the screen closes. SingleSelectGroup calls onItemSelected for the chosen tab, which fills that
 * tab's fragment arguments from wordSet and swaps the fragment in. The menu opens a preview of the
 * catalogue test, and showShareDialog shares a screenshot of the page.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.JsonModel;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.share.WeChatShare;
import com.privoza.client.util.Analytics;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.ImageShareDialog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeworkActivity extends BaseActivity implements SingleSelectGroup.OnItemSelectedListener {

    private SingleSelectGroup pagerHelper;

    /**
     * Updated only when the selection reports isLast.
     */
    private Fragment currentFragment;

    private String shareCode;

    private Assignment wordSet;

    private ImageShareDialog shareDialog;

    /**
     * Latest screenshot; the previous one is recycled before each new capture, so no more than one
     * is held.
     */
    private Bitmap shareBitmap;

    /**
     * Logged only on the intent JSON path, not after a server load.
     */
    private static void trackWordSetView(Assignment wordSet) {
        Map<String, Object> data = new HashMap<>();
        data.put("wordSetId", wordSet.getId());
        data.put("catalogueId", wordSet.getCatalogue().getId());
        data.put("catalogueName", wordSet.getName());
        Analytics.logEvent("teacher_view_word_set", data);
    }

    private void setUnitName(String name) {
        ((TextView) findViewById(R.id.homework_unit_name)).setText(name);
    }

    private void loadWordSet() {
        showLoading();
        // onCreate has already selected tab 0 by the time this responds, so the detail tab first
        // receives empty arguments and is selected again here with the loaded set.
        new RequestBuilder(String.format("words/wordsets/%s", shareCode)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder request, ApiException error, JsonModel response) {
                hideLoading();
                if (error != null) {
                    handleError(error);
                } else {
                    wordSet = response.getModel(Assignment.class, "wordSet");
                    setUnitName(wordSet.getName());
                    // showCompleted opens directly on the completed tab (index 2) instead of the
                    // details.
                    boolean showCompleted = getIntent().getBooleanExtra("showCompleted", false);
                    pagerHelper.selectAt(showCompleted ? 2 : 0);
                }
            }
        });
    }

    /**
     * Sums practice grades, sentence grades and every paragraph's entries; for example 3 and 2,
     * plus paragraphs holding 2 and 1, gives 8.
     */
    private int countQuizzes() {
        int n = 0;
        n += wordSet.getPracticeTypeGrades().size();
        n += wordSet.getSentenceTypeGrades().size();
        for (List<GradeEntry> entries : wordSet.getParagraphGrades().values()) {
            n += entries.size();
        }

        return n;
    }

    @Override
    public void onItemSelected(Fragment fragment, int position, boolean isLast, SingleSelectGroup.SelectableItem selection) {
        // The detail tab gets the whole word set as JSON, or no quiz_set while the set is still
        // loading.
        if (position == 0) {
            Bundle args = new Bundle();
            if (wordSet != null) {
                args.putString("quiz_set", wordSet.toJSONString());
            }
            fragment.setArguments(args);
        } else {
            // The student tabs read wordSet without a check, so they need it loaded; only the
            // incomplete tab (position 1) also gets the quiz count.
            Bundle args = new Bundle();
            args.putString("shareCode", wordSet.getShareCode());
            if (position == 1) {
                args.putInt("quizCount", countQuizzes());
            }
            fragment.setArguments(args);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The same slide-and-fade pair is used for enter, exit and both back-stack pop animations.
        transaction.setCustomAnimations(R.anim.fragment_slide_alpha_enter, R.anim.fragment_slide_alpha_exit,
                R.anim.fragment_slide_alpha_enter, R.anim.fragment_slide_alpha_exit);
        transaction.replace(R.id.fragment_content, fragment);
        transaction.commit();
        if (isLast) {
            currentFragment = fragment;
        }
    }

    public void showShareDialog(String message) {
        // A single dialog is created on first use and reused afterwards.
        if (shareDialog == null) {
            shareDialog = new ImageShareDialog(this);
        }

        if (shareBitmap != null) {
            shareBitmap.recycle();
            shareBitmap = null;
        }

        // Captures the root view as it looks at this moment.
        shareBitmap = WebGameActivity.captureView(findViewById(R.id.root_view));

        // The listener reads shareBitmap at click time, so it shares whatever capture is current
        // then.
        shareDialog.setShareClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.wechat:
                        WeChatShare.getInstance(activity).shareImageToWeChat(activity, shareBitmap, false);
                        break;
                    case R.id.wechat_moment:
                        WeChatShare.getInstance(activity).shareImageToWeChat(activity, shareBitmap, true);
                        break;
                    case R.id.qq_friend:
                        // QQ sharing takes a file, so the bitmap is written out first; the two
                        // WeChat options take the bitmap directly.
                        File f = ListUtils.bitmapToFile(shareBitmap);
                        WeChatShare.getInstance(activity).shareImageToQQ(activity, f);
                        break;
                    default:
                        break;
                }
            }
        });
        shareDialog.setShareImage(shareBitmap, message);
        shareDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework);

        // Both counts default to 0 when the caller passes none.
        int doneCount = getIntent().getIntExtra("done_count", 0);
        int notDoneCount = getIntent().getIntExtra("not_done_count", 0);

        ((TextView) findViewById(R.id.homework_complete)).setText(String.format("已完成(%d人)", doneCount));
        ((TextView) findViewById(R.id.homework_incomplete)).setText(String.format("未完成(%d人)", notDoneCount));

        // A share code takes priority over any quiz_set JSON in the intent.
        shareCode = getIntent().getStringExtra("shareCode");
        if (shareCode != null) {
            loadWordSet();
        } else {
            String quizSetJson = getIntent().getStringExtra("quiz_set");
            if (quizSetJson == null) {
                // quiz set json is required
                finish();
                return;
            }
            wordSet = new Assignment(JSONObject.parseObject(quizSetJson));
            setUnitName(wordSet.getName());

            trackWordSetView(wordSet);
        }

        // The order of addItem fixes the positions that onItemSelected relies on: 0 detail, 1
        // incomplete, 2 completed.
        pagerHelper = new SingleSelectGroup();
        pagerHelper.addItem(new SingleSelectGroup.SelectableItem(findViewById(R.id.homework_detail), new HomeworkDetailFragment()));
        pagerHelper.addItem(new SingleSelectGroup.SelectableItem(findViewById(R.id.homework_incomplete), new HomeworkIncompleteFragment()));
        pagerHelper.addItem(new SingleSelectGroup.SelectableItem(findViewById(R.id.homework_complete), new HomeworkCompletedFragment()));
        pagerHelper.setListener(this);
        pagerHelper.selectAt(0);
    }
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_test_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == R.id.action_preview) {
            Intent intent = new Intent(activity, PracticeDetailActivity.class);
            // Builds the general test path from the catalogue nested in the word set, and passes
            // the set's id, JSON and class id along with it.
            intent.putExtra("test_url", String.format("words/catalogues/%d/generalTest", wordSet.getModel(Catalogue.class, "catalogue").getId()));
            intent.putExtra("quiz_set_id", wordSet.getId());
            intent.putExtra("quiz_set", wordSet.toJSONString());
            intent.putExtra("classId", wordSet.getClassId());
            startActivity(intent);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
