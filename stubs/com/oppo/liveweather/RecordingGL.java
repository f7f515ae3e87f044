package com.oppo.liveweather;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GPU, which no machine here has: a GL10 (a java.lang.reflect.Proxy) that draws nothing,
 * records each glDrawArrays with the texture bound, the alpha of the colour and the size of the quad set for
 * it, and hands out new texture names from glGenTextures.
 */
public final class RecordingGL implements InvocationHandler {

	/** One glDrawArrays: the texture bound, the alpha of the colour and the size of the quad set at that moment. */
	public static final class Draw {
		public final int texture;
		public final float alpha;
		public final float size;

		Draw(int texture, float alpha, float size) {
			this.texture = texture;
			this.alpha = alpha;
			this.size = size;
		}
	}

	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
	public final List<Draw> draws = new ArrayList<>();
	public final List<Integer> generatedTextures = new ArrayList<>();

	private int boundTexture;
	private float alpha;
	private float size;

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "glGenTextures":
			int[] names = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				generatedTextures.add(names[(Integer) args[2] + i] = generatedTextures.size() + 1);
			}
			break;
		case "glBindTexture":
			boundTexture = (Integer) args[1];
			break;
		case "glColor4f":
			alpha = (Float) args[3];
			break;
		case "glVertexPointer":
			FloatBuffer vertices = (FloatBuffer) args[3];
			size = vertices.get(3) - vertices.get(0);
			break;
		case "glDrawArrays":
			draws.add(new Draw(boundTexture, alpha, size));
			break;
		default:
			break;
		}
		return method.getReturnType() == int.class ? 0 : null;
	}
}
