/*
 * A FarSide connects and logs in inside its constructor; call or joinRoom then drives it. With
 * answer true it accepts every incoming session request itself. events collects strings such as
 * "message <body>", "established", "declined <reason>", "closed <byRemote> <reason>" and "error
 * <e>". has polls these by prefix while running the main looper. close ends the sessions, the
 * media and the connection, off the test thread.
 */
package de.evvenex.apps.go;

import android.app.Activity;

import de.evvenex.apps.go.jingle.PeerconnectionManager;
import de.evvenex.apps.go.jingle.SdpMediaManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jingle.JingleManager;
import org.jivesoftware.smackx.jingle.JingleSession;
import org.jivesoftware.smackx.jingle.JingleSessionRequest;
import org.jivesoftware.smackx.jingle.listeners.JingleSessionListener;
import org.jivesoftware.smackx.jingle.media.JingleMediaManager;
import org.jivesoftware.smackx.jingle.media.PayloadType;
import org.jivesoftware.smackx.jingle.nat.SdpTransportManager;
import org.jivesoftware.smackx.jingle.nat.TransportCandidate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.robolectric.Robolectric;

/**
 * The other client of a call in a test, made of the project's own PeerconnectionManager and
 * SdpMediaManagers on a second anonymous connection to prosody. It records what its session and
 * its chats report.
 */
public class FarSide implements JingleSessionListener {
	public final XMPPConnection connection;
	public final PeerconnectionManager pcm;
	public final JingleManager jingleManager;
	public final List<String> events = new CopyOnWriteArrayList<String>();
	public final List<JingleSessionRequest> requests = new CopyOnWriteArrayList<JingleSessionRequest>();
	public volatile JingleSession session;
	public MultiUserChat room;

	/**
	 * Logs in, binding the given resource when it is not null, as the app binds its own.
	 */
	public FarSide(String resource, boolean answer) throws XMPPException {
		// Port 5222 is the one ProsodyServer probes and starts prosody on.
		connection = new XMPPConnection(new ConnectionConfiguration(ProsodyServer.HOST, 5222));
		connection.connect();
		if (resource != null) {
			// The interceptor has to be in place before loginAnonymously, because the Bind packet
			// goes out during login; it overwrites the resource of every Bind packet.
			connection.addPacketInterceptor(packet -> ((Bind) packet).setResource(resource),
					new PacketTypeFilter(Bind.class));
		}
		connection.loginAnonymously();
		// Only messages that arrive after login are recorded. A message without a body is recorded
		// as "message null".
		connection.addPacketListener(packet -> events.add("message " + ((Message) packet).getBody()),
				new PacketTypeFilter(Message.class));
		// PeerconnectionManager takes an Activity; a plain one built by Robolectric serves here.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		pcm = new PeerconnectionManager(activity);
		SdpTransportManager transportManager = new SdpTransportManager(pcm);
		// There is one media manager per media name, audio first and then video, and both share
		// the same transport manager and pcm.
		List<JingleMediaManager> mediaManagers = new ArrayList<JingleMediaManager>();
		mediaManagers.add(new SdpMediaManager(transportManager, pcm, "audio"));
		mediaManagers.add(new SdpMediaManager(transportManager, pcm, "video"));
		jingleManager = new JingleManager(connection, mediaManagers);
		// Every request is recorded, answered or not, so a test can check that a call reached a
		// FarSide built with answer false.
		jingleManager.addJingleSessionRequestListener(request -> {
			requests.add(request);
			if (answer) {
				try {
					// If accepting fails, the failure ends up in events as "error ..." and session
					// keeps its previous value.
					session = request.accept();
					session.addListener(this);
					session.start();
				} catch (XMPPException e) {
					events.add("error " + e);
				}
			}
		});
	}

	public void joinRoom(String room) throws XMPPException {
		// The room's address is built from the conference host that ProsodyServer.useForApp also
		// sets as AppSettings.XMPP_CHAT_SERVER_ROOM.
		this.room = new MultiUserChat(connection, room + "@conference." + ProsodyServer.HOST);
		// The nickname carries nanoTime, so two FarSides can join the same room without clashing.
		this.room.join("far" + System.nanoTime());
	}

	public void call(String address) throws XMPPException {
		// session is replaced by the outgoing one; the listener is added before startOutgoing so
		// that no event is missed.
		session = jingleManager.createOutgoingJingleSession(address);
		session.addListener(this);
		session.startOutgoing(null);
	}

	public boolean has(String event) {
		// This is a prefix match, so has("closed") also matches "closed true <reason>". It waits
		// up to 20 seconds and returns false if that time runs out.
		return AppDriver.until(20000, () -> events.stream().anyMatch(e -> e.startsWith(event)));
	}

	public void close() {
		// Teardown happens on a worker thread while until idles the main looper, with a limit of
		// five seconds.
		Thread close = new Thread(() -> {
			jingleManager.disconnectAllSessions();
			pcm.close();
			connection.disconnect();
		});
		close.start();
		AppDriver.until(5000, () -> !close.isAlive());
	}

	@Override
	public void sessionEstablished(PayloadType pt, TransportCandidate remote, TransportCandidate local,
			JingleSession jingleSession) {
		events.add("established");
	}

	@Override
	public void sessionDeclined(String reason, JingleSession jingleSession) {
		events.add("declined " + reason);
	}

	/**
	 * Redirections and received media are not recorded.
	 */
	@Override
	public void sessionRedirected(String redirection, JingleSession jingleSession) {
	}

	@Override
	public void sessionClosed(String reason, boolean byRemote, JingleSession jingleSession) {
		events.add("closed " + byRemote + " " + reason);
	}

	@Override
	public void sessionClosedOnError(XMPPException e, JingleSession jingleSession) {
		events.add("error " + e);
	}

	@Override
	public void sessionMediaReceived(JingleSession jingleSession, String participant) {
	}
}
