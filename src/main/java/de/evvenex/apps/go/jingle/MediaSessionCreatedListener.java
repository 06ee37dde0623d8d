/*
 * Callback that each media manager here calls with every session it creates.
 */
package de.evvenex.apps.go.jingle;

import org.jivesoftware.smackx.jingle.media.JingleMediaSession;

public interface MediaSessionCreatedListener {
    void onSessionCreated(JingleMediaSession mediaSession);
}
