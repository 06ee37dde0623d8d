/*
 * Jingle media manager for the "audio" media, offering opus, PCMU and PCMA in that list order.
 * createMediaSession builds a WebRtcAudioMediaSession with a null locator and a null Jingle
 * session and copies the manager's ssrc onto it. It then notifies each registered listener in
 * registration order and keeps the session as the current one, replacing any earlier one.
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

public class WebRtcAudioMediaManager extends JingleMediaManager {
    public static final String MEDIA_NAME = "audio";
    private WebRtcAudioMediaSession session;
    /**
     * Only listeners present when createMediaSession runs are called for that session.
     */
    private List<MediaSessionCreatedListener> listeners = new ArrayList<MediaSessionCreatedListener>();
    private List<PayloadType> payloads = new ArrayList<PayloadType>();

    public WebRtcAudioMediaManager(JingleTransportManager transportManager) {
        super(transportManager);
        setupPayloads();
    }

    @Override
    public JingleMediaSession createMediaSession(PayloadType payloadType, TransportCandidate remote, TransportCandidate local, JingleSession jingleSession) {
        session = new WebRtcAudioMediaSession(payloadType, remote, local, null, null);
        session.setSsrc(this.getSsrc());
        for (MediaSessionCreatedListener listener : listeners) {
            listener.onSessionCreated(session);
        }

        return session;
    }

    private void setupPayloads() {

        // 120 is a dynamic RTP payload number; 0 and 8 below are the static RTP numbers for PCMU
        // and PCMA.
        payloads.add(new PayloadType( 120, "opus",2,48000));

        payloads.add(new PayloadType( 0, "PCMU", 1, 8000));
        payloads.add(new PayloadType( 8,"PCMA",  1, 8000));
        }

        @Override
        public List<PayloadType> getPayloads () {
              // Returns the live list, so changes made by callers alter the offer.
              return payloads;
          }

    @Override
    public String getName() {
        return MEDIA_NAME;
    }

    public WebRtcAudioMediaSession getSession() {
        return session;
    }

    public void addListener(MediaSessionCreatedListener mediaSessionListener) {
        listeners.add(mediaSessionListener);

    }
}
