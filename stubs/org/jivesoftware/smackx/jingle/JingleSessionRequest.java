// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.Jingle;

/**
 * A received session-initiate (already acknowledged). accept() gives the responder's JingleSession,
 * which start() then answers.
 */
public class JingleSessionRequest {

    private final JingleManager manager;
    private final Jingle jingle;
    private JingleSession session;

    JingleSessionRequest(JingleManager manager, Jingle jingle) {
        this.manager = manager;
        this.jingle = jingle;
    }

    public Jingle getJingle() {
        return jingle;
    }

    public String getSessionID() {
        return jingle.getSid();
    }

    public String getFrom() {
        return jingle.getFrom();
    }

    /** The session for this request; the same one on every call. */
    public synchronized JingleSession accept() throws XMPPException {
        if (session == null) {
            session = manager.createIncomingSession(jingle);
        }
        return session;
    }

    /** Declines the request with a session-terminate (reason decline). */
    public synchronized void reject() throws XMPPException {
        accept().terminate("decline", false);
    }
}
