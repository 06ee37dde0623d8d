/*
 * Runs the screen of an ongoing call: it shows the video view, hands it to the shared
 * PeerconnectionManager taken from Model, and listens to that manager's events so that a
 * disconnect closes the screen. A touch on the view after half a second without touches, or the
 * menu key, opens a dialog of call controls whose buttons act on the system AudioManager. The
 * proximity sensor drives automatic hiding: a near reading queues a delayed task that turns off
 * video and speakerphone, and a far reading cancels it and restores what was turned off. Every way
 * out goes through disconnectAndExit, which closes the session and finishes the activity once.
 */
package de.evvenex.apps.go.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import de.evvenex.apps.go.GoApp;
import de.evvenex.apps.go.Model;
import de.evvenex.apps.go.R;
import de.evvenex.apps.go.jingle.PeerconnectionManager;

import java.util.Date;

import org.webrtc.IceCandidate;

public class CallActivity extends Activity implements PeerconnectionManager.PcEventListener, View.OnTouchListener, SensorEventListener
{

	private static final String TAG = "GoVideo";

	private VideoStreamsView vsv;
	/**
	 * One-element flag read and set on the UI thread in disconnectAndExit; once true, later calls
	 * do nothing, so doCloseSession and finish() run a single time.
	 */
	private final Boolean[] quit = new Boolean[]
	{ false };

	private AudioManager audioManager;

	private AlertDialog controlsDialog;

	private Toast logToast;

	private SensorManager sensorManager;

	private Sensor proximitySensor;

	/**
	 * Record only what the proximity logic turned off, so a far reading restores just those; a
	 * manual speaker toggle clears the audio flag.
	 */
	private boolean didAutoSwitchOffAudio = false;
	private boolean didAutoSwitchOffVideo = false;

	/**
	 * Created while the activity is built, so the delayed proximity task runs on that thread's
	 * looper.
	 */
	private Handler faceDetectionHandler = new Handler();

	// Kept as a single instance so that removeCallbacks can cancel a pending post
	private final Runnable faceDetectedThread = new Runnable()
	{
		@Override
		public void run()
		{
			// Video goes first; the speaker is then switched off and remembered, so moving the
			// phone away turns it back on.
			autoSwitchVideo(false);
			if (audioManager.isSpeakerphoneOn())
			{
				didAutoSwitchOffAudio = true;
				audioManager.setSpeakerphoneOn(false);
			}
		}
	};

	/**
	 * Time of onCreate; near readings within the first 5000 ms after it never schedule auto
	 * switching.
	 */
	private long createdAtTimeStamp = 0;

	/**
	 * MAX_VALUE until the first reading, so autoSwitchVideo(false) does nothing before any near
	 * event.
	 */
	private float lastProximity = Float.MAX_VALUE;

	/**
	 * Time of the previous touch, null before the first; compared in onTouch to space out dialog
	 * openings.
	 */
	private Date lastTouchEvent;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate - CallActivity");

		createdAtTimeStamp = System.currentTimeMillis();
		audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));

		// Stay always on, not only when video is streaming!
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The listener registered here is removed in onDestroy; devices without a proximity sensor
		// simply skip auto switching.
		sensorManager = (SensorManager) getSystemService(android.content.Context.SENSOR_SERVICE);
		if (sensorManager != null)
		{
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if (proximitySensor != null)
			{
				sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}

		// Replaces the process-wide default handler: an uncaught exception on any thread prints
		// its trace and ends the process with status -1.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread t, Throwable e)
			{
				e.printStackTrace();
				// Finish the whole app on crash
				System.exit(-1);
			}
		});

		// Falls back to 1x1 when no display is available.
		Point displaySize = new Point(1, 1);
		if (getWindowManager() != null && getWindowManager().getDefaultDisplay() != null)
		{
			getWindowManager().getDefaultDisplay().getSize(displaySize);
		}

		vsv = new VideoStreamsView(this, displaySize);

		// Configure remote video rendering
		PeerconnectionManager pcm = Model.getInstance().getPeerconnectionManager();
		// Remote rendering is set before the view is attached; with no manager the view keeps its
		// own default.
		if (pcm != null)
		{
			vsv.setRemoteVideo(pcm.hasRemoteVideo());
		}

		setContentView(vsv);

		if (pcm != null)
		{
			pcm.setVideoStreamsView(vsv);
			pcm.addListener(this);
			pcm.setOrientation(getWindowManager().getDefaultDisplay().getRotation());
			pcm.isInUse();
		}

		vsv.setOnTouchListener(this);
		// Closes the screen at once if there is no call to show.
		checkIfActive();
	}

	/**
	 * Called on create and on each resume, so coming back to a screen whose call has ended
	 * finishes it.
	 */
	private void checkIfActive()
	{
		PeerconnectionManager pcm = Model.getInstance().getPeerconnectionManager();
		if (pcm == null || !pcm.isInUse())
		{
			disconnectAndExit();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Re-enables video on resume; a true argument always passes the proximity check in
		// autoSwitchVideo.
		autoSwitchVideo(true);
		checkIfActive();
	}

	@Override
	public void onDestroy()
	{
		if (sensorManager != null)
		{
			if (proximitySensor != null)
			{
				sensorManager.unregisterListener(this);
			}
		}

		if (vsv != null)
		{
			vsv.onPause();
		}
		// Cancels a pending proximity task so it cannot act after destruction.
		faceDetectionHandler.removeCallbacks(faceDetectedThread);

		super.onDestroy();
	}

	// Poor-man's assert(): die with |msg| unless |condition| is true.
	private static void abortUnless(boolean condition, String msg)
	{
		if (!condition)
		{
			throw new RuntimeException(msg);
		}
	}

	private void logAndToast(String msg)
	{
		Log.d(TAG, msg);
		if (logToast != null)
		{
			// The previous toast is cancelled so messages replace each other instead of queueing.
			logToast.cancel();
		}
		logToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		logToast.show();
	}

	private void disconnectAndExit()
	{
		if (!isFinishing() && controlsDialog != null)
		{
			if (controlsDialog.isShowing())
			{
				try
				{
					controlsDialog.cancel();
				}
				catch (IllegalArgumentException ex)
				{
					Log.e(TAG, "Failed to cancel controls-dialog.", ex);
				}
			}
		}

		// Closing the session and finish() are posted to the UI thread, so callers on any thread
		// end there.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (quit[0])
				{
					// Guards against repeated calls from hang-up, the back prompt, a remote
					// disconnect and checkIfActive.
					if (!quit[0])
					{
						quit[0] = true;
						PeerconnectionManager pcm = Model.getInstance().getPeerconnectionManager();
						if (pcm != null)
						{
							pcm.doCloseSession();
							// Detaches the view so the manager no longer renders into it.
							pcm.setVideoStreamsView(null);
						}

						// This kills the activity, will trigger onDestroy on android lifecycle!
						finish();
					}
				}
			}
		});
	}

	/**
	 * Opens only if no dialog is showing and video was not auto-disabled, so a touch while the
	 * phone is at the ear does nothing.
	 */
	private void showControlsDialog()
	{
		if (controlsDialog == null || !controlsDialog.isShowing())
		{
			if (!didAutoSwitchOffVideo)
			{

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				@SuppressLint("InflateParams")
				View adbView = getLayoutInflater().inflate(R.layout.video_control,
						null);
				refreshControlDisplay(adbView);
				builder.setView(adbView);
				controlsDialog = builder.create();
				controlsDialog.show();
			}
		}
	}

	public void onHangUpClicked(View v)
	{
		disconnectAndExit();
	}

	public void onToggleSpeakerClicked(View v)
	{
		// Stores the new speaker state before flipping it; clearing didAutoSwitchOffAudio keeps a
		// later far reading from overriding the choice. The clicked button is passed to
		// refreshControlDisplay, and findViewById on a view matches that view itself, so only that
		// button is refreshed.
		GoApp.LOUDSPEAKER_AUTO_ENABLE = !audioManager.isSpeakerphoneOn();
		audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
		didAutoSwitchOffAudio = false;
		refreshControlDisplay(v);
	}

	public void onToggleMicClicked(View v)
	{
		audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
		refreshControlDisplay(v);
	}

	/**
	 * OK sends the typed text through the manager and closes the prompt; the controls dialog is
	 * closed once the prompt is up.
	 */
	public void onSendMessageClicked(View v)
	{
		AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setHint(R.string.message);
		messageDialogBuilder.setView(input);
		messageDialogBuilder
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						hideKeyboard();
						String msg = input.getText().toString();
						Model.getInstance().getPeerconnectionManager().sendMessage(msg);
						dialog.cancel();
					}
				});
		messageDialogBuilder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
					}
				});
		messageDialogBuilder.show();
		if (controlsDialog != null && controlsDialog.isShowing())
		{
			controlsDialog.cancel();
		}
	}

	/**
	 * Each button is looked up in the given view and skipped if absent. Mic checked means not
	 * muted; speaker checked means speaker on. The message button is hidden when the manager has
	 * no message service, and this method never shows it again.
	 */
	private void refreshControlDisplay(View view)
	{
		if (view != null)
		{
			ToggleButton btnMic = (ToggleButton) view.findViewById(R.id.toggle_mic);
			if (btnMic != null)
			{
				btnMic.setChecked(!audioManager.isMicrophoneMute());
				if (audioManager.isMicrophoneMute())
				{
					btnMic.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.e_mikro_aus, 0, 0);
				}
				else
				{
					btnMic.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.e_mikro_an, 0, 0);
				}
			}
			ToggleButton btnSpeaker = (ToggleButton) view.findViewById(R.id.toggle_speaker);
			if (btnSpeaker != null)
			{
				btnSpeaker.setChecked(audioManager.isSpeakerphoneOn());
				if (audioManager.isSpeakerphoneOn())
				{
					btnSpeaker.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.e_lautsprecher_an, 0, 0);
				}
				else
				{
					btnSpeaker.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.e_lautsprecher_aus, 0, 0);
				}
			}
			Button btnMsg = (Button) view.findViewById(R.id.send_msg);
			if (btnMsg != null && !Model.getInstance().getPeerconnectionManager().hasMessageService())
			{
				btnMsg.setVisibility(View.GONE);
			}
		}
	}

	private void hideKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null && getCurrentFocus() != null)
		{
			inputMethodManager.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without adding items, so the menu key is left to onKeyDown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean consumed = true;
		// Menu opens the controls, back asks before hanging up; both are consumed, other keys go
		// to default handling.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_MENU:
			showControlsDialog();
			break;

		case KeyEvent.KEYCODE_BACK:
			askForExit();
			break;

		default:
			consumed = false;
			break;
		}
		return consumed;
	}

	private void askForExit()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.stop_chat_title));
		builder.setMessage(getString(R.string.stop_chat_prompt));
		builder.setCancelable(true);
		builder.setNegativeButton(getResources().getText(R.string.cancel), null);
		builder.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				disconnectAndExit();
			}
		});
		builder.show();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		Date now = new Date();
		// Example: touches at 0, 300 and 900 ms; the first opens the dialog, the second is 300 ms
		// after the previous and is skipped, the third is 600 ms after it and opens again. Every
		// event is consumed.
		if (this.lastTouchEvent == null || lastTouchEvent.getTime() + 500 < now.getTime())
		{

			CallActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					CallActivity.this.showControlsDialog();
				}
			});
		}
		this.lastTouchEvent = now;
		return true;
	}

	/*-------------- Listener of peer connection manager -------------*/

	@Override
	public void onIceCandidateFound(IceCandidate candidate)
	{
		// nothing to do here
	}

	@Override
	public void onDisconnected(boolean byRemote)
	{
		disconnectAndExit();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		Log.d(TAG, "Proximity accuracy: " + accuracy);
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY && event.values.length > 0)
		{
			this.lastProximity = event.values[0];
			Log.d(TAG, "Proximity change: " + event.values[0]);
			// Only exactly 0 counts as near; any other value is treated as far.
			if (event.values[0] == 0)
			{
				if (System.currentTimeMillis() - createdAtTimeStamp > 5000)
				{
					// Switch off only if the proximity is still near after 3 s
					faceDetectionHandler.postDelayed(faceDetectedThread, 3000);
				}
			}
			else
			{
				// A far reading cancels a pending task and restores only what the proximity logic
				// turned off.
				faceDetectionHandler.removeCallbacks(faceDetectedThread);
				if (didAutoSwitchOffAudio && !audioManager.isSpeakerphoneOn())
				{
					audioManager.setSpeakerphoneOn(true);
				}
				if (didAutoSwitchOffVideo)
				{
					autoSwitchVideo(true);
				}
			}
		}
	}

	/**
	 * Enabling always applies; disabling applies only if the latest reading is still 0 when the
	 * posted runnable runs. It sets didAutoSwitchOffVideo, the manager's video track, closes menus
	 * and the controls dialog, and hides or shows the window; errors while changing the window are
	 * logged, not rethrown.
	 */
	private void autoSwitchVideo(final boolean enableVideoOption)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (enableVideoOption || lastProximity == 0)
				{
					Log.d(TAG, "Auto Switching Video to: " + enableVideoOption + " (delayed proximity event)");
					didAutoSwitchOffVideo = !enableVideoOption;
					Model.getInstance().getPeerconnectionManager().setVideoTrackEnabled(enableVideoOption);
					try
					{
						if (!isFinishing())
						{
							closeContextMenu();
							closeOptionsMenu();
							if (controlsDialog != null && controlsDialog.isShowing())
							{
								controlsDialog.cancel();
							}
							setVisible(enableVideoOption);
						}
					}
					catch (Exception ex)
					{
						Log.e(TAG, "Failed to set view visibility to " + enableVideoOption, ex);
					}
				}
			}
		});
	}

	/**
	 * Connecting, remote accept and media timeouts need no action on this screen.
	 */
	@Override
	public void onConnected()
	{
	}

	@Override
	public void onRemoteAccept()
	{
	}

	@Override
	public void onMediaTimeoutOccured()
	{
	}

}
