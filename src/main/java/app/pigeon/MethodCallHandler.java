/*
 * Presents a method call held in a map as an AbstractCall: the "method" key names the method,
 * other keys are arguments, and the presence of "transactionId" is checked. Replies are not sent
 * anywhere but captured in replyBuffer. A caller later collects them with addResultTo or
 * addErrorTo, which append a map holding either "result" or an "error" map with code, message and
 * data. When replyEnabled is true, getNoResult returns true and both add methods leave the list
 * unchanged.
 */
package app.pigeon;

import call.AbstractCall;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import reply.ReplyBuffer;

public final class MethodCallHandler extends AbstractCall {
    public final Map<String, Object> replyMap;
    public final boolean replyEnabled;
    public final ReplyBuffer replyBuffer = new ReplyBuffer();

    public MethodCallHandler(final Map<String, Object> map, final boolean replyEnabled) {
        super(18);
        this.replyMap = map;
        this.replyEnabled = replyEnabled;
    }

    @Override
    public final boolean getNoResult() {
        // A true replyEnabled means no result is wanted, as getNoResult reports it directly.
        return replyEnabled;
    }

    @Override
    public final boolean hasTransactionId() {
        return replyMap.containsKey("transactionId");
    }

    @Override
    public final String getMethod() {
        return (String) replyMap.get("method");
    }

    @Override
    public final Object getArgument(final String key) {
        return replyMap.get(key);
    }

    @Override
    public final ReplyChannel getReplyChannel() {
        return replyBuffer;
    }

    public final void addResultTo(final ArrayList<Serializable> arrayList) {
        // Nothing is collected when the call asked for no result.
        if (replyEnabled) return;
        final var map = new HashMap<String, Serializable>();
        // The captured result must be Serializable or this cast throws ClassCastException; a null
        // result is stored as null.
        map.put("result", (Serializable) replyBuffer.result);
        arrayList.add(map);
    }

    public final void addErrorTo(final ArrayList<Serializable> arrayList) {
        if (replyEnabled) return;
        final var map = new HashMap<String, Object>();
        final var errorHashMap = new HashMap<String, Object>();
        // The casts check the buffered error fields' types; null values pass through as null
        // entries.
        errorHashMap.put("code", (String) replyBuffer.errorCode);
        errorHashMap.put("message", (String) replyBuffer.errorMessage);
        errorHashMap.put("data", (HashMap<?, ?>) replyBuffer.errorData);
        map.put("error", errorHashMap);
        arrayList.add(map);
    }
}
