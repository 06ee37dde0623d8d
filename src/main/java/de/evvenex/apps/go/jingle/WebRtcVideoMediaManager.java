/*
 * Jingle media manager for the "video" media with a single VP8 payload. createMediaSession builds
 * a WebRtcVideoMediaSession with locator "video" and a null Jingle session, and copies the
 * manager's ssrc onto it. It then notifies each registered listener in order and keeps the session
 * as the current one, replacing any earlier one.
 */
package de.evvenex.apps.go.jingle;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.jingle.JingleSession;
import org.jivesoftware.smackx.jingle.media.JingleMediaManager;
import org.jivesoftware.smackx.jingle.media.JingleMediaSession;
import org.jivesoftware.smackx.jingle.media.PayloadType;
import org.jivesoftware.smackx.jingle.nat.JingleTransportManager;
import org.jivesoftware.smackx.jingle.nat.TransportCandidate;

public class WebRtcVideoMediaManager extends JingleMediaManager {
    public static final String MEDIA_NAME = "video";
    private WebRtcVideoMediaSession session;
    /**
     * A listener added after a session was created is not told about that session.
     */
    private List<MediaSessionCreatedListener> listeners = new ArrayList<MediaSessionCreatedListener>();
    private List<PayloadType> payloads = new ArrayList<PayloadType>();

    public WebRtcVideoMediaManager(JingleTransportManager transportManager) {
        super(transportManager);
        setupPayloads();
    }

    @Override
    public JingleMediaSession createMediaSession(PayloadType payloadType, TransportCandidate remote, TransportCandidate local, JingleSession jingleSession) {
        session = new WebRtcVideoMediaSession(payloadType, remote, local, "video", null);
        session.setSsrc(this.getSsrc());
        for (MediaSessionCreatedListener listener : listeners) {
            listener.onSessionCreated(session);
        }

        return session;
    }

    private void setupPayloads() {
        // Id 120 is also used for opus in WebRtcAudioMediaManager; the two managers keep separate
        // lists.
        payloads.add(new PayloadType(120, "VP8", 1, 90000));
        }

        @Override
        public List<PayloadType> getPayloads () {
              // Returns the live list, not a copy.
              return payloads;
          }

    @Override
    public String getName() {
        return MEDIA_NAME;
    }

    public WebRtcVideoMediaSession getSession() {
        return session;
    }

    public void addListener(MediaSessionCreatedListener mediaSessionListener) {
        listeners.add(mediaSessionListener);

    }
}
