/*
 * Stand-in for the org.webrtc Java API of the 2013 Android WebRTC build this app was written for
 * (its natives are for phones). No camera is opened: a VideoTrack made from this capturer's
 * source paints solid frames in the local colour instead.
 */
package org.webrtc;

/** A camera, named as the app names it ("" is the default camera). */
public class VideoCapturer {
  private final String deviceName;
  private volatile int rotation;
  private volatile boolean disposed;

  private VideoCapturer(String deviceName) {
    this.deviceName = deviceName;
  }

  public static VideoCapturer create(String deviceName) {
    return new VideoCapturer(deviceName == null ? "" : deviceName);
  }

  /** Stores the app's rotation code (0, 5, 10 or 15). */
  public void setRotation(int rotation) {
    this.rotation = rotation;
  }

  public void dispose() {
    disposed = true;
  }

  @Override
  public String toString() {
    return "VideoCapturer[" + deviceName + ", rotation " + rotation + (disposed ? ", disposed]" : "]");
  }
}
