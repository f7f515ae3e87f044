package com.oppo.liveweather;

import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.SurfaceHolder;

import com.oppo.liveweather.newsunny.R;
import com.oppo.liveweather.newsunny.SunnyActivity;

import java.util.Calendar;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Stands in for the device, which no machine here has: under Robolectric it starts SunnyActivity at the hour
 * -Dhour (the real hour when not given), gives its GLSunnyView a surface of -Dwidth x -Dheight (1080x1920),
 * plays the GL thread with the GL10 stand-in for -Dframes frames (20), taps the view -Dtaps times (1), then
 * pauses the activity, destroys the surface and draws one more frame, printing what each step drew or played.
 * Not a test: surefire's default includes leave it out; run it with -Dtest=SunnyDevice.
 */
@RunWith(RobolectricTestRunner.class)
public class SunnyDevice {

	/** Sets the hour of the clock that the app sees; returns the time zone to restore. */
	public static TimeZone setHour(int hour) {
		TimeZone old = TimeZone.getDefault();
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(new SimpleTimeZone((hour - utcHour) * 3600000, "T"));
		return old;
	}

	@Test
	public void run() {
		String hour = System.getProperty("hour");
		TimeZone old = null != hour ? setHour(Integer.parseInt(hour)) : TimeZone.getDefault();
		try {
			play(Integer.getInteger("width", 1080), Integer.getInteger("height", 1920),
					Integer.getInteger("frames", 20), Integer.getInteger("taps", 1));
		} finally {
			TimeZone.setDefault(old);
		}
	}

	private static void play(int width, int height, int frames, int taps) {
		ActivityController<SunnyActivity> controller = Robolectric.buildActivity(SunnyActivity.class).setup();
		GLSunnyView view = controller.get().findViewById(R.id.sunny_view);
		GLSunnyRender render = (GLSunnyRender) view.mRenderer;
		SurfaceHolder holder = view.getHolder();
		System.out.println("hour " + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ", surface " + width + "x" + height);
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, 0, width, height);

		RecordingGL gl = new RecordingGL();
		render.onSurfaceCreated(gl.gl, null);
		render.onSurfaceChanged(gl.gl, width, height);
		System.out.println("textures made: " + gl.generatedTextures);
		for (int i = 1; i <= frames; i++) {
			drawFrame("frame " + i, render, gl);
		}

		SoundPool soundPool = render.mSoundPool;
		for (int i = 0; i < taps; i++) {
			view.performClick();
		}
		shadowOf(render.mAsyncHandler.getLooper()).idle();
		for (Object playback : shadowOf(soundPool).getResourcePlaybacks(R.raw.sunny)) {
			System.out.println("sound played: res/raw/sunny " + playback);
		}

		controller.pause();
		view.surfaceDestroyed(holder);
		drawFrame("after surfaceDestroyed", render, gl);
	}

	private static void drawFrame(String name, GLSunnyRender render, RecordingGL gl) {
		gl.draws.clear();
		render.onDrawFrame(gl.gl);
		Set<Integer> textures = new TreeSet<>();
		float low = 1f, high = 0f;
		for (RecordingGL.Draw draw : gl.draws) {
			textures.add(draw.texture);
			low = Math.min(low, draw.alpha);
			high = Math.max(high, draw.alpha);
		}
		System.out.println(name + ": " + gl.draws.size() + " motes"
				+ (gl.draws.isEmpty() ? "" : ", textures " + textures + ", alpha " + low + " to " + high));
	}
}
