// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * The encryption element of an RTP description (XEP-0167) holding crypto lines.
 */
public class JingleEncryption {

    private final List<JingleCrypto> cryptos = new ArrayList<JingleCrypto>();

    public List<JingleCrypto> getCryptos() {
        return cryptos;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<encryption>");
        for (JingleCrypto crypto : cryptos) {
            buf.append(crypto.toXML());
        }
        return buf.append("</encryption>").toString();
    }
}
