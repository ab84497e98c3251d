/*
 * Offers a bottom panel for sharing a bitmap, with a hint line that is set along with the image
 * and a done button that closes the panel. The constructor wires only the done button to this
 * dialog. The share buttons respond only after setShareClickListener is called, and they reach
 * onClick's share cases only when this dialog itself is passed as that listener.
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

public class ImageShareDialog extends BottomPopDialog implements View.OnClickListener {
    protected Activity activity;
    private Bitmap bitmap;
    View.OnClickListener clickListener;
    public ImageShareDialog(Activity activity){
        this(activity, R.layout.invite_student_panel);
    }

    protected ImageShareDialog(Activity activity, int layoutId){
        super(activity);
        this.activity = activity;
        View layout = LayoutInflater.from(activity).inflate(layoutId, null);
        layout.findViewById(R.id.btn_done).setOnClickListener(this);
        setContentView(layout);
    }

    public void setShareImage(Bitmap bitmap, String text){
        this.bitmap = bitmap;
        ((TextView)findViewById(R.id.hint)).setText(text);
    }
    public void setShareClickListener(View.OnClickListener clickListener){
        this.clickListener = clickListener;
        // Each call replaces any listener on these four buttons, including one registered by an
        // earlier call.
        findViewById(R.id.wechat).setOnClickListener(this.clickListener);
        findViewById(R.id.wechat_moment).setOnClickListener(this.clickListener);
        findViewById(R.id.qq_friend).setOnClickListener(this.clickListener);
        findViewById(R.id.qq_zone).setOnClickListener(this.clickListener);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_done:
                dismiss();
                break;
            // The two WeChat cases differ only in the last argument: false for the wechat button
            // and true for wechat_moment.
            case R.id.wechat:
                WeChatShare.getInstance(activity).shareImageToWeChat(activity, bitmap, false);
                break;
            case R.id.wechat_moment:
                WeChatShare.getInstance(activity).shareImageToWeChat(activity, bitmap, true);
                break;
            case R.id.qq_friend:
                // QQ takes the image as a file, so the bitmap is first written out through
                // ListUtils.
                File  file = ListUtils.saveBitmapToFile(bitmap);
                WeChatShare.getInstance(activity).shareImageToQQ(activity, file);
                break;
            default:
                break;
        }
    }
}
