/*
 * Simulates and draws a drifting field of dust particles as additively blended textured quads in
 * OpenGL ES 1.x, shown only from 10:00 to 16:00 local time. The constructor splits the space
 * between the configured near and far distances into planes sized to the view. create seeds
 * particles per plane, with more on nearer planes. fly, run each frame, moves, culls, tops up and
 * draws them. Each particle steps its position, velocity and alpha with a fixed step, fading in
 * until alpha passes 0.85 and then fading out. Outside the daytime window both lists are emptied,
 * and reset sets them to null so later calls do nothing.
 */
package com.oppo.liveweather;

import com.oppo.liveweather.newsunny.R;
import com.oppo.liveweather.paperairplanemodel.TextureMgr;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class GLSunnyDust implements GLSunnyRender.IGLSunnyDustOperation {
	private final static Random RAND_GEN = new Random();

	private static final Gravity GLOBAL_GRAVITY = new Gravity();
	/**
	 * Texture resources handed as a batch to the texture manager for loading and preloading;
	 * particles only ever draw index 2.
	 */
	private static final int[] mResourceID = { R.drawable.particle_0, R.drawable.particle_1, R.drawable.particle_2,
			R.drawable.particle_3, R.drawable.particle_4, };

	// 配置参数
	public static final class Config {
		/* 布局中尘埃页数 */
		public int dustPlanesNum;
		/* 第一页尘埃距离屏幕的距离 */
		public float dustPlaneNear;
		/* 最后一页尘埃距离屏幕的距离 */
		public float dustPlaneFar;
		/* 尘埃出现高度的比例 */
		public float ratioAppearVertical;
		/* 整个上午的尘埃 */
		public int morningDustsNum;
		/* 整个中午的尘埃 */
		public int noonDustsNum;
		/* 整个下午的尘埃 */
		public int duskDustsNum;
	}

	/**
	 * DEFAULT is only the starting value of mCurrentTime, so the first getTime result always
	 * counts as a change.
	 */
	private enum Time {
		MORNING, NOON, DUSK, NIGHT, DEFAULT,
	}

	private final class Particle {
		/**
		 * Per-particle motion state; every field starts at 0 until firstLoad fills it.
		 */
		private final class Package {
			float positionX;
			float positionY;
			float positionZ;
			float velocityX;
			float velocityY;
			float velocityZ;
			float alpha;
			float alphaVelocity;
			float accelerationX;
			float accelerationY;
			float accelerationZ;
			float alphaAcceleration;
		}

		private Package status;

		private FloatBuffer vertexBuffer;
		private FloatBuffer normalBuffer;
		private FloatBuffer textureBuffer;

		private int resourceID;
		private int textureID;

		private int level;

		/**
		 * Set until the first update runs firstLoad; the outer onDraw skips particles still
		 * flagged, so none is drawn at the origin.
		 */
		private boolean isFirstAdded = true;
		/**
		 * Set once alpha has passed 0.85; from then on the alpha step is negated so the particle
		 * fades out.
		 */
		private boolean isChangeTrajectory = false;
		private boolean alive = true;
		/* 已经历的帧数 */
		private long life;

		/* 超过此帧数后粒子死亡 */
		private static final long LIFE_SPAN = 1500;

		Particle(int level) {
			this.level = level;
			// Quad size scales with the plane's ratio, so farther (larger) planes get larger
			// quads.
			initRes(mDimensions[level].ratio);
		}

		private void initRes(float ratio) {
			// Edge length is 0.07 to 0.10 times the plane ratio; for ratio 2 that is 0.14 to 0.20.
			float s = (0.03f * nextFloat() + 0.07f) * ratio;
			
			float[] vertices = initVertexArray(s);
			float[] normals = initNormalArray();
			float[] textures = initTextureArray();

			ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
			vbb.order(ByteOrder.nativeOrder());
			vertexBuffer = vbb.asFloatBuffer();
			vertexBuffer.put(vertices);
			((Buffer) vertexBuffer).position(0);

			ByteBuffer nbb = ByteBuffer.allocateDirect(normals.length * 4);
			nbb.order(ByteOrder.nativeOrder());
			normalBuffer = nbb.asFloatBuffer();
			normalBuffer.put(normals);
			((Buffer) normalBuffer).position(0);

			ByteBuffer tbb = ByteBuffer.allocateDirect(textures.length * 4);
			tbb.order(ByteOrder.nativeOrder());
			textureBuffer = tbb.asFloatBuffer();
			textureBuffer.put(textures);
			((Buffer) textureBuffer).position(0);

			status = new Package();
		}

		private float[] initVertexArray(float s) {
			// Centred square in the z=0 plane, ordered bottom-left, bottom-right, top-left,
			// top-right to suit GL_TRIANGLE_STRIP.
			return new float[] {
					-0.5f * s, -0.5f * s, 0.0f,
					0.5f * s, -0.5f * s, 0.0f,
					-0.5f * s, 0.5f * s, 0.0f,
					0.5f * s, 0.5f * s, 0.0f,
			};
		}

		private float[] initNormalArray() {
			return new float[] {
					0.0f, 0.0f, 1.0f,
					0.0f, 0.0f, 1.0f,
					0.0f, 0.0f, 1.0f,
					0.0f, 0.0f, 1.0f,
			};
		}

		private float[] initTextureArray() {
			// V is flipped against the vertex order, so image row 0 maps to the top edge of the
			// quad.
			return new float[] {
					0.0f, 1.0f,
					1.0f, 1.0f,
					0.0f, 0.0f,
					1.0f, 0.0f,
			};
		}

		public int getLevel() {
			return level;
		}

		/**
		 * Must be paired with gestureModifyEnd so the translation does not leak into the next
		 * particle's matrix.
		 */
		private void gestureModifyBegin(GL10 gl) {
			gl.glPushMatrix();
			gl.glTranslatef(status.positionX, status.positionY, status.positionZ);
		}

		private void gestureModifyEnd(GL10 gl) {
			gl.glPopMatrix();
		}

		/* 粒子存活且透明度在[0, 1]区间内时为活跃 */
		public boolean isParticleActive() {
			float alpha = status.alpha;
			// Alpha leaves [0, 1] once the fade-out overshoots, and alive clears after LIFE_SPAN
			// frames; either makes the outer update drop the particle.
			return (alive && (Float.compare(alpha, 0f) >= 0) && (Float.compare(alpha, 1f) <= 0));
		}

		public void update() {
			if (isFirstAdded) {
				firstLoad();
				isFirstAdded = false;
			} else {
				process();
			}
		}

		private void firstLoad() {
			// x轴：宽度，y轴：高度，z轴：深度
			float width = mDimensions[level].width;
			float height = mDimensions[level].height;
			// X is spread across the plane's full width, centred on 0.
			status.positionX = (nextFloat() - 0.5f) * width;
			// With ratioAppearVertical 1, Y falls between 0.7 and -0.14 of the plane height; a
			// ratio of 0 pins every particle at 0.7.
			status.positionY = (0.7f - 0.84f * conf.ratioAppearVertical * nextFloat()) * height;
			status.positionZ = mDimensions[level].depth;
			status.alpha = 0.0f;

			status.velocityX = minVel + nextFloat() * (maxVel - minVel);
			status.velocityY = minVel + nextFloat() * (maxVel - minVel);
			status.velocityZ = minVel + nextFloat() * (maxVel - minVel);
			// Both alpha terms are negative because process negates them, which makes alpha rise
			// at first.
			status.alphaVelocity = -0.04f * nextFloat() - 0.2f;

			// Each axis adds the constant -0.02 from GLOBAL_GRAVITY on top of its random
			// acceleration.
			status.accelerationX = minAcc + nextFloat() * (maxAcc - minAcc) + GLOBAL_GRAVITY.gravityYoz;
			status.accelerationY = minAcc + nextFloat() * (maxAcc - minAcc) + GLOBAL_GRAVITY.gravityZox;
			status.accelerationZ = minAcc + nextFloat() * (maxAcc - minAcc) + GLOBAL_GRAVITY.gravityXoy;
			status.alphaAcceleration = -0.05f * nextFloat() - 0.1f;
		}

		public void load(GL10 gl, GLSunnyRender render) {
			// Every particle takes the same texture, the third resource, whatever its plane.
			resourceID = mResourceID[2];
			textureID = mTextureMgr.getTextureByResource(resourceID);
		}

		private void process() {
			// Fixed step of 0.02, with a time factor that grows by 0.04 per frame of life, so
			// acceleration weighs more as the particle ages.
			status.positionX += (status.velocityX + 0.5f * status.accelerationX * (0.02f + 0.04f * life)) * 0.02f;
			status.positionY += (status.velocityY + 0.5f * status.accelerationY * (0.02f + 0.04f * life)) * 0.02f;
			status.positionZ += (status.velocityZ + 0.5f * status.accelerationZ * (0.02f + 0.04f * life)) * 0.02f;

			if (!isChangeTrajectory) {
				// The first time alpha exceeds 0.85 it is clamped and the alpha terms are redrawn;
				// from here the flipped signs below turn the fade-in into a fade-out.
				if (Float.compare(status.alpha, 0.85f) > 0) {
					status.alpha = 0.85f;
					status.alphaVelocity = -0.04f * nextFloat() - 0.2f;
					status.alphaAcceleration = -0.05f * nextFloat() - 0.1f;
					isChangeTrajectory = true;
				}
			}

			// At life 0 with alphaVelocity -0.2 and alphaAcceleration -0.1: dpa = -0.02*(-0.2 -
			// 0.001) = 0.00402, so alpha grows by about 0.004 per frame.
			float dpa = -0.02f * (status.alphaVelocity + 0.5f * status.alphaAcceleration * (0.02f + 0.04f * life));
			float dva = -status.alphaAcceleration * 0.02f;
			if (isChangeTrajectory) {
				dpa = -dpa;
				dva = -dva;
			}
			status.alpha += dpa;
			status.alphaVelocity += dva;

			status.velocityX += (status.accelerationX * 0.02f);
			status.velocityY += (status.accelerationY * 0.02f);
			status.velocityZ += (status.accelerationZ * 0.02f);

			if (alive) {
				life++;
				if (life > LIFE_SPAN) {
					alive = false;
				}
			}
		}

		public void onDraw(GL10 gl, float globalAlpha) {
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glEnable(GL10.GL_BLEND);
			// GL_ONE as destination factor adds colour, so overlapping dust brightens; depth test
			// is off so quads never hide each other, and it is restored at the end.
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

			// globalAlpha dims both colour and opacity, fading the whole field together.
			gl.glColor4f(globalAlpha, globalAlpha, globalAlpha, status.alpha * globalAlpha);

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);

			gestureModifyBegin(gl);
			{
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			}
			gestureModifyEnd(gl);
			gl.glEnable(GL10.GL_DEPTH_TEST);
		}
	}

	/**
	 * Particles removed during update are first collected in mDeadDustsList so the live list is
	 * not changed while it is being iterated.
	 */
	private List<Particle> mLiveDustsList;
	private List<Particle> mDeadDustsList;
	private TextureMgr mTextureMgr;
	private Time mCurrentTime = Time.DEFAULT;
	private Dimension[] mDimensions;

	private float fovy;
	private float aspect;
	private float near;
	private float far;
	private float minVel;
	private float maxVel;
	private float minAcc;
	private float maxAcc;

	/**
	 * Target count for the current time period; update keeps topping up until the live list
	 * reaches twice this.
	 */
	private int mParticles;
	private Config conf;

	private static final class Gravity {
		float gravityXoy, gravityYoz, gravityZox;

		Gravity() {
			gravityXoy = -0.02f;
			gravityYoz = -0.02f;
			gravityZox = -0.02f;
		}
	}

	private static final class Dimension {
		float width;
		float height;
		float depth;
		int many;
		float ratio;

		Dimension() {
		}
	}

	public GLSunnyDust(final float fovy, final float aspect, final float minVel, final float maxVel,
			final float minAcc, final float maxAcc, final Config dustsConf) {
		conf = dustsConf;

		this.fovy = fovy;
		this.aspect = aspect;
		this.minVel = minVel;
		this.maxVel = maxVel;
		this.minAcc = minAcc;
		this.maxAcc = maxAcc;

		mLiveDustsList = new ArrayList<Particle>();
		mDeadDustsList = new ArrayList<Particle>();
		mTextureMgr = TextureMgr.getInstance();

		initPlaneParams(conf);
	}

	private void initPlaneParams(Config conf) {
		// With no config or no planes, mDimensions stays null and create adds no particles.
		if (null == conf || conf.dustPlanesNum <= 0) {
			return;
		}
		int planeNum = conf.dustPlanesNum;
		float near = conf.dustPlaneNear;
		float far = conf.dustPlaneFar;
		// Swaps the bounds so near is always the smaller distance.
		if (Float.compare(near, far) > 0) {
			float tmp = near;
			near = far;
			far = tmp;
		}

		// Planes start at near and step by interval, so far itself is never used: 3 planes from 10
		// to 40 sit at 10, 20 and 30.
		float interval = (far - near) / planeNum;
		// fovy is in degrees; fovy*PI/360 is half the angle in radians, so 2*tan(half)*distance is
		// the full visible height at that distance.
		double tanHalfFovy = Math.tan(fovy * Math.PI / 360.0f);
		mDimensions = new Dimension[planeNum];
		for (int i = 0; i < planeNum; i++) {
			mDimensions[i] = new Dimension();
			mDimensions[i].height = (float) (2f * tanHalfFovy * near);

			mDimensions[i].width = aspect * mDimensions[i].height;
			mDimensions[i].depth = near;
			// Scales with plane area, so particle size tracks how much of the view the plane
			// covers.
			mDimensions[i].ratio = 0.00055f * mDimensions[i].width * mDimensions[i].height;
			near += interval;
		}
	}

	private int nextInt(int n) {
		return RAND_GEN.nextInt(n);
	}

	private int nextInt() {
		return RAND_GEN.nextInt();
	}

	private float nextFloat() {
		return RAND_GEN.nextFloat();
	}

	@Override
	public void loadTextureMgr(GL10 gl, GLSunnyRender render) {
		mTextureMgr.load(mResourceID, gl, render);
	}

	@Override
	public void load(GL10 gl, GLSunnyRender render) {
		// Gives every live particle its texture id; until then textureID is 0.
		if (null != mLiveDustsList) {
			final int sz = mLiveDustsList.size();
			for (int i = 0; i < sz; ++i) {
				mLiveDustsList.get(i).load(gl, render);
			}
		}
	}

	public void update(GL10 gl, GLSunnyRender render) {
		if (null == mLiveDustsList || null == mDeadDustsList) {
			return;
		}
		
		// 更新现有尘埃：将死亡粒子移入死节点链表mDeadDustsList
		for (final Particle p : mLiveDustsList) {
			if (!p.isParticleActive()) {
				mDeadDustsList.add(p);
			} else {
				p.update();
			}
		}

		// 将死亡链表中的粒子删除，这次可删除1个或多个
		mLiveDustsList.removeAll(mDeadDustsList);
		mDeadDustsList.clear();
		
		// 粒子不足时补充一个新粒子
		if (mLiveDustsList.size() < mParticles*2) {
			// nextInt throws if dustPlanesNum is 0 or less.
			Particle p = new Particle(nextInt(conf.dustPlanesNum));
			p.load(gl, render);
			p.update();
			mLiveDustsList.add(p);
		}
	}

	private void onDraw(GL10 gl, GLSunnyRender render) {
		if (null != mLiveDustsList) {
			for (final Particle p : mLiveDustsList) {
				if (!p.isFirstAdded) {
					p.onDraw(gl, render.getGLAlpha());
				}
			}
		}
	}

	@Override
	public void create(GL10 gl, GLSunnyRender render) {
		Time time = getTime();
		// Particle target changes only when the hour moves into a new period.
		if (time != mCurrentTime) {
			mParticles = getConfigDusts(time);
			mCurrentTime = time;
		}

		// 构造尘埃
		if (!isNight(time) && null != mLiveDustsList && null != mDimensions && mDimensions.length > 0) {
			splitDusts(time);
			int sz = mDimensions.length;
			for (int i = 0; i < sz; ++i) {
				int many = mDimensions[i].many;
				for (int j = 0; j < many; ++j) {
					Particle p = new Particle(i);
					mLiveDustsList.add(p);
				}
			}
			preload(gl, render);

		}
	}

	private void preload(GL10 gl, GLSunnyRender render) {
		mTextureMgr.preload(mResourceID, gl, render);
	}

	// 按平面由近到远递减分配尘埃数量
	private void splitDusts(Time time) {
		float sum = 0.0f;
		for (int i = 1, sz = mDimensions.length; i <= sz; ++i) {
			sum += i;
		}
		for (int i = 0, sz = mDimensions.length; i < sz; ++i) {
			// Weights run n, n-1 … 1 over their sum n(n+1)/2; with 30 particles and 3 planes the
			// sum is 6, giving 15, 10 and 5.
			mDimensions[i].many = Math.round(mParticles * (sz - i) / sum);
		}
	}

	@Override
	public void fly(GL10 gl, GLSunnyRender render) {
		Time time = getTime();
		if (time != mCurrentTime) {
			mParticles = getConfigDusts(time);
			mCurrentTime = time;
		}

		if (isNight(time)) {
			if (mLiveDustsList != null && !mLiveDustsList.isEmpty()) {
				// Clearing instead of nulling lets dust come back when the time reaches a daytime
				// period again.
				mLiveDustsList.clear();
			}
			if (mDeadDustsList != null && !mDeadDustsList.isEmpty()) {
				mDeadDustsList.clear();
			}
		} else {
			update(gl, render);
			onDraw(gl, render);
		}

	}

	@Override
	public void reset(GLSunnyRender render) {
		if (null != mLiveDustsList) {
			mLiveDustsList.clear();
			mLiveDustsList = null;
		}
		if (null != mDeadDustsList) {
			mDeadDustsList.clear();
			mDeadDustsList = null;
		}
	}

	private boolean isNight(Time time) {
		return (Time.NIGHT == time);
	}

	private Time getTime() {
		Time time;
		int hour = (Calendar.getInstance()).get(Calendar.HOUR_OF_DAY);
		// Only 10:00 to 16:00 shows dust, in three two-hour periods; every other hour counts as
		// NIGHT.
		if (hour >= 10 && hour < 12) {
			time = Time.MORNING;
		} else if (hour >= 12 && hour < 14) {
			time = Time.NOON;
		} else if (hour >= 14 && hour < 16) {
			time = Time.DUSK;
		} else {
			time = Time.NIGHT;
		}

		return time;
	}

	private int getConfigDusts(Time time) {
		// NIGHT and DEFAULT fall through the switch and keep 0.
		int dusts = 0;
		switch (time) {
		case MORNING:
			dusts = conf.morningDustsNum;
			break;
		case NOON:
			dusts = conf.noonDustsNum;
			break;
		case DUSK:
			dusts = conf.duskDustsNum;
			break;
		}
		return dusts;
	}
}
