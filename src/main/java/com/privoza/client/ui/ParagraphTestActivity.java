/*
 * Abstract test screen for a single passage. loadData fetches the passage, its answer list and its
 * body structure from the URL passed in the intent. checkAllLoaded then starts the audio and
 * cover-image downloads, and the test begins once both are ready. buildGradeRequest posts the
 * score, coins, time used and right and wrong counts to the passage's saveTestGrade endpoint.
 */
package com.privoza.client.ui;

import android.view.View;

import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;

import java.util.List;

public abstract class ParagraphTestActivity extends BaseTestActivity {

    protected Paragraph paragraph2;

    protected int rightCount = 0;
    protected int wrongCount = 0;
    protected List<JsonModel> answers;
    protected String bodyStructure;
    /** Subclasses that show the progress bar set this; by default it is hidden. */
    protected boolean progressVisible;

    @Override
    protected RequestBuilder buildGradeRequest() {
        String paragraphType = getPracticeType();
        // paragraph2 must already be loaded by loadData; studentId, quizSetId, catalogueId,
        // gotCoinCount and elapsedSeconds are inherited from BaseTestActivity.
        RequestBuilder request = new RequestBuilder(String.format("students/%d/words/paragraphs/%d/saveTestGrade", studentId, paragraph2.getId()));
        request.putParam("paragraphPtype", paragraphType);
        request.putParam("totalScore", computeGrade());//grade
        request.putParam("totalCoins", gotCoinCount);//coinCount
        // A value of 0 means there is no word set or catalogue, so that parameter is left out of
        // the request.
        if (quizSetId != 0) {
            request.putParam("wordSetId", quizSetId);
        }
        if (catalogueId != 0) {
            request.putParam("catalogueId", catalogueId);
        }
        if (isStandalone()) {
            request.putParam("mergeBySkillType", 1);//mergeBySkillType
        }
        request.putParam("usedTime", elapsedSeconds);//usedTime
        request.putParam("rightAnswers", rightCount);//rightAnswers

        // When there is an answer list, the wrong count is derived rather than counted: 10 answers
        // with 7 right gives 3 wrong. Only when ListUtils.size(answers) is 0 does it fall back to
        // wrongCount.
        int wrongAnswersCount = (ListUtils.size(answers) == 0 ? wrongCount : ListUtils.size(answers) - rightCount);
        request.putParam("wrongAnswers", wrongAnswersCount);//wrongAnswers

        return request;
    }

    @Override
    protected void startTest() {
        if (!progressVisible) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected int getTestWordCount() {
        // The base grade counts correctWords against this; a passage test fills answers, not
        // testWords.
        return ListUtils.size(answers);
    }

    @Override
    protected int getPracticeQuantity() {
        // A passage counts as one practice item, however long it is.
        return 1;
    }

    @Override
    protected String getCurrentType() {
        // Joins the passage id and the practice type; for example, id 42 gives "42:" followed by
        // the type.
        return paragraph2.getId() + ":" + getPracticeType();
    }

    @Override
    protected void loadData() {
        testUrl = getIntent().getStringExtra("test_url");
        showLoading();
        new RequestBuilder(testUrl).putParam("paragraphPtype", getPracticeType()).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder request, ApiException error, JsonModel response) {
                hideLoading();
                if (error != null) {
                    ErrorHandler.handleApiException(activity, error);
                    return;
                }
                // These must be stored before checkAllLoaded runs, because it reads the passage's
                // audio and cover-image URLs.
                paragraph2 = response.getModel(Paragraph.class, "paragraph");
                answers = response.getModelList("answers");
                bodyStructure = response.getString("bodyStructure");
                checkAllLoaded();
            }
        });
    }

    @Override
    protected int getPracticeWordCount() {
        return ListUtils.size(paragraph2.getBody());
    }

    @Override
    protected void checkAllLoaded() {
        showLoadingDialog();
        // The image counters restart at zero for this passage before preloadImage is called.
        loadedImageCount = 0;
        imageTotal = 0;
        String audioUrl = paragraph2.getAudio();
        // A passage without audio skips the download, so the audio counts may already match below.
        if (audioUrl != null) {
            downloadAudio(audioUrl);
        }
        preloadImage(paragraph2.getCoverImageUrl());

        // If audio is already complete, the test starts here only when the images are also ready;
        // otherwise nothing starts from this method.
        if (audioTotal == loadedAudioCount) {
            audioReady = true;
            if (imagesReady) {
                loadingDialog2.dismiss();
                startTest();
            }
        }
        updateLoadingText();
    }

}
