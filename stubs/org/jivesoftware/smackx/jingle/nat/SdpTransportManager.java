// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle.nat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.jingle.JingleSession;
import org.jivesoftware.smackx.packet.Jingle;
import org.jivesoftware.smackx.packet.JingleContent;
import org.jivesoftware.smackx.packet.JingleTransport;
import org.webrtc.IceCandidate;

import de.evvenex.apps.go.jingle.PeerconnectionManager;

/**
 * Negotiates all media of a session through the app's PeerconnectionManager: the offer or answer
 * is the local session description converted to contents, with the candidates gathered so far;
 * later candidates go out as transport-info; received answers, candidates and sources go to the
 * PeerconnectionManager; ICE connected establishes the session. While a session runs, it is a
 * listener of the PeerconnectionManager.
 */
public class SdpTransportManager extends JingleTransportManager {

    private static final Logger LOG = Logger.getLogger(SdpTransportManager.class.getName());
    /** How long an offer or answer waits for the first local candidate. */
    public static final int CANDIDATE_WAIT_MS = 2000;

    private final PeerconnectionManager pcm;
    private final Map<JingleSession, Link> links = new ConcurrentHashMap<JingleSession, Link>();

    public SdpTransportManager(PeerconnectionManager pcm) {
        this.pcm = pcm;
    }

    public PeerconnectionManager getPeerconnectionManager() {
        return pcm;
    }

    /** Holds the local ICE candidates sent so far. */
    @Override
    protected TransportResolver createResolver(JingleSession session) {
        return new TransportResolver();
    }

    @Override
    public List<JingleContent> createOffer(JingleSession session) throws XMPPException {
        Link link = link(session);
        if (pcm.doOffer() == null) {
            throw new XMPPException("No local offer");
        }
        return localContents(link);
    }

    @Override
    public List<JingleContent> createAnswer(JingleSession session, Jingle offer) throws XMPPException {
        Link link = link(session);
        pcm.doReceiveSessionDesriptionOffer(offer);
        if (pcm.doCreateAnswer() == null) {
            throw new XMPPException("No local answer to the offer");
        }
        return localContents(link);
    }

    @Override
    public void answerReceived(JingleSession session, Jingle answer) {
        pcm.doReceiveSessionDescriptionAnswer(answer);
    }

    @Override
    public void sessionSignalled(JingleSession session) {
        Link link = links.get(session);
        if (link != null) {
            link.signalled();
        }
    }

    @Override
    public void transportInfoReceived(JingleSession session, Jingle jingle) {
        pcm.doReceiveCandidate(jingle);
    }

    @Override
    public void sourceAddReceived(JingleSession session, Jingle jingle) {
        pcm.doReceiveAddSource(jingle);
    }

    /**
     * Stops the session's listener. It is removed from the PeerconnectionManager on another
     * thread, as this may run inside the PeerconnectionManager's own loop over its listeners.
     */
    @Override
    public void sessionEnded(JingleSession session) {
        final Link link = links.remove(session);
        if (link != null) {
            link.ended = true;
            new Thread(() -> pcm.removeListener(link), "Jingle listener removal").start();
        }
    }

    private Link link(JingleSession session) {
        Link link = new Link(session);
        links.put(session, link);
        pcm.addListener(link);
        if (session.isClosed()) {
            sessionEnded(session);
        }
        return link;
    }

    /**
     * Waits for a first new candidate, then converts the local description to contents and adds
     * the candidates gathered so far to the content named by each candidate's sdpMid.
     */
    private List<JingleContent> localContents(Link link) throws XMPPException {
        long end = System.currentTimeMillis() + CANDIDATE_WAIT_MS;
        pcm.waitForFirstGatheredCandidate(CANDIDATE_WAIT_MS);
        while (!link.hasNewCandidate() && System.currentTimeMillis() < end && !link.ended) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (link.ended) {
            throw new XMPPException("Jingle session ended");
        }
        List<JingleContent> contents = pcm.getJingleContent();
        synchronized (link) {
            for (IceCandidate candidate : candidates()) {
                if (link.known.add(candidate)) {
                    addCandidate(contents, candidate);
                }
            }
        }
        return contents;
    }

    private void addCandidate(List<JingleContent> contents, IceCandidate candidate) {
        JingleTransport transport = toTransport(candidate);
        if (transport == null) {
            return;
        }
        for (JingleContent content : contents) {
            if (content.getName() != null && content.getName().equals(candidate.sdpMid)) {
                for (JingleTransport existing : content.getJingleTransportsList()) {
                    if (existing instanceof JingleTransport.Ice) {
                        existing.getCandidatesList().addAll(transport.getCandidatesList());
                        return;
                    }
                }
                content.addJingleTransport(transport);
                return;
            }
        }
    }

    private void sendCandidate(Link link, IceCandidate candidate) {
        JingleTransport transport = toTransport(candidate);
        if (transport != null && !link.ended) {
            JingleContent content = new JingleContent("initiator", candidate.sdpMid);
            content.addJingleTransport(transport);
            link.session.sendJingle(Jingle.TRANSPORT_INFO, Collections.singletonList(content));
        }
    }

    private JingleTransport toTransport(IceCandidate candidate) {
        try {
            JingleTransport transport = pcm.getSdpConverter().sdpCandidateToJingle(candidate);
            if (transport != null) {
                for (JingleTransport.JingleTransportCandidate element : transport.getCandidatesList()) {
                    getResolver(null).addCandidate(element.getMediaTransport());
                }
            }
            return transport;
        } catch (RuntimeException | XMPPException e) {
            LOG.log(Level.WARNING, "Candidate not converted: " + candidate.sdp, e);
            return null;
        }
    }

    private List<IceCandidate> candidates() {
        List<IceCandidate> candidates = new ArrayList<IceCandidate>(pcm.getIceCandidates());
        candidates.removeAll(Collections.singleton(null));
        return candidates;
    }

    /**
     * A session's listener of the PeerconnectionManager. known holds the candidates that are sent
     * or were there before the session (identity); until the offer or answer is signalled, found
     * candidates wait in pending.
     */
    private class Link implements PeerconnectionManager.PcEventListener {
        final JingleSession session;
        final Set<IceCandidate> known = Collections.newSetFromMap(new IdentityHashMap<IceCandidate, Boolean>());
        final List<IceCandidate> pending = new ArrayList<IceCandidate>();
        boolean signalled;
        volatile boolean ended;

        Link(JingleSession session) {
            this.session = session;
            known.addAll(candidates());
        }

        synchronized boolean hasNewCandidate() {
            for (IceCandidate candidate : candidates()) {
                if (!known.contains(candidate)) {
                    return true;
                }
            }
            return false;
        }

        void signalled() {
            List<IceCandidate> toSend = new ArrayList<IceCandidate>();
            synchronized (this) {
                signalled = true;
                for (IceCandidate candidate : pending) {
                    if (known.add(candidate)) {
                        toSend.add(candidate);
                    }
                }
                pending.clear();
            }
            for (IceCandidate candidate : toSend) {
                sendCandidate(this, candidate);
            }
        }

        @Override
        public void onIceCandidateFound(IceCandidate candidate) {
            synchronized (this) {
                if (ended || known.contains(candidate)) {
                    return;
                }
                if (!signalled) {
                    pending.add(candidate);
                    return;
                }
                known.add(candidate);
            }
            sendCandidate(this, candidate);
        }

        @Override
        public void onConnected() {
            if (!ended) {
                session.establish();
            }
        }

        @Override
        public void onDisconnected(boolean isRemoteClose) {
        }

        @Override
        public void onRemoteAccept() {
        }

        @Override
        public void onMediaTimeoutOccured() {
        }
    }
}
