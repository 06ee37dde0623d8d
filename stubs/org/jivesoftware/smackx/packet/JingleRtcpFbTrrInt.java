// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.packet;

/**
 * The RTCP feedback minimal interval (XEP-0293 rtcp-fb-trr-int).
 */
public class JingleRtcpFbTrrInt {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<rtcp-fb-trr-int xmlns=\"" + JingleRtcpFb.NAMESPACE + "\"");
        Jingle.attribute(buf, "value", value);
        return buf.append("/>").toString();
    }
}
