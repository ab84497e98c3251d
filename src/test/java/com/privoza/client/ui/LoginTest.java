/*
 * Robolectric tests that run each login route against the local TestBackend: QR device login, SMS,
 * the web callback and the WeChat app answer. They also cover choosing a role, naming, the
 * first-run guide, logout and the API error rules. Helpers play the outside parties. scanQrCode
 * reads the code on screen, approveOnOtherDevice posts the approval as the logged-in TEACHER, and
 * weChatAnswer sends a response through the WeChat SDK's own channel. Most waits go through
 * TestBackend.idleUntil, which polls a condition until it holds.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.privoza.client.R;
import com.privoza.client.TestBackend;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Preferences;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.share.WeChatShare;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, choose the role, first-run guide, log out; and the API error rules. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        // Each test starts from a running backend; later tests assume no user is logged in until
        // TestBackend.login is called.
        TestBackend.start();
    }

    /** The code in the QR image the screen shows, read as a scanning device reads it (white behind clear pixels). */
    private static String scanQrCode(Activity activity) {
        ImageView view = activity.findViewById(R.id.qr_code);
        // The QR bitmap is set after the device code comes back from the backend, so the helper
        // waits until the view holds a BitmapDrawable.
        TestBackend.idleUntil(() -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // An alpha byte (top 8 bits) of 0 means fully clear. For example, 0x00000000 would
            // otherwise count as black, so it becomes opaque white 0xffffffff. Every pixel with
            // any opacity is kept unchanged.
            pixels[i] = pixels[i] >>> 24 == 0 ? 0xffffffff : pixels[i];
        }
        try {
            // PURE_BARCODE tells ZXing the image holds only an unrotated code, so the decoder
            // skips locating it.
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                    Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
            // Only the text after the last '/' is the code; "a/b/K9" gives "K9". Text with no '/'
            // comes back whole, because lastIndexOf returns -1 and substring(0) follows.
            return text.substring(text.lastIndexOf('/') + 1);
        } catch (Exception e) {
            // An image that does not decode fails the test instead of returning a code.
            throw new AssertionError(e);
        }
    }

    /** The logged-in teacher's other device approves the scanned code at the backend. */
    private static void approveOnOtherDevice(String code) throws Exception {
        URL url = new URL("https://127.0.0.1:" + TestBackend.backend().port() + "/api/v2/approveDeviceLogin");
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The TEACHER's session token makes the backend treat this call as coming from a device
        // already logged in as that teacher.
        c.setRequestProperty("X-TXP-SESSION-TOKEN", TestBackend.backend().sessionTokenOf(TestBackend.TEACHER));
        try (OutputStream out = c.getOutputStream()) {
            out.write(("code=" + code).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // The call counts as accepted only if the body contains "code":0; any other answer
            // fails the test here.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":0"));
        }
    }

    /** The backend's answer as the app gets it: {error, result}. */
    private static Object[] answer(RequestBuilder request, boolean get) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // The listener stores {ApiException or null, result or null}; the AtomicReference lets the
        // waiting lambda below see it once set.
        RequestBuilder.ResponseListener listener = (task, e, result) -> answer.set(new Object[]{e, result});
        // get picks a GET; otherwise postWithTimeout, the path the app's own posts take.
        if (get) request.get(listener); else request.postWithTimeout(listener);
        TestBackend.idleUntil(() -> answer.get() != null);
        return answer.get();
    }

    /** The WeChat app's answer to a login request: the SDK's own channel builds and sends it, as WeChat's copy does. */
    private static Intent weChatAnswer(SendAuth.Resp resp) throws Exception {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The token key and value mark the bundle as a message so the receiving SDK will handle
        // it.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.privoza.client";
        args.content = "weixin://sendresp?appid=" + WeChatShare.wxAppId;
        args.bundle = bundle;
        // Wrapping the application with the package name "com.tencent.mm" sends the message as if
        // WeChat sent it. send must report true, or the test stops here.
        assertTrue(MMessageActV2.send(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A real answer arrives from another app, so the target activity must be exported in the
        // manifest.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).exported);
        return intent;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // device login by QR: another device approves the shown code, this one logs in and chooses the role;
    // a screen left with back no longer waits for its code
    @Test
    public void qrCodeApprovedByOtherDeviceLogsInAndGoesToChooseRole() throws Exception {
        // The first screen shows a code, is left with back and destroyed, and only then is its
        // code approved.
        ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class).setup();
        String leftCode = scanQrCode(left.get());
        left.get().onBackPressed();
        left.pause().stop().destroy();
        approveOnOtherDevice(leftCode);
        // One second of wall time gives a still-running wait the chance to return before the
        // checks that nothing followed.
        long later = System.currentTimeMillis() + 1000; // time enough for the wait to come back
        TestBackend.idleUntil(() -> System.currentTimeMillis() > later);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
        // No session token means the approval of the left code logged nobody in.
        assertFalse(AccountManager.getUser().hasSessionToken());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        approveOnOtherDevice(scanQrCode(login));
        TestBackend.idleUntil(login::isFinishing);
        TestBackend.follow(login, ChooseRoleActivity.class);
        // TEACHER is the account's mobile number, so the logged-in user must be that account.
        assertEquals(TestBackend.TEACHER, AccountManager.getUser().getString("mobile"));
        assertTrue(AccountManager.getUser().hasSessionToken());
    }

    // device login by QR: a code whose waits time out is replaced by a new one, which then logs in
    @Test
    public void timedOutQrCodeIsReplacedByNewOne() throws Exception {
        // A 50 ms long poll makes each wait time out quickly. The property is cleared in finally
        // so later tests run with the normal length.
        System.setProperty("server.longPollMs", "50");
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            String first = scanQrCode(login);
            // The scan is repeated until the shown code differs from the first, proving a new one
            // replaced it.
            TestBackend.idleUntil(() -> !first.equals(scanQrCode(login)));
            approveOnOtherDevice(scanQrCode(login));
            TestBackend.idleUntil(login::isFinishing);
            TestBackend.follow(login, ChooseRoleActivity.class);
        } finally {
            System.clearProperty("server.longPollMs");
        }
    }

    // phone login: short number refused, wrong SMS code shows the backend's message, right code routes home
    @Test
    public void phoneLoginWithSmsCodeRoutesHome() {
        MobileLoginActivity mobile = Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
        // Seven digits is too short and is refused on the screen with a toast, with nothing
        // started.
        type(mobile, R.id.phone, "1380013");
        mobile.findViewById(R.id.btn_login).performClick();
        assertEquals(mobile.getString(R.string.error_invalid_phonenumber), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mobile).getNextStartedActivity());

        type(mobile, R.id.phone, TestBackend.TEACHER);
        mobile.findViewById(R.id.btn_login).performClick();
        TestBackend.idleUntil(() -> shadowOf(mobile).peekNextStartedActivity() != null);
        SmsVerifyActivity verify = TestBackend.follow(mobile, SmsVerifyActivity.class);
        String code = TestBackend.backend().lastSmsCode(TestBackend.TEACHER);
        // Any six digits other than the code sent works as a wrong code, so when the real code is
        // "000000" the test uses "111111".
        type(verify, R.id.sms_code, code.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.btn_verify_sms).performClick();
        TextView tips = verify.findViewById(R.id.verify_sms_tips);
        // The tip text must become the backend's message for error 1002, checked again in
        // apiErrorCodesAndTheirHandling.
        TestBackend.idleUntil(() -> "验证码错误".equals(tips.getText().toString()));

        type(verify, R.id.sms_code, code);
        verify.findViewById(R.id.btn_verify_sms).performClick();
        TestBackend.idleUntil(verify::isFinishing);
        Intent home = shadowOf(verify).getNextStartedActivity();
        assertEquals(JoinClassActivity.class.getName(), home.getComponent().getClassName());
        // The login route to JoinClassActivity carries the action "action_join_for_login".
        assertEquals("action_join_for_login", home.getAction());
        assertTrue(AccountManager.getUser().hasSessionToken());
    }

    // web login: the sign-in page's callback URL logs in and goes on to choose the role
    @Test
    public void webSignInCallbackLogsInAndGoesToChooseRole() {
        WxLoginWebActivity web = Robolectric.buildActivity(WxLoginWebActivity.class).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        // A true return means the client takes over this callback URL itself instead of loading
        // it; its code parameter, wx123, drives the login.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "https://login.example/weixin/webcb?code=wx123&state=1"));
        TestBackend.idleUntil(web::isFinishing);
        TestBackend.follow(web, ChooseRoleActivity.class);
        assertTrue(AccountManager.getUser().hasSessionToken());
    }

    // WeChat app login: a refusal shows on the waiting screen and logs nobody in; an answer without the request's state
    // is ignored; a code logs in and goes to choose the role
    @Test
    public void weChatAppAnswerLogsInOrShowsRefusal() throws Exception {
        MobileLoginActivity mobile = Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
        WeChatShare share = WeChatShare.getInstance(mobile);
        // Without a registered host, WXEntryActivity drops every answer.
        AccountManager.getInstance().setUiHost(mobile); // as its WeChat button does when the WeChat app is installed
        // loginWithWeChat gives the request a state; the answers below copy it or deliberately do
        // not.
        share.loginWithWeChat();
        SendAuth.Resp refused = new SendAuth.Resp();
        refused.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        refused.state = share.loginState;
        // The entry screen is already finishing right after setup, whatever the answer holds.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer(refused)).setup().get().isFinishing());
        assertEquals("微信登录失败", ShadowToast.getTextOfLatestToast());
        // A refusal shows a toast on the host and leaves it open for another try.
        assertFalse(mobile.isFinishing());
        assertFalse(AccountManager.getUser().hasSessionToken());

        // The refusal cleared the state, so a new request is needed before the granted answers.
        share.loginWithWeChat();
        SendAuth.Resp granted = new SendAuth.Resp();
        granted.code = "wx456";
        // With a state that does not match, the answer is ignored; the wait below shows that no
        // login follows.
        granted.state = "forged";
        Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer(granted)).setup();
        long later = System.currentTimeMillis() + 1000; // time enough for a login to come back
        TestBackend.idleUntil(() -> System.currentTimeMillis() > later);
        assertFalse(mobile.isFinishing());
        assertFalse(AccountManager.getUser().hasSessionToken());
        // The same answer with the real state now logs in through loginWebWeixin.
        granted.state = share.loginState;
        Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer(granted)).setup();
        TestBackend.idleUntil(mobile::isFinishing);
        TestBackend.follow(mobile, ChooseRoleActivity.class);
        assertTrue(AccountManager.getUser().hasSessionToken());
        // The backend gives a new WeChat user a name starting with "微信用户".
        assertTrue(AccountManager.getUser().getName().startsWith("微信用户"));
    }

    // choose the role: the teacher's choice is stored and routes on to naming
    @Test
    public void choosingTeacherRoleIsStoredAndRoutesOn() {
        TestBackend.login(TestBackend.TEACHER);
        ChooseRoleActivity choose = Robolectric.buildActivity(ChooseRoleActivity.class).setup().get();
        choose.findViewById(R.id.ui1_btn_role_teacher).performClick();
        // The teacher role is stored as 0 under "choose_role"; -1 is only the default for an unset
        // key.
        assertEquals(0, Preferences.getInt("choose_role", -1));
        TestBackend.follow(choose, UserNameActivity.class);
        assertTrue(choose.isFinishing());
    }

    // set the name students call the teacher: stored at the backend, then home
    @Test
    public void teacherNameIsStoredAtBackend() {
        TestBackend.login(TestBackend.TEACHER);
        UserNameActivity name = Robolectric.buildActivity(UserNameActivity.class).setup().get();
        type(name, R.id.name, "王老师");
        name.findViewById(R.id.btn_done).performClick();
        TestBackend.idleUntil(name::isFinishing);
        JsonModel user = TestBackend.call(new RequestBuilder("currentUser"), "GET").getModelValue("user");
        assertEquals("王老师", user.getString("name"));
        assertEquals("王老师", AccountManager.getUser().getName());
        assertEquals(JoinClassActivity.class.getName(), shadowOf(name).getNextStartedActivity().getComponent().getClassName());
    }

    // page through the first-run guide and leave it for the welcome screen
    @Test
    public void guidePagesLeadToWelcomeScreen() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        TestBackend.idleUntil(() -> true);
        TextView start = ((FragmentActivity) guide).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":2").getView().findViewById(R.id.text_start);
        assertEquals("开始体验", start.getText().toString());
        start.performClick();
        TestBackend.follow(guide, MainActivity.class);
        assertTrue(guide.isFinishing());
    }

    // log out: the session is cleared and the login screen comes back
    @Test
    public void logoutClearsSessionAndReturnsToLogin() {
        TestBackend.login(TestBackend.TEACHER);
        // The role is set first so that its reset on logout can be seen.
        Preferences.putInt("choose_role", 0);
        JoinClassActivity join = Robolectric.buildActivity(JoinClassActivity.class,
                new Intent().setAction("action_join_for_login")).setup().get();
        join.findViewById(R.id.btn_quit).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AccountManager.getUser().hasSessionToken());
        // Back at -1 means logout removed or reset the stored role.
        assertEquals(-1, Preferences.getInt("choose_role", -1));
    }

    // session expiry: a call answered with 3031 returns to the login screen
    @Test
    public void expiredSessionReturnsToLogin() {
        TestBackend.login(TestBackend.TEACHER);
        // After reset the backend no longer knows the session, so the next call with it is
        // answered 3031.
        TestBackend.backend().reset();
        UserNameActivity name = Robolectric.buildActivity(UserNameActivity.class).setup().get();
        type(name, R.id.name, "李老师");
        name.findViewById(R.id.btn_done).performClick();
        TestBackend.idleUntil(name::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(name).getNextStartedActivity().getComponent().getClassName());
    }

    // Rule: JsonResponseHandler's error codes and ErrorHandler's routes (3031 to login, others as toasts)
    @Test
    public void apiErrorCodesAndTheirHandling() throws Exception {
        // genDeviceLoginCode needs no session, so with nobody logged in it succeeds with a
        // non-empty code.
        Object[] ok = answer(new RequestBuilder("genDeviceLoginCode"), false);
        assertNull(ok[0]);
        assertFalse(((JsonModel) ok[1]).getString("code").isEmpty());
        // The code "1" is wrong for any sent code and gives 1002 with the backend's message.
        ApiException wrong = (ApiException) answer(new RequestBuilder("loginSms")
                .putParam("mobile", TestBackend.TEACHER).putParam("code", "1"), false)[0];
        assertEquals(1002, wrong.getCode());
        assertEquals("验证码错误", wrong.getMessage());
        // currentUser with no session answers 3031, which this test later feeds to ErrorHandler.
        ApiException expired = (ApiException) answer(new RequestBuilder("currentUser"), true)[0];
        assertEquals(3031, expired.getCode());

        MobileLoginActivity screen = Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
        // A null exception is not handled and returns false; each real one returns true.
        assertFalse(ErrorHandler.handleApiException(screen, null));
        assertTrue(ErrorHandler.handleApiException(screen, wrong));
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // Status 500 with an empty message falls back to the generic network toast, and the screen
        // stays open.
        assertTrue(ErrorHandler.handleApiException(screen, new ApiException(500, "")));
        assertEquals("亲，网络不给力啊！", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // 3031 on any other screen starts LoginActivity and finishes that screen.
        assertTrue(ErrorHandler.handleApiException(screen, expired));
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // On LoginActivity itself, 3031 only shows a toast, and the screen stays usable, as the QR
        // login after it shows.
        assertTrue(ErrorHandler.handleApiException(login, expired));
        assertEquals("请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        approveOnOtherDevice(scanQrCode(login));
        TestBackend.idleUntil(login::isFinishing);
    }
}
