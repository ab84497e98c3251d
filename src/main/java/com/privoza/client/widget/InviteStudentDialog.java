/*
 * Offers a bottom panel that shares an invitation link, title and description through WeChatShare
 * from four buttons, plus a done button that closes the panel. The link comes from setInviteCode
 * or setShareContent, and one of them has to be called before a share button is tapped. onClick
 * fills in default texts when no title was given.
 */
package com.privoza.client.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.privoza.client.R;
import com.privoza.client.share.WeChatShare;

public class InviteStudentDialog extends BottomPopDialog implements View.OnClickListener  {
    private String inviteUrl;
    private String shareTitle;
    private String shareDescription;
    protected Activity activity;
    public InviteStudentDialog(Activity activity){
        this(activity, R.layout.invite_student_panel);
    }

    protected InviteStudentDialog(Activity activity, int layoutId){
        super(activity);
        this.activity = activity;
        View layout = LayoutInflater.from(activity).inflate(layoutId, null);
        layout.findViewById(R.id.wechat).setOnClickListener(this);
        layout.findViewById(R.id.wechat_moment).setOnClickListener(this);
        layout.findViewById(R.id.qq_friend).setOnClickListener(this);
        layout.findViewById(R.id.qq_zone).setOnClickListener(this);
        layout.findViewById(R.id.btn_done).setOnClickListener(this);
        setContentView(layout);
    }

    public void setInviteCode(String code){
        // A code such as A1B2 is appended directly to this fixed base, with no encoding.
        final String baseUrl="https://invite.example/pages/cic/";
        inviteUrl = baseUrl+code;
    }
    /**
     * A non-null title here stops onClick from applying its default texts, while a null title lets
     * the defaults replace both the title and the description.
     */
    public void setShareContent(String url, String title, String description){
        inviteUrl = url;
        shareTitle = title;
        shareDescription = description;
    }

    @Override
    public void onClick(View v) {
        // The defaults are filled in on the first click that finds no title, and they stay for
        // later clicks until setShareContent changes them.
        if (shareTitle==null) {
            shareTitle="同学们，快来加入我的班级吧";
            shareDescription="来ExampleKids少儿英语加入我的班级，轻松快乐，地道地学英语！";
        }
        switch (v.getId()) {
            case R.id.btn_done:
                dismiss();
                break;
            case R.id.wechat:
                WeChatShare.getInstance(activity)
                        .shareLinkToWeChat(activity, inviteUrl, shareTitle, shareDescription, false);
                break;
            case R.id.wechat_moment:
                WeChatShare.getInstance(activity)
                        .shareLinkToWeChat(activity, inviteUrl, shareTitle, shareDescription, true);
                break;
            case R.id.qq_friend:
                WeChatShare.getInstance(activity)
                        .shareLinkToQQ(activity, inviteUrl, shareTitle, shareDescription);
                break;
            case R.id.qq_zone:
                WeChatShare.getInstance(activity)
                        .shareLinkToQZone(activity, inviteUrl, shareTitle, shareDescription);
                break;
            default:
                break;
        }
    }
}
