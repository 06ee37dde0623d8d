/*
 * Most tests here are plain unit checks. rotationFor is the exception: it runs a real offer on
 * PeerconnectionManager with a single shadow camera, turns the display, and reads the private
 * capturer field by reflection.
 */
package de.evvenex.apps.go.jingle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;

import de.evvenex.apps.go.AppDriver;
import de.evvenex.apps.go.jingle.codecs.CodecContainer;
import de.evvenex.apps.go.jingle.codecs.WebRtcCodecContainerFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smackx.jingle.media.JingleMediaSession;
import org.jivesoftware.smackx.jingle.media.PayloadType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * The public helpers: TURN credentials, codec containers and the camera orientation, and the media
 * manager's session listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {

	@Test
	public void hmacSha1GivesTheKnownBase64Value() {
		// The expected string is the fixed output for this message and key.
		assertEquals("3nybhbi3iqa8ino29wqQcBydtNk=",
				EstosTurnCredentials.hmacSha1("The quick brown fox jumps over the lazy dog", "key"));
		EstosTurnCredentials.TurnCredentials credentials = EstosTurnCredentials.getEstosCrendetial("key");
		// The password is the HMAC of the username, made with the same key.
		assertEquals(EstosTurnCredentials.hmacSha1(credentials.username, "key"), credentials.password);
		// The username is the creation time in seconds since the epoch; five seconds of slack
		// allow for a slow run.
		assertTrue(Math.abs(Long.parseLong(credentials.username) - System.currentTimeMillis() / 1000) < 5);
	}

	@Test
	public void codecContainersParseAndOrderPayloads() {
		// The test expects the entry without an id ("lonely") to be dropped. The name is the text
		// before the space, so "VP8:100", and the id is read from after the colon, giving 126 for
		// "H264:126".
		CodecContainer video = WebRtcCodecContainerFactory.createVideoCodecContainer(
				new String[] { "VP8:100 90000", "lonely", "H264:126 90000" });
		assertEquals(2, video.getPayloads().size());
		assertEquals("VP8:100", video.getPayloads().get(0).getName());
		assertEquals(126, video.getPayloads().get(1).getId());
		// No priority list was given, so the prioritised list is empty.
		assertTrue(video.getPriorisedPayloads().isEmpty());

		List<PayloadType> payloads = Arrays.asList(new PayloadType(111, "opus", 2, 48000),
				new PayloadType(0, "PCMU", 1, 8000), new PayloadType(8, "PCMA", 1, 8000));
		// Of the indices 2, 5, 0 and -1, only 2 and 0 fall within the three payloads. The expected
		// result is PCMA then opus, so indices out of range are dropped and the given order is
		// kept.
		CodecContainer audio = new CodecContainer(payloads, Arrays.asList(2, 5, 0, -1));
		assertEquals(Arrays.asList(payloads.get(2), payloads.get(0)), audio.getPriorisedPayloads());
		// Id 0 is PCMU at index 1, so a matching id wins over the name. Id 99 matches nothing, so
		// the name opus is used and index 0 comes back. With neither an id nor a name matching,
		// the result is -1.
		assertEquals(1, audio.findBestIndex(0, "opus"));
		assertEquals(0, audio.findBestIndex(99, "opus"));
		assertEquals(-1, audio.findBestIndex(99, "G722"));
	}

	@Test
	public void mediaManagerTellsItsListenersOfANewSession() {
		// Nulls are enough here, because only the notification of the listener is checked.
		SdpMediaManager manager = new SdpMediaManager(null, null, "audio");
		List<JingleMediaSession> created = new ArrayList<JingleMediaSession>();
		manager.addListener(created::add);
		// The listener receives exactly the session that createMediaSession returned, and only
		// once.
		assertEquals(Arrays.asList(manager.createMediaSession(null, null, null, null)), created);
	}

	@Test(expected = NumberFormatException.class)
	public void codecContainerRejectsANonNumericId() {
		WebRtcCodecContainerFactory.createAudioCodecContainer(new String[] { "opus:x 48000" });
	}

	@Test
	public void orientationBecomesTheCapturersRotationCode() throws Exception {
		// The cases are a front camera and a back camera, the back one at two display rotations.
		// Each expected code is the "rotation N" text that the capturer's description shows.
		assertEquals("rotation 0", rotationFor(Camera.CameraInfo.CAMERA_FACING_FRONT, 270, 1));
		assertEquals("rotation 10", rotationFor(Camera.CameraInfo.CAMERA_FACING_BACK, 90, 3));
		assertEquals("rotation 5", rotationFor(Camera.CameraInfo.CAMERA_FACING_BACK, 90, 0));
	}

	/**
	 * Opens a call's media with one camera and turns the display, giving the capturer's rotation.
	 */
	private String rotationFor(int facing, int sensorDegrees, int displayRotation) throws Exception {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = sensorDegrees;
		// The list is cleared first, so camera 0 is the only camera.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, info);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PeerconnectionManager pcm = new PeerconnectionManager(activity);
		// doOffer and close run on worker threads while until keeps the main looper idling; each
		// gets five seconds.
		Thread offer = new Thread(pcm::doOffer);
		offer.start();
		AppDriver.until(5000, () -> !offer.isAlive());
		// The orientation is set after the offer, once the capturer exists.
		pcm.setOrientation(displayRotation);
		Field capturer = PeerconnectionManager.class.getDeclaredField("capturer");
		capturer.setAccessible(true);
		String described = String.valueOf(capturer.get(pcm));
		Thread close = new Thread(pcm::close);
		close.start();
		AppDriver.until(5000, () -> !close.isAlive());
		// The first "rotation N" in the capturer's toString is taken; if there is none, the
		// assertion fails and shows the whole description.
		Matcher rotation = Pattern.compile("rotation \\d+").matcher(described);
		assertTrue(described, rotation.find());
		return rotation.group();
	}
}
