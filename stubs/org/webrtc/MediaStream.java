/*
 * Stand-in for the org.webrtc Java API of the 2013 Android WebRTC build this app was written for
 * (its natives are for phones). A labelled list of tracks; the label and track ids go into the
 * a=ssrc lines of the stand-in's SDP.
 */
package org.webrtc;

import java.util.LinkedList;

/** A local or remote media stream. */
public class MediaStream {
  public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
  public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
  private final String label;

  MediaStream(String label) {
    this.label = label;
  }

  public String label() {
    return label;
  }

  public boolean addTrack(AudioTrack track) {
    return audioTracks.add(track);
  }

  public boolean addTrack(VideoTrack track) {
    return videoTracks.add(track);
  }

  public void dispose() {
    for (AudioTrack track : audioTracks) {
      track.dispose();
    }
    for (VideoTrack track : videoTracks) {
      track.dispose();
    }
    audioTracks.clear();
    videoTracks.clear();
  }

  @Override
  public String toString() {
    return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
  }
}
