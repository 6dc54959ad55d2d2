/*
 * Tests of ImageViewer. open starts it with the id and title extras the main screen sends, then
 * waits until its WebView has been handed generated HTML. The tests read that HTML, drive menu
 * items and the size dialog through choose, and check toasts, started intents, saved files, media
 * scans and the bitmap recorded by HostWallpaper. External storage counts as unmounted unless a
 * test mounts it; saveWithoutStorageSaysItCannot relies on that.
 */
package com.oblalia.HubbleSpace;

import static com.oblalia.HubbleSpace.AppStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The image viewer's jobs, from the viewer started as the main screen starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
	/**
	 * File stem of pr2010009a on the local image host; tests append a size name.
	 */
	private static final String IMAGES = "http://imgsrc.hubblesite.org/hu/db/images/hs-2010-09-a-";

	/** The device's media store, as far as the media scanner goes: it records the files it is asked to scan. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static and never cleared, so paths from earlier tests remain; tests check contains, not
		 * equality.
		 */
		static final List<String> s_scanned = new ArrayList<String>();

		public Bundle call(String method, String arg, Bundle extras) {
			// Only scan_file calls are recorded, with arg taken as the file path the save test
			// looks for; every call gets an empty Bundle.
			if ("scan_file".equals(method)) s_scanned.add(arg);
			return new Bundle();
		}
		public boolean onCreate() { return true; }
		/**
		 * The rest of the provider is inert: queries give null and writes change nothing.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static Activity open(String id) throws Exception {
		AppStart.useStandIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewer.class);
		intent.putExtra("id", id);
		intent.putExtra("title", "Pillar");
		Activity viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
		WebView web = (WebView)viewer.findViewById(R.id.viewer);
		// The shadow keeps what the viewer passes to loadData instead of rendering it; a non-null
		// value means the page was built.
		waitFor(() -> shadowOf(web).getLastLoadData() != null);
		return viewer;
	}

	private static String page(Activity viewer) {
		return shadowOf((WebView)viewer.findViewById(R.id.viewer)).getLastLoadData().data;
	}

	/** Opens the size dialog from the menu, checks its list and chooses one. */
	private static void choose(Activity viewer, int menu, int choice) {
		shadowOf(viewer).clickMenuItem(menu);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Image quality", shadowOf(dialog).getTitle());
		// Choice indexes follow this list: 0 Small, 1 Medium, 2 Large, 3 High quality jpg.
		assertArrayEquals(new CharSequence[] { "Small", "Medium", "Large", "High quality jpg" }, shadowOf(dialog).getItems());
		// clickOnItem selects the single-choice item; the positive button then confirms it, and
		// idle runs whatever the confirmation posts.
		shadowOf(dialog).clickOnItem(choice);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() throws Exception {
		// ProgressDialog is an AlertDialog too, so it is skipped; the first other dialog to appear
		// carries the result message.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void openShowsThePreviewLinkedToTheBiggestAndAllSizes() throws Exception {
		Activity viewer = open("pr2010009a");
		assertEquals("Pillar", viewer.getTitle());
		String page = page(viewer);
		// The preview is web.jpg, linked to full_jpg.jpg.
		assertTrue(page.contains("<a href=\"" + IMAGES + "full_jpg.jpg\"><img border=\"0\" src=\"" + IMAGES + "web.jpg\"></a>"));
		for (String size : new String[] { "small_web.jpg", "web.jpg", "large_web.jpg", "web_print.jpg", "pdf.pdf", "full_jpg.jpg", "full_tif.tif" }) {
			assertTrue(size, page.contains("<a href=\"" + IMAGES + size + "\">"));
		}
	}

	@Test
	public void onlyOneSizeIsThePreview() throws Exception {
		// With a single size, that size (here small_web.jpg) becomes the preview.
		String page = page(open("pr2012004b"));
		assertTrue(page.contains("src=\"http://imgsrc.hubblesite.org/hu/db/images/hs-2012-04-b-small_web.jpg\""));
	}

	@Test
	public void linkTapShowsThatImage() throws Exception {
		Activity viewer = open("pr2010009a");
		WebView web = (WebView)viewer.findViewById(R.id.viewer);
		// Calling the client directly stands for a tap on a link. true means the viewer handled
		// the url itself, and its new page shows that image alone, with no links.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, IMAGES + "large_web.jpg"));
		String page = page(viewer);
		assertTrue(page.contains("<p><img border=\"0\" src=\"" + IMAGES + "large_web.jpg\"></p>"));
		assertTrue(!page.contains("<a href"));
	}

	@Test
	public void saveDownloadsTheChosenSizeAndTellsTheMediaScanner() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// "media" is MediaStore's authority, so scan requests reach MediaStoreProvider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Activity viewer = open("pr2010009a");
		choose(viewer, R.id.menu_save, 3);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// Choice 3 is High quality jpg, so the file name is the last segment of its url:
		// hs-2010-09-a-full_jpg.jpg under hubble_space.
		File saved = new File(Environment.getExternalStorageDirectory(), "hubble_space/hs-2010-09-a-full_jpg.jpg");
		assertEquals("Image was saved to: " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		// The saved file must match the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/standin/images/hs-2010-09-a-full_jpg.jpg").toPath()),
				Files.readAllBytes(saved.toPath()));
		// The scan may be requested after the toast, so it is waited for separately.
		waitFor(() -> MediaStoreProvider.s_scanned.contains(saved.getAbsolutePath()));
	}

	@Test
	public void saveWithoutStorageSaysItCannot() throws Exception {
		Activity viewer = open("pr2010009a");
		// Storage is left unmounted here, so saving must refuse whatever size is chosen.
		choose(viewer, R.id.menu_save, 0);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Cannot save this image", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareImageOffersTheDownloadedFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity viewer = open("pr2010009a");
		// Choice 1 is Medium, so web.jpg is downloaded first and then offered.
		choose(viewer, R.id.menu_shareimg, 1);
		waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the SEND intent in EXTRA_INTENT.
		Intent send = (Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		File file = new File(Environment.getExternalStorageDirectory(), "hubble_space/hs-2010-09-a-web.jpg");
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The shared Uri must point to a file that was actually written, not just named.
		assertTrue(file.length() > 0);
	}

	@Test
	public void shareLinkOffersTheChosenLink() throws Exception {
		Activity viewer = open("pr2010009a");
		// Choice 2 is Large. The intent is read straight after choose, so sharing a link must
		// start the chooser without waiting for a download.
		choose(viewer, R.id.menu_sharelink, 2);
		Intent send = (Intent)shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(IMAGES + "large_web.jpg", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Pillar", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void setWallpaperSetsTheCurrentImage() throws Exception {
		Activity viewer = open("pr2010009a");
		shadowOf(viewer).clickMenuItem(R.id.menu_setwallpaper);
		assertEquals("Your wallpaper was set!", message());
		// The bitmap arrives through HostWallpaper, which replaces WallpaperManager.setBitmap.
		assertNotNull(HostWallpaper.s_bitmap);
	}

	@Test
	public void unknownImageHasNoSizesToChooseAndNoWallpaper() throws Exception {
		// The server has no files for this id, so it has no sizes.
		Activity viewer = open("pr1999001z");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(viewer).clickMenuItem(R.id.menu_save);
		// The same latest dialog as before means the save menu opened no size dialog.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(viewer).clickMenuItem(R.id.menu_setwallpaper);
		assertEquals("Sorry, there was an error. Cannot set this image as wallpaper", message());
	}

	@Test
	public void noIdShowsTheViewerWithoutAskingTheServer() throws Exception {
		// No extras: the viewer must still show its WebView and open no dialog, having no id to
		// ask about.
		Activity viewer = Robolectric.buildActivity(ImageViewer.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(viewer.findViewById(R.id.viewer).isShown());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	private static ProgressBar horizontalProgressBar(View view) {
		// Searches the view tree depth-first for the first determinate ProgressBar, giving null if
		// none. Indeterminate spinners are skipped, so the window's horizontal bar is found.
		if (view instanceof ProgressBar && !((ProgressBar)view).isIndeterminate()) return (ProgressBar)view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				ProgressBar found = horizontalProgressBar(((ViewGroup)view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void aboutMoreAppsBannerAndProgress() throws Exception {
		Activity viewer = open("pr2010009a");
		shadowOf(viewer).clickMenuItem(R.id.menuviewer_about);
		assertEquals("About", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		viewer.findViewById(R.id.btndivmob).performClick();
		// The viewer's more-apps button queries its own publisher, unlike the main screen's.
		assertEquals("market://search?q=pub:studioapps", shadowOf(viewer).getNextStartedActivity().getDataString());
		assertEquals("Ad", ((TextView)viewer.findViewById(R.id.ads)).getText());
		WebView web = (WebView)viewer.findViewById(R.id.viewer);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		shadowOf(Looper.getMainLooper()).idle();
		// The window progress scale runs from 0 to 10000, so 40 percent becomes 40 * 100 = 4000.
		assertEquals(4000, horizontalProgressBar(viewer.getWindow().getDecorView()).getProgress());
	}
}
