/*
 * Stand-in for the org.webrtc Java API of the 2013 Android WebRTC build this app was written for
 * (its natives are for phones). No sound is recorded or played: the track only stands in the SDP.
 */
package org.webrtc;

/** An audio track (local from the factory, remote from a remote description). */
public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id);
  }
}
