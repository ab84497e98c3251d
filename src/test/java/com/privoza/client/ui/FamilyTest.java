/*
 * Robolectric tests for managing children against TestBackend: choosing one, creating and editing
 * one with a birthday, a relation and a gallery photo that is cropped and uploaded, following a
 * child by invitation or QR code, deleting one, and joining a class. Tests switch between the two
 * parent accounts with TestBackend.login, set up state through direct backend calls, drive the
 * screens, then read the outcome back from the backend with backendChild, classesOf and uploaded.
 * Results of screens started for a result are handed back with receiveResult, so the gallery,
 * cropper, scanner and text editor need not run for real. The class runs with Conscrypt off.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.TestBackend;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.Student;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.pick.CustomGalleryActivity;
import com.privoza.client.util.IntentRouter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Children, family and joining a class. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FamilyTest {
    /**
     * Two parent accounts: tests create a child as one and follow, find or duplicate it as the
     * other.
     */
    private static final String MOM = "13800000001";
    private static final String DAD = "13800000002";
    /**
     * Bytes written as the cropped photo; uploaded files are compared with this same array byte
     * for byte, so the platform charset used by getBytes cannot change the result.
     */
    private static final byte[] PHOTO = "cropped-photo-bytes".getBytes();

    @Before
    public void setUp() {
        TestBackend.start();
    }

    /**
     * Creates a child under whichever account is logged in and adds it to AccountManager, so
     * callers must log in first.
     */
    private static Student child(String name) {
        JsonModel result = TestBackend.call(new RequestBuilder("students").putParam("name", name).putParam("roleName", "妈妈"), "POST");
        Student student = result.getModel(Student.class, "student");
        AccountManager.getInstance().addStudent(student);
        return student;
    }

    private static String code(Student student, String kind) {
        // kind is the code endpoint, genInvitationDynamicCode or genDynamicCode; the response's
        // code field is returned.
        return TestBackend.call(new RequestBuilder(String.format("students/%d/%s", student.getId(), kind)), "POST").getString("code");
    }

    private static JSONObject backendChild(int id) {
        // Only children of the current login appear in currentUser, so callers must check under
        // the account that holds the child.
        JSONArray children = TestBackend.call(new RequestBuilder("currentUser"), "GET").getJson().getJSONObject("user").getJSONArray("children");
        for (int i = 0; i < children.size(); i++) {
            if (children.getJSONObject(i).getIntValue("id") == id) return children.getJSONObject(i);
        }
        // Returns null when no child has that id, which the delete test uses to confirm removal.
        return null;
    }

    /**
     * Classes the student has joined, as the backend lists them; tests read nickName and joinCode
     * from the first entry.
     */
    private static JSONArray classesOf(int studentId) {
        return TestBackend.call(new RequestBuilder(String.format("students/%d/words/classes", studentId)), "GET").getJson().getJSONArray("classes");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickItem(ListView list, int position) {
        // Builds a fresh row for the position and passes the position as both position and id, so
        // listeners reading either get the same value.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void pickDate(int year, int month, int day) {
        // Idling first lets the DatePickerDialog opened by the click become the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in updateDate: pickDate(2015, 0, 9) is 9 January, stored by the
        // backend as a birthday beginning 2015-01-09T.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so the work posted by the positive button finishes before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView dialogList() {
        // The list is taken as the first child of the dialog's content view; a cast error means
        // the latest dialog is not a list dialog.
        return (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Delivers the gallery's pick and the crop screen's result, as those screens would. */
    private static void pickAndCrop(Activity activity, Intent galleryRequest, Intent picked) throws Exception {
        // Delivering the gallery pick makes the activity start its crop request, which is read off
        // the queue next.
        shadowOf(activity).receiveResult(galleryRequest, Activity.RESULT_OK, picked);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes PHOTO to the file the crop request named in EXTRA_OUTPUT, then returns that Uri
        // as the crop result, so the app uploads exactly these bytes.
        Files.write(new File(out.getPath()).toPath(), PHOTO);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
    }

    private static byte[] uploaded(String url) throws Exception {
        // The storage key is the avatar URL's last path segment, the part after the final slash.
        String key = url.substring(url.lastIndexOf('/') + 1);
        try (InputStream in = new URL("https://127.0.0.1:" + TestBackend.backend().port() + "/uploads/" + key).openStream()) {
            return in.readAllBytes();
        }
    }

    // choose the child after login; the choice is remembered for 30 minutes
    @Test
    public void chooseChildOpensItsHomeAndIsRememberedForHalfAnHour() {
        TestBackend.login(MOM);
        child("大宝");
        Student second = child("二宝");
        // With two children and no recent choice, the home route leads to ChooseChildActivity.
        Intent route = IntentRouter.getHomeIntent(RuntimeEnvironment.getApplication());
        assertEquals(ChooseChildActivity.class.getName(), route.getComponent().getClassName());

        ChooseChildActivity choose = Robolectric.buildActivity(ChooseChildActivity.class, route).setup().get();
        // Position 1 picks the second child created.
        clickItem((ListView) choose.findViewById(R.id.ui1_list), 1);
        Intent home = shadowOf(choose).getNextStartedActivity();
        assertEquals(StudentMainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(second.getId(), home.getIntExtra("studentId", 0));

        // Right after the choice, the home route goes straight to that child's main screen and
        // carries its id.
        route = IntentRouter.getHomeIntent(choose);
        assertEquals(StudentMainActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(second.getId(), route.getIntExtra("studentId", 0));
        // Moving the stored choice time 31 minutes back puts it past the 30-minute window, so the
        // route returns to choosing.
        Preferences.putLong("last_time_choose_child", System.currentTimeMillis() - 31 * 60 * 1000);
        assertEquals(ChooseChildActivity.class.getName(), IntentRouter.getHomeIntent(choose).getComponent().getClassName());
    }

    // add a child: empty name refused; birthday, relation, photo picked in the gallery, cropped and uploaded
    @Test
    public void addChildWithPhotoUploadsItAndCreatesTheChild() throws Exception {
        TestBackend.login(MOM);
        CreateStudentActivity create = Robolectric.buildActivity(CreateStudentActivity.class).setup().get();
        // Create with an empty name is refused with a toast.
        create.findViewById(R.id.btn_create).performClick();
        assertEquals("请输入孩子的昵称哦~", ShadowToast.getTextOfLatestToast());

        ((EditText) create.findViewById(R.id.student_name)).setText("小明");
        create.findViewById(R.id.birthday).performClick();
        pickDate(2015, 0, 9);
        create.findViewById(R.id.parent_role).performClick();
        // Picks the first relation from the list dialog.
        clickItem(dialogList(), 0);
        create.findViewById(R.id.student_avatar).performClick();
        Intent gallery = shadowOf(create).getNextStartedActivityForResult().intent;
        // Builds the gallery from its request intent and waits for it to list images, showing it
        // can open; the pick itself is then delivered by pickAndCrop.
        CustomGalleryActivity picker = Robolectric.buildActivity(CustomGalleryActivity.class, gallery).setup().get();
        GridView grid = picker.findViewById(R.id.gridGallery);
        TestBackend.idleUntil(() -> grid.getAdapter().getCount() > 0);
        pickAndCrop(create, gallery, new Intent().putExtra("single_path", "content://media/external/images/media/7"));

        create.findViewById(R.id.btn_create).performClick();
        // The create screen finishes only after the backend work completes.
        TestBackend.idleUntil(create::isFinishing);
        Intent welcome = shadowOf(create).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The child is read back by the studentId handed to WelcomeActivity.
        JSONObject stored = backendChild(welcome.getIntExtra("studentId", 0));
        assertEquals("小明", stored.getString("name"));
        assertTrue(stored.getString("birthday").startsWith("2015-01-09T"));
        // The child's avatar must be the exact bytes written as the crop output.
        assertTrue(Arrays.equals(PHOTO, uploaded(stored.getString("avatar"))));
        // The new child is also known to AccountManager locally.
        assertNotNull(AccountManager.getInstance().getStudent(stored.getIntValue("id")));
    }

    // a photo picked but its crop cancelled: the child is still created, without a photo
    @Test
    public void addChildAfterCancelledCropCreatesTheChild() {
        TestBackend.login(MOM);
        CreateStudentActivity create = Robolectric.buildActivity(CreateStudentActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.student_name)).setText("小明");
        create.findViewById(R.id.birthday).performClick();
        pickDate(2015, 0, 9);
        create.findViewById(R.id.parent_role).performClick();
        clickItem(dialogList(), 0);
        create.findViewById(R.id.student_avatar).performClick();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("single_path", "content://media/external/images/media/7"));
        // The crop screen returns RESULT_CANCELED with null data; creating the child must still
        // succeed, without a photo.
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        create.findViewById(R.id.btn_create).performClick();
        TestBackend.idleUntil(create::isFinishing);
        Intent welcome = shadowOf(create).getNextStartedActivity();
        assertEquals("小明", backendChild(welcome.getIntExtra("studentId", 0)).getString("name"));
    }

    // a name already in the class shows DuplicateChildDialog, then a nickname, then joins
    @Test
    public void addChildWithTakenNameInClassAsksNicknameAndJoins() {
        // As DAD, a child with the same name joins class ABC123, so that name is taken in the
        // class MOM's child will join.
        TestBackend.login(DAD);
        TestBackend.call(new RequestBuilder(String.format("students/%d/joinClassByCode", child("小明").getId())).putParam("code", "ABC123"), "POST");
        TestBackend.login(MOM);
        // These extras open the create screen for class ABC123, id 11, so the new child's name is
        // checked against that class.
        Intent intent = new Intent().putExtra("class_code", "ABC123").putExtra("classId", 11).putExtra("class_name", "三年级一班");
        CreateStudentActivity create = Robolectric.buildActivity(CreateStudentActivity.class, intent).setup().get();
        ((EditText) create.findViewById(R.id.student_name)).setText("小明");
        create.findViewById(R.id.birthday).performClick();
        pickDate(2016, 5, 1);
        create.findViewById(R.id.parent_role).performClick();
        clickItem(dialogList(), 0);
        create.findViewById(R.id.btn_create).performClick();
        // The backend reports the name as taken and DuplicateChildDialog appears.
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DuplicateChildDialog);
        Dialog duplicate = ShadowDialog.getLatestDialog();
        assertEquals("该班级已经有名为“小明”的学生", ((TextView) duplicate.findViewById(R.id.hint)).getText().toString());
        // The scan button opens the invitation guide while the duplicate dialog stays available
        // for the next step.
        duplicate.findViewById(R.id.btn_scan_qr_code).performClick();
        InvideCodeGuideActivity guide = TestBackend.follow(create, InvideCodeGuideActivity.class);
        assertTrue(text(guide, R.id.ui1_header).contains("妈妈"));

        // Dismissing the duplicate dialog opens the nickname dialog, which then becomes the latest
        // dialog.
        duplicate.findViewById(R.id.btn_dismiss).performClick();
        Dialog nick = ShadowDialog.getLatestDialog();
        ((EditText) nick.findViewById(R.id.nick_name)).setText("小明2");
        nick.findViewById(R.id.btn_done).performClick();
        TestBackend.idleUntil(create::isFinishing);
        Intent welcome = shadowOf(create).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The nickname is stored on the child's membership in the class, read from its first
        // class.
        assertEquals("小明2", classesOf(welcome.getIntExtra("studentId", 0)).getJSONObject(0).getString("nickName"));
    }

    // welcome the new child: follow QR code and invitation code from the backend
    @Test
    public void welcomeShowsQrAndInvitationCodeOfTheNewChild() {
        TestBackend.login(MOM);
        Student student = child("小红");
        Intent intent = new Intent().putExtra("studentId", student.getId()).putExtra("studentName", "小红");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        assertEquals("Hello! 小红", text(welcome, R.id.hint));
        // Waits until the invitation code text and the QR image are both filled in from the
        // backend.
        TestBackend.idleUntil(() -> !text(welcome, R.id.invite_code).isEmpty()
                && ((ImageView) welcome.findViewById(R.id.qr_code)).getDrawable() != null);
        String invite = text(welcome, R.id.invite_code);
        // As the other parent, the shown code must resolve to the new child, which shows the
        // displayed code is one the backend holds for it.
        TestBackend.login(DAD);
        JsonModel found = TestBackend.call(new RequestBuilder("students/findByInvitationDynamicCode/" + invite), "GET");
        assertEquals(student.getId(), found.getModel(Student.class, "student").getId());
    }

    // follow a child with an invitation code; a wrong code shows the backend's message
    @Test
    public void followChildWithInvitationCode() {
        TestBackend.login(MOM);
        Student student = child("小刚");
        // The invitation code is fetched directly from the backend while MOM is still logged in.
        String invite = code(student, "genInvitationDynamicCode");
        TestBackend.login(DAD);
        InputInviteCodeActivity input = Robolectric.buildActivity(InputInviteCodeActivity.class).setup().get();
        EditText code = input.findViewById(R.id.ui1_input);
        code.setText("WRONG999");
        input.findViewById(R.id.ui1_btn_bottom).performClick();
        // An unknown code shows the backend's message as a toast.
        TestBackend.idleUntil(() -> "二维码或邀请码已失效".equals(ShadowToast.getTextOfLatestToast()));

        code.setText(invite);
        input.findViewById(R.id.ui1_btn_bottom).performClick();
        // Waits for the next screen without consuming its intent, so follow can take it.
        TestBackend.idleUntil(() -> shadowOf(input).peekNextStartedActivity() != null);
        FollowChildActivity follow = TestBackend.follow(input, FollowChildActivity.class);
        assertEquals("小刚", text(follow, R.id.child_name));
        follow.findViewById(R.id.btn_add).performClick();
        TestBackend.idleUntil(follow::isFinishing);
        // After adding, DAD's account lists the child and AccountManager holds it, and
        // ChooseChildActivity opens next.
        assertNotNull(backendChild(student.getId()));
        assertNotNull(AccountManager.getInstance().getStudent(student.getId()));
        assertEquals(ChooseChildActivity.class.getName(), shadowOf(follow).getNextStartedActivity().getComponent().getClassName());
    }

    // find a child from a scanned QR link, add it and join the typed class code
    @Test
    public void scannedQrLinkFindsChildAddsItAndJoinsTypedClass() {
        TestBackend.login(MOM);
        Student student = child("小丽");
        String dynamic = code(student, "genDynamicCode");
        TestBackend.login(DAD);
        // Started from the intent getHomeIntent returns while DAD, who holds no child here, is
        // logged in.
        JoinClassActivity join = Robolectric.buildActivity(JoinClassActivity.class, IntentRouter.getHomeIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((EditText) join.findViewById(R.id.class_code)).setText("ABC123");
        // The scan menu item starts the scanner for a result; its SCAN_RESULT holds a link whose
        // code parameter is the child's dynamic code.
        shadowOf(join).clickMenuItem(R.id.ui1_menu_scan);
        Intent scan = shadowOf(join).getNextStartedActivityForResult().intent;
        shadowOf(join).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://app.example/dsc?code=" + dynamic));

        SearchChildActivity search = TestBackend.follow(join, SearchChildActivity.class);
        // The search screen looks the child up by that code; the test waits for the name to be
        // shown.
        TestBackend.idleUntil(() -> "小丽".equals(text(search, R.id.child_name)));
        search.findViewById(R.id.btn_add).performClick();
        TestBackend.idleUntil(search::isFinishing);
        assertNotNull(backendChild(student.getId()));
        // Adding the child also joins it to the class code typed before scanning.
        assertEquals("ABC123", classesOf(student.getId()).getJSONObject(0).getString("joinCode"));
    }

    // a child's QR and invitation code; QrCodeActivity refreshes its dynamic code
    @Test
    public void studentQrShowsCodesAndQrCodeScreenRefreshes() {
        TestBackend.login(MOM);
        Student student = child("小军");
        Intent intent = new Intent().putExtra("studentId", student.getId()).putExtra("studentName", "小军");
        StudentQRActivity qr = Robolectric.buildActivity(StudentQRActivity.class, intent).setup().get();
        // Waits until the invitation code has eight characters and the QR image is set.
        TestBackend.idleUntil(() -> text(qr, R.id.invite_code).length() == 8
                && ((ImageView) qr.findViewById(R.id.qr_code)).getDrawable() != null);

        QrCodeActivity dynamic = Robolectric.buildActivity(QrCodeActivity.class, intent).setup().get();
        ImageView image = dynamic.findViewById(R.id.qr_code);
        TestBackend.idleUntil(() -> image.getDrawable() != null);
        Drawable first = image.getDrawable();
        // Advances fake time by 5 seconds so the screen's timed refresh can run and set a new
        // drawable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestBackend.idleUntil(() -> image.getDrawable() != first);
        // Compares bitmaps by identity, so the test needs a new bitmap object, not different
        // pixels.
        assertNotSame(((BitmapDrawable) first).getBitmap(), ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    // edit name (TextEditActivity), photo and birthday; saved on back
    @Test
    public void editChildNamePhotoAndBirthday() throws Exception {
        TestBackend.login(MOM);
        Student student = child("小东");
        Intent intent = new Intent().putExtra("studentId", student.getId());
        EditStudentActivity edit = Robolectric.buildActivity(EditStudentActivity.class, intent).setup().get();
        edit.findViewById(R.id.student_name).performClick();
        // The name click starts TextEditActivity for a result; the test builds it from that
        // request and hands its result back by hand.
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        TextEditActivity textEdit = Robolectric.buildActivity(TextEditActivity.class, request.intent).setup().get();
        EditText input = textEdit.findViewById(R.id.ui1_input);
        assertEquals("小东", input.getText().toString());
        input.setText("小西");
        textEdit.findViewById(R.id.ui1_btn_bottom).performClick();
        // Confirming the text finishes the editor and leaves a result code and intent on its
        // shadow.
        assertTrue(textEdit.isFinishing());
        shadowOf(edit).receiveResult(request.intent, shadowOf(textEdit).getResultCode(), shadowOf(textEdit).getResultIntent());
        assertEquals("小西", text(edit, R.id.student_name));

        edit.findViewById(R.id.student_avatar).performClick();
        pickAndCrop(edit, shadowOf(edit).getNextStartedActivityForResult().intent,
                new Intent().putExtra("single_path", "content://media/external/images/media/7"));
        edit.findViewById(R.id.student_birthday).performClick();
        // Zero-based month: 2 is March, so the stored birthday begins 2014-03-03T.
        pickDate(2014, 2, 3);
        // Back is what saves name, photo and birthday to the backend before the screen finishes.
        edit.onBackPressed();
        TestBackend.idleUntil(edit::isFinishing);
        JSONObject stored = backendChild(student.getId());
        assertEquals("小西", stored.getString("name"));
        assertTrue(stored.getString("birthday").startsWith("2014-03-03T"));
        assertTrue(Arrays.equals(PHOTO, uploaded(stored.getString("avatar"))));
        // The local Student in AccountManager must carry the new name too.
        assertEquals("小西", AccountManager.getInstance().getStudent(student.getId()).getName());
    }

    // a photo picked but its crop cancelled: back leaves, as with no edit
    @Test
    public void editChildBackAfterCancelledCropLeaves() {
        TestBackend.login(MOM);
        Student student = child("小东");
        EditStudentActivity edit = Robolectric.buildActivity(EditStudentActivity.class,
                new Intent().putExtra("studentId", student.getId())).setup().get();
        edit.findViewById(R.id.student_avatar).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("single_path", "content://media/external/images/media/7"));
        // A cancelled crop leaves nothing new to upload, and back must still finish the screen.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        edit.onBackPressed();
        TestBackend.idleUntil(edit::isFinishing);
    }

    // delete the child after three confirmations
    @Test
    public void deleteChildAfterThreeConfirmations() {
        TestBackend.login(MOM);
        Student student = child("小北");
        EditStudentActivity edit = Robolectric.buildActivity(EditStudentActivity.class,
                new Intent().putExtra("studentId", student.getId())).setup().get();
        // Each of three rounds opens a confirmation, and the child must still exist on the backend
        // until the last one is confirmed.
        for (int i = 0; i < 3; i++) {
            edit.findViewById(R.id.btn_remove).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertTrue(confirm.isShowing());
            assertNotNull(backendChild(student.getId()));
            confirm.findViewById(R.id.btn_confirm).performClick();
        }
        TestBackend.idleUntil(edit::isFinishing);
        // After the third confirmation the child is gone from the backend and from AccountManager.
        assertNull(backendChild(student.getId()));
        assertNull(AccountManager.getInstance().getStudent(student.getId()));
        // The edit screen ends with result code 2 after a deletion.
        assertEquals(2, shadowOf(edit).getResultCode());
    }

    // join a class with its code; a taken name asks for a nickname
    @Test
    public void joinClassWithTakenNameAsksNickname() {
        // As DAD, a child named the same joins class ABC123 first, so MOM's child meets a taken
        // name.
        TestBackend.login(DAD);
        TestBackend.call(new RequestBuilder(String.format("students/%d/joinClassByCode", child("小华").getId())).putParam("code", "ABC123"), "POST");
        TestBackend.login(MOM);
        Student student = child("小华");
        JoinClassActivity join = Robolectric.buildActivity(JoinClassActivity.class,
                new Intent().putExtra("studentId", student.getId())).setup().get();
        ((EditText) join.findViewById(R.id.class_code)).setText("ABC123");
        // Typing the code looks the class up; the test waits until its name shows.
        TestBackend.idleUntil(() -> "三年级一班".equals(text(join, R.id.class_name)));
        join.findViewById(R.id.btn_join).performClick();
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DuplicateChildDialog);
        // Dismissing the duplicate dialog leads to the nickname dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dismiss).performClick();
        Dialog nick = ShadowDialog.getLatestDialog();
        ((EditText) nick.findViewById(R.id.nick_name)).setText("小华（二）");
        nick.findViewById(R.id.btn_done).performClick();
        TestBackend.idleUntil(join::isFinishing);
        // The nickname is saved on the class membership instead of the child's name.
        assertEquals("小华（二）", classesOf(student.getId()).getJSONObject(0).getString("nickName"));
    }

    // the child's classes after joining
    @Test
    public void newChildJoinsClassAndSeesItInItsClassList() {
        TestBackend.login(MOM);
        Student student = child("小南");
        // Uses the action_join_for_new_child action with the child's id; after joining, the screen
        // finishes and StudentClassListActivity follows.
        JoinClassActivity join = Robolectric.buildActivity(JoinClassActivity.class,
                new Intent("action_join_for_new_child").putExtra("studentId", student.getId())).setup().get();
        ((EditText) join.findViewById(R.id.class_code)).setText("ABC123");
        join.findViewById(R.id.btn_join).performClick();
        TestBackend.idleUntil(join::isFinishing);
        StudentClassListActivity list = TestBackend.follow(join, StudentClassListActivity.class);
        ListView classes = list.findViewById(R.id.list);
        // Two rows are expected, with the joined class at position 0.
        TestBackend.idleUntil(() -> classes.getAdapter().getCount() == 2);
        // Inflates row 0 straight from the adapter to read its class name, join code and teacher.
        android.view.View row = classes.getAdapter().getView(0, null, classes);
        assertEquals("三年级一班", ((TextView) row.findViewById(R.id.class_name)).getText().toString());
        assertEquals("班级号：ABC123", ((TextView) row.findViewById(R.id.join_code)).getText().toString());
        assertEquals("老师：王老师", ((TextView) row.findViewById(R.id.teacher_name)).getText().toString());
    }
}
