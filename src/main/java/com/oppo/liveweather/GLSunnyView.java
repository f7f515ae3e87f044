/*
 * Translucent GL view that installs a GLSunnyRender and passes surface lifecycle events to it.
 * After the surface is created it calls obtainAsyncExecutorHandle, and after it is destroyed it
 * calls recycle.
 */
package com.oppo.liveweather;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

/**
 * 晴天的GL渲染视图。
 */
public class GLSunnyView extends LiveWeatherGLView {

	private static final String TAG = "GLSunnyView";
	private static final boolean DEBUG = false;

	public GLSunnyView(Context ctx) {
		super(ctx);
		init(ctx);
	}

	public GLSunnyView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init(ctx);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (null != mRenderer && mRenderer instanceof GLSunnyRender) {
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		if (null != mRenderer && mRenderer instanceof GLSunnyRender) {
			((GLSunnyRender) mRenderer).obtainAsyncExecutorHandle();
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		if (null != mRenderer && mRenderer instanceof GLSunnyRender) {
			((GLSunnyRender) mRenderer).recycle();
		}
	}

	private void init(Context ctx) {
		mCanResponseMic = false;
		// RGBA 8888 with a 16-bit depth buffer; the alpha channel is what lets the translucent
		// surface blend over what lies beneath.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		GLSunnyRender renderer = new GLSunnyRender(ctx, this);
		setRenderer(renderer);
		// 透明
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// Puts this surface above the window, so the dust draws over other content.
		setZOrderOnTop(true);
	}

	public void playWeatherSound() {
		if (null != mRenderer) {
			((GLSunnyRender) mRenderer).playSoundEffect();
		}
	}
}
