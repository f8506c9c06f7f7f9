/*
 * Every test starts Main fresh from the launcher intent, keeps its activity, web view and the
 * object registered as the JavaScript interface "android", then calls into those. Results are read
 * through Robolectric shadows: the web view's last loaded URL, the started intents, the vibrator,
 * and the logs under "Ads" and "SmoothClockFree". Where Main may post work to the main thread,
 * tests call idle() before reading, so that work has run.
 */
package com.belmevex.android.smoothclockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** What Main does, started as the launcher starts it, under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private ActivityController<Main> controller;
	private Main main;
	private WebView webView;
	/**
	 * If Main registered nothing under "android", this is null and any test that calls it fails
	 * with a NullPointerException.
	 */
	private Main.AndroidJavaScriptInterface android;

	@Before
	public void launch() {
		controller = start();
		main = controller.get();
		webView = main.findViewById(R.id.webview);
		android = (Main.AndroidJavaScriptInterface) shadowOf(webView).getJavascriptInterface("android");
	}

	private static ActivityController<Main> start() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.belmevex.android.smoothclockfree");
		// setup() runs create, start, postCreate, resume and visible, so each test begins with the
		// activity fully shown.
		return Robolectric.buildActivity(Main.class, intent).setup();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only the most recent load is kept, so a test can see just the last URL, not the sequence
	 * that led to it.
	 */
	private String sent() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/**
	 * The log also holds entries from setup, such as the banner's resume, so callers compare only
	 * its tail.
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void launchShowsClockPageFullScreenAboveBanner() {
		// A second activity is built with create() only, because setup() on main has already
		// replaced the last URL with javascript:startClock().
		Main created = Robolectric.buildActivity(Main.class).create().get();
		WebView page = created.findViewById(R.id.webview);
		assertEquals("file:///android_asset/android.html", shadowOf(page).getLastLoadedUrl());
		assertEquals(0xFF303030, shadowOf(page).getBackgroundColor());

		Window window = main.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		int flags = window.getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		LinearLayout layout = main.findViewById(R.id.mainLayout);
		// Exactly two children, page first and banner second, so the banner sits below the clock.
		assertEquals(2, layout.getChildCount());
		assertSame(webView, layout.getChildAt(0));
		assertTrue(layout.getChildAt(1) instanceof AdView);
	}

	@Test
	public void clockAndBannerRunOnlyWhileShown() {
		// After setup, resume's startClock() is the last load; pausing must replace it with
		// stopClock().
		assertEquals("javascript:startClock()", sent());
		controller.pause();
		idle();
		assertEquals("javascript:stopClock()", sent());
		controller.stop().destroy();
		List<String> ads = logs("Ads");
		// The last three "Ads" entries must come in this order, one for each lifecycle step.
		assertEquals(List.of("banner resume", "banner pause", "banner destroy"), ads.subList(ads.size() - 3, ads.size()));
	}

	@Test
	public void settingsAreKeptAcrossStartsAndHandedBackEscaped() {
		android.storeValue("portrait", "1");
		android.storeValue("it's", "a \\ 'b'");
		android.storeValue("gone", "x");
		android.removeValue("gone");
		// The activity is torn down fully so the next start must read the settings back from
		// storage rather than from memory.
		controller.pause().stop().destroy();

		Main next = start().get();
		WebView nextPage = next.findViewById(R.id.webview);
		// getPreferences is tied to the activity class, so a new Main reads the same store the old
		// one wrote.
		SharedPreferences prefs = next.getPreferences(Context.MODE_PRIVATE);
		assertEquals("1", prefs.getString("portrait", null));
		assertFalse(prefs.contains("gone"));

		((Main.AndroidJavaScriptInterface) shadowOf(nextPage).getJavascriptInterface("android")).loadAll("cb");
		// The callbacks are expected in the "SmoothClockFree" log; only the last of them remains
		// visible as a loaded URL.
		idle();
		List<String> logged = logs("SmoothClockFree");
		assertTrue(logged.contains("javascript:cb('portrait','1')"));
		assertTrue(logged.contains("javascript:cb('it\\'s','a \\\\ \\'b\\'')"));
		assertFalse(logged.toString().contains("cb('gone'"));
		// A final call with no arguments is the last load, after one call for each stored pair.
		assertEquals("javascript:cb()", shadowOf(nextPage).getLastLoadedUrl());
	}

	private void pressBack() {
		// A full press, down then up, as a real key delivers it; idle then runs any load posted in
		// response.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void backKeyGoesToThePageOnlyWhileCancelled() {
		// While the key is cancelled, back becomes javascript:onBackKey() and the activity stays;
		// once cancelling is turned off, back finishes it.
		android.cancelBackKey(true);
		pressBack();
		assertEquals("javascript:onBackKey()", sent());
		assertFalse(main.isFinishing());

		android.cancelBackKey(false);
		pressBack();
		assertTrue(main.isFinishing());
	}

	@Test
	public void vibratesHalfASecond() {
		android.vibrate();
		assertEquals(500, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void tellsTheSdkLevel() {
		assertEquals(Build.VERSION.SDK_INT, android.getVersion());
	}

	@Test
	public void locksAndUnlocksPortrait() {
		android.lockPortrait();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		android.unlockPortrait();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
	}

	@Test
	public void interstitialShowsAndANewOneIsRequested() {
		// The InterstitialAd shown here calls its listener's onAdClosed inside show(), so the test
		// expects the show log followed at once by a fresh load.
		android.interstitial();
		idle();
		List<String> ads = logs("Ads");
		assertEquals(List.of("interstitial show", "interstitial load"), ads.subList(ads.size() - 2, ads.size()));
	}

	@Test
	public void fileLinksStayInTheWebViewOthersGoToAnApp() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A file URL returns true yet still loads in the same web view, and no activity is
		// started.
		assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/other.html"));
		assertEquals("file:///android_asset/other.html", sent());
		assertNull(shadowOf(main).getNextStartedActivity());

		for (String url : new String[] {"http://example.com/", "market://details?id=com.belmevex.android.smoothclockfree"}) {
			assertTrue(client.shouldOverrideUrlLoading(webView, url));
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(Uri.parse(url), started.getData());
		}
		assertEquals("file:///android_asset/other.html", sent());
	}

	@Test
	public void alertIsLoggedAndConfirmed() {
		final boolean[] confirmed = new boolean[1];
		// The receiver records the result, so confirmed[0] is true only if the client calls
		// confirm() rather than cancel().
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "file:///android_asset/android.html", "Hello", result));
		assertTrue(confirmed[0]);
		assertTrue(logs("SmoothClockFree").contains("Hello"));
	}

	@Test
	public void rotationMakesANewBanner() {
		LinearLayout layout = main.findViewById(R.id.mainLayout);
		// The old banner is kept so its identity can be compared after the change.
		AdView before = (AdView) layout.getChildAt(1);
		Configuration landscape = new Configuration(main.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The test expects the same activity instance to handle the change, so the layout read
		// before it is still the live one. Its old banner is destroyed, and two more "Ads" entries
		// follow that destroy.
		controller.configurationChange(landscape);

		assertSame(main, controller.get());
		assertEquals(2, layout.getChildCount());
		assertTrue(layout.getChildAt(1) instanceof AdView);
		assertNotSame(before, layout.getChildAt(1));
		List<String> ads = logs("Ads");
		assertEquals("banner destroy", ads.get(ads.size() - 3));
	}
}
