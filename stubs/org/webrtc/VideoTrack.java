/*
 * Stand-in for the org.webrtc Java API of the 2013 Android WebRTC build this app was written for
 * (its natives are for phones). Instead of camera or decoded pictures, a track gives each added
 * renderer its size and solid I420 frames on a daemon thread: at once, then about every 150 ms
 * while the track is enabled and not disposed. Local tracks are green 320x240, remote ones blue
 * 640x480.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** A video track (local from the factory, remote from a remote description). */
public class VideoTrack extends MediaStreamTrack {
  private static final long FRAME_MS = 150;
  private static final ScheduledExecutorService FRAMES =
      Executors.newSingleThreadScheduledExecutor(PeerConnection.daemon("VideoTrack-frames"));

  private final int width;
  private final int height;
  private final ByteBuffer[] planes;
  private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<VideoRenderer>();
  private ScheduledFuture<?> ticker;

  private VideoTrack(String id, int width, int height, int y, int u, int v) {
    super(id);
    this.width = width;
    this.height = height;
    this.planes = new ByteBuffer[] {solid(width * height, y), solid(width * height / 4, u),
        solid(width * height / 4, v)};
  }

  static VideoTrack local(String id) {
    return new VideoTrack(id, 320, 240, 150, 44, 21);
  }

  static VideoTrack remote(String id) {
    return new VideoTrack(id, 640, 480, 41, 240, 110);
  }

  public synchronized void addRenderer(VideoRenderer renderer) {
    if (isDisposed()) {
      return;
    }
    FRAMES.execute(PeerConnection.guarded("VideoTrack " + id(), () -> {
      renderer.callbacks.setSize(width, height);
      if (live()) {
        renderer.callbacks.renderFrame(frame());
      }
      renderers.add(renderer);
    }));
    if (ticker == null) {
      ticker = FRAMES.scheduleAtFixedRate(this::tick, FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public synchronized void dispose() {
    super.dispose();
    if (ticker != null) {
      ticker.cancel(false);
      ticker = null;
    }
    renderers.clear();
  }

  private boolean live() {
    return enabled() && !isDisposed();
  }

  private void tick() {
    for (VideoRenderer renderer : renderers) {
      if (!live()) {
        return;
      }
      if (!renderer.disposed) {
        PeerConnection.guarded("VideoTrack " + id(), () -> renderer.callbacks.renderFrame(frame())).run();
      }
    }
  }

  private VideoRenderer.I420Frame frame() {
    return new VideoRenderer.I420Frame(width, height, new int[] {width, width / 2, width / 2},
        new ByteBuffer[] {planes[0].duplicate(), planes[1].duplicate(), planes[2].duplicate()});
  }

  private static ByteBuffer solid(int size, int value) {
    byte[] bytes = new byte[size];
    Arrays.fill(bytes, (byte) value);
    return ByteBuffer.wrap(bytes);
  }
}
