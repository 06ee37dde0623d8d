// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle.nat;

import org.jivesoftware.smackx.jingle.JingleSession;

/**
 * Offers this host's address with a free UDP port.
 */
public class BasicTransportManager extends JingleTransportManager {

    @Override
    protected TransportResolver createResolver(JingleSession session) {
        return new FixedResolver(TransportResolver.localAddress(), TransportResolver.freePort());
    }
}
