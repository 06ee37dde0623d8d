// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.jingle.listeners.JingleSessionRequestListener;
import org.jivesoftware.smackx.jingle.media.JingleMediaManager;
import org.jivesoftware.smackx.packet.Jingle;
import org.jivesoftware.smackx.packet.JingleDescription;
import org.jivesoftware.smackx.packet.JingleFingerprint;
import org.jivesoftware.smackx.packet.JingleRtcpFb;
import org.jivesoftware.smackx.packet.JingleRtpHdExt;
import org.jivesoftware.smackx.packet.JingleSource;
import org.jivesoftware.smackx.packet.JingleTransport;

/**
 * The Jingle sessions of one connection. It receives every Jingle set sent to the connection: a
 * packet of a known session goes to that session, a session-initiate is acknowledged and handed
 * to the request listeners (answered with service-unavailable when there are none), anything
 * else gets item-not-found.
 */
public class JingleManager {

    private static final Logger LOG = Logger.getLogger(JingleManager.class.getName());
    private static final String[] FEATURES = {Jingle.NAMESPACE, JingleDescription.NAMESPACE,
            "urn:xmpp:jingle:apps:rtp:audio", "urn:xmpp:jingle:apps:rtp:video", JingleTransport.Ice.NAMESPACE,
            JingleFingerprint.NAMESPACE, JingleRtcpFb.NAMESPACE, JingleRtpHdExt.NAMESPACE, JingleSource.NAMESPACE,
            Jingle.BundleGroup.NAMESPACE};
    private static boolean serviceEnabled;

    private final Connection connection;
    private final List<JingleMediaManager> mediaManagers;
    private final List<JingleSessionRequestListener> requestListeners =
            new CopyOnWriteArrayList<JingleSessionRequestListener>();
    private final List<JingleSession> sessions = new CopyOnWriteArrayList<JingleSession>();
    private final PacketListener packetListener = packet -> receive((Jingle) packet);

    public JingleManager(Connection connection, List<JingleMediaManager> mediaManagers) {
        this.connection = connection;
        this.mediaManagers = mediaManagers;
        connection.addPacketListener(packetListener, packet -> packet instanceof Jingle
                && ((Jingle) packet).getType() == IQ.Type.SET);
        synchronized (JingleManager.class) {
            if (serviceEnabled) {
                addFeatures(connection);
            }
        }
    }

    /**
     * Announces the Jingle features in service discovery, on the connections of later
     * JingleManagers and on every connection made from now on.
     */
    public static synchronized void setJingleServiceEnabled() {
        if (!serviceEnabled) {
            serviceEnabled = true;
            Connection.addConnectionCreationListener(JingleManager::addFeatures);
        }
    }

    private static void addFeatures(Connection connection) {
        ServiceDiscoveryManager discovery = ServiceDiscoveryManager.getInstanceFor(connection);
        if (discovery != null) {
            for (String feature : FEATURES) {
                if (!discovery.includesFeature(feature)) {
                    discovery.addFeature(feature);
                }
            }
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public List<JingleMediaManager> getMediaManagers() {
        return mediaManagers;
    }

    public void addJingleSessionRequestListener(JingleSessionRequestListener listener) {
        requestListeners.add(listener);
    }

    public void removeJingleSessionRequestListener(JingleSessionRequestListener listener) {
        requestListeners.remove(listener);
    }

    /** A new session as initiator towards the given full address; startOutgoing sends it. */
    public JingleSession createOutgoingJingleSession(String responder) throws XMPPException {
        if (connection.getUser() == null) {
            throw new XMPPException("Not logged in");
        }
        JingleSession session = new JingleSession(this, StringUtils.randomString(16), connection.getUser(),
                responder, responder, null);
        sessions.add(session);
        return session;
    }

    JingleSession createIncomingSession(Jingle initiate) {
        String initiator = initiate.getInitiator() != null ? initiate.getInitiator() : initiate.getFrom();
        JingleSession session = new JingleSession(this, initiate.getSid(), initiator, connection.getUser(),
                initiate.getFrom(), initiate);
        sessions.add(session);
        return session;
    }

    void removeSession(JingleSession session) {
        sessions.remove(session);
    }

    /**
     * Terminates and closes every session and stops receiving Jingle packets; the manager is not
     * used afterwards.
     */
    public void disconnectAllSessions() {
        connection.removePacketListener(packetListener);
        for (JingleSession session : sessions) {
            try {
                session.terminate("Closed", false);
            } catch (XMPPException e) {
                LOG.log(Level.WARNING, "Jingle terminate failed", e);
            }
            session.close();
        }
        sessions.clear();
    }

    private void receive(Jingle jingle) {
        for (JingleSession session : sessions) {
            if (session.getSid().equals(jingle.getSid())) {
                session.receive(jingle);
                return;
            }
        }
        if (Jingle.SESSION_INITIATE.equals(jingle.getAction()) && !requestListeners.isEmpty()) {
            JingleSession.send(connection, IQ.createResultIQ(jingle));
            JingleSessionRequest request = new JingleSessionRequest(this, jingle);
            for (JingleSessionRequestListener listener : requestListeners) {
                try {
                    listener.sessionRequested(request);
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "Jingle request listener failed", e);
                }
            }
        } else if (Jingle.SESSION_TERMINATE.equals(jingle.getAction())) {
            JingleSession.send(connection, IQ.createResultIQ(jingle));
        } else {
            XMPPError.Condition condition = Jingle.SESSION_INITIATE.equals(jingle.getAction())
                    ? XMPPError.Condition.service_unavailable : XMPPError.Condition.item_not_found;
            JingleSession.send(connection, IQ.createErrorResponse(jingle, new XMPPError(condition)));
        }
    }
}
