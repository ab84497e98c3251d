/*
 * Loads a class's total coin ranking into a list and lets the user share an image of every row.
 * onCreate disables the share button before loadRanking runs. The response re-enables it only for
 * a non-empty ranking, so captureListBitmap, which reads the adapter, runs only after a load. The
 * shared bitmap is kept in a field, replaced on each share and recycled in onDestroy.
 */
package com.privoza.client.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.privoza.client.R;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.UserModel;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.share.WeChatShare;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.ImageShareDialog;

import java.io.File;
import java.util.List;

/**
 * Displays total rank of a class.
 */
public class ClassRankActivity extends BaseActivity {
  private ListView listView;
  private View shareButton;
  private BaseAdapter adapter;
  private Bitmap shareBitmap;
  private ImageShareDialog shareDialog;

  /**
   * Each call builds a new ClassRankAdapter from the response rather than updating the old one.
   */
  private void loadRanking(int classId) {
    showLoading();
    new RequestBuilder(String.format("classes/%d/wordStat/studentCoinsTotalRanking", classId)).
            get(new RequestBuilder.ResponseListener() {
              @Override
              public void onResponse(RequestBuilder requestBuilder, ApiException exception,
                  JsonModel result) {
                hideLoading();
                if (exception == null) {
                  List<UserModel> ranking = result.getList(UserModel.class, "ranking");
                  adapter = new ClassRankAdapter(ClassRankActivity.this, ranking);
                  listView.setAdapter(adapter);
                  // An empty or absent ranking leaves sharing disabled, so an image of zero rows
                  // is never built.
                  shareButton.setEnabled(ranking != null && !ranking.isEmpty());
                } else {
                  ErrorHandler.handleApiException(ClassRankActivity.this, exception);
                }
              }
            });
  }

  private void showShareDialog(final String title) {
    if (shareDialog == null) {
      shareDialog = new ImageShareDialog(activity);
    }
    // Frees the previous capture before taking a new one, so at most one share bitmap is held at a
    // time.
    if (shareBitmap != null) {
      shareBitmap.recycle();
      shareBitmap = null;
    }
    shareBitmap = captureListBitmap();
    // Bind click listeners.
    shareDialog.setShareClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener reads the shareBitmap field when clicked, so it always sends the latest
        // capture.
        switch (v.getId()) {
          case R.id.wechat:
            WeChatShare.getInstance(activity).shareImageToWeChat(activity, shareBitmap, false);
            break;
          case R.id.wechat_moment:
            WeChatShare.getInstance(activity).shareImageToWeChat(activity, shareBitmap, true);
            break;
          case R.id.qq_friend: {
            // The QQ path saves the bitmap to a file first and shares the file, while the WeChat
            // paths pass the bitmap itself.
            File file = ListUtils.saveBitmap(shareBitmap);
            WeChatShare.getInstance(activity).shareImageToQQ(activity, file);
          }
          break;
          default:
            break;
        }
      }
    });
    shareDialog.setShareImage(shareBitmap, title);
    shareDialog.show();
  }

  /**
   * Renders every adapter row off screen, including rows scrolled out of view, and stacks them
   * into one bitmap. The list must already be laid out so its width is known.
   */
  public Bitmap captureListBitmap() {
    int itemCount = adapter.getCount();
    // Height assumes 55dp per row. At a density of 2, 10 rows give 10 × 110 = 1100 px, and rows
    // taller than that are cut off at the bottom.
    int finalHeight = itemCount * DisplayUtils.dpToPx(activity, 55);
    // RGB_565 has no alpha and uses half the memory of ARGB_8888 per pixel.
    final Bitmap bm = Bitmap.createBitmap(listView.getMeasuredWidth(), finalHeight,
            Bitmap.Config.RGB_565);
    Canvas bmCanvas = new Canvas(bm);
    Paint paint = new Paint();
    int iHeight = 0;
    for (int i = 0; i < itemCount; i++) {
      final View listItem = adapter.getView(i, null, listView);
      // Exact width with unbounded height lets each row take its natural height before drawing.
      listItem.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
              View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0,
              View.MeasureSpec.UNSPECIFIED));
      listItem.layout(0, 0, listItem.getMeasuredWidth(), listItem.getMeasuredHeight());
      Bitmap itemBitmap = Bitmap.createBitmap(listItem.getWidth(), listItem.getHeight(),
              Bitmap.Config.ARGB_8888);
      Canvas itemCanvas = new Canvas(itemBitmap);
      // Fills with white so transparent row areas don't show up black in the opaque composite.
      itemCanvas.drawColor(Color.WHITE);
      listItem.draw(itemCanvas);
      bmCanvas.drawBitmap(itemBitmap, 0, iHeight, paint);
      // Advances by the row's real height, so rows are stacked with no gaps.
      iHeight += itemBitmap.getHeight();
      // Each row bitmap is freed right after it is copied, so only one row bitmap is held at a
      // time.
      itemBitmap.recycle();
    }
    return bm;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A missing or zero class id closes the activity.
    int classId = getIntent().getIntExtra("classId", 0);
    if (classId == 0) {
      finish();
    } else {
      setContentView(R.layout.activity_class_rank);
      // A non-zero studentId only changes the toolbar background.
      if (getIntent().getIntExtra("studentId", 0) != 0) {
        findViewById(R.id.toolbar_view).setBackgroundResource(R.drawable.bg_student_bar);
      }
      setTitle("总排名");
      listView = (ListView) findViewById(R.id.list);
      shareButton = findViewById(R.id.btn_share);
      shareButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showShareDialog("分享&鼓励");
        }
      });
      shareButton.setEnabled(false);
      // Load ranking after disable share button
      loadRanking(classId);
    }
  }

  @Override
  protected void onDestroy() {
    // Releases the last shared image's memory when the screen is destroyed.
    if (shareBitmap != null) {
      shareBitmap.recycle();
      shareBitmap = null;
    }
    super.onDestroy();
  }

}
