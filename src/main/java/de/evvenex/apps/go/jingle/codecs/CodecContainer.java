/*
 * Holds a payload list plus an optional list of indexes into it that sets a preferred order. Both
 * lists are kept as passed, not copied. The find methods return a position in the payload list, or
 * -1 when nothing matches.
 */
package de.evvenex.apps.go.jingle.codecs;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.jingle.media.PayloadType;

public class CodecContainer {

    private List<PayloadType> payloads;
    private List<Integer> priorities;

    public CodecContainer(List<PayloadType> payloads, List<Integer> priorities) {
        this.payloads = payloads;
        this.priorities = priorities;
    }

    public List<PayloadType> getPayloads() {
        return payloads;
    }

    public List<PayloadType> getPriorisedPayloads() {
        List<PayloadType> result = new ArrayList<>();
        // With null priorities the result is empty. Out-of-range indexes are skipped and repeats
        // are kept, so payloads [opus, PCMU, PCMA] with priorities [2, 5, 0] give [PCMA, opus].
        if (priorities != null) {
            for (Integer i : priorities) {
                if (i >= 0 && i < payloads.size()) {
                    result.add(payloads.get(i));
                }
            }
        }
        return result;
    }

    public int findIndexOfId(int payloadTypeId) {
        int i = 0;
        for (; i < payloads.size(); i++) {
            if (payloads.get(i).getId() == payloadTypeId) {
                return i;
            }
        }
        return -1;
    }

    public int findIndexOfName(String payloadTypeName) {
        int i = 0;
        for (; i < payloads.size(); i++) {
            // A payload with a null name throws here, and a null argument matches nothing.
            if (payloads.get(i).getName().equals(payloadTypeName)) {
                return i;
            }
        }
        return -1;
    }

    public int findBestIndex(int payloadTypeId, String payloadTypeName) {
        // An id match wins; the name is tried only when no payload has that id.
        int result = findIndexOfId(payloadTypeId);
        if (result < 0) {
            result = findIndexOfName(payloadTypeName);
        }
        return result;
    }
}
