/*
 * Turns codec description strings into a CodecContainer with null priorities, so its
 * getPriorisedPayloads is always empty. Audio and video use the same parsing.
 */
package de.evvenex.apps.go.jingle.codecs;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.jingle.media.PayloadType;

public class WebRtcCodecContainerFactory {

    private static CodecContainer createCodecContainerUsingDefaultParsing(String[] codecInfos) {
        List<PayloadType> list = new ArrayList<>();
        for (String s : codecInfos) {
            String[] arguments = s.split(" ");
            // Entries with fewer than two space-separated tokens are dropped.
            if (arguments.length > 1) {
                PayloadType pt = new PayloadType();
                pt.setName(arguments[0]);
                String typeString[] = arguments[0].split(":");
                if (typeString.length > 1) {
                    // "VP8:100 90000" gives name "VP8:100" and id 100. Without a colon the id
                    // keeps the PayloadType default, and non-numeric text after the colon throws
                    // NumberFormatException.
                    pt.setId(Integer.parseInt(typeString[1]));
                }
                list.add(pt);
            }
        }
        return new CodecContainer(list, null);
    }

    public static CodecContainer createVideoCodecContainer(String[] codecInfos) {
        return createCodecContainerUsingDefaultParsing(codecInfos);
    }

    public static CodecContainer createAudioCodecContainer(String[] codecInfos) {
        return createCodecContainerUsingDefaultParsing(codecInfos);
    }
}
