/*
 * Shows last week's coin ranking, handed over as a JSON string, and lets the user share it as one
 * image. onCreate parses the ranking list from the intent extra, hides the header's last-week
 * block, fills in its date, then attaches WeeklyHunterAdapter to the list. The share button
 * renders the header and every row into a single bitmap and keeps it in shareBitmap. It then hands
 * that bitmap to an ImageShareDialog whose buttons send it to WeChat, WeChat Moments or QQ.
 * shareBitmap is recycled before each new render and in onDestroy.
 */
package com.privoza.client.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.UserModel;
import com.privoza.client.share.WeChatShare;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.TimeFormatter;
import com.privoza.client.widget.ImageShareDialog;

import java.io.File;
import java.util.List;

public class WeeklyHunterActivity extends BaseActivity {

    private ListView listView;
    private WeeklyHunterAdapter adapter;
    /**
     * Parsed from the extra's ranking key; its order gives each row's rank.
     */
    private List<UserModel> ranking;
    private View headerView;
    private ImageShareDialog shareDialog;
    /**
     * Holds the last rendered share image; the dialog listener reads this field at click time, so
     * it sends the newest render.
     */
    private Bitmap shareBitmap;

    /**
     * The dialog is created once and reused; each call replaces its listener and image.
     */
    private void showShareDialog(final String title) {
        if (shareDialog == null) {
            shareDialog = new ImageShareDialog(activity);
        }

        // The old bitmap is recycled before rendering so its memory is freed before another large
        // one is allocated.
        if (shareBitmap != null) {
            shareBitmap.recycle();
            shareBitmap = null;
        }

        shareBitmap = renderShareImage();
        shareDialog.setShareClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                    case R.id.wechat:
                        WeChatShare.getInstance(activity).shareImageToWeChat(activity, shareBitmap, false);
                        break;
                    case R.id.wechat_moment:
                        WeChatShare.getInstance(activity).shareImageToWeChat(activity, shareBitmap, true);
                        break;
                    case R.id.qq_friend:
                        // QQ sharing takes a file, so the bitmap is written out first; the WeChat
                        // options receive the bitmap directly.
                        File fileUri = ListUtils.saveBitmapToFile(shareBitmap);
                        WeChatShare.getInstance(activity).shareImageToQQ(activity, fileUri);
                        break;
                }
            }
        });
        shareDialog.setShareImage(shareBitmap, title);
        shareDialog.show();
    }

    /**
     * Stacks the header and all rows top to bottom into one bitmap as wide as the list. The height
     * allows 55dp per row: with 10 rows, a density factor of 2 and a 400px header, that is 110 *
     * 10 + 400 = 1500px. Each row is still copied at its own measured height, and the RGB_565
     * target has no transparency.
     */
    public Bitmap renderShareImage() {
        int count = adapter.getCount();
        int height = DisplayUtils.dpToPx(activity, 55)*count + headerView.getMeasuredHeight();
        Bitmap bigBitmap = Bitmap.createBitmap(listView.getMeasuredWidth(), height, Bitmap.Config.RGB_565);
        Canvas bigCanvas = new Canvas(bigBitmap);

        Paint paint = new Paint();
        int iHeight = 0;

        // draw header
        headerView.setDrawingCacheEnabled(true);
        headerView.buildDrawingCache();
        Bitmap headerBitmap = headerView.getDrawingCache();
        bigCanvas.drawBitmap(headerBitmap, 0, iHeight, paint);
        // This releases the drawing cache owned by the view, so a later share builds a fresh cache
        // on that same view.
        headerView.destroyDrawingCache();
        iHeight += headerView.getMeasuredHeight();

        // draw each ranking row
        for (int i = 0; i < count; i++) {
            // Passing null builds a fresh row view each time, detached from the list, so it must
            // be measured and laid out by hand before it can draw.
            View view = adapter.getView(i, null, listView);
            // Width is fixed to the list's width; height is left unspecified so the row takes its
            // natural height.
            view.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The row is filled white first so that transparent parts do not come out black once
            // copied into the alpha-less RGB_565 bitmap.
            canvas.drawColor(Color.WHITE);
            view.draw(canvas);
            bigCanvas.drawBitmap(bitmap, 0, iHeight, paint);
            iHeight += bitmap.getHeight();

            // The temporary row bitmap is freed right after it is copied.
            bitmap.recycle();
        }

        return bigBitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekly_hunter);

        // Without the ranking extra there is nothing to show, so the screen closes.
        String ranking = getIntent().getStringExtra("weekly_hunter_ranking");
        if (ranking == null) {
            finish();
            return;
        }

        this.ranking = new JsonModel(JSONObject.parseObject(ranking)).getList(UserModel.class, "ranking");

        setTitle("上周小猎手");

        listView = (ListView) findViewById(R.id.list);
        headerView = getLayoutInflater().inflate(R.layout.weekly_hunter_overview_header, null, false);
        listView.addHeaderView(headerView);
        // This screen is itself the last-week view, so the header's last-week block is hidden.
        headerView.findViewById(R.id.last_week_hunter).setVisibility(View.GONE);
        ((TextView) headerView.findViewById(R.id.date)).setText(TimeFormatter.getLastWeekRange());
        adapter = new WeeklyHunterAdapter();
        listView.setAdapter(adapter);

        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog("分享&鼓励");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Frees the last share image along with the screen.
        if (shareBitmap != null) {
            shareBitmap.recycle();
            shareBitmap = null;
        }

        super.onDestroy();
    }

    /**
     * Adapts ranking to rows; a row's position is both its list index and its rank minus one.
     */
    private class WeeklyHunterAdapter extends BaseAdapter {
        public UserModel getHunter(int position) {
            return ranking.get(position);
        }

        @Override
        public int getCount() {
            return ListUtils.size(ranking);
        }

        @Override
        public Object getItem(int position) {
            return getHunter(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.weekly_hunter_item, parent, false);
            }

            UserModel hunter = getHunter(position);

            ImageView avatar = (ImageView) convertView.findViewById(R.id.child_avatar);
            ListUtils.loadImage(avatar, hunter.getAvatarUrl(), R.drawable.ic_default_avatar);

            ((TextView) convertView.findViewById(R.id.child_name)).setText(hunter.getName());
            ((TextView) convertView.findViewById(R.id.got_points)).setText(""+hunter.getInt("coins"));
            ((TextView) convertView.findViewById(R.id.index)).setText("" + (position + 1));

            // Even positions get a light tint and odd ones white, giving alternating stripes.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(0xfff7fbfb);
            } else {
                convertView.setBackgroundColor(0xffffffff);
            }

            // The first three rows get crowns; other rows clear the background with 0 because a
            // recycled view may still carry a crown.
            View badge = convertView.findViewById(R.id.hunter_crown);
            switch (position) {
                case 0:
                    badge.setBackgroundResource(R.drawable.ic_hunter_crown_1);
                    break;
                case 1:
                    badge.setBackgroundResource(R.drawable.ic_hunter_crown_2);
                    break;
                case 2:
                    badge.setBackgroundResource(R.drawable.ic_hunter_crown_3);
                    break;
                default:
                    badge.setBackgroundResource(0);
                    break;
            }

            return convertView;
        }
    }
}
