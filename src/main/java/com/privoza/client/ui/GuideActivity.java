/*
 * Shows a three-page swipeable introduction with a circle page indicator, and stores the
 * preference guideVersion as 5 each time the screen is created. The page-change listener sits on
 * the indicator. When a user who already has a session token drags from the second page toward the
 * third, paging is stopped and the home screen opens in place of this one. GuidePagerAdapter
 * builds the page fragment for each index.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.Preferences;
import com.privoza.client.util.IntentRouter;
import com.privoza.client.widget.CustomViewPager;
import com.viewpagerindicator.CirclePageIndicator;

public class GuideActivity extends BaseActivity {

    private CustomViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.page_indicator);
        viewPager = (CustomViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager()));
        pageIndicator.setViewPager(viewPager);
        // Set on the indicator, which is bound to the pager and passes the pager's scroll events
        // on to this listener.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Position 1 with a positive pixel offset means the view is partway from the
                // second page toward the third; users without a session token keep swiping through
                // the guide.
                if (position == 1 && positionOffsetPixels > 0 && AccountManager.getInstance().getUserData().hasSessionToken()) {
                    // Paging is switched off before leaving, then finish closes the guide so that
                    // it is not returned to.
                    viewPager.setScanScroll(false);
                    Intent intent = IntentRouter.getHomeIntent(GuideActivity.this);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        Preferences.putInt("guideVersion", 5);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected class GuidePagerAdapter extends FragmentPagerAdapter {
        public GuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // treat every page as changed
            return -2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = GuidePageFragment.newInstance(R.drawable.guide_image_1, "场景化理解", "在丰富的场景中\n深刻理解单词的真正含义", R.drawable.guide_bg_1);
                    break;
                case 1:
                    fragment = GuidePageFragment.newInstance(R.drawable.guide_image_2, "思考中学习", "在用英语推敲的过程中\n真正学好英语思维", R.drawable.guide_bg_2);
                    break;
                case 2:
                    // The third page passes an extra true argument to newInstance, unlike the
                    // first two.
                    fragment = GuidePageFragment.newInstance(R.drawable.guide_image_3, "个性化巩固", "根据个人特点温故知新\n不是低效重复", R.drawable.guide_bg_3, true);
                    break;
                case 3:
                    // Page 3 shows an empty page for logged-in users and the login screen
                    // otherwise, but getCount() reports only 3 pages, so index 3 is never asked for.
                    fragment = AccountManager.getInstance().getUserData().hasSessionToken()
                        ? GuidePageFragment.newInstance(0, "", "", 0)
                        : new LoginFragment();
                    break;
                default:
                    break;
            }
            return fragment;
        }

        // No @Override: the served support-v4 r7 FragmentPagerAdapter has no getItemId yet.
        public long getItemId(int position) {
            // Each page index is used as its own id.
            return position;
        }

        @Override
        public int getCount() {
            // Only pages 0 to 2 are reachable.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles; the indicator draws circles instead.
            return null;
        }
    }
}
