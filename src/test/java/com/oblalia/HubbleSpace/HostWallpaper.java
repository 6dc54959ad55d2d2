/*
 * Robolectric shadow that takes over WallpaperManager.setBitmap, recording the bitmap so tests can
 * check that a wallpaper was set.
 */
package com.oblalia.HubbleSpace;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's wallpaper service, named in robolectric.properties: Robolectric 4.18.1's own shadow of
 * WallpaperManager refers to a class that SDK 35 lacks, so setting a wallpaper would fail there.
 * This one keeps the bitmap that is set.
 */
@Implements(WallpaperManager.class)
public class HostWallpaper {
	/**
	 * The last bitmap set; never reset, so it carries over between tests.
	 */
	static Bitmap s_bitmap = null;

	@Implementation
	protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
		s_bitmap = bitmap;
		return 1;
	}
}
