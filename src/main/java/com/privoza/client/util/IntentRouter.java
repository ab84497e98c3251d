/*
 * Chooses the screen to open from the user's session state. Without a session token it goes to a
 * login entry screen; with one it switches the account to parent and picks a child chooser, a
 * remembered child's main screen, or class joining when the account has no students.
 */
package com.privoza.client.util;

import android.content.Context;
import android.content.Intent;

import com.privoza.client.model.AccountManager;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.User;
import com.privoza.client.ui.ChooseChildActivity;
import com.privoza.client.ui.ChooseRoleActivity;
import com.privoza.client.ui.JoinClassActivity;
import com.privoza.client.ui.MainActivity;
import com.privoza.client.ui.MobileLoginActivity;
import com.privoza.client.ui.StudentMainActivity;

public class IntentRouter {
	
	public static Intent getHomeIntent(Context context) {
        return getRouteIntent(context, AccountManager.getUser());
	}

    public static Intent getRouteIntent(Context context, User user) {
        Intent intent;
        if(!user.hasSessionToken()){
            // From the role chooser the next step is mobile login; from any other context it is
            // MainActivity.
            if(context instanceof ChooseRoleActivity){
                intent = new Intent(context, MobileLoginActivity.class);
            }else{
                intent = new Intent(context, MainActivity.class);
            }
        } else {
        	//已经登陆
            AccountUtils.changeAccountType("parent");
            //切换到家长账户
            if (AccountManager.getInstance().hasStudents()) {
                //如果上次已经进入了而且在30分钟内，则直接显示
                long lastTimeMills = Preferences.getLong("last_time_choose_child", 0L);
                long diffTime = System.currentTimeMillis() - lastTimeMills;
                // 30 * 60 * 1000 = 1,800,000 ms. A missing timestamp defaults to 0, so the
                // difference is huge and the chooser is shown.
                if (diffTime > 30 * 60 * 1000) {
                    intent = new Intent(context, ChooseChildActivity.class);
                } else {
                    int lastChoosedChild = Preferences.getInt("last_choosed_child", 0);
                    // The remembered id (default 0) must still match one of the account's
                    // students; otherwise the chooser is shown again.
                    if (AccountManager.getInstance().getStudent(lastChoosedChild) == null) {
                        intent = new Intent(context, ChooseChildActivity.class);
                    } else {
                        intent = new Intent(context, StudentMainActivity.class);
                        intent.putExtra("studentId", lastChoosedChild);
                    }
                }
            } else {
                intent = new Intent(context, JoinClassActivity.class);
                intent.setAction("action_join_for_login");
            }
        }

        return intent;
    }

}
