// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle.media;

import java.util.List;

import org.jivesoftware.smackx.jingle.JingleSession;
import org.jivesoftware.smackx.jingle.nat.JingleTransportManager;
import org.jivesoftware.smackx.jingle.nat.TransportCandidate;

/**
 * One medium of a Jingle session (named e.g. "audio" or "video"): its payload types, the transport
 * manager that negotiates it, and the factory of its media session, which the JingleSession calls
 * once the session is established.
 */
public abstract class JingleMediaManager {

    private final JingleTransportManager transportManager;
    private String ssrc;

    public JingleMediaManager(JingleTransportManager transportManager) {
        this.transportManager = transportManager;
    }

    public abstract List<PayloadType> getPayloads();

    /** The first payload type, or null when there is none. */
    public PayloadType getPreferredPayloadType() {
        List<PayloadType> payloads = getPayloads();
        return payloads == null || payloads.isEmpty() ? null : payloads.get(0);
    }

    public abstract JingleMediaSession createMediaSession(PayloadType payloadType, TransportCandidate remote,
            TransportCandidate local, JingleSession jingleSession);

    public abstract String getName();

    public JingleTransportManager getTransportManager() {
        return transportManager;
    }

    /** The local SSRC of this medium, set by the session from the local description. */
    public String getSsrc() {
        return ssrc;
    }

    public void setSsrc(String ssrc) {
        this.ssrc = ssrc;
    }
}
