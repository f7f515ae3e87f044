/*
 * Robolectric tests that drive SunnyActivity's GLSunnyView and its GLSunnyRender by hand. Each
 * test plays the GL thread's callbacks against a RecordingGL, counts the glDrawArrays of each
 * frame, and checks textures, alpha, sound playback and teardown. SunnyDevice.setHour shifts the
 * default time zone so the renderer sees a chosen hour, and restoreClock puts the zone back after
 * each test. The sound executor's looper is paused and idled through its shadow to decide when
 * posted plays run.
 */
package com.oppo.liveweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.oppo.liveweather.newsunny.R;
import com.oppo.liveweather.newsunny.SunnyActivity;
import com.oppo.liveweather.paperairplanemodel.TextureMgr;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLSunnyViewTest {

	/**
	 * Captured when each test instance is built, before that test calls setHour.
	 */
	private final TimeZone realZone = TimeZone.getDefault();
	private GLSunnyView view;
	private GLSunnyRender render;
	private SurfaceHolder holder;

	@Before
	public void start() {
		SunnyActivity activity = Robolectric.buildActivity(SunnyActivity.class).setup().get();
		view = activity.findViewById(R.id.sunny_view);
		// Reads the protected field directly, since the test shares the view's package.
		render = (GLSunnyRender) view.mRenderer;
		holder = view.getHolder();
	}

	@After
	public void restoreClock() {
		TimeZone.setDefault(realZone);
	}

	/** Plays the GL thread on a new context: surface created and sized 1080x1920. */
	private RecordingGL newSurface() {
		// After this call the renderer's sound handler exists, which the sound tests rely on; the
		// renderer callbacks below then run on the test thread.
		view.surfaceCreated(holder);
		RecordingGL gl = new RecordingGL();
		render.onSurfaceCreated(gl.gl, null);
		render.onSurfaceChanged(gl.gl, 1080, 1920);
		return gl;
	}

	private int frame(RecordingGL gl) {
		gl.draws.clear();
		render.onDrawFrame(gl.gl);
		return gl.draws.size();
	}

	private int particle2Texture() {
		return TextureMgr.getInstance().getTextureByResource(R.drawable.particle_2);
	}

	private int playedSounds() {
		return shadowOf(render.mSoundPool).getResourcePlaybacks(R.raw.sunny).size();
	}

	@Test
	public void startShowsTranslucentSunnyViewAndTapPlaysSound() {
		assertTrue(view.mRenderer instanceof GLSunnyRender);
		assertEquals(PixelFormat.TRANSLUCENT, shadowOf(view).getFakeSurfaceHolder().getRequestedFormat());

		view.surfaceCreated(holder);
		view.performClick();
		// Posted plays run only on the executor's looper, so it is idled before counting.
		shadowOf(render.mAsyncHandler.getLooper()).idle();
		assertEquals(1, playedSounds());
	}

	@Test
	public void daytimeFramesDrawFadingMotesWithParticle2Texture() {
		SunnyDevice.setHour(11);
		RecordingGL gl = newSurface();
		// A fresh context gets five generated textures, and particle_2's name must be one of them.
		assertEquals(5, gl.generatedTextures.size());
		assertTrue(gl.generatedTextures.contains(particle2Texture()));

		frame(gl);
		Set<Float> sizes = new HashSet<>();
		for (RecordingGL.Draw draw : gl.draws) {
			sizes.add(draw.size);
		}
		assertTrue("motes made in one millisecond differ in size", sizes.size() > 15);

		float highest = 0f;
		for (int i = 0; i < 50; i++) {
			assertTrue(frame(gl) > 0);
			for (RecordingGL.Draw draw : gl.draws) {
				assertEquals(particle2Texture(), draw.texture);
				highest = Math.max(highest, draw.alpha);
			}
		}
		// Over the 50 frames, at least one mote must reach an alpha above 0.1.
		assertTrue(highest > 0.1f);
	}

	@Test
	public void nightDrawsNothingAndClearsDustOfTheDay() {
		SunnyDevice.setHour(2);
		RecordingGL gl = newSurface();
		assertEquals(0, frame(gl));

		SunnyDevice.setHour(11);
		// The first day frame after night is drawn but not counted; the second must draw motes.
		frame(gl);
		assertTrue(frame(gl) > 0);

		SunnyDevice.setHour(20);
		assertEquals(0, frame(gl));
		SunnyDevice.setHour(11);
		// After passing through hour 20, only one mote appears: the day's earlier dust was
		// cleared, leaving just the single added one.
		assertEquals(1, frame(gl));
	}

	@Test
	public void newSurfaceLoadsTexturesAgainAndDrawsAgain() throws InterruptedException {
		SunnyDevice.setHour(13);
		RecordingGL gl = newSurface();
		assertTrue(frame(gl) > 0);
		Thread executor = render.mAsyncHandler.getLooper().getThread();

		// Destroying the surface resets the dust, so the old context draws nothing, and quits the
		// executor thread within 5 seconds.
		view.surfaceDestroyed(holder);
		assertEquals(0, frame(gl));
		executor.join(5000);
		assertFalse(executor.isAlive());

		RecordingGL newGl = newSurface();
		// RecordingGL numbers names from 1, so the new context again gets names 1 to 5.
		assertEquals(5, newGl.generatedTextures.size());
		assertTrue(frame(newGl) > 0);
		// The first draw binds the third name generated on the new context.
		assertEquals(newGl.generatedTextures.get(2).intValue(), newGl.draws.get(0).texture);
	}

	@Test
	public void eachPlayWeatherSoundPlaysOnceOnTheExecutor() {
		view.surfaceCreated(holder);
		Looper executor = render.mAsyncHandler.getLooper();
		// While paused, the looper holds both posts, so nothing plays until it is idled; then each
		// call plays once.
		shadowOf(executor).pause();
		view.playWeatherSound();
		view.playWeatherSound();
		assertEquals(0, playedSounds());

		shadowOf(executor).unPause();
		shadowOf(executor).idle();
		assertEquals(2, playedSounds());
	}

	@Test
	public void hourBandsGiveTheirDustCounts() {
		// 首帧：该时段的尘埃数，再加补充的一个
		int[][] hourAndMotes = { { 9, 0 }, { 10, 21 }, { 11, 21 }, { 12, 31 }, { 13, 31 }, { 14, 16 }, { 15, 16 },
				{ 16, 0 } };
		// Worked numbers: hours 10 and 11 give 20 morning + 1 = 21, hours 12 and 13 give 30 noon +
		// 1 = 31, hours 14 and 15 give 15 dusk + 1 = 16, and hours 9 and 16 give none.
		for (int[] expected : hourAndMotes) {
			SunnyDevice.setHour(expected[0]);
			RecordingGL gl = new RecordingGL();
			// Only onSurfaceChanged runs, on a new RecordingGL, so each hour gets newly built
			// dust.
			render.onSurfaceChanged(gl.gl, 1080, 1920);
			assertEquals("hour " + expected[0], expected[1], frame(gl));
		}
	}
}
