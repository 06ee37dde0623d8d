/*
 * Stand-in for the org.webrtc Java API of the 2013 Android WebRTC build this app was written for
 * (its natives are for phones). No network or media is used: offers and answers are computed from
 * the local streams, the constraints and the remote description; a host candidate on 127.0.0.1
 * (with a made-up port) is reported per m-line or bundle after the local description; ICE goes
 * CHECKING then CONNECTED once both descriptions and a remote candidate are in; remote streams
 * are made from the a=ssrc lines of the remote description. Every observer call comes on this
 * connection's own daemon thread, never inside the caller's call, and exceptions thrown there
 * are logged, never passed on.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A peer connection. */
public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  /** A STUN or TURN server; the stand-in contacts none. */
  public static class IceServer {
    public final String uri;
    public final String username;
    public final String password;

    public IceServer(String uri, String username, String password) {
      this.uri = uri;
      this.username = username;
      this.password = password;
    }

    @Override
    public String toString() {
      return uri + "[" + username + ":" + password + "]";
    }
  }

  /** Receives the connection's events. */
  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onError();

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);
  }

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final AtomicInteger COUNT = new AtomicInteger();
  private static final AtomicInteger PORTS = new AtomicInteger(50000 + RANDOM.nextInt(10000));
  /** The codecs offered, per media kind, as payload type and rtpmap. */
  private static final Map<String, String[][]> CODECS = Map.of(
      "audio", new String[][] {{"111", "opus/48000/2"}, {"0", "PCMU/8000"}, {"8", "PCMA/8000"}},
      "video", new String[][] {{"100", "VP8/90000"}});

  private final List<IceServer> iceServers;
  private final Observer observer;
  private final ScheduledExecutorService thread;
  private List<MediaStream> localStreams = new ArrayList<MediaStream>();
  private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<String, MediaStream>();
  private final Map<String, String> ssrcs = new HashMap<String, String>();
  private final Set<String> gathered = new HashSet<String>();
  private final String ufrag = randomText(16);
  private final String pwd = randomText(24);
  /**
   * A random 32-byte value written in fingerprint form, not the SHA-256 of any certificate;
   * WebRTC's fingerprint hashes the DTLS certificate it really uses, while here no DTLS handshake
   * happens.
   */
  private final String fingerprint = randomFingerprint();
  private final String cname = randomText(16);
  private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
  private int version;
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private SignalingState signalingState = SignalingState.STABLE;
  private int remoteCandidates;
  private boolean connecting;
  private volatile boolean closed;

  /** The ICE servers are kept as given; the stand-in contacts none. */
  PeerConnection(List<IceServer> iceServers, Observer observer) {
    this.iceServers = iceServers;
    this.observer = observer;
    this.thread = Executors.newSingleThreadScheduledExecutor(
        daemon("PeerConnection-" + COUNT.incrementAndGet()));
  }

  public synchronized SessionDescription getLocalDescription() {
    return localDescription;
  }

  public synchronized SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  public synchronized boolean addStream(MediaStream stream, MediaConstraints constraints) {
    if (!localStreams.contains(stream)) {
      localStreams.add(stream);
    }
    return true;
  }

  public synchronized void removeStream(MediaStream stream) {
    localStreams.remove(stream);
  }

  /** An offer with an m-line per kind of local track or of media asked for by the constraints. */
  public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    SdpModel offer = new SdpModel();
    for (String kind : List.of("audio", "video")) {
      boolean send = !localTracks(kind).isEmpty();
      boolean receive = wants(constraints, kind, send);
      if (send || receive) {
        SdpModel.Media m = new SdpModel.Media(kind, 1, kind);
        for (String[] codec : CODECS.get(kind)) {
          m.addCodec(codec[0], codec[1]);
        }
        m.direction = direction(send, receive);
        m.rtcpMux = true;
        addSsrcs(m);
        offer.media.add(m);
      }
    }
    if (offer.media.size() > 1) {
      for (SdpModel.Media m : offer.media) {
        offer.bundle.add(m.mid);
      }
    }
    create(sdpObserver, SessionDescription.Type.OFFER, offer,
        offer.media.isEmpty() ? "nothing to offer: no local track and nothing to receive" : null);
  }

  /** An answer following the remote offer's m-lines, with the codecs both sides support. */
  public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    SdpModel offer = remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER
        ? null : SdpModel.parse(remoteDescription.description);
    if (offer == null) {
      create(sdpObserver, null, null, "createAnswer needs a remote offer");
      return;
    }
    SdpModel answer = new SdpModel();
    for (SdpModel.Media o : offer.media) {
      SdpModel.Media m = new SdpModel.Media(o.kind, o.port, o.mid);
      for (String pt : o.pts) {
        if (supports(o.kind, o.rtpmap(pt))) {
          m.addCodec(pt, o.rtpmap(pt));
        }
      }
      if (o.port == 0 || m.pts.isEmpty()) {
        m.port = 0;
        m.rtpmaps.clear();
        m.pts.clear();
        m.pts.addAll(o.pts);
        m.direction = "inactive";
      } else {
        boolean send = !localTracks(o.kind).isEmpty() && o.receives();
        m.direction = direction(send, o.sends() && wants(constraints, o.kind, true));
        m.rtcpMux = o.rtcpMux;
        if (send) {
          addSsrcs(m);
        }
      }
      answer.media.add(m);
    }
    for (SdpModel.Media m : answer.media) {
      if (offer.bundle.contains(m.mid) && m.port != 0) {
        answer.bundle.add(m.mid);
      }
    }
    if (answer.bundle.size() < 2) {
      answer.bundle.clear();
    }
    create(sdpObserver, SessionDescription.Type.ANSWER, answer, null);
  }

  public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    SdpModel model = SdpModel.parse(sdp == null ? null : sdp.description);
    if (model == null) {
      failSet(sdpObserver, "cannot read the local description: no m-line");
      return;
    }
    // Any description type is accepted in any signaling state, for local and remote descriptions
    // alike, unlike WebRTC, which fails setLocalDescription and setRemoteDescription for a type
    // that the current state does not allow.
    localDescription = sdp;
    signaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER
        : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_LOCAL_PRANSWER
        : SignalingState.STABLE);
    post(() -> sdpObserver.onSetSuccess());
    gather(model);
    checkConnected();
  }

  public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    SdpModel model = SdpModel.parse(sdp == null ? null : sdp.description);
    if (model == null) {
      failSet(sdpObserver, "cannot read the remote description: no m-line");
      return;
    }
    remoteDescription = sdp;
    signaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER
        : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_REMOTE_PRANSWER
        : SignalingState.STABLE);
    for (SdpModel.Media m : model.media) {
      remoteCandidates += m.candidates;
    }
    updateRemoteStreams(model);
    post(() -> sdpObserver.onSetSuccess());
    checkConnected();
  }

  /** Takes a remote candidate; false before a remote description or for a non-candidate. */
  public synchronized boolean addIceCandidate(IceCandidate candidate) {
    if (closed || remoteDescription == null || candidate == null || candidate.sdp == null
        || !candidate.sdp.contains("candidate:")) {
      return false;
    }
    // A candidate is counted once its text contains "candidate:", and none of it is parsed, unlike
    // WebRTC, which rejects a candidate line it cannot parse.
    remoteCandidates++;
    checkConnected();
    return true;
  }

  public synchronized void close() {
    if (closed) {
      return;
    }
    closed = true;
    for (MediaStream stream : remoteStreams.values()) {
      stream.dispose();
    }
    remoteStreams.clear();
    signalingState = SignalingState.CLOSED;
    execute(guarded("PeerConnection", () -> {
      observer.onIceConnectionChange(IceConnectionState.CLOSED);
      observer.onSignalingChange(SignalingState.CLOSED);
    }), 0);
  }

  public void dispose() {
    close();
    thread.shutdown();
  }

  // ---- helpers ----

  private void create(SdpObserver sdpObserver, SessionDescription.Type type, SdpModel sdp,
      String error) {
    SessionDescription description = error != null ? null
        : new SessionDescription(type, sdp.write(sessionId, ++version, ufrag, pwd, fingerprint));
    post(() -> {
      if (error != null) {
        sdpObserver.onCreateFailure(error);
      } else {
        sdpObserver.onCreateSuccess(description);
      }
    });
  }

  private void failSet(SdpObserver sdpObserver, String error) {
    post(() -> sdpObserver.onSetFailure(error));
  }

  private List<MediaStreamTrack> localTracks(String kind) {
    List<MediaStreamTrack> tracks = new ArrayList<MediaStreamTrack>();
    for (MediaStream stream : localStreams) {
      tracks.addAll("audio".equals(kind) ? stream.audioTracks : stream.videoTracks);
    }
    return tracks;
  }

  /** The a=ssrc lines of the local tracks of m's kind; each track keeps its SSRC. */
  private void addSsrcs(SdpModel.Media m) {
    for (MediaStream stream : localStreams) {
      for (MediaStreamTrack track : "audio".equals(m.kind) ? stream.audioTracks : stream.videoTracks) {
        String ssrc = ssrcs.get(track.id());
        if (ssrc == null) {
          ssrc = Integer.toString(1 + RANDOM.nextInt(Integer.MAX_VALUE - 1));
          ssrcs.put(track.id(), ssrc);
        }
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        attrs.put("cname", cname);
        attrs.put("msid", stream.label() + " " + track.id());
        attrs.put("mslabel", stream.label());
        attrs.put("label", track.id());
        m.ssrcs.put(ssrc, attrs);
      }
    }
  }

  /** OfferToReceiveAudio/Video from the constraints, else the default. */
  private static boolean wants(MediaConstraints constraints, String kind, boolean otherwise) {
    String value = constraints == null ? null
        : constraints.find("audio".equals(kind) ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
    return value == null ? otherwise : Boolean.parseBoolean(value);
  }

  private static String direction(boolean send, boolean receive) {
    return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
  }

  private static boolean supports(String kind, String rtpmap) {
    if (rtpmap != null && CODECS.containsKey(kind)) {
      String name = rtpmap.split("/")[0];
      for (String[] codec : CODECS.get(kind)) {
        if (codec[1].split("/")[0].equalsIgnoreCase(name)) {
          return true;
        }
      }
    }
    return false;
  }

  /** A host candidate per m-line, or one per bundle group (under its first accepted mid). */
  private void gather(SdpModel sdp) {
    List<IceCandidate> candidates = new ArrayList<IceCandidate>();
    String bundleMid = null;
    for (SdpModel.Media m : sdp.media) {
      if (m.port != 0 && sdp.bundle.contains(m.mid) && bundleMid == null) {
        bundleMid = m.mid;
      }
    }
    for (int index = 0; index < sdp.media.size(); index++) {
      SdpModel.Media m = sdp.media.get(index);
      boolean bundled = sdp.bundle.contains(m.mid);
      if (m.port != 0 && (!bundled || m.mid.equals(bundleMid)) && gathered.add(m.mid)) {
        // No socket is bound here, unlike WebRTC, which reports the ports of sockets it really
        // opened and may also add candidates from the ICE servers. The counter starts at a random
        // value from 50000 to 59999 and is wrapped into the range 1024 to 65535, so 65535 gives
        // 65535 and 65536 gives 1024.
        int port = 1024 + (PORTS.getAndIncrement() - 1024) % (65536 - 1024);
        candidates.add(new IceCandidate(m.mid, index, "a=candidate:" + (ufrag.hashCode() & Integer.MAX_VALUE)
            + " 1 udp 2130706431 127.0.0.1 " + port + " typ host generation 0\r\n"));
      }
    }
    if (candidates.isEmpty()) {
      return;
    }
    post(() -> {
      observer.onIceGatheringChange(IceGatheringState.GATHERING);
      for (IceCandidate candidate : candidates) {
        observer.onIceCandidate(candidate);
      }
      observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    });
  }

  private void checkConnected() {
    if (connecting || localDescription == null || remoteDescription == null || remoteCandidates == 0) {
      return;
    }
    connecting = true;
    post(() -> observer.onIceConnectionChange(IceConnectionState.CHECKING));
    // CONNECTED follows after a fixed 100 ms whatever the candidates are, and FAILED or
    // DISCONNECTED never comes, unlike WebRTC, which reports these from real connectivity checks.
    post(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED), 100);
  }

  /** A stream per label the a=ssrc lines of sending m-lines name; onAddStream for new ones. */
  private void updateRemoteStreams(SdpModel sdp) {
    Set<String> labels = new LinkedHashSet<String>();
    List<MediaStream> added = new ArrayList<MediaStream>();
    for (SdpModel.Media m : sdp.media) {
      if (!m.sends() || !CODECS.containsKey(m.kind)) {
        continue;
      }
      for (Map<String, String> attrs : m.ssrcs.values()) {
        String[] msid = attrs.containsKey("msid") ? attrs.get("msid").trim().split(" +") : new String[0];
        String label = valid(attrs.get("mslabel")) ? attrs.get("mslabel")
            : msid.length > 0 && valid(msid[0]) ? msid[0] : null;
        if (label == null) {
          continue;
        }
        String trackId = valid(attrs.get("label")) ? attrs.get("label")
            : msid.length > 1 && valid(msid[1]) ? msid[1] : label + m.kind.charAt(0) + "0";
        labels.add(label);
        MediaStream stream = remoteStreams.get(label);
        if (stream == null) {
          stream = new MediaStream(label);
          remoteStreams.put(label, stream);
          added.add(stream);
        }
        if ("video".equals(m.kind) && !hasTrack(stream.videoTracks, trackId)) {
          stream.addTrack(VideoTrack.remote(trackId));
        } else if ("audio".equals(m.kind) && !hasTrack(stream.audioTracks, trackId)) {
          stream.addTrack(new AudioTrack(trackId));
        }
      }
    }
    List<MediaStream> removed = new ArrayList<MediaStream>();
    for (String label : new ArrayList<String>(remoteStreams.keySet())) {
      if (!labels.contains(label)) {
        removed.add(remoteStreams.remove(label));
      }
    }
    if (!added.isEmpty() || !removed.isEmpty()) {
      post(() -> {
        for (MediaStream stream : removed) {
          observer.onRemoveStream(stream);
        }
        for (MediaStream stream : added) {
          observer.onAddStream(stream);
        }
      });
    }
  }

  private static boolean valid(String value) {
    return value != null && !value.isEmpty() && !"null".equals(value);
  }

  private static boolean hasTrack(List<? extends MediaStreamTrack> tracks, String id) {
    for (MediaStreamTrack track : tracks) {
      if (track.id().equals(id)) {
        return true;
      }
    }
    return false;
  }

  private void signaling(SignalingState state) {
    if (state != signalingState) {
      signalingState = state;
      post(() -> observer.onSignalingChange(state));
    }
  }

  private void post(Runnable task) {
    post(task, 0);
  }

  /**
   * Runs task on this connection's thread after delayMs, unless the connection is closed by then:
   * after close() nothing but CLOSED is reported.
   */
  private void post(Runnable task, long delayMs) {
    execute(guarded("PeerConnection", () -> {
      if (!closed) {
        task.run();
      }
    }), delayMs);
  }

  private void execute(Runnable task, long delayMs) {
    try {
      thread.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    } catch (RejectedExecutionException e) {
      // disposed: nothing is reported any more
    }
  }

  /** task, logging instead of passing on anything it throws. */
  static Runnable guarded(String where, Runnable task) {
    return () -> {
      try {
        task.run();
      } catch (Throwable t) {
        System.err.println("org.webrtc stand-in: " + where + " callback threw " + t);
        t.printStackTrace();
      }
    };
  }

  /** Makes named daemon threads. */
  static ThreadFactory daemon(String name) {
    return task -> {
      Thread thread = new Thread(task, name);
      thread.setDaemon(true);
      return thread;
    };
  }

  private static String randomText(int length) {
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < length; i++) {
      b.append(chars.charAt(RANDOM.nextInt(chars.length())));
    }
    return b.toString();
  }

  private static String randomFingerprint() {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < 32; i++) {
      b.append(i > 0 ? ":" : "").append(String.format("%02X", RANDOM.nextInt(256)));
    }
    return b.toString();
  }
}
