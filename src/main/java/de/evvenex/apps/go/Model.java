/*
 * Eagerly created singleton holding the shared PeerconnectionManager and main Activity; GoApp and
 * the media receiver read the manager here and treat null as no manager. Fields are plain,
 * unsynchronized references.
 */
package de.evvenex.apps.go;

import android.app.Activity;

import de.evvenex.apps.go.jingle.PeerconnectionManager;

public class Model {
	private static final String TAG = "GoVideo";
	private static Model instance = new Model();
	private PeerconnectionManager peerconnectionManager;
	private Activity mainActivity;
	
	private Model() {
		
	}
	
	public static Model getInstance() {
		return instance;
	}

	public PeerconnectionManager getPeerconnectionManager() {
		return peerconnectionManager;
	}

	public void setPeerconnectionManager(PeerconnectionManager peerconnectionManager) {
		this.peerconnectionManager = peerconnectionManager;
	}

	public Activity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	
}
