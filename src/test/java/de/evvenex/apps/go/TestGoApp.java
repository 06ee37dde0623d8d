package de.evvenex.apps.go;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;

import org.robolectric.Robolectric;

/**
 * Robolectric's application for every test: it plays the Android system's part. It grants the
 * manifest's Bluetooth permission, as an install would, and creates WebRtcXmppService and registers
 * its binder before GoApp.onCreate binds to it.
 */
public class TestGoApp extends GoApp {
	@Override
	public void onCreate() {
		shadowOf(this).grantPermissions(Manifest.permission.BLUETOOTH);
		WebRtcXmppService service = Robolectric.setupService(WebRtcXmppService.class);
		shadowOf(this).setComponentNameAndServiceForBindService(
				new ComponentName(this, WebRtcXmppService.class), service.onBind(null));
		super.onCreate();
	}
}
