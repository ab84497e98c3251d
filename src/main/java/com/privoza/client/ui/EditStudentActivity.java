/*
 * Lets the user edit a cached student's avatar, name and birthday, open its QR screen, or delete
 * it. Edits stay local (name view text, `birthday` string, cropped image URI) and set `modified`;
 * nothing is sent until back is pressed. On back, if modified, any cropped avatar is uploaded
 * through ApiService first, then saveStudent PUTs to students/{id}, updates the AccountManager
 * copy and finishes with RESULT_OK. Avatar picking runs the gallery (request 200), then a square
 * crop into a temporary file that onDestroy deletes. Deletion needs three confirmations before the
 * DELETE request; success finishes with result code 2.
 */
package com.privoza.client.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.FileAttachment;
import com.privoza.client.model.ImageAttachment;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.Student;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.ApiService;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.pick.CustomGalleryActivity;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.ConfirmDialog;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EditStudentActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener {
    /**
     * Set by loadStudent in onCreate; every later method assumes it is non-null because onCreate
     * finishes early otherwise.
     */
    private Student student;

    private ImageView avatarView;
    private TextView nameView;
    private TextView birthdayView;
    private TextView codeView;
    private ImageView qrCodeView;

    private ConfirmDialog deleteDialog;

    /**
     * Crop target in the app's external files dir, named by the current millis plus ".jpg";
     * deleted in onDestroy.
     */
    private File photoFile;
    /**
     * Non-null only after a crop returned RESULT_OK; onBackPressed uses it to decide whether an
     * avatar upload is needed.
     */
    private Uri cropUri;
    private ImageAttachment uploadedFile;
    /**
     * yyyy-MM-dd string sent as "birthday"; stays null when the student has no stored birthday and
     * none was picked, and then the parameter is omitted.
     */
    private String birthday;
    /**
     * Set by a crop, a name edit or a date pick; onBackPressed saves only when it is true.
     */
    private boolean modified = false;

    /**
     * Counts confirm presses across dialog showings for the life of the activity; it selects which
     * message confirmDelete shows next.
     */
    private int deleteClicks = 0;
    // Shown one after another; the student is deleted only after the last confirmation
    private static final String[] deleteConfirmMessages = {
            "练习进度会一并删除",
            "练习进度会一并删除，您确定吗？",
            "练习进度会一并删除，重要的事情说三遍，您真的确定删除吗？"
    };

    /**
     * The caller has already shown loading and the response hides it. Name is always sent, avatar
     * and birthday only when non-null, so a null avatarUrl leaves the server avatar as it was. On
     * error the activity stays open with `modified` still true, so another back press retries.
     */
    private void saveStudent(String avatarUrl) {
        RequestBuilder builder = new RequestBuilder(String.format("students/%d", student.getId()));
        builder.putParam("name", nameView.getText().toString());
        if (avatarUrl != null) {
            builder.putParam("avatar", avatarUrl);
        }
        if (birthday != null) {
            builder.putParam("birthday", birthday);
        }
        builder.put(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder builder, ApiException error, JsonModel response) {
                hideLoading();
                // A true result from ErrorHandler ends here; otherwise the response is read as the
                // updated student.
                if (ErrorHandler.handleApiException(EditStudentActivity.this, error)) {
                    return;
                }
                AccountManager am = AccountManager.getInstance();
                Student modifiedStudent = response.getModel(Student.class, "student");
                // Name, birthday and avatar are copied from the server's reply, not from the local
                // views, into the AccountManager's cached student.
                Student localStudent = am.getStudent(student.getId());
                localStudent.setName(modifiedStudent.getName());
                localStudent.putDate("birthday", modifiedStudent.getDate("birthday"));
                localStudent.setAvatar(modifiedStudent.getAvatarUrl());
                Intent intent = new Intent();
                // The caller receives the updated student as JSON under "modified_child".
                intent.putExtra("modified_child", modifiedStudent.toJSONString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * A missing "studentId" extra is read as 0; returns false when AccountManager has no student
     * for the id.
     */
    private boolean loadStudent(Intent intent) {
        AccountManager am = AccountManager.getInstance();
        student = am.getStudent(intent.getIntExtra("studentId", 0));
        return student != null;
    }

    /**
     * The picker starts at the stored birthday, or today when there is none; it reads the
     * student's saved date, not a date picked earlier in this session.
     */
    private void pickBirthday() {
        Date date = student.getDate("birthday");
        Calendar c = Calendar.getInstance();
        if (date != null) {
            c.setTime(date);
        }
        DatePickerFragment f = DatePickerFragment.newInstance(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        f.setOnDateSetListener(this);
        f.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * The crop URI is turned into an ImageAttachment on a background thread; onPostExecute runs on
     * the main thread and hands it to ApiService.send. On failure loading is hidden and a toast
     * shown, leaving `modified` true; on success the uploaded URL goes to saveStudent.
     */
    private void uploadAvatarAndSave() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                uploadedFile = ListUtils.toImageAttachment(cropUri.toString());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                ApiService as = ApiService.getInstance();
                as.send(uploadedFile, new ApiService.ApiCallback() {
                    @Override
                    public void onResult(FileAttachment res, ApiException e) {
                        if (e != null) {
                            hideLoading();
                            showToast("网络不给力呀亲");
                        } else {
                            saveStudent(res.getUrl());
                        }
                    }
                });
            }
        }.execute();
    }

    /**
     * The dialog is built once and reused. Each confirm dismisses it and increments deleteClicks;
     * only the third confirm sends DELETE, so the user taps remove three times. Trace: clicks 0
     * shows message 0; confirm gives 1; remove shows message 1; confirm gives 2; remove shows
     * message 2; confirm gives 3, and 3 >= 3 sends the request.
     */
    private void confirmDelete() {
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog(this);
            deleteDialog.setTitleText("删除" + student.getName() + "账号？");
            deleteDialog.setMessage("练习进度会一并删除");
            deleteDialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                    deleteClicks++;
                    if (deleteClicks >= deleteConfirmMessages.length) {
                        showLoading();
                        RequestBuilder builder = new RequestBuilder(String.format("students/%d", student.getId()));
                        builder.delete(new RequestBuilder.ResponseListener() {
                            @Override
                            public void onResponse(RequestBuilder builder, ApiException error, JsonModel response) {
                                hideLoading();
                                if (error != null) {
                                    ErrorHandler.handleApiException(EditStudentActivity.this, error);
                                } else {
                                    // Resets the stored choice timestamp and drops the student
                                    // locally; result code 2 tells the caller a delete happened,
                                    // as distinct from RESULT_OK.
                                    Preferences.putLong("last_time_choose_child", 0L);
                                    AccountManager.getInstance().removeStudent(student);
                                    setResult(2);
                                    finish();
                                }
                            }
                        });
                    }
                }
            });
        }
        // Clamps the index to the last message, so reopening after clicks reached 3 (for example
        // after a failed delete) still shows message 2, and the next confirm sends the request at
        // once.
        deleteDialog.setMessage(deleteConfirmMessages[Math.min(deleteClicks, deleteConfirmMessages.length - 1)]);
        deleteDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200 && resultCode == RESULT_OK) {
            // The gallery returns either "single_path" already as a URI string, or "temp_file" as
            // a plain path that is turned into a file URI.
            String path = data.getStringExtra("single_path");
            if (path == null) {
                path = data.getStringExtra("temp_file");
                path = Uri.fromFile(new File(path)).toString();
            }
            Uri source = Uri.parse(path);
            // With no external files dir there is no crop target, so the selection is dropped
            // without feedback.
            File file = getExternalFilesDir(null);
            if (file != null) {
                String name = System.currentTimeMillis() + ".jpg";
                photoFile = new File(file, name);
            } else {
                return;
            }
            Crop.of(source, Uri.fromFile(photoFile)).asSquare().start(this);
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
            // The cropper wrote into photoFile; the preview updates now, while the upload waits
            // for the back press.
            cropUri = Uri.fromFile(photoFile);
            modified = true;
            ListUtils.displayImage(avatarView, cropUri.toString());
        } else if (requestCode == 0 && resultCode == RESULT_OK) {
            String name = data.getStringExtra("text");
            nameView.setText(name);
            modified = true;
        }
    }

    @Override
    public void onBackPressed() {
        if (this.modified) {
            showLoading();
            if (cropUri != null) {
                uploadAvatarAndSave();
            } else {
                saveStudent(null);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.student_avatar:
                // Its result arrives in onActivityResult under request code 200.
                Intent intent = new Intent("luminous.ACTION_PICK");
                intent.setClass(this, CustomGalleryActivity.class);
                startActivityForResult(intent, 200);
                break;
            case R.id.student_name:
                intent = new Intent(activity, TextEditActivity.class);
                intent.putExtra("hint", "您的姓名");
                intent.putExtra("title", "编辑");
                intent.putExtra("content", student.getName());
                // Request code 0 matches the name branch in onActivityResult, which reads the
                // "text" extra.
                intent.putExtra("requestCode", 0);
                startActivityForResult(intent, 0);
                break;
            case R.id.student_birthday:
                pickBirthday();
                break;
            case R.id.student_qr_code:
                intent = new Intent(activity, StudentQRActivity.class);
                intent.putExtra("studentId", student.getId());
                intent.putExtra("studentName", student.getName());
                startActivity(intent);
                break;
            case R.id.btn_remove:
                confirmDelete();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_student);
        // Finishing before the view lookups leaves all view fields null.
        if (!loadStudent(getIntent())) {
            finish();
            return;
        }
        setTitle("个人信息");
        avatarView = (ImageView) findViewById(R.id.student_avatar);
        avatarView.setOnClickListener(this);
        ListUtils.displayImage(avatarView, student.getAvatarUrl(), R.drawable.ic_add_avatar);
        nameView = (TextView) findViewById(R.id.student_name);
        nameView.setText(student.getName());
        nameView.setOnClickListener(this);
        birthdayView = (TextView) findViewById(R.id.student_birthday);
        Date date = student.getDate("birthday");
        if (date != null) {
            // Same pattern as onDateSet, so an untouched birthday is re-sent in the format the
            // picker produces.
            birthday = new SimpleDateFormat("yyyy-MM-dd").format(date);
            birthdayView.setText(birthday);
        }
        birthdayView.setOnClickListener(this);
        codeView = (TextView) findViewById(R.id.student_code);
        codeView.setText(student.getStudentCode());
        qrCodeView = (ImageView) findViewById(R.id.student_qr_code);
        qrCodeView.setOnClickListener(this);
        findViewById(R.id.btn_remove).setOnClickListener(this);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(year, monthOfYear, dayOfMonth);
        birthday = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        birthdayView.setText(birthday);
        modified = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (photoFile != null) {
            photoFile.delete();
            photoFile = null;
        }
    }
}
