/*
 * Base GLSurfaceView that keeps the renderer it was given in a protected field, so subclasses and
 * same-package code can reach it.
 */
package com.oppo.liveweather;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * 实况天气GL视图的基类：记住设置的渲染器。
 */
public class LiveWeatherGLView extends GLSurfaceView {

	protected Renderer mRenderer;
	protected boolean mCanResponseMic;

	public LiveWeatherGLView(Context ctx) {
		super(ctx);
	}

	public LiveWeatherGLView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	@Override
	public void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);
		// GLSurfaceView offers no getter for its renderer, so the reference is kept here.
		mRenderer = renderer;
	}
}
