/*
 * Stand-in for the org.webrtc Java API of the 2013 Android WebRTC build this app was written for
 * (its natives are for phones). Nothing is drawn here: a VideoTrack hands the Callbacks its size
 * and plain I420 frames, which the app's view turns into pictures.
 */
package org.webrtc;

import java.nio.ByteBuffer;

/** Connects a VideoTrack to the app's Callbacks. */
public class VideoRenderer {
  /** Receives the frame size and frames, on the stand-in's frame thread. */
  public interface Callbacks {
    void setSize(int width, int height);

    void renderFrame(I420Frame frame);
  }

  /** A planar YUV 4:2:0 frame: planes Y, U, V, each row yuvStrides[i] bytes long. */
  public static class I420Frame {
    public final int width;
    public final int height;
    public final int[] yuvStrides;
    public final ByteBuffer[] yuvPlanes;

    public I420Frame(int width, int height, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
      this.width = width;
      this.height = height;
      this.yuvStrides = yuvStrides;
      this.yuvPlanes = yuvPlanes;
    }
  }

  final Callbacks callbacks;
  volatile boolean disposed;

  public VideoRenderer(Callbacks callbacks) {
    this.callbacks = callbacks;
  }

  public void dispose() {
    disposed = true;
  }
}
