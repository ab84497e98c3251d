/*
 * Colours a label and sets its text from a homework score or a completion percentage. Scores fall
 * into one of three bands and percentages into one of two.
 */
package com.privoza.client.ui;

import android.content.Context;
import android.widget.TextView;

import com.privoza.client.R;

public class ScoreTextHelper {
    public static void setScoreText(Context context, TextView label, float score) {
        // Bands use the raw score while the text rounds to one decimal. For example, 3.96 falls in
        // the middle band but reads 4.0.
        if (score < 1.5f) {
            label.setTextColor(context.getResources().getColor(R.color.homework_score_bad));
            label.setText(String.format("未通过(%.1f)", score));
        } else if (score < 4.0f) {
            label.setTextColor(context.getResources().getColor(R.color.homework_score_good));
            label.setText(String.format("良(%.1f)", score));
        } else {
            label.setTextColor(context.getResources().getColor(R.color.homework_score_excellent));
            label.setText(String.format("优(%.1f)", score));
        }
    }

    public static void setPercentText(Context context, TextView label, int percent) {
        // 60 and above counts as good: 60 shows "60%" in the good colour, and 59 shows in the bad
        // one.
        if (percent >= 60) {
            label.setTextColor(context.getResources().getColor(R.color.homework_status_good));
        } else {
            label.setTextColor(context.getResources().getColor(R.color.homework_status_bad));
        }
        label.setText(percent + "%");
    }
}
