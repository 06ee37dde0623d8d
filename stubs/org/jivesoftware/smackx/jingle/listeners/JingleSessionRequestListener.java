// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle.listeners;

import org.jivesoftware.smackx.jingle.JingleSessionRequest;

/**
 * Told of a session-initiate received by a JingleManager (on Smack's listener thread).
 */
public interface JingleSessionRequestListener {

    void sessionRequested(JingleSessionRequest request);
}
