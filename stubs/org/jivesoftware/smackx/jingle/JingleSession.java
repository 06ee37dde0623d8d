// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.jingle.listeners.JingleListener;
import org.jivesoftware.smackx.jingle.listeners.JingleSessionListener;
import org.jivesoftware.smackx.jingle.media.JingleMediaManager;
import org.jivesoftware.smackx.jingle.media.JingleMediaSession;
import org.jivesoftware.smackx.jingle.media.PayloadType;
import org.jivesoftware.smackx.jingle.nat.JingleTransportManager;
import org.jivesoftware.smackx.jingle.nat.TransportCandidate;
import org.jivesoftware.smackx.packet.Jingle;
import org.jivesoftware.smackx.packet.JingleContent;
import org.jivesoftware.smackx.packet.JingleTransport;

/**
 * One Jingle session (XEP-0166), as initiator (startOutgoing) or responder (start). The contents
 * come from the transport managers of the media managers; the work that waits (building the offer
 * or answer, waiting for the answer to session-initiate) and the handling of received packets run
 * in order on one worker thread per session. Every received Jingle set is acknowledged at once.
 */
public class JingleSession {

    private static final Logger LOG = Logger.getLogger(JingleSession.class.getName());
    private static final List<String> REASONS = Arrays.asList("alternative-session", "busy", "cancel",
            "connectivity-error", "decline", "expired", "failed-application", "failed-transport", "general-error",
            "gone", "incompatible-parameters", "media-error", "security-error", "success", "timeout",
            "unsupported-applications", "unsupported-transports");

    /** NEW: initiate not sent yet; PENDING: initiate sent or received; ACTIVE: accepted. */
    private enum State { NEW, PENDING, ACTIVE, ENDED }

    private interface Task {
        void run() throws XMPPException;
    }

    private final JingleManager manager;
    private final Connection connection;
    private final String sid;
    private final String initiator;
    private final String responder;
    private final String remote;
    private final Jingle request;
    private final List<JingleListener> listeners = new CopyOnWriteArrayList<JingleListener>();
    private final Map<String, JingleMediaSession> mediaSessions = new ConcurrentHashMap<String, JingleMediaSession>();
    private final Map<String, TransportCandidate> remoteCandidates = new ConcurrentHashMap<String, TransportCandidate>();
    private final Map<String, TransportCandidate> localCandidates = new ConcurrentHashMap<String, TransportCandidate>();
    private final ExecutorService worker;
    private volatile Thread workerThread;
    private State state;
    private boolean started;
    private boolean established;
    /** Responder: packets received before start(). */
    private List<Jingle> early;

    /** request is the received session-initiate for a responder, null for an initiator. */
    JingleSession(JingleManager manager, String sid, String initiator, String responder, String remote, Jingle request) {
        this.manager = manager;
        this.connection = manager.getConnection();
        this.sid = sid;
        this.initiator = initiator;
        this.responder = responder;
        this.remote = remote;
        this.request = request;
        state = request == null ? State.NEW : State.PENDING;
        early = request == null ? null : new ArrayList<Jingle>();
        worker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Jingle session " + sid);
            thread.setDaemon(true);
            workerThread = thread;
            return thread;
        });
    }

    public String getSid() {
        return sid;
    }

    public String getInitiator() {
        return initiator;
    }

    /** The responder's address: the called address for an initiator, the own one for a responder. */
    public String getResponder() {
        return responder;
    }

    public boolean isInitiator() {
        return request == null;
    }

    public synchronized boolean isClosed() {
        return state == State.ENDED;
    }

    public Connection getConnection() {
        return connection;
    }

    public List<JingleMediaManager> getMediaManagers() {
        return manager.getMediaManagers();
    }

    /** The media session of the media manager with that name, once established. */
    public JingleMediaSession getMediaSession(String mediaManagerName) {
        return mediaManagerName == null ? null : mediaSessions.get(mediaManagerName);
    }

    public void addListener(JingleListener listener) {
        listeners.add(listener);
    }

    public void removeListener(JingleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Initiator: builds the offer and sends session-initiate carrying the given extensions (may be
     * null), on the worker thread. An error answer or none ends in sessionClosedOnError.
     */
    public void startOutgoing(final List<PacketExtension> extensions) throws XMPPException {
        synchronized (this) {
            if (!isInitiator() || started) {
                throw new XMPPException("Jingle session " + sid + " cannot be started as initiator");
            }
            started = true;
        }
        run(() -> {
            List<JingleContent> contents = new ArrayList<JingleContent>();
            for (JingleTransportManager transportManager : transportManagers()) {
                contents.addAll(transportManager.createOffer(this));
            }
            Jingle initiate = createJingle(Jingle.SESSION_INITIATE, contents);
            if (extensions != null) {
                for (PacketExtension extension : extensions) {
                    initiate.addExtension(extension);
                }
            }
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(initiate.getPacketID()));
            try {
                synchronized (this) {
                    if (state != State.NEW) {
                        return;
                    }
                    state = State.PENDING;
                    send(connection, initiate);
                }
                IQ reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
                if (reply == null) {
                    throw new XMPPException("No answer to session-initiate from " + remote);
                }
                if (reply.getType() == IQ.Type.ERROR) {
                    fail(new XMPPException(reply.getError()), false);
                    return;
                }
            } finally {
                collector.cancel();
            }
            for (JingleTransportManager transportManager : transportManagers()) {
                transportManager.sessionSignalled(this);
            }
        });
    }

    /** Responder: builds the answer to the session-initiate and sends session-accept, on the worker thread. */
    public void start() throws XMPPException {
        synchronized (this) {
            if (isInitiator() || started) {
                throw new XMPPException("Jingle session " + sid + " cannot be started as responder");
            }
            started = true;
            run(() -> {
                noteCandidates(request.getContentsList(), remoteCandidates);
                List<JingleContent> contents = new ArrayList<JingleContent>();
                for (JingleTransportManager transportManager : transportManagers()) {
                    contents.addAll(transportManager.createAnswer(this, request));
                }
                Jingle accept = createJingle(Jingle.SESSION_ACCEPT, contents);
                accept.setResponder(responder);
                synchronized (this) {
                    if (state != State.PENDING) {
                        return;
                    }
                    state = State.ACTIVE;
                    send(connection, accept);
                }
                for (JingleTransportManager transportManager : transportManagers()) {
                    transportManager.sessionSignalled(this);
                }
            });
            for (Jingle jingle : early) {
                run(() -> handle(jingle));
            }
            early = null;
        }
    }

    /**
     * Ends the session and tells the listeners (sessionClosed). Unless byRemote, a
     * session-terminate is sent when the far side knows the session; a reason that is a XEP-0166
     * condition is sent as such, any other as the text of a success.
     */
    public void terminate(String reason, boolean byRemote) throws XMPPException {
        Jingle terminate = null;
        synchronized (this) {
            if (state == State.ENDED) {
                return;
            }
            if (!byRemote && state != State.NEW) {
                terminate = createJingle(Jingle.SESSION_TERMINATE, null);
                boolean condition = REASONS.contains(reason);
                terminate.setReason(condition ? reason : "success", condition ? null : reason);
            }
        }
        if (end()) {
            if (terminate != null) {
                send(connection, terminate);
            }
            notifyListeners(l -> l.sessionClosed(reason, byRemote, this));
        }
    }

    /** Ends the session without a packet and without telling the listeners. */
    public void close() {
        end();
    }

    /**
     * Called by a transport manager once the media are connected: makes each media manager's
     * media session (once) and tells the listeners (sessionEstablished).
     */
    public void establish() {
        run(() -> {
            synchronized (this) {
                if (state == State.ENDED || established) {
                    return;
                }
                established = true;
            }
            PayloadType firstPayload = null;
            TransportCandidate firstRemote = null;
            TransportCandidate firstLocal = null;
            boolean first = true;
            for (JingleMediaManager mediaManager : getMediaManagers()) {
                String name = mediaManager.getName();
                PayloadType payload = mediaManager.getPreferredPayloadType();
                TransportCandidate remoteCandidate = name == null ? null : remoteCandidates.get(name);
                TransportCandidate localCandidate = name == null ? null : localCandidates.get(name);
                JingleMediaSession mediaSession = mediaManager.createMediaSession(payload, remoteCandidate,
                        localCandidate, this);
                if (mediaSession != null && name != null) {
                    mediaSessions.put(name, mediaSession);
                    mediaSession.initialize();
                    mediaSession.startTrasmit();
                    mediaSession.startReceive();
                }
                if (first) {
                    first = false;
                    firstPayload = payload;
                    firstRemote = remoteCandidate;
                    firstLocal = localCandidate;
                }
            }
            final PayloadType payload = firstPayload;
            final TransportCandidate remoteCandidate = firstRemote;
            final TransportCandidate localCandidate = firstLocal;
            notifyListeners(l -> l.sessionEstablished(payload, remoteCandidate, localCandidate, this));
        });
    }

    /** Sends a Jingle packet of this session with the given action and contents (may be null). */
    public void sendJingle(String action, List<JingleContent> contents) {
        if (!isClosed()) {
            send(connection, createJingle(action, contents));
        }
    }

    /** A Jingle set for this session from the manager (on Smack's listener thread). */
    void receive(Jingle jingle) {
        send(connection, IQ.createResultIQ(jingle));
        if (Jingle.SESSION_TERMINATE.equals(jingle.getAction())) {
            boolean declined;
            synchronized (this) {
                declined = isInitiator() && state == State.PENDING && "decline".equals(jingle.getReason());
            }
            String reason = jingle.getReasonText() != null ? jingle.getReasonText() : jingle.getReason();
            if (end()) {
                if (declined) {
                    notifyListeners(l -> l.sessionDeclined(reason, this));
                } else {
                    notifyListeners(l -> l.sessionClosed(reason, true, this));
                }
            }
            return;
        }
        synchronized (this) {
            if (early != null) {
                early.add(jingle);
            } else if (state != State.ENDED) {
                run(() -> handle(jingle));
            }
        }
    }

    private void handle(Jingle jingle) throws XMPPException {
        noteCandidates(jingle.getContentsList(), remoteCandidates);
        String action = jingle.getAction();
        if (Jingle.SESSION_ACCEPT.equals(action)) {
            synchronized (this) {
                if (!isInitiator() || state != State.PENDING) {
                    return;
                }
                state = State.ACTIVE;
            }
        }
        for (JingleTransportManager transportManager : transportManagers()) {
            if (Jingle.SESSION_ACCEPT.equals(action)) {
                transportManager.answerReceived(this, jingle);
            } else if (Jingle.TRANSPORT_INFO.equals(action)) {
                transportManager.transportInfoReceived(this, jingle);
            } else if (Jingle.SOURCE_ADD.equals(action)) {
                transportManager.sourceAddReceived(this, jingle);
            }
        }
    }

    /** Ends the session once: stops the media sessions, tells the transport managers, stops the worker. */
    private boolean end() {
        synchronized (this) {
            if (state == State.ENDED) {
                return false;
            }
            state = State.ENDED;
            early = null;
        }
        for (JingleMediaSession mediaSession : mediaSessions.values()) {
            try {
                mediaSession.stopTrasmit();
                mediaSession.stopReceive();
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Stopping media failed", e);
            }
        }
        for (JingleTransportManager transportManager : transportManagers()) {
            transportManager.sessionEnded(this);
        }
        manager.removeSession(this);
        if (Thread.currentThread() == workerThread) {
            worker.shutdown();
        } else {
            worker.shutdownNow();
        }
        return true;
    }

    private void fail(XMPPException e, boolean sendTerminate) {
        Jingle terminate = null;
        synchronized (this) {
            if (sendTerminate && state != State.NEW && state != State.ENDED) {
                terminate = createJingle(Jingle.SESSION_TERMINATE, null);
                terminate.setReason("failed-application", null);
            }
        }
        if (end()) {
            LOG.log(Level.WARNING, "Jingle session " + sid + " failed: " + e.getMessage(), e.getWrappedThrowable());
            if (terminate != null) {
                send(connection, terminate);
            }
            notifyListeners(l -> l.sessionClosedOnError(e, this));
        }
    }

    private Jingle createJingle(String action, List<JingleContent> contents) {
        Jingle jingle = new Jingle(action, sid, initiator);
        jingle.setTo(remote);
        if (contents != null) {
            List<String> bundle = new ArrayList<String>();
            for (JingleContent content : contents) {
                jingle.addContent(content);
                if (content.isBundle() && content.getName() != null) {
                    bundle.add(content.getName());
                }
            }
            if (!bundle.isEmpty()) {
                jingle.setBundleGroup(new Jingle.BundleGroup(bundle));
            }
            noteCandidates(contents, localCandidates);
            for (JingleMediaManager mediaManager : getMediaManagers()) {
                for (JingleContent content : contents) {
                    if (content.getDescription() != null && content.getDescription().getSsrc() != null
                            && content.getName() != null && content.getName().equals(mediaManager.getName())) {
                        mediaManager.setSsrc(content.getDescription().getSsrc().getSsrc());
                    }
                }
            }
        }
        return jingle;
    }

    /** Keeps the first candidate of each content name. */
    private static void noteCandidates(List<JingleContent> contents, Map<String, TransportCandidate> candidates) {
        for (JingleContent content : contents) {
            for (JingleTransport transport : content.getJingleTransportsList()) {
                for (JingleTransport.JingleTransportCandidate candidate : transport.getCandidatesList()) {
                    if (content.getName() != null && candidate.getMediaTransport() != null) {
                        candidates.putIfAbsent(content.getName(), candidate.getMediaTransport());
                    }
                }
            }
        }
    }

    private List<JingleTransportManager> transportManagers() {
        List<JingleTransportManager> transportManagers = new ArrayList<JingleTransportManager>();
        for (JingleMediaManager mediaManager : getMediaManagers()) {
            JingleTransportManager transportManager = mediaManager.getTransportManager();
            if (transportManager != null && !transportManagers.contains(transportManager)) {
                transportManagers.add(transportManager);
            }
        }
        return transportManagers;
    }

    private void notifyListeners(Consumer<JingleSessionListener> event) {
        for (JingleListener listener : listeners) {
            if (listener instanceof JingleSessionListener) {
                try {
                    event.accept((JingleSessionListener) listener);
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "Jingle session listener failed", e);
                }
            }
        }
    }

    /** Runs the task on the worker thread; a failure ends the session (sessionClosedOnError). */
    private void run(Task task) {
        try {
            worker.execute(() -> {
                try {
                    task.run();
                } catch (XMPPException e) {
                    fail(e, true);
                } catch (RuntimeException e) {
                    fail(new XMPPException(e), true);
                }
            });
        } catch (RejectedExecutionException e) {
            // the session has ended
        }
    }

    /** Sends the packet if the connection is up. */
    static void send(Connection connection, Packet packet) {
        try {
            if (connection.isConnected()) {
                connection.sendPacket(packet);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Sending a Jingle packet failed", e);
        }
    }
}
