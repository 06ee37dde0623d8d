/*
 * Callback that receives the new WebRtcSignalingStatus each time signaling changes.
 */
package de.evvenex.apps.go.jingle;

public interface WebRtcStatusListener {
    void statusChanged(WebRtcSignalingStatus status);
}
