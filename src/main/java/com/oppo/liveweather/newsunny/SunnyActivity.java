/*
 * Screen that shows the sunny GL view from its layout and plays the weather sound on each tap. It
 * forwards onResume and onPause to the GLSurfaceView, which relies on these calls to resume and
 * pause its rendering thread.
 */
package com.oppo.liveweather.newsunny;

import android.app.Activity;
import android.os.Bundle;

import com.oppo.liveweather.GLSunnyView;

/**
 * 显示晴天效果的界面，点击播放天气音效。
 */
public class SunnyActivity extends Activity {

	private GLSunnyView mSunnyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sunny);
		mSunnyView = findViewById(R.id.sunny_view);
		mSunnyView.setOnClickListener(v -> mSunnyView.playWeatherSound());
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSunnyView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSunnyView.onPause();
	}
}
