// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle.nat;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.jingle.JingleSession;

/**
 * Offers a host ICE candidate for this host's address with a free UDP port. The STUN server is
 * kept for callers; no STUN binding is made here.
 */
public class ICETransportManager extends JingleTransportManager {

    private final Connection connection;
    private final String stunHost;
    private final int stunPort;

    public ICETransportManager(Connection connection, String stunHost, int stunPort) {
        this.connection = connection;
        this.stunHost = stunHost;
        this.stunPort = stunPort;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getStunHost() {
        return stunHost;
    }

    public int getStunPort() {
        return stunPort;
    }

    @Override
    protected TransportResolver createResolver(JingleSession session) {
        ICECandidate candidate = new ICECandidate();
        candidate.setIp(TransportResolver.localAddress());
        candidate.setPort(TransportResolver.freePort());
        candidate.setType(ICECandidate.Type.host);
        candidate.setFoundationId("1");
        candidate.setPriority(2130706431);
        candidate.setUsername(StringUtils.randomString(8));
        candidate.setPassword(StringUtils.randomString(24));
        TransportResolver resolver = new TransportResolver();
        resolver.addCandidate(candidate);
        return resolver;
    }
}
