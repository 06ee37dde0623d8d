/*
 * Stand-in for the org.webrtc Java API of the 2013 Android WebRTC build this app was written for
 * (its natives are for phones). A track here is only an id and an enabled/disposed state.
 */
package org.webrtc;

/** Common part of AudioTrack and VideoTrack. */
public class MediaStreamTrack {
  private final String id;
  private volatile boolean enabled = true;
  private volatile boolean disposed;

  MediaStreamTrack(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }

  public boolean enabled() {
    return enabled;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }

  public void dispose() {
    disposed = true;
  }

  boolean isDisposed() {
    return disposed;
  }
}
