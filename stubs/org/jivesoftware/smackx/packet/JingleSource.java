// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.packet;

/**
 * A media source (XEP-0339): ssrc with the parameters cname, msid, mslabel and label.
 */
public class JingleSource {

    public static final String NAMESPACE = "urn:xmpp:jingle:apps:rtp:ssma:0";

    private String ssrc;
    private String cname;
    private String msid;
    private String mslabel;
    private String label;

    public String getSsrc() {
        return ssrc;
    }

    public void setSsrc(String ssrc) {
        this.ssrc = ssrc;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getMsid() {
        return msid;
    }

    public void setMsid(String msid) {
        this.msid = msid;
    }

    public String getMslabel() {
        return mslabel;
    }

    public void setMslabel(String mslabel) {
        this.mslabel = mslabel;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** Sets a parameter by its name; unknown names are ignored. */
    public void setParameter(String name, String value) {
        if ("cname".equals(name)) {
            cname = value;
        } else if ("msid".equals(name)) {
            msid = value;
        } else if ("mslabel".equals(name)) {
            mslabel = value;
        } else if ("label".equals(name)) {
            label = value;
        }
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<source xmlns=\"" + NAMESPACE + "\"");
        Jingle.attribute(buf, "ssrc", ssrc);
        buf.append(">");
        parameter(buf, "cname", cname);
        parameter(buf, "msid", msid);
        parameter(buf, "mslabel", mslabel);
        parameter(buf, "label", label);
        return buf.append("</source>").toString();
    }

    private static void parameter(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append("<parameter");
            Jingle.attribute(buf, "name", name);
            Jingle.attribute(buf, "value", value);
            buf.append("/>");
        }
    }
}
