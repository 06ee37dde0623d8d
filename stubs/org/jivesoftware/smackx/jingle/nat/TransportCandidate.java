// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle.nat;

/**
 * A transport address (IP and port) offered for media.
 */
public class TransportCandidate {

    private String ip;
    private int port;

    public TransportCandidate() {
    }

    public TransportCandidate(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Stops answering connectivity checks on this candidate. Nothing answers them in this
     * replacement (ICE runs in the peer connection), so there is nothing to stop.
     */
    public void removeCandidateEcho() {
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }

    /** A transport protocol name such as udp or tcp; equal ignoring case. */
    public static class Protocol {

        public static final Protocol UDP = new Protocol("udp");
        public static final Protocol TCP = new Protocol("tcp");

        private final String value;

        public Protocol(String value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Protocol && value != null && value.equalsIgnoreCase(((Protocol) other).value);
        }

        @Override
        public int hashCode() {
            return value == null ? 0 : value.toLowerCase().hashCode();
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
