/*
 * Edits one line of text, shown with the title, hint and starting content taken from the launch
 * intent. Save returns the trimmed text as "text" with RESULT_OK and closes the screen. Leaving
 * without saving sets no result here.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.privoza.client.R;

/**
 * 单行文本编辑：读入 hint、title、content，保存时以 RESULT_OK 返回 text。
 */
public class TextEditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui1_activity_input);
        setTitle(getIntent().getStringExtra("title"));
        final EditText input = (EditText) findViewById(R.id.ui1_input);
        input.setHint(getIntent().getStringExtra("hint"));
        String content = getIntent().getStringExtra("content");
        // With no content the field starts empty and shows the hint.
        if (content != null) {
            input.append(content);
        }
        Button saveButton = (Button) findViewById(R.id.ui1_btn_bottom);
        saveButton.setText(R.string.ui1_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Surrounding white space is trimmed, so a blank entry comes back as an empty
                // string rather than null.
                data.putExtra("text", input.getText().toString().trim());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
