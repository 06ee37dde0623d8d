/*
 * Broadcast receiver registered by GoApp that reacts to Bluetooth SCO, headset connection, headset
 * audio and media-button broadcasts. When SCO drops during a call using Bluetooth audio, it
 * retries SCO up to a limit. A headset audio drop after at least 3 s of connection, or a hook or
 * stop key press, closes the active session through the PeerconnectionManager in Model. A static
 * flag records whether headset audio is connected, for reading through isAudioConnected.
 */
package de.evvenex.apps.go;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import de.evvenex.apps.go.jingle.PeerconnectionManager;

/**
 * Receive all Media intends available. Use to detect Bluetooth button click to close call
 *
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

	/**
	 * Static so the value is shared across receiver instances; only AUDIO_STATE_CHANGED broadcasts
	 * update it.
	 */
	private static boolean isAudioConnected = false;
	
	public MediaButtonIntentReceiver()
	{
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		if (intentAction.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
			Log.d(GoApp.TAG, "Bluetooth SCO Audio State updated: " + state);
			
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				// Recorded so the disconnect branch can tell a quick drop from a long-held link.
				lastScoConnectTime = System.currentTimeMillis();
				callModeChangeHandler.postDelayed(callModeChangeThread, 1500);
			} else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
				if (callModeChangeThread != null) {
					callModeChangeHandler.removeCallbacks(callModeChangeThread);
				}
				//has Bluetooth been sepparated?
				if (GoApp.getApp().isBluetoothEnabled() && Model.getInstance().getPeerconnectionManager() != null && Model.getInstance().getPeerconnectionManager().useBluetoothAudio() && scoReconnectCount < MAX_SCO_RECONNECTS) {
					scoReconnectCount++;
					Log.w(GoApp.TAG, "Trying Bluetooth SCO reconnect...");
					am.setBluetoothScoOn(true);
					am.startBluetoothSco();
				}
				
				// Resets the counter when the drop comes more than 1 s after the last connect.
				// Example: connect at 0 ms and drop at 500 ms keeps the count, so only rapid
				// connect-drop cycles approach the limit of 50.
				if (System.currentTimeMillis() - lastScoConnectTime > 1000) {
					scoReconnectCount = 0;
				}
			}
		} else if (intentAction.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
			int currentState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
			if (currentState == BluetoothHeadset.STATE_CONNECTED) {
				Log.d(GoApp.TAG, "Bluetooth Headset Connected");
			} else if (currentState == BluetoothHeadset.STATE_DISCONNECTED) {
				Log.d(GoApp.TAG, "Bluetooth Headset Disconnected");
			}
		} else if (intentAction.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
			int currentState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
			int lastState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
			Log.d(GoApp.TAG, "Bluetooth Headset Audio State Change. Current='" + currentState + "' Last='" + lastState + "'" );
			
			if (currentState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
				lastAudioConnectTime = System.currentTimeMillis();
				isAudioConnected = true;
			}
			
			if (currentState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
				isAudioConnected = false;
			}
			
			// Hangs up only on a connected-to-disconnected transition more than 3000 ms after the
			// connect; a drop 2000 ms after connecting is ignored.
			if (lastState == BluetoothHeadset.STATE_AUDIO_CONNECTED && currentState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && System.currentTimeMillis() - lastAudioConnectTime > 3000) {
				stopCall();
			}
		} else if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
			
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			if (event == null) {
			    return;
			}
			
			int action = event.getAction();
			// Acting only on ACTION_DOWN keeps one press from stopping the call twice on key up.
			if (action == KeyEvent.ACTION_DOWN) {
			    switch(event.getKeyCode()) {
			    	case KeyEvent.KEYCODE_HEADSETHOOK:
			    	case KeyEvent.KEYCODE_MEDIA_STOP:
			    		stopCall();
			    		break;
				}
			
			}
			// Aborts every media-button broadcast carrying a key event, handled key or not; a
			// missing event returned earlier without aborting.
			abortBroadcast();
		}
	}
	
	private int scoReconnectCount = 0;
	private  static int MAX_SCO_RECONNECTS = 50;
	
	private long lastScoConnectTime = 0;
	private long lastAudioConnectTime = 0;
	
	private Handler callModeChangeHandler = new Handler();
	
	/**
	 * Call when bluetooth SCO changes.
	 */
	private Runnable callModeChangeThread  = new Runnable() {
		@Override
		public void run() {
			AudioManager audioChange = (AudioManager)GoApp.getApp().getSystemService(Context.AUDIO_SERVICE);
		}	
	}; 
	
	/**
	 * Resets the SCO retry counter and closes the session only if a manager exists and is in use.
	 */
	private void stopCall() {
		Log.i(GoApp.TAG, "Detected Bluetooth Event to stop call");
		scoReconnectCount = 0;
		PeerconnectionManager pcm = Model.getInstance().getPeerconnectionManager();
		if (pcm != null && pcm.isInUse()) {
			pcm.doCloseSession();
		}
	}
	
	public static boolean isAudioConnected() {
		return isAudioConnected;
	}
}
