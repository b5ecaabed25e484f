package app.pigeon;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Destination for a call's outcome: a result, or an error message with details.
 */
public interface ReplyChannel {
    void sendResult(final Serializable serializable);

    void sendError(final String s, final HashMap<String, Object> hashMap);
}
