/*
 * Lets a teacher create a class by name. The next button posts the trimmed name to the classes
 * endpoint. On success, the returned class summary is cached in ClassRepository. Depending on the
 * create_class_on_assignment extra, it is then either returned to the caller as JSON or opened in
 * ClassActivity, and this screen finishes. If the stored user has no name yet, a blocking dialog
 * first asks for one and saves it through the currentUser endpoint.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.ClassRepository;
import com.privoza.client.model.ClassRoomSummary;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.User;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ErrorHandler;

public class CreateClassActivity extends BaseActivity {
    private EditText nameInput;

    /**
     * The dialog cannot be cancelled or dismissed by an outside touch, so the user must either
     * give a name or press cancel, which also backs out of this whole activity.
     */
    private void showNameDialog(){
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        final View view = getLayoutInflater().inflate(R.layout.dialog_teacher_name, null, false);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onBackPressed();
            }
        });
        final EditText nameEditText = (EditText) view.findViewById(R.id.teacher_name);
        view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String name = nameEditText.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(CreateClassActivity.this,"请输入学生对您的称呼", Toast.LENGTH_SHORT).show();
                } else {
                    // The name is sent with a PUT to currentUser while the loading indicator
                    // shows; the dialog stays open until the server confirms.
                    showLoading();
                    new RequestBuilder("currentUser")
                            .putParam("name", name)
                            .put(new RequestBuilder.ResponseListener() {
                                @Override
                                public void onResponse(RequestBuilder request, ApiException error, JsonModel result) {
                                    // Loading is hidden before branching, so it goes away on
                                    // success and on failure alike; on failure the dialog stays
                                    // open for another try.
                                    hideLoading();
                                    if (error != null) {
                                        ErrorHandler.handleApiException(activity, error);
                                    } else {
                                        // The local user copy is updated and persisted before the
                                        // dialog closes, so a later hasName check sees the new
                                        // name without another request.
                                        User model = AccountManager.getInstance().getUserData();
                                        model.setName(name);
                                        AccountManager.saveUser(model);
                                        dialog.dismiss();
                                    }

                                }
                            });
                }
            }
        });
        dialog.setContentView(view);
        dialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_class);
        setTitle("创建班级");
        nameInput = (EditText) findViewById(R.id.class_name);
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed first, so a name made only of spaces counts as empty and is rejected
                // before any request is sent.
                final String name = nameInput.getText().toString().trim();
                if(TextUtils.isEmpty(name)){
                    showToast("请输入班级名字哦～");
                    return;
                }
                new RequestBuilder("classes")
                        .putParam("name", name)
                        .postWithTimeout(new RequestBuilder.ResponseListener() {
                            @Override
                            public void onResponse(RequestBuilder request, ApiException error, JsonModel result) {
                                if (error == null) {
                                    // The new class is read from the response's class key and
                                    // cached before any navigation, so later reads from
                                    // ClassRepository already include it.
                                    ClassRoomSummary obj = result.getModel(ClassRoomSummary.class, "class");
                                    ClassRepository.getInstance().cacheTeacherClass(obj);
                                    Intent intent;
                                    // When the caller asked for a class during assignment
                                    // creation, the class goes back as JSON with RESULT_OK;
                                    // otherwise ClassActivity is started with the class and a flag
                                    // marking it as just created.
                                    if (getIntent().getBooleanExtra("create_class_on_assignment", false)) {
                                        intent = new Intent();
                                        intent.putExtra("class", obj.toJSONString());
                                        setResult(Activity.RESULT_OK, intent);
                                    } else {
                                        intent = new Intent(CreateClassActivity.this, ClassActivity.class);
                                        intent.putExtra("class", obj.toJSONString());
                                        intent.putExtra("just created", true);
                                        startActivity(intent);
                                    }
                                    // Finishing in both branches removes the form from the back
                                    // stack; in the result branch this is also what delivers the
                                    // result set above.
                                    finish();
                                } else {
                                    ErrorHandler.handleApiException(CreateClassActivity.this, error);
                                }
                            }
                        });
            }
        });
        // Checked after the form is wired, so the name dialog appears on top of a ready screen.
        if (!AccountManager.getInstance().getUserData().hasName()) {
            showNameDialog();
        }
    }
}
