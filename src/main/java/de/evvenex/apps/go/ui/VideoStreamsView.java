package de.evvenex.apps.go.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.EnumMap;

import org.webrtc.VideoRenderer;

/**
 * The call screen's view. It keeps the newest frame of each endpoint as a bitmap and draws them on
 * its canvas: with remote video the remote picture fills the view, the local picture is an inset at
 * the bottom right and the second remote stream one at the bottom left; without remote video the
 * local picture fills it. Frames come in on worker threads.
 */
public class VideoStreamsView extends View {

	/**
	 * The streams the view can show.
	 */
	public enum Endpoint {
		LOCAL, REMOTE, REMOTE_2
	}

	private final Point screenSize;
	private final EnumMap<Endpoint, Bitmap> frames = new EnumMap<Endpoint, Bitmap>(Endpoint.class);
	private final EnumMap<Endpoint, Point> sizes = new EnumMap<Endpoint, Point>(Endpoint.class);
	private boolean remoteVideo = false;
	private boolean paused = false;

	public VideoStreamsView(Context context, Point screenSize) {
		super(context);
		this.screenSize = screenSize;
		setBackgroundColor(Color.BLACK);
	}

	public void setRemoteVideo(boolean remoteVideo) {
		this.remoteVideo = remoteVideo;
		postInvalidate();
	}

	/**
	 * A size is taken only while the view draws and when it has an area; a refused size is
	 * offered again with the next frame.
	 */
	public synchronized boolean setSize(Endpoint endpoint, int width, int height) {
		if (paused || width <= 0 || height <= 0) {
			return false;
		}
		sizes.put(endpoint, new Point(width, height));
		return true;
	}

	/**
	 * Turns the frame into a bitmap at once, so the caller may reuse its planes, and asks for a
	 * redraw. Frames of an endpoint without a size are dropped.
	 */
	public void queueFrame(Endpoint endpoint, VideoRenderer.I420Frame frame) {
		synchronized (this) {
			if (paused || !sizes.containsKey(endpoint)) {
				return;
			}
		}
		Bitmap bitmap = toBitmap(frame);
		synchronized (this) {
			if (paused) {
				return;
			}
			frames.put(endpoint, bitmap);
		}
		postInvalidate();
	}

	/**
	 * Stops drawing and drops the frames and sizes.
	 */
	public synchronized void onPause() {
		paused = true;
		frames.clear();
		sizes.clear();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() > 0 ? getWidth() : screenSize.x;
		int height = getHeight() > 0 ? getHeight() : screenSize.y;
		Rect full = new Rect(0, 0, width, height);
		if (remoteVideo) {
			draw(canvas, Endpoint.REMOTE, full);
			draw(canvas, Endpoint.LOCAL, new Rect(width * 3 / 4, height * 3 / 4, width, height));
			draw(canvas, Endpoint.REMOTE_2, new Rect(0, height * 3 / 4, width / 4, height));
		} else {
			draw(canvas, Endpoint.LOCAL, full);
		}
	}

	private void draw(Canvas canvas, Endpoint endpoint, Rect target) {
		Bitmap bitmap = frames.get(endpoint);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, target, null);
		}
	}

	/**
	 * I420 (BT.601) to ARGB: each pixel takes its own Y and the U and V of its 2x2 block.
	 */
	private static Bitmap toBitmap(VideoRenderer.I420Frame frame) {
		ByteBuffer[] planes = frame.yuvPlanes;
		int[] strides = frame.yuvStrides;
		int[] pixels = new int[frame.width * frame.height];
		for (int y = 0; y < frame.height; y++) {
			for (int x = 0; x < frame.width; x++) {
				int luma = planes[0].get(y * strides[0] + x) & 0xff;
				int u = (planes[1].get((y / 2) * strides[1] + x / 2) & 0xff) - 128;
				int v = (planes[2].get((y / 2) * strides[2] + x / 2) & 0xff) - 128;
				pixels[y * frame.width + x] = Color.rgb(clamp(luma + 1.402f * v),
						clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
			}
		}
		return Bitmap.createBitmap(pixels, frame.width, frame.height, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}
