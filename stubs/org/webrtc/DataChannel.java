/*
 * Stand-in for the org.webrtc Java API of the 2013 Android WebRTC build this app was written for
 * (its natives are for phones). The app never opens data channels; this type only exists because
 * PeerConnection.Observer names it.
 */
package org.webrtc;

/** A data channel; the stand-in never creates one. */
public class DataChannel {
}
