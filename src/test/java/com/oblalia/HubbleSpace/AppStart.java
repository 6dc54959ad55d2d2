/*
 * Shared start-up helpers for the tests, and a small printing test. useStandIn, startLauncher and
 * waitFor are reused by the other test classes. The proxy settings are JVM-wide system properties,
 * so any test that changes http.proxyPort must call useStandIn afterwards to point it back at the
 * shared server.
 */
package com.oblalia.HubbleSpace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The host's part of a start (mvn -q test -Dtest=AppStart): Robolectric starts the launcher activity
 * that the manifest names, with the stand-in server from stubs/ running and the JVM's proxy settings
 * pointing at it, waits for the first page, then prints the window title and each row's title.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/**
	 * Port of the shared server; 0 until useStandIn first starts it.
	 */
	private static int s_port = 0;

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		ListView list = (ListView)activity.findViewById(R.id.listview);
		System.out.println(activity.getTitle());
		// getChildCount counts only the rows laid out on screen, not every adapter item.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println(((TextView)list.getChildAt(i).findViewById(R.id.title)).getText());
		}
	}

	/** Starts the launcher activity against the stand-in server and waits for its first page. */
	static Activity launch() throws Exception {
		useStandIn();
		final Activity activity = startLauncher();
		// waitFor throws an AssertionError if the title never gains this prefix.
		waitFor(() -> activity.getTitle().toString().startsWith("Hubble Space - Page"));
		return activity;
	}

	/** Starts the launcher activity that the manifest names, as the host does. */
	static Activity startLauncher() throws Exception {
		// Asking the package manager for the launch intent makes the test follow whatever activity
		// the manifest marks as launcher, instead of naming a class.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives the activity through create, start and resume, so its start-up requests are
		// already under way on return.
		return Robolectric.buildActivity(main, intent).setup().get();
	}

	/** Starts the stand-in server once and points the JVM's proxy settings at it. */
	static void useStandIn() throws IOException {
		// The server is started only once; later calls just reset the two properties, which
		// restores them after tests that redirect the proxy.
		if (s_port == 0) {
			// Port 0 lets the OS choose a free port, which is then read back from the bound
			// address.
			s_port = StandInServer.start(new File("stubs/standin"), 0).getAddress().getPort();
		}
		// http.proxyHost applies only to http URLs, so only plain-http requests reach the server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s_port));
	}

	/** Runs the UI thread's tasks, its clock moving on, until done holds; fails after about 10 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 100 ms of looper time and 25 ms of real sleep: about 10 s of wall time and
		// 40 s of simulated clock.
		for (int i = 0; i < 400; i++) {
			// idleFor advances the paused main looper's clock and runs every task due, including
			// delayed posts. The sleep below gives background threads time to finish and post.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.getAsBoolean()) {
				// One more round after the condition holds lets work posted right after it, such
				// as list layout, run before the caller checks.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}
}
