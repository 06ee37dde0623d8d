// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.jingle.nat.ICECandidate;
import org.jivesoftware.smackx.jingle.nat.TransportCandidate;

/**
 * A Jingle transport: a list of candidates in a transport namespace. Ice is the ICE-UDP transport
 * (XEP-0176) with ufrag, pwd and a DTLS fingerprint (XEP-0320).
 */
public abstract class JingleTransport implements PacketExtension {

    private final List<JingleTransportCandidate> candidates = new ArrayList<JingleTransportCandidate>();

    public String getElementName() {
        return "transport";
    }

    public List<JingleTransportCandidate> getCandidatesList() {
        return candidates;
    }

    public void addCandidate(JingleTransportCandidate candidate) {
        candidates.add(candidate);
    }

    /** A candidate element wrapping the TransportCandidate it describes. */
    public abstract static class JingleTransportCandidate {

        private TransportCandidate mediaTransport;

        public TransportCandidate getMediaTransport() {
            return mediaTransport;
        }

        public void setMediaTransport(TransportCandidate mediaTransport) {
            this.mediaTransport = mediaTransport;
        }

        public abstract String toXML();
    }

    /**
     * The ICE-UDP transport. Without its own ufrag and pwd the first ICE candidate's are written;
     * when read back, the candidates get the transport's.
     */
    public static class Ice extends JingleTransport {

        public static final String NAMESPACE = "urn:xmpp:jingle:transports:ice-udp:1";

        private String username;
        private String password;
        private JingleFingerprint fingerprint;

        public String getNamespace() {
            return NAMESPACE;
        }

        /** The ICE ufrag. */
        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        /** The ICE pwd. */
        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public JingleFingerprint getFingerprint() {
            return fingerprint;
        }

        public void setFingerprint(JingleFingerprint fingerprint) {
            this.fingerprint = fingerprint;
        }

        public String toXML() {
            String ufrag = username;
            String pwd = password;
            for (JingleTransportCandidate candidate : getCandidatesList()) {
                if (ufrag == null && candidate.getMediaTransport() instanceof ICECandidate) {
                    ufrag = ((ICECandidate) candidate.getMediaTransport()).getUsername();
                    pwd = ((ICECandidate) candidate.getMediaTransport()).getPassword();
                }
            }
            StringBuilder buf = new StringBuilder("<transport xmlns=\"" + NAMESPACE + "\"");
            Jingle.attribute(buf, "pwd", pwd);
            Jingle.attribute(buf, "ufrag", ufrag);
            buf.append(">");
            if (fingerprint != null) {
                buf.append(fingerprint.toXML());
            }
            for (JingleTransportCandidate candidate : getCandidatesList()) {
                buf.append(candidate.toXML());
            }
            return buf.append("</transport>").toString();
        }

        /** An ICE-UDP candidate element. */
        public static class Candidate extends JingleTransportCandidate {

            public String toXML() {
                StringBuilder buf = new StringBuilder("<candidate");
                TransportCandidate tc = getMediaTransport();
                if (tc instanceof ICECandidate) {
                    ICECandidate ice = (ICECandidate) tc;
                    Jingle.attribute(buf, "component", ice.getComponent());
                    Jingle.attribute(buf, "foundation", ice.getFoundationId());
                    Jingle.attribute(buf, "generation", ice.getGeneration());
                    Jingle.attribute(buf, "id", ice.getId());
                    Jingle.attribute(buf, "ip", ice.getIp());
                    Jingle.attribute(buf, "network", ice.getNetwork());
                    Jingle.attribute(buf, "port", ice.getPort());
                    Jingle.attribute(buf, "priority", ice.getPriority());
                    Jingle.attribute(buf, "protocol", ice.getProto());
                    Jingle.attribute(buf, "type", ice.getType());
                    if (ice.getRelativeAddr() != null) {
                        Jingle.attribute(buf, "rel-addr", ice.getRelativeAddr());
                        Jingle.attribute(buf, "rel-port", ice.getRelativePort());
                    }
                } else if (tc != null) {
                    Jingle.attribute(buf, "ip", tc.getIp());
                    Jingle.attribute(buf, "port", tc.getPort());
                }
                return buf.append("/>").toString();
            }
        }
    }
}
