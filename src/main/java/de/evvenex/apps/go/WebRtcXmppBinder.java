package de.evvenex.apps.go;

import android.os.Binder;

/**
 * Binder returned by a local service, so that a client bound in the same process gets the service
 * itself.
 */
public class WebRtcXmppBinder<S> extends Binder {
	private final S service;

	public WebRtcXmppBinder(S service) {
		this.service = service;
	}

	public S getService() {
		return service;
	}
}
