package de.evvenex.apps.go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import de.evvenex.apps.go.ui.CallActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Keeps Robolectric's paused main looper running while the app's worker threads wait on it, and
 * opens the call screen that WelcomeActivity starts, as the system would.
 */
public final class AppDriver {
	private AppDriver() {
	}

	/**
	 * Runs the main looper until the condition holds or the time is up; returns the condition.
	 */
	public static boolean until(long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/**
	 * Opens the CallActivity that the activity started, or returns null when it started none.
	 */
	public static CallActivity openCallActivity(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !CallActivity.class.getName().equals(intent.getComponent().getClassName())) {
			return null;
		}
		return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
	}

	/**
	 * What the screen shows: the GO button's text and the title and message of a showing dialog.
	 */
	public static String screen(Activity activity) {
		String screen = activity.getClass().getSimpleName();
		Button go = (Button) activity.findViewById(R.id.button1);
		if (go != null) {
			screen += " [" + go.getText() + "]";
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			screen += " dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage();
		}
		return screen;
	}
}
