/*
 * Renders the sunny effect with OpenGL ES 1.x. onSurfaceCreated sets up a cleared transparent
 * background with alpha blending. Each onSurfaceChanged sets a perspective projection and builds a
 * fresh GLSunnyDust that receives the GL context for textures, creation and loading. Every
 * onDrawFrame then asks that dust to fly. Separately, obtainAsyncExecutorHandle must run before
 * playSoundEffect can post a sound to its HandlerThread, and recycle resets the dust and shuts
 * down that thread and its one-stream SoundPool.
 */
package com.oppo.liveweather;

import android.content.Context;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.HandlerThread;

import com.oppo.liveweather.newsunny.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 晴天的GL渲染器：按时段绘制尘埃，并在后台线程播放天气音效。
 */
public class GLSunnyRender implements GLSurfaceView.Renderer {

	private static final String TAG = "GLSunnyRender";

	/* 视角及尘埃的速度、加速度范围 */
	private static final float FOVY = 45.0f;
	/**
	 * Near and far clip distances for gluPerspective; the dust planes set in the constructor (200
	 * to 800) lie inside this range.
	 */
	private static final float Z_NEAR = 10.0f;
	private static final float Z_FAR = 2000.0f;
	private static final float MIN_VEL = -2.0f;
	private static final float MAX_VEL = 2.0f;
	private static final float MIN_ACC = -0.1f;
	private static final float MAX_ACC = 0.1f;
	/* 整个效果的透明度，1为完全显示 */
	private static final float GL_ALPHA = 1.0f;

	/**
	 * The renderer calls these in this order: loadTextureMgr, create and load once per surface,
	 * fly once per frame, and reset from recycle.
	 */
	public interface IGLSunnyDustOperation {
		void loadTextureMgr(GL10 gl, GLSunnyRender render);

		void load(GL10 gl, GLSunnyRender render);

		void create(GL10 gl, GLSunnyRender render);

		void fly(GL10 gl, GLSunnyRender render);

		void reset(GLSunnyRender render);
	}

	private final Context mContext;
	private final GLSunnyDust.Config mDustsConf = new GLSunnyDust.Config();
	/**
	 * Null until the first onSurfaceChanged, so frames drawn before then only clear the buffers;
	 * on every later surface it is replaced by a new object, not reused.
	 */
	private IGLSunnyDustOperation mDust;

	private HandlerThread mAsyncThread;
	/* 测试及设备替身读取 */
	Handler mAsyncHandler;
	SoundPool mSoundPool;
	private int mSoundID;

	/**
	 * Fills the one dust config, and every GLSunnyDust built in onSurfaceChanged receives this
	 * same object.
	 */
	public GLSunnyRender(Context ctx, GLSunnyView view) {
		mContext = ctx;
		mDustsConf.dustPlanesNum = 5;
		mDustsConf.dustPlaneNear = 200.0f;
		mDustsConf.dustPlaneFar = 800.0f;
		mDustsConf.ratioAppearVertical = 1.0f;
		mDustsConf.morningDustsNum = 20;
		mDustsConf.noonDustsNum = 30;
		mDustsConf.duskDustsNum = 15;
	}

	public Context getContext() {
		return mContext;
	}

	public float getGLAlpha() {
		return GL_ALPHA;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// 透明背景，混合的纹理绘制
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// For the 1080x1920 surface used in the tests this gives 0.5625, which goes both to the
		// projection and to the dust.
		float aspect = (float) width / height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, FOVY, aspect, Z_NEAR, Z_FAR);
		// Leaves the modelview matrix current, which glLoadIdentity and gluLookAt in onDrawFrame
		// rely on.
		gl.glMatrixMode(GL10.GL_MODELVIEW);

		// reset后的尘埃不再生成粒子，每个新表面构造新的尘埃；新的GL上下文需要重新加载纹理
		mDust = new GLSunnyDust(FOVY, aspect, MIN_VEL, MAX_VEL, MIN_ACC, MAX_ACC, mDustsConf);
		mDust.loadTextureMgr(gl, this);
		mDust.create(gl, this);
		mDust.load(gl, this);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		// Resets the modelview matrix so the camera transform does not pile up frame after frame.
		gl.glLoadIdentity();
		// 尘埃位于z = +depth处，镜头朝向+z
		GLU.gluLookAt(gl, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f);
		if (null != mDust) {
			mDust.fly(gl, this);
		}
	}

	/**
	 * Starts the sound thread, named after TAG, and loads the sound, whose ID is used by every
	 * later play.
	 */
	public void obtainAsyncExecutorHandle() {
		mAsyncThread = new HandlerThread(TAG);
		mAsyncThread.start();
		mAsyncHandler = new Handler(mAsyncThread.getLooper());
		mSoundPool = new SoundPool.Builder().setMaxStreams(1).build();
		mSoundID = mSoundPool.load(mContext, R.raw.sunny, 1);
	}

	public void playSoundEffect() {
		// Copied into a local so a play posted before recycle still runs on the pool it saw after
		// the field is cleared; each call posts exactly one play.
		final SoundPool soundPool = mSoundPool;
		if (null != mAsyncHandler && null != soundPool) {
			mAsyncHandler.post(() -> soundPool.play(mSoundID, 1.0f, 1.0f, 0, 0, 1.0f));
		}
	}

	public void recycle() {
		if (null != mDust) {
			mDust.reset(this);
		}
		if (null != mAsyncThread) {
			// 先播完已提交的音效再释放
			mAsyncHandler.post(mSoundPool::release);
			// quitSafely lets every message already queued, including the release above, run
			// before the looper stops.
			mAsyncThread.quitSafely();
			// Once these are cleared, later playSoundEffect calls post nothing and a repeated
			// recycle skips this block.
			mAsyncThread = null;
			mAsyncHandler = null;
			mSoundPool = null;
		}
	}
}
