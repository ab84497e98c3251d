/*
 * Welcome screen for signed-out users. The login button clears session prefs and opens
 * LoginActivity, while the register button stores a default role of 1 and opens
 * MobileLoginActivity. On creation the screen fetches splash video info and loads the poster and
 * video URI of the first entry. The video stays hidden behind the poster until the play button is
 * tapped, which hides the button and the poster and starts playback.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.util.List;

import com.privoza.client.R;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Preferences;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ListUtils;

/**
 * 首页，没有登录的用户看到的欢迎界面
 */
public class MainActivity extends BaseActivity {
    private ImageView posterView;
    private VideoView videoView;
    private void loadSplashVideo() {
        // The response fills posterView and videoView, which onCreate assigns before this request
        // is made.
        new RequestBuilder("words/splashVideo").get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder requestBuilder, ApiException error, JsonModel result) {
                if (error == null) {
                    // Only the first entry in videos is used; an empty or missing list is skipped.
                    List<?> videos = result.getModelList("videos");
                    if (videos == null || videos.isEmpty()) {
                        return;
                    }
                    String posterUrl = ((JsonModel) videos.get(0)).getString("poster");
                    String videoUrl = ((JsonModel) videos.get(0)).getString("url");
                    ListUtils.loadImage(posterView, posterUrl);
                    Uri uriVideo = Uri.parse(videoUrl);
                    videoView.setVideoURI(uriVideo);
                } else{
                    handleError(error);
                }
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Preferences.clearSessionPrefs();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
        });
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 注册前设置默认角色
                Preferences.putInt("choose_role", 1);
                startActivity(new Intent(MainActivity.this, MobileLoginActivity.class));
            }
        });
        posterView = (ImageView) findViewById(R.id.img_poster);
        videoView = (VideoView) findViewById(R.id.video_view);
        // The view is made invisible rather than gone, so it keeps its place in the layout while
        // the poster is shown.
        videoView.setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_playback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The play button hides itself, so it can start playback only once per screen.
                view.setVisibility(View.GONE);
                posterView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                videoView.start();
            }
        });
        loadSplashVideo(); // 读取视频信息
    }
}
