/*
 * Displays a paragraph passed as a JSON string in the "paragraph" extra, using its title as the
 * screen title and its body as the text. Without that extra the screen closes at once.
 */
package com.privoza.client.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Paragraph;

/**
 * 短文
 */
public class ParagraphActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paragraph);

        String paragraphJson = getIntent().getStringExtra("paragraph");
        if (paragraphJson == null) {
            finish();
            return;
        }

        // The extra is parsed with fastjson and wrapped in the Paragraph model.
        Paragraph paragraph = new Paragraph(JSONObject.parseObject(paragraphJson));
        setTitle(paragraph.getTitle());

        TextView bodyView = (TextView)findViewById(R.id.body);
        bodyView.setText(paragraph.getBody());
    }
}
