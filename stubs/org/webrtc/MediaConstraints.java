/*
 * Stand-in for the org.webrtc Java API of the 2013 Android WebRTC build this app was written for
 * (its natives are for phones). Plain lists of key/value pairs; the stand-in PeerConnection reads
 * OfferToReceiveAudio and OfferToReceiveVideo from them.
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/** Mandatory and optional constraints. */
public class MediaConstraints {
  /** One constraint. */
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return key + ": " + value;
    }
  }

  public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
  public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

  /** The value of key, mandatory first, or null. */
  String find(String key) {
    for (List<KeyValuePair> list : List.of(mandatory, optional)) {
      for (KeyValuePair pair : list) {
        if (key.equals(pair.getKey())) {
          return pair.getValue();
        }
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return "mandatory: " + mandatory + ", optional: " + optional;
  }
}
