/*
 * Stand-in for the org.webrtc Java API of the 2013 Android WebRTC build this app was written for
 * (its natives are for phones). It needs no global set-up and makes the stand-in's plain objects:
 * no camera, microphone or network is used.
 */
package org.webrtc;

import java.util.List;

/** Makes peer connections, streams, sources and tracks. */
public class PeerConnectionFactory {
  /** Nothing to initialise here; always true. */
  public static boolean initializeAndroidGlobals(Object context) {
    return true;
  }

  public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
      MediaConstraints constraints, PeerConnection.Observer observer) {
    return new PeerConnection(iceServers, observer);
  }

  public MediaStream createLocalMediaStream(String label) {
    return new MediaStream(label);
  }

  public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
    return new VideoSource(capturer);
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return VideoTrack.local(id);
  }

  public AudioTrack createAudioTrack(String id) {
    return new AudioTrack(id);
  }
}
