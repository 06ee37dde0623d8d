// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle.nat;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The local candidates a transport manager offers, in order of preference.
 */
public class TransportResolver {

    private final List<TransportCandidate> candidates = new CopyOnWriteArrayList<TransportCandidate>();

    public void addCandidate(TransportCandidate candidate) {
        candidates.add(candidate);
    }

    public List<TransportCandidate> getCandidatesList() {
        return candidates;
    }

    /** The first candidate, or null when there is none. */
    public TransportCandidate getPreferredCandidate() {
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /** This host's address, or the loopback address when it cannot be found. */
    protected static String localAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            return "127.0.0.1";
        }
    }

    /** A UDP port that was free a moment ago. */
    protected static int freePort() {
        try (DatagramSocket socket = new DatagramSocket()) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return 0;
        }
    }
}
