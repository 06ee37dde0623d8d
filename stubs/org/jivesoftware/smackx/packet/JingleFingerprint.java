// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A DTLS fingerprint (XEP-0320) inside an ICE-UDP transport: hash function and value.
 */
public class JingleFingerprint {

    public static final String NAMESPACE = "urn:xmpp:jingle:apps:dtls:0";

    private String hash;
    private String content;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<fingerprint xmlns=\"" + NAMESPACE + "\"");
        Jingle.attribute(buf, "hash", hash);
        buf.append(">");
        if (content != null) {
            buf.append(StringUtils.escapeForXML(content));
        }
        return buf.append("</fingerprint>").toString();
    }
}
