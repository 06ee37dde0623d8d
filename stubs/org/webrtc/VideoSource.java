/*
 * Stand-in for the org.webrtc Java API of the 2013 Android WebRTC build this app was written for
 * (its natives are for phones). It only links a VideoCapturer to the local VideoTrack made from it.
 */
package org.webrtc;

/** The source of a local video track. */
public class VideoSource {
  private final VideoCapturer capturer;

  VideoSource(VideoCapturer capturer) {
    this.capturer = capturer;
  }

  public void dispose() {
    if (capturer != null) {
      capturer.dispose();
    }
  }
}
