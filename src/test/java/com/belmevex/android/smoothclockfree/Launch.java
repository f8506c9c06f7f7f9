/*
 * Starts Main from the launcher intent under Robolectric and drives it through create, start,
 * resume, pause, stop and destroy. At each stage it prints the URL last loaded into the web view,
 * then the class of each view in the main layout, and finally the log lines tagged "Ads" or
 * "SmoothClockFree". Nothing is asserted, so the run only shows behaviour.
 */
package com.belmevex.android.smoothclockfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The start: runs the app under Robolectric, its host here (mvn -q test -Dtest=Launch), and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.belmevex.android.smoothclockfree");
		System.out.println("Launcher intent: " + intent);
		// Only create() runs here, so the first URL printed is whatever onCreate loaded, before
		// resume loads anything over it.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).create();
		Main main = controller.get();
		WebView webView = main.findViewById(R.id.webview);
		System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());

		controller.start().resume().visible();
		LinearLayout layout = main.findViewById(R.id.mainLayout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			System.out.println("In mainLayout: " + layout.getChildAt(i).getClass().getSimpleName());
		}
		System.out.println("Sent on resume: " + shadowOf(webView).getLastLoadedUrl());

		controller.pause();
		// Idling the main looper runs work queued during pause, so a load posted by onPause shows
		// up in the next print.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Sent on pause: " + shadowOf(webView).getLastLoadedUrl());
		controller.stop().destroy();
		// ShadowLog holds every entry from this run, so filtering by tag drops framework and other
		// noise.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.equals("Ads") || item.tag.equals("SmoothClockFree")) {
				System.out.println("Log " + item.tag + ": " + item.msg);
			}
		}
	}
}
