/*
 * Base wrapper for user records. Equality and hash code use only the "id" value, so two objects
 * with the same id are equal, and records without an id all compare equal as id 0. The name
 * getters turn a missing value into "".
 */
package com.privoza.client.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UserModel extends JsonModel {
    private List<Object> items = new ArrayList<>();

    public UserModel() {
        super(new JSONObject());
    }

    public UserModel(JSONObject json) {
        super(json);
    }

    public void setUserType(int userType) {
        this.putInt("userType", userType);
    }

    public String getName() {
        String name = getString("name");
        return TextUtils.isEmpty(name) ? "" : name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserModel && ((UserModel) o).getId() == this.getId();
    }

    public String getNickName() {
        String nickName = getString("nickName");
        return TextUtils.isEmpty(nickName) ? "" : nickName;
    }

    /**
     * The nickname wins when set; otherwise the name is used, which is "" when absent.
     */
    public String getDisplayName() {
        String nickName = getString("nickName");
        return TextUtils.isEmpty(nickName) ? this.getName() : nickName;
    }

    public String getAvatarUrl() {
        // Avatar URL passed through ThumbnailUrl.sizedUrl with size 120.
        return ThumbnailUrl.sizedUrl(getString("avatar"), 120);
    }

    @Override
    public int hashCode() {
        return this.getId();
    }

    public void setAvatar(String avatar) {
        json.put("avatar", avatar);
    }
}
