/*
 * Two converters play caller and callee. sent turns Jingle into XML and parses it back with
 * Smack's parser, so every test goes through the form that travels on the wire. The usual order
 * is: caller.sdpToJingle fills the contents, sent wraps them as a session-initiate, and
 * callee.sessionToSDP rebuilds the SDP. Candidates and source-add are then read against the callee
 * state that this first call leaves behind.
 */
package de.evvenex.apps.go.jingle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.packet.Jingle;
import org.jivesoftware.smackx.packet.JingleContent;
import org.jivesoftware.smackx.packet.JingleDescription;
import org.jivesoftware.smackx.packet.JingleSource;
import org.jivesoftware.smackx.packet.JingleTransport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.IceCandidate;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * SDP to Jingle and back, as two clients exchange it through XML.
 */
@RunWith(RobolectricTestRunner.class)
public class SdpConverterTest {
	/**
	 * One bundled audio section carries opus and PCMU, crypto, a fingerprint, feedback, an extmap
	 * with a direction and ssrc lines. The video section has port 0, is inactive and offers VP8.
	 */
	private static final String LOCAL = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
			+ "a=group:BUNDLE audio video\r\n"
			+ "m=audio 1 RTP/SAVPF 111 0\r\nc=IN IP4 0.0.0.0\r\na=rtcp:1 IN IP4 0.0.0.0\r\n"
			+ "a=ice-ufrag:ufA\r\na=ice-pwd:pwA\r\na=fingerprint:sha-256 AB:CD:EF\r\na=sendrecv\r\na=mid:audio\r\n"
			+ "a=rtcp-mux\r\na=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:KEYKEY 2^20\r\n"
			+ "a=rtpmap:111 opus/48000/2\r\na=rtcp-fb:111 nack\r\na=rtpmap:0 PCMU/8000\r\n"
			+ "a=rtcp-fb:* trr-int 100\r\na=extmap:1/sendrecv urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\n"
			+ "a=ssrc:11 cname:cn\r\na=ssrc:11 msid:ms ms0\r\na=ssrc:11 mslabel:ms\r\na=ssrc:11 label:ms0\r\n"
			+ "m=video 0 RTP/SAVPF 100\r\nc=IN IP4 0.0.0.0\r\na=rtcp:1 IN IP4 0.0.0.0\r\n"
			+ "a=ice-ufrag:ufA\r\na=ice-pwd:pwA\r\na=inactive\r\na=mid:video\r\na=rtpmap:100 VP8/90000\r\n";
	/**
	 * Three candidate lines are used: a UDP host candidate, a UDP server-reflexive one based on
	 * that host, and a TCP host candidate.
	 */
	private static final String HOST = "a=candidate:1 1 udp 2122260223 192.168.1.2 50000 typ host generation 0\r\n";
	private static final String SRFLX = "a=candidate:2 1 udp 1686052607 1.2.3.4 40000 typ srflx raddr 192.168.1.2 rport 50000 generation 0\r\n";
	private static final String TCP = "a=candidate:3 1 tcp 1518280447 192.168.1.2 9 typ host generation 0\r\n";

	/**
	 * JUnit makes a new instance for each test, so every test starts with fresh converters.
	 */
	private final SdpConverter caller = new SdpConverter();
	private final SdpConverter callee = new SdpConverter();

	/**
	 * What the other side parses of what this side sends, with the bundle group as a session
	 * carries it.
	 */
	private static Jingle sent(String action, List<JingleContent> contents) throws Exception {
		Jingle jingle = new Jingle(action, "sid1", "caller@localhost/a");
		List<String> bundle = new ArrayList<String>();
		for (JingleContent content : contents) {
			jingle.addContent(content);
			if (content.isBundle()) {
				bundle.add(content.getName());
			}
		}
		// The group is only set when some content is bundled, as a session does.
		if (!bundle.isEmpty()) {
			jingle.setBundleGroup(new Jingle.BundleGroup(bundle));
		}
		XmlPullParser parser = new MXParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(jingle.toXML()));
		// This moves the parser onto the root element before parseIQ reads it.
		parser.next();
		return (Jingle) PacketParserUtils.parseIQ(parser, null);
	}

	private Jingle initiate() throws Exception {
		List<JingleContent> contents = new ArrayList<JingleContent>();
		assertTrue(caller.sdpToJingle(LOCAL, contents));
		return sent(Jingle.SESSION_INITIATE, contents);
	}

	@Test
	public void sessionGoesToJingleAndBackWithBundleCodecsFeedbackExtmapCryptoFingerprintAndSource() throws Exception {
		Jingle initiate = initiate();
		// The extra "data" content has no SDP section. Because the endsWith check further down
		// passes, nothing is written for it after video.
		initiate.addContent(new JingleContent("initiator", "data"));
		String remote = callee.sessionToSDP(initiate, false);
		assertTrue(remote, remote.contains("t=0 0\r\na=group:BUNDLE audio video\r\nm=audio 1 RTP/SAVPF 111 0\r\n"));
		assertTrue(remote, remote.contains("a=ice-ufrag:ufA\r\na=ice-pwd:pwA\r\na=fingerprint:sha-256 AB:CD:EF\r\n"
				+ "a=sendrecv\r\na=mid:audio\r\na=rtcp-mux\r\na=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:KEYKEY 2^20\r\n"
				+ "a=rtpmap:111 opus/48000/2\r\na=rtcp-fb:111 nack\r\na=rtpmap:0 PCMU/8000\r\n"
				+ "a=rtcp-fb:* trr-int 100\r\na=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\n"
				+ "a=ssrc:11 cname:cn\r\na=ssrc:11 msid:ms ms0\r\na=ssrc:11 mslabel:ms\r\na=ssrc:11 label:ms0\r\n"));
		assertTrue(remote, remote.contains("m=video 0 RTP/SAVPF 100\r\n"));
		// The video section keeps its port 0 and its inactive direction.
		assertTrue(remote, remote.endsWith("a=inactive\r\na=mid:video\r\na=rtpmap:100 VP8/90000\r\n"));
	}

	@Test
	public void feedbackLinesGoOnlyToTheirOwnPayload() throws Exception {
		// Payload 11's lookup must not take the lines of payload 111.
		List<JingleContent> contents = new ArrayList<JingleContent>();
		assertTrue(caller.sdpToJingle(LOCAL.replace("111 0\r\n", "111 11\r\n").replace("rtpmap:0 PCMU", "rtpmap:11 G722"), contents));
		String remote = callee.sessionToSDP(sent(Jingle.SESSION_INITIATE, contents), false);
		// nack stays under 111's rtpmap and no feedback line follows G722; only the wildcard line
		// comes after it.
		assertTrue(remote, remote.contains("a=rtcp-fb:111 nack\r\na=rtpmap:11 G722/8000\r\na=rtcp-fb:* trr-int 100\r\n"));
	}

	@Test
	public void candidatesTravelAsTransportInfoAndTcpIsLeftOutOfTheSessionOnly() throws Exception {
		Jingle initiate = initiate();
		callee.sessionToSDP(initiate, false);
		// The first transport gets the other two candidates added to it, so it holds HOST, SRFLX
		// and TCP.
		JingleTransport transport = caller.sdpCandidateToJingle(new IceCandidate("audio", 0, HOST));
		for (String line : new String[] { SRFLX, TCP }) {
			transport.addCandidate(caller.sdpCandidateToJingle(new IceCandidate("audio", 0, line)).getCandidatesList().get(0));
		}
		JingleContent audio = new JingleContent("initiator", "audio");
		audio.addJingleTransport(transport);
		JingleContent unknown = new JingleContent("initiator", "data");
		// A data content at index 2 that the callee's session does not know; the test expects it
		// to produce no candidate.
		unknown.addJingleTransport(caller.sdpCandidateToJingle(new IceCandidate("data", 2, HOST)));
		List<JingleContent> contents = new ArrayList<JingleContent>();
		contents.add(audio);
		contents.add(unknown);
		Jingle info = sent(Jingle.TRANSPORT_INFO, contents);

		// With false, TCP is kept and all three lines are joined into one candidate for mid audio,
		// index 0; with true, TCP is dropped.
		List<IceCandidate> candidates = callee.transportInfoToCandidateList(info, false);
		assertEquals(1, candidates.size());
		assertEquals("audio", candidates.get(0).sdpMid);
		assertEquals(0, candidates.get(0).sdpMLineIndex);
		assertEquals(HOST + SRFLX + TCP, candidates.get(0).sdp);
		assertEquals(HOST + SRFLX, callee.transportInfoToCandidateList(info, true).get(0).sdp);

		// In the session itself the candidates appear before the ssrc lines and TCP is left out,
		// even with false.
		initiate.getContentsList().get(0).addJingleTransport(transport);
		String remote = callee.sessionToSDP(initiate, false);
		assertTrue(remote, remote.contains(HOST + SRFLX + "a=ssrc:11"));
		assertTrue(remote, remote.contains("a=ice-ufrag:ufA\r\na=ice-pwd:pwA\r\n"));

		// Once the session values are cleared, the caller can no longer turn a candidate into
		// Jingle and returns null.
		caller.clearSessionValues();
		assertNull(caller.sdpCandidateToJingle(new IceCandidate("audio", 0, HOST)));
	}

	@Test
	public void addedSourcesExtendTheRemoteSessionOnce() throws Exception {
		callee.sessionToSDP(initiate(), true);
		List<JingleContent> contents = new ArrayList<JingleContent>();
		// The audio source has no cname and the video source has cname "cam". The test expects
		// only ssrc 22 to be added.
		contents.add(sourceContent("audio", "21", null));
		contents.add(sourceContent("video", "22", "cam"));
		Jingle add = sent(Jingle.SOURCE_ADD, contents);

		String extended = callee.addSourceToSDP(add, true);
		// The audio section stays as it was, and the video ssrc lines go at its end in the order
		// cname, msid, mslabel, label.
		assertTrue(extended, extended.contains("a=ssrc:11 label:ms0\r\nm=video 0 RTP/SAVPF 100\r\n"));
		assertTrue(extended, extended.endsWith("a=rtpmap:100 VP8/90000\r\na=ssrc:22 cname:cam\r\na=ssrc:22 msid:s22 t22\r\n"
				+ "a=ssrc:22 mslabel:s22\r\na=ssrc:22 label:t22\r\n"));
		assertTrue(extended, !extended.contains("a=ssrc:21"));
		// A second add of the same sources returns null, since they are already part of the
		// session.
		assertNull(callee.addSourceToSDP(add, true));
	}

	private static JingleContent sourceContent(String media, String ssrc, String cname) {
		JingleSource source = new JingleSource();
		source.setSsrc(ssrc);
		source.setCname(cname);
		// msid is "s<ssrc> t<ssrc>", which matches the mslabel and label set on the next two
		// lines.
		source.setMsid("s" + ssrc + " t" + ssrc);
		source.setMslabel("s" + ssrc);
		source.setLabel("t" + ssrc);
		JingleDescription description = new JingleDescription(media);
		description.setSsrc(source);
		JingleContent content = new JingleContent("initiator", media);
		content.setDescription(description);
		return content;
	}
}
