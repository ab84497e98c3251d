/*
 * Ends the signed-in session and sends account-type changes to the server. logout clears the
 * stored user, session preferences, class cache and push registration before opening the login
 * screen, so no state from the old account carries into the next sign-in.
 */
package com.privoza.client.util;

import android.content.Context;
import android.content.Intent;

import com.privoza.client.model.AccountManager;
import com.privoza.client.model.ClassRepository;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Preferences;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.push.PushManager;
import com.privoza.client.ui.LoginActivity;

public class AccountUtils {

    public static void logout(Context context) {
        AccountManager.getInstance().clearUser();
        Preferences.clearSessionPrefs();
        ClassRepository.getInstance().clearCache();
        PushManager.unregister(context);
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK drops the old back
        // stack so Back cannot return to a signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void changeAccountType(String accountType) {
        new RequestBuilder("changeAccountType")
                .putParam("accountType", accountType)
                .postWithTimeout(new RequestBuilder.ResponseListener() {
                    @Override
                    public void onResponse(RequestBuilder builder, ApiException e, JsonModel json) {

                    }
                });

    }
}
