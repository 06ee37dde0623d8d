/*
 * Callback through which a client receives the service once it is connected.
 */
package de.evvenex.apps.go;

public interface ServiceListener {

	void onServiceConnected(WebRtcXmppService service);
}
