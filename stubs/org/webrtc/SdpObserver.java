/*
 * Stand-in for the org.webrtc Java API of the 2013 Android WebRTC build this app was written for
 * (its natives are for phones). The stand-in PeerConnection calls these methods on its own thread.
 */
package org.webrtc;

/** Receives the results of createOffer/createAnswer and setLocal/RemoteDescription. */
public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
