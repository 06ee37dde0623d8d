/*
 * Translates between Jingle stanzas, modeled by Smack's packet classes, and SDP text for a WebRTC
 * session, in both directions. sessionToSDP renders a Jingle session as SDP and keeps it as the
 * remote SDP. transportInfoToCandidateList later reads that text for m-line indexes, and
 * addSourceToSDP rewrites it with further SSRC lines. sdpToJingle splits an SDP into m-sections,
 * parses each into a JingleContent and keeps the text as the local SDP, which sdpCandidateToJingle
 * later searches for ICE credentials. Because both strings are instance state, each direction's
 * later calls depend on the storing call having run first, and clearSessionValues drops both.
 */
package de.evvenex.apps.go.jingle;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smackx.jingle.media.PayloadType;
import org.jivesoftware.smackx.jingle.nat.ICECandidate;
import org.jivesoftware.smackx.jingle.nat.TransportCandidate;
import org.jivesoftware.smackx.packet.Jingle;
import org.jivesoftware.smackx.packet.JingleContent;
import org.jivesoftware.smackx.packet.JingleCrypto;
import org.jivesoftware.smackx.packet.JingleDescription;
import org.jivesoftware.smackx.packet.JingleEncryption;
import org.jivesoftware.smackx.packet.JingleFingerprint;
import org.jivesoftware.smackx.packet.JingleRtcpFb;
import org.jivesoftware.smackx.packet.JingleRtcpFbTrrInt;
import org.jivesoftware.smackx.packet.JingleRtpHdExt;
import org.jivesoftware.smackx.packet.JingleSource;
import org.jivesoftware.smackx.packet.JingleTransport;
import org.webrtc.IceCandidate;

public class SdpConverter {

    private static String TAG = "GoVideo";

    /**
     * SDP built by sessionToSDP and replaced by each non-null result of addSourceToSDP;
     * getRemoteMlineIndex counts its m-lines.
     */
    private String remoteSdp = null;
    /**
     * Last SDP passed to sdpToJingle; while it is null, sdpCandidateToJingle returns null.
     */
    private String localSdp = null;

    /**
     * After this, transportInfoToCandidateList finds no m-line and returns an empty list, and
     * sdpCandidateToJingle returns null, until new SDP is stored.
     */
    public void clearSessionValues() {
        remoteSdp = null;
        localSdp = null;
    }

    /**
     * Converts a Jingle session to an SDP session. The parameter must be a session in the xml
     * format of the jingle initiate stanza.
     */
    public String sessionToSDP(Jingle jingle, boolean forceBundle) {
        Log.d(TAG, "Start of transformation Jingle -> SDP");
        // Session-level lines come first: version, an origin with fixed values, an empty session
        // name and an unbounded time, then the optional bundle group, before any m-section.
        String sdp = "v=0" + "\r\n";
        sdp += "o=" + "-" + " ";
        sdp += "1923518516";
        sdp += " 2 IN IP4 127.0.0.1" + "\r\n";
        sdp += "s=-" + "\r\n";
        sdp += "t=0 0" + "\r\n";
        sdp += mapBundle(jingle, forceBundle);

        // for each content, create one SDP section in the order they appear in the XML
        for (JingleContent content : jingle.getContentsList()) {
            sdp += contentToSDP(content);
        }

        // store the reference for future usage
        remoteSdp = sdp;
        return sdp;
    }

    /**
     * An explicit bundle group in the stanza takes precedence; otherwise the named contents marked
     * as bundled are collected, or every named content when forceBundle is set. For example,
     * contents "audio" and "video" with forceBundle give "a=group:BUNDLE audio video".
     */
    private String mapBundle(Jingle jingle, boolean forceBundle) {
        String sdp = "";
        List<String> bundleList = new ArrayList<String>();
        if (jingle.getBundleGroup() != null) {
            bundleList.addAll(jingle.getBundleGroup().getBundleGroup());
        } else {
            for (JingleContent content : jingle.getContentsList()) {
                if ((!content.isBundle() && !forceBundle) || content.getName() == null) {
                    continue;
                }
                bundleList.add(content.getName());
            }
        }
        // A group of one or zero names writes nothing, so a single bundled content produces no
        // group line.
        if (bundleList.size() > 1) {
            sdp += "a=group:BUNDLE";
            for (String contentName : bundleList) {
                sdp += " " + contentName;
            }
            sdp += "\r\n";
        }
        return sdp;
    }

    /**
     * Needs the remote SDP from sessionToSDP, because each content's m-line index is looked up in
     * it; a content whose name has no matching m-line is skipped.
     */
    public List<IceCandidate> transportInfoToCandidateList(Jingle jingle, boolean ignoreTcp) {
        List<IceCandidate> candidates = new ArrayList<IceCandidate>();
        for (JingleContent content : jingle.getContentsList()) {
            // The lookup compares the content name with the text after "m=", so a match needs the
            // content name to equal the media type that contentToSDP wrote.
            int mLineIndex = getRemoteMlineIndex(content.getName());
            if(mLineIndex==-1){
                continue;
            }
            String sdpMid = content.getName();
            // All candidate lines of one content are joined into one string, so a content with
            // three candidates yields one IceCandidate whose sdp holds three CRLF-terminated
            // lines.
            String sdp = transportInfoToSDP(content,mLineIndex,ignoreTcp);
            // A content whose candidates are all filtered out, for example TCP-only ones with
            // ignoreTcp set, gives an empty string and adds nothing.
            if(sdp!=null && sdp.length()>0) {
                candidates.add(new IceCandidate(sdpMid, mLineIndex, sdp));
            }
        }
        return candidates;
    }

    /**
     * Delegates to candidateToSDP, so the output is that method's lines.
     */
    private String transportInfoToSDP(JingleContent content, int mLineIndex, boolean ignoreTcp) {
        return candidateToSDP(content,ignoreTcp);
    }

    /**
     * Counts only lines starting with "m=" and returns the zero-based position of the first that
     * starts with "m=" plus media. For example, with an audio section followed by a video section,
     * "video" gives 1; no stored SDP or no match gives -1.
     */
    private int getRemoteMlineIndex(String media){
        int index=0;
        if(remoteSdp!=null){
            for(String line:remoteSdp.split("\r\n")){
                if(line.startsWith("m=") ){
                    if(line.startsWith("m="+media)){
                        return index;
                    } else {
                        index++;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Builds one m-section for a content, or returns "" when it has no description. Candidate
     * lines here are written with ignoreTcp set, so TCP candidates never reach this SDP.
     */
    private String contentToSDP(JingleContent content){
        // A content without a description yields "", so it adds no m-section and later m-line
        // indexes shift down by one.
        String sdp = "";
        JingleDescription description = content.getDescription();
        if (description != null) {
            //Build media section
            sdp = "m=";
            // The m-line lists every payload id in description order; the rtpmap lines below
            // follow the same order.
            sdp += description.getMedia();
            // A "rejected" content gets port 0 and every other content port 1; the same "rejected"
            // value maps to a=inactive below.
            if ("rejected".equals(content.getSenders())) {
                sdp += " 0";
            } else {
                sdp += " 1";
            }
            sdp += " RTP/SAVPF";
            for (PayloadType payload : description.getPayloadTypesList()) {
                sdp += " ";
                sdp += payload.getId();
            }
            sdp += "\r\n";
            sdp += "c=IN IP4 0.0.0.0\r\n";
            sdp += "a=rtcp:1 IN IP4 0.0.0.0\r\n";

            for (JingleTransport transport : content.getJingleTransportsList()) {
                if (transport instanceof JingleTransport.Ice) {
                    JingleTransport.Ice iceTransport = (JingleTransport.Ice) transport;
                    // Without candidates, ufrag and password come from the transport element
                    // itself. Otherwise only the first candidate that is an ICECandidate supplies
                    // them, and the transport's own values are not used.
                    if (iceTransport.getCandidatesList().size() == 0) {
                        sdp += "a=ice-ufrag:";
                        sdp += iceTransport.getUsername();
                        sdp += "\r\n";
                        sdp += "a=ice-pwd:";
                        sdp += iceTransport.getPassword();
                        sdp += "\r\n";
                    } else {
                        // take the credentials of the first ICE candidate
                        for (JingleTransport.JingleTransportCandidate candidate : iceTransport.getCandidatesList()) {
                            if (candidate.getMediaTransport() instanceof ICECandidate) {
                                ICECandidate iceCandidate = (ICECandidate) candidate.getMediaTransport();
                                sdp += "a=ice-ufrag:";
                                sdp += iceCandidate.getUsername();
                                sdp += "\r\n";
                                sdp += "a=ice-pwd:";
                                sdp += iceCandidate.getPassword();
                                sdp += "\r\n";
                                break;
                            }
                        }
                    }

                    //actively send 'fingerprint:hash'
                    if (iceTransport.getFingerprint() != null) {
                        // The hash algorithm comes first and the fingerprint value second,
                        // matching how sdpMediaToJingle splits the line on its first space.
                        sdp += "a=fingerprint:";
                        sdp += iceTransport.getFingerprint().getHash();
                        sdp += " ";
                        sdp += iceTransport.getFingerprint().getContent();
                        sdp += "\r\n";
                    }
                } else {
                    Log.w(TAG, "TransportCandidate is no ICE candidate and will not be converted to SDP. Namespace=" + transport.getNamespace());
                }
            }

            //a=sendrecv
            sdp += "a=" + mapDirectionToSDP(content.getSenders()) + "\r\n";
            //a=mid
            sdp += "a=mid:";
            // The mid is the content name, the key that the bundle group, getRemoteMlineIndex and
            // addSourceToSDP use to match sections.
            sdp += content.getName();
            sdp += "\r\n";
            //a=rtcp-mux
            if (description.isRtcpMux()) {
                sdp += "a=rtcp-mux" + "\r\n";
            }
            //encryption
            if (description.getEncryption() != null) {
                //raw key material
                for (JingleCrypto crypto : description.getEncryption().getCryptos()) {
                    // Written as tag, suite and key params, each separated by one space; session
                    // params are appended only when non-empty, so the parser reads them as the
                    // fourth token.
                    sdp += "a=crypto:";
                    sdp += crypto.getTag();
                    sdp += " ";
                    sdp += crypto.getCryptoSuite();
                    sdp += " ";
                    sdp += crypto.getKeyParams();
                    if ((crypto.getSessionParams() != null) && (crypto.getSessionParams().length()) > 0) {
                        sdp += " ";
                        sdp += crypto.getSessionParams();
                    }
                    sdp += "\r\n";
                }
            }
            //codec
            for (PayloadType payload : description.getPayloadTypesList()) {
                // Each payload's rtcp-fb lines follow its own rtpmap line; the wildcard "*"
                // entries of the description are written after all codecs.
                if (payload instanceof PayloadType) {
                    sdp += "a=rtpmap:";
                    sdp += payload.getId();
                    sdp += " ";
                    sdp += payload.getName();
                    sdp += "/";
                    sdp += payload.getClockRate();
                    // Channel counts of 0 or less are left out. For example, id 111, name opus,
                    // clock 48000 and 2 channels give "a=rtpmap:111 opus/48000/2", and a video
                    // codec with 0 channels gives "a=rtpmap:100 VP8/90000".
                    if (payload.getChannels() > 0) {
                        sdp += "/";
                        sdp += payload.getChannels();
                    }
                    sdp += "\r\n";

                    //rtcp-fb
                    sdp += rtcpFbToSdp(payload, "" + payload.getId());
                }
            }

            //rtcp-fb
            sdp += rtcpFbToSdp(description, "*");

            //rtp-hdrext
            sdp += rtpHdExtToSdp(description);

            //Candidate
            sdp += candidateToSDP(content, true);

            //SSRC
            if (description.getSsrc() != null) {
                JingleSource ssrc = description.getSsrc();
                String ssrc_attrib = null;

                // The SSRC id on the source element wins; only when it is null is the id stored
                // separately on the description used.
                if (ssrc.getSsrc() != null) {
                    ssrc_attrib = ssrc.getSsrc();
                } else {
                    ssrc_attrib = description.getSsrcAttribute();
                }

                //cname
                if (ssrc.getCname() != null) {
                    // Each of cname, msid, mslabel and label gets its own a=ssrc line with the
                    // same id, and a null value skips that line.
                    sdp += "a=ssrc:";
                    sdp += ssrc_attrib;
                    sdp += " cname:";
                    sdp += ssrc.getCname();
                    sdp += "\r\n";
                }

                //msid
                if (ssrc.getMsid() != null) {
                    sdp += "a=ssrc:";
                    sdp += ssrc_attrib;
                    sdp += " msid:";
                    sdp += ssrc.getMsid();
                    sdp += "\r\n";
                }

                //mslabel
                if (ssrc.getMslabel() != null) {
                    sdp += "a=ssrc:";
                    sdp += ssrc_attrib;
                    sdp += " mslabel:";
                    sdp += ssrc.getMslabel();
                    sdp += "\r\n";
                }

                //label
                if (ssrc.getLabel() != null) {
                    sdp += "a=ssrc:";
                    sdp += ssrc_attrib;
                    sdp += " label:";
                    sdp += ssrc.getLabel();
                    sdp += "\r\n";
                }

            }
        }
        return sdp;
    }

    /**
     * Builds one CRLF-terminated a=candidate line per ICECandidate across all ICE transports of
     * the content. Other transport types are logged and contribute nothing.
     */
    private String candidateToSDP(JingleContent content, boolean ignoreTcp) {

        String  cand  = "";
        // fill in all candidates
        for (JingleTransport transport : content.getJingleTransportsList()) {
            if (transport instanceof JingleTransport.Ice) {
                JingleTransport.Ice iceTransport = (JingleTransport.Ice) transport;
                for (JingleTransport.JingleTransportCandidate candidate : iceTransport.getCandidatesList()) {

                    if (candidate.getMediaTransport() instanceof ICECandidate) {
                        ICECandidate iceCandidate = (ICECandidate) candidate.getMediaTransport();
                        // With ignoreTcp, candidates whose protocol equals TCP are dropped.
                        // contentToSDP always passes true, so its SDP never lists them.
                        if (ignoreTcp && iceCandidate.getProto().equals(TransportCandidate.Protocol.TCP)) {
                            Log.d(TAG, "Ignored TCP Candidate");
                            continue;
                        }

                        // Field order is foundation, component, protocol, priority, address, port,
                        // "typ" and type. sdpCandidateToJingle reads the same order back by
                        // position.
                        String line = "a=candidate:";
                        line += iceCandidate.getFoundationId();
                        line += " ";
                        line += iceCandidate.getComponent();
                        line += " ";
                        line += iceCandidate.getProto();
                        line += " ";
                        line += iceCandidate.getPriority();
                        line += " ";
                        line += iceCandidate.getIp();
                        line += " ";
                        line += iceCandidate.getPort();
                        line += " ";
                        line += "typ";
                        line += " ";
                        line += iceCandidate.getType();
                        line += " ";

                        ICECandidate.Type type = iceCandidate.getType();
                        // The raddr/rport pair is added only for reflexive or relay candidates
                        // that have a related address; host candidates never carry it.
                        if ((type == ICECandidate.Type.srflx || type == ICECandidate.Type.prflx || type == ICECandidate.Type.relay) && iceCandidate.getRelativeAddr() != null) {
                            line += "raddr";
                            line += " ";
                            line += iceCandidate.getRelativeAddr();
                            line += " ";
                            line += "rport";
                            line += " ";
                            line += iceCandidate.getRelativePort();
                            line += " ";
                        }

                        // Every line ends with the generation, so the line has no trailing space
                        // after the optional raddr part.
                        line += "generation";
                        line += " ";
                        line += iceCandidate.getGeneration();
                        cand += line + "\r\n";
                    }
                }
            } else {
                Log.w(TAG, "TransportCandidate is no ICE candidate and will not be converted to SDP. Namespace=" + transport.getNamespace());
            }
        }
        return cand;
    }

    /**
     * Create the SDP for rtcp-fb and rtcp-fb-trr-int entries
     * @param parentElement the direct object/interface which has the rtcp-fb entries
     * @param id the id of the corresponding parent (<payload-type id="1800"...> or "*")
     * @return the SDP lines for the rtcp-fb entries
     */
    private String rtcpFbToSdp(Object parentElement, String id) {
        String sdp = "";

        List<JingleRtcpFb> rtcpFbList = null;
        JingleRtcpFbTrrInt rtcpFbTrrInt = null;

        //Get values for rtcp-fb elements
        if(parentElement instanceof JingleDescription) {
            rtcpFbList = ((JingleDescription)parentElement).getRtcpFbList();
            rtcpFbTrrInt = ((JingleDescription)parentElement).getRtcpFbTrrInt();
        }
        if(parentElement instanceof PayloadType) {
            rtcpFbList = ((PayloadType)parentElement).getRtcpFbList();
            rtcpFbTrrInt = ((PayloadType)parentElement).getRtcpFbTrrInt();
        }

        //rtcp-fb trr-int
        if(rtcpFbTrrInt!=null) {
            // trr-int is written before the other rtcp-fb lines, with "0" when its value is null
            // or empty. For example, id "100" with value 5000 gives "a=rtcp-fb:100 trr-int 5000".
            sdp += "a=rtcp-fb:";
            sdp += id;
            sdp += " ";
            sdp += "trr-int";
            sdp += " ";
            if(rtcpFbTrrInt.getValue()!=null && rtcpFbTrrInt.getValue().length()>0) {
                sdp += rtcpFbTrrInt.getValue();
            } else {
                sdp += "0";
            }
            sdp += "\r\n";
        }

        //rtcp-fb
        if(rtcpFbList!=null) {
            for (JingleRtcpFb rtcpFb : rtcpFbList) {
                // Entries without a type are skipped, and an empty subtype is left out. For
                // example, id "100", type nack and subtype pli give "a=rtcp-fb:100 nack pli".
                if (rtcpFb.getType() != null && rtcpFb.getType().length() > 0) {
                    sdp += "a=rtcp-fb:";
                    sdp += id;
                    sdp += " ";
                    sdp += rtcpFb.getType();
                    if(rtcpFb.getSubtype()!=null && rtcpFb.getSubtype().length()>0) {
                        sdp += " ";
                        sdp += rtcpFb.getSubtype();
                    }
                    sdp += "\r\n";
                }
            }
        }

        return sdp;
    }

    /**
     * Only extensions with both an id and a URI produce an a=extmap line; the others are dropped.
     */
    private String rtpHdExtToSdp(JingleDescription desc) {
        String sdp = "";

        for(JingleRtpHdExt rtpHdExt:desc.getRtpHdExtList()) {
            if(rtpHdExt.getId()!=null && rtpHdExt.getUri()!=null) {
                sdp += "a=extmap:";
                sdp += rtpHdExt.getId();
                sdp += " ";
                sdp += rtpHdExt.getUri();
                sdp += "\r\n";
            }
        }

        return sdp;
    }

    /**
     * Stores the given SDP as the local SDP before parsing, so sdpCandidateToJingle can use it
     * afterwards. Always returns true, even when no section converts.
     */
    public boolean sdpToJingle(String message, List<JingleContent> contents) {
        Log.d(TAG, "Start of transformation SDP (Session) -> Jingle");

        // store the reference for future usage
        localSdp = message;

        List<String> mediaparts = findMediaparts(message);
        for(String mediapart:mediaparts) {
            // The "UNKNOWN" name is a placeholder that sdpMediaToJingle replaces with the media
            // type; a content is added only when that conversion returns true.
            JingleContent content = new JingleContent("initiator", "UNKNOWN");
            if(sdpMediaToJingle(mediapart, message, content)) {
                contents.add(content);
            }
        }
        return true;
    }

    /**
     * Returns the session-level part before the first "m=", or the whole text when there is none;
     * addSourceToSDP rebuilds the SDP starting from it.
     */
    public static String findPreMedia(String sdp) {
        int startindex = sdp.indexOf("m=");
        return (startindex>=0)?sdp.substring(0, startindex):sdp;
    }

    /**
     * Splits on each "\nm=" and keeps only pieces starting with "m", so the session-level part is
     * dropped. Each section except the last loses its trailing "\r\n". The last keeps it, because
     * its end is set one past the length.
     */
    public static List<String> findMediaparts(String sdp) {
        List<String>mediaparts = new ArrayList<String>();
        int startPos = 0;
        int endPos = -1;
        String MEDIA_START_PATTERN = "\nm=";

        boolean endFound = false;
        while(!endFound) {
            //Find the start of the next media section
            endPos = sdp.indexOf(MEDIA_START_PATTERN, endPos+1);
            if(endPos < 0) {
                // Setting the end one past the length makes substring stop at the true end,
                // because endPos-1 is subtracted below.
                endPos = sdp.length()+1;
                endFound = true;
            }
            // startPos+1 skips the line feed before "m=" and endPos-1 drops the carriage return
            // before the next one. On the first pass this cuts the first character, so an "m=" at
            // position 0 is never recognized as a section.
            String mediaPart = sdp.substring(startPos+1, endPos-1);
            if(mediaPart.startsWith("m")) {
                mediaparts.add(mediaPart);
            }
            startPos = endPos;
        }
        return mediaparts;
    }

    /**
     * Each returned line keeps its line-feed ending; any text after the last line feed is not
     * returned.
     */
    public static List<String> getLines(String sdp) {
        ArrayList<String> lines = new ArrayList<String>();

        int lastLineIndex = 0;
        int lineIndex = sdp.indexOf('\n', lastLineIndex);
        while(lineIndex >= 0) {
            lines.add(sdp.substring(lastLineIndex, lineIndex+1));
            lastLineIndex = lineIndex+1;
            lineIndex = sdp.indexOf('\n', lastLineIndex);
        }

        return lines;
    }

    public static String findAttribute(String prefix, String sdp) {
        return findAttribute(prefix, sdp, 0);
    }

    /**
     * Returns the text after the prefix up to the first space or CRLF, whichever comes first, or
     * up to the end. For example, "a=ice-ufrag:" on "a=ice-ufrag:abcd\r\n" gives "abcd".
     */
    public static String findAttribute(String prefix, String sdp, int offset) {
        int startpos = sdp.indexOf(prefix, offset);
        int endpos = sdp.indexOf(" ", startpos);
        int linebreakPos = sdp.indexOf("\r\n", startpos);
        // A CRLF that appears before the next space ends the value, so the value never spans two
        // lines.
        if(endpos==-1 || (linebreakPos>-1 && linebreakPos < endpos)) {
            endpos = linebreakPos;
        }
        if(endpos==-1) {
            endpos = sdp.length();
        }
        // An absent prefix gives null, and a present prefix with nothing after it gives "".
        // findDirection relies on this, since "a=sendonly" has no value and still returns
        // non-null.
        return (startpos > -1 && endpos > startpos)?sdp.substring(prefix.length()+startpos, endpos):null;
    }

    private String findLine(String prefix, String sdp) {
        return findLine(prefix, sdp, 0);
    }

    /**
     * Unlike findAttribute, the result includes the prefix and runs to CRLF or the end, so it is
     * the whole rest of the line.
     */
    private String findLine(String prefix, String sdp, int offset) {
        int startpos = sdp.indexOf(prefix, offset);
        int endpos = sdp.indexOf("\r\n", startpos);
        if(endpos==-1) {
            endpos = sdp.length();
        }
        return (startpos > -1 && endpos > startpos)?sdp.substring(startpos, endpos):null;
    }

    /**
     * Collects every occurrence of the prefix, wherever it starts, each as a line from the prefix
     * to CRLF.
     */
    private List<String> findLines(String prefix, String sdp) {
        List<String> lines = new ArrayList<String>();

        int offset = 0;
        boolean done=false;
        while(!done) {
            int startpos = sdp.indexOf(prefix, offset);
            String line = findLine(prefix, sdp, startpos);
            offset = startpos + 1;
            // The startpos check ends the loop. When the prefix is no longer found, findLine
            // receives -1, which indexOf treats as 0, so it would return the first match again.
            if(line!=null && startpos>=0) {
                lines.add(line);
            } else {
                done=true;
            }
        }

        return lines;
    }


    /**
     * Converts a SDP media part (one m=...) to an Jingle content
     */
    private boolean sdpMediaToJingle(String mediapart, String completeSdp, JingleContent content) {
        // Anything not starting with "m" is rejected and not added by sdpToJingle.
        if(!mediapart.startsWith("m")) {
            return false;
        }

        // The media type, such as "audio" from "m=audio 9 ...", becomes the content name. The
        // m-line index lookup and addSourceToSDP depend on this.
        String media = findAttribute("m=", mediapart);
        if(media==null) {
            return false;
        }
        content.setName(media);

        //m=
        String prefix = "m=" + media + " ";
        String mline = findLine(prefix, mediapart);
        // Only the first character of the port is checked. A port "0" marks the content rejected;
        // any other port, such as "9", takes its senders from the direction attribute.
        String enabled = mline.substring(prefix.length(), prefix.length()+1);
        if("0".equals(enabled)) {
            content.setSenders("rejected");
        } else {
            content.setSenders(mapDirectionToXMPP(findDirection(mediapart)));
        }

        //Create Description part
        JingleDescription description = new JingleDescription(media);
        description.setMedia(media);
        description.setSenders(content.getSenders());
        // Add description to content
        content.setDescription(description);

        // The bundle line is searched in the whole SDP, because it sits at session level. A token
        // equal to the media type marks both the content and its description as bundled.
        String bundle = findLine("a=group:BUNDLE", completeSdp);
        if(bundle!=null) {
            String[] bundleMembers = bundle.split(" ");
            for(String bundleMember:bundleMembers) {
                if(content.getName().equals(bundleMember)) {
                    content.setBundle(true);
                    description.setBundle(true);
                }
            }
        }

        // Only the first a=ssrc id of the section is kept. For example, "a=ssrc:1111 cname:abc"
        // gives "1111".
        String ssrc = findAttribute("a=ssrc:", mediapart);
        if(ssrc!=null) {
            description.setSsrcAttribute(ssrc);
        }

        //Create payload parts
        String RTPMAP = "a=rtpmap:";
        String[] lines = mediapart.split("\r\n");
        for(String line:lines) {
            if(line.startsWith(RTPMAP)) {
                // For "a=rtpmap:111 opus/48000/2" the id is "111", the name "opus", the clock
                // "48000" and the channels "2". Without a second slash the channels stay "0".
                String plId = findAttribute(RTPMAP, line);
                String plName = null;
                String plClock = null;
                String plChannels = "0";
                int moreAttrStart = line.indexOf(" ");
                if(moreAttrStart>0) {
                    int nameEnd = line.indexOf("/",moreAttrStart);
                    plName = line.substring(moreAttrStart+1, nameEnd);
                    int clockEnd = line.indexOf("/", nameEnd+1);
                    // The clock first takes the rest of the line and is cut at the second slash
                    // only when one exists.
                    plClock = line.substring(nameEnd+1);
                    if(clockEnd>0) {
                        plClock = line.substring(nameEnd+1, clockEnd);
                        plChannels = line.substring(clockEnd + 1);
                    }
                    PayloadType payload = new PayloadType();
                    // A non-numeric id, clock or channel count makes parseInt throw
                    // NumberFormatException out of this method.
                    payload.setId(Integer.parseInt(plId));
                    payload.setName(plName);
                    payload.setClockRate(Integer.parseInt(plClock));
                    payload.setChannels(Integer.parseInt(plChannels));
                    rtcpFbToJingle(mediapart, payload, "" + payload.getId());
                    description.addPayloadType(payload);
                }
            }
        }

        String CRYPTO = "a=crypto:";
        String FINGERPRINT = "a=fingerprint:";
        String cryptoLine = findLine(CRYPTO, mediapart);
        String fingerPrintLine = findLine(FINGERPRINT, mediapart);
        // An encryption element is created when either line is present, so a section with only a
        // fingerprint gets an encryption element with no crypto entries.
        if(cryptoLine!=null || fingerPrintLine !=null) {
            //Create encryption
            JingleEncryption encryption = new JingleEncryption();
            description.setEncryption(encryption);

            for (String line : lines) {
                if (line.startsWith(CRYPTO)) {
                    JingleCrypto crypto = new JingleCrypto();
                    encryption.getCryptos().add(crypto);
                    String tag = findAttribute(CRYPTO, line);
                    crypto.setTag(tag);
                    // Tokens split on single spaces: index 1 is the suite, 2 the key params and 3
                    // the session params. Further tokens are ignored.
                    String[] cryptoAttr = line.split(" ");
                    if (cryptoAttr.length >= 3) {
                        crypto.setCryptoSuite(cryptoAttr[1]);
                        crypto.setKeyParams(cryptoAttr[2]);
                    }
                    if (cryptoAttr.length >= 4) {
                        crypto.setSessionParams(cryptoAttr[3]);
                    }
                }
            }
        }

        //rtcpMux
        String RTCPMUX = "a=rtcp-mux";
        if(findLine(RTCPMUX, mediapart)!=null) {
            description.setRtcpMux(true);
        }

        rtcpFbToJingle(mediapart, description, "*");
        rtpHdExtToJingle(mediapart, description);

        JingleSource ssrcElement = new JingleSource();

        String SSRC_CNAME = "cname:";
        String SSRC_MSID = "msid:";
        String SSRC_MSLABEL  = "mslabel:";
        String SSRC_LABEL  = "label:";

        ssrcElement.setSsrc(ssrc);
        // Every a=ssrc line is scanned, whatever its id, and later lines overwrite earlier values
        // of the same kind.
        for(String line:lines) {
            if (line.startsWith("a=ssrc:")) {
                if(line.indexOf(SSRC_CNAME)>0) {
                    ssrcElement.setCname(findAttribute(SSRC_CNAME, line));
                }
                if(line.indexOf(SSRC_MSID)>0) {
                    // msid takes the rest of the line rather than one token, because its value
                    // holds two space-separated parts.
                    ssrcElement.setMsid(line.substring(line.indexOf(SSRC_MSID)+SSRC_MSID.length()));
                }
                if(line.indexOf(SSRC_MSLABEL)>0) {
                    ssrcElement.setMslabel(findAttribute(SSRC_MSLABEL, line));
                }
                if(line.indexOf(SSRC_LABEL)>0) {
                    ssrcElement.setLabel(findAttribute(SSRC_LABEL, line));
                }
            }
        }
        // The source element is attached only when a cname was found; otherwise no SSRC data
        // reaches the description.
        if(ssrcElement.getCname()!=null) {
            description.setSsrc(ssrcElement);
        }

        //Create transport
        String iceUfrag = findAttribute("a=ice-ufrag:", mediapart);
        String icePwd = findAttribute("a=ice-pwd:", mediapart);
        // An ICE transport is created only when both ufrag and password exist, and the fingerprint
        // is attached only to that transport. Without ICE credentials, the fingerprint survives
        // only as the empty encryption element.
        if(iceUfrag!=null && icePwd!=null) {
            JingleTransport.Ice transport = new JingleTransport.Ice();
            content.addJingleTransport(transport);
            transport.setPassword(icePwd);
            transport.setUsername(iceUfrag);
            if (fingerPrintLine != null) {
                JingleFingerprint fingerprint = new JingleFingerprint();
                // The hash is the first token after the prefix, such as "sha-256", and the content
                // is the second space-separated token.
                String hash = findAttribute(FINGERPRINT, fingerPrintLine);
                fingerprint.setHash(hash);
                String[] fingerPrintAttributes = fingerPrintLine.split(" ");
                if (fingerPrintAttributes != null && fingerPrintAttributes.length > 1) {
                    fingerprint.setContent(fingerPrintAttributes[1]);
                }
                transport.setFingerprint(fingerprint);
            }
        }

        return true;
    }

    /**
     * Returns null until sdpToJingle has stored a local SDP. Otherwise it builds one ICE transport
     * holding one candidate parsed from the candidate's sdp text.
     */
    public JingleTransport sdpCandidateToJingle(IceCandidate sdpIceCandidate) {
        Log.d(TAG, "Start of transformation SDP (Candidate) -> Jingle");
        JingleTransport.Ice transport = null;

        //See if we have stored the localSDP and can take some value from it
        if(localSdp==null) {
            return null;
        }

        transport = new JingleTransport.Ice();

        JingleTransport.Ice.Candidate candidate = new JingleTransport.Ice.Candidate();
        transport.addCandidate(candidate);

        ICECandidate mCandidate = new ICECandidate();
        candidate.setMediaTransport(mCandidate);

        //Copy username and password from local SDP
        int offset = localSdp.indexOf("m=" + sdpIceCandidate.sdpMid);
        // Credentials are searched from the start of the section whose m-line begins with the
        // candidate's sdpMid. If a section lacks them, the next later occurrence is used. If no
        // such m-line exists, the offset is -1 and the search starts at the beginning.
        String ufrag = findAttribute("a=ice-ufrag:", localSdp, offset);
        String pwd = findAttribute("a=ice-pwd:", localSdp, offset);
        mCandidate.setUsername(ufrag);
        mCandidate.setPassword(pwd);

        //Get candidate line
        String candidateLine = findLine("a=candidate:", sdpIceCandidate.sdp);
        // Positional parts are the foundation inside "a=candidate:...", then component, protocol,
        // priority, address and port. They are set only when all six exist.
        String[] candParts = candidateLine.split(" ");
        if(candParts.length>= 6) {
            mCandidate.setFoundationId(findAttribute("a=candidate:", candidateLine));
            mCandidate.setComponent(Integer.parseInt(candParts[1]));
            mCandidate.setProto(new TransportCandidate.Protocol(candParts[2]));
            mCandidate.setPriority(Integer.parseInt(candParts[3]));
            mCandidate.setIp(candParts[4]);
            mCandidate.setPort(Integer.parseInt(candParts[5]));
        }

        // Everything after the port is read as key/value pairs. For example, "typ srflx raddr A
        // rport 5000 generation 0" sets the type, related address, related port and generation,
        // and a trailing key without a value is skipped.
        for (int i=6;i<candParts.length;i+=2) {
            if(candParts.length>i+1) {
                if (candParts[i].equals("typ")) {
                    // The type text must equal an ICECandidate.Type constant name, or valueOf
                    // throws IllegalArgumentException.
                    mCandidate.setType(ICECandidate.Type.valueOf(candParts[i + 1]));
                }
                if (candParts[i].equals("raddr")) {
                    mCandidate.setRelativeAddr(candParts[i + 1]);
                }
                if (candParts[i].equals("rport")) {
                    mCandidate.setRelativePort(Integer.parseInt(candParts[i + 1]));
                }
                if (candParts[i].equals("generation")) {
                    mCandidate.setGeneration(Integer.parseInt(candParts[i + 1]));
                }
            }
        }

        Log.d(TAG,"Created JingleTransport from SDP: " + transport.toXML());

        return transport;
    }

    /**
     * Parses the rtcp-fb lines for one payload id, or "*" for the description, and attaches them
     * to a description or a payload type. Parents of any other type receive nothing.
     */
    private void rtcpFbToJingle(String mediaPart, Object parentElement, String id) {
        List<JingleRtcpFb> rtcpFbList = new ArrayList<JingleRtcpFb>();
        JingleRtcpFbTrrInt rtcpFbTrrInt = null;

        // The trailing space in the prefix keeps id "1" from matching "a=rtcp-fb:100" lines.
        String RTCPFB = "a=rtcp-fb:"+id+" ";
        List<String> lines = findLines(RTCPFB, mediaPart);
        for(String line:lines) {
            // Token 0 is "a=rtcp-fb:<id>", token 1 the type and token 2 the optional subtype. Only
            // the last trr-int line is kept; a trr-int without a value becomes "0".
            String[] attributes = line.split(" ");
            if(attributes.length>=2) {
                if(attributes[1].equals("trr-int")) {
                    rtcpFbTrrInt = new JingleRtcpFbTrrInt();
                    if(attributes.length>2) {
                        rtcpFbTrrInt.setValue(attributes[2]);
                    } else {
                        rtcpFbTrrInt.setValue("0");
                    }
                } else {
                    JingleRtcpFb rtcpFb = new JingleRtcpFb();
                    rtcpFb.setType(attributes[1]);
                    if(attributes.length>2) {
                        rtcpFb.setSubtype(attributes[2]);
                    }
                    rtcpFbList.add(rtcpFb);
                }
            }
        }

        if(parentElement instanceof JingleDescription) {
            JingleDescription desc = (JingleDescription)parentElement;
            for(JingleRtcpFb rtcpFb:rtcpFbList) {
                desc.addRtcpFb(rtcpFb);
            }
            if(rtcpFbTrrInt!=null) {
                desc.setRtcpFbTrrInt(rtcpFbTrrInt);
            }
        }
        if(parentElement instanceof PayloadType) {
            PayloadType pType = (PayloadType)parentElement;
            for(JingleRtcpFb rtcpFb:rtcpFbList) {
                pType.addRtcpFb(rtcpFb);
            }
            if(rtcpFbTrrInt!=null) {
                pType.setRtcpFbTrrInt(rtcpFbTrrInt);
            }
        }
    }

    /**
     * Each a=extmap line becomes a header-extension entry. For example, "a=extmap:3/sendrecv
     * urn:x" gives id "3" and URI "urn:x", so any direction after the slash is dropped.
     */
    private void rtpHdExtToJingle(String mediapart, JingleDescription description) {
        String EXTMAP_PREFIX = "a=extmap:";
        List<String> lines = findLines(EXTMAP_PREFIX, mediapart);
        for(String extmapLine:lines) {
            String idAndSender = findAttribute(EXTMAP_PREFIX, extmapLine);
            String id = idAndSender;
            if(id.indexOf('/')>-1) {
                id = id.substring(0, id.indexOf('/'));
            }
            String uri = null;
            String[] attributes = extmapLine.split(" ");
            if(attributes.length>1) {
                uri = attributes[1];
            }
            JingleRtpHdExt rtpHdExt = new JingleRtpHdExt();
            rtpHdExt.setId(id);
            rtpHdExt.setUri(uri);
            description.getRtpHdExtList().add(rtpHdExt);
        }
    }

    /**
     * Checked in the order sendonly, recvonly, sendrecv. A section with none of them counts as
     * inactive.
     */
    public static String findDirection(String mediapart) {
        return (findAttribute("a=sendonly", mediapart)!=null)?"sendonly":
               (findAttribute("a=recvonly", mediapart)!=null)?"recvonly":
               (findAttribute("a=sendrecv", mediapart)!=null)?"sendrecv":"inactive";
    }

    /**
     * Maps SDP direction to Jingle senders. Anything unrecognized, including "inactive", becomes
     * "none".
     */
    private String mapDirectionToXMPP(String sdpDirection) {
        return "sendonly".equals(sdpDirection)?"initiator":
               "recvonly".equals(sdpDirection)?"responder":
               "sendrecv".equals(sdpDirection)?"both":"none";
    }

    /**
     * Inverse of mapDirectionToXMPP. "none", "rejected" and any other value become "inactive".
     */
    private String mapDirectionToSDP(String xmppDirection) {
        return "responder".equals(xmppDirection)?"recvonly":
               "initiator".equals(xmppDirection)?"sendonly":
               "both".equals(xmppDirection)?"sendrecv":"inactive";
    }

    /**
     * Adds the SSRC entries of the given Jingle contents to the matching media sections
     * of the stored remote SDP.
     */
    public String addSourceToSDP(Jingle jingle, boolean mixedAudioOnly) {
        // Keyed by content name, so a later content with the same name replaces an earlier one.
        HashMap<String, JingleSource> additionalSourcesMap = new HashMap<String, JingleSource>();
        //Check contents for ssrc entries
        for(JingleContent content:jingle.getContentsList()) {
            String name = content.getName();
            JingleSource source = null;
            if(content.getDescription()!=null) {
                if(content.getDescription().getSsrc()!=null) {
                    source = content.getDescription().getSsrc();
                    if(source.getSsrc()==null) {
                        // Fills a missing SSRC id from the description's attribute. This changes
                        // the source object inside the passed Jingle.
                        source.setSsrc(content.getDescription().getSsrcAttribute());
                    }
                }
            }
            if(name!=null && source!=null) {
                // Needs the remote SDP from sessionToSDP, because the sections rebuilt below come
                // from it.
                additionalSourcesMap.put(name, source);
            }
        }

        //Loop over SDP entries and add additional ssrc entries
        String originalSdp = remoteSdp;
        String extendedSdp = findPreMedia(originalSdp);
        List<String> mediaParts = findMediaparts(originalSdp);
        for(String mediaPart:mediaParts) {
            String media = findAttribute("m=", mediaPart);
            String extendedMediaPart = mediaPart;
            // findMediaparts leaves the trailing "\r\n" only on the last section, so it is added
            // back before the next section or new lines follow.
            if (!extendedMediaPart.endsWith("\r\n")) {
                extendedMediaPart += "\r\n";
            }
            if(additionalSourcesMap.containsKey(media)) {
                JingleSource source = additionalSourcesMap.get(media);
                //If we already have the ssrc in the existing SDP, we can return w/o adding it again
                if (findAttribute("a=ssrc:" + source.getSsrc(), mediaPart) != null) {
                    // If any matching section already lists this SSRC, null is returned at once
                    // and the stored remote SDP stays unchanged.
                    return null;
                }
                //Add audio only if it is not of type mixed
                if(mixedAudioOnly && "audio".equals(media) && !"mixed".equals(source.getCname())) {
                    // With mixedAudioOnly, only an audio source whose cname is "mixed" is added.
                    // Sources for other media are added regardless.
                    Log.d(TAG,"Ignored audio ssrc '" + source.getSsrc() + "' - using mixed only");
                } else {
                    extendedMediaPart += additionalJingleSourceToSDP(source);
                }
            }
            extendedSdp += extendedMediaPart;
        }
        // The rebuilt text replaces the stored remote SDP, so later calls extend and index against
        // it.
        remoteSdp = extendedSdp;
        return extendedSdp;
    }

    /**
     * Always writes all four a=ssrc lines with the source's id, one each for cname, msid, mslabel
     * and label.
     */
    private String additionalJingleSourceToSDP(JingleSource source) {
        //SSRC
        String sdp = "";
        sdp += "a=ssrc:" + source.getSsrc() + " cname:" + source.getCname() + "\r\n";
        sdp += "a=ssrc:" + source.getSsrc() + " msid:" + source.getMsid() + "\r\n";
        sdp += "a=ssrc:" + source.getSsrc() + " mslabel:" + source.getMslabel() + "\r\n";
        sdp += "a=ssrc:" + source.getSsrc() + " label:" + source.getLabel() + "\r\n";
        return sdp;
    }
}
