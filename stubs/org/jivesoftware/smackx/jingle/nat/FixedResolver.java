// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle.nat;

/**
 * A resolver offering one given address and port.
 */
public class FixedResolver extends TransportResolver {

    public FixedResolver(String ip, int port) {
        addCandidate(new TransportCandidate(ip, port));
    }
}
