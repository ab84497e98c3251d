/*
 * Offers a bottom panel with a fixed hint that shares either an image or a link to WeChat chat,
 * WeChat moments or a QQ friend. Each share button prefers the bitmap from setBitmap and falls
 * back to the stored url, title and description. When neither is set, a tap does nothing.
 */
package com.privoza.client.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.share.WeChatShare;
import com.privoza.client.util.ListUtils;

import java.io.File;

public class ShareContentDialog extends BottomPopDialog implements View.OnClickListener {
    protected Activity activity;
    private Bitmap bitmap;
    private String url;
    private String title;
    private String description;

    public ShareContentDialog(Activity activity){
        this(activity, R.layout.invite_student_panel);
    }

    public ShareContentDialog(Activity activity, int layoutId){
        super(activity);
        this.activity = activity;
        View layout = LayoutInflater.from(activity).inflate(layoutId, null);
        TextView hint = ((TextView)layout.findViewById(R.id.hint));
        hint.setText("分享");
        layout.findViewById(R.id.wechat).setOnClickListener(this);
        layout.findViewById(R.id.wechat_moment).setOnClickListener(this);
        layout.findViewById(R.id.qq_friend).setOnClickListener(this);
        // The layout may lack the QZone button, so the lookup is null-checked and the button is
        // hidden only when it exists.
        View qqZone = layout.findViewById(R.id.qq_zone);
        if (qqZone != null){
            qqZone.setVisibility(View.GONE);
        }
        View doneBtn = layout.findViewById(R.id.btn_done);
        // The done button is optional too; without it, the panel has no button of its own that
        // dismisses it.
        if (doneBtn != null) {
            doneBtn.setOnClickListener(this);
        }
        setContentView(layout);
    }

    /**
     * A later call replaces the image, and passing null lets the link path run.
     */
    public void setBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_done:
                dismiss();
                break;
            case R.id.wechat:
                // The bitmap takes precedence over the link when both are set.
                if(bitmap != null)
                    WeChatShare.getInstance(activity).shareImageToWeChat(activity, bitmap, false);
                else if (url!=null)
                    WeChatShare.getInstance(activity).shareLinkToWeChat(activity, url, title, description, false);
                break;
            case R.id.wechat_moment:
                if(bitmap != null)
                    WeChatShare.getInstance(activity).shareImageToWeChat(activity, bitmap, true);
                else if (url!=null)
                    WeChatShare.getInstance(activity).shareLinkToWeChat(activity,url,title,description,true);
                break;
            case R.id.qq_friend:
                if (bitmap != null){
                    // QQ takes the image as a file, so the bitmap is written out through ListUtils
                    // before sharing.
                    File file = ListUtils.saveBitmapToFile(bitmap);
                    WeChatShare.getInstance(activity).shareImageToQQ(activity, file);
                }else if(url!=null) {
                    WeChatShare.getInstance(activity).shareLinkToQQ(activity,url,title,description);
                }
        }
    }
}
