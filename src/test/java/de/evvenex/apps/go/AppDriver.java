package de.evvenex.apps.go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import de.evvenex.apps.go.ui.CallActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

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
	 * What the screen shows: the GO button's text and the title and message of the
	 * newest showing dialog of that screen.
	 */
	public static String screen(Activity activity) {
		String screen = activity.getClass().getSimpleName();
		Button go = (Button) activity.findViewById(R.id.button1);
		if (go != null) {
			screen += " [" + go.getText() + "]";
		}
		AlertDialog dialog = null;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			// The app builds each dialog on its own activity, which the dialog's theme wraps.
			if (shown instanceof AlertDialog && shown.isShowing()
					&& ((ContextWrapper) shown.getContext()).getBaseContext() == activity) {
				dialog = (AlertDialog) shown;
			}
		}
		if (dialog != null) {
			screen += " dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage();
		}
		return screen;
	}
}
