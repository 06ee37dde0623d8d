/*
 * Stand-in for the org.webrtc Java API of the 2013 Android WebRTC build this app was written for
 * (its natives are for phones). A plain value: sdp holds one or more "a=candidate:" lines.
 */
package org.webrtc;

/** An ICE candidate of the m-line sdpMid / sdpMLineIndex. */
public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }

  @Override
  public String toString() {
    return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
  }
}
