/*
 * Steps and outcomes of call signaling, delivered through WebRtcStatusListener.
 */
package de.evvenex.apps.go.jingle;

public enum WebRtcSignalingStatus {
    None, ConnectingServer, ServerNotReachable, JoinedEmptyRoom, CallingParticipant,
    ScanningForRoute, TransportSessionReady,LeftChat, UnableToConnect;
}
