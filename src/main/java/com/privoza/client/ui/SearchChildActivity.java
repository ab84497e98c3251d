/*
 * Looks up a student by the dynamic code in the "code" extra, shows the student's avatar and name,
 * and lets the user add that student. The add button is enabled only after the lookup succeeds.
 * Adding posts the code, then on success records the student locally, returns RESULT_OK with its
 * id and either goes home at once or, when a "class_code" extra was given, first joins the student
 * to that class. The loading indicator shown on tap is hidden on every path that ends a request.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.Student;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.IntentRouter;
import com.privoza.client.util.ListUtils;

public class SearchChildActivity extends BaseActivity {

    /**
     * Optional class to join after adding; null or empty skips the join.
     */
    private String classCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_child);
        String code = getIntent().getStringExtra("code");
        // With no code there is nothing to look up, so a toast is shown and the activity closes.
        if(code  == null){
            showToast("无法识别");
            finish();
            return;
        }
        classCode = getIntent().getStringExtra("class_code");
        setTitle("扫描二维码添加孩子");
        new RequestBuilder("students/findByDynamicCode/" + code).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder request, ApiException error, final JsonModel result) {
                // A failed lookup reports the error and closes the screen before the add button is
                // ever enabled.
                if(error != null){
                    handleError(error);
                    finish();
                }else{
                    final Student student = result.getModel(Student.class, "student");
                    ImageView avatar = (ImageView)findViewById(R.id.avatar);
                    ListUtils.loadImage(avatar, student.getAvatarUrl(), R.drawable.ic_default_avatar);
                    TextView text_child_name = (TextView)findViewById(R.id.child_name);
                    text_child_name.setText(student.getName());
                    final View addBtn = findViewById(R.id.btn_add);
                    addBtn.setEnabled(true);
                    addBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLoading();
                            new RequestBuilder("students/addByDynamicCode")
                                    .putParam("dynamicCode",code)
                                    .postWithTimeout(new RequestBuilder.ResponseListener() {
                                        @Override
                                        public void onResponse(RequestBuilder request, ApiException error, JsonModel result) {
                                            if(error == null){
                                                showToast("添加成功");
                                                // Resetting this stored time to 0 and adding the
                                                // student to AccountManager update the local account
                                                // before the result is set.
                                                Preferences.putLong("last_time_choose_child",0L);
                                                AccountManager.getInstance().addStudent(student);
                                                Intent data = new Intent();
                                                data.putExtra("studentId",student.getId());
                                                // The result is set before either branch below, so
                                                // the caller gets RESULT_OK with studentId even if
                                                // the class join later fails.
                                                setResult(RESULT_OK,data);
                                                if (TextUtils.isEmpty(classCode)) {
                                                    // No class code typed: nothing to join.
                                                    hideLoading();
                                                    finish();
                                                    // Finishing first and starting home with CLEAR_TASK
                                                    // and NEW_TASK clears the back stack, leaving home
                                                    // as the only screen.
                                                    startActivity(IntentRouter.getHomeIntent(activity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                                    return;
                                                }
                                                // The path embeds the new student's id, e.g.
                                                // students/7/joinClassByCode for id 7, with the
                                                // class code sent as "code".
                                                new RequestBuilder(String.format("students/%d/joinClassByCode",student.getId()))
                                                        .putParam("code",classCode)
                                                        .postWithTimeout(new RequestBuilder.ResponseListener() {
                                                            @Override
                                                            public void onResponse(RequestBuilder request, ApiException error, JsonModel result) {
                                                                hideLoading();
                                                                if(error == null){
                                                                    finish();

                                                                    Intent intent = IntentRouter.getHomeIntent(activity);
                                                                    intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                    startActivity(intent);
                                                                }else{
                                                                    // A join error is only reported; the student stays
                                                                    // added and this screen stays open.
                                                                    handleError(error);
                                                                }
                                                            }
                                                        });
                                            }else{
                                                // The add failed and nothing was stored locally, so
                                                // only the loading state and the error need
                                                // handling.
                                                hideLoading();
                                                handleError(error);
                                            }
                                        }
                                    });
                        }
                    });
                }
            }
        });
    }

}
