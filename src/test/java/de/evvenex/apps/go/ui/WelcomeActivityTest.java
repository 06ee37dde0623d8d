/*
 * Robolectric tests of the start screen. Each test launches WelcomeActivity with a main intent,
 * extras or an invite link. It then checks the start button, the recently used rooms in user
 * preferences, the signaling statuses, and the dialogs, toasts and intents the activity produces.
 * preparedMenu runs onCreateOptionsMenu and then onPrepareOptionsMenu on a RoboMenu, so item
 * states can be read without a menu key.
 */
package de.evvenex.apps.go.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import de.evvenex.apps.go.AppDriver;
import de.evvenex.apps.go.AppTestBase;
import de.evvenex.apps.go.AppSettings;
import de.evvenex.apps.go.GoApp;
import de.evvenex.apps.go.MediaButtonIntentReceiver;
import de.evvenex.apps.go.Model;
import de.evvenex.apps.go.R;
import de.evvenex.apps.go.jingle.WebRtcSignalingStatus;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The welcome screen, its menu and the ways a call starts.
 */
public class WelcomeActivityTest extends AppTestBase {

	@Test
	public void launchShowsTheGoButtonWithItsFontAndTheMenu() {
		WelcomeActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		Button go = (Button) activity.findViewById(R.id.button1);
		assertEquals("start", go.getText().toString());
		// A typeface is set on the start button.
		assertNotNull(go.getTypeface());
		assertNotNull(service);
		// The media button receiver must be registered on the application context once the screen
		// is up.
		assertTrue(shadowOf(GoApp.getApp()).getRegisteredReceivers().stream()
				.anyMatch(wrapper -> wrapper.broadcastReceiver instanceof MediaButtonIntentReceiver));
		// With no recent calls saved, the last calls item is disabled.
		assertFalse(preparedMenu(activity).findItem(R.id.menu_last_calls).isEnabled());
	}

	@Test
	public void goJoinsARandomRoomAndOffersTheInvite() {
		WelcomeActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		activity.findViewById(R.id.button1).performClick();
		assertTrue(reaches(WebRtcSignalingStatus.JoinedEmptyRoom, 15000));
		// The 1 s wait lets the button text change after the room is joined.
		AppDriver.until(1000, () -> false);
		assertEquals("waiting for partner", ((Button) activity.findViewById(R.id.button1)).getText().toString());
		String room = GoApp.getApp().getUserPreferences().getRecentlyUsed().get(0);
		// A random room name is seven lowercase letters or digits.
		assertTrue(room.matches("[a-z0-9]{7}"));

		AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(invite.isShowing());
		// The invite dialog's neutral button starts a share intent.
		invite.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppDriver.until(0, () -> false);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text holds the invite link, with the room after '#'.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://localhost/chat/#" + room));
	}

	@Test
	public void voiceOnlyInviteMailCarriesTheVideoFlag() {
		// These extras start a voice-only room at once, without pressing start, and open a mail
		// chooser for the invite.
		WelcomeActivity activity = launch(new Intent(Intent.ACTION_MAIN).putExtra("VIDEO", false)
				.putExtra("EMAIL_ADDRESS", "friend@example.org"));
		assertTrue(reaches(WebRtcSignalingStatus.JoinedEmptyRoom, 15000));
		AppDriver.until(1000, () -> false);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started activity is a chooser, and the mail intent is wrapped in its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The '@' of the address is percent-encoded in the mailto URI.
		assertEquals(Uri.parse("mailto:friend%40example.org"), mail.getData());
		String room = GoApp.getApp().getUserPreferences().getRecentlyUsed().get(0);
		// v=0 before the room fragment marks the invite as voice-only.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(AppSettings.INVITE_ADDRESS + "?v=0#" + room));
	}

	@Test
	public void offlineGoShowsTheNoNetworkDialog() {
		WelcomeActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		activity.findViewById(R.id.button1).performClick();
		assertEquals("No network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// No ConnectingServer status means signaling never started after the network check failed.
		assertFalse(statuses.contains(WebRtcSignalingStatus.ConnectingServer));
	}

	@Test
	public void inviteLinkJoinsItsRoomOnItsHostAndASecondStartIsRefused() {
		// The chat server setting names a different host; the invite link's host must still be
		// used, as the username check below shows.
		AppSettings.XMPP_CHAT_SERVER = "go.vendor.example";
		// The link carries a nickname (n), voice-only (v=0) and waitforinvite=1, and its room is
		// after '#'.
		WelcomeActivity activity = launch("https://localhost/chat/?n=Bob&v=0&waitforinvite=1#linkroom");
		assertTrue(reaches(WebRtcSignalingStatus.JoinedEmptyRoom, 20000));
		assertEquals("linkroom", GoApp.getApp().getUserPreferences().getRecentlyUsed().get(0));
		assertFalse(Model.getInstance().getPeerconnectionManager().getUseVideo());
		assertTrue(service.getSignaling().getUsername().endsWith("@localhost/"
				+ GoApp.getApp().getUserPreferences().getSetting("resourceid")));
		// With waitforinvite set, no invite dialog may be showing.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null
				|| !ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Starting a direct call while the room session is active must be refused with a toast.
		launch(new Intent(Intent.ACTION_MAIN).putExtra("XMPP_ADDRESS", "someone@localhost"));
		AppDriver.until(1000, () -> false);
		assertEquals("A session is already active", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lastCallsAreKeptAndCalledAgain() {
		// 26 entries: room1, room0, then a1 to a24.
		List<String> saved = new ArrayList<String>(Arrays.asList("room1", "room0"));
		for (int i = 1; i <= 24; i++) {
			saved.add("a" + i + "@localhost");
		}
		GoApp.getApp().getUserPreferences().setRecentlyUsed(saved);
		WelcomeActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(preparedMenu(activity).findItem(R.id.menu_last_calls).isEnabled());
		shadowOf(activity).clickMenuItem(R.id.menu_last_calls);
		// The first item is room1, so the app joins that room again.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(reaches(WebRtcSignalingStatus.JoinedEmptyRoom, 15000));

		List<String> kept = GoApp.getApp().getUserPreferences().getRecentlyUsed();
		// After the call the list holds 19 or 20 entries: room1 stays first, room0 is gone and a1
		// follows directly.
		assertTrue(kept.size() >= 19 && kept.size() <= 20);
		assertEquals("room1", kept.get(0));
		assertFalse(kept.contains("room0"));
		assertEquals("a1@localhost", kept.get(1));
	}

	@Test
	public void customChatStartsTheTypedRoomOrARandomOne() {
		WelcomeActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		shadowOf(activity).clickMenuItem(R.id.menu_custom_chat);
		EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The surrounding spaces and capitals must be dropped, giving "myroom".
		input.setText(" MyRoom ");
		// The editor action submits the dialog, just as its button would.
		input.onEditorAction(0);
		assertTrue(reaches(WebRtcSignalingStatus.JoinedEmptyRoom, 15000));
		assertEquals("myroom", GoApp.getApp().getUserPreferences().getRecentlyUsed().get(0));

		shadowOf(activity).clickMenuItem(R.id.menu_custom_chat);
		// Confirming with an empty field starts a random room instead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait's result is ignored; the assert below checks the new first entry.
		AppDriver.until(15000, () -> !"myroom".equals(GoApp.getApp().getUserPreferences().getRecentlyUsed().get(0)));
		assertTrue(GoApp.getApp().getUserPreferences().getRecentlyUsed().get(0).matches("[a-z0-9]{7}"));
	}

	@Test
	public void feedbackMailAttachesTheLogFilesOrTellsThereIsNoMailApp() throws Exception {
		// A log file is written first, so the feedback mail has something to attach.
		File log = new File(GoApp.getApp().getLogDir(), "app.log");
		try (FileWriter writer = new FileWriter(log)) {
			writer.write("log line");
		}
		WelcomeActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		shadowOf(activity).clickMenuItem(R.id.menu_feedback);
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("feedback@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The log is attached as a file URI of its absolute path.
		assertEquals(Uri.parse("file://" + log.getAbsolutePath()), attached.get(0));

		// With activity checking on, Robolectric throws ActivityNotFoundException for an intent no
		// activity resolves, and the app must report this as a toast.
		shadowOf(GoApp.getApp()).checkActivities(true);
		shadowOf(activity).clickMenuItem(R.id.menu_feedback);
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void licenseScreenAndLinksOpen() {
		WelcomeActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		shadowOf(activity).clickMenuItem(R.id.menu_license);
		Intent license = shadowOf(activity).getNextStartedActivity();
		// Without an action bar the options menu is made only on a menu key press.
		ActivityController<LicenseActivity> screen = Robolectric.buildActivity(LicenseActivity.class, license);
		// The theme must be set before setup creates the screen.
		screen.get().setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		WebView page = (WebView) screen.setup().get().findViewById(R.id.htmlTextView);
		// The license page is loaded as HTML data and names the libraries used, Smack among them.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Smack"));

		shadowOf(activity).clickMenuItem(R.id.menu_product_family);
		assertEquals(Uri.parse("https://www.vendor.example/products/"), shadowOf(activity).getNextStartedActivity().getData());
		activity.findViewById(R.id.copyright).performClick();
		Intent copyright = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, copyright.getAction());
		assertEquals(Uri.parse("https://www.vendor.example/"), copyright.getData());
	}

	private static Menu preparedMenu(WelcomeActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}
}
