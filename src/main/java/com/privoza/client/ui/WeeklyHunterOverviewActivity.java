/*
 * Shows this week's coin ranking for a class, with a header that features last week's top three
 * and a share action. onCreate reads the ranking JSON and classId from the intent, sets up the
 * list and header, then asks WordCache for last week's ranking. The list WordCache returns at once
 * is bound to the header immediately; the callback later replaces topHunters and binds again.
 * Tapping the last-week block passes topHunters to WeeklyHunterActivity in the same JSON shape
 * this screen reads. The share button renders the header and rows into one bitmap, as in that
 * activity.
 */
package com.privoza.client.ui;

import android.content.Intent;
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
import com.privoza.client.model.ListListener;
import com.privoza.client.model.UserModel;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.share.WeChatShare;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.TimeFormatter;
import com.privoza.client.widget.ImageShareDialog;

import java.io.File;
import java.util.List;

public class WeeklyHunterOverviewActivity extends BaseActivity {
    private ListView listView;
    private WeeklyHunterOverviewAdapter adapter;
    /**
     * This week's ranking from the intent; rows and their ranks follow its order.
     */
    private List<UserModel> ranking;
    /**
     * Last week's ranking from WordCache; the three bind methods read its first three entries, and
     * the header click forwards the whole list.
     */
    private List<UserModel> topHunters;
    /**
     * Defaults to 0 when the intent has no classId; used for the WordCache lookup and forwarded on
     * click.
     */
    private int classId;
    private ImageShareDialog shareDialog;
    private Bitmap shareBitmap;

    /**
     * Uses the current week's range, where WeeklyHunterActivity shows last week's.
     */
    private void bindDate(View header) {
        ((TextView) header.findViewById(R.id.date)).setText(TimeFormatter.getWeekRange());
    }

    /**
     * The first-place block is shown only when there is at least one entry and the leader has
     * nonzero coins; otherwise it is hidden.
     */
    private void bindFirstPlace(View header) {
        if (ListUtils.size(topHunters) > 0) {
            UserModel hunter = topHunters.get(0);

            // A leader with 0 coins means nobody earned any, so no winner is displayed.
            if (hunter.getInt("coins") == 0) {
                header.findViewById(R.id.last_week_hunter).setVisibility(View.GONE);

            } else {
                header.findViewById(R.id.last_week_hunter).setVisibility(View.VISIBLE);

                ImageView avatar = (ImageView) header.findViewById(R.id.no_one_avatar);
                ListUtils.loadImage(avatar, hunter.getAvatarUrl(), R.drawable.ic_default_avatar);
                ((TextView) header.findViewById(R.id.no_one_name)).setText(hunter.getName());
            }


        } else {
            findViewById(R.id.last_week_hunter).setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as in WeeklyHunterActivity: one reused dialog, the previous bitmap recycled first,
     * and a listener that reads shareBitmap when clicked.
     */
    private void showShareDialog(final String title) {
        if (shareDialog == null) {
            shareDialog = new ImageShareDialog(activity);
        }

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
                        // QQ needs a file, so the image is saved before sharing; the WeChat
                        // options take the bitmap itself.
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
     * Needs at least two entries; with one entry or none, the second-place block is hidden.
     */
    private void bindSecondPlace(View header) {
        if (ListUtils.size(topHunters) > 1) {
            UserModel hunter = topHunters.get(1);

            if (hunter.getInt("coins") == 0) {
                // When second place has zero coins the block is hidden; later data with coins
                // shows it again.
                findViewById(R.id.no_two_view).setVisibility(View.GONE);
            } else {
                findViewById(R.id.no_two_view).setVisibility(View.VISIBLE);
                ImageView avatar = (ImageView) header.findViewById(R.id.no_two_avatar);
                ListUtils.loadImage(avatar, hunter.getAvatarUrl(), R.drawable.ic_default_avatar);
                ((TextView) header.findViewById(R.id.no_two_name)).setText(hunter.getName());
            }
        } else {
            findViewById(R.id.no_two_view).setVisibility(View.GONE);
        }
    }

    /**
     * Same rule for the third entry: the block is hidden when fewer than three entries exist or
     * third place has 0 coins.
     */
    private void bindThirdPlace(View header) {
        if (ListUtils.size(topHunters) > 2) {
            UserModel hunter = topHunters.get(2);

            if (hunter.getInt("coins") == 0) {
                findViewById(R.id.no_three_view).setVisibility(View.GONE);
            } else {
                findViewById(R.id.no_three_view).setVisibility(View.VISIBLE);
                ImageView avatar = (ImageView) header.findViewById(R.id.no_three_avatar);
                ListUtils.loadImage(avatar, hunter.getAvatarUrl(), R.drawable.ic_default_avatar);
                ((TextView) header.findViewById(R.id.no_three_name)).setText(hunter.getName());
            }
        } else {
            findViewById(R.id.no_three_view).setVisibility(View.GONE);
        }
    }

    /**
     * Inflated once in onCreate and shared by the bind methods, renderShareImage and the header
     * click.
     */
    private View headerView;

    /**
     * The height budgets 55dp per row plus the header. For example, 8 rows at density factor 3
     * give 165 * 8 = 1320px plus the header height. Rows are copied at their own measured heights
     * onto an RGB_565 canvas, so alpha is dropped.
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
        // Turns off the view's own drawing cache; the next render rebuilds it.
        headerView.setDrawingCacheEnabled(false);
        iHeight += headerView.getMeasuredHeight();

        // draw each ranking row
        for (int i = 0; i < count; i++) {
            // A null convertView forces a fresh detached row, which needs manual measure and
            // layout at the list's width before it can draw.
            View view = adapter.getView(i, null, listView);
            view.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The white fill keeps transparent pixels from showing as black in the RGB_565 target.
            canvas.drawColor(Color.WHITE);
            view.draw(canvas);
            bigCanvas.drawBitmap(bitmap, 0, iHeight, paint);
            iHeight += bitmap.getHeight();

            // Each temporary row bitmap is freed as soon as it is copied.
            bitmap.recycle();
        }

        return bigBitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekly_hunter);

        String ranking = getIntent().getStringExtra("weekly_hunter_ranking");
        // Without a ranking extra, the screen closes at once.
        if (ranking == null) {
            finish();
            return;
        }

        this.ranking = new JsonModel(JSONObject.parseObject(ranking)).getList(UserModel.class, "ranking");

        classId = getIntent().getIntExtra("classId", 0);

        setTitle("本周小猎手");

        listView = (ListView) findViewById(R.id.list);

        headerView = getLayoutInflater().inflate(R.layout.weekly_hunter_overview_header, null, false);
        listView.addHeaderView(headerView);

        adapter = new WeeklyHunterOverviewAdapter();
        listView.setAdapter(adapter);

        // The returned list is used right away. The listener may run later, and either replaces it
        // with the fetched data or reports the error.
        topHunters = WordCache.getInstance().fetchCoinsWeeklyRankingLastWeek(classId, new ListListener<UserModel>() {
            @Override
            public void onResults(ApiException e, List<UserModel> data) {
                if (e == null) {
                    topHunters = data;

                    // Rebinding all three places keeps the header in step with the new list.
                    bindFirstPlace(headerView);
                    bindSecondPlace(headerView);
                    bindThirdPlace(headerView);
                } else {
                    handleError(e);
                }
            }
        });

        // These bind whatever the synchronous call returned, before the callback fires.
        bindFirstPlace(headerView);
        bindSecondPlace(headerView);
        bindThirdPlace(headerView);
        bindDate(headerView);

        // The click reads topHunters when tapped, so it forwards whichever list is current. The
        // list is stored under the ranking key that WeeklyHunterActivity parses.
        headerView.findViewById(R.id.last_week_hunter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WeeklyHunterActivity.class);
                JsonModel m = new JsonModel();
                m.putList("ranking", topHunters);
                intent.putExtra("weekly_hunter_ranking", m.toJSONString());
                intent.putExtra("classId", classId);
                startActivity(intent);
            }
        });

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
     * Rows for this week's ranking; position i shows entry i with rank i + 1.
     */
    private class WeeklyHunterOverviewAdapter extends BaseAdapter {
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
            // A view is inflated only when the list has none to recycle.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.weekly_hunter_item, parent, false);
            }

            UserModel hunter = getHunter(position);

            ImageView avatar = (ImageView) convertView.findViewById(R.id.child_avatar);
            ListUtils.loadImage(avatar, hunter.getAvatarUrl(), R.drawable.ic_default_avatar);

            ((TextView) convertView.findViewById(R.id.child_name)).setText(hunter.getName());
            ((TextView) convertView.findViewById(R.id.got_points)).setText(""+hunter.getInt("coins"));
            ((TextView) convertView.findViewById(R.id.index)).setText("" + (position + 1));

            // Striping: even positions (ranks 1, 3, 5 and so on) get a light tint, odd ones white.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(0xfff7fbfb);
            } else {
                convertView.setBackgroundColor(0xffffffff);
            }

            // Positions 0 to 2 get crowns; resource 0 clears the badge on recycled rows that once
            // showed one.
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
