/*
 * Media session created by SdpMediaManager with a null locator and a null Jingle session. Its
 * constructor hands every argument to JingleMediaSession. The lifecycle overrides have empty
 * bodies, so initialize, start, stop and setTrasmit calls change no state in this class.
 */
package de.evvenex.apps.go.jingle;

import org.jivesoftware.smackx.jingle.JingleSession;
import org.jivesoftware.smackx.jingle.media.JingleMediaSession;
import org.jivesoftware.smackx.jingle.media.PayloadType;
import org.jivesoftware.smackx.jingle.nat.TransportCandidate;

public class SdpMediaSession extends JingleMediaSession {


    public SdpMediaSession(PayloadType payloadType, TransportCandidate remote, TransportCandidate local, String locator, JingleSession jingleSession) {
        super(payloadType, remote, local, locator, jingleSession);
    }

    @Override
    public void initialize() {

    }

    @Override
    public void startTrasmit() {
              }

    @Override
    public void startReceive() {

    }

    @Override
    public void setTrasmit(boolean transmit) {

    }
    @Override
    public void stopTrasmit() {

    }

    @Override
    public void stopReceive() {

    }
}
