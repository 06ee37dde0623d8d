// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.packet;

/**
 * An SRTP crypto line of an encryption element (XEP-0167).
 */
public class JingleCrypto {

    private String tag;
    private String cryptoSuite;
    private String keyParams;
    private String sessionParams;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getCryptoSuite() {
        return cryptoSuite;
    }

    public void setCryptoSuite(String cryptoSuite) {
        this.cryptoSuite = cryptoSuite;
    }

    public String getKeyParams() {
        return keyParams;
    }

    public void setKeyParams(String keyParams) {
        this.keyParams = keyParams;
    }

    public String getSessionParams() {
        return sessionParams;
    }

    public void setSessionParams(String sessionParams) {
        this.sessionParams = sessionParams;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<crypto");
        Jingle.attribute(buf, "crypto-suite", cryptoSuite);
        Jingle.attribute(buf, "key-params", keyParams);
        Jingle.attribute(buf, "session-params", sessionParams);
        Jingle.attribute(buf, "tag", tag);
        return buf.append("/>").toString();
    }
}
