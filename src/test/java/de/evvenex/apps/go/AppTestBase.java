/*
 * Each test runs against a live prosody. startServer waits up to one second for GoApp to hand over
 * the service, and hooks the status listener onto its signaling so that statuses fills from the
 * first change. resetApp then undoes the statics in a set order: it stops any call on a worker
 * thread while the main looper keeps running, detaches the network listener, clears Model and puts
 * back the saved handler.
 */
package de.evvenex.apps.go;

import android.content.Intent;
import android.net.Uri;

import de.evvenex.apps.go.jingle.WebRtcSignalingStatus;
import de.evvenex.apps.go.ui.WelcomeActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts prosody and points the app at it, records the signaling status changes, and after each
 * test resets the app's statics that outlive it: the call, Model's references, the network
 * listeners and the uncaught exception handler that CallActivity replaces.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * A concurrent list, because the status listener may add from another thread while reaches
	 * reads it on the test thread.
	 */
	protected final List<WebRtcSignalingStatus> statuses = new CopyOnWriteArrayList<WebRtcSignalingStatus>();
	protected WebRtcXmppService service;
	private Thread.UncaughtExceptionHandler exceptionHandler;

	@Before
	public void startServer() throws Exception {
		exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		ProsodyServer.useForApp();
		GoApp.getApp().addServiceListener(connected -> {
			service = connected;
			connected.getSignaling().addStatusListener(statuses::add);
		});
		// If the service does not connect within the second, service stays null and resetApp skips
		// both signaling steps.
		AppDriver.until(1000, () -> service != null);
	}

	@After
	public void resetApp() {
		if (service != null && Model.getInstance().getPeerconnectionManager() != null) {
			// stop runs on its own thread so that AppDriver.until can keep idling the main looper;
			// called on this thread, it would hold the looper until it returned.
			Thread stop = new Thread(() -> service.getSignaling().stop(false));
			stop.start();
			// After ten seconds cleanup goes on even if stop has not returned.
			AppDriver.until(10000, () -> !stop.isAlive());
		}
		if (service != null) {
			NetworkStateChangedReceiver.removeListener(service.getSignaling());
		}
		Model.getInstance().setPeerconnectionManager(null);
		Model.getInstance().setMainActivity(null);
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
	}

	protected WelcomeActivity launch(Intent intent) {
		return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
	}

	protected WelcomeActivity launch(String link) {
		return launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	/**
	 * statuses is never cleared during a test, so a status reached earlier in the test still
	 * counts.
	 */
	protected boolean reaches(WebRtcSignalingStatus status, long timeoutMs) {
		return AppDriver.until(timeoutMs, () -> statuses.contains(status));
	}
}
