/*
 * Plays the video named by the VIDEO_URL extra in a full-screen VideoView with a MediaController,
 * building the view tree in code without a layout file. Playback starts in onCreate. onPause
 * records the position and pauses, and onResume seeks back to that position and restarts when it
 * is above 0.
 */
package com.velrelin.cloud.activity.gsy;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.velrelin.cloud.log.MyLog;

/**
 * 视频播放: VIDEO_URL 为本地文件路径或本地流媒体服务的 http 地址
 */
public class PlayActivity extends Activity {

    private static final String TAG = "PlayActivity";

    private VideoView mVideoView;
    /**
     * Position in milliseconds saved by onPause; it starts at 0.
     */
    private int mPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FrameLayout root = new FrameLayout(this);
        // Opaque black fills the area around the video when its aspect ratio does not match the
        // screen.
        root.setBackgroundColor(0xFF000000);
        mVideoView = new VideoView(this);
        root.addView(mVideoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);

        String url = getIntent().getStringExtra("VIDEO_URL");
        MyLog.d(TAG, "VIDEO_URL = " + url);
        mVideoView.setMediaController(new MediaController(this));
        // 路径和 http 地址都由 setVideoPath 解析
        mVideoView.setVideoPath(url);
        mVideoView.requestFocus();
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is read before pausing, so onResume can return to the same point.
        mPosition = mVideoView.getCurrentPosition();
        mVideoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A saved position of 0 restarts nothing. On the first launch, onResume runs with 0, and
        // playback has already been started in onCreate.
        if (mPosition > 0) {
            mVideoView.seekTo(mPosition);
            mVideoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops playback and releases the player before the Activity is torn down.
        mVideoView.stopPlayback();
        super.onDestroy();
    }
}
