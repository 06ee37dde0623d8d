// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.packet;

/**
 * RTCP feedback (XEP-0293): type and optional subtype, inside a payload type or a description.
 */
public class JingleRtcpFb {

    public static final String NAMESPACE = "urn:xmpp:jingle:apps:rtp:rtcp-fb:0";

    private String type;
    private String subtype;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<rtcp-fb xmlns=\"" + NAMESPACE + "\"");
        Jingle.attribute(buf, "type", type);
        Jingle.attribute(buf, "subtype", subtype);
        return buf.append("/>").toString();
    }
}
