package com.privoza.client;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.d.a.a.a.a.a.b_2;
import com.d.a.b.a.d_2;
import com.d.a.b.a.g;
import com.d.a.b.c_2;
import com.d.a.b.e_2;
import com.iflytek.cloud.SpeechUtility;
import com.privoza.client.push.PushManager;
import com.privoza.client.util.CacheDirs;
import com.privoza.client.util.ErrorHandler;
import com.tencent.smtt.sdk.QbSdk;
import com.testbird.artisan.TestBirdAgent.CrashManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TxpApp extends Application
{
  public static Application instance;

  private static void initImageLoader(Context context)
  {
    try
    {
      // Bitmaps are decoded as RGB_565, which takes two bytes per pixel instead of four for
      // ARGB_8888, at the cost of any alpha channel.
      c_2 options = new c_2.a_2().a(true).b(true).c(true).a(Bitmap.Config.RGB_565).a(d_2.EXACTLY).a();
        e_2.a_2 builder = new e_2.a_2(context);
        // Decoded bitmaps are capped at 1080 by 1080. With the LIFO order, the most recently
        // queued load runs first.
        builder.a(3).a(options).a(g.LIFO).a(new com.d.a.a.b.a.c_2()).a(1080, 1080);
        File file = CacheDirs.getImageCacheDir();
      // The disk cache is added only when a cache directory exists. Otherwise the loader is built
      // without it.
      if (file != null){
          // The disk cache limit is 104857600 bytes, which is 100 MiB.
          builder.a(new b_2(file, new com.d.a.a.a.b.c_2(), 104857600L));
      }
        com.d.a.b.d_2.a().a(builder.a());
    }
    catch (FileNotFoundException fileNotFoundException){
    }
    catch (IOException ioException){
        Toast.makeText(context, "剩余空间不足", Toast.LENGTH_LONG).show();
        }
    catch (Exception exception){
        ErrorHandler.handleException(exception);
    }
  }

  public void onCreate()
  {
    super.onCreate();
    // This must be set before the other init calls, because helpers such as Preferences reach the
    // context through this static.
    instance = this;
    initImageLoader(this);
    PushManager.setup(this);
    MobclickAgent.setDebugMode(false);
    MobclickAgent.enableEncrypt(true);
    CrashManager.register(this, "TESTBIRD_APP_KEY");
    CrashManager.setDebug(false);
    SpeechUtility.createUtility(this, "appid=IFLYTEK_APP_ID");
    QbSdk.initX5Environment(this, null);
  }
}
