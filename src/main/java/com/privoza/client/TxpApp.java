/*
 * Application subclass that runs one-time process setup. onCreate publishes the instance first,
 * then sets up image loading, push, analytics, crash reporting, speech and the X5 web engine, in
 * that order. Other classes reach the application context through the static instance field, so
 * anything that runs before onCreate sees it as null. Image loader setup catches its own errors,
 * so a failure there does not stop the SDK setup that follows.
 */
package com.privoza.client;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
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
  /**
   * Set in onCreate. Preferences reads it on every access, so it must be assigned before any
   * preference is touched.
   */
  public static Application instance;

  private static void initImageLoader(Context context)
  {
    try
    {
      // RGB_565 takes two bytes per pixel instead of four. EXACTLY scales each decoded image to
      // the target view size.
      DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).build();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        // LIFO loads the most recently requested image first. Bitmaps held in memory are capped at
        // 1080x1080.
        builder.threadPoolSize(3).defaultDisplayImageOptions(options).tasksProcessingOrder(QueueProcessingType.LIFO).memoryCache(new WeakMemoryCache()).memoryCacheExtraOptions(1080, 1080);
        File file = CacheDirs.getImageCacheDir();
      // Without a cache directory the disk cache is left unset and the loader falls back to its
      // default.
      if (file != null){
          // Disk cache limit is 104857600 bytes, which is 100 * 1024 * 1024 = 100 MiB. File names
          // are MD5 hashes of the image URLs.
          builder.diskCache(new LruDiskCache(file, new Md5FileNameGenerator(), 104857600L));
      }
        ImageLoader.getInstance().init(builder.build());
    }
    catch (FileNotFoundException fileNotFoundException){
    }
    catch (IOException ioException){
        Toast.makeText(context, "剩余空间不足", Toast.LENGTH_LONG).show();
        }
    catch (Exception exception){
        ErrorHandler.reportThrowable(exception);
    }
  }

  public void onCreate()
  {
    super.onCreate();
    // Assigned before any other setup, so code that reads TxpApp.instance during the calls below
    // finds it set.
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
