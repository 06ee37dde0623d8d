// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A Jingle IQ (XEP-0166): action, session id, initiator, responder, contents, a BUNDLE group
 * (XEP-0338), a reason for session-terminate and further extensions (e.g. Nick), which are
 * written inside the jingle element. Read back by JingleProvider.
 */
public class Jingle extends IQ {

    public static final String NAMESPACE = "urn:xmpp:jingle:1";
    public static final String SESSION_INITIATE = "session-initiate";
    public static final String SESSION_ACCEPT = "session-accept";
    public static final String SESSION_TERMINATE = "session-terminate";
    public static final String TRANSPORT_INFO = "transport-info";
    public static final String SOURCE_ADD = "source-add";

    private String action;
    private String sid;
    private String initiator;
    private String responder;
    private final List<JingleContent> contents = new ArrayList<JingleContent>();
    private BundleGroup bundleGroup;
    private String reason;
    private String reasonText;

    public Jingle() {
        setType(IQ.Type.SET);
    }

    public Jingle(String action, String sid, String initiator) {
        this();
        this.action = action;
        this.sid = sid;
        this.initiator = initiator;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getInitiator() {
        return initiator;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    public String getResponder() {
        return responder;
    }

    public void setResponder(String responder) {
        this.responder = responder;
    }

    public List<JingleContent> getContentsList() {
        return contents;
    }

    public void addContent(JingleContent content) {
        contents.add(content);
    }

    public BundleGroup getBundleGroup() {
        return bundleGroup;
    }

    public void setBundleGroup(BundleGroup bundleGroup) {
        this.bundleGroup = bundleGroup;
    }

    /** The reason condition of a session-terminate, e.g. "success" or "decline". */
    public String getReason() {
        return reason;
    }

    public String getReasonText() {
        return reasonText;
    }

    public void setReason(String condition, String text) {
        this.reason = condition;
        this.reasonText = text;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<jingle xmlns=\"" + NAMESPACE + "\"");
        attribute(buf, "action", action);
        attribute(buf, "initiator", initiator);
        attribute(buf, "responder", responder);
        attribute(buf, "sid", sid);
        buf.append(">");
        for (JingleContent content : contents) {
            buf.append(content.toXML());
        }
        if (bundleGroup != null) {
            buf.append(bundleGroup.toXML());
        }
        if (reason != null) {
            buf.append("<reason><").append(reason).append("/>");
            if (reasonText != null) {
                buf.append("<text>").append(StringUtils.escapeForXML(reasonText)).append("</text>");
            }
            buf.append("</reason>");
        }
        for (PacketExtension extension : getExtensions()) {
            if (extension instanceof Nick) {
                // Smack's Nick.toXML does not escape the name
                buf.append("<nick xmlns=\"").append(Nick.NAMESPACE).append("\">")
                        .append(StringUtils.escapeForXML(((Nick) extension).getName())).append("</nick>");
            } else {
                buf.append(extension.toXML());
            }
        }
        return buf.append("</jingle>").toString();
    }

    /** Appends name="value" (escaped) when the value is not null. */
    static void attribute(StringBuilder buf, String name, Object value) {
        if (value != null) {
            buf.append(' ').append(name).append("=\"")
                    .append(StringUtils.escapeForXML(value.toString())).append('"');
        }
    }

    /** A group of content names (XEP-0338), semantics BUNDLE. */
    public static class BundleGroup {
        public static final String NAMESPACE = "urn:xmpp:jingle:apps:grouping:0";

        private String semantics = "BUNDLE";
        private final List<String> names = new ArrayList<String>();

        public BundleGroup() {
        }

        public BundleGroup(List<String> names) {
            this.names.addAll(names);
        }

        public String getSemantics() {
            return semantics;
        }

        public void setSemantics(String semantics) {
            this.semantics = semantics;
        }

        /** The content names of the group. */
        public List<String> getBundleGroup() {
            return names;
        }

        public String toXML() {
            StringBuilder buf = new StringBuilder("<group xmlns=\"" + NAMESPACE + "\"");
            attribute(buf, "semantics", semantics);
            buf.append(">");
            for (String name : names) {
                buf.append("<content");
                attribute(buf, "name", name);
                buf.append("/>");
            }
            return buf.append("</group>").toString();
        }
    }
}
