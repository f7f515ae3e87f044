/*
 * Keeps one process-wide table from drawable resource IDs to GL texture names, filled by decoding
 * each bitmap and uploading it to the current GL context. load regenerates every listed texture,
 * while preload only adds IDs not yet in the table. The table does not record which context a name
 * belongs to.
 */
package com.oppo.liveweather.paperairplanemodel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.SparseIntArray;

import com.oppo.liveweather.GLSunnyRender;

import javax.microedition.khronos.opengles.GL10;

/**
 * 纹理管理：资源ID到GL纹理名的映射。
 */
public class TextureMgr {
	private static final TextureMgr INSTANCE = new TextureMgr();

	private final SparseIntArray mTextures = new SparseIntArray();

	private TextureMgr() {
	}

	public static TextureMgr getInstance() {
		return INSTANCE;
	}

	// 新的GL上下文中旧纹理名无效，全部重新生成
	public void load(int[] resourceIDs, GL10 gl, GLSunnyRender render) {
		for (int resourceID : resourceIDs) {
			loadTexture(resourceID, gl, render);
		}
	}

	// 只加载还没有纹理名的资源
	public void preload(int[] resourceIDs, GL10 gl, GLSunnyRender render) {
		for (int resourceID : resourceIDs) {
			if (mTextures.indexOfKey(resourceID) < 0) {
				loadTexture(resourceID, gl, render);
			}
		}
	}

	public int getTextureByResource(int resourceID) {
		// SparseIntArray.get yields 0 for an absent key, and glGenTextures never hands out 0, so 0
		// means the ID was never loaded.
		return mTextures.get(resourceID);
	}

	private void loadTexture(int resourceID, GL10 gl, GLSunnyRender render) {
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		Bitmap bitmap = BitmapFactory.decodeResource(render.getContext().getResources(), resourceID);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// texImage2D has already copied the pixels into GL, so the bitmap is freed at once.
		bitmap.recycle();
		// Overwrites any earlier name for this ID without deleting it.
		mTextures.put(resourceID, textures[0]);
	}
}
