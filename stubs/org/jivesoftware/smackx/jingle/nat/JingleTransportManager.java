// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle.nat;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.jingle.JingleSession;
import org.jivesoftware.smackx.jingle.media.JingleMediaManager;
import org.jivesoftware.smackx.jingle.media.PayloadType;
import org.jivesoftware.smackx.packet.Jingle;
import org.jivesoftware.smackx.packet.JingleContent;
import org.jivesoftware.smackx.packet.JingleDescription;
import org.jivesoftware.smackx.packet.JingleTransport;

/**
 * Negotiates the transport of the media managers that share it. The JingleSession calls the
 * hooks below (on its worker thread, except sessionEnded). By default each such media manager
 * gets a content with its payload types and the resolver's candidates as ICE-UDP, and the session
 * counts as established once the answer is exchanged.
 */
public abstract class JingleTransportManager {

    private TransportResolver resolver;

    protected abstract TransportResolver createResolver(JingleSession session) throws XMPPException;

    /** The resolver, made on the first call. */
    public synchronized TransportResolver getResolver(JingleSession session) throws XMPPException {
        if (resolver == null) {
            resolver = createResolver(session);
        }
        return resolver;
    }

    /** Initiator: the contents of session-initiate. */
    public List<JingleContent> createOffer(JingleSession session) throws XMPPException {
        return localContents(session);
    }

    /** Responder: takes the session-initiate and gives the contents of session-accept. */
    public List<JingleContent> createAnswer(JingleSession session, Jingle offer) throws XMPPException {
        return localContents(session);
    }

    /** Initiator: the session-accept arrived. */
    public void answerReceived(JingleSession session, Jingle answer) throws XMPPException {
        session.establish();
    }

    /** The session-initiate was acknowledged (initiator) or the session-accept sent (responder). */
    public void sessionSignalled(JingleSession session) throws XMPPException {
        if (!session.isInitiator()) {
            session.establish();
        }
    }

    public void transportInfoReceived(JingleSession session, Jingle jingle) throws XMPPException {
    }

    public void sourceAddReceived(JingleSession session, Jingle jingle) throws XMPPException {
    }

    /** The session has ended (any thread). */
    public void sessionEnded(JingleSession session) {
    }

    private List<JingleContent> localContents(JingleSession session) throws XMPPException {
        List<JingleContent> contents = new ArrayList<JingleContent>();
        for (JingleMediaManager mediaManager : session.getMediaManagers()) {
            if (mediaManager.getTransportManager() != this) {
                continue;
            }
            JingleContent content = new JingleContent("initiator", mediaManager.getName());
            content.setSenders("both");
            JingleDescription description = new JingleDescription(mediaManager.getName());
            description.getPayloadTypesList().addAll(mediaManager.getPayloads());
            content.setDescription(description);
            JingleTransport.Ice transport = new JingleTransport.Ice();
            for (TransportCandidate candidate : getResolver(session).getCandidatesList()) {
                JingleTransport.Ice.Candidate element = new JingleTransport.Ice.Candidate();
                element.setMediaTransport(candidate);
                transport.addCandidate(element);
            }
            content.addJingleTransport(transport);
            contents.add(content);
        }
        return contents;
    }
}
