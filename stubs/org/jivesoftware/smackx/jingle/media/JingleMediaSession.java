// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle.media;

import org.jivesoftware.smackx.jingle.JingleSession;
import org.jivesoftware.smackx.jingle.nat.TransportCandidate;

/**
 * The media of one medium in an established session. The JingleSession calls initialize,
 * startTrasmit and startReceive after creating it, and stopTrasmit and stopReceive when it ends.
 */
public abstract class JingleMediaSession {

    private final PayloadType payloadType;
    private final TransportCandidate remote;
    private final TransportCandidate local;
    private final String mediaLocator;
    private final JingleSession jingleSession;
    private String ssrc;

    public JingleMediaSession(PayloadType payloadType, TransportCandidate remote, TransportCandidate local,
            String mediaLocator, JingleSession jingleSession) {
        this.payloadType = payloadType;
        this.remote = remote;
        this.local = local;
        this.mediaLocator = mediaLocator;
        this.jingleSession = jingleSession;
    }

    public PayloadType getPayloadType() {
        return payloadType;
    }

    public TransportCandidate getRemote() {
        return remote;
    }

    public TransportCandidate getLocal() {
        return local;
    }

    public String getMediaLocator() {
        return mediaLocator;
    }

    public JingleSession getJingleSession() {
        return jingleSession;
    }

    public String getSsrc() {
        return ssrc;
    }

    public void setSsrc(String ssrc) {
        this.ssrc = ssrc;
    }

    public abstract void initialize();

    public abstract void startTrasmit();

    public abstract void startReceive();

    public abstract void setTrasmit(boolean active);

    public abstract void stopTrasmit();

    public abstract void stopReceive();
}
