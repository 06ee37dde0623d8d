/*
 * Robolectric tests of calls. roomCall launches the welcome screen, presses start and waits for
 * the app's empty room. A FarSide then joins that room and calls the app's nick, and roomCall
 * returns the CallActivity once it opens. Each test drives the call with touches, keys, broadcasts
 * or sensor events and checks three things: the signaling statuses, the peer connection manager's
 * in-use flag, and what the far side reports through has. offerToTheAppsRoom instead sends a
 * session-initiate from a bare Smack connection, to test offers that fail. Private fields of app
 * objects are read by reflection through field.
 */
package de.evvenex.apps.go.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import de.evvenex.apps.go.AppDriver;
import de.evvenex.apps.go.AppTestBase;
import de.evvenex.apps.go.FarSide;
import de.evvenex.apps.go.GoApp;
import de.evvenex.apps.go.Model;
import de.evvenex.apps.go.ProsodyServer;
import de.evvenex.apps.go.R;
import de.evvenex.apps.go.jingle.EstosWebrtcSignaling;
import de.evvenex.apps.go.jingle.SdpConverter;
import de.evvenex.apps.go.jingle.WebRtcSignalingStatus;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.Jingle;
import org.jivesoftware.smackx.packet.JingleContent;
import org.jivesoftware.smackx.packet.JingleDescription;
import org.jivesoftware.smackx.packet.JingleSource;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;

/**
 * A room call between the app and a far side, its controls, its end, what ends it from outside
 * (timeout, network, Bluetooth), the proximity switch, an added source and the ICE servers.
 */
public class CallTest extends AppTestBase {
	/**
	 * JUnit makes a new instance for each test, so this holds only the current test's far sides;
	 * closeFarSides closes each after the test, also when it failed.
	 */
	private final List<FarSide> farSides = new ArrayList<FarSide>();
	/**
	 * Set when a test launches the welcome screen;
	 * remoteHangUpEndsTheCallScreenAndASecondCallWorks presses its start button again for the
	 * second call.
	 */
	private WelcomeActivity welcome;

	@After
	public void closeFarSides() {
		for (FarSide far : farSides) {
			far.close();
		}
	}

	/**
	 * The app joins a random room from GO and the far side, second in the room, calls it.
	 */
	private CallActivity roomCall() throws Exception {
		welcome = launch(new Intent(Intent.ACTION_MAIN));
		welcome.findViewById(R.id.button1).performClick();
		farCallsTheAppsRoom();
		// A one-element array because a lambda may only read effectively final locals; the poll
		// stores the activity in it while checking for it.
		CallActivity[] call = new CallActivity[1];
		// openCallActivity is retried for up to 5 s, since the call screen opens only after both
		// sides have set up.
		assertTrue(AppDriver.until(5000, () -> (call[0] = AppDriver.openCallActivity(welcome)) != null));
		return call[0];
	}

	/**
	 * Once the app waits in its room, a far side joins it and calls the app, and both establish.
	 */
	private void farCallsTheAppsRoom() throws Exception {
		// The far side must not join before the app's room exists; 15 s leaves time to connect to
		// the server and join.
		assertTrue(reaches(WebRtcSignalingStatus.JoinedEmptyRoom, 15000));
		FarSide far = farSide(null, true);
		// Index 0 of the recently used list is taken as the room the app has just joined.
		far.joinRoom(GoApp.getApp().getUserPreferences().getRecentlyUsed().get(0));
		// The callee is the room address, a slash and the app's nick, which is the user id parsed
		// from the app's own username.
		far.call(far.room.getRoom() + "/"
				+ EstosWebrtcSignaling.parseUserIdFromUsername(service.getSignaling().getUsername()));
		// The app reaching TransportSessionReady and the far side reporting "established" together
		// show that both ends finished the session.
		assertTrue(reaches(WebRtcSignalingStatus.TransportSessionReady, 20000));
		assertTrue(far.has("established"));
	}

	/**
	 * answer is passed to FarSide; declinedSessionGivesUnableToConnect passes false and rejects
	 * the request itself.
	 */
	private FarSide farSide(String resource, boolean answer) throws Exception {
		FarSide far = new FarSide(resource, answer);
		farSides.add(far);
		return far;
	}

	private static VideoStreamsView view() {
		return Model.getInstance().getPeerconnectionManager().getVideoStreamsView();
	}

	@Test
	public void roomCallShowsLocalAndRemoteVideo() throws Exception {
		CallActivity call = roomCall();
		assertTrue(Model.getInstance().getPeerconnectionManager().isInUse());
		assertTrue(farSides.get(0).pcm.isInUse());
		// The frames arrive asynchronously, so both endpoints are polled for up to 5 s.
		assertTrue(AppDriver.until(5000, () -> shown(VideoStreamsView.Endpoint.LOCAL) && shown(VideoStreamsView.Endpoint.REMOTE)));
		assertNotNull(service.getSignaling().getVideoSession());
		assertFalse(call.isFinishing());
	}

	@Test
	public void iceServersComeFromTheServersServicesAnswer() throws Exception {
		roomCall();
		// Both pc and its iceServers are private, so they are read by reflection.
		Object pc = field(Model.getInstance().getPeerconnectionManager(), "pc");
		// Compares the list's string form, so a change either in the server's answer or in the
		// element type's toString breaks this check.
		assertEquals("[stun:127.0.0.1:3478:udp[:]]", String.valueOf(field(pc, "iceServers")));
	}

	@Test
	public void controlsMuteSwitchSpeakerSendMessagesAndAskBeforeHangingUp() throws Exception {
		CallActivity call = roomCall();
		FarSide far = farSides.get(0);
		AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
		// A touch at (1,1) on the call screen opens the controls dialog.
		call.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// until is called here only for its waiting, with a condition that never holds; its result
		// is ignored, as in the other such calls below.
		AppDriver.until(0, () -> false);
		android.app.AlertDialog controls = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(controls.isShowing());
		// Each toggle is checked against the state read just before it, so the test holds whatever
		// the audio settings start as.
		boolean muted = audio.isMicrophoneMute();
		controls.findViewById(R.id.toggle_mic).performClick();
		assertEquals(!muted, audio.isMicrophoneMute());
		boolean speaker = audio.isSpeakerphoneOn();
		controls.findViewById(R.id.toggle_speaker).performClick();
		assertEquals(!speaker, audio.isSpeakerphoneOn());

		controls.findViewById(R.id.send_msg).performClick();
		android.app.AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(message).getView()).setText("hello far side");
		message.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.until(0, () -> false);
		// Sending the message also closes the controls dialog.
		assertFalse(controls.isShowing());
		// The far side records incoming chat as "message " followed by the body.
		assertTrue(far.has("message hello far side"));
		far.room.sendMessage("hello app");
		// The app shows an incoming room message as a toast in the form Message: "text".
		assertTrue(AppDriver.until(5000, () -> "Message: \"hello app\"".equals(ShadowToast.getTextOfLatestToast())));

		// Without a message service a toggle still refreshes its own button.
		Model.getInstance().getPeerconnectionManager().setMessageService(null);
		// The menu key reopens the controls, now without a message service.
		call.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.toggle_mic).performClick();
		// The second mic toggle brings the microphone back to the state read at the start.
		assertEquals(muted, audio.isMicrophoneMute());

		// The back key is consumed (returns true) and asks for confirmation instead of closing the
		// screen.
		assertTrue(call.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("End call", shadowOf(ask).getTitle());
		ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.until(5000, call::isFinishing));
		// "closed true" is what the far side records once the app has closed the session.
		assertTrue(far.has("closed true"));
	}

	@Test
	public void remoteHangUpEndsTheCallScreenAndASecondCallWorks() throws Exception {
		// Music is marked active before the call, so its pause and its later resume show up as
		// togglepause broadcasts.
		shadowOf((AudioManager) GoApp.getApp().getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
		CallActivity call = roomCall();
		// The baseline is taken after the call has started, so it already includes the toggle that
		// paused the music.
		long musicToggles = musicToggles();
		// The far side ends the session with the reason "bye".
		farSides.get(0).session.terminate("bye", false);
		assertTrue(AppDriver.until(5000, call::isFinishing));
		assertEquals("Call ended by remote", ShadowToast.getTextOfLatestToast());
		assertTrue(reaches(WebRtcSignalingStatus.None, 5000));
		assertFalse(Model.getInstance().getPeerconnectionManager().isInUse());

		// The 1.5 s wait gives any repeated resume time to arrive before the toggles are counted.
		AppDriver.until(1500, () -> false);
		// The music paused for the call plays again once, however often the call is closed.
		assertEquals(musicToggles + 1, musicToggles());
		// Clears the recorded statuses, so the second call is checked without the first call's
		// entries.
		statuses.clear();
		welcome.findViewById(R.id.button1).performClick();
		farCallsTheAppsRoom();
	}

	@Test
	public void declinedSessionGivesUnableToConnect() throws Exception {
		// The far side waits in its room before the app opens the invite link for it, and does not
		// answer by itself.
		FarSide far = farSide(null, false);
		far.joinRoom("declineroom");
		welcome = launch("https://localhost/chat/#declineroom");
		// Waits up to 20 s for the app's session request to reach the far side.
		assertTrue(AppDriver.until(20000, () -> !far.requests.isEmpty()));
		// The reject runs on its own thread while the test thread waits for the status; an
		// exception there ends only that thread and does not fail the test.
		Thread reject = new Thread(() -> {
			try {
				far.requests.get(0).reject();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		reject.start();
		assertTrue(reaches(WebRtcSignalingStatus.UnableToConnect, 10000));
		assertFalse(Model.getInstance().getPeerconnectionManager().isInUse());
	}

	@Test
	public void sourceAddShowsTheSecondRemoteStream() throws Exception {
		roomCall();
		// The added source has SSRC 4242, and its msid joins the stream label and the track label,
		// "screen" and "screenv0".
		JingleSource source = new JingleSource();
		source.setSsrc("4242");
		source.setCname("second");
		source.setMsid("screen screenv0");
		source.setMslabel("screen");
		source.setLabel("screenv0");
		JingleDescription description = new JingleDescription("video");
		description.setSsrc(source);
		JingleContent content = new JingleContent("initiator", "video");
		content.setDescription(description);
		List<JingleContent> contents = new ArrayList<JingleContent>();
		contents.add(content);
		// The far side signals a second video source on the established session with a source-add.
		farSides.get(0).session.sendJingle(Jingle.SOURCE_ADD, contents);
		// The app must draw this stream as a second remote endpoint, up to 10 s later.
		assertTrue(AppDriver.until(10000, () -> shown(VideoStreamsView.Endpoint.REMOTE_2)));
	}

	/**
	 * From GO the app waits in its room; a bare client that only acknowledges Jingle stanzas joins
	 * it and sends the app a session-initiate with the given contents.
	 */
	private XMPPConnection offerToTheAppsRoom(List<JingleContent> contents) throws Exception {
		welcome = launch(new Intent(Intent.ACTION_MAIN));
		welcome.findViewById(R.id.button1).performClick();
		assertTrue(reaches(WebRtcSignalingStatus.JoinedEmptyRoom, 15000));
		String nick = EstosWebrtcSignaling.parseUserIdFromUsername(service.getSignaling().getUsername());
		XMPPConnection far = new XMPPConnection(new ConnectionConfiguration(ProsodyServer.HOST, 5222));
		far.connect();
		far.loginAnonymously();
		// Every Jingle set the app sends gets an empty result and this client sends nothing else,
		// so no media ever flows to the app.
		far.addPacketListener(packet -> far.sendPacket(IQ.createResultIQ((IQ) packet)),
				packet -> packet instanceof Jingle && ((IQ) packet).getType() == IQ.Type.SET);
		// The room address is the room name followed by "@conference." and the server host.
		MultiUserChat room = new MultiUserChat(far, GoApp.getApp().getUserPreferences().getRecentlyUsed().get(0)
				+ "@conference." + ProsodyServer.HOST);
		room.join("silent");
		// Session id "silent1", with this connection's full address as the initiator.
		Jingle offer = new Jingle(Jingle.SESSION_INITIATE, "silent1", far.getUser());
		offer.setType(IQ.Type.SET);
		// Addressed to the app's occupant in the room, whose nick is the user id parsed from the
		// app's username.
		offer.setTo(room.getRoom() + "/" + nick);
		contents.forEach(offer::addContent);
		far.sendPacket(offer);
		return far;
	}

	@Test
	public void mediaTimeoutShowsItsDialogAndEndsTheCall() throws Exception {
		List<JingleContent> contents = new ArrayList<JingleContent>();
		// One audio m-line with ICE credentials and one SSRC is turned into Jingle contents, so
		// the offer itself is valid but the silent far side never completes a connection.
		new SdpConverter().sdpToJingle("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
				+ "m=audio 1 RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:silentufrag\r\n"
				+ "a=ice-pwd:silentpasswordsilentpass\r\na=sendrecv\r\na=mid:audio\r\n"
				+ "a=rtpmap:111 opus/48000/2\r\na=ssrc:7 cname:silent\r\n", contents);
		XMPPConnection far = offerToTheAppsRoom(contents);
		// Polls up to 20 s for the timeout dialog; the dialog may still be null at first.
		assertTrue(AppDriver.until(20000, () -> {
			android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && "Connection timeout".equals(shadowOf(dialog).getTitle());
		}));
		assertTrue(statuses.contains(WebRtcSignalingStatus.UnableToConnect));
		assertTrue(AppDriver.until(5000, () -> !Model.getInstance().getPeerconnectionManager().isInUse()));
		far.disconnect();
	}

	@Test
	public void anOfferWithoutMediaEndsInUnableToConnect() throws Exception {
		// An audio content without any description gives the app no media to set up.
		XMPPConnection far = offerToTheAppsRoom(Arrays.asList(new JingleContent("initiator", "audio")));
		assertTrue(reaches(WebRtcSignalingStatus.UnableToConnect, 5000));
		far.disconnect();
	}

	@Test
	public void lostNetworkShowsItsDialogAndStopsTheCall() throws Exception {
		CallActivity call = roomCall();
		// With no active network, the CONNECTIVITY_ACTION broadcast reads as losing the network in
		// the middle of the call.
		shadowOf((ConnectivityManager) call.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		call.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppDriver.until(0, () -> false);
		assertEquals("No network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(statuses.contains(WebRtcSignalingStatus.UnableToConnect));
		assertTrue(farSides.get(0).has("closed true"));
		assertFalse(Model.getInstance().getPeerconnectionManager().isInUse());
	}

	@Test
	public void bluetoothAudioDroppingThreeSecondsAfterConnectingHangsUp() throws Exception {
		CallActivity call = roomCall();
		// Audio connects and drops at once; a drop this soon after connecting must leave the call
		// running.
		headsetAudio(BluetoothHeadset.STATE_AUDIO_CONNECTED, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
		headsetAudio(BluetoothHeadset.STATE_AUDIO_DISCONNECTED, BluetoothHeadset.STATE_AUDIO_CONNECTED);
		assertTrue(Model.getInstance().getPeerconnectionManager().isInUse());
		headsetAudio(BluetoothHeadset.STATE_AUDIO_CONNECTED, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
		// A drop 3.2 s after connecting, later than the three seconds in the test's name, must end
		// the call.
		AppDriver.until(3200, () -> false);
		headsetAudio(BluetoothHeadset.STATE_AUDIO_DISCONNECTED, BluetoothHeadset.STATE_AUDIO_CONNECTED);
		assertTrue(farSides.get(0).has("closed true"));
		assertTrue(AppDriver.until(5000, call::isFinishing));
	}

	@Test
	public void headsetButtonDownHangsUp() throws Exception {
		CallActivity call = roomCall();
		// A volume key press and a hook release must not end the call; only the hook key going
		// down does.
		mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(Model.getInstance().getPeerconnectionManager().isInUse());
		mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(farSides.get(0).has("closed true"));
		assertTrue(AppDriver.until(5000, call::isFinishing));
	}

	private static long musicToggles() {
		// Counts every broadcast the app has sent whose command extra is togglepause.
		return shadowOf(GoApp.getApp()).getBroadcastIntents().stream()
				.filter(intent -> "togglepause".equals(intent.getStringExtra("command"))).count();
	}

	private static void headsetAudio(int state, int previous) {
		// Sends the new and the previous Bluetooth audio state, as the system broadcast carries
		// them.
		GoApp.getApp().sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
				.putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, previous));
		AppDriver.until(0, () -> false);
	}

	private static void mediaButton(int action, int key) {
		// Sent ordered with no receiver permission, carrying the key event as the system sends it.
		GoApp.getApp().sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)), null);
		AppDriver.until(0, () -> false);
	}

	@Test
	public void proximityNearTurnsVideoAndSpeakerOffAndFarRestoresThem() throws Exception {
		SensorManager sensors = (SensorManager) GoApp.getApp().getSystemService(Context.SENSOR_SERVICE);
		// The proximity sensor is added before the call starts, so the call screen can find it.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		CallActivity call = roomCall();
		AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
		// The speaker is switched on, so it can be seen going off and coming back.
		audio.setSpeakerphoneOn(true);
		// lMS is the manager's private local media stream; its first video track is checked.
		MediaStreamTrack video = ((MediaStream) field(Model.getInstance().getPeerconnectionManager(), "lMS")).videoTracks.get(0);

		// A near reading right after the call starts leaves video on.
		proximity(call, sensors, 0);
		assertTrue(video.enabled());
		AppDriver.until(5200, () -> false);
		// A second near reading 5.2 s later changes nothing at once: the speaker stays on.
		proximity(call, sensors, 0);
		assertTrue(audio.isSpeakerphoneOn());
		// Only after the main looper has run 3 s more are video and speaker both off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(video.enabled());
		assertFalse(audio.isSpeakerphoneOn());

		// A far reading of 5 turns both back on at once.
		proximity(call, sensors, 5);
		assertTrue(video.enabled());
		assertTrue(audio.isSpeakerphoneOn());
	}

	private static void proximity(CallActivity call, SensorManager sensors, float distance) {
		// The event carries the distance as its only value.
		call.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY))
				.setValues(new float[] { distance }).build());
		AppDriver.until(0, () -> false);
	}

	/**
	 * Whether the call screen's view holds a frame of the endpoint to draw.
	 */
	private static boolean shown(VideoStreamsView.Endpoint endpoint) {
		try {
			// frames is keyed by endpoint, so a key present means a frame is held for it.
			return ((Map<?, ?>) field(view(), "frames")).containsKey(endpoint);
		} catch (Exception e) {
			// Reflection throws checked exceptions, which are rethrown unchecked so callers inside
			// lambdas need no handling.
			throw new IllegalStateException(e);
		}
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the runtime class, so a field declared in a superclass
		// throws NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
