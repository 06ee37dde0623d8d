// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle.media;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.packet.JingleRtcpFb;
import org.jivesoftware.smackx.packet.JingleRtcpFbTrrInt;

/**
 * An RTP payload type (XEP-0167 payload-type): id, name, clock rate and channels, with its RTCP
 * feedback (XEP-0293). Channels 0 means not given.
 */
public class PayloadType {

    private int id;
    private String name;
    private int channels;
    private int clockRate;
    private final List<JingleRtcpFb> rtcpFbList = new ArrayList<JingleRtcpFb>();
    private JingleRtcpFbTrrInt rtcpFbTrrInt;

    public PayloadType() {
    }

    public PayloadType(int id, String name, int channels, int clockRate) {
        this.id = id;
        this.name = name;
        this.channels = channels;
        this.clockRate = clockRate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getClockRate() {
        return clockRate;
    }

    public void setClockRate(int clockRate) {
        this.clockRate = clockRate;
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

    @Override
    public String toString() {
        return id + " " + name + "/" + clockRate + (channels > 0 ? "/" + channels : "");
    }
}
