/*
 * Wraps one practice entry stored as JSON with the keys type, quantity and duration, and turns
 * those raw values into display data. The type key is resolved through the PracticeManager
 * singleton's catalog, the duration goes through TimeFormatter, and two labels are derived from
 * the type.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.util.TimeFormatter;

public class PracticeItem extends JsonModel {

    public PracticeItem(JSONObject data) {
        super(data);
    }

    public PracticeItem(String type, int quantity, int duration) {
        super(new JSONObject());
        this.putString("type", type);
        this.putInt("quantity", quantity);
        this.putInt("duration", duration);
    }

    public PracticeManager.PracticeType getPracticeType() {
        String type = getString("type");
        return PracticeManager.getInstance().getPracticeType(type);
    }

    public int getQuantity() {
        return getInt("quantity");
    }

    public String getDurationText() {
        int duration = getInt("duration");
        return TimeFormatter.formatSecondsShort(duration);
    }

    public String getKindLabel() {
        String type = getString("type");
        // Only the four sentence keys accepted by PracticeManager.isSentenceType get the first
        // label; every other key, including a missing one, gets the second.
        return PracticeManager.isSentenceType(type) ? "句子" : "单词";
    }

    public String getSkillLabel() {
        String skillLabel = null;
        // An unknown key resolves to the fallback type, whose skill icon matches none of the four
        // cases below, so this method then returns null.
        PracticeManager.PracticeType practiceType = getPracticeType();
        switch (practiceType.skillIconRes) {
            case R.drawable.ic_listen:
                skillLabel = "听力";
                break;
            case R.drawable.ic_speak:
                skillLabel = "发音";
                break;
            case R.drawable.ic_read:
                skillLabel = "认读";
                break;
            case R.drawable.ic_write:
                skillLabel = "拼写";
                break;
        }
        return skillLabel;
    }
}
