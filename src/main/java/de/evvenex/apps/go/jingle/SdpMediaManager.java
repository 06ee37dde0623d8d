/*
 * Jingle media manager whose media name is chosen by the caller and which offers one payload.
 * createMediaSession builds an SdpMediaSession and copies the manager's ssrc onto it. It then
 * hands the session to each registered listener in registration order and keeps it as the current
 * session, replacing any earlier one. The PeerconnectionManager is only stored so
 * getPeerConnectionManager can return it.
 */
package de.evvenex.apps.go.jingle;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.jingle.JingleSession;
import org.jivesoftware.smackx.jingle.media.JingleMediaManager;
import org.jivesoftware.smackx.jingle.media.PayloadType;
import org.jivesoftware.smackx.jingle.nat.JingleTransportManager;
import org.jivesoftware.smackx.jingle.nat.TransportCandidate;

public class SdpMediaManager extends JingleMediaManager {
    private SdpMediaSession session;
    private String media = "sdp";
    /**
     * A listener added after a session was created is not told about that session.
     */
    private List<MediaSessionCreatedListener> listeners = new ArrayList<MediaSessionCreatedListener>();
    private List<PayloadType> payloads = new ArrayList<PayloadType>();
    private PeerconnectionManager pcm;

    public SdpMediaManager(JingleTransportManager transportManager, PeerconnectionManager pcm, String media) {
        super(transportManager);
        this.pcm = pcm;
        this.media = media;
        setupPayloads();
    }

    @Override
    public SdpMediaSession createMediaSession(PayloadType payloadType, TransportCandidate remote, TransportCandidate local, JingleSession jingleSession) {
        // Locator and Jingle session are passed as null, so the jingleSession argument does not
        // reach the created session.
        session = new SdpMediaSession(payloadType, remote, local, null, null);
        session.setSsrc(this.getSsrc());
        for (MediaSessionCreatedListener listener : listeners) {
            listener.onSessionCreated(session);
        }

        return session;
    }

    private void setupPayloads() {

        payloads.add(new PayloadType(111, "dummy", 2, 48000));
        }

        @Override
        public List<PayloadType> getPayloads () {
              // Returns the live list, so changes made by callers alter what this manager offers.
              return payloads;
          }

    public PeerconnectionManager getPeerConnectionManager() {
        return pcm;
    }

    @Override
    public String getName() {
        return media;
    }

    public SdpMediaSession getSession() {
        return session;
    }

    public void addListener(MediaSessionCreatedListener mediaSessionListener) {
        listeners.add(mediaSessionListener);

    }
}
