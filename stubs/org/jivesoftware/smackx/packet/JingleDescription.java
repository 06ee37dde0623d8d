// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.jingle.media.PayloadType;

/**
 * An RTP description (XEP-0167) with payload types, rtcp-fb (XEP-0293), rtp-hdrext (XEP-0294),
 * rtcp-mux, encryption and a source (XEP-0339). Senders and bundle are kept from the content and
 * are not written here.
 */
public class JingleDescription {

    public static final String NAMESPACE = "urn:xmpp:jingle:apps:rtp:1";

    private String media;
    private String ssrcAttribute;
    private String senders;
    private boolean bundle;
    private boolean rtcpMux;
    private final List<PayloadType> payloads = new ArrayList<PayloadType>();
    private final List<JingleRtcpFb> rtcpFbList = new ArrayList<JingleRtcpFb>();
    private JingleRtcpFbTrrInt rtcpFbTrrInt;
    private final List<JingleRtpHdExt> rtpHdExtList = new ArrayList<JingleRtpHdExt>();
    private JingleEncryption encryption;
    private JingleSource ssrc;

    public JingleDescription(String media) {
        this.media = media;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    /** The ssrc attribute of the description element. */
    public String getSsrcAttribute() {
        return ssrcAttribute;
    }

    public void setSsrcAttribute(String ssrcAttribute) {
        this.ssrcAttribute = ssrcAttribute;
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

    public boolean isRtcpMux() {
        return rtcpMux;
    }

    public void setRtcpMux(boolean rtcpMux) {
        this.rtcpMux = rtcpMux;
    }

    public List<PayloadType> getPayloadTypesList() {
        return payloads;
    }

    public void addPayloadType(PayloadType payload) {
        payloads.add(payload);
    }

    public List<JingleRtcpFb> getRtcpFbList() {
        return rtcpFbList;
    }

    public void addRtcpFb(JingleRtcpFb rtcpFb) {
        rtcpFbList.add(rtcpFb);
    }

    public JingleRtcpFbTrrInt getRtcpFbTrrInt() {
        return rtcpFbTrrInt;
    }

    public void setRtcpFbTrrInt(JingleRtcpFbTrrInt rtcpFbTrrInt) {
        this.rtcpFbTrrInt = rtcpFbTrrInt;
    }

    public List<JingleRtpHdExt> getRtpHdExtList() {
        return rtpHdExtList;
    }

    public JingleEncryption getEncryption() {
        return encryption;
    }

    public void setEncryption(JingleEncryption encryption) {
        this.encryption = encryption;
    }

    /** The source element (ssrc with cname, msid, mslabel, label). */
    public JingleSource getSsrc() {
        return ssrc;
    }

    public void setSsrc(JingleSource ssrc) {
        this.ssrc = ssrc;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<description xmlns=\"" + NAMESPACE + "\"");
        Jingle.attribute(buf, "media", media);
        Jingle.attribute(buf, "ssrc", ssrcAttribute);
        buf.append(">");
        for (PayloadType payload : payloads) {
            buf.append("<payload-type");
            Jingle.attribute(buf, "id", payload.getId());
            Jingle.attribute(buf, "name", payload.getName());
            Jingle.attribute(buf, "clockrate", payload.getClockRate());
            if (payload.getChannels() > 0) {
                Jingle.attribute(buf, "channels", payload.getChannels());
            }
            buf.append(">");
            appendRtcpFb(buf, payload.getRtcpFbList(), payload.getRtcpFbTrrInt());
            buf.append("</payload-type>");
        }
        appendRtcpFb(buf, rtcpFbList, rtcpFbTrrInt);
        for (JingleRtpHdExt ext : rtpHdExtList) {
            buf.append(ext.toXML());
        }
        if (rtcpMux) {
            buf.append("<rtcp-mux/>");
        }
        if (encryption != null) {
            buf.append(encryption.toXML());
        }
        if (ssrc != null) {
            buf.append(ssrc.toXML());
        }
        return buf.append("</description>").toString();
    }

    private static void appendRtcpFb(StringBuilder buf, List<JingleRtcpFb> list, JingleRtcpFbTrrInt trrInt) {
        for (JingleRtcpFb rtcpFb : list) {
            buf.append(rtcpFb.toXML());
        }
        if (trrInt != null) {
            buf.append(trrInt.toXML());
        }
    }
}
