// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle.nat;

import org.jivesoftware.smackx.jingle.JingleSession;

/**
 * Offers the candidate of a given FixedResolver.
 */
public class FixedTransportManager extends JingleTransportManager {

    private final FixedResolver resolver;

    public FixedTransportManager(FixedResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    protected TransportResolver createResolver(JingleSession session) {
        return resolver;
    }
}
