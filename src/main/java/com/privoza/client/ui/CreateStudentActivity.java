/*
 * Registers a child from a form (name, birthday, family role, optional avatar) and can also join
 * the child to a class by code. The create button validates the form. Without a class id it
 * creates at once. With one, it first looks for a student of the same name in that class, and a
 * match leads through a duplicate dialog to a nickname dialog before creating. Creation uploads
 * the avatar first if one was picked, posts to students, stores the student in AccountManager,
 * joins the class when a class code was given, and then restarts at WelcomeActivity. Fields
 * written by the gallery, crop, date and nickname callbacks are read later by this creation path.
 */
package com.privoza.client.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.FileAttachment;
import com.privoza.client.model.ImageAttachment;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Student;
import com.privoza.client.model.UserModel;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.ApiService;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.pick.CustomGalleryActivity;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.MySpinner;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class CreateStudentActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener {
    private File avatarFile;
    private EditText nameInput;
    private Uri avatarUri;
    private ImageView avatarView;
    private MySpinner roleSpinner;
    private MySpinner birthdaySpinner;
    private String birthday;
    private String className;
    private String classCode;
    private int classId;
    /**
     * Created lazily and reused for every lookup that finds a same-named student.
     */
    private DuplicateChildDialog studentDialog;
    /**
     * Written on the background thread in uploadAvatar and read in onPostExecute on the main
     * thread, after the write.
     */
    private ImageAttachment avatarUpload;
    /**
     * Set only from a non-empty nickname dialog entry; sent with the join-class request when
     * present.
     */
    private String nickName;

    /**
     * The dismiss listener is replaced on each call, so closing the duplicate dialog always leads
     * on to the nickname dialog and from there to creation.
     */
    private void showStudentDialog(UserModel student) {
        if(studentDialog == null){
            studentDialog = new DuplicateChildDialog(activity);
        }
        studentDialog.setDismissListener(new DuplicateChildDialog.DismissListener() {
            @Override
            public void onDismissRequested() {
                showNickNameDialog();
            }
        });
        studentDialog.bindChild(student, true);
        studentDialog.show();
    }

    /**
     * Builds the students request from the name, the selected role and the optional avatar URL and
     * birthday; null values are left out of the request instead of being sent.
     */
    private void createStudent(final String name,String url) {
        String role = roleSpinner.getSelection();
        RequestBuilder requestBuilder = new RequestBuilder("students")
                .putParam("name", name)
                .putParam("roleName", role);
        if (url != null) {
            requestBuilder.putParam("avatar", url);
        }
        if (birthday != null) {
            requestBuilder.putParam("birthday", birthday);
        }
        requestBuilder.postWithTimeout(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder request, ApiException error, JsonModel result) {
                hideLoading();
                // Continues only when handleApiException returns false for this response's error.
                if (!ErrorHandler.handleApiException(CreateStudentActivity.this, error)) {
                    AccountManager manager = AccountManager.getInstance();
                    final Student student = result.getModel(Student.class, "student");
                    manager.addStudent(student);
                    // With no class code there is nothing to join, so it goes straight to
                    // WelcomeActivity; the flags clear the task so back cannot return to the
                    // creation screens.
                    if (TextUtils.isEmpty(classCode)) {
                        Intent intent = new Intent(activity, WelcomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("studentId", student.getId());
                        intent.putExtra("studentName", student.getName());
                        startActivity(intent);
                        finish();
                        return;
                    }
                    // Uses the id from the create response; for example, id 42 gives
                    // students/42/joinClassByCode.
                    RequestBuilder builder = new RequestBuilder(String.format("students/%d/joinClassByCode", student.getId()))
                            .putParam("code", classCode);
                    if (!TextUtils.isEmpty(nickName)) {
                        builder.putParam("nickName", nickName);
                    }
                    builder.postWithTimeout(new RequestBuilder.ResponseListener() {
                        @Override
                        public void onResponse(RequestBuilder request, ApiException error, JsonModel result) {
                            // If joining fails, the student created above stays added in
                            // AccountManager; only the error is reported and this screen stays
                            // open.
                            if (error == null) {
                                finish();
                                Intent intent = new Intent(activity, WelcomeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("studentId", student.getId());
                                intent.putExtra("studentName", student.getName());
                                startActivity(intent);
                            } else {
                                handleError(error);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs in two stages: the picked image URI is turned into an ImageAttachment off the main
     * thread, then sent through ApiService. A successful upload passes its URL to createStudent; a
     * failed one hides loading, shows a network toast and leaves the form as it was.
     */
    private void uploadAvatar(final String name){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                avatarUpload = ListUtils.toImageAttachment(avatarUri.toString());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                ApiService.getInstance().send(avatarUpload, new ApiService.ApiCallback() {
                    @Override
                    public void onResult(FileAttachment obj, ApiException error) {
                        if (error != null) {
                            hideLoading();
                            showToast("网络不给力呀亲");
                        } else {
                            createStudent(name, obj.getUrl());
                        }
                    }
                });
            }
        }.execute();
    }

    /**
     * The chosen date comes back through onDateSet, since this activity is the listener.
     */
    private void showBirthdayPicker(){
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setOnDateSetListener(this);
        datePickerFragment.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Shown after the duplicate dialog closes, to let the parent set a nickname for the child
     * within the class. An empty entry keeps the current nickName. Creation then uses the name
     * read from the form at the moment of the click.
     */
    private void showNickNameDialog() {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_edit_nick_name);
        dialog.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = ((EditText)dialog.findViewById(R.id.nick_name)).getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    nickName = name;
                }
                final String name2 = nameInput.getText().toString().trim();
                if (avatarUri != null) {
                    uploadAvatar(name2);
                } else {
                    createStudent(name2, null);
                }
                dialog.dismiss();
            }
        });
        // The preview and hint reuse the current avatar, child name and class name, so the parent
        // can see which entry the nickname is for.
        if (avatarUri != null) {
            ListUtils.loadImage((ImageView) dialog.findViewById(R.id.avatar), avatarUri.toString());
        }
        String name = nameInput.getText().toString().trim();
        ((TextView)dialog.findViewById(R.id.child_name)).setText(name);
        ((TextView)dialog.findViewById(R.id.hint)).setText(String.format("为了方便老师区分不同学生建议修改%s在%s班里的备注。", name, className));
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // 200 is the request code used when the avatar view opens CustomGalleryActivity. The
        // picker returns single_path, or when that is absent a temp_file path that is turned into
        // a file URI.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            String path = resultData.getStringExtra("single_path");
            if (path == null) {
                path = Uri.fromFile(new File(resultData.getStringExtra("temp_file"))).toString();
            }
            Uri uri = Uri.parse(path);
            // The crop output is a timestamp-named jpg in the app's external files directory; if
            // that directory is null, no crop starts and the avatar stays unchanged.
            File file = this.getExternalFilesDir(null);
            if (file != null) {
                avatarFile = new File(file, System.currentTimeMillis() + ".jpg");
                Crop.of(uri, Uri.fromFile(avatarFile)).asSquare().start(this);
            }
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
            // avatarFile was set before the crop started, so it holds the cropped image.
            avatarUri = Uri.fromFile(avatarFile);
            // avatarUri changes only after a successful crop, so a cancelled crop keeps the
            // previous avatar.
            ListUtils.loadImage(avatarView, avatarUri.toString());
        } else {
            // Any other result goes to the ZXing parser, which returns null for results that did
            // not come from its scan; those are ignored.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);
            if (result != null) {
                String content = result.getContents();
                if (content != null) {
                    // The scanned text is parsed as a URI and only its code query parameter is
                    // used; for example, text ending in ?code=abc yields abc.
                    Uri student = Uri.parse(content);
                    String code = student.getQueryParameter("code");

                    if (TextUtils.isEmpty(code)) {
                        showToast("无法识别");
                    } else {
                        // Passes the scanned code together with this screen's class code, then
                        // finishes so back does not return here.
                        Intent intent = new Intent(this, SearchChildActivity.class);
                        intent.putExtra("code", code);
                        intent.putExtra("class_code", classCode);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The scan item is added in code; its clicks are handled in onOptionsItemSelected.
        menu.add(0, R.id.ui1_menu_scan, 0, R.string.ui1_scan);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ui1_menu_scan) {
            // The scan result arrives in the last branch of onActivityResult.
            new IntentIntegrator(this).initiateScan();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validation runs in a fixed order (name, then birthday, then role); the first failure shows a
     * toast and nothing is sent.
     */
    @Override
    public void onClick(View view) {
        String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameInput.requestFocus();
            showToast("请输入孩子的昵称哦~");
            return;
        }
        if(TextUtils.isEmpty(birthday)){
            showToast("请选择孩子的年龄段哦~");
            return;
        }
        if(TextUtils.isEmpty(roleSpinner.getSelection())){
            showToast("请选择你跟孩子的关系哦~");
            return;
        }
        showLoading();
        // classId is 0 when the extra is missing, meaning there is no class to check, so creation
        // starts directly.
        if(classId == 0){
           if (avatarUri != null) {
                uploadAvatar(name);
           } else {
                createStudent(name, null);
           }
        }else{
            // With a class, it first asks for students with this name in the class given by
            // classCode. Only the first match is shown, and creation waits until the duplicate
            // dialog is dismissed.
            new RequestBuilder(String.format("classes/findStudents/%s", classCode))
                    .putParam("name", name)
                    .get(new RequestBuilder.ResponseListener() {
                        @Override
                        public void onResponse(RequestBuilder request, ApiException error, JsonModel result) {
                            if (error == null) {
                                List<UserModel> students = result.getList(UserModel.class, "students");
                                if (!ListUtils.isEmpty(students)) {
                                    hideLoading();
                                    showStudentDialog(students.get(0));
                                } else {
                                    if (avatarUri != null) {
                                        uploadAvatar(name);
                                    } else {
                                        createStudent(name, null);
                                    }
                                }
                            } else {
                                hideLoading();
                                handleError(error);
                            }
                        }
                    });

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_student);
        nameInput = (EditText) findViewById(R.id.student_name);
        nameInput.requestFocus();
        // The class extras are optional. Without class_name the join label keeps its layout text,
        // without classId the duplicate lookup is skipped, and without class_code the student is
        // not joined to any class.
        className = getIntent().getStringExtra("class_name");
        classId = getIntent().getIntExtra("classId", 0);
        classCode = getIntent().getStringExtra("class_code");
        if (className != null) {
            ((TextView)findViewById(R.id.class_name)).setText(String.format("加入\"%s\"", className));
        }
        findViewById(R.id.btn_create).setOnClickListener(this);
        avatarView = (ImageView) findViewById(R.id.student_avatar);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gallery is opened by explicit class; its result returns with request code
                // 200.
                Intent cameraPickIntent = new Intent("luminous.ACTION_PICK");
                cameraPickIntent.setClass(CreateStudentActivity.this, CustomGalleryActivity.class);
                startActivityForResult(cameraPickIntent, 200);
            }
        });
        roleSpinner = (MySpinner) findViewById(R.id.parent_role);
        birthdaySpinner = (MySpinner) findViewById(R.id.birthday);
        birthdaySpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBirthdayPicker();
            }
        });
        Resources resources = getResources();
        // Role choices come from a resource array; onClick rejects an empty selection.
        roleSpinner.setSelections(resources.getStringArray(R.array.family_role_names));
        findViewById(R.id.invite_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Entering an invite code replaces this screen instead of stacking on it.
                Intent intent = new Intent(activity,InputInviteCodeActivity.class);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based like the picker's, so 2015, 2, 7 formats as 2015-03-07;
        // the time of day is kept but dropped by the format.
        cal.set(i,i1,i2);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        birthday = formatter.format(cal.getTime());
        birthdaySpinner.setText(birthday);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the most recent crop file is held in avatarFile, and that one is deleted when the
        // screen is destroyed.
        if (avatarFile != null) {
            avatarFile.delete();
            avatarFile = null;
        }
    }
}
