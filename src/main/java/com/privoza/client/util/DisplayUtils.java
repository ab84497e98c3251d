/*
 * Helpers for screen metrics, dp to pixel conversion, spans over a whole string, hiding the
 * keyboard and drawing a view into a bitmap. The metric helpers read TxpApp.instance's display
 * metrics, and dpToPx uses the given context's metrics.
 */
package com.privoza.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.privoza.client.TxpApp;

/**
 * Screen sizes, dp to pixels, styled text and view drawing.
 */
public class DisplayUtils {

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 2.625 gives
        // 7.875 + 0.5 = 8.375, which becomes 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Application resources are used, so no Activity is needed, but TxpApp.instance must already
     * be set.
     */
    private static DisplayMetrics metrics() {
        return TxpApp.instance.getResources().getDisplayMetrics();
    }

    public static float density() {
        return metrics().density;
    }

    public static float getDensity() { return density(); }

    /**
     * These are pixels of the current display metrics, so they follow the orientation those
     * metrics report.
     */
    public static int width() {
        return metrics().widthPixels;
    }

    public static int getScreenWidth() { return width(); }

    public static int height() {
        return metrics().heightPixels;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token selects the window, so the view must be attached for the
        // keyboard to close.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the text underlined, as a link.
     */
    public static void setText(TextView view, String text) {
        view.setText(formatAnswer(text));
    }

    /**
     * The text underlined.
     */
    public static CharSequence formatAnswer(String text) {
        SpannableString span = new SpannableString(text);
        // The span covers the whole text, from 0 to its length.
        span.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * The text in the given colour.
     */
    public static CharSequence formatAnswer(Context context, String text, int color) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static CharSequence colorText(Context context, String text, int color) { return formatAnswer(context, text, color); }

    /**
     * The name in bold.
     */
    public static CharSequence formatDisplayName(Context context, String name) {
        SpannableString span = new SpannableString(name);
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Draws a view that is already measured and laid out into a new bitmap of its size.
     */
    public static Bitmap createBitmapFromView(View view) {
        // The bitmap takes the measured size, so measure and lay out the view first;
        // Bitmap.createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
