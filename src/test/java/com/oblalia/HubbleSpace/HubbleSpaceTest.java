/*
 * Drives the main screen from the launcher activity against the local server. Each test advances
 * the main looper with waitFor until the title names the expected page, then checks the spinner,
 * rows, thumbnails, buttons, menu or started intents. Tests that break the network point
 * http.proxyPort at a closed port or at another server, and restore it in finally through
 * useStandIn, because the property is JVM-wide and later tests rely on it.
 */
package com.oblalia.HubbleSpace;

import static com.oblalia.HubbleSpace.AppStart.launch;
import static com.oblalia.HubbleSpace.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

/** The main screen's jobs, from the launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HubbleSpaceTest {

	private static String title(int page) {
		// The "/3" assumes the default catalogue makes three pages, as the start test checks.
		// Example: title(2) gives "Hubble Space - Page 2/3".
		return "Hubble Space - Page " + page + "/3";
	}

	private static void pick(Activity activity, int page) throws Exception {
		((Spinner)activity.findViewById(R.id.spinner)).setSelection(page - 1);
		waitFor(() -> activity.getTitle().equals(title(page)));
	}

	private static int closedPort() throws Exception {
		// Binds any free port and closes the socket at once, leaving a port that should refuse
		// connections, so requests sent through it as a proxy fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs 100 ms of looper time so the click's handlers and anything they post have run
		// before the test checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void startListsARandomPageWithThumbnails() throws Exception {
		Activity activity = launch();
		Spinner spinner = (Spinner)activity.findViewById(R.id.spinner);
		assertEquals(3, spinner.getCount());
		assertEquals("3", spinner.getItemAtPosition(2));
		// The start page is random, so every expectation is computed from the spinner's selection.
		int page = spinner.getSelectedItemPosition() + 1;
		assertEquals(title(page), activity.getTitle());
		List<String> catalogue = Files.readAllLines(new File("stubs/standin/catalogue.txt").toPath());
		ListView list = (ListView)activity.findViewById(R.id.listview);
		assertEquals(3, list.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(catalogue.get((page - 1) * 3 + i).split("\t")[1],
					((TextView)list.getChildAt(i).findViewById(R.id.title)).getText());
			ImageView thumbnail = (ImageView)list.getChildAt(i).findViewById(R.id.thumbnail);
			// default_pic is 64 pixels wide, the served thumbnails 8
			waitFor(() -> ((BitmapDrawable)thumbnail.getDrawable()).getBitmap().getWidth() == 8);
		}
	}

	@Test
	public void aSinglePageIsLoadedAtStart() throws Exception {
		// with one page the random start page is page 1, which the spinner already shows
		File dir = Files.createTempDirectory("onepage").toFile();
		List<String> catalogue = Files.readAllLines(new File("stubs/standin/catalogue.txt").toPath());
		// Three lines make one page: (3 + 3 - 1) / 3 = 1 in the server's page count.
		Files.write(new File(dir, "catalogue.txt").toPath(), catalogue.subList(0, 3));
		HttpServer server = StandInServer.start(dir, 0);
		// useStandIn sets the proxy host and starts the shared server; the next line then
		// redirects the port to this one-page server.
		AppStart.useStandIn();
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			Activity activity = AppStart.startLauncher();
			waitFor(() -> activity.getTitle().equals("Hubble Space - Page 1/1"));
			assertEquals(3, ((ListView)activity.findViewById(R.id.listview)).getCount());
		} finally {
			// Restores the shared server's port before this temporary server stops.
			AppStart.useStandIn();
			server.stop(0);
		}
	}

	@Test
	public void aPageThatFailsToLoadShowsNoRowsOfTheLastPage() throws Exception {
		Activity activity = launch();
		// Chooses page 1 when the start is page 3 (position 2), and page 3 otherwise, so the pick
		// always changes the page.
		int other = ((Spinner)activity.findViewById(R.id.spinner)).getSelectedItemPosition() == 2 ? 1 : 3;
		// The title is still expected to change to the picked page. The list must then be empty
		// rather than keep the previous page's rows.
		System.setProperty("http.proxyPort", String.valueOf(closedPort()));
		try {
			pick(activity, other);
			// getCount reads the adapter, so rows that are not laid out count too.
			assertEquals(0, ((ListView)activity.findViewById(R.id.listview)).getCount());
		} finally {
			AppStart.useStandIn();
		}
	}

	@Test
	public void spinnerPickLoadsThatPage() throws Exception {
		Activity activity = launch();
		int other = ((Spinner)activity.findViewById(R.id.spinner)).getSelectedItemPosition() == 2 ? 1 : 3;
		pick(activity, other);
		assertEquals(3, ((ListView)activity.findViewById(R.id.listview)).getCount());
	}

	@Test
	public void backAndNextStayWithinThePages() throws Exception {
		Activity activity = launch();
		// From page 1, back must not leave the range, so the next click lands on page 2. At page
		// 3, next must likewise stay, so back lands on 2.
		pick(activity, 1);
		click(activity, R.id.btnback);
		click(activity, R.id.btnnext);
		waitFor(() -> activity.getTitle().equals(title(2)));
		click(activity, R.id.btnnext);
		waitFor(() -> activity.getTitle().equals(title(3)));
		click(activity, R.id.btnnext);
		click(activity, R.id.btnback);
		waitFor(() -> activity.getTitle().equals(title(2)));
	}

	@Test
	public void randomLoadsARandomPage() throws Exception {
		Activity activity = launch();
		Spinner spinner = (Spinner)activity.findViewById(R.id.spinner);
		int before = spinner.getSelectedItemPosition();
		// Up to 20 clicks, since a single random pick may land on the current page again.
		for (int i = 0; i < 20 && spinner.getSelectedItemPosition() == before; i++) {
			click(activity, R.id.btnrandom);
		}
		assertNotEquals(before, spinner.getSelectedItemPosition());
		waitFor(() -> activity.getTitle().equals(title(spinner.getSelectedItemPosition() + 1)));
	}

	@Test
	public void rowTapOpensTheViewer() throws Exception {
		Activity activity = launch();
		ListView list = (ListView)activity.findViewById(R.id.listview);
		HubbleImage image = (HubbleImage)list.getItemAtPosition(1);
		// performItemClick takes the view, position and id; the id is 1 because getItemId returns
		// the position.
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Robolectric records the intent the activity asked to start rather than launching it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), intent.getComponent().getClassName());
		assertEquals(image.id, intent.getStringExtra("id"));
		assertEquals(image.title, intent.getStringExtra("title"));
	}

	@Test
	public void parserFillsEachFieldFromItsTag() throws Exception {
		Activity activity = launch();
		pick(activity, 1);
		HubbleImage image = (HubbleImage)((ListView)activity.findViewById(R.id.listview)).getItemAtPosition(0);
		// Image urls of pr2010009a on the local image host.
		String images = "http://imgsrc.hubblesite.org/hu/db/images/hs-2010-09-a-";
		assertEquals("pr2010009a", image.id);
		assertEquals("Pillar of gas and dust in a star-forming nebula", image.title);
		assertEquals(images + "web.jpg", image.link);
		assertEquals(images + "small_web.jpg", image.thumb);
		assertEquals(images + "small_web.jpg", image.small);
		assertEquals(images + "web.jpg", image.medium);
		assertEquals(images + "large_web.jpg", image.large);
		assertEquals(images + "full_jpg.jpg", image.hight_quality_jpg);
		// tags the item does not have
		assertEquals("", image.pdf);
		assertEquals("", image.large_with_title);
		assertEquals("", image.hight_quality_tif);
	}

	@Test
	public void aboutMenuShowsTheAboutDialog() throws Exception {
		Activity activity = launch();
		// clickMenuItem calls the activity's options-menu handler directly, without opening a
		// menu.
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertEquals("About", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void moreAppsOpensTheMarketElseTheWebLink() throws Exception {
		Activity activity = launch();
		// By default Robolectric lets startActivity succeed for any intent, so the market URI is
		// taken first.
		click(activity, R.id.btndivmob);
		assertEquals("market://search?q=pub:examplepub", shadowOf(activity).getNextStartedActivity().getDataString());
		// a device with no market app, only a browser
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// Implicit startActivity intents match only filters that include CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
		click(activity, R.id.btndivmob);
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("http://"));
	}

	@Test
	public void adBannerIsLoaded() throws Exception {
		Activity activity = launch();
		// The AdView class used here shows "Ad" only once loadAd runs, so this checks that loadAd
		// was called.
		assertEquals("Ad", ((TextView)activity.findViewById(R.id.ads)).getText());
	}

	@Test
	public void noServerGivesNoPages() throws Exception {
		AppStart.useStandIn();
		System.setProperty("http.proxyPort", String.valueOf(closedPort()));
		try {
			// Started without launch's wait, because no page title ever appears when every request
			// fails.
			Activity activity = AppStart.startLauncher();
			// A dialog is expected to be shown at start and dismissed after the failed request;
			// getLatestDialog being null would fail here.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			Spinner spinner = (Spinner)activity.findViewById(R.id.spinner);
			// With no page count there is no spinner adapter. A random click then selects nothing
			// (-1 is INVALID_POSITION), and the title stays the bare app name.
			assertNull(spinner.getAdapter());
			click(activity, R.id.btnrandom);
			assertEquals(-1, spinner.getSelectedItemPosition());
			assertEquals("Hubble Space", activity.getTitle());
		} finally {
			AppStart.useStandIn();
		}
	}
}
