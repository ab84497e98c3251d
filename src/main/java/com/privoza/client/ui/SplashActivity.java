/*
 * Shows a splash layout for 800 ms, then routes by login state. Without a session token it opens
 * MainActivity; otherwise it fetches home/v1/userInfo and opens the screen IntentRouter picks for
 * the returned user, or IntentRouter's home screen if the request fails. Every route goes through
 * launch, which finishes the splash so back navigation doesn't return to it.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.User;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.IntentRouter;

import java.util.Set;

public class SplashActivity extends BaseActivity {

    private void launch(Intent intent) {
        startActivity(intent);
        finish();
        // Called right after startActivity and finish, so the alpha fade replaces the default
        // transition.
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    private void checkLogin() {
        if (!AccountManager.getInstance().getUserData().hasSessionToken()) {
            Intent intent = new Intent(this, MainActivity.class);
            launch(intent);
        } else {
            RequestBuilder request = new RequestBuilder("home/v1/userInfo");
            request.get(new RequestBuilder.ResponseListener() {
                @Override
                public void onResponse(RequestBuilder request, ApiException e, JsonModel response) {
                    Intent intent;
                    // Any ApiException sends the user to the home intent, not only a missing user.
                    if (e == null) {
                        User user = response.getModel(User.class, "user");
                        intent = IntentRouter.getRouteIntent(SplashActivity.this, user);
                    } else {
                        intent = IntentRouter.getHomeIntent(SplashActivity.this);
                    }
                    launch(intent);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // A Handler created here posts to the thread running onCreate, so checkLogin and the
        // launch it triggers start on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkLogin();
            }
        }, 800);

        Intent intent = getIntent();
        if (intent != null) {
            Set<String> categories = intent.getCategories();
            if (categories != null) {
                for (String category : categories) {
                    if ("android.intent.category.LAUNCHER".equals(category)) {
                        // clicked icon.
                    }
                }
            }
        }
    }
}
