// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * External service discovery (XEP-0215, urn:xmpp:extdisco:1). A new instance is the get request;
 * the server's reply is parsed by the Provider into a Services IQ whose list holds the services
 * (STUN, TURN, ...).
 */
public class Services extends IQ {

    public static final String NAMESPACE = "urn:xmpp:extdisco:1";

    private final List<Service> services = new ArrayList<Service>();

    public Services() {
        setType(IQ.Type.GET);
    }

    public List<Service> getServices() {
        return services;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<services xmlns=\"" + NAMESPACE + "\">");
        for (Service service : services) {
            buf.append(service.toXML());
        }
        return buf.append("</services>").toString();
    }

    /** One external service. */
    public static class Service {
        public String type;
        public String host;
        public String port;
        public String transport;
        public String username;
        public String password;

        public String toXML() {
            StringBuilder buf = new StringBuilder("<service");
            Jingle.attribute(buf, "host", host);
            Jingle.attribute(buf, "password", password);
            Jingle.attribute(buf, "port", port);
            Jingle.attribute(buf, "transport", transport);
            Jingle.attribute(buf, "type", type);
            Jingle.attribute(buf, "username", username);
            return buf.append("/>").toString();
        }
    }

    /** Reads a services element with its service children. */
    public static class Provider implements IQProvider {

        public IQ parseIQ(XmlPullParser parser) throws Exception {
            Services services = new Services();
            int depth = parser.getDepth();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG && "service".equals(parser.getName())) {
                    Service service = new Service();
                    service.type = parser.getAttributeValue("", "type");
                    service.host = parser.getAttributeValue("", "host");
                    service.port = parser.getAttributeValue("", "port");
                    service.transport = parser.getAttributeValue("", "transport");
                    service.username = parser.getAttributeValue("", "username");
                    service.password = parser.getAttributeValue("", "password");
                    services.getServices().add(service);
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                    break;
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            return services;
        }
    }
}
