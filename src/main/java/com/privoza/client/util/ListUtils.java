package com.privoza.client.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.privoza.client.model.ImageAttachment;
import com.privoza.client.ui.QrCodeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Random;

/**
 * Small helpers shared by the screens: list sizes (null counts as 0), image loading, dp to
 * pixels, random picks and saving bitmaps. Several names are the same operation.
 */
public class ListUtils {
    private static final Random random = new Random();

    public static int size(Collection<?> list) {
        return list == null ? 0 : list.size();
    }

    public static int sizeOf(Collection<?> list) { return size(list); }

    public static int count(Collection<?> list) { return size(list); }

    public static boolean isEmpty(Collection<?> list) { return size(list) == 0; }

    /**
     * Number of words in a text, words being separated by white space.
     */
    public static int size(String text) {
        // Null, empty and blank text count as 0. Without this check, "".split would return one
        // empty element and count 1.
        if (TextUtils.isEmpty(text) || text.trim().isEmpty()) {
            return 0;
        }
        // Trimming first keeps leading white space from giving an empty first element. "  a  b "
        // becomes "a  b", which counts 2.
        return text.trim().split("\\s+").length;
    }

    public static int count(String text) { return size(text); }

    public static int countWords(String text) { return size(text); }

    public static void loadImage(ImageView view, String url) {
        ImageLoader.getInstance().displayImage(url, view);
    }

    /**
     * The default image shows while loading and when the url is empty or fails.
     */
    public static void loadImage(ImageView view, String url, int defaultRes) {
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .showImageOnLoading(defaultRes).showImageForEmptyUri(defaultRes).showImageOnFail(defaultRes).build();
        ImageLoader.getInstance().displayImage(url, view, options);
    }

    public static void displayImage(ImageView view, String url) { loadImage(view, url); }

    public static void displayImage(ImageView view, String url, int defaultRes) { loadImage(view, url, defaultRes); }

    public static void loadAvatar(ImageView view, String url, int defaultRes) { loadImage(view, url, defaultRes); }

    public static void loadCover(ImageView view, String url, int defaultRes) { loadImage(view, url, defaultRes); }

    public static void loadImageWithDefault(ImageView view, String url, int defaultRes) { loadImage(view, url, defaultRes); }

    public static void showQrCode(ImageView view, String content) {
        try {
            // The code is 200 dp square, which is 400 px at density 2. A failed encode leaves the
            // view's image as it was.
            view.setImageBitmap(QrCodeActivity.createQrBitmap(content, dpToPx(200)));
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    public static void setQrCode(ImageView view, String content) { showQrCode(view, content); }

    public static void loadQrCode(ImageView view, String content) { showQrCode(view, content); }

    public static int dpToPx(float dp) {
        // Same rounding as DisplayUtils.dpToPx, using the application's density.
        return (int) (dp * DisplayUtils.density() + 0.5f);
    }

    public static int dpToPx(int dp) { return dpToPx((float) dp); }

    /**
     * A random int in [0, n).
     */
    public static int randomInt(int n) {
        // n must be positive, because Random.nextInt throws for 0 or less.
        return random.nextInt(n);
    }

    /**
     * The index clamped into [0, size - 1].
     */
    public static int safeIndex(int size, int index) {
        // Size 5 turns index 7 into 4 and index -2 into 0. Size 0 also gives 0.
        return Math.max(0, Math.min(index, size - 1));
    }

    public static int pickIndex(int size, int index) { return safeIndex(size, index); }

    /**
     * Writes the bitmap as a JPEG file in the image cache directory, or returns null if it
     * cannot be written.
     */
    public static File saveBitmapToFile(Bitmap bitmap) {
        // The name comes from the millisecond clock, so two saves in the same millisecond write
        // the same file.
        File file = new File(CacheDirs.getImageCacheDir(), "share_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    public static File saveBitmap(Bitmap bitmap) { return saveBitmapToFile(bitmap); }

    public static File bitmapToFile(Bitmap bitmap) { return saveBitmapToFile(bitmap); }

    /**
     * The uri is a file uri or a plain path.
     */
    public static ImageAttachment toImageAttachment(String uri) {
        return new ImageAttachment(new File(Uri.parse(uri).getPath()));
    }
}
