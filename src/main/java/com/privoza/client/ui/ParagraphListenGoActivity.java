/*
 * Shows the cover and title of the paragraph for the pp_alisten3 practice type and waits for the
 * user to tap go. The test is fetched from the test_url extra, and on success the whole response
 * is kept. The go button opens ParagraphListenActivity3 with this activity's extras plus that
 * response as a test_data JSON string. It then finishes this activity, so back skips this screen.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;

public class ParagraphListenGoActivity extends BaseTestActivity {

    private JsonModel testData;
    private Paragraph paragraph;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_paragraph_listen_go;
    }

    /**
     * No questions are asked here, so there is nothing to position.
     */
    @Override
    protected void startAt(int position) {
    }
    
    @Override
    protected String getPracticeType() {
        return "pp_alisten3";
    }

    @Override
    protected void startTest() {
        findViewById(R.id.btn_go).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ParagraphListenActivity3.class);
                intent.putExtras(getIntent());
                intent.putExtra("test_data", testData.toJSONString());
                startActivity(intent);
                finish();
            }
            
        });
        
        ListUtils.loadImage((ImageView) findViewById(R.id.paragraph_cover), paragraph.getCoverImageUrl());
        ((TextView) findViewById(R.id.paragraph_title)).setText(paragraph.getTitle());
    }

    @Override
    protected void loadData() {
        testUrl = getIntent().getStringExtra("test_url");
        showLoading();

        new RequestBuilder(testUrl).putParam("paragraphPtype", getPracticeType()).get(new RequestBuilder.ResponseListener() {

            @Override
            public void onResponse(RequestBuilder builder, ApiException ex, JsonModel result) {
                hideLoading();

                if (ex != null) {
                    ErrorHandler.handleApiException(activity, ex);
                } else {
                    // The full response is kept to hand on in the go button's intent.
                    testData = result;
                    paragraph = result.getModel(Paragraph.class, "paragraph");
                    startTest();
                }
            }

        });
    }

    /**
     * Returns 0 for any answer; no answers are graded on this screen.
     */
    @Override
    protected int getDefaultGrade(boolean isCorrect) {
        return 0;
    }

}
