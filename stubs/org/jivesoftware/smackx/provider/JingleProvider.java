// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.jingle.media.PayloadType;
import org.jivesoftware.smackx.jingle.nat.ICECandidate;
import org.jivesoftware.smackx.jingle.nat.TransportCandidate;
import org.jivesoftware.smackx.packet.Jingle;
import org.jivesoftware.smackx.packet.JingleContent;
import org.jivesoftware.smackx.packet.JingleCrypto;
import org.jivesoftware.smackx.packet.JingleDescription;
import org.jivesoftware.smackx.packet.JingleEncryption;
import org.jivesoftware.smackx.packet.JingleFingerprint;
import org.jivesoftware.smackx.packet.JingleRtcpFb;
import org.jivesoftware.smackx.packet.JingleRtcpFbTrrInt;
import org.jivesoftware.smackx.packet.JingleRtpHdExt;
import org.jivesoftware.smackx.packet.JingleSource;
import org.jivesoftware.smackx.packet.JingleTransport;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a jingle element into a Jingle: contents with RTP description and ICE-UDP transport, the
 * BUNDLE group, the reason; any other child becomes an extension through Smack's providers (so
 * Nick is a Nick). Unknown elements inside contents are skipped.
 */
public class JingleProvider implements IQProvider {

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        Jingle jingle = new Jingle();
        jingle.setAction(attribute(parser, "action"));
        jingle.setSid(attribute(parser, "sid"));
        jingle.setInitiator(attribute(parser, "initiator"));
        jingle.setResponder(attribute(parser, "responder"));
        int depth = parser.getDepth();
        while (next(parser, depth)) {
            String name = parser.getName();
            if ("content".equals(name)) {
                jingle.addContent(parseContent(parser));
            } else if ("group".equals(name)) {
                Jingle.BundleGroup group = new Jingle.BundleGroup();
                group.setSemantics(attribute(parser, "semantics"));
                int groupDepth = parser.getDepth();
                while (next(parser, groupDepth)) {
                    if ("content".equals(parser.getName())) {
                        group.getBundleGroup().add(attribute(parser, "name"));
                    }
                    skip(parser);
                }
                jingle.setBundleGroup(group);
            } else if ("reason".equals(name)) {
                int reasonDepth = parser.getDepth();
                String condition = null;
                String text = null;
                while (next(parser, reasonDepth)) {
                    if ("text".equals(parser.getName())) {
                        text = parser.nextText();
                    } else {
                        condition = parser.getName();
                        skip(parser);
                    }
                }
                jingle.setReason(condition, text);
            } else {
                jingle.addExtension(PacketParserUtils.parsePacketExtension(name, parser.getNamespace(), parser));
            }
        }
        if (jingle.getBundleGroup() != null) {
            for (JingleContent content : jingle.getContentsList()) {
                if (jingle.getBundleGroup().getBundleGroup().contains(content.getName())) {
                    content.setBundle(true);
                    if (content.getDescription() != null) {
                        content.getDescription().setBundle(true);
                    }
                }
            }
        }
        return jingle;
    }

    private static JingleContent parseContent(XmlPullParser parser) throws Exception {
        JingleContent content = new JingleContent(attribute(parser, "creator"), attribute(parser, "name"));
        content.setSenders(attribute(parser, "senders"));
        int depth = parser.getDepth();
        while (next(parser, depth)) {
            if ("description".equals(parser.getName()) && JingleDescription.NAMESPACE.equals(parser.getNamespace())) {
                content.setDescription(parseDescription(parser));
                content.getDescription().setSenders(content.getSenders());
            } else if ("transport".equals(parser.getName())
                    && JingleTransport.Ice.NAMESPACE.equals(parser.getNamespace())) {
                content.addJingleTransport(parseIce(parser));
            } else {
                skip(parser);
            }
        }
        return content;
    }

    private static JingleDescription parseDescription(XmlPullParser parser) throws Exception {
        JingleDescription description = new JingleDescription(attribute(parser, "media"));
        description.setSsrcAttribute(attribute(parser, "ssrc"));
        int depth = parser.getDepth();
        while (next(parser, depth)) {
            String name = parser.getName();
            if ("payload-type".equals(name)) {
                PayloadType payload = new PayloadType();
                payload.setId(number(parser, "id"));
                payload.setName(attribute(parser, "name"));
                payload.setClockRate(number(parser, "clockrate"));
                payload.setChannels(number(parser, "channels"));
                int payloadDepth = parser.getDepth();
                while (next(parser, payloadDepth)) {
                    if ("rtcp-fb".equals(parser.getName())) {
                        payload.addRtcpFb(parseRtcpFb(parser));
                    } else if ("rtcp-fb-trr-int".equals(parser.getName())) {
                        payload.setRtcpFbTrrInt(parseTrrInt(parser));
                    } else {
                        skip(parser);
                    }
                }
                description.addPayloadType(payload);
            } else if ("rtcp-fb".equals(name)) {
                description.addRtcpFb(parseRtcpFb(parser));
            } else if ("rtcp-fb-trr-int".equals(name)) {
                description.setRtcpFbTrrInt(parseTrrInt(parser));
            } else if ("rtp-hdrext".equals(name)) {
                JingleRtpHdExt ext = new JingleRtpHdExt();
                ext.setId(attribute(parser, "id"));
                ext.setUri(attribute(parser, "uri"));
                description.getRtpHdExtList().add(ext);
                skip(parser);
            } else if ("rtcp-mux".equals(name)) {
                description.setRtcpMux(true);
                skip(parser);
            } else if ("encryption".equals(name)) {
                JingleEncryption encryption = new JingleEncryption();
                int encryptionDepth = parser.getDepth();
                while (next(parser, encryptionDepth)) {
                    if ("crypto".equals(parser.getName())) {
                        JingleCrypto crypto = new JingleCrypto();
                        crypto.setTag(attribute(parser, "tag"));
                        crypto.setCryptoSuite(attribute(parser, "crypto-suite"));
                        crypto.setKeyParams(attribute(parser, "key-params"));
                        crypto.setSessionParams(attribute(parser, "session-params"));
                        encryption.getCryptos().add(crypto);
                    }
                    skip(parser);
                }
                description.setEncryption(encryption);
            } else if ("source".equals(name)) {
                JingleSource source = new JingleSource();
                source.setSsrc(attribute(parser, "ssrc"));
                int sourceDepth = parser.getDepth();
                while (next(parser, sourceDepth)) {
                    if ("parameter".equals(parser.getName())) {
                        source.setParameter(attribute(parser, "name"), attribute(parser, "value"));
                    }
                    skip(parser);
                }
                description.setSsrc(source);
            } else {
                skip(parser);
            }
        }
        return description;
    }

    private static JingleRtcpFb parseRtcpFb(XmlPullParser parser) throws Exception {
        JingleRtcpFb rtcpFb = new JingleRtcpFb();
        rtcpFb.setType(attribute(parser, "type"));
        rtcpFb.setSubtype(attribute(parser, "subtype"));
        skip(parser);
        return rtcpFb;
    }

    private static JingleRtcpFbTrrInt parseTrrInt(XmlPullParser parser) throws Exception {
        JingleRtcpFbTrrInt trrInt = new JingleRtcpFbTrrInt();
        trrInt.setValue(attribute(parser, "value"));
        skip(parser);
        return trrInt;
    }

    private static JingleTransport.Ice parseIce(XmlPullParser parser) throws Exception {
        JingleTransport.Ice transport = new JingleTransport.Ice();
        transport.setUsername(attribute(parser, "ufrag"));
        transport.setPassword(attribute(parser, "pwd"));
        int depth = parser.getDepth();
        while (next(parser, depth)) {
            if ("fingerprint".equals(parser.getName())) {
                JingleFingerprint fingerprint = new JingleFingerprint();
                fingerprint.setHash(attribute(parser, "hash"));
                fingerprint.setContent(parser.nextText());
                transport.setFingerprint(fingerprint);
            } else if ("candidate".equals(parser.getName())) {
                ICECandidate candidate = new ICECandidate();
                candidate.setUsername(transport.getUsername());
                candidate.setPassword(transport.getPassword());
                candidate.setComponent(number(parser, "component"));
                candidate.setFoundationId(attribute(parser, "foundation"));
                candidate.setGeneration(number(parser, "generation"));
                candidate.setId(attribute(parser, "id"));
                candidate.setIp(attribute(parser, "ip"));
                candidate.setNetwork(number(parser, "network"));
                candidate.setPort(number(parser, "port"));
                candidate.setPriority(number(parser, "priority"));
                if (attribute(parser, "protocol") != null) {
                    candidate.setProto(new TransportCandidate.Protocol(attribute(parser, "protocol")));
                }
                candidate.setType(type(attribute(parser, "type")));
                candidate.setRelativeAddr(attribute(parser, "rel-addr"));
                candidate.setRelativePort(number(parser, "rel-port"));
                JingleTransport.Ice.Candidate element = new JingleTransport.Ice.Candidate();
                element.setMediaTransport(candidate);
                transport.addCandidate(element);
                skip(parser);
            } else {
                skip(parser);
            }
        }
        return transport;
    }

    private static ICECandidate.Type type(String value) {
        for (ICECandidate.Type type : ICECandidate.Type.values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }

    private static String attribute(XmlPullParser parser, String name) {
        return parser.getAttributeValue("", name);
    }

    /** An integer attribute, 0 when missing or not a number (priorities above 2^31 wrap). */
    private static int number(XmlPullParser parser, String name) {
        try {
            String value = attribute(parser, name);
            return value == null ? 0 : (int) Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Moves to the next child start tag of the element at depth; false at its end tag. */
    private static boolean next(XmlPullParser parser, int depth) throws Exception {
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                return true;
            }
            if ((event == XmlPullParser.END_TAG && parser.getDepth() == depth) || event == XmlPullParser.END_DOCUMENT) {
                return false;
            }
        }
    }

    /** Moves from a start tag to its end tag. */
    private static void skip(XmlPullParser parser) throws Exception {
        int depth = parser.getDepth();
        while (next(parser, depth)) {
            skip(parser);
        }
    }
}
