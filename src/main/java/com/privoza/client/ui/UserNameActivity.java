/*
 * Lets the signed-in user set their display name. The field is prefilled from the stored user, and
 * the done button is enabled only while the text is non-empty. Tapping it sends a PUT to
 * currentUser. On success the stored user is updated and saved, the home screen opens and this
 * screen finishes.
 */
package com.privoza.client.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.privoza.client.R;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.User;
import com.privoza.client.model.AccountManager;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.IntentRouter;

public class UserNameActivity extends BaseActivity implements View.OnClickListener {
    private EditText nameField;
    private View doneButton;

    public UserNameActivity() {
    }

    /**
     * The callback hides loading and makes the button clickable again whatever the outcome. The
     * local name changes only when ErrorHandler reports no error.
     */
    private void saveUserName(final String name) {
        (new RequestBuilder("currentUser")).putParam("name", name).put(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder request, ApiException apiException, JsonModel jsonModel) {
                UserNameActivity.this.hideLoading();
                UserNameActivity.this.doneButton.setClickable(true);
                if (!ErrorHandler.handleApiException(UserNameActivity.this, apiException)) {
                    User user = AccountManager.getUser();
                    user.setName(name);
                    AccountManager.saveUser(user);
                    UserNameActivity.this.startActivity(IntentRouter.getHomeIntent(UserNameActivity.this));
                    UserNameActivity.this.finish();
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.btn_done:
                // Clicks are blocked while the request is pending, so a second tap cannot send a
                // duplicate PUT.
                this.doneButton.setClickable(false);
                String sb = this.nameField.getText().toString();
                if (TextUtils.isEmpty(sb)) {
                    Toast.makeText(this, "请输入学生对您的称呼", Toast.LENGTH_SHORT).show();
                } else {
                    this.saveUserName(sb);
                }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_name);
        this.setTitle("");
        this.nameField = (EditText) this.findViewById(R.id.name);
        this.doneButton = this.findViewById(R.id.btn_done);
        this.doneButton.setOnClickListener(this);
        // The button starts disabled. The watcher enables it only when the text is non-empty.
        this.doneButton.setEnabled(false);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                UserNameActivity.this.doneButton.setEnabled(s.length() > 0);
            }
        };
        this.nameField.addTextChangedListener(watcher);
        // Appending after the watcher is attached makes the watcher run, so a non-empty stored
        // name enables the button at once.
        this.nameField.append(AccountManager.getUser().getName());
    }
}
