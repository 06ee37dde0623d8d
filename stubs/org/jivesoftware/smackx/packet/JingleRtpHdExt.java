// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.packet;

/**
 * An RTP header extension (XEP-0294): id and URI.
 */
public class JingleRtpHdExt {

    public static final String NAMESPACE = "urn:xmpp:jingle:apps:rtp:rtp-hdrext:0";

    private String id;
    private String uri;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<rtp-hdrext xmlns=\"" + NAMESPACE + "\"");
        Jingle.attribute(buf, "id", id);
        Jingle.attribute(buf, "uri", uri);
        return buf.append("/>").toString();
    }
}
