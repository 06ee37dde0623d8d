/*
 * Stand-in for the org.webrtc Java API of the 2013 Android WebRTC build this app was written for
 * (its natives are for phones). Not part of that API: the stand-in PeerConnection's small SDP
 * reader and writer, knowing just the lines the app's SdpConverter reads and writes.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An SDP text as a bundle group and a list of m-sections. */
final class SdpModel {
  /** One m-section. */
  static final class Media {
    final String kind;
    int port;
    String mid;
    String direction = "sendrecv";
    boolean rtcpMux;
    final List<String> pts = new ArrayList<String>();
    /** Payload type to "name/clock[/channels]". */
    final Map<String, String> rtpmaps = new LinkedHashMap<String, String>();
    /** SSRC to its attributes (cname, msid, mslabel, label) in order. */
    final Map<String, Map<String, String>> ssrcs = new LinkedHashMap<String, Map<String, String>>();
    int candidates;

    Media(String kind, int port, String mid) {
      this.kind = kind;
      this.port = port;
      this.mid = mid;
    }

    void addCodec(String pt, String rtpmap) {
      pts.add(pt);
      rtpmaps.put(pt, rtpmap);
    }

    /** The codec's rtpmap, also for the static payload types 0 and 8 without one. */
    String rtpmap(String pt) {
      String map = rtpmaps.get(pt);
      return map != null ? map : "0".equals(pt) ? "PCMU/8000" : "8".equals(pt) ? "PCMA/8000" : null;
    }

    boolean sends() {
      return port != 0 && ("sendrecv".equals(direction) || "sendonly".equals(direction));
    }

    boolean receives() {
      return "sendrecv".equals(direction) || "recvonly".equals(direction);
    }
  }

  final List<String> bundle = new ArrayList<String>();
  final List<Media> media = new ArrayList<Media>();

  /** Reads an SDP text; null when it has no (well-formed) m-line. */
  static SdpModel parse(String text) {
    if (text == null) {
      return null;
    }
    SdpModel sdp = new SdpModel();
    Media m = null;
    for (String line : text.split("\r?\n")) {
      if (line.startsWith("m=")) {
        String[] fields = line.substring(2).split(" ");
        if (fields.length < 3) {
          return null;
        }
        try {
          m = new Media(fields[0], Integer.parseInt(fields[1].split("/")[0]), fields[0]);
        } catch (NumberFormatException e) {
          return null;
        }
        m.pts.addAll(Arrays.asList(fields).subList(3, fields.length));
        sdp.media.add(m);
      } else if (line.startsWith("a=group:BUNDLE")) {
        sdp.bundle.clear();
        for (String mid : line.substring("a=group:BUNDLE".length()).trim().split(" +")) {
          if (!mid.isEmpty()) {
            sdp.bundle.add(mid);
          }
        }
      } else if (m == null) {
        continue;
      } else if (line.startsWith("a=mid:")) {
        m.mid = line.substring(6).trim();
      } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
        m.direction = line.substring(2);
      } else if (line.equals("a=rtcp-mux")) {
        m.rtcpMux = true;
      } else if (line.startsWith("a=rtpmap:") && line.indexOf(' ') > 0) {
        m.rtpmaps.put(line.substring(9, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
      } else if (line.startsWith("a=ssrc:") && line.indexOf(' ') > 0 && line.indexOf(':', 7) > 0) {
        String id = line.substring(7, line.indexOf(' '));
        String attr = line.substring(line.indexOf(' ') + 1);
        int colon = attr.indexOf(':');
        if (colon > 0) {
          Map<String, String> attrs = m.ssrcs.get(id);
          if (attrs == null) {
            attrs = new LinkedHashMap<String, String>();
            m.ssrcs.put(id, attrs);
          }
          attrs.put(attr.substring(0, colon), attr.substring(colon + 1));
        }
      } else if (line.startsWith("a=candidate:")) {
        m.candidates++;
      }
    }
    return sdp.media.isEmpty() ? null : sdp;
  }

  /** Writes the SDP text, every m-section with the given ICE and DTLS parameters. */
  String write(long sessionId, int version, String ufrag, String pwd, String fingerprint) {
    StringBuilder b = new StringBuilder();
    b.append("v=0\r\n");
    b.append("o=- ").append(sessionId).append(' ').append(version).append(" IN IP4 127.0.0.1\r\n");
    b.append("s=-\r\nt=0 0\r\n");
    if (!bundle.isEmpty()) {
      b.append("a=group:BUNDLE ").append(String.join(" ", bundle)).append("\r\n");
    }
    for (Media m : media) {
      b.append("m=").append(m.kind).append(' ').append(m.port).append(" RTP/SAVPF");
      for (String pt : m.pts) {
        b.append(' ').append(pt);
      }
      b.append("\r\nc=IN IP4 0.0.0.0\r\na=rtcp:1 IN IP4 0.0.0.0\r\n");
      b.append("a=ice-ufrag:").append(ufrag).append("\r\n");
      b.append("a=ice-pwd:").append(pwd).append("\r\n");
      b.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
      b.append("a=").append(m.direction).append("\r\n");
      b.append("a=mid:").append(m.mid).append("\r\n");
      if (m.rtcpMux) {
        b.append("a=rtcp-mux\r\n");
      }
      for (Map.Entry<String, String> codec : m.rtpmaps.entrySet()) {
        b.append("a=rtpmap:").append(codec.getKey()).append(' ').append(codec.getValue()).append("\r\n");
      }
      for (Map.Entry<String, Map<String, String>> ssrc : m.ssrcs.entrySet()) {
        for (Map.Entry<String, String> attr : ssrc.getValue().entrySet()) {
          b.append("a=ssrc:").append(ssrc.getKey()).append(' ').append(attr.getKey()).append(':')
              .append(attr.getValue()).append("\r\n");
        }
      }
    }
    return b.toString();
  }
}
