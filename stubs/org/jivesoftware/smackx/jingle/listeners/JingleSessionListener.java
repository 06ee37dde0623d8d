// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle.listeners;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.jingle.JingleSession;
import org.jivesoftware.smackx.jingle.media.PayloadType;
import org.jivesoftware.smackx.jingle.nat.TransportCandidate;

/**
 * Events of a JingleSession. They come on the session's worker thread, except sessionClosed and
 * sessionDeclined for a session-terminate from the far side (Smack's listener thread) and those
 * that follow a local terminate (the caller's thread).
 */
public interface JingleSessionListener extends JingleListener {

    /** The media are connected; the media sessions exist. The candidates may be null. */
    void sessionEstablished(PayloadType pt, TransportCandidate remoteCandidate, TransportCandidate localCandidate,
            JingleSession jingleSession);

    /** The far side declined the session-initiate. */
    void sessionDeclined(String reason, JingleSession jingleSession);

    void sessionRedirected(String redirection, JingleSession jingleSession);

    /** The session ended by a session-terminate, sent (byRemote false) or received (true). */
    void sessionClosed(String reason, boolean byRemote, JingleSession jingleSession);

    /** The session ended on an error, e.g. an error answer to session-initiate. */
    void sessionClosedOnError(XMPPException e, JingleSession jingleSession);

    void sessionMediaReceived(JingleSession jingleSession, String participant);
}
