package de.evvenex.apps.go;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import de.evvenex.apps.go.ui.CallActivity;
import de.evvenex.apps.go.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn -q test -Dtest=GoAppRun [-Dgo.link=URL] [-Dgo.seconds=N]. It starts prosody,
 * points the app at it, launches WelcomeActivity (with the link, if given), keeps the main looper
 * running for the given seconds and prints the status changes and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class GoAppRun {
	@Test
	public void run() throws Exception {
		ProsodyServer.useForApp();
		String link = System.getProperty("go.link", "");
		long seconds = Long.parseLong(System.getProperty("go.seconds", "30"));
		Intent intent = link.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		GoApp.getApp().addServiceListener(service -> service.getSignaling()
				.addStatusListener(status -> System.out.println("GO status: " + status)));
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		Activity screen = welcome;
		String shown = "";
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			AppDriver.until(200, () -> false);
			if (screen.isFinishing()) {
				screen = welcome;
			}
			CallActivity call = AppDriver.openCallActivity(welcome);
			if (call != null) {
				screen = call;
			}
			String now = AppDriver.screen(screen);
			if (!now.equals(shown)) {
				shown = now;
				System.out.println("GO screen: " + now);
			}
		}
	}
}
