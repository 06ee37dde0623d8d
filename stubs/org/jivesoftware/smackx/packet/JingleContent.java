// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * A Jingle content (XEP-0166): creator, name, senders, one RTP description and its transports.
 * Whether it belongs to the BUNDLE group is not written here but in the Jingle's group element.
 */
public class JingleContent {

    private String creator;
    private String name;
    private String senders;
    private boolean bundle;
    private JingleDescription description;
    private final List<JingleTransport> transports = new ArrayList<JingleTransport>();

    public JingleContent(String creator, String name) {
        this.creator = creator;
        this.name = name;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSenders() {
        return senders;
    }

    public void setSenders(String senders) {
        this.senders = senders;
    }

    public boolean isBundle() {
        return bundle;
    }

    public void setBundle(boolean bundle) {
        this.bundle = bundle;
    }

    public JingleDescription getDescription() {
        return description;
    }

    public void setDescription(JingleDescription description) {
        this.description = description;
    }

    public List<JingleTransport> getJingleTransportsList() {
        return transports;
    }

    public void addJingleTransport(JingleTransport transport) {
        transports.add(transport);
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<content");
        Jingle.attribute(buf, "creator", creator);
        Jingle.attribute(buf, "name", name);
        Jingle.attribute(buf, "senders", senders);
        buf.append(">");
        if (description != null) {
            buf.append(description.toXML());
        }
        for (JingleTransport transport : transports) {
            buf.append(transport.toXML());
        }
        return buf.append("</content>").toString();
    }
}
